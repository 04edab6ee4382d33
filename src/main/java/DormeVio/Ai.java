package DormeVio;

/**
 * Shared enemy helpers: the chosen difficulty, turning toward a point, and line of sight.
 */
public final class Ai
{
	/**
	 * Difficulty 0 to 2, picked before a level and saved with it.
	 */
	static byte difficulty = 1;
	/**
	 * Scratch segment for the sight test.
	 */
	private static final Vertex lineStart = new Vertex();
	private static final Vertex lineEnd = new Vertex();

	/**
	 * Turns the actor toward (x, y) (16.16) by at most maxTurn degrees and sets its move to the
	 * new facing, so it walks on that way; within arrive units of the point it only stops.
	 */
	static final void steerTo(Actor actor, int x, int y, int maxTurn, int arrive)
	{
		int dx = x - actor.posX >> 16;
		int dy = y - actor.posY >> 16;
		if ((long) dx * dx + (long) dy * dy <= (long) arrive * arrive)
		{
			actor.move[0] = 0;
			actor.move[1] = 0;
			return;
		}
		int current = Projector.headingOf(actor.facing[0], actor.facing[1]);
		int turn = Projector.headingOf(dx, dy) - current;
		if (turn > 180)
			turn -= 360;
		if (turn < -180)
			turn += 360;
		if (turn > maxTurn)
			turn = maxTurn;
		if (turn < -maxTurn)
			turn = -maxTurn;
		int angle = current + turn;
		if (angle < 0)
			angle += 360;
		if (angle >= 360)
			angle -= 360;
		actor.facing[0] = -Projector.sinTable[angle];
		actor.facing[1] = -Projector.cosTable[angle];
		actor.lookDir[0] = actor.facing[0];
		actor.lookDir[1] = actor.facing[1];
		actor.lookDir[2] = 0;
		actor.move[0] = actor.facing[0];
		actor.move[1] = actor.facing[1];
	}

	/**
	 * Line of sight between two actors, from 30 units above each position: the segment is
	 * followed through the portals it crosses and fails at the first wall or where it leaves the
	 * level.
	 */
	static final boolean canSee(Actor from, Actor to)
	{
		Vertex start = lineStart;
		Vertex end = lineEnd;
		start.worldX = from.posX;
		start.worldY = from.posY;
		start.worldZ = from.posZ + 1966080;
		int sector = from.sector;
		int portal = -1;
		// each crossing enters another sector; the visited count bounds the walk
		for (int step = 0; step < 64; step++)
		{
			if (sector < 0 || sector >= Level.sectorCount)
				return false;
			end.worldX = to.posX;
			end.worldY = to.posY;
			end.worldZ = to.posZ + 1966080;
			if (sector == to.sector)
				return Projector.findWall(sector, start, end) < 0;
			int next = Projector.findPortal(sector, start, end, portal);
			if (next < 0)
				return Projector.findWall(sector, start, end) < 0;
			portal = next;
			Portal crossed = Level.portals[next];
			sector = crossed.frontSector == sector ? crossed.backSector : crossed.frontSector;
		}
		return false;
	}
}
