/*
 * Holds per-vertex values in package-visible int and short fields, with no logic of its own.
 */
package DormeVio;

public final class Vertex {
	int  worldX;
	int  worldY;
	int  worldZ;
	short screenX;
	short screenY;
	short texU;
	int  camX;
	short texV;
	int  camY;
	int  camZ;
	int  invDepth;
	int  perspU;
	int  perspV;
	int  radius;
}
