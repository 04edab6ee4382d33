/*
 * Holds one placed level object: position, yaw, spin, bounding box, face and vertex arrays, flags,
 * sector and light.
 */
package DormeVio;

public final class LevelObject
{
	int posX;
	int posY;
	int posZ;
	int yaw;
	int spin;
	int minX;
	int minY;
	int minZ;
	int maxX;
	int maxY;
	int maxZ;
	short[] faces;
	short[] vertices;
	boolean fullBright;
	boolean trigger;
	boolean visible = true;
	boolean solid;
	byte type = 0;
	short sector;
	short light;
}
