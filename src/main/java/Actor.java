/*
 * Runs the pooled game objects: the type byte routes each instance to one init, update, draw and
 * contact branch. Spawning code writes a type, x, y and sometimes an extra value into a shared int
 * array and passes it to parseEntry on a free slot. The init branch then fills counters, timers
 * and fixedPos, which setType must already have sized for that type. update runs the type's logic
 * and then advances stateTime. Player speed, energy, shield, score and boss health live in static
 * GameScreen fields that many branches share.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One pooled game object. The type field selects which init, update, draw and contact branch it
 * runs. Flag 0x1 marks a slot as in use, and spawning code only fills slots where it is clear.
 * setFlag(0x3, false) frees a slot by clearing 0x1 and 0x2 together. Slots in GameScreen.entities
 * are fixed by index: 24 is the actor the player docks with, 26 the player, 27 the actor
 * spawnWingman spawns, 28..29 and 32..35 the player's missiles and shots, and 40..50 its spread
 * shots.
 */
public final class Actor
{
	/**
	 * Set by setType and written again by parseEntry from the entry's first value; every dispatch
	 * switch below reads it.
	 */
	public byte type;
	/**
	 * Bit set read through hasFlag and written through setFlag. Besides 0x1, bit 0x2 is switched
	 * on and off by the state machines below, for example set when the player ends its entry climb
	 * and cleared when it dies.
	 */
	public byte flags;
	/**
	 * Current step of the type's state machine; the same number means different things for
	 * different types.
	 */
	public byte state;
	/**
	 * Time since the last setState, in the same units as the update delta. update adds delta after
	 * the type logic has run, so a branch sees 0 on its first update in a new state.
	 */
	public int stateTime;
	/**
	 * World coordinates of the box centre. World units are twice screen pixels and y grows upward:
	 * drawing uses cameraPos[1] - y, so y equal to cameraPos[1] is screen row 0 and cameraPos[1] -
	 * (viewHeight << 1) is the bottom row.
	 */
	public short x;
	public short y;
	/**
	 * Full box extents centred on x and y; the offscreen tests use half of each.
	 */
	public short width;
	public short height;
	/**
	 * Hit points for types outside 33..39, kept as a byte. initByType reads it unsigned when
	 * scaling, while applyDamage subtracts from the signed value.
	 */
	public byte health;
	/**
	 * Category value given by setType. collide and takeDamage switch on the other actor's exact
	 * typeMask, and getCollisionMask returns unions of these values.
	 */
	public short typeMask;
	/**
	 * Per-type byte slots whose meaning depends on type, such as a fire cooldown, a heading angle
	 * or a remaining shot count.
	 */
	public byte counters[];
	/**
	 * Per-type short slots; type 1 uses 23 of them, with ten x/y position pairs at 1..20 (see
	 * updateTimed).
	 */
	public short timers[];
	// positions in 12-bit fixed point
	public int fixedPos[];

	/**
	 * Sizes the per-type arrays and sets typeMask. An array is only replaced when its count is
	 * above zero, so a type that needs none, such as 21, keeps whatever arrays the slot held
	 * before. A value with no case does the same and also leaves typeMask at 0.
	 */
	public final void setType(int newType)
	{
		int counterCount = 0;
		int timerCount = 0;
		int posCount = 0;
		type = (byte)newType;
		typeMask = 0;
		switch(type)
		{
			case  0: counterCount = 2; timerCount = 1; posCount = 0; typeMask = 0x1; break;
			case  1: counterCount = 2; timerCount =23; posCount = 0; typeMask = 0x2; break;
			case  2: counterCount = 2; timerCount = 5; posCount = 2; typeMask = 0x4; break;
			case  3: counterCount = 1; timerCount = 0; posCount = 0; typeMask = 0x4; break;
			case  4: counterCount = 1; timerCount = 0; posCount = 0; break;
			case  5: counterCount = 1; timerCount = 0; posCount = 0; break;
			case 40: counterCount = 1; timerCount = 0; posCount = 0; typeMask = 0x4; break;
			case  7: counterCount = 1; timerCount = 0; posCount = 0; typeMask = 0x8; break;
			case  8: counterCount = 1; timerCount = 0; posCount = 0; typeMask = 0x8; break;
			case  9: counterCount = 2; timerCount = 1; posCount = 0; typeMask =0x80; break;
			case 10: counterCount = 2; timerCount = 1; posCount = 0; typeMask =0x80; break;
			case 11: counterCount = 2; timerCount = 1; posCount = 0; typeMask =0x80; break;
			case 12: counterCount = 2; timerCount = 1; posCount = 0; typeMask =0x80; break;
			case 29: counterCount = 2; timerCount = 1; posCount = 0; typeMask =0x80; break;
			case 54: counterCount = 2; timerCount = 1; posCount = 0; typeMask =0x80; break;
			// Fall-through: 14 sets 0x20 and takes type 30's sizes, and 23 likewise takes 31's;
			// the |= leaves the mask at 0x20 either way.
			case 14: typeMask = 0x20;
			case 30: counterCount = 3; timerCount = 1; posCount = 2; typeMask |=0x20; break;
			case 23: typeMask = 0x20;
			case 31: typeMask |= 0x20; counterCount = 3; timerCount = 1; posCount = 2; break;
			case 32: counterCount = 2; timerCount = 2; posCount = 0; typeMask =0x10; break;
			case 15: counterCount = 2; timerCount = 2; posCount = 0; typeMask =0x10; break;
			case 16: counterCount = 2; timerCount = 2; posCount = 0; typeMask =0x10; break;
			case 17: counterCount = 4; timerCount = 2; posCount = 2; typeMask =0x10; break;
			// Type 21 gets only its mask; its init and update code touch no array.
			case 21: typeMask = 0x40; break;
			case 20: counterCount = 2; timerCount = 0; posCount = 2; typeMask =0x40; break;
			case 19: counterCount = 2; timerCount = 0; posCount = 2; typeMask =0x40; break;
			case 18: counterCount = 2; timerCount = 0; posCount = 2; typeMask =0x40; break;
			case 53: counterCount = 3; timerCount = 0; posCount = 3; typeMask =0x20; break;
			case 36: counterCount = 1; timerCount = 0; posCount = 1; typeMask =0x20; break;
			case 37: counterCount = 4; timerCount = 0; posCount = 0; typeMask =0x20; break;
			case 38: counterCount = 1; timerCount = 1; posCount = 0; typeMask =0x20; break;
			case 39: counterCount = 1; timerCount = 3; posCount = 0; typeMask =0x20; break;
			case 33: counterCount = 3; timerCount = 0; posCount = 0; typeMask =0x20; break;
			case 34: counterCount = 3; timerCount = 0; posCount = 0; typeMask =0x20; break;
			case 41: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 42: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 43: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 44: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 45: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 46: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 47: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 48: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 49: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 50: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 51: counterCount = 2; timerCount = 1; posCount = 0; break;
			case 52: counterCount = 2; timerCount = 1; posCount = 0; break;
		}
		if(counterCount > 0)
		{
			counters = new byte[counterCount];
		}
		if(timerCount > 0)
		{
			timers = new short[timerCount];
		}
		if(posCount > 0)
		{
			fixedPos = new int[posCount]; 
		}
	}

	/**
	 * Reads entity[entityBase] as the type and lets the init branch read the values after it: x at
	 * +1, y at +2 and, for some types, an extra argument at +3. initPlayer and initSnake return
	 * entityBase + 1, while initByType and initBoss return entityBase unchanged. No array is
	 * resized here, so the slot's arrays must already fit the type.
	 */
	public final int parseEntry(int entity[], int entityBase, int spawnTag)
	{
		int index = entityBase;
		type = (byte)entity[index];		
		// 0x1 marks the slot in use and 0x2 is cleared first, so only the init branches that set
		// 0x2 themselves start with it on. A type with no case below stays marked in use with
		// nothing initialised.
		setFlag(0x1, true);
		setFlag(0x2, false);
		switch(type)
		{
			case 0 :
				index = initPlayer(entity, index);
			break;

			case 1 :
				index = initSnake(entity, index);
			break;

			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 23 :
			case 29 :
			case 30 :
			case 31 :
			case 32 :
			case 11 :
			case 12 :
			case 40 :
			case 41 :
			case 42 :
			case 43 :
			case 44 :
			case 45 :
			case 46 :
			case 47 :
			case 48 :
			case 49 :
			case 50 :
			case 51 :
			case 52 :
			case 53 :
			case 54 :
				index = initByType(entity, index);
			break;

			case 36 :
			case 35 :
			case 37 :
			case 38 :
			case 39 :
			case 34 :
			case 33 :
				index = initBoss(entity, index);
			break;
		}
		return index;
	}

	/**
	 * Works on several bits at once: setFlag(0x3, false) clears both 0x1 and 0x2 in one call.
	 */
	public final void setFlag(int flag, boolean isSet)
	{
		if(isSet)
		{
			flags |= flag;
		}
		else
		{
			flags &= ~flag;
		}
	}

	public final boolean hasFlag(int flag)
	{
		return (flags & flag) != 0;
	}

	/**
	 * Any call restarts stateTime, even with the current state, so every "stateTime > N" timeout
	 * counts from the latest call.
	 */
	public final void setState(int s)
	{
		state = (byte)s;
		stateTime = 0;
	}

	/**
	 * The type lists match parseEntry; types 33..39 go to updateBoss.
	 */
	public final void update(int time)
	{
		switch(type)
		{
			case 0 :
				tick(time);
			break;

			case 1 :
				updateTimed(time);
			break;

			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 23 :
			case 29 :
			case 30 :
			case 31 :
			case 32 :
			case 11 :
			case 12 :
			case 40 :
			case 41 :
			case 42 :
			case 43 :
			case 44 :
			case 45 :
			case 46 :
			case 47 :
			case 48 :
			case 49 :
			case 50 :
			case 51 :
			case 52 :
			case 53 :
			case 54 :
				updateByType(time);
			break;

			case 33 :
			case 34 :
			case 35 :
			case 36 :
			case 37 :
			case 38 :
			case 39 :
				updateBoss(time);
			break;
		}
		// Advanced after the branch ran, so the stateTime a branch reads does not include the
		// current delta.
		stateTime += time;
	}

	/**
	 * Draws one of two tiles in a checkerboard. World offsets of 16 and 32 are added before
	 * halving to pixels, then frame 24 is used when exactly one of px and py is odd, and frame 25
	 * otherwise.
	 */
	public final void drawBack(Graphics g)
	{
		int screenX = x - GameScreen.cameraPos[0] + 0x10;
		int screenY = GameScreen.cameraPos[1] - y + 0x20;
		// world units are twice the screen pixels
		int px = screenX >> 1;
		int py = screenY >> 1;
		int frame = 25;
		if((((px & 0x1) == 1) && ((py & 0x1) == 0)) || ((px & 0x1) == 0) && ((py & 0x1) == 1))
		{
			frame = 24;
		}
		GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame, px, py, 3);
	}

	/**
	 * Types 41..52 are absent here, so those spawners draw nothing.
	 */
	public final void render(Graphics g)
	{
		switch(type)
		{
			case 0 :
				drawEffect(g);
			break;

			case 1 :
				drawFlash(g);
			break;

			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 23 :
			case 29 :
			case 30 :
			case 31 :
			case 32 :
			case 11 :
			case 12 :
			case 40 :
			case 53 :
			case 54 :
				drawByType(g);
			break;

			case 33 :
			case 34 :
			case 35 :
			case 36 :
			case 37 :
			case 38 :
			case 39 :
				drawBossSprite(g);
			break;
		}
	}

	/**
	 * Only an actor whose own type is 0, 1 or one of the ordinary types reacts. Boss types 33..39
	 * do nothing on their own side, and among the ordinary types only 2, 3 and 40 act in
	 * onContact.
	 */
	public final void collideWith(Actor a, short contact[])
	{
		switch(type)
		{
			case 0 :
				collide(a, contact);
			break;

			case 1 :
				takeDamage(a, contact);
			break;

			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 23 :
			case 29 :
			case 30 :
			case 31 :
			case 32 :
			case 11 :
			case 12 :
			case 40 :
			case 53 :
			case 54 :
				onContact(a, contact);
			break;
		}
	}

	/**
	 * Each result is a union of typeMask values. For example 256 - 24 = 232 = 0x80 | 0x40 | 0x20 |
	 * 0x08, the four categories collide handles, and 96 = 0x40 | 0x20 matches takeDamage. Likewise
	 * 48 = 0x20 | 0x10, 7 = 0x4 | 0x2 | 0x1 and 3 = 0x2 | 0x1. Types without a case, such as 4, 5
	 * and 41..52, return 0.
	 */
	public final int getCollisionMask()
	{
		int returnValue = 0;
		switch(type)
		{
			case 0 :
				returnValue = 256 - 24;
			break;

			case 1 :
				returnValue = 96;
			break;

			case 2 :
			case 3 :
			case 40 :
				returnValue = 48;
			break;

			case 18 :
			case 19 :
			case 20 :
			case 21 :
				returnValue = 3;
			break;

			case 14 :
			case 23 :
			case 30 :
			case 31 :
			case 53 :
				returnValue = 7;
			break;

			case 36 :
			case 35 :
			case 37 :
			case 38 :
			case 39 :
			case 34 :
			case 33 :
				returnValue = 7;
			break;

			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 11 :
			case 12 :
			case 29 :
			case 54 :
				returnValue = 1;
			break;

			case 15 :
			case 16 :
			case 17 :
			case 32 :
				returnValue = 4;
			break;
		}
		return returnValue;
	}

	/**
	 * Also called from the death state with null and -1, so it must not read entry. x = viewWidth
	 * is the centre of the 0..viewWidth * 2 world width, and y is 64 world units below the bottom
	 * of the view, from where state 0 climbs in.
	 */
	public final int initPlayer(int entry[], int index)
	{
		GameScreen.controlsReversed = false;
		x = (short)(GameCanvas.viewWidth << 1 >> 1);
		y = (short)( GameScreen.cameraPos[1] - ((GameCanvas.viewHeight << 1) + 16 * 4) );
		width = 16;
		height = 32;
		// Frees slot 27, the slot spawnWingman fills with a type-1 actor.
		GameScreen.entities[27].setFlag(0x3, false);
		// Both speeds are zeroed so a respawn does not keep the old momentum.
		GameScreen.moveSpeed[1] = GameScreen.moveSpeed[0] = 0;
		counters[1] = 0;
		timers[0] = 0;
		setState(0);
		return index + 1;
	}

	/**
	 * Player state machine: 0 climbs in from below, 1 is normal play, 3 flies to the docking actor
	 * in slot 24, 2 refuels while docked, 4 waits after death and 5 shows results. Movement is
	 * built in GameScreen.targetVector first and only then written to x and y.
	 */
	public final void tick(int timeElapsed)
	{
		// targetVector holds the candidate position for this frame, starting from the current
		// position plus the camera motion.
		GameScreen.targetVector[0] = x + GameScreen.cameraVel[0];
		GameScreen.targetVector[1] = y + GameScreen.cameraVel[1];
		// Key indices: 0 and 1 move left and right, 2 and 3 up and down. config[7] counts as left
		// and up, 8 as right and up, 9 as left and down, 10 as right and down, while 4, 5 and 6
		// are single-press actions.
		int config[] = GameScreen.keyBindings[GameScreen.controlScheme];
		switch(state)
		{
			case 0 :
				// Climbs 4 world units per 100 time units on top of the camera motion; a
				// timeElapsed of 50 adds 2.
				GameScreen.targetVector[1] += 4 * timeElapsed / 100;
				y = (short)GameScreen.targetVector[1];
				steerX();
				// While controlsReversed is true, movement input is applied with its sign reversed.
				GameScreen.targetVector[0] += ((GameScreen.controlsReversed == false) ? GameScreen.moveSpeed[0] : -GameScreen.moveSpeed[0]);
				GameScreen.targetVector[1] += ((GameScreen.controlsReversed == false) ? GameScreen.moveSpeed[1] : -GameScreen.moveSpeed[1]);
				// Only x is clamped in this state, since y starts below the view and must be free
				// to climb into it.
				int newX = GameScreen.targetVector[0] - 16;
				int borderRight = newX + 32;
				if(newX < 0)
				{
					GameScreen.targetVector[0] = 16;
				}
				else
				if(borderRight > (GameCanvas.viewWidth << 1))
				{
					GameScreen.targetVector[0] = (GameCanvas.viewWidth << 1) - 16;
				}
				x = (short)GameScreen.targetVector[0];
				y = (short)GameScreen.targetVector[1];
				// Entry ends once y reaches a quarter of the view height above the bottom edge,
				// that is cameraPos[1] minus three quarters of viewHeight << 1. The 750 in
				// timers[0] opens the post-hit window, during which collide skips its damage cases
				// and drawEffect blinks.
				if(GameScreen.targetVector[1] >= GameScreen.cameraPos[1] - ((GameCanvas.viewHeight << 1) * 3 >> 2))
				{
					setFlag(0x2, true);
					timers[0] = 750;
					setState(1);
				}
			break;

			case 1 :
				steerX();
				if(GameCanvas.isKeyHeld(config[2] | config[7] | config[8]))
				{
					GameScreen.moveSpeed[1] = stepToward(GameScreen.moveSpeed[1], 2, GameScreen.maxSpeed[1]);
				}
				else
				if(GameCanvas.isKeyHeld(config[3] | config[9] | config[10]))
				{
					GameScreen.moveSpeed[1] = stepToward(GameScreen.moveSpeed[1], -2, -GameScreen.maxSpeed[1]);
				}
				else
				if(GameScreen.moveSpeed[1] > 0)
				{
					GameScreen.moveSpeed[1] = stepToward(GameScreen.moveSpeed[1], -2, 0);
				}
				else
				if(GameScreen.moveSpeed[1] < 0)
				{
					GameScreen.moveSpeed[1] = stepToward(GameScreen.moveSpeed[1], 2, 0);
				}
				GameScreen.targetVector[0] += ((GameScreen.controlsReversed == false) ? GameScreen.moveSpeed[0] : -GameScreen.moveSpeed[0]);
				GameScreen.targetVector[1] += ((GameScreen.controlsReversed == false) ? GameScreen.moveSpeed[1] : -GameScreen.moveSpeed[1]);
				moveClamped(GameScreen.targetVector[0], GameScreen.targetVector[1]);
				// counters[1] is the fire cooldown. It counts down by timeElapsed while it is 0 or
				// more. A shot goes out on the first update after it drops below 0, and that
				// update also reloads it to 38.
				if(counters[1] >= 0)
				{
					counters[1] -= timeElapsed;
				}
				else
				{
					counters[1] = 38;
					if(GameScreen.shotLevel == 0)
					{
						// shotLevel is raised by type-54 pickups: level 0 fires
						// one type-3 shot from the first free slot in 32..35.
						for(int b = 0; b < 1 * 4; b++)
						{
							if(GameScreen.entities[32 + b].hasFlag(0x1) == false)
							{
								GameScreen.scratchBuffer[0] = 3;
								GameScreen.scratchBuffer[1] = x;
								GameScreen.scratchBuffer[2] = y + 16;
								GameScreen.entities[32 + b].parseEntry(GameScreen.scratchBuffer, 0, 0x1a);
								break;
							}
						}
					}
					else
					if(GameScreen.shotLevel >= 1)
					{
						// Level 1 and above fires three type-40 shots, one from each group 40..42,
						// 43..45 and 46..48, and only when every group has a free slot; otherwise
						// none fire this time. scratchBuffer[3] becomes the shot's state in
						// initByType. State 2 flies straight, 0 drifts 4 left and 1 drifts 4 right
						// per update, and the side shots start 4 units lower.
						int value0 = -1;
						int value1 = -1;
						int value2 = -1;
						for(int l = 40; l < 43; l++)
						{
							if(GameScreen.entities[l].hasFlag(0x1) == false)
							{
								value0 = l;
								break;
							}
						}
						for(int l = 43; l < 46; l++)
						{
							if(GameScreen.entities[l].hasFlag(0x1) == false)
							{
								value1 = l;
								break;
							}
						}
						for(int l = 46; l < 49; l++)
						{
							if(GameScreen.entities[l].hasFlag(0x1) == false)
							{
								value2 = l;
								break;
							}
						}
						if(-1 != value0 && -1 != value1 && -1 != value2)
						{
							GameScreen.scratchBuffer[0] = 40;
							GameScreen.scratchBuffer[1] = x;
							GameScreen.scratchBuffer[2] = y + 16;
							GameScreen.scratchBuffer[3] = 2;
							GameScreen.entities[value0].parseEntry(GameScreen.scratchBuffer, 0, 0x1a);
							GameScreen.scratchBuffer[3] = 0;
							GameScreen.scratchBuffer[2] = y + 16 - 4;
							GameScreen.entities[value1].parseEntry(GameScreen.scratchBuffer, 0, 0x1a);
							GameScreen.scratchBuffer[3] = 1;
							GameScreen.entities[value2].parseEntry(GameScreen.scratchBuffer, 0, 0x1a);
						}						
					}
					// Level 2 adds two wider shots in states 3 and 4, drifting 8 sideways per
					// update, from slots 49 and 50 and 8 units lower, again only when both slots
					// are free. This block runs after the level-1 block, so level 2 fires five
					// shots in one volley.
					if(GameScreen.shotLevel >= 2)
					{
						int value0 = -1;
						int value1 = -1;
						if(GameScreen.entities[49].hasFlag(0x1) == false)
						{
							value0 = 49;
						}
						if(GameScreen.entities[50].hasFlag(0x1) == false)
						{
							value1 = 50;
						}
						if(-1 != value0 && -1 != value1)
						{
							GameScreen.scratchBuffer[0] = 40;
							GameScreen.scratchBuffer[1] = x;
							GameScreen.scratchBuffer[2] = y + 16 - 8;
							GameScreen.scratchBuffer[3] = 3;
							GameScreen.entities[value0].parseEntry(GameScreen.scratchBuffer, 0, 0x1a);
							GameScreen.scratchBuffer[3] = 4;
							GameScreen.entities[value1].parseEntry(GameScreen.scratchBuffer, 0, 0x1a);
						}
					}
				}
				if(GameCanvas.isKeyPressed(config[5]))
				{
					// Can only re-arm after heat has drained to 0. 1024 * 1020 = 1044480:
					// charge drains at 32 per time unit (32640 units), and after that
					// heat drains at 8 per unit (another 130560).
					if(GameScreen.heat <= 0)
					{
						GameScreen.charge = GameScreen.heat = 1024 * 1020;
					}
				}
				if(GameCanvas.isKeyPressed(config[4]))
				{
					// One missile per side from slots 28 and 29. Each costs a coin unless
					// cheatActive is on, and a side whose slot is busy costs nothing.
					for(int b = 0; b < 2; b++)
					{
						if(GameScreen.missiles > 0)
						{
							if(GameScreen.entities[28 + b].hasFlag(0x1) == false)
							{
								if(GameCanvas.cheatActive == false)
								{
									GameScreen.missiles--;
								}
								GameScreen.scratchBuffer[0] = 2;
								GameScreen.scratchBuffer[1] = x + (16 * (b == 0 ? -1 : 1));
								GameScreen.scratchBuffer[2] = y - (16 * 1);
								GameScreen.entities[28 + b].parseEntry(GameScreen.scratchBuffer, 0, 0x1a);
							}
						}
					}
				}
				// bombs is the stock consumed here. Every in-use actor in slots 28..186
				// takes 70 damage with silent set. Ordinary actors then score nothing even if they
				// reach 0, while types 33..39 still do because silent is only checked on the
				// ordinary branch.
				if(GameCanvas.isKeyPressed(config[6]) && GameScreen.bombs > 0)
				{
					if(GameCanvas.cheatActive == false)
					{
						GameScreen.bombs--;
					}
					for(int b = 28; b < 187; b++)
					{
						if(GameScreen.entities[b].hasFlag(0x1) != false)
						{
							applyDamage(GameScreen.entities[b], 70, true);
						}
					}
				}
				if(GameScreen.findActiveBoss() == -1)
				{
					// energy is 12-bit fixed point, full at 255 << 12 = 1044480. Draining 4 per
					// time unit empties it in 261120 units.
					GameScreen.energy = Math.max(GameScreen.energy - (timeElapsed << 2), 0);
				}
				if(GameScreen.shieldTimer > 0)
				{
					// shieldTimer starts at 255 * 4096 = 1044480 and drains 64 per unit, so it
					// lasts 16320 units. While it is non-zero the player takes no damage.
					GameScreen.shieldTimer = Math.max(GameScreen.shieldTimer - (timeElapsed << 6), 0);
				}
				// Counts the post-hit window down, clamped at 0.
				if(timers[0] > 0)
				{
					timers[0] = (short)Math.max(timers[0] - timeElapsed, 0);
				}
				if(GameScreen.charge <= 0)
				{
					GameScreen.heat = Math.max(GameScreen.heat - (timeElapsed << 3), 0);
				}
				else
				{
					GameScreen.charge = Math.max(GameScreen.charge - (timeElapsed << 5), 0);
				}
				// Death on empty fuel or health: 0x2 goes off, state 4 starts its 4096-unit wait
				// and a type-4 effect is spawned at the player.
				if(GameScreen.energy <= 0 || GameScreen.health <= 0)
				{
					setFlag(0x2, false);
					setState(4);
					spawnEffect(4);
				}
				if(GameScreen.dockSent == false)
				{
					// Below 32 whole fuel units the docking actor (type 7) is spawned into slot
					// 24. dockSent then stays true, so this spawn does not repeat.
					if((GameScreen.energy >> 12) < 32)
					{
						if(GameScreen.entities[24].hasFlag(0x1) == false)
						{
							GameScreen.scratchBuffer[0] = 7;
							GameScreen.entities[24].parseEntry(GameScreen.scratchBuffer, 0, -1);
							GameScreen.dockSent = true;
						}
					}
				}
				// When score passes nextBonusScore while the map is unfinished, the threshold
				// rises by 150000 on difficulty 0, 600000 on 2 and 300000 otherwise. A type-9
				// actor, which gives one life in collide, is spawned at the horizontal centre on
				// the top edge. The threshold moves one step per update, so a large score jump is
				// caught up over later updates.
				if(GameScreen.score > GameScreen.nextBonusScore && GameScreen.mapRow < GameScreen.mapHeight)
				{
					GameScreen.nextBonusScore += (GameScreen.difficulty == 0) ? 150000 : (((GameScreen.difficulty == 2) ? 600000 : 300000));
					GameScreen.scratchBuffer[0] = 9;
					GameScreen.scratchBuffer[1] = GameCanvas.viewWidth << 1 >> 1;
					GameScreen.scratchBuffer[2] = GameScreen.cameraPos[1];
					GameScreen.spawnInRange(GameScreen.scratchBuffer, 0, -1, 51, 55);
				}
			break;

			// State 2: the player only scrolls with the camera, while the input moves slot 27's
			// lead point in timers[1] and timers[2], clamped by setTargetPosition.
			case 2 :
				steerX();
				if(GameCanvas.isKeyHeld(config[2] | config[7] | config[8]))
				{
					GameScreen.moveSpeed[1] = stepToward(GameScreen.moveSpeed[1], 2, GameScreen.maxSpeed[1]);
				}
				else
				if(GameCanvas.isKeyHeld(config[3] | config[9] | config[10]))
				{
					GameScreen.moveSpeed[1] = stepToward(GameScreen.moveSpeed[1], -2, -GameScreen.maxSpeed[1]);
				}
				else
				if(GameScreen.moveSpeed[1] > 0)
				{
					GameScreen.moveSpeed[1] = stepToward(GameScreen.moveSpeed[1], -2, 0);
				}
				else
				if(GameScreen.moveSpeed[1] < 0)
				{
					GameScreen.moveSpeed[1] = stepToward(GameScreen.moveSpeed[1], 2, 0);
				}
				GameScreen.entities[27].timers[1] += GameScreen.moveSpeed[0];
				GameScreen.entities[27].timers[2] += GameScreen.moveSpeed[1] + GameScreen.cameraVel[1];
				setTargetPosition(GameScreen.entities[27].timers[1], GameScreen.entities[27].timers[2]);
				y += GameScreen.cameraVel[1];
				// moveSpeed[0] loses 1 more toward 0 here after steerX's own change, so holding a
				// direction gains only 1 per update.
				if(GameScreen.moveSpeed[0] > 0)
				{
					GameScreen.moveSpeed[0] -= 1;
				}
				else
				if(GameScreen.moveSpeed[0] < 0)
				{
					GameScreen.moveSpeed[0] += 1;
				}
				// Refuels 64 per time unit; from empty, 255 << 12 = 1044480 is reached after 16320
				// units. Reaching it zeroes both speeds, returns the player to state 1 and sends
				// slot 24 to state 4 through triggerChild.
				GameScreen.energy += (timeElapsed << 6);
				if(GameScreen.energy > (255 << 0xc))
				{
					GameScreen.moveSpeed[1] = GameScreen.moveSpeed[0] = 0;
					GameScreen.energy = (255 << 0xc);
					triggerChild(24);
				}
			break;

			// State 3 steers toward a point above slot 24, lifted by 0x18 plus the height of
			// images[6], the image drawByType draws under the docking actor. Reaching the point
			// exactly, or pressing config[4], docks: the player goes to state 2 and slot 24 to
			// state 3.
			case 3 :
				GameScreen.dockTarget[0] = GameScreen.entities[24].x;
				GameScreen.dockTarget[1] = GameScreen.entities[24].y - 0x18 - GameScreen.images[6].getHeight();
				GameScreen.moveTowardTargets(GameScreen.dockTarget, GameScreen.targetVector, GameScreen.moveSpeed, GameScreen.maxSpeed);
				x = (short)GameScreen.targetVector[0];
				y = (short)GameScreen.targetVector[1];
				if((GameScreen.dockTarget[0] == GameScreen.targetVector[0] && GameScreen.dockTarget[1] == GameScreen.targetVector[1]) || GameCanvas.isKeyPressed(config[4]))
				{
					setState(2);
					GameScreen.entities[24].setState(3);
				}
			break;

			// After more than 4096 units a life is used unless cheatActive is on, and health and
			// energy are refilled. Then either results follow, once lives are 0 or less, or the
			// player respawns below the view with shotLevel back at 0. With lives at 1 the
			// decrement gives 0, so results follow.
			case 4 :
				if(stateTime > 4096)
				{
					if(GameCanvas.cheatActive == false)
					{
						GameScreen.lives--;
					}
					GameScreen.health = 99;
					GameScreen.energy = (255 << 12);
					if(GameScreen.lives <= 0)
					{
						setState(5);
					}
					else
					{
						GameScreen.shotLevel = 0;
						initPlayer(null, -1);
					}
				}
			break;

			// showResults is called again on every update while in this state.
			case 5 :
				GameScreen.showResults();
			break;
		}
	}

	/**
	 * Horizontal input accelerates 2 per call, up to maxSpeed[0]. With no input, speed decays 2
	 * per call toward 0 without crossing it.
	 */
	public static final void steerX()
	{
		int config[] = GameScreen.keyBindings[GameScreen.controlScheme];
		if(GameCanvas.isKeyHeld(config[0] | config[7] | config[9]))
		{
			GameScreen.moveSpeed[0] = stepToward(GameScreen.moveSpeed[0], -2, -GameScreen.maxSpeed[0]);
		}		
		else
		if(GameCanvas.isKeyHeld(config[1] | config[8] | config[10]))
		{
			GameScreen.moveSpeed[0] = stepToward(GameScreen.moveSpeed[0], 2, GameScreen.maxSpeed[0]);
		}
		else
		if(GameScreen.moveSpeed[0] > 0)
		{
			GameScreen.moveSpeed[0] = stepToward(GameScreen.moveSpeed[0], -2, 0);
		}
		else
		if(GameScreen.moveSpeed[0] < 0)
		{
			GameScreen.moveSpeed[0] = stepToward(GameScreen.moveSpeed[0], 2, 0);
		}
	}

	/**
	 * Adds step and clamps at limit in the step's direction, so it never passes limit: base 5,
	 * step -2, limit 0 gives 3, and base 1 gives 0 rather than -1. A base already beyond limit in
	 * that direction, such as base 12, step 2, limit 10, snaps to 10.
	 */
	public final static int stepToward(int base, int step, int limit)
	{
		int result;

		result = base + step;
		if(step < 0)
		{
			if(result < limit)
			{
				result = limit;
			}
		}
		else
		{
			if(result > limit)
			{
				result = limit;
			}
		}
		return result;
	}

	/**
	 * Nothing is drawn in states 4 and 5. The screen position is found as in the other draw
	 * methods: subtract the camera, flip y, then halve to pixels.
	 */
	public final void drawEffect(Graphics g)
	{
		int screenX = x - GameScreen.cameraPos[0];
		int screenY = GameScreen.cameraPos[1] - y;
		if(state != 4 && state != 5)
		{
			int frame = 0;
			// Invulnerability alternates frames 0 and 22; otherwise an active charge alternates
			// 0 and 23.
			if(GameScreen.shieldTimer > 0)
			{
				if((GameScreen.frameCounter & 1) == 1)
				{
					// On odd frames the frame stays 0.
					;
				}
				else
				{
					frame = 22;
				}
			}
			else
			if(GameScreen.charge > 0)
			{
				if((GameScreen.frameCounter & 1) == 1)
				{
					frame = 23;
				}
			}
			// blink while the hit timer runs
			if(timers[0] == 0 || timers[0] > 0 && (GameScreen.frameCounter & 1) != 0)
			{
				GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame, screenX >> 1, screenY >> 1, 3);
			}
		}
	}

	/**
	 * Matches the other actor's exact typeMask, so a mask of 0 or an unlisted value has no effect
	 * here. 0x8 comes from types 7 and 8, 0x20 from the types grouped under it in setType, 0x40
	 * from 18..21, and 0x80 from types 9..12, 29 and 54.
	 */
	public final void collide(Actor a, short contact[])
	{
		switch(a.typeMask)
		{
			case 0x8 :
				// Docking only starts while the docking actor is in its open state 2 and the
				// player is in state 1. The full shield set here lasts 16320 units at the drain
				// rate in tick.
				if(a.state == 2 && state == 1)
				{
					GameScreen.moveSpeed[1] = GameScreen.moveSpeed[0] = 0;
					setState(3);
					a.setState(3);
					GameScreen.shieldTimer = 255 * 4096;
					timers[0] = 0;
				}
			break;

			// Body contact outside the hit window: the player loses 25, scaled by damagePercent,
			// and starts the 750 window only while unshielded, but the enemy takes 25 through
			// applyDamage either way. A shielded player therefore damages the enemy on every
			// update of contact. In states 2 or 3 an unshielded contact breaks off docking.
			case 0x20 :
				if(timers[0] == 0)
				{
					if(GameScreen.shieldTimer == 0)
					{
						timers[0] = 750;
						drainHealth(25);
					}
					applyDamage(a, 25, false);
				}
				if(state == 3 || state == 2)
				{
					if(GameScreen.shieldTimer == 0)
					{
						triggerChild(24);
					}
				}
			break;

			// Enemy shots deal 5, 10, 15 or 35 by type before damagePercent scaling; the shot
			// actor itself is left as it is here.
			case 0x40 :
				if(timers[0] == 0)
				{
					if(GameScreen.shieldTimer == 0)
					{
						timers[0] = 750;
						int damage = 0;
						switch(a.type)
						{
							case 18 : damage =  5; break;
							case 19 : damage = 10; break;
							case 20 : damage = 15; break;
							case 21 : damage = 35; break;
						}
						drainHealth(damage);
					}
				}
				if(state == 3 || state == 2)
				{
					if(GameScreen.shieldTimer == 0)
					{
						triggerChild(24);
					}
				}
			break;			

			// The effect is chosen by the other actor's type, and afterwards that actor's slot is
			// freed with 0x3.
			case 0x80 :
				switch(a.type)
				{
					case 9 :
						// Lives cap at 9, missiles at 9 (a +4 pickup can be partly wasted), energy at
						// 99.
						GameScreen.lives = Math.min(GameScreen.lives + 1, 1 * 9);
					break;

					case 12 :
						GameScreen.missiles = Math.min(GameScreen.missiles + 4, 3 * 3);
					break;

					case 11 :
						GameScreen.health = Math.min(GameScreen.health + 25, 0x63);
					break;

					case 13 :
						addScore(1000);
					break;			
					
					case 10 :
						GameScreen.shieldTimer = 255 * 4096;
						timers[0] = 0;
					break;

					case 29 :
						spawnWingman();
					break;

					case 54 :
						// shotLevel has no cap here; applyDamage only spawns type-54 drops while
						// shotLevel is below 2.
						GameScreen.shotLevel++;
					break;

					default :
					break;
				}
				a.setFlag(0x3, false);
			break;
		}
	}

	/**
	 * Keeps a 32-by-32 box inside the view: x between 16 and (viewWidth << 1) - 16, and y between
	 * 16 above the bottom row and 16 below cameraPos[1]. With viewWidth 120, newX 5 gives left -11
	 * and becomes 16.
	 */
	public final void moveClamped(int newX, int newY)
	{
		int left = newX - 16;
		int top = newY - 16;
		int right = left + 32;
		int bottom = top + 32;
		if(left < 0)
		{
			newX = 16;
		}
		else if(right > (GameCanvas.viewWidth << 1))
		{
			newX = (GameCanvas.viewWidth << 1) - 16;
		}
		if(bottom > GameScreen.cameraPos[1])
		{
			newY = GameScreen.cameraPos[1] - 16;
		}
		else if(top < GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1))
		{
			newY = GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1) + 16;
		}
		x = (short)newX;
		y = (short)newY;
	}

	/**
	 * Same clamp as moveClamped, but the result goes to slot 27's lead point in timers[1] and
	 * timers[2], and this actor's own position is left alone.
	 */
	public final void setTargetPosition(int newX, int newY)
	{
		int left = newX - 16;
		int top = newY - 16;
		int right = left + 32;
		int bottom = top + 32;
		if(left < 0)
		{
			newX = 16;
		}
		else if(right > (GameCanvas.viewWidth << 1))
		{
			newX = (GameCanvas.viewWidth << 1) - 16;
		}
		if(bottom > GameScreen.cameraPos[1])
		{
			newY = GameScreen.cameraPos[1] - 16;
		}
		else if(top < GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1))
		{
			newY = GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1) + 16;
		}
		GameScreen.entities[27].timers[1] = (short)newX;
		GameScreen.entities[27].timers[2] = (short)newY;		
	}

	/**
	 * Does nothing while shieldTimer is non-zero; otherwise it scales the amount and subtracts it,
	 * stopping at 0.
	 */
	private void drainHealth(int amount)
	{
		if(GameScreen.shieldTimer == 0)
		{
			// damagePercent is a percentage with truncating division; for example, 25 at 150
			// gives 37.
			amount = amount * GameScreen.damagePercent / 100;
			GameScreen.health = Math.max(GameScreen.health - amount, 0);
		}
	}

	/**
	 * Scales amount by level and difficulty and subtracts it from the right pool. Returns true
	 * only when the hit leaves that pool empty; a true result adds the type's score, counts a kill
	 * and may drop a pickup.
	 */
	public final boolean applyDamage(Actor e, int amount, boolean silent)
	{
		// level * 25 / 5 is level * 5. For example, mode 2 on difficulty 2 gives 100
		// - 10 - 20 = 70%, so 25 becomes 17. Any hit does at least 1.
		int percent = 100 - GameScreen.level * 25 / 5 + ((GameScreen.difficulty == 0) ? 20 : 0) + ((GameScreen.difficulty == 2) ? -20 : 0);
		amount = (amount * percent) / 100;
		if(amount <= 0)
		{
			amount = 1;
		}

		boolean returnValue = false;
		// Types 33..37 draw from the shared boss pool GameScreen.bossHealth, while 38 and 39
		// each keep their own pool in timers[0].
		if(e.type >= 33 && e.type <= 39)
		{
			if(e.type != 38 && e.type != 39)
			{
				GameScreen.bossHealth -= amount;
				if(GameScreen.bossHealth <= 0)
				{
					returnValue = true;
					addScore(GameScreen.typeScores[e.type]);
				}
			}
			else
			{
				e.timers[0] = (short)Math.max(e.timers[0] - amount, 0);
				if(e.timers[0] == 0)
				{
					returnValue = true;
					addScore(GameScreen.typeScores[e.type]);
				}
			}
		}
		else
		{
			e.health = (byte)Math.max(e.health - amount, 0);
			if((silent == false) && e.health == 0)
			{
				returnValue = true;
				addScore(GameScreen.typeScores[e.type]);
			}
		}

		// Only kills count toward killCount, and only while mapRow < mapHeight. Drops
		// additionally need slot 133 free.
		if(returnValue == true && GameScreen.mapRow < GameScreen.mapHeight)
		{
			GameScreen.killCount++;
			if(GameScreen.entities[133].hasFlag(1) == false)
			{
				// every kill count in a cycle of 60 may drop a pickup
				int value = GameScreen.killCount % 60;
				GameScreen.scratchBuffer[1] = e.x;
				GameScreen.scratchBuffer[2] = e.y;
				// Kill 20 drops type 11 (energy) and 35 type 12 (missiles) into slots 51..55. Kill 59
				// drops type 29 into slot 55 until wingmanSent is set. Kill 25 drops type 54 (shot
				// level) into slot 56 while the level is below 2.
				switch(value)
				{
					case 35 :
					case 20 :
						GameScreen.scratchBuffer[0] = value == 35 ? 12 : 11;
						GameScreen.spawnInRange(GameScreen.scratchBuffer, 0, -1, 51, 55);
					break;		
					
					case 59 :
						if(GameScreen.wingmanSent == false)
						{
							GameScreen.scratchBuffer[0] = 29;
							GameScreen.spawnInRange(GameScreen.scratchBuffer, 0, -1, 55, 55);
						}
					break;		
					
					case 25 :
						if(GameScreen.shotLevel < 2)
						{
							GameScreen.scratchBuffer[0] = 54;
							GameScreen.spawnInRange(GameScreen.scratchBuffer, 0, -1, 56, 56);
						}
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Difficulty 0 halves the award, rounding up (1001 - 500 = 501), difficulty 2 doubles it, and
	 * other values keep it. The total is capped at 9999999.
	 */
	public final void addScore(int amount)
	{
		GameScreen.score += amount + ((GameScreen.difficulty == 0) ? -(amount >> 1) : (GameScreen.difficulty == 2) ? amount : 0);
		if(GameScreen.score > 9999999)
		{
			GameScreen.score = 9999999;
		}
	}

	/**
	 * Puts this actor in state 1 and the actor in slot index in state 4. The player uses it with
	 * slot 24, whose state 4 closes the dock.
	 */
	public final void triggerChild(int index)
	{
		setState(1);
		GameScreen.entities[index].setState(4);
	}

	/**
	 * Spawns the type-1 actor into slot 27 once; wingmanSent blocks any repeat while it stays true.
	 */
	public final void spawnWingman()
	{
		if(GameScreen.wingmanSent == false)
		{
			// If slot 27 is busy, wingmanSent stays false, so a later type-29 contact can try
			// again.
			if(GameScreen.entities[27].hasFlag(0x1) == false)
			{
				GameScreen.wingmanSent = true;
				GameScreen.scratchBuffer[0] = 1;
				GameScreen.entities[27].parseEntry(GameScreen.scratchBuffer, 0, -1);
			}
		}
	}

	/**
	 * Sets up the type-1 actor 32 units right of the player and 64 below the view. All ten
	 * position pairs in timers[1..20] start at the player's position shifted 32 right. It climbs
	 * in until it reaches the lead pair's y and then follows that pair.
	 */
	public final int initSnake(int data[], int index)
	{
		x = (short)(GameScreen.entities[26].x + 32);
		y = (short)( GameScreen.cameraPos[1] - ((GameCanvas.viewHeight << 1) + 16 * 4) );
		width = 32;
		height = 32;
		for(int segment = 0; segment < 1 * 10; segment++)
		{
			timers[1 + (segment << 1)] = (short)( GameScreen.entities[26].x + 32 );
			timers[1 + (segment << 1) + 1] = GameScreen.entities[26].y;
		}
		health = 80;
		// counters[1] is a fire cooldown like the player's, and timers[22] is the post-hit window.
		counters[1] = 0;
		// wingmanMissiles is this actor's own missile stock, separate from the player's missiles.
		GameScreen.wingmanMissiles = 1 * 3;
		timers[22] = 0;
		setFlag(0x2, false);
		setState(0);
		return index + 1;
	}

	/**
	 * timers[21] keeps the x from before this update.
	 */
	public final void updateTimed(int delta)
	{
		timers[21] = x;

		switch(state)
		{
			// State 0 is locked to the lead x and climbs 8 units per 100 time units plus the
			// camera motion until it reaches the lead y; then 0x2 is set and state 1 follows.
			case 0 :
				x = timers[1];
				y += GameScreen.cameraVel[1] + (8 * delta / 100);
				if(y >= timers[2])
				{
					setFlag(0x2, true);
					setState(1);
				}
			break;

			// State 1 sits exactly on the lead pair. At 0 health it frees its slot and spawns an
			// explosion; otherwise it fires like the player at level 0, from slots 36..39 on the
			// same 38 cooldown.
			case 1 :
				x = timers[1];
				y = timers[2];
				int config[] = GameScreen.keyBindings[GameScreen.controlScheme];
				if(health <= 0)
				{
					setFlag(0x3, false);
					spawnEffect(4);
				}
				else
				{
					if(counters[1] < 0)
					{
						counters[1] = 38;
						for(int b = 0; b < 1 * 4; b++)
						{
							if(GameScreen.entities[36 + b].hasFlag(0x1) == false)
							{
								GameScreen.tempEventArgs[0] = 3;
								GameScreen.tempEventArgs[1] = x;
								GameScreen.tempEventArgs[2] = y + 16;
								GameScreen.entities[36 + b].parseEntry(GameScreen.tempEventArgs, 0, 0x1a);
								break;
							}
						}
					}
					else
					{
						counters[1] -= delta;
					}
					if(GameCanvas.isKeyPressed(config[4]))
					{
						// Missiles use slots 30 and 31, one per side, and each one spends
						// wingmanMissiles.
						for(int b = 0; b < 2; b++)
						{
							if(GameScreen.wingmanMissiles > 0)
							{
								if(GameScreen.entities[30 + b].hasFlag(0x1) == false)
								{
									GameScreen.wingmanMissiles--;
									GameScreen.tempEventArgs[0] = 2;
									GameScreen.tempEventArgs[1] = x + (16 * (b == 0 ? -1 : 1));
									GameScreen.tempEventArgs[2] = y - (16 * 1);
									GameScreen.entities[30 + b].parseEntry(GameScreen.tempEventArgs, 0, 0x1a);
								}
							}
						}
					}
				}
			break;
		}
		// The hit window counts down to 0.
		timers[22] = (short)Math.max(timers[22] - delta, 0);
		// timers 1..20 hold the x/y pairs of the trailing segments
		if(GameScreen.entities[26].state == 2)
		{
			// While the player is docked, pairs 1..9 are laid on a straight line from the lead
			// pair, offset 32 right and 16 down, toward the player, each 1/9 of the gap further
			// on. Pair 0 is moved by the player's state 2 instead.
			for(int index = 1; index < 1 * 10; index++)
			{
				timers[1 + (index << 1)] = (short)((timers[1] + 32) + ( ((GameScreen.entities[26].x - timers[1]) / (1 * 9)) * index ) + GameScreen.cameraVel[0]);
				timers[1 + (index << 1) + 1] = (short)((timers[2] - 16) + ( ((GameScreen.entities[26].y - timers[2]) / (1 * 9)) * index ) + GameScreen.cameraVel[1]);
			}
		}
		else
		{
			// Otherwise every pair takes the value of the next one plus the camera motion. Walking
			// upward reads each source before it is overwritten, and then pair 9 is set to the
			// player's position 32 to the right. Pair 0 therefore replays where pair 9 was nine
			// updates earlier, and state 1 moves this actor there.
			for(int index = 0; index < 1 * 9; index++)
			{
				timers[1 + (index << 1)] = (short)((timers[1 + ((index + 1) << 1)]) + GameScreen.cameraVel[0]);
				timers[1 + (index << 1) + 1] = (short)((timers[1 + ((index + 1) << 1) + 1]) + GameScreen.cameraVel[1]);
			}
			timers[19] = (short)((GameScreen.entities[26].x) + 32);
			// Pair 9's x is capped at 224.
			if(timers[19] > (1 * 224))
			{
				timers[19] = (1 * 224);
			}
			timers[20] = GameScreen.entities[26].y;
		}
	}

	/**
	 * Draws frame 1 outside state 4, blinking on odd frames while the hit window in timers[22]
	 * runs.
	 */
	public final void drawFlash(Graphics g)
	{
		int screenX = x - GameScreen.cameraPos[0];
		int screenY = GameScreen.cameraPos[1] - y;
		switch(state)
		{
			case 4 :
			break;

			default :
				int frame = 0;
				if(timers[22] == 0)
				{
					frame = 1;
				}
				else
				if(timers[22] > 0)
				{
					if((GameScreen.frameCounter & 1) != 0)
					{
						frame = 1;
					}
				}
				if(frame != 0)
				{
					GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame, screenX >> 1, screenY >> 1, 3);
				}
			break;
		}
	}

	/**
	 * Handles hits on the type-1 actor itself: damage comes straight off its health byte, with no
	 * damagePercent scaling and no change to GameScreen.health.
	 */
	public final void takeDamage(Actor other, short contact[])
	{
		switch(other.typeMask)
		{
			// Body contact starts the 750 window even while shielded, so the enemy takes 25 at
			// most once per window; the actor's own loss of 25 happens only while unshielded.
			case 0x20 :
				if(timers[22] == 0)
				{
					timers[22] = 750;
					if(GameScreen.shieldTimer == 0)
					{
						health = (byte)Math.max(health - 25, 0);
					}
					applyDamage(other, 25, false);
				}
			break;

			// Enemy shots start the window and deal damage only while unshielded.
			case 0x40 :
				if(timers[22] == 0)
				{
					if(GameScreen.shieldTimer == 0)
					{
						timers[22] = 750;
						int damage = 0;
						switch(other.type)
						{
							case 18 : damage =  5; break;
							case 19 : damage = 10; break;
							case 20 : damage = 15; break;
							case 21 : damage = 35; break;
						}
						health = (byte)Math.max(health - damage, 0);
					}
				}
			break;
		}
	}

	/**
	 * Reads x and y from entry[index + 1] and entry[index + 2], which some types overwrite to
	 * place themselves, then sets size, state and per-type slots. Health defaults to 1, and at the
	 * end it is scaled by enemyHealthPercent. Returns index unchanged.
	 */
	public final int initByType(int entry[], int index)
	{
		health = 1;
		x = (short)entry[index + 1]; 
		y = (short)entry[index + 2];

		switch(entry[index])
		{
			// Missile: fixedPos holds x and y in 12-bit fixed point, counters[1] is its angle in
			// 120 steps starting at 30, and timers[4] = -1 means no target.
			case 2 :
				width = 7;
				height = 16;
				fixedPos[0] = x << 12;
				fixedPos[1] = y << 12;
				counters[1] = 0x1e;
				timers[4] = -1;
				setFlag(0x2, true);
				setState(0);
			break;

			case 3 :
				width = 7;
				height = 16;
				setFlag(0x2, true);
				setState(0);
			break;

			// Effects 4 and 5 are 32-by-32 animations that never get 0x2.
			case 4 :
			case 5 :
				width = 0x20;
				height = 0x20;
				setState(0);
			break;

			// The docking actor ignores the entry position: x is a quarter of the world width and
			// y is 96 units below the view's bottom row.
			case 7 :
			case 8 :
				x = (short)(GameCanvas.viewWidth << 1 >> 2);
				y = (short)(GameScreen.cameraPos[1] - ((GameCanvas.viewHeight << 1) + 0x30 * 2));
				width = 0x20;
				height = 0x30;
				setState(0);
			break;

			// timers[0] keeps the spawn x as the centre of the sideways sway, and counters[1] = 2
			// is the first sway step.
			case 12 :
			case 9 :
			case 10 :
			case 11 :
			case 54 :
			case 29 :
				timers[0] = x;
				counters[1] = 2;
				width = 0x10;
				height = 0x10;
				setFlag(0x2, true);
				setState(0);
			break;

			// There is no setState here, so state and stateTime keep the slot's previous values;
			// the update code for these types does not read state.
			case 23 :
			case 31 :
				health = (byte)(type == 23 ? 30 : 55);
				width = 0x20;
				height = 0x20;
				setFlag(0x2, true);
			break;

			// counters[2] is the number of shots left, from computeReward(3); counters[1] = 90 is
			// the first heading, and timers[0] is the fire timer.
			case 30 :
			case 14 :
				fixedPos[0] = x << 12;
				fixedPos[1] = y << 12;
				health = 25;
				width = 0x10;
				height = 0x30;
				timers[0] = 0;
				counters[2] = (byte)GameScreen.computeReward(3);
				counters[1] = 90;
				setFlag(0x2, true);
				setState(0);
			break;

			// counters[1] is the shot count per volley. Starting in state 2 means 1000 and then
			// 500 units pass before the first volley. Type 15 gets 0x2 at once, while 16 and 32
			// get it when a volley begins.
			case 15 :
			case 16 :
			case 32 :
				width = 0x20;
				height = 0x20;
				counters[1] = (byte)GameScreen.computeReward((type == 15) ? 4 : 3);
				health = 15;
				timers[1] = 0;
				if(type == 15)
				{
					setFlag(0x2, true);
				}
				setState(2);
			break;

			// Spawner types: counters[1] = 3 spawns left, and timers[0] is the time since the last
			// spawn. y is pinned a quarter of the view height below the top edge; the four groups
			// are set up identically.
			case 41 :
			case 42 :
			case 43 :
				counters[1] = 3;
				timers[0] = 0;
				y = (short)(GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1 >> 2));
				setState(0);
			break;

			case 44 :
			case 45 :
			case 46 :
				counters[1] = 3;
				timers[0] = 0;
				y = (short)(GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1 >> 2));
				setState(0);
			break;

			case 47 :
			case 48 :
			case 49 :
				counters[1] = 3;
				timers[0] = 0;
				y = (short)(GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1 >> 2));
				setState(0);
			break;

			case 50 :
			case 51 :
			case 52 :
				counters[1] = 3;
				timers[0] = 0;
				y = (short)(GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1 >> 2));
				setState(0);
			break;

			// counters[1] is the shot count, counters[2] the heading (90 at start), and
			// counters[3] the aim angle, refreshed each update.
			case 17 :
				fixedPos[0] = x << 12;
				fixedPos[1] = y << 12;
				width = 0x20;
				height = 0x20;
				health = 25;
				timers[1] = 0;
				counters[1] = (byte)GameScreen.computeReward(2);
				counters[2] = 90;
				counters[3] = counters[2];
				setFlag(0x2, true);
				setState(0);
			break;

			// entry[index + 3] is the heading in 120 steps; type 20 is larger and, in
			// updateByType, faster.
			case 18 :
			case 19 :
			case 20 :
				counters[1] = (byte)entry[index + 3];
				if(type == 18 || type == 19)
				{
					width = 8;
					height = 8;
				}
				else if(type == 20)
				{
					width = 12;
					height = 12;
				}
				fixedPos[0] = x << 12;
				fixedPos[1] = y << 12;
				setFlag(0x2, true);
				setState(0);
			break;

			// The beam starts with zero width and a height of the view plus 2, and is moved down
			// by half that height so its box hangs below the spawn point. With viewHeight 160 the
			// height is 322 and y drops by 161.
			case 21 :
				width = 0;
				height = (short)((GameCanvas.viewHeight << 1) + 2);
				y -= height >> 1;
				setState(0);
			break;

			// entry[index + 3] becomes the state, which selects the sideways drift in
			// updateByType.
			case 40 :
				width = 9;
				height = 9;
				setFlag(0x2, true);
				setState(entry[index + 3]);
			break;

			// entry[index + 1], normally x, carries the spawner type 41..52 here, since
			// updateByType passes the spawner's type in that place; x is then derived from
			// fixedPos[0]. Odd spawner types start 20 units left of the view with heading 0, even
			// ones 20 units right of it with heading 60 << 12. counters[2] is the column into
			// startStates.
			case 53 :
				counters[1] = (byte)entry[index + 1];
				fixedPos[1] = y << 12;
				switch(counters[1])
				{
					case 41 :
					case 43 :
					case 45 :
					case 47 :
					case 49 :
					case 51 :
						fixedPos[0] = -(20 * 0x1000);
						fixedPos[2] = 0;
					break;

					case 42 :
					case 44 :
					case 46 :
					case 48 :
					case 50 :
					case 52 :
						fixedPos[0] = ((GameCanvas.viewWidth << 1) + 20) << 12;
						fixedPos[2] = 60 << 12;
					break;
				}
				counters[2] = 0;
				x = (short)(fixedPos[0] >> 12);
				width = 20;
				height = 20;
				setFlag(0x2, true);
				// State comes from row counters[1] - 41, column counters[2] of GameScreen.startStates;
				// the column cycles 0..5 every 1500.
				setState(GameScreen.startStates[counters[1] - 41][counters[2]]);
				health = 25;
			break;
		}
		// (health & 0xff) reads the byte as unsigned. enemyHealthPercent is a percentage and the result
		// is at least 1; for example, 55 at 150 gives 82.
		health = (byte)Math.max(1, (health & 0xff) * GameScreen.enemyHealthPercent / 100);
		return index;
	}

	/**
	 * Per-type movement, firing and timeouts for the ordinary types; positions kept in fixedPos
	 * are copied back to x and y with >> 12.
	 */
	public final void updateByType(int delta)
	{
		switch(type)
		{
			// Missiles live 60 * 256 = 15360 units and then explode with a type-4 effect.
			case 2 :
				if(stateTime > 60 * 256)
				{
					setFlag(0x3, false);
					spawnEffect(4);
				}
				else
				{
					// Adding the camera motion keeps the missile's course relative to the view.
					fixedPos[1] += (GameScreen.cameraVel[1] << 12);
					if(timers[4] != -1)
					{
						// A locked target whose slot has been freed is dropped, and the same
						// update tries findTarget for a new one.
						if(GameScreen.entities[timers[4]].hasFlag(0x1) == false)
						{
							timers[4] = -1;
						}
					}
					if(timers[4] == -1)
					{
						timers[4] = (short)GameScreen.findTarget();
					}
					// steerEntity takes x, y, target slot and angle in tempEventArgs, and the
					// turned angle and new position are read back from the same places. Without a
					// target the missile flies straight at speed 6.
					if(timers[4] != -1)
					{
						GameScreen.tempEventArgs[0] = fixedPos[0];
						GameScreen.tempEventArgs[1] = fixedPos[1];
						GameScreen.tempEventArgs[2] = timers[4];
						GameScreen.tempEventArgs[3] = counters[1];
						GameScreen.steerEntity(GameScreen.tempEventArgs, 0, delta);
						counters[1] = (byte)GameScreen.tempEventArgs[3];
						fixedPos[0] = GameScreen.tempEventArgs[0];
						fixedPos[1] = GameScreen.tempEventArgs[1];
					}
					else
					{
						GameScreen.tempEventArgs[0] = fixedPos[0];
						GameScreen.tempEventArgs[1] = fixedPos[1];
						GameScreen.addScaledVector(GameScreen.tempEventArgs, 0, counters[1], 6);
						fixedPos[0] = GameScreen.tempEventArgs[0];
						fixedPos[1] = GameScreen.tempEventArgs[1];
					}
					x = (short)(fixedPos[0] >> 12);
					y = (short)(fixedPos[1] >> 12);
				}
			break;

			// The shot climbs 16 per update plus the camera motion and is freed once its centre
			// reaches the top row.
			case 3 :
				y += (GameScreen.cameraVel[1] + (4 * 4));
				if(reachedFloor())
				{
					setFlag(0x3, false);
				}
			break;

			// Effects last 4 * 256 = 1024 units; only 0x1 is cleared, since they never set 0x2.
			case 4 :
			case 5 :
				if(stateTime > 4 * 256)
				{
					setFlag(0x1, false);
				}
				else
				{
					y += GameScreen.cameraVel[1];
				}
			break;

			// Docking actor: state 0 climbs 8 per 100 units, without the camera term, to mid-view,
			// 1 waits 1000, and 2 stays open with 0x2 set for 10000. Then 5 closes for 1000, and 6
			// drifts away leaving smoke until spawnSmoke moves it to 7, which frees the slot.
			case 7 :
			case 8 :
				switch(state)
				{
					case 0 :
						y += (8 * delta / 100);
						if(y >= GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1 >> 1))
						{
							setState(1);
						}
					break;

					case 1 :
						y += GameScreen.cameraVel[1];
						if(stateTime > 1000)
						{
							setFlag(2, true);
							setState(2);
						}
					break;

					case 2 :
						y += GameScreen.cameraVel[1];
						if(stateTime > 10000)
						{
							setFlag(0x2, false);
							setState(5);
						}
					break;

					// State 4, set by triggerChild, falls through into state 5's code in the same
					// update; setState has just reset stateTime, so the 1000 timeout starts now.
					case 4 :
						setFlag(0x2, false);
						setState(5);
					case 5 :
						y += GameScreen.cameraVel[1];
						if(stateTime > 1000)
						{
							setFlag(0x2, false);
							setState(6);
						}
					break;

					case 3 :
						y += GameScreen.cameraVel[1];
					break;

					case 7 :
						setState(8);
						setFlag(1, false);
					break;

					// Drifts left by 1 and moves at twice the camera's vertical speed; spawnSmoke
					// switches to state 7 after 6000.
					case 6 :
						x--;
						y += GameScreen.cameraVel[1] << 1;
						spawnSmoke(7);
					break;
				}
			break;

			// While not fully below the view, these types drop 2 per update, follow half the
			// camera motion and sway up to 32 either side of timers[0], reversing at each edge.
			// Past the bottom they are freed; state 1 frees them after 2000.
			case 9 :
			case 10 :
			case 11 :
			case 12 :
			case 54 :
			case 29 :
				if(isOffscreenTop() == false)
				{
					y -= 2;
					switch(state)
					{
						case 0 :
							if(x > timers[0] + (16 * 2))
							{
								counters[1] = -2;
							}
							else if(x < timers[0] - (16 * 2))
							{
								counters[1] = 2;
							}
							x += counters[1];
							y += GameScreen.cameraVel[1] >> 1;
						break;

						case 1 :
							if(stateTime > 2000)
							{
								setFlag(0x3, false);
							}
						break;
					}
				}
				else
				{
					setFlag(0x3, false);
				}
			break;

			// Types 14 and 30: state 0 flies at heading counters[1] (90) at speed 1 for 5000, and
			// state 1 scrolls with the camera for 5000 and reloads shots. Then type 14 curves in
			// state 2, and type 30 flies straight in state 3 at heading 0 or 60 depending on which
			// half of the view it is in. Leaving by the bottom, left or right frees the slot.
			case 30 :
			case 14 :
				if(health <= 0)
				{
					setFlag(0x3, false);
					spawnEffect(4);
				}
				else
				{
					if(isOffscreenTop() | isOffscreenLeft() | isOffscreenRight())
					{
						setFlag(0x3, false);
					}
					else
					{
						switch(state)
						{
							case 0 :
								GameScreen.addScaledVector(fixedPos, 0, counters[1], 1);
								if(stateTime > 5000)
								{
									setState(1);
								}
							break;

							case 1 :
								fixedPos[1] += (GameScreen.cameraVel[1] << 12);
								if(stateTime > 5000)
								{
									counters[2] = (byte)GameScreen.computeReward(3);
									if(type == 14)
									{
										counters[1] = 60;
										setState(2);
									}
									else
									{
										if(x < GameCanvas.viewWidth << 1 >> 1)
										{
											counters[1] = 0;
										}
										else
										{
											counters[1] = 60;
										}
										setState(3);
									}
								}
							break;

							case 2 :
								GameScreen.addScaledVector(fixedPos, 0, counters[1], 3);
								// The heading sweeps down from 60 by 1 per 100 units and wraps
								// into 0..119: at stateTime 7000 it is 60 - 70 = -10, stored as
								// 110.
								counters[1] = (byte)(60 - stateTime / 100);
								if(counters[1] < 0)
								{
									counters[1] += 120;
								}
							break;

							case 3 :
								GameScreen.addScaledVector(fixedPos, 0, counters[1], 3 );
							break;
						}
						x = (short)(fixedPos[0] >> 12);
						y = (short)(fixedPos[1] >> 12);
						// Firing starts after state 0. Every 500 units while counters[2] shots
						// remain, a type-20 shot goes out at the aim angle snapped to eight
						// directions: an aim of 37 gives (37 + 7) * 8 / 120 = 2, and 2 * 120 >> 3
						// = 30.
						if(state != 0)
						{
							byte angle = (byte)aimAngle();
							if(timers[0] <= 0)
							{
								timers[0] = 500;
								if(counters[2] > 0)
								{
									GameScreen.tempEventArgs[0] = 20;
									GameScreen.tempEventArgs[1] = x;
									GameScreen.tempEventArgs[2] = y;
									counters[2]--;
									GameScreen.tempEventArgs[3] = (quantizeAngle(angle, 8) * 120) >> 3;
									GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 57, 98);
								}
							}
							else
							{
								timers[0] -= delta;
							}
						}
					}
				}
			break;

			// Types 15, 16 and 32 stay put and cycle: state 0 fires aimed type-18 shots every 500
			// units, then states 1, 2 and 3 wait 500, 1000 and 500 before the next volley. Types
			// 16 and 32 clear 0x2 when a volley ends and set it again when the next one begins.
			case 15 :
			case 16 :
			case 32 :
				if(health <= 0)
				{
					setFlag(0x3, false);
					spawnEffect(4);
				}
				else
				{
					if(isOffscreenTop())
					{
						setFlag(0x3, false);
					}
					else
					{
						switch(state)
						{
							case 0 :
								if(timers[1] <= 0)
								{
									timers[1] = 500;
									// The decrement comes before the test, so a count of 3 fires
									// at 2, 1 and 0 and stops at -1, giving three shots before the
									// count is reloaded.
									counters[1]--;
									if(counters[1] >= 0)
									{
										GameScreen.tempEventArgs[0] = 18;
										GameScreen.tempEventArgs[1] = x;
										GameScreen.tempEventArgs[2] = y;
										if(type == 15)
										{
											GameScreen.tempEventArgs[3] = aimAngle();
										}
										else
										{
											GameScreen.tempEventArgs[3] = aimAngle();
										}
										GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 57, 86);
									}
									else
									{
										if(type == 15)
										{
											counters[1] = (byte)GameScreen.computeReward(4);
										}
										else
										{
											counters[1] = (byte)GameScreen.computeReward(3);
											setFlag(0x2, false);
										}
										setState(1);
									}
								}
								else
								{
									timers[1] -= delta;
								}
							break;

							case 1 :
								if(stateTime > 500)
								{
									setState(2);
								}
							break;

							case 2 :
								if(stateTime > 1000)
								{
									setState(3);
								}
							break;

							case 3 :
								if(stateTime > 500)
								{
									if(type != 15)
									{
										setFlag(0x2, true);
									}
									setState(0);
								}
							break;
						}
					}
				}
			break;

			// Type 17 moves along counters[2]: heading 90 for 4000 units, 75 for 2000, then it
			// stops in state 2 and stays put in state 3, which has no case. Each of these
			// transitions reloads the shot count, and type-20 shots go out through spawnShot every
			// 500 units while any remain.
			case 17 :
				if(health <= 0)
				{
					setFlag(0x3, false);
					spawnEffect(4);
				}
				else
				{
					if(isOffscreenTop())
					{
						setFlag(0x3, false);
					}
					else
					{
						switch(state)
						{
							case 0 :
								GameScreen.addScaledVector(fixedPos, 0, counters[2], 1);
								if(stateTime > 4000)
								{
									counters[2] = 75;
									counters[1] = (byte)GameScreen.computeReward(2);
									setState(1);
								}
							break;

							case 1 :
								GameScreen.addScaledVector(fixedPos, 0, counters[2], 1);
								if(stateTime > 2000)
								{
									counters[1] = (byte)GameScreen.computeReward(2);
									setState(2);
								}
							break;

							case 2 :
								counters[2] = 60;
								if(stateTime > 3000)
								{
									counters[1] = (byte)GameScreen.computeReward(2);
									setState(3);
								}
							break;
						}
						x = (short)(fixedPos[0] >> 12);
						y = (short)(fixedPos[1] >> 12);
						counters[3] = (byte)aimAngle();
						if(timers[1] <= 0 && counters[1] > 0)
						{
							timers[1] = 500;
							counters[1]--;
							spawnShot(counters[3]);
						}
						else
						{
							timers[1] -= delta;
						}
					}
				}
			break;

			// Enemy shots fly straight at speed 4, or 6 for type 20, and are freed once fully
			// outside any edge.
			case 18 :
			case 19 :
			case 20 :
				GameScreen.addScaledVector(fixedPos, 0, counters[1], (type == 20) ? 6 : 4);
				x = (short)(fixedPos[0] >> 12);
				y = (short)(fixedPos[1] >> 12);
				if(isOffscreenTop() | isOffscreenBottom() | isOffscreenLeft() | isOffscreenRight())
				{
					setFlag(0x3, false);
				}
			break;

			// Beam: state 0 is a 3400-unit warning at width 14, and state 1 widens from 0 to 32
			// over 300 units (150 gives 16). State 2 holds full width with 0x2 set for 3000, and
			// state 3 narrows back over 1000 before the slot is freed.
			case 21 :
				switch(state)
				{
					case 0 :
						width = 14;
						if(stateTime > 3400)
						{
							width = 0;
							setState(1);
						}
					break;

					case 1 :
						if(stateTime > 300)
						{
							width = 0x20;
							setFlag(2, true);
							setState(2);
						}
						else
						{
							width = (short)(stateTime * (1 * 0x20) / 300);
						}
					break;

					case 2 :
						if(stateTime > 3000)
						{
							setState(3);
						}
					break;

					case 3 :
						if(stateTime > 1000)
						{
							setFlag(0x3, false);
						}
						else
						{
							width = (short)((1000 - stateTime) * (1 * 0x20) / 1000);
						}
					break;
				}
			break;

			case 23 :
			case 31 :
				if(health <= 0)
				{
					setFlag(0x3, false);
					spawnEffect(4);
				}
				else
				{
					if(isOffscreenTop())
					{
						setFlag(0x3, false);
					}
					else
					{
						// Type 23 drops 3 per update relative to the camera; type 31 keeps its y
						// and sways.
						if(type != 31)
						{
							y += GameScreen.cameraVel[1] - 3;
						}
						else
						{
							// sways sideways in a six-step cycle
							short sway = (short)((GameScreen.frameCounter + y) % 6);
							// A sway of 0..5 moves x by 0, 1, 2, 0, -1 or -2, which sums to 0 over
							// a full cycle.
							x += sway < 3 ? (int)sway : -(sway - 3);
						}
					}
				}
			break;

			// Spread shot: climbs 16 plus the camera motion per update and moves sideways by state
			// (0: -4, 1: +4, 3: -8, 4: +8, 2: none) until its centre reaches the top row.
			case 40 :
				y += (GameScreen.cameraVel[1] + 16);
				if(state == 0)
				{
					x -= 4;
				}
				else if(state == 1)
				{
					x += 4;
				}
				if(state == 3)
				{
					x -= 8;
				}
				else if(state == 4)
				{
					x += 8;
				}
				if(reachedFloor())
				{
					setFlag(0x3, false);
				}
			break;

			case 41 :
			case 42 :
			case 43 :
			case 44 :
			case 45 :
			case 46 :
			case 47 :
			case 48 :
			case 49 :
			case 50 :
			case 51 :
			case 52 :
				// Spawner: while spawns remain and within 10000 units of its state, each time
				// timers[0] passes 1000 it resets. It then spawns a type-53 enemy into slots
				// 127..132 at its own y, passing its type in the x place, and after that it frees
				// itself. With 3 spawns left it spawns three times, roughly 1000 units apart.
				if(counters[1] > 0 && stateTime <= 10000)
				{				
					if(timers[0] > 1000)
					{
						if(counters[1] > 0)
						{
							timers[0] = 0;
							counters[1]--;
							GameScreen.tempEventArgs[0] = 53;
							GameScreen.tempEventArgs[1] = type;
							GameScreen.tempEventArgs[2] = y;
							GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 127, 127 + (3 * 2) - 1);
						}
					}
				}
				else
				{
					setFlag(0x3, false);
				}
				timers[0] += delta;
			break;

			// Type 53: heading fixedPos[2] is 12-bit fixed in 120 steps, so one full turn is 0x780
			// << 8 = 491520 = 120 << 12. States 1 and 2 turn one way at 64 and 128 per time unit,
			// and 3 and 4 the other way; at 64 a full turn takes 7680 units. It moves at speed 4
			// and is freed once fully below the view.
			case 53 :
				if(health <= 0)
				{
					setFlag(0x3, false);
					spawnEffect(4);
				}
				else
				{			
					if(stateTime < 1500)
					{
						// fixedPos[2] holds the heading angle, wrapped to 120 steps
						switch(state)
						{
							case 1 :
								fixedPos[2] -= (delta << 6);
								if(fixedPos[2] < 0)
								{
									fixedPos[2] += 0x780 << 8;
								}
							break;

							case 2 :
								fixedPos[2] -= (delta << 7);
								if(fixedPos[2] < 0)
								{
									fixedPos[2] += 0x780 << 8;
								}
							break;

							case 3 :
								fixedPos[2] += delta << 6;
								if(fixedPos[2] > 0x780 << 8)
								{
									fixedPos[2] -= 0x780 << 8;
								}
							break;

							case 4 :
								fixedPos[2] += (delta << 7);
								if(fixedPos[2] > 0x780 << 8)
								{
									fixedPos[2] -= 0x780 << 8;
								}
							break;
						}
					}
					else
					{
						// The column advances modulo 6, and setState restarts the 1500 clock.
						counters[2]++;
						counters[2] %= 6;
						setState(GameScreen.startStates[counters[1] - 41][counters[2]]);
					}
					GameScreen.addScaledVector(fixedPos, 0, fixedPos[2] >> 12, 4);
					x = (short)(fixedPos[0] >> 12);
					y = (short)(fixedPos[1] >> 12);
					if(isOffscreenTop())
					{
						setFlag(0x3, false);
					}
				}
			break;
		}
	}

	/**
	 * Converts to screen pixels as the other draw methods do and picks tiles or images by type;
	 * types without a case draw nothing.
	 */
	public final void drawByType(Graphics g)
	{
		int screenX = x - GameScreen.cameraPos[0];
		int screenY = GameScreen.cameraPos[1] - y;
		int px = screenX >> 1;
		int py = screenY >> 1;
		int frame = 0;
		switch(type)
		{
			case 2 :
				// Tile 5 plus the heading's eighth: heading 30 gives (30 + 7) * 8 / 120 = 2, so
				// tile 7.
				frame = 5 + quantizeAngle(counters[1], 8);
				GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame, px, py, 3);
				if(timers[4] != -1)
				{
					if((GameScreen.frameCounter & 4) != 0)
					{
						// blinking marker around the locked target
						g.setColor(255 << 16);
						// The marker rectangle is built in world units around the target's box
						// with 2 units of margin, then halved to pixels.
						g.drawRect((GameScreen.entities[timers[4]].x - (GameScreen.entities[timers[4]].width >> 1) - 2) >> 1, (GameScreen.cameraPos[1] - (GameScreen.entities[timers[4]].y + (GameScreen.entities[timers[4]].height >> 1)) - 2) >> 1, (GameScreen.entities[timers[4]].width + 4) >> 1, (GameScreen.entities[timers[4]].height + 4) >> 1);
					}
				}
			break;

			case 3 :
			case 40 :
				if(type == 3)
				{
					frame = 4;
				}
				else
				{
					frame = (GameScreen.shotLevel >= 2) ? 16 : 15;
				}
				GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame, px, py, 3);
			break;

			// Type 4 shows tile 2 and then 3, changing every 512 units of its 1024-unit life. Type
			// 5 shows tile 21 throughout, as stateTime >> 10 stays 0 below 1024.
			case 4 :
			case 5 :
				if(stateTime < (4 * 256))
				{
					if(type == 4)
					{
						frame = 2 + ((stateTime * 2) >> 10);
					}
					else
					{
						frame = 21 + ((stateTime << 0) >> 10);
					}
					GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame, px, py, 3);
				}
			break;

			// Draws the body images[5] centred, then images[6] through a clip window 12 pixels
			// below the centre. State 1 slides the image into the window over 1000 units, 2 shows
			// it still, 3 shakes it with a second copy just above, and 5 slides it out while
			// spawning sparks. The old clip is restored so later drawing is not cut. Anchor 3
			// centres an image (HCENTER | VCENTER), and 0 places its top-left corner.
			case 7 :
			case 8 :
				if(state != 7)
				{
					g.drawImage(GameScreen.images[5], px, py, 3);
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipW = g.getClipWidth();
					int clipH = g.getClipHeight();
					int basePositionX = px - (GameScreen.images[6].getWidth() >> 1);
					int basePositionY = py + 12;
					g.setClip(basePositionX, basePositionY, GameScreen.images[6].getWidth(), GameScreen.images[6].getHeight());
					switch(state)
					{
						case 1 :
							// With an image 40 tall and stateTime 500, offsetY is 40 - 20 = 20, so
							// half the image shows.
							int offsetY = GameScreen.images[6].getHeight() - ((stateTime * GameScreen.images[6].getHeight()) / 1000);
							g.drawImage(GameScreen.images[6], basePositionX, basePositionY - offsetY, 0);
						break;

						case 2 :
							g.drawImage(GameScreen.images[6], basePositionX, basePositionY, 0);
						break;

						case 3 :
							g.drawImage(GameScreen.images[6], basePositionX, (basePositionY + (GameScreen.frameCounter % 4)) - GameScreen.images[6].getHeight(), 0);
							g.drawImage(GameScreen.images[6], basePositionX, basePositionY + (GameScreen.frameCounter % 4), 0);
						break;

						case 5 :
							spawnSparks();
							g.drawImage(GameScreen.images[6], basePositionX, basePositionY - ((stateTime * GameScreen.images[6].getHeight()) / 1000), 0);
						break;
					}
					g.setClip(clipX, clipY, clipW, clipH);
				}
			break;

			// Backing tile 26 is drawn first, then the icon: 30 for type 9, 34, 31, 28 and 33 for
			// 10, 11, 12 and 29, and tile 15 or 16 for 54 depending on shot level.
			case 29 :
			case 10 :
			case 11 :
			case 12 :
			case 9 :
			case 54 :
				frame = 30;
				if(type == 10)
				{
					frame = 34;
				}
				else
				if(type == 11)
				{
					frame = 31;
				}
				else
				if(type == 12)
				{
					frame = 28;
				}
				else
				if(type == 29)
				{
					frame = 33;
				}
				else
				if(type == 29)
				{
					frame = 33;
				}
				else
				if(type == 54)
				{
					frame = (GameScreen.shotLevel < 1) ? 15 : 16;
				}

				GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, 26, px, py, 3);
				GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame, px, py, 3);
			break;

			// The body image depends on type, then the left or right half of images[15] is drawn
			// on alternate frames.
			case 30 :
			case 14 :
				if(type == 14)
				{
					g.drawImage(GameScreen.images[14], px, py, 3);
				}
				else
				{
					g.drawImage(GameScreen.images[16], px, py, 3);
				}

				int imgWidth = GameScreen.images[15].getWidth();
				int imgHeight = GameScreen.images[15].getHeight();
				int srcX = 0;
				if((GameScreen.frameCounter & 1) != 0)
				{
					srcX = imgWidth >> 1;
				}

				GameScreen.drawRegion(g, GameScreen.images[15], srcX, 0, imgWidth >> 1, imgHeight, 0, px, py, 3);
			break;

			// Draws the top two of the three stacked thirds of images[23].
			case 15 :
				imgWidth = GameScreen.images[23].getWidth();
				imgHeight = GameScreen.images[23].getHeight();
				int regionHeight = imgHeight / 3;
				GameScreen.drawRegion(g, GameScreen.images[23], 0, 0, imgWidth, regionHeight << 1, 0, px, py, 3);
			break;

			// srcX is used as the source y of the upper part: 0 in state 0 and two region heights
			// in states 1 to 3. The lower part takes the middle third and is drawn just below.
			case 16 :
				imgWidth = GameScreen.images[23].getWidth();
				imgHeight = GameScreen.images[23].getHeight();
				regionHeight = imgHeight / 3;
				int dstY = py - regionHeight;
				srcX = 0 * regionHeight;
				switch(state)
				{
					case 0 :
						srcX = 0 * regionHeight;
					break;

					case 1 :
					case 3 :
						srcX = 2 * regionHeight;
					break;

					case 2 :
						srcX = 2 * regionHeight;
					break;
				}
				GameScreen.drawRegion(g, GameScreen.images[23], 0, srcX, imgWidth, regionHeight, 0, px, dstY, 1);
				GameScreen.drawRegion(g, GameScreen.images[23], 0, 1 * regionHeight, imgWidth, regionHeight, 0, px, dstY + regionHeight, 1);
			break;

			// Four tiles from images[9], chosen by the heading's eighth modulo 4.
			case 17 :
				frame = quantizeAngle(counters[2], 8) & 3;
				GameScreen.drawTile(g, GameScreen.images[9], GameScreen.spriteData, frame, px, py, 3);
			break;

			case 18 :
			case 19 :
				frame = type == 18 ? 13 : 14;
				GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame, px, py, 3);
			break;

			case 20 :
				frame = 17 + (quantizeAngle(counters[1], 8) & 3);
				GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame, px, py, 3);
			break;

			// The beam is drawn in pixels as a white core with 2-pixel blue edges. In state 0 it
			// is drawn only on odd frames, as a 16-pixel stub plus a thin blue line.
			case 21 :
				int drawX = px - ((width >> 1) >> 1);
				int drawY = py - ((height >> 1) >> 1);
				int width2 = width >> 1;
				int height2 = height >> 1;
				boolean draw = true;
				if(state == 0)
				{
					width2 = width >> 1;
					height2 = 1 * 0x10;
					if((GameScreen.frameCounter & 1) != 0)
					{
						g.setColor((0 << 16) | (0 << 8) | 0xff);
						g.fillRect(drawX, drawY + (1 * height2), width2, 1 << 1);
						draw = true;
					}
					else
					{
						draw = false;
					}
				}
				else
				{
					draw = true;
				}

				if(draw != false)
				{
					int col = drawX;
					int row = drawY;
					g.setColor((255 << 16) | (255 << 8) | 0xff);
					g.fillRect(col, row, width2, height2);
					g.setColor((0 << 16) | (0 << 8) | 0xff);
					g.fillRect(col - (1 << 1), row, 1 << 1, height2);
					g.fillRect(col + width2, row, 1 << 1, height2);
				}
			break;

			case 23 :
				g.drawImage(GameScreen.images[7], px, py, 3);
			break;

			case 31 :
				g.drawImage(GameScreen.images[18], px, py, 3);
			break;

			// Tile by state: 0 for state 0, 1 for states 1 and 3, 2 for state 2.
			case 32 :
				frame = 0;
				switch(state)
				{
					case 0 :
						frame = 0;
					break;

					case 1 :
					case 3 :
						frame = 1;
					break;

					case 2 :
						frame = 2;
					break;
				}
				GameScreen.drawTile(g, GameScreen.images[17], GameScreen.extraSpriteData, frame, px, py, 3);
			break;

			case 53 :
				frame = 34;
				GameScreen.drawTile(g, GameScreen.images[10], GameScreen.hudTileData, frame + 1, px, py, 3);
			break;
		}
	}

	/**
	 * Player shots hitting something: the missile deals 25, the type-3 shot 5 and the spread shot
	 * 4 before scaling. If the hit does not kill, a type-5 effect is spawned, and the shot's slot
	 * is freed either way.
	 */
	public final void onContact(Actor a, short contact[])
	{
		switch(type)
		{
			case 2 :
				if(applyDamage(a, 25, false) == false)
				{
					spawnEffect(5);
				}
				setFlag(0x3, false);
			break;

			case 3 :
				if(applyDamage(a, 5, false) == false)
				{
					spawnEffect(5);
				}
				setFlag(0x3, false);
			break;

			case 40 :
				if(applyDamage(a, 4, false) == false)
				{
					spawnEffect(5);
				}
				setFlag(0x3, false);
			break;
		}
	}

	/**
	 * The parameter shadows the type field, so the spawned type is the argument; the effect goes
	 * into a slot from 0..23 through spawnInRange, at this actor's position.
	 */
	public final void spawnEffect(int type)
	{
		GameScreen.tempEventArgs[0] = type;
		GameScreen.tempEventArgs[1] = x;
		GameScreen.tempEventArgs[2] = y;
		GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 0, 0 + (0 + 23));
	}

	/**
	 * Uses the same snapping to eight directions as types 14 and 30, but into slots 87..98.
	 */
	public final void spawnShot(int angle)
	{
		GameScreen.tempEventArgs[0] = 20;
		GameScreen.tempEventArgs[1] = x;
		GameScreen.tempEventArgs[2] = y;
		GameScreen.tempEventArgs[3] = (quantizeAngle(angle, 8) * 120) >> 3;
		GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 87, 98);
	}

	// angle (0..119) from this actor towards the player
	public final int aimAngle()
	{
		// The offset to the player is made 12-bit fixed and divided by its length from fixedSqrt
		// before angleOf. A squared length of 0, with the actor on the player, is raised to 1 so
		// the division has a non-zero divisor.
		int fx = GameScreen.entities[26].x - x;
		fx <<= 12;
		int fy = GameScreen.entities[26].y - y;
		fy <<= 12;
		int basis = GameScreen.fixedMul(fx, fx) + GameScreen.fixedMul(fy, fy);
		if(basis == 0)
		{
			basis = 1;
		}
		basis = GameScreen.fixedSqrt(basis);
		GameScreen.steerVector[0] = GameScreen.fixedDiv(fx, basis);
		GameScreen.steerVector[1] = GameScreen.fixedDiv(fy, basis);
		int dst = GameScreen.angleOf(GameScreen.steerVector, 0);
		if(GameScreen.charge > 0)
		{
			// While charge runs, the aim is turned 30 steps, a quarter turn, off the player.
			dst = wrapAngle(dst, 0x1e);
		}
		return dst;
	}

	/**
	 * True when the whole box lies below the view, with its upper edge under the bottom row
	 * cameraPos[1] - (viewHeight << 1).
	 */
	public final boolean isOffscreenTop()
	{
		if(y + (height >> 1) < (GameScreen.cameraPos[1] - (GameCanvas.viewHeight << 1)))
		{
			return true;
		}
		return false;
	}

	/**
	 * True when the whole box lies above the top row, cameraPos[1].
	 */
	public final boolean isOffscreenBottom()
	{
		if(y - (height >> 1) > GameScreen.cameraPos[1])
		{
			return true;
		}
		return false;
	}

	/**
	 * True once the centre reaches or passes the top row, cameraPos[1]; the upward-moving player
	 * shots use it.
	 */
	public final boolean reachedFloor()
	{
		if(y >= GameScreen.cameraPos[1])
		{
			return true;
		}
		return false;
	}

	/**
	 * True when the whole box is left of x 0.
	 */
	public final boolean isOffscreenLeft()
	{
		if(x + (width >> 1) < 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * True when the whole box is right of the world width, viewWidth << 1.
	 */
	public final boolean isOffscreenRight()
	{
		if(x - (width >> 1) > (GameCanvas.viewWidth << 1))
		{
			return true;
		}
		return false;
	}

	public final boolean isOutOfBounds()
	{
		return isOffscreenTop() | isOffscreenBottom() | isOffscreenLeft() | isOffscreenRight();
	}

	/**
	 * Rounds an angle in 120 steps to one of step sectors: half a sector (7 for 8 sectors) is
	 * added, the sum is wrapped below 120, then scaled down. For 8 sectors, 115 becomes 122, then
	 * 2, then sector 0, so angles near 120 join sector 0.
	 */
	public final static int quantizeAngle(int angle, int step)
	{
		angle += (120 / step) >> 1;
		if(angle >= 120)
		{
			angle -= 120;
		}
		angle = angle * step / 120;
		return angle;
	}

	/**
	 * Wraps once, so the result stays in 0..119 as long as current is already in range and steps
	 * lies in -120..119; 100 + 30 = 130 gives 10.
	 */
	public static final int wrapAngle(int current, int steps)
	{
		int tmp = current + steps;
		if(tmp >= 120)
		{
			tmp -= 120;
		}
		else if(tmp < 0)
		{
			tmp += 120;
		}
		return tmp;
	}

	/**
	 * Deals 9999 non-silent damage to every in-use actor in slots 28..186. Unlike the bomb in
	 * tick, kills here add score, count toward killCount and can drop pickups.
	 */
	public final void clearEffects()
	{
		for(int index = 28; index < 187; index++)
		{
			if(GameScreen.entities[index].hasFlag(0x1) != false)
			{
				applyDamage(GameScreen.entities[index], 9999, false);
			}
		}
	}

	/**
	 * On one frame in four, spawns two type-4 effects at random points inside the box; drawByType
	 * calls it for the docking actor.
	 */
	public final void spawnSparks()
	{
		if((GameScreen.frameCounter & 3) == 3)
		{
			for(int sparkIndex = 0; sparkIndex < 2; sparkIndex++)
			{
				GameScreen.tempEventArgs[0] = 4;
				GameScreen.tempEventArgs[1] = (x - (width >> 1)) + (GameScreen.nextRandom(16) % width);
				GameScreen.tempEventArgs[2] = (y + (height >> 1)) - (GameScreen.nextRandom(16) % height);
				GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 0, 0 + (0 + 23));
			}
		}
	}

	/**
	 * Places each boss type and fills either the shared pool GameScreen.bossHealth or its own
	 * timers[0] from bossMaxHealth[level]. Returns index unchanged.
	 */
	public final int initBoss(int data[], int index)
	{
		switch(data[index])
		{
			// Type 33 starts centred, 24 above the top row, and updateBoss moves it down into
			// view; counters[1] = 2 is its sideways step.
			case 33 :
				x = (short)((GameCanvas.viewWidth << 1) >> 1);
				y = (short)(GameScreen.cameraPos[1] + 24);
				width = 96;
				height = 48;
				counters[1] = 2;
				counters[2] = 1;
				GameScreen.bossHealth = GameScreen.bossMaxHealth[GameScreen.level];
				setState(0);
			break;

			case 36 :
				// Three type-39 parts each get bossMaxHealth / 3, so the pool is rounded to their
				// sum; 100 gives 33 each and 99 in total.
				GameScreen.bossHealth = (GameScreen.bossMaxHealth[GameScreen.level] / 3) * 3;
				// Three type-39 parts get target points (60, top - 80), (120, top - 64) and (180,
				// top - 80), passed in their x and y places; initBoss for 39 stores these in
				// timers[1] and timers[2]. fixedPos[0] then times the spawner drops.
				GameScreen.tempEventArgs[0] = 39;
				GameScreen.tempEventArgs[1] = 60;
				GameScreen.tempEventArgs[2] = (short)(GameScreen.cameraPos[1] - 64 - 16);
				GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 172, 174);
				GameScreen.tempEventArgs[1] = 120;
				GameScreen.tempEventArgs[2] = (short)(GameScreen.cameraPos[1] - 64);
				GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 172, 174);
				GameScreen.tempEventArgs[1] = 180;
				GameScreen.tempEventArgs[2] = (short)(GameScreen.cameraPos[1] - 64 - 16);
				GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 172, 174);
				fixedPos[0] = 0;
				setState(0);
			break;

			// Type 37 is set up like 33, 16 above the top row, with 1-unit steps.
			case 37 :
				x = (short)((GameCanvas.viewWidth << 1) >> 1);
				y = (short)(GameScreen.cameraPos[1] + 16);
				width = 32;
				height = 32;
				counters[1] = 1;
				counters[2] = 1;
				counters[3] = 0;
				GameScreen.bossHealth = GameScreen.bossMaxHealth[GameScreen.level];
				setState(0);
			break;

			// Type 35 places nothing itself; it drives slots 170 and 171, putting 170 in state 1
			// and 171 in state 4 with 0x2 set.
			case 35 :
				GameScreen.bossHealth = GameScreen.bossMaxHealth[GameScreen.level];
				GameScreen.entities[170].setState(1);
				GameScreen.entities[171].setState(4);
				GameScreen.entities[171].setFlag(0x2, true);
				setState(0);
			break;

			// Type 38 keeps its own pool in timers[0], half of bossMaxHealth.
			case 38 :
				x = (short)data[index + 1];
				y = (short)data[index + 2];
				width = 48;
				height = 48;
				timers[0] = (short)(GameScreen.bossMaxHealth[GameScreen.level] >> 1);
				setState(0);
			break;

			// Type 39 starts at x 120, 32 above the top row, and glides toward timers[1] and
			// timers[2]; each part holds a third of bossMaxHealth.
			case 39 :
				timers[1] = (short)data[index + 1];
				timers[2] = (short)data[index + 2];
				x = (short)(120);
				y = (short)(GameScreen.cameraPos[1] + 32);
				width = 32;
				height = 32;
				timers[0] = (short)(GameScreen.bossMaxHealth[GameScreen.level] / 3);
				setState(0);
			break;

			// Type 34 starts 72 units beyond the right edge and 70 below the top row, and its
			// state 0 slides it in.
			case 34 :
				x = (short)((GameCanvas.viewWidth << 1) + (72));
				y = (short)((GameScreen.cameraPos[1] - 72) + 2);
				width = 72;
				height = 32;
				counters[1] = 1;
				counters[2] = 0;
				GameScreen.bossHealth = GameScreen.bossMaxHealth[GameScreen.level];
				setState(0);
			break;
		}
		return index;
	}

	/**
	 * Each boss type runs a timed attack cycle. Types using the shared pool check it at the top of
	 * each update and switch to a smoke state, which leads on to results.
	 */
	public final void updateBoss(int delta)
	{
		switch(type)
		{
			case 33 :
				// Once the pool is empty and the boss is not already dying, 0x2 goes off and the
				// beam in slot 138 is freed. State 6 then smokes until spawnSmoke moves it to 7,
				// which shows results.
				if(GameScreen.bossHealth <= 0)
				{
					if(state != 6)
					{
						if(state != 7)
						{
							setFlag(2, false);
							GameScreen.entities[138].setFlag(1, false);
							setState(6);
						}
					}
				}

				switch(state)
				{
					// Moves down 1 per update until 60 below the top row, then sets 0x2 and starts
					// attacking.
					case 0 :
						y--;
						if(y <= GameScreen.cameraPos[1] - 60)
						{
							setFlag(2, true);
							setState(1);
						}
					break;

					case 1 :
						// fire only on the first frame of the state
						if(stateTime <= (delta << 1) - 1)
						{
							// Two aimed type-18 shots, a quarter of the width either side of the
							// centre; state 3 follows after 5000.
							GameScreen.tempEventArgs[0] = 18;
							GameScreen.tempEventArgs[1] = x - (width >> 2);
							GameScreen.tempEventArgs[2] = y;
							GameScreen.tempEventArgs[3] = aimAngle();
							GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 57, 86);
							GameScreen.tempEventArgs[1] = x + (width >> 2);
							GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 57, 86);
						}
						else if(stateTime > 5000)
						{
							setState(3);
						}
					break;

					// State 3 fires during the second half of each 400-unit cycle: a type-19 pair
					// whose headings open out from 90 by angle = stateTime * 4 / 200, so stateTime
					// 300 gives 6 and headings 96 and 84. While charge runs they are turned by 30
					// and by 90, which is -30. The 2000 limit is checked only in the first half of
					// a cycle, and then state 5 follows.
					case 3 :
						if(stateTime % 400 > 200)
						{
							int angle = (stateTime << 2) / 200;
							GameScreen.tempEventArgs[0] = 19;
							GameScreen.tempEventArgs[1] = x - (width >> 2);
							GameScreen.tempEventArgs[2] = y;
							GameScreen.tempEventArgs[3] = wrapAngle(0, 90 + angle);
							if(GameScreen.charge > 0)
							{
								GameScreen.tempEventArgs[3] = wrapAngle(GameScreen.tempEventArgs[3], 30);
							}
							GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 57, 86);
							GameScreen.tempEventArgs[1] = x + (width >> 2);
							GameScreen.tempEventArgs[2] = y;
							GameScreen.tempEventArgs[3] = wrapAngle(0, 90 - angle);
							if(GameScreen.charge > 0)
							{
								GameScreen.tempEventArgs[3] = wrapAngle(GameScreen.tempEventArgs[3], 90);
							}
							GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 57, 86);
						}
						else if(stateTime > 2000)
						{
							setState(5);
						}
					break;

					// State 5 waits 4000 units, fires the beam (type 21) from slot 138 and returns
					// to state 1.
					case 5 :
						if(stateTime > 4000)
						{
							GameScreen.tempEventArgs[0] = 21;
							GameScreen.tempEventArgs[1] = x;
							GameScreen.tempEventArgs[2] = y;
							GameScreen.entities[138].parseEntry(GameScreen.tempEventArgs, 0, -1);
							setState(1);
						}
					break;

					case 6 :
						spawnSmoke(7);
					break;

					case 7 :
						GameScreen.showResults();
					break;
				}
				// While alive, the boss patrols sideways by counters[1] and reverses past 180 or
				// below 60. Slot 138 is kept centred on x with its upper edge at the boss's centre
				// y.
				if(GameScreen.bossHealth > 0)
				{
					x += counters[1];
					if(x > 180 || x < 60)
					{
						counters[1] = (byte)-counters[1];
					}
				}
				GameScreen.entities[138].x = x;
				GameScreen.entities[138].y = (short)(y - (GameScreen.entities[138].height >> 1));

			break;

			// Type 34: on an empty pool it clears 0x2, wipes slots 28..186 through clearEffects
			// and smokes in state 4, then shows results in 5.
			case 34 :
				if(GameScreen.bossHealth <= 0)
				{
					if(state != 4)
					{
						if(state != 5)
						{
							setFlag(2, false);
							clearEffects();
							setState(4);
						}
					}
				}

				switch(state)
				{
					// Slides in 2 per update until x 120, then starts the cycle 1 to 2 to 3 and
					// back to 1, at 4000 units each.
					case 0 :
						x -= 2;
						if(x <= 120)
						{
							x = 120;
							counters[1] = 1;
							counters[2] = 0;
							setFlag(2, true);
							setState(1);
						}			
					break;

					// Fans of three aimed shots from two guns: type 18 with spread 7 in state 1,
					// and type 19 with spread 15 in state 2.
					case 1 :
						if(stateTime <= (delta << 1) - 1)
						{
							int angle = aimAngle();
							spawnBurst(18, angle, 3, 7, x - (width >> 2), y - (height >> 2));
							spawnBurst(18, angle, 3, 7, x + (width >> 2), y - (height >> 2));
						}
						else if(stateTime > 4000)
						{
							setState(2);
						}
					break;

					case 2 :
						if(stateTime <= (delta << 1) - 1)
						{
							int angle = aimAngle();
							spawnBurst(19, angle, 3, 15, x - (width >> 2), y - (height >> 2));
							spawnBurst(19, angle, 3, 15, x + (width >> 2), y - (height >> 2));
						}
						else if(stateTime > 4000)
						{
							setState(3);
						}
					break;

					// State 3 launches a type-30 enemy an eighth of the world width in from the
					// left or right edge, chosen by a random bit, into slots 114..118.
					case 3 :
						if(stateTime <= (delta << 1) - 1)
						{
							GameScreen.scratchBuffer[0] = 30;
							if((GameScreen.nextRandom(32) >> 4) % 2 == 0)
							{
								GameScreen.scratchBuffer[1] = (short)((GameCanvas.viewWidth - (GameCanvas.viewWidth >> 3)) << 1);
							}
							else
							{
								GameScreen.scratchBuffer[1] = (short)((GameCanvas.viewWidth << 1) >> 3);
							}
							GameScreen.scratchBuffer[2] = (short)(GameScreen.cameraPos[1] + 32);
							GameScreen.spawnInRange(GameScreen.scratchBuffer, 0, -1, 138 - 24, 138 - 24 + (1 * 4));
						}
						else if(stateTime > 4000)
						{
							setState(1);
						}
					break;

					case 4 :
						spawnSmoke(5);
					break;

					case 5 :
						GameScreen.showResults();
					break;
				}
				// After entering, the boss bounces within the middle half horizontally and between
				// 16 and 64 below the top row vertically, 1 unit per update on each axis.
				if(state != 0)
				{
					if(GameScreen.bossHealth > 0)
					{
						x += counters[1];
						y += counters[2];
						if(x < ((GameCanvas.viewWidth << 1) >> 2))
						{
							counters[1] = 1;
						}
						else if(x > (((GameCanvas.viewWidth << 1) * 3) >> 2))
						{
							counters[1] = -1;
						}
						if(y > (short)(GameScreen.cameraPos[1] - (2 * 8)))
						{
							counters[2] = -1;
						}
						else if(y < (short)(GameScreen.cameraPos[1] - (32 * 2)))
						{
							counters[2] = 1;
						}
					}
				}
			break;

			// Type 35's pool is the sum of timers[0] in slots 170 and 171, recomputed on each
			// update in state 0. At 0 it clears the field, waits 6000 and shows results.
			case 35 :
				switch(state)
				{
					case 0 :
						GameScreen.bossHealth = GameScreen.entities[170].timers[0] + GameScreen.entities[171].timers[0];
						if(GameScreen.bossHealth <= 0)
						{
							setState(1);
							clearEffects();
						}
					break;

					case 1 :
						if(stateTime > 6000)
						{
							setState(2);
						}
					break;

					case 2 :
						GameScreen.showResults();
					break;
				}
			break;

			// Type 36: while alive its pool is the sum of the three parts' timers[0]. fixedPos[0]
			// accumulates delta, and after more than 15000 units a type 41 or 42 spawner, picked
			// at random, is dropped at its position into 175..186.
			case 36 :
				if(GameScreen.bossHealth > 0)
				{
					GameScreen.bossHealth = GameScreen.entities[172].timers[0] + GameScreen.entities[173].timers[0] + GameScreen.entities[174].timers[0];
					if(GameScreen.bossHealth <= 0)
					{
						setState(6);
						clearEffects();
					}
					if(fixedPos[0] > 15000)
					{
						fixedPos[0] = 0;
						int value = 0;
						if((GameScreen.nextRandom(16) % 2) == 0)
						{
							value = 42;
						}
						else
						{
							value = 41;
						}
						GameScreen.scratchBuffer[0] = value;
						GameScreen.scratchBuffer[1] = x;
						GameScreen.scratchBuffer[2] = y;
						GameScreen.spawnInRange(GameScreen.scratchBuffer, 0, -1, 175, 186);
					}
					else
					{
						fixedPos[0] += delta;
					}
				}
				// States 0 and 1 alternate after 10000 and 6000 units. Entering 1 sends slot 174
				// toward x 60 and 172 toward 180; going back reverses them and sets both target ys
				// to 32 below the top row.
				switch(state)
				{
					case 0 :
						if(stateTime > 10000)
						{
							GameScreen.entities[174].timers[1] = 60;
							GameScreen.entities[172].timers[1] = 180;
							setState(1);
						}
					break;

					case 1 :
						if(stateTime > 6000)
						{
							GameScreen.entities[174].timers[1] = 180;
							GameScreen.entities[174].timers[2] = (short)(GameScreen.cameraPos[1] - 32);
							GameScreen.entities[172].timers[1] = 60;
							GameScreen.entities[172].timers[2] = (short)(GameScreen.cameraPos[1] - 32);
							setState(0);
						}
					break;

					// State 6, set when the pool empties, waits 6000, then state 7 shows results.
					case 6 :
						if(stateTime > 6000)
						{
							setState(7);
						}
					break;

					case 7 :
						GameScreen.showResults();
					break;
				}
			break;

			// Type 37 dies like 33 and also runs clearEffects; the aim angle is taken on every
			// update.
			case 37 :
				if(GameScreen.bossHealth <= 0)
				{
					if(state != 4)
					{
						if(state != 5)
						{
							setFlag(2, false);
							GameScreen.entities[138].setFlag(1, false);
							clearEffects();
							setState(4);
						}
					}
				}
				int angle = aimAngle();
				switch(state)
				{
					case 0 :
						y--;
						if(y <= GameScreen.cameraPos[1] - 60)
						{
							setFlag(2, true);
							setState(1);
						}
					break;

					case 1 :
						if(stateTime > 6000)
						{
							setState(3);
						}
						else
						{
							// counters[3] counts updates: it is reloaded to 30 and fires at 0, so
							// a fan goes out every 31 updates.
							if(counters[3] <= 0)
							{
								counters[3] = 0x1e;
								spawnBurst(19, angle, 3, 7, x, y - (height >> 1));
							}
							else
							{
								counters[3]--;
							}
							// Moves 2 sideways and 1 vertically per update, within the same box as
							// type 34.
							x += (counters[1] << 1);
							y += counters[2];
							if(x < ((GameCanvas.viewWidth << 1) >> 2))
							{
								counters[1] = 1;
							}
							else if(x > (((GameCanvas.viewWidth << 1) * 3) >> 2))
							{
								counters[1] = -1;
							}
							if(y > (short)(GameScreen.cameraPos[1] - (2 * 8)))
							{
								counters[2] = -1;
							}
							else if(y < (short)(GameScreen.cameraPos[1] - (32 * 2)))
							{
								counters[2] = 1;
							}
						}
					break;

					case 3 :
						if(counters[3] <= 0)
						{
							counters[3] = 0x1e;
							// A fan of 2 on difficulty 0, otherwise 3.
							spawnBurst(18, angle, (GameScreen.difficulty == 0 ? 2 : 3), 7, x, y - (height >> 1));
						}
						else
						{
							counters[3]--;
						}
						if(stateTime == 100)
						{
							GameScreen.tempEventArgs[0] = 21;
							GameScreen.tempEventArgs[1] = x;
							GameScreen.tempEventArgs[2] = y;
							GameScreen.entities[138].parseEntry(GameScreen.tempEventArgs, 0, -1);
						}
						else if(stateTime > 3000)
						{
							setState(1);
						}
					break;

					case 4 :
						spawnSmoke(5);
					break;

					case 5 :
						GameScreen.showResults();
					break;
				}
				GameScreen.entities[138].x = x;
				GameScreen.entities[138].y = (short)(y - (GameScreen.entities[138].height >> 1));
			break;

			// Type 38 has its own pool. When it empties, 0x2 is cleared, the first slot in
			// 138..141 on its side of x 120 is freed, and it smokes in state 5. The 4000 check
			// below moves it to state 6, where it is no longer drawn, before spawnSmoke's own 6000
			// limit comes.
			case 38 :
				if(timers[0] <= 0)
				{
					if(state != 5)
					{
						if(state != 6)
						{
							setFlag(2, false);
							// switch off the beam on this half of the screen
							for(int slot = 138; slot <= 141; slot++)
							{
								if(GameScreen.entities[slot].x < 120 && x < 120)
								{
									GameScreen.entities[slot].setFlag(1, false);
									break;
								}
								if(GameScreen.entities[slot].x > 120 && x > 120)
								{
									GameScreen.entities[slot].setFlag(1, false);
									break;
								}
							}
							setState(5);
						}						
					}
				}
				switch(state)
				{
					// State 1 is set from outside, as type 35 does for slot 170; it sets 0x2 and
					// moves straight on to 2.
					case 1 :
						setFlag(2, true);
						setState(2);
					break;

					// Cycle 2 to 3 to 4 and back to 2: a fan of five type-19 shots with spread 7
					// (6000), six type-18 shots with spread 15 (3000), then a beam into 138..141
					// (6000).
					case 2 :
						if(stateTime <= (delta << 1) - 1)
						{
							angle = aimAngle();
							spawnBurst(19, angle, 5, 7, x, y - (height >> 2));
						}
						else if(stateTime > 6000)
						{
							setState(3);
						}
					break;

					case 3 :
						if(stateTime <= (delta << 1) - 1)
						{
							angle = aimAngle();
							spawnBurst(18, angle, 6, 15, x, y - (height >> 2));
						}
						else if(stateTime > 3000)
						{
							setState(4);
						}
					break;

					case 4 :
						if(stateTime <= (delta << 1) - 1)
						{
							GameScreen.tempEventArgs[0] = 21;
							GameScreen.tempEventArgs[1] = x;
							GameScreen.tempEventArgs[2] = y;
							GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 138, 138 + (1 * 3));
						}
						else if(stateTime > 6000)
						{
							setState(2);
						}
					break;

					case 5 :
						spawnSmoke(6);
						if(stateTime > 4000)
						{
							setState(6);
						}
					break;
				}
			break;

			// Type 39: when its own pool empties, it smokes in state 4 for 4000 units, then state
			// 5 frees its slot.
			case 39 :
				if(timers[0] <= 0)
				{
					if(state != 4)
					{
						if(state != 5)
						{
							setFlag(2, false);
							setState(4);
						}						
					}
				}

				angle = aimAngle();
				switch(state)
				{
					// Waits until it stands exactly on its target, then sets 0x2 and cycles 1, 2,
					// 3 every 3000 units: two type-19 shots, then three type-18 shots, then a
					// pause.
					case 0 :
						if(x == timers[1] && y == timers[2])
						{
							setFlag(2, true);
							setState(1);
						}
					break;

					case 1 :
						if(stateTime <= (delta << 1) - 1)
						{
							spawnBurst(19, angle, 2, 7, x, y - (height >> 1));
						}
						else if(stateTime > 3000)
						{
							setState(2);
						}
					break;

					case 2 :
						if(stateTime <= (delta << 1) - 1)
						{
							spawnBurst(18, angle, 3, 7, x, y - (height >> 1));
						}
						else if(stateTime > 3000)
						{
							setState(3);
						}
					break;

					case 3 :
						if(stateTime <= (delta << 1) - 1)
						{
						}
						else if(stateTime > 3000)
						{
							setState(1);
						}
					break;

					case 4 :
						spawnSmoke(5);
						if(stateTime > 4000)
						{
							setState(5);
							setFlag(1, false);
						}
					break;
				}
				// Steps 1 unit per axis toward the target while the shared pool is above 0;
				// whole-number positions and targets let it land exactly on the target, which
				// state 0 waits for.
				if(GameScreen.bossHealth > 0)
				{
					if(x < timers[1])
					{
						x++;
					}
					if(x > timers[1])
					{
						x--;
					}
					if(y < timers[2])
					{
						y++;
					}
					if(y > timers[2])
					{
						y--;
					}
				}
			break;
		}
	}

	/**
	 * Type 33 stacks images[12] above images[13], both horizontally centred. Types 35 and 36 draw
	 * nothing, 38 is hidden in state 6, and 39 is hidden in states 4 and 5.
	 */
	public final void drawBossSprite(Graphics g)
	{
		int screenX = x - GameScreen.cameraPos[0];
		int screenY = GameScreen.cameraPos[1] - y;
		int px = screenX >> 1;
		int py = screenY >> 1;
		switch(type)
		{
			case 33 :
				int drawX = px - (GameScreen.images[12].getWidth() >> 1);
				int drawY = py - ((GameScreen.images[12].getHeight() + GameScreen.images[13].getHeight()) >> 1);
				g.drawImage(GameScreen.images[12], drawX, drawY, 0);
				drawX = px - (GameScreen.images[13].getWidth() >> 1);
				drawY += GameScreen.images[12].getHeight();
				g.drawImage(GameScreen.images[13], drawX, drawY, 0);
			break;

			case 34 :
				g.drawImage(GameScreen.images[19], px, py, 3);
			break;

			case 36 :
			break;

			case 35 :
			break;

			case 37 :
				g.drawImage(GameScreen.images[22], px, py, 3);
			break;

			case 38 :
				if(state != 6)
				{
					g.drawImage(GameScreen.images[20], px, py, 3);
				}
			break;

			case 39 :
				if(state != 4)
				{
					if(state != 5)
					{
						g.drawImage(GameScreen.images[21], px, py, 3);
					}
				}
			break;
		}
	}

	// emits smoke until 6 seconds in the current state have passed, then moves on
	public final void spawnSmoke(int nextState)
	{
		// The smoke branch matches spawnSparks: on one frame in four, two type-4 effects at random
		// points inside the box.
		if(stateTime > 6000)
		{
			setState(nextState);
		}
		else
		{
			if((GameScreen.frameCounter & 3) == 3)
			{
				for(int sparkIndex = 0; sparkIndex < 2; sparkIndex++)
				{
					GameScreen.tempEventArgs[0] = 4;
					GameScreen.tempEventArgs[1] = (x - (width >> 1)) + (GameScreen.nextRandom(16) % width);
					GameScreen.tempEventArgs[2] = (y + (height >> 1)) - (GameScreen.nextRandom(16) % height);
					GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 0, 0 + (0 + 23));
				}
			}
		}
	}

	// fires a fan of shots centred on the given angle
	public final void spawnBurst(int shotType, int angle, int count, int spread, int x, int y)
	{
		GameScreen.tempEventArgs[0] = shotType;
		GameScreen.tempEventArgs[1] = x;
		GameScreen.tempEventArgs[2] = y;
		// The x and y parameters shadow the fields. The fan starts at angle minus half of spread *
		// count: angle 30, count 3 and spread 7 give 30 - 10 = 20, with shots at 20, 27 and 34.
		// The while loop lifts a negative start back into 0..119.
		int shotAngle = angle - (((spread * count) >> 1));
		while(shotAngle < 0)
		{
			shotAngle += 120;
		}
		for(int index = 0; index < count; index++)
		{
			GameScreen.tempEventArgs[3] = shotAngle;
			GameScreen.spawnInRange(GameScreen.tempEventArgs, 0, -1, 57, 86);
			shotAngle = wrapAngle(shotAngle, spread);
		}
	}
}
