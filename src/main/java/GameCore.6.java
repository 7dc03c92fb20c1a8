import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {
	public static final int[] STEP_COUNTS = { 3, 3, 2, 4 };
	public static final int[] DIGIT_HEIGHTS;
	public static final int[] WALL_POS;
	public static int screenState;
	public static long lastTickTime;
	public static SpriteSheet[] sprites;
	public static SpriteSheet game_gameObjects;
	public static int itemLayout;
	public static int hintTimer;
	static int columnCount;
	static byte[] tilemap;
	static int introTimer;
	static Creature[] actors;
	static Creature[] backObjects;
	static Actor[] items;
	static Actor[] fruitItems;
	static Actor[] extraItems;
	static Hunter player;
	static int state;
	public static int modeCounter;
	public static int difficulty;
	public static int selectedSlot;
	public static int defaultSlot;
	public static boolean isInverted;
	static int stageLevel;
	static short[] _menuSubText;
	static short[] _menuOptions;
	static byte[][] _menuText;
	public static int currentRound;
	static final int[] FORMATION_POS;
	static final int[] INTRO_POS;
	static final int[] ITEM_POS;
	static final int[] SOLO_START_POS;
	static final int[] TARGET_POS;
	static final int[] PATH_POS;
	static final int[] MARKER_POS;
	static final int[] BOTTOM_BTN_POS;
	static byte[][][] characterParam;
	static byte[] _arenaLayout;
	static byte[] slotOrder;
	static boolean _transDeloadScreen;
	static boolean _transDestroyScreen;
	static int _nextStateB;
	static int _nextStateA;
	static int gameMode;
	static boolean isTutorialMode;
	static boolean controlsEnabled;
	static boolean hudEnabled;
	static int counter;
	public static int choiceIndex;
	public static int subChoiceIndex;
	public static final int[] ROW_OFFSETS;
	public static final int[] COLUMN_OFFSETS;
	public static final int[] SCORE_STEPS;
	static int pendingSlot;
	static int introStep;
	static int equipSlot;
	static int lastButtonSprite;
	static int prevButtons;
	static int objLevel;
	static boolean pendingPause;
	static byte[] saveBuffer;
	static boolean[] _textBusy;
	static int[] rankOrder;
	static int turnIndex;
	static int versusSlotA;
	static int versusSlotB;
	public static int combo;
	static int chunkIndex;
	static int introFrame;
	static boolean playIntro;
	static Creature introActor;
	public static boolean hasInput;
	public static int inputValue;
	public static int lastInputValue;
	public static int stageSelectIndex;
	public static boolean quitSelected;
	public static int pauseIndex;
	public static boolean showFPS;
	public static int focusIndex;
	static byte[] eventFlags;
	public static long lastTick;
	public static boolean hintShown;
	public static boolean showHint;
	public static int timeLeft;
	public static final int[] TIMER_TABLE;
	public static int bagSize;
	public static long roundTime;
	static byte[] _actorSlots;
	static final byte[] animationMap;
	static byte[][] layerData;
	static byte[][] layerMasks;
	public static boolean invertDisplay;
	public static int chainCount;
	public static Image bufferImage;
	public static Image backImage;
	static Image tempTile;
	public static Graphics bufferGraphics;
	static Image overlayImage;
	public static Graphics overlayGraphics;
	static int dialogIndex;
	public static String[] fileNames;
	public static String[] extraText;
	static boolean forceTimerStop;

	/**
	 * Prepares the next round: clears per-round counters and flags, advances currentRound, and
	 * reapplies side, pose and parameters to all ten actors.
	 */
	private static void resetGame() {
		chainCount = 0;
		chunkIndex = 0;
		bagSize = -1;
		introStep = -1;
		equipSlot = -1;
		dialogIndex = -1;
		lastButtonSprite = -1;
		prevButtons = -1;
		objLevel = -1;
		combo = 0;
		choiceIndex = -1;
		subChoiceIndex = -1;
		invertDisplay = true;
		// A new array, so all 45 event flags start cleared each round.
		eventFlags = new byte[45];

		Creature.blockTimer = 0;
		Creature.hudFlag = -1;
		Actor.focusedId = -1;
		Creature.lockedTarget = -1;
		Creature.cooldownTimer = 0;
		Creature.idleCounter = 0;
		Creature.stunCounter = 0;
		Creature.ticketFlagB = false;
		Creature.ticketFlagA = false;

		counter = 0;
		// Restores the slot table from animationMap at each round start; both arrays need at least
		// 33 entries.
		System.arraycopy(animationMap, 0, _actorSlots, 0, 33);
		timeLeft = 24;
		showHint = false;
		lastTick = lastTickTime;
		hintShown = false;
		hintTimer = 80;
		Creature.cutsceneFlag = false;

		// Rounds count up to 4 and stay there. From round 4 on, the timer comes from TIMER_TABLE
		// index 4 + difficulty, so that entry must exist.
		currentRound++;
		if (currentRound < 4) {
			roundTime = TIMER_TABLE[difficulty];
			if (currentRound == 2) {
				// Round 2 replaces the rankOrder and _textBusy pairs with new ones.
				rankOrder = new int[2];
				_textBusy = new boolean[2];
			}
		} else {
			currentRound = 4;
			roundTime = TIMER_TABLE[4 + difficulty];
		}

		boolean sideFlag = sameSide(isInverted, currentRound == 2 || currentRound == 3);

		// Actors 0-4 form one team and 5-9 the other, and the two teams always face opposite ways.
		// Round 4 uses isInverted directly instead of sideFlag.
		for (int i = 0; i < 10; i++) {
			if (currentRound < 4) {
				actors[i].facesLeft = i < 5 ? sideFlag : !sideFlag;
			} else {
				actors[i].facesLeft = i < 5 ? isInverted : !isInverted;
			}

			// Direction 0 goes with facing left, 1 with facing right.
			actors[i].direction = actors[i].facesLeft ? 0 : 1;
			actors[i].setPose(0, actors[i].direction);
			// Each round refills a tenth of maxCooldown, clamped at the maximum: with maxCooldown
			// 1000, an actor at 950 ends at 1000, not 1050.
			actors[i].cooldown += Creature.maxCooldown / 10;
			if (actors[i].cooldown > Creature.maxCooldown) {
				actors[i].cooldown = Creature.maxCooldown;
			}

			actors[i].scaleFactor = 100;
			// characterParam is indexed [team][slot], so each team needs five entries here.
			actors[i].loadParams(characterParam[i / 5][i % 5]);
			actors[i].longTimer = 3500L;
			actors[i].queuedAction = -1;
		}

		hasInput = false;
		inputValue = 0;
		lastInputValue = inputValue;
		stageSelectIndex = 0;
		quitSelected = false;
		pauseIndex = 0;
		showFPS = false;
		forceTimerStop = true;
	}

	/**
	 * Builds the ten field actors and twenty back objects; characterParam must already be loaded.
	 */
	private static void initSprites() {
		_arenaLayout = new byte[20];

		for (int i = 0; i < 20; i++) {
			_arenaLayout[i] = (byte) i;
		}

		actors = new Creature[10];

		for (int i = 0; i < 10; i++) {
			actors[i] = new Creature(0, 0);
			int slot;
			if (i < 5) {
				actors[i].baseX = 0;
				actors[i].gridX = 4;
				actors[i].isPlayerSide = true;
				slot = i;
			} else {
				actors[i].baseX = 2;
				actors[i].gridX = 262144;
				actors[i].isPlayerSide = false;
				slot = i - 5;
			}

			actors[i].id = i;
			actors[i].altSpeed = 128;
			actors[i].bounds = new int[] { -4096, -1536, 4096, 1536 };
			actors[i].cooldown = Creature.maxCooldown;
			actors[i].typeIndex = slot;
			actors[i].baseY = slot;
			actors[i].loadParams(characterParam[i / 5][slot]);
			actors[i].aggression = slot;
			actors[i].spriteIndex = 0;
			// loadParams must run first, because it sets the waitTimer added here.
			actors[i].baseX += actors[i].waitTimer;
			actors[i].range = new int[] { -25, 25 };
		}

		backObjects = new Creature[20];

		for (int i = 0; i < 20; i++) {
			backObjects[i] = new Creature(0, 0);
			int teamStart;
			if (i < 10) {
				backObjects[i].baseX = 0;
				backObjects[i].gridX = 4;
				backObjects[i].isPlayerSide = true;
				teamStart = 0;
				backObjects[i].baseY = i;
				// Only the first five of each team get actor ids (0-4 and 5-9); the rest share 100
				// or 200.
				backObjects[i].id = i < 5 ? i : 100;
			} else {
				backObjects[i].baseX = 2;
				backObjects[i].gridX = 262144;
				backObjects[i].isPlayerSide = false;
				teamStart = 10;
				backObjects[i].baseY = i - 10;
				backObjects[i].id = i < 15 ? i - 5 : 200;
			}

			backObjects[i].altSpeed = 128;
			backObjects[i].cooldown = Creature.maxCooldown;
			backObjects[i].scaleFactor = 100;
			backObjects[i].typeIndex = i - teamStart;
			// Back objects read ten parameter entries per team, twice as many as field actors.
			backObjects[i].loadParams(characterParam[i / 10][i - teamStart]);
			backObjects[i].spriteIndex = 0;
			backObjects[i].baseX += backObjects[i].waitTimer;
			placeUnit(backObjects[i].isPlayerSide, backObjects[i].spriteIndex, backObjects[i].baseY,
					backObjects[i].stance, backObjects[i].waitTimer);
		}

		loadScreen(1);
		sprites[0].clearCache();
	}

	/**
	 * Positions are fixed point with 8 fraction bits: 92160 is 360 << 8, the field's center, and
	 * 184320 - x mirrors x across it.
	 */
	private static void initItems() {
		player = new Hunter(2, 0);
		player.x = 92160;
		player.y = 66688;
		player.action = 0;
		player.facing = 0;
		player.grabIndex = player.targetIndex = -1;
		player.id = 12;
		player.bounds = new int[] { -768, -768, 768, 768 };

		items = new Actor[2];
		items[0] = new Actor(3, 0);
		items[0].x = 22016;
		items[0].y = 64768;
		items[0].z = 25600;
		items[0].direction = 1;
		items[0].id = 10;
		items[0].range = new int[] { -47, 47 };
		items[1] = new Actor(3, 0);
		items[1].x = 162048;
		items[1].y = 64768;
		items[1].z = 25600;
		items[1].direction = 0;
		items[1].id = 11;
		items[1].range = new int[] { -47, 47 };

		// Tutorial modes 8 and 16 use ball frame 30; otherwise the frame follows the slot on the
		// player's side.
		int ballFrame = isTutorialMode && (gameMode == 8 || gameMode == 16) ? 30 : isInverted ? selectedSlot : defaultSlot;

		// Slot use: 0-11 bottom buttons (only when itemLayout is 1), 12 the ball, 15-24 and 25-34
		// two per-actor marker sets, 35-42 wall pieces, 43-44 edge markers. The remaining slots
		// stay null.
		fruitItems = new Actor[54];
		if (itemLayout == 1) {
			for (int i = 0; i < 12; i++) {
				if (i < 5) {
					fruitItems[i] = new Actor(13, 11 + i);
				} else if (i < 10) {
					// Frames 15 down to 11 mirror the order of slots 0-4. BOTTOM_BTN_POS needs 24
					// values.
					fruitItems[i] = new Actor(13, 20 - i);
					fruitItems[i].direction = 1;
				} else if (i < 11) {
					fruitItems[i] = new Actor(13, 16);
				} else if (i < 12) {
					fruitItems[i] = new Actor(13, 16);
					fruitItems[i].direction = 1;
				}

				fruitItems[i].x = BOTTOM_BTN_POS[i * 2];
				fruitItems[i].y = BOTTOM_BTN_POS[i * 2 + 1];
				fruitItems[i].range = new int[] { -80, 80 };
			}
		}

		fruitItems[12] = new Actor(10, ballFrame);
		fruitItems[12].x = 92160;
		fruitItems[12].y = 66688;
		// Half the frame width plus one: a 15-pixel frame gives a range of -8 to 8.
		int halfWidth = (sprites[10].frameWidth(ballFrame) >> 1) + 1;
		fruitItems[12].range = new int[] { -halfWidth, halfWidth };

		for (int i = 0; i < 10; i++) {
			fruitItems[i + 15] = new Actor(12, 0 + i % 5);
			fruitItems[i + 15].range = new int[] { -15, 15 };
			fruitItems[i + 15].x = sameSide(isInverted, i >= 5) ? 184320 - ITEM_POS[i % 5 << 1] : ITEM_POS[i % 5 << 1];
			fruitItems[i + 15].y = ITEM_POS[(i % 5 << 1) + 1];
			fruitItems[i + 15].baseX = i < 5 ? 0 : 1;
			fruitItems[i + 25] = new Actor(13, 0);
			fruitItems[i + 25].range = new int[] { -15, 15 };
			// This set mirrors by index alone, independent of isInverted.
			fruitItems[i + 25].x = i >= 5 ? 184320 - DIGIT_HEIGHTS[i % 5 << 1] : DIGIT_HEIGHTS[i % 5 << 1];
			fruitItems[i + 25].y = DIGIT_HEIGHTS[(i % 5 << 1) + 1];
		}

		for (int i = 0; i < 8; i++) {
			fruitItems[i + 35] = new Actor(13, 0);
			fruitItems[i + 35].range = new int[] { -15, 15 };
			fruitItems[i + 35].x = i >= 4 ? 184320 - WALL_POS[i % 4 << 1] : WALL_POS[i % 4 << 1];
			fruitItems[i + 35].y = WALL_POS[(i % 4 << 1) + 1];
			if (i >= 4) {
				fruitItems[i + 35].direction = 1;
			}
		}

		fruitItems[43] = new Actor(13, 8);
		fruitItems[43].range = new int[] { -15, 15 };
		// Shift binds looser than subtraction, so this is (columnCount * 16 - 130) << 8, 130
		// pixels from the right end. 33280 is 130 << 8 from the left. With 45 columns it gives 590
		// << 8 = 151040.
		fruitItems[43].x = isInverted ? columnCount * 16 - 130 << 8 : 33280;
		fruitItems[43].y = 41984;
		fruitItems[43].direction = isInverted ? 0 : 1;
		fruitItems[44] = new Actor(13, 8);
		fruitItems[44].range = new int[] { -15, 15 };
		fruitItems[44].x = isInverted ? 33280 : columnCount * 16 - 130 << 8;
		fruitItems[44].y = 41984;
		fruitItems[44].direction = isInverted ? 1 : 0;
	}

	// Runs one stage of the screen transition, selected by the current state.
	private static void layoutButtons(boolean deloadScreen, boolean destroyScreen) {
		switch (state) {
		case 0:
			Creature.cutsceneFlag = false;
			Audio.stop();
			Audio.release();
			break;
		case 1:
			if (deloadScreen) {
				loadScreen(0);
				characterParam = (byte[][][]) null;
				_menuText = (byte[][]) null;
				_menuSubText = null;
				_menuOptions = null;
			}
			break;
		case 2:
			loadScreen(2);
			loadScreen(3);
			loadScreen(4);
			loadScreen(22);
			loadScreen(5);
			loadScreen(7);
			loadScreen(8);
			loadScreen(9);
			loadScreen(10);
			loadScreen(11);
			loadScreen(12);
			loadScreen(13);
			loadScreen(16);
			loadScreen(17);
			loadScreen(18);
			overlayImage = null;
			overlayGraphics = null;
			break;
		case 3:
			// This stage drops every per-match object reference.
			tempTile = null;
			bufferGraphics = null;
			bufferImage = null;
			backImage = null;
			actors = null;
			backObjects = null;
			introActor = null;
			player = null;
			items = null;
			fruitItems = null;
			extraItems = null;
			_arenaLayout = null;
			slotOrder = null;
			layerData = (byte[][]) null;
			layerMasks = (byte[][]) null;
			eventFlags = null;
			saveBuffer = null;
			rankOrder = null;
			_textBusy = null;
			tilemap = null;
			break;
		case 4:
			if (destroyScreen) {
				// The old sheet 15 is released before it is replaced.
				loadScreen(15);
				sprites[15] = new SpriteSheet(decodeResource(readResource(fileNames[48]), 0));
				sprites[15].buildRange(0, 0, -1, -1, true);
				sprites[24] = new SpriteSheet(decodeResource(readResource(fileNames[45]), 0));
				sprites[24].buildRange(0, 0, -1, -1, true);
				sprites[10] = new SpriteSheet(decodeResource(readResource(fileNames[26]), 0));
				sprites[10].buildRange(0, 0, -1, -1, true);
				game_gameObjects = new SpriteSheet(decodeResource(readResource("/IGP.bin"), 0));
				game_gameObjects.buildRange(0, 0, -1, -1, true);
			}
			break;
		default:
			break;
		}

		// init() runs after every stage, including stages that do nothing.
		init();
	}

	// Drops the match frames except the ones for the chosen sides.
	private static void releaseMatchSprites() {
		// Frames 38-41 are always kept. In mode 32 the kept pair comes from the versus slots.
		for (int i = 0; i < sprites[15].frames.length; i++) {
			if ((gameMode == 32 ? i != versusSlotA && i != versusSlotB : i != selectedSlot && i != defaultSlot)
					&& (i < 38 || i > 41)) {
				sprites[15].frames[i] = null;
			}
		}

		loadScreen(24);
		loadScreen(10);
		loadScreen(24);
		if (game_gameObjects != null) {
			game_gameObjects.release();
			game_gameObjects = null;
		}

		if (extraText != null) {
			extraText = null;
		}
	}

	/**
	 * Called once per frame of a transition: stages 0 to 6 run in turn, then the screen switches.
	 */
	private static void advanceStage() {
		fillScreen(30, true);
		if (state <= 6) {
			int step = state >= 0 ? state : 0;
			drawCounter(-1, 30, 4);
			// Progress in percent: stage 3 shows 3 * 100 / 6 = 50.
			drawCounter(step * 100 / 6, 30, 7);
		}

		layoutButtons(_transDeloadScreen, _transDestroyScreen);
		if (state >= 6) {
			// A pending screen state wins over a pending stage selection. Both are reset to -1 so
			// the next transition starts empty.
			if (_nextStateA >= 0) {
				screenState = _nextStateA;
			} else if (_nextStateB >= 0) {
				selectStage(_nextStateB, 0);
			}

			_transDeloadScreen = _transDestroyScreen = false;
			_nextStateA = _nextStateB = -1;
			state = 0;
		} else {
			++state;
		}
	}

	/**
	 * Places actors and items for gameMode. Modes up to 4 are the regular match; 8, 16, 32 and 64
	 * each get their own setup. Any other value leaves controls and HUD off.
	 */
	private static void setupMatchMode() {
		controlsEnabled = false;
		hudEnabled = false;
		forceTimerStop = true;
		if (gameMode <= 4) {
			controlsEnabled = true;
			hudEnabled = true;
			if (playIntro) {
				introActor = new Creature(0, 0);
				introActor.x = INTRO_POS[0];
				introActor.y = INTRO_POS[1];
				introActor.moveSpeed = 1536;
				for (int i = 0; i < 10; i++) {
					actors[i].setBehavior(35);
					// Teams swap their places when the sides are not inverted.
					int slot = isInverted ? i : i < 5 ? i + 5 : i - 5;
					actors[i].targetX = INTRO_POS[slot << 1];
					actors[i].targetY = INTRO_POS[(slot << 1) + 1];
					// Starts 30 to 150 random pixels to one side of the center, and the actor
					// moves to its target from there.
					actors[i].x = isInverted && i < 5 || !isInverted && i > 5 ? 92160 - (Actor.randomRange(30, 150) << 8)
							: 92160 + (Actor.randomRange(30, 150) << 8);
					// Rows start at 344 pixels, 60 pixels apart: actor 2 starts at (344 + 120) <<
					// 8 = 118784.
					actors[i].y = 88064 + (i % 5 * 60 << 8);
				}

				focusIndex = -1;
				setPhase(4);
				introFrame = 0;
				// -25600 is -100 << 8, left of the field.
				player.x = -25600;
				player.action = 0;
				// The intro runs 120 ticks; the direct setup uses 240.
				introTimer = 120;
			} else {
				introActor = null;
				introTimer = 240;
				for (int i = 0; i < 10; i++) {
					actors[i].setPose(0, actors[i].direction);
					actors[i].setBehavior(36);
					int slot = isInverted ? i : i < 5 ? i + 5 : i - 5;
					actors[i].targetX = FORMATION_POS[slot << 1];
					actors[i].targetY = FORMATION_POS[(slot << 1) + 1];
					actors[i].x = isInverted && i < 5 || !isInverted && i > 5 ? 92160 - (Actor.randomRange(30, 150) << 8)
							: 92160 + (Actor.randomRange(30, 150) << 8);
					actors[i].y = 88064 + (i % 5 * 60 << 8);
					actors[i].aiState = 301;
				}

				player.x = -25600;
			}

			turnIndex = 0;
		} else if (gameMode == 64) {
			controlsEnabled = true;
			hudEnabled = true;
			rankOrder = new int[2];
			_textBusy = new boolean[2];
			beginScene(0, 10);
		} else if (gameMode == 8) {
			setPhase(5);
			beginScene(0, 0);
			for (int i = 0; i < 10; i++) {
				actors[i].setBehavior(-1);
				// Parks every actor 500 pixels off the field; the drill then re-enables only the
				// actors it uses.
				actors[i].x = -128000;
				actors[i].y = -128000;
			}

			actors[0].gridX = 2;
			actors[0].setBehavior(32);
			actors[0].aiState = 0;
			actors[0].x = SOLO_START_POS[0];
			actors[0].y = SOLO_START_POS[1];
			actors[0].controlled = true;
			actors[0].setPose(0, actors[0].direction);
			player.action = 1;
			player.grabIndex = player.targetIndex = 0;
			extraItems = new Actor[5];
			for (int i = 0; i < 5; i++) {
				extraItems[i] = new Actor(2, 6);
				extraItems[i].x = TARGET_POS[i << 1];
				extraItems[i].y = TARGET_POS[(i << 1) + 1];
				extraItems[i].range = new int[] { -20, 20 };
			}

			extraItems[0].direction = 1;
			extraItems[1].direction = 1;
			extraItems[2].direction = 1;
			fruitItems[43].setPose(0, 0);
			fruitItems[44].setPose(0, 0);
			setActive(true);
			Creature.drillTarget = 25;
			Creature.pathStep = 0;
			roundTime = stageLevel >= 4 ? 55000L : 60000L;
			turnIndex = 0;
		} else if (gameMode == 16) {
			setPhase(5);
			beginScene(0, 0);
			Creature.pathStep = 0;
			Creature.pathProgress = 0;
			Creature.pathLog = new byte[16];
			Creature.drillHits = 0;
			for (int i = 0; i < 10; i++) {
				actors[i].setBehavior(-1);
				actors[i].x = -128000;
				actors[i].y = -128000;
			}

			actors[0].gridX = 2;
			actors[0].setBehavior(33);
			actors[0].carryState = 1;
			actors[5].setBehavior(33);
			actors[5].facesLeft = true;
			actors[5].direction = 0;
			actors[5].carryState = 1;
			player.action = 1;
			int active;
			// turnIndex picks the carrier: actor 5 on the first turn, actor 0 on later turns,
			// which also remove the ball.
			if (turnIndex == 0) {
				active = 5;
				actors[0].aiState = 113;
				actors[5].aiState = 0;
			} else {
				active = 0;
				actors[5].aiState = 113;
				actors[0].aiState = 114;
				fruitItems[12] = null;
			}

			actors[active].x = PATH_POS[Creature.pathStep << 1];
			actors[active].y = PATH_POS[(Creature.pathStep << 1) + 1];
			actors[active].controlled = true;
			actors[active].setPose(1, actors[active].direction);
			player.grabIndex = player.targetIndex = active;
			extraItems = new Actor[1];
			extraItems[0] = new Actor(18, 9);
			extraItems[0].x = 151808;
			// MARKER_POS is read as whole pixels here and converted to fixed point after
			// subtracting 10.
			extraItems[0].y = MARKER_POS[0] - 10 << 8;
			extraItems[0].range = new int[] { -20, 20 };
			fruitItems[43].setPose(0, 0);
			fruitItems[44].setPose(0, 0);
			Creature.drillTarget = 5;
			Creature.drillDone = false;
			modeCounter = 0;
			setActive(true);
		} else if (gameMode == 32) {
			for (int i = 0; i < 10; i++) {
				actors[i].setBehavior(-1);
				actors[i].x = -128000;
				actors[i].y = -128000;
			}

			actors[0].gridX = 2;
			actors[0].setBehavior(28);
			actors[5].setBehavior(28);
			player.x = 92160;
			player.action = 16384;
			actors[0].x = FORMATION_POS[0];
			actors[0].y = FORMATION_POS[1];
			// Indices 10 and 11 are formation slot 5, matching actor 5.
			actors[5].x = FORMATION_POS[10];
			actors[5].y = FORMATION_POS[11];
			actors[1].x = FORMATION_POS[2];
			actors[1].y = FORMATION_POS[3];
			actors[6].x = FORMATION_POS[12];
			actors[6].y = FORMATION_POS[13];
			turnIndex = 0;
		}
	}

	/**
	 * Releases a sheet slot and leaves it null; an empty slot is accepted.
	 */
	private static void loadScreen(int index) {
		if (sprites[index] != null) {
			sprites[index].release();
		}

		sprites[index] = (SpriteSheet) null;
	}

	// Loads the loading-screen graphics one piece per step.
	private static void fillCell(int base, int step, boolean resetCounter) {
		// Only offsets 0 to 5 from base do work. Offsets 0 and 1 must run before 2, which copies
		// from both sheets.
		if (step - base == 0) {
			sprites[0] = new SpriteSheet(decodeResource(readResource(fileNames[12]), 0));
			sprites[0].rowCount = 4;
			sprites[0].columns = 97;
			sprites[0].buildRange(0, 0, -2, -1, false);
		} else if (step - base == 1) {
			sprites[1] = new SpriteSheet(decodeResource(readResource(fileNames[13]), 0));
			sprites[1].buildRange(0, 0, 5, -1, false);
		} else if (step - base == 2) {
			sprites[0].copyImages(1, 0, 5, 0);
			sprites[0].buildRange(1, 0, -2, 0, false);
			sprites[0].buildRange(2, 0, -2, 0, false);
			sprites[0].buildRange(3, 0, -2, 0, false);
		} else if (step - base == 3) {
			setCounter(true, 0);
		} else if (step - base == 4) {
			setTimerFlag(true, 0);
		} else if (step - base == 5) {
			if (resetCounter) {
				setCounter(false, 0);
			} else {
				sprites[0].copyImages(0, 194, 194, 0);
				sprites[0].copyImages(0, 291, 291, 194);
			}

			sprites[0].copyImages(0, 195, 195, 1);
			sprites[0].copyImages(0, 292, 292, 98);
		}

	}

}
