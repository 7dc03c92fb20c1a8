import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
	public static final int[] barSteps = { 172, 120, 74, 36, 10, 47, 162 };
	public static final int[] primaryTable;
	public static final int[] secondaryTable;
	public static Graphics graphics;
	public static int screenId;
	public static long lastTickTime;
	public static long frameCount;
	public static int focusIndex2;
	public static SpriteSheet[] menuItems;
	public static int animFrame;
	static int shakeX;
	static Creature[] actors;
	static Creature[] backObjects;
	static Hunter hero;
	public static int currentSlot;
	public static int difficulty2;
	static int cameraX2;
	static int cameraY;
	public static boolean flipped;
	static final String[] displayLabel;
	static String bannerText;
	static boolean dialogOpen2;
	static int fadeStep;
	static boolean paused;
	static int connectRetries;
	static int[][] cardTable;
	static boolean bigMode;
	static int animFrame2;
	static boolean confirmed;
	static short[] stats;
	static int cachedRoll;
	static byte[][] mapData2;
	public static int round;
	static byte[] bufferA;
	static byte[] bufferB;
	static String[] labelsA;
	static String[] hints;
	static int gameMode;
	static boolean canSkip;
	static boolean barsActive;
	static int blinkTimer;
	static long elapsedTicks;
	public static String caption;
	static int cursorSlot;
	static int bagSize;
	static int bagCount;
	static int equipSlot;
	static int autoPauseTimer;
	static int dialogIndex;
	static boolean dialogReady;
	static byte[] commandBuffer;
	static final int[] barMaxTable;
	static final int[] barTopTable;
	static boolean[] actorEnabled;
	static int[] hitCounts;
	static int cursorState;
	static int coinCount;
	static int comboCount;
	static int comboMax;
	static int critCount;
	static boolean critActive;
	static int damageDealt;
	static final int[] cursorLimits;
	static int continueFlag;
	static boolean inCutscene;
	static int savedMode;
	static int savedLeft;
	static int savedRight;
	static boolean bonusActive;
	public static int combo;
	public static int activePieceIndex;
	public static boolean blinkOn;
	public static int dropTimer;
	public static int activeActorIndex;
	public static int activeIndex;
	public static int animFrame3;
	public static int animSel;
	public static byte[] flagBytes;
	static int formationA;
	static int keyPressed;
	public static boolean invertDisplay;
	public static int fontWidth;
	public static String[] textTable;
	static byte[] saveData;
	static final int[] levelSizes;
	static int menuIndex;
	static int idleCounter;
	static boolean recordDirty;
	// applies every pending swap command, exchanging the two slots' entries
	private static void swapSlots() {
		// Each record in commandBuffer is three bytes: a kind, then two slot numbers. Kind 2 marks
		// a pending swap.
		bufferB = new byte[10];
		for (int i = 0; i < 15; i++) {
			if (commandBuffer[i * 3 + 0] != 2)
				continue;
			byte slotA = commandBuffer[i * 3 + 1];
			byte slotB = commandBuffer[i * 3 + 2];
			// Read the old id before line 104 overwrites it with 100. The actor's cooldown is
			// copied back first so it is not lost.
			int oldId = backObjects[bufferA[slotA]].id;
			backObjects[bufferA[slotA]].cooldown = actors[oldId].cooldown;
			backObjects[bufferA[slotA]].id = 100;
			backObjects[bufferA[slotB]].id = oldId;
			// The actor is reloaded from slotB's entry before bufferA is swapped, so it gets the
			// table entry it is moving onto.
			actors[oldId].loadFromTable(bufferA[slotB]);
			byte tmp = bufferA[slotA];
			bufferA[slotA] = bufferA[slotB];
			bufferA[slotB] = tmp;
			// Kind 4 keeps the swap from being applied again. It also lets drawTimer find the
			// record and show the swap banner.
			commandBuffer[i * 3 + 0] = 4;
		}
	}
	/**
	 * Despite the name, this returns the index of the first record whose kind equals target, or -1
	 * when none does.
	 */
	private static int countItems(int target) {
		for (int i = 0; i < 15; i++)
			if (commandBuffer[i * 3 + 0] == target)
				return i;
		return -1;
	}
	private static void drawTimer() {
		if (autoPauseTimer >= 0) {
			// The timer is live only in 0..24 and 800..824. Any other value stops it at -1.
			if (autoPauseTimer > 24 && autoPauseTimer < 800 || autoPauseTimer > 824)
				autoPauseTimer = -1;
			else {
				// blinks: shown for five frames out of every eight
				if (autoPauseTimer % 8 < 5) {
					int groupBase;
					int groupId;
					if (autoPauseTimer < 800) {
						groupBase = 24;
						// For example, keyPressed 6 gives groupId 1, so frame group 25 is drawn.
						groupId = keyPressed / 3 - 1;
					} else {
						groupBase = 27;
						groupId = formationA % 3;
					}
					drawAnimFrame(14, groupBase + groupId, frameCount, 200, 280, 0, 0);
				}
				autoPauseTimer++;
			}
		}
		if (animSel >= 0) {
			// While animSel plays, only a pending bagSize of 7 or 8 survives.
			if (!(bagSize == 7 || bagSize == 8))
				bagSize = -1;
			drawAnimFrame(9, saveData[6] * 10 + animSel + 16, animFrame3, 120, 160, 0, 0);
			animFrame3++;
			if (animFrame3 >= menuItems[9].getTotalDuration(saveData[6] * 10 + animSel + 16)) {
				if (animSel + 16 == 25) {
					if (gameMode <= 4)
						setScene(1);
					else if (gameMode == 8) {
						actors[0].setAction(32);
						actors[0].subState = 104;
						resetPrompt();
					}
				} else if ((animSel + 16 >= 20 && animSel + 16 <= 22 || animSel + 16 == 16)
						&& (stats[14 + round + (actors[activeActorIndex].isPlayerSide ? 0 : 19)] >= (round < 4 ? 5 : 4) || animSel + 16 == 20)) {
					setScene(3);
					if (animSel + 16 == 16)
						activeIndex = actors[activeActorIndex].isPlayerSide ? 5 : 0;
				} else
					handleCommand(activeActorIndex, 3);
				animFrame3 = 0;
				animSel = -1;
			}
		} else if (bagSize >= 0) {
			// In mode 32, or in mode 16 while continueFlag is set, only bagSize 14 is played.
			if (!(bagSize == 14 || gameMode != 32 && (gameMode != 16 || continueFlag == 0)))
				bagSize = -1;
			else {
				drawAnimFrame(9, saveData[6] * 16 + bagSize, animFrame3, 120, 160, 0, 0);
				animFrame3++;
				if (animFrame3 >= menuItems[9].getTotalDuration(saveData[6] * 16 + bagSize)) {
					if (bagSize != 7 && bagSize != 8)
						;
					else if (gameMode == 4) {
						screenId = 9;
						// This branch runs only when saveData[46] is exactly half the level size
						// for saveData[41].
						if (saveData[46] == levelSizes[saveData[41]] / 2) {
							// A cachedRoll of -1 means no roll has been made yet. The cells are
							// linked before rolling.
							if (cachedRoll == -1) {
								linkCells(1, 2, true);
								linkCells(12, 13, true);
								linkCells(20, 21, true);
								linkCells(31, 32, true);
								cachedRoll = rollValue();
							}
							// The last decimal digit picks the entry. For example, a roll of 47
							// reads offset 12 + 7*2 = 26.
							int digit = cachedRoll % 10;
							writeShort(saveData, 1656, stats[0]);
							writeShort(saveData, 1658, stats[19]);
							byte[] data;
							int offset;
							byte[][] source;
							int index;
							// Both branches differ only in the row. A tie selects row 1.
							if (stats[0] > stats[19]) {
								data = saveData;
								offset = 1660;
								source = mapData2;
								index = 0;
							} else {
								data = saveData;
								offset = 1660;
								source = mapData2;
								index = 1;
							}
							writeShort(data, offset, readValue(source[index], 12 + digit * 2));
							saveData[46]++;
							advanceRound(true);
						} else {
							processTurn(true);
							setCell(currentSlot, difficulty2, false);
						}
					} else if (gameMode != 16 && gameMode != 8) {
						screenId = 9;
						if (cachedRoll == -1) {
							linkCells(1, 2, true);
							linkCells(12, 13, true);
							linkCells(20, 21, true);
							linkCells(31, 32, true);
							cachedRoll = rollValue();
						}
						// A failed roll is stored as 0, so it is not retried.
						if (cachedRoll == -1)
							cachedRoll = 0;
					} else if (!canSkip && bagSize == 8)
						setMode(1, 0);
					else
						setMode(14, 0);
					bagSize = -1;
					animFrame3 = 0;
				}
			}
		}
		SpriteSheet sheet = menuItems[5];
		if (screenId == 5 && gameMode <= 4) {
			int unitA = getTimeUnit(0);
			int unitB = getTimeUnit(1);
			int drop = dropTimer;
			// The countdown is drawn as digit frames 122 + d. For example, 12 draws frames 123 and
			// 124. On the first frame of a new value, frame 132 is drawn instead.
			if (unitA == 0 && unitB <= 15) {
				drawBox(0, -1, 14, 266, 41, 39);
				if (unitB != cursorSlot) {
					sheet.paintFrameAt(graphics, 132, 33, 285, 0, 0, 0, 0, -1);
					cursorSlot = unitB;
				} else {
					sheet.paintFrameAt(graphics, 122 + unitB / 10, 25, 285, 0, 0, 0, 0, -1);
					sheet.paintFrameAt(graphics, 122 + unitB % 10, 42, 285, 0, 0, 0, 0, -1);
				}
			} else if (drop <= 8 && flagBytes[2] == 0) {
				drawBox(0, -1, 14, 266, 41, 39);
				if (drop != cursorSlot) {
					sheet.paintFrameAt(graphics, 132, 33, 285, 0, 0, 0, 0, -1);
					cursorSlot = drop;
				} else
					sheet.paintFrameAt(graphics, 122 + drop % 10, 33, 285, 0, 0, 0, 0, -1);
			}
		}
		dialogReady = true;
		// The else on line 307 binds to the inner if. The cooldown bar is drawn only when gameMode
		// < 8 and bagCount < 0.
		if (gameMode < 8)
			if (bagCount >= 0) {
				int offset = 0;
				int slot;
				// A finished swap (kind 4) is shown before a kind 1 record.
				if ((slot = countItems(4)) == -1)
					slot = countItems(1);
				byte kind = 0;
				int endFrame = menuItems[14].getTotalDuration(18);
				int endFrame2 = menuItems[14].getTotalDuration(19);
				// With no record left, the closing animation plays once and then bagCount ends at
				// -1.
				if (slot == -1) {
					drawAnimFrame(14, 19, bagCount, 120, 290, 0, 0);
					bagCount++;
					if (bagCount >= endFrame2)
						bagCount = -1;
				} else {
					dialogReady = (kind = commandBuffer[slot * 3 + 0]) != 4;
					// Frames 4..8 slide the text in through barSteps, for example frame 5 gives
					// 120. Later frames hold at barSteps[4].
					if (bagCount >= 4 && bagCount <= 8)
						offset = barSteps[bagCount - 4];
					else if (bagCount > 8)
						offset = barSteps[4];
					drawAnimFrame(14, 18, bagCount, 120, 290, 0, 0);
					// Clearing the record and restarting bagCount at 0 lets the next record play.
					if (bagCount >= endFrame) {
						offset = 0;
						bagCount = 0;
						commandBuffer[slot * 3 + 0] = 0;
					} else
						bagCount++;
				}
				// An offset of 0 draws no text. That covers frames 0..3 and the final frame.
				if (offset != 0)
					if (kind == 1) {
						int i3 = flipped ? currentSlot : difficulty2;
						int i4 = flipped ? difficulty2 : currentSlot;
						int i5 = flipped ? 0 : 19;
						int i6 = flipped ? 19 : 0;
						int spare = 0;
						// Each x position uses fontWidth as left by the wrapText call just before
						// it, so keep this order.
						wrapText(hints[i3 * 3 + 1], offset, 298, 4098);
						int w1 = fontWidth;
						drawAnimFrame(14, 20, frameCount, offset + w1 + 20, 298, 0, 0);
						wrapText("" + stats[i5], offset + w1 + 20, 298, 4114);
						wrapText(hints[i4 * 3 + 1], offset + w1 + 40, 298, 4098);
						int w2 = fontWidth;
						drawAnimFrame(14, 20, frameCount, offset + w1 + 40 + w2 + 20, 298, 0, 0);
						wrapText("" + stats[i6], offset + w1 + 40 + w2 + 20, 298, 4114);
						wrapText(textTable[365 + round], offset + w1 + 40 + w2 + 50, 298, 4098);
						int w3 = fontWidth;
						drawAnimFrame(14, 21, frameCount, offset + w1 + 40 + w2 + 50 + w3 + 40, 298, 0, 0);
						wrapText(caption, offset + w1 + 40 + w2 + 50 + w3 + 40, 298, 4114);
					} else if (kind == 4) {
						byte b4 = bufferA[commandBuffer[slot * 3 + 1]];
						byte b5 = bufferA[commandBuffer[slot * 3 + 2]];
						drawAnimFrame(14, 22, frameCount, offset, 298, 0, 0);
						drawAnimFrame(14, 23, frameCount, offset + 210, 298, 0, 0);
						wrapText(labelsA[readValue(mapData2[0], 12 + b4 * 2)], offset + 20, 298, 4098);
						wrapText(labelsA[readValue(mapData2[0], 12 + b5 * 2)], offset + 180, 298, 4130);
					}
			} else if (actors[activePieceIndex].gridX == 2 || actors[activePieceIndex].gridX == 131072) {
				menuItems[21].paintGroupAt(graphics, 1, 0, 154, 309, 0, 0, 0, 0, -1);
				// The clip start moves right as cooldown falls. For example, with maxCooldown 100
				// and cooldown 25 it is 154 + 75*84/100 = 217. maxCooldown must not be zero.
				setClipRect(graphics, 154 + (Creature.maxCooldown - actors[activePieceIndex].cooldown) * 84 / Creature.maxCooldown, 309, 84, 11);
				menuItems[21].paintGroupAt(graphics, 2, 0, 154, 309, 0, 0, 0, 0, -1);
				setClipRect(graphics, 0, 0, 240, 320);
				int c1 = readValue(mapData2[0], 12 + actors[activePieceIndex].typeIndex * 2);
				wrapText(labelsA[c1], 196, 306, 4112);
			}
		if (equipSlot < 0 || bagSize != -1 || continueFlag != 0)
			;
		else {
			// Values from 1000 count up to 1004 and then turn the display off.
			if (equipSlot >= 1000) {
				if (equipSlot - 1000 >= 4)
					equipSlot = -1;
				else
					equipSlot++;
			} else {
				// The counter reveals the panel in stages: header at 4, then totals at 15, 20 and
				// 25, then the score at 30.
				if (equipSlot >= 4) {
					drawHeader(7, 0, 43, 0);
					drawSlotLabel(43, false);
					drawText(actors[0].subState != 113 ? labelsA[cameraX2] : labelsA[cameraY], 43, 7, false);
					if (equipSlot >= 30) {
						// Two digits are drawn at 200 and 217. A single digit is centred at 208.
						if (Creature.roundScore >= 10) {
							menuItems[5].paintFrameAt(graphics, 122 + Creature.roundScore / 10, 200, 291, 0, 0, 0, 0, 0);
							menuItems[5].paintFrameAt(graphics, 122 + Creature.roundScore % 10, 217, 291, 0, 0, 0, 0, 0);
						} else
							menuItems[5].paintFrameAt(graphics, 122 + Creature.roundScore % 10, 208, 291, 0, 0, 0, 0, 0);
					}
					if (equipSlot >= 15)
						drawText("" + (Creature.scoreBuffer[12] + Creature.scoreBuffer[15]), 43, 1, false);
					if (equipSlot >= 20)
						drawText("" + Creature.scoreBuffer[13], 43, 4, false);
					if (equipSlot >= 25)
						drawText("" + Creature.scoreBuffer[14], 43, 6, false);
				}
				equipSlot++;
			}
		}
		drawHint();
	}
	private static void drawHint() {
		if (dialogIndex >= 0) {
			drawSlotLabel(47, true);
			if (!recordDirty) {
				String text = textTable[321];
				int idx = 322;
				// Ranges: below 10 uses the default text. 10..20 uses seedTableAlt[dialogIndex -
				// 6], and 30..40 uses seedTable[dialogIndex - 26]. 41..60 uses a hint. Nothing is
				// drawn while recordDirty is set.
				if (dialogIndex < 10)
					idx = 323;
				else if (dialogIndex <= 20) {
					text = labelsA[Creature.seedTableAlt[dialogIndex - 11 + 5]];
					idx = 323;
				} else if (dialogIndex < 30)
					idx = 324;
				else if (dialogIndex <= 40) {
					text = labelsA[Creature.seedTable[dialogIndex - 31 + 5]];
					idx = 324;
				} else if (dialogIndex <= 60)
					text = hints[(dialogIndex - 51 + 30) * 3 + 2];
				drawText(textTable[316], 47, 4, false);
				drawText(text, 47, 3, false);
				drawText(textTable[idx], 47, 2, false);
			}
		}
	}
	public static void setState(int state) {
		// -1 always clears the state.
		if (state == -1) {
			bagSize = state;
			return;
		}
		// A running 7 or 8 cannot be replaced. While animSel is 9, only 7 or 8 is accepted.
		if (bagSize == 7 || bagSize == 8)
			;
		else if (animSel == 9 && state != 7 && state != 8)
			;
		else {
			bagSize = state;
			animFrame3 = 0;
		}
	}
	private static void drawBars(int offset) {
		int side = 0;
		int other = 1;
		if (!actors[0].facesLeft) {
			side = 1;
			other = 0;
		}
		// Bar height is a percentage of barMaxTable. For example, 50 and 80 give 40 pixels,
		// growing upward from barTopTable.
		int sideLen = hitCounts[side] * barMaxTable[animFrame] / 100;
		int group;
		int frame;
		if (actorEnabled[side]) {
			// A full side drains by 1 every third frame.
			if (frameCount % 3 == 0)
				adjustBar(side == 0, -1);
			setClipRect(graphics, 0, barTopTable[animFrame] - sideLen, 240, sideLen);
			group = 4;
			frame = 3;
		} else {
			setClipRect(graphics, 0, barTopTable[animFrame] - sideLen, 240, sideLen);
			group = 4;
			frame = 1;
		}
		// There are four frames per animFrame. Frames 0/1 are idle and 2/3 are full, and each side
		// uses its own parity.
		drawAnimFrame(group, frame + animFrame * 4, elapsedTicks, 120 - offset, 0, 0, 0);
		int otherLen = hitCounts[other] * barMaxTable[animFrame] / 100;
		int group2;
		int frame2;
		if (actorEnabled[other]) {
			if (frameCount % 3 == 0)
				adjustBar(other == 0, -1);
			setClipRect(graphics, 0, barTopTable[animFrame] - otherLen, 240, otherLen);
			group2 = 4;
			frame2 = 2;
		} else {
			setClipRect(graphics, 0, barTopTable[animFrame] - otherLen, 240, otherLen);
			group2 = 4;
			frame2 = 0;
		}
		drawAnimFrame(group2, frame2 + animFrame * 4, elapsedTicks, 120 - offset, 0, 0, 0);
		setClipRect(graphics, 0, 0, 240, 320);
	}
	static void adjustBar(boolean isLeft, int delta) {
		// Negative deltas are ignored unless blinkOn is set.
		if (!barsActive || screenId != 5)
			;
		else if (!blinkOn && delta < 0)
			;
		else {
			int side = isLeft ? 0 : 1;
			int from = isLeft ? 0 : 5;
			int to = isLeft ? 4 : 9;
			if (!actorEnabled[side]) {
				// While a side is not full, it only accumulates. Reaching 100 clamps it, marks it
				// full, and refreshes moods for actors 0..4 or 5..9.
				hitCounts[side] += delta;
				if (hitCounts[side] >= 100) {
					hitCounts[side] = 100;
					actorEnabled[side] = true;
					for (int k = from; k <= to; k++)
						actors[k].refreshMood();
				} else if (hitCounts[side] < 0) {
					hitCounts[side] = 0;
					return;
				}
			} else if (delta < 0) {
				hitCounts[side] += delta;
				if (hitCounts[side] < 0) {
					hitCounts[side] = 0;
					actorEnabled[side] = false;
					for (int k = from; k <= to; k++)
						actors[k].refreshMood();
				}
			}
		}
	}
	static void setComboState(int state) {
		comboMax = state;
		cursorState = 0;
		coinCount = 0;
		blinkTimer = 0;
		comboCount = 0;
		if (comboMax == 0) {
			Creature.cutsceneFlag = false;
			return;
		}
		// critCount stays at 15 or above because drawPlayers indexes cursorLimits[critCount - 15].
		// So damageDealt must keep that index in range.
		if (comboMax == 3)
			critCount = gameMode == 64 ? 21 : (Creature.stealthLevel != 1 || !critActive ? 17 : 15);
		else
			critCount = 15 + damageDealt;
	}
	private static void drawPlayers() {
		if (comboMax == 1 || comboMax == 2) {
			// On release, coinCount is decremented before testing. Only 7 up to the limit
			// succeeds, and anything else sets combo 3.
			if (!isHeld(256) && cursorState == 0) {
				if (coinCount > 0)
					coinCount--;
				if (coinCount > 6 && coinCount < cursorLimits[critCount - 15])
					cursorState = 1;
				else {
					combo = 3;
					cursorState = 2;
				}
				comboCount = 4;
			}
			if (comboCount % 2 == 0)
				drawAnimFrame(22, critCount, coinCount, 140 + (invertDisplay ? 1 : -1) * 0, 80, 0, 0);
			if (isHeld(256)) {
				if (cursorState == 0)
					coinCount++;
				// Holding past 15 clamps the count and fails.
				if (coinCount >= 16) {
					combo = 3;
					coinCount = 15;
					cursorState = 2;
					comboCount = 4;
				}
			}
			if (comboCount > 0)
				comboCount--;
		}
	}
	private static void handleStartKeys() {
		drawSlotLabel(45, true);
		if (isKeyHeld(1048576)) {
			setMode(24, 0);
			return;
		}
		if (isKeyHeld(2105360)) {
			savedMode = -1;
			// For menuIndex beyond 1, only gameMode is set, to 16.
			gameMode = menuIndex == 0 ? 32 : 16;
			if (menuIndex == 0) {
				gameMode = 32;
				currentSlot = 0;
				difficulty2 = 1;
			} else if (menuIndex == 1) {
				gameMode = 16;
				continueFlag = 12;
				cameraX2 = Creature.seedTable[0];
				currentSlot = 31;
				difficulty2 = 30;
			}
			setMode(30, 0);
			return;
		}
		handleOtherKeys();
	}
	private static void handleSelectKeys() {
		drawSlotLabel(21, true);
		if (isKeyHeld(3153936)) {
			// Each mode records completion in its own saveData byte, from 7 to 10.
			if (gameMode == 16)
				saveData[10] = 1;
			else if (gameMode == 2)
				saveData[7] = 1;
			else if (gameMode == 1)
				saveData[8] = 1;
			else
				saveData[9] = 1;
			advanceRound(true);
			if (isKeyHeld(2105360)) {
				// The current slots, mode and flipped state are stashed so they can be restored
				// later. A savedMode of -1 means nothing is stashed.
				savedLeft = currentSlot;
				savedRight = difficulty2;
				savedMode = gameMode;
				bonusActive = flipped;
				if (gameMode != 16) {
					gameMode = 32;
					currentSlot = 0;
					difficulty2 = 1;
					flipped = true;
				} else
					continueFlag = 12;
			}
			setMode(30, 0);
		}
	}
	// lockSelf freezes the target, lockAll freezes every actor and the hero,
	// lockOthers freezes every actor except the target
	private static void lockSlot(int mode, int target) {
		idleCounter = 0;
		continueFlag = mode;
		inCutscene = false;
		int lockSelf = 0;
		int lockAll = 0;
		int lockOthers = 0;
		// Modes 8, 12 and unlisted values only reset idleCounter, continueFlag and inCutscene.
		if (mode == 1)
			lockAll = 1;
		else if (mode == 2) {
			lockSelf = 1;
			Creature.abilityMask &= ~1;
			Creature.abilityMask &= ~2;
		} else if (mode == 3) {
			lockSelf = 1;
			Creature.abilityMask |= 1;
		} else if (mode == 4) {
			lockOthers = 1;
			Creature.abilityMask &= ~1;
			Creature.abilityMask |= 2;
			Creature.abilityMask &= ~8;
			Creature.abilityMask &= ~32;
		} else if (mode == 5) {
			lockSelf = 1;
			Creature.abilityMask |= 8;
		} else if (mode == 6) {
			// Mode 6 freezes the target without calling setTarget, unlike lockSelf.
			actors[target].frozen = true;
			lockOthers = 1;
			Creature.abilityMask |= 32;
			Creature.abilityMask &= ~8;
		} else if (mode == 7) {
			lockOthers = 1;
			Creature.abilityMask &= ~32;
		} else if (mode == 9) {
			lockAll = 1;
			actors[5].startStrike();
		} else if (mode == 10) {
			actors[1].setTarget(147, actors[1].direction);
			Creature.lockedTarget = 1;
			Creature.gameState = 0;
			Creature.stolenFlag = false;
			lockOthers = 1;
		} else if (mode == 11) {
			// Mode 11 freezes every actor but not the hero.
			lockSelf = 1;
			lockOthers = 1;
		} else if (mode == 13) {
			lockSelf = 1;
		}
		// lockAll freezes without calling setTarget.
		if (lockAll != 0) {
			for (int k = 0; k <= 9; k++)
				actors[k].frozen = true;
			hero.frozen = true;
		}
		if (lockSelf != 0) {
			actors[target].frozen = true;
			actors[target].setTarget(actors[target].engaged ? 1 : 0, actors[target].direction);
		}
		// A target outside 0..9 freezes all ten actors.
		if (lockOthers != 0)
			for (int k = 0; k <= 9; k++)
				if (k != target) {
					actors[k].frozen = true;
					actors[k].setTarget(actors[k].engaged ? 1 : 0, actors[k].direction);
				}
	}
}
