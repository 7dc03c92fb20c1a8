import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

 public final class GameCore extends Canvas implements Runnable {	
	
	public static final int[] curveTable = {
		203, 208, 213, 216, 219, 223, 226, 229, 232, 234, 236, 239, 241, 243, 245, 247,
		249, 251, 252, 253, 255, 257, 258, 260, 261, 262, 263, 264, 265, 266, 267, 268, 270, 271, 272, 273, 274,
		275, 275, 276, 277, 278, 278, 279, 279, 280, 280, 280, 281, 281, 281, 282, 282, 282, 283, 283, 283, 283,
		283, 283, 283, 283, 283, 283, 283, 283, 283, 282, 282, 282, 281, 281, 281, 280, 280, 280, 280, 279, 279,
		278, 278, 277, 277, 276, 276, 275, 275, 274, 273, 273, 272, 271, 270, 270, 269, 268, 267, 266, 265, 264,
		263, 262, 261, 260, 259, 258, 257, 256, 254, 253, 251, 250, 248, 246, 245, 243, 243, 240, 238, 232, 236,
		232, 231, 229, 227, 225, 223, 221, 218, 215, 213, 211, 208, 205, 202, 199, 196, 193, 190, 186, 183, 180,
		177, 174, 172, 170, 168, 166
	};

	public static final int[] ammoCounts = {3, 3, 2, 4};
	public static final int[] barSteps = {172, 120, 74, 36, 10, 47, 162};

	public static final int[] sampleTable = 
		new int[] {
			54, 131, 79, 143, 19, 96, 134, 116, 27, 86, 
			48, 168, 25, 153, 14, 139, 31, 157, 15, 132, 
			116, 178, 109, 195, 123, 196, 147, 191, 152, 162, 
			184, 113, 205, 123, 204, 128, 212, 122, 219, 114,
			150, 119, 179, 128, 153, 128, 160, 139, 170, 121, 
			196, 210, 200, 140, 191, 198, 184, 158, 171, 169 
	};

	// Unused layout tables.
	static {
		// These arrays are local to the static block and are dropped when it ends. Their values
		// are not reachable from anywhere else.
		int[] pointTable = 
			new int[] { 
				107, 145, 102, 155, 215, 128, 119, 207, 156, 190, 144,
				170, 167, 167, 62, 216, 164, 111, 108, 217, 85, 197, 69, 116, 89,
				105, 128, 130, 139, 195, 119, 99, 77, 130, 158, 152 
		};
		int[] placementsA = 
			new int[] { 
				20, 0, 115, 0, 20, 720, 115, 1, 27, 199, 124, 0, 
				27, 117, 110, 0, 27, 509, 124, 0, 27, 541, 110, 0, 
				27, 541, 77, 0, 26, 143, 47, 0, 26, 570, 48, 0 
		};
		int[] placementsB = 
			new int[] { 
				21, 0, 132, 0, 21, 720, 132, 1, 28, 17, 85, 0, 28, 702, 84, 1, 
				29, 127, 80, 0, 29, 526, 80, 1, 30, 193, 80, 0, 30, 526, 80,
				1, 31, 259, 80, 0, 31, 460, 80, 1, 32, 334, 80, 0 
		};
		int[] placementsC = 
			new int[] { 
				22, 0, 130, 0, 22, 720, 130, 1, 23, 108, 125, 0, 23, 163,
				125, 0, 23, 533, 126, 0, 23, 601, 125, 0, 25, 72, 78, 0, 25, 113,
				79, 0, 25, 603, 79, 0 
		};
		int[] valuesE = 
			new int[] { 253, 140, 69, 100, 220 };
		int[] valuesF = {
			80896, 46080, 
			96000, 46080,
			112640, 46080,
			136192, 46080,
		};
	}

	public static final int[] bandTable = 
		new int[] { 
			153, 187, 222, 121, 103 
	};

	public static final int[] headerPositions = 
		new int[] { 19456, 13312, 30720, 13312, 46080, 13312, 14848, 16384, 25088, 16384 };
	public static final int[] cellValues = 
		new int[] { 14848, 40448, 10240, 51712, 6144, 67584, 4608, 67584 };

	public static GloftKBPB midlet;

	public static Display display;

	public static Graphics graphics;

	public static boolean running;

	public static int screenId;

	public static long lastTickTime;

	public static long frameCount;

	public static Random random = new Random();

	public static boolean paused2;

	public static int heldKeys;

	public static int focusIndex2;

	public static int activeKeys;		

	public static int animTick;		

	public static int cursorX2;

	public static int cursorY2;

	public static int keyMask;

	public static int frameCounter;

	public static SpriteSheet[] menuItems;

	public static SpriteSheet currentItem;

	public static int animFrame;

	public static int coins;

	public static SoundPlayer soundManager;

	/**
	 * run() uses this value as the frame period in milliseconds: each pass waits until 0x50 = 80
	 * ms after the pass began, so the loop makes at most 12.5 passes per second. Raising it slows
	 * the game and lowering it speeds it up.
	 */
	public static int cameraHeight = 0x50;

	static int columnCount;

	static int lastKeyState;

	static byte[] mapData;

	static int cameraX;

	static int camY;

	static int shakeX;

	static int shakeY;

	static Creature[] actors;
	static Creature[] backObjects;

	static Actor[] monsterList;

	static Actor[] itemList;

	static Actor[] buttons;

	static Hunter hero;

	static int lastPick = -1;

	static int activeSlot;

	public static int selectionX;

	public static int selectionY;

	public static int currentSlot;

	public static int selectionCount;

	static int cameraX2;

	static int cameraY;

	public static boolean flipped;

	static final String[] labels = {"URL-WN", "URL-BS", "URL"};

	static String urlText;

	static boolean urlReady;

	static Image logoImage;

	static int fadeStep;

	static String exitUrl;

	static boolean paused;

	static int connectRetries;

	static int dialogColumn;

	static int downloadBytes;

	static int downloadTotal;

	static int errorCode;

	static int followTarget;

	static int[] cameraPath;

	static int[][] cardTable = {{16, 17, 18, 19, 24}, {20, 21, 22, 23, 24}, {10, 11, 12, 13, 14}};

	static String[][] menuLabels;

	static int[][] levelFlags;

	static int[][] menuPositions;

	static int[] menuDelays;

	static int menuCursor;

	static int menuPage;

	static int menuSelection;

	static int firstVisibleSlot;

	static int boardSize;

	static String[] labels2;

	static int bonusTimer;

	static boolean hasHint;

	static byte menuMode;

	static boolean fadeIn;

	static boolean compactLayout;

	static int animFrame2;

	static int panelWidth;

	static int panelHeight;

	static int mouseX;

	static int mouseY;

	static String statusText;

	static boolean statusVisible;

	static String operatorUrl;

	static String confirmText;

	static boolean confirmed;
	
	static int itemFlags;
	
	static int textLength;
	
	static int selectedLine = -1;
	
	static int lineHeight;
	
	static int lineCount;
	
	static short[] stats;
	
	static int cachedRoll;
	
	static short[] glyphHeights;
	
	static int glyphStart;
	
	static int maxGlyphIndex = 29;
	
	static byte[][] mapData2;
	
	public static int sideIndex;
	
	public static int round;
	static final int[] positionsA = {
		85760, 64000,
		62976, 57344, 
		75776, 70144,
		37632, 54528, 
		47872, 74496, 
		98048, 64000,
		149760, 81664, 
		108800, 81664, 
		121344, 57344,
		149248, 64768 
	};
	static final int[] positionsB = {
		77056, 51712,
		61952, 51712,
		46592, 51712,
		54272, 72960,
		69376, 72960,
		107264, 51712, 
		122368, 51712,
		137728, 51712, 
		130048, 72960,
		114944, 72960,
	};
	/**
	 * Static fields initialize in source order, so bandTable must stay declared above this array.
	 * Each x is a bandTable entry shifted left by 8, for example 153 << 8 = 39168. The shared y,
	 * 40192, is 157 << 8.
	 */
	static final int[] positionsC = {
		bandTable[0] << 8, 40192,
		bandTable[1] << 8, 40192,
		bandTable[2] << 8, 40192,
		bandTable[3] << 8, 40192,
		bandTable[4] << 8, 40192,
	};
	static final int[] spawnPowers = {
		58624,63872, 
		44032, 54912,
		44032,75392,
		68096, 49024,
		68096,81024, 
		29440,  54912, 
		29440,75392, 
		57088,  49024, 
		57088, 81024, 
		77056, 65408 
	};
	static final int[] positionsD = {
		156160, 45312, 
		127488, 47616,
		109568, 64000,
		129280, 82944, 
		165376, 88064,
	};
	/**
	 * Each pair is derived from the matching positionsD pair, so positionsD must stay declared
	 * above this array. Every y is lowered by 4352. The first two x values are lowered by 8704,
	 * the third is kept and the last two are raised by 8704, for example 156160 - 8704 = 147456.
	 */
	static final int[] positionsE = {
		positionsD[0] - 8704, positionsD[1] - 4352, 
		positionsD[2] - 8704, positionsD[3] - 4352, 
		positionsD[4], positionsD[5] - 4352, 
		positionsD[6] + 8704, positionsD[7] - 4352, 
		positionsD[8] + 8704, positionsD[9] - 4352, 
	};
	static final int[] positionsF = {
		65024, 64000, 
		92160, 49152,
		92160, 83456,
		102144, 49152,
		102144, 83456,
	};
	static final int[] positionsG = {
		257, 247, 
		273, 244, 
		273
	};
	static final int[] positionsH = {
		3072, 17152,
		30720, 17152,
		55296, 17920,
		77824, 17920,
		87296, 17920,
		94720, 17920,
		106496, 17920,
		129536, 17920,
		153344, 17152,
		180992, 17152,
		79104, 28416,
		105472, 28416,
	};
	static byte[][][] animationFrames;

	static byte[] bufferA;

	static byte[] bufferB;

	static String[] labelsA;

	static String[] hints;

	static boolean inputLocked;

	static boolean hasSaveData;

	static int nextLevelId;

	static int pendingStageB;

	static int bagCount;

	static boolean canSkip;

	static boolean barsActive;

	static boolean flagC;

	static Creature currentWorld;

	static int blinkTimer;

	static long elapsedTicks;

	public static String caption;

	public static int playerLevel;

	public static int playerExp;

	public static int cursorX;

	public static int cursorY;

	public static final int[] fixedPositionsA = {2, 13, 36};

	public static final int[] armorValues = {0x58, 0x57, 0x58};

	public static final int[] accessoryValues = {0x99, 0x9A, 0x99};

	public static final int[] potionValues = {0x6A, 0x6B, 0x71};

	public static final int[] shopPrices = {0x34, 0x02, 0x38};

	public static final int[] sellPrices = {0x8B, 0x8C, 0x8B};

	public static final int[] timerY = {0x34, 0x02, 0x38};

	public static final int[] fixedPositionsB = {0x77, 0x70, 0x7C};

	public static final int[] enemyHealths = {0x79, 0x80, 0x75};

	public static final int[] enemyOffsets = {0, 4, -18};

	static int cursorSlot;

	static int bagSize;

	static int equipSlot;

	static int autoPauseTimer;

	static int dialogIndex;

	static int dialogStep;

	static boolean dialogReady;

	static byte[] commandBuffer;

	static final int[] barMaxTable = {32, 37, 33,}; 
 
	static final int[] barTopTable = {50, 63, 33,}; 

	static boolean[] actorEnabled;

	static int[] hitCounts;

	static int cursorState;

	static int coinCount;

	static int comboCount;

	static int comboMax;

	static int critCount;

	static boolean critActive;

	static int damageDealt;

	static final int[] levelCaps = 
			new int[] {
				6, 6, 6, 6, 6, 6, 6 
	};

	static final int[] cursorLimits = 
			new int[] {
				9, 10, 11, 12, 13, 14, 8 
	};

	static int continueFlag;

	static boolean levelClear;

	static boolean inCutscene;

	static int savedMode;

	static int savedLeft;

	static int bonusPoints;

	static boolean bonusActive;

	static int colorIndex;

	public static int selectedRank;
	
	static int[] rankTable = new int[214];
	
	/**
	 * This is computed once, when this class is initialized, from the current length of
	 * Palette.entries. chunkTotal is 20 times this value.
	 */
	static final int chunkSize = Palette.entries.length * 4;
	
	static final int chunkStride = chunkSize;
	
	static final int chunkTotal =  20 * chunkSize;
	
	static int chunkIndex;
	
	static int chunkOffset;
	
	static int chunkLength;
	
	static boolean chunkLoaded;
	
	static int readPosition;
	
	static int writePosition;
	
	static Creature introActor;

	public static short[] mapTiles = new short[6500];

	public static short[] mapFlags = new short[780];

	public static short[] cameraSaves = new short[260];
	
	public static boolean canInput;

	public static int cursorAngle;

	public static int cursorRow;
	
	public static int facing;

	public static boolean busy;

	public static boolean hasSavedGame;

	public static int cursorPos;

	public static int cursorBase;

	public static boolean confirmPending;

	public static short[] mapObjects = new short[1300];

	public static boolean canExit = true;

	public static boolean usePeer;

	public static int[] actorOrder = new int[13];

	public static int[] actorPriority = new int[13];

	public static int activePlayer;

	public static int activePieceIndex;

	static byte[] eventQueue;

	static int eventCount;

	public static long lastTick;

	public static boolean blinkOn;

	public static boolean blinkDefault;
	
	public static boolean hintFlag;
	
	public static boolean endRound;
	
	public static int dropTimer;
	
	public static final int[] paletteTable = {
		90000,
		300000,
		600000,
		720000,
		90000,
		120000,
		300000,
		300000,
	};

	public static int levelIndex;
	public static int activeActorIndex;
	public static int activeIndex;
	
	public static int navSelectedRequest;

	public static int animFrame3;

	public static long elapsedTime;

	public static byte[] flagBytes = new byte[0x9];

	public static long elapsedMillis;

	public static int navSelectedIndex;
	
	/**
	 * There are 66 values here, forming 33 x,y pairs, one for each of the 33 entries in slotOwners
	 * and defaultOwners. The three arrays must stay the same length.
	 */
	static final int[] slotCoords = {
		32024, 53996, 28824, 64016, 25624, 75372, 41400, 53996, 41400, 64016, 41400, 75372, 39584, 47984, 61920, 47984, 56520, 53996, 69480, 53996,
		56520, 64016, 69480, 64016, 56520, 75372, 69480, 75372, 33184, 84056, 61920, 84056, 152296, 53996, 155496, 64016, 158696, 75372, 142920,
		53996, 142920, 64016, 142920, 75372, 144736, 47984, 122400, 47984, 127800, 53996, 114840, 53996, 127800, 64016, 114840, 64016, 127800,
		75372, 114840, 75372, 151136, 84056, 122400, 84056, 92160, 66688 
	};
	
	static byte[] slotOwners = new byte[0x21];
	
	/**
	 * There are 33 entries, all -1, matching the size of slotOwners (0x21 = 33).
	 */
	static final byte[] defaultOwners = {
		-1, -1, -1, -1, -1, -1, 
		-1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, 
		-1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, 
		-1, -1, -1
	};
	
	static byte[][] keyTables;
	
	static byte[][] keyTableAlt;
	
	static final byte[] keyMapA = {
		2, 0, 6, 1, 4, 0, 2, 3, 2, 2, 0, 7,
		1, 4, 1, 2, 3, 3, 3, 0, 1, 4, 1, 2, 3, 1, 4, 4, 1, 3, 3, 5, 5, 4, 5,
		6, 3, 2, 8, 4, 2, 7, 3, 3, 10, 4, 2, 9, 5, 6, 0 
	};
	
	static final byte[] keyMapB = {
		1, 3, 14, 8, 12, 0, 14, 10, 9, 13, 0, 14, 8, 12, 11,
		1, 2, 10, 8, 12, 0, 1, 11, 8, 12, 1, 14, 11, 8, 12, 1, 0, 2, 8, 12, 1,
		0, 5, 8, 10, 1, 3, 2, 10, 12, 1, 8, 10, 12, 32, 0, 8, 4, 14, 11, 14, 3,
		4, 12, 11, 2, 3, 7, 10, 21 
	};
	
	static int formationA;
	
	static int formationB;
	
	static int keyPressed;
	
	static int keyReleased;
	
	static int flags;
	
	static int flagsB;
	
	public static boolean invertDisplay;
	
	public static int shakeTimer;
	
	static boolean pendingBack;
	
	static boolean followPlayer;
	
	static int maxCameraX;
	
	static int pointerY;
	
	static int pointerStartX;
	
	static int pointerStartY;
	
	static int pointerDeltaX;
	
	public static short viewLeft = 0;

	/**
	 * screenTiles and bufferStride are computed from this once, at class initialization, and do
	 * not follow later changes. With 320: (320 + 15) / 16 = 20 tiles, and (20 + 1) * 16 = 336
	 * pixels.
	 */
	public static short screenWidth = 320;

	/** Number of 16-pixel tiles needed to cover the screen width. */
	static short screenTiles = (short)((screenWidth + 16 - 1) / 16);
	
	public static boolean redrawPending;
	
	public static Image bufferImage;
	
	public static Image backBuffer;	
	
	public static int bufferWidth;
	
	public static int bufferHeight;

	/** Aggregate width of buffered offscreen stage. With a tile to spare */
	static int bufferStride = (screenTiles + 1) * 16;
	
	static Image imageC;
	
	public static Graphics bufferGraphics;
	
	static Image backdrop;

	public static Graphics bufferGraphics2;
	
	static int cameraX3;
	
	static int cameraY2;
	
	static int activeIndex2;
	
	static final int[] layoutTable = {
			1, 13, 1
	}; 
	
	static int introStep;
	
	private static final byte[] charMap = {
		118, 100, 101, 122, 102, 103,  0,   0, 104, 105, 106, 107,   0, 108, 109,   0,   0,   0, 116, 110, 111, 
		121, 120, 112,   0,   0, 113, 114,   0, 115,   0,   0, 117, 100, 101, 122, 102, 103,   0,   0, 104, 105, 
		106, 107,  99, 108, 109,   0,   0,   0, 116, 110, 111, 121, 120, 112,   0,   0, 113, 114,   0, 115,   0,   0, 117
	};
	
	static final int[] fontIndexes = {
			25,6,5,7,8,
	}; 
	
	public static int fontWidth;
	
	public static int fontHeight;

	public static boolean fontBold;

	public static int fontSpacing;

	public static int fontAscent;

	public static boolean fontItalic;

	public static boolean clipText = true;
	
	/**
	 * Every entry in this table and in the cheat tables below it is a single power of two, for
	 * example 262144 = 1 << 18 and 4096 = 1 << 12.
	 */
	static final int ambientTable[] = {
		262144, 524288, 8192, 16384, 524288,
	};
	
	static final int cheatSecond[] = {
		524288, 16384, 8192, 524288, 262144,
	};
	
	static final int cheatThird[] = {
		16384, 524288, 8192, 262144, 16384,
	};
	
	static final int cheatFourth[] = {
		262144, 524288, 4096, 16384, 524288,
	};
	
	static final int cheatFifth[] = {
		4096, 524288, 262144, 262144, 16384,
	};
	
	static final int cheatSixth[] = {
		65536, 262144, 524288, 524288, 16384,
	};
	
	static boolean muted;

	static int cheatProgress;

	/**
	 * Starts at -1 rather than 0.
	 */
	static int cheatLastKey = -1;

	public static int delayFrames;

	public static boolean redrawPending2;

	/**
	 * -1 means no sound is pending. paint only replays a sound when this is 0 or greater.
	 */
	public static int lastScreen = -1;	

	public static String[] textTable;
	
	public static String[] labels3;
	
	public static byte[] imageData;
	
	public static byte[] imageMask;
	
	public static Image splashImage = null;	
	
	public static boolean splashShown;

	protected static int pageIndex;

	protected static byte[] pageData;

	static int[][][] layoutSlots = {		
		{
			{220, 0, -1, 130, 1},
		},
		{
			{65, 0, 0, 131, 0},
		},
		{
			{65, 0, 0, 132, 0},
		},
		{
			{65, 1, 237, 135, 0},
			{65, 1, 237, 136, 0},
			{65, 1, 237, 137, 0},
			{65, 1, 237, 138, 0},
			{65, 1, 237, 139, 0},
			{65, 1, 237, 140, 0},
		},
		{
			{65, 1, 677, 142, 0},
			{65, 1, 677, 141, 0},
		},
		{
			{65, 1, 162, 146, 0},
		},
		{
			{220, 0, -1, 130, 1},
		},
		{
			{220, 0, -1, 130, 1},
		},
		{
			{65, 0, 0, 131, 0},
		},
		{
			{65, 0, 0, 134, 0},
		},
		{
			{165, 0, 0, 130, 1},
		},
		{
			{165, 0, -1, 130, 1},
		},
		{
			{220, 0, -1, 130, 1},
		},
		{
			{220, 0, -1, 130, 1},
		},
	};

	static int itemBaseY = 0x104;

	static int focusIndex = -1;

	static int bonusX;

	static int bonusY = -60;

	static int cursorRow2;

	static int contentY;

	static int rowHeight = 1;

	static boolean actionPending;

	static int nextPhase = 0;

	static RecordStore recordStore;

	static RecordEnumeration recordEnum;

	static byte[] saveData = new byte[0x680];

	static final int[] levelSizes = {
		82, 58, 29
	};

	static int recordOffset = 0x11d00;

	static int recordIndex;

	static short[] recordShorts;

	static byte[] recordBytes;

	static int keyCode;

	static int menuIndex;	

	static int recordVersion;

	static int recordCount;

	static boolean recordDirty;

	static int recordSize;

	static int recordPos;

	static int recordMax;

	static int recordMin;

	static int recordLimit;

	static boolean recordOpen;

	static boolean endFlag = true;
	
	
	public GameCore(GloftKBPB game) {
		
		// makes this Canvas occupy full screen
		setFullScreenMode(true);
		
		midlet = game;
		running = true;
		display = Display.getDisplay(game);
		display.setCurrent(this);

		soundManager = new SoundPlayer();
		// The sound player is started before the game thread, so the first paint can already call
		// SoundPlayer.play.
		soundManager.start();
		
		screenId = 0;

		// The thread is started last, because run reads running, midlet and display. If running
		// were still false, the loop would exit at once.
		new Thread(this).start();
	
	}

	public final void run() {
		
		while (running) {
			// The time is taken before the repaint request, so the time spent painting counts
			// toward the frame period instead of being added to it.
			lastTickTime = System.currentTimeMillis();
			if (isShown()) {
				try {
					// repaint only queues a paint request, and paint runs on the display thread.
					// The catch stops a thrown exception from ending the game loop.
					repaint();
				} catch (Exception err) {
					err.printStackTrace();
				}
				
				// Wait out the rest of the frame time.
				do {
					Thread.yield();
				} while (System.currentTimeMillis() < lastTickTime + cameraHeight);
					
			} else {
				// While the canvas is hidden there is no frame wait, so frameCount still advances
				// on every pass.
				Thread.yield();

			}
			frameCount++;
			
			// The flag is checked only after a full pass, so the current frame finishes before the
			// loop stops.
			if (paused2) {
				Thread.yield();
				running = false;
			}
		}

		// Open the pending URL on exit, otherwise just release the display.
		if (paused2) {
			// Any failure of platformRequest is swallowed so that destroyApp and notifyDestroyed
			// still run.
			try {
				((MIDlet) midlet).platformRequest(exitUrl);
			} catch (Exception ex) {
			}
		} else {
			Display.getDisplay(midlet).setCurrent(null);
		}

		// This runs on every exit path. The midlet field is cleared afterwards, so nothing may use
		// it once the loop has ended.
		midlet.destroyApp(true);
		((MIDlet) midlet).notifyDestroyed();
		midlet = null;
		
	}

	public final void paint(Graphics graphics) {

		// The Graphics passed to paint is only valid during this call. The static copy must not be
		// drawn on from another thread or after paint returns.
		this.graphics = graphics;

		if (redrawPending2) {
			clearInput();
			
			if (redrawPending2)
				redrawPending2 = false;
			
			// A pending sound is replayed here unless screenId is between 33 and 36, inclusive.
			// lastScreen is cleared only once SoundPlayer reports that sound as current, so a
			// replay that did not take is tried again on the next paint.
			if (lastScreen >= 0 && (screenId < 33 || screenId > 36)) {
				SoundPlayer.play(lastScreen, false);
				
				if (SoundPlayer.currentSound == lastScreen) 
					lastScreen = -1;
			}
			
		}

		// This runs on every paint. It is ordered before updateKeys.
		resetLevelData();		 
		updateKeys();

	}
	
	/**
	 * Requests a garbage collection and then gives other threads a chance to run. The VM is not
	 * obliged to collect immediately.
	 */
	public static void init() {
		System.gc();
		Thread.yield();
	}
	
	
	
}
