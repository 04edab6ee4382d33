package DormeVio;

/**
 * Model of one actor type, loaded by Level.startLevel from un<type> and shared by every actor
 * of that type.
 */
public final class ActorModel
{
	/**
	 * Per frame, vertexCount * 3 model-space coordinates in whole units.
	 */
	short[][] frameVertices;
	/**
	 * Per frame, three signed-byte normal components per face.
	 */
	byte[][] frameNormals;
	int vertexCount;
	/**
	 * 16 shorts per face: vertex offsets (index * 3), u and v per corner, texture, and the normal
	 * turned into world space at 13 to 15 by Projector.transformActor.
	 */
	short[] faces;
}
