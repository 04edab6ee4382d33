/*
 * Clips polygons held in two caller-owned Vertex arrays, moving each pass's result from one array
 * to the other, and stores a portal's corners, axis and the two sector numbers it joins.
 * clipFrustum runs a triangle through five planes in turn, while clipPlanePos and clipPlaneNeg
 * each run one pass against a plane built from Level.focal and an extent. All three overwrite
 * existing Vertex objects rather than allocating new ones, take edge partners from Level.nextIndex
 * and weight crossing points through Level.clipReciprocals, so both arrays must already hold
 * enough Vertex objects for any clipped polygon.
 */
package DormeVio;

/**
 * A portal between the sectors on its two sides. The static methods clip polygons of Vertex values
 * against planes in fixed point, keeping the side where the distance is at least zero.
 */
public final class Portal
{
	/**
	 * The constructor creates four empty slots but no Vertex objects, so callers must fill each
	 * corner.
	 */
	Vertex[] corners;
	byte axis;
	short frontSector;
	short backSector;
	boolean visited = false;

	public Portal()
	{
		corners = new Vertex[4];
		visited = false;
	}

	/**
	 * Expects the input triangle in out0 and at least five planes of three coefficients each. Each
	 * pass reads one array and writes the other, then swaps them, so after the fifth pass the
	 * result sits in the array passed as in0. The return value is its vertex count, or 0 as soon
	 * as a pass leaves nothing.
	 */
	public static final int clipFrustum(Vertex[] in0, Vertex[] out0, int[][] planes)
	{
		int[] divTable = Level.clipReciprocals;
		// Depth offset applied only while clipping against the first plane
		int offsetZ = -2097152;
		// Each edge can contribute its start vertex and one crossing point, so a pass can at most
		// double the count.
		byte vertexCount = 3;
		byte clippedVertexCount = 0;
		int[] edgeTable = Level.nextIndex;
		int planeCount = 5;

		for (int p = 0; p < planeCount; p++)
		{
			int[] plane = planes[p];
			int a = plane[0];
			int b = plane[1];
			int c = plane[2];

			clippedVertexCount = 0;
			// Edge partners come from rows of nine entries per vertex count: with 3 vertices the
			// row starts at entry 27, and entry 27 + i names the vertex that ends edge i.
			int edgeIndex = vertexCount * 9;
			for (int i = 0; i < vertexCount; i++)
			{
				Vertex cv0 = out0[i];
				Vertex cv1 = out0[edgeTable[edgeIndex++]];
				Vertex nv = in0[clippedVertexCount];
				long dx0 = cv0.camX;
				long dy0 = cv0.camY;
				long dz0 = cv0.camZ + offsetZ;
				long dx1 = cv1.camX;
				long dy1 = cv1.camY;
				long dz1 = cv1.camZ + offsetZ;
				// The signed distance of each end from the plane is a 64-bit dot product scaled
				// down by 2^22; zero or above counts as inside.
				int dist0 = (int)((dx0 * a + dy0 * b + dz0 * c) >> 22);
				int dist1 = (int)((dx1 * a + dy1 * b + dz1 * c) >> 22);
				long u = 0;
				long v = 0;
				// An inside start vertex is copied unchanged and the write slot advances, so any
				// crossing point follows it in order.
				if (dist0 >= 0)
				{
					nv.camX = cv0.camX;
					nv.camY = cv0.camY;
					nv.camZ = cv0.camZ;
					nv.texU = cv0.texU;
					nv.texV = cv0.texV;
					clippedVertexCount++;
					nv = in0[clippedVertexCount];
				}
				// Each end is weighted by the other end's distance times the table entry for their
				// difference. Example: dist0 = 10 and dist1 = -30 take the else branch with
				// divTable[40], giving u = 30*dt and v = 10*dt. The new vertex then lies a quarter
				// of the way from cv0 to cv1, where the distance is 0.75*10 + 0.25*(-30) = 0.
				if (dist1 - dist0 > 0)
				{
					int dt = divTable[dist1 - dist0];
					u = dist1 * dt;
					v = -dist0 * dt;
				}
				else
				{
					int dt = divTable[dist0 - dist1];
					u = -dist1 * dt;
					v = dist0 * dt;
				}
				// Only a strict sign change adds a point; an end lying exactly on the plane is
				// kept as a vertex once, so no duplicate is made.
				if ((dist0 > 0 && dist1 < 0) || (dist1 > 0 && dist0 < 0))
				{
					// The >> 18 removes the fixed-point scale of the weighted sum, and texture
					// coordinates use the same weights as position.
					nv.camX = (int)((cv0.camX * u + cv1.camX * v) >> 18);
					nv.camY = (int)((cv0.camY * u + cv1.camY * v) >> 18);
					nv.camZ = (int)((cv0.camZ * u + cv1.camZ * v) >> 18);
					nv.texU = (short)((cv0.texU * u + cv1.texU * v) >> 18);
					nv.texV = (short)((cv0.texV * u + cv1.texV * v) >> 18);
					clippedVertexCount++;
				}
			}

			// Once a pass leaves no vertex, the polygon is wholly outside and the remaining planes
			// are skipped.
			if (clippedVertexCount == 0)
				return 0;
			if (p == 0)
				offsetZ = 0;

			// Swap next and current arrays
			Vertex[] swap = in0;
			in0 = out0;
			out0 = swap;
			vertexCount = clippedVertexCount;
		}
		return clippedVertexCount;
	}



	/**
	 * Single pass against the plane y * -focal + z * extent >= 0; the result is written to in0.
	 */
	public static final int clipPlanePos(Vertex[] in0, Vertex[] out0, int extent, int count)
	{
		int[] divTable = Level.clipReciprocals;
		int clippedVertexCount = 0;
		// Unlike clipFrustum, the edge row is fixed by count and never advanced, so entry count *
		// 9 + i gives the other end of edge i.
		int edgeIndex = count * 9;
		int[] edgeTable = Level.nextIndex;
		int focal = Level.focal;

		for (int i = 0; i < count; i++)
		{
			Vertex cv0 = out0[i];
			Vertex cv1 = out0[edgeTable[edgeIndex + i]];
			long u = 0;
			long v = 0;
			// Distances here are scaled down by 2^24; the casts make the focal and extent products
			// 64-bit before the shift.
			int dist1 = (int)(((long)cv0.camY * -focal + (long)cv0.camZ * extent) >> 24);
			int dist2 = (int)(((long)cv1.camY * -focal + (long)cv1.camZ * extent) >> 24);

			Vertex nv = in0[clippedVertexCount];

			if (dist1 >= 0)
			{
				nv.camX = cv0.camX;
				nv.camY = cv0.camY;
				nv.camZ = cv0.camZ;
				nv.texU = cv0.texU;
				nv.texV = cv0.texV;

				clippedVertexCount++;
				nv = in0[clippedVertexCount];
			}

			if (dist2 - dist1 > 0)
			{
				u = dist2 * divTable[dist2 - dist1];
				v = -dist1 * divTable[dist2 - dist1];
			}
			else
			{
				u = -dist2 * divTable[dist1 - dist2];
				v = dist1 * divTable[dist1 - dist2];
			}

			// Crossing points use the same weighting as clipFrustum, and an end exactly on the
			// plane is kept once.
			if ((dist1 > 0 && dist2 < 0) || (dist2 > 0 && dist1 < 0))
			{
				nv.camX = (int)((cv0.camX * u + cv1.camX * v) >> 18);
				nv.camY = (int)((cv0.camY * u + cv1.camY * v) >> 18);
				nv.camZ = (int)((cv0.camZ * u + cv1.camZ * v) >> 18);
				nv.texU = (short)((cv0.texU * u + cv1.texU * v) >> 18);
				nv.texV = (short)((cv0.texV * u + cv1.texV * v) >> 18);
				clippedVertexCount++;
			}
		}
		return clippedVertexCount;
	}

	/**
	 * Same as clipPlanePos, for the mirrored plane y * focal + z * extent >= 0.
	 */
	public static final int clipPlaneNeg(Vertex[] in0, Vertex[] out0, int extent, int count)
	{
		int[] divTable = Level.clipReciprocals;
		int clippedVertexCount = 0;
		int edgeIndex = count * 9;
		int[] edgeTable = Level.nextIndex;
		int focal = Level.focal;

		for (int i = 0; i < count; i++)
		{
			Vertex cv0 = out0[i];
			Vertex cv1 = out0[edgeTable[edgeIndex + i]];
			long u = 0;
			long v = 0;
			// Only the sign of the focal term differs from clipPlanePos; callers pass the count
			// from the previous pass and read the result from in0.
			int dist1 = (int)(((long)cv0.camY * focal + (long)cv0.camZ * extent) >> 24);
			int dist2 = (int)(((long)cv1.camY * focal + (long)cv1.camZ * extent) >> 24);

			Vertex nv = in0[clippedVertexCount];

			if (dist1 >= 0)
			{
				nv.camX = cv0.camX;
				nv.camY = cv0.camY;
				nv.camZ = cv0.camZ;
				nv.texU = cv0.texU;
				nv.texV = cv0.texV;

				clippedVertexCount++;
				nv = in0[clippedVertexCount];
			}

			if (dist2 - dist1 > 0)
			{
				u = dist2 * divTable[dist2 - dist1];
				v = -dist1 * divTable[dist2 - dist1];
			}
			else
			{
				u = -dist2 * divTable[dist1 - dist2];
				v = dist1 * divTable[dist1 - dist2];
			}

			if ((dist1 > 0 && dist2 < 0) || (dist2 > 0 && dist1 < 0))
			{
				nv.camX = (int)((cv0.camX * u + cv1.camX * v) >> 18);
				nv.camY = (int)((cv0.camY * u + cv1.camY * v) >> 18);
				nv.camZ = (int)((cv0.camZ * u + cv1.camZ * v) >> 18);
				nv.texU = (short)((cv0.texU * u + cv1.texU * v) >> 18);
				nv.texV = (short)((cv0.texV * u + cv1.texV * v) >> 18);
				clippedVertexCount++;
			}
		}
		return clippedVertexCount;
	}
}
