import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Core game class implementing game state management and rendering.
 * Extends Canvas and implements Runnable for the game loop.
 */
public final class GameCore
		extends Canvas
		implements Runnable {

	public static final int[] ditherTable;

	public static final int[] cellValues;

	/** The running MIDlet; used to read application properties. */
	public static GloftKBPB midlet;

	/** The display instance for the game. */
	public static Display display;

	/** The graphics context for the game. */
	public static Graphics graphics;

	public static boolean running;

	/**
	 * The current screen identifier.
	 * Selects the handler that runs each frame.
	 */
	public static int screenId;

	public static long lastTickTime;

	/** Frame counter. */
	public static long frameCount;

	/** Random number generator used throughout the game. */
	public static Random random;

	public static boolean paused2;

	public static int activeKeys;

	public static int cursorY2;

	public static int keyMask;

	public static int frameCounter;

	public static SpriteSheet[] menuItems;

	public static SpriteSheet currentItem;

	public static int animFrame;

	public static int coins;

	public static SoundPlayer navigator;

	public static int cameraHeight;

	static int columnCount;

	static int lastKeyState;

	static byte[] mapData;

	/** Camera X position. */
	static int cameraX;

	/** Camera Y position. */
	static int camY;

	static int shakeY;

	/** Active creature slots. */
	static Creature[] actors;

	/** Creature pool, indexed through bufferA. */
	static Creature[] backObjects;

	/** The player character. */
	static Hunter hero;

	/** General-purpose counter for loops. */
	static int loopCounter;

	static int activeSlot;

	public static int difficulty;

	public static int currentSlot;

	public static int difficulty2;

	public static boolean flipped;

	/** Application property names of the promotion groups. */
	static final String[] labels;

	/** Link template read from the URL-TEMPLATE-GAME property. */
	static String bannerText;

	/** Set when a link template was found; links are then built from it. */
	static boolean useUrlTemplate;

	static int fadeStep;

	/** Whether any promotion entry was found. */
	static boolean paused;

	static int connectRetries;

	static int dialogColumn;

	static int downloadBytes;

	static int downloadTotal;

	static int errorCode;

	/** Number of entries in cameraPath. */
	static int followTarget;

	/** Indices of the promotion entries that were found. */
	static int[] cameraPath;

	static int[][] cardTable;

	/** Link strings of each promotion group. */
	static String[][] menuLabels;

	/** Original item index of each link in a promotion group. */
	static int[][] levelFlags;

	/** Entry number of each item of a promotion group. */
	static int[][] menuPositions;

	/** Number of links found in each promotion group. */
	static int[] menuDelays;

	static int menuCursor;

	static int firstVisibleSlot;

	static int boardSize;

	/** Links of the single promotion entries. */
	static String[] labels2;

	static int bonusTimer;

	static byte difficulty3;

	static boolean compactLayout;

	static int animFrame2;

	static int mouseX;

	static int mouseY;

	/** Text of the URL-PT property, with line breaks turned into '^'. */
	static String dialogText;

	/** Set when the URL-ORANGE property is 1. */
	static boolean dialogOpen;

	/** Operator link from the URL-OPERATOR property. */
	static String operatorUrl;

	/** Operator text from the URL-OPTXT property. */
	static String confirmText;

	static int lineCount;

	static byte[] bufferA;

	static boolean inputLocked;

	static boolean hasSaveData;

	static int nextLevelId;

	static int pendingStageB;

	/** Current game mode. */
	static int gameMode;

	static boolean canSkip;

	static long elapsedTicks;

	static int autoPauseTimer;

	/** Text id to display in dialog box. */
	static int dialogIndex;

	static byte[] commandBuffer;

	static int continueFlag;

	static int savedMode;

	static int savedLeft;

	static int bonusPoints;

	static boolean bonusActive;

	static int chunkIndex;

	/** Ring buffer of camera positions, two shorts per entry. */
	public static short[] cameraSaves;

	/** When set, camera positions are recorded into cameraSaves. */
	public static boolean canInput;

	/** Oldest entry of the camera ring buffer. */
	public static int cursorAngle;

	/** Next entry of the camera ring buffer. */
	public static int cursorRow;

	public static boolean busy;

	/** Selected entry of the camera ring buffer. */
	public static int cursorPos;

	public static int cursorBase;

	public static boolean confirmPending;

	public static boolean canExit;

	public static int activePieceIndex;

	public static int levelIndex;

	public static int activeActorIndex;

	public static long elapsedMillis;

	/** Bitfield of active/scheduled states. */
	static int flags;

	static boolean pendingBack;

	/** Frames during which input is cleared; decremented each frame. */
	public static int delayFrames;

	public static String[] textTable;

	/** Strings loaded from /IGP0.bin. */
	public static String[] labels3;

	static int itemBaseY;

	static int bonusX;

	static int bonusY;

	static boolean actionPending;

	static byte[] saveData;

	static boolean endFlag;

	/**
	 * Runs the per-frame handler of the current screen.
	 */
	private static void resetLevelData() {
		if ( cameraHeight == 320 ) {
			cameraHeight = 80;
		}
		// Input is cleared before the screen handler runs, so handlers see no keys during the
		// delay.
		if ( delayFrames > 0 ) {
			clearInput();
			--delayFrames;
		}
		// Screen ids without a case do nothing this frame.
		switch ( screenId ) {
			case 0: {
				GameCore.showTitle();
				return;
			}
			case 2: {
				GameCore.showIntro();
				return;
			}
			case 3: {
				GameCore.drawBackground();
				return;
			}
			case 4: {
				SoundPlayer.stop();
				GameCore.showStartScreen();
				return;
			}
			case 5: {
				GameCore.resetState();
				return;
			}
			case 6: {
				GameCore.runStateMachine();
				return;
			}
			case 8: {
				GameCore.advanceStage();
				return;
			}
			case 9: {
				GameCore.showGameOver();
				return;
			}
			case 10: {
				GameCore.showPause();
				return;
			}
			case 37: {
				if ( !actionPending ) {
					if ( saveData[1558] == 0 ) {
						GameCore.showTutorial();
						return;
					}
					if ( saveData[1663] < 64 ) {
						GameCore.showRoundEnd();
						return;
					}
					GameCore.setTimerState( 31, true );
					GameCore.drawPanel( 43, 31, 8, false );
					dialogIndex = saveData[21] + 50;
					GameCore.drawHint();
					GameCore.drawText( null, 31, 21, false );
					// break leaves the switch, so without this key the frame simply ends.
					if ( !GameCore.isKeyHeld( 2105360 ) ) break;
					GameCore.resetGameData( true );
					GameCore.resetLayout( true );
					GameCore.enterScreen( 32, 0 );
					return;
				}
				if ( saveData[1558] == 0 ) {
					GameCore.showTutorial();
				} else {
					GameCore.showRoundEnd();
				}
				GameCore.drawCounter( -1, 31, 23 );
				GameCore.drawText( null, 31, 24, false );
				GameCore.drawText( textTable[62], 31, 21, false );
				GameCore.drawText( textTable[65], 31, 22, false );
				if ( GameCore.isKeyHeld( 2097152 ) ) {
					GameCore.enterScreen( 32, 0 );
					actionPending = false;
					GameCore.clearInput();
					return;
				}
				if ( !GameCore.isKeyHeld( 1048576 ) ) break;
				actionPending = false;
				GameCore.clearInput();
				return;
			}
			case 14: {
				GameCore.showLoading();
				return;
			}
			case 16: {
				GameCore.showSettings();
				return;
			}
			case 17: {
				GameCore.showLevelSelect();
				return;
			}
			case 19: {
				GameCore.showEndScreen();
				return;
			}
			case 21: {
				GameCore.handleSelectKeys();
				return;
			}
			case 22: {
				GameCore.showNotice();
				return;
			}
			case 29: {
				GameCore.showSaveScreen();
				return;
			}
			case 31: {
				// Loaded once, on the first frame of screen 31, and kept afterwards.
				if ( labels3 == null ) {
					labels3 = GameCore.loadStrings( "/IGP0.bin", 1 );
				}
				GameCore.paintScreen();
				GameCore.handleStateInput();
				return;
			}
			case 39: {
				GameCore.showWinScreen();
				return;
			}
			case 40: {
				GameCore.showRanking();
				return;
			}
			case 41: {
				GameCore.showStats();
				return;
			}
			case 42: {
				GameCore.handleStartKeys();
				return;
			}
			case 44: {
				GameCore.showInfoScreen();
				return;
			}
			case 45: {
				GameCore.showMenuScreen();
				return;
			}
			case 25: {
				GameCore.showConfirm();
				return;
			}
			case 26: {
				GameCore.showFinal();
				return;
			}
			case 33: {
				GameCore.showResults();
				return;
			}
			case 34: {
				GameCore.showHelp();
				return;
			}
			case 35: {
				GameCore.showCredits();
				return;
			}
			case 36: {
				// Falls through to default, which does nothing.
				GameCore.showScores();
			}
			default:
		}
	}

	/**
	 * Prepares the transition out of screens 9, 10 and 21.
	 * Sets up next screen based on nextLevelId or special conditions.
	 */
	private static void handleStateChange() {
		if ( screenId == 9 || screenId == 10 || screenId == 21 ) {
			loopCounter = 0;
			if ( screenId == 21 ) {
				if ( savedMode != -1 ) {
					while ( loopCounter <= 6 ) {
						layoutButtons( true, false );
						++loopCounter;
					}
					// loopCounter is shared state, so it is cleared again after the seven
					// layoutButtons calls.
					loopCounter = 0;
					gameMode = savedMode;
					currentSlot = savedLeft;
					difficulty2 = bonusPoints;
					flipped = bonusActive;
					if ( savedMode == 16 ) {
						continueFlag = 0;
					}
					enterScreen( 30, 0 );
					return;
				}
				inputLocked = true;
				hasSaveData = true;
				nextLevelId = 45;
				pendingStageB = -1;
			} else {
				// Of screens 9 and 10, only screen 10 locks input.
				inputLocked = screenId != 9;
				hasSaveData = true;
				nextLevelId = -1;
				pendingStageB = screenId;
				if ( screenId == 10 ) {
					if ( canSkip ) {
						pendingStageB = 37;
						bonusX = 0;
						bonusY = -60;
						++saveData[46];
						itemBaseY = 260;
						difficulty = saveData[1];
						resetLayout( true );
					} else {
						GameCore.enterScreen( gameMode == 16 ? 42 : 41, lineCount );
					}
				}
			}
			// Every path except the savedMode return ends on screen 8, including the one that has
			// just called enterScreen.
			screenId = 8;
		}
	}

	/**
	 * Handles the special keys during gameplay.
	 */
	private static void handleSceneEvents() {
		if ( GameCore.isKeyHeld( 2097152 ) && endFlag && screenId == 5 ) {
			// Modes 8 to 64 go to screen 27; all other modes go to screen 26.
			GameCore.enterScreen( gameMode >= 8 && gameMode <= 64 ? 27 : 26, 0 );
			SoundPlayer.stop();
			SoundPlayer.pause();
		}
		if ( GameCore.isKeyHeld( 2105360 ) && chunkIndex == 4 ) {
			SoundPlayer.stop();
			GameCore.setScene( 5 );
		}
		if ( GameCore.isKeyHeld( 524288 ) && gameMode <= 4 && screenId == 5 ) {
			if ( busy || actors[activePieceIndex].action == 36 || actors[activePieceIndex].action == -1 || elapsedMillis <= 0L ) {
				return;
			}
			int pauseTime = 0;
			// Only bits 16-30 of gridX are tested; the sign bit is ignored.
			if ( ( actors[activePieceIndex].gridX & 0x7fff0000 ) != 0 ) {
				GameCore.applyPattern( 5 );
				// Clears bit 2 (value 4) of flags.
				flags &= -5;
				pauseTime = 0;
			} else {
				if ( !actors[activePieceIndex].engaged ) {
					return;
				}
				GameCore.applyPattern( 7 );
				pauseTime = 800;
			}
			autoPauseTimer = pauseTime;
		}
	}

	/**
	 * Updates creatures, the hunter and the camera for one frame, then handles input.
	 */
	private static void updateEntities() {
		for ( int idx = 0; idx < 10; ++idx ) {
			// Mode 1, 2 or 4 updates all ten slots. Mode 16 updates slots 0 and 5, modes 8 and 64
			// update slot 0, and mode 32 updates slots 0, 1, 5 and 6. Any other mode updates none.
			if ( gameMode != 2 && gameMode != 1 && gameMode != 4 && ( gameMode != 16 || idx != 0 && idx != 5 ) && ( gameMode != 8 && gameMode != 64 || idx != 0 ) && ( gameMode != 32 || idx != 0 && idx != 1 && idx != 5 && idx != 6 ) ) continue;
			actors[idx].update();
		}
		// Every 12th frame, and never while busy, the pool creatures referenced by bufferA slots
		// 5-9 and 15-19 gain one cooldown step, capped at Creature.maxCooldown.
		if ( !busy && frameCount % 12L == 0L ) {
			for ( int ix = 5; ix < 10; ++ix ) {
				int n = bufferA[ix];
				backObjects[n].cooldown = backObjects[n].cooldown + 1;
				if ( backObjects[bufferA[ix]].cooldown <= Creature.maxCooldown ) continue;
				backObjects[bufferA[ix]].cooldown = Creature.maxCooldown;
			}
			for ( int ix = 15; ix < 20; ++ix ) {
				int n = bufferA[ix];
				backObjects[n].cooldown = backObjects[n].cooldown + 1;
				if ( backObjects[bufferA[ix]].cooldown <= Creature.maxCooldown ) continue;
				backObjects[bufferA[ix]].cooldown = Creature.maxCooldown;
			}
		}
		GameCore.tickEvents();
		// levelIndex is reset to -1 at the start of each gameplay frame, so updateRound runs at
		// most once per frame and only while elapsedMillis is non-negative.
		if ( elapsedMillis >= 0L && levelIndex == -1 ) {
			levelIndex = GameCore.updateRound();
			if ( levelIndex >= 0 && activeActorIndex >= 0 ) {
				actors[activeActorIndex].applyEvent( 30, 1 );
			}
		}
		GameCore.tickEvents();
		hero.update();
		GameCore.tickEvents();
		if ( canInput ) {
			// The position is recorded before updateCamera, so each entry holds the camera as it
			// was at the start of this frame's camera update. cameraSaves needs at least 260
			// shorts.
			cameraSaves[cursorRow << 1] = (short) cameraX;
			cameraSaves[( cursorRow << 1 ) + 1] = (short) camY;
		}
		GameCore.updateCamera();
		// setPaused is passed false only while key 2097152 is held with endFlag set on screen 5.
		GameCore.setPaused( !GameCore.isKeyHeld( 2097152 ) || !endFlag || screenId != 5 );
		if ( canInput ) {
			// The ring buffer holds 130 entries; adding 130 before the modulo keeps the index
			// non-negative. When the write index catches up with the oldest entry, the oldest is
			// dropped, so at most 129 positions are kept.
			cursorRow = ( cursorRow + 130 + 1 ) % 130;
			if ( cursorRow == cursorAngle ) {
				cursorAngle = ( cursorAngle + 130 + 1 ) % 130;
			}
		}
		if ( busy ) {
			if ( GameCore.isKeyHeld( 1048576 ) ) {
				// If the selection is not already on the newest entry, it jumps to the one before
				// the newest. For example, with cursorRow 0 the newest is 129 and the selection
				// becomes 128.
				if ( cursorPos != ( cursorRow - 1 + 130 ) % 130 ) {
					cursorPos = ( cursorRow - 1 - 1 + 130 ) % 130;
				}
				confirmPending = false;
				canExit = true;
			}
			int n = 0;
			if ( GameCore.isHeld( 4100 ) ) {
				if ( cursorPos != cursorBase ) {
					// Moving back stops at cursorBase; moving forward (below) stops at the newest
					// entry.
					cursorPos = ( cursorPos + 130 - 1 ) % 130;
				}
				confirmPending = true;
				n = 5;
			}
			if ( GameCore.isKeyHeld( 8208 ) ) {
				confirmPending = !confirmPending;
			}
			if ( GameCore.isHeld( 16392 ) ) {
				if ( cursorPos != ( cursorRow - 1 + 130 ) % 130 ) {
					cursorPos = ( cursorPos + 130 + 1 ) % 130;
				}
				confirmPending = true;
				n = 4;
			}
			GameCore.updateSelector( n );
		}
		GameCore.handleSceneEvents();
		GameCore.handleStateChange();
	}

	/**
	 * Runs one gameplay frame.
	 */
	private static void resetState() {
		++elapsedTicks;
		if ( gameMode == 16 && actors[0].subState != 117 && actors[0].subState != 112 ) {
			SoundPlayer.play( 0, true );
		} else if ( gameMode == 8 && actors[0].subState != 105 && actors[0].subState != 104 ) {
			SoundPlayer.play( 1, true );
		}
		if ( pendingBack ) {
			GameCore.updateBackSequence( false );
		}
		Creature.hasTicket = true;
		// Allows updateEntities to call updateRound once this frame.
		levelIndex = -1;
		GameCore.updateDirections();
		if ( gameMode == 32 || gameMode == 16 && continueFlag != 0 ) {
			GameCore.updateScript();
		}
		GameCore.updateEntities();
	}

	/**
	 * Draws a vertical gradient that reaches colorTo at row 160 and runs back below it.
	 */
	private static void drawGradient(Graphics graphics, int x, int y, int width, int height, int colorFrom, int colorTo) {

		// Colours are read as 0xRRGGBB; the red part is taken without a mask.
		int r1 = colorFrom >> 16;
		int g1 = colorFrom >> 8 & 0xFF;
		int b1 = colorFrom & 0xFF;

		int r2 = colorTo >> 16;
		int g2 = colorTo >> 8 & 0xFF;
		int b2 = colorTo & 0xFF;

		int dr = r2 - r1;
		int dg = g2 - g1;
		int db = b2 - b1;

		int curR = r1;
		int curG = g1;
		int curB = b1;
		int step = 0;

		for ( int row = y; row < y + height; row++ ) {
			if ( row < 160 ) {
				step = row;
			} else if ( row == 160 ) {
				curR = r2;
				curG = g2;
				curB = b2;
				step = 0;
			} else {
				step = 160 - row;
			}
			// step counts from absolute row 0, not from y, so colorTo is reached exactly at row
			// 160. Below 160, step is negative and the colour moves back away from colorTo. With
			// red 0 going to 200: row 80 gives 0+200*80/160 = 100, and row 240 gives
			// 200+200*(-80)/160 = 100.
			graphics.setColor( curR + dr * step / 160, curG + dg * step / 160, curB + db * step / 160 );
			graphics.drawLine( x, row, x + width, row );
		}
	}

	/**
	 * Draws a progress bar, centred horizontally on a 240-pixel-wide screen.
	 */
	private static void drawFrame(int y, int width, int value, int max) {

		if ( value > max ) {
			value = max;
		}

		// For example, width 100 gives posX = 70.
		int posX = ( 240 - width ) / 2;
		drawBox( -1, 16777215, posX, y, width + 1, 7 );
		// The fill spans (width-4)*value/max+1 pixels inside a two-pixel border. For example,
		// width 100, value 50 and max 100 give 96*50/100+1 = 49. max must not be zero.
		drawBox( 16711680, -1, posX + 1 + 1, y + 1 + 1, ( width - 2 - 2 ) * value / max + 1, 3 );
	}

	/**
	 * Loads the promotion entries from the application properties.
	 */
	private static void loadResources() {

		loadUrlProperties();
		errorCode = 2;
	}

	/**
	 * Check if a property value is usable.
	 *
	 * @param url the property value to check
	 * @param flag filter options: 1 = reject missing or empty, 2 = reject "DEL", 4 = reject "NO" or "0"
	 * @return true if the value passes the filters, false otherwise
	 */
	private static boolean checkStringKey(String url, int flag) {

		// A null value passes unless flag 1 is set.
		if ( url == null ) {
			if ( ( flag & 1 ) == 0 ) {
				return true;
			}
			return false;
		} else {
			url = url.trim();
		}
		// Checks run on the trimmed value and ignore case, so flag 7 also rejects " no ".
		if ( ( flag & 1 ) != 0 && url.length() == 0 || ( flag & 2 ) != 0 && url.toUpperCase().compareTo( "DEL" ) == 0 || ( flag & 4 ) != 0 && ( url.toUpperCase().compareTo( "NO" ) == 0 || url.toUpperCase().compareTo( "0" ) == 0 ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Extracts the value of key from a ';'-separated list of key=value pairs and substitutes it
	 * for XXXX in the template. A value of "DEL" is returned unchanged.
	 *
	 * @param appProp the list of key=value pairs
	 * @param key the key to extract
	 * @param baseUrl the template with an XXXX placeholder
	 * @return the completed link, or an empty string if the value is missing, "0" or "NO"
	 */
	private static String concatStrings(String appProp, String key, String baseUrl) {

		String extracted = "";

		try {
			if ( baseUrl != null && appProp != null && key != null ) {
				int keyPos = appProp.indexOf( key + "=" );
				String urlModel = baseUrl.trim();
				if ( keyPos >= 0 && urlModel.length() > 0 ) {
					int start = keyPos + ( key.length() + 1 );
					int endPos = appProp.indexOf( ";", start );
					if ( endPos < 0 ) {
						endPos = appProp.length();
					}
					extracted = appProp.substring( start, endPos ).trim();
					if ( extracted.length() == 0 || extracted.compareTo( "0" ) == 0 || extracted.toUpperCase().compareTo( "NO" ) == 0 ) {
						extracted = "";
					} else if ( extracted.toUpperCase().compareTo( "DEL" ) != 0 ) {
						// A template without XXXX throws inside substring, and the catch returns
						// an empty string. For example, "pXXXXs" with value 42 gives "p42s".
						String prefix = urlModel.substring( 0, urlModel.indexOf( "XXXX" ) );
						String suffix = urlModel.substring( urlModel.indexOf( "XXXX" ) + "XXXX".length() );
						extracted = prefix + extracted + suffix;
					}
				}
			}
		} catch ( Exception _ignored ) {
			extracted = "";
		}
		return extracted;
	}

	/**
	 * Reads the link of a single promotion entry and registers the entry if the link is valid.
	 *
	 * @param index the entry index in labels2
	 * @param paramName the entry name
	 * @param validCheck validation flags for checkStringKey
	 * @param deviceName the property holding the key=value list (e.g., "IGP-PROMOS")
	 * @param baseUrl link template
	 */
	private static void drawLabel(int index, String paramName, int validCheck, String deviceName, String baseUrl) {

		try {
			// The "IGP-DEMOS" test compares references. It matches the literal passed in
			// loadUrlProperties because Java interns string literals.
			String urlValue = useUrlTemplate ? concatStrings( ( (MIDlet) midlet ).getAppProperty( deviceName ), paramName, baseUrl ) : ( deviceName == "IGP-DEMOS" ? ( (MIDlet) midlet ).getAppProperty( "URL-DEMO-" + paramName ) : ( (MIDlet) midlet ).getAppProperty( "URL-" + paramName ) );
			labels2[index] = urlValue;
			if ( checkStringKey( labels2[index], validCheck ) ) {
				// With validCheck 2, "NO" or "0" still registers the entry, but its link is then
				// stored as empty.
				cameraPath[followTarget++] = index;
				if ( labels2[index].toUpperCase().compareTo( "NO" ) == 0 || labels2[index].toUpperCase().compareTo( "0" ) == 0 ) {
					labels2[index] = "";
				}
			}
		} catch ( Exception _ignored ) {
			// Any exception leaves the entry unregistered.
			return;
		}
	}

	/**
	 * Reads the links of a promotion group and registers the group if any link is valid.
	 *
	 * @param group the group index
	 * @param labels the item names of this group
	 * @param entryId the entry index registered for the group
	 * @param size number of items in this group
	 * @param startIdx first entry number of the group's items
	 * @param deviceName the property holding the group's links (e.g., "IGP-WN", "IGP-BS")
	 */
	private static void drawMenuItems(int group, String[] labels, int entryId, int size, int startIdx, String deviceName) {

		// The arrays are created before the dialogOpen return, so every group has non-null arrays
		// even when it is skipped.
		menuLabels[group] = new String[size];
		levelFlags[group] = new int[size];
		menuPositions[group] = new int[size];
		int itemCount = 0;
		if ( dialogOpen ) {
			return;
		}

		String model = "";
		if ( useUrlTemplate ) {
			try {
				deviceName = ( (MIDlet) midlet ).getAppProperty( deviceName );
				if ( group != 2 ) {
					model = bannerText;
				} else if ( operatorUrl.length() > 0 ) {
					model = operatorUrl + "&ctg=XXXX";
				}
			} catch ( Exception _ignored ) {
			}
		}
		for ( int k = 0; k < labels.length; k++ ) {
			try {
				String label = "";
				// The last item of groups 0 and 1 comes from the group's own property or from
				// IGP-CATEGORIES, not from the group list.
				if ( group != 2 && k == size - 1 ) {
					if ( useUrlTemplate ) {
						if ( operatorUrl.length() > 0 ) {
							String urlModel = operatorUrl + "&ctg=XXXX";
							label = concatStrings( ( (MIDlet) midlet ).getAppProperty( "IGP-CATEGORIES" ), labels[k], urlModel );
						}
					} else {
						label = ( (MIDlet) midlet ).getAppProperty( GameCore.labels[group] );
					}
				} else {
					label = useUrlTemplate ? ( labels[k].compareTo( "GLDT" ) == 0 ? concatStrings( deviceName, labels[k], bannerText ) : ( labels[k].compareTo( "OPERATOR" ) == 0 ? operatorUrl : concatStrings( deviceName, labels[k], model ) ) ) : ( (MIDlet) midlet ).getAppProperty( GameCore.labels[group] + "-" + labels[k] );
				}
				// GOTW and GLDT are dropped while an operator text exists; OPER is kept only when
				// one exists.
				if ( labels[k].compareTo( "GOTW" ) == 0 || labels[k].compareTo( "GLDT" ) == 0 ) {
					if ( confirmText != null ) {
						label = null;
					}
				} else if ( labels[k].compareTo( "OPER" ) == 0 && confirmText == null ) {
					label = null;
				}
				if ( checkStringKey( label, 7 ) ) {
					menuLabels[group][itemCount] = label;
					// levelFlags and menuLabels are packed by found item, while menuPositions is
					// indexed by item. For example, group 1 with startIdx 16 gives item 2 the
					// number 18.
					levelFlags[group][itemCount++] = k;
					menuPositions[group][k] = startIdx + k;
				}
			} catch ( Exception _ignored ) {
			}
		}
		if ( itemCount > 0 ) {
			cameraPath[followTarget++] = entryId;
			menuDelays[group] = itemCount;
		}
	}

	/**
	 * Load and filter the promotion links from the application properties.
	 * Processes the single entries and three groups of links.
	 * Also loads the operator link and texts.
	 */
	private static void loadUrlProperties() {

		// labels3 must already be loaded from /IGP0.bin before this runs.
		String[] keys = new String[] { labels3[32], labels3[33], labels3[34] };
		String[] icons = new String[] { labels3[43] };
		followTarget = 0;
		// Nine slots cover every entry index used below: 0-2 promos, 3 PROMO, 4 demo, 5-7 groups
		// and 8 operator. Each index is registered at most once.
		cameraPath = new int[9];
		labels2 = new String[9];
		String[][] keys2 = new String[][] {
				{ labels3[35], labels3[36], labels3[37], labels3[38], "WN" },
				{ labels3[39], labels3[40], labels3[41], labels3[42], "BS" },
				{ "GOTW", "GLDT", "SPORTS", "OPERATOR", "OPER" }
		};
		menuLabels = new String[3][];
		levelFlags = new int[3][];
		menuPositions = new int[3][];
		menuDelays = new int[3];
		try {
			dialogOpen = Integer.parseInt( ( (MIDlet) midlet ).getAppProperty( "URL-ORANGE" ) ) == 1;
		} catch ( Exception _ignored ) {
		}
		try {
			// If the property is missing, trim throws and useUrlTemplate keeps its previous value.
			bannerText = ( (MIDlet) midlet ).getAppProperty( "URL-TEMPLATE-GAME" ).trim();
			useUrlTemplate = true;
		} catch ( Exception _ignored ) {
		}
		for ( int i = 0; i < 3; ++i ) {
			drawLabel( i, keys[i], 2, "IGP-PROMOS", bannerText );
		}
		String urlOp = null;
		try {
			urlOp = ( (MIDlet) midlet ).getAppProperty( "URL-OPERATOR" );
			if ( checkStringKey( urlOp, 7 ) ) {
				operatorUrl = urlOp;
			}
			String ptText = ( (MIDlet) midlet ).getAppProperty( "URL-PT" );
			dialogText = "";
			// A missing URL-PT throws here, which also skips the operator link and text checks
			// below.
			int textLimit = ptText.length();
			for ( int i = 0; i < textLimit; ++i ) {
				char currentChar = ptText.charAt( i );
				// A backslash followed by n or N, or a real line break, becomes '^'. For example,
				// A\nB becomes "A^B". A line break as the last character is copied unchanged.
				if ( i < textLimit - 1 && ( currentChar == '\\' && ( ptText.charAt( i + 1 ) == 'n' || ptText.charAt( i + 1 ) == 'N' ) || currentChar == '\n' ) ) {
					dialogText += "^";
					if ( currentChar == '\n' ) continue;
					++i;
					continue;
				}
				dialogText += currentChar;
			}
			dialogText = dialogText.toUpperCase();
			if ( !checkStringKey( dialogText, 7 ) ) {
				dialogText = null;
			}
			if ( operatorUrl.length() > 0 ) {
				String urlValue = null;
				if ( useUrlTemplate ) {
					urlValue = concatStrings( ( (MIDlet) midlet ).getAppProperty( "IGP-CATEGORIES" ), keys2[2][4], operatorUrl + "&ctg=XXXX" );
				} else {
					urlValue = ( (MIDlet) midlet ).getAppProperty( labels[2] + "-" + keys2[2][4] );
				}
				confirmText = ( (MIDlet) midlet ).getAppProperty( "URL-OPTXT" );
				if ( !checkStringKey( urlValue, 7 ) || !checkStringKey( confirmText, 7 ) ) {
					confirmText = null;
				}
			}
		} catch ( Exception _ignored ) {
		}
		// A null operatorUrl fails checkStringKey, so PROMO is not registered.
		if ( !dialogOpen && checkStringKey( operatorUrl, 7 ) ) {
			drawLabel( 3, "PROMO", 7, "IGP-CATEGORIES", operatorUrl + "&ctg=XXXX" );
		}
		for ( int i = 0; i < 1; ++i ) {
			drawLabel( 4 + i, icons[i], 7, "IGP-DEMOS", bannerText );
		}
		drawMenuItems( 0, keys2[0], 5, 5, 11, "IGP-WN" );
		drawMenuItems( 1, keys2[1], 6, 5, 16, "IGP-BS" );
		drawMenuItems( 2, keys2[2], 7, 5, 21, "IGP-CATEGORIES" );
		if ( dialogOpen ) {
			try {
				labels2[8] = operatorUrl;
				if ( checkStringKey( urlOp, 2 ) ) {
					cameraPath[followTarget++] = 8;
				}
			} catch ( Exception _ignored ) {
			}
		}
		paused = followTarget > 0;
	}

	/**
	 * Opens the promotion screen at its first entry.
	 */
	private static void resetGameState() {
		screenId = 31;
		downloadTotal = 0;
		connectRetries = 0;
		downloadBytes = 0;
		// This needs loadUrlProperties to have run. If no entry was found, cameraPath[0] is the
		// default 0.
		dialogColumn = cameraPath[0];
		firstVisibleSlot = 0;
		boardSize = 0;
	}

}
