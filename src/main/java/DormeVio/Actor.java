package DormeVio;

/**
 * One actor of the level: index 0 is the player, the others are enemies driven by Ai and
 * Projector. Positions and direction vectors are 16.16 fixed point.
 */
public final class Actor
{
	/**
	 * World position in 16.16; for the player the eye sits 35 units above it.
	 */
	int posX;
	int posY;
	int posZ;
	/**
	 * Sector the position lies in, kept up to date by Projector.placeActor and applyMotion.
	 */
	short sector;
	/**
	 * Actor type 0 to 7; 0 is the player and 7 the large enemy.
	 */
	byte type;
	/**
	 * Own index in Level.actors; shots carry it so they skip their shooter.
	 */
	byte index;
	/**
	 * Animation state, the tick within its run, and the model frame FrameAnimator picked.
	 */
	int state;
	int frame;
	int animFrame;
	boolean dead;
	/**
	 * Takes part in the level; false for a free slot that spawnActor may fill.
	 */
	boolean active = true;
	/**
	 * The animation runs; FrameAnimator clears it once a dead actor's last run ends.
	 */
	boolean awake = true;
	/**
	 * Waits without moving until it sees the player.
	 */
	boolean dormant;
	/**
	 * Has noticed the player and hunts for targetX, targetY.
	 */
	boolean alerted;
	/**
	 * Off the floor; set by Projector.applyMotion.
	 */
	boolean airborne;
	int health;
	/**
	 * Light 0 to 255 at the actor, set for the player by Level.updateActorLight.
	 */
	short light;
	/**
	 * Horizontal facing as a 16.16 unit vector; (0, -65536) is heading 0.
	 */
	int[] facing;
	/**
	 * Look direction (x, y, z), a 16.16 unit vector.
	 */
	int[] lookDir;
	/**
	 * Wanted walking direction for this tick (16.16 unit vector or zero); cleared by
	 * Projector.commit once the tick is done.
	 */
	int[] move;
	/**
	 * Velocity in 16.16 units per tick; z is the vertical speed.
	 */
	int[] velocity;
	/**
	 * Model data shared with the type's ActorModel.
	 */
	short[][] frameVertices;
	byte[][] frameNormals;
	short[] faces;
	/**
	 * Last known player position (16.16) the actor walks to, and the ticks spent on the way.
	 */
	int targetX;
	int targetY;
	int pathStep;

	public Actor()
	{
		facing = new int[2];
		facing[1] = -65536;
		lookDir = new int[3];
		move = new int[3];
		velocity = new int[3];
	}
}
