package DormeVio;

/**
 * Fixed-point maths of the engine: angle tables, the world to view transform the renderer and
 * the portal walk share, model transforms with face sorting, effect spawning, segment tests
 * against actors, portals and walls, and the per-tick motion of actors.
 *
 * Conventions: positions are 16.16 fixed point in a z-up world. Heading h looks along (-sin h,
 * -cos h); tilt 270 looks level, 180 straight up and 359 almost straight down. View space has x
 * to the right, y up and z (depth) forward, and the screen point is (180 + x * focal / z, 290 -
 * y * focal / z).
 */
public final class Projector
{
	/**
	 * sin and cos of whole degrees 0 to 359 in 16.16.
	 */
	static final int[] sinTable = new int[360];
	static final int[] cosTable = new int[360];
	/**
	 * Body radius in whole units per actor type 0 to 7: shots hit an actor within it and walls
	 * keep its centre this far away. Entries 3 and 7 also serve the six body parts of the large
	 * enemy (type 7) before and from its frame 21.
	 */
	static final int[] hitRadii = {48, 32, 52, 40, 40, 64, 52, 64};
	/**
	 * Body parts of the large enemy as six (y, z) pairs in whole world units per row; row 0 is
	 * its frame 9 (used up to frame 9), rows 1 to 11 frames 10 to 20, and row 12 frame 21 (used
	 * from frame 21 on). updateBoss derives them each tick from the actor's frames and
	 * position; x is taken as 0 by the shot test.
	 */
	static final int[][] bossOffsets = new int[13][12];
	/**
	 * Frames in each run of the large enemy's states 0 to 6, as FrameAnimator plays them.
	 */
	private static final byte[] bossRuns = {8, 4, 14, 12, 4, 4, 4};
	/**
	 * Scratch segment of an actor's move.
	 */
	private static final Vertex pathStart = new Vertex();
	private static final Vertex pathEnd = new Vertex();
	/**
	 * Downward speed gained per tick, 8 units, and the fastest fall, 120 units per tick.
	 */
	private static final int GRAVITY = 524288;
	private static final int MAX_FALL = -7864320;

	static
	{
		// One-degree rotation steps in 2^30 fixed point: cos 1 and sin 1 degree.
		long stepCos = 1073578288L;
		long stepSin = 18739379L;
		long c = 1L << 30;
		long s = 0L;
		for (int a = 0; a < 360; a++)
		{
			cosTable[a] = (int) (c + 8192 >> 14);
			sinTable[a] = (int) (s + 8192 >> 14);
			long nextC = c * stepCos - s * stepSin + (1L << 29) >> 30;
			s = s * stepCos + c * stepSin + (1L << 29) >> 30;
			c = nextC;
		}
		// the quarter turns are exact
		for (int a = 0; a < 360; a += 90)
		{
			sinTable[a] = a == 90 ? 65536 : a == 270 ? -65536 : 0;
			cosTable[a] = a == 0 ? 65536 : a == 180 ? -65536 : 0;
		}
	}

	/**
	 * A signed 16-bit value from two bytes, low byte first.
	 */
	static final int toShort(byte lo, byte hi)
	{
		return (short) (lo & 0xff | hi << 8);
	}

	/**
	 * A random value from 0 to n - 1.
	 */
	static final int randomInt(int n)
	{
		if (n <= 0)
			return 0;
		return (Level.random.nextInt() & 0x7fffffff) % n;
	}

	private static int wrapAngle(int angle)
	{
		angle %= 360;
		if (angle < 0)
			angle += 360;
		return angle;
	}

	/**
	 * Largest root whose square does not exceed value.
	 */
	static final int isqrt(long value)
	{
		long root = 0;
		long bit = 1L << 30;
		while (bit > 0)
		{
			if ((root + bit) * (root + bit) <= value)
				root += bit;
			bit >>= 1;
		}
		return (int) root;
	}

	/**
	 * Writes the 16.16 unit vector of a view with the given tilt and heading: (sin t sin h,
	 * sin t cos h, -cos t), so tilt 270 gives (-sin h, -cos h, 0) and 180 straight up.
	 */
	static final void anglesToVector(int[] out, int tilt, int heading)
	{
		tilt = wrapAngle(tilt);
		heading = wrapAngle(heading);
		int sinTilt = sinTable[tilt];
		out[0] = (int) ((long) sinTilt * sinTable[heading] >> 16);
		out[1] = (int) ((long) sinTilt * cosTable[heading] >> 16);
		out[2] = -cosTable[tilt];
	}

	/**
	 * Scatters a 16.16 unit direction: each component moves by up to spread / 256 at random and
	 * the result is scaled back to unit length.
	 */
	static final void applySpread(int[] direction, int spread)
	{
		if (spread <= 0)
			return;
		int range = (spread << 1) + 1;
		for (int i = 0; i < 3; i++)
			direction[i] += randomInt(range) - spread << 8;
		normalize(direction);
	}

	/**
	 * Scales a 16.16 vector of three components to unit length; a zero vector stays zero.
	 */
	private static void normalize(int[] v)
	{
		long x = v[0];
		long y = v[1];
		long z = v[2];
		int length = isqrt(x * x + y * y + z * z);
		if (length == 0)
			return;
		v[0] = (int) ((x << 16) / length);
		v[1] = (int) ((y << 16) / length);
		v[2] = (int) ((z << 16) / length);
	}

	/**
	 * World to view: worldX, worldY, worldZ (16.16) turned by the camera's heading and tilt
	 * about the eye into camX, camY, camZ (16.16, camZ the depth, positive in front).
	 */
	static final void transform(Vertex v)
	{
		int[] eye = Level.cameraPos;
		int heading = Level.heading;
		int tilt = Level.tilt;
		long dx = (long) eye[0] - v.worldX;
		long dy = (long) eye[1] - v.worldY;
		long dz = (long) eye[2] - v.worldZ;
		long rotY = dx * sinTable[heading] + dy * cosTable[heading] >> 16;
		v.camX = (int) (dx * cosTable[heading] - dy * sinTable[heading] >> 16);
		v.camZ = (int) (dz * cosTable[tilt] - rotY * sinTable[tilt] >> 16);
		v.camY = (int) (dz * sinTable[tilt] + rotY * cosTable[tilt] >> 16);
	}

	/**
	 * View to screen: screenX = 180 + camX * focal / camZ and screenY = 290 - camY * focal /
	 * camZ, held to the 360 by 580 view. A point at zero depth lies at the centre.
	 */
	static final void project(Vertex v)
	{
		int x = 180;
		int y = 290;
		if (v.camZ > 0)
		{
			long focal = Level.focal;
			long sx = 180L + v.camX * focal / v.camZ;
			long sy = 290L - v.camY * focal / v.camZ;
			x = sx < 0L ? 0 : sx > 360L ? 360 : (int) sx;
			y = sy < 0L ? 0 : sy > 580L ? 580 : (int) sy;
		}
		v.screenX = (short) x;
		v.screenY = (short) y;
	}

	/**
	 * Turns count sector vertices (whole units, three shorts each) into view space, three ints
	 * each in Level.projected, at the same offsets the triangles use.
	 */
	static final void transformSector(short[] vertices, int count)
	{
		// a sector's vertices are placed already: no turn and no offset
		placeModel(vertices, count, 0, 0, 0, 65536, 0);
	}

	/**
	 * Places an object's model: its vertices are turned by yaw plus spin about the vertical
	 * axis, moved to its position and taken into view space in Level.projected, and each
	 * face's normal (entries 10 to 12) is turned the same way into entries 13 to 15.
	 */
	static final void transformObject(LevelObject sprite)
	{
		int angle = wrapAngle(sprite.yaw + sprite.spin);
		int cosA = cosTable[angle];
		int sinA = sinTable[angle];
		short[] vertices = sprite.vertices;
		placeModel(vertices, vertices.length / 3, sprite.posX, sprite.posY, sprite.posZ, cosA, sinA);
		short[] faces = sprite.faces;
		for (int o = faces.length - 16; o >= 0; o -= 16)
		{
			int nx = faces[o + 10];
			int ny = faces[o + 11];
			faces[o + 13] = (short) (nx * cosA + ny * sinA >> 16);
			faces[o + 14] = (short) (ny * cosA - nx * sinA >> 16);
			faces[o + 15] = faces[o + 12];
		}
	}

	/**
	 * Places an actor's current frame: the model is turned to the actor's facing, (0, -1) in
	 * the model becoming the facing, and taken into view space in Level.projected; the
	 * frame's normals are turned into entries 13 to 15 of the faces.
	 */
	static final void transformActor(Actor actor)
	{
		// facing = (-sin a, -cos a) for the turn a, so cos a = -facing y and sin a = -facing x
		int cosA = -actor.facing[1];
		int sinA = -actor.facing[0];
		short[] vertices = actor.frameVertices[actor.animFrame];
		placeModel(vertices, vertices.length / 3, actor.posX, actor.posY, actor.posZ, cosA, sinA);
		byte[] normals = actor.frameNormals[actor.animFrame];
		short[] faces = actor.faces;
		int n = 0;
		for (int o = 0; o < faces.length; o += 16)
		{
			int nx = normals[n];
			int ny = normals[n + 1];
			faces[o + 13] = (short) (nx * cosA + ny * sinA >> 16);
			faces[o + 14] = (short) (ny * cosA - nx * sinA >> 16);
			faces[o + 15] = normals[n + 2];
			n += 3;
		}
	}

	/**
	 * Model space (whole units) to view space: turned by (cosA, sinA), moved to the 16.16
	 * position, then the camera transform.
	 */
	private static void placeModel(short[] vertices, int count, int posX, int posY, int posZ, int cosA, int sinA)
	{
		int[] out = Level.projected;
		int[] eye = Level.cameraPos;
		int cosYaw = cosTable[Level.heading];
		int sinYaw = sinTable[Level.heading];
		int cosPitch = cosTable[Level.tilt];
		int sinPitch = sinTable[Level.tilt];
		long baseX = (long) eye[0] - posX;
		long baseY = (long) eye[1] - posY;
		long baseZ = (long) eye[2] - posZ;
		int end = count * 3;
		for (int o = 0; o < end; o += 3)
		{
			int mx = vertices[o];
			int my = vertices[o + 1];
			long dx = baseX - ((long) mx * cosA + (long) my * sinA);
			long dy = baseY - ((long) my * cosA - (long) mx * sinA);
			long dz = baseZ - ((long) vertices[o + 2] << 16);
			long rotY = dx * sinYaw + dy * cosYaw >> 16;
			out[o] = (int) (dx * cosYaw - dy * sinYaw >> 16);
			out[o + 2] = (int) (dz * cosPitch - rotY * sinPitch >> 16);
			out[o + 1] = (int) (dz * sinPitch + rotY * cosPitch >> 16);
		}
	}

	/**
	 * Orders the faces of the model just placed for painting: Level.faceOrder gets the
	 * face indices sorted by the depth of their corners in view, nearest first, so drawing from
	 * the last entry down paints far faces before near ones.
	 */
	static final void sortFaces(short[] faces, int[] view)
	{
		int[] order = Level.faceOrder;
		int[] depth = Level.sortScratch;
		int count = faces.length >> 4;
		for (int f = 0; f < count; f++)
		{
			int o = f << 4;
			depth[f] = (view[faces[o] + 2] >> 2) + (view[faces[o + 1] + 2] >> 2) + (view[faces[o + 2] + 2] >> 2);
			order[f] = f;
		}
		sortByDistance(depth, order, 0, count - 1);
	}

	/**
	 * Sorts distances[first..last] ascending and moves keys along with them.
	 */
	static final void sortByDistance(int[] distances, int[] keys, int first, int last)
	{
		while (last - first > 8)
		{
			int pivot = distances[first + last >>> 1];
			int i = first;
			int j = last;
			while (i <= j)
			{
				while (distances[i] < pivot)
					i++;
				while (distances[j] > pivot)
					j--;
				if (i <= j)
				{
					int d = distances[i];
					distances[i] = distances[j];
					distances[j] = d;
					int k = keys[i];
					keys[i] = keys[j];
					keys[j] = k;
					i++;
					j--;
				}
			}
			// recurse into the smaller part and loop on the larger
			if (j - first < last - i)
			{
				sortByDistance(distances, keys, first, j);
				first = i;
			}
			else
			{
				sortByDistance(distances, keys, i, last);
				last = j;
			}
		}
		for (int i = first + 1; i <= last; i++)
		{
			int d = distances[i];
			int k = keys[i];
			int j = i - 1;
			while (j >= first && distances[j] > d)
			{
				distances[j + 1] = distances[j];
				keys[j + 1] = keys[j];
				j--;
			}
			distances[j + 1] = d;
			keys[j + 1] = k;
		}
	}

	/**
	 * Takes a free effect record, or returns null when all 50 are live.
	 */
	private static int[] claimEffect(int[] position, int[] params)
	{
		if (Level.liveEffects >= 50)
			return null;
		int[][] all = Level.effects;
		for (int e = 0; e < 50; e++)
		{
			int[] fx = all[e];
			if (fx[6] == 0)
			{
				fx[0] = position[0];
				fx[1] = position[1];
				fx[2] = position[2];
				// life, sector, speed (with the shooter in bits 8 to 15), kind, damage or size,
				// colour
				fx[6] = params[3];
				fx[7] = params[1];
				fx[8] = params[2];
				fx[9] = params[0];
				fx[10] = params[4];
				fx[11] = params[5];
				if (fx[6] <= 0)
					fx[6] = 1;
				Level.liveEffects++;
				return fx;
			}
		}
		return null;
	}

	/**
	 * Starts a particle or shot at position (16.16) along a 16.16 unit direction. params: 0 kind,
	 * 1 sector, 2 speed as a shift in the low byte (the velocity is the direction shifted left by
	 * it, so 8 moves 256 units a tick) with the shooter index in bits 8 to 15, 3 life in ticks,
	 * 4 damage << 8 | impact type (the low byte is also the drawn size), 5 colour.
	 */
	static final void spawnParticle(int[] position, int[] direction, int[] params)
	{
		int[] fx = claimEffect(position, params);
		if (fx == null)
			return;
		int shift = params[2] & 0xff;
		fx[3] = direction[0] << shift;
		fx[4] = direction[1] << shift;
		fx[5] = direction[2] << shift;
	}

	/**
	 * Like spawnParticle for debris and grenades, which keep the unit direction and the speed in
	 * the low byte of the speed field: params 2 is the speed in units per tick, 4 the spin of
	 * debris.
	 */
	static final void spawnEffect(int[] position, int[] direction, int[] params)
	{
		int[] fx = claimEffect(position, params);
		if (fx == null)
			return;
		fx[3] = direction[0];
		fx[4] = direction[1];
		fx[5] = direction[2];
	}

	/**
	 * Finds the sector holding an effect's position and stores it in fx[7]; false when the point
	 * lies in no sector, as for a piece that fell out of the level.
	 */
	static final boolean settleParticle(int[] fx)
	{
		int sector = locate(fx[0], fx[1], fx[2], fx[7]);
		if (sector < 0)
			return false;
		fx[7] = sector;
		return true;
	}

	/**
	 * Shot test: does the segment from start (whole units; camX, camY, camZ its 16.16 unit
	 * direction) over target.radius units pass within radius units of target (whole units)?
	 */
	static final boolean intersects(Vertex target, int radius, Vertex start, Vertex end)
	{
		long wx = target.worldX - start.worldX;
		long wy = target.worldY - start.worldY;
		long wz = target.worldZ - start.worldZ;
		long along = wx * start.camX + wy * start.camY + wz * start.camZ >> 16;
		if (along < 0L)
			along = 0L;
		if (along > target.radius)
			along = target.radius;
		long cx = wx - ((long) start.camX * along >> 16);
		long cy = wy - ((long) start.camY * along >> 16);
		long cz = wz - ((long) start.camZ * along >> 16);
		return cx * cx + cy * cy + cz * cz <= (long) radius * radius;
	}

	/**
	 * Portal of the sector, other than skip, that the segment start to end (16.16) passes
	 * through, or -1. Portals are rectangles across the axis they store.
	 */
	static final int findPortal(int sector, Vertex start, Vertex end, int skip)
	{
		Sector model = Level.sectors[sector];
		byte[] list = model.portals;
		for (int i = model.portalCount - 1; i >= 0; i--)
		{
			int p = list[i];
			if (p != skip && crosses(Level.portals[p], start, end))
				return p;
		}
		return -1;
	}

	private static int coordinate(Vertex v, int axis)
	{
		return axis == 0 ? v.worldX : axis == 1 ? v.worldY : v.worldZ;
	}

	private static boolean crosses(Portal portal, Vertex start, Vertex end)
	{
		int axis = portal.axis - 1;
		if (axis < 0)
			return false;
		Vertex[] corners = portal.corners;
		long plane = coordinate(corners[0], axis);
		long from = coordinate(start, axis) - plane;
		long to = coordinate(end, axis) - plane;
		if (from < 0L && to < 0L || from > 0L && to > 0L || from == to)
			return false;
		// the crossing point must lie within the rectangle on both other axes
		for (int k = 1; k < 3; k++)
		{
			int other = (axis + k) % 3;
			long a = coordinate(start, other);
			if (!spans(corners, other, a + (coordinate(end, other) - a) * from / (from - to)))
				return false;
		}
		return true;
	}

	/**
	 * Whether the value lies between the least and the greatest of the corners on the axis.
	 */
	private static boolean spans(Vertex[] corners, int axis, long value)
	{
		long min = coordinate(corners[0], axis);
		long max = min;
		for (int c = 1; c < 4; c++)
		{
			long at = coordinate(corners[c], axis);
			if (at < min)
				min = at;
			if (at > max)
				max = at;
		}
		return value >= min && value <= max;
	}

	/**
	 * First wall of the sector the segment start to end (16.16) goes through from the inside;
	 * end is moved back to the point where it meets the wall. Returns the wall's number or -1.
	 */
	static final int findWall(int sector, Vertex start, Vertex end)
	{
		Sector model = Level.sectors[sector];
		int[] walls = model.walls;
		int hit = -1;
		long hitFrom = 0L;
		long hitSpan = 1L;
		for (int w = walls.length - 2; w >= 0; w -= 2)
		{
			long from = wallDistance(model, w, start.worldX, start.worldY, start.worldZ);
			long to = wallDistance(model, w, end.worldX, end.worldY, end.worldZ);
			// keep the crossing with the smallest fraction from / (from - to)
			if (from >= 0L && to < 0L && (hit < 0 || from * hitSpan < hitFrom * (from - to)))
			{
				hit = w >> 1;
				hitFrom = from;
				hitSpan = from - to;
			}
		}
		if (hit >= 0)
		{
			end.worldX = (int) (start.worldX + ((long) end.worldX - start.worldX) * hitFrom / hitSpan);
			end.worldY = (int) (start.worldY + ((long) end.worldY - start.worldY) * hitFrom / hitSpan);
			end.worldZ = (int) (start.worldZ + ((long) end.worldZ - start.worldZ) * hitFrom / hitSpan);
		}
		return hit;
	}

	/**
	 * Signed distance in 16.16 from wall w (its pair offset) of the model to the point.
	 */
	private static long wallDistance(Sector model, int w, int x, int y, int z)
	{
		int[] normals = Level.planeNormals;
		int n = model.walls[w];
		int v = model.walls[w + 1];
		short[] vertices = model.vertices;
		return ((long) x - ((long) vertices[v] << 16)) * normals[n] + ((long) y - ((long) vertices[v + 1] << 16)) * normals[n + 1]
				+ ((long) z - ((long) vertices[v + 2] << 16)) * normals[n + 2] >> 16;
	}

	/**
	 * Whether a 16.16 point lies in the sector: inside its box and on the inner side of every
	 * wall, with a unit of slack.
	 */
	private static boolean contains(int sector, int x, int y, int z)
	{
		Sector model = Level.sectors[sector];
		if (x < Math.min(model.boundX1, model.boundX2) || x > Math.max(model.boundX1, model.boundX2)
				|| y < Math.min(model.boundY1, model.boundY2) || y > Math.max(model.boundY1, model.boundY2)
				|| z < Math.min(model.boundZ1, model.boundZ2) || z > Math.max(model.boundZ1, model.boundZ2))
			return false;
		for (int w = model.walls.length - 2; w >= 0; w -= 2)
		{
			if (wallDistance(model, w, x, y, z) < -65536L)
				return false;
		}
		return true;
	}

	/**
	 * Sector holding a 16.16 point, tried in the order: the hint, its neighbours through
	 * portals, all sectors. -1 when none holds it.
	 */
	private static int locate(int x, int y, int z, int hint)
	{
		int count = Level.sectorCount;
		if (hint >= 0 && hint < count)
		{
			if (contains(hint, x, y, z))
				return hint;
			Sector model = Level.sectors[hint];
			for (int i = model.portalCount - 1; i >= 0; i--)
			{
				Portal portal = Level.portals[model.portals[i]];
				int other = portal.frontSector == hint ? portal.backSector : portal.frontSector;
				if (other >= 0 && other < count && contains(other, x, y, z))
					return other;
			}
		}
		for (int s = 0; s < count; s++)
		{
			if (s != hint && contains(s, x, y, z))
				return s;
		}
		return -1;
	}

	/**
	 * Sector whose box holds the point's x and y, the one nearest in height; -1 when none.
	 */
	private static int locateColumn(int x, int y, int z)
	{
		int best = -1;
		long bestGap = 0L;
		for (int s = Level.sectorCount - 1; s >= 0; s--)
		{
			Sector model = Level.sectors[s];
			if (x < Math.min(model.boundX1, model.boundX2) || x > Math.max(model.boundX1, model.boundX2)
					|| y < Math.min(model.boundY1, model.boundY2) || y > Math.max(model.boundY1, model.boundY2))
				continue;
			long low = Math.min(model.boundZ1, model.boundZ2);
			long high = Math.max(model.boundZ1, model.boundZ2);
			long gap = z < low ? low - z : z > high ? z - high : 0L;
			if (best < 0 || gap < bestGap)
			{
				best = s;
				bestGap = gap;
			}
		}
		return best;
	}

	/**
	 * Finds the sector of an actor's position (falling back to the sector below or above it,
	 * then to the one it had) and pushes it clear of that sector's walls.
	 */
	static final void placeActor(Actor actor)
	{
		int sector = locate(actor.posX, actor.posY, actor.posZ, actor.sector);
		if (sector < 0)
			sector = locateColumn(actor.posX, actor.posY, actor.posZ);
		if (sector >= 0)
			actor.sector = (short) sector;
		if (actor.sector >= 0 && actor.sector < Level.sectorCount)
			actor.airborne = !collideWalls(actor);
	}

	/**
	 * Keeps the actor's centre its body radius away from every wall of its sector, cancelling
	 * velocity into a wall; true when one of the walls is a floor it rests on.
	 */
	private static boolean collideWalls(Actor actor)
	{
		Sector model = Level.sectors[actor.sector];
		int[] normals = Level.planeNormals;
		int[] walls = model.walls;
		int[] velocity = actor.velocity;
		long radius = (long) hitRadii[actor.type] << 16;
		boolean grounded = false;
		for (int w = walls.length - 2; w >= 0; w -= 2)
		{
			long distance = wallDistance(model, w, actor.posX, actor.posY, actor.posZ);
			if (distance < radius && !inDoorway(model, w, actor))
			{
				int n = walls[w];
				long push = radius - distance;
				if (normals[n + 2] > 46340)
				{
					// a floor lifts the actor straight up, so it does not slide down a slope
					actor.posZ += (int) ((push << 16) / normals[n + 2]);
				}
				else
				{
					actor.posX += (int) (push * normals[n] >> 16);
					actor.posY += (int) (push * normals[n + 1] >> 16);
					actor.posZ += (int) (push * normals[n + 2] >> 16);
				}
				long into = (long) velocity[0] * normals[n] + (long) velocity[1] * normals[n + 1] + (long) velocity[2] * normals[n + 2] >> 16;
				if (into < 0L)
				{
					velocity[0] -= (int) (into * normals[n] >> 16);
					velocity[1] -= (int) (into * normals[n + 1] >> 16);
					velocity[2] -= (int) (into * normals[n + 2] >> 16);
				}
				// a plane facing up more steeply than 45 degrees carries the actor
				if (normals[n + 2] > 46340)
					grounded = true;
			}
		}
		return grounded;
	}

	/**
	 * Keeps an actor apart from the other living actors of its sector, pushing it sideways, and
	 * out of the visible solid objects of the sector. An object's box is its model's extents
	 * turned by its yaw plus spin, to the nearest quarter turn, around its position; an actor over
	 * the top of a box stands on it (so a rising lift carries it), others are pushed out sideways.
	 */
	static final void collide(Actor actor)
	{
		if (actor.sector < 0 || actor.sector >= Level.sectorCount)
			return;
		if (!actor.dead)
		{
			Actor[] actors = Level.actors;
			for (int a = Level.actorCount - 1; a >= 0; a--)
			{
				Actor other = actors[a];
				if (other == actor || !other.active || other.dead || other.sector != actor.sector)
					continue;
				long dx = actor.posX - other.posX >> 16;
				long dy = actor.posY - other.posY >> 16;
				long dz = actor.posZ - other.posZ >> 16;
				int reach = hitRadii[actor.type] + hitRadii[other.type];
				if (dz * dz >= (long) reach * reach || dx * dx + dy * dy >= (long) reach * reach)
					continue;
				int length = isqrt(dx * dx + dy * dy);
				if (length == 0)
				{
					// on top of each other: step back against the facing
					dx = -actor.facing[0] >> 16;
					dy = -actor.facing[1] >> 16;
					if (dx == 0L && dy == 0L)
						dy = 1L;
					length = 1;
				}
				long push = reach - length;
				actor.posX += (int) ((dx * push << 16) / length);
				actor.posY += (int) ((dy * push << 16) / length);
			}
		}
		Sector model = Level.sectors[actor.sector];
		LevelObject[] all = Level.sprites;
		ObjectModel[] defs = Level.modelDefs;
		int radius = hitRadii[actor.type];
		for (int i = model.firstSprite; i < model.lastSprite; i++)
		{
			LevelObject sprite = all[i];
			ObjectModel def;
			if (!sprite.visible || !sprite.solid || sprite.type < 0 || sprite.type >= defs.length || (def = defs[sprite.type]) == null)
				continue;
			int quarter = (wrapAngle(sprite.yaw + sprite.spin) + 45) / 90 & 3;
			int lowX = quarter == 0 ? def.minX : quarter == 1 ? def.minY : quarter == 2 ? -def.maxX : -def.maxY;
			int highX = quarter == 0 ? def.maxX : quarter == 1 ? def.maxY : quarter == 2 ? -def.minX : -def.minY;
			int lowY = quarter == 0 ? def.minY : quarter == 1 ? -def.maxX : quarter == 2 ? -def.maxY : def.minX;
			int highY = quarter == 0 ? def.maxY : quarter == 1 ? -def.minX : quarter == 2 ? -def.minY : def.maxX;
			// box and actor in whole units
			int x0 = sprite.posX + lowX >> 16;
			int x1 = sprite.posX + highX >> 16;
			int y0 = sprite.posY + lowY >> 16;
			int y1 = sprite.posY + highY >> 16;
			int z0 = sprite.posZ + def.minZ >> 16;
			int z1 = sprite.posZ + def.maxZ >> 16;
			int x = actor.posX >> 16;
			int y = actor.posY >> 16;
			int z = actor.posZ >> 16;
			int cx = x < x0 ? x0 : x > x1 ? x1 : x;
			int cy = y < y0 ? y0 : y > y1 ? y1 : y;
			int cz = z < z0 ? z0 : z > z1 ? z1 : z;
			long dx = x - cx;
			long dy = y - cy;
			long dz = z - cz;
			if (dx * dx + dy * dy + dz * dz >= (long) radius * radius)
				continue;
			if (dx == 0L && dy == 0L && z >= z1 - (radius >> 1))
			{
				// over the top: stand on it
				actor.posZ = z1 + radius << 16;
				if (actor.velocity[2] < 0)
					actor.velocity[2] = 0;
				actor.airborne = false;
				continue;
			}
			if (dx == 0L && dy == 0L && dz == 0L)
			{
				// centre inside the box: out through the nearest side
				int left = x - x0;
				int right = x1 - x;
				int front = y - y0;
				int back = y1 - y;
				int least = Math.min(Math.min(left, right), Math.min(front, back));
				if (least == left)
					actor.posX = x0 - radius << 16;
				else if (least == right)
					actor.posX = x1 + radius << 16;
				else if (least == front)
					actor.posY = y0 - radius << 16;
				else
					actor.posY = y1 + radius << 16;
				continue;
			}
			// touching: pushed straight away from the nearest point of the box
			int length = isqrt(dx * dx + dy * dy + dz * dz);
			if (length == 0)
				continue;
			long push = radius - length;
			actor.posX += (int) ((dx * push << 16) / length);
			actor.posY += (int) ((dy * push << 16) / length);
			actor.posZ += (int) ((dz * push << 16) / length);
		}
	}

	/**
	 * Whether the wall lies in the plane of one of the sector's portals and the actor's centre is
	 * within that portal's rectangle, so the wall does not stop it there.
	 */
	private static boolean inDoorway(Sector model, int w, Actor actor)
	{
		int[] normals = Level.planeNormals;
		int n = model.walls[w];
		int v = model.walls[w + 1];
		for (int i = model.portalCount - 1; i >= 0; i--)
		{
			Portal portal = Level.portals[model.portals[i]];
			int axis = portal.axis - 1;
			if (axis < 0 || Math.abs(normals[n + axis]) < 65000)
				continue;
			Vertex[] corners = portal.corners;
			if (Math.abs(((long) model.vertices[v + axis] << 16) - coordinate(corners[0], axis)) > 65536L)
				continue;
			boolean within = true;
			for (int k = 1; k < 3 && within; k++)
			{
				int other = (axis + k) % 3;
				within = spans(corners, other, other == 0 ? actor.posX : other == 1 ? actor.posY : actor.posZ);
			}
			if (within)
				return true;
		}
		return false;
	}

	/**
	 * Starts an actor as loaded: the animation from its first frame, no motion, facing of unit
	 * length, and its own position as the place it goes back to. The player looks along the
	 * view.
	 */
	static final void initActor(Actor actor)
	{
		actor.state = 0;
		actor.frame = 0;
		actor.animFrame = 0;
		actor.pathStep = 0;
		actor.alerted = false;
		for (int i = 0; i < 3; i++)
		{
			actor.move[i] = 0;
			actor.velocity[i] = 0;
		}
		actor.targetX = actor.posX;
		actor.targetY = actor.posY;
		if (actor.index == 0)
		{
			actor.facing[0] = -sinTable[Level.heading];
			actor.facing[1] = -cosTable[Level.heading];
		}
		else
		{
			int length = isqrt((long) actor.facing[0] * actor.facing[0] + (long) actor.facing[1] * actor.facing[1]);
			if (length == 0)
			{
				actor.facing[0] = 0;
				actor.facing[1] = -65536;
			}
			else
			{
				actor.facing[0] = (int) (((long) actor.facing[0] << 16) / length);
				actor.facing[1] = (int) (((long) actor.facing[1] << 16) / length);
			}
		}
	}

	/**
	 * One tick of motion: gravity, the move by the velocity, a change of sector where the centre
	 * passes through a portal, and the walls of the sector. A move that would leave the sector
	 * elsewhere than through a portal is taken back sideways. On the ground the walking velocity
	 * is used up each tick; in the air it is kept.
	 */
	static final void applyMotion(Actor actor)
	{
		if (!actor.active)
			return;
		int[] velocity = actor.velocity;
		if ((velocity[2] -= GRAVITY) < MAX_FALL)
			velocity[2] = MAX_FALL;
		Vertex from = pathStart;
		Vertex to = pathEnd;
		from.worldX = actor.posX;
		from.worldY = actor.posY;
		from.worldZ = actor.posZ;
		actor.posX += velocity[0];
		actor.posY += velocity[1];
		actor.posZ += velocity[2];
		to.worldX = actor.posX;
		to.worldY = actor.posY;
		to.worldZ = actor.posZ;
		int count = Level.sectorCount;
		int sector = actor.sector;
		if (sector < 0 || sector >= count)
		{
			sector = locate(actor.posX, actor.posY, actor.posZ, -1);
			if (sector < 0)
				return;
			actor.sector = (short) sector;
		}
		boolean inside = contains(sector, from.worldX, from.worldY, from.worldZ);
		if (!contains(sector, actor.posX, actor.posY, actor.posZ))
		{
			int portal = findPortal(sector, from, to, -1);
			if (portal >= 0)
			{
				Portal crossed = Level.portals[portal];
				int other = crossed.frontSector == sector ? crossed.backSector : crossed.frontSector;
				if (other >= 0 && other < count)
					actor.sector = (short) other;
				else if (inside)
					stepBack(actor, from);
			}
		}
		boolean grounded = collideWalls(actor);
		if (inside && !contains(actor.sector, actor.posX, actor.posY, actor.posZ))
		{
			// out through a plane that is no wall and no portal: blocked
			stepBack(actor, from);
		}
		actor.airborne = !grounded;
		if (grounded)
		{
			velocity[0] = 0;
			velocity[1] = 0;
			if (velocity[2] < 0)
				velocity[2] = 0;
		}
	}

	/**
	 * Takes back the sideways part of this tick's move.
	 */
	private static void stepBack(Actor actor, Vertex from)
	{
		actor.posX = from.worldX;
		actor.posY = from.worldY;
		actor.velocity[0] = 0;
		actor.velocity[1] = 0;
	}

	/**
	 * Ends the tick: the player's move wish, set afresh each tick by input and level scripts, has
	 * been turned into motion and is cleared. Enemies keep theirs until Ai decides again.
	 */
	static final void commit()
	{
		int[] move = Level.actors[0].move;
		move[0] = 0;
		move[1] = 0;
		move[2] = 0;
	}

	/**
	 * Heading angle (0 to 359) whose view direction (-sin, -cos) points along (dx, dy).
	 */
	static final int headingOf(int dx, int dy)
	{
		long sx = -(long) dx;
		long cy = -(long) dy;
		long ax = Math.abs(sx);
		long ay = Math.abs(cy);
		// smallest first-quadrant angle whose tangent reaches ax / ay
		int low = 0;
		int high = 90;
		while (low < high)
		{
			int mid = low + high >> 1;
			if (ax * cosTable[mid] <= ay * sinTable[mid])
				high = mid;
			else
				low = mid + 1;
		}
		int angle;
		if (sx >= 0L)
			angle = cy >= 0L ? low : 180 - low;
		else
			angle = cy < 0L ? 180 + low : 360 - low;
		return angle % 360;
	}

	/**
	 * Ai for the ordinary enemies (types 1 to 6): a dormant actor waits until it sees the player;
	 * an alerted one walks to where it last saw the player and attacks by its type when in reach,
	 * more often on higher difficulties.
	 */
	static final void updateAi(Actor actor)
	{
		// the wish of the last tick has been used; it is made anew below
		actor.move[0] = 0;
		actor.move[1] = 0;
		Actor player = Level.actors[0];
		if (player.dead || Dialog.visible)
			return;
		int dx = player.posX - actor.posX >> 16;
		int dy = player.posY - actor.posY >> 16;
		int distance = isqrt((long) dx * dx + (long) dy * dy);
		boolean sees = distance < 4000 && Ai.canSee(actor, player);
		if (actor.dormant)
		{
			if (!sees)
				return;
			actor.dormant = false;
		}
		if (sees)
		{
			actor.alerted = true;
			actor.targetX = player.posX;
			actor.targetY = player.posY;
			actor.pathStep = 0;
		}
		else if (actor.alerted && ++actor.pathStep > 150)
		{
			// lost the player for about 12 seconds: give up the hunt
			actor.alerted = false;
		}
		if (!actor.alerted)
			return;
		// the chance to start an attack in a tick grows with the difficulty
		boolean ready = randomInt(32) < 2 + Ai.difficulty;
		switch (actor.type)
		{
			case 1:
				// small and quick: bites in reach, leaps at the player from further off
				if (actor.state == 2 || actor.airborne)
					return;
				if (sees && distance < 220)
				{
					faceTarget(actor, player.posX, player.posY);
					if (ready)
					{
						startRun(actor, 2);
						Level.fireForward(actor, (byte) 0);
					}
					return;
				}
				if (sees && distance < 600 && ready)
				{
					// up at 40 units a tick, so about ten ticks in the air, landing short of the
					// player
					faceTarget(actor, player.posX, player.posY);
					startRun(actor, 2);
					int speed = (distance - 160 - hitRadii[actor.type]) / 10;
					actor.velocity[0] = actor.facing[0] * speed;
					actor.velocity[1] = actor.facing[1] * speed;
					actor.velocity[2] = 2621440;
					actor.airborne = true;
					return;
				}
				break;
			case 2:
				// two side guns, fired one at a time, right in state 2 and left in state 3
				if (actor.state >= 2)
					return;
				if (sees && distance < 3000 && ready)
				{
					faceTarget(actor, player.posX, player.posY);
					boolean right = randomInt(2) == 0;
					startRun(actor, right ? 2 : 3);
					Level.fireSideGun(actor, player, right);
					return;
				}
				break;
			case 3:
				// stays where it stands and shoots, right in state 1 and left in state 2
				if (sees)
					faceTarget(actor, player.posX, player.posY);
				if (actor.state == 0 && sees && distance < 3000 && ready)
				{
					boolean right = randomInt(2) == 0;
					startRun(actor, right ? 1 : 2);
					Level.fireSideGun(actor, player, right);
				}
				return;
			case 4:
				// rams: a weak hit when close
				if (sees && distance < 200)
				{
					faceTarget(actor, player.posX, player.posY);
					if (ready)
						Level.fireForward(actor, (byte) 2);
					return;
				}
				break;
			case 5:
				// heavy: a blow in reach, grenades from afar; states 4 to 7 belong to its wounds.
				// FrameAnimator repeats its attack (state 2, five frames) until it is ended here.
				if (actor.state == 2)
				{
					if (actor.frame >= 4)
						startRun(actor, 0);
					return;
				}
				if (actor.state == 4 || actor.state >= 6)
					return;
				if (sees && distance < 250)
				{
					faceTarget(actor, player.posX, player.posY);
					if (ready)
					{
						if (actor.state != 5)
							startRun(actor, 2);
						Level.fireForward(actor, (byte) 1);
					}
					return;
				}
				if (sees && distance < 2500 && ready && randomInt(3) == 0)
				{
					faceTarget(actor, player.posX, player.posY);
					if (actor.state != 5)
						startRun(actor, 2);
					Level.lobGrenade(actor, player);
					return;
				}
				if (actor.state == 5)
					return;
				break;
			case 6:
				// a strong blow in reach (state 2), beams from afar (state 3)
				if (actor.state >= 2)
					return;
				if (sees && distance < 250)
				{
					faceTarget(actor, player.posX, player.posY);
					if (ready)
					{
						startRun(actor, 2);
						Level.fireForward(actor, (byte) 1);
					}
					return;
				}
				if (sees && distance < 3000 && ready && randomInt(2) == 0)
				{
					faceTarget(actor, player.posX, player.posY);
					startRun(actor, 3);
					Level.fireBeam(actor, player, randomInt(2) == 0);
					return;
				}
				break;
			default:
				return;
		}
		// otherwise walk on toward the last place the player was seen, stopping short of it
		int tx = actor.targetX - actor.posX >> 16;
		int ty = actor.targetY - actor.posY >> 16;
		int stop = sees ? 160 + hitRadii[actor.type] : 40;
		if (isqrt((long) tx * tx + (long) ty * ty) > stop)
			Ai.steerTo(actor, actor.targetX, actor.targetY, 15, 10);
		else if (!sees)
			actor.alerted = false;
	}

	/**
	 * Turns the actor straight at a point without walking.
	 */
	private static void faceTarget(Actor actor, int x, int y)
	{
		Ai.steerTo(actor, x, y, 180, 0);
		actor.move[0] = 0;
		actor.move[1] = 0;
	}

	/**
	 * Starts the run of a state from its first frame: FrameAnimator steps frame -1 to 0.
	 */
	private static void startRun(Actor actor, int state)
	{
		actor.state = state;
		actor.frame = -1;
	}

	/**
	 * The large enemy (type 7): it stands, turns to the player and goes through its attacks. From
	 * the low pose it lobs grenades (state 3); it rises (4) to fire beams from the right (1) and
	 * left (6), may throw a volley of grenades (2), and sinks back (5) to rest (0). Its body parts
	 * in bossOffsets follow its frames.
	 */
	static final void updateBoss(Actor actor)
	{
		if (!actor.active || actor.dead)
			return;
		updateBossOffsets(actor);
		Actor player = Level.actors[0];
		if (player.dead || Dialog.visible)
			return;
		boolean sees = Ai.canSee(actor, player);
		if (actor.dormant)
		{
			if (!sees)
				return;
			actor.dormant = false;
		}
		faceTarget(actor, player.posX, player.posY);
		int state = actor.state;
		if (state < 0 || state > 6)
			state = 0;
		int frame = actor.frame;
		// actions at fixed frames of the runs
		if (sees)
		{
			if (state == 3 && frame == 6)
				Level.lobGrenade(actor, player);
			if (state == 1 && (frame == 0 || frame == 2))
				Level.fireBeam(actor, player, true);
			if (state == 6 && (frame == 0 || frame == 2))
				Level.fireBeam(actor, player, false);
			if (state == 2 && (frame == 4 || frame == 9) && Ai.difficulty > 0)
				Level.lobGrenade(actor, player);
			if (state == 2 && frame == 6)
				Level.lobGrenade(actor, player);
		}
		// choose the next run as this one ends
		if (frame >= bossRuns[state] - 1 || frame < 0)
		{
			int next = state;
			switch (state)
			{
				case 0:
					if (sees && randomInt(4) <= Ai.difficulty)
						next = randomInt(2) == 0 ? 3 : 4;
					break;
				case 1:
					next = 6;
					break;
				case 6:
					next = randomInt(3) == 0 ? 2 : sees && randomInt(2) == 0 ? 1 : 5;
					break;
				case 2:
				case 3:
					next = state == 2 ? 5 : 0;
					break;
				case 4:
					next = 1;
					break;
				default:
					next = 0;
					break;
			}
			if (next != state || frame < 0)
				startRun(actor, next);
		}
	}

	/**
	 * Splits each of the large enemy's frames 9 to 21 into six bands by height and stores the
	 * mean y and z of each band, turned by the facing and moved to the actor's position, as that
	 * frame's row of bossOffsets.
	 */
	private static void updateBossOffsets(Actor actor)
	{
		short[][] frames = actor.frameVertices;
		if (frames == null)
			return;
		int baseY = actor.posY >> 16;
		int baseZ = actor.posZ >> 16;
		int fx = actor.facing[0];
		int fy = actor.facing[1];
		for (int row = 0; row < 13; row++)
		{
			int[] parts = bossOffsets[row];
			int f = row + 9;
			short[] vertices = f < frames.length ? frames[f] : null;
			if (vertices == null || vertices.length < 3)
			{
				for (int p = 0; p < 6; p++)
				{
					parts[p << 1] = baseY;
					parts[(p << 1) + 1] = baseZ;
				}
				continue;
			}
			int low = vertices[2];
			int high = low;
			for (int o = vertices.length - 1; o >= 2; o -= 3)
			{
				if (vertices[o] < low)
					low = vertices[o];
				if (vertices[o] > high)
					high = vertices[o];
			}
			int span = high - low + 1;
			for (int p = 0; p < 6; p++)
			{
				long sumY = 0L;
				long sumZ = 0L;
				int count = 0;
				for (int o = 0; o + 2 < vertices.length; o += 3)
				{
					int band = (vertices[o + 2] - low) * 6 / span;
					if (band == p)
					{
						// world y of a model point: mx * facing x - my * facing y
						sumY += (long) vertices[o] * fx - (long) vertices[o + 1] * fy >> 16;
						sumZ += vertices[o + 2];
						count++;
					}
				}
				if (count == 0)
				{
					parts[p << 1] = baseY;
					parts[(p << 1) + 1] = baseZ + low + span * ((p << 1) + 1) / 12;
				}
				else
				{
					parts[p << 1] = baseY + (int) (sumY / count);
					parts[(p << 1) + 1] = baseZ + (int) (sumZ / count);
				}
			}
		}
	}
}
