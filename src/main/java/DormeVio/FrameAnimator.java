/*
 * Steps the animation of one Actor per call, using two byte tables filled in the static blocks.
 * For each actor type, advance first picks a state from the actor's movement, airborne flag and
 * vertical velocity, keeping states that must play to the end of their run. It then moves the
 * frame counter on. When the counter reaches the run length it wraps to 0, some states hand over
 * to a follow-on state, and a dead actor is parked and put to sleep. Finally animFrame is read
 * from the table run that the state selects.
 */
package DormeVio;

public final class FrameAnimator {
	/**
	 * Per-type list of frame numbers; each state uses a contiguous run of it, located through
	 * frameBounds.
	 */
	private static byte[][] frameIndices;
	/**
	 * Per-type pairs indexed by state*2: the run length, then the start offset into frameIndices.
	 */
	private static byte[][] frameBounds;

	public static final void advance(Actor actor) {
		if (!actor.awake)
			return;
		switch (actor.type) {
			case 1:
				// For type 1, states 2 and 4 are kept until their run ends; any other state is
				// recomputed on each tick.
				if (actor.state == 2 || actor.state == 4)
					break;
				actor.state = 0;
				if (actor.move[0] != 0 || actor.move[1] != 0 || actor.move[2] != 0)
					actor.state = 1;
				if (actor.airborne && Math.abs(actor.velocity[2]) != 0)
					actor.state = 3;
				break;

			case 2:
				if (actor.state > 4 || actor.state < 2) {
					actor.state = 0;
					if (actor.move[0] != 0 || actor.move[1] != 0 || actor.move[2] != 0)
						actor.state = 1;
				}
				break;

			case 3:
				if (actor.state <= 0)
					actor.state = 0;
				break;

			case 4:
				actor.state = 0;
				if (actor.move[0] != 0 || actor.move[1] != 0 || actor.move[2] != 0)
					actor.state = 1;
				break;

			case 5:
				// For type 5, state 2 and states 4 to 7 are kept; every other value falls back to
				// 0 or 1.
				if ((actor.state == 2 || actor.state >= 4) && actor.state <= 7)
					break;
				actor.state = 0;
				if (actor.move[0] != 0 || actor.move[1] != 0 || actor.move[2] != 0)
					actor.state = 1;
				break;

			case 6:
				if (actor.state > 4 || actor.state < 2) {
					actor.state = 0;
					if (actor.move[0] != 0 || actor.move[1] != 0 || actor.move[2] != 0)
						actor.state = 1;
				}
				break;

			// Type 7 never changes its state here, so only outside code sets it.
			case 7:
				break;

			default:
				// Unknown types return before the frame counter moves.
				return;
		}
		actor.frame++;
		// At the end of a run the tick wraps to 0 and one-shot states hand over. When the actor is dead
		// the animation is parked in a fixed state and deactivated.
		if (actor.frame >= frameBounds[actor.type][actor.state << 1]) {
			actor.frame = 0;
			switch (actor.type) {
				case 1:
					if (actor.state == 2) {
						// the frame is left unchanged on this tick
						actor.state = 3;
						return;
					}
					if (actor.dead) {
						actor.state = 5;
						actor.awake = false;
					}
					break;

				case 2:
					if (actor.state == 2)
						actor.state = 0;
					else if (actor.state == 3)
						actor.state = 0;
					if (actor.dead) {
						actor.state = 5;
						actor.awake = false;
					}
					break;

				case 3:
					if (actor.state > 0)
						actor.state = 0;
					if (actor.dead) {
						actor.state = 3;
						actor.awake = false;
					}
					break;

				case 4:
					if (actor.dead) {
						actor.state = 0;
						actor.awake = false;
					}
					break;

				case 5:
					if (actor.state == 4)
						actor.state = 5;
					if (actor.state == 7)
						actor.state = 0;
					if (actor.dead) {
						actor.state = 3;
						actor.awake = false;
					}
					break;

				case 6:
					if (actor.state == 2)
						actor.state = 0;
					if (actor.state == 3)
						actor.state = 0;
					if (actor.dead) {
						actor.state = 5;
						actor.awake = false;
					}
					break;
			}
		}
		// For type 1 in state 1, frameBounds[1][2] is 6 and frameBounds[1][3] is 1, so frames 0 to
		// 5 read frameIndices[1][1] to frameIndices[1][6].
		actor.animFrame = frameIndices[actor.type][frameBounds[actor.type][(actor.state << 1) + 1] + actor.frame];
	}

	static {
		frameBounds = new byte[][] { { 0 }, { 1, 0, 6, 1, 3, 8, 1, 11, 2, 12, 1, 13 }, { 1, 0, 6, 1, 1, 8, 1, 9, 3, 10, 1, 12 }, { 1, 0, 2, 3, 2, 1, 1, 5 }, { 1, 0, 9, 1 }, { 1, 0, 8, 1, 5, 10, 1, 20, 3, 15, 1, 17, 3, 18, 3, 22 }, { 1, 0, 6, 1, 3, 8, 4, 11, 4, 15, 1, 18 }, { 8, 0, 4, 8, 14, 12, 12, 26, 4, 38, 4, 42, 4, 46 }, };
	}

	static {
		frameIndices = new byte[][] { { 0 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13 }, { 0, 1, 2, 3, 4, 6 }, { 2, 0, 1, 2, 3, 4, 5, 6, 7, 8 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 20, 17, 16, 15 }, { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14, 15, 16, 17 }, { 0, 1, 2, 3, 4, 5, 6, 7, 21, 22, 23, 22, 21, 22, 23, 24, 25, 26, 26, 26, 26, 25, 24, 23, 22, 21, 9, 10, 11, 12, 13, 14, 15, 15, 15, 16, 17, 9, 9, 19, 20, 21, 21, 20, 19, 9, 21, 22, 23, 22 }, };
	}
}
