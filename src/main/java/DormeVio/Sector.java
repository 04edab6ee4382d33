package DormeVio;

/**
 * One sector of the level: a convex room whose walls face inward, joined to its neighbours by
 * portals.
 */
public final class Sector
{
	/**
	 * Bounding box in 16.16 fixed point.
	 */
	int boundX1;
	int boundY1;
	int boundZ1;
	int boundX2;
	int boundY2;
	int boundZ2;
	/**
	 * vertexCount * 3 coordinates in whole units.
	 */
	short[] vertices;
	int vertexCount;
	/**
	 * Seven shorts per triangle: three vertex offsets, three texture coordinate offsets, shade << 8
	 * | texture.
	 */
	short[] triangles;
	int triangleCount;
	/**
	 * Pairs of (plane normal offset, vertex offset of a point on the plane).
	 */
	int[] walls;
	/**
	 * Portal indices; the loader fills up to portalCount and then trims the array, so it starts
	 * large enough for any portal list a byte index allows.
	 */
	byte[] portals = new byte[128];
	int portalCount;
	/**
	 * Sprites firstSprite to lastSprite - 1 lie in this sector.
	 */
	short firstSprite;
	short lastSprite;
}
