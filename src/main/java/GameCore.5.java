import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable
{
	public static final int[] enemyHealths;
	public static Display display;
	public static Graphics graphics;
	public static boolean running;
	public static int screenId;
	public static long lastTickTime;
	public static long frameCount;
	public static SpriteSet[] menuItems;
	public static int animFrame;
	public static int coins;
	static int columnCount;
	static int lastKeyState;
	static byte[] mapData;
	static int cameraX;
	static int writePosition;
	static int viewX;
	static int viewY;
	static Creature[] actors;
	static Creature[] backObjects;
	static Actor[] monsterList;
	static Actor[] effectList;
	static Actor[] projectileList;
	static int logicTimer;
	public static int difficulty;
	public static int bestScore;
	public static int currentSlot;
	public static int difficulty2;
	static int cameraX2;
	static int cameraY;
	public static boolean flipped;
	static int stageIndex;
	static String dialogTitle;
	static String[][] menuLabels;
	static boolean pendingPause;
	static boolean isFullUpdate;
	static int lineHeight;
	static short[] stats;
	static int cachedRoll;
	static short[] glyphHeights;
	static int glyphStart;
	static int maxGlyphIndex;
	static byte[][] mapData2;
	public static int round;
	static byte[][][] animationFrames;
	static byte[] bufferB;
	static String[] labelsA;
	static String[] hints;
	static boolean inputLocked;
	static boolean hasSaveData;
	static int nextLevelId;
	static int pendingStageB;
	static int gameMode;
	static boolean canSkip;
	static Creature currentWorld;
	public static int playerLevel;
	public static int playerExp;
	public static int cursorX;
	public static int cursorY;
	public static final int[] armorValues;
	public static final int[] accessoryValues;
	public static final int[] fixedPositionsA;
	public static final int[] fixedPositionsB;
	public static final int[] bonusValues;
	static int dialogIndex;
	static byte[] commandBuffer;
	static boolean[] actorEnabled;
	static int[] hitCounts;
	static int activeIndex;
	static int continueFlag;
	static boolean levelClear;
	static boolean chunkLoaded;
	static int readPosition;
	static int writePosition2;
	public static long lastTick;
	static int formationA;
	static int formationB;
	static int keyPressed;
	static int keyReleased;
	static int flags;
	static int flagsB;
	static boolean pendingBack;
	static boolean followPlayer;
	static int maxCameraX;
	static int pointerStartX;
	static int pointerDeltaX;
	static int pointerY;
	static int pointerStartY;
	public static short viewLeft;
	public static short screenHeight;
	static short screenTiles2;
	public static Image spriteSheet0;
	public static Image spriteSheet1;
	public static int tilesPerRow0;
	public static int tilesPerRow1;
	static int bufferStride;
	static Image backBuffer;
	public static Graphics bitGraphics;
	static Image bufferImage;
	public static Graphics bufferGraphics;
	static int activeIndex2;
	public static int fontWidth;
	public static int delayFrames;
	public static boolean redrawPending2;
	public static String[] textTable;
	public static byte[] imageData;
	public static byte[] imageMask;
	static byte[] saveData;
	static final int[] levelSizes;
	static int keyCode;
	static int menuIndex;
	static int recordVersion;
	static boolean recordDirty;
	static int recordSize;
	static int recordLimit;

	private static void updateSelection()
	{
		// Without canSkip, val is fixed at 31 and labels come from the seed tables instead of val
		// * 10 + i.
		byte val = canSkip ? saveData[40] : 31;
		boolean enabled = true;

		setScreenMode(keyCode, enabled);

		if (keyCode == 15) {
			int[] seed;
			int id;
			byte val2;

			if (canSkip) {
				seed = Creature.seedTable;
				recordVersion = 10;
				id = gameMode == 16 ? 120 : 118;
				val2 = animationFrames[0][menuIndex][gameMode == 16 ? 8 : 6];
			} else {
				if (gameMode == 16) {
					seed = Creature.seedTable;
					id = 120;
					recordVersion = 5 + saveData[14];
					val2 = animationFrames[0][menuIndex][8];
				} else {
					seed = Creature.seedTableAlt;
					id = 118;
					recordVersion = 5 + saveData[15];
					if (recordVersion > 10) {
						recordVersion = 10;
					}
					val2 = animationFrames[0][menuIndex][6];
				}
			}
			final byte val3 = val2;
			if (!recordDirty) {
				for (int i = 0; i < 10; ++i) {
					// recordSize is nonzero only while the highlighted row is drawn, and is reset
					// after the loop.
					recordSize = menuIndex == i ? -7 : 0;
					drawIconAt(-1, 15, 2 + i, menuIndex == i);
					int idx = canSkip ? val * 10 + i : seed[i];
					drawText(i < recordVersion ? labelsA[idx] : "????", 15, 12 + i, false);
					if (i < recordVersion) {
						drawIconAt(animationFrames[0][i][0] + 28, 15, 23 + i, false);
					}
				}
				recordSize = 0;
				drawText(textTable[id], 15, 35, false);
				drawCounter(val3, 15, 34);

				drawText(val3 + "", 15, 46, false);
				drawText(hints[(canSkip ? val : seed[menuIndex] / 10) * 3], 15, 40, false);

				currentWorld.loadParams(animationFrames[0][menuIndex]);
				currentWorld.baseX = currentWorld.waitTimer;
				currentWorld.spriteIndex = 0;
				currentWorld.baseY = menuIndex;
				menuItems[currentWorld.spriteIndex].paintGroupAt(graphics, currentWorld.frame, currentWorld.frameSub, 180,
						263, currentWorld.direction, 0, 0, currentWorld.baseX, currentWorld.baseY);
				currentWorld.updateFrame();
			}
		} else if (keyCode == 42 && !recordDirty) {
			// Rows below recordVersion are unlocked. The row equal to saveData[16] gets frame 5,
			// and rows from recordVersion onward get frame 6.
			recordVersion = 1 + saveData[14];
			if (recordVersion > 5) {
				recordVersion = 5;
			}
			for (int i = 0; i < 5; ++i) {
				drawText(null, 42, 10 + i, i == menuIndex);
				if (i < recordVersion) {
					if (i == saveData[16]) {
						drawAnimFrame(15, 5, frameCount, 120 + fontWidth / 2 + 5, recordLimit - 3, 0, 0);
					}
				} else {
					drawAnimFrame(15, 6, frameCount, 120 + fontWidth / 2 + 5, recordLimit - 3, 0, 0);
				}
			}
		} else if (keyCode == 41 && !recordDirty) {
			recordVersion = 1 + saveData[15];
			if (recordVersion > 8) {
				recordVersion = 8;
			}
			for (int i = 0; i < 8; ++i) {
				drawText(null, 41, 10 + i, i == menuIndex);
				if (i < recordVersion) {
					if (i == saveData[17]) {
						drawAnimFrame(15, 5, frameCount, 120 + fontWidth / 2 + 2, recordLimit - 3, 0, 0);
					}
				} else {
					drawAnimFrame(15, 6, frameCount, 120 + fontWidth / 2 + 2, recordLimit - 3, 0, 0);
				}
			}
		}

		if (isKeyHeld(2105360) && !recordDirty) {
			boolean flag = false;
			if (keyCode == 14) {
				gameMode = menuIndex == 0 ? 8 : menuIndex == 1 ? 16 : gameMode;
				screenId = 19;
				logicTimer = 0;
			} else if (keyCode == 15) {
				if (gameMode == 16) {
					cameraX2 = canSkip ? val * 10 + menuIndex : Creature.seedTable[menuIndex];
					if (canSkip) {
						// Difficulty 0, 1 and 2 give 0, 2 and 4 here, and 0, 3 and 7 on the other
						// branch.
						lineHeight = difficulty == 0 ? 0 : 2 + (difficulty == 1 ? 0 : 2);
						flag = true;
					} else {
						changeScreen(42, 0);
					}
				} else {
					cameraX2 = canSkip ? val * 10 + menuIndex : Creature.seedTableAlt[menuIndex];
					if (canSkip) {
						lineHeight = difficulty == 0 ? 0 : 3 + (difficulty == 1 ? 0 : 4);
						flag = true;
					} else {
						changeScreen(41, 0);
					}
				}
			} else {
				lineHeight = menuIndex;
				flag = true;
			}

			if (flag) {
				resetSelection();
				currentSlot = val;
				difficulty2 = 30;
				continueFlag = 0;
				logicTimer = 0;
				if (gameMode == 8) {
					changeScreen(30, 0);
					// 100 matches no row index, so the marker frame is no longer drawn for this
					// row on screen 41. The same holds for screen 42 below.
					if (!canSkip && saveData[17] == lineHeight) {
						saveData[17] = 100;
						saveProgress(true);
					}
				} else if (gameMode == 16) {
					int rand = Actor.randomInt(0, 2);
					// pick an opponent that differs from the chosen one
					cameraY = Creature.seedTable[(lineHeight << 1) + rand];
					if (cameraY == cameraX2) {
						cameraY = Creature.seedTable[1 - rand + (lineHeight << 1)];
					}
					changeScreen(saveData[10] == 0 ? 21 : 30, 0);
					if (!canSkip && saveData[16] == lineHeight) {
						saveData[16] = 100;
						saveProgress(true);
					}
				}
			}
			SoundPlayer.play(11);
		} else if (isKeyHeld(1048576)) {
			if (keyCode == 14) {
				changeScreen(32, 0);
			} else if (keyCode == 15) {
				resetSelection();
				if (canSkip) {
					resetSlide();
					menuIndex = 0;
				} else {
					changeScreen(14, 0);
				}
			} else if (keyCode == 42 || keyCode == 41) {
				// With no world loaded, this returns straight to screen 19 instead of the card
				// screen.
				if (currentWorld == null) {
					screenId = 19;
					logicTimer = 0;
				} else {
					changeScreen(15, 0);
				}
			}
			clearInput();
		} else {
			processInput();
		}
	}

	private static void updateIntro()
	{
		setPaused(false);

		setScreenMode(1, true);
		if (isKeyHeld(2097152)) {
			initBattle();
			resetRound();
			screenId = 5;
			lastTick = lastTickTime;
		} else {
			// The sound at the end plays only when one of the two keys acted.
			if (!isKeyHeld(1048576)) {
				return;
			}
			delayFrames = 5;
			inputLocked = true;
			hasSaveData = true;
			nextLevelId = 32;
			pendingStageB = -1;
			screenId = 8;
			clearInput();
		}
		SoundPlayer.play(11);
	}

	private static void drawStatsTable()
	{

		setScreenMode(8, true);

		wrapText(hints[currentSlot * 3 + 2], 10, 60, 4096);
		wrapText(hints[difficulty2 * 3 + 2], 230, 60, 4128);
		final int GAP = 18;
		for (int i = 0; i <= 11; ++i) {
			int id = 199 + i;
			wrapText(textTable[id], 120, 90 + i * GAP, 4112);
			// the higher value of each pair is drawn highlighted
			wrapText(stats[0 + i] + "", 10, 90 + i * GAP, 4096 + (stats[0 + i] > stats[19 + i] ? 1 : 0));
			wrapText(stats[19 + i] + "", 230, 90 + i * GAP, 4128 + (stats[19 + i] > stats[0 + i] ? 1 : 0));
		}

		if (isKeyHeld(2105360)) {
			SoundPlayer.play(11);
			currentWorld = new Creature(0, 10);
			currentWorld.loadParams(
					animationFrames[cachedRoll / 10][cachedRoll % 10]);
			// Away-side players use a sprite variant offset by 2.
			currentWorld.baseX = currentWorld.waitTimer + (cachedRoll < 10 ? 0 : 2);
			currentWorld.spriteIndex = 0;
			currentWorld.baseY = cachedRoll % 10;
			changeScreen(5, 0);
		}
	}

	static void addStat(int side, int type, int delta)
	{
		if (side == -1) {
			return;
		}
		if (type == 0) {
			if (actors[side].isHomeTeam) {
				// This captures the side total before delta is added.
				playerLevel = stats[0];
				cursorX = 24;
			} else {
				playerExp = stats[19];
				cursorY = 24;
			}
		}
		// stats keeps 19 totals per side, with away values at offset 19. glyphHeights keeps 19 per
		// player, with away players shifted by 10. For example, away player 3 with type 5 gives (3
		// + 10) * 19 + 5 = 252.
		stats[type + (actors[side].isHomeTeam ? 0 : 19)] += delta;
		glyphHeights[(actors[side].isHomeTeam ? actors[side].disabledTimer
				: actors[side].disabledTimer + 10) * 19 + type] += delta;
	}

	private static void drawResults()
	{
		setScreenMode(5, keyCode == 5);

		int id = difficulty2;
		if (cachedRoll < 10) {
			id = currentSlot;
		}

		// cachedRoll / 10 selects the side and cachedRoll % 10 the player, so the id is read from
		// offset 12 + player * 2.
		int len = readUnsigned(mapData2[cachedRoll / 10], 12 + cachedRoll % 10 * 2);
		drawText(labelsA[len], 5, 20, false);

		drawIconAt(id, 5, 22, false);

		for (int i = 0; i <= 11; ++i) {
			drawText(glyphHeights[cachedRoll * 19 + i] + "", 5, 23 + i, false);
		}

		menuItems[currentWorld.spriteIndex].paintGroupAt(graphics, currentWorld.frame, currentWorld.frameSub, 180, 215,
				currentWorld.direction, 0, 0, currentWorld.baseX, currentWorld.baseY);
		currentWorld.updateFrame();

		if (keyCode == 47) {
			drawFooter();
		}

		if (isKeyHeld(2105360)) {
			boolean flag = true;
			if (keyCode == 5) {
				// The count stops at 50, so the thresholds 1, 5, 10 and 30 each fire once. At a
				// threshold the dialog is shown instead of leaving the screen.
				if (saveData[18] < 50) {
					saveData[18]++;
				}
				if (saveData[18] == 1 || saveData[18] == 5 || saveData[18] == 10 || saveData[18] == 30) {
					saveData[21]++;
					dialogIndex = saveData[21] + 50;
					flag = false;
				}
				saveProgress(true);
			}

			if (flag) {
				SoundPlayer.stopAll();
				if (gameMode == 4) {
					enterStage(1);
				} else {
					changeScreen(32, 0);
				}
				// These per-match arrays are rebuilt by initBattle and setCell on the next load.
				animationFrames = (byte[][][]) null;
				mapData2 = (byte[][]) null;
				stats = null;
				glyphHeights = null;
				resetSelection();
			} else {
				SoundPlayer.play(2, false);
				changeScreen(47, 0);
			}
		}
	}

	/**
	 * This converts count pairs to percentages in glyphHeights in place, so calling it twice would
	 * divide already converted values again.
	 */
	private static int pickWinner()
	{
		for (int i = 0; i < 20; ++i) {
			normalizeStat(i * 19 + 1, i * 19 + 2, false);
			normalizeStat(i * 19 + 12, i * 19 + 13, false);
		}

		// the two best players of the winning side by their first stat
		short a = 0;
		// Players 0 to 9 belong to the home side and 10 to 19 to the away side. A tie in stats[0]
		// goes to the away side.
		int start = stats[0] > stats[19] ? 0 : 10;
		int id = start;
		for (int i = start; i < start + 10; ++i) {
			if (glyphHeights[i * 19 + 0] > a) {
				a = glyphHeights[i * 19 + 0];
				id = i;
			}
		}
		int s = id;

		// id is not reset here, so if no other player scores above 0, t equals s and every later
		// comparison ties, returning s.
		short b = 0;
		for (int i = start; i < start + 10; ++i) {
			if (i != s && glyphHeights[i * 19 + 0] > b) {
				b = glyphHeights[i * 19 + 0];
				id = i;
			}
		}
		int t = id;

		// A lead of more than 15 in stat 0 decides outright.
		if (glyphHeights[s * 19 + 0] > glyphHeights[t * 19 + 0] + 15) {
			return s;
		}

		int x = 0;
		int y = 0;
		for (int i = 1; i <= 10; ++i) {
			int u = 0;
			if (glyphHeights[s * 19 + i] > glyphHeights[t * 19 + i]) {
				u = 1;
			} else if (glyphHeights[s * 19 + i] < glyphHeights[t * 19 + i]) {
				u = -1;
			}
			// Stats 1 to 6 vote in x and stats 7 to 9 in y. For stat 10 the lower value wins its y
			// vote.
			if (i <= 6) {
				x += u;
			} else if (i <= 9) {
				y += u;
			} else {
				y -= u;
			}
		}

		if (x > 0) {
			return s;
		} else if (x < 0) {
			return t;
		} else if (y > 0) {
			return s;
		} else if (y < 0) {
			return t;
		}

		return glyphHeights[s * 19 + 0] >= glyphHeights[t * 19 + 0] ? s : t;
	}

	/**
	 * This turns a value into a percentage of its partner, for example 3 of 4 gives 75. A zero
	 * divisor leaves the value unchanged.
	 */
	private static void normalizeStat(int curPos, int maxPos, boolean isB)
	{
		if (isB) {
			if (stats[curPos] == 0) {
				return;
			}
			stats[maxPos] = (short)(stats[maxPos] * 100 / stats[curPos]);
		} else {
			if (glyphHeights[curPos] == 0) {
				return;
			}
			glyphHeights[maxPos] = (short)(glyphHeights[maxPos] * 100 / glyphHeights[curPos]);
		}
	}

	private static void drawProgress()
	{
		setScreenMode(30, true);

		if (logicTimer <= 25 + maxGlyphIndex) {
			drawCounter(-1, 30, 4);
			// For example, maxGlyphIndex 5 and logicTimer 15 gives 15 * 100 / 30 = 50.
			drawCounter(logicTimer * 100 / (25 + maxGlyphIndex), 30, 7);
		} else if (frameCount % 8L < 5L) {
			drawText(null, 30, 8, false);
		}
		setClipRect(graphics, 0, 0, 240, 320);
		drawText(textTable[glyphStart], 30, 6, false);

		if (logicTimer > 25 + maxGlyphIndex) {
			// The timer is held just past the end so the finished state persists until a key is
			// pressed.
			logicTimer = 25 + maxGlyphIndex + 1;
			if (isKeyHeld(8208)) {
				if (gameMode <= 4) {
					changeScreen(12, -1);
				} else {
					screenId = 5;
				}
				logicTimer = 0;
				clearInput();
			}
		}
	}

	// performs one loading step per call while the loading screen is shown
	public static void showMenu()
	{
		// Because animFrame is reset here, the text table lookups below always resolve to entries
		// 1, 2 and 7.
		animFrame = 0;
		if (screenId != 4 || redrawPending2) {
			return;
		}

		if (logicTimer == 0) {
			startLoad();
		} else if (logicTimer >= 1 && logicTimer <= 1 + maxGlyphIndex) {
			// do nothing
		} else if (logicTimer == 1 + maxGlyphIndex + 1) {
			viewLeft = 0;
			screenHeight = 320;
			// The row count is rounded up to whole 16-pixel tiles: (320 + 15) >> 4 = 20. The
			// stride adds one spare row, (20 + 1) << 4 = 336, so the back buffer is 256 by 336.
			screenTiles2 = (short)(screenHeight + 16 - 1 >> 4);
			bufferStride = (screenTiles2 + 1) << 4;
			backBuffer = Image.createImage(240 + 16, bufferStride);
			bitGraphics = backBuffer.getGraphics();
		} else if (logicTimer == 1 + maxGlyphIndex + 2) {
			try {
				if (gameMode == 32) {
					coins = 0;
				} else if (gameMode == 4 || gameMode == 2) {
					// Mode 1 keeps the previous coins value. coins affects only the second sheet's
					// decoding.
					coins = (flipped ? currentSlot : difficulty2) % 10;
				} else if (gameMode != 1) {
					coins = Actor.randomInt(0, 10);
				}
				DataInputStream dis = openStream(textTable[1 + animFrame * 2]);
				byte[] data = new byte[46686];
				dis.read(data, 0, data.length);
				closeStream(dis);
				spriteSheet0 = decodeImage(data, 0);
			} catch (Exception e) {
			}
		} else if (logicTimer == 1 + maxGlyphIndex + 3) {
			try {
				DataInputStream dis = openStream(textTable[2 + animFrame * 2]);
				byte[] data = new byte[46686];
				dis.read(data, 0, data.length);
				closeStream(dis);
				spriteSheet1 = decodeImage(data, coins);

				// Sprite sheets are cut into 16-pixel tiles.
				tilesPerRow0 = spriteSheet0.getWidth() / 16;
				tilesPerRow1 = spriteSheet1.getWidth() / 16;

				pointerY = -1;
				pointerStartX = -1;
				pointerStartY = -1;
				pointerDeltaX = -1;
			} catch (Exception e) {
			}
		} else if (logicTimer == 1 + maxGlyphIndex + 4) {
			try {
				mapData = readPacked(openStream(textTable[7 + animFrame]), 0);

				// map header: two size values, followed by the tile data
				columnCount = readUnsigned(mapData, 0);
				lastKeyState = readUnsigned(mapData, 2);
				// System.arraycopy handles overlapping ranges, so this in-place shift left by four
				// bytes over the header is sound; tile data then starts at index 0, and the last
				// four bytes keep their old values.
				System.arraycopy(mapData, 4, mapData, 0, mapData.length - 4);

				bufferImage = Image.createImage(60, 75);
				bufferGraphics = bufferImage.getGraphics();
			} catch (Exception e) {
			}
		} else if (logicTimer >= 1 + maxGlyphIndex + 5 && logicTimer <= 1 + maxGlyphIndex + 11) {
			// Cells are filled over seven ticks and cleared over the next nine.
			fillCell(1 + maxGlyphIndex + 5, logicTimer, true);
		} else if (logicTimer >= 1 + maxGlyphIndex + 12 && logicTimer <= 1 + maxGlyphIndex + 20) {
			clearCell(1 + maxGlyphIndex + 12, logicTimer);
		} else if (logicTimer == 1 + maxGlyphIndex + 21) {
			initBattle();

			// In mode 4, card data is not reloaded when saveData[46] is half of
			// levelSizes[saveData[41]].
			if (!(saveData[46] == levelSizes[saveData[41]] / 2 && gameMode == 4)) {
				if (saveData[40] == 30) {
					setCell(currentSlot, difficulty2, false);
				} else {
					setCell(currentSlot, difficulty2, false);
				}
			}
		} else if (logicTimer == 1 + maxGlyphIndex + 22) {
			initSprites();
			initItems();
		} else if (logicTimer == 1 + maxGlyphIndex + 23) {
			resetGame();
			resetRound();
		}
		logicTimer++;
	}

	private static void setMusic(int id)
	{
		if (id == -1)
			SoundPlayer.stopMusic();
		else
			SoundPlayer.playMusic(id);
	}

	private static byte[] readItemRecord(int pos)
	{
		byte[] data = new byte[19];
		// pos is a record index into 19-byte slices. An index past the table makes arraycopy
		// throw.
		System.arraycopy(imageMask, pos * 19, data, 0, data.length);
		return data;
	}

	private static byte[] readCardRecord(int pos)
	{
		byte[] data = new byte[14];
		System.arraycopy(imageData, pos * 14, data, 0, data.length);
		return data;
	}

	private static void setCell(int pos1, int pos2, boolean isInit)
	{
		// Each mapData2 row is 32 bytes: 12 bytes from the item record, then ten two-byte ids at
		// offsets 12 to 31. drawResults reads these ids back.
		mapData2 = new byte[2][32];
		animationFrames = new byte[2][10][14];

		// A slot outside 0 to 38 leaves that side all zero.
		if (pos1 >= 0 && pos1 <= 38) {
			System.arraycopy(readItemRecord(pos1), 0, mapData2[0], 0, 12);
			for (int i = 0; i < 10; ++i) {
				int id = gameMode == 16 && !canSkip ? Creature.seedTable[i] :
						gameMode == 8 && !canSkip ? Creature.seedTableAlt[i] : pos1 * 10 + i;
				animationFrames[0][i] = readCardRecord(id);
				putValue(mapData2[0], 12 + i * 2, id);
			}
		}

		if (pos2 >= 0 && pos2 <= 38) {
			System.arraycopy(readItemRecord(pos2), 0, mapData2[1], 0, 12);
			for (int i = 0; i < 10; ++i) {
				int id = gameMode == 16 && !canSkip ? Creature.seedTable[i] :
						gameMode == 8 && !canSkip ? Creature.seedTableAlt[i] : pos2 * 10 + i;
				animationFrames[1][i] = readCardRecord(id);
				putValue(mapData2[1], 12 + i * 2, id);
			}

			// In modes 16 and 8 the picked cards replace slot 0. Difficulty scaling applies only
			// outside these modes, and only when isInit is false.
			if (gameMode == 16) {
				animationFrames[0][0] = readCardRecord(cameraX2);
				animationFrames[1][0] = readCardRecord(cameraY);
			} else if (gameMode == 8) {
				animationFrames[0][0] = readCardRecord(cameraX2);
			} else if (!isInit) {
				// scale the opponent's attributes by the difficulty setting
				for (int i = 0; i < 10; ++i) {
					for (int j = 5; j <= 12; ++j) {
						animationFrames[1][i][j] =
								(byte)(animationFrames[1][i][j] * Creature.speedTableJ[difficulty] / 100);
					}
				}
			}
		}
	}

	private static void initBattle()
	{
		cameraX = 240;
		writePosition = 0;
		pendingBack = false;
		followPlayer = true;
		// For example, 40 columns gives 640 - 240 = 400. A map narrower than 15 columns gives a
		// negative limit.
		maxCameraX = columnCount * 16 - 240;

		menuItems[0].mode = 4;
		menuItems[3].mode = 6;

		round = -1;
		cachedRoll = -1;
		activeIndex2 = 0;
		activeIndex = 0;
		hitCounts = new int[2];
		actorEnabled = new boolean[2];

		// This gives two sides of 19 totals and 20 players of 19 stats each, 380 shorts in all.
		stats = new short[19 * 2];
		glyphHeights = new short[19 * 20];

		if (gameMode == 2 || gameMode == 4 || gameMode == 1) {
			chunkLoaded = true;

			readPosition = flipped ? 0 : 5;
			writePosition2 = 24;
		}

		Creature.activeTarget = -1;
		Creature.lastTarget = -1;

		levelClear = false;
		commandBuffer = new byte[45];
		bufferB = new byte[10];

		formationA = 0;
		keyPressed = 3;
		flags = 33;

		int rand = Actor.randomInt(0, 4);
		formationB = 0;
		keyReleased = 3;
		flagsB = 34;

		// For example, rand 2 gives formationB 2 and keyReleased 9. A rand of 3 instead sets bit
		// 4, making flagsB 38.
		if (rand < 3) {
			formationB += rand;
			keyReleased += rand * 3;
		} else {
			flagsB |= 4;
		}
		Creature.stealthLevel = Creature.scoreTable[bestScore];
	}

}
