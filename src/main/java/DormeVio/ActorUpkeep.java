package DormeVio;

/**
 * Per-tick upkeep of one actor that pauses while a dialog is shown: a living actor on the ground
 * gets the walking velocity of its move wish, a dead one decays.
 */
public final class ActorUpkeep
{
	/**
	 * Walking speed in whole units per tick per actor type 0 to 7; types 3 and 7 stay put.
	 */
	static final byte[] walkSpeeds = {24, 18, 12, 0, 16, 10, 14, 0};

	static final void adjust(Actor actor)
	{
		if (!actor.active)
			return;
		if (actor.dead)
		{
			if (actor.index != 0)
				Level.decayCorpse(actor);
			return;
		}
		// in the air the velocity of the jump or fall is kept
		if (actor.airborne)
			return;
		int speed = walkSpeeds[actor.type];
		actor.velocity[0] = actor.move[0] * speed;
		actor.velocity[1] = actor.move[1] * speed;
	}
}
