import javax.microedition.lcdui.Graphics;

public final class Hunter extends Actor
{
	public int targetIndex;
	public int grabIndex;
	public int stepDelta; // Per-tick velocity decrement. Applied in moveWithCollision().
	public int decel;
	public int attackMode;
	public static boolean pendingReset;
	public static int lastTarget;
	public static int cooldown;
	public int phase;
	public static boolean fastLunge;
	public static int idleTimer;
	public static int effect3Frame;
	public static int effect3X;
	public static int effect3Y;
	public static int effect22Frame;
	public static int effect22Anim;
	public static int effect22X;
	public static int effect22Y;
	public static int effect4Frame;
	public static int trailX; // Trail end 1 world X.
	public static int trailY;
	public static int trailZ;
	public static int trail2X;
	public static int trail2Y;
	public static int trail2Z;
	static int attackType;

	// =========================================================================
	// Game Logic
	// =========================================================================

	public final void update()
	{
		// During replay the state is fully driven by the recorded data, and no physics or AI runs.
		if(GameCore.busy)
		{
			// Each replay record is 6 shorts: frame|direction, frameSub, x, y, z, action
			int recOff = GameCore.cursorPos * 6;
			// A first short of -1 marks a tick where the body was hidden (flags 8225 in
			// saveState). Frame and direction keep their previous values then.
			if(GameCore.mapFlags[recOff + 0] != -1)
			{
				// The low byte holds the frame and the high byte the direction, matching the
				// packing in saveState.
				frame = GameCore.mapFlags[recOff + 0] & 0xFF;
				frameSub = GameCore.mapFlags[recOff + 1] & 0xFF;
				direction = GameCore.mapFlags[recOff + 0] >> 8;
			}
			// Positions are stored as whole units (fixed-point >> 8) and restored with << 8, so
			// the fractional bits are lost on replay.
			x = GameCore.mapFlags[recOff + 2] << 8;
			y = GameCore.mapFlags[recOff + 3] << 8;
			z = GameCore.mapFlags[recOff + 4] << 8;
			action = GameCore.mapFlags[recOff + 5];
		}
		else if(!frozen)
		{
			if(!isDashing()) cooldown = 0;
			if(!testFlag(37)) idleTimer = -1;

			// === LEAPING (grab) sub-state ===
			if(isLeaping())
			{
				attackType = -1;
				applyAnimState();
				effect4Frame = -1;
				effect3Frame = -1;

				if(GameCore.actors[grabIndex].action != 4 && GameCore.actors[grabIndex].action != 25) idleTimer--;
				else return;
            }
            // === ATTACKING sub-state ===
            else if(isAttacking())
			{
				int prevZ = z;

				if(targetIndex != -1 && attackMode != 2 && attackMode != 5)
				{
					// Aims 22 units in front of the target on the side it faces. Direction bit 0
					// selects the negative offset.
					targetX = GameCore.actors[targetIndex].x + ((GameCore.actors[targetIndex].direction & 1) != 0 ? -22 << 8 : 22 << 8);
					targetY = GameCore.actors[targetIndex].y;
				}

				// Mode 2 finishing its flight without a steal falls back to the short dash, which
				// nudges 20 units toward the centre.
				if(moveWithCollision(false) && attackMode == 2 && !Creature.stolenFlag)
				{
					setState(0);
					setState(8);
					targetIndex = -1;
					grabIndex = -1;
					// 92160 is 360<<8. Positions past it move back left, and smaller positions
					// move right.
					targetX = x + (x > 92160 ? -20 : 20) * 256;
					targetY = y;
					velocity = 2 * 256;
					jumpVelocity = 0;
					cooldown = -2;
				}

				if(attackMode == 1)
				{
					// Mode 1 bounces on contact with the ground: horizontal speed drops to a
					// quarter and vertical speed reverses at a quarter. While in the air it holds
					// the full speed of 21<<8.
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
				else if(attackMode == 5)
				{
					// Mode 5 keeps steering twice its current step ahead, so it flies straight
					// until it lands or leaves the y range of 0..88064.
					targetX = x + (dx << 1);
					targetY = y + (dy << 1);

					if(!isAirborne() || y > 88064 || y < 0)
					{
						setState(0);
						setState(64);

						SoundPlayer.play(14);
						if(GameCore.elapsedMillis > 0L)
						{
							GameCore.blinkOn = false;
							setActionTimed(6, 20);
						}
					}
				}

				updateTrail(prevZ);
				return;
            }
            // === HOLDING sub-state ===
            else if(isHolding())
			{
				int prevZ = z;

				moveWithCollision(true);
				// The timer counts down the hold. The branch picks the follow-up by attackType: up
				// to 6 moves to evading (32), 9 and above to 8192, and 7 or 8 releases with a
				// throw.
				if(--actionTimer <= 0)
				{
					if(attackType <= 6)
					{
						setState(0);
						setState(32);
						applyAnimState();
						GameCore.endRound = false;
						GameCore.dropTimer = 24;
						if(idleTimer > 0) GameCore.addStat(lastTarget, 4, 1);
					}
					else if(attackType >= 9)
					{
						setState(0);
						setState(8192);
						applyAnimState();

						if(Creature.stealthLevel == 0) Creature.stealthLevel = -1;

						GameCore.dropTimer = 24;
					}
					else
					{
						if(GameCore.actors[grabIndex].isPlayerSide) GameCore.setState(4);
						targetX = x + 10 * dx;
						targetY = y + 10 * dy;

						setState(0);
						setState(64);
						attackMode = 0;
						if(GameCore.gameMode != 8 && GameCore.gameMode != 64)
						{
							SoundPlayer.play(14);
							if(Creature.stealthLevel <= 0)
							{
								Creature.stealthLevel = -1;
								if(GameCore.elapsedMillis > 0L && GameCore.dropTimer >= 1)
								{
									GameCore.blinkOn = false;
									setActionTimed(6, 40);
								}
							}
							else
							{
								setActionTimed(10, 40);
								GameCore.blinkOn = false;
							}
						}

						targetIndex = -1;
						grabIndex = -1;
					}
					actionTimer = 0;

					if(GameCore.gameMode == 8)
					{
						GameCore.blinkOn = true;
						if(Creature.roundCounter % 5 == 0) Actor.unused5 = 4;
						else Actor.unused5 = -1;
					}
				}
				else if(phase == 3)
				{
					// Phase 3 keeps drawing the trail while the timer runs. It returns early so
					// nothing else runs this tick.
					updateTrail(prevZ);

					return;
				}
            }
            // === EVADING sub-state ===
            else if(isEvading())
			{
				// The player index is chosen by which half of the field this actor is on, the same
				// test used elsewhere.
				int targetSide = x > 92160 ? 1 : 0;

				if(GameCore.gameMode == 8 && Creature.roundCounter % 5 == 0) Actor.unused5 = 4;

				// Grip 1 means the player has caught the object. All of the resolution below
				// happens once, on that tick.
				if(GameCore.monsterList[targetSide].grip == 1)
				{
					if(GameCore.gameMode != 8) GameCore.blinkOn = false;
					setState(0);
					setState(4096);
					playHitFx(grabIndex);
					decel = 600;
					jumpVelocity = -4 * 256;
					GameCore.shakeTimer = 20;

					// Lane 0 and lane 19 are compared according to the grabbing creature's side. A
					// lane value of 25 or less never counts as a fast lunge.
					fastLunge = GameCore.actors[grabIndex].isPlayerSide ? GameCore.stats[0] < GameCore.stats[19] && GameCore.stats[0] > 25 : GameCore.stats[19] < GameCore.stats[0] && GameCore.stats[19] > 25;
					if(attackType == 7)
					{
						GameCore.adjustBar(GameCore.actors[grabIndex].isPlayerSide, 20);
						GameCore.addStat(grabIndex, 5, 1);

						if(GameCore.gameMode != 16 || Creature.roundScore == 10) spawnDebris();
                    }
                    else
					{
						GameCore.adjustBar(GameCore.actors[grabIndex].isPlayerSide, Creature.stealthLevel == -1 ? 15 : 5);
						GameCore.addStat(grabIndex, Creature.stealthLevel == -1 ? 2 : 13, 1);
						if(GameCore.actors[grabIndex].isPlayerSide && Creature.stealthLevel == -1)
						{
							if(phase == 3) GameCore.setState(10);
							else
							{
								int r = Actor.randomInt(0, 3);
								if(r == 0) GameCore.setState(0);
								else if(r == 1) GameCore.setState(14);
								else GameCore.setState(13);
							}
						}
					}
					if(Creature.stealthLevel == -1)
					{
						GameCore.addStat(grabIndex, 0, phase);

						if(phase == 3)
						{
							GameCore.addStat(grabIndex, 3, 1);
							spawnDebris();
						}

						if(GameCore.gameMode == 8 && Actor.randomInt(0, 3) == 0) spawnDebris();

						if(GameCore.gameMode >= 8 && GameCore.gameMode <= 64)
						{
							if(GameCore.gameMode == 32 && GameCore.continueFlag != 10) setActionTimed(6, 40);
						}
						else
						{
							setActionTimed(26, 1);
							if(phase == 3 || attackType == 7) setActionTimed(11, 40);
							else
							{
								if(GameCore.elapsedMillis > 0L) setActionTimed(6, 40);
								else GameCore.nextFrame();
							}
							if(GameCore.elapsedMillis <= 0L) GameCore.adjustBar(GameCore.actors[grabIndex].isPlayerSide, 100);
						}
					}
					else if(Creature.stealthLevel == 0)
					{
						GameCore.addStat(grabIndex, 0, 1);
						Creature.stealthLevel = -1;
						setActionTimed(6, 40);
					}
					else
					{
						if(GameCore.gameMode != 64)
						{
							GameCore.addStat(grabIndex, 0, 1);
							setActionTimed(10, 40);
							GameCore.critActive = true;
                        }
                        else if(GameCore.gameMode == 64) spawnDebris();
                    }
					if(GameCore.gameMode == 16) spawnSparks(grabIndex, Creature.roundScore > 7);
					else spawnSparks(grabIndex, fastLunge && (GameCore.actors[grabIndex].isPlayerSide ? GameCore.stats[0] >= GameCore.stats[19] : GameCore.stats[19] >= GameCore.stats[0]) || attackType == 7 || phase == 3 || GameCore.gameMode == 64);

					// Both indices are cleared after their last use above. The code after this
					// point must not read GameCore.actors[grabIndex].
					targetIndex = -1;
					grabIndex = -1;

					if(pendingReset)
					{
						effect3Frame = 0;
						effect3X = GameCore.monsterList[targetSide].x;
						effect3Y = GameCore.monsterList[targetSide].y - GameCore.monsterList[targetSide].z;
					}
				}
            }
            else if(testFlag(8192))
			{
				int targetSide = x > 92160 ? 1 : 0;

				if(GameCore.gameMode == 8 && Creature.roundCounter % 5 == 0) Actor.unused5 = 4;

				if(GameCore.monsterList[targetSide].grip == 1)
				{
					if(GameCore.actors[grabIndex].isPlayerSide) GameCore.setState(5);
					setState(0);
					setState(8);
					targetIndex = -1;
					grabIndex = -1;

					targetX = x + (x > 92160 ? -20 : 20) * 256;
					targetY = y;
					velocity = 2 * 256;
					jumpVelocity = 0;

					if(GameCore.gameMode == 8 || GameCore.gameMode == 16 || GameCore.gameMode == 64)
					{
						cooldown = -3;
						if(GameCore.gameMode == 8 && GameCore.lineHeight >= 4)
						{
							GameCore.actors[0].setAction(32);
							GameCore.actors[0].subState = 104;
							GameCore.resetPrompt();
						}
					}
					else if(Creature.stealthLevel == -1) cooldown = -2;
					else
					{
						setActionTimed(10, 40);
						cooldown = -3;
					}
				}
			}
			else if(testFlag(4160))
			{
				int prevZ = z;

				moveWithCollision(true);

				if(testFlag(64) && attackMode == 5) updateTrail(prevZ);

				actionTimer++;
				landed = false;
			}
			else if(isDashing())
			{
				moveWithCollision(true);
				actionTimer++;
				// A cooldown of -2 waits for the descent (jumpVelocity <= 0) before the first
				// re-trigger. Cooldown 0 triggers at once, and positive values count down between
				// triggers, every 6 ticks.
				if(cooldown == -2 && jumpVelocity <= 0)
				{
					cooldown = 5;
					setActionTimed(18, 1);
				}
				else if(cooldown == 0)
				{
					cooldown = 5;
					setActionTimed(18, 1);
				}
				else if(cooldown > 0) cooldown--;

				// Find the creature closest in height
				int nearestZ = z + 1;
				int nearestIdx = -1;
				for(int j = 0; j <= 9; j++)
				{
					if(!GameCore.actors[0 + j].startSlam()) continue;

					int zDiff;
					if(GameCore.actors[0 + j].z > z) zDiff = GameCore.actors[0 + j].z - z;
					else zDiff = z - GameCore.actors[0 + j].z;

					if(zDiff < nearestZ)
					{
						nearestZ = zDiff;
						nearestIdx = 0 + j;
					}
				}
				if(nearestIdx >= 0) GameCore.actors[nearestIdx].hasFlag();

				landed = false;
			}
			else if(testFlag(16384))
			{
				// The first 10 ticks are a wait. On tick 10 a high jump of 30<<8 is set, and
				// movement only starts from then on.
				if(actionTimer++ == 10)
				{
					jumpVelocity = 30 * 256;
					decel = 900;
				}

				if(actionTimer >= 10) moveWithCollision(true);
			}
		}
	}

	// =========================================================================
	// Construction (Hunter)
	// =========================================================================

	public Hunter(int x, int y)
	{
		super(x, y);
		id = 12;
	}

	// =========================================================================
	// Rendering
	// =========================================================================

	public final void render(Graphics g, boolean advance)
	{
		syncToTarget();
		if(!GameCore.busy)
		{
			if(effect22Frame >= 0)
			{
				GameCore.menuItems[22].paintGroupAt(g, effect22Anim, effect22Frame, toScreenX(effect22X), toScreenY(effect22Y), direction, 0, 0, 0, -1);
				if(advance) effect22Frame++;
				if(effect22Frame == GameCore.menuItems[22].getGroupSize(effect22Anim)) effect22Frame = -1;
			}

			if(effect3Frame >= 0)
			{
				GameCore.menuItems[3].paintGroupAt(g, 7, effect3Frame, toScreenX(effect3X), toScreenY(effect3Y), direction, 0, 0, 0, -1);
				if(advance) effect3Frame++;
				if(effect3Frame == GameCore.menuItems[3].getGroupSize(7)) effect3Frame = -1;
			}
			if(effect4Frame >= 0)
			{
				GameCore.menuItems[spriteIndex].paintGroupAt(g, 4, effect4Frame, toScreenX(trailX), toScreenY(trailY - trailZ), direction, 0, 0, 0, -1);
				GameCore.menuItems[spriteIndex].paintGroupAt(g, 5, effect4Frame, toScreenX(trail2X), toScreenY(trail2Y - trail2Z), direction, 0, 0, 0, -1);

				if(advance) effect4Frame++;
				if(effect4Frame == GameCore.menuItems[spriteIndex].getGroupSize(4)) effect4Frame = -1;
			}
		}
		saveState();
		if(!testFlag(8225))
		{
			GameCore.menuItems[spriteIndex].paintGroupAt(g, frame, frameSub, toScreenX(x), toScreenY(y - z), direction, 0, 0, baseX, baseY);
			if(hasShadow()) GameCore.menuItems[spriteIndex].paintGroupAt(GameCore.bufferGraphics2, frame, frameSub, toScreenX(x) - GameCore.cameraX3 - 0, toScreenY(y - z) - GameCore.cameraY2 - 0, direction, 0, 0, baseX, baseY);

			advanceAnimation(advance);
		}
	}

	public final void renderShadow(Graphics g)
	{
		syncToTarget();
		if(z >= 0) GameCore.menuItems[spriteIndex].paintParts(g, 10, toScreenX(x), toScreenY(y), 0, 0, 0, 0, -1);
	}

	private void syncToTarget()
	{
		if(GameCore.busy) return;
		int targetSide;
		if(isLeaping())
		{
			// z is set to -1 first and then overwritten. While leaping, the actor follows the
			// grabbing creature's tracked point, 5 units to the right and 5 units lower.
			z = -1;
			x = GameCore.actors[grabIndex].x + GameCore.menuItems[GameCore.actors[grabIndex].spriteIndex].trackedX + 5 * 256;
			y = GameCore.actors[grabIndex].y + 1;
			z = GameCore.actors[grabIndex].z + GameCore.menuItems[GameCore.actors[grabIndex].spriteIndex].trackedY - 5 * 256;
		}
		else if(testFlag(8224))
		{
			// Flags 8224 (32|8192) attach the actor to the hoop's tracked point, in the same way
			// as a leap.
			targetSide = x > 92160 ? 1 : 0;
			x = GameCore.monsterList[targetSide].x + GameCore.menuItems[3].trackedX + 5 * 256;
			y = GameCore.monsterList[targetSide].y + 1;
			z = GameCore.monsterList[targetSide].z + GameCore.menuItems[3].trackedY - 5 * 256;
        }
        else return;
    }

	// =========================================================================
	// Trail
	// =========================================================================

	private void updateTrail(int prevZ)
	{
		// A new trail animation starts only when none is running. Otherwise it keeps its frame and
		// just moves.
		if(effect4Frame == -1) effect4Frame = 0;
		// Trail images sit a quarter and a half step behind the current position, including
		// height. For example dx 1024 puts the first at x-256 and the second at x-512.
		trailX = x - (dx >> 2);
		trailY = y - (dy >> 2);
		trail2X = x - (dx >> 1);
		trail2Y = y - (dy >> 1);
		trailZ = z - (z - prevZ >> 2);
		trail2Z = z - (z - prevZ >> 1);
	}

	public final void resetEffects()
	{
		effect22Frame = 0;
		effect22Anim = 13;
		effect22X = x;
		effect22Y = y - z;
	}

	///////////////////////////////////////
	//
	// AI States and Attacks After Here
	//
	public final void attackTarget(int index, int mode)
	{
		// This records the previous grab index, not the new target.
		lastTarget = grabIndex;
		attackMode = mode;
		targetIndex = index;
		int minRange;

		minRange = 1;
		// A target still standing (action 0, not arrived) is sent 40 units ahead and meets the
		// actor there. Otherwise the aim is 22 units ahead of where it stands.
		if(GameCore.actors[targetIndex].action == 0 && !GameCore.actors[targetIndex].arrived)
		{
			targetX = GameCore.actors[targetIndex].x + ((GameCore.actors[targetIndex].direction & 1) != 0 ? -40 << 8 : 40 << 8);
			targetY = GameCore.actors[targetIndex].y;
			clampTarget();
			GameCore.actors[targetIndex].targetX = targetX;
			GameCore.actors[targetIndex].targetY = targetY;
        }
        else
		{
			targetX = GameCore.actors[targetIndex].x + ((GameCore.actors[targetIndex].direction & 1) != 0 ? -22 << 8 : 22 << 8);
			targetY = GameCore.actors[targetIndex].y;
		}
		if(mode == 2)
		{
			minRange = 9;
			if(!Creature.stolenFlag)
			{
				targetX = GameCore.actors[targetIndex].facesLeft ? 633 << 8 : 86 << 8;
				targetY = 253 << 8;
			}
			else
			{
				targetX = GameCore.actors[targetIndex].x;
				targetY = GameCore.actors[targetIndex].y;
			}
		}
		clampTarget();
		int distance = Actor.approxDistance(targetX - x, targetY - y);

		resetMotion();
		if(targetIndex != -1)
		{
			// Speed is bounded so the flight takes at least minRange ticks and at most about 20.
			// For example, a distance of 100 at speed 2 gives 50 ticks, so the speed becomes
			// 100/19.
			if(distance / velocity < minRange) velocity = distance / minRange;
			else if(distance / velocity > 20) velocity = distance / 19;
		}
		if(mode == 2)
		{
			decel = 600;
			setJumpArc(110 << 8, distance);
		}
		else if(targetIndex != -1)
		{
			GameCore.actors[targetIndex].actionTimer = distance / velocity;
			if(grabIndex != -1 && (GameCore.actors[grabIndex].action == 28 || GameCore.actors[grabIndex].action == 27))
			{
				attackMode = 3;
				// Descends from z to a height of 46 units, timed to the target's arrival.
				// actionTimer is at least 1 here only if the distance is at least the velocity.
				jumpVelocity = -(z - (46 << 8)) / GameCore.actors[targetIndex].actionTimer;
				decel = 1;
			}
            else if(grabIndex != -1 && GameCore.actors[grabIndex].nearestIndex != -1 && Actor.randomInt(0, 100) < 50 && distance <= 25 << 10)
			{
				attackMode = 1;
				GameCore.actors[targetIndex].actionTimer++;
				// The timer was incremented just before, so the halving cannot give 0 unless
				// actionTimer was 0 to start with.
				jumpVelocity = -z / (GameCore.actors[targetIndex].actionTimer >> 1);
				decel = 1;
			}
            else if(distance >= 75 << 10)
			{
				int hval;

				// A random roll against agility times the side bonus decides between the
				// intercepted flight (mode 5) and the normal flight (mode 4).
				if(grabIndex != -1 && GameCore.gameMode != 32 && GameCore.actors[grabIndex].agility * Creature.dodgeBonus[GameCore.actors[grabIndex].isPlayerSide ? GameCore.selectionX : 2 - GameCore.selectionX] < Actor.randomInt(0, 10000))
				{
					attackMode = 5;
					hval = 56 << 8;
					// A large timer keeps the target waiting, since mode 5 ends by landing rather
					// than by arriving.
					GameCore.actors[targetIndex].actionTimer = 10000;
					GameCore.addStat(grabIndex, 10, 1);
				}
				else
				{
					attackMode = 4;
					hval = 46 << 8;
				}
				decel = 400;
				setJumpArc(hval, distance);
			}
		}
		turnTo(0, direction);
	}

	public final void aimAt(int param)
	{
		lastTarget = grabIndex;
		boolean faceLeft = GameCore.actors[grabIndex].facesLeft;
		targetX = faceLeft ? 633 << 8 : 86 << 8;
		targetY = 253 << 8;
		int dx2 = targetX - x;
		int dy2 = targetY - y;
		if(dx2 < 0) dx2 = -dx2;
		if(dy2 < 0) dy2 = -dy2;
		int offset = faceLeft ? 6 * 256 : -6 * 256;
		// First non-zero when the shot is aimed, then the arc height
		int hval = 0;

		if(Creature.stealthLevel != -1)
		{
			// Any non-zero hval here only means the shot is aimed. The real arc height is assigned
			// below.
			if(GameCore.actors[grabIndex].isPlayerSide) hval = GameCore.cursorState == 1 ? 1 : 0;
			else hval = param > Actor.randomInt(0, 100) ? 1 : 0;
		}
		else
		{
			if(Creature.bonusFlag) hval = 1;
			else if(GameCore.gameMode == 8) hval = 0;
		}
		if(hval != 0)
		{
			if(GameCore.actors[grabIndex].frame == 88)
			{
				hval = 120 << 8;
				targetX += offset;
				attackType = 6;
			}
			else if(param > 70 || dx2 < dy2 >> 1)
			{
				hval = 110 << 8;
				attackType = 1;
			}
			else if(param > 10 || GameCore.gameMode == 8)
			{
				hval = 120 << 8;
				targetX += offset;
				if(y < targetY - 40 * 256)
				{
					attackType = 4;
				}
				else if(y > targetY + 40 * 256)
				{
					hval = 126 << 8;
					attackType = 5;
				}
				else attackType = 3;
			}
			else
			{
				hval = 110 << 8;
				attackType = 0;
			}
		}
		else
		{
			if(param > 60 && GameCore.gameMode != 8)
			{
				hval = 110 << 8;
				attackType = 9;
			}
			else if(param > -40)
			{
				hval = 110 << 8;
				attackType = 10;
			}
			else
			{
				hval = 80 << 8;
				attackType = 8;
			}
		}
		dx2 = targetX - x;
		dy2 = targetY - y;
		int distance = Actor.approxDistance(dx2, dy2);
		if(dx2 < 0) dx2 = -dx2;
		if(dy2 < 0) dy2 = -dy2;
		// Speed is chosen by distance and by the dx:dy ratio. Longer or flatter shots fly faster,
		// and frame 88 always uses the slow speed of 8.
		if(GameCore.actors[grabIndex].frame == 88) velocity = 8 * 256;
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
		decel = 1000;
		setJumpArc(hval, distance);
		turnTo(GameCore.gameMode == 8 && Creature.roundCounter % 5 == 0 ? 12 : 0, direction);
	}

	private void setJumpArc(int heightVal, int distance)
	{
		// Integer tick count for the flight. It is clamped to at least 1 below, so the divisions
		// that follow never divide by zero.
		actionTimer = distance / velocity;
		if(actionTimer == 0) actionTimer = 1;
		// Velocity is recomputed from the rounded tick count so the horizontal travel ends on the
		// same tick as the arc.
		velocity = distance / actionTimer;
		// Solves z(t) = z + v*t - decel*t^2/2 for v so the arc reaches heightVal after actionTimer
		// ticks. For example heightVal 110<<8, z 0, decel 600, 10 ticks: (28160 + 30000) / 10
		// gives a jumpVelocity of 5816.
		jumpVelocity = (heightVal - z - (-decel * actionTimer * actionTimer >> 1)) / actionTimer;
	}

	public final void startGrab(int index, boolean fullGrab)
	{
		if(fullGrab)
		{
			setState(0);
			setState(32);
			lastTarget = index;

			GameCore.endRound = false;
			GameCore.dropTimer = 24;
			attackType = 7;
			applyAnimState();

			velocity = 0;
			phase = 2;
			effect22Frame = 0;
			effect22Anim = 10;
			effect22X = x;
			effect22Y = y - z;

			if(GameCore.gameMode == 16) Creature.setRoundScore(2, 15);

			if(GameCore.actors[grabIndex].isPlayerSide) GameCore.setState(Creature.resetFlag ? 6 : GameCore.actors[index].frame == 102 || GameCore.actors[index].frame == 105 || GameCore.actors[index].frame == 112 || GameCore.actors[index].frame == 115 ? 1 : 11);

			if(idleTimer > 0) GameCore.addStat(lastTarget, 4, 1);
		}
		else
		{
			setState(0);
			setState(8);
			GameCore.dropTimer = 24;

			targetIndex = -1;
			grabIndex = -1;

			targetX = x + (x > 92160 ? -20 : 20) * 256;
			targetY = y;
			velocity = 2 * 256;
			jumpVelocity = 12 * 256;
			decel = 600;
			cooldown = GameCore.gameMode == 16 ? -3 : -2;
		}
	}

	public final void retreat()
	{
		setState(0);
		setState(8);
		targetIndex = -1;
		grabIndex = -1;
		targetX = x - (dx << 1);
		targetY = y + (dy << 1);
		clampTarget();
		velocity = 10 * 256;
		jumpVelocity = 2 * 256;
		decel = 600;
		cooldown = GameCore.gameMode == 16 ? -3 : 5;
	}

	public final void hurtBy(int index)
	{
		lastTarget = index;
		setState(0);
		setState(64);

		targetIndex = -1;
		grabIndex = -1;
		targetY = -(20 << 8);
		targetX = x + (20 << 8);
		velocity = 21 * 256;
		jumpVelocity = 0;
		decel = 200;
		SoundPlayer.play(14);
		if(GameCore.elapsedMillis > 0L)
		{
			GameCore.blinkOn = false;
			GameCore.actors[index].setActionTimed(3, 20);
		}
		attackMode = 5;
	}

	private static void spawnSparks(int pIdx, boolean burst)
	{
		// Side 15 or side 20 each have five spark slots (15..19 and 20..24). Burst fires all five,
		// and otherwise one from 0..2 and one from 3..4.
		int Idx = GameCore.actors[pIdx].isPlayerSide ? 15 : 20;
		if(burst) for(int r = 0; r < 5; r++)
			GameCore.itemList[r + Idx].setAnim(5 + r % 5, 0 + r % 5, -1);
		else
		{
			int r = Actor.randomInt(0, 3);
			GameCore.itemList[r + Idx].setAnim(5 + r % 5, 0 + r % 5, -1);
			r = Actor.randomInt(3, 5);
			GameCore.itemList[r + Idx].setAnim(5 + r % 5, 0 + r % 5, -1);
		}
	}

	private static void spawnDebris()
	{
		// Uses slots 25..34 for one kind and 35..42 for the other. Slots 43 and 44 are reserved
		// for playHitFx.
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

	private static void playHitFx(int pIdx)
	{
		if(GameCore.gameMode <= 4) GameCore.itemList[GameCore.actors[pIdx].isPlayerSide ? 43 : 44].setAnim(4, 8, -1);
	}

	////////////////////
	//
	// Physics code starts after here
	//
	private void resetMotion()
	{
		jumpVelocity = 0;
		decel = 0;
		velocity = 21 * 256;
		stepDelta = 0;
	}

	private boolean moveWithCollision(boolean checkDebris)
	{
		boolean result = false;

		applyPhysics(checkDebris);
		if(checkAirborne(targetX, targetY, velocity)) result = true;
		else
		{
			// On failing to arrive, speed falls by stepDelta each tick. Reaching zero stops all
			// motion and puts the actor on the ground.
			velocity -= stepDelta;
			if(velocity < 0)
			{
				velocity = 0;
				jumpVelocity = 0;
				decel = 0;
				z = 0;
			}
		}
		return result;
	}

	private void slideDown()
	{
		jumpVelocity = jumpVelocity >= 0 ? 0 : -jumpVelocity >> 1;
	}

	private void damp()
	{
		velocity -= velocity >> 2;
	}

	/**
	 * Vertical motion only runs while decel > 0. resetMotion and landing set it to 0 to freeze the
	 * height.
	 */
	private void applyPhysics(boolean checkDebris)
	{
		if(decel > 0)
		{
			z += jumpVelocity;
			if(z < 0)
			{
				z = 0;
				// With checkDebris set, ground contact bounces at half the speed. Below 4<<8 the
				// actor settles, and horizontal speed loses a quarter on each contact.
				if(checkDebris)
				{
					slideDown();
					if(jumpVelocity <= 4 * 256)
					{
						jumpVelocity = 0;
						decel = 0;
						z = 0;
					}
					damp();
					return;
				}
			}
			else jumpVelocity -= decel;
		}
	}

	// =========================================================================
	// Action Flag Queries and State Mutation
	// =========================================================================

	public final boolean isLeaping()
	{
		if((action & 0x0001) != 0) return true;
		return false;
	}

	public final boolean isAttacking()
	{
		if((action & 0x0002) != 0) return true;
		return false;
	}

	public final boolean isDashing()
	{
		if((action & 0x0008) != 0) return true;
		return false;
	}

	private boolean isHolding()
	{
		if((action & 0x0004) != 0) return true;
		return false;
	}

	public final boolean isEvading()
	{
		if((action & 0x0020) != 0) return true;
		return false;
	}

	/**
	 * setState(0) clears every flag. Callers always pass 0 first and then the new flag, so an old
	 * sub-state bit never survives into the next state.
	 */
	public final void setState(int flag)
	{
		action |= flag;
		// The OR runs first and is a no-op for 0. The clear must come after it, or a non-zero flag
		// would be wiped.
		if(flag == 0) action = 0;
	}

	private void applyAnimState()
	{
		int index = x > 92160 ? 1 : 0;
		int param = -1;

		int anim;
		if(attackType == 2) anim = 8;
		else if(attackType == 3)
		{
			anim = 10;
			SoundPlayer.play(8);
		}
		else if(attackType == 4)
		{
			anim = 12;
			SoundPlayer.play(8);
		}
		else if(attackType == 5)
		{
			anim = 14;
			SoundPlayer.play(8);
		}
		else if(attackType == 6)
		{
			anim = 16;
			SoundPlayer.play(8);
		}
		else if(attackType == 9)
		{
			anim = 5;
			param = 0;
			SoundPlayer.play(12);
		}
		else if(attackType == 10)
		{
			anim = 6;
			param = 0;
			SoundPlayer.play(12);
		}
		else if(attackType == 0)
		{
			anim = 3;
			SoundPlayer.play(18);
		}
		else if(attackType == 1)
		{
			anim = 1;
			SoundPlayer.play(18);
		}
		else if(attackType == 7)
		{
			anim = 25;
			SoundPlayer.play(10);
		}
		else
		{
			param = 0;
			anim = param;
		}
		// Anim 0 (the fallback for 8 or an unknown type) only turns the player. The other anims
		// play anim to anim+1, or from 0 where param is 0.
		if(anim == 0) GameCore.monsterList[index].turnTo(0, GameCore.monsterList[index].direction);
		else GameCore.monsterList[index].setAnim(anim, param != -1 ? param : anim + 1, 0);
	}

	private void saveState()
	{
		if(!GameCore.canInput) return;
		// 8225 covers the same flags that skip drawing in render(), so replay knows not to draw a
		// frame for this tick.
		if(testFlag(8225)) GameCore.mapFlags[GameCore.cursorRow * 6 + 0] = -1;
		else
		{
			// The direction is packed above the 8-bit frame. The frame must stay below 256, and
			// the result must fit a short.
			GameCore.mapFlags[GameCore.cursorRow * 6 + 0] = (short)(frame | direction << 8);
			GameCore.mapFlags[GameCore.cursorRow * 6 + 1] = (short) frameSub;
        }
        GameCore.mapFlags[GameCore.cursorRow * 6 + 2] = (short)(x >> 8);
		GameCore.mapFlags[GameCore.cursorRow * 6 + 3] = (short)(y >> 8);
		GameCore.mapFlags[GameCore.cursorRow * 6 + 4] = (short)(z >> 8);
		GameCore.mapFlags[GameCore.cursorRow * 6 + 5] = (short) action;
	}
}
