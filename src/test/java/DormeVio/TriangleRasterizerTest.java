package DormeVio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The affine textured fills: every row from the top vertex down to (not including) the bottom one. */
public class TriangleRasterizerTest {
    static Vertex at(int x, int y) {
        Vertex v = new Vertex();
        v.camX = x - 180 << 16; // the projection puts camX / camZ * 360 right of x 180
        v.camY = 290 - y << 16;
        v.camZ = 23592960;
        return v;
    }

    static int width(int row) {
        int n = 0;
        for (int x = 0; x < 360; x++) {
            if (Level.renderSurface[row * 360 + x] != 0) n++;
        }
        return n;
    }

    static void draw(boolean wide, Vertex a, Vertex b, Vertex c) {
        Level.renderSurface = new int[209520];
        if (wide) TriangleRasterizer.drawTexturedTriangle256(a, b, c);
        else TriangleRasterizer.drawTexturedTriangle(a, b, c);
    }

    @Test
    public void rowsAreDrawnOnceWithTheEdgesOfTheirOwnRow() {
        Level.reciprocals = new int[1281];
        for (int i = 1; i < 1281; i++) Level.reciprocals[i] = 65536 / i;
        Level.textureId = 0;
        Level.texturePixels = new byte[][] {new byte[65536]};
        Level.texturePalettes = new int[][] {{0xffffff}};
        for (int pass = 0; pass < 2; pass++) {
            boolean wide = pass == 1;
            // flat top: the top row spans the whole top edge
            draw(wide, at(100, 100), at(200, 100), at(150, 140));
            assertEquals(0, width(99));
            assertEquals(100, width(100));
            assertEquals(0, width(140));
            // below the split the right edge runs from (200, 120) to (100, 160), 2.5 pixels a row
            draw(wide, at(100, 100), at(200, 120), at(100, 160));
            assertEquals(100, width(120));
            assertEquals(98, width(121));
            assertEquals(3, width(159));
        }
    }
}
