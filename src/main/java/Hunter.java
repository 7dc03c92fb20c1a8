/*
 * Runs the basketball each tick as a state machine keyed by bit flags in action: 1 held, 2 pass, 4
 * shot, 8 loose, 32 in the hoop, 64 flying on, 4096 dropping from the hoop, 8192 off the rim and
 * 16384 launched upward. launchPass, launchShot, finishDunk, bounceBack and knockOutOfBounds set
 * the flags, target, speed and gravity. update then moves the ball with stepFlight and
 * applyPhysics until a timer or arrival picks the next state. Static fields carry effect frames
 * and scoring context (shotType, lastHolder, assistTimer) between update and render. render and
 * renderShadow call followHolder first, so a held or hoop-attached ball is pinned before it is
 * drawn or recorded for replay.
 */
import javax.microedition.lcdui.Graphics;

public final class Hunter extends Actor
{
	/**
	 * Index into GameCore.actors of the pass target, or -1. While set, update re-aims a pass at a
	 * point 22 units in front of this actor each tick, except in flight modes 2 and 5.
	 */
	public int receiverIndex;
	/**
	 * Index of the actor holding, or last passing or shooting, the ball. Basket and rim handling
	 * read GameCore.actors[holderIndex], so it must be valid until those branches clear it to -1.
	 */
	public int holderIndex;
	/**
	 * resetMotion zeroes it. If subtracting it would take velocity below 0, stepFlight stops all
	 * motion and grounds the ball.
	 */
	public int stepDelta; // Per-tick velocity decrement. Applied in stepFlight().
	/**
	 * Subtracted from jumpVelocity each airborne tick. At 0, applyPhysics freezes the height.
	 * Shots use 1000, lobs and drops 600, long passes 400, and flat passes 1, which is just enough
	 * to enable vertical motion.
	 */
	public int gravity;
	/**
	 * Pass flight style: 1 bounces off the floor, 2 is a lob, 3 a flat pass from holder actions
	 * 27/28, 4 a long pass, 5 flies straight on until it lands or leaves the court in y; 0 after a
	 * missed shot.
	 */
	public int flightMode;
	/**
	 * When set, a made basket starts the effect3 animation at the hoop.
	 */
	public static boolean barFull;
	/**
	 * Set by pass, shot, dunk and knock-out launches. The assist stat (4) is credited to it.
	 */
	public static int lastHolder;
	/**
	 * Loose-ball chase control: -2 waits for the descent, 0 fires now, positive values count down,
	 * and -3 matches no case, so no chase command fires while loose. It is reset to 0 whenever the
	 * ball is not loose.
	 */
	public static int chaseDelay;
	/**
	 * Point value of the current shot (2 or 3 as read here). Dunks set 2, and a made field goal
	 * adds it to stat 0.
	 */
	public int shotPoints;
	public static boolean wasTrailing;
	/**
	 * Counts down while held; a basket credits an assist only while it is positive.
	 */
	public static int assistTimer;
	/**
	 * Frame of sprite 3 group 7, or -1 when idle. effect3X/Y hold the hoop point, with height
	 * already subtracted from Y.
	 */
	public static int effect3Frame;
	public static int effect3X;
	public static int effect3Y;
	/**
	 * One-shot effect from sprite 22: anim 13 for steals, 10 for dunks. The frame is -1 when idle.
	 */
	public static int effect22Frame;
	public static int effect22Anim;
	public static int effect22X;
	public static int effect22Y;
	/**
	 * Trail animation frame, or -1 when idle. updateTrail starts it, and render advances it
	 * through group 4.
	 */
	public static int effect4Frame;
	public static int trailX; // Trail end 1 world X.
	public static int trailY;
	public static int trailZ;
	/**
	 * Second trail point, half a step behind the ball; the first is a quarter step behind.
	 */
	public static int trail2X;
	public static int trail2Y;
	public static int trail2Z;
	/**
	 * -1 while held, 0 to 6 made shots, 7 dunk, 8 air ball, 9 and 10 rim hits. animateHoop and the
	 * basket handling branch on it.
	 */
	static int shotType;

	// =========================================================================
	// Game Logic
	// =========================================================================

	public final void update()
	{
		// Replay ignores physics and restores the stored state for GameCore.replayFrame.
		if(GameCore.replaying)
		{
			// Each replay record is 6 shorts: frame|direction, frameSub, x, y, z, action
			int recOff = GameCore.replayFrame * 6;
			// A first short of -1 marks a tick where the body was hidden (flags 8225 in
			// recordFrame). Frame and direction keep their previous values then.
			if(GameCore.ballReplay[recOff + 0] != -1)
			{
				// The low byte holds the frame and the high byte the direction, matching the
				// packing in recordFrame.
				frame = GameCore.ballReplay[recOff + 0] & 0xFF;
				frameSub = GameCore.ballReplay[recOff + 1] & 0xFF;
				direction = GameCore.ballReplay[recOff + 0] >> 8;
			}
			// Positions were stored in whole units, so the fraction is lost: a stored x of 360
			// restores as 92160.
			x = GameCore.ballReplay[recOff + 2] << 8;
			y = GameCore.ballReplay[recOff + 3] << 8;
			z = GameCore.ballReplay[recOff + 4] << 8;
			action = GameCore.ballReplay[recOff + 5];
		}
		else if(!frozen)
		{
			// Because of this reset, the -2/-3 chase settings last only while flag 8 stays set.
			if(!isLoose()) chaseDelay = 0;
			// 37 is 1|4|32, so the assist timer survives only while held, shooting or in the hoop;
			// every other state sets it to -1.
			if(!testFlag(37)) assistTimer = -1;

			// === Ball in a player's hand (flag 1) ===
			if(isInHand())
			{
				// With shotType -1, animateHoop takes its fallback and returns the hoop to
				// animation 0 each held tick. Both trail and hoop effects are cancelled.
				shotType = -1;
				animateHoop();
				effect4Frame = -1;
				effect3Frame = -1;

				// While the holder's action is 4 or 25, the timer holds and update returns early.
				if(GameCore.actors[holderIndex].action != 4 && GameCore.actors[holderIndex].action != 25) assistTimer--;
				else return;
            }
            // === Pass in flight (flag 2) ===
            else if(isInPass())
			{
				// updateTrail uses the height change over this tick to place the trail points.
				int prevZ = z;

				if(receiverIndex != -1 && flightMode != 2 && flightMode != 5)
				{
					targetX = GameCore.actors[receiverIndex].x + ((GameCore.actors[receiverIndex].direction & 1) != 0 ? -22 << 8 : 22 << 8);
					targetY = GameCore.actors[receiverIndex].y;
				}

				// A lob (mode 2) aimed at the rim (Creature.lobToReceiver clear) turns loose
				// (state 8) when its flight ends, pushed 20 units toward the centre.
				if(stepFlight(false) && flightMode == 2 && !Creature.lobToReceiver)
				{
					// setState ORs flags, so setState(0) first clears every flag and the ball ends
					// up loose only.
					setState(0);
					setState(8);
					receiverIndex = -1;
					holderIndex = -1;
					// 92160 is 360 units, the dividing x between the two hoops. The loose ball is
					// sent 20 units back toward that midline at 2 units per tick.
					targetX = x + (x > 92160 ? -20 : 20) * 256;
					targetY = y;
					velocity = 2 * 256;
					jumpVelocity = 0;
					chaseDelay = -2;
				}

				// Bounce pass: gravity is 1, so on reaching the floor the speed is quartered and
				// the downward speed becomes a quarter upward. Back in the air, both are restored,
				// speed to 21 units and jumpVelocity times four.
				if(flightMode == 1)
				{
					if(z == 0)
					{
						velocity >>= 2;
						jumpVelocity = -jumpVelocity >> 2;
					}
					else if(velocity != 21 * 256)
					{
						velocity = 21 * 256;
						jumpVelocity <<= 2;
					}
				}
				else if(flightMode == 5)
				{
					// Moving the target two steps ahead each tick means moveToward never arrives,
					// so the ball keeps its heading.
					targetX = x + (dx << 1);
					targetY = y + (dy << 1);

					// 88064 is 344 units. The flight ends when the ball touches down or its y
					// leaves 0 to 344, and it switches to the flying-on state (64).
					if(!isAirborne() || y > 88064 || y < 0)
					{
						setState(0);
						setState(64);

						SoundPlayer.play(14);
						// Once time has run out, neither the clock stop nor command 6 is queued.
						if(GameCore.timeLeftMillis > 0L)
						{
							GameCore.clockRunning = false;
							queueCommand(6, 20);
						}
					}
				}

				updateTrail(prevZ);
				return;
            }
            // === Shot in flight (flag 4) ===
            else if(isInShot())
			{
				int prevZ = z;

				// The return is ignored; the shot ends by actionTimer, which setJumpArc set to the
				// flight's tick count.
				stepFlight(true);
				// The timer counts down the flight. At its end the branch picks the follow-up by
				// shotType: up to 6 goes into the hoop (32), 9 and above hits the rim (8192), and 8
				// misses everything and flies on (64). A dunk (7) never gets here: finishDunk puts
				// the ball in the hoop itself.
				if(--actionTimer <= 0)
				{
					if(shotType <= 6)
					{
						setState(0);
						setState(32);
						animateHoop();
						// A made shot stops and resets the 24-tick shot clock before the hoop
						// animation resolves it.
						GameCore.shotClockRunning = false;
						GameCore.shotClock = 24;
						if(assistTimer > 0) GameCore.addStat(lastHolder, 4, 1);
					}
					else if(shotType >= 9)
					{
						setState(0);
						setState(8192);
						animateHoop();

						// A rim miss during free-throw step 0 ends the free-throw sequence.
						if(Creature.freeThrowStep == 0) Creature.freeThrowStep = -1;

						GameCore.shotClock = 24;
					}
					else
					{
						if(GameCore.actors[holderIndex].isPlayerSide) GameCore.showBanner(4);
						// Ten steps along the current heading sends an air ball well past the
						// hoop.
						targetX = x + 10 * dx;
						targetY = y + 10 * dy;

						setState(0);
						setState(64);
						flightMode = 0;
						// Modes 8 and 64 skip the whistle and restart commands.
						if(GameCore.gameMode != 8 && GameCore.gameMode != 64)
						{
							SoundPlayer.play(14);
							// On a field goal or the last free throw, play restarts with command 6
							// if time and shot clock remain. Otherwise command 10 continues the
							// free-throw sequence.
							if(Creature.freeThrowStep <= 0)
							{
								Creature.freeThrowStep = -1;
								if(GameCore.timeLeftMillis > 0L && GameCore.shotClock >= 1)
								{
									GameCore.clockRunning = false;
									queueCommand(6, 40);
								}
							}
							else
							{
								queueCommand(10, 40);
								GameCore.clockRunning = false;
							}
						}

						receiverIndex = -1;
						holderIndex = -1;
					}
					actionTimer = 0;

					// In mode 8 the clock keeps running, and every fifth round sets hoopBallCell
					// to 4, otherwise -1.
					if(GameCore.gameMode == 8)
					{
						GameCore.clockRunning = true;
						if(Creature.roundCounter % 5 == 0) Actor.hoopBallCell = 4;
						else Actor.hoopBallCell = -1;
					}
				}
				else if(shotPoints == 3)
				{
					// Only three-pointers draw a trail in flight. The early return skips nothing
					// else, since this is the last step of the branch.
					updateTrail(prevZ);

					return;
				}
            }
            // === Ball in the hoop (flag 32) ===
            else if(isInHoop())
			{
				// The hoop is the one on the ball's half of the court.
				int hoop = x > 92160 ? 1 : 0;

				if(GameCore.gameMode == 8 && Creature.roundCounter % 5 == 0) Actor.hoopBallCell = 4;

				// loopCount 1: the hoop's animation, started by animateHoop, has played once. All
				// of the resolution below happens once, on that tick.
				if(GameCore.hoops[hoop].loopCount == 1)
				{
					// Everything below runs once, when the hoop animation completes its first
					// loop; the ball then drops from the hoop under flag 4096.
					if(GameCore.gameMode != 8) GameCore.clockRunning = false;
					setState(0);
					setState(4096);
					playHitFx(holderIndex);
					gravity = 600;
					jumpVelocity = -4 * 256;
					GameCore.shakeTimer = 20;

					// GameCore.teamStats[0] and [19] are the two teams' points before this basket
					// is added: the scorer's team was behind, with more than 25 points.
					wasTrailing = GameCore.actors[holderIndex].isPlayerSide ? GameCore.teamStats[0] < GameCore.teamStats[19] && GameCore.teamStats[0] > 25 : GameCore.teamStats[19] < GameCore.teamStats[0] && GameCore.teamStats[19] > 25;
					// Dunk: bar +20 and stat 5. Debris is skipped in mode 16 unless roundScore is
					// exactly 10.
					if(shotType == 7)
					{
						GameCore.adjustBar(GameCore.actors[holderIndex].isPlayerSide, 20);
						GameCore.addStat(holderIndex, 5, 1);

						if(GameCore.gameMode != 16 || Creature.roundScore == 10) spawnDebris();
                    }
                    else
					{
						// A field goal (freeThrowStep -1) raises the bar 15 and counts stat 2; a
						// free throw raises it 5 and counts stat 13.
						GameCore.adjustBar(GameCore.actors[holderIndex].isPlayerSide, Creature.freeThrowStep == -1 ? 15 : 5);
						GameCore.addStat(holderIndex, Creature.freeThrowStep == -1 ? 2 : 13, 1);
						if(GameCore.actors[holderIndex].isPlayerSide && Creature.freeThrowStep == -1)
						{
							if(shotPoints == 3) GameCore.showBanner(10);
							else
							{
								// One of three banners is picked at random; every roll other than
								// 0 or 1 shows banner 13.
								int r = Actor.randomInt(0, 3);
								if(r == 0) GameCore.showBanner(0);
								else if(r == 1) GameCore.showBanner(14);
								else GameCore.showBanner(13);
							}
						}
					}
					// freeThrowStep -1 marks a field goal: its points go to stat 0, and a three
					// adds stat 3 and debris.
					if(Creature.freeThrowStep == -1)
					{
						GameCore.addStat(holderIndex, 0, shotPoints);

						if(shotPoints == 3)
						{
							GameCore.addStat(holderIndex, 3, 1);
							spawnDebris();
						}

						if(GameCore.gameMode == 8 && Actor.randomInt(0, 3) == 0) spawnDebris();

						// Modes 8 to 64 skip the normal restart. Only mode 32 queues command 6,
						// and not at tutorial step 10.
						if(GameCore.gameMode >= 8 && GameCore.gameMode <= 64)
						{
							if(GameCore.gameMode == 32 && GameCore.tutorialStep != 10) queueCommand(6, 40);
						}
						else
						{
							// Threes and dunks restart with command 11, other baskets with command
							// 6. With no time left, the period ends instead and the scorer's bar
							// gets 100.
							queueCommand(26, 1);
							if(shotPoints == 3 || shotType == 7) queueCommand(11, 40);
							else
							{
								if(GameCore.timeLeftMillis > 0L) queueCommand(6, 40);
								else GameCore.endPeriod();
							}
							if(GameCore.timeLeftMillis <= 0L) GameCore.adjustBar(GameCore.actors[holderIndex].isPlayerSide, 100);
						}
					}
					else if(Creature.freeThrowStep == 0)
					{
						// Step 0 is the last free throw: one point, the sequence ends and play
						// restarts.
						GameCore.addStat(holderIndex, 0, 1);
						Creature.freeThrowStep = -1;
						queueCommand(6, 40);
					}
					else
					{
						// Earlier free throws score one point and queue the next throw. In mode 64
						// they only spawn debris.
						if(GameCore.gameMode != 64)
						{
							GameCore.addStat(holderIndex, 0, 1);
							queueCommand(10, 40);
							GameCore.lastFreeThrowMade = true;
                        }
                        else if(GameCore.gameMode == 64) spawnDebris();
                    }
					// All five sparks burst in mode 16 above a round score of 7. Otherwise they
					// burst for a trailing side drawing level or ahead, a dunk, a three or mode
					// 64; any other basket gets two sparks.
					if(GameCore.gameMode == 16) spawnSparks(holderIndex, Creature.roundScore > 7);
					else spawnSparks(holderIndex, wasTrailing && (GameCore.actors[holderIndex].isPlayerSide ? GameCore.teamStats[0] >= GameCore.teamStats[19] : GameCore.teamStats[19] >= GameCore.teamStats[0]) || shotType == 7 || shotPoints == 3 || GameCore.gameMode == 64);

					// Both indices are cleared after their last use above. The code after this
					// point must not read GameCore.actors[holderIndex].
					receiverIndex = -1;
					holderIndex = -1;

					if(barFull)
					{
						effect3Frame = 0;
						effect3X = GameCore.hoops[hoop].x;
						effect3Y = GameCore.hoops[hoop].y - GameCore.hoops[hoop].z;
					}
				}
            }
            else if(testFlag(8192))
			{
				// Rim hit: after the hoop animation loops once, the ball pops loose 20 units
				// toward the midline.
				int hoop = x > 92160 ? 1 : 0;

				if(GameCore.gameMode == 8 && Creature.roundCounter % 5 == 0) Actor.hoopBallCell = 4;

				if(GameCore.hoops[hoop].loopCount == 1)
				{
					if(GameCore.actors[holderIndex].isPlayerSide) GameCore.showBanner(5);
					setState(0);
					setState(8);
					receiverIndex = -1;
					holderIndex = -1;

					targetX = x + (x > 92160 ? -20 : 20) * 256;
					targetY = y;
					velocity = 2 * 256;
					jumpVelocity = 0;

					// In modes 8, 16 and 64, -3 suppresses the chase. In mode 8 from contest level
					// 4, actor 0 is put into action 32, substate 104, and the prompt is reset.
					if(GameCore.gameMode == 8 || GameCore.gameMode == 16 || GameCore.gameMode == 64)
					{
						chaseDelay = -3;
						if(GameCore.gameMode == 8 && GameCore.contestLevel >= 4)
						{
							GameCore.actors[0].setAction(32);
							GameCore.actors[0].subState = 104;
							GameCore.resetPrompt();
						}
					}
					else if(Creature.freeThrowStep == -1) chaseDelay = -2;
					else
					{
						queueCommand(10, 40);
						chaseDelay = -3;
					}
				}
			}
			else if(testFlag(4160))
			{
				// 4160 is 64|4096: a ball dropping from the hoop or flying on bounces freely; only
				// a mode 5 flight leaves a trail.
				int prevZ = z;

				stepFlight(true);

				if(testFlag(64) && flightMode == 5) updateTrail(prevZ);

				actionTimer++;
				landed = false;
			}
			else if(isLoose())
			{
				// Loose: the ball bounces, and actionTimer counts ticks since it went loose.
				stepFlight(true);
				actionTimer++;
				// A chaseDelay of -2 waits for the descent (jumpVelocity <= 0) before the first
				// re-trigger. Cooldown 0 triggers at once, and positive values count down between
				// triggers, every 6 ticks.
				if(chaseDelay == -2 && jumpVelocity <= 0)
				{
					chaseDelay = 5;
					queueCommand(18, 1);
				}
				else if(chaseDelay == 0)
				{
					chaseDelay = 5;
					queueCommand(18, 1);
				}
				else if(chaseDelay > 0) chaseDelay--;

				// Find the player, among those who can take it, closest to the ball in height
				int nearestZ = z + 1;
				int nearestIdx = -1;
				// Only the first ten actors are considered.
				for(int j = 0; j <= 9; j++)
				{
					if(!GameCore.actors[j].canTakeLooseBall()) continue;

					int zDiff;
					if(GameCore.actors[j].z > z) zDiff = GameCore.actors[j].z - z;
					else zDiff = z - GameCore.actors[j].z;

					if(zDiff < nearestZ)
					{
						nearestZ = zDiff;
						nearestIdx = j;
					}
				}
				// At most one player takes the ball per tick. The strict comparison gives ties to
				// the lower index.
				if(nearestIdx >= 0) GameCore.actors[nearestIdx].takeLooseBall();

				landed = false;
			}
			else if(testFlag(16384))
			{
				// Post-increment: the launch fires on the tick the timer goes from 10 to 11.
				// stepFlight already ran once on the tick it reached 10, before the launch values
				// were set.
				if(actionTimer++ == 10)
				{
					jumpVelocity = 30 * 256;
					gravity = 900;
				}

				if(actionTimer >= 10) stepFlight(true);
			}
		}
	}

	// =========================================================================
	// Construction (Hunter)
	// =========================================================================

	public Hunter(int spriteIndex, int anim)
	{
		super(spriteIndex, anim);
		id = 12;
	}

	// =========================================================================
	// Rendering
	// =========================================================================

	public final void render(Graphics g, boolean advance)
	{
		// Pinning first keeps drawing, the shadow and the replay record on the holder's or hoop's
		// current point.
		followHolder();
		if(!GameCore.replaying)
		{
			// Overlay effects are skipped during replay, because only the ball's body is recorded.
			if(effect22Frame >= 0)
			{
				GameCore.sprites[22].paintGroupAt(g, effect22Anim, effect22Frame, toScreenX(effect22X), toScreenY(effect22Y), direction, 0, 0, 0, -1);
				if(advance) effect22Frame++;
				// Each effect plays its group once, then returns to -1.
				if(effect22Frame == GameCore.sprites[22].getGroupSize(effect22Anim)) effect22Frame = -1;
			}

			if(effect3Frame >= 0)
			{
				GameCore.sprites[3].paintGroupAt(g, 7, effect3Frame, toScreenX(effect3X), toScreenY(effect3Y), direction, 0, 0, 0, -1);
				if(advance) effect3Frame++;
				if(effect3Frame == GameCore.sprites[3].getGroupSize(7)) effect3Frame = -1;
			}
			if(effect4Frame >= 0)
			{
				// The two trail sprites (groups 4 and 5) sit at the quarter- and half-step points;
				// the animation's length comes from group 4.
				GameCore.sprites[spriteIndex].paintGroupAt(g, 4, effect4Frame, toScreenX(trailX), toScreenY(trailY - trailZ), direction, 0, 0, 0, -1);
				GameCore.sprites[spriteIndex].paintGroupAt(g, 5, effect4Frame, toScreenX(trail2X), toScreenY(trail2Y - trail2Z), direction, 0, 0, 0, -1);

				if(advance) effect4Frame++;
				if(effect4Frame == GameCore.sprites[spriteIndex].getGroupSize(4)) effect4Frame = -1;
			}
		}
		// Recording runs before the visibility test, so hidden ticks still store position and
		// action.
		recordFrame();
		// 8225 is 1|32|8192: the ball's own sprite is not painted while held, in the hoop or on
		// the rim.
		if(!testFlag(8225))
		{
			GameCore.sprites[spriteIndex].paintGroupAt(g, frame, frameSub, toScreenX(x), toScreenY(y - z), direction, 0, 0, paletteRow, cellBlock);
			// The same frame is repeated into the overlay buffer, shifted by the overlay's origin.
			if(inOverlayWindow()) GameCore.sprites[spriteIndex].paintGroupAt(GameCore.overlayGraphics, frame, frameSub, toScreenX(x) - GameCore.overlayX, toScreenY(y - z) - GameCore.overlayY, direction, 0, 0, paletteRow, cellBlock);

			advanceAnimation(advance);
		}
	}

	public final void renderShadow(Graphics g)
	{
		followHolder();
		// The shadow sits at ground level (y, not y - z) and is skipped when z is negative.
		if(z >= 0) GameCore.sprites[spriteIndex].paintParts(g, 10, toScreenX(x), toScreenY(y), 0, 0, 0, 0, -1);
	}

	private void followHolder()
	{
		if(GameCore.replaying) return;
		if(isInHand())
		{
			// While held, the ball follows the holder's tracked point, 5 units to the right and 5
			// units lower.
			x = GameCore.actors[holderIndex].x + GameCore.sprites[GameCore.actors[holderIndex].spriteIndex].trackedX + 5 * 256;
			y = GameCore.actors[holderIndex].y + 1;
			z = GameCore.actors[holderIndex].z + GameCore.sprites[GameCore.actors[holderIndex].spriteIndex].trackedY - 5 * 256;
		}
		else if(testFlag(8224))
		{
			// Flags 8224 (32|8192) attach the ball to the tracked point of the hoop on its
			// half.
			int hoop = x > 92160 ? 1 : 0;
			x = GameCore.hoops[hoop].x + GameCore.sprites[3].trackedX + 5 * 256;
			y = GameCore.hoops[hoop].y + 1;
			z = GameCore.hoops[hoop].z + GameCore.sprites[3].trackedY - 5 * 256;
        }
    }

	// =========================================================================
	// Trail
	// =========================================================================

	private void updateTrail(int prevZ)
	{
		// The animation restarts only when idle, so a running trail is not reset each tick.
		if(effect4Frame == -1) effect4Frame = 0;
		// dx and dy are the last step. With dx 1024, trailX is x-256 and trail2X is x-512; a
		// height rise of 800 puts trailZ 200 and trail2Z 400 below z.
		trailX = x - (dx >> 2);
		trailY = y - (dy >> 2);
		trail2X = x - (dx >> 1);
		trail2Y = y - (dy >> 1);
		trailZ = z - (z - prevZ >> 2);
		trail2Z = z - (z - prevZ >> 1);
	}

	/**
	 * Starts the steal effect at the ball's current drawn point.
	 */
	public final void playStealFx()
	{
		effect22Frame = 0;
		effect22Anim = 13;
		effect22X = x;
		effect22Y = y - z;
	}

	///////////////////////////////////////
	//
	// Passes, shots and effects
	//
	public final void launchPass(int receiver, int mode)
	{
		// This records the previous holder, not the new receiver.
		lastHolder = holderIndex;
		flightMode = mode;
		receiverIndex = receiver;
		int minTicks = 1;
		// A receiver standing idle (action 0) and not yet arrived gets a lead pass 40 units ahead
		// and is sent to that point.
		if(GameCore.actors[receiverIndex].action == 0 && !GameCore.actors[receiverIndex].arrived)
		{
			targetX = GameCore.actors[receiverIndex].x + ((GameCore.actors[receiverIndex].direction & 1) != 0 ? -40 << 8 : 40 << 8);
			targetY = GameCore.actors[receiverIndex].y;
			clampTarget();
			GameCore.actors[receiverIndex].targetX = targetX;
			GameCore.actors[receiverIndex].targetY = targetY;
        }
        else
		{
			targetX = GameCore.actors[receiverIndex].x + ((GameCore.actors[receiverIndex].direction & 1) != 0 ? -22 << 8 : 22 << 8);
			targetY = GameCore.actors[receiverIndex].y;
		}
		// A lob has at least 9 ticks of flight. Without lobToReceiver it targets the same rim
		// points launchShot uses.
		if(mode == 2)
		{
			minTicks = 9;
			if(!Creature.lobToReceiver)
			{
				targetX = GameCore.actors[receiverIndex].attacksRight ? 633 << 8 : 86 << 8;
				targetY = 253 << 8;
			}
			else
			{
				targetX = GameCore.actors[receiverIndex].x;
				targetY = GameCore.actors[receiverIndex].y;
			}
		}
		clampTarget();
		int distance = Actor.approxDistance(targetX - x, targetY - y);

		// resetMotion sets the base speed to 21 units before the tick bounds adjust it.
		resetMotion();
		if(receiverIndex != -1)
		{
			// Speed is bounded so the flight takes at least minTicks ticks and at most about 20.
			// For example, a distance of 100 at speed 2 gives 50 ticks, so the speed becomes
			// 100/19.
			if(distance / velocity < minTicks) velocity = distance / minTicks;
			else if(distance / velocity > 20) velocity = distance / 19;
		}
		if(mode == 2)
		{
			gravity = 600;
			setJumpArc(110 << 8, distance);
		}
		else if(receiverIndex != -1)
		{
			// The receiver's actionTimer gets the flight time in ticks.
			GameCore.actors[receiverIndex].actionTimer = distance / velocity;
			if(holderIndex != -1 && (GameCore.actors[holderIndex].action == 28 || GameCore.actors[holderIndex].action == 27))
			{
				// Mode 3 drifts linearly toward height 46 by arrival; gravity 1 only enables
				// vertical motion.
				flightMode = 3;
				jumpVelocity = -(z - (46 << 8)) / GameCore.actors[receiverIndex].actionTimer;
				gravity = 1;
			}
            else if(holderIndex != -1 && GameCore.actors[holderIndex].nearestDefender != -1 && Actor.randomInt(0, 100) < 50 && distance <= 25 << 10)
			{
				// Half the time, with a defender near the holder and within 25<<10, the pass
				// bounces. One tick is added, and the ball reaches the floor at mid-flight: z
				// 10240 over 10 ticks gives jumpVelocity -2048.
				flightMode = 1;
				GameCore.actors[receiverIndex].actionTimer++;
				jumpVelocity = -z / (GameCore.actors[receiverIndex].actionTimer >> 1);
				gravity = 1;
			}
            else if(distance >= 75 << 10)
			{
				int arcHeight;

				// A random roll against passRating times the side bonus decides between the
				// intercepted flight (mode 5) and the normal flight (mode 4).
				if(holderIndex != -1 && GameCore.gameMode != 32 && GameCore.actors[holderIndex].passRating * Creature.longPassBonus[GameCore.actors[holderIndex].isPlayerSide ? GameCore.difficulty : 2 - GameCore.difficulty] < Actor.randomInt(0, 10000))
				{
					flightMode = 5;
					arcHeight = 56 << 8;
					// 10000 ticks keeps the receiver waiting for a ball that, in mode 5, never
					// reaches them; stat 10 is counted against the passer.
					GameCore.actors[receiverIndex].actionTimer = 10000;
					GameCore.addStat(holderIndex, 10, 1);
				}
				else
				{
					flightMode = 4;
					arcHeight = 46 << 8;
				}
				gravity = 400;
				setJumpArc(arcHeight, distance);
			}
		}
		// The ball's own animation restarts at 0.
		turnTo(0, direction);
	}

	public final void launchShot(int chance)
	{
		lastHolder = holderIndex;
		// An actor attacking right shoots at the rim at x 633; otherwise at 86.
		boolean faceLeft = GameCore.actors[holderIndex].attacksRight;
		targetX = faceLeft ? 633 << 8 : 86 << 8;
		targetY = 253 << 8;
		int dx2 = targetX - x;
		int dy2 = targetY - y;
		if(dx2 < 0) dx2 = -dx2;
		if(dy2 < 0) dy2 = -dy2;
		// Six units added to targetX toward the near side of the rim, used by some made shot
		// types.
		int offset = faceLeft ? 6 * 256 : -6 * 256;
		// First non-zero when the shot goes in, then the arc height
		int arcHeight = 0;

		// Free throws: a player-side shot goes in on meter result 1; others go in when chance
		// beats a roll from 0 to 100.
		if(Creature.freeThrowStep != -1)
		{
			// Any non-zero arcHeight here only means the shot goes in. The real arc height is
			// assigned below.
			if(GameCore.actors[holderIndex].isPlayerSide) arcHeight = GameCore.meterResult == 1 ? 1 : 0;
			else arcHeight = chance > Actor.randomInt(0, 100) ? 1 : 0;
		}
		else
		{
			// For field goals only Creature.shotGoesIn decides; otherwise arcHeight stays 0, a
			// miss.
			if(Creature.shotGoesIn) arcHeight = 1;
			else if(GameCore.gameMode == 8) arcHeight = 0;
		}
		if(arcHeight != 0)
		{
			// Frame 88 gives type 6 with a high, slow arc (speed 8).
			if(GameCore.actors[holderIndex].frame == 88)
			{
				arcHeight = 120 << 8;
				targetX += offset;
				shotType = 6;
			}
			else if(chance > 70 || dx2 < dy2 >> 1)
			{
				arcHeight = 110 << 8;
				shotType = 1;
			}
			else if(chance > 10 || GameCore.gameMode == 8)
			{
				arcHeight = 120 << 8;
				targetX += offset;
				// Being more than 40 units in front of or behind the rim in y picks type 4 or type
				// 5; type 5 gets the higher arc 126.
				if(y < targetY - 40 * 256)
				{
					shotType = 4;
				}
				else if(y > targetY + 40 * 256)
				{
					arcHeight = 126 << 8;
					shotType = 5;
				}
				else shotType = 3;
			}
			else
			{
				arcHeight = 110 << 8;
				shotType = 0;
			}
		}
		else
		{
			// Misses: above 60 the ball hits the rim (type 9, never in mode 8); above -40 type 10;
			// otherwise an air ball with a low arc.
			if(chance > 60 && GameCore.gameMode != 8)
			{
				arcHeight = 110 << 8;
				shotType = 9;
			}
			else if(chance > -40)
			{
				arcHeight = 110 << 8;
				shotType = 10;
			}
			else
			{
				arcHeight = 80 << 8;
				shotType = 8;
			}
		}
		// Recomputed because targetX may have moved by the offset.
		dx2 = targetX - x;
		dy2 = targetY - y;
		int distance = Actor.approxDistance(dx2, dy2);
		if(dx2 < 0) dx2 = -dx2;
		if(dy2 < 0) dy2 = -dy2;
		// Speed table by distance and angle: for example, 150 units with dx over twice dy gives 18
		// units per tick.
		if(GameCore.actors[holderIndex].frame == 88) velocity = 8 * 256;
		else if(distance > 200 << 8) velocity = 22 * 256;
		else if(dx2 > dy2 << 1)
		{
			if(distance > 100 << 8) velocity = 18 * 256;
			else velocity = 13 * 256;
		}
		else if(dx2 << 1 > dy2)
		{
			if(distance > 100 << 8) velocity = 16 * 256;
			else velocity = 12 * 256;
		}
		else
		{
			if(distance > 50 << 8) velocity = 12 * 256;
			else velocity = 7 * 256;
		}
		gravity = 1000;
		setJumpArc(arcHeight, distance);
		// In mode 8, every fifth round the ball uses animation 12.
		turnTo(GameCore.gameMode == 8 && Creature.roundCounter % 5 == 0 ? 12 : 0, direction);
	}

	private void setJumpArc(int heightVal, int distance)
	{
		// Ticks are at least 1 to avoid a zero divisor. Speed is then refitted: 25600 at 5376
		// gives 4 ticks and a speed of 6400.
		actionTimer = distance / velocity;
		if(actionTimer == 0) actionTimer = 1;
		velocity = distance / actionTimer;
		// Solves z(t) = z + v*t - gravity*t^2/2 for v so the arc reaches heightVal after
		// actionTimer ticks. For example heightVal 110<<8, z 0, gravity 600, 10 ticks:
		// (28160 + 30000) / 10 gives a jumpVelocity of 5816.
		jumpVelocity = (heightVal - z - (-gravity * actionTimer * actionTimer >> 1)) / actionTimer;
	}

	public final void finishDunk(int dunker, boolean made)
	{
		// Made dunk: the ball goes straight into the hoop state with shotType 7, and the effect22
		// dunk flash plays at the ball.
		if(made)
		{
			setState(0);
			setState(32);
			lastHolder = dunker;

			GameCore.shotClockRunning = false;
			GameCore.shotClock = 24;
			shotType = 7;
			animateHoop();

			velocity = 0;
			shotPoints = 2;
			effect22Frame = 0;
			effect22Anim = 10;
			effect22X = x;
			effect22Y = y - z;

			if(GameCore.gameMode == 16) Creature.setRoundScore(2, 15);

			// The banner is 6 for a contested dunk, 1 for dunker frames 102, 105, 112 or 115, and
			// 11 otherwise; the player side is taken from holderIndex.
			if(GameCore.actors[holderIndex].isPlayerSide) GameCore.showBanner(Creature.dunkContested ? 6 : GameCore.actors[dunker].frame == 102 || GameCore.actors[dunker].frame == 105 || GameCore.actors[dunker].frame == 112 || GameCore.actors[dunker].frame == 115 ? 1 : 11);

			if(assistTimer > 0) GameCore.addStat(lastHolder, 4, 1);
		}
		else
		{
			// Missed dunk: the ball pops up loose at 12 units per tick, drifting toward the
			// midline.
			setState(0);
			setState(8);
			GameCore.shotClock = 24;

			receiverIndex = -1;
			holderIndex = -1;

			targetX = x + (x > 92160 ? -20 : 20) * 256;
			targetY = y;
			velocity = 2 * 256;
			jumpVelocity = 12 * 256;
			gravity = 600;
			chaseDelay = GameCore.gameMode == 16 ? -3 : -2;
		}
	}

	public final void bounceBack()
	{
		setState(0);
		setState(8);
		receiverIndex = -1;
		holderIndex = -1;
		// x is reversed and y kept, two steps along; after clamping, the ball flies at 10 units
		// with a small hop.
		targetX = x - (dx << 1);
		targetY = y + (dy << 1);
		clampTarget();
		velocity = 10 * 256;
		jumpVelocity = 2 * 256;
		gravity = 600;
		// The chase fires after 5 countdown ticks, or never in mode 16.
		chaseDelay = GameCore.gameMode == 16 ? -3 : 5;
	}

	public final void knockOutOfBounds(int index)
	{
		lastHolder = index;
		setState(0);
		setState(64);

		receiverIndex = -1;
		holderIndex = -1;
		// A target 20 units below y 0 ensures y goes negative, which ends the mode 5 flight in
		// update.
		targetY = -(20 << 8);
		targetX = x + (20 << 8);
		velocity = 21 * 256;
		jumpVelocity = 0;
		gravity = 200;
		SoundPlayer.play(14);
		if(GameCore.timeLeftMillis > 0L)
		{
			GameCore.clockRunning = false;
			// The command goes to the knocking actor, and only while time remains.
			GameCore.actors[index].queueCommand(3, 20);
		}
		flightMode = 5;
	}

	private static void spawnSparks(int player, boolean burst)
	{
		// Spark slots 15 to 19 belong to the player side, 20 to 24 to the other.
		int firstSlot = GameCore.actors[player].isPlayerSide ? 15 : 20;
		if(burst) for(int r = 0; r < 5; r++)
			GameCore.itemList[r + firstSlot].setAnim(5 + r, r, -1);
		else
		{
			// Without a burst, two sparks play: one from the first three slots and one from the
			// upper slots.
			int r = Actor.randomInt(0, 3);
			GameCore.itemList[r + firstSlot].setAnim(5 + r, r, -1);
			r = Actor.randomInt(3, 5);
			GameCore.itemList[r + firstSlot].setAnim(5 + r, r, -1);
		}
	}

	private static void spawnDebris()
	{
		// Items 25 to 34 play anim 1 and items 35 to 42 anim 3, each with a random start delay in
		// multiples of 3.
		for(int i = 0; i < 10; i++)
		{
			GameCore.itemList[i + 25].setAnim(1, 0, -1);
			GameCore.itemList[i + 25].actionTimer = Actor.randomInt(1, 6) * 3;
			if(i < 8)
			{
				GameCore.itemList[i + 35].setAnim(3, 0, -1);
				GameCore.itemList[i + 35].actionTimer = Actor.randomInt(1, 5) * 3;
			}
		}
	}

	private static void playHitFx(int player)
	{
		// Only modes up to 4 show it: item 43 for the player side, 44 otherwise.
		if(GameCore.gameMode <= 4) GameCore.itemList[GameCore.actors[player].isPlayerSide ? 43 : 44].setAnim(4, 8, -1);
	}

	////////////////////
	//
	// Physics code starts after here
	//
	private void resetMotion()
	{
		jumpVelocity = 0;
		gravity = 0;
		velocity = 21 * 256;
		// After this, vertical motion stays off until a caller sets gravity.
		stepDelta = 0;
	}

	private boolean stepFlight(boolean bounces)
	{
		boolean result = false;

		applyPhysics(bounces);
		// Returns true only when moveToward reports arrival. Otherwise speed decays by stepDelta,
		// and going negative stops the ball on the floor.
		if(moveToward(targetX, targetY, velocity)) result = true;
		else
		{
			velocity -= stepDelta;
			if(velocity < 0)
			{
				velocity = 0;
				jumpVelocity = 0;
				gravity = 0;
				z = 0;
			}
		}
		return result;
	}

	private void bounceOffFloor()
	{
		// Downward speed reverses at half strength (-3000 becomes 1500); any upward or zero speed
		// becomes 0.
		jumpVelocity = jumpVelocity >= 0 ? 0 : -jumpVelocity >> 1;
	}

	private void damp()
	{
		// Keeps three quarters of the speed: 1024 becomes 768.
		velocity -= velocity >> 2;
	}

	/**
	 * Vertical motion only runs while gravity > 0. resetMotion and landing set it to 0 to freeze
	 * the height.
	 */
	private void applyPhysics(boolean bounces)
	{
		if(gravity > 0)
		{
			z += jumpVelocity;
			// Without bounces the ball sits at z 0 with jumpVelocity unchanged, and gravity is not
			// applied on that tick.
			if(z < 0)
			{
				z = 0;
				// With bounces set, ground contact bounces at half the speed. Below 4<<8 the
				// actor settles, and horizontal speed loses a quarter on each contact.
				if(bounces)
				{
					bounceOffFloor();
					// Example: landing at -2000 bounces to 1000, which is at most 1024, so the
					// ball settles.
					if(jumpVelocity <= 4 * 256)
					{
						jumpVelocity = 0;
						gravity = 0;
						z = 0;
					}
					damp();
					return;
				}
			}
			else jumpVelocity -= gravity;
		}
	}

	// =========================================================================
	// Action Flag Queries and State Mutation
	// =========================================================================

	public final boolean isInHand()
	{
		return (action & 0x0001) != 0;
	}

	public final boolean isInPass()
	{
		return (action & 0x0002) != 0;
	}

	public final boolean isLoose()
	{
		return (action & 0x0008) != 0;
	}

	private boolean isInShot()
	{
		return (action & 0x0004) != 0;
	}

	public final boolean isInHoop()
	{
		return (action & 0x0020) != 0;
	}

	public final void setState(int flag)
	{
		// ORs the flag in; only 0 clears everything, so callers replace a state by calling
		// setState(0) first.
		action |= flag;
		if(flag == 0) action = 0;
	}

	private void animateHoop()
	{
		// Animates the hoop on the ball's half of the court.
		int hoop = x > 92160 ? 1 : 0;
		int next = -1;

		int anim;
		// Type 2 plays anim 8 without a sound.
		if(shotType == 2) anim = 8;
		else if(shotType == 3)
		{
			anim = 10;
			SoundPlayer.play(8);
		}
		else if(shotType == 4)
		{
			anim = 12;
			SoundPlayer.play(8);
		}
		else if(shotType == 5)
		{
			anim = 14;
			SoundPlayer.play(8);
		}
		else if(shotType == 6)
		{
			anim = 16;
			SoundPlayer.play(8);
		}
		else if(shotType == 9)
		{
			anim = 5;
			next = 0;
			SoundPlayer.play(12);
		}
		else if(shotType == 10)
		{
			anim = 6;
			next = 0;
			SoundPlayer.play(12);
		}
		else if(shotType == 0)
		{
			anim = 3;
			SoundPlayer.play(18);
		}
		else if(shotType == 1)
		{
			anim = 1;
			SoundPlayer.play(18);
		}
		else if(shotType == 7)
		{
			anim = 25;
			SoundPlayer.play(10);
		}
		else
		{
			next = 0;
			anim = 0;
		}
		// Anim 0 (the fallback for 8 or an unknown type) only sets the hoop back to animation 0.
		// The other anims play anim to anim+1, or from 0 where next is 0.
		if(anim == 0) GameCore.hoops[hoop].turnTo(0, GameCore.hoops[hoop].direction);
		else GameCore.hoops[hoop].setAnim(anim, next != -1 ? next : anim + 1, 0);
	}

	private void recordFrame()
	{
		// Writes slot GameCore.recordFrame; advancing that index is left to the caller.
		if(!GameCore.recording) return;
		// Hidden ticks mark -1 and leave the frameSub slot unwritten, which replay skips.
		if(testFlag(8225)) GameCore.ballReplay[GameCore.recordFrame * 6 + 0] = -1;
		else
		{
			// The frame must fit in the low byte, because direction is packed above it.
			GameCore.ballReplay[GameCore.recordFrame * 6 + 0] = (short)(frame | direction << 8);
			GameCore.ballReplay[GameCore.recordFrame * 6 + 1] = (short) frameSub;
        }
        // Positions are stored in whole units (>>8) and narrowed to short.
        GameCore.ballReplay[GameCore.recordFrame * 6 + 2] = (short)(x >> 8);
		GameCore.ballReplay[GameCore.recordFrame * 6 + 3] = (short)(y >> 8);
		GameCore.ballReplay[GameCore.recordFrame * 6 + 4] = (short)(z >> 8);
		GameCore.ballReplay[GameCore.recordFrame * 6 + 5] = (short) action;
	}
}
