/*
 * Rasterizes triangles, a projected square highlight and a half-transparent sprite into
 * Level.renderSurface, an int buffer 360 pixels wide. Each triangle entry point projects its three
 * camera-space vertices to screen coordinates, writes them onto the Vertex objects, sorts the
 * references by screen Y and splits the triangle at the middle vertex's row into an upper and a
 * lower half. drawTexturedTriangle and drawTexturedTriangle256 compute one per-pixel u/v gradient
 * and hand off to affine span fillers for 128- and 256-wide textures. drawTriangle adds per-vertex
 * 1/z and fills with perspective correction every 16 pixels, scaled by Level.shadeLevel.
 * drawFlatTriangle fills one colour from a table. All of them read the texture, palette and lookup
 * tables from Level's static state, so Level.textureId must be set before a call.
 */
package DormeVio;

public final class TriangleRasterizer {
   /**
    * Scale used by fillHighlight and blendSprite to project camera-space points: the screen offset
    * is the coordinate times 360 divided by depth, added to the centre (180, 290).
    */
   private static int screenWidth = 360;
   /**
    * Equals 360 << 16, so the triangle projections compute ((centre << 16) + cam * 360 * 65536 /
    * camZ) >> 16. That is the same 360/depth scale as screenWidth, rounded down to a whole pixel.
    */
   private static int projectionScale = 23592960;

   /**
    * Rounds a 16.16 fixed-point value up to a whole number by comparing n with its fraction
    * cleared against n, and adding one when a fraction was present. For 0x18000 (1.5), x is
    * 0x10000 < n, so the result is 2. For 0x20000 the result is exactly 2. For -0x8000 (-0.5), x
    * is -0x10000 and the result is 0. Span loops use the result as a pixel count, so zero or
    * negative widths draw nothing.
    */
   private static final int ceilFixed16(int n) {
      int x;
      return (x = n >> 16 << 16) < n?(x >> 16) + 1:x >> 16;
   }

   /**
    * Fills a projected, Y-sorted triangle (v1 top, v3 bottom) with affine mapping from a 128 x 128
    * texture. Three 16.16 edge accumulators are walked row by row: long from v1 to v3, short from
    * v1 to v2, and second from v2 to v3. Each span starts on the left edge, takes its u/v from
    * that edge, and adds the caller's constant per-pixel uStep and vStep. The upper half covers
    * rows v1.screenY up to v2.screenY, exclusive, and the lower half covers rows up to v3.screenY,
    * exclusive.
    */
   private static void fillTexturedSpans128(Vertex v1, Vertex v2, Vertex v3,
                                            int uStep, int vStep) {
      // Texture, palette and output buffer are read from Level at call time, so they follow
      // whatever Level.textureId holds now.
      byte[] textureData = Level.texturePixels[Level.textureId];
      int[] palette = Level.texturePalettes[Level.textureId];
      int[] frameBuffer = Level.renderSurface;
      // An entry times an edge's delta gives that edge's 16.16 step per row, indexed by the edge's
      // height in rows. A zero-height half still reads entry 0, but its loop then runs no rows.
      int[] invSlopeTable = Level.reciprocals;


      // The buffer is 360 ints per row, so this starts at column 0 of v1's row, and each finished
      // row adds 360.
      int rowOffset = v1.screenY*360; //pixel offset
      int longX = v1.screenX << 16; //a scaled edge-walking fixed point accumulator (16.16)
      int secondX = v2.screenX << 16; //a scaled edge-walking fixed point accumulator (16.16)
      int shortX = v1.screenX << 16; //a scaled edge-walking fixed point accumulator (16.16)

      // u and v start from the top vertex's texture coordinates for the long and short edges, and
      // from v2's for the second edge, in 16.16.
      int longU = v1.texU << 16;
      int secondU = v2.texU << 16;
      int shortU = v1.texU << 16;

      int longV = v1.texV << 16;
      int secondV = v2.texV << 16;
      int shortV = v1.texV << 16;

      // Per-row 16.16 increments for x, u and v along the three edges; each is a delta times the
      // reciprocal entry for that edge's height.
      int dX_long = (v3.screenX - v1.screenX)*invSlopeTable[v3.screenY - v1.screenY];
      int dX_short = (v2.screenX - v1.screenX) * invSlopeTable[v2.screenY - v1.screenY];
      int dX_second = (v3.screenX - v2.screenX) * invSlopeTable[v3.screenY - v2.screenY];
      int dU_long = (v3.texU - v1.texU)*invSlopeTable[v3.screenY - v1.screenY];
      int dU_short = (v2.texU - v1.texU)*invSlopeTable[v2.screenY - v1.screenY];
      int dU_second = (v3.texU - v2.texU)*invSlopeTable[v3.screenY - v2.screenY];
      int dV_long = (v3.texV - v1.texV)*invSlopeTable[v3.screenY - v1.screenY];
      int dV_short = (v2.texV - v1.texV)*invSlopeTable[v2.screenY - v1.screenY];
      int dV_second = (v3.texV - v2.texV)*invSlopeTable[v3.screenY - v2.screenY];

      int y;
      // A smaller x step on the long edge means it lies left of the short edge below v1, so spans
      // start on it and take their u/v from it.
      if(dX_long < dX_short) {
         // The upper half stops before row v2.screenY, and the lower loop starts on it with y
         // carried over, so the split row is drawn exactly once, from the v2–v3 edge.
         for(y = v1.screenY; y < v2.screenY; ++y) {
            int u = longU;
            int v = longV;
            // Start index of the span: the integer part of the left edge's x added to the row
            // offset.
            int p = rowOffset + (longX >> 16);

            // Draws ceilFixed16(right - left) pixels. u and v are advanced before each fetch, so
            // the first pixel samples one step in from the edge value. The index is row (v >> 16)
            // times 128 plus column (u >> 16), masked to 16384 entries. v = 3, u = 5 reads 389,
            // and v = 130 lands on row 2 because 16640 & 16383 = 256.
            for(int span = ceilFixed16(shortX - longX); --span >= 0; frameBuffer[p++] = palette[textureData[((v += vStep) >> 16 << 7) + ((u += uStep) >> 16) & 16383]]) {
               ;
            }

            // Only the left edge's u/v advance; the right edge needs just its x to end the span.
            longX += dX_long;
            shortX += dX_short;
            longU += dU_long;
            longV += dV_long;
            rowOffset += 360;
         }
      } else {
         // The short edge is on the left here, so spans run from shortX to longX and read their
         // u/v from the short edge.
         for(y = v1.screenY; y < v2.screenY; ++y) {
            int u = shortU;
            int v = shortV;
            int p = rowOffset + (shortX >> 16);

            for(int span = ceilFixed16(longX - shortX); --span >= 0; frameBuffer[p++] = palette[textureData[((v += vStep) >> 16 << 7) + ((u += uStep) >> 16) & 16383]]) {
               ;
            }

            longX += dX_long;
            shortX += dX_short;
            shortU += dU_short;
            shortV += dV_short;
            rowOffset += 360;
         }
      }

      // Decides which edge is on the left for the lower half by comparing both edges one row
      // below the split: secondX starts at v2, and longX has walked down to row v2.screenY.
      if(dX_long + longX < dX_second + secondX) {
         // y carries over from the upper loop, so the lower half starts on row v2.screenY; when v2
         // and v3 share a row, this loop draws nothing.
         for(; y < v3.screenY; ++y) {
            int u = longU;
            int v = longV;
            int p = rowOffset + (longX >> 16);

            // The long edge is on the left, so spans run to the second edge, which started at v2.
            for(int span = ceilFixed16(secondX - longX); --span >= 0; frameBuffer[p++] = palette[textureData[((v += vStep) >> 16 << 7) + ((u += uStep) >> 16) & 16383]]) {
               ;
            }

            longX += dX_long;
            secondX += dX_second;
            longU += dU_long;
            longV += dV_long;
            rowOffset += 360;
         }
      } else {
         // The second edge is on the left, so spans start at secondX with u/v accumulated from
         // v2's texture coordinates.
         for(; y < v3.screenY; ++y) {
            int u = secondU;
            int v = secondV;
            int p = rowOffset + (secondX >> 16);

            for(int span = ceilFixed16(longX - secondX); --span >= 0; frameBuffer[p++] = palette[textureData[((v += vStep) >> 16 << 7) + ((u += uStep) >> 16) & 16383]]) {
               ;
            }

            longX += dX_long;
            secondX += dX_second;
            secondU += dU_second;
            secondV += dV_second;
            rowOffset += 360;
         }
      }

   }

   /**
    * Same edge walk as fillTexturedSpans128, but for a 256 x 256 texture. The row is (v >> 16)
    * shifted left by 8 and the index is masked with 65535, so v = 3, u = 10 reads entry 778. The
    * caller supplies the per-pixel uStep and vStep in 16.16.
    */
   private static void fillTexturedSpans256(Vertex v1, Vertex v2, Vertex v3, int uStep, int vStep) {
      byte[] textureData = Level.texturePixels[Level.textureId];
      int[] palette = Level.texturePalettes[Level.textureId];
      int[] buffer = Level.renderSurface;
      int[] invSlopeTable = Level.reciprocals;


      int rowOffset = v1.screenY*360; //pixel offset
      int longX = v1.screenX << 16; //a scaled edge-walking fixed point accumulator (16.16) for the long edge
      int secondX = v2.screenX << 16; //a scaled edge-walking fixed point accumulator (16.16) for the lower short edge
      int shortX = v1.screenX << 16; //a scaled edge-walking fixed point accumulator (16.16) for the upper short edge

      int longU = v1.texU << 16; //a scaled u accumulator along the long edge
      int secondU = v2.texU << 16; //a scaled u accumulator along the lower short edge
      int shortU = v1.texU << 16; //a scaled u accumulator along the upper short edge

      int longV = v1.texV << 16;
      int secondV = v2.texV << 16;
      int shortV = v1.texV << 16;

      // Per-row 16.16 steps for x, u and v on the long (v1–v3), upper short (v1–v2) and lower
      // (v2–v3) edges.
      int dX_long = (v3.screenX - v1.screenX)*invSlopeTable[v3.screenY - v1.screenY];
      int dX_short = (v2.screenX - v1.screenX) * invSlopeTable[v2.screenY - v1.screenY];
      int dX_second = (v3.screenX - v2.screenX) * invSlopeTable[v3.screenY - v2.screenY];
      int dU_long = (v3.texU - v1.texU)*invSlopeTable[v3.screenY - v1.screenY];
      int dU_short = (v2.texU - v1.texU)*invSlopeTable[v2.screenY - v1.screenY];
      int dU_second = (v3.texU - v2.texU)*invSlopeTable[v3.screenY - v2.screenY];
      int dV_long = (v3.texV - v1.texV)*invSlopeTable[v3.screenY - v1.screenY];
      int dV_short = (v2.texV - v1.texV)*invSlopeTable[v2.screenY - v1.screenY];
      int dV_second = (v3.texV - v2.texV)*invSlopeTable[v3.screenY - v2.screenY];

      int y;
      //dX_long indicates which of the two upper edges lies on the left.
      if(dX_long < dX_short) {
         for(y = v1.screenY; y < v2.screenY; ++y) {
            int u = longU;
            int v = longV;
            // The span begins at the integer x of the long edge and runs ceilFixed16(shortX -
            // longX) pixels.
            int baseSpanPointer = rowOffset + (longX >> 16);

            // v and u are incremented before each read; shifting v's integer part left by 8 makes
            // it the texture row of a 256-wide image.
            for(int t = ceilFixed16(shortX - longX); --t >= 0; buffer[baseSpanPointer++] = palette[textureData[((v += vStep) >> 16 << 8) + ((u += uStep) >> 16) & '\uffff']]) {
               ;
            }

            longX += dX_long;
            shortX += dX_short;
            longU += dU_long;
            longV += dV_long;
            rowOffset += 360;
         }
      } else {
         // Mirror case: the short edge lies left, so its u/v seed each span.
         for(y = v1.screenY; y < v2.screenY; ++y) {
            int u = shortU;
            int v = shortV;
            int baseSpanPointer = rowOffset + (shortX >> 16);

            for(int i = ceilFixed16(longX - shortX); --i >= 0; buffer[baseSpanPointer++] = palette[textureData[((v += vStep) >> 16 << 8) + ((u += uStep) >> 16) & '\uffff']]) {
               ;
            }

            longX += dX_long;
            shortX += dX_short;
            shortU += dU_short;
            shortV += dV_short;
            rowOffset += 360;
         }
      }

      // Compares the two lower edges one row past the split to choose which one is on the left,
      // the same test as in fillTexturedSpans128.
      if(dX_long + longX < dX_second + secondX) {
         // Continues from where the upper loop left y, at v2.screenY, so no row is drawn twice.
         for(; y < v3.screenY; ++y) {
            int u = longU;
            int v = longV;
            int baseSpanPointer = rowOffset + (longX >> 16);

            for(int i = ceilFixed16(secondX - longX); --i >= 0; buffer[baseSpanPointer++] = palette[textureData[((v += vStep) >> 16 << 8) + ((u += uStep) >> 16) & '\uffff']]) {
               ;
            }

            longX += dX_long;
            secondX += dX_second;
            longU += dU_long;
            longV += dV_long;
            rowOffset += 360;
         }
      } else {
         // Spans start on the v2–v3 edge and read their u/v from its accumulators.
         for(; y < v3.screenY; ++y) {
            int u = secondU;
            int v = secondV;
            int baseSpanPointer = rowOffset + (secondX >> 16);

            for(int count = ceilFixed16(longX - secondX); --count >= 0; buffer[baseSpanPointer++] = palette[textureData[((v += vStep) >> 16 << 8) + ((u += uStep) >> 16) & '\uffff']]) {
               ;
            }

            longX += dX_long;
            secondX += dX_second;
            secondU += dU_second;
            secondV += dV_second;
            rowOffset += 360;
         }
      }

   }

   /**
    * Draws a perspective-correct, brightness-shaded triangle from the 128 x 128 texture selected
    * by Level.textureId. After projecting and sorting the vertices, it stores per-vertex 1/z
    * (invDepth) and u/z, v/z (perspU, perspV), then computes their horizontal gradients on the
    * split row. The upper half is drawn inline or by fillShadedSpansTop, and the lower half by
    * fillShadedSpansLower or fillShadedSpansBottom. Every camZ must be non-zero, because the
    * projection divides by it in long arithmetic.
    */
   public static final void drawTriangle(Vertex v1, Vertex v2, Vertex v3) {
      int[] invSlopeTable = Level.reciprocals;
      int[] invDepthTable = Level.clipReciprocals;
      int projScale = projectionScale;
      // 11796480 is 180 << 16 and 19005440 is 290 << 16, so this is 180 + camX*360/camZ and 290 -
      // camY*360/camZ, rounded down, with Y flipped. Example: camX = 10, camZ = 100 gives
      // (11796480 + 2359296) >> 16 = 216.
      v1.screenX = (short)(int)(11796480L + (long)v1.camX * (long)projScale / (long)v1.camZ >> 16);
      v1.screenY = (short)(int)(19005440L - (long)v1.camY * (long)projScale / (long)v1.camZ >> 16);
      v2.screenX = (short)(int)(11796480L + (long)v2.camX * (long)projScale / (long)v2.camZ >> 16);
      v2.screenY = (short)(int)(19005440L - (long)v2.camY * (long)projScale / (long)v2.camZ >> 16);
      v3.screenX = (short)(int)(11796480L + (long)v3.camX * (long)projScale / (long)v3.camZ >> 16);
      v3.screenY = (short)(int)(19005440L - (long)v3.camY * (long)projScale / (long)v3.camZ >> 16);
      //sort ascending in Y
      if(v1.screenY > v2.screenY) {
         Vertex temp = v1;
         v1 = v2;
         v2 = temp;
      }

      if(v1.screenY > v3.screenY) {
         Vertex temp = v1;
         v1 = v3;
         v3 = temp;
      }

      if(v2.screenY > v3.screenY) {
         Vertex temp = v2;
         v2 = v3;
         v3 = temp;
      }

      // camZ >> 16 is the integer depth that indexes the 1/z table. A negative depth looks up its
      // magnitude and negates the result, so the sign is kept.
      int zv1;
      if((zv1 = v1.camZ >> 16) < 0) {
         v1.invDepth = -invDepthTable[-zv1];
      } else {
         v1.invDepth = invDepthTable[zv1];
      }

      // u/z and v/z vary linearly across the screen, so they can be interpolated and divided back
      // by the interpolated 1/z per span.
      v1.perspU = v1.texU * v1.invDepth;
      v1.perspV = v1.texV * v1.invDepth;
      int zv2;
      if((zv2 = v2.camZ >> 16) < 0) {
         v2.invDepth = -invDepthTable[-zv2];
      } else {
         v2.invDepth = invDepthTable[zv2];
      }

      v2.perspU = v2.texU * v2.invDepth;
      v2.perspV = v2.texV * v2.invDepth;
      int zv3;
      if((zv3 = v3.camZ >> 16) < 0) {
         v3.invDepth = -invDepthTable[-zv3];
      } else {
         v3.invDepth = invDepthTable[zv3];
      }

      v3.perspU = v3.texU * v3.invDepth;
      v3.perspV = v3.texV * v3.invDepth;
      // 16.16 fraction of the long edge's height reached on v2's row; the long edge's x and
      // attributes on that row are found from it.
      int splitRatio = (v2.screenY - v1.screenY)*invSlopeTable[v3.screenY - v1.screenY];

      // xOffset is the long edge's x on v2's row minus v2.screenX, the signed width of the
      // triangle at its split row.
      int xOffset;
      int uStep;
      int vStep;
      int wStep;
      //per-16-pixel horizontal gradients of u/z, v/z and 1/z
      if((xOffset = v1.screenX + (int)((long)(v3.screenX - v1.screenX) * splitRatio >> 16) - v2.screenX) < 0) {
         // A negative width indexes the table by its magnitude and negates the result, so each
         // step is the long-edge value minus v2's value, divided by xOffset with its sign kept.
         // The >> 12 rather than >> 16 makes each step 16 times the per-pixel rate. Example:
         // xOffset = -20 uses entry 20 and flips the sign.
         int invWidth = invSlopeTable[-xOffset];
         uStep = -(int)((long)(v1.perspU + (int)((long)(v3.perspU - v1.perspU) * splitRatio >> 16) - v2.perspU) * invWidth >> 12);
         vStep = -(int)((long)(v1.perspV + (int)((long)(v3.perspV - v1.perspV) * splitRatio >> 16) - v2.perspV) * invWidth >> 12);
         wStep = -(int)((long)(v1.invDepth + (int)((long)(v3.invDepth - v1.invDepth) * splitRatio >> 16) - v2.invDepth) * invWidth >> 12);
      } else {
         // Positive width: the long edge lies to the right of v2 on the split row.
         int invWidth = invSlopeTable[xOffset];
         uStep = (int)((long)(v1.perspU + (int)((long)(v3.perspU - v1.perspU) * splitRatio >> 16) - v2.perspU) * invWidth >> 12);
         vStep = (int)((long)(v1.perspV + (int)((long)(v3.perspV - v1.perspV) * splitRatio >> 16) - v2.perspV) * invWidth >> 12);
         wStep = (int)((long)(v1.invDepth + (int)((long)(v3.invDepth - v1.invDepth) * splitRatio >> 16) - v2.invDepth) * invWidth >> 12);
      }

      // This branch draws the upper half inline, walking from v1 towards v3 on the long
      // edge and v2 on the short edge, with spans starting on the long edge. Otherwise
      // fillShadedSpansTop draws the same rows starting from the v1–v2 edge.
      if((v3.screenX - v1.screenX) * invDepthTable[v3.screenY - v1.screenY] < (v2.screenX - v1.screenX) * invDepthTable[v2.screenY - v1.screenY]) {
            // This branch recomputes each row's edge points from the vertices with a row parameter
            // instead of accumulating steps, so rounding does not build up over rows.
            byte[] textureData = Level.texturePixels[Level.textureId];
            int[] palette = Level.texturePalettes[Level.textureId];
            int[] frameBuffer = Level.renderSurface;
            int brightness = Level.shadeLevel;
            // Reciprocals of the long and short edge heights; the row offset from v1 times these
            // gives the 16.16 position t along each edge.
            int longEdgeStep = invSlopeTable[v3.screenY - v1.screenY];
            int shortEdgeStep = invSlopeTable[v2.screenY - v1.screenY];

            for(int row = v1.screenY; row < v2.screenY; ++row) {
               // startT is the 16.16 fraction of the way down the long edge; x, u/z, v/z and 1/z
               // on that edge are interpolated from v1 towards v3 with it.
               int startT = (row - v1.screenY) * longEdgeStep;
               int startX = v1.screenX + (int)((long)(v3.screenX - v1.screenX) * startT >> 16);
               int perspU = v1.perspU + (int)((long)(v3.perspU - v1.perspU) * startT >> 16);
               int perspV = v1.perspV + (int)((long)(v3.perspV - v1.perspV) * startT >> 16);
               int perspW = v1.invDepth + (int)((long)(v3.invDepth - v1.invDepth) * startT >> 16);
               // endT places the span's far end on the v1–v2 edge. Only its 1/z is needed here;
               // its u/z and v/z are recomputed in the tail step.
               int endT = (row - v1.screenY) * shortEdgeStep;
               int endW = v1.invDepth + (int)((long)(v2.invDepth - v1.invDepth) * endT >> 16);
               int baseSpanPointer = row * 360 + startX;

               // Span length in whole pixels from the long edge to the short edge; a zero or
               // negative length draws nothing.
               int spanLengthDiff = v1.screenX + (int)((long)(v2.screenX - v1.screenX) * endT >> 16) - startX;
               // The table indexed by the interpolated 1/z turns u/z and v/z back into texture
               // coordinates, so perspW must stay inside the table.
               int invStartZ = invDepthTable[perspW];
               int startU = perspU * invStartZ;
               int startV = perspV * invStartZ;

               //exact u/v every 16 pixels, linear in between
               while(spanLengthDiff >= 16) {
                  perspU += uStep;
                  perspV += vStep;
                  perspW += wStep;
                  int invEndZ = invDepthTable[perspW];
                  int endU = perspU * invEndZ;
                  int endV = perspV * invEndZ;
                  // The 16 pixels between exact samples are filled linearly; >> 4 divides the
                  // difference by 16.
                  int stepU = endU - startU >> 4;
                  int stepV = endV - startV >> 4;

                  for(int span = 16; --span >= 0; ) { //pixel span from long edge to short edge
                     // The texel is row (startV >> 18) times 128 plus column (startU >> 18),
                     // masked to the 16384-entry texture.
                     int pixel = palette[textureData[(startV >> 18 << 7) + (startU >> 18) & 16383]];
                     // Each colour channel is scaled by brightness / 256: with brightness 128, a
                     // red of 200 becomes 100; with 256 it is unchanged.
                     frameBuffer[baseSpanPointer++] = ((pixel >> 16 & 255) * brightness >> 8 << 16) + ((pixel >> 8 & 255) * brightness >> 8 << 8)
                         + ((pixel & 255) * brightness >> 8);
                     startU += stepU;
                     startV += stepV;
                  }

                  spanLengthDiff -= 16;
                  // The exact end values become the next chunk's start, so every chunk begins from
                  // corrected coordinates rather than from accumulated steps.
                  startU = endU;
                  startV = endV;
               }

               // For fewer than 16 remaining pixels, the short edge's u/z and v/z at endT are
               // divided with endW's entry to get exact end values. The gap is then spread over
               // the remaining pixels through the reciprocal of their count.
               if(spanLengthDiff > 0) {
                  int invEndZ = invDepthTable[endW];
                  int invLength = invSlopeTable[spanLengthDiff];
                  int stepU = (int)((long)((v1.perspU + (int)((long)(v2.perspU - v1.perspU) * endT >> 16)) * invEndZ - startU) * invLength >> 16);
                  int stepV = (int)((long)((v1.perspV + (int)((long)(v2.perspV - v1.perspV) * endT >> 16)) * invEndZ - startV) * invLength >> 16);

                  while(spanLengthDiff-- > 0) {
                     int pixel = palette[textureData[(startV >> 18 << 7) + (startU >> 18) & 16383]];
                     frameBuffer[baseSpanPointer++] = ((pixel >> 16 & 255) * brightness >> 8 << 16) + ((pixel >> 8 & 255) * brightness >> 8 << 8)
                         + ((pixel & 255) * brightness >> 8);
                     startU += stepU;
                     startV += stepV;
                  }
               }
            }

      } else {
         // Other orientation: the v1–v2 edge is on the left for the upper half.
         fillShadedSpansTop(v1, v2, v3, uStep, vStep, wStep);
      }

      // Chooses the lower-half filler. fillShadedSpansLower starts spans on the long edge and ends
      // them on the v2–v3 edge, and fillShadedSpansBottom does the reverse. Both cover rows
      // v2.screenY to v3.screenY, exclusive, with the same gradients.
      if((v3.screenX - v1.screenX) * invDepthTable[v3.screenY - v1.screenY] > (v3.screenX - v2.screenX) * invDepthTable[v3.screenY - v2.screenY]) {
            fillShadedSpansLower(v1, v2, v3, uStep, vStep, wStep);
      } else {
            fillShadedSpansBottom(v1, v2, v3, uStep, vStep, wStep);
      }

   }

   /**
    * Draws an affine textured triangle from the 128 x 128 texture, without perspective correction
    * or brightness. It projects and Y-sorts the vertices like drawTriangle, derives one per-pixel
    * u and v step from the split row, and lets fillTexturedSpans128 walk the edges. Every camZ
    * must be non-zero.
    */
   static final void drawTexturedTriangle(Vertex v1, Vertex v2, Vertex v3) {
      int[] invSlopeTable = Level.reciprocals;
      int projScale = projectionScale;
      v1.screenX = (short)(int)(11796480L + (long)v1.camX * (long)projScale / (long)v1.camZ >> 16);
      v1.screenY = (short)(int)(19005440L - (long)v1.camY * (long)projScale / (long)v1.camZ >> 16);
      v2.screenX = (short)(int)(11796480L + (long)v2.camX * (long)projScale / (long)v2.camZ >> 16);
      v2.screenY = (short)(int)(19005440L - (long)v2.camY * (long)projScale / (long)v2.camZ >> 16);
      v3.screenX = (short)(int)(11796480L + (long)v3.camX * (long)projScale / (long)v3.camZ >> 16);
      v3.screenY = (short)(int)(19005440L - (long)v3.camY * (long)projScale / (long)v3.camZ >> 16);
      if(v1.screenY > v2.screenY) {
         Vertex lastRef = v1;
         v1 = v2;
         v2 = lastRef;
      }

      if(v1.screenY > v3.screenY) {
         Vertex lastRef = v1;
         v1 = v3;
         v3 = lastRef;
      }

      if(v2.screenY > v3.screenY) {
         Vertex lastRef = v2;
         v2 = v3;
         v3 = lastRef;
      }

      // 16.16 fraction of the long edge's height reached on v2's row; the long edge's x, u and v
      // on that row are found from it.
      int gradient_short_long = (v2.screenY - v1.screenY)*invSlopeTable[v3.screenY - v1.screenY];
      int xOffset;

      // xOffset is the signed distance from v2 to the long edge on v2's row. The u and v
      // differences along that row, divided by it, give the per-pixel 16.16 steps. A negative
      // offset indexes the reciprocal table by its magnitude, and the negation restores the sign.
      if((xOffset = v1.screenX + ((v3.screenX - v1.screenX) * gradient_short_long >> 16) - v2.screenX) < 0) {
         fillTexturedSpans128(v1, v2, v3,
                 -(v1.texU + ((v3.texU - v1.texU) * gradient_short_long >> 16) - v2.texU) * invSlopeTable[-xOffset],
                 -(v1.texV + ((v3.texV - v1.texV) * gradient_short_long >> 16) - v2.texV) * invSlopeTable[-xOffset]);
      } else {
         fillTexturedSpans128(v1, v2, v3,
                 (v1.texU + ((v3.texU - v1.texU) * gradient_short_long >> 16) - v2.texU) * invSlopeTable[xOffset],
                 (v1.texV + ((v3.texV - v1.texV) * gradient_short_long >> 16) - v2.texV) * invSlopeTable[xOffset]);
      }

   }

   /**
    * Incremented once per drawTexturedTriangle256 call.
    */
   static int blitCallCount256 = 0;
   /**
    * Same as drawTexturedTriangle, but fills through fillTexturedSpans256 for a 256 x 256 texture,
    * and adds one to blitCallCount256 on each call.
    */
   static final void drawTexturedTriangle256(Vertex v1, Vertex v2, Vertex v3) {
      blitCallCount256++;
      int[] invSlopeTable = Level.reciprocals;
      int projScale = projectionScale;
      v1.screenX = (short)(int)(11796480L + (long)v1.camX * (long)projScale / (long)v1.camZ >> 16);
      v1.screenY = (short)(int)(19005440L - (long)v1.camY * (long)projScale / (long)v1.camZ >> 16);
      v2.screenX = (short)(int)(11796480L + (long)v2.camX * (long)projScale / (long)v2.camZ >> 16);
      v2.screenY = (short)(int)(19005440L - (long)v2.camY * (long)projScale / (long)v2.camZ >> 16);
      v3.screenX = (short)(int)(11796480L + (long)v3.camX * (long)projScale / (long)v3.camZ >> 16);
      v3.screenY = (short)(int)(19005440L - (long)v3.camY * (long)projScale / (long)v3.camZ >> 16);
      if(v1.screenY > v2.screenY) {
         Vertex lastRef = v1;
         v1 = v2;
         v2 = lastRef;
      }

      if(v1.screenY > v3.screenY) {
         Vertex lastRef = v1;
         v1 = v3;
         v3 = lastRef;
      }

      if(v2.screenY > v3.screenY) {
         Vertex lastRef = v2;
         v2 = v3;
         v3 = lastRef;
      }

      int gradient_short_long = (v2.screenY - v1.screenY)*invSlopeTable[v3.screenY - v1.screenY]; //relative height of the middle vertex along the long edge
      int xOffset;

      // The sign of xOffset tells which side of the long edge v2 lies on. Its magnitude indexes
      // the reciprocal table, and the negation keeps the steps equal to the u/v change per pixel
      // in 16.16.
      if((xOffset = v1.screenX + ((v3.screenX - v1.screenX) * gradient_short_long >> 16) - v2.screenX) < 0) {
         fillTexturedSpans256(v1, v2, v3,
                 -(v1.texU + ((v3.texU - v1.texU) * gradient_short_long >> 16) - v2.texU) * invSlopeTable[-xOffset],
                 -(v1.texV + ((v3.texV - v1.texV) * gradient_short_long >> 16) - v2.texV) * invSlopeTable[-xOffset]);
      } else {
         fillTexturedSpans256(v1, v2, v3,
                 (v1.texU + ((v3.texU - v1.texU) * gradient_short_long >> 16) - v2.texU) * invSlopeTable[xOffset],
                 (v1.texV + ((v3.texV - v1.texV) * gradient_short_long >> 16) - v2.texV) * invSlopeTable[xOffset]);
      }

   }

   /**
    * Colours for drawFlatTriangle, indexed by Level.textureId - 50, so textureId must lie between
    * 50 and 57 or the lookup throws ArrayIndexOutOfBoundsException.
    */
   private static int[] flatColors = new int[]{0, 16777215, 4522142, 13122096, 394793, 3836671, 9356543, 16766976};
   /**
    * Fills a triangle with one colour. After projecting and Y-sorting, it walks x along the long
    * edge (v1–v3) and along v1–v2 above v2's row or v2–v3 from that row on. It then fills each row
    * between the two edges, swapping the ends when needed so either orientation works.
    */
   static final void drawFlatTriangle(Vertex v1, Vertex v2, Vertex v3) {
      int[] invSlopeTable = Level.reciprocals;
      int projScale = projectionScale;
      int colour = flatColors[Level.textureId - 50];
      v1.screenX = (short)(int)(11796480L + (long)v1.camX * (long)projScale / (long)v1.camZ >> 16);
      v1.screenY = (short)(int)(19005440L - (long)v1.camY * (long)projScale / (long)v1.camZ >> 16);
      v2.screenX = (short)(int)(11796480L + (long)v2.camX * (long)projScale / (long)v2.camZ >> 16);
      v2.screenY = (short)(int)(19005440L - (long)v2.camY * (long)projScale / (long)v2.camZ >> 16);
      v3.screenX = (short)(int)(11796480L + (long)v3.camX * (long)projScale / (long)v3.camZ >> 16);
      v3.screenY = (short)(int)(19005440L - (long)v3.camY * (long)projScale / (long)v3.camZ >> 16);
      if(v1.screenY > v2.screenY) {
         Vertex lastRef = v1;
         v1 = v2;
         v2 = lastRef;
      }

      if(v1.screenY > v3.screenY) {
         Vertex lastRef = v1;
         v1 = v3;
         v3 = lastRef;
      }

      if(v2.screenY > v3.screenY) {
         Vertex lastRef = v2;
         v2 = v3;
         v3 = lastRef;
      }

      int[] frameBuffer = Level.renderSurface;
      // The accumulators hold 16.16 offsets from each edge's start vertex, not absolute x
      // positions.
      int longAccum = 0;
      int longStep = (v3.screenX - v1.screenX)*invSlopeTable[v3.screenY - v1.screenY];
      int secondStep;
      // secondAccum starts at secondStep times minus the rows from v1 to v2, so it reaches 0
      // exactly on v2's row. Example: v1.y = 10, v2.y = 14 starts it at -4 * secondStep.
      int secondAccum = (secondStep = (v3.screenX - v2.screenX)*invSlopeTable[v3.screenY - v2.screenY])*(v1.screenY - v2.screenY);
      int shortStep = (v2.screenX - v1.screenX)*invSlopeTable[v2.screenY - v1.screenY];
      int shortAccum = 0;
      int y;
      int left;
      int p;
      for(y = v1.screenY; y < v3.screenY; ++y) {
         left = v1.screenX + (longAccum >> 16);
         int right;
         if(y >= v2.screenY) {
            right = v2.screenX + (secondAccum >> 16);
         } else {
            right = v1.screenX + (shortAccum >> 16);
         }

         // All three accumulators advance every row, whether or not their edge is in use, so each
         // stays in step with y.
         longAccum += longStep;
         secondAccum += secondStep;
         shortAccum += shortStep;
         // The ends are ordered per row, so no orientation test is needed before filling.
         if(left > right) {
            int swap = left;
            left = right;
            right = swap;
         }

         // Fills from left up to right, excluding right; equal ends draw nothing.
         p = y * 360 + left;
         for(; left < right; ++left) {
            frameBuffer[p++] = colour;
         }
      }

   }

   /**
    * Draws a solid square of colour def[11], centred on the projected world point def[0..2], with
    * a side of def[10] & 255 pixels. The point is taken relative to Level.cameraPos and rotated by
    * Level.heading, then Level.tilt, using Projector's 16.16 sin/cos tables. It is then projected
    * with screenWidth around (180, 290) and clipped to the bounds given by shapes[1..4][2].
    */
   static final void fillHighlight(int[] def, int[][] shapes) {
      int colour = def[11];
      int deltaObjectX = Level.cameraPos[0] - def[0];
      int deltaObjectY = Level.cameraPos[1] - def[1];
      int deltaObjectZ = Level.cameraPos[2] - def[2];

      // Heading rotation in the X/Y plane; >> 16 removes the fixed-point scale of the sin/cos
      // entries.
      int perspectiveX =
          (int)((long)deltaObjectX * (long)Projector.cosTable[Level.heading]
                    - (long)deltaObjectY * (long)Projector.sinTable[Level.heading] >> 16);
      int perspectiveY =
          (int)((long)deltaObjectX * (long)Projector.sinTable[Level.heading]
                    + (long)deltaObjectY * (long)Projector.cosTable[Level.heading] >> 16);
      // depth uses the heading-rotated Y before perspectiveY is overwritten below, so the order of
      // these two statements matters.
      int depth =
          (int)((long)deltaObjectZ * (long)Projector.cosTable[Level.tilt]
                    - (long)perspectiveY * (long)Projector.sinTable[Level.tilt] >> 16);
      // Points at or behind the camera are not drawn; this also keeps the projection below from
      // dividing by zero.
      if(depth <= 0) {
         return;
      }

      perspectiveY =
          (int)((long)deltaObjectZ * (long)Projector.sinTable[Level.tilt]
                    + (long)perspectiveY * (long)Projector.cosTable[Level.tilt] >> 16);
      int[] frameBuffer = Level.renderSurface;
      // The screen position is the centre (180, 290) plus the rotated offset times 360 / depth; Y
      // is subtracted, so a larger perspectiveY moves the point up the screen.
      short screenX = (short)(int)(180L + (long)perspectiveX * (long)screenWidth / (long)depth);
      short screenY = (short)(int)(290L - (long)perspectiveY * (long)screenWidth / (long)depth);
      // The side does not change with depth; halving it centres the square on the projected point.
      int highlightHeight = def[10] & 255;
      int highlightWidth = def[10] & 255;
      int highlightLeft = screenX - (highlightWidth >> 1);
      int highlightTop = screenY - (highlightHeight >> 1);
      int highlightRight = highlightLeft + highlightWidth;
      int highlightBottom = highlightTop + highlightHeight;
      // Bounds run from 180 - shapes[3][2] to 180 + shapes[4][2] across and from 290 -
      // shapes[1][2] to 290 + shapes[2][2] down; a square wholly outside them is skipped.
      if(highlightLeft <= shapes[4][2] + 180
            && highlightTop <= shapes[2][2] + 290
            && highlightRight >= 180 - shapes[3][2]
            && highlightBottom >= 290 - shapes[1][2]) {
         // Edges beyond a bound are clamped to it; the right and bottom clamps stay 2 and 3 pixels
         // inside.
         if(highlightLeft <= 180 - shapes[3][2]) {
            highlightLeft = 180 - shapes[3][2];
         }

         if(highlightTop <= 290 - shapes[1][2]) {
            highlightTop = 290 - shapes[1][2];
         }

         if(highlightRight >= shapes[4][2] + 180) {
            highlightRight = shapes[4][2] + 180 - 2;
         }

         if(highlightBottom >= shapes[2][2] + 290) {
            highlightBottom = shapes[2][2] + 290 - 3;
         }

         // A zero or negative size after clamping leaves both loops without drawing.
         int rows = highlightBottom - highlightTop;
         int columns = highlightRight - highlightLeft;
         int rowStart = highlightTop * 360 + highlightLeft;

         while(rows-- > 0) {
            rowStart += 360;
            int count = columns;
            int p = rowStart;

            while(count-- > 0) {
               frameBuffer[p++] = colour;
            }
         }
      }
   }

   /**
    * Draws sprite spriteId at world point (x, y, z) as a screen-aligned image, scaled by distance
    * and averaged 50/50 with the buffer; palette entries of 0 are skipped. Projector.transform
    * moves the point to camera space, and a second point offset by the sprite's frameRects entries
    * gives its projected half-size. The texture is sampled with 18-bit fixed-point steps. The same
    * shapes[1..4][2] bounds as in fillHighlight clip the result.
    */
   static final void blendSprite(int spriteId, int x, int y, int z, int[][] shapes) {
      int[] frameBuffer = Level.renderSurface;
      byte[] spriteData = Level.tilePixels[spriteId];
      int[] palette = Level.hudPalette; //sprite palette
      int[] invSizeTable = Level.clipReciprocals;
      // Both vertices are created per call and used only inside this method.
      Vertex mainVertex = new Vertex();
      Vertex auxVertex = new Vertex();
      mainVertex.worldX = x;
      mainVertex.worldY = y;
      mainVertex.worldZ = z;
      Projector.transform(mainVertex);
      if(mainVertex.camZ <= 0) {
         return;
      }

      short spriteWidth = Level.frameRects[spriteId][2]; //sprite width
      short spriteHeight = Level.frameRects[spriteId][3]; //sprite height
      // frameRects[4] and [5] are shifted by 16 to match the scale of the camera coordinates they
      // are added to.
      auxVertex.camX = mainVertex.camX + (Level.frameRects[spriteId][4] << 16);
      auxVertex.camY = mainVertex.camY + (Level.frameRects[spriteId][5] << 16);
      auxVertex.camZ = mainVertex.camZ;
      mainVertex.screenX = (short)((int)(180L + (long)mainVertex.camX * (long)screenWidth / (long)mainVertex.camZ));
      mainVertex.screenY = (short)((int)(290L - (long)mainVertex.camY * (long)screenWidth / (long)mainVertex.camZ));
      // The offset point is divided by the centre's depth, since both share the same camZ.
      auxVertex.screenX = (short)((int)(180L + (long)auxVertex.camX * (long)screenWidth / (long)mainVertex.camZ));
      auxVertex.screenY = (short)((int)(290L - (long)auxVertex.camY * (long)screenWidth / (long)mainVertex.camZ));
      int startU = 0; //texture u of the first visible column
      int startV = 0; //texture v of the first visible row
      // The projected difference is a half-extent: the shift doubles it, and abs removes the
      // dependence on which point is larger. Subtraction binds before the shift, so the whole
      // difference is doubled.
      int screenHeight = Math.abs(mainVertex.screenY - auxVertex.screenY << 1);
      int screenWidthPx = Math.abs(mainVertex.screenX - auxVertex.screenX << 1);
      // The size indexes invSizeTable directly, so it must stay below 50400.
      if(50400 > screenWidthPx && 50400 > screenHeight) { //skip sprites that are too large on screen
         // Texture steps per screen pixel: the sprite's width and height times the size
         // reciprocal, read with >> 18 below.
         int uStep = spriteWidth * invSizeTable[screenWidthPx];
         int vStep = spriteHeight * invSizeTable[screenHeight];
         int finalX = auxVertex.screenX - screenWidthPx;
         int finalY = mainVertex.screenY - screenHeight;
         if(spriteId >= 0 && spriteId <= 6) {
            finalY += screenHeight >> 1; //offset center of sprite by half sprite height
         }

         int spriteRight = finalX + screenWidthPx;
         int spriteBottom = finalY + screenHeight;
         // Same bounds test as fillHighlight. Clipping the left or top edge also advances startU
         // or startV by the skipped pixels times the step, so the visible part stays aligned with
         // the texture.
         if(finalX <= shapes[4][2] + 180 && finalY <= shapes[2][2] + 290 && spriteRight >= 180 - shapes[3][2] && spriteBottom >= 290 - shapes[1][2]) {
            if(finalX <= 180 - shapes[3][2]) {
               startU = uStep * (180 - shapes[3][2] - finalX);
               finalX = 180 - shapes[3][2];
            }

            if(finalY <= 290 - shapes[1][2]) {
               startV = vStep * (290 - shapes[1][2] - finalY);
               finalY = 290 - shapes[1][2];
            }

            if(spriteRight >= shapes[4][2] + 180) {
               spriteRight = shapes[4][2] + 180 - 2;
            }

            if(spriteBottom >= shapes[2][2] + 290) {
               spriteBottom = shapes[2][2] + 290 - 3;
            }

            int rowStart = finalY * 360 + finalX;
            int rows = spriteBottom - finalY;
            int columns = spriteRight - finalX;

            while(rows-- > 0) {
               rowStart += 360;
               int count = columns;
               int p = rowStart;
               // Each row rebuilds u from the integer row of startV times spriteWidth, placed at
               // the same 18-bit scale as startU.
               int u = startU + ((startV >> 18) * spriteWidth << 18);

               while(count-- > 0) {
                  // A palette value of 0 marks a transparent pixel, which leaves the buffer as it
                  // is.
                  int colour = palette[spriteData[u >> 18]];
                  ++p;
                  if(colour != 0) {
                     // Each channel of both colours is masked, summed and halved, so a red of 200
                     // with 100 gives 150; masking first keeps one channel's carry out of its
                     // neighbour.
                     int dst = frameBuffer[p];
                     //50% blend with the scanline
                     frameBuffer[p] = ((dst & 16711680) + (colour & 16711680) >> 17 << 16)
                         + ((dst & '\uff00') + (colour & '\uff00') >> 9 << 8)
                         + ((dst & 255) + (colour & 255) >> 1);
                  }

                  u += uStep;
               }

               // startV advances by one screen row's worth of sprite texels.
               startV += vStep;
            }
         }
      }
   }

   /**
    * Draws the upper half, rows v1.screenY to v2.screenY exclusive, for drawTriangle when the
    * v1–v2 edge is on the left. Per row, it places the span start on v1–v2 and the end on v1–v3
    * using row parameters. It then texture-maps with the 16-pixel perspective scheme and the
    * brightness scaling of drawTriangle's inline branch, taking uStep, vStep and wStep as 16-pixel
    * gradients.
    */
   private static final void fillShadedSpansTop(Vertex v1, Vertex v2, Vertex v3, int uStep, int vStep, int wStep) {
      byte[] textureData = Level.texturePixels[Level.textureId];
      int[] palette = Level.texturePalettes[Level.textureId];
      int[] invDepthTable = Level.clipReciprocals;
      int[] invSlopeTable = Level.reciprocals;
      int[] frameBuffer = Level.renderSurface;
      int brightness = Level.shadeLevel;
      int startEdgeStep = invSlopeTable[v2.screenY - v1.screenY];
      int endEdgeStep = invSlopeTable[v3.screenY - v1.screenY];
      for(int row = v1.screenY; row < v2.screenY; ++row) {
         // startT and endT are 16.16 fractions down the short and long edges from v1, computed
         // from the row rather than accumulated.
         int startT = (row - v1.screenY) * startEdgeStep;
         int startX = v1.screenX + (int)((long)(v2.screenX - v1.screenX) * startT >> 16);
         int perspU = v1.perspU + (int)((long)(v2.perspU - v1.perspU) * startT >> 16);
         int perspV = v1.perspV + (int)((long)(v2.perspV - v1.perspV) * startT >> 16);
         int perspW = v1.invDepth + (int)((long)(v2.invDepth - v1.invDepth) * startT >> 16);
         int endT = (row - v1.screenY) * endEdgeStep;
         int endW = v1.invDepth + (int)((long)(v3.invDepth - v1.invDepth) * endT >> 16);
         int pixelIndex = row * 360 + startX;
         // Pixel count from the short edge to the long edge; it is positive only when the long
         // edge lies to the right of the start.
         int spanLength = v1.screenX + (int)((long)(v3.screenX - v1.screenX) * endT >> 16) - startX;
         int invStartZ = invDepthTable[perspW];
         int startU = perspU * invStartZ;
         int startV = perspV * invStartZ;

         //exact u/v every 16 pixels, linear in between
         while(spanLength >= 16) {
            perspU += uStep;
            perspV += vStep;
            perspW += wStep;
            int invEndZ = invDepthTable[perspW];
            int endU = perspU * invEndZ;
            int endV = perspV * invEndZ;
            // >> 4 divides the chunk's exact difference by 16, giving the per-pixel step inside
            // it.
            int stepU = endU - startU >> 4;
            int stepV = endV - startV >> 4;

            for(int count = 16; --count >= 0; ) {
               // The texture row is startV >> 18 times 128 and the column is startU >> 18, masked
               // to 16384 entries; each channel is then scaled by brightness / 256.
               int texel = palette[textureData[(startV >> 18 << 7) + (startU >> 18) & 16383]];
               frameBuffer[pixelIndex++] = ((texel >> 16 & 255) * brightness >> 8 << 16) + ((texel >> 8 & 255) * brightness >> 8 << 8)
                   + ((texel & 255) * brightness >> 8);
               startU += stepU;
               startV += stepV;
            }

            spanLength -= 16;
            startU = endU;
            startV = endV;
         }

         // The tail ends on the long edge: its u/z and v/z at endT, divided with endW's entry,
         // give exact end values. The tail length's reciprocal turns the gap into a per-pixel
         // step, so a rise of 10 texels over 5 pixels gives 2 per pixel.
         if(spanLength > 0) {
            int invEndZ = invDepthTable[endW];
            int invLength = invSlopeTable[spanLength];
            int stepU = (int)((long)((v1.perspU + (int)((long)(v3.perspU - v1.perspU) * endT >> 16)) * invEndZ - startU) * invLength >> 16);
            int stepV = (int)((long)((v1.perspV + (int)((long)(v3.perspV - v1.perspV) * endT >> 16)) * invEndZ - startV) * invLength >> 16);

            while(spanLength-- > 0) {
               int texel = palette[textureData[(startV >> 18 << 7) + (startU >> 18) & 16383]];
               frameBuffer[pixelIndex++] = ((texel >> 16 & 255) * brightness >> 8 << 16) + ((texel >> 8 & 255) * brightness >> 8 << 8)
                   + ((texel & 255) * brightness >> 8);
               startU += stepU;
               startV += stepV;
            }
         }
      }

   }

   /**
    * Draws the lower half, rows v2.screenY to v3.screenY exclusive, with spans starting on the
    * v2–v3 edge and ending on the long v1–v3 edge. The texturing, 16-pixel correction and
    * brightness follow fillShadedSpansTop.
    */
   private static final void fillShadedSpansBottom(Vertex v1, Vertex v2, Vertex v3, int uStep, int vStep, int wStep) {
      byte[] textureData = Level.texturePixels[Level.textureId];
      int[] palette = Level.texturePalettes[Level.textureId];
      int[] invDepthTable = Level.clipReciprocals;
      int[] invSlopeTable = Level.reciprocals;
      int[] frameBuffer = Level.renderSurface;
      int brightness = Level.shadeLevel;
      int startEdgeStep = invSlopeTable[v3.screenY - v2.screenY];
      int endEdgeStep = invSlopeTable[v3.screenY - v1.screenY];
      for(int row = v2.screenY; row < v3.screenY; ++row) {
         // startT measures from v2 down the v2–v3 edge, while endT measures from v1, because the
         // long edge begins at v1 even though the rows start at v2.
         int startT = (row - v2.screenY) * startEdgeStep;
         int startX = v2.screenX + (int)((long)(v3.screenX - v2.screenX) * startT >> 16);
         int perspU = v2.perspU + (int)((long)(v3.perspU - v2.perspU) * startT >> 16);
         int perspV = v2.perspV + (int)((long)(v3.perspV - v2.perspV) * startT >> 16);
         int perspW = v2.invDepth + (int)((long)(v3.invDepth - v2.invDepth) * startT >> 16);
         int endT = (row - v1.screenY) * endEdgeStep;
         int endW = v1.invDepth + (int)((long)(v3.invDepth - v1.invDepth) * endT >> 16);
         int pixelIndex = row * 360 + startX;
         // Pixel count from the v2–v3 edge to the long edge; zero or negative draws nothing.
         int spanLength = v1.screenX + (int)((long)(v3.screenX - v1.screenX) * endT >> 16) - startX;
         int invStartZ = invDepthTable[perspW];
         int startU = perspU * invStartZ;
         int startV = perspV * invStartZ;

         // Each full chunk starts from the previous chunk's exact end, so errors do not accumulate
         // along the span.
         while(spanLength >= 16) {
            perspU += uStep;
            perspV += vStep;
            perspW += wStep;
            int invEndZ = invDepthTable[perspW];
            int endU = perspU * invEndZ;
            int endV = perspV * invEndZ;
            int stepU = endU - startU >> 4;
            int stepV = endV - startV >> 4;

            for(int count = 16; --count >= 0; ) {
               int texel = palette[textureData[(startV >> 18 << 7) + (startU >> 18) & 16383]];
               frameBuffer[pixelIndex++] = ((texel >> 16 & 255) * brightness >> 8 << 16) + ((texel >> 8 & 255) * brightness >> 8 << 8)
                   + ((texel & 255) * brightness >> 8);
               startU += stepU;
               startV += stepV;
            }

            spanLength -= 16;
            startU = endU;
            startV = endV;
         }

         // The tail aims at the long edge's exact u and v at endT, so the span ends on the edge's
         // true texture coordinates.
         if(spanLength > 0) {
            int invEndZ = invDepthTable[endW];
            int invLength = invSlopeTable[spanLength];
            int stepU = (int)((long)((v1.perspU + (int)((long)(v3.perspU - v1.perspU) * endT >> 16)) * invEndZ - startU) * invLength >> 16);
            int stepV = (int)((long)((v1.perspV + (int)((long)(v3.perspV - v1.perspV) * endT >> 16)) * invEndZ - startV) * invLength >> 16);

            while(spanLength-- > 0) {
               int texel = palette[textureData[(startV >> 18 << 7) + (startU >> 18) & 16383]];
               frameBuffer[pixelIndex++] = ((texel >> 16 & 255) * brightness >> 8 << 16) + ((texel >> 8 & 255) * brightness >> 8 << 8)
                   + ((texel & 255) * brightness >> 8);
               startU += stepU;
               startV += stepV;
            }
         }
      }

   }

   /**
    * Draws the lower half, rows v2.screenY to v3.screenY exclusive, with spans starting on the
    * long v1–v3 edge and ending on the v2–v3 edge. Otherwise it matches fillShadedSpansBottom.
    */
   private static final void fillShadedSpansLower(Vertex v1, Vertex v2, Vertex v3, int uStep, int vStep, int wStep) {
      byte[] textureData = Level.texturePixels[Level.textureId];
      int[] palette = Level.texturePalettes[Level.textureId];
      int[] invDepthTable = Level.clipReciprocals;
      int[] invSlopeTable = Level.reciprocals;
      int[] frameBuffer = Level.renderSurface;
      int brightness = Level.shadeLevel;
      int startEdgeStep = invSlopeTable[v3.screenY - v1.screenY];
      int endEdgeStep = invSlopeTable[v3.screenY - v2.screenY];
      for(int row = v2.screenY; row < v3.screenY; ++row) {
         // The long edge's parameter counts rows from v1 and the end edge's counts from v2, so
         // both points lie on the current row.
         int startT = (row - v1.screenY) * startEdgeStep;
         int startX = v1.screenX + (int)((long)(v3.screenX - v1.screenX) * startT >> 16);
         int perspU = v1.perspU + (int)((long)(v3.perspU - v1.perspU) * startT >> 16);
         int perspV = v1.perspV + (int)((long)(v3.perspV - v1.perspV) * startT >> 16);
         int perspW = v1.invDepth + (int)((long)(v3.invDepth - v1.invDepth) * startT >> 16);
         int endT = (row - v2.screenY) * endEdgeStep;
         int endW = v2.invDepth + (int)((long)(v3.invDepth - v2.invDepth) * endT >> 16);
         int pixelIndex = row * 360 + startX;
         // Positive only when the v2–v3 edge lies to the right of the long edge on this row.
         int spanLength = v2.screenX + (int)((long)(v3.screenX - v2.screenX) * endT >> 16) - startX;
         int invStartZ = invDepthTable[perspW];
         int startU = perspU * invStartZ;
         int startV = perspV * invStartZ;

         while(spanLength >= 16) {
            perspU += uStep;
            perspV += vStep;
            perspW += wStep;
            int invEndZ = invDepthTable[perspW];
            int endU = perspU * invEndZ;
            int endV = perspV * invEndZ;
            int stepU = endU - startU >> 4;
            int stepV = endV - startV >> 4;

            for(int count = 16; --count >= 0; ) {
               int texel = palette[textureData[(startV >> 18 << 7) + (startU >> 18) & 16383]];
               frameBuffer[pixelIndex++] = ((texel >> 16 & 255) * brightness >> 8 << 16) + ((texel >> 8 & 255) * brightness >> 8 << 8)
                   + ((texel & 255) * brightness >> 8);
               startU += stepU;
               startV += stepV;
            }

            spanLength -= 16;
            startU = endU;
            startV = endV;
         }

         // The tail uses the v2–v3 edge's interpolated u/z and v/z with endW, so the last pixel
         // lands on that edge's exact coordinates.
         if(spanLength > 0) {
            int invEndZ = invDepthTable[endW];
            int invLength = invSlopeTable[spanLength];
            int stepU = (int)((long)((v2.perspU + (int)((long)(v3.perspU - v2.perspU) * endT >> 16)) * invEndZ - startU) * invLength >> 16);
            int stepV = (int)((long)((v2.perspV + (int)((long)(v3.perspV - v2.perspV) * endT >> 16)) * invEndZ - startV) * invLength >> 16);

            while(spanLength-- > 0) {
               int texel = palette[textureData[(startV >> 18 << 7) + (startU >> 18) & 16383]];
               frameBuffer[pixelIndex++] = ((texel >> 16 & 255) * brightness >> 8 << 16) + ((texel >> 8 & 255) * brightness >> 8 << 8)
                   + ((texel & 255) * brightness >> 8);
               startU += stepU;
               startV += stepV;
            }
         }
      }

   }

   static short spareFlag = 0;
}
