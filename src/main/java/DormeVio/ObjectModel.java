/*
 * Holds a model's bounds, cull radii, vertex count, and vertex and face arrays.
 */
package DormeVio;

public final class ObjectModel
{
	int maxX;
	int maxY;
	int maxZ;
	int minX;
	int minY;
	int minZ;
	int cullRadiusX;
	int cullRadiusY;
	int vertexCount;


	short[] vertices;
	short[] faces;
}
