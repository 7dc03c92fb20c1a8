import java.io.DataInputStream;
import java.io.InputStream;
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

	public static final int[] pageLineCounts = {3, 3, 2, 4};
	public static final int[] tickerSlideX = {172, 120, 74, 36, 10, 47, 162};

	public static final int[] teamMarkerPositions = 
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

	public static boolean openUrlOnExit;

	public static int heldKeys;

	public static int pressedKeys;

	public static int activeKeys;		

	public static int releasedKeys;		

	public static int pendingPresses;

	public static int pendingReleases;

	public static int keyMask;

	public static int holdFrames;

	public static SpriteSheet[] sprites;

	public static SpriteSheet igpSheet;

	public static int courtVariant;

	public static int courtPalette;

	public static SoundPlayer soundManager;

	/**
	 * run() uses this value as the frame period in milliseconds: each pass waits until 0x50 = 80
	 * ms after the pass began, so the loop makes at most 12.5 passes per second. Raising it slows
	 * the game and lowering it speeds it up.
	 */
	public static int framePeriod = 0x50;

	static int mapColumns;

	static int mapRows;

	static byte[] mapData;

	static int cameraX;

	static int cameraY;

	static int shakeX;

	static int shakeY;

	static Creature[] actors;
	static Creature[] roster;

	static Actor[] hoops;

	static Actor[] itemList;

	static Actor[] contestProps;

	static Hunter ball;

	static int loadStage = -1;

	static int seasonSetupStep;

	public static int difficulty;

	public static int periodLengthOption;

	public static int playerTeam;

	public static int opponentTeam;

	static int contestPlayerId;

	static int contestOpponentId;

	public static boolean playerAtHome;

	static final String[] groupUrlKeys = {"URL-WN", "URL-BS", "URL"};

	static String urlTemplate;

	static boolean useUrlTemplate;

	static Image logoImage;

	static int panelColor;

	static String exitUrl;

	static boolean igpAvailable;

	static int igpState;

	static int igpEntry;

	static int igpPageIndex;

	static int igpLoadSteps;

	static int errorCode;

	static int igpPageCount;

	static int[] igpPages;

	static int[][] igpItemIcons = {{16, 17, 18, 19, 24}, {20, 21, 22, 23, 24}, {10, 11, 12, 13, 14}};

	static String[][] igpGroupLinks;

	static int[][] igpGroupItems;

	static int[][] igpItemTexts;

	static int[] igpGroupSizes;

	static int igpGroup;

	static int igpVisibleRows;

	static int igpRowCount;

	static int igpFirstRow;

	static int igpSelectedRow;

	static String[] igpLinks;

	static int bonusTimer;

	static boolean hasHint;

	static byte cornerFlags;

	static boolean igpListPage;

	static boolean compactLayout;

	static int panelTextId;

	static int panelWidth;

	static int panelHeight;

	static int panelX;

	static int panelY;

	static String promoText;

	static boolean orangeMode;

	static String operatorUrl;

	static String operatorText;

	static boolean editingPlayerTeam;
	
	static int pickedSlot;
	
	static int toggleCooldown;
	
	static int musicId = -1;
	
	static int contestLevel;
	
	static int playedLevel;
	
	static short[] teamStats;
	
	static int bestPlayer;
	
	static short[] playerStats;
	
	static int commentTextId;
	
	static int idleLoadSteps = 29;
	
	static byte[][] matchTeams;
	
	public static int sideIndex;
	
	public static int period;
	static final int[] jumpBallPositions = {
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
	static final int[] introPositions = {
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
	static final int[] freeThrowPositions = {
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
	static final int[] rackPositions = {
		156160, 45312, 
		127488, 47616,
		109568, 64000,
		129280, 82944, 
		165376, 88064,
	};
	/**
	 * Each pair is derived from the matching rackPositions pair, so rackPositions must stay
	 * declared above this array. Every y is lowered by 4352. The first two x values are lowered by
	 * 8704, the third is kept and the last two are raised by 8704, for example
	 * 156160 - 8704 = 147456.
	 */
	static final int[] positionsE = {
		rackPositions[0] - 8704, rackPositions[1] - 4352, 
		rackPositions[2] - 8704, rackPositions[3] - 4352, 
		rackPositions[4], rackPositions[5] - 4352, 
		rackPositions[6] + 8704, rackPositions[7] - 4352, 
		rackPositions[8] + 8704, rackPositions[9] - 4352, 
	};
	static final int[] positionsF = {
		65024, 64000, 
		92160, 49152,
		92160, 83456,
		102144, 49152,
		102144, 83456,
	};
	static final int[] markerY = {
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
	static byte[][][] playerCards;

	static byte[] lineup;

	static byte[] lockedSlots;

	static String[] playerNames;

	static String[] teamNames;

	static boolean releaseTeamData;

	static boolean reloadMenuSprites;

	static int nextTarget;

	static int nextScreen;

	static int tickerFrame;

	static boolean seasonContest;

	static boolean momentumActive;

	static boolean zoomWindowOn;

	static Creature previewPlayer;

	static int blinkTimer;

	static long elapsedTicks;

	public static String clockText;

	public static int previousPlayerScore;

	public static int previousOpponentScore;

	public static int playerScoreBlink;

	public static int opponentScoreBlink;

	public static final int[] scoreY = {2, 13, 36};

	public static final int[] leftScoreX = {0x58, 0x57, 0x58};

	public static final int[] rightScoreX = {0x99, 0x9A, 0x99};

	public static final int[] clockX = {0x6A, 0x6B, 0x71};

	public static final int[] clockY = {0x34, 0x02, 0x38};

	public static final int[] shotClockX = {0x8B, 0x8C, 0x8B};

	public static final int[] shotClockY = {0x34, 0x02, 0x38};

	public static final int[] leftBadgeX = {0x77, 0x70, 0x7C};

	public static final int[] rightBadgeX = {0x79, 0x80, 0x75};

	public static final int[] badgeY = {0, 4, -18};

	static int shownCountdown;

	static int bannerAnim;

	static int dunkPanelTimer;

	static int tacticIconTimer;

	static int unlockNotice;

	static int dialogStep;

	static boolean dialogReady;

	static byte[] commandBuffer;

	static final int[] momentumBarLength = {32, 37, 33,}; 
 
	static final int[] momentumBarBottom = {50, 63, 33,}; 

	static boolean[] momentumFull;

	static int[] momentum;

	static int meterResult;

	static int meterLevel;

	static int meterBlink;

	static int meterMode;

	static int meterAnim;

	static boolean lastFreeThrowMade;

	static int meterVariant;

	static final int[] meterGoodMin = 
			new int[] {
				6, 6, 6, 6, 6, 6, 6 
	};

	static final int[] meterGoodMax = 
			new int[] {
				9, 10, 11, 12, 13, 14, 8 
	};

	static int tutorialStep;

	static boolean lessonHintShown;

	static boolean lessonStarted;

	static int savedMode;

	static int savedPlayerTeam;

	static int savedOpponentTeam;

	static boolean savedPlayerAtHome;

	static int bandColor;

	public static int bandPalette;
	
	static int[] bands = new int[214];
	
	/**
	 * This is computed once, when this class is initialized, from the current length of
	 * Palette.entries. chunkTotal is 20 times this value.
	 */
	static final int stripeBarHeight = Palette.entries.length * 4;
	
	static final int chunkStride = stripeBarHeight;
	
	static final int chunkTotal =  20 * stripeBarHeight;
	
	static int sceneId;
	
	static int sceneFrame;
	
	static int chunkLength;
	
	static boolean playIntro;
	
	static int readPosition;
	
	static int writePosition;
	
	static Creature introActor;

	public static short[] playerReplay = new short[6500];

	public static short[] ballReplay = new short[780];

	public static short[] cameraReplay = new short[260];
	
	public static boolean recording;

	public static int recordStart;

	public static int recordFrame;
	
	public static int lastHoldFrame;

	public static boolean replaying;

	public static boolean menuReplay;

	public static int replayFrame;

	public static int replayStart;

	public static boolean replayPaused;

	public static short[] hoopReplay = new short[1300];

	public static boolean replayExit = true;

	public static boolean usePeer;

	public static int[] actorOrder = new int[13];

	public static int[] actorPriority = new int[13];

	public static int activePlayer;

	public static int activePieceIndex;

	static byte[] eventQueue;

	static int eventCount;

	public static long lastTick;

	public static boolean clockRunning;

	public static boolean savedClockRunning;
	
	public static boolean crossedHalfCourt;
	
	public static boolean shotClockRunning;
	
	public static int shotClock;
	
	public static final int[] periodDurations = {
		90000,
		300000,
		600000,
		720000,
		90000,
		120000,
		300000,
		300000,
	};

	public static int violation;
	public static int offenderIndex;
	public static int freeThrowShooter;
	
	public static int navSelectedRequest;

	public static int announceFrame;

	public static long elapsedTime;

	public static byte[] ruleFlags = new byte[0x9];

	public static long timeLeftMillis;

	public static int placedZone;
	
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
	
	static byte[][] zoneCounts;
	
	static byte[][] areaCounts;
	
	static final byte[] zoneTable = {
		2, 0, 6, 1, 4, 0, 2, 3, 2, 2, 0, 7,
		1, 4, 1, 2, 3, 3, 3, 0, 1, 4, 1, 2, 3, 1, 4, 4, 1, 3, 3, 5, 5, 4, 5,
		6, 3, 2, 8, 4, 2, 7, 3, 3, 10, 4, 2, 9, 5, 6, 0 
	};
	
	static final byte[] formationSlots = {
		1, 3, 14, 8, 12, 0, 14, 10, 9, 13, 0, 14, 8, 12, 11,
		1, 2, 10, 8, 12, 0, 1, 11, 8, 12, 1, 14, 11, 8, 12, 1, 0, 2, 8, 12, 1,
		0, 5, 8, 10, 1, 3, 2, 10, 12, 1, 8, 10, 12, 32, 0, 8, 4, 14, 11, 14, 3,
		4, 12, 11, 2, 3, 7, 10, 21 
	};
	
	static int playerFormation;
	
	static int cpuFormation;
	
	static int playerDefense;
	
	static int cpuDefense;
	
	static int playerTactics;
	
	static int cpuTactics;
	
	public static boolean attackingRight;
	
	public static int shakeTimer;
	
	static boolean pendingBack;
	
	static boolean followPlayer;
	
	static int maxCameraX;
	
	static int cachedLeft;
	
	static int cachedTop;
	
	static int cachedRight;
	
	static int cachedBottom;
	
	public static short viewTop = 0;

	/**
	 * viewRows and mapBufferHeight are computed from this at class initialization, and again by the
	 * match loader. With 320: (320 + 15) / 16 = 20 tiles, and (20 + 1) * 16 = 336
	 * pixels.
	 */
	public static short viewHeight = 320;

	/** Number of 16-pixel tile rows needed to cover the view height. */
	static short viewRows = (short)((viewHeight + 16 - 1) / 16);
	
	public static boolean redrawPending;
	
	public static Image primaryTiles;
	
	public static Image secondaryTiles;	
	
	public static int primaryColumns;
	
	public static int secondaryColumns;

	/** Height of the wrapped map buffer in pixels: the view's tile rows plus one spare row. */
	static int mapBufferHeight = (viewRows + 1) * 16;
	
	static Image mapBuffer;
	
	public static Graphics mapGraphics;
	
	static Image overlayImage;

	public static Graphics overlayGraphics;
	
	static int overlayX;
	
	static int overlayY;
	
	static int overlayTarget;
	
	static final int[] overlayWindowY = {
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
	
	public static int textWidth;
	
	public static int textHeight;

	public static boolean pagedMode;

	public static int pageStart;

	public static int nextPageStart;

	public static boolean pageEnded;

	public static boolean textVisible = true;
	
	/**
	 * Every entry in this table and in the cheat tables below it is a single power of two, for
	 * example 262144 = 1 << 18 and 4096 = 1 << 12.
	 */
	static final int cheatFirst[] = {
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
	
	static boolean alwaysWin;

	static int cheatProgress;

	/**
	 * Starts at -1 rather than 0.
	 */
	static int cheatKind = -1;

	public static int delayFrames;

	public static boolean interrupted;

	/**
	 * -1 means no sound is pending. paint only replays a sound when this is 0 or greater.
	 */
	public static int savedTrack = -1;	

	public static String[] textTable;
	
	public static String[] igpTexts;
	
	public static byte[] playerRecords;
	
	public static byte[] teamRecords;
	
	public static Image splashImage = null;	
	
	public static boolean soundOn;

	protected static int entrySize;

	protected static byte[] entryEnds;

	static int[][][] popupPages = {		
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

	static int popupY = 0x104;

	static int popupDirection = -1;

	static int bannerDirection;

	static int bannerY = -60;

	static int popupPage;

	static int contentY;

	static int rowHeight = 1;

	static boolean quitPromptOpen;

	static int currentPopup = 0;

	static RecordStore recordStore;

	static RecordEnumeration recordEnum;

	static byte[] saveData = new byte[0x680];

	static final int[] seasonLengths = {
		82, 58, 29
	};

	static int rollY = 0x11d00;

	static int rollEndFrames;

	static short[] layoutOffsets;

	static byte[] layoutData;

	static int layoutId;

	static int menuIndex;	

	static int menuSize;

	static int layoutTicks;

	static boolean boxGrowing;

	static int entryShiftX;

	static int textPalette;

	static int boxColor;

	static int entryX;

	static int entryY;

	static boolean teamFromPause;

	static boolean canPause = true;
	
	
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
				} while (System.currentTimeMillis() < lastTickTime + framePeriod);
					
			} else {
				// While the canvas is hidden there is no frame wait, so frameCount still advances
				// on every pass.
				Thread.yield();

			}
			frameCount++;
			
			// The flag is checked only after a full pass, so the current frame finishes before the
			// loop stops.
			if (openUrlOnExit) {
				Thread.yield();
				running = false;
			}
		}

		// Open the pending URL on exit, otherwise just release the display.
		if (openUrlOnExit) {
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

		if (interrupted) {
			resetKeys();
			
			interrupted = false;
			
			// A pending sound is replayed here unless screenId is between 33 and 36, inclusive.
			// savedTrack is cleared only once SoundPlayer reports that sound as current, so a
			// replay that did not take is tried again on the next paint.
			if (savedTrack >= 0 && (screenId < 33 || screenId > 36)) {
				SoundPlayer.play(savedTrack, false);
				
				if (SoundPlayer.currentSound == savedTrack) 
					savedTrack = -1;
			}
			
		}

		// This runs on every paint. It is ordered before updateKeys.
		updateScreen();		 
		updateKeys();

	}
	
	/**
	 * Requests a garbage collection and then gives other threads a chance to run. The VM is not
	 * obliged to collect immediately.
	 */
	public static void collectGarbage() {
		System.gc();
		Thread.yield();
	}

	/** Current game mode. */
	static int gameMode;

	/**
	 * Runs the per-frame handler of the current screen.
	 */
	private static void updateScreen() {
		if ( framePeriod == 320 ) {
			framePeriod = 80;
		}
		// Input is cleared before the screen handler runs, so handlers see no keys during the
		// delay.
		if ( delayFrames > 0 ) {
			resetKeys();
			--delayFrames;
		}
		// Screen ids without a case do nothing this frame.
		switch ( screenId ) {
			case 0: {
				GameCore.loadStep();
				return;
			}
			case 2: {
				GameCore.handleStartChoice();
				return;
			}
			case 3: {
				GameCore.handleMainMenu();
				return;
			}
			case 4: {
				SoundPlayer.stop();
				GameCore.showLoadingScreen();
				return;
			}
			case 5: {
				GameCore.updateGameplay();
				return;
			}
			case 6: {
				GameCore.updateSeasonSetup();
				return;
			}
			case 8: {
				GameCore.advanceStage();
				return;
			}
			case 9: {
				GameCore.drawStatsTable();
				return;
			}
			case 10: {
				GameCore.handleContestMenu();
				return;
			}
			case 37: {
				if ( !quitPromptOpen ) {
					if ( saveData[1558] == 0 ) {
						GameCore.updateLeagueHub();
						return;
					}
					if ( saveData[1663] < 64 ) {
						GameCore.updatePlayoffHub();
						return;
					}
					GameCore.drawLayout( 31, true );
					GameCore.drawGroupSprite( 43, 31, 8, false );
					unlockNotice = saveData[21] + 50;
					GameCore.drawHint();
					GameCore.drawTextAt( null, 31, 21, false );
					// break leaves the switch, so without this key the frame simply ends.
					if ( !GameCore.isKeyPressed( 2105360 ) ) break;
					GameCore.resetGameData( true );
					GameCore.saveRecord( true );
					GameCore.enterScreen( 32, 0 );
					return;
				}
				if ( saveData[1558] == 0 ) {
					GameCore.updateLeagueHub();
				} else {
					GameCore.updatePlayoffHub();
				}
				GameCore.drawPanelAt( -1, 31, 23 );
				GameCore.drawTextAt( null, 31, 24, false );
				GameCore.drawTextAt( textTable[62], 31, 21, false );
				GameCore.drawTextAt( textTable[65], 31, 22, false );
				if ( GameCore.isKeyPressed( 2097152 ) ) {
					GameCore.enterScreen( 32, 0 );
					quitPromptOpen = false;
					GameCore.resetKeys();
					return;
				}
				if ( !GameCore.isKeyPressed( 1048576 ) ) break;
				quitPromptOpen = false;
				GameCore.resetKeys();
				return;
			}
			case 14: {
				GameCore.updateOptionsMenu();
				return;
			}
			case 16: {
				GameCore.handleRulesMenu();
				return;
			}
			case 17: {
				GameCore.updateTeamMenu();
				return;
			}
			case 19: {
				GameCore.loadContestStep();
				return;
			}
			case 21: {
				GameCore.handleTutorialOffer();
				return;
			}
			case 22: {
				GameCore.drawResults();
				return;
			}
			case 29: {
				GameCore.showSplash();
				return;
			}
			case 31: {
				// Loaded once, on the first frame of screen 31, and kept afterwards.
				if ( igpTexts == null ) {
					igpTexts = GameCore.loadStrings( "/IGP0.bin", 1 );
				}
				GameCore.drawPromoScreen();
				GameCore.handlePromoInput();
				return;
			}
			case 39: {
				GameCore.drawStatsScreen();
				return;
			}
			case 40: {
				GameCore.showRanking();
				return;
			}
			case 41: {
				GameCore.handleResultScreen();
				return;
			}
			case 42: {
				GameCore.handleTutorialMenu();
				return;
			}
			case 44: {
				GameCore.updateHelpMenu();
				return;
			}
			case 45: {
				GameCore.handleRetryScreen();
				return;
			}
			case 25: {
				GameCore.updateCredits();
				return;
			}
			case 26: {
				GameCore.updateHelpPages();
				return;
			}
			case 33: {
				GameCore.handlePauseMenu();
				return;
			}
			case 34: {
				GameCore.handleTacticsMenu();
				return;
			}
			case 35: {
				GameCore.handleLineupScreen();
				return;
			}
			case 36: {
				// Falls through to default, which does nothing.
				GameCore.handleSettingsMenu();
			}
			default:
		}
	}

	/**
	 * Prepares the transition out of screens 9, 10 and 21.
	 * Sets up next screen based on nextTarget or special conditions.
	 */
	private static void handleStateChange() {
		if ( screenId == 9 || screenId == 10 || screenId == 21 ) {
			loadStage = 0;
			if ( screenId == 21 ) {
				if ( savedMode != -1 ) {
					while ( loadStage <= 6 ) {
						runUnloadStep( true, false );
						++loadStage;
					}
					// loadStage is the step that runUnloadStep runs, so it is cleared again after
					// the seven runUnloadStep calls.
					loadStage = 0;
					gameMode = savedMode;
					playerTeam = savedPlayerTeam;
					opponentTeam = savedOpponentTeam;
					playerAtHome = savedPlayerAtHome;
					if ( savedMode == 16 ) {
						tutorialStep = 0;
					}
					enterScreen( 30, 0 );
					return;
				}
				releaseTeamData = true;
				reloadMenuSprites = true;
				nextTarget = 45;
				nextScreen = -1;
			} else {
				// Of screens 9 and 10, only screen 10 locks input.
				releaseTeamData = screenId != 9;
				reloadMenuSprites = true;
				nextTarget = -1;
				nextScreen = screenId;
				if ( screenId == 10 ) {
					if ( seasonContest ) {
						nextScreen = 37;
						bannerDirection = 0;
						bannerY = -60;
						++saveData[46];
						popupY = 260;
						difficulty = saveData[1];
						saveRecord( true );
					} else {
						GameCore.enterScreen( gameMode == 16 ? 42 : 41, playedLevel );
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
	private static void handleGameplayKeys() {
		if ( GameCore.isKeyPressed( 2097152 ) && canPause && screenId == 5 ) {
			// Modes 8 to 64 go to screen 27; all other modes go to screen 26.
			GameCore.enterScreen( gameMode >= 8 && gameMode <= 64 ? 27 : 26, 0 );
			SoundPlayer.stop();
		}
		if ( GameCore.isKeyPressed( 2105360 ) && sceneId == 4 ) {
			SoundPlayer.stop();
			GameCore.setScene( 5 );
		}
		if ( GameCore.isKeyPressed( 524288 ) && gameMode <= 4 && screenId == 5 ) {
			if ( replaying || actors[activePieceIndex].action == 36 || actors[activePieceIndex].action == -1 || timeLeftMillis <= 0L ) {
				return;
			}
			int pauseTime = 0;
			// Only bits 16-30 of role are tested; the sign bit is ignored.
			if ( ( actors[activePieceIndex].role & 0x7fff0000 ) != 0 ) {
				GameCore.applyPattern( 5 );
				// Clears bit 2 (value 4) of playerTactics.
				playerTactics &= -5;
				pauseTime = 0;
			} else {
				if ( !actors[activePieceIndex].hasBall ) {
					return;
				}
				GameCore.applyPattern( 7 );
				pauseTime = 800;
			}
			tacticIconTimer = pauseTime;
		}
	}

	/**
	 * Updates the players, the ball and the camera for one frame, then handles input.
	 */
	private static void updateEntities() {
		for ( int idx = 0; idx < 10; ++idx ) {
			// Mode 1, 2 or 4 updates all ten slots. Mode 16 updates slots 0 and 5, modes 8 and 64
			// update slot 0, and mode 32 updates slots 0, 1, 5 and 6. Any other mode updates none.
			if ( gameMode != 2 && gameMode != 1 && gameMode != 4 && ( gameMode != 16 || idx != 0 && idx != 5 ) && ( gameMode != 8 && gameMode != 64 || idx != 0 ) && ( gameMode != 32 || idx != 0 && idx != 1 && idx != 5 && idx != 6 ) ) continue;
			actors[idx].update();
		}
		// Every 12th frame, and never while replaying, the pool creatures referenced by lineup
		// slots 5-9 and 15-19 gain one stamina step, capped at Creature.maxStamina.
		if ( !replaying && frameCount % 12L == 0L ) {
			for ( int ix = 5; ix < 10; ++ix ) {
				int n = lineup[ix];
				roster[n].stamina = roster[n].stamina + 1;
				if ( roster[lineup[ix]].stamina <= Creature.maxStamina ) continue;
				roster[lineup[ix]].stamina = Creature.maxStamina;
			}
			for ( int ix = 15; ix < 20; ++ix ) {
				int n = lineup[ix];
				roster[n].stamina = roster[n].stamina + 1;
				if ( roster[lineup[ix]].stamina <= Creature.maxStamina ) continue;
				roster[lineup[ix]].stamina = Creature.maxStamina;
			}
		}
		GameCore.tickEvents();
		// violation is reset to -1 at the start of each gameplay frame, so updateClocks runs at
		// most once per frame and only while timeLeftMillis is non-negative.
		if ( timeLeftMillis >= 0L && violation == -1 ) {
			violation = GameCore.updateClocks();
			if ( violation >= 0 && offenderIndex >= 0 ) {
				actors[offenderIndex].queueCommand( 30, 1 );
			}
		}
		GameCore.tickEvents();
		ball.update();
		GameCore.tickEvents();
		if ( recording ) {
			// The position is recorded before updateCamera, so each entry holds the camera as it
			// was at the start of this frame's camera update. cameraReplay needs at least 260
			// shorts.
			cameraReplay[recordFrame << 1] = (short) cameraX;
			cameraReplay[( recordFrame << 1 ) + 1] = (short) cameraY;
		}
		GameCore.updateCamera(false);
		// renderScene is passed false only while key 2097152 is held with canPause set on screen 5.
		GameCore.renderScene( !GameCore.isKeyPressed( 2097152 ) || !canPause || screenId != 5 );
		if ( recording ) {
			// The ring buffer holds 130 entries; adding 130 before the modulo keeps the index
			// non-negative. When the write index catches up with the oldest entry, the oldest is
			// dropped, so at most 129 positions are kept.
			recordFrame = ( recordFrame + 130 + 1 ) % 130;
			if ( recordFrame == recordStart ) {
				recordStart = ( recordStart + 130 + 1 ) % 130;
			}
		}
		if ( replaying ) {
			if ( GameCore.isKeyPressed( 1048576 ) ) {
				// If the selection is not already on the newest entry, it jumps to the one before
				// the newest. For example, with recordFrame 0 the newest is 129 and the selection
				// becomes 128.
				if ( replayFrame != ( recordFrame - 1 + 130 ) % 130 ) {
					replayFrame = ( recordFrame - 1 - 1 + 130 ) % 130;
				}
				replayPaused = false;
				replayExit = true;
			}
			int n = 0;
			if ( GameCore.isHeld( 4100 ) ) {
				if ( replayFrame != replayStart ) {
					// Moving back stops at replayStart; moving forward (below) stops at the newest
					// entry.
					replayFrame = ( replayFrame + 130 - 1 ) % 130;
				}
				replayPaused = true;
				n = 5;
			}
			if ( GameCore.isKeyPressed( 8208 ) ) {
				replayPaused = !replayPaused;
			}
			if ( GameCore.isHeld( 16392 ) ) {
				if ( replayFrame != ( recordFrame - 1 + 130 ) % 130 ) {
					replayFrame = ( replayFrame + 130 + 1 ) % 130;
				}
				replayPaused = true;
				n = 4;
			}
			GameCore.updateReplay( n );
		}
		GameCore.handleGameplayKeys();
		GameCore.handleStateChange();
	}

	/**
	 * Runs one gameplay frame.
	 */
	private static void updateGameplay() {
		++elapsedTicks;
		if ( gameMode == 16 && actors[0].subState != 117 && actors[0].subState != 112 ) {
			SoundPlayer.play( 0, true );
		} else if ( gameMode == 8 && actors[0].subState != 105 && actors[0].subState != 104 ) {
			SoundPlayer.play( 1, true );
		}
		if ( pendingBack ) {
			GameCore.updateReplayStart( false );
		}
		Creature.frameTickPending = true;
		// Allows updateEntities to call updateClocks once this frame.
		violation = -1;
		GameCore.updateZones();
		if ( gameMode == 32 || gameMode == 16 && tutorialStep != 0 ) {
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
	private static void drawProgressBar(int y, int width, int value, int max) {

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
	private static void loadPromoEntries() {

		loadUrlProperties();
		errorCode = 2;
	}

	/**
	 * Check if a property value is usable.
	 *
	 * @param value the property value to check
	 * @param filters filter options: 1 = reject missing or empty, 2 = reject "DEL", 4 = reject
	 *                "NO" or "0"
	 * @return true if the value passes the filters, false otherwise
	 */
	private static boolean isUsableValue(String value, int filters) {

		// A null value passes unless filter bit 1 is set.
		if ( value == null ) {
			if ( ( filters & 1 ) == 0 ) {
				return true;
			}
			return false;
		} else {
			value = value.trim();
		}
		// Checks run on the trimmed value and ignore case, so filters 7 (all three bits) also
		// rejects " no ".
		if ( ( filters & 1 ) != 0 && value.length() == 0 || ( filters & 2 ) != 0 && value.toUpperCase().compareTo( "DEL" ) == 0 || ( filters & 4 ) != 0 && ( value.toUpperCase().compareTo( "NO" ) == 0 || value.toUpperCase().compareTo( "0" ) == 0 ) ) {
			return false;
		}
		return true;
	}

	/**
	 * Extracts the value of key from a ';'-separated list of key=value pairs and substitutes it
	 * for XXXX in the template. A value of "DEL" is returned unchanged.
	 *
	 * @param pairList the list of key=value pairs
	 * @param key the key to extract
	 * @param template the template with an XXXX placeholder
	 * @return the completed link, or an empty string if the value is missing, "0" or "NO"
	 */
	private static String buildLink(String pairList, String key, String template) {

		String extracted = "";

		try {
			if ( template != null && pairList != null && key != null ) {
				int keyPos = pairList.indexOf( key + "=" );
				String urlModel = template.trim();
				if ( keyPos >= 0 && urlModel.length() > 0 ) {
					int start = keyPos + ( key.length() + 1 );
					int endPos = pairList.indexOf( ";", start );
					if ( endPos < 0 ) {
						endPos = pairList.length();
					}
					extracted = pairList.substring( start, endPos ).trim();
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
	 * @param index the entry index in igpLinks
	 * @param entryName the entry name
	 * @param checkFlags validation flags for isUsableValue
	 * @param listProperty the property holding the key=value list (e.g., "IGP-PROMOS")
	 * @param template link template
	 */
	private static void addPromoEntry(int index, String entryName, int checkFlags, String listProperty, String template) {

		try {
			// The "IGP-DEMOS" test compares references. It matches the literal passed in
			// loadUrlProperties because Java interns string literals.
			String urlValue = useUrlTemplate ? buildLink( ( (MIDlet) midlet ).getAppProperty( listProperty ), entryName, template ) : ( listProperty == "IGP-DEMOS" ? ( (MIDlet) midlet ).getAppProperty( "URL-DEMO-" + entryName ) : ( (MIDlet) midlet ).getAppProperty( "URL-" + entryName ) );
			igpLinks[index] = urlValue;
			if ( isUsableValue( igpLinks[index], checkFlags ) ) {
				// With checkFlags 2, a missing link, "NO" or "0" still registers the entry, but its
				// link is then stored as empty.
				igpPages[igpPageCount++] = index;
				if ( igpLinks[index] == null || igpLinks[index].toUpperCase().compareTo( "NO" ) == 0 || igpLinks[index].toUpperCase().compareTo( "0" ) == 0 ) {
					igpLinks[index] = "";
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
	 * @param itemNames the item names of this group
	 * @param entryId the entry index registered for the group
	 * @param size number of items in this group
	 * @param startIdx first entry number of the group's items
	 * @param listProperty the property holding the group's links (e.g., "IGP-WN", "IGP-BS")
	 */
	private static void addPromoGroup(int group, String[] itemNames, int entryId, int size, int startIdx, String listProperty) {

		// The arrays are created before the orangeMode return, so every group has non-null arrays
		// even when it is skipped.
		igpGroupLinks[group] = new String[size];
		igpGroupItems[group] = new int[size];
		igpItemTexts[group] = new int[size];
		int itemCount = 0;
		if ( orangeMode ) {
			return;
		}

		String template = "";
		if ( useUrlTemplate ) {
			try {
				listProperty = ( (MIDlet) midlet ).getAppProperty( listProperty );
				if ( group != 2 ) {
					template = urlTemplate;
				} else if ( operatorUrl.length() > 0 ) {
					template = operatorUrl + "&ctg=XXXX";
				}
			} catch ( Exception _ignored ) {
			}
		}
		for ( int k = 0; k < itemNames.length; k++ ) {
			try {
				String label = "";
				// The last item of groups 0 and 1 comes from the group's own property or from
				// IGP-CATEGORIES, not from the group list.
				if ( group != 2 && k == size - 1 ) {
					if ( useUrlTemplate ) {
						if ( operatorUrl.length() > 0 ) {
							String urlModel = operatorUrl + "&ctg=XXXX";
							label = buildLink( ( (MIDlet) midlet ).getAppProperty( "IGP-CATEGORIES" ), itemNames[k], urlModel );
						}
					} else {
						label = ( (MIDlet) midlet ).getAppProperty( GameCore.groupUrlKeys[group] );
					}
				} else {
					label = useUrlTemplate ? ( itemNames[k].compareTo( "GLDT" ) == 0 ? buildLink( listProperty, itemNames[k], urlTemplate ) : ( itemNames[k].compareTo( "OPERATOR" ) == 0 ? operatorUrl : buildLink( listProperty, itemNames[k], template ) ) ) : ( (MIDlet) midlet ).getAppProperty( GameCore.groupUrlKeys[group] + "-" + itemNames[k] );
				}
				// GOTW and GLDT are dropped while an operator text exists; OPER is kept only when
				// one exists.
				if ( itemNames[k].compareTo( "GOTW" ) == 0 || itemNames[k].compareTo( "GLDT" ) == 0 ) {
					if ( operatorText != null ) {
						label = null;
					}
				} else if ( itemNames[k].compareTo( "OPER" ) == 0 && operatorText == null ) {
					label = null;
				}
				if ( isUsableValue( label, 7 ) ) {
					igpGroupLinks[group][itemCount] = label;
					// igpGroupItems and igpGroupLinks are packed by found item, while igpItemTexts
					// is indexed by item. For example, group 1 with startIdx 16 gives item 2 the
					// number 18.
					igpGroupItems[group][itemCount++] = k;
					igpItemTexts[group][k] = startIdx + k;
				}
			} catch ( Exception _ignored ) {
			}
		}
		if ( itemCount > 0 ) {
			igpPages[igpPageCount++] = entryId;
			igpGroupSizes[group] = itemCount;
		}
	}

	/**
	 * Load and filter the promotion links from the application properties.
	 * Processes the single entries and three groups of links.
	 * Also loads the operator link and texts.
	 */
	private static void loadUrlProperties() {

		// igpTexts must already be loaded from /IGP0.bin before this runs.
		String[] promoNames = new String[] { igpTexts[32], igpTexts[33], igpTexts[34] };
		String[] demoNames = new String[] { igpTexts[43] };
		igpPageCount = 0;
		// Nine slots cover every entry index used below: 0-2 promos, 3 PROMO, 4 demo, 5-7 groups
		// and 8 operator. Each index is registered at most once.
		igpPages = new int[9];
		igpLinks = new String[9];
		String[][] groupItems = new String[][] {
				{ igpTexts[35], igpTexts[36], igpTexts[37], igpTexts[38], "WN" },
				{ igpTexts[39], igpTexts[40], igpTexts[41], igpTexts[42], "BS" },
				{ "GOTW", "GLDT", "SPORTS", "OPERATOR", "OPER" }
		};
		igpGroupLinks = new String[3][];
		igpGroupItems = new int[3][];
		igpItemTexts = new int[3][];
		igpGroupSizes = new int[3];
		try {
			orangeMode = Integer.parseInt( ( (MIDlet) midlet ).getAppProperty( "URL-ORANGE" ) ) == 1;
		} catch ( Exception _ignored ) {
		}
		try {
			// If the property is missing, trim throws and useUrlTemplate keeps its previous value.
			urlTemplate = ( (MIDlet) midlet ).getAppProperty( "URL-TEMPLATE-GAME" ).trim();
			useUrlTemplate = true;
		} catch ( Exception _ignored ) {
		}
		for ( int i = 0; i < 3; ++i ) {
			addPromoEntry( i, promoNames[i], 2, "IGP-PROMOS", urlTemplate );
		}
		String urlOp = null;
		try {
			urlOp = ( (MIDlet) midlet ).getAppProperty( "URL-OPERATOR" );
			if ( isUsableValue( urlOp, 7 ) ) {
				operatorUrl = urlOp;
			}
			String ptText = ( (MIDlet) midlet ).getAppProperty( "URL-PT" );
			promoText = "";
			// A missing URL-PT throws here, which also skips the operator link and text checks
			// below.
			int textLimit = ptText.length();
			for ( int i = 0; i < textLimit; ++i ) {
				char currentChar = ptText.charAt( i );
				// A backslash followed by n or N, or a real line break, becomes '^'. For example,
				// A\nB becomes "A^B". A line break as the last character is copied unchanged.
				if ( i < textLimit - 1 && ( currentChar == '\\' && ( ptText.charAt( i + 1 ) == 'n' || ptText.charAt( i + 1 ) == 'N' ) || currentChar == '\n' ) ) {
					promoText += "^";
					if ( currentChar == '\n' ) continue;
					++i;
					continue;
				}
				promoText += currentChar;
			}
			promoText = promoText.toUpperCase();
			if ( !isUsableValue( promoText, 7 ) ) {
				promoText = null;
			}
			if ( operatorUrl.length() > 0 ) {
				String urlValue = null;
				if ( useUrlTemplate ) {
					urlValue = buildLink( ( (MIDlet) midlet ).getAppProperty( "IGP-CATEGORIES" ), groupItems[2][4], operatorUrl + "&ctg=XXXX" );
				} else {
					urlValue = ( (MIDlet) midlet ).getAppProperty( groupUrlKeys[2] + "-" + groupItems[2][4] );
				}
				operatorText = ( (MIDlet) midlet ).getAppProperty( "URL-OPTXT" );
				if ( !isUsableValue( urlValue, 7 ) || !isUsableValue( operatorText, 7 ) ) {
					operatorText = null;
				}
			}
		} catch ( Exception _ignored ) {
		}
		// A null operatorUrl fails isUsableValue, so PROMO is not registered.
		if ( !orangeMode && isUsableValue( operatorUrl, 7 ) ) {
			addPromoEntry( 3, "PROMO", 7, "IGP-CATEGORIES", operatorUrl + "&ctg=XXXX" );
		}
		for ( int i = 0; i < 1; ++i ) {
			addPromoEntry( 4 + i, demoNames[i], 7, "IGP-DEMOS", urlTemplate );
		}
		addPromoGroup( 0, groupItems[0], 5, 5, 11, "IGP-WN" );
		addPromoGroup( 1, groupItems[1], 6, 5, 16, "IGP-BS" );
		addPromoGroup( 2, groupItems[2], 7, 5, 21, "IGP-CATEGORIES" );
		if ( orangeMode ) {
			try {
				igpLinks[8] = operatorUrl;
				if ( isUsableValue( urlOp, 2 ) ) {
					igpPages[igpPageCount++] = 8;
				}
			} catch ( Exception _ignored ) {
			}
		}
		igpAvailable = igpPageCount > 0;
	}

	/**
	 * Opens the promotion screen at its first entry.
	 */
	private static void openPromoScreen() {
		screenId = 31;
		// The loading state takes two steps: setupPromoPage, then the logo (state 0 of
		// handlePromoInput). drawPromoScreen divides by this count, so it must not be zero.
		igpLoadSteps = 2;
		igpState = 0;
		igpPageIndex = 0;
		// This needs loadUrlProperties to have run. If no entry was found, igpPages[0] is the
		// default 0.
		igpEntry = igpPages[0];
		igpFirstRow = 0;
		igpSelectedRow = 0;
	}
    static int inputCooldown;
    static int loadStep;
    static int titleIndex;

    /**
     * Per-frame logo loading and input of the more-games screen. It returns true when igpAvailable
     * is clear or after leaving through state 3, and false while the sequence is still showing.
     * Values of igpState other than 0, 1 and 3 do nothing.
     */
    private static boolean handlePromoInput() {
        if (!igpAvailable) {
            return true;
        }
        switch (igpState) {
            case 3: {
                logoImage = null;
                enterScreen(32, 0);
                collectGarbage();
                return true;
            }
            case 0: {
                // The first call in state 0 only runs setupPromoPage and returns. The image load
                // happens on the next call, which then moves to state 1.
                if (loadStep++ == 0) {
                    setupPromoPage();
                    return false;
                }
                try {
                    if (igpEntry < 3) {
                        logoImage = Image.createImage("/SP" + igpEntry + ".png");
                    }
                    if (igpEntry == 4) {
                        logoImage = Image.createImage("/DEMO.png");
                    }
                } catch (Exception e) {}
                igpState = 1;
                loadStep = 0;
                return false;
            }
            case 1: {
                int column = igpEntry;
                if (isKeyPressed(1048576)) {
                    igpState = 3;
                } else if (isKeyPressed(4100)) {
                    if (igpPageCount > 1) {
                        // This is a post-decrement, so at page 0 the value briefly becomes -1 and
                        // then wraps to the last page, igpPageCount - 1.
                        if (igpPageIndex-- == 0) {
                            igpPageIndex = igpPageCount - 1;
                        }
                        igpFirstRow = 0;
                        igpSelectedRow = 0;
                        // setupPromoPage must run first because it derives igpEntry from the new
                        // igpPageIndex. Only logo pages (columns 0-2 and 4) go back through state
                        // 0 to load their image.
                        setupPromoPage();
                        if (igpEntry < 3 || igpEntry == 4) {
                            igpState = 0;
                            logoImage = null;
                            collectGarbage();
                        }
                    }
                } else if (isKeyPressed(16392)) {
                    if (igpPageCount > 1) {
                        // This is a post-increment, so leaving the last page wraps back to 0.
                        if (igpPageIndex++ == igpPageCount - 1) {
                            igpPageIndex = 0;
                        }
                        igpFirstRow = 0;
                        igpSelectedRow = 0;
                        setupPromoPage();
                        if (igpEntry < 3 || igpEntry == 4) {
                            igpState = 0;
                            logoImage = null;
                            collectGarbage();
                        }
                    }
                } else if (isKeyPressed(65538)) {
                    // Keeps igpSelectedRow within 0 to igpRowCount - 1. igpFirstRow scrolls so
                    // the selected row stays among the igpVisibleRows rows shown.
                    if (igpListPage && igpSelectedRow < igpRowCount - 1) {
                        ++igpSelectedRow;
                        if (igpSelectedRow - igpFirstRow >= igpVisibleRows) {
                            ++igpFirstRow;
                        }
                    }
                } else if (isKeyPressed(1025)) {
                    if (igpListPage && igpSelectedRow > 0) {
                        --igpSelectedRow;
                        if (igpSelectedRow - igpFirstRow < 0) {
                            --igpFirstRow;
                        }
                    }
                } else if (isKeyPressed(2105360)) {
                    // column holds igpEntry from before this call, so a non-list page selects its
                    // igpLinks entry. List pages use the row's label instead. A null or empty label
                    // opens no dialog.
                    String link = igpLinks[column];
                    if (igpListPage) {
                        link = igpGroupLinks[igpGroup][igpSelectedRow];
                    }
                    if (link != null && link.length() > 0) {
                        exitUrl = link;
                        openUrlOnExit = true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Derives all per-page state from igpPages[igpPageIndex], so igpPageIndex must be a valid
     * index. Columns 5, 6 and 7 are list pages using menu rows 0, 1 and 2.
     */
    private static void setupPromoPage() {
        igpEntry = igpPages[igpPageIndex];
        cornerFlags = 0;
        titleIndex = igpEntry;
        igpSelectedRow = 0;
        igpRowCount = 0;
        igpFirstRow = 0;
        igpListPage = false;
        // A label of "DEL" counts as no hint, the same as null or empty.
        hasHint = igpLinks[igpEntry] != null && igpLinks[igpEntry].length() > 0 && igpLinks[igpEntry].compareTo("DEL") != 0;
        panelColor = 16711680;
        if (igpEntry == 5) {
            igpGroup = 0;
            igpListPage = true;
        }
        if (igpEntry == 6) {
            igpGroup = 1;
            igpListPage = true;
        }
        if (igpEntry == 7) {
            igpGroup = 2;
            igpListPage = true;
            // Column 7 shows the hint even without a label.
            hasHint = true;
        }
        if (igpListPage) {
            igpRowCount = igpGroupSizes[igpGroup];
        }
        if (hasHint || igpListPage) {
            // Bit 1 shows the bottom-left corner sprite. Bit 2, always set, shows the bottom-right
            // one.
            cornerFlags |= 1;
        }
        cornerFlags |= 2;
        panelTextId = 9;
        // Compact pages are columns 0-2 and 4, the ones drawn with a logo image.
        compactLayout = igpEntry < 3 || igpEntry < 5 && igpEntry >= 4;
        if (compactLayout) {
            panelTextId = 10;
        }
        if (igpEntry == 8) {
            // Column 8 starts the hint panel 75 above the bottom. layoutPanel recomputes the
            // position before every draw.
            panelY = 320 - panelHeight - 75;
        }
    }

    private static void layoutPanel() {
        // The zero-size clip means the text call draws nothing and only leaves the measured size
        // in textWidth and textHeight. Its y argument therefore has no visible effect.
        setClip(graphics, 0, 0, 0, 0);
        wrapText(igpTexts[panelTextId], 120, panelY + (panelHeight >> 1) - 1, 856080, 220);
        panelWidth = textWidth + 4;
        panelHeight = textHeight;
        // The panel is centred on the 240-wide screen.
        panelX = 120 - panelWidth / 2;
        panelY = 160 - panelHeight / 2;
        // On non-compact pages the panel sits 10 above the bottom of the 320-high screen, and
        // column 8 sits 135 higher still. Column 4 sits 20 below centre, and columns 0-2 stay
        // centred.
        if (!compactLayout) {
            panelY = igpEntry == 8 ? (320 - panelHeight - 10 - 135) : (320 - panelHeight - 10);
        } else if (igpEntry >= 4) {
            panelY += 20;
        }
    }

    private static void drawPromoScreen() {
        setClip(graphics, 0, 0, 240, 320);
        if (igpAvailable) {
            switch (igpState) {
                case 0: {
                    drawBox(0, -1, 0, 0, 240, 320);
                    // Progress is drawn as loadStep out of igpLoadSteps.
                    drawProgressBar(160, 180, loadStep, igpLoadSteps);
                    wrapText(textTable[357], 120, 145, 4112);
                    break;
                }
                case 1: {
                    setClip(graphics, 0, 0, 240, 320);
                    int boxColor = 16777215;
                    int gradientFrom = 201756;
                    int gradientTo = 35031;
                    // Columns 4 and 3 share the alternate gradient. Column 8 gets both colours as
                    // zero.
                    if (compactLayout && igpEntry >= 4) {
                        gradientFrom = 16756742;
                        gradientTo = 16052737;
                    }
                    if (igpEntry == 3) {
                        gradientFrom = 16756742;
                        gradientTo = 16052737;
                    }
                    if (igpEntry == 8) {
                        gradientTo = 0;
                        gradientFrom = 0;
                    }
                    drawGradient(graphics, 0, 0, 240, 320, gradientFrom, gradientTo);
                    drawSoftKeys();
                    int logoY = 10;
                    int titleY = 39;
                    boolean showLogo = igpEntry < 3 || igpEntry >= 4 && igpEntry < 5;
                    boolean showHeader = igpEntry <= 7 && igpEntry >= 3 && igpEntry != 4;
                    boolean showTitle = true;
                    if (compactLayout) {
                        try {
                            if (logoImage == null) {
                                if (igpEntry < 3) {
                                    logoImage = Image.createImage("/SP" + igpEntry + ".png");
                                }
                                if (igpEntry == 4) {
                                    logoImage = Image.createImage("/DEMO.png");
                                }
                            }
                        } catch (Exception exception) {
                        }
                        logoY = 15;
                        // The title is placed 15 below the logo, and the logo is drawn 15 from the
                        // top.
                        titleY = 15 + logoImage.getHeight() + 15;
                    } else if (!igpListPage) {
                        titleY = 160;
                    }
                    if (igpEntry == 8) {
                        logoY = 25;
                        igpSheet.paintParts(graphics, 0, 225, 305, 0, 0, 0, 0, -1);
                        igpSheet.paintParts(graphics, 1, 120, 15, 0, 0, 0, 0, -1);
                        wrapText(igpTexts[8], 120, 48, 856080, 190);
                        showTitle = false;
                    }
                    if (igpEntry == 3) {
                        if (promoText != null && promoText.length() > 0) {
                            wrapText(promoText, 120, 230, 856080, 240);
                        }
                        igpSheet.paintParts(graphics, 15, 120, titleY, 0, 0, 0, 0, -1);
                        titleY = 153;
                    }
                    if (igpListPage) {
                        // Row height is the larger of 26 and the first row's card sprite height,
                        // plus 8 of spacing (4 on menu row 2).
                        int n3 = Math.max(26, igpSheet.getCellHeight(igpItemIcons[igpGroup][igpGroupItems[igpGroup][0]]));
                        int listY = titleY;
                        if (igpGroup == 2) {
                            n3 += 4;
                        } else {
                            n3 += 8;
                        }
                        int listSpace = 320 - listY - 10;
                        igpVisibleRows = igpRowCount;
                        // If all rows do not fit between the title and 10 above the bottom, 28 is
                        // held back for the arrows 14 above and below. Example: with the title at
                        // 39 and rows 34 high, 271 is available and 271/34 = 7. A list of 8 then
                        // shows 7 rows, and the block starts at 39 + (271 - 238)/2 + 5 = 60.
                        if (listSpace / n3 < igpRowCount) {
                            igpVisibleRows = (listSpace - 28) / n3;
                        }
                        listY += (listSpace - igpVisibleRows * n3 >> 1) + 5;
                        if (igpVisibleRows < igpRowCount) {
                            if (igpSelectedRow > 0) {
                                drawArrow(graphics, 120, listY - 14, 16, 65535, true, false);
                            }
                            if (igpSelectedRow < igpRowCount - 1) {
                                drawArrow(graphics, 120, listY + igpVisibleRows * n3 + 14, 16, 65535, true, true);
                            }
                        }
                        // rowCenterY is the centre of the first visible row. listY moves to the
                        // selected row for the box drawn after the loop.
                        int rowCenterY = listY + (n3 >> 1);
                        int selectedRow = igpSelectedRow - igpFirstRow;
                        int boxHeight = n3;
                        listY += n3 * selectedRow;
                        for (int slot = igpFirstRow; slot < igpFirstRow + igpVisibleRows; ++slot) {
                            int item = igpGroupItems[igpGroup][slot];
                            igpSheet.paintParts(graphics, igpItemIcons[igpGroup][item], 27, rowCenterY, 0, 0, 0, 0, -1);
                            if (igpGroup == 2 && item == 4) {
                                String string = textTable[igpItemTexts[igpGroup][item]];
                                // placeholder replaced by the confirm text
                                String placeholder = "OPER";
                                int index;
                                if ((index = string.indexOf(placeholder)) >= 0) {
                                    textVisible = false;
                                    // This measuring pass, with clipping off at 0,0, sets
                                    // textHeight for the real draw below, which centres the text
                                    // on the row. The width limit is the 192-wide box less the
                                    // icon and gaps.
                                    wrapText(string.substring(0, index) + operatorText + string.substring(index + placeholder.length()), 0, 0, 856064, 192 - igpSheet.getCellWidth(igpItemIcons[igpGroup][item]) - 4 - 2);
                                    textVisible = true;
                                    int textColor = 0;
                                    if (igpEntry == 7 || (igpEntry == 5 || igpEntry == 6) && item == 4) {
                                        textColor = 3;
                                    }
                                    wrapText(string.substring(0, index) + operatorText + string.substring(index + placeholder.length()), 27 + igpSheet.getCellWidth(igpItemIcons[igpGroup][item]) + 2, rowCenterY - (textHeight >> 1) + 2, 4096 + textColor + 851968, 192 - igpSheet.getCellWidth(igpItemIcons[igpGroup][item]) - 4 - 2);
                                }
                            } else {
                                textVisible = false;
                                wrapText(igpTexts[igpItemTexts[igpGroup][item]], 0, 0, 856064, 192 - igpSheet.getCellWidth(igpItemIcons[igpGroup][item]) - 4 - 2);
                                textVisible = true;
                                int textColor = 0;
                                if (igpEntry == 7 || (igpEntry == 5 || igpEntry == 6) && item == 4) {
                                    textColor = 3;
                                }
                                wrapText(igpTexts[igpItemTexts[igpGroup][item]], 27 + igpSheet.getCellWidth(igpItemIcons[igpGroup][item]) + 2, rowCenterY - (textHeight >> 1) + 2, 4096 + textColor + 851968, 192 - igpSheet.getCellWidth(igpItemIcons[igpGroup][item]) - 4 - 2);
                            }
                            rowCenterY += n3;
                        }
                        // The selection box is drawn after the rows so it lies on top of them.
                        drawBox(-1, boxColor, 24, listY, 192, boxHeight);
                    }
                    if (showLogo) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the logo is centred on
                        // x 120.
                        graphics.drawImage(logoImage, 120, logoY, 17);
                    }
                    if (showHeader) {
                        igpSheet.paintParts(graphics, 9, 120, 5, 0, 0, 0, 0, -1);
                    }
                    if (showTitle) {
                        int textColor = 0;
                        if (igpEntry == 5 || igpEntry == 6 || igpEntry == 7) {
                            textColor = 3;
                        }
                        wrapText(igpTexts[titleIndex], 120, titleY, 4112 + textColor + 786432, 230);
                    }
                    if (compactLayout && igpEntry >= 4) {
                        textVisible = false;
                        // This is a measuring pass. If it returns 1, the text is drawn 6 lower.
                        int n2 = wrapText(igpTexts[44], 150, 102, 790544, 230);
                        textVisible = true;
                        if (n2 == 1) {
                            wrapText(igpTexts[44], 150, 108, 790544, 230);
                        } else {
                            wrapText(igpTexts[44], 150, 102, 790544, 230);
                        }
                    }
                    // The hint panel blinks: it is drawn only while lastTickTime % 1000 is above
                    // 500.
                    if (lastTickTime % 1000L > 500L) {
                        drawHintPanel();
                    }
                    if (igpPageCount > 1) {
                        // Both side sprites use the same frame, taken from frameCount looped over
                        // the length of animation 0, so they move together. They are shown only
                        // when there is more than one page.
                        int n2 = (int)(frameCount % igpSheet.getTotalDuration(0));
                        int n3 = igpSheet.findFrameAt(0, n2);
                        igpSheet.paintGroupAt(graphics, 0, n3, 0, 160, 0, 0, 0, 0, -1);
                        igpSheet.paintGroupAt(graphics, 1, n3, 240, 160, 0, 0, 0, 0, -1);
                    }
                }
            }
        }
    }

    /**
     * Draws a white triangle, then one in the given colour inset one pixel at the tip and two at
     * the base corners, leaving a white edge. vertical picks a vertical arrow. flip flips the
     * direction: a vertical arrow then points down, a horizontal one points left.
     */
    private static void drawArrow(Graphics g, int x, int y, int size, int color, boolean vertical, boolean flip) {
        int sign = flip ? -1 : 1;
        // An even size is made odd so the tip sits on a centre pixel. A size of 16 becomes 15,
        // with a half-width of 7.
        if ((size & 1) == 0) {
            --size;
        }
        g.setColor(16777215);
        int half = size >> 1;
        if (vertical) {
            g.fillTriangle(x, y, x - half, y + sign * half, x + half, y + sign * half);
        } else {
            g.fillTriangle(x, y, x - sign * half, y - half, x - sign * half, y + half);
        }
        g.setColor(color);
        // inner triangle in the given color
        if (vertical) {
            g.fillTriangle(x, y + sign, x - half + 2, y + sign * half - sign, x + half - 2, y + sign * half - sign);
        } else {
            g.fillTriangle(x - sign, y, x - sign * half + sign, y - half + 2, x - sign * half + sign, y + half - 2);
        }
    }

    private static void drawHintPanel() {
        if (hasHint) {
            layoutPanel();
            drawBox(panelColor, -1, panelX, panelY, panelWidth, panelHeight);
            // The text is vertically centred in the panel, plus 2.
            wrapText(igpTexts[panelTextId], 120, panelY + (panelHeight >> 1) - (textHeight >> 1) + 2, 856080, 220);
        }
    }

    private static void drawSoftKeys() {
        if ((cornerFlags & 1) != 0) {
            igpSheet.paintParts(graphics, 2, 2, 320 - igpSheet.getCellHeight(2) - 2, 0, 0, 0, 0, -1);
        }
        if ((cornerFlags & 2) != 0) {
            igpSheet.paintParts(graphics, 4, 240 - igpSheet.getCellWidth(4) - 2, 320 - igpSheet.getCellHeight(4) - 2, 0, 0, 0, 0, -1);
        }
    }

    private static void handleMainMenu() {
        // Track 5 is loaded only on screens 32 and 33. savedTrack stays 5, so the load is
        // retried on each call until SoundPlayer reports it as current.
        if (savedTrack == 5 && (layoutId == 32 || layoutId == 33)) {
            SoundPlayer.play(savedTrack, false);
            if (SoundPlayer.currentSound == savedTrack) {
                savedTrack = -1;
            }
        }
        // itemShift is -1 unless igpAvailable, so without the more-games item 4, items 5 to 8
        // shift down to 4 to 7.
        int itemShift = -1;
        int layout;
        if (igpAvailable) {
            itemShift = 0;
            layout = 32;
        } else {
            layout = 33;
        }
        drawLayout(layout, true);
        if (layoutId != 32) {
            drawLayout(layoutId, true);
            drawAnimAt(-1, -1, 32, 2);
        } else if (saveData[11] == 1 && igpAvailable) {
            textVisible = false;
            drawTextAt(null, 32, 21, false);
            textVisible = true;
            drawAnimFrame(15, 5, frameCount, entryX + textWidth + 5, entryY, 0, 0);
        }
        if (isKeyPressed(2105360)) {
            // On screen 4, select sets running to false only when the 2097152 mask is held too.
            // Otherwise it is ignored.
            if (layoutId == 4) {
                if (isKeyPressed(2097152)) {
                    running = false;
                }
                return;
            }
            SoundPlayer.stop();
            SoundPlayer.play(11);
            if (menuIndex == 0) {
                gameMode = 2;
                loadRules(0);
                difficulty = saveData[0];
                periodLengthOption = saveData[12];
                playerTeam = Actor.randomInt(0, 30);
                opponentTeam = Actor.randomInt(0, 30);
                enterScreen(saveData[7] == 0 ? 21 : 30, 0);
            } else if (menuIndex == 1) {
                menuIndex = 0;
                gameMode = 1;
                screenId = 17;
                playerTeam = 0;
                opponentTeam = 1;
                editingPlayerTeam = true;
                loadRules(0);
                difficulty = saveData[0];
                periodLengthOption = saveData[12];
            } else if (menuIndex == 2) {
                gameMode = 4;
                screenId = 6;
                if (saveData[40] < 30) {
                    seasonSetupStep = 0;
                } else {
                    seasonSetupStep = 2;
                    playerTeam = 0;
                    resetGameData(false);
                    saveRecord(true);
                }
                menuIndex = 0;
                loadRules(1);
                difficulty = saveData[1];
                periodLengthOption = saveData[13];
            } else if (menuIndex == 3) {
                seasonContest = false;
                enterScreen(14, 0);
            } else if (menuIndex == 4 && igpAvailable) {
                openPromoScreen();
                // The flag is cleared and saved only if it was set.
                if (saveData[11] == 1) {
                    saveData[11] = 0;
                    saveRecord(true);
                }
            } else if (menuIndex == 5 + itemShift) {
                enterScreen(35, 0);
            } else if (menuIndex == 6 + itemShift) {
                enterScreen(24, 0);
            } else if (menuIndex == 7 + itemShift) {
                enterScreen(0, 0);
            } else if (menuIndex == 8 + itemShift) {
                enterScreen(4, 8 + itemShift);
                layoutTicks = 10;
            }
            // Every select path ends here, with playerAtHome set and inputCooldown cleared.
            playerAtHome = true;
            inputCooldown = 0;
            return;
        }
        if (isKeyPressed(1048576)) {
            if (layoutId == 4) {
                enterScreen(32, 0);
            }
            return;
        }
        // On screen 32 this mask clears layoutTicks and cancels the dialog.
        if (layoutId == 32 && isKeyPressed(66563)) {
            layoutTicks = 0;
            updateMenuCursor();
            return;
        }
    }

    private static void updateTeamMenu() {
        int teamCount;
        // The entry count is 30 plus saveData[21], capped at 38. Both selectors wrap modulo this
        // count.
        if ((teamCount = 30 + saveData[21]) > 38) {
            teamCount = 38;
        }
        drawLayout(19, true);
        drawPanelAt(-1, 19, 8);
        drawPanelAt(-1, 19, 10);
        drawTextAt(editingPlayerTeam ? null : textTable[129], 19, 9, false);
        drawTextAt(teamNames[playerTeam * 3], 19, 27, false);
        for (int i = 0; i < 7; ++i) {
            drawPanelAt(-1, 19, 28 + i);
            drawPanelAligned(readTeamRecord(playerTeam)[12 + i], 19, 35 + i, 1);
            drawTextAt("" + readTeamRecord(playerTeam)[12 + i], 19, 77 + i, false);
            if (i >= 5) continue;
            // Five numbers are shown centred on the selection, at offsets -2 to +2. Adding
            // teamCount keeps the modulo non-negative. With teamCount at 30 and slot 0 they read
            // 28, 29, 0, 1, 2.
            drawGroupSprite((playerTeam - 2 + i + teamCount) % teamCount, 19, 16 + i, false);
        }
        if (editingPlayerTeam) {
            drawAnimAt(-1, -1, 19, 71);
            drawAnimAt(-1, -1, 19, 72);
        }
        for (int i = 0; i < 5; ++i) {
            drawGroupSprite((opponentTeam - 2 + i + teamCount) % teamCount, 19, 22 + i, false);
        }
        drawTextAt(teamNames[opponentTeam * 3], 19, 70, false);
        for (int i = 0; i < 7; ++i) {
            drawPanelAt(-1, 19, 49 + i);
            drawPanelAt(readTeamRecord(opponentTeam)[12 + i], 19, (editingPlayerTeam ? 63 : 56) + i);
            drawTextAt("" + readTeamRecord(opponentTeam)[12 + i], 19, 84 + i, false);
        }
        if (!editingPlayerTeam) {
            drawAnimAt(-1, -1, 19, 73);
            drawAnimAt(-1, -1, 19, 74);
        }
        // editingPlayerTeam picks the side being edited: true edits playerTeam, false edits
        // opponentTeam. Select moves from the first side to the second, and from the second it
        // leaves to screen 17.
        if (isKeyPressed(2105360)) {
            if (editingPlayerTeam) {
                editingPlayerTeam = false;
            } else {
                enterScreen(17, 0);
            }
            SoundPlayer.play(11);
        } else {
            if (isKeyPressed(66563)) {
                editingPlayerTeam = !editingPlayerTeam;
                return;
            }
            // Steps once on a press, then every third frame while held.
            if (isKeyPressed(16392) || isHeld(16392) && holdFrames > 0 && holdFrames % 3 == 0) {
                if (editingPlayerTeam) {
                    playerTeam = (playerTeam + 1) % teamCount;
                } else {
                    opponentTeam = (opponentTeam + 1) % teamCount;
                }
                return;
            }
            if (isKeyPressed(4100) || isHeld(4100) && holdFrames > 0 && holdFrames % 3 == 0) {
                if (editingPlayerTeam) {
                    playerTeam = (playerTeam - 1 + teamCount) % teamCount;
                } else {
                    opponentTeam = (opponentTeam - 1 + teamCount) % teamCount;
                }
                return;
            }
            // Only select and back reach resetKeys; every other branch returns first.
            if (!isKeyPressed(1048576)) {
                return;
            }
            if (editingPlayerTeam) {
                enterScreen(32, 0);
            } else {
                editingPlayerTeam = true;
            }
        }
        resetKeys();
    }

    private static void updateOptionsMenu() {
        drawLayout(17, true);
        drawTextAt(textTable[55 + difficulty], 17, 17, false);
        drawTextAt(saveData[2] == 1 ? null : textTable[53], 17, 18, false);
        drawTextAt(textTable[58 + periodLengthOption], 17, 19, false);
        drawTextAt(playerAtHome ? null : textTable[170], 17, 30, false);
        drawAnimAt(-1, -1, 17, 21 + menuIndex * 2);
        drawAnimAt(-1, -1, 17, 21 + menuIndex * 2 + 1);
        setClip(graphics, 0, 0, 240, 320);
        // Splits the shown value into tens and units. Values of 30 or more fold to 1 with units
        // plus 10, so 30 gives 1 and 10, while 25 gives 2 and 5.
        courtVariant = (playerAtHome ? playerTeam : opponentTeam) / 10;
        courtPalette = (playerAtHome ? playerTeam : opponentTeam) % 10;
        if (courtVariant >= 3) {
            courtVariant = 1;
            courtPalette += 10;
        }
        if (isKeyPressed(2097152)) {
            // Only difficulty and periodLengthOption are copied back. saveData[2] is edited in
            // place, so the same save keeps it.
            saveData[0] = (byte)difficulty;
            saveData[12] = (byte)periodLengthOption;
            saveRecord(true);
            enterScreen(saveData[8] == 0 ? 21 : 30, 0);
            SoundPlayer.play(11);
        } else if (isHeld(4100)) {
            if (menuIndex == 0) {
                // Adding the count before the modulo keeps the result in range, so difficulty 0
                // steps back to 2.
                difficulty = (difficulty - 1 + 3) % 3;
            } else if (menuIndex == 1) {
                saveData[2] = (byte)(saveData[2] == 1 ? 0 : 1);
            } else if (menuIndex == 2) {
                periodLengthOption = (periodLengthOption - 1 + 4) % 4;
            } else if (menuIndex == 3) {
                playerAtHome = !playerAtHome;
            }
        } else if (isHeld(24600)) {
            if (menuIndex == 0) {
                difficulty = (difficulty + 1) % 3;
            } else if (menuIndex == 1) {
                saveData[2] = (byte)(saveData[2] == 1 ? 0 : 1);
            } else if (menuIndex == 2) {
                periodLengthOption = (periodLengthOption + 1) % 4;
            } else if (menuIndex == 3) {
                playerAtHome = !playerAtHome;
            } else if (menuIndex == 4 && isKeyPressed(8208)) {
                saveData[0] = (byte)difficulty;
                saveData[12] = (byte)periodLengthOption;
                saveRecord(true);
                enterScreen(11, 0);
            }
        } else if (isKeyPressed(1048576)) {
            saveData[0] = (byte)difficulty;
            saveData[12] = (byte)periodLengthOption;
            saveRecord(true);
            // Back also saves, then sets screenId 17 directly without calling enterScreen.
            screenId = 17;
        } else {
            updateMenuCursor();
        }
        // Input is cleared only if something was pending.
        if (pressedKeys != 0) {
            resetKeys();
        }
    }
    static int keyRepeat;
    public static boolean replayAvailable;

    private static void handleRulesMenu() {
        drawLayout(11, true);
        for (int i = 0; i < 8; i++) {
            drawTextAt(ruleFlags[i] == 0 ? null : textTable[53], 11, 0x1A + i, false);
        }
        drawAnimAt(-1, -1, 11, 0x23 + menuIndex * 2);
        drawAnimAt(-1, -1, 11, 0x23 + menuIndex * 2 + 1);
        // Both keys toggle the item under the cursor between 0 and 1.
        if (isHeld(4100) || isHeld(16392)) {
            ruleFlags[menuIndex] = (byte) (ruleFlags[menuIndex] == 1 ? 0 : 1);
        } else if (isKeyPressed(1048576)) {
            // Mode 4 stores the flags at saveData 0x1F and moves to screen 6; other modes store
            // them at 0x16. Both copy 9 bytes.
            if (gameMode == 4) {
                screenId = 6;
                seasonSetupStep = 3;
                System.arraycopy(ruleFlags, 0, saveData, 0x1F, 9);
                menuIndex = 5;
            } else {
                System.arraycopy(ruleFlags, 0, saveData, 0x16, 9);
                enterScreen(0x11, 4);
            }
            saveRecord(true);
        } else if (isKeyPressed(1025)) {
            // Adding 8 keeps the value non-negative under Java's %, so item 0 wraps to 7.
            menuIndex = ((menuIndex - 1) + 8) % 8;
        } else if (isKeyPressed(65538)) {
            menuIndex = ((menuIndex + 1) + 8) % 8;
        } else if (!isKeyPressed(2105360)) {
            updateMenuCursor();
        }
        if (pressedKeys != 0) {
            resetKeys();
        }
    }

    private static void handlePauseMenu() {
        boolean replayHidden = false;
        renderScene(false);

        if (layoutId == 26) {
            if (!replayAvailable) {
                drawLayout(29, true);
                replayHidden = true;
            } else {
                drawLayout(layoutId, true);
            }
        } else {
            drawLayout(layoutId, true);
        }

        int pageCount = 0;

        if (layoutId == 25) {
            int baseTextIdx;
            if (gameMode >= 8 && gameMode <= 16) {
                if (gameMode == 8) {
                    baseTextIdx = 0x13A;
                    pageCount = 1;
                } else {
                    // Each page uses two consecutive strings, title then body. For example, page 2
                    // outside modes 8..16 reads 0x129 and 0x12A.
                    baseTextIdx = 0x131 + (menuIndex << 1);
                    pageCount = 3;
                }
            } else {
                baseTextIdx = 0x125 + (menuIndex << 1);
                pageCount = 6;
            }
            drawTextAt(textTable[baseTextIdx], 25, 9, false);
            drawTextAt(textTable[baseTextIdx + 1], 25, 12, false);
            if (pageCount > 1) {
                // The counter and arrows appear only with more than one page, e.g. "3/6".
                drawTextAt(((menuIndex + 1) + "/") + pageCount, 25, 13, false);
                drawTextAt(null, 25, 6, false);
                drawAnimAt(-1, -1, 25, 14);
                drawAnimAt(-1, -1, 25, 15);
            }
        } else if (layoutId == 4) {
            drawAnimAt(-1, -1, 4, 1);
        }

        if (boxGrowing) {
            resetKeys();
        }

        if (isKeyPressed(2105360)) {
            if (layoutId == 26) {
                if (menuIndex == 0) {
                    screenId = 5;
                    lastTick = lastTickTime;
                    layoutTicks = 50;
                } else if (menuIndex + (replayHidden ? 1 : 0) == 1 && replayAvailable) {
                    shakeTimer = 0;
                    replaying = true;
                    canPause = false;
                    // On resume both cursor values restart at recordStart, and the current
                    // clockRunning is kept in savedClockRunning before blinking is turned off.
                    replayFrame = replayStart = recordStart;
                    recording = false;
                    menuReplay = true;
                    replayPaused = true;
                    savedClockRunning = clockRunning;
                    clockRunning = false;
                    screenId = 5;
                    replayAvailable = false;
                    replayExit = false;
                } else if (menuIndex + (replayHidden ? 1 : 0) == 7) {
                    enterScreen(4, 0);
                } else if (menuIndex + (replayHidden ? 1 : 0) == 6) {
                    enterScreen(0x12, 0);
                } else if (menuIndex + (replayHidden ? 1 : 0) == 2) {
                    enterScreen(0x2C, 0);
                } else if (menuIndex + (replayHidden ? 1 : 0) == 3) {
                    enterScreen(0xC, 0);
                    teamFromPause = true;
                } else if (menuIndex + (replayHidden ? 1 : 0) == 5) {
                    enterScreen(6, 0);
                } else if (menuIndex + (replayHidden ? 1 : 0) == 4) {
                    enterScreen(0x19, 0);
                }
                SoundPlayer.play(11);
            } else if (layoutId == 27) {
                if (menuIndex == 0) {
                    screenId = 5;
                    lastTick = lastTickTime;
                    layoutTicks = 50;
                } else {
                    enterScreen(menuIndex == 4 ? 4 : (menuIndex == 3 ? 0x12 : (menuIndex == 2 ? 6 : 0x19)), 0);
                }
                SoundPlayer.play(11);
            } else if (layoutId == 18 && isKeyPressed(2097152)) {
                delayFrames = 5;
                if (gameMode != 8 && gameMode != 16) {
                    releaseTeamData = true;
                    reloadMenuSprites = true;
                    nextTarget = 32;
                    nextScreen = -1;
                    screenId = 8;
                    menuIndex = 0;
                } else {
                    releaseTeamData = true;
                    reloadMenuSprites = true;
                    nextTarget = 32;
                    nextScreen = -1;
                    screenId = 8;
                }
                SoundPlayer.play(11);
            } else if (layoutId == 4 && isKeyPressed(2097152)) {
                running = false;
            } else if (layoutId == 25 && isKeyPressed(2097152)) {
                // pageCount is nonzero here because this branch needs layoutId 25, which always set
                // it to 1, 3 or 6.
                menuIndex = (menuIndex + 1) % pageCount;
            }
            // The select branch always clears input and returns, so the back and paging checks
            // never run in the same frame.
            resetKeys();
            return;
        }

        if (isKeyPressed(1048576)) {
            // Back from screens 26 and 27 returns to play with layoutTicks at 50. From other
            // screens it goes to 27 in modes 8..64, otherwise to 26.
            if (layoutId != 26 && layoutId != 27) {
                enterScreen(gameMode >= 8 && gameMode <= 64 ? 27 : 26, 0);
                return;
            }
            screenId = 5;
            lastTick = lastTickTime;
            layoutTicks = 50;
            return;
        }

        if (layoutId == 25) {
            if (isKeyPressed(4100)) {
                // Adding pageCount before subtracting keeps the result non-negative, so page 0
                // wraps to the last page.
                menuIndex = ((menuIndex + pageCount) - 1) % pageCount;
                resetKeys();
                return;
            }
            if (isKeyPressed(16392)) {
                menuIndex = (menuIndex + 1) % pageCount;
                resetKeys();
                return;
            }
        } else {
            updateMenuCursor();
        }
    }

    private static void handleTacticsMenu() {
        renderScene(false);
        drawLayout(44, true);

        drawGroupSprite(-1, 44, 8, (playerTactics & 0x01) != 0);
        drawGroupSprite(-1, 44, 9, (playerTactics & 0x02) != 0);
        drawGroupSprite(-1, 44, 10, (playerTactics & 0x04) != 0);
        drawGroupSprite(-1, 44, 11, (playerTactics & 0x08) != 0);
        drawGroupSprite(-1, 44, 12, (playerTactics & 0x10) != 0);
        drawGroupSprite(-1, 44, 13, (playerTactics & 0x20) != 0);

        drawTextAt(teamNames[playerTeam * 3], 44, 0x19, false);
        drawTextAt(textTable[0x11B + menuIndex], 44, 0x1D, false);

        if (isKeyPressed(2105360)) {
            // Items 0 and 1 flip bits 0x01 and 0x02 together, so those two bits always change as a
            // pair.
            if (menuIndex == 0 || menuIndex == 1) {
                playerTactics ^= 0x01;
                playerTactics ^= 0x02;
            } else if (menuIndex == 2) {
                playerTactics ^= 0x04;
            } else if (menuIndex == 3) {
                playerTactics ^= 0x08;
            } else if (menuIndex == 4) {
                playerTactics ^= 0x10;
            } else if (menuIndex == 5) {
                playerTactics ^= 0x20;
            }
            SoundPlayer.play(11);
            return;
        }

        if (isKeyPressed(1048576)) {
            enterScreen(26, 0);
            return;
        }

        updateMenuCursor();
    }

    private static void handleLineupScreen() {
        boolean fromPauseMenu = teamFromPause;
        if (fromPauseMenu) {
            renderScene(false);
        } else {
            drawPanelAt(-1, 12, 0);
        }
        drawLayout(12, true);
        // Ten slots: 0..4 are active and 5..9 are the bench. menuSize is the wrap modulus for
        // the cursor.
        menuSize = 10;

        // The offset is playerFormation * 6, plus cursor slot + 1 when the cursor is on an active
        // slot (0..4). For example, formation 2 with the cursor on slot 3 gives 16.
        int formationFrame = playerFormation * 6;

        for (int i = 0; i < 10; i++) {
            int textIdx = readShort(matchTeams[0], 12 + lineup[i] * 2);
            // Rows under the cursor or already picked are drawn with entryShiftX -7; it is reset to
            // 0 after the loop.
            entryShiftX = menuIndex != i && pickedSlot != i ? 0 : -7;

            if (i < 5 && menuIndex == i) {
                formationFrame = formationFrame + (i + 1);
            }
            drawGroupSprite(-1, 12, 5 + i, menuIndex == i || pickedSlot == i);

            if (pickedSlot == i) {
                // textPalette is 3 only while the picked slot's name is drawn.
                textPalette = 3;
            }
            drawTextAt(playerNames[textIdx], 12, 0x12 + i, i < 5);
            textPalette = 0;

            // Slots with lockedSlots 0 show the creature's frame from playerCards plus 28; locked
            // slots show 43 on the bench and 44 when active.
            drawGroupSprite(lockedSlots[i] == 0 ? playerCards[0][lineup[i]][0] + 28 : i >= 5 ? 43 : 44, 12, 0x1C + i, false);
        }

        entryShiftX = 0;

        drawAnimAt(formationFrame, -1, 12, 4);
        drawAnimAt(0x1E, -1, 12, 0x49);
        drawAnimAt(0x1F, -1, 12, 0x48);

        for (int i = 0; i < 3; i++) {
            drawGroupSprite(-1, 12, 0xF + i, playerFormation == i);
            drawTextAt(null, 12, 0x3D + i, false);
        }

        if (menuIndex >= 0) {
            for (int i = 0; i < 7; i++) {
                byte cursorRating = playerCards[0][lineup[menuIndex]][5 + i];

                if (pickedSlot == -1) {
                    drawPanelAt(-1, 12, 0x26 + i);
                    drawPanelAt(cursorRating, 12, 0x2D + i);
                    drawTextAt("" + cursorRating, 12, 0x4A + i, false);
                } else {
                    int balance;
                    byte pickedRating = playerCards[0][lineup[pickedSlot]][5 + i];

                    drawTextAt("" + pickedRating, 12, 0x58 + i, pickedRating > cursorRating);
                    drawTextAt("" + cursorRating, 12, 0x4A + i, cursorRating > pickedRating);
                    drawPanelAt(-1, 12, 0x51 + i);

                    if (pickedRating != cursorRating) {
                        int higher;
                        int lower;
                        int diff;
                        int direction;

                        if (pickedRating - cursorRating < 0) {
                            higher = cursorRating;
                            lower = pickedRating;
                        } else {
                            higher = pickedRating;
                            lower = cursorRating;
                        }

                        diff = higher - lower;
                        direction = (pickedRating - cursorRating > 0) ? 1 : -1;

                        // Cost centres on 50 and moves toward the side with the higher stat. Up to
                        // 10 apart it shifts 2 per point, 11 to 30 apart it shifts diff + 10, and
                        // past 30 it stays at 40. For example, cursorRating 40 and pickedRating 46
                        // give 62, and cursorRating 45 and pickedRating 20 give 15. The result
                        // always lies in 10..90.
                        if (diff <= 10) {
                            balance = (50 + diff * direction * 2);
                        } else if (diff <= 30) {
                            balance = (50
                                    + (20 + (diff - 10)) * direction);
                        } else {
                            balance = (50
                                    + 40 * direction);
                        }
                    } else {
                        balance = 50;
                    }

                    // boxColor holds this value only for the balance and is cleared right
                    // after.
                    boxColor = 587294;
                    drawPanelAt(balance, 12, 0x51 + i);
                    boxColor = 0;
                }
            }
        }

        drawTextAt(teamNames[playerTeam * 3], 12, 0x44, false);
        drawTextAt(null, 12, (fromPauseMenu) ? 0x43 : 0x42, false);
        drawTextAt(textTable[0x121] + "    " + textTable[0x122], 12, 0x46, false);

        if (isKeyPressed(8208)) {
            if (menuIndex == -1) {
                screenId = 5;
                lastTick = lastTickTime;
                SoundPlayer.play(11);
                return;
            }

            if (pickedSlot == -1) {
                if (lockedSlots[menuIndex] == 0) {
                    pickedSlot = menuIndex;
                    SoundPlayer.play(11);
                    return;
                }
            } else {
                // Picking the already selected slot again cancels the selection.
                if (menuIndex == pickedSlot) {
                    pickedSlot = -1;
                    return;
                }
                // A target slot whose lockedSlots is not 0 is ignored, and the first pick stays
                // selected.
                if (lockedSlots[menuIndex] == 0) {
                    byte slotA = (byte) menuIndex;
                    byte slotB = (byte) pickedSlot;
                    byte tempA;

                    // Two court slots swap their players' playingPosition and their lineup entries.
                    // A court slot and a bench slot either queue the substitution and lock both
                    // slots (teamFromPause, the screen was opened from the pause menu) or hand the
                    // outgoing player's actor to the incoming one. Two bench slots change nothing,
                    // and the selection is cleared in every case.
                    if (slotA < 5 && slotB < 5) {
                        int creatureA = roster[lineup[menuIndex]].id;
                        int creatureB = roster[lineup[pickedSlot]].id;
                        actors[creatureA].playingPosition = pickedSlot;
                        actors[creatureB].playingPosition = menuIndex;
                        tempA = lineup[menuIndex];
                        lineup[menuIndex] = lineup[pickedSlot];
                        lineup[pickedSlot] = tempA;
                    } else if (slotA < 5 || slotB < 5) {
                        int activeIdx;
                        int inactiveIdx;

                        if (slotA < 5) {
                            inactiveIdx = pickedSlot;
                            activeIdx = menuIndex;
                        } else {
                            activeIdx = pickedSlot;
                            inactiveIdx = menuIndex;
                        }

                        if (teamFromPause) {
                            queueNotice(2, activeIdx, inactiveIdx);
                            if (slotA != slotB) {
                                // Slots marked 1 in lockedSlots can no longer be picked, since both
                                // the first and the second pick require lockedSlots to be 0.
                                lockedSlots[inactiveIdx] = 1;
                                lockedSlots[activeIdx] = 1;
                            }
                        } else {
                            // The outgoing creature keeps its actor's stamina and is unlinked
                            // with 0x64. The incoming creature takes over the actor, which is then
                            // re-randomized from its lineup index.
                            int creatureC = roster[lineup[activeIdx]].id;
                            roster[lineup[activeIdx]].stamina = actors[creatureC].stamina;
                            roster[lineup[activeIdx]].id = 0x64;
                            roster[lineup[inactiveIdx]].id = creatureC;
                            actors[creatureC].loadFromRoster(lineup[inactiveIdx]);
                            tempA = lineup[menuIndex];
                            lineup[menuIndex] = lineup[pickedSlot];
                            lineup[pickedSlot] = tempA;
                        }
                    }

                    pickedSlot = -1;
                    SoundPlayer.play(11);
                    return;
                }
            }
        } else {
            if (teamFromPause && isKeyPressed(1048576)) {
                enterScreen(26, 0);
                return;
            }

            if (!teamFromPause && isKeyPressed(2097152)) {
                screenId = 5;
                lastTick = lastTickTime;
                return;
            }

            if (isKeyPressed(4100)) {
                // Adding 2 modulo 3 steps back one formation, e.g. 0 becomes 2.
                playerFormation = (playerFormation + 2) % 3;
                return;
            }

            if (isKeyPressed(16392)) {
                playerFormation = (playerFormation + 1) % 3;
                return;
            }

            if (isKeyPressed(65538)) {
                menuIndex = ((menuIndex + 1) + menuSize) % menuSize;
                resetKeys();
            }

            if (isKeyPressed(1025)) {
                // From -1 the cursor is first put on 0, so stepping back lands on slot 9; stepping
                // forward from -1 lands on 0.
                if (menuIndex == -1) {
                    menuIndex = 0;
                }
                menuIndex = ((menuIndex - 1) + menuSize) % menuSize;
                resetKeys();
            }
        }
    }

    private static void handleSettingsMenu() {
        int layout = 35;
        int toggleIndex = 12;
        int soundIndex = 13;
        toggleCooldown--;

        // Screen 6 uses its own label positions and unpauses.
        if (layoutId == 6) {
            layout = 6;
            toggleIndex = 2;
            soundIndex = 12;
            renderScene(false);
        }

        drawLayout(layoutId, true);

        if (!boxGrowing) {
            drawTextAt(saveData[2] != 1 ? textTable[0x35] : null, layout, toggleIndex, false);
            drawTextAt(!soundOn ? textTable[0x35] : null, layout, soundIndex, false);
            drawTextAt(saveData[5] != 1 ? textTable[0x35] : null, layout, 0xE, false);
        }

        // toggleCooldown drops every frame. Toggling item 1 or 2 sets it to 10, so the next toggle
        // is accepted only after 11 more frames.
        if (isKeyPressed(2105360) && toggleCooldown < 0) {
            if (menuIndex == 0) {
                saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
            } else if (menuIndex == 1) {
                soundOn = !soundOn;
                toggleCooldown = 10;
                if (!soundOn) {
                    SoundPlayer.stop();
                }
            } else if (menuIndex == 2) {
                saveData[5] = (byte) (saveData[5] == 1 ? 0 : 1);
                toggleCooldown = 10;
                if (saveData[5] == 1) {
                    vibrate();
                }
            } else if (menuIndex == 3) {
                // saveData[6] cycles through 0..6, and both string tables are reloaded right after
                // the change.
                saveData[6] = (byte) ((saveData[6] + 1) % 7);
                textTable = loadStrings("/0str.bin", 0);
                igpTexts = loadStrings("/IGP0.bin", 1);
            }

            if (menuIndex == 1) {
                SoundPlayer.play(11);
            }
        } else if (isKeyPressed(1048576)) {
            enterScreen(layoutId == 6
                    ? ((gameMode >= 8 && gameMode <= 64) ? 27 : 26)
                    : 0x20, 0);
            saveRecord(true);
        } else if (isKeyPressed(65538)) {
            menuIndex = (menuIndex + 1 + 3) % 3;
            resetKeys();
        }

        // The up key is checked outside the else chain, so it is also handled in a frame where
        // another key already was.
        if (isKeyPressed(1025)) {
            menuIndex = ((menuIndex - 1) + 3) % 3;
            resetKeys();
        }
    }

    private static void drawStatsScreen() {
        drawLayout(38, true);

        int firstTeam = playerTeam;
        int secondTeam = opponentTeam;
        int firstStats = 0;
        int secondStats = 19;

        // playerAtHome decides which side is listed first. Each side's stats start at 0 or 19 in
        // teamStats, and offsets 0, 4, 7, 8 and 9 are shown.
        if (!playerAtHome) {
            firstTeam = opponentTeam;
            secondTeam = playerTeam;
            firstStats = 19;
            secondStats = 0;
        }

        switch (period) {
            case 0:
                drawTextAt(null, 38, 6, false);
                break;
            case 1:
                drawTextAt(null, 38, 0x20, false);
                break;
            case 2:
                drawTextAt(null, 38, 0x21, false);
                break;
            case 3:
                drawTextAt(null, 38, 0x22, false);
                break;
            case 4:
                drawTextAt(null, 38, 0x23, false);
                break;
            default:
                break;
        }

        drawGroupSprite(firstTeam, 38, 7, false);
        drawGroupSprite(secondTeam, 38, 8, false);
        drawTextAt(teamNames[firstTeam * 3 + 2], 38, 0x1E, false);
        drawTextAt(teamNames[secondTeam * 3 + 2], 38, 0x1F, false);
        drawTextAt("" + teamStats[firstStats + 0], 38, 0x14, false);
        drawTextAt("" + teamStats[firstStats + 4], 38, 0x15, false);
        drawTextAt("" + teamStats[firstStats + 7], 38, 0x16, false);
        drawTextAt("" + teamStats[firstStats + 8], 38, 0x17, false);
        drawTextAt("" + teamStats[firstStats + 9], 38, 0x18, false);
        drawTextAt("" + teamStats[secondStats + 0], 38, 0x19, false);
        drawTextAt("" + teamStats[secondStats + 4], 38, 0x1A, false);
        drawTextAt("" + teamStats[secondStats + 7], 38, 0x1B, false);
        drawTextAt("" + teamStats[secondStats + 8], 38, 0x1C, false);
        drawTextAt("" + teamStats[secondStats + 9], 38, 0x1D, false);

        // layoutTicks is lowered by 5 only while the banner is drawn and is restored afterwards.
        // The banner therefore shows only while it exceeds 5, calls in between see the lowered
        // value, and the stored value is unchanged.
        int tmpIdleCounter = layoutTicks;
        layoutTicks -= 5;

        if (layoutTicks > 0) {
            drawPanelAt(-1, 7, 0);
            if (!boxGrowing) {
                pagedMode = true;
                drawTextAt(formatText(commentTextId), 7, 1, false);
                pagedMode = false;
            }
        }

        layoutTicks = tmpIdleCounter;

        drawLayout(7, false);

        if (!isKeyPressed(2105360)) {
            return;
        }

        // With pageEnded set, the round is reset and musicId becomes 0 when randomInt(0, 2)
        // returns 0, otherwise 1. Without it, pageStart takes nextPageStart.
        if (pageEnded) {
            SoundPlayer.stop();
            resetRound(2);
            screenId = 5;
            musicId = (Actor.randomInt(0, 2) == 0) ? 0 : 1;
        } else {
            pageStart = nextPageStart;
        }

        SoundPlayer.play(11);
    }

    // "~N" in the text is replaced by a team name, a player name or a number
    private static String formatText(int textIndex) {
        int pos = 0;
        String result = textTable[textIndex];
        int length = result.length();

        int firstTeam = playerTeam;
        int secondTeam = opponentTeam;

        if (!playerAtHome) {
            firstTeam = opponentTeam;
            secondTeam = playerTeam;
        }

        while (pos < length) {
            char ch = result.charAt(pos);
            if (ch == '~') {
                // A '~' must be followed by a code character; one at the very end makes charAt
                // throw StringIndexOutOfBoundsException. The code is the character value minus 48,
                // so '0'..'9' map to 0..9.
                char code = result.charAt(pos + 1);
                int val = code - 48;
                String replacement;

                if (val == 0) {
                    replacement = teamNames[firstTeam * 3];
                } else if (val == 1) {
                    replacement = teamNames[secondTeam * 3];
                } else if (val == 2) {
                    replacement = playerNames[contestPlayerId];
                } else if (val == 3) {
                    replacement = playerNames[contestOpponentId];
                } else if (val == 8) {
                    // Code 8 names the player with the largest playerStats[i * 19] among the ten
                    // of the shown team: entries 0..9 when playerAtHome, 10..19 otherwise. The
                    // strict comparison keeps the first on a tie, and if no value is above 0 the
                    // team's first player is used.
                    int teamIdx = playerAtHome ? 0 : 1;
                    int firstIdx = playerAtHome ? 0 : 10;
                    int bestIdx = 0;
                    short maxPoints = 0;

                    for (int i = firstIdx; i < firstIdx + 10; i++) {
                        if (playerStats[i * 19] > maxPoints) {
                            bestIdx = i - firstIdx;
                            maxPoints = playerStats[i * 19];
                        }
                    }

                    replacement = playerNames[readShort(matchTeams[teamIdx], 12 + bestIdx * 2)];
                } else if (val == 7) {
                    // Code 7 reads a stored slot from saveData at offset 0x60C. Codes 4, 5, 6, 9
                    // and any other character fall through to getTeamRank.
                    int stringIndex = readShort(saveData, 0x60C);
                    replacement = playerNames[stringIndex];
                } else {
                    replacement = "" + getTeamRank();
                }

                result = result.substring(0, pos) + replacement + result.substring(pos + 2);
                // Stepping back one character after the splice rescans from just before the
                // inserted text, so a '~' inside a replacement is expanded too.
                pos--;
                // Length grows by the replacement length minus the two marker characters, e.g. +3
                // for a five-letter name.
                length += replacement.length() - 2;
                if (pos < 0) {
                    pos = 0;
                }
            } else {
                pos++;
            }
        }

        return result;
    }

    private static void handleResultScreen() {
        SoundPlayer.play(musicId, true);
        renderScene(false);
        drawSceneBase();
        drawPanelAt(-1, 16, 9);
        drawTextAt(null, 16, 10, false);

        if (isKeyPressed(2105360)) {
            screenId = 5;
            // The mode is saved in savedMode before it is replaced with 64.
            savedMode = gameMode;
            gameMode = 64;

            // True when any of bits 16 to 30 of role is set, e.g. 0x10000 but not 0xFFFF; the
            // sign bit alone does not count.
            if ((actors[0].role & 0x7FFF0000) != 0) {
                attackingRight = actors[0].attacksRight;
                handleCommand(0, 12);
            }

            setupMatchMode();
            SoundPlayer.stop();
        }
    }
	static boolean pendingPause;
	static boolean isFullUpdate;

	private static void handleContestMenu()
	{
		// Without seasonContest, team is fixed at 31 and the players come from the card tables
		// (playerIds) instead of team * 10 + i.
		byte team = seasonContest ? saveData[40] : 31;

		drawLayout(layoutId, true);

		if (layoutId == 15) {
			int[] playerIds;
			int titleText;
			byte rating;

			if (seasonContest) {
				playerIds = Creature.dunkContestCards;
				menuSize = 10;
				titleText = gameMode == 16 ? 120 : 118;
				rating = playerCards[0][menuIndex][gameMode == 16 ? 8 : 6];
			} else {
				if (gameMode == 16) {
					playerIds = Creature.dunkContestCards;
					titleText = 120;
					menuSize = 5 + saveData[14];
					rating = playerCards[0][menuIndex][8];
				} else {
					playerIds = Creature.threePointCards;
					titleText = 118;
					menuSize = 5 + saveData[15];
					if (menuSize > 10) {
						menuSize = 10;
					}
					rating = playerCards[0][menuIndex][6];
				}
			}
			if (!boxGrowing) {
				for (int i = 0; i < 10; ++i) {
					// entryShiftX is nonzero only while the highlighted row is drawn, and is reset
					// after the loop.
					entryShiftX = menuIndex == i ? -7 : 0;
					drawGroupSprite(-1, 15, 2 + i, menuIndex == i);
					int idx = seasonContest ? team * 10 + i : playerIds[i];
					drawTextAt(i < menuSize ? playerNames[idx] : "????", 15, 12 + i, false);
					if (i < menuSize) {
						drawGroupSprite(playerCards[0][i][0] + 28, 15, 23 + i, false);
					}
				}
				entryShiftX = 0;
				drawTextAt(textTable[titleText], 15, 35, false);
				drawPanelAt(rating, 15, 34);

				drawTextAt(rating + "", 15, 46, false);
				drawTextAt(teamNames[(seasonContest ? team : playerIds[menuIndex] / 10) * 3], 15, 40, false);

				previewPlayer.loadParams(playerCards[0][menuIndex]);
				previewPlayer.paletteRow = previewPlayer.skinRow;
				previewPlayer.spriteIndex = 0;
				previewPlayer.cellBlock = menuIndex;
				sprites[previewPlayer.spriteIndex].paintGroupAt(graphics, previewPlayer.frame, previewPlayer.frameSub, 180,
						263, previewPlayer.direction, 0, 0, previewPlayer.paletteRow, previewPlayer.cellBlock);
				previewPlayer.advanceAnimation(true);
			}
		} else if (layoutId == 42 && !boxGrowing) {
			// Rows below menuSize are unlocked. The row equal to saveData[16] gets frame 5,
			// and rows from menuSize onward get frame 6.
			menuSize = 1 + saveData[14];
			if (menuSize > 5) {
				menuSize = 5;
			}
			for (int i = 0; i < 5; ++i) {
				drawTextAt(null, 42, 10 + i, i == menuIndex);
				if (i < menuSize) {
					if (i == saveData[16]) {
						drawAnimFrame(15, 5, frameCount, 120 + textWidth / 2 + 5, entryY - 3, 0, 0);
					}
				} else {
					drawAnimFrame(15, 6, frameCount, 120 + textWidth / 2 + 5, entryY - 3, 0, 0);
				}
			}
		} else if (layoutId == 41 && !boxGrowing) {
			menuSize = 1 + saveData[15];
			if (menuSize > 8) {
				menuSize = 8;
			}
			for (int i = 0; i < 8; ++i) {
				drawTextAt(null, 41, 10 + i, i == menuIndex);
				if (i < menuSize) {
					if (i == saveData[17]) {
						drawAnimFrame(15, 5, frameCount, 120 + textWidth / 2 + 2, entryY - 3, 0, 0);
					}
				} else {
					drawAnimFrame(15, 6, frameCount, 120 + textWidth / 2 + 2, entryY - 3, 0, 0);
				}
			}
		}

		if (isKeyPressed(2105360) && !boxGrowing) {
			boolean start = false;
			if (layoutId == 14) {
				gameMode = menuIndex == 0 ? 8 : menuIndex == 1 ? 16 : gameMode;
				screenId = 19;
				loadStage = 0;
			} else if (layoutId == 15) {
				if (gameMode == 16) {
					contestPlayerId = seasonContest ? team * 10 + menuIndex : Creature.dunkContestCards[menuIndex];
					if (seasonContest) {
						// Difficulty 0, 1 and 2 give 0, 2 and 4 here, and 0, 3 and 7 on the other
						// branch.
						contestLevel = difficulty == 0 ? 0 : 2 + (difficulty == 1 ? 0 : 2);
						start = true;
					} else {
						enterScreen(42, 0);
					}
				} else {
					contestPlayerId = seasonContest ? team * 10 + menuIndex : Creature.threePointCards[menuIndex];
					if (seasonContest) {
						contestLevel = difficulty == 0 ? 0 : 3 + (difficulty == 1 ? 0 : 4);
						start = true;
					} else {
						enterScreen(41, 0);
					}
				}
			} else {
				contestLevel = menuIndex;
				start = true;
			}

			if (start) {
				releaseShownPlayer();
				playerTeam = team;
				opponentTeam = 30;
				tutorialStep = 0;
				loadStage = 0;
				if (gameMode == 8) {
					enterScreen(30, 0);
					// 100 matches no row index, so the marker frame is no longer drawn for this
					// row on screen 41. The same holds for screen 42 below.
					if (!seasonContest && saveData[17] == contestLevel) {
						saveData[17] = 100;
						saveRecord(true);
					}
				} else if (gameMode == 16) {
					int rand = Actor.randomInt(0, 2);
					// pick an opponent that differs from the chosen one
					contestOpponentId = Creature.dunkContestCards[(contestLevel << 1) + rand];
					if (contestOpponentId == contestPlayerId) {
						contestOpponentId = Creature.dunkContestCards[1 - rand + (contestLevel << 1)];
					}
					enterScreen(saveData[10] == 0 ? 21 : 30, 0);
					if (!seasonContest && saveData[16] == contestLevel) {
						saveData[16] = 100;
						saveRecord(true);
					}
				}
			}
			SoundPlayer.play(11);
		} else if (isKeyPressed(1048576)) {
			if (layoutId == 14) {
				enterScreen(32, 0);
			} else if (layoutId == 15) {
				releaseShownPlayer();
				if (seasonContest) {
					openSeasonHub();
					menuIndex = 0;
				} else {
					enterScreen(14, 0);
				}
			} else if (layoutId == 42 || layoutId == 41) {
				// With no preview player loaded, this returns straight to screen 19 instead of the
				// card screen.
				if (previewPlayer == null) {
					screenId = 19;
					loadStage = 0;
				} else {
					enterScreen(15, 0);
				}
			}
			resetKeys();
		} else {
			updateMenuCursor();
		}
	}

	private static void handleRetryScreen()
	{
		renderScene(false);

		drawLayout(1, true);
		if (isKeyPressed(2097152)) {
			initMatch();
			setupMatchMode();
			screenId = 5;
			lastTick = lastTickTime;
		} else {
			// The sound at the end plays only when one of the two keys acted.
			if (!isKeyPressed(1048576)) {
				return;
			}
			delayFrames = 5;
			releaseTeamData = true;
			reloadMenuSprites = true;
			nextTarget = 32;
			nextScreen = -1;
			screenId = 8;
			resetKeys();
		}
		SoundPlayer.play(11);
	}

	private static void drawStatsTable()
	{

		drawLayout(8, true);

		wrapText(teamNames[playerTeam * 3 + 2], 10, 60, 4096);
		wrapText(teamNames[opponentTeam * 3 + 2], 230, 60, 4128);
		final int GAP = 18;
		for (int i = 0; i <= 11; ++i) {
			int id = 199 + i;
			wrapText(textTable[id], 120, 90 + i * GAP, 4112);
			// the higher value of each pair is drawn highlighted
			wrapText(teamStats[0 + i] + "", 10, 90 + i * GAP, 4096 + (teamStats[0 + i] > teamStats[19 + i] ? 1 : 0));
			wrapText(teamStats[19 + i] + "", 230, 90 + i * GAP, 4128 + (teamStats[19 + i] > teamStats[0 + i] ? 1 : 0));
		}

		if (isKeyPressed(2105360)) {
			SoundPlayer.play(11);
			previewPlayer = new Creature(0, 10);
			previewPlayer.loadParams(
					playerCards[bestPlayer / 10][bestPlayer % 10]);
			// Away-side players use a sprite variant offset by 2.
			previewPlayer.paletteRow = previewPlayer.skinRow + (bestPlayer < 10 ? 0 : 2);
			previewPlayer.spriteIndex = 0;
			previewPlayer.cellBlock = bestPlayer % 10;
			enterScreen(5, 0);
		}
	}

	static void addStat(int side, int type, int delta)
	{
		if (side == -1) {
			return;
		}
		if (type == 0) {
			if (actors[side].isPlayerSide) {
				// This captures the side total before delta is added.
				previousPlayerScore = teamStats[0];
				playerScoreBlink = 24;
			} else {
				previousOpponentScore = teamStats[19];
				opponentScoreBlink = 24;
			}
		}
		// teamStats keeps 19 totals per side, with away values at offset 19. playerStats keeps 19
		// per player, with away players shifted by 10. For example, away player 3 with type 5 gives
		// (3 + 10) * 19 + 5 = 252.
		teamStats[type + (actors[side].isPlayerSide ? 0 : 19)] += delta;
		playerStats[(actors[side].isPlayerSide ? actors[side].rosterIndex
				: actors[side].rosterIndex + 10) * 19 + type] += delta;
	}

	private static void drawResults()
	{
		drawLayout(5, layoutId == 5);

		int id = opponentTeam;
		if (bestPlayer < 10) {
			id = playerTeam;
		}

		// bestPlayer / 10 selects the side and bestPlayer % 10 the player, so the id is read from
		// offset 12 + player * 2.
		int nameId = readShort(matchTeams[bestPlayer / 10], 12 + bestPlayer % 10 * 2);
		drawTextAt(playerNames[nameId], 5, 20, false);

		drawGroupSprite(id, 5, 22, false);

		for (int i = 0; i <= 11; ++i) {
			drawTextAt(playerStats[bestPlayer * 19 + i] + "", 5, 23 + i, false);
		}

		sprites[previewPlayer.spriteIndex].paintGroupAt(graphics, previewPlayer.frame, previewPlayer.frameSub, 180, 215,
				previewPlayer.direction, 0, 0, previewPlayer.paletteRow, previewPlayer.cellBlock);
		previewPlayer.advanceAnimation(true);

		if (layoutId == 47) {
			drawHint();
		}

		if (isKeyPressed(2105360)) {
			boolean leave = true;
			if (layoutId == 5) {
				// The count stops at 50, so the thresholds 1, 5, 10 and 30 each fire once. At a
				// threshold the dialog is shown instead of leaving the screen.
				if (saveData[18] < 50) {
					saveData[18]++;
				}
				if (saveData[18] == 1 || saveData[18] == 5 || saveData[18] == 10 || saveData[18] == 30) {
					saveData[21]++;
					unlockNotice = saveData[21] + 50;
					leave = false;
				}
				saveRecord(true);
			}

			if (leave) {
				SoundPlayer.stop();
				if (gameMode == 4) {
					openListPopup(1);
				} else {
					enterScreen(32, 0);
				}
				// These per-match arrays are rebuilt by initMatch and loadTeams on the next load.
				playerCards = null;
				matchTeams = null;
				teamStats = null;
				playerStats = null;
				releaseShownPlayer();
			} else {
				SoundPlayer.play(2, false);
				enterScreen(47, 0);
			}
		}
	}

	/**
	 * This converts count pairs to percentages in playerStats in place, so calling it twice would
	 * divide already converted values again.
	 */
	private static int pickBestPlayer()
	{
		for (int i = 0; i < 20; ++i) {
			normalizeStat(i * 19 + 1, i * 19 + 2, false);
			normalizeStat(i * 19 + 12, i * 19 + 13, false);
		}

		// the two best players of the winning side by their first stat
		short bestPoints = 0;
		// Players 0 to 9 belong to the home side and 10 to 19 to the away side. A tie in
		// teamStats[0] goes to the away side.
		int start = teamStats[0] > teamStats[19] ? 0 : 10;
		int id = start;
		for (int i = start; i < start + 10; ++i) {
			if (playerStats[i * 19 + 0] > bestPoints) {
				bestPoints = playerStats[i * 19 + 0];
				id = i;
			}
		}
		int best = id;

		// id is not reset here, so if no other player scores above 0, runnerUp equals best and
		// every later comparison ties, returning best.
		short secondPoints = 0;
		for (int i = start; i < start + 10; ++i) {
			if (i != best && playerStats[i * 19 + 0] > secondPoints) {
				secondPoints = playerStats[i * 19 + 0];
				id = i;
			}
		}
		int runnerUp = id;

		// A lead of more than 15 in stat 0 decides outright.
		if (playerStats[best * 19 + 0] > playerStats[runnerUp * 19 + 0] + 15) {
			return best;
		}

		int votes = 0;
		int tieVotes = 0;
		for (int i = 1; i <= 10; ++i) {
			int vote = 0;
			if (playerStats[best * 19 + i] > playerStats[runnerUp * 19 + i]) {
				vote = 1;
			} else if (playerStats[best * 19 + i] < playerStats[runnerUp * 19 + i]) {
				vote = -1;
			}
			// Stats 1 to 6 count in votes and stats 7 to 9 in tieVotes. For stat 10 the lower value
			// wins its tie vote.
			if (i <= 6) {
				votes += vote;
			} else if (i <= 9) {
				tieVotes += vote;
			} else {
				tieVotes -= vote;
			}
		}

		if (votes > 0) {
			return best;
		} else if (votes < 0) {
			return runnerUp;
		} else if (tieVotes > 0) {
			return best;
		} else if (tieVotes < 0) {
			return runnerUp;
		}

		return playerStats[best * 19 + 0] >= playerStats[runnerUp * 19 + 0] ? best : runnerUp;
	}

	/**
	 * This turns a value into a percentage of its partner, for example 3 of 4 gives 75. A zero
	 * divisor leaves the value unchanged.
	 */
	private static void normalizeStat(int attemptsIndex, int madeIndex, boolean forTeams)
	{
		if (forTeams) {
			if (teamStats[attemptsIndex] == 0) {
				return;
			}
			teamStats[madeIndex] = (short)(teamStats[madeIndex] * 100 / teamStats[attemptsIndex]);
		} else {
			if (playerStats[attemptsIndex] == 0) {
				return;
			}
			playerStats[madeIndex] = (short)(playerStats[madeIndex] * 100 / playerStats[attemptsIndex]);
		}
	}

	private static void drawProgress()
	{
		drawLayout(30, true);

		if (loadStage <= 25 + idleLoadSteps) {
			drawPanelAt(-1, 30, 4);
			// For example, idleLoadSteps 5 and loadStage 15 gives 15 * 100 / 30 = 50.
			drawPanelAt(loadStage * 100 / (25 + idleLoadSteps), 30, 7);
		} else if (frameCount % 8L < 5L) {
			drawTextAt(null, 30, 8, false);
		}
		setClip(graphics, 0, 0, 240, 320);
		drawTextAt(textTable[commentTextId], 30, 6, false);

		if (loadStage > 25 + idleLoadSteps) {
			// The timer is held just past the end so the finished state persists until a key is
			// pressed.
			loadStage = 25 + idleLoadSteps + 1;
			if (isKeyPressed(8208)) {
				if (gameMode <= 4) {
					enterScreen(12, -1);
				} else {
					screenId = 5;
				}
				loadStage = 0;
				resetKeys();
			}
		}
	}

	// performs one loading step per call while the loading screen is shown
	public static void loadMatchStep()
	{
		// Because courtVariant is reset here, the text table lookups below always resolve to
		// entries 1, 2 and 7.
		courtVariant = 0;
		if (screenId != 4 || interrupted) {
			return;
		}

		if (loadStage == 0) {
			releaseMatchSprites();
		} else if (loadStage >= 1 && loadStage <= 1 + idleLoadSteps) {
			// do nothing
		} else if (loadStage == 1 + idleLoadSteps + 1) {
			viewTop = 0;
			viewHeight = 320;
			// The row count is rounded up to whole 16-pixel tiles: (320 + 15) >> 4 = 20. The
			// stride adds one spare row, (20 + 1) << 4 = 336, so the back buffer is 256 by 336.
			viewRows = (short)(viewHeight + 16 - 1 >> 4);
			mapBufferHeight = (viewRows + 1) << 4;
			mapBuffer = Image.createImage(240 + 16, mapBufferHeight);
			mapGraphics = mapBuffer.getGraphics();
		} else if (loadStage == 1 + idleLoadSteps + 2) {
			try {
				if (gameMode == 32) {
					courtPalette = 0;
				} else if (gameMode == 4 || gameMode == 2) {
					// Mode 1 keeps the previous courtPalette value. courtPalette affects only the
					// second sheet's decoding.
					courtPalette = (playerAtHome ? playerTeam : opponentTeam) % 10;
				} else if (gameMode != 1) {
					courtPalette = Actor.randomInt(0, 10);
				}
				DataInputStream dis = openStream(textTable[1 + courtVariant * 2]);
				byte[] data = new byte[46686];
				for (int n = 0, r; n < data.length && (r = dis.read(data, n, data.length - n)) > 0; n += r);
				closeStream(dis);
				primaryTiles = createPaletteImage(data, 0);
			} catch (Exception e) {
			}
		} else if (loadStage == 1 + idleLoadSteps + 3) {
			try {
				DataInputStream dis = openStream(textTable[2 + courtVariant * 2]);
				byte[] data = new byte[46686];
				for (int n = 0, r; n < data.length && (r = dis.read(data, n, data.length - n)) > 0; n += r);
				closeStream(dis);
				secondaryTiles = createPaletteImage(data, courtPalette);

				// Sprite sheets are cut into 16-pixel tiles.
				primaryColumns = primaryTiles.getWidth() / 16;
				secondaryColumns = secondaryTiles.getWidth() / 16;

				cachedLeft = -1;
				cachedTop = -1;
				cachedRight = -1;
				cachedBottom = -1;
			} catch (Exception e) {
			}
		} else if (loadStage == 1 + idleLoadSteps + 4) {
			try {
				mapData = readEntry(openStream(textTable[7 + courtVariant]), 0);

				// map header: two size values, followed by the tile data
				mapColumns = readShort(mapData, 0);
				mapRows = readShort(mapData, 2);
				// System.arraycopy handles overlapping ranges, so this in-place shift left by four
				// bytes over the header is sound; tile data then starts at index 0, and the last
				// four bytes keep their old values.
				System.arraycopy(mapData, 4, mapData, 0, mapData.length - 4);

				overlayImage = Image.createImage(60, 75);
				overlayGraphics = overlayImage.getGraphics();
			} catch (Exception e) {
			}
		} else if (loadStage >= 1 + idleLoadSteps + 5 && loadStage <= 1 + idleLoadSteps + 11) {
			// Cells are filled over seven ticks and cleared over the next nine.
			loadPlayerSheets(1 + idleLoadSteps + 5, loadStage, true);
		} else if (loadStage >= 1 + idleLoadSteps + 12 && loadStage <= 1 + idleLoadSteps + 20) {
			loadMatchSheets(1 + idleLoadSteps + 12, loadStage);
		} else if (loadStage == 1 + idleLoadSteps + 21) {
			initMatch();

			// In mode 4, card data is not reloaded when saveData[46] is half of
			// seasonLengths[saveData[41]].
			if (!(saveData[46] == seasonLengths[saveData[41]] / 2 && gameMode == 4)) {
				loadTeams(playerTeam, opponentTeam, false);
			}
		} else if (loadStage == 1 + idleLoadSteps + 22) {
			initPlayers();
			initCourtObjects();
		} else if (loadStage == 1 + idleLoadSteps + 23) {
			beginRound();
			setupMatchMode();
		}
		loadStage++;
	}

	private static void setMusic(int id)
	{
		if (id == -1)
			SoundPlayer.stop();
		else
			SoundPlayer.play(id, true);
	}

	private static byte[] readTeamRecord(int team)
	{
		byte[] data = new byte[19];
		// team is a record index into 19-byte slices. An index past the table makes arraycopy
		// throw.
		System.arraycopy(teamRecords, team * 19, data, 0, data.length);
		return data;
	}

	private static byte[] readPlayerRecord(int player)
	{
		byte[] data = new byte[14];
		System.arraycopy(playerRecords, player * 14, data, 0, data.length);
		return data;
	}

	private static void loadTeams(int firstTeam, int secondTeam, boolean unscaled)
	{
		// Each matchTeams row is 32 bytes: 12 bytes from the item record, then ten two-byte ids at
		// offsets 12 to 31. drawResults reads these ids back.
		matchTeams = new byte[2][32];
		playerCards = new byte[2][10][14];

		// A slot outside 0 to 38 leaves that side all zero.
		if (firstTeam >= 0 && firstTeam <= 38) {
			System.arraycopy(readTeamRecord(firstTeam), 0, matchTeams[0], 0, 12);
			for (int i = 0; i < 10; ++i) {
				int id = gameMode == 16 && !seasonContest ? Creature.dunkContestCards[i] :
						gameMode == 8 && !seasonContest ? Creature.threePointCards[i] : firstTeam * 10 + i;
				playerCards[0][i] = readPlayerRecord(id);
				writeShort(matchTeams[0], 12 + i * 2, id);
			}
		}

		if (secondTeam >= 0 && secondTeam <= 38) {
			System.arraycopy(readTeamRecord(secondTeam), 0, matchTeams[1], 0, 12);
			for (int i = 0; i < 10; ++i) {
				int id = gameMode == 16 && !seasonContest ? Creature.dunkContestCards[i] :
						gameMode == 8 && !seasonContest ? Creature.threePointCards[i] : secondTeam * 10 + i;
				playerCards[1][i] = readPlayerRecord(id);
				writeShort(matchTeams[1], 12 + i * 2, id);
			}

			// In modes 16 and 8 the picked cards replace slot 0. Difficulty scaling applies only
			// outside these modes, and only when unscaled is false.
			if (gameMode == 16) {
				playerCards[0][0] = readPlayerRecord(contestPlayerId);
				playerCards[1][0] = readPlayerRecord(contestOpponentId);
			} else if (gameMode == 8) {
				playerCards[0][0] = readPlayerRecord(contestPlayerId);
			} else if (!unscaled) {
				// scale the opponent's attributes by the difficulty setting
				for (int i = 0; i < 10; ++i) {
					for (int j = 5; j <= 12; ++j) {
						playerCards[1][i][j] =
								(byte)(playerCards[1][i][j] * Creature.opponentRatingPercent[difficulty] / 100);
					}
				}
			}
		}
	}

	private static void initMatch()
	{
		cameraX = 240;
		cameraY = 0;
		pendingBack = false;
		followPlayer = true;
		// For example, 40 columns gives 640 - 240 = 400. A map narrower than 15 columns gives a
		// negative limit.
		maxCameraX = mapColumns * 16 - 240;

		sprites[0].trackedCell = 4;
		sprites[3].trackedCell = 6;

		period = -1;
		bestPlayer = -1;
		overlayTarget = 0;
		meterVariant = 0;
		momentum = new int[2];
		momentumFull = new boolean[2];

		// This gives two sides of 19 totals and 20 players of 19 stats each, 380 shorts in all.
		teamStats = new short[19 * 2];
		playerStats = new short[19 * 20];

		if (gameMode == 2 || gameMode == 4 || gameMode == 1) {
			playIntro = true;

			readPosition = playerAtHome ? 0 : 5;
			writePosition = 24;
		}

		Creature.activeTarget = -1;
		Creature.lastTarget = -1;

		lessonHintShown = false;
		commandBuffer = new byte[45];
		lockedSlots = new byte[10];

		playerFormation = 0;
		playerDefense = 3;
		playerTactics = 33;

		int rand = Actor.randomInt(0, 4);
		cpuFormation = 0;
		cpuDefense = 3;
		cpuTactics = 34;

		// For example, rand 2 gives cpuFormation 2 and cpuDefense 9. A rand of 3 instead sets bit
		// 2 (value 4), making cpuTactics 38.
		if (rand < 3) {
			cpuFormation += rand;
			cpuDefense += rand * 3;
		} else {
			cpuTactics |= 4;
		}
		Creature.freeThrowStep = Creature.initialFreeThrowStep[periodLengthOption];
	}
	public static int choiceIndex;
	public static int subChoiceIndex;
	public static boolean hintShown;
	public static boolean showHint;

	/**
	 * Prepares the next period: clears per-period counters and flags, advances period, and
	 * reapplies side, pose and parameters to all ten actors.
	 */
	private static void beginRound() {
		shakeTimer = 0;
		sceneId = 0;
		violation = -1;
		bannerAnim = -1;
		dunkPanelTimer = -1;
		introStep = -1;
		tacticIconTimer = -1;
		unlockNotice = -1;
		dialogStep = -1;
		bandPalette = 0;
		choiceIndex = -1;
		subChoiceIndex = -1;
		attackingRight = true;
		// A new array, so all 45 event flags start cleared each period.
		eventQueue = new byte[45];

		Creature.framesSincePass = 0;
		Creature.heldBallCell = -1;
		Actor.focusedId = -1;
		Creature.lockedTarget = -1;
		Creature.stealCooldown = 0;
		Creature.holdTimer = 0;
		Creature.stunCounter = 0;
		Creature.ticketFlagB = false;
		Creature.ticketFlagA = false;

		blinkTimer = 0;
		// Restores the slot table from defaultOwners at each period start; both arrays need at
		// least 33 entries.
		System.arraycopy(defaultOwners, 0, slotOwners, 0, 33);
		shotClock = 24;
		showHint = false;
		lastTick = lastTickTime;
		hintShown = false;
		framePeriod = 80;
		Creature.cutsceneFlag = false;

		// Periods count up to 4 and stay there. From period 4 on, the time comes from
		// periodDurations[4 + periodLengthOption] (the overtime lengths), so that entry must exist.
		period++;
		if (period < 4) {
			timeLeftMillis = periodDurations[periodLengthOption];
			if (period == 2) {
				// When period becomes 2, momentum and momentumFull start again from zero.
				momentum = new int[2];
				momentumFull = new boolean[2];
			}
		} else {
			period = 4;
			timeLeftMillis = periodDurations[4 + periodLengthOption];
		}

		boolean sideFlag = isDifferent(playerAtHome, period == 2 || period == 3);

		// Actors 0-4 form one team and 5-9 the other, and the two teams always face opposite ways.
		// Period 4 uses playerAtHome directly instead of sideFlag.
		for (int i = 0; i < 10; i++) {
			if (period < 4) {
				actors[i].attacksRight = i < 5 ? sideFlag : !sideFlag;
			} else {
				actors[i].attacksRight = i < 5 ? playerAtHome : !playerAtHome;
			}

			// Direction 0 faces right (attacksRight), 1 faces left.
			actors[i].direction = actors[i].attacksRight ? 0 : 1;
			actors[i].turnTo(0, actors[i].direction);
			// Each period refills a tenth of maxStamina, clamped at the maximum: with maxStamina
			// 1000, an actor at 950 ends at 1000, not 1050.
			actors[i].stamina += Creature.maxStamina / 10;
			if (actors[i].stamina > Creature.maxStamina) {
				actors[i].stamina = Creature.maxStamina;
			}

			actors[i].scaleFactor = 100;
			// playerCards is indexed [team][slot], so each team needs five entries here.
			actors[i].loadParams(playerCards[i / 5][i % 5]);
			actors[i].laneTimer = 3500L;
			actors[i].queuedAnim = -1;
		}

		recording = false;
		recordStart = 0;
		recordFrame = recordStart;
		lastHoldFrame = 0;
		replaying = false;
		replayFrame = 0;
		replayPaused = false;
		canPause = true;
	}

	/**
	 * Builds the ten court players and the twenty roster entries; playerCards must be loaded first.
	 */
	private static void initPlayers() {
		lineup = new byte[20];

		for (int i = 0; i < 20; i++) {
			lineup[i] = (byte) i;
		}

		actors = new Creature[10];

		for (int i = 0; i < 10; i++) {
			actors[i] = new Creature(0, 0);
			int slot;
			if (i < 5) {
				actors[i].paletteRow = 0;
				actors[i].role = 4;
				actors[i].isPlayerSide = true;
				slot = i;
			} else {
				actors[i].paletteRow = 2;
				actors[i].role = 262144;
				actors[i].isPlayerSide = false;
				slot = i - 5;
			}

			actors[i].id = i;
			actors[i].altSpeed = 128;
			actors[i].bounds = new int[] { -4096, -1536, 4096, 1536 };
			actors[i].stamina = Creature.maxStamina;
			actors[i].rosterIndex = slot;
			actors[i].cellBlock = slot;
			actors[i].loadParams(playerCards[i / 5][slot]);
			actors[i].playingPosition = slot;
			actors[i].spriteIndex = 0;
			// loadParams must run first, because it sets the skinRow added here.
			actors[i].paletteRow += actors[i].skinRow;
			actors[i].range = new int[] { -25, 25 };
		}

		roster = new Creature[20];

		for (int i = 0; i < 20; i++) {
			roster[i] = new Creature(0, 0);
			int teamStart;
			if (i < 10) {
				roster[i].paletteRow = 0;
				roster[i].role = 4;
				roster[i].isPlayerSide = true;
				teamStart = 0;
				roster[i].cellBlock = i;
				// Only the first five of each team get actor ids (0-4 and 5-9); the rest share 100
				// or 200.
				roster[i].id = i < 5 ? i : 100;
			} else {
				roster[i].paletteRow = 2;
				roster[i].role = 262144;
				roster[i].isPlayerSide = false;
				teamStart = 10;
				roster[i].cellBlock = i - 10;
				roster[i].id = i < 15 ? i - 5 : 200;
			}

			roster[i].altSpeed = 128;
			roster[i].stamina = Creature.maxStamina;
			roster[i].scaleFactor = 100;
			roster[i].rosterIndex = i - teamStart;
			// Back objects read ten parameter entries per team, twice as many as field actors.
			roster[i].loadParams(playerCards[i / 10][i - teamStart]);
			roster[i].spriteIndex = 0;
			roster[i].paletteRow += roster[i].skinRow;
			placeSlotSprite(roster[i].isPlayerSide, roster[i].spriteIndex, roster[i].cellBlock,
					roster[i].headIndex, roster[i].skinRow);
		}

		releaseSheet(1);
		sprites[0].clearCache();
	}

	/**
	 * Positions are fixed point with 8 fraction bits: 92160 is 360 << 8, the field's center, and
	 * 184320 - x mirrors x across it.
	 */
	private static void initCourtObjects() {
		ball = new Hunter(2, 0);
		ball.x = 92160;
		ball.y = 66688;
		ball.action = 0;
		ball.direction = 0;
		ball.holderIndex = ball.receiverIndex = -1;
		ball.id = 12;
		ball.bounds = new int[] { -768, -768, 768, 768 };

		hoops = new Actor[2];
		hoops[0] = new Actor(3, 0);
		hoops[0].x = 22016;
		hoops[0].y = 64768;
		hoops[0].z = 25600;
		hoops[0].direction = 1;
		hoops[0].id = 10;
		hoops[0].range = new int[] { -47, 47 };
		hoops[1] = new Actor(3, 0);
		hoops[1].x = 162048;
		hoops[1].y = 64768;
		hoops[1].z = 25600;
		hoops[1].direction = 0;
		hoops[1].id = 11;
		hoops[1].range = new int[] { -47, 47 };

		// Tutorial modes 8 and 16 use ball frame 30; otherwise the frame follows the slot on the
		// player's side.
		int ballFrame = seasonContest && (gameMode == 8 || gameMode == 16) ? 30 : playerAtHome ? playerTeam : opponentTeam;

		// Slot use: 0-11 sheet-13 figures at positionsH (only when courtVariant is 1), 12 the ball,
		// 15-24 and 25-34 two per-actor marker sets, 35-42 wall pieces, 43-44 edge markers. The
		// remaining slots stay null.
		itemList = new Actor[54];
		if (courtVariant == 1) {
			for (int i = 0; i < 12; i++) {
				if (i < 5) {
					itemList[i] = new Actor(13, 11 + i);
				} else if (i < 10) {
					// Frames 15 down to 11 mirror the order of slots 0-4. positionsH needs 24
					// values.
					itemList[i] = new Actor(13, 20 - i);
					itemList[i].direction = 1;
				} else if (i < 11) {
					itemList[i] = new Actor(13, 16);
				} else if (i < 12) {
					itemList[i] = new Actor(13, 16);
					itemList[i].direction = 1;
				}

				itemList[i].x = positionsH[i * 2];
				itemList[i].y = positionsH[i * 2 + 1];
				itemList[i].range = new int[] { -80, 80 };
			}
		}

		itemList[12] = new Actor(10, ballFrame);
		itemList[12].x = 92160;
		itemList[12].y = 66688;
		// Half the frame width plus one: a 15-pixel frame gives a range of -8 to 8.
		int halfWidth = (sprites[10].getCellWidth(ballFrame) >> 1) + 1;
		itemList[12].range = new int[] { -halfWidth, halfWidth };

		for (int i = 0; i < 10; i++) {
			itemList[i + 15] = new Actor(12, i % 5);
			itemList[i + 15].range = new int[] { -15, 15 };
			itemList[i + 15].x = isDifferent(playerAtHome, i >= 5) ? 184320 - positionsC[i % 5 << 1] : positionsC[i % 5 << 1];
			itemList[i + 15].y = positionsC[(i % 5 << 1) + 1];
			itemList[i + 15].paletteRow = i < 5 ? 0 : 1;
			itemList[i + 25] = new Actor(13, 0);
			itemList[i + 25].range = new int[] { -15, 15 };
			// This set mirrors by index alone, independent of playerAtHome.
			itemList[i + 25].x = i >= 5 ? 184320 - headerPositions[i % 5 << 1] : headerPositions[i % 5 << 1];
			itemList[i + 25].y = headerPositions[(i % 5 << 1) + 1];
		}

		for (int i = 0; i < 8; i++) {
			itemList[i + 35] = new Actor(13, 0);
			itemList[i + 35].range = new int[] { -15, 15 };
			itemList[i + 35].x = i >= 4 ? 184320 - cellValues[i % 4 << 1] : cellValues[i % 4 << 1];
			itemList[i + 35].y = cellValues[(i % 4 << 1) + 1];
			if (i >= 4) {
				itemList[i + 35].direction = 1;
			}
		}

		itemList[43] = new Actor(13, 8);
		itemList[43].range = new int[] { -15, 15 };
		// Shift binds looser than subtraction, so this is (mapColumns * 16 - 130) << 8, 130
		// pixels from the right end. 33280 is 130 << 8 from the left. With 45 columns it gives 590
		// << 8 = 151040.
		itemList[43].x = playerAtHome ? mapColumns * 16 - 130 << 8 : 33280;
		itemList[43].y = 41984;
		itemList[43].direction = playerAtHome ? 0 : 1;
		itemList[44] = new Actor(13, 8);
		itemList[44].range = new int[] { -15, 15 };
		itemList[44].x = playerAtHome ? 33280 : mapColumns * 16 - 130 << 8;
		itemList[44].y = 41984;
		itemList[44].direction = playerAtHome ? 1 : 0;
	}

	// Runs one stage of the screen transition, selected by the current state.
	private static void runUnloadStep(boolean freeMatchData, boolean reloadMenuSheets) {
		switch (loadStage) {
		case 0:
			Creature.cutsceneFlag = false;
			SoundPlayer.stop();
			break;
		case 1:
			if (freeMatchData) {
				releaseSheet(0);
				playerCards = null;
				matchTeams = null;
				teamStats = null;
				playerStats = null;
			}
			break;
		case 2:
			releaseSheet(2);
			releaseSheet(3);
			releaseSheet(4);
			releaseSheet(22);
			releaseSheet(5);
			releaseSheet(7);
			releaseSheet(8);
			releaseSheet(9);
			releaseSheet(10);
			releaseSheet(11);
			releaseSheet(12);
			releaseSheet(13);
			releaseSheet(16);
			releaseSheet(17);
			releaseSheet(18);
			overlayImage = null;
			overlayGraphics = null;
			break;
		case 3:
			// This stage drops every per-match object reference.
			mapBuffer = null;
			mapGraphics = null;
			primaryTiles = null;
			secondaryTiles = null;
			actors = null;
			roster = null;
			introActor = null;
			ball = null;
			hoops = null;
			itemList = null;
			contestProps = null;
			lineup = null;
			lockedSlots = null;
			zoneCounts = null;
			areaCounts = null;
			eventQueue = null;
			commandBuffer = null;
			momentum = null;
			momentumFull = null;
			mapData = null;
			break;
		case 4:
			if (reloadMenuSheets) {
				// The old sheet 15 is released before it is replaced.
				releaseSheet(15);
				sprites[15] = new SpriteSheet(readEntry(openStream(textTable[48]), 0));
				sprites[15].buildRange(0, 0, -1, -1, true);
				sprites[24] = new SpriteSheet(readEntry(openStream(textTable[45]), 0));
				sprites[24].buildRange(0, 0, -1, -1, true);
				sprites[10] = new SpriteSheet(readEntry(openStream(textTable[26]), 0));
				sprites[10].buildRange(0, 0, -1, -1, true);
				igpSheet = new SpriteSheet(readEntry(openStream("/IGP.bin"), 0));
				igpSheet.buildRange(0, 0, -1, -1, true);
			}
			break;
		default:
			break;
		}

		// collectGarbage() runs after every stage, including stages that do nothing.
		collectGarbage();
	}

	// Drops the match frames except the ones for the chosen sides.
	private static void releaseMatchSprites() {
		// Frames 38-41 are always kept. In mode 32 the kept pair comes from the versus slots.
		for (int i = 0; i < sprites[15].images.length; i++) {
			if ((gameMode == 32 ? i != savedPlayerTeam && i != savedOpponentTeam : i != playerTeam && i != opponentTeam)
					&& (i < 38 || i > 41)) {
				sprites[15].images[i] = null;
			}
		}

		releaseSheet(24);
		releaseSheet(10);
		releaseSheet(24);
		if (igpSheet != null) {
			igpSheet.release();
			igpSheet = null;
		}

		igpTexts = null;
	}

	/**
	 * Called once per frame of a transition: stages 0 to 6 run in turn, then the screen switches.
	 */
	private static void advanceStage() {
		drawLayout(30, true);
		if (loadStage <= 6) {
			int step = loadStage >= 0 ? loadStage : 0;
			drawPanelAt(-1, 30, 4);
			// Progress in percent: stage 3 shows 3 * 100 / 6 = 50.
			drawPanelAt(step * 100 / 6, 30, 7);
		}

		runUnloadStep(releaseTeamData, reloadMenuSprites);
		if (loadStage >= 6) {
			// A pending screen state wins over a pending stage selection. Both are reset to -1 so
			// the next transition starts empty.
			if (nextScreen >= 0) {
				screenId = nextScreen;
			} else if (nextTarget >= 0) {
				enterScreen(nextTarget, 0);
			}

			releaseTeamData = reloadMenuSprites = false;
			nextScreen = nextTarget = -1;
			loadStage = 0;
		} else {
			++loadStage;
		}
	}

	/**
	 * Places actors and items for gameMode. Modes up to 4 are the regular match; 8, 16, 32 and 64
	 * each get their own setup. Any other value leaves controls and HUD off.
	 */
	private static void setupMatchMode() {
		momentumActive = false;
		zoomWindowOn = false;
		canPause = true;
		if (gameMode <= 4) {
			momentumActive = true;
			zoomWindowOn = true;
			if (playIntro) {
				introActor = new Creature(0, 0);
				introActor.x = introPositions[0];
				introActor.y = introPositions[1];
				introActor.moveSpeed = 1536;
				for (int i = 0; i < 10; i++) {
					actors[i].setAction(35);
					// Teams swap their places when the sides are not inverted.
					int slot = playerAtHome ? i : i < 5 ? i + 5 : i - 5;
					actors[i].targetX = introPositions[slot << 1];
					actors[i].targetY = introPositions[(slot << 1) + 1];
					// Starts 30 to 150 random pixels to one side of the center, and the actor
					// moves to its target from there.
					actors[i].x = playerAtHome && i < 5 || !playerAtHome && i >= 5 ? 92160 - (Actor.randomInt(30, 150) << 8)
							: 92160 + (Actor.randomInt(30, 150) << 8);
					// Rows start at 344 pixels, 60 pixels apart: actor 2 starts at (344 + 120) <<
					// 8 = 118784.
					actors[i].y = 88064 + (i % 5 * 60 << 8);
				}

				activePlayer = -1;
				setScene(4);
				sceneFrame = 0;
				// -25600 is -100 << 8, left of the field.
				ball.x = -25600;
				ball.action = 0;
				// The intro runs 120 ticks; the direct setup uses 240.
				cameraX = 120;
			} else {
				introActor = null;
				cameraX = 240;
				for (int i = 0; i < 10; i++) {
					actors[i].turnTo(0, actors[i].direction);
					actors[i].setAction(36);
					int slot = playerAtHome ? i : i < 5 ? i + 5 : i - 5;
					actors[i].targetX = jumpBallPositions[slot << 1];
					actors[i].targetY = jumpBallPositions[(slot << 1) + 1];
					actors[i].x = playerAtHome && i < 5 || !playerAtHome && i >= 5 ? 92160 - (Actor.randomInt(30, 150) << 8)
							: 92160 + (Actor.randomInt(30, 150) << 8);
					actors[i].y = 88064 + (i % 5 * 60 << 8);
					actors[i].subState = 301;
				}

				ball.x = -25600;
			}

			tutorialStep = 0;
		} else if (gameMode == 64) {
			momentumActive = true;
			zoomWindowOn = true;
			momentum = new int[2];
			momentumFull = new boolean[2];
			handleCommand(0, 10);
		} else if (gameMode == 8) {
			setScene(5);
			handleCommand(0, 0);
			for (int i = 0; i < 10; i++) {
				actors[i].setAction(-1);
				// Parks every actor 500 pixels off the field; the drill then re-enables only the
				// actors it uses.
				actors[i].x = -128000;
				actors[i].y = -128000;
			}

			actors[0].role = 2;
			actors[0].setAction(32);
			actors[0].subState = 0;
			actors[0].x = freeThrowPositions[0];
			actors[0].y = freeThrowPositions[1];
			actors[0].controlled = true;
			actors[0].turnTo(0, actors[0].direction);
			ball.action = 1;
			ball.holderIndex = ball.receiverIndex = 0;
			contestProps = new Actor[5];
			for (int i = 0; i < 5; i++) {
				contestProps[i] = new Actor(2, 6);
				contestProps[i].x = rackPositions[i << 1];
				contestProps[i].y = rackPositions[(i << 1) + 1];
				contestProps[i].range = new int[] { -20, 20 };
			}

			contestProps[0].direction = 1;
			contestProps[1].direction = 1;
			contestProps[2].direction = 1;
			itemList[43].turnTo(0, 0);
			itemList[44].turnTo(0, 0);
			updateCamera(true);
			Creature.drillTarget = 25;
			Creature.rackIndex = 0;
			timeLeftMillis = contestLevel >= 4 ? 55000L : 60000L;
			tutorialStep = 0;
		} else if (gameMode == 16) {
			setScene(5);
			handleCommand(0, 0);
			Creature.rackIndex = 0;
			Creature.pathProgress = 0;
			Creature.pathLog = new byte[16];
			Creature.drillHits = 0;
			for (int i = 0; i < 10; i++) {
				actors[i].setAction(-1);
				actors[i].x = -128000;
				actors[i].y = -128000;
			}

			actors[0].role = 2;
			actors[0].setAction(33);
			actors[0].carryState = 1;
			actors[5].setAction(33);
			actors[5].attacksRight = true;
			actors[5].direction = 0;
			actors[5].carryState = 1;
			ball.action = 1;
			int active;
			// tutorialStep picks the carrier: actor 5 in the contest (tutorialStep 0), actor 0 in
			// the dunk lesson, which also removes itemList[12].
			if (tutorialStep == 0) {
				active = 5;
				actors[0].subState = 113;
				actors[5].subState = 0;
			} else {
				active = 0;
				actors[5].subState = 113;
				actors[0].subState = 114;
				itemList[12] = null;
			}

			actors[active].x = positionsE[Creature.rackIndex << 1];
			actors[active].y = positionsE[(Creature.rackIndex << 1) + 1];
			actors[active].controlled = true;
			actors[active].turnTo(1, actors[active].direction);
			ball.holderIndex = ball.receiverIndex = active;
			contestProps = new Actor[1];
			contestProps[0] = new Actor(18, 9);
			contestProps[0].x = 151808;
			// markerY is read as whole pixels here and converted to fixed point after
			// subtracting 10.
			contestProps[0].y = markerY[0] - 10 << 8;
			contestProps[0].range = new int[] { -20, 20 };
			itemList[43].turnTo(0, 0);
			itemList[44].turnTo(0, 0);
			Creature.drillTarget = 5;
			Creature.drillDone = false;
			difficulty = 0;
			updateCamera(true);
		} else if (gameMode == 32) {
			for (int i = 0; i < 10; i++) {
				actors[i].setAction(-1);
				actors[i].x = -128000;
				actors[i].y = -128000;
			}

			actors[0].role = 2;
			actors[0].setAction(28);
			actors[5].setAction(28);
			ball.x = 92160;
			ball.action = 16384;
			actors[0].x = jumpBallPositions[0];
			actors[0].y = jumpBallPositions[1];
			// Indices 10 and 11 are formation slot 5, matching actor 5.
			actors[5].x = jumpBallPositions[10];
			actors[5].y = jumpBallPositions[11];
			actors[1].x = jumpBallPositions[2];
			actors[1].y = jumpBallPositions[3];
			actors[6].x = jumpBallPositions[12];
			actors[6].y = jumpBallPositions[13];
			tutorialStep = 0;
		}
	}

	/**
	 * Releases a sheet slot and leaves it null; an empty slot is accepted.
	 */
	private static void releaseSheet(int index) {
		if (sprites[index] != null) {
			sprites[index].release();
		}

		sprites[index] = null;
	}

	// Loads player sprite sheets 0 and 1 one piece per step (steps firstStep to firstStep + 5).
	private static void loadPlayerSheets(int firstStep, int step, boolean bothSides) {
		// Only offsets 0 to 5 from firstStep do work. Offsets 0 and 1 must run before 2, which
		// copies from both sheets.
		if (step - firstStep == 0) {
			sprites[0] = new SpriteSheet(readEntry(openStream(textTable[12]), 0));
			sprites[0].rowCount = 4;
			sprites[0].cellCount = 97;
			sprites[0].buildRange(0, 0, -2, -1, false);
		} else if (step - firstStep == 1) {
			sprites[1] = new SpriteSheet(readEntry(openStream(textTable[13]), 0));
			sprites[1].buildRange(0, 0, 5, -1, false);
		} else if (step - firstStep == 2) {
			sprites[0].copyImages(1, 0, 5, 0);
			sprites[0].buildRange(1, 0, -2, 0, false);
			sprites[0].buildRange(2, 0, -2, 0, false);
			sprites[0].buildRange(3, 0, -2, 0, false);
		} else if (step - firstStep == 3) {
			loadUniformImage(true, 0);
		} else if (step - firstStep == 4) {
			loadVariantImages(true, 0);
		} else if (step - firstStep == 5) {
			if (bothSides) {
				loadUniformImage(false, 0);
			} else {
				sprites[0].copyImages(0, 194, 194, 0);
				sprites[0].copyImages(0, 291, 291, 194);
			}

			sprites[0].copyImages(0, 195, 195, 1);
			sprites[0].copyImages(0, 292, 292, 98);
		}

	}
    static String		dialogTitle;
    static boolean	retryPending;
    static int		downloadStep;
    static String[]	labelsB;

    // Loads the sprite sheets that belong to one loading step.
    private static void loadMatchSheets(int firstStep, int step) {
        // The step number is step - firstStep, from 0 to 7. Any other difference loads nothing.
        if (step - firstStep == 0) {
            sprites[2] = new SpriteSheet(readEntry(openStream(textTable[18]), 0));
            sprites[2].buildRange(0, 0, -1, -1, true);
        } else if (step - firstStep == 1) {
            sprites[3] = new SpriteSheet(readEntry(openStream(textTable[19]), 0));
            sprites[3].buildRange(0, 0, -1, -1, true);
            sprites[3].copyImages(2, 6, 6, 7);
        } else if (step - firstStep == 2) {
            sprites[22] = new SpriteSheet(readEntry(openStream(textTable[36]), 0));
            sprites[22].buildRange(0, 0, -1, -1, true);
            sprites[5] = new SpriteSheet(readEntry(openStream(textTable[21]), 0));
            sprites[5].loadImages(textTable[21], 1);
        } else if (step - firstStep == 3) {
            sprites[7] = new SpriteSheet(readEntry(openStream(textTable[22]), 0));
            sprites[7].loadImages(textTable[22], 1);
            sprites[8] = new SpriteSheet(readEntry(openStream(textTable[23]), 0));
            sprites[8].loadImages(textTable[23], 1);
        } else if (step - firstStep == 4) {
            sprites[9] = new SpriteSheet(readEntry(openStream(textTable[25]), 0));
            sprites[9].loadImages(textTable[25], 1);
            // Frame 30 is used for modes 8 and 16 when seasonContest is set. Otherwise the frame
            // follows playerTeam when playerAtHome and opponentTeam when not.
            int ballFrame = (seasonContest && (gameMode == 8 || gameMode == 16)) ? 30 : (playerAtHome ? playerTeam : opponentTeam);
            sprites[10] = new SpriteSheet(readEntry(openStream(textTable[26]), 0));
            // Frames from 30 up are packed two to one, e.g. 34 becomes 30 + (4 >> 1) = 32.
            if (ballFrame >= 30) {
                ballFrame = 30 + (ballFrame - 30 >> 1);
            }
            sprites[10].buildRange(0, ballFrame, ballFrame, -1, true);
        } else if (step - firstStep == 5) {
            sprites[11] = new SpriteSheet(readEntry(openStream(textTable[27]), 0));
            sprites[11].buildRange(0, playerTeam << 1, 1 + (playerTeam << 1), -1, false);
            sprites[11].buildRange(0, opponentTeam << 1, 1 + (opponentTeam << 1), -1, true);
            sprites[12] = new SpriteSheet(readEntry(openStream(textTable[29]), 0));
            sprites[12].rowCount = 2;
            sprites[12].buildFrames(0, 1 + (playerTeam << 1) + (playerAtHome ? 0 : 1), 0, -1, -1, false);
            sprites[12].buildFrames(1, 1 + (opponentTeam << 1) + (playerAtHome ? 1 : 0), 0, -1, -1, true);
        } else if (step - firstStep == 6) {
            sprites[13] = new SpriteSheet(readEntry(openStream(textTable[30]), 0));
            sprites[13].buildRange(0, 0, -1, -1, true);
        } else if (step - firstStep == 7) {
            if (gameMode == 8 || gameMode == 16) {
                sprites[18] = new SpriteSheet(readEntry(openStream(textTable[34]), 0));
                sprites[18].buildRange(0, 0, -1, -1, true);
            } else {
                sprites[4] = new SpriteSheet(readEntry(openStream(textTable[20]), 0));
                sprites[4].buildRange(0, courtVariant * 4, 3 + courtVariant * 4, -1, false);
                sprites[4].buildRange(0, 12, -1, -1, true);
                sprites[16] = new SpriteSheet(readEntry(openStream(textTable[32]), 0));
                sprites[16].buildRange(0, 0, -1, -1, true);
                sprites[17] = new SpriteSheet(readEntry(openStream(textTable[33]), 0));
                sprites[17].buildRange(0, 0, 4, -1, true);
                // Images 3 and 4 are borrowed from sprites[15], which must already be loaded.
                // Each image has two cellSizes entries, so slot 3 supplies cellSizes 6 and 7.
                sprites[17].images[3] = sprites[15].images[playerTeam];
                sprites[17].cellSizes[6] = sprites[15].cellSizes[playerTeam << 1];
                sprites[17].cellSizes[7] = sprites[15].cellSizes[(playerTeam << 1) + 1];
                sprites[17].images[4] = sprites[15].images[opponentTeam];
                sprites[17].cellSizes[8] = sprites[15].cellSizes[opponentTeam << 1];
                sprites[17].cellSizes[9] = sprites[15].cellSizes[(opponentTeam << 1) + 1];
            }
        }
    }

    private static void loadUniformImage(boolean first, int sheetIndex) {
        int frame;
        if (first) {
            if (!playerAtHome) {
                // Each team owns two images, 2*team and 2*team+1. The first side takes the odd one
                // when not playerAtHome and the second side takes it when playerAtHome, so the two
                // sides always get opposite images. For example, playerTeam 3 away gives 7.
                frame = 1 + (playerTeam << 1);
            } else {
                frame = playerTeam << 1;
            }
        } else if (playerAtHome) {
            frame = 1 + (opponentTeam << 1);
        } else {
            frame = opponentTeam << 1;
        }

        int offset;
        if (first) {
            offset = 0;
        } else {
            offset = 2;
        }
        sprites[sheetIndex].loadImage(sheetIndex == 0 ? textTable[13] : textTable[15], 1, frame, offset, 0);
        // Within one sheet, entry 0 of block offset is copied to entry 0 of the next block, with
        // blocks 97 wide. The second side copies entry 194 into 291.
        sprites[sheetIndex].copyImages(sheetIndex, (offset + 1) * 97 + 0, (offset + 1) * 97 + 0, offset * 97 + 0);
    }

    private static void loadVariantImages(boolean first, int sheetIndex) {
        int offset = first ? 0 : 2;

        // The first side loads images 0 and 1 into entries 0 and 1, and the second side loads
        // images 2 and 3 into entries 2 and 3. Sheet 0 reads textTable[13] and every other sheet
        // reads textTable[15].
        sprites[sheetIndex].loadImage(sheetIndex == 0 ? textTable[13] : textTable[15], 2, offset, offset, 1);
        sprites[sheetIndex].loadImage(sheetIndex == 0 ? textTable[13] : textTable[15], 2, offset + 1, offset + 1, 1);
    }


    private static void placeSlotSprite(boolean first, int sheetIndex, int targetSlot, int sourceSlot, int row)
    {
        int block;
        if (first) {
            block = 0;
        } else {
            block = 2;
        }

        // Build the source frames on demand before copying them.
        if (sprites[1].images[row * sprites[1].cellCount + 6 + sourceSlot * 9] == null) {
            sprites[1].buildRange(row, 6 + sourceSlot * 9, 6 + sourceSlot * 9 + 9 - 1, -1, false);
        }

        // Each slot spans 9 entries starting at entry 6, and a side is written into two blocks 97
        // entries apart. For example, the first side with target slot 1 fills 6+9=15..23 and
        // 112..120.
        sprites[sheetIndex].copyImages(1, block * 97 + 6 + targetSlot * 9, block * 97 + 6 + targetSlot * 9 + 9 - 1, row * sprites[1].cellCount + 6 + sourceSlot * 9);
        sprites[sheetIndex].copyImages(1, (block + 1) * 97 + 6 + targetSlot * 9, (block + 1) * 97 + 6 + targetSlot * 9 + 9 - 1, row * sprites[1].cellCount + 6 + sourceSlot * 9);
    }


    private static void loadContestStep()
    {
        int team;
        // Without seasonContest the team is always 31.
        if (seasonContest)
            team = saveData[40];
        else {
            team = 31;
        }

        byte teamId = (byte) team;
        drawLayout(30, true);
        drawPanelAt(-1, 30, 4);
        // The progress bar spans 13 steps, e.g. step 6 shows 6*100/13 = 46.
        drawPanelAt(loadStage * 100 / 13, 30, 7);
        if (loadStage == 0) {
            // playerAtHome is set before loadTeams, so the later loading steps treat the team as
            // the home side.
            playerAtHome = true;
            loadTeams(teamId, -1, false);
        } else if (loadStage >= 1 && loadStage <= 7) {
            loadPlayerSheets(1, loadStage, false);
        } else if (loadStage == 8) {
            int anim = 197;

            if (gameMode == 16) {
                anim = 196;
            }

            previewPlayer = new Creature(0, anim);
            // Each of the 10 players is placed through sheet 0 with its own slot number as the
            // target slot. In mode 16 animation 196 is used, otherwise 197.
            for (int slot = 9; slot >= 0; --slot) {
                previewPlayer.loadParams(playerCards[0][slot]);
                previewPlayer.paletteRow = previewPlayer.skinRow;
                previewPlayer.spriteIndex = 0;
                previewPlayer.cellBlock = slot;
                previewPlayer.scaleFactor = 100;
                placeSlotSprite(true, previewPlayer.spriteIndex, previewPlayer.cellBlock, previewPlayer.headIndex, previewPlayer.skinRow);
            }

        } else if (loadStage == 9) {
            releaseSheet(1);
        } else if (loadStage >= 13) {
            loadStage = 0;
            enterScreen(14, 0);
            enterScreen(15, 0);
            resetKeys();
            return;
        } else {
            resetKeys();
        }
        resetKeys();
        loadStage++;
    }

    private static void releaseShownPlayer()
    {
        previewPlayer = null;
        releaseSheet(0);
    }


    private static void renderScene(boolean tick)
    {
        // Outside chunks 0 and 4, only the message is drawn and the scene is skipped.
        if (sceneId != 0 && sceneId != 4) {
            setClip(graphics, 0, 0, 240, 320);
            drawSceneTransition();
            return;
        }

        if (bandPalette > 0 && replaying == false) {
            updateShake();
            drawBackgroundBands(tick);
        } else {
            updateShake();
            drawMap(cameraX + shakeX, cameraY + shakeY);
            renderSprites();
        }

        setClip(graphics, 0, 0, 240, 320);

        if (gameMode == 8) {
            drawClock();
        } else if (gameMode == 16) {
            if (! Creature.scoreFinished && (Creature.roundCounter == 0 || Creature.roundCounter == 1 || Creature.roundCounter == 4)) {
                contestProps[0].landed = false;
                contestProps[0].paint(graphics, tick);
            }
        }

        int rowOffset = recordFrame * 5;
        int posOffset = replayFrame * 5;

        // Record the hoops' animation state, or replay it from the recorded data.
        if (replaying == false) {
            // Each recorded row takes 5 shorts and the second hoop's rows start 650 entries
            // later, so recordFrame 2 writes entries 10 and 660. frame goes in the low byte and
            // frameSub in the high byte.
            hoopReplay[rowOffset] = (short) (hoops[0].frame | hoops[0].frameSub << 8);
            hoopReplay[650 + rowOffset] = (short) (hoops[1].frame | hoops[1].frameSub << 8);
        } else {
            // During replay tick is forced false, so blinkTimer and meterBlink below do not count
            // down while recorded frames are shown.
            tick = false;
            hoops[0].frame = (hoopReplay[posOffset] & 0xff);
            hoops[1].frame = (hoopReplay[650 + posOffset] & 0xff);
            hoops[0].frameSub = ((hoopReplay[posOffset] >> 8) & 0xff);
            hoops[1].frameSub = ((hoopReplay[650 + posOffset] >> 8) & 0xff);
        }

        sortActorsByPriority();
        ball.renderShadow(graphics);


        // Order values below 10 index actors, 10 and 11 index the two hoops, and anything
        // higher draws the ball.
        for (int order = 0; order < actorOrder.length; order++) {
            if (actorOrder[order] < 10) {
                actors[actorOrder[order]].paint(graphics, tick);
            } else if (actorOrder[order] < 12) {
                hoops[actorOrder[order] - 10].paint(graphics, tick);
            } else {
                ball.render(graphics, tick);
            }
        }



        if (screenId != 41 && replaying == false) {
            if (actors[activePieceIndex].role == 2 || actors[activePieceIndex].role == 131072) {
                int screenX = Actor.toScreenX(actors[activePieceIndex].x);
                int screenY = Actor.toScreenY(actors[activePieceIndex].y);
                if (actors[activePieceIndex].isOnScreen() == false) {
                    // An off-screen piece gets an edge marker 20 px above it, at x 240 on the
                    // right or x 0 on the left. The screen is 240 by 320.
                    if (screenX > 240) {
                        drawAnimFrame(22, 3, elapsedTicks, 240, screenY - 20, 0, 1);
                    } else if (screenX < 0) {
                        drawAnimFrame(22, 3, elapsedTicks, 0, screenY - 20, 0, 0);
                    }
                } else {
                    if ((Creature.lockedTarget >= 0 && Creature.lockedTarget <= 4) || blinkTimer > 0) {
                        // Drawn only on even blinkTimer values, so it flickers while the timer
                        // runs down.
                        if (blinkTimer % 2 == 0) {
                            drawAnimFrame(2, 3, Creature.frameCycle, screenX, screenY - 100, 0, 0);
                        }

                        if (tick && blinkTimer > 0) {
                            --blinkTimer;
                        }
                    } else if (Creature.guardUp) {
                        drawAnimFrame(22, 6, elapsedTicks, screenX, screenY - 100, 0, 0);
                        Creature.guardUp = false;
                    } else if (Creature.freeThrowHint) {
                        if (Creature.freeThrowStep == -1) {
                            drawAnimFrame(22, 22, elapsedTicks, screenX, screenY - 100, 0, 0);
                        } else {
                            drawAnimFrame(22, 11, elapsedTicks, screenX + (playerAtHome ? 32 : -32), screenY - 40, 0, 0);
                        }

                        Creature.freeThrowHint = false;
                    }

                    if (meterMode == 3 && actors[activePieceIndex].gaugeActive) {
                        if (meterBlink % 2 == 0) {
                            drawAnimFrame(22, meterAnim, meterLevel, screenX, screenY - 100, 0, 0);
                        }

                        if (isHeld(256) == false && meterResult == 0) {
                            // meterAnim must be at least 15 because it indexes meterGoodMin and
                            // meterGoodMax from 15. A meterLevel strictly between the two limits
                            // gives state 1, and anything else gives state 2. meterBlink 4 then
                            // blinks the result on even counts.
                            meterResult = meterLevel > meterGoodMin[meterAnim - 15] && meterLevel < meterGoodMax[meterAnim - 15] ? 1 : 2;
                            meterBlink = 4;
                        }

                        if (tick && meterBlink > 0) {
                            --meterBlink;
                        }
                    }
                }
            }

            if (activePlayer != -1 && actors[activePlayer].isOnScreen() == false) {
                int screenX = Actor.toScreenX(actors[activePlayer].x);
                int screenY = Actor.toScreenY(actors[activePlayer].y);
                if (screenX > 240) {
                    drawAnimFrame(22, 4, elapsedTicks, 240, screenY - 20, 0, 1);
                } else if (screenX < 0) {
                    drawAnimFrame(22, 4, elapsedTicks, 0, screenY - 20, 0, 0);
                }
            }

        }

        if (shakeTimer >= 0) {
            // The fill is a strip as wide as the shake offset, on the edge chosen by its sign.
            // shakeX 4 fills x 236 to 239, and shakeX -4 fills x 0 to 3. The shakeY strip is
            // placed the same way.
            drawBox(0, -1, shakeX < 0 ? 0 : 240 - shakeX, 0, shakeX<0?-shakeX:shakeX, 320);

            drawBox(0, -1, 0, shakeY<0 ? 0 : 320 - shakeY, 240, shakeY<0?-shakeY:shakeY);
        }

        if (gameMode < 8 && replaying == false) {
            drawPlayerHud();
        } else if (gameMode == 16) {
            drawVersusHud();
        } else if (gameMode == 8 && actors[0].subState == 100) {
            drawAnimFrame(9, (saveData[6] << 4) + 15 , actors[0].actionTimer, 120, 160, 0, 0);
        }
        if (tick && replaying == false) {
            drawTimer();
            drawGauge();
            if (sceneId != 0 && sceneId == 4) {
                drawSceneTransition();
            }
            drawHints();
        }

        if (tick && canPause)
            drawAnimFrame(22, 23, elapsedTicks, 9, 312 , 0, 0);
    }

    private static void drawPlayerHud()
    {
        int leftSlot = playerTeam;
        int rightSlot = opponentTeam;
        int leftBlink = playerScoreBlink;
        int rightBlink = opponentScoreBlink;
        int leftScore;
        int rightScore;
        // When actors[0] does not face left, the two sides swap slots, blink timers and scores. A
        // timer above 12 shows previousPlayerScore or previousOpponentScore in place of the stat.
        if (actors[0].attacksRight == false) {
            leftSlot = opponentTeam;
            rightSlot = playerTeam;
            leftBlink = opponentScoreBlink;
            rightBlink = playerScoreBlink;
            leftScore = leftBlink > 12 ? previousOpponentScore : teamStats[19];
            rightScore = rightBlink > 12 ? previousPlayerScore : teamStats[0];
        } else {
            leftScore = leftBlink > 12 ? previousPlayerScore : teamStats[0];
            rightScore = rightBlink > 12 ? previousOpponentScore : teamStats[19];
        }

        int scroll = cameraX + 120 - 360;
        // The scroll is scaled by 55/188. cameraX 240 gives 0, and cameraX 428 gives 188, which
        // scales to 55.
        int offset = scroll * 55 / 188;

        setClip(graphics, 0, 0, 240, 320);
        sprites[4].paintParts(graphics, courtVariant, 120 - offset, 0, 0, 0, 0, 0, -1);
        sprites[11].paintParts(graphics, leftSlot << 1, leftBadgeX[courtVariant]-offset,badgeY[courtVariant], 0, 0, 0, 0, -1);
        sprites[11].paintParts(graphics, (rightSlot << 1) + 1, rightBadgeX[courtVariant]-offset,badgeY[courtVariant], 1, 0, 0, 0, -1);

        // A score blinks while its timer is running.
        if(leftBlink < 0 || leftBlink % 6 <= 3) {
            wrapText(new StringBuffer().append("").append(leftScore).toString(), leftScoreX[courtVariant]-offset, scoreY[courtVariant], 8208);
        }
        if(rightBlink < 0 || rightBlink % 6 <= 3) {
            wrapText(new StringBuffer().append("").append(rightScore).toString(), rightScoreX[courtVariant]-offset, scoreY[courtVariant], 8208);
        }
        // Both timers go down on every call and keep falling below zero.
        opponentScoreBlink--;
        playerScoreBlink--;

        int minutes = getTimeUnit(0);
        // Minutes are zero-padded to two digits. clockText collects "MM:SS", e.g. 3 and 7 give
        // "03:07".
        String minuteText = new StringBuffer().append(minutes >= 10 ? "" : "0").append(minutes).toString();
        wrapText(minuteText, clockX[courtVariant] - offset, clockY[courtVariant], 12320);
        clockText = new StringBuffer().append(minuteText).append(":").toString();
        wrapText(":", clockX[courtVariant] - offset, clockY[courtVariant], 12288);

        int seconds = getTimeUnit(1);
        String secondText = new StringBuffer().append(seconds < 10 ? "0" : "").append(seconds).toString();
        wrapText(secondText, clockX[courtVariant] + 2 - offset, clockY[courtVariant], 12288);
        clockText = new StringBuffer().append(clockText).append(secondText).toString();

        // "--" is shown in place of the timer when ruleFlags[2] is nonzero.
        wrapText(ruleFlags[2] == 0 ? new StringBuffer().append("").append(shotClock).toString() : "--", shotClockX[courtVariant] - offset, shotClockY[courtVariant], 16416);
        drawBars(offset);
        drawOverlayWindow(offset);
    }

    private static void drawVersusHud()
    {
        boolean showFirst = false;
        boolean showSecond = false;
        boolean resultsMode = false;
        int actorIndex = 5;
        int headerBase = 0;
        // In subState 113 the panel is skipped and the banner follows actor 5. Any other subState
        // switches to results mode on actor 0 with header frames shifted by 2.
        if (actors[0].subState != 113) {
            sprites[18].paintParts(graphics, 7, 10, 130, 0, 0, 0, 0, -1);
            setClip(graphics, 0, 130 - Creature.revealHeight, 240, Creature.revealHeight);
            sprites[18].paintParts(graphics, 8, 10, 130, 0, 0, 0, 0, -1);
            setClip(graphics, 0, 0, 240, 320);
            sprites[18].paintParts(graphics, 9, 10, 130, 0, 0, 0, 0, -1);
            if (actors[0].subState == 115) {

                drawLayout(40, false);
                drawGroupSprite(-1, 40, 3, difficulty == 0);
                drawTextAt(null, 40, 6, false);
                drawGroupSprite(-1, 40, 4, difficulty == 1);
                drawTextAt(null, 40, 7, false);
                drawGroupSprite(-1, 40, 5, difficulty == 2);
                drawTextAt(null, 40, 8, false);
                drawTextAt(null, 40, 2, false);
                drawTextAt(null, 40, 9, false);
            } else if (actors[0].subState == 116) {

                drawPanelAt(-1, 28, 3);
                drawTextAt(textTable[313], 28 ,4, false);
            }

            resultsMode = true;
            actorIndex = 0;
            headerBase = 2;
        }

        // A nonzero tutorialStep stops drawing after the panel.
        if (tutorialStep != 0) {
            return;
        }

        if (actors[actorIndex].action == 33 && (actors[actorIndex].subState == 114 || actors[actorIndex].subState == 109 || actors[actorIndex].subState == 110)) {
            int headerMode = resultsMode ? 1 : 0;
            if (actors[actorIndex].actionTimer < 31) {
                // While actionTimer is below 31, the header alternates between two frames every 2
                // ticks.
                drawAnimAt((actors[actorIndex].actionTimer % 4 < 2 ? 2 : 1) + headerBase, 0, 39, headerMode);
                showFirst = resultsMode;
                showSecond = !resultsMode;
            } else if (!resultsMode) {
                drawBox(0, -1, 0, 0, 240, 40);
                drawBox(0, -1, 0, 280, 240, 40);
            }
        } else if (!resultsMode && (actors[5].action != 33 || actors[5].subState != 111)) {
            drawBox(0, -1, 0, 0, 240, 40);
            drawBox(0, -1, 0, 280, 240, 40);
        }

        if (showFirst) {
            drawTextAt(new StringBuffer().append("").append(Creature.dunkScores[0]).toString(), 39, 4, false);
            drawTextAt(playerNames[contestPlayerId], 39, 2, false);
        }

        if (showSecond) {
            drawTextAt(new StringBuffer().append("").append(Creature.dunkScores[1]).toString(), 39, 5, false);
            drawTextAt(playerNames[contestOpponentId], 39, 3, false);
        }

        if (resultsMode && (dunkPanelTimer == -1) &&
                (bannerAnim == -1 || bannerAnim == 7 || bannerAnim == 8) &&
                actors[0].action == 33 && actors[0].subState != 110 && actors[0].subState != 116 &&
                (actors[0].subState != 112 || actors[0].actionTimer != 45) ) {
            drawAnimAt(-1, -1, 39, 6);

            drawTextAt(playerNames[contestPlayerId], 39, 7, false);
            drawTextAt(playerNames[contestOpponentId], 39, 8, false);

            // dunkScores holds the totals at 0 and 1, the left rounds at 2 to 6 and the right
            // rounds at 7 to 11. A zero round is not drawn.
            for (int round = 0; round < 5; ++round) {
                if (!Creature.scoreFinished) {
                    drawTextAt(new StringBuffer().append("").append(round + 1).toString(), 39, 9 + round, false);
                }

                if (Creature.dunkScores[2 + round] != 0) {
                    // Only a strictly higher score is highlighted, so a tie highlights neither
                    // side.
                    drawTextAt(new StringBuffer().append("").append(Creature.dunkScores[2 + round]).toString(), 39, 14 + round, Creature.dunkScores[2 + round] > Creature.dunkScores[7 + round]);
                }

                if (Creature.dunkScores[7 + round] != 0) {
                    drawTextAt(new StringBuffer().append("").append(Creature.dunkScores[7 + round]).toString(), 39, 19 + round, Creature.dunkScores[7 + round] > Creature.dunkScores[2 + round]);
                    if (Creature.scoreFinished)
                        drawTextAt("e", 39, 9 + round, false);
                }
            }

            drawTextAt(new StringBuffer().append("").append(Creature.dunkScores[0]).toString(), 39, 24, Creature.dunkScores[0] > Creature.dunkScores[1]);
            drawTextAt(new StringBuffer().append("").append(Creature.dunkScores[1]).toString(), 39, 25, Creature.dunkScores[1] > Creature.dunkScores[0]);

        }
    }

    private static void drawClock()
    {
        drawLayout(46, false);
        drawTextAt(new StringBuffer().append("").append(playerNames[contestPlayerId]).toString(), 46, 2, false);
        drawTextAt(new StringBuffer().append("").append(teamStats[0]).append("/").append(Creature.threePointTargets[ contestLevel]).toString(), 46, 3, false);
        int seconds = (int) timeLeftMillis / 1000;


        // Digits are frames 122 to 131 of sheet 5. At 47 seconds the tens digit uses frame 126 at
        // x 20 and the units digit uses frame 129 at x 37.
        sprites[5].paintParts(graphics, 122 + seconds / 10, 20, 32, 0, 0, 0, 0, -1);
        sprites[5].paintParts(graphics, 122 + seconds % 10, 37, 32, 0, 0, 0, 0, -1);
    }

    private static void queueNotice(int kind, int slotA, int slotB)
    {
        // Append to the first empty entry of commandBuffer.
        int entry;
        // An entry is 3 bytes and a zero first byte marks it free. A kind of 0 would leave its
        // entry looking free, so the next append overwrites it. If no free entry is found, the
        // scan runs past the array and throws ArrayIndexOutOfBoundsException.
        for (entry = 0; commandBuffer[entry * 3] !=0; ++entry) {
        }

        commandBuffer[entry * 3] = (byte) kind;
        commandBuffer[entry * 3 + 1] = (byte) slotA;
        commandBuffer[entry * 3 + 2] = (byte) slotB;

    }
	static String bannerText;
	static boolean dialogOpen2;
	static boolean bigMode;
	// -1: no call animation playing; drawTimer plays callAnim 0 and up.
	public static int callAnim = -1;
	// applies every pending swap command, exchanging the two slots' entries
	private static void swapSlots() {
		// Each record in commandBuffer is three bytes: a kind, then two slot numbers. Kind 2 marks
		// a pending swap.
		lockedSlots = new byte[10];
		for (int i = 0; i < 15; i++) {
			if (commandBuffer[i * 3 + 0] != 2)
				continue;
			byte slotA = commandBuffer[i * 3 + 1];
			byte slotB = commandBuffer[i * 3 + 2];
			// Read the old id before it is overwritten with 100 below. The actor's stamina is
			// copied back first so it is not lost.
			int oldId = roster[lineup[slotA]].id;
			roster[lineup[slotA]].stamina = actors[oldId].stamina;
			roster[lineup[slotA]].id = 100;
			roster[lineup[slotB]].id = oldId;
			// The actor is reloaded from slotB's entry before lineup is swapped, so it gets the
			// table entry it is moving onto.
			actors[oldId].loadFromRoster(lineup[slotB]);
			byte tmp = lineup[slotA];
			lineup[slotA] = lineup[slotB];
			lineup[slotB] = tmp;
			// Kind 4 keeps the swap from being applied again. It also lets drawTimer find the
			// record and show the swap banner.
			commandBuffer[i * 3 + 0] = 4;
		}
	}
	/**
	 * Despite the name, this returns the index of the first record whose kind equals target, or -1
	 * when none does.
	 */
	private static int findNotice(int target) {
		for (int i = 0; i < 15; i++)
			if (commandBuffer[i * 3 + 0] == target)
				return i;
		return -1;
	}
	private static void drawTimer() {
		if (tacticIconTimer >= 0) {
			// The timer is live only in 0..24 and 800..824. Any other value stops it at -1.
			if (tacticIconTimer > 24 && tacticIconTimer < 800 || tacticIconTimer > 824)
				tacticIconTimer = -1;
			else {
				// blinks: shown for five frames out of every eight
				if (tacticIconTimer % 8 < 5) {
					int groupBase;
					int groupId;
					if (tacticIconTimer < 800) {
						groupBase = 24;
						// For example, playerDefense 6 gives groupId 1, so frame group 25 is drawn.
						groupId = playerDefense / 3 - 1;
					} else {
						groupBase = 27;
						groupId = playerFormation % 3;
					}
					drawAnimFrame(14, groupBase + groupId, frameCount, 200, 280, 0, 0);
				}
				tacticIconTimer++;
			}
		}
		if (callAnim >= 0) {
			// While callAnim plays, only a pending bannerAnim of 7 or 8 survives.
			if (!(bannerAnim == 7 || bannerAnim == 8))
				bannerAnim = -1;
			drawAnimFrame(9, saveData[6] * 10 + callAnim + 16, announceFrame, 120, 160, 0, 0);
			announceFrame++;
			if (announceFrame >= sprites[9].getTotalDuration(saveData[6] * 10 + callAnim + 16)) {
				if (callAnim + 16 == 25) {
					if (gameMode <= 4)
						setScene(1);
					else if (gameMode == 8) {
						actors[0].setAction(32);
						actors[0].subState = 104;
						resetPrompt();
					}
				} else if ((callAnim + 16 >= 20 && callAnim + 16 <= 22 || callAnim + 16 == 16)
						&& (teamStats[14 + period + (actors[offenderIndex].isPlayerSide ? 0 : 19)] >= (period < 4 ? 5 : 4) || callAnim + 16 == 20)) {
					setScene(3);
					if (callAnim + 16 == 16)
						freeThrowShooter = actors[offenderIndex].isPlayerSide ? 5 : 0;
				} else
					handleCommand(offenderIndex, 3);
				announceFrame = 0;
				callAnim = -1;
			}
		} else if (bannerAnim >= 0) {
			// In mode 32, or in mode 16 while tutorialStep is set, only bannerAnim 14 is played.
			if (!(bannerAnim == 14 || gameMode != 32 && (gameMode != 16 || tutorialStep == 0)))
				bannerAnim = -1;
			else {
				drawAnimFrame(9, saveData[6] * 16 + bannerAnim, announceFrame, 120, 160, 0, 0);
				announceFrame++;
				if (announceFrame >= sprites[9].getTotalDuration(saveData[6] * 16 + bannerAnim)) {
					if (bannerAnim != 7 && bannerAnim != 8)
						;
					else if (gameMode == 4) {
						screenId = 9;
						// This branch runs only when saveData[46] is exactly half the level size
						// for saveData[41].
						if (saveData[46] == seasonLengths[saveData[41]] / 2) {
							// A bestPlayer of -1 means no roll has been made yet. The cells are
							// linked before rolling.
							if (bestPlayer == -1) {
								normalizeStat(1, 2, true);
								normalizeStat(12, 13, true);
								normalizeStat(20, 21, true);
								normalizeStat(31, 32, true);
								bestPlayer = pickBestPlayer();
							}
							// The last decimal digit picks the entry. For example, a roll of 47
							// reads offset 12 + 7*2 = 26.
							int digit = bestPlayer % 10;
							writeShort(saveData, 1656, teamStats[0]);
							writeShort(saveData, 1658, teamStats[19]);
							// A tie selects row 1.
							writeShort(saveData, 1660, readShort(matchTeams[teamStats[0] > teamStats[19] ? 0 : 1], 12 + digit * 2));
							saveData[46]++;
							saveRecord(true);
						} else {
							processTurn(true);
							loadTeams(playerTeam, opponentTeam, false);
						}
					} else if (gameMode != 16 && gameMode != 8) {
						screenId = 9;
						if (bestPlayer == -1) {
							normalizeStat(1, 2, true);
							normalizeStat(12, 13, true);
							normalizeStat(20, 21, true);
							normalizeStat(31, 32, true);
							bestPlayer = pickBestPlayer();
						}
						// A failed roll is stored as 0, so it is not retried.
						if (bestPlayer == -1)
							bestPlayer = 0;
					} else if (!seasonContest && bannerAnim == 8)
						enterScreen(1, 0);
					else {
						// A won level unlocks the next one: saveData[15] (mode 8) or [14] (mode 16) counts
						// the levels won, [17] or [16] marks the new level. The list reopens on the level played.
						int won = gameMode == 16 ? 14 : 15;
						if (!seasonContest && saveData[won] == contestLevel) {
							saveData[won]++;
							saveData[won + 2] = saveData[won];
							saveRecord(true);
						}
						playedLevel = contestLevel;
						enterScreen(14, 0);
					}
					bannerAnim = -1;
					announceFrame = 0;
				}
			}
		}
		SpriteSheet sheet = sprites[5];
		if (screenId == 5 && gameMode <= 4) {
			int minutes = getTimeUnit(0);
			int seconds = getTimeUnit(1);
			int drop = shotClock;
			// The countdown is drawn as digit frames 122 + d. For example, 12 draws frames 123 and
			// 124. On the first frame of a new value, frame 132 is drawn instead.
			if (minutes == 0 && seconds <= 15) {
				drawBox(0, -1, 14, 266, 41, 39);
				if (seconds != shownCountdown) {
					sheet.paintParts(graphics, 132, 33, 285, 0, 0, 0, 0, -1);
					shownCountdown = seconds;
				} else {
					sheet.paintParts(graphics, 122 + seconds / 10, 25, 285, 0, 0, 0, 0, -1);
					sheet.paintParts(graphics, 122 + seconds % 10, 42, 285, 0, 0, 0, 0, -1);
				}
			} else if (drop <= 8 && ruleFlags[2] == 0) {
				drawBox(0, -1, 14, 266, 41, 39);
				if (drop != shownCountdown) {
					sheet.paintParts(graphics, 132, 33, 285, 0, 0, 0, 0, -1);
					shownCountdown = drop;
				} else
					sheet.paintParts(graphics, 122 + drop % 10, 33, 285, 0, 0, 0, 0, -1);
			}
		}
		dialogReady = true;
		// The else below binds to the inner if. The stamina bar is drawn only when gameMode
		// < 8 and tickerFrame < 0.
		if (gameMode < 8)
			if (tickerFrame >= 0) {
				int offset = 0;
				int slot;
				// A finished swap (kind 4) is shown before a kind 1 record.
				if ((slot = findNotice(4)) == -1)
					slot = findNotice(1);
				byte kind = 0;
				int endFrame = sprites[14].getTotalDuration(18);
				int endFrame2 = sprites[14].getTotalDuration(19);
				// With no record left, the closing animation plays once and then tickerFrame ends
				// at -1.
				if (slot == -1) {
					drawAnimFrame(14, 19, tickerFrame, 120, 290, 0, 0);
					tickerFrame++;
					if (tickerFrame >= endFrame2)
						tickerFrame = -1;
				} else {
					dialogReady = (kind = commandBuffer[slot * 3 + 0]) != 4;
					// Frames 4..8 slide the text in through tickerSlideX, for example frame 5 gives
					// 120. Later frames hold at tickerSlideX[4].
					if (tickerFrame >= 4 && tickerFrame <= 8)
						offset = tickerSlideX[tickerFrame - 4];
					else if (tickerFrame > 8)
						offset = tickerSlideX[4];
					drawAnimFrame(14, 18, tickerFrame, 120, 290, 0, 0);
					// Clearing the record and restarting tickerFrame at 0 lets the next one play.
					if (tickerFrame >= endFrame) {
						offset = 0;
						tickerFrame = 0;
						commandBuffer[slot * 3 + 0] = 0;
					} else
						tickerFrame++;
				}
				// An offset of 0 draws no text. That covers frames 0..3 and the final frame.
				if (offset != 0)
					if (kind == 1) {
						int firstTeam = playerAtHome ? playerTeam : opponentTeam;
						int secondTeam = playerAtHome ? opponentTeam : playerTeam;
						int firstScore = playerAtHome ? 0 : 19;
						int secondScore = playerAtHome ? 19 : 0;
						// Each x position uses textWidth as left by the wrapText call just before
						// it, so keep this order.
						wrapText(teamNames[firstTeam * 3 + 1], offset, 298, 4098);
						int w1 = textWidth;
						drawAnimFrame(14, 20, frameCount, offset + w1 + 20, 298, 0, 0);
						wrapText("" + teamStats[firstScore], offset + w1 + 20, 298, 4114);
						wrapText(teamNames[secondTeam * 3 + 1], offset + w1 + 40, 298, 4098);
						int w2 = textWidth;
						drawAnimFrame(14, 20, frameCount, offset + w1 + 40 + w2 + 20, 298, 0, 0);
						wrapText("" + teamStats[secondScore], offset + w1 + 40 + w2 + 20, 298, 4114);
						wrapText(textTable[365 + period], offset + w1 + 40 + w2 + 50, 298, 4098);
						int w3 = textWidth;
						drawAnimFrame(14, 21, frameCount, offset + w1 + 40 + w2 + 50 + w3 + 40, 298, 0, 0);
						wrapText(clockText, offset + w1 + 40 + w2 + 50 + w3 + 40, 298, 4114);
					} else if (kind == 4) {
						byte playerA = lineup[commandBuffer[slot * 3 + 1]];
						byte playerB = lineup[commandBuffer[slot * 3 + 2]];
						drawAnimFrame(14, 22, frameCount, offset, 298, 0, 0);
						drawAnimFrame(14, 23, frameCount, offset + 210, 298, 0, 0);
						wrapText(playerNames[readShort(matchTeams[0], 12 + playerA * 2)], offset + 20, 298, 4098);
						wrapText(playerNames[readShort(matchTeams[0], 12 + playerB * 2)], offset + 180, 298, 4130);
					}
			} else if (actors[activePieceIndex].role == 2 || actors[activePieceIndex].role == 131072) {
				sprites[21].paintGroupAt(graphics, 1, 0, 154, 309, 0, 0, 0, 0, -1);
				// The clip start moves right as stamina falls. For example, with maxStamina 100
				// and stamina 25 it is 154 + 75*84/100 = 217. maxStamina must not be zero.
				setClip(graphics, 154 + (Creature.maxStamina - actors[activePieceIndex].stamina) * 84 / Creature.maxStamina, 309, 84, 11);
				sprites[21].paintGroupAt(graphics, 2, 0, 154, 309, 0, 0, 0, 0, -1);
				setClip(graphics, 0, 0, 240, 320);
				int nameIndex = readShort(matchTeams[0], 12 + actors[activePieceIndex].rosterIndex * 2);
				wrapText(playerNames[nameIndex], 196, 306, 4112);
			}
		if (dunkPanelTimer < 0 || bannerAnim != -1 || tutorialStep != 0)
			;
		else {
			// Values from 1000 count up to 1004 and then turn the display off.
			if (dunkPanelTimer >= 1000) {
				if (dunkPanelTimer - 1000 >= 4)
					dunkPanelTimer = -1;
				else
					dunkPanelTimer++;
			} else {
				// The counter reveals the panel in stages: header at 4, then totals at 15, 20 and
				// 25, then the score at 30.
				if (dunkPanelTimer >= 4) {
					drawAnimAt(7, 0, 43, 0);
					drawLayout(43, false);
					drawTextAt(actors[0].subState != 113 ? playerNames[contestPlayerId] : playerNames[contestOpponentId], 43, 7, false);
					if (dunkPanelTimer >= 30) {
						// Two digits are drawn at 200 and 217. A single digit is centred at 208.
						if (Creature.roundScore >= 10) {
							sprites[5].paintParts(graphics, 122 + Creature.roundScore / 10, 200, 291, 0, 0, 0, 0, 0);
							sprites[5].paintParts(graphics, 122 + Creature.roundScore % 10, 217, 291, 0, 0, 0, 0, 0);
						} else
							sprites[5].paintParts(graphics, 122 + Creature.roundScore % 10, 208, 291, 0, 0, 0, 0, 0);
					}
					if (dunkPanelTimer >= 15)
						drawTextAt("" + (Creature.dunkScores[12] + Creature.dunkScores[15]), 43, 1, false);
					if (dunkPanelTimer >= 20)
						drawTextAt("" + Creature.dunkScores[13], 43, 4, false);
					if (dunkPanelTimer >= 25)
						drawTextAt("" + Creature.dunkScores[14], 43, 6, false);
				}
				dunkPanelTimer++;
			}
		}
		drawHint();
	}
	private static void drawHint() {
		if (unlockNotice >= 0) {
			drawLayout(47, true);
			if (!boxGrowing) {
				String text = textTable[321];
				int idx = 322;
				// Ranges: below 10 uses the default text. 10..20 uses
				// threePointCards[unlockNotice - 6], and 30..40 uses
				// dunkContestCards[unlockNotice - 26]. 41..60 uses a hint. Nothing is drawn while
				// boxGrowing is set.
				if (unlockNotice < 10)
					idx = 323;
				else if (unlockNotice <= 20) {
					text = playerNames[Creature.threePointCards[unlockNotice - 11 + 5]];
					idx = 323;
				} else if (unlockNotice < 30)
					idx = 324;
				else if (unlockNotice <= 40) {
					text = playerNames[Creature.dunkContestCards[unlockNotice - 31 + 5]];
					idx = 324;
				} else if (unlockNotice <= 60)
					text = teamNames[(unlockNotice - 51 + 30) * 3 + 2];
				drawTextAt(textTable[316], 47, 4, false);
				drawTextAt(text, 47, 3, false);
				drawTextAt(textTable[idx], 47, 2, false);
			}
		}
	}
	public static void showBanner(int banner) {
		// -1 always clears the banner.
		if (banner == -1) {
			bannerAnim = banner;
			return;
		}
		// A running 7 or 8 cannot be replaced. While callAnim is 9, only 7 or 8 is accepted.
		if (bannerAnim == 7 || bannerAnim == 8)
			;
		else if (callAnim == 9 && banner != 7 && banner != 8)
			;
		else {
			bannerAnim = banner;
			announceFrame = 0;
		}
	}
	private static void drawBars(int offset) {
		int side = 0;
		int other = 1;
		if (!actors[0].attacksRight) {
			side = 1;
			other = 0;
		}
		// Bar height is a percentage of momentumBarLength. For example, 50 and 80 give 40 pixels,
		// growing upward from momentumBarBottom.
		int sideLen = momentum[side] * momentumBarLength[courtVariant] / 100;
		int group;
		int frame;
		if (momentumFull[side]) {
			// A full side drains by 1 every third frame.
			if (frameCount % 3 == 0)
				adjustBar(side == 0, -1);
			setClip(graphics, 0, momentumBarBottom[courtVariant] - sideLen, 240, sideLen);
			group = 4;
			frame = 3;
		} else {
			setClip(graphics, 0, momentumBarBottom[courtVariant] - sideLen, 240, sideLen);
			group = 4;
			frame = 1;
		}
		// There are four frames per courtVariant. Frames 0/1 are idle and 2/3 are full, and each
		// side uses its own parity.
		drawAnimFrame(group, frame + courtVariant * 4, elapsedTicks, 120 - offset, 0, 0, 0);
		int otherLen = momentum[other] * momentumBarLength[courtVariant] / 100;
		int group2;
		int frame2;
		if (momentumFull[other]) {
			if (frameCount % 3 == 0)
				adjustBar(other == 0, -1);
			setClip(graphics, 0, momentumBarBottom[courtVariant] - otherLen, 240, otherLen);
			group2 = 4;
			frame2 = 2;
		} else {
			setClip(graphics, 0, momentumBarBottom[courtVariant] - otherLen, 240, otherLen);
			group2 = 4;
			frame2 = 0;
		}
		drawAnimFrame(group2, frame2 + courtVariant * 4, elapsedTicks, 120 - offset, 0, 0, 0);
		setClip(graphics, 0, 0, 240, 320);
	}
	static void adjustBar(boolean isLeft, int delta) {
		// Negative deltas are ignored unless clockRunning is set.
		if (!momentumActive || screenId != 5)
			;
		else if (!clockRunning && delta < 0)
			;
		else {
			int side = isLeft ? 0 : 1;
			int from = isLeft ? 0 : 5;
			int to = isLeft ? 4 : 9;
			if (!momentumFull[side]) {
				// While a side is not full, it only accumulates. Reaching 100 clamps it, marks it
				// full, and refreshes moods for actors 0..4 or 5..9.
				momentum[side] += delta;
				if (momentum[side] >= 100) {
					momentum[side] = 100;
					momentumFull[side] = true;
					for (int k = from; k <= to; k++)
						actors[k].refreshMood();
				} else if (momentum[side] < 0) {
					momentum[side] = 0;
					return;
				}
			} else if (delta < 0) {
				momentum[side] += delta;
				if (momentum[side] < 0) {
					momentum[side] = 0;
					momentumFull[side] = false;
					for (int k = from; k <= to; k++)
						actors[k].refreshMood();
				}
			}
		}
	}
	static void setGaugeMode(int mode) {
		meterMode = mode;
		meterResult = 0;
		meterLevel = 0;
		blinkTimer = 0;
		meterBlink = 0;
		if (meterMode == 0) {
			Creature.cutsceneFlag = false;
			return;
		}
		// meterAnim stays at 15 or above because drawGauge indexes meterGoodMax[meterAnim - 15].
		// So meterVariant must keep that index in range.
		if (meterMode == 3)
			meterAnim = gameMode == 64 ? 21 : (Creature.freeThrowStep != 1 || !lastFreeThrowMade ? 17 : 15);
		else
			meterAnim = 15 + meterVariant;
	}
	private static void drawGauge() {
		if (meterMode == 1 || meterMode == 2) {
			// On release, meterLevel is decremented before testing. Only 7 up to the limit
			// succeeds; anything else sets bandPalette 3 and meterResult 2 (failed).
			if (!isHeld(256) && meterResult == 0) {
				if (meterLevel > 0)
					meterLevel--;
				if (meterLevel > 6 && meterLevel < meterGoodMax[meterAnim - 15])
					meterResult = 1;
				else {
					bandPalette = 3;
					meterResult = 2;
				}
				meterBlink = 4;
			}
			if (meterBlink % 2 == 0)
				drawAnimFrame(22, meterAnim, meterLevel, 140, 80, 0, 0);
			if (isHeld(256)) {
				if (meterResult == 0)
					meterLevel++;
				// Holding past 15 clamps the count and fails.
				if (meterLevel >= 16) {
					bandPalette = 3;
					meterLevel = 15;
					meterResult = 2;
					meterBlink = 4;
				}
			}
			if (meterBlink > 0)
				meterBlink--;
		}
	}
	private static void handleTutorialMenu() {
		drawLayout(45, true);
		if (isKeyPressed(1048576)) {
			enterScreen(24, 0);
			return;
		}
		if (isKeyPressed(2105360)) {
			savedMode = -1;
			// For menuIndex beyond 1, only gameMode is set, to 16.
			gameMode = menuIndex == 0 ? 32 : 16;
			if (menuIndex == 0) {
				gameMode = 32;
				playerTeam = 0;
				opponentTeam = 1;
			} else if (menuIndex == 1) {
				gameMode = 16;
				tutorialStep = 12;
				contestPlayerId = Creature.dunkContestCards[0];
				playerTeam = 31;
				opponentTeam = 30;
			}
			enterScreen(30, 0);
			return;
		}
		updateMenuCursor();
	}
	private static void handleTutorialOffer() {
		drawLayout(21, true);
		if (isKeyPressed(3153936)) {
			// Each mode records completion in its own saveData byte, from 7 to 10.
			if (gameMode == 16)
				saveData[10] = 1;
			else if (gameMode == 2)
				saveData[7] = 1;
			else if (gameMode == 1)
				saveData[8] = 1;
			else
				saveData[9] = 1;
			saveRecord(true);
			if (isKeyPressed(2105360)) {
				// The current slots, mode and playerAtHome state are stashed so they can be
				// restored later. A savedMode of -1 means nothing is stashed.
				savedPlayerTeam = playerTeam;
				savedOpponentTeam = opponentTeam;
				savedMode = gameMode;
				savedPlayerAtHome = playerAtHome;
				if (gameMode != 16) {
					gameMode = 32;
					playerTeam = 0;
					opponentTeam = 1;
					playerAtHome = true;
				} else
					tutorialStep = 12;
			}
			enterScreen(30, 0);
		}
	}
	// lockSelf freezes the target, lockAll freezes every actor and the ball,
	// lockOthers freezes every actor except the target
	private static void startScriptStep(int step, int target) {
		layoutTicks = 0;
		tutorialStep = step;
		lessonStarted = false;
		int lockSelf = 0;
		int lockAll = 0;
		int lockOthers = 0;
		// Steps 8, 12 and unlisted values only reset layoutTicks, tutorialStep and lessonStarted.
		if (step == 1)
			lockAll = 1;
		else if (step == 2) {
			lockSelf = 1;
			Creature.abilityMask &= ~1;
			Creature.abilityMask &= ~2;
		} else if (step == 3) {
			lockSelf = 1;
			Creature.abilityMask |= 1;
		} else if (step == 4) {
			lockOthers = 1;
			Creature.abilityMask &= ~1;
			Creature.abilityMask |= 2;
			Creature.abilityMask &= ~8;
			Creature.abilityMask &= ~32;
		} else if (step == 5) {
			lockSelf = 1;
			Creature.abilityMask |= 8;
		} else if (step == 6) {
			// Step 6 freezes the target without the turnTo call that lockSelf makes.
			actors[target].frozen = true;
			lockOthers = 1;
			Creature.abilityMask |= 32;
			Creature.abilityMask &= ~8;
		} else if (step == 7) {
			lockOthers = 1;
			Creature.abilityMask &= ~32;
		} else if (step == 9) {
			lockAll = 1;
			actors[5].tryJumpShot();
		} else if (step == 10) {
			actors[1].turnTo(147, actors[1].direction);
			Creature.lockedTarget = 1;
			Creature.frameCycle = 0;
			Creature.lobToReceiver = false;
			lockOthers = 1;
		} else if (step == 11) {
			// Step 11 freezes every actor but not the ball.
			lockSelf = 1;
			lockOthers = 1;
		} else if (step == 13) {
			lockSelf = 1;
		}
		// lockAll freezes without calling turnTo.
		if (lockAll != 0) {
			for (int k = 0; k <= 9; k++)
				actors[k].frozen = true;
			ball.frozen = true;
		}
		if (lockSelf != 0) {
			actors[target].frozen = true;
			actors[target].turnTo(actors[target].hasBall ? 1 : 0, actors[target].direction);
		}
		// A target outside 0..9 freezes all ten actors.
		if (lockOthers != 0)
			for (int k = 0; k <= 9; k++)
				if (k != target) {
					actors[k].frozen = true;
					actors[k].turnTo(actors[k].hasBall ? 1 : 0, actors[k].direction);
				}
	}

    static int stageIndex;

    static boolean dialogOpen;

    /**
     * Starts the tutorial step: sets lessonStarted, unfreezes actors 0 to 9 and the ball, and shows
     * banner 14.
     */
    private static void unfreezeActors() {
        lessonStarted = true;
        // Only actors 0 to 9 are unfrozen, so actors must hold at least 10 entries.
        for (int i = 0; i <= 9; i++) {
            actors[i].frozen = false;
        }
        ball.frozen = false;
        showBanner(14);
    }

    /**
     * Runs the tutorial script for one frame: waits for the step's condition, then starts the next
     * step.
     */
    private static void updateScript() {
        clockRunning = false;
        boolean unfreeze = false;
        // tutorialStep is the script step. Each branch waits for its condition and then calls
        // startScriptStep with the next step number. Steps 8 and 11 have no branch here.
        if (tutorialStep == 0) {
            if (ball.jumpVelocity != 0) {
                lessonHintShown = true;
                startScriptStep(1, 0);
            }

        } else if (tutorialStep == 1) {
            if (!lessonStarted && isKeyPressed(8208)) {
                unfreeze = true;
            } else if (lessonStarted && actors[1].action == 0 && actors[1].hasBall) {
                startScriptStep(2, 1);
            }

        } else if (tutorialStep == 2) {
            actors[1].frozen = false;
            if (!lessonStarted) {
                if (actors[1].x > 92160) {
                    unfreeze = true;
                }
            } else {
                startScriptStep(3, 1);
            }

        } else if (tutorialStep == 3) {
            if (!lessonStarted && isKeyPressed(8208)) {
                unfreeze = true;
            } else if (lessonStarted && actors[0].action == 0 && actors[0].hasBall) {
                startScriptStep(4, 0);
            }

        } else if (tutorialStep == 4) {
            if (!lessonStarted && ball.testFlag(36)) {
                unfreeze = true;
                lessonHintShown = false;
            } else if (lessonStarted && actors[5].action == 0 && actors[5].hasBall) {
                if (actors[5].x < 74880) {
                    lessonHintShown = true;
                    startScriptStep(5, 5);
                }
            }

        } else if (tutorialStep == 5) {
            if (!lessonStarted && actors[0].frame == 155) {
                actors[0].slotIndex = -1;
                lessonStarted = true;
            }
            if (lessonStarted) {
                startScriptStep(6, 0);
            }

        } else if (tutorialStep == 6) {
            if (!lessonStarted) {
                if (isKeyPressed(8208)) {
                    actors[0].frozen = false;
                }

                if (actors[0].hasBall) {
                    unfreeze = true;
                    lessonHintShown = false;
                }
            } else if (lessonStarted) {
                if (actors[0].hasBall && actors[0].action == 0) {
                    actors[0].setAction(19);
                    actors[0].targetX = 150480;
                    actors[0].targetY = 64768;
                    actors[0].arrived = false;
                } else if (actors[0].action == 19 && actors[0].arrived) {
                    lessonHintShown = true;
                    startScriptStep(7, 0);
                    actors[0].setAction(0);
                }
            }

        } else if (tutorialStep == 7) {
            if (!lessonStarted && isHeld(256)) {
                actors[0].frozen = false;
                ball.frozen = false;
            }

            if (ball.isInHoop()) {
                lessonStarted = true;
                lessonHintShown = false;
            }
            if (lessonStarted) {
                if (ball.testFlag(4096)) {
                    actors[5].frozen = false;
                    actors[6].frozen = false;
                }
                if (actors[6].x < 92160) {
                    actors[6].frozen = true;
                    actors[6].turnTo(0, actors[6].direction);
                }
                if (actors[5].x < 74880) {
                    if (actors[5].hasBall && actors[5].action == 0) {
                        actors[5].frozen = true;
                        actors[6].frozen = true;
                        actors[5].turnTo(1, actors[5].direction);
                        actors[6].turnTo(0, actors[6].direction);
                        actors[0].slotIndex = -1;
                        Creature.wasDefending = true;
                        if (actors[0].frame == 155) {
                            lessonHintShown = true;
                            startScriptStep(9, 0);
                        }
                    }
                }
            }

        } else if (tutorialStep == 9) {
            if (!lessonStarted) {
                actors[5].frameSub = 1;
                if (isKeyPressed(8208)) {
                    actors[0].frozen = false;
                    actors[5].frozen = false;
                    ball.frozen = false;
                    lessonStarted = true;
                    lessonHintShown = false;
                }
            } else {
                if (actors[0].hasBall && actors[0].action == 0) {
                    actors[1].frozen = false;
                    actors[5].frozen = true;
                    actors[5].turnTo(0, actors[5].direction);
                    actors[0].setAction(19);
                    actors[0].targetX = 120240;
                    actors[0].targetY = 57336;
                    actors[0].arrived = false;
                    actors[1].setAction(19);
                    actors[1].targetX = 155496;
                    actors[1].targetY = 64016;
                    actors[1].arrived = false;
                } else if (actors[0].arrived && actors[1].arrived) {
                    lessonHintShown = true;
                    startScriptStep(10, 0);
                }
            }

        } else if (tutorialStep == 10) {
            if (!lessonStarted && isKeyPressed(8208)) {
                // The jump is allowed only while Creature.frameCycle is 5, 6, 14 or 15.
                if (Creature.frameCycle >= 5 && Creature.frameCycle <= 6 || Creature.frameCycle >= 14 && Creature.frameCycle <= 15) {
                    lessonStarted = true;
                    actors[0].frozen = false;
                    Creature.abilityMask |= 0x1;
                    actors[0].throwLob();
                }
            }

            if (actors[1].action == 15) {
                actors[1].frozen = false;
            }

            if (lessonStarted && ball.testFlag(4096) && actors[1].action == 0) {
                startScriptStep(11, 0);
                enterScreen(28, 0);
            }

        } else if (tutorialStep == 12) {
            lessonHintShown = true;

            // In step 12, lessonStarted is recomputed on every call from actor 0's x and
            // Creature.runUpPower.
            if (actors[0].subState == 109 || actors[0].subState == 110) {
                if (actors[0].x < 148992) {
                    lessonStarted = false;
                    if (Creature.runUpPower >= 50) {
                        lessonStarted = true;
                        if (actors[0].x > 139264) {
                            startScriptStep(13, 0);
                            // layoutTicks is set to 100 when moving to step 13.
                            layoutTicks = 100;
                        }
                    }
                } else {
                    lessonStarted = true;
                }
            }

        } else if (tutorialStep == 13) {
            lessonHintShown = true;
            if (!lessonStarted && isHeld(256)) {
                actors[0].frozen = false;
            }

            if (ball.isInHoop()) {
                lessonStarted = true;
                lessonHintShown = false;
            } else {
                if (ball.testFlag(4104)) {
                    lessonHintShown = false;
                }
            }

            if (lessonStarted && ball.testFlag(4096) && actors[0].action == 33) {
                startScriptStep(11, 0);
                enterScreen(28, 0);
            }
        }
        if (unfreeze) {
            unfreezeActors();
        }

        // Key 1048576 switches to screen 21 only when savedMode is set, outside step 11, and with
        // no scene transition running.
        if (savedMode != -1) {
            if (tutorialStep != 11) {
                if (sceneId == 0) {
                    if (isKeyPressed(1048576)) {
                        screenId = 21;
                    }
                }
            }
        }
    }

    /** Draws the hint and prompt panels for the current mode and script step. */
    private static void drawHints() {
        if (gameMode == 32 || gameMode == 16 && tutorialStep != 0) {
            // Script hints are shown only while no scene transition is running.
            if (sceneId == 0) {
                if (lessonHintShown && tutorialStep != 11) {
                    // boxGrowing is cleared before drawPanelAt and tested after it, so the label
                    // is skipped only if that call sets it.
                    boxGrowing = false;
                    drawPanelAt(-1, 28, 3);

                    layoutTicks++;
                    // Script step labels start at 185, one per step. Example: step 7 uses 191, or
                    // 192 once meterLevel is at least 1.
                    int mark = 185 + tutorialStep - 1;
                    if ((tutorialStep == 7 || tutorialStep == 13) && meterLevel >= 1
                     || tutorialStep == 12 && Creature.runUpPower >= 50 && actors[0].x < 148992) {
                        mark++;
                    }

                    if (!boxGrowing) {
                        drawTextAt(textTable[mark], 28, 4, false);
                        if (tutorialStep == 2) {
                            drawAnimFrame(15, 3, elapsedTicks, 223, 160, 0, 0);
                            drawAnimFrame(15, 3, elapsedTicks, 223, 190, 0, 0);
                            drawAnimFrame(15, 3, elapsedTicks, 223, 220, 0, 0);
                        }
                    }
                    boxGrowing = false;
                } else {
                    if (tutorialStep == 11) {

                        if (showPrompt(-1)) {
                            screenId = 21;
                        }
                    }
                }
                if (savedMode != -1 && tutorialStep != 11) {
                    drawPanelAt(-1, 28, 5);
                    drawTextAt(null, 28, 6, false);
                }
            }
        }
        if (gameMode == 64) {
            if (actors[0].subState == 91 || actors[0].subState == 92 || actors[0].subState == 93) {
                // Sub-states 91, 92 and 93 map to labels 258, 259 and 260.
                showPrompt(actors[0].subState == 91
                    ? 258 : actors[0].subState == 92
                    ? 259 : 260);
            }

        } else if (gameMode == 8) {
            if (actors[0].subState == 0 && sceneId == 0) {
                showPrompt(261);
            } else {
                if (actors[0].subState == 104) {
                    if (actors[0].actionTimer == 0 && (ball.actionTimer > 30
                        || ball.testFlag(1) && !ball.testFlag(4) && !ball.testFlag(32))) {
                        showPrompt(teamStats[0] >= Creature.threePointTargets[contestLevel] ? 262 : 263);
                    }
                } else {
                    if (actors[0].subState == 99) {
                        drawLayout(48, true);
                        if (boxGrowing) {
                            return;
                        }
                        drawTextAt(textTable[238 + contestLevel], 48, 5, false);
                    }
                }
            }
        } else if (gameMode == 16) {
            if (actors[5].subState == 0 && sceneId == 0) {
                showPrompt(264);
            } else {
                if (actors[0].subState == 112 && actors[0].actionTimer == 45) {
                    showPrompt(Creature.dunkScores[0] > Creature.dunkScores[1] ? 265 : 266);
                } else {
                    if (actors[5].subState != 108) {
                        return;
                    }
                    drawLayout(48, true);
                    if (boxGrowing) {
                        return;
                    }
                    drawTextAt(null, 48, 4, false);
                    drawTextAt(playerNames[contestPlayerId], 48, 3, false);
                    drawTextAt(playerNames[contestOpponentId], 48, 2, false);
                }
            }
        } else if (gameMode <= 4) {
            if (actors[0].subState == 305) {
                drawLayout(48, true);
                if (boxGrowing) {
                    return;
                }
                drawTextAt(null, 48, 4, false);
                // Each team has three name entries, and the third one is shown. The home team goes
                // on row 3 and the other team on row 2. Example: opponentTeam 1, with playerAtHome
                // false, puts teamNames[5] on row 3.
                int i = (playerAtHome ? playerTeam : opponentTeam) * 3 + 2;
                drawTextAt(teamNames[i], 48, 3, false);
                i = (playerAtHome ? opponentTeam : playerTeam) * 3 + 2;
                drawTextAt(teamNames[i], 48, 2, false);
            }
        }
    }

    /** Shows a prompt panel with the given label (-1 for none); returns true when it is confirmed. */
    private static boolean showPrompt(int textIdx) {
        boolean ret = false;
        int save = layoutTicks;
        // layoutTicks is lowered by 5 only for the test and draws below, then restored. The label
        // is therefore drawn only once layoutTicks exceeds 5.
        layoutTicks = layoutTicks - 5;
        if (layoutTicks > 0) {
            drawPanelAt(-1, 28, 0);

            if (!boxGrowing) {
                pagedMode = true;
                drawTextAt(textIdx == -1 ? null : formatText(textIdx) , 28, 1, false);
                pagedMode = false;
            }
        }
        layoutTicks = save;
        drawLayout(28, true);

        // A press of keys 8208 confirms only when pageEnded is set. Otherwise it copies
        // nextPageStart into pageStart and returns false.
        if (isKeyPressed(8208)) {
            if (pageEnded) {
                ret = true;
            } else {
                pageStart = nextPageStart;
            }
        }
        return ret;
    }

    static void resetPrompt() {
        pageStart = 0;
        nextPageStart = 0;
        pageEnded = false;
        layoutTicks = 0;
    }

    /**
     * Fills the screen with horizontal colour bands. When dynamic, new heights and
     * colours are picked and stored in bands; otherwise the stored bands are replayed.
     */
    private static void drawBackgroundBands(boolean isDyn) {
        redrawPending = true;
        Graphics rg = graphics;
        setClip(rg, 0, 0, 240, 320);

        int ridx = 0;
        int ymax = 320;
        // bands holds (height, colour index) pairs. Bands stop once they reach y 320 or the
        // table runs out of pairs.
        for (int y = 0; y < ymax && ridx * 2 + 1 < bands.length; ridx++) {
            int h, cidx;
            if (isDyn) {
                int i = Actor.randomInt(-3, 3);
                // The colour index takes a random step from Actor.randomInt(-3, 3), a step of 0
                // becoming +1. It is then clamped to 0..14.
                bandColor += i == 0 ? 1 : i;
                if (bandColor < 0) {
                    bandColor = 0;
                } else {
                    if (bandColor > 14) {
                        bandColor = 14;
                    }
                }
                cidx = bandColor;
                h = Actor.randomInt(3, 12);
                bands[ridx*2] = h;
                bands[ridx*2 + 1] = cidx;
            } else {
                h = bands[ridx*2];
                cidx = bands[ridx*2 + 1];
            }
            // bandPalette 1 selects bandColors1 and 2 selects bandColors2; any other value selects
            // bandColors3.
            int[] pal = bandPalette == 1 ? Palette.bandColors1 : bandPalette == 2 ? Palette.bandColors2 : Palette.bandColors3;
            int ci = pal[cidx < 0 ? 0 : cidx];
            rg.setColor(ci);
            // The last band is cut to end at y 320, and the shortened height is stored so a replay
            // ends at the same place.
            if (y + h > ymax) {
                h = ymax - y;
                bands[ridx*2] = h;
            }
            drawBar(0, y, 240, h);
            // When zoomWindowOn is set, the band is also painted into the 60 by 75 buffer, shifted
            // up by overlayY.
            if (zoomWindowOn && y + h > overlayY && ridx < overlayY + 75) {
                overlayGraphics.setColor(ci);
                setClip(overlayGraphics, 0, 0, 60, 75);
                overlayGraphics.fillRect(0, y - overlayY, 60, h);
            }
            y += h;
        }
    }

    static void setScene(int id) {
        sceneId = id;
        sceneFrame = 0;
        canPause = false;
        // Sound 7 plays for every scene except 4, and never in game modes 8 and 16.
        if (sceneId != 4) {
            if (gameMode != 8 && gameMode != 16) {
                SoundPlayer.play(7, false);
            }
        }
    }

    /** Steps the scene transition effect and runs the scene's action when it ends. */
    private static void drawSceneTransition() {
        if (sceneId == 0) {
        } else if (sceneId == 4) {
            sceneFrame = 0;
            setScene(5);
        } else {
            // sceneFrame counts the transition frames from 1 to 9. setScene resets it to 0, so
            // the first call after setScene draws frame 1.
            sceneFrame++;
            // Keys in mask 2105360 jump straight to the last frame, and input is then cleared.
            if (isKeyPressed(2105360)) {
                sceneFrame = 9;
                resetKeys();
            }
            if (sceneFrame <= 9) {
                if (sceneFrame <= 1) {
                    int rowCount;
                    if (sceneFrame == 1) {
                        rowCount = 5;
                    } else if (sceneFrame == 2) {
                        rowCount = 3;
                    } else {
                        rowCount = 1;
                    }
                    int tileSize = 20;
                    // With rowCount 5 the band is 100 pixels tall, from y 110 to 210. It is made of
                    // 12 tiles of 20 pixels across the 240-pixel width.
                    int boxHeight = tileSize*rowCount;
                    // The band: rowCount rows of tiles centred on y 160.
                    int y = 160 - (boxHeight>>1);
                    for (int row = 0; row < rowCount; row++) {
                        for (int x = 0; x < 12; x++) {
                            drawBox(12917, -1, x*tileSize, y, tileSize, tileSize);
                        }
                        y += tileSize;
                    }

                    // The stripe bar above the band, and the fill above that bar.
                    y = 160 - (boxHeight>>1);
                    // The bar above the band is stripeBarHeight tall. The area above that bar is
                    // filled with colour 0 only when room is left.
                    y -= stripeBarHeight;
                    if (y > 0) {
                        drawBox(0, -1, 0, 0, 240, y);
                    }
                    for (int x = 0; x < 12; x++) {
                        drawBox(12917, -1, x*tileSize, y, tileSize, stripeBarHeight);
                    }

                    // The stripe bar below the band.
                    y = 160 + (boxHeight>>1);
                    for (int x = 0; x < 12; x++) {
                        drawBox(12917, -1, x*tileSize, y, tileSize, stripeBarHeight);
                    }

                    // The fill below that bar, in colour 0.
                    y = 160 + (boxHeight>>1);
                    y += stripeBarHeight;
                    if (y < 320) {
                        drawBox(0, -1, 0, y, 240, 320-y);
                    }
                }
                if (sceneFrame > 0) {
                    int stripeCount = Palette.stripeColors.length;
                    int stripeStart;
                    // Frame 1 draws white side bars 56 wide. Frames 2 to 4 and 7 to 8 fill white
                    // and leave a 24-pixel margin with 6 stripes. Frames 5 and 6 leave an 80-pixel
                    // margin with every stripe colour. Frame 9 only fills white.
                    if (sceneFrame == 1) {
                        stripeCount = 6;
                        stripeStart = 56;
                    } else {
                        if (sceneFrame <= 4) {
                            stripeCount = 6;
                            stripeStart = 240-24;
                        } else {
                        if (sceneFrame <= 6) {
                            stripeStart = 240-80;
                        } else {
                            if (sceneFrame <= 8) {
                                stripeCount = 6;
                                stripeStart = 240-24;
                            } else {
                            stripeCount = 0;
                            stripeStart = 0;
                        }}}}
                    // simulate draw frame
                    Graphics g = graphics;
                    g.setColor(0x00FFFFFF);
                    if (sceneFrame == 1) {
                        drawBar(0, 0, stripeStart, 320);
                        drawBar(240-stripeStart, 0, stripeStart, 320);
                    } else {
                        drawBar(0, 0, 240, 320);
                    }

                    // Each stripe is 4 pixels wide and is mirrored at the other edge. Example:
                    // stripeStart 216 with 6 stripes covers x 216 to 240 and its mirror x 0 to 24.
                    for (int i = 0; i < stripeCount; i++) {
                        int stripeX = stripeStart + i*4;
                        g.setColor(Palette.stripeColors[i]);
                        drawBar(stripeX, 0, 4, 320);
                        drawBar(240-stripeX-4, 0, 4, 320);
                    }
                }
            }

            // On the last frame the scene's action runs once. sceneId then returns to 0, and
            // canPause marks the transition finished.
            if (sceneFrame == 9) {
                if (sceneId == 3) {
                    if ((actors[offenderIndex].role & 0xFFFF) != 0) {
                        // attackingRight becomes true when the active actor does not face left.
                        attackingRight = actors[offenderIndex].attacksRight ? false : true;
                        actors[offenderIndex].queueCommand(12, 1);
                    }
                    actors[offenderIndex].queueCommand(10, 1);
                } else if (sceneId == 1) {
                    enterScreen(38, 0);
                } else if (sceneId == 2) {
                    ball.queueCommand(31, 1);
                } else if (sceneId == 5) {
                    playIntro = false;
                    if (gameMode != 8 && gameMode != 16) {
                        startKickOff();
                    }
                    resetPrompt();
                } else if (sceneId == 6) {
                    ball.queueCommand(17, 1);
                }
                sceneId = 0;

                canPause = true;
            }
        }
    }

    private static void initBuffers() {
        recordStart = 0;
        recordFrame = recordStart;
        playerReplay = new short[6500];
        ballReplay = new short[780];
        cameraReplay = new short[260];
    }

    /**
     * Draws the replay panel (layout 37) with its progress bar and steps replayFrame toward the
     * newest recorded frame, where the replay ends or waits (see below).
     */
    private static void updateReplay(int icon) {
        if (icon == 0) {
            if (replayPaused) {
                drawGroupSprite(3, 37, 0, false);
                drawTextAt(null, 37, 6, false);
            } else {
                drawGroupSprite(2, 37, 0, false);
                drawTextAt(null, 37, 7, false);
            }
        } else {
            drawGroupSprite(icon, 37, 0, false);
        }
        drawLayout(37, true);
        drawTextAt(menuReplay ? textTable[64] : null, 37, 3, false);

        int remain, nowLeft, lastIndex;
        // Distances are measured from replayStart on a ring of 130 positions. When recordFrame
        // equals replayStart, the distance counts as a full 130; with one position recorded the bar
        // stays empty. Example: replayStart 120, recordFrame 10 and replayFrame 5 give lastIndex
        // 20, remain 19, nowLeft 15 and a bar 15 * 167 / 19 = 131 pixels wide.
        lastIndex = recordFrame > replayStart ? recordFrame - replayStart : recordFrame - replayStart + 130;
        remain = Math.max(lastIndex - 1, 1);
        nowLeft = replayFrame >= replayStart ? replayFrame - replayStart : replayFrame - replayStart + 130;
        drawBox(12910853, -1, 37, 283, nowLeft * 167 / remain, 4);
        // While no confirmation is pending, the cursor moves one position per call. The end action
        // runs only once the cursor reaches the position just before recordFrame.
        if (!replayPaused) {
            if (replayFrame != (recordFrame - 1 + 130) % 130) {
                replayFrame = (replayFrame + 130 + 1) % 130;
            } else {
                // A replay from the pause menu (menuReplay) ends only once replayExit is set.
                // Otherwise replayPaused is set, and the next call draws icon 3 instead of icon 2.
                if (menuReplay) {
                    if (replayExit) {
                        recording = true;
                        replaying = false;
                        canPause = true;
                        framePeriod = 80;
                        enterScreen(26, 0);
                        clockRunning = savedClockRunning;
                        replayAvailable = true;
                    } else {
                        replayPaused = true;
                    }
                } else {
                    // An automatic replay resumes play: with time left it sends command 6 for the
                    // ball and sets bannerAnim to -1, otherwise it ends the period. Either way
                    // initBuffers resets recordFrame and recordStart to 0.
                    if (timeLeftMillis > 0) {
                        canPause = true;
                        handleCommand(ball.id, 6);
                        bannerAnim = -1;
                        initBuffers();
                    } else {
                        canPause = true;
                        initBuffers();
                        endPeriod();
                    }
                }
            }
        }
    }

    /** render sprites */
    private static void renderSprites() {
        setClip(graphics, 0, 0, 240, 320);
        if (gameMode == 32) {
            return;
        }
        boolean dim = false;
        // Sprites are dimmed on screen 41, and on screen 5 unless a confirmation is pending or
        // scene 4 is running.
        if (screenId == 5 && !replayPaused && sceneId != 4 || screenId == 41) {
            dim = true;
        }

        // itemList[44] is read whenever itemList[43] exists.
        if (itemList[43] != null) {
            if (itemList[43].frame == 8) {
                if (findNotice(2) != -1) {
                    itemList[43].setAnim(7, 8, -1);
                } else {
                    if (teamStats[0] + 10 < teamStats[19]) {
                        itemList[43].setAnim(9, 8, -1);
                    }
                }
            }
            if (itemList[44].frame == 8) {
                if (teamStats[0] - 10 > teamStats[19]) {
                    itemList[44].setAnim(9, 8, -1);
                }
            }
        }

        for (int i = 0; i <= 44; i++) {
            if (itemList[i] != null) {
                // Items 0 to 11 always paint. Items 12 to 44 wait while their actionTimer counts
                // down one per frame, and paint once it reaches 0.
                if (i < 12) {
                    itemList[i].paint(graphics, dim);
                } else {
                    if (itemList[i].actionTimer == 0) {
                        itemList[i].paint(graphics, dim);
                    } else {
                        itemList[i].actionTimer--;
                    }
                }
            }
        }
        if (gameMode == 8) {
            for (int i = 0; i < contestProps.length; i++) {
                contestProps[i].landed = false;
                contestProps[i].paint(graphics, dim);
            }
        }

        if (gameMode == 16 || gameMode == 64) {
            if (gameMode == 16 && actors[0].subState != 113) {
                drawAnimFrame(22, 12, frameCount, 556 - cameraX, markerY[Creature.roundIndex] - cameraY, 0, 0);
            }
        }

    }

    /** Draws the frame of animation anim of sprite sheet sheetIndex that is current at frameNum. */
    public static void drawAnimFrame(int sheetIndex, int anim, long frameNum, int x, int y, int paletteRow, int renderFlags) {
        SpriteSheet sheet = sprites[sheetIndex];
        if (sheet != null) {
            int duration = sheet.getTotalDuration(anim);
            // frameNum is wrapped by the animation's total duration so the animation loops, and a
            // total of 0 throws ArithmeticException. Example: total 12 and frameNum 30 give time
            // 6.
            int time = (int)(frameNum % duration);
            int frameIdx = sheet.findFrameAt(anim, time);

            sheet.paintGroupAt(graphics, anim, frameIdx, x, y, renderFlags, 0, 0, paletteRow, -1);
        }
    }

    private static void sortActorsByPriority() {
        for (int i = 0; i < actorOrder.length; i++) {
            actorOrder[i] = i;
            // Indices 0 to 9 read actors, 10 and 11 read hoops, and every later index reads
            // the ball, so actorOrder needs at least 13 entries to include the ball.
            actorPriority[i] = (i < 10 ? actors[i] : i < 12 ? hoops[i - 10] : ball).y;
        }
        // Orders actorOrder by y, smallest first.
        for (int i = 0; i < actorOrder.length - 1; i++) {
            int a = actorPriority[actorOrder[i]];
            for (int j = i + 1; j < actorOrder.length; j++) {
                // Uses >= so equal y values are swapped too, which means actors with the same y do
                // not keep their order.
                if (a >= actorPriority[actorOrder[j]]) {
                   // Swaps the two entries without a temporary.
                   actorOrder[i] = actorOrder[i] + actorOrder[j];
                   actorOrder[j] = actorOrder[i] - actorOrder[j];
                   actorOrder[i] = actorOrder[i] - actorOrder[j];
                   a = actorPriority[actorOrder[i]];
                }
            }
        }
    }

    /** Puts an entry into the first free slot of the event queue. */
    public static void queueCommand(int id, int command, int delay) {
        // The search starts at eventCount rather than slot 0. tickEvents resets eventCount to 0,
        // so within one tick later calls skip slots already found taken. A slot whose timer is
        // zero or negative counts as free.
        int eventOffset = eventCount * 3;
        while (eventQueue[eventOffset + 2] > 0) {
            eventCount++;
            eventOffset += 3;
        }
        // Id, parameter and timer are stored as bytes, so each is truncated to -128..127. A timer
        // of 0 leaves the slot free and never fires.
        eventQueue[eventOffset + 0] = (byte)id;
        eventQueue[eventOffset + 1] = (byte)command;
        eventQueue[eventOffset + 2] = (byte)delay;
    }

    private static void tickEvents() {
        // 15 slots of three bytes each, so eventQueue needs at least 45 entries.
        for (int i = 0; i < 15; i++) {
            int pos = i*3;
            // A timer of 1 fires this tick. The slot is cleared before handleCommand, so the
            // handler can queue into it again.
            if (eventQueue[pos+2] == 1) {
                eventQueue[pos+2] = 0;
                handleCommand(eventQueue[pos+0], eventQueue[pos+1]);
            } else if (eventQueue[pos+2] > 1) {
                // The countdown pauses while replaying; entries already at 1 still fire. Example: a
                // timer of 3 fires on the third tick if replaying stays false.
                if (!replaying) {
                    eventQueue[pos+2]--;
                }
            }
        }
        eventCount = 0;
    }
    public static int banMask;

    /** Copies the 9 rule flags of rule set 0 or 1 from saveData into ruleFlags. */
    private static void loadRules(int ruleSet) {
            // Offset 22 is used when ruleSet is 0 and 31 otherwise. Each block is 9 bytes, so the
            // two blocks sit back to back in saveData.
            System.arraycopy(saveData, (ruleSet==0) ? 22 : 31, ruleFlags, 0, 9);
    }

  	/**
  	 * Runs the game and shot clocks for one frame and returns the rule that was broken (an index
  	 * of ruleFlags), or -1 when none was.
  	 */
  	private static int updateClocks() {
        // The clocks run only while clockRunning is set; otherwise lastTick follows the frame time.
        elapsedTime = 0L;
        if (clockRunning) {
        	elapsedTime = lastTickTime - lastTick;

           	int sec = getTimeUnit(1);
           	timeLeftMillis -= elapsedTime;
           	int changed = 0;

           	// In modes with bits 0 to 2 set, expiry ends the period here and returns before any
           	// event check.
           	if (timeLeftMillis <= 0L && (gameMode & 7) != 0) {
               	if(!ball.testFlag(36)) endPeriod();
               	timeLeftMillis = 0L;
               	lastTick = lastTickTime;
               	return -1;
           	}

           if (timeLeftMillis <= 0L && gameMode == 8) {
           	timeLeftMillis = 0L;
            clockRunning = false;
            callAnim = 9; announceFrame = 0;
          	} else changed = (getTimeUnit(1) != sec) ? 1 : 0;

      		lastTick = lastTickTime;
          	if (gameMode <= 4) {
	          	if (!crossedHalfCourt) {
	            	if (ball.isInHand()) {
                		crossedHalfCourt = actors[ball.holderIndex].attacksRight
                        	? (actors[ball.holderIndex].x > 92160)
                        	: (actors[ball.holderIndex].x < 92160);
         	     }
          	} else if(ruleFlags[3] == 0 && ball.isInHand()){ int carrierX = actors[ball.holderIndex].x;
          			// 90112 and 94208 are the centre ±2048, which is 8 pixels either way.
          			if(actors[ball.holderIndex].attacksRight ? (carrierX < 90112) : (carrierX > 94208))
                 { offenderIndex = ball.holderIndex; return 3; }
          	}
          if (shotClockRunning) {
	            	if(changed != 0) shotClock--;
	              	if (shotClock <= 0) {
		            	// Return codes: 0 is an actor whose laneTimer went negative, 1 is the ball
		            	// not brought over half court by shot clock 16, 2 is the shot clock running
		            	// out with no shot in the air, 3 is the ball carried back over the centre
		            	// line. offenderIndex names the actor.
		            	if(ruleFlags[2] != 1 && !ball.testFlag(4))
                { shotClock = 0; offenderIndex = ball.holderIndex; return 2; }
                  shotClock = 0;
              	} else if(shotClock <= 16 && !crossedHalfCourt &&
                           ball.isInHand() && ruleFlags[1] == 0)
                { offenderIndex = ball.holderIndex; return 1; }

                  for (int i = 0; i < 10; i++) {
                    if (actors[i].laneTimer < 0L) { offenderIndex = i; return 0; }
                  }
              }
          	} } else lastTick = lastTickTime;

      return -1;
  	}

  	/** Returns part of the time left: unit 0 gives the minutes, 1 the seconds. */
  	private static int getTimeUnit(int unit) {
    	// A partial second rounds up, so 61500 ms gives 62 s, which is minute 1, second 2. The
    	// value is cast to int before dividing.
    	int totalSec = (int)timeLeftMillis / 1000;
    	if (timeLeftMillis % 1000L != 0L)  totalSec++;
    	return (unit == 0) ? (totalSec / 60) : (totalSec % 60);
  	}

    public static void endPeriod()
    {
      framePeriod = 80;
      int who, command;

    	if (period >= 3 && teamStats[0] != teamStats[19])
   			{ who = 0; command = 27; }
   	 	else { who = ball.id; command = 32; }
   	 	handleCommand(who,command);
  	}

    /**
     * Counts the players in each court zone and in each region of slotOwners. Then, while the
     * clock runs and unless the defending side's tactics have flag 4, sets its defence type from
     * the ball's zone and moves its defenders to the new slots.
     */
    private static void updateZones()
    {
      // Rows match zone numbers 0 to 32. Column 0 counts the player side and column 1 the other
      // side.
      zoneCounts = new byte[33][2]; areaCounts = new byte[13][2];

      for (int i = 0; i <= 9; i++)
      if(gameMode == 2 || gameMode == 1 || gameMode == 4 ||
      ( gameMode== 16 && (i == 0 || i == 5) ) ||
      ( ( gameMode == 8 || gameMode == 64 ) && i == 0 ) ||
      gameMode == 32 && (i == 0 || i == 1 || i == 5 || i == 6) )
      {
        actors[i].courtZone = classifyPosition(actors[i].x,actors[i].y);
        zoneCounts[actors[i].courtZone][actors[i].isPlayerSide ? 0 : 1]++;
      }
   	  for (int i = 0; i <= 31; i++) {
         if (slotOwners[i] == -1) continue;
         areaCounts[getZoneRegion(i)][(slotOwners[i] > 4) ? 1 : 0]++;
      }

// Nonzero high bits of actors[0].role select playerTactics and playerDefense. Zero selects
// cpuTactics and cpuDefense.
if((((actors[0].role & 0x7FFF0000)!=0?playerTactics:cpuTactics) & 4) == 0 && clockRunning) {
  int i = classifyPosition(ball.x,ball.y);

  // Mirrored zones fold onto 0 to 15. Zone 32 keeps type 0.
  if( i>=16 && i<=31) i-=16;

  int typ = 0;
  if( i == 6 || i == 7 || i == 0 || i == 3 ) typ = 1;
  else if( i == 2 || i == 5 || i == 14 || i == 15 ) typ = 2;

         	if ((actors[0].role & 0x7FFF0000)!= 0) {
            	// playerDefense keeps a formation group in its /3 part and a type in its %3 part,
            	// and only the type is replaced. For example, 7 with typ 2 gives 8. An unchanged
            	// type returns before the pattern is reapplied.
            	if (playerDefense % 3 == typ) return;
            	playerDefense = (playerDefense / 3) * 3 + typ;
          	} else {
            	if (cpuDefense % 3 == typ) return;
            	cpuDefense = (cpuDefense / 3) * 3 + typ;
          	}
            	applyPattern(6);
        	}
    	}

/**
 * Returns the court zone of a position: 0..15 on the left half, the mirrored zone + 16 on the
 * right half, and 32 in the centre band.
 */
private static int classifyPosition(int x,int y)
{
   int mirrored = 0;
   // Coordinates carry 8 fraction bits. The band from 74880 to 109440 is zone 32, and it is
   // checked before mirroring. 92160 is the centre line.
   if(x >= 74880 && x <= 109440) return 32;
   // This reflects x about the centre, so x = 120000 becomes 64320 and the zone gets +16.
   if(x >= 92160) { mirrored = 1; x = 92160-(x - 92160); }
   int zone = (y<=50656)
          ? (x<=48960 ? 6 : 7) :
          	 (y<=57336)
          ? (x<=33840 ? 0 : x<= 48960 ? 3 : x<=64080 ? 8 : 9) :
          	 (y<=70696)
          ? (x<=33840 ? 1 : x<= 48960 ? 4 : x<=64080 ? 10 : 11) :
              (y<=80048)
              ? (x<=33840 ? 2 : x<= 48960 ? 5 : x<=64080 ? 12 : 13 ) :
              	(x<=48960 ? 14 : 15);
    if (mirrored != 0) zone += 16;
    return zone;
}

    public static int getBaseValue(int zone) {
    zone = (zone>= 16) ? (zone - 16) : zone;
    return zoneTable[zone * 3];
    }
    public static int getZoneRegion(int zone) {
    // Zone 32 gives 6. Mirrored zones read the same row as zone-16 plus 7, and the result indexes
    // areaCounts's 13 rows.
    return zone == 32 ? 6 : ((zone>= 16)
    		? (zoneTable[(zone-16) * 3 + 1]+7)
    		: zoneTable[zone * 3 + 1]);
    }
    private static void applyPattern(int pattern) {
       if(pattern == 3 || pattern == 0 || pattern==2){
       System.arraycopy(defaultOwners, 0, slotOwners, 0, 33);
       resetSlots(100);
       assignSlots(pattern == 2 ? 12 : 0);
       resetSlots(3); return; }
       switch (pattern) {
         case 7:
                playerFormation = (playerFormation + 1) % 3;
                System.arraycopy(defaultOwners, 0, slotOwners, 0, 33);
                assignSlots(1);    break;
         case 4: for (int i = 0; i < 10; i ++) { int a;
            if ((actors[i].role & 0xFFFF) != 0) {
            a = (actors[i].attacksRight ? 16 : 0) + formationSlots[60+actors[i].playingPosition];
            // A mirrored slot above 31 wraps into 0 to 31. Mode 3 in resetSlots clamps to 32
            // instead.
            if (a > 31) a -= 32;
            } else a = (actors[i].attacksRight ? 0 : 16) + formationSlots[15+actors[i].playingPosition];

            actors[i].targetX = slotCoords[a<<1];
            actors[i].targetY = slotCoords[(a<<1)+1];
          }

          for (int i = 0; i < 10; i ++) {
            // 184320 is twice the centre, which mirrors the position.
            itemList[i+15].x = actors[i].attacksRight ? (184320 - positionsC[(i%5)<<1]) : positionsC[(i%5)<<1];
          }
          // 33280 is 130<<8, so the two items sit 130 pixels in from each end, swapped by
          // attacksRight.
          itemList[43].x = actors[0].attacksRight ? (mapColumns * 16 - 130) << 8 : 33280; itemList[43].direction = actors[0].attacksRight ? 0 : 1;
          itemList[44].x = actors[0].attacksRight ? 33280 : (mapColumns * 16 - 130) << 8; itemList[44].direction = actors[0].attacksRight ? 1 : 0;

          break;
          // This steps the group by 3 and keeps the type. Past 11 it wraps back by 9, so 9 becomes
          // 12 and then 3.
          case 5: playerDefense += 3; if (playerDefense > 11) playerDefense -= 9; applyPattern(6); break;
           case 6: resetSlots(3); break; }
        }

public static void claimZone(int id, boolean reclassify) {
    placedZone = reclassify ? classifyPosition(actors[id].x,actors[id].y) : actors[id].courtZone;
    // A different occupant of the new zone is scattered first. Then both old entries are freed
    // before the zone is claimed.
    if (slotOwners[placedZone] != id && slotOwners[placedZone] != -1) {
      actors[slotOwners[placedZone]].moveToFreeSlot();
    }
    if (actors[id].slotIndex != -1) slotOwners[actors[id].slotIndex] = -1;
    slotOwners[actors[id].courtZone] = -1;
    slotOwners[placedZone] = (byte) id;
    actors[id].slotIndex = placedZone;
  }
// Gives the attacking players their formation slots and starts their moves there. Mode 0 uses the
// attacking team's formation, mode 1 the user's formation around actors[activePieceIndex], and
// mode 12 formation row 12.
    private static void assignSlots(int mode) {

    	if (mode == 0) { int formation = (actors[0].role & 0xFFFF) != 0 ? playerFormation : cpuFormation,a;
        for (int i = 0; i < 10; i++) {
          // Units with zero low bits, or role exactly 2, get no slot.
          if ((actors[i].role & 0xFFFF) == 0 || actors[i].role==2) { actors[i].slotIndex = -1; continue; }
          a = (actors[i].attacksRight ? 16 : 0) + formationSlots[formation * 5 + actors[i].playingPosition];
          actors[i].slotIndex = a;
          slotOwners[a] = (byte) i;
          updatePosition(i,-10,10,-5,5);
        }

    	} else if (mode == 1) { int formation = playerFormation,
            side = actors[activePieceIndex].attacksRight ? 16 : 0,
            a = actors[activePieceIndex].courtZone,
            a2 = formationSlots[formation*5+actors[activePieceIndex].playingPosition] + side,a3;
        slotOwners[a] = (byte) activePieceIndex;

        for (int i = 0; i <= 4; i++) {
           if ((actors[i].role & 0xFFFF) == 0 || i == activePieceIndex) continue;
               a3 = formationSlots[formation*5+actors[i].playingPosition] + side;
                // If a teammate's formation slot is the active piece's zone, that teammate is
                // given the active piece's own formation slot.
                if (a3 == a) a3 = a2;
                actors[i].slotIndex = a3;
                slotOwners[a3] = (byte) i;
                updatePosition(i,-10,10,-5,5);
          }

      } else if (mode == 12) {

        for (int i = 0; i < 10; i++) {
          if ((actors[i].role & 0xFFFF) == 0){ actors[i].slotIndex = -1; continue; }

            int a = (actors[i].attacksRight ? 16 : 0) + formationSlots[mode*5+actors[i].playingPosition];
            if (a > 31) a -= 32;
          actors[i].slotIndex = a;
          slotOwners[a] = (byte) i;
          updatePosition(i,-10,10,-5,5);

          }
      }

  }
private static void resetSlots(int mode) {

    if (mode == 100) {
      // Clears everyone's follow targets; each defender is anchored to its counterpart.
      for (int i = 0; i < 10; i++) {

        if ((actors[i].role & 0x7FFF0000)== 0) {actors[i].nearestDefender = -1; actors[i].anchorIndex = -1;actors[i].followIndex = -1 ; actors[i].backupIndex = -1;}
        else {
        actors[i].nearestDefender = -1; actors[i].followIndex = -1; actors[i].backupIndex = -1;
        // Each unit is anchored to its counterpart five indices away, so 2 pairs with 7.
        actors[i].anchorIndex = (i>=5) ? (i - 5) : (i + 5);
        }

      }
    } else if (mode == 3) {
      // Moves the defenders to the slots of the defence (playerDefense or cpuDefense).

      int formation = (actors[0].role & 0x7FFF0000)!=0 ? playerDefense : cpuDefense,a;
      for (int i = 0; i < 10; i++) {
          if ((actors[i].role & 0x7FFF0000)==0) continue;
          a = (actors[i].attacksRight ? 0 : 16) + formationSlots[formation * 5 + actors[i].playingPosition];
         if(a > 32) a = 32;
          actors[i].slotIndex = a; updatePosition(i,-10,10,-5,5);
       }
    }

}
// Sets the player's target near the player it follows, its slot or its anchor, with a random
// offset, and starts the move there.
    public static void updatePosition(int idx, int maxX, int maxY, int minDy, int maxDy) {
  	int dir = actors[idx].attacksRight ? 1 : -1;
  	actors[idx].arrived = false;

   // Offsets are converted to the same 8-fraction-bit units as positions.
   maxX = Actor.randomInt(maxX, maxY)<<8; maxY = Actor.randomInt(minDy, maxDy)<<8;

    // Priority is following a unit, then a slot, then an anchor. With none of these, arrived is
    // still cleared but no move starts.
    if (actors[idx].followIndex != -1) {
      actors[idx].targetX = actors[actors[idx].followIndex].x - dir * maxX;
      actors[idx].targetY = actors[actors[idx].followIndex].y + maxY;
    } else if (actors[idx].slotIndex != -1) {
      actors[idx].targetX = dir * maxX + slotCoords[actors[idx].slotIndex << 1];
      actors[idx].targetY = maxY + slotCoords[(actors[idx].slotIndex << 1) + 1];

    } else if (actors[idx].anchorIndex != -1) {
      actors[idx].targetX = actors[actors[idx].anchorIndex].x - dir * maxX;
      actors[idx].targetY = actors[actors[idx].anchorIndex].y + maxY;

    } else return;
    actors[idx].startMove();
  }

public static int findTarget(int pid, boolean gotoNext) {
  	// A locked target is used only if it is on the caller's side.
  	if (Creature.lockedTarget>= 0 && actors[Creature.lockedTarget].isPlayerSide == actors[pid].isPlayerSide)
    	return Creature.lockedTarget;
    // Mode 32 pairs 0 with 1 and 5 with 6.
    if(gameMode == 32){ if(pid <= 1) return 1 - pid; return 11 - pid; }

    int[] dist = new int[5],rank = new int[5];
    int best = -1, bestScore = 0,unActive = 0;
    int from = actors[pid].isPlayerSide ? 0 : 5,to = actors[pid].isPlayerSide ? 4 : 9;

    for (int i = from; i <= to; i++)
        dist[actors[pid].isPlayerSide ? i : i - 5] = Actor.distance(actors[pid].x, actors[pid].y, actors[i].x, actors[i].y);

    // Ranks the five by distance: rank[k] counts those farther away than k, so the nearer
    // ones rank higher.
    for (int i = 0; i < 4; i++)
        for (int j = i + 1; j < 5; j++)
        	rank[(dist[i] >= dist[j]) ? j : i]++;

    int singleIdx = 0;
    for (int i = from; i <= to; i++) {
      if (i == pid) continue; singleIdx = i;

      if (isDifferent(actors[pid].attacksRight,actors[pid].x > 92160)
          && isDifferent(actors[pid].attacksRight,actors[i].x >= actors[pid].x))
         continue;
      if (isDifferent(actors[pid].attacksRight,actors[pid].x < 92160)
          && isDifferent(actors[i].attacksRight,actors[i].x > 92160))
            { unActive++; continue;  }

      int s = actors[i].getScore(rank[actors[pid].isPlayerSide ? i : i - 5]);
      if (s > bestScore) { bestScore = s; best = i; }
    }
    // The fallback returns pid itself only if all four teammates were filtered as behind the
    // opposite half. Otherwise it returns the last teammate scanned.
    if (best == -1 && gotoNext) best = unActive == 4 ? pid : singleIdx;
    return best;
  }

    private static void updateShake() {
    // This decrements every call, so the timer keeps falling below zero. While positive, the
    // offsets flip ±2 each frame.
    if(shakeTimer-- > 0) {
      shakeX = shakeX >= 0 ? -2 : 2;
      shakeY = shakeY >= 0 ? -2 : 2;
    } else  shakeY = shakeX = 0;
   }

   public static void updateCamera(boolean autoScroll) {
    if (!replaying) {
    boolean flip = actors[0].attacksRight;
    int cx = ball.x>>8, cy = ball.y>>8;
    int speedX = ball.dx>>8, speedY = 0;
    if (gameMode == 8) { cx = actors[0].x>>8; cy = actors[0].y>>8; speedX = actors[0].dx>>8; speedY = actors[0].dy>>8; }
    else if (ball.isInHand()) {
      cx = actors[ball.holderIndex].x>>8; cy = actors[ball.holderIndex].y>>8;
      speedX = actors[ball.holderIndex].dx>>8; speedY = actors[ball.holderIndex].dy>>8;
      if (actors[ball.holderIndex].action == 25 || actors[ball.holderIndex].action == 10) {
       followPlayer = false;
       speedX = speedX<0 ? -2 : 2;
      }
      else followPlayer = true;
    } else if (ball.testFlag(12320)) {
       followPlayer = false;
       speedX = speedX<0 ? -2 : 2;
     }
    else followPlayer = true;
    int previousX = cameraX;
    int minLead, maxLead;
    // The camera keeps the focus between minLead and maxLead pixels from the left edge. Mode 8
    // uses 20 when flip (actors[0].attacksRight) is set.
    if (flip) {
      minLead = (gameMode == 8 ? 20 : (attackingRight ? 30 : 205));
      maxLead = (attackingRight ? 35 : 210);
    } else {
      minLead = (attackingRight ? 30 : 205);
      maxLead = (attackingRight ? 35 : 210);
    }
    // A still target still allows 2, so catch-up without autoScroll moves at least 4 pixels per
    // call.
    int step = (speedX < 0 ? -speedX : (speedX == 0 ? 2 : speedX));
    if (cameraX > cx - minLead) {
      cameraX = (!autoScroll && (cameraX-(cx - minLead)) > (step + 2)) ? cameraX - step - 2 : cx - minLead;
    } else if (cameraX < cx - maxLead) {
      cameraX = (!autoScroll && (cx - maxLead - cameraX) > (step + 2)) ? cameraX + step + 2 : cx - maxLead;
    }
    // Without vertical speed, cameraY is clamped to cy-260..cy-200. With it, cameraY drifts by speedY
    // only toward that window.
    if (speedY == 0) {
      if (cameraY > cy - 200)
        cameraY = cy - 200;
      else if (cameraY < cy - 260)
        cameraY = cy - 260;
    } else {
      if ((cameraY > cy - 260 && speedY < 0) ||
          (cameraY < cy - 200 && speedY > 0))
        cameraY += speedY;
    }
    if (cameraX < 0) cameraX = 0;
    else if (cameraX > maxCameraX) cameraX = maxCameraX;
    // While following, the camera stays 40 pixels off either end. Without autoScroll it eases
    // there 2 pixels per call from the previous position.
    if (cameraX < 40 && followPlayer) {
        cameraX = autoScroll ? 40 : previousX + 2;
        if(cameraX > 40) cameraX = 40;
    } else if (cameraX > (maxCameraX-40) && followPlayer) {
        cameraX = autoScroll ? maxCameraX-40 : previousX - 2;
        if(cameraX < (maxCameraX-40)) cameraX =  (maxCameraX-40);
    }
    if(cameraY < 0) cameraY = 0;
       else if(cameraY > (mapRows * 16) - 320)
          cameraY = (mapRows * 16) - 320;
    // Positions are recorded per recordFrame while input is open. While replaying they are replayed
    // from replayFrame.
    if (recording) { cameraReplay[recordFrame<<1] = (short)cameraX;
         cameraReplay[(recordFrame<<1)+1] = (short)cameraY; }
   } else { cameraX = cameraReplay[replayFrame<<1]; cameraY = cameraReplay[(replayFrame<<1)+1]; }
  }
	static int[][] intTables;
	static String[][] textTables;
	static int[][] frameTables;

	/** Redraws the tiles that scrolled into view and copies the wrapped background buffer to the screen. */
	private static void drawMap(int scrollX, int scrollY) {
		int left = scrollX >> 4;
		int right = left + 15;
		int top = scrollY >> 4;
		int bottom = top + viewRows;
		// Incremental redraw only works while the cached tiles still overlap the view. A jump of
		// more than 16 columns, or more than viewHeight/16+1 rows, repaints every visible tile.
		boolean nearCache = !redrawPending
				&& (cachedLeft > left ? (cachedLeft - left) : (left - cachedLeft)) <= 16
				&& (cachedTop > top ? (cachedTop - top) : (top - cachedTop)) <= viewHeight / 16 + 1;
		if (!nearCache) {
			redrawPending = false;
			cachedLeft = left;
			cachedTop = top;
			cachedRight = right;
			cachedBottom = bottom;
			drawTiles(left, top, right, bottom);
		}
		if (cachedLeft != left) {
			int fromCol;
			int toCol;
			if (cachedLeft < left) {
				// Only the columns that entered the view are drawn. The wrap in drawTiles places
				// them over the ones that left.
				fromCol = cachedRight + 1;
				toCol = right;
			} else {
				fromCol = left;
				toCol = cachedLeft - 1;
			}
			drawTiles(fromCol, top, toCol, bottom);
			cachedLeft = left;
			cachedRight = right;
		}
		if (cachedTop != top) {
			int fromRow;
			int toRow;
			if (cachedTop < top) {
				fromRow = cachedBottom + 1;
				toRow = bottom;
			} else {
				fromRow = top;
				toRow = cachedTop - 1;
			}
			// Rows span the full new column range, so a corner entering diagonally is drawn here.
			drawTiles(left, fromRow, right, toRow);
			cachedTop = top;
			cachedBottom = bottom;
		}
		// The background buffer wraps at 256 pixels across and mapBufferHeight down. When an end
		// coordinate wraps below its start, the view is split into up to four blits. Example:
		// scrollX 100 gives startX 100 and endX 84, so 156 columns come from x 100 and 84 from x
		// 0, placed at screen x 156.
		int startX = scrollX % 256;
		int startY = scrollY % mapBufferHeight;
		int endX = (scrollX + 240) % 256;
		int endY = (scrollY + viewHeight) % mapBufferHeight;
		if (endX > startX) {
			if (endY > startY)
				blitBackground(startX, startY, 240, viewHeight, 0, viewTop);
			else {
				blitBackground(startX, startY, 240, viewHeight - endY, 0,
						viewTop);
				blitBackground(startX, 0, 240, endY, 0,
						viewTop + viewHeight - endY);
			}
		} else {
			if (endY > startY) {
				blitBackground(startX, startY, 240 - endX, viewHeight, 0, viewTop);
				blitBackground(0, startY, endX, viewHeight, 240 - endX, viewTop);
			} else {
				blitBackground(startX, startY, 240 - endX, viewHeight - endY, 0,
						viewTop);
				blitBackground(startX, 0, 240 - endX, endY, 0,
						viewTop + viewHeight - endY);
				blitBackground(0, startY, endX, viewHeight - endY, 240 - endX, viewTop);
				blitBackground(0, 0, endX, endY, 240 - endX,
						viewTop + viewHeight - endY);
			}
		}
	}

	private static void drawTiles(int fromCol, int fromRow, int toCol, int toRow) {
		int destY = (fromRow << 4) % mapBufferHeight;
		for (int row = fromRow; row <= toRow; row++) {
			int destX = (fromCol << 4) % 256;
			for (int col = fromCol; col <= toCol; col++) {
				// Each map cell is two bytes. + binds tighter than <<, so the offset is
				// (row*mapColumns+col)*2. Cells outside the map leave the buffer unchanged.
				int offset = col >= 0 && col < mapColumns && row >= 0 && row < mapRows
						? row * mapColumns + col << 1
						: -1;
				if (offset >= 0) {
					// The tile index is 12 bits: the low nibble of the first byte above the second
					// byte. Bit 0x80 mirrors, 0x40 flips and 0x20 selects secondaryTiles.
					// primaryTiles uses primaryColumns tiles per row and secondaryTiles uses
					// secondaryColumns.
					int tile = mapData[offset + 1] & 0xff
							| (mapData[offset] & 0xf) << 8;
					boolean mirrored = (mapData[offset] & 0x80) != 0;
					boolean flipped = (mapData[offset] & 0x40) != 0;
					boolean primary = (mapData[offset] & 0x20) == 0;
					int srcY = tile / (primary ? primaryColumns : secondaryColumns) << 4;
					int srcX = tile % (primary ? primaryColumns : secondaryColumns) << 4;
					// Sprite transforms: 2 is TRANS_MIRROR and 1 is TRANS_MIRROR_ROT180. Both
					// together give 3, TRANS_ROT180.
					int transform = 0;
					if (mirrored)
						transform = 2;
					if (flipped)
						transform |= 0x1;
					mapGraphics.setClip(destX, destY, 16, 16);
					Image image = primary ? primaryTiles : secondaryTiles;
					// Tiles whose row lies past the sheet's height are not drawn.
					if (srcY + 16 <= image.getHeight())
						mapGraphics.drawRegion(image, srcX, srcY, 16, 16, transform, destX,
								destY, 20);
				}
				destX += 16;
				if (destX >= 256)
					destX -= 256;
			}
			destY += 16;
			if (destY >= mapBufferHeight)
				destY -= mapBufferHeight;
		}
	}

	private static void blitBackground(int srcX, int srcY, int width, int height, int destX, int destY) {
		setClip(graphics, destX, destY, width, height);
		drawImage(mapBuffer, destX - srcX, destY - srcY);
		blitOverlay(srcX, srcY, width, height, destX, destY);
	}

	private static void updateOverlayPosition() {
		int screenY;
		int offset;
		// The window follows the ball while it is not held and its action is not 0, otherwise
		// actors[overlayTarget]. It is clamped so the 60x75 area stays on the 240x320 screen.
		if (!ball.isInHand() && ball.action != 0) {
			overlayX = Actor.toScreenX(ball.x) - 30;
			screenY = Actor.toScreenY(ball.y - ball.z);
			offset = -38;
		} else {
			overlayX = Actor.toScreenX(actors[overlayTarget].x) - 30;
			screenY = Actor.toScreenY(actors[overlayTarget].y - actors[overlayTarget].z);
			offset = -65;
		}
		overlayY = screenY + offset;
		if (overlayX < 0)
			overlayX = 0;
		else if (overlayX + 60 > 240)
			overlayX = 240 - 60;
		if (overlayY < 0)
			overlayY = 0;
		else if (overlayY + 75 > 320)
			overlayY = 320 - 75;
	}

	private static void blitOverlay(int srcX, int srcY, int width, int height, int destX, int destY) {
		if (zoomWindowOn && destX <= overlayX + 60 && destX + width >= overlayX
				&& destY <= overlayY + 75 && destY + height >= overlayY) {
			// overlayGraphics uses coordinates relative to overlayX and overlayY, so the overlay
			// receives the same background pixels as the screen.
			setClip(overlayGraphics, destX - overlayX,
					destY - overlayY, width, height);
			overlayGraphics.drawImage(mapBuffer, destX - srcX - overlayX,
					destY - srcY - overlayY, 20);
			setClip(overlayGraphics, 0, 0, 60, 75);
		}
	}

	private static void drawOverlayWindow(int offset) {
		if (zoomWindowOn) {
			int left = 100 - offset;
			int top = overlayWindowY[courtVariant];
			setClip(graphics, left, top, 40, 49);
			// Frames 0-4 play animation 0 of sprite 16 over black and frames 5-19 play animation
			// 1. After that, -1 switches to the steady view. Sprite 17 is drawn from frame 6 on.
			if (introStep >= 0) {
				if (introStep < 50) {
					if (introStep < 5) {
						graphics.setColor(0);
						drawBar(left, top, 40, 49);
						drawAnimFrame(16, 0, introStep, left, top, 0, 0);
						introStep++;
					} else if (introStep < 20) {
						drawAnimFrame(16, 1, introStep - 5, left, top, 0, 0);
						if (introStep >= 6)
							sprites[17].paintParts(graphics, 0, left, top, 0, 0, 0, 0, -1);
						introStep++;
					} else
						introStep = -1;
				}
			} else {
				// Column pass: destination columns 2col and 2col+1 take source columns 3col and
				// 3col+1, and the row pass below does the same vertically. The 60x75 capture is
				// shrunk to 40x50 by keeping two of every three pixels.
				for (int col = 0; col < 20; col++) {
					setClip(overlayGraphics, col * 2, 0, 2, 75);
					overlayGraphics.drawImage(overlayImage, -col, 0, 20);
				}
				for (int row = 0; row < 25; row++) {
					setClip(overlayGraphics, 0, row * 2, 40, 2);
					overlayGraphics.drawImage(overlayImage, 0, -row, 20);
				}
				setClip(overlayGraphics, 0, 0, 40, 49);
				drawImage(overlayImage, left, top);
			}
			setClip(graphics, 0, 0, 240, 320);
		}
	}

	private static void drawBox(int fillColor, int borderColor, int x, int y, int width, int height) {
		setClip(graphics, 0, 0, 240, 320);
		if (fillColor != -1) {
			graphics.setColor(fillColor);
			graphics.fillRect(x, y, width, height);
		}
		// -1 skips the fill or the border, and a border equal to the fill is skipped. drawRect
		// with width-1 and height-1 keeps the outline inside the box.
		if (borderColor != -1 && borderColor != fillColor) {
			graphics.setColor(borderColor);
			graphics.drawRect(x, y, width - 1,
					height - 1);
		}
	}

	private static void clearArea(int x, int y, int width, int height) {
		setClip(graphics, x, y, width, height);
		drawBox(0, -1, x, y, width, height);
		setClip(graphics, 0, 0, 240, 320);
	}

	private static void setClip(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	private static void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2,
				y2);
	}

	private static void drawImage(Image image, int x, int y) {
		graphics.drawImage(image, x, y, 20);
	}

	private static void drawBar(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	private static void drawScrollingText(String string, int y, int flags) {
		textVisible = false;
		wrapText(string, 0, 0, flags);
		textVisible = true;
		// A measuring pass with textVisible off sets textWidth, and copies then repeat every
		// textWidth+40 pixels. The first x lies in (-(textWidth+40), 0] and moves 2 pixels per
		// frame (frameCount). Example: textWidth 160 and frameCount 30 give x -60, then 140.
		int x = ((int) (-frameCount
				% ((textWidth + 40) / 2))) * 2;
		while (x < 240) {
			wrapText(string, x, y, flags);
			x += textWidth + 40;
		}
	}

	private static int wrapText(String string, int x, int y, int flags) {
		return wrapText(string, x, y, flags, 1000);
	}

	/**
	 * Breaks the text into lines no wider than maxWidth and draws them when textVisible is set.
	 * '^' ends a line, '|' followed by a digit switches the color. Returns the number of lines.
	 */
	private static int wrapText(String string, int x, int y, int flags, int maxWidth) {
		if (string == null)
			return 0;
		int length = string.length();
		int lineStart = 0;
		int pos = 0;
		int maxLineWidth = 0;
		// flags: bits 0-3 are the start color, bits 4-7 the alignment (16 centres on x, 32 ends at
		// x), bits 12-15 index fontIndexes (the font sheet), and bits 16-23 are the line height.
		int fontFlags = flags & 0xf000;
		int color = flags & 0xf;
		int lineHeight = (flags & 0xff0000) >> 16;
		textHeight = 0;
		// In paged mode, drawing resumes at pageStart and stops after four lines, leaving the next
		// start in nextPageStart. pageEnded is set once the text is used up.
		if (pagedMode) {
			lineStart = pos = pageStart;
			pageEnded = false;
		}
		int align = flags & 0xf0;
		int font = fontIndexes[fontFlags >> 12];
		int lines = 0;
		while (lineStart < length) {
			int lineWidth = 0;
			int breakPos = pos + 1;
			int breakWidth = 0;
			while (pos < length) {
				char c = string.charAt(pos);
				if (c == '^') {
					pos++;
					break;
				}
				if (c == '|') {
					pos += 2;
					continue;
				}
				int charWidth;
				// This width mapping must match the glyph mapping in the drawing loop, or lines
				// are measured and drawn at different widths. Other characters take 5 pixels, or
				// none at the start of a line.
				if (c >= '!' && c <= 'z')
					charWidth = sprites[font].getCellWidth(c - 33);
				else if (c == '\u00a9')
					charWidth = sprites[font].getCellWidth(92);
				else if (c == '\u00ba' || c == '\u00b0')
					charWidth = sprites[font].getCellWidth(93);
				else if (c == '\u00a1')
					charWidth = sprites[font].getCellWidth(119);
				else if (c >= '\u00bf' && c <= '\u00ff')
					charWidth = sprites[font].getCellWidth(charMap[c - 191]);
				else if (c == '{')
					charWidth = sprites[font].getCellWidth(97);
				else if (lineWidth == 0)
					charWidth = 0;
				else
					charWidth = 5;
				lineWidth += charWidth;
				if (lineWidth <= maxWidth) {
					// A space before '!' or ':' is not a break point, so that mark stays on the
					// line with the word before it. breakWidth drops the 5-pixel space that would
					// end the line.
					if (c == ' ') {
						char next = '\0';
						if (pos + 1 < length)
							next = string.charAt(pos + 1);
						if (next != '!' && next != ':') {
							breakPos = pos;
							breakWidth = lineWidth - 5;
						}
					} else if (c == '.' || c == '!' || c == ':') {
						breakPos = pos;
						breakWidth = lineWidth;
					}
					pos++;
					continue;
				}
				if (pos > 0)
					pos++;
				// With no earlier break point, the line ends after the character that overflowed.
				if (breakWidth > 0) {
					lineWidth = breakWidth;
					pos = breakPos + 1;
				}
				break;
			}
			if (maxLineWidth < lineWidth)
				maxLineWidth = lineWidth;
			if (textVisible) {
				int drawX = align == 32 ? x - lineWidth : align == 16 ? x - lineWidth / 2 : x;
				int glyph;
				for (int i = lineStart;
						i < pos
								&& (glyph = string.charAt(i)) != '^';
						i++) {
					if (glyph == '|') {
						// The character after '|' is read as a digit, so "|3" gives color 3.
						color = string.charAt(i + 1) - 48;
						i++;
						continue;
					}
					if (glyph < 128) {
						if (glyph >= 33 && glyph <= 122)
							glyph -= 33;
						else if (glyph == 123)
							glyph = 97;
						else {
							drawX += i != lineStart ? 5 : 0;
							continue;
						}
					} else if (glyph == 169)
						glyph = 92;
					else if (glyph == 161)
						glyph = 119;
					else if (glyph == 186 || glyph == 176)
						glyph = 93;
					else if (glyph >= 191 && glyph <= 255)
						glyph = charMap[glyph - 191];
					else {
						drawX += i != lineStart ? 5 : 0;
						continue;
					}
					// Glyphs more than one line height above or below the 320-pixel screen are
					// skipped.
					if (y < -lineHeight || y > 320 + lineHeight)
						continue;
					if (drawX >= 0)
						sprites[font].paintParts(graphics, glyph, drawX, y, 0, 0, 0, color, -1);
					drawX += sprites[font].getCellWidth(glyph);
				}
			}
			lineStart = pos;
			y += lineHeight;
			// Font 25 lines are 5 pixels further apart, but textHeight does not include this.
			if (fontIndexes[fontFlags >> 12] == 25)
				y += 5;
			textHeight += lineHeight;
			lines++;
			if (pagedMode) {
				if (lineStart >= length)
					pageEnded = true;
				if (lines >= 4) {
					nextPageStart = lineStart;
					break;
				}
			}
		}
		textWidth = maxLineWidth;
		return lines;
	}

	public static boolean isHeld(int mask) {
		if ((heldKeys & mask) != 0)
			return true;
		return false;
	}

	public static boolean isKeyPressed(int mask) {
		if ((pressedKeys & mask) != 0)
			return true;
		return false;
	}

	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
			case -7:
				return 1048576;
			case -6:
				return 2097152;
			case -5:
				return 16;
			case -4:
				return 8;
			case -3:
				return 4;
			case -2:
				return 2;
			case -1:
				return 1;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
				// Digit keys 0 to 9 map to bits 8 to 17, and '*' and '#' to bits 18 and 19.
				// Unlisted codes give 0.
				return 256 << keyCode - 48;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		keyMask = keyCodeToMask(keyCode);
		pendingPresses |= keyMask;
		holdFrames = 0;
		checkCheatInput();
	}

	/** Follows the key sequences of the cheat codes and applies a code once five keys match. */
	private static void checkCheatInput() {
		// pendingPresses holds every key pressed since the last frame, so a step matches only when
		// exactly that key was pressed alone. The first matching key fixes cheatKind, later keys
		// must follow that same sequence, and any miss starts over. Only screenId 3 and 5 advance
		// a sequence, and only its first five entries are read.
		if (cheatProgress < 5) {
			if (screenId != 5 && screenId != 3) {
				cheatProgress = 0;
				cheatKind = -1;
			} else if (cheatKind == -1) {
				if (screenId == 3) {
					if (pendingPresses == cheatSixth[cheatProgress]) {
						cheatProgress++;
						cheatKind = 5;
					} else if (pendingPresses == cheatFourth[cheatProgress]) {
						cheatProgress++;
						cheatKind = 3;
					} else {
						cheatProgress = 0;
						cheatKind = -1;
					}
				} else if (pendingPresses == cheatFirst[cheatProgress]) {
					cheatProgress++;
					cheatKind = 0;
				} else if (pendingPresses == cheatSecond[cheatProgress]) {
					cheatProgress++;
					cheatKind = 1;
				} else if (pendingPresses == cheatThird[cheatProgress]) {
					cheatProgress++;
					cheatKind = 2;
				} else if (pendingPresses == cheatFifth[cheatProgress]) {
					cheatProgress++;
					cheatKind = 4;
				} else {
					cheatProgress = 0;
					cheatKind = -1;
				}
			} else if (pendingPresses == cheatFirst[cheatProgress] && cheatKind == 0)
				cheatProgress++;
			else if (pendingPresses == cheatSecond[cheatProgress] && cheatKind == 1)
				cheatProgress++;
			else if (pendingPresses == cheatThird[cheatProgress] && cheatKind == 2)
				cheatProgress++;
			else if (pendingPresses == cheatFourth[cheatProgress] && cheatKind == 3)
				cheatProgress++;
			else if (pendingPresses == cheatFifth[cheatProgress] && cheatKind == 4)
				cheatProgress++;
			else if (pendingPresses == cheatSixth[cheatProgress] && cheatKind == 5)
				cheatProgress++;
			else {
				cheatProgress = 0;
				cheatKind = -1;
			}
		}
		if (cheatProgress == 5) {
			if (cheatKind == 0) {
				if (gameMode <= 4) {
					if (teamStats[0] <= teamStats[19])
						teamStats[0] = (short) (teamStats[19] + 1);
					if (period < 3)
						period = 3;
					timeLeftMillis = 1000L;
				} else if (gameMode == 8) {
					timeLeftMillis = 1000L;
					teamStats[0] = 99;
				} else if (gameMode == 16) {
					actors[5].setAction(-1);
					actors[0].setAction(33);
					actors[0].subState = 112;
					Creature.dunkScores[0] = 99;
				}
			} else if (cheatKind == 1 && gameMode <= 4) {
				if (teamStats[19] <= teamStats[0])
					teamStats[19] = (short) (teamStats[0] + 1);
				if (period < 3)
					period = 3;
				timeLeftMillis = 1000L;
			} else if (cheatKind == 2)
				timeLeftMillis = 1000L;
			else if (cheatKind == 4 && gameMode <= 4) {
				timeLeftMillis = 1000L;
				teamStats[0] = 0;
				teamStats[19] = 0;
			} else if (cheatKind == 5)
				alwaysWin = !alwaysWin;
			else {
				saveData[14] = 5;
				saveData[15] = 8;
				saveData[18] = 50;
				saveData[19] = 1;
				saveData[20] = 1;
				saveData[21] = 8;
				saveRecord(true);
			}
			// Resets so the next code starts from its first key.
			cheatProgress = 0;
			cheatKind = -1;
		}
	}

	protected final void keyReleased(int keyCode) {
		pendingReleases |= keyCodeToMask(keyCode);
		holdFrames = 0;
		keyMask = 0;
	}

	public static void resetKeys() {
		pendingReleases = pendingPresses = heldKeys = keyMask
				= pressedKeys = releasedKeys = activeKeys = 0;
	}

	public static void clearSelectKeys() {
		// 0x2000 and 0x100 are the '5' and '0' bits, and 0x10 is key -5. These keys read as not
		// held until pressed again.
		heldKeys &= ~0x2010;
		heldKeys &= ~0x100;
	}

	private static void updateKeys() {
		// Presses and releases gathered by the key callbacks since the last frame are latched
		// here. Setting before clearing means a key pressed and released within one frame reads as
		// pressed for that frame but not held.
		pressedKeys = pendingPresses;
		releasedKeys = pendingReleases;
		heldKeys |= pressedKeys;
		heldKeys &= ~releasedKeys;
		pendingPresses = 0;
		pendingReleases = 0;
		// 4100 is '4' or key -3, and 16392 is '6' or key -4. holdFrames counts frames these are
		// held, and every key event resets it to 0.
		if ((screenId == 13 || screenId == 17
				|| screenId == 6)
				&& (isHeld(4100) || isHeld(16392)))
			holdFrames++;
		// activeKeys also includes this frame's presses, so a tap shorter than a frame still
		// counts.
		activeKeys = 0;
		activeKeys |= heldKeys;
		activeKeys |= pressedKeys;
	}

	public final void hideNotify() {
		// A second hideNotify does nothing while interrupted is set.
		if (interrupted) return;
		savedTrack = -1;
		interrupted = true;
		// When in-game music plays in state 5, savedTrack stays -1 and showNotify restarts that
		// music instead. The sleep and repeated flushes give the sound player time to stop.
		if (screenId != 5 || !canPause) savedTrack = SoundPlayer.currentSound;
		SoundPlayer.stop();
		SoundPlayer.stop();
		Thread.yield();
		try {
			Thread.sleep(600L);
		} catch (Exception e) {
		}
		for (int i = 0; i < 30; i++) {
			SoundPlayer.stop();
			Thread.yield();
		}
		Thread.yield();
	}

	public final void showNotify() {
		// Keys held during the interruption are cleared, and frame timing restarts from now.
		pressedKeys = releasedKeys = heldKeys = pendingPresses
				= pendingReleases = 0;
		lastTickTime = System.currentTimeMillis();
		if (screenId == 5 && canPause)
			enterScreen(gameMode >= 8 && gameMode <= 64 ? 27 : 26, 0);
		interrupted = true;
		try {
			Thread.sleep(600L);
		} catch (Exception exception) {
		}
	}

    static int stage;                   // step of loadStep, and of the credits screen

    private static String[] loadStrings(String filename, int lang) {
        try {
            DataInputStream dis = openStream(filename);
            // The file holds an unsigned short count, then that many modified-UTF-8 strings.
            int count = dis.readUnsignedShort();
            String[] strings = new String[count];
            for (int i = 0; i < count; i++) strings[i] = dis.readUTF();
            closeStream(dis);
            if (lang == 0) {
                // Language 0 needs at least 383 strings. A shorter table throws, and the method
                // returns null.
                strings[380] += "|1Alex Rowan^|1Blair Ostin^|1Casey Mart^|1Dana Perle";
                strings[381] += "|1Eli Varn^|1Finn Holt^|1Gale Rusk^|1Hale Doran^|1Ivo Tamm^|1Jory Kest^|1Kit Lomax^|1Lane Pryor^|1Milo Stroud^|1Noel Bram^|1Oren Vale^|1Pax Telford^|1Quin Marsh^|1Rhys Olden^|1Sage Corrin^|1Tate Wilder";
                strings[382] += "|1Uma Fenwick^|1Vera Ashby^|1Wren Calder";
            }
            return strings;
        } catch (Exception e) { return null; }
    }

    // Rebuilds a PNG from its header, tail and the chosen palette chunk
    public static Image createPaletteImage(byte[] data, int palette) {
        // The data starts with three little-endian lengths: head, tail and one palette. Every
        // palette block has that same length.
        int headLen = readShortLE(data, 0);
        int tailLen = readShortLE(data, 2);
        int paletteLen = readShortLE(data, 4);
        byte[] png = new byte[headLen + tailLen + paletteLen];
        System.arraycopy(data, 6, png, 0, headLen);
        System.arraycopy(data, 6 + headLen, png, headLen + paletteLen, tailLen);
        // The palette block sits after the tail and two skipped bytes, but is written between head
        // and tail. With headLen 33, tailLen 100, paletteLen 20 and palette 2 it is read from
        // 6+33+100+2+40 = 181.
        System.arraycopy(data, 6 + headLen + tailLen + 2 + palette * paletteLen, png, headLen, paletteLen);
        return Image.createImage(png, 0, headLen + paletteLen + tailLen);
    }

    private static int readShortLE(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    public static boolean isDifferent(boolean first, boolean second) {
        if (first != second) {
            return true;
        }
        return false;
    }

    // Loads one stage of resources per call and draws the progress
    private static void loadStep() {
        // Each call runs one stage and then increments it. Stage 0 must load the string table and
        // sprite 23 first, because every later stage draws a frame of that sprite.
        if (stage != -1) {
            if (stage == 0) {
                saveRecord(false);
                textTable = loadStrings("/0str.bin", 0);
                sprites = new SpriteSheet[26];
                sprites[23] = new SpriteSheet(readEntry(openStream(textTable[0]), 0));
                sprites[23].buildRange(0, 0, -1, -1, true);
                new Creature(0, 0);
                drawBox(0, -1, 0, 0, 240, 320);
            }
        } else {
            drawBox(0, -1, 0, 0, 240, 320);
        }
        if (stage == 51) {
            sprites[6] = new SpriteSheet(readEntry(openStream(textTable[40]), 0));
            sprites[6].loadImages(textTable[40], 4);
            sprites[6].clearCache();
        } else if (stage == 52) {
            loadSounds();
        } else if (stage == 53) {
            sprites[15] = new SpriteSheet(readEntry(openStream(textTable[48]), 0));
            sprites[15].buildRange(0, 0, -1, -1, true);
        } else if (stage == 54) {
            sprites[25] = new SpriteSheet(readEntry(openStream(textTable[43]), 0));
            sprites[25].loadImages(textTable[43], 4);
        } else if (stage == 55) {
            playerNames = loadStrings(textTable[50], 2);
            teamNames = loadStrings(textTable[51], 2);
            igpTexts = loadStrings("/IGP0.bin", 1);
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception e) { }
        } else if (stage == 56) {
            sprites[14] = new SpriteSheet(readEntry(openStream(textTable[31]), 0));
            sprites[14].buildRange(0, 0, -1, -1, true);
        } else if (stage == 57) {
            sprites[24] = new SpriteSheet(readEntry(openStream(textTable[45]), 0));
            sprites[24].buildRange(0, 0, -1, -1, true);
            sprites[21] = new SpriteSheet(readEntry(openStream(textTable[46]), 0));
            sprites[21].buildRange(0, 0, -1, -1, true);
        } else if (stage == 58) {
            loadLayouts();
        } else {
            if (stage == 59) {
                sprites[10] = new SpriteSheet(readEntry(openStream(textTable[26]), 0));
                sprites[10].buildRange(0, 0, -1, -1, true);
            } else if (stage == 60) {
                sprites[20] = new SpriteSheet(readEntry(openStream(textTable[49]), 0));
                sprites[20].buildRange(0, 0, -1, -1, true);
            } else if (stage == 61) {
                playerRecords = readEntry(openStream(textTable[11]), 0);
            } else if (stage == 62) {
                teamRecords = readEntry(openStream(textTable[10]), 0);
            } else if (stage == 63) {
                loadPromoEntries();
                igpSheet = new SpriteSheet(readEntry(openStream("/IGP.bin"), 0));
                igpSheet.buildRange(0, 0, -1, -1, true);
                loadIgpEntry(-1);
            } else if (stage >= 64 && stage < 85) {
                // IGP entries 0..20 load only after stage 63 has reset and loaded the sheet.
                loadIgpEntry(stage - 64);
            } else if (stage == 86) {
                // The increment at the end turns this -1 into 0.
                stage = -1;
                enterScreen(49, 0);
                delayFrames = 5;
            }
        }
        resetKeys();
        collectGarbage();
        if (stage >= 1) {
            drawBox(0, -1, 0, 0, 240, 320);
            drawAnimFrame(23, 0, stage - 1, 120, 160, 0, 0);
            if (stage >= 50) {
                // Progress bar
                drawBox(-1, 16777215, 59, 290, 122, 4);
                // The bar width is 120*(stage-49)/36: 3 pixels at stage 50 and the full 120 at
                // stage 85.
                drawBox(16711680, -1, 60, 291, 120 * (stage - 50 + 1) / 36, 2);
            }
        }
        stage++;
    }

    private static void handleStartChoice() {
        drawLayout(49, true);
        if (isKeyPressed(1025)) {
            // Adding 2 before the modulo keeps the index non-negative, so 0 moves to 1.
            menuIndex = (menuIndex - 1 + 2) % 2;
            return;
        }
        if (isKeyPressed(65538)) {
            menuIndex = (menuIndex + 1) % 2;
            return;
        }
        if (isKeyPressed(2105360)) {
            if (menuIndex == 1) {
                soundOn = true;
            }
            releaseSheet(23);
            screenId = 29;
            SoundPlayer.play(5, false);
            resetKeys();
            frameCount = 0L;
        }
    }

    private static void showSplash() {
        if (savedTrack == 5) {
            SoundPlayer.play(savedTrack, false);
            // Play is retried each frame until track 5 is reported current. Clearing savedTrack
            // then stops the retries.
            if (SoundPlayer.currentSound == savedTrack) {
                savedTrack = -1;
            }
        }
        drawBox(2173801, -1, 0, 0, 240, 320);
        drawImage(splashImage, 0, 0);
        // Blinking text
        if (frameCount % 12L < 6L) {
            wrapText(textTable[403], 120, 160, 4113);
        }
        if (pressedKeys != 0) {
            resetKeys();
            enterScreen(32, 0);
            splashImage = null;
        }
    }

    public static DataInputStream openStream(String name) {
        try {
            // Absolute names resolve from the archive root.
            return new DataInputStream(new Object().getClass().getResourceAsStream(name));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readEntry(DataInputStream stream, int index) {
        try {
            // Errors in seekEntry are swallowed, so the buffer gets whatever size entrySize last
            // held.
            seekEntry(stream, index);
            byte[] data = new byte[entrySize];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Reads the offset table and skips to the given entry
    private static void seekEntry(DataInputStream stream, int index) {
        try {
            // The table holds one big-endian end offset per entry, counted from the end of the
            // table.
            entrySize = stream.readUnsignedShort();
            entryEnds = new byte[entrySize * 4];
            stream.readFully(entryEnds);
            int offset = 0;
            if (index > 0) {
                offset = readInt(entryEnds, (index - 1) * 4);
            }
            // An entry spans from the previous end offset (0 for entry 0) to its own. With ends
            // 10, 25, 40, entry 1 starts at 10 and is 15 bytes long.
            entrySize = readInt(entryEnds, index * 4) - offset;
            stream.skip(offset);
        } catch (Exception e) { }
    }

    private static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    private static int readSignedShort(byte[] data, int offset) {
        // The high byte keeps its sign, so 0xFF, 0x38 gives -200.
        return data[offset] << 8 | data[offset + 1] & 0Xff;
    }

    private static int readInt(byte[] data, int off) {
        return data[off] << 24 | (data[off + 1] & 0x00ff) << 16 | (data[off + 2] & 0x00ff) << 8 | data[off + 3] & 0x00ff;
    }

    private static void writeShort(byte[] data, int off, int v) {
        data[off + 1] = (byte) (v & 0x00ff);
        // Big-endian, low 16 bits only. readSignedShort reads values back as -32768..32767, and
        // readShort as 0..65535.
        data[off] = (byte) (v >> 8 & 0x00ff);
    }

    private static void closeStream(InputStream s) {
        try { s.close(); } catch (Exception e) { }
        collectGarbage();
    }

    static void vibrate() {
        // The catch also covers saveData being null before the save is loaded.
        try { if (saveData[5] == 1) display.vibrate(500); } catch (Exception e) { }
    }

    // ---- Season: standings, player leaders and simulated results ----

    private static int countWins(int team, int from, int to) {
        // Each cell of the 30 by 30 matrix at offset 78 keeps its points in the top three bits,
        // 0..7, so cell 0xE5 counts 7.
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += (saveData[78 + team * 30 + i] & 0xFF) >> 5;
        }
        return sum;
    }

    private static int countLosses(int team) {
        return saveData[48 + team] - countWins(team, 0, 30);
    }

    /**
     * Returns 1 when first may stay ahead of second, and 0 when callers should swap them. A tie on
     * total points falls to points within each team's own half: columns 0..14 for teams 0..14, and
     * 15..29 for the rest; a tie there to the points of their games against each other, and a tie
     * there to the player's team.
     */
    private static int ranksBefore(int first, int second) {
        int firstWins = countWins(first, 0, 30);
        int secondWins = countWins(second, 0, 30);
        if (firstWins < secondWins) return 0;
        if (firstWins == secondWins) {
            int firstHalfWins = countWins(first, first < 15 ? 0 : 15, first < 15 ? 15 : 30);
            int secondHalfWins = countWins(second, second < 15 ? 0 : 15, second < 15 ? 15 : 30);
            if (firstHalfWins < secondHalfWins) return 0;
            if (firstHalfWins == secondHalfWins) {
                int won = countWins(first, second, second + 1), lost = countWins(second, first, first + 1);
                if (won < lost) return 0;
                if (won > lost || first == saveData[40]) return 1;
                return 0;
            }
            return 1;
        }
        return 1;
    }

    private static void swapBytes(byte[] data, int first, int second) {
        byte tmp = data[first];
        data[first] = data[second];
        data[second] = tmp;
    }

    /**
     * Swaps target with the slot in 1518..1547 that holds the same value as source. If no slot
     * matches, nothing changes.
     */
    private static void moveToSlot(byte[] data, int target, int source) {
        byte tmp = data[target];
        for (int i = 1518; i < 1548; i++) {
            if (data[i] == data[source]) {
                data[target] = data[source];
                data[i] = tmp;
                return;
            }
        }
    }

    private static void updateLeaders() {
        int[] order = sortedIndices(0, 300);
        for (int i = 0; i < 5; i++) {
            writeShort(saveData, 1548 + i * 2, order[i]);
        }
    }

    private static int[] sortedIndices(int start, int count) {
        int[] indices = new int[count];
        for (int k = start; k < start + count; k++) {
            indices[k - start] = k;
        }
        byte[] temp = new byte[count];
        System.arraycopy(saveData, 1188 + start, temp, 0, count);
        // Only ten passes run, so just the first ten indices are sure to be in order. The strict
        // comparison keeps lower indices first on ties. Keys are signed bytes, so 0x80 and above
        // rank below 0.
        for (int n = 0; n < 10; n++) {
            for (int m = count - 1; m > n; m--) {
                if (temp[m] > temp[m - 1]) {
                    swapBytes(temp, m, m - 1);
                    int swapIdx = indices[m];
                    indices[m] = indices[m - 1];
                    indices[m - 1] = swapIdx;
                }
            }
        }
        return indices;
    }

    private static void sortStandings() {
        for (int m = 0; m < 6; m++) {
            // Bubble sort within each of the six 5-byte groups at 1488..1517, best first.
            for (int n = m * 5 + 4; n > m * 5; n--) {
                for (int i1 = m * 5; i1 < n; i1++) {
                    if (ranksBefore(saveData[1488 + i1], saveData[1488 + i1 + 1]) == 0) {
                        swapBytes(saveData, 1488 + i1, 1488 + i1 + 1);
                    }
                }
            }
        }
        // Group leaders go to the heads of two 15-slot halves, 1518..1532 and 1533..1547.
        // moveToSlot swaps, so the 30-byte table keeps the same set of values.
        moveToSlot(saveData, 1518, 1488);
        moveToSlot(saveData, 1519, 1493);
        moveToSlot(saveData, 1520, 1498);
        moveToSlot(saveData, 1533, 1503);
        moveToSlot(saveData, 1534, 1508);
        moveToSlot(saveData, 1535, 1513);
        for (int n1 = 14; n1 > 3; n1--) {
            for (int i1 = 3; i1 < n1; i1++) {
                if (ranksBefore(saveData[1518 + i1], saveData[1518 + i1 + 1]) == 0) {
                    swapBytes(saveData, 1518 + i1, 1518 + i1 + 1);
                }
            }
        }
        for (int n1 = 29; n1 > 18; n1--) {
            for (int i1 = 18; i1 < n1; i1++) {
                if (ranksBefore(saveData[1518 + i1], saveData[1518 + i1 + 1]) == 0) {
                    swapBytes(saveData, 1518 + i1, 1518 + i1 + 1);
                }
            }
        }
        // This runs after the 3..14 sort, so slot 3 already holds the best team outside the three
        // group leaders. Sorting 0..3 then ranks the leaders and that team together. The 15..18
        // sort below does the same for the second half.
        for (int n1 = 3; n1 > 0; n1--) {
            for (int i1 = 0; i1 < n1; i1++) {
                if (ranksBefore(saveData[1518 + i1], saveData[1518 + i1 + 1]) == 0) {
                    swapBytes(saveData, 1518 + i1, 1518 + i1 + 1);
                }
            }
        }
        for (int n1 = 18; n1 > 15; n1--) {
            for (int i1 = 15; i1 < n1; i1++) {
                if (ranksBefore(saveData[1518 + i1], saveData[1518 + i1 + 1]) == 0) {
                    swapBytes(saveData, 1518 + i1, 1518 + i1 + 1);
                }
            }
        }
    }

    private static void simulateRound(boolean skipPlayer, boolean nextRound) {
        // Copy 1158 -> 978
        System.arraycopy(saveData, 1158, saveData, 978, 30);
        if (nextRound) saveData[46]++;
        for (int i = 0; i < 30; i++) {
            if ((saveData[978 + i] & 0x40) != 0) {
                int opponent = saveData[978 + i] & 0x3f;
                int scorer = 0;
                if (opponent == saveData[40] || i == saveData[40]) {
                    if (skipPlayer) continue;
                    // scorer is only a flag here. It is overwritten with the encoded record
                    // further down.
                    if (alwaysWin) scorer = 1; else scorer = 0;
                }
                byte[] result = simulateMatch(i, opponent);
                if (scorer == 1 && ((i == saveData[40] && result[1] > result[0]) || (opponent == saveData[40] && result[0] > result[1]))) {
                    byte temp = result[0];
                    result[0] = result[1];
                    result[1] = temp;
                }
                writeShort(saveData, 1098 + i * 2, result[0]);
                writeShort(saveData, 1098 + opponent * 2, result[1]);
                // Equal scores take the else branch and record the opponent's side.
                if (result[0] > result[1]) {
                    // Winner index times ten plus result[2], so winner 7 with 3 gives 73.
                    scorer = i * 10 + result[2];
                    writeShort(saveData, 1038 + i * 2, scorer);
                } else {
                    scorer = opponent * 10 + result[2];
                    writeShort(saveData, 1038 + opponent * 2, scorer);
                }
                updateSeasonTable(i, opponent, result[0] > result[1], scorer);
            }
        }
    }

    private static boolean canPlayMatch() {
        // A value of 30 lies outside the 0..29 team indices used in simulateRound, and only that
        // value makes this false.
        if ((saveData[1158 + saveData[40]] & 0x3f) == 30) return false;
        return true;
    }
    static int levelCount;

    private static void processTurn(boolean playerPlayed)
    {
        // Bracket mode: each pairing k owns two side ids at 1560+k*2, two win counters at
        // 1576+k*2, two score shorts at 1592+k*4 and two result shorts at 1624+k*4.
        if (saveData[1558] != 0) // several pairings in the current round
        {
            boolean playerSeriesOver = false;
            boolean playerWonSeries = false;
            int scorer = 0;
            for (int k = 0; k < saveData[1558]; k++)
            {
                int winsNeeded = getWinsNeeded();
                // A side that already reached the win threshold closes the pairing, so its shorts
                // are zeroed instead of played again.
                if (saveData[1576 + k * 2] >= winsNeeded || saveData[1576 + k * 2 + 1] >= winsNeeded)
                {
                    writeShort(saveData, 1592 + k * 4, 0);
                    writeShort(saveData, 1592 + k * 4 + 2, 0);
                    writeShort(saveData, 1624 + k * 4, 0);
                    writeShort(saveData, 1624 + k * 4 + 2, 0);
                }
                else
                {
                    if (playerPlayed && (saveData[1560 + k * 2] == saveData[40]
                            || saveData[1560 + k * 2 + 1] == saveData[40]))
                    {
                        // -1 means no roll yet this turn, so the cells are set and the roll is
                        // taken only once however many pairings include the player.
                        if (bestPlayer == -1)
                        {
                            normalizeStat(1, 2, true);
                            normalizeStat(12, 13, true);
                            normalizeStat(20, 21, true);
                            normalizeStat(31, 32, true);
                            bestPlayer = pickBestPlayer();
                        }
                        // A result is encoded as winner id * 10 + last roll digit, and the same
                        // number counts into 1188+code. For example, winner 3 with roll 47 gives
                        // 37 and bumps saveData[1225].
                        int scorerSlot = bestPlayer % 10;
                        if (saveData[1560 + k * 2] == saveData[40])
                        {
                            writeShort(saveData, 1592 + k * 4, teamStats[0]);
                            writeShort(saveData, 1592 + k * 4 + 2, teamStats[19]);
                            if (teamStats[0] > teamStats[19])
                            {
                                scorer = scorerSlot + saveData[1560 + k * 2] * 10;
                                writeShort(saveData, 1624 + k * 4, scorer);
                                saveData[1576 + k * 2]++;
                                saveData[1188 + scorerSlot + saveData[40] * 10]++;
                            }
                            else
                            {
                                scorer = scorerSlot + saveData[1560 + k * 2 + 1] * 10;
                                writeShort(saveData, 1624 + k * 4 + 2, scorer);
                                saveData[1576 + k * 2 + 1]++;
                                saveData[1188 + scorerSlot + saveData[1560 + k * 2 + 1] * 10]++;
                            }
                        }
                        else
                        {
                            writeShort(saveData, 1592 + k * 4, teamStats[19]);
                            writeShort(saveData, 1592 + k * 4 + 2, teamStats[0]);
                            if (teamStats[0] > teamStats[19])
                            {
                                scorer = scorerSlot + saveData[1560 + k * 2 + 1] * 10;
                                writeShort(saveData, 1624 + k * 4 + 2, scorer);
                                saveData[1576 + k * 2 + 1]++;
                                saveData[1188 + scorerSlot + saveData[40] * 10]++;
                            }
                            else
                            {
                                scorer = scorerSlot + saveData[1560 + k * 2] * 10;
                                writeShort(saveData, 1624 + k * 4, scorer);
                                saveData[1576 + k * 2]++;
                                saveData[1188 + scorerSlot + saveData[1560 + k * 2] * 10]++;
                            }
                        }
                    }
                    else
                    {
                        // k*2 is always even, so this depends only on the turn index at 1559.
                        boolean firstHome = isHomeSlot(saveData[1559], k * 2);
                        byte[] result = simulateMatch(firstHome ? saveData[1560 + k * 2] : saveData[1560 + k * 2 + 1],
                                firstHome ? saveData[1560 + k * 2 + 1] : saveData[1560 + k * 2]);
                        writeShort(saveData, 1592 + k * 4, result[firstHome ? 0 : 1]);
                        writeShort(saveData, 1592 + k * 4 + 2, result[firstHome ? 1 : 0]);
                        // The winner is the higher value in the lookup result, read through the
                        // same swap used for the lookup order.
                        if (result[0] > result[1] && firstHome == true || result[0] < result[1] && firstHome == false)
                        {
                            scorer = saveData[1560 + k * 2] * 10 + result[2];
                            writeShort(saveData, 1624 + k * 4, scorer);
                            saveData[1576 + k * 2]++;
                            saveData[1188 + scorer]++;
                        }
                        else
                        {
                            scorer = saveData[1560 + k * 2 + 1] * 10 + result[2];
                            writeShort(saveData, 1624 + k * 4 + 2, scorer);
                            saveData[1576 + k * 2 + 1]++;
                            saveData[1188 + scorer]++;
                        }
                    }
                }
            }
            // find the player's pairing if it has been decided
            for (int j = 0; j < saveData[1558]; j++)
            {
                int winsNeeded = getWinsNeeded();
                if ((saveData[1560 + j * 2] == saveData[40] || saveData[1560 + j * 2 + 1] == saveData[40])
                        && (saveData[1576 + j * 2] == winsNeeded || saveData[1576 + j * 2 + 1] == winsNeeded))
                {
                    if (saveData[1576 + j * 2] == winsNeeded && saveData[1560 + j * 2] == saveData[40]
                            || saveData[1576 + j * 2 + 1] == winsNeeded && saveData[1560 + j * 2 + 1] == saveData[40])
                    {
                        playerWonSeries = true;
                    }
                    playerSeriesOver = true;
                    break;
                }
            }
            // The turn counter is raised before the all-decided test, so it moves on even when the
            // round ends here.
            saveData[1559]++;
            updateLeaders();
            boolean roundOver = true;
            for (int i = 0; i < saveData[1558]; i++)
            {
                int winsNeeded = getWinsNeeded();
                if (saveData[1576 + i * 2] < winsNeeded && saveData[1576 + i * 2 + 1] < winsNeeded)
                {
                    roundOver = false;
                    break;
                }
            }
            // Losing the player's pairing ends the round for the player even if other pairings are
            // still open.
            if (playerSeriesOver == true && playerWonSeries == false)
            {
                roundOver = true;
            }
            if (roundOver)
            {
                // This reduces to "player lost, or player won with a single pairing left". A won
                // earlier round leaves 1663 as it was: 0x10 marks a loss and 0x20 a final win.
                if ((saveData[1558] <= 1 || playerWonSeries == false) && (saveData[1558] == 1 || playerWonSeries == false))
                {
                    if (playerWonSeries == false)
                    {
                        saveData[1663] = 0x10;
                    }
                    else
                    {
                        saveData[1663] = 0x20;
                    }
                }
                // This flag (1662) marks the round as over, and updatePlayoffHub reads it.
                saveData[1662] = 1;
            }
        }
        else
        {
            simulateRound(playerPlayed, true);
            if (playerPlayed)
            {
                if (bestPlayer == -1)
                {
                    normalizeStat(1, 2, true);
                    normalizeStat(12, 13, true);
                    normalizeStat(20, 21, true);
                    normalizeStat(31, 32, true);
                    bestPlayer = pickBestPlayer();
                }
                // Guards against pickBestPlayer itself returning -1, so the % 10 below never sees
                // the sentinel.
                if (bestPlayer == -1)
                {
                    bestPlayer = 0;
                }
                int scorerSlot = bestPlayer % 10;
                int scorer = scorerSlot;
                // The score shorts are indexed by side id at 1098 + id*2, and the result short
                // only for the winner at 1038 + id*2.
                writeShort(saveData, 1098 + saveData[40] * 2, teamStats[0]);
                writeShort(saveData, 1098 + opponentTeam * 2, teamStats[19]);
                if (teamStats[0] > teamStats[19])
                {
                    scorer = scorerSlot + saveData[40] * 10;
                    writeShort(saveData, 1038 + saveData[40] * 2, scorer);
                }
                else
                {
                    scorer = scorerSlot + opponentTeam * 10;
                    writeShort(saveData, 1038 + opponentTeam * 2, scorer);
                }
                // playerAtHome swaps which id is passed first, and the win flag is mirrored with
                // it. A tie goes to the opponent, as in the result stored above.
                if (playerAtHome)
                {
                    updateSeasonTable(saveData[40], opponentTeam, teamStats[0] > teamStats[19], scorer);
                }
                else
                {
                    updateSeasonTable(opponentTeam, saveData[40], teamStats[19] >= teamStats[0], scorer);
                }
            }
            if (saveData[47] == 0)
            {
                scheduleNextRound();
            }
            // This is not an else: if scheduleNextRound finds no games left and sets 1, it becomes
            // 2 in the same call.
            if (saveData[47] == 1)
            {
                saveData[47] = 2;
            }
            sortStandings();
            updateLeaders();
        }
        saveRecord(true);
    }

    // Sets the number of pairings and fills them from the previous round's results
    private static void startPlayoffRound(int seriesCount)
    {
        saveData[1558] = (byte) seriesCount;
        if (saveData[42] == 1)
        {
            // Seeds pairing i with entries i and 7-i of each eight-slot group. For i=0 that is
            // 1518 against 1525 and 1533 against 1540.
            if (saveData[1558] == 8)
            {
                for (int i = 0; i < 4; i++)
                {
                    saveData[1560 + i * 2] = saveData[1518 + i];
                    saveData[1560 + i * 2 + 1] = saveData[1525 - i];
                    saveData[1568 + i * 2] = saveData[1533 + i];
                    saveData[1568 + i * 2 + 1] = saveData[1540 - i];
                }
            }
            else
            {
                // Winners are picked by strict win count, so a tie goes to the second side. The
                // order of these in-place writes matters: each slot is read before it is
                // overwritten. For example, 1561 feeds the new 1560 before 1561 is rewritten.
                if (saveData[1558] == 4)
                {
                    saveData[1560] = saveData[1576] > saveData[1577] ? saveData[1560] : saveData[1561];
                    saveData[1561] = saveData[1582] > saveData[1583] ? saveData[1566] : saveData[1567];
                    saveData[1562] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    saveData[1563] = saveData[1580] > saveData[1581] ? saveData[1564] : saveData[1565];
                    saveData[1564] = saveData[1584] > saveData[1585] ? saveData[1568] : saveData[1569];
                    saveData[1565] = saveData[1590] > saveData[1591] ? saveData[1574] : saveData[1575];
                    saveData[1566] = saveData[1586] > saveData[1587] ? saveData[1570] : saveData[1571];
                    saveData[1567] = saveData[1588] > saveData[1589] ? saveData[1572] : saveData[1573];
                }
                if (saveData[1558] == 2)
                {
                    saveData[1560] = saveData[1576] > saveData[1577] ? saveData[1560] : saveData[1561];
                    saveData[1561] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    saveData[1562] = saveData[1580] > saveData[1581] ? saveData[1564] : saveData[1565];
                    saveData[1563] = saveData[1582] > saveData[1583] ? saveData[1566] : saveData[1567];
                }
                if (saveData[1558] == 1)
                {
                    // With one pairing left, a coin flip chooses which winner takes the first
                    // side.
                    if (Actor.randomInt(0, 2) == 0)
                    {
                        saveData[1560] = saveData[1576] > saveData[1577] ? saveData[1560] : saveData[1561];
                        saveData[1561] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    }
                    else
                    {
                        saveData[1561] = saveData[1576] > saveData[1577] ? saveData[1560] : saveData[1561];
                        saveData[1560] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    }
                }
            }
        }
        else if (saveData[1558] == 8)
        {
            if (Actor.randomInt(0, 2) == 0)
            {
                saveData[1560] = saveData[1518];
                saveData[1561] = saveData[1533];
            }
            else
            {
                saveData[1561] = saveData[1518];
                saveData[1560] = saveData[1533];
            }
            saveData[1558] = 1;
        }
        saveData[1559] = 0;
        saveData[1662] = 0;
        // Clears everything past the active side ids, including win counters, scores and the flags
        // at 1662/1663. It must run after the winner picks above, because they read the old win
        // counters.
        for (int i = 1560 + saveData[1558] * 2; i < 1664; i++)
        {
            saveData[i] = 0;
        }
        saveRecord(true);
    }

    private static boolean isHomeSlot(byte turnIndex, int side)
    {
        boolean home = false;
        // The first side is favoured on turns 0, 1, 4 and 6. An odd side index inverts it.
        if (turnIndex < 2 || turnIndex == 4 || turnIndex == 6)
        {
            home = true;
        }
        if (side % 2 == 1)
        {
            home = !home;
        }
        return home;
    }

    private static int getWinsNeeded()
    {
        // This is used as the win count that decides a pairing.
        return 4;
    }

    private static void updatePlayoffHub()
    {
        drawLayout(31, true);
        setClip(graphics, 0, 0, 240, 320);
        drawGroupSprite(43 + menuIndex, 31, 8, false);

        // While an action is pending, only the panel and icon are drawn and input is ignored.
        if (quitPromptOpen)
            return;

        if (currentPopup == 7)
        {
            menuIndex = 0;
            popupPage = 0;
            popupDirection = -1;

            // A finished tournament (0x10 or 0x20 at 1663) lifts the content to y=85. Otherwise it
            // starts at 165.
            popupY = (saveData[1663] == 32 || saveData[1663] == 16) ? 85 : 165;
            contentY = popupY + 25;

            updatePopup(currentPopup);
            return;
        }

        if (saveData[1559] == 0)
        {
            sprites[15].paintParts(graphics, 62, 121, 261, 0, 0, 0, 0, 0);
        }

        sprites[15].paintParts(graphics, 64, 121, 261, 0, 0, 0, 0, 0);

        // Menu entries 1 and 2 map to phases 8 and 9, and every other entry uses its own index.
        currentPopup = menuIndex;
        if (menuIndex == 1)
        {
            currentPopup = 8;
        }
        else if (menuIndex == 2)
        {
            currentPopup = 9;
        }

        if (updatePopup(currentPopup))
        {
            return;
        }

        String menuItem = menuIndex == 2 ? textTable[282] : textTable[276 + menuIndex];
        drawTextAt(menuItem, 31, 20, false);
        drawTextAt(null, 31, 21, false);
        drawTextAt(null, 31, 22, false);
        drawAnimAt(-1, -1, 31, 26);
        drawAnimAt(-1, -1, 31, 25);

        if (isKeyPressed(2105360))
        {
            popupDirection = -1;
            if (menuIndex == 0)
            {
                // Once the round is over, selecting entry 0 goes to phase 7 instead of playing on.
                if (saveData[1662] == 1)
                {
                    menuIndex = 0;
                    popupPage = 0;
                    popupDirection = -1;

                    popupY = (saveData[1663] == 32 || saveData[1663] == 16) ? 85 : 165;
                    contentY = popupY + 25;

                    currentPopup = 7;
                    return;
                }

                bannerDirection = 1;
                bannerY = -60;
            }
            popupPage = 0;
            if (menuIndex == 1 || menuIndex == 2)
            {
                openListPopup(menuIndex);
            }

            SoundPlayer.play(11);
            return;
        }

        if (isKeyPressed(4100))
        {
            // (i+5)%6 steps back one with wrap, so 0 goes to 5. Entry 1 is skipped until a turn
            // has been played (1559 != 0).
            menuIndex = (menuIndex + 5) % 6;
            if (menuIndex == 1 && saveData[1559] == 0)
            {
                menuIndex = (menuIndex + 5) % 6;
            }
            // Entry 3 is never selectable. Landing on it jumps past it and skips the rest of the
            // frame.
            if (menuIndex == 3)
            {
                menuIndex = 2;
                return;
            }
        }
        else if (isKeyPressed(16392))
        {
            menuIndex = (menuIndex + 1) % 6;
            if (menuIndex == 1 && saveData[1559] == 0)
            {
                menuIndex = (menuIndex + 1) % 6;
            }
            if (menuIndex == 3)
            {
                menuIndex = 4;
                return;
            }
        }
        else if (isKeyPressed(1048576))
        {
            quitPromptOpen = true;
            resetKeys();
        }
    }
    public static int counter;
    public static int auxState;
    static int tempValue;
    static int tempIndex;
    static int popupTimer;

    /**
     * Draws one frame of popup `popup` and handles its keys. That covers its slide, title, body
     * and, for popup 0, the pairing banner. Returns false once the popup has slid fully down to y
     * 260, and true while it is shown or moving. popupDirection -1 slides up, 1 slides down and 0
     * means at rest.
     */
    private static boolean updatePopup(int popup) {
        int nextY;
        // slide the popup in (-1) or out (1)
        if (popupDirection == -1) {
            if (popupY <= popupPages[popup][0][0]) {
                popupDirection = 0;
            } else {
                // Moves 30 px per frame toward the resting y in popupPages[popup][0][0] and clamps
                // onto it. From 260 to a rest of 80 takes six frames.
                popupY -= 30;
                if (popupY < popupPages[popup][0][0]) {
                    popupY = popupPages[popup][0][0];
                    popupDirection = 0;
                }
                nextY = popupY;
                // While sliding, the body is pinned 25 px below the popup top, under the title
                // bar. At rest only the scroll keys change it.
                contentY = nextY + 25;
            }
        } else if (popupDirection == 1) {
            if (popup == 0) {
                // Closing popup 0 also retracts the pairing banner.
                bannerDirection = -1;
            }
            popupY += 30;
            nextY = popupY;
            contentY = nextY + 25;
        }
        if (popup == 0) {
            // banner with the next pairing
            bannerY += 30 * bannerDirection;
            // The banner moves 30 px per frame and clamps at 52 when shown or -60 when hidden.
            // From -60 it reaches 52 in four frames (-30, 0, 30, 60 clamped to 52).
            if (bannerDirection == 1) {
                if (bannerY >= 52) {
                    bannerDirection = 0;
                    bannerY = 52;
                }
            } else if (bannerDirection == -1 && bannerY <= -60) {
                bannerDirection = 0;
                bannerY = -60;
            }
            // Outside the round where teams 30 and 31 meet, the player's own pairing is shown.
            // That round draws 30 against 31 in the else branch.
            if (saveData[46] != seasonLengths[saveData[41]] / 2) {
                // A non-zero saveData[1558] is the number of bracket pairs. Zero means the fixture
                // table at 1158 is used instead.
                if (saveData[1558] != 0) {
                    int slot = 0;
                    // Finds the player's team among the sixteen slots at 1560. If it is absent,
                    // slot stays 0.
                    for (int index = 0; index < 16; index++) {
                        if (saveData[1560 + index] == saveData[40]) {
                            slot = index;
                            break;
                        }
                    }
                    // A pair holds two adjacent slots, even then odd, so the opponent sits in the
                    // other slot. Slot 5 reads its opponent from 1564 and slot 4 from 1565.
                    byte opponent = saveData[1560 + (slot % 2 == 0 ? slot + 1 : slot - 1)];
                    int open = 1;
                    // open drops to 0 when either byte at 1576 for the player's pair equals
                    // getWinsNeeded(). The banner is then not drawn.
                    if (saveData[1558] > 0) {
                        int winsNeeded = getWinsNeeded();
                        for (int pair = 0; pair < saveData[1558]; pair++) {
                            if ((saveData[1560 + pair * 2] == saveData[40] || saveData[1560 + pair * 2 + 1] == saveData[40])
                                    && (saveData[1576 + pair * 2] == winsNeeded || saveData[1576 + pair * 2 + 1] == winsNeeded)) {
                                open = 0;
                                break;
                            }
                        }
                    }
                    // Nothing is drawn when the opponent byte is 30.
                    if (opponent != 30 && open == 1) {
                        byte homeTeam = saveData[40];
                        // Bit 0 of saveData[1559] belongs to even slots and bit 1 to odd ones.
                        // When the tested bit is clear, the opponent is home.
                        if (slot % 2 == 0 ? !isHomeSlot(saveData[1559], 0) : !isHomeSlot(saveData[1559], 1)) {
                            homeTeam = opponent;
                        }
                        sprites[20].paintParts(graphics, 4, 120, bannerY, 0, 0, 0, 0, -1);
                        // The home team is always drawn on the left at x 82 and the away team on
                        // the right at x 132.
                        sprites[15].paintParts(graphics, saveData[40], homeTeam == saveData[40] ? 82 : 132, bannerY + rowHeight, 0, 0, 0, 0, -1);
                        sprites[15].paintParts(graphics, opponent, homeTeam == saveData[40] ? 132 : 82, bannerY + rowHeight, 0, 0, 0, 0, -1);
                        wrapText("-", 120, bannerY + rowHeight + 6, 16);
                    }
                } else {
                    int opponent;
                    // A fixture byte packs the opponent in its low six bits and a home flag in
                    // 0x40. When the flag is clear, the opponent is home.
                    if ((opponent = saveData[1158 + saveData[40]] & 0x3f) != 30) {
                        int homeTeam = saveData[40];
                        if ((saveData[1158 + saveData[40]] & 0x40) == 0) {
                            homeTeam = opponent;
                        }
                        sprites[20].paintParts(graphics, 4, 120, bannerY, 0, 0, 0, 0, -1);
                        sprites[15].paintParts(graphics, saveData[40], homeTeam == saveData[40] ? 82 : 132, bannerY + rowHeight, 0, 0, 0, 0, -1);
                        sprites[15].paintParts(graphics, opponent, homeTeam == saveData[40] ? 132 : 82, bannerY + rowHeight, 0, 0, 0, 0, -1);
                        wrapText("-", 120, bannerY + rowHeight + 6, 16);
                    }
                }
            } else {
                sprites[20].paintParts(graphics, 4, 120, bannerY, 0, 0, 0, 0, -1);
                int frame;
                // A player whose team is below 15 sees team 30 on the left and 31 on the right;
                // otherwise the order flips.
                if (saveData[40] < 15) {
                    sprites[15].paintParts(graphics, 30, 82, bannerY + rowHeight, 0, 0, 0, 0, -1);
                    frame = 31;
                } else {
                    sprites[15].paintParts(graphics, 31, 82, bannerY + rowHeight, 0, 0, 0, 0, -1);
                    frame = 30;
                }
                sprites[15].paintParts(graphics, frame, 132, bannerY + rowHeight, 0, 0, 0, 0, -1);
                wrapText("-", 120, bannerY + rowHeight + 6, 16);
            }
        }
        // Once the popup has slid down to 260 it stops and reports false. Pending popups 10 and 11
        // are cleared so they are not reopened.
        if (popupY >= 260) {
            popupY = 260;
            popupDirection = 0;
            if (currentPopup == 10 || currentPopup == 11) {
                currentPopup = 0;
            }
            return false;
        }
        // Keeps drawing inside the popup, from its current top down to y 260.
        setClip(graphics, 0, popupY, 240, 260 - popupY);
        sprites[15].paintParts(graphics, 41, 120, popupY, 0, 0, 0, 0, -1);
        // Popups 0, 6, 7, 10 and 11 always show page 0's title. For 0, 10 and 11, popupPage holds
        // the selected choice rather than a page.
        if (popup != 0 && popup != 6 && popup != 7 && popup != 10 && popup != 11) {
            wrapText(textTable[popupPages[popup][popupPage][3]], 30, popupY + 5, 4097);
        } else {
            wrapText(textTable[popupPages[popup][0][3]], 30, popupY + 5, 4097);
        }
        int qualified = 0;
        // The body is clipped below the 25 px title bar and above y 255.
        setClip(graphics, 0, popupY + 25, 240, 255 - popupY - 25);
        if (popup != 10 && popup != 11) {
            if (popup != 8 && popup != 9) {
                if (popup == 7) {
                    if (saveData[1663] == 16) {
                        wrapText(textTable[326], 120, contentY + 5, 856081, 160);
                    } else if (saveData[1663] == 32) {
                        wrapText(formatText(318), 120, contentY + 5, 856081, 160);
                    } else {
                        wrapText(textTable[271], 120, contentY + 5, 4113);
                    }
                } else if (popup == 6) {
                    // Scans ranks 0 to 7 for a team below 15 and 15 to 22 otherwise. With
                    // saveData[42] at 0, only the first entry of either group (1518 or 1533)
                    // qualifies.
                    for (int rank = saveData[40] < 15 ? 0 : 15; rank < (saveData[40] < 15 ? 8 : 23); rank++) {
                        if (saveData[1518 + rank] == saveData[40] && saveData[42] == 1
                                || saveData[42] == 0 && (saveData[1518] == saveData[40] || saveData[1533] == saveData[40])) {
                            qualified = 1;
                        }
                    }
                    if (qualified != 0) {
                        wrapText(textTable[317], 120, contentY, 856081, 160);
                    } else {
                        wrapText(formatText(325), 120, contentY, 856081, 160);
                    }
                } else if (popup == 12) {
                    if (saveData[44] == 1) {
                        sprites[15].paintParts(graphics, saveData[40], 120 - sprites[15].getCellWidth(saveData[40]) / 2, contentY, 0, 0, 0, 0, -1);
                        wrapText(textTable[386], 120, contentY + 30, 856081, 160);
                    } else {
                        wrapText(textTable[387], 120, contentY + 15, 856081, 160);
                    }
                } else if (popup == 13) {
                    if (saveData[44] == 1) {
                        wrapText(textTable[388], 120, contentY, 856081, 160);
                    } else {
                        wrapText(new StringBuffer().append(textTable[389]).append(teamNames[saveData[45] * 3 + 2]).append("|0!").toString(), 120,
                                contentY, 856081, 160);
                    }
                } else if (popup == 0) {
                    int open = 1;
                    if (saveData[1558] > 0) {
                        int winsNeeded = getWinsNeeded();
                        for (int pair = 0; pair < saveData[1558]; pair++) {
                            if ((saveData[1560 + pair * 2] == saveData[40] || saveData[1560 + pair * 2 + 1] == saveData[40])
                                    && (saveData[1576 + pair * 2] == winsNeeded || saveData[1576 + pair * 2 + 1] == winsNeeded)) {
                                open = 0;
                                break;
                            }
                        }
                    }
                    // Widened 5 px up and 2 px down so the 15 px highlight box, which starts 3 px
                    // above the text, is not cut off.
                    setClip(graphics, 0, popupY + 25 - 5, 240, 255 - popupY - 25 + 7);
                    // The two-choice prompt appears only when a match can be played:
                    // canPlayMatch() decides for league rounds and open for bracket rounds.
                    if (saveData[1558] == 0 && canPlayMatch() || saveData[1558] > 0 && open != 0) {
                        if (popupPage == 0) {
                            // With textVisible off, wrapText only sets textWidth for the
                            // highlight box. The box is filled before the visible pass so the text
                            // lands on top of it.
                            textVisible = false;
                            wrapText(textTable[273], 30, contentY, 4097);
                            textVisible = true;
                            graphics.setColor(16711680);
                            graphics.fillRect(27, contentY - 3, textWidth + 6, 15);
                            wrapText(textTable[273], 30, contentY, 4097);
                            wrapText(textTable[69], 210, contentY, 4128);
                        } else {
                            // Same measure, fill and draw sequence for the right-hand choice,
                            // right-aligned at x 210.
                            textVisible = false;
                            wrapText(textTable[69], 210, contentY, 4129);
                            textVisible = true;
                            graphics.setColor(16711680);
                            graphics.fillRect(210 - textWidth - 3, contentY - 3, textWidth + 6, 15);
                            wrapText(textTable[69], 210, contentY, 4129);
                            wrapText(textTable[273], 30, contentY, 4096);
                        }
                    } else {
                        // When no match can be played, only one option is shown and popupPage is
                        // forced to 1. Confirming then always takes the page-1 branch below.
                        popupPage = 1;
                        textVisible = false;
                        wrapText(textTable[63], 120, contentY, 4113);
                        textVisible = true;
                        drawBox(16711680, -1, 120 - textWidth / 2 - 3, contentY - 3, textWidth + 6, 15);
                        wrapText(textTable[63], 120, contentY, 4113);
                    }
                    if (saveData[1558] == 0) {
                        if (saveData[46] != seasonLengths[saveData[41]] / 2) {
                            int opponent;
                            if ((opponent = saveData[1158 + saveData[40]] & 0x3f) != 30) {
                                int homeTeam = saveData[40];
                                if ((saveData[1158 + saveData[40]] & 0x40) == 0) {
                                    homeTeam = opponent;
                                }
                                setClip(graphics, 0, 0, 240, 320);
                                // These draw outside the popup, so the clip is first reset to the
                                // full 240x320 screen.
                                drawAnimFrame(15, 4, frameCount, teamMarkerPositions[homeTeam * 2], teamMarkerPositions[homeTeam * 2 + 1], 0, 0);
                                drawTextAt(null, 31, 17, false);
                                // Team names sit at index team * 3 + 2. The home name goes to
                                // label 18 and the away name to 19.
                                drawTextAt(teamNames[(homeTeam == saveData[40] ? saveData[40] : opponent) * 3 + 2], 31, 18, false);
                                drawTextAt(teamNames[(homeTeam == saveData[40] ? opponent : saveData[40]) * 3 + 2], 31, 19, false);
                            }
                        } else {
                            drawTextAt(null, 31, 17, false);
                            int nameIndex;
                            if (saveData[40] < 15) {
                                nameIndex = 90;
                            } else {
                                nameIndex = 93;
                            }
                            drawTextAt(teamNames[nameIndex], 31, 18, false);
                            int otherIndex;
                            if (saveData[40] < 15) {
                                otherIndex = 93;
                            } else {
                                otherIndex = 90;
                            }
                            drawTextAt(teamNames[otherIndex], 31, 19, false);
                        }
                    } else if (open != 0) {
                        int slot = 0;
                        for (int index = 0; index < 16; index++) {
                            if (saveData[1560 + index] == saveData[40]) {
                                slot = index;
                                break;
                            }
                        }
                        byte opponent;
                        if ((opponent = saveData[1560 + (slot % 2 == 0 ? slot + 1 : slot - 1)]) != 30) {
                            byte homeTeam = saveData[40];
                            if (slot % 2 == 0 ? !isHomeSlot(saveData[1559], 0) : !isHomeSlot(saveData[1559], 1)) {
                                homeTeam = opponent;
                            }
                            setClip(graphics, 0, 0, 240, 320);
                            drawAnimFrame(15, 4, frameCount, teamMarkerPositions[homeTeam * 2], teamMarkerPositions[homeTeam * 2 + 1], 0, 0);
                            drawTextAt(null, 31, 17, false);
                            drawTextAt(teamNames[(homeTeam == saveData[40] ? saveData[40] : opponent) * 3 + 2], 31, 18, false);
                            drawTextAt(teamNames[(homeTeam == saveData[40] ? opponent : saveData[40]) * 3 + 2], 31, 19, false);
                        }
                    }
                } else if (popup != 1 && popup != 2) {
                    if (popup == 3) {
                        // The 2 px bar at x 185 divides the two right-hand columns, whose headers
                        // sit either side of it.
                        drawBox(0, -1, 185, popupY + 25, 2, 260 - popupY - 25);
                        setClip(graphics, 0, popupY + 25, 240, 260 - popupY - 25);
                        wrapText(textTable[404], 180, popupY + 25, 32);
                        wrapText(textTable[405], 192, popupY + 25, 0);
                        setClip(graphics, 0, popupY + 25 + 20, 240, 260 - popupY - 25 - 20);
                        int rowY = contentY + 20;
                        // Five rows per page, read from 1488 + popupPage * 5. Each row is 44 px
                        // tall.
                        for (int row = 0; row < 5; row++) {
                            // Rows outside the visible band are skipped. The 55 px margin keeps a
                            // row that is partly scrolled under the title still drawn.
                            if (rowY > popupY + 25 - 55 && rowY < 255) {
                                // Pads the rank to two digits, "01" to "09", then "10".
                                wrapText(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 28, rowY + 22,
                                        0);
                                sprites[15].paintParts(graphics, saveData[1488 + popupPage * 5 + row], 55, rowY, 0, 0, 0, 0, -1);
                                // The style gains 1 when the row is the player's team.
                                wrapText(teamNames[saveData[1488 + popupPage * 5 + row] * 3 + 2], 55, rowY + 27,
                                        4096 + (saveData[1488 + popupPage * 5 + row] == saveData[40] ? 1 : 0));
                                wrapText(new StringBuffer().append("").append(countWins(saveData[1488 + popupPage * 5 + row], 0, 30)).toString(),
                                        180, rowY + 27, 4129);
                                wrapText(new StringBuffer().append("").append(countLosses(saveData[1488 + popupPage * 5 + row])).toString(), 192,
                                        rowY + 27, 4096);
                            }
                            rowY += 44;
                        }
                    } else if (popup == 4) {
                        // Fifteen teams per page, so page 1 reads from 1533.
                        int groupOffset = popupPage * 15;
                        drawBox(0, -1, 185, popupY + 25, 2, 260 - popupY - 25);
                        setClip(graphics, 0, popupY + 25, 240, 260 - popupY - 25);
                        wrapText(textTable[404], 180, popupY + 25, 32);
                        wrapText(textTable[405], 192, popupY + 25, 0);
                        setClip(graphics, 0, popupY + 25 + 20, 240, 260 - popupY - 25 - 20);
                        int rowY = contentY + 20;
                        for (int row = 0; row < 15; row++) {
                            if (rowY > popupY + 25 - 55 && rowY < 255) {
                                wrapText(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 28,
                                        rowY + 22, 0);
                                sprites[15].paintParts(graphics, saveData[1518 + groupOffset + row], 55, rowY, 0, 0, 0, 0, -1);
                                wrapText(teamNames[saveData[1518 + groupOffset + row] * 3 + 2], 55, rowY + 27,
                                        4096 + (saveData[1518 + groupOffset + row] == saveData[40] ? 1 : 0));
                                wrapText(new StringBuffer().append("").append(countWins(saveData[1518 + groupOffset + row], 0, 30)).toString(), 180,
                                        rowY + 27, 4129);
                                wrapText(new StringBuffer().append("").append(countLosses(saveData[1518 + groupOffset + row])).toString(), 192,
                                        rowY + 27, 4096);
                            }
                            rowY += 44;
                        }
                    } else if (popup == 5) {
                        int rowY = contentY;
                        for (int row = 0; row < 5; row++) {
                            if (rowY > popupY + 25 - 55 && rowY < 255) {
                                // Scorer ids are 16-bit values at 1548. The team is taken as id /
                                // 10, so id 157 gives team 15.
                                int scorer = readShort(saveData, 1548 + row * 2);
                                wrapText(playerNames[scorer], 45, rowY + 9, 4096 + (scorer / 10 == saveData[40] ? 1 : 0));
                                sprites[15].paintParts(graphics, scorer / 10, 180, rowY, 0, 0, 0, 0, -1);
                            }
                            rowY += 34;
                        }
                    }
                } else {
                    int rowY = contentY;
                    int shift = 0;
                    // Popup 1 lists results once a round has been played, except in the round
                    // right after teams 30 and 31 met; that result is drawn below. Popup 2 lists
                    // fixtures only on page 0, while saveData[47] is below 2.
                    if (popup == 1 && saveData[46] > 0 && saveData[46] != seasonLengths[saveData[41]] / 2 + 1 || popup == 2 && popupPage == 0 && saveData[47] < 2) {
                        // Results come from the table at 978 and fixtures from 1158. Popup 2 rows
                        // are shifted down 5 px.
                        int base = 978;
                        if (popup == 2) {
                            base = 1158;
                            shift = 5;
                        }
                        for (int team = 0; team < 30; team++) {
                            // Only entries carrying the 0x40 home flag are listed, so each fixture
                            // appears once, from the home side.
                            if ((saveData[base + team] & 0x40) != 0) {
                                if (rowY > popupY + 25 - 55 && rowY < 255) {
                                    int opponent = saveData[base + team] & 0x3f;
                                    sprites[15].paintParts(graphics, team, 80, rowY + shift, 0, 0, 0, 0, -1);
                                    sprites[15].paintParts(graphics, opponent, 134, rowY + shift, 0, 0, 0, 0, -1);
                                    wrapText("-", 120, rowY + 6 + shift, 16);
                                    if (popup == 1) {
                                        // Scores are 16-bit values at base + 120 + team * 2.
                                        // Scorers are at base + 60 + team * 2.
                                        wrapText(new StringBuffer().append("").append(readShort(saveData, base + 120 + team * 2)).toString(), 75,
                                                rowY + 6 + shift, 32);
                                        wrapText(new StringBuffer().append("").append(readShort(saveData, base + 120 + opponent * 2)).toString(),
                                                165, rowY + 6 + shift, 0);
                                        int homeWon = 1;
                                        // A draw counts as a home win; only a strictly higher away
                                        // score flips it.
                                        if (readShort(saveData, base + 120 + opponent * 2) > readShort(saveData, base + 120 + team * 2)) {
                                            homeWon = 0;
                                        }
                                        int scorerTeam;
                                        if (homeWon != 0) {
                                            scorerTeam = team;
                                        } else {
                                            scorerTeam = opponent;
                                        }
                                        int scorer = readShort(saveData, base + 60 + scorerTeam * 2);
                                        StringBuffer buffer = new StringBuffer().append("|1").append(textTable[268])
                                                .append(" |0").append(playerNames[scorer]).append(" |1(");
                                        int nameTeam;
                                        if (homeWon != 0) {
                                            nameTeam = team;
                                        } else {
                                            nameTeam = opponent;
                                        }
                                        wrapText(buffer.append(teamNames[nameTeam * 3 + 1]).append(")").toString(), 120, rowY + 42 + shift,
                                                4113);
                                        wrapText(teamNames[team * 3 + 2], 106, rowY + 30 + shift, 4128 + (homeWon != 0 ? 1 : 0));
                                        wrapText(teamNames[opponent * 3 + 2], 134, rowY + 30 + shift, 4096 + (homeWon != 0 ? 0 : 1));
                                    } else {
                                        wrapText(teamNames[team * 3 + 2], 106, rowY + 30 + shift, 4129);
                                        wrapText(teamNames[opponent * 3 + 2], 134, rowY + 30 + shift, 4096);
                                    }
                                    graphics.setColor(6662875);
                                    drawLine(20, rowY + 55, 220, rowY + 55);
                                }
                                // Each fixture row is 60 px tall. rowY advances only for listed
                                // fixtures.
                                rowY += 60;
                            }
                        }
                    }
                    // The result of team 30 against 31 follows the list, starting where the list
                    // ended. Scores are at 1656 and 1658, and the scorer is at 1660.
                    if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1) {
                        int leftTeam = 31;
                        int rightTeam = 30;
                        if (saveData[40] < 15) {
                            leftTeam = 30;
                            rightTeam = 31;
                        }
                        sprites[15].paintParts(graphics, leftTeam, 80, rowY + shift, 0, 0, 0, 0, -1);
                        sprites[15].paintParts(graphics, rightTeam, 134, rowY + shift, 0, 0, 0, 0, -1);
                        wrapText("-", 120, rowY + 6 + shift, 16);
                        wrapText(new StringBuffer().append("").append(readShort(saveData, 1656)).toString(), 75, rowY + 6 + shift, 32);
                        wrapText(new StringBuffer().append("").append(readShort(saveData, 1658)).toString(), 165, rowY + 6 + shift, 0);
                        int leftWon = 1;
                        if (readShort(saveData, 1658) > readShort(saveData, 1656)) {
                            leftWon = 0;
                        }
                        int scorer = readShort(saveData, 1660);
                        StringBuffer buffer = new StringBuffer().append("|1").append(textTable[268]).append(" |0")
                                .append(playerNames[scorer]).append(" |1(");
                        int nameTeam;
                        if (leftWon != 0) {
                            nameTeam = leftTeam;
                        } else {
                            nameTeam = rightTeam;
                        }
                        wrapText(buffer.append(teamNames[nameTeam * 3 + 1]).append(")").toString(), 120, rowY + 42 + shift, 4113);
                        wrapText(teamNames[leftTeam * 3 + 2], 106, rowY + 30 + shift, 4128 + (leftWon != 0 ? 1 : 0));
                        wrapText(teamNames[rightTeam * 3 + 2], 134, rowY + 30 + shift, 4096 + (leftWon != 0 ? 0 : 1));
                    }
                }
            } else {
                int rowY = contentY;
                int shift = 0;
                if (popup == 9) {
                    shift = 5;
                }
                for (int pair = 0; pair < saveData[1558]; pair++) {
                    if (rowY > popupY + 25 - 55 && rowY < 255) {
                        // Popup 8 skips pairs whose two scores at 1592 are both zero. Popup 9
                        // shows every pair.
                        if ((readShort(saveData, 1592 + pair * 4) == 0 && readShort(saveData, 1592 + pair * 4 + 2) == 0 || popup != 8) && popup != 9) {
                            continue;
                        }
                        if (popup == 8) {
                            boolean firstHome;
                            byte leftTeam;
                            if (firstHome = isHomeSlot((byte) (saveData[1559] - 1), pair * 2)) {
                                leftTeam = saveData[1560 + pair * 2];
                            } else {
                                leftTeam = saveData[1560 + pair * 2 + 1];
                            }
                            byte rightTeam = saveData[1560 + pair * 2 + (firstHome ? 1 : 0)];
                            sprites[15].paintParts(graphics, leftTeam, 80, rowY + shift, 0, 0, 0, 0, -1);
                            sprites[15].paintParts(graphics, rightTeam, 134, rowY + shift, 0, 0, 0, 0, -1);
                            wrapText("-", 120, rowY + 6 + shift, 16);
                            if (firstHome) {
                                wrapText(new StringBuffer().append("").append(readShort(saveData, 1592 + pair * 4)).toString(), 75,
                                        rowY + 6 + shift, 32);
                                wrapText(new StringBuffer().append("").append(readShort(saveData, 1592 + pair * 4 + 2)).toString(), 165,
                                        rowY + 6 + shift, 0);
                            } else {
                                wrapText(new StringBuffer().append("").append(readShort(saveData, 1592 + pair * 4 + 2)).toString(), 75,
                                        rowY + 6 + shift, 32);
                                wrapText(new StringBuffer().append("").append(readShort(saveData, 1592 + pair * 4)).toString(), 165,
                                        rowY + 6 + shift, 0);
                            }
                            int firstWon = 1;
                            if (readShort(saveData, 1592 + pair * 4) < readShort(saveData, 1592 + pair * 4 + 2)) {
                                firstWon = 0;
                            }
                            int scorer = readShort(saveData, 1624 + pair * 4 + (firstWon != 0 ? 0 : 2));
                            StringBuffer buffer = new StringBuffer().append("|1").append(textTable[268]).append(" |0")
                                    .append(playerNames[scorer]).append(" |1(");
                            wrapText(buffer.append(teamNames[saveData[1560 + pair * 2 + (firstWon != 0 ? 0 : 1)] * 3 + 1]).append(")").toString(), 120, rowY + 42 + shift,
                                    4113);
                            int leftWon = 1;
                            if (readShort(saveData, 1592 + pair * 4) < readShort(saveData, 1592 + pair * 4 + 2) && firstHome
                                    || readShort(saveData, 1592 + pair * 4 + 2) < readShort(saveData, 1592 + pair * 4) && !firstHome) {
                                leftWon = 0;
                            }
                            wrapText(teamNames[leftTeam * 3 + 2], 106, rowY + 30 + shift, 4128 + (leftWon != 0 ? 1 : 0));
                            wrapText(teamNames[rightTeam * 3 + 2], 134, rowY + 30 + shift, 4096 + (leftWon != 0 ? 0 : 1));
                        } else {
                            byte leftTeam = saveData[1560 + pair * 2];
                            byte rightTeam = saveData[1560 + pair * 2 + 1];
                            sprites[15].paintParts(graphics, leftTeam, 80, rowY + shift, 0, 0, 0, 0, -1);
                            sprites[15].paintParts(graphics, rightTeam, 134, rowY + shift, 0, 0, 0, 0, -1);
                            wrapText("-", 120, rowY + 6 + shift, 16);
                            // Popup 9 shows the two bytes at 1576 as numbers. The higher side is
                            // highlighted, and neither side on a tie.
                            wrapText(new StringBuffer().append("").append(saveData[1576 + pair * 2]).toString(), 75, rowY + 6 + shift, 32);
                            wrapText(new StringBuffer().append("").append(saveData[1576 + pair * 2 + 1]).toString(), 165, rowY + 6 + shift,
                                    0);
                            int leftWon = 0;
                            int rightWon = 0;
                            if (saveData[1576 + pair * 2] > saveData[1576 + pair * 2 + 1]) {
                                leftWon = 1;
                            }
                            if (saveData[1576 + pair * 2 + 1] > saveData[1576 + pair * 2]) {
                                rightWon = 1;
                            }
                            wrapText(teamNames[leftTeam * 3 + 2], 106, rowY + 30 + shift, 4128 + leftWon);
                            wrapText(teamNames[rightTeam * 3 + 2], 134, rowY + 30 + shift, 4096 + rightWon);
                        }
                        graphics.setColor(6662875);
                        drawLine(20, rowY + 55, 220, rowY + 55);
                    }
                    rowY += 60;
                }
            }
        } else {
            if (popup == 10) {
                wrapText(textTable[384], 120, contentY, 856080, 160);
            } else {
                wrapText(textTable[385], 120, contentY, 856080, 160);
            }
            int optionY = contentY + 26;
            if (popupPage == 0) {
                textVisible = false;
                wrapText(textTable[273], 30, optionY, 4097);
                textVisible = true;
                graphics.setColor(16711680);
                graphics.fillRect(27, optionY - 3, textWidth + 6, 15);
                wrapText(textTable[273], 30, optionY, 4097);
                wrapText(textTable[69], 210, optionY, 4128);
            } else {
                textVisible = false;
                wrapText(textTable[69], 210, optionY, 4129);
                textVisible = true;
                graphics.setColor(16711680);
                graphics.fillRect(210 - textWidth - 3, optionY - 3, textWidth + 6, 15);
                wrapText(textTable[69], 210, optionY, 4129);
                wrapText(textTable[273], 30, optionY, 4096);
            }
        }
        // Resets the clip for the labels and arrows outside the popup.
        setClip(graphics, 0, 0, 240, 320);
        if (popup != 6 && popup != 7 && popup != 12 && popup != 13) {
            drawTextAt(null, 31, 22, false);
        }
        if (popup == 0 || popup == 6 || popup == 7 || popup == 10 || popup == 11 || popup == 12 || popup == 13) {
            drawTextAt(null, 31, 21, false);
        }
        // Scroll and page arrows appear only while the popup is at rest.
        if (popupDirection == 0) {
            if (contentY < 90) {
                drawAnimAt(0, -1, 31, 11);
            }
            // The down arrow shows while the page height in popupPages[popup][popupPage][2] still
            // reaches past y 255.
            if (popup != 0 && popup != 10 && popup != 11 && contentY + popupPages[popup][popupPage][2] > 255) {
                drawAnimAt(1, -1, 31, 12);
            }
            if (popupPages[popup].length > 1) {
                drawAnimAt(2, -1, 31, 13);
                drawAnimAt(3, -1, 31, 14);
            }
        }
        // No input is read while the popup is sliding.
        if (popupDirection != 0) {
            return true;
        }
        // Closing retracts the banner at once. Popups 0, 10 and 11 jump straight to 260, so they
        // close on the next frame without sliding.
        if (isKeyPressed(1048576)) {
            popupDirection = 1;
            bannerDirection = 0;
            bannerY = -60;
            if (popup == 0 || popup == 10 || popup == 11) {
                popupY = 260;
            }
        } else if (isKeyPressed(4100)) {
            // Paging wraps in both directions. Popup 2 pages only while saveData[47] is below 1.
            // For 0, 10 and 11 these keys toggle between choice 0 and 1.
            if ((popup == 2 && saveData[47] < 1 || popup != 2 && popupPages[popup].length > 1) && popupPages[popup].length > 1) {
                popupPage = (popupPage - 1 + popupPages[popup].length) % popupPages[popup].length;
            }
            if (popup == 0 || popup == 10 || popup == 11) {
                popupPage = (popupPage + 1) % 2;
            }
        } else if (isKeyPressed(16392)) {
            if (popup == 2 && saveData[47] < 1 || popup != 2 && popupPages[popup].length > 1) {
                popupPage = (popupPage + 1) % popupPages[popup].length;
            }
            if (popup == 0 || popup == 10 || popup == 11) {
                popupPage = (popupPage + 1) % 2;
            }
        } else if (isHeld(1025)) {
            // Holding up scrolls 10 px per frame, capped at 90.
            if (contentY < 90) {
                contentY += 10;
                if (contentY > 90) {
                    contentY = 90;
                }
            }
        } else if (isHeld(65538)) {
            // Holding down scrolls until the content bottom sits at 255. With a height of 400 the
            // lowest scroll is -145. Popup 0 never scrolls.
            if (popup > 0 && contentY + popupPages[popup][0][2] > 255) {
                contentY -= 10;
                if (contentY + popupPages[popup][0][2] < 255) {
                    contentY = 255 - popupPages[popup][0][2];
                }
            }
        } else if (isKeyPressed(2105360)) {
            // Page 1 goes through processTurn(false) or the generated result and then
            // openListPopup(1). Page 0 sets up the teams and switches screen.
            if (popup == 0) {
                gameMode = 4;
                playerTeam = saveData[40];
                if (popupPage == 1) {
                    if (saveData[46] != seasonLengths[saveData[41]] / 2) {
                        if (saveData[1558] > 0 || saveData[1558] == 0 && saveData[47] < 2) {
                            processTurn(false);
                        }
                    } else {
                        // In the round of team 30 against 31, the result is generated here. Both
                        // scores come from Actor.randomInt(80, 120), stored at 1656 and 1658.
                        saveData[46]++;
                        int firstScore = Actor.randomInt(80, 120);
                        int secondScore = Actor.randomInt(80, 120);
                        // A tie is broken by raising the first score, so the scorer can be taken
                        // from a winning side.
                        if (firstScore == secondScore) {
                            firstScore += Actor.randomInt(2, 4);
                        }
                        writeShort(saveData, 1656, firstScore);
                        writeShort(saveData, 1658, secondScore);
                        // The first squad is picked from ids 0 to 149 and the second from 150 to
                        // 299. Under id / 10 these are teams 0 to 14 and 15 to 29.
                        int[] firstSquad = sortedIndices(0, 150);
                        int[] secondSquad = sortedIndices(150, 150);
                        int scorer;
                        if (firstScore > secondScore) {
                            // The scorer is the first player of the winning squad. Which squad
                            // that is depends on the player's group.
                            scorer = (saveData[40] < 15 ? firstSquad : secondSquad)[0];
                        } else {
                            scorer = (saveData[40] < 15 ? secondSquad : firstSquad)[0];
                        }
                        writeShort(saveData, 1660, scorer);
                        saveRecord(true);
                    }
                    openListPopup(1);
                } else if (popupPage == 0) {
                    if (saveData[46] != seasonLengths[saveData[41]] / 2) {
                        if (saveData[1558] != 0) {
                            // Only the slots in use are searched, two per pair.
                            for (int slot = 0; slot < saveData[1558] * 2; slot++) {
                                if (saveData[1560 + slot] == saveData[40]) {
                                    opponentTeam = saveData[1560 + (slot % 2 == 0 ? slot + 1 : slot - 1)];
                                    // The player's slot bit in saveData[1559] decides home or
                                    // away.
                                    playerAtHome = isHomeSlot(saveData[1559], slot);
                                    break;
                                }
                            }
                        } else {
                            opponentTeam = saveData[1158 + saveData[40]] & 0x3f;
                            if ((saveData[1158 + saveData[40]] & 0x40) != 0) {
                                playerAtHome = true;
                            } else {
                                playerAtHome = false;
                            }
                        }
                        playerTeam = saveData[40];
                    } else {
                        // Each team record holds 12 bytes of team data, then ten 16-bit player ids
                        // at offset 12. 12 + 10 * 2 = 32 bytes.
                        matchTeams = new byte[2][32];
                        playerCards = new byte[2][10][14];
                        int targetIndex;
                        // Index 0 always holds the player's side. That is team 30 with the first
                        // squad when the team is below 15, and team 31 with the second squad
                        // otherwise.
                        if (saveData[40] < 15) {
                            System.arraycopy(readTeamRecord(31), 0, matchTeams[1], 0, 12);
                            targetIndex = 0;
                        } else {
                            System.arraycopy(readTeamRecord(31), 0, matchTeams[0], 0, 12);
                            targetIndex = 1;
                        }
                        System.arraycopy(readTeamRecord(30), 0, matchTeams[targetIndex], 0, 12);
                        int[] firstSquad = sortedIndices(0, 150);
                        int[] secondSquad = sortedIndices(150, 150);
                        for (int slot = 0; slot < 10; slot++) {
                            int firstId = firstSquad[slot];
                            int firstIndex;
                            if (saveData[40] < 15) {
                                playerCards[0][slot] = readPlayerRecord(firstId);
                                firstIndex = 0;
                            } else {
                                playerCards[1][slot] = readPlayerRecord(firstId);
                                firstIndex = 1;
                            }
                            writeShort(matchTeams[firstIndex], 12 + slot * 2, firstId);
                            int secondId = secondSquad[slot];
                            int secondIndex;
                            if (saveData[40] < 15) {
                                playerCards[1][slot] = readPlayerRecord(secondId);
                                secondIndex = 1;
                            } else {
                                playerCards[0][slot] = readPlayerRecord(secondId);
                                secondIndex = 0;
                            }
                            writeShort(matchTeams[secondIndex], 12 + slot * 2, secondId);
                        }
                        if (saveData[40] < 15) {
                            opponentTeam = 31;
                            playerTeam = 30;
                        } else {
                            playerTeam = 31;
                            opponentTeam = 30;
                        }
                        // The player's side is always home in this match.
                        playerAtHome = true;
                    }
                    // Goes to screen 21 when saveData[9] is 0 outside the round of team 30 against
                    // 31, and to screen 30 otherwise.
                    enterScreen(saveData[9] == 0 && saveData[46] != seasonLengths[saveData[41]] / 2 ? 21 : 30, 0);
                }
                // Hides the popup at once so it is not drawn again on return.
                popupY = 260;
            } else if (popup == 6) {
                // A qualified team goes on to popup 8. Otherwise the season ends and the game is
                // saved before leaving.
                if (qualified != 0) {
                    startPlayoffRound(8);
                    popupDirection = 1;
                    bannerDirection = 0;
                    bannerY = -60;
                } else {
                    resetGameData(true);
                    saveRecord(true);
                    enterScreen(32, 0);
                }
                // The hub shows this popup for as long as currentPopup asks for it.
                currentPopup = 0;
                resetKeys();
                popupTimer = 0;
                popupY = 260;
            } else if (popup == 7) {
                if (saveData[1663] == 16) {
                    resetGameData(true);
                    saveRecord(true);
                    enterScreen(32, 0);
                } else if (saveData[1663] == 32) {
                    // saveData[20] lets this branch run only once: it sets state 64 and increments
                    // saveData[21]. Later visits end the season.
                    if (saveData[20] == 0) {
                        saveData[1663] = 64;
                        saveData[21]++;
                        saveData[20] = 1;
                    } else {
                        resetGameData(true);
                        enterScreen(32, 0);
                    }
                    saveRecord(true);
                } else {
                    // Any other state queues the bracket popup chosen by saveData[1558] / 2.
                    startPlayoffRound(saveData[1558] / 2);
                    popupDirection = 1;
                    bannerDirection = 0;
                    bannerY = -60;
                }
                currentPopup = 0;
                resetKeys();
                popupTimer = 0;
                popupY = 260;
            } else if (popup == 12) {
                // With saveData[44] at 1 the round counter advances by one. Otherwise it is set to
                // five past half of seasonLengths[saveData[41]].
                if (saveData[44] == 1) {
                    saveData[46] = (byte) (saveData[46] + 1);
                } else {
                    saveData[46] = (byte) (seasonLengths[saveData[41]] / 2 + 5);
                }
                saveRecord(true);
                popupDirection = 1;
                popupPage = 0;
                resetKeys();
                popupTimer = 0;
                popupY = 260;
            } else if (popup == 13) {
                saveData[46]++;
                popupDirection = 1;
                popupPage = 0;
                resetKeys();
                popupTimer = 0;
                popupY = 260;
                saveRecord(true);
            } else if (popup == 10 || popup == 11) {
                // Page 1 skips the match by advancing the round. Page 0 starts it with gameMode 8
                // for popup 10 or 16 for popup 11.
                if (popupPage == 1) {
                    saveData[46]++;
                    popupPage = 0;
                    popupDirection = 1;
                } else {
                    gameMode = popup == 10 ? 8 : 16;
                    screenId = 19;
                    loadStage = 0;
                    seasonContest = true;
                }
                saveRecord(true);
            }
            // The confirm sound plays only when the popup's page-0 entry [4] is 1 and screenId is
            // not 3.
            if (screenId != 3 && popupPages[popup][0][4] == 1) {
                SoundPlayer.play(11);
            }
        }
        return true;
    }

  /**
   * Returns the 1-based position of team saveData[40] inside its half of the order table at 1518,
   * or 0 when it is not found. After a full reset saveData[40] is 30, so base 15 is searched,
   * nothing matches and the result is 0.
   */
  private static int getTeamRank() {
    int teamBase = saveData[40] < 15 ? 0 : 15;
    for (int i = 0; i < 15; i++) {
      if (saveData[1518 + teamBase + i] == saveData[40])
        return i + 1;
    }
    return 0;
  }

  private static void updateLeagueHub() {
    drawLayout(31, true);
    setClip(graphics, 0, 0, 240, 320);
    // Phases 10 and 11 reuse the selector of entry 0.
    int mi = menuIndex;
    if (mi == 10 || mi == 11)
      mi = 0;
    drawGroupSprite(43 + mi, 31, 8, false);
    
    if (saveData[47] == 2) {
    	sprites[15].paintParts(graphics, 63, 121, 261, 0, 0, 0, 0, 0);
    }
    
    if (saveData[46] == 0) {
      sprites[15].paintParts(graphics, 62, 121, 261, 0, 0, 0, 0, 0);
      sprites[15].paintParts(graphics, 66, 121, 261, 0, 0, 0, 0, 0);
    }
    
    if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
      sprites[15].paintParts(graphics, 62, 121, 261, 0, 0, 0, 0, 0);
    }
    
    if (saveData[46] >= seasonLengths[saveData[41]] / 2 && saveData[46] <= seasonLengths[saveData[41]] / 2 + 2)
      sprites[15].paintParts(graphics, 63, 121, 261, 0, 0, 0, 0, 0);
    
    // While an action is pending only the background is drawn; the phase logic is skipped.
    if (quitPromptOpen)
      return; 
    
    // Phase 6 is requested one frame earlier by the confirm branch below, and the menu state is
    // reset before it is entered.
    if (currentPopup == 6) {
      menuIndex = 0;
      popupPage = 0;
      popupDirection = -1;
      popupY = 165;
      contentY = popupY + 25;
      updatePopup(6);
      return;
    } 
    
    // Entry 0 becomes phase 10 or 11 when progress saveData[46] is half the level size plus 1 or
    // 2. With a level size of 10 those are progress values 6 and 7.
    currentPopup = menuIndex;
    if (menuIndex == 0) {
      if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1) {
        currentPopup = 10;
      } else if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
        currentPopup = 11;
      } 
    } 

    // When the phase screen handles the frame itself, the menu text and input are skipped.
    if (updatePopup(currentPopup)) {
      return;
    }

    drawTextAt((menuIndex > 0) ? textTable[276 + menuIndex] : ("|" + "0" + textTable[276] + " " + textTable[399] + " " + getRemainingCount()), 31, 20, false);
    
    drawTextAt(null, 31, 21, false);
    drawTextAt(null, 31, 22, false);
    drawAnimAt(-1, -1, 31, 26);
    drawAnimAt(-1, -1, 31, 25);
    
    if (isKeyPressed(2105360)) {
      popupDirection = -1;
      if (menuIndex == 0) {
        if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1) {
          popupY = 165;
          contentY = popupY + 25;
        } else if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
          popupY = 165;
          contentY = popupY + 25;
        } else if (saveData[47] == 2) {
          menuIndex = 0;
          popupPage = 0;
          popupDirection = -1;
          popupY = 165;
          contentY = popupY + 25;
          currentPopup = 6;
        } else {
          bannerDirection = 1;
          bannerY = -60;
        }
      } 
      popupPage = 0;
      if (menuIndex == 1 || menuIndex == 2)
        openListPopup(menuIndex); 

      SoundPlayer.play(11);
    } else if (isKeyPressed(4100)) {
      // Moving up (+5 mod 6) and down (+1 mod 6) cycle through six entries. The later checks skip
      // entries that are not available: entries 1 and 5 when progress is 0, and entry 2 when
      // saveData[47] is 2 or progress is in the half..half+2 window.
      menuIndex = (menuIndex + 5) % 6;
      if (menuIndex == 2 && saveData[47] == 2)
        menuIndex = (menuIndex + 5) % 6; 
      if (saveData[46] == 0) {
        if (menuIndex == 1) {
          menuIndex = 0;
        } else if (menuIndex == 5) {
          menuIndex = 4;
        } 
      } 
      if (saveData[46] >= seasonLengths[saveData[41]] / 2 && saveData[46] <= seasonLengths[saveData[41]] / 2 + 2) {
    	  if (menuIndex == 2) {
    		  menuIndex = 1;  
    	  }
      }
      
      if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
    	  if (menuIndex == 1) {
    		  menuIndex = 0;  
    	  }
    	  return;
      }
    } else if (isKeyPressed(16392)) {
      menuIndex = (menuIndex + 1) % 6;
      if (saveData[46] == 0) {
        if (menuIndex == 1) {
          menuIndex = 2;
        } else if (menuIndex == 5) {
          menuIndex = 0;
        } 
      }

      if (menuIndex == 2 && saveData[47] == 2)
    	  menuIndex = (menuIndex + 1) % 6;
      if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
    	  if (menuIndex == 1) {
    		  menuIndex = 2;
    	  }
      }
      
      if (saveData[46] >= seasonLengths[saveData[41]] / 2 && saveData[46] <= seasonLengths[saveData[41]] / 2 + 2 ) {
    	  if (menuIndex == 2) {
    		  menuIndex = 3;
    		  return;
    	  }
      }
    } else if (isKeyPressed(1048576)) {
      quitPromptOpen = true;
      resetKeys();
    } 
  }

  private static void openSeasonHub() {
    screenId = 37;
    popupY = 260;
    bannerDirection = 0;
    bannerY = -60;
  }

  /**
   * Opens the season hub on entry menuSel with its popup sliding in, and sets the list height of
   * popups 1 and 2 (league) or 8 and 9 (playoffs) to n rows of 55 pixels with 5-pixel gaps. For
   * example, 3 rows give 3*55 + 2*5 = 175.
   */
  private static void openListPopup(int menuSel) {
    openSeasonHub();
    popupDirection = -1;
    menuIndex = menuSel;
    popupPage = 0;
    if (saveData[1558] == 0) {
      for (int side = 0; side < 2; side++) {
        int base = (side == 0) ? 978 : 1158;
        int count = 0;
        for (int k = 0; k < 30; k++) {
          // Counts the entries whose 0x40 flag is set in the 30-byte blocks at 978 and 1158.
          if ((saveData[base + k] & 0x40) != 0)
            count++; 
        } 
        if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1)
          count = 1; 
        popupPages[side + 1][0][2] = count * 55 + 5 * (count - 1);
      } 
    } else {
      int total = saveData[1558] * 55 + 5 * (saveData[1558] - 1);
      popupPages[9][0][2] = total;
      int filled = 0;
      // Entries at 1592 are two words (4 bytes) each, so at most 18 fit before the end of the
      // 1664-byte buffer. An entry counts as filled if either word is non-zero.
      for (int k = 0; k < saveData[1558]; k++) {
        if (readShort(saveData, 1592 + k * 4) != 0 || 
          readShort(saveData, 1592 + k * 4 + 2) != 0)
          filled++; 
      } 
      popupPages[8][0][2] = filled * 55 + 5 * (filled - 1);
    } 
  }

  private static byte[] simulateMatch(int homeTeam, int awayTeam) {
    byte[] result = new byte[3];
    result[0] = 40;
    result[1] = 40;
    result[2] = 0;
    loadTeams(homeTeam, awayTeam, true);
    int sumA = 0, sumB = 0;
    for (int k = 0; k < 10; k++) {
      sumA += playerCards[0][k][5] + playerCards[0][k][8] + playerCards[0][k][10] + playerCards[0][k][7];
      sumB += playerCards[1][k][5] + playerCards[1][k][8] + playerCards[1][k][10] + playerCards[1][k][7];
    } 
    // Each side's stat total over its 10 members is divided by 100. The higher side's lower bound
    // is raised by the gap. For example, sumA 450 and sumB 230 give scores 4 and 2, so A rolls in
    // range 12..14 and B in range 10..12. On equal scores the else branch is taken.
    int scoreA = sumA / 100;
    int scoreB = sumB / 100;
    if (scoreA > scoreB) {
      result[0] += Actor.randomInt(10 + scoreA - scoreB, 10 + scoreA);
      result[1] += Actor.randomInt(10, 10 + scoreB);
    } else {
      result[0] += Actor.randomInt(10, 10 + scoreA);
      result[1] += Actor.randomInt(10 + scoreB - scoreA, 10 + scoreB);
    } 
    sumA = sumB = 0;
    for (int k = 0; k < 10; k++) {
      sumA += playerCards[0][k][9] + playerCards[0][k][11] + playerCards[0][k][12] + playerCards[0][k][7];
      sumB += playerCards[1][k][9] + playerCards[1][k][11] + playerCards[1][k][12] + playerCards[1][k][7];
    } 
    scoreA = sumA / 100;
    scoreB = sumB / 100;
    if (scoreA > scoreB) {
      result[0] += Actor.randomInt(10 + scoreA - scoreB, 10 + scoreA);
      result[1] += Actor.randomInt(10, 10 + scoreB);
    } else {
      result[0] += Actor.randomInt(10, 10 + scoreA);
      result[1] += Actor.randomInt(10 + scoreB - scoreA, 10 + scoreB);
    } 
    // a draw is not allowed: nudge the first score until they differ
    while (result[0] == result[1]) {
      result[0] += Actor.randomInt(-3, 3);
    }
    int winner = (result[0] > result[1]) ? 0 : 1;
    int[] totals = new int[10];
    byte[] order = new byte[10];
    // Sums columns 5 onward for each of the winner's 10 members. The bubble sort below orders
    // those totals in descending order and keeps the member indices alongside them in order.
    for (int k = 0; k < 10; k++) {
      for (int m = 5; m < playerCards[winner][k].length; m++)
        totals[k] += playerCards[winner][k][m]; 
      order[k] = (byte)k;
    } 
    for (int k = 9; k > 0; k--) {
      for (int m = 0; m < k; m++) {
        if (totals[m] < totals[m + 1]) {
          swapBytes(order, m, m + 1);
          int tmp = totals[m];
          totals[m] = totals[m + 1];
          totals[m + 1] = tmp;
        } 
      } 
    } 
    // Rolls 0-29 pick the best member, 30-59 the second, and 60-89 pick order[2..4] in bands of
    // ten. Rolls 90-99 pick order[5..9] in bands of two. For example, roll 75 gives order[3] and
    // roll 95 gives order[7].
    int roll = Actor.randomInt(0, 100);
    if (roll < 60) {
      result[2] = order[(roll < 30) ? 0 : 1];
    } else if (roll < 90) {
      result[2] = order[2 + (roll - 60) / 10];
    } else {
      result[2] = order[5 + (roll - 90) / 2];
    } 
    return result;
  }

  private static void updateSeasonSetup() {
    switch (seasonSetupStep) {
      case 0:
        drawLayout(34, true);
        wrapText(textTable[102], 50, 80, (menuIndex == 0) ? 1 : 0);
        wrapText(textTable[103], 50, 130, (menuIndex == 1) ? 1 : 0);
	        // 2105360 is the mask 2097152 combined with 8208.
	        if (isKeyPressed(2105360)) {
	          if (menuIndex == 0) {
	            playerTeam = saveData[40];
	            openSeasonHub();
	            popupDirection = 0;
	          } else {
	            seasonSetupStep = 1;
	          } 
		      menuIndex = 0;
	          SoundPlayer.play(11);
	        } else if (isKeyPressed(65538)) {
	          menuIndex = (menuIndex + 1) % 2;
	        } else if (isKeyPressed(1025)) {
	        menuIndex = (menuIndex - 1 + 2) % 2;
	        } else if (isKeyPressed(1048576)) {
	          enterScreen(32, 0);
	        } 
        return;
      
      case 1:
        drawLayout(36, true);
        if (isKeyPressed(2097152)) {
          seasonSetupStep = 2;
          playerTeam = 0;
          resetGameData(true);
          saveRecord(true);
          loadRules(1);
          difficulty = saveData[1];
          periodLengthOption = saveData[13];
          SoundPlayer.play(11);
        } else if (isKeyPressed(1048576)) {
          seasonSetupStep = 0;
        } 
        return;
      
      case 2:
        drawLayout(10, true);
        drawTextAt(teamNames[playerTeam * 3], 10, 13, false);
        for (int k = 0; k < 7; k++) {
          drawPanelAt(readTeamRecord(playerTeam)[12 + k], 10, 21 + k);
          if (k < 5)
            drawGroupSprite((playerTeam - 2 + k + 30) % 30, 10, 8 + k, false); 
          drawTextAt(readTeamRecord(playerTeam)[12 + k]+"", 10, 43 + k, false);
        } 
        drawAnimAt(-1, -1, 10, 41);
        drawAnimAt(-1, -1, 10, 42);
        
        if (isKeyPressed(2105360)) {
          seasonSetupStep = 3;
          menuIndex = 0;
          SoundPlayer.play(11);
          // Breaking here reaches resetKeys, so the same press does not also act on screen 3.
          break;
        } else if (isKeyPressed(4100) || (isHeld(4100) && holdFrames > 0 && holdFrames % 3 == 0)) {
          playerTeam = (playerTeam - 1 + 30) % 30;
        } else if (isKeyPressed(16392) || (isHeld(16392) && holdFrames > 0 && holdFrames % 3 == 0)) {
          playerTeam = (playerTeam + 1) % 30;
        } else if (isKeyPressed(1048576)) {
          enterScreen(32, 0);
        } 
        return;

      case 3:
        drawLayout(3, true);
        drawTextAt(textTable[55 + difficulty], 3, 21, false);
        drawTextAt(saveData[2] ==1 ? null : textTable[53], 3, 22, false);
        drawTextAt(textTable[58 + periodLengthOption], 3, 23, false);
        drawTextAt(textTable[164 + saveData[41]], 3, 24, false);
        drawTextAt(saveData[42] == 1 ? null : textTable[53], 3, 25, false);
        if (menuIndex < 5) {
          drawAnimAt(-1, -1, 3, 26 + menuIndex * 2);
          drawAnimAt(-1, -1, 3, 26 + menuIndex * 2 + 1);
        } 
        // The chosen values are ranges: difficulty 0..2, periodLengthOption 0..3, and mode
        // saveData[41] 0..2, which indexes seasonLengths and textTable from 164. saveData[2] and
        // saveData[42] toggle between 0 and 1.
        if (isKeyPressed(2097152)) {
          saveData[1] = (byte)difficulty;
          saveData[13] = (byte)periodLengthOption;
          commitTeam();
          openSeasonHub();
          popupDirection = 0;
          menuIndex = 0;
          SoundPlayer.play(11);
        } else if (isHeld(4100)) {
          if (menuIndex == 0) {
            difficulty = (difficulty - 1 + 3) % 3;
          } else if (menuIndex == 1) {
            saveData[2] = (byte)((saveData[2] == 1) ? 0 : 1);
          } else if (menuIndex == 2) {
            periodLengthOption = (periodLengthOption - 1 + 4) % 4;
          } else if (menuIndex == 3) {
            saveData[41] = (byte)((saveData[41] - 1 + 3) % 3);
          } else if (menuIndex == 4) {
            saveData[42] = (byte)((saveData[42] == 1) ? 0 : 1);
          } 
        } else if (isHeld(24600)) {
          if (menuIndex == 0) {
            difficulty = (difficulty + 1) % 3;
          } else if (menuIndex == 1) {
            saveData[2] = (byte)((saveData[2] == 1) ? 0 : 1);
          } else if (menuIndex == 2) {
            periodLengthOption = (periodLengthOption + 1) % 4;
          } else if (menuIndex == 3) {
            saveData[41] = (byte)((saveData[41] + 1) % 3);
          } else if (menuIndex == 4) {
            saveData[42] = (byte)((saveData[42] == 1) ? 0 : 1);
          } else if (menuIndex == 5 && isKeyPressed(8208)) {
            saveData[1] = (byte)difficulty;
            saveData[13] = (byte)periodLengthOption;
            saveRecord(true);
            enterScreen(11, 0);
          } 
        } else if (isKeyPressed(1048576)) {
          saveData[1] = (byte)difficulty;
          saveData[13] = (byte)periodLengthOption;
          saveRecord(true);
          seasonSetupStep = 2;
          menuIndex = 0;
        } else {
          updateMenuCursor();
        } 
        if (pressedKeys == 0)
          return; 
        break;
      default:
        return;
    } 
    resetKeys();
  }

  private static void initSaveData() {
    saveData = new byte[1664];
    saveData[11] = 1;
    saveData[6] = 0;
    saveData[0] = 0;
    saveData[2] = 1;
    resetGameData(true);
  }

  private static void resetGameData(boolean fullReset) {
    if (fullReset) {
      saveData[1] = 0;
      saveData[13] = 0;
      for (int k = 31; k <= 39; k++)
        saveData[k] = 0; 
      // 30 lies outside slots 0..29 and means no team is chosen yet.
      saveData[40] = 30;
      saveData[41] = 0;
      saveData[42] = 1;
      saveData[43] = 0;
    } 
    saveData[46] = 0;
    saveData[47] = 0;
    for (int k = 48; k < 1664; k++)
      saveData[k] = 0; 
    // The identity orders are written after the clear above, which would otherwise wipe them.
    for (int k = 0; k < 30; k++) {
      saveData[1488 + k] = (byte)k;
      saveData[1518 + k] = (byte)k;
    } 
  }

  /**
   * Order matters here: scheduleNextRound reads the matrix and counts that updateSeasonTable and
   * the progress reset have just written.
   */
  private static void commitTeam() {
    saveData[40] = (byte)playerTeam;
    saveData[46] = 0;
    updateSeasonTable(-1, -1, false, -1);
    scheduleNextRound();
    saveRecord(true);
  }

  // 30x30 season table stored from offset 78; homeTeam == -1 rebuilds it from scratch
  private static void updateSeasonTable(int homeTeam, int awayTeam, boolean homeWon, int scorer) {
    if (homeTeam == -1) {
      for (int r1 = 0; r1 < 30; r1++) {
        for (int r2 = r1 + 1; r2 < 30; r2++) {
          // Teams 0-14 and 15-29 form two halves, and each half is split into groups of five. In
          // mode 0, a pair such as 3/4 in the same group gets 3, 3/7 in the same half gets 4, and
          // 3/20 across halves gets 2. Mode 1 gives every pair 2. Mode 2 falls through to 1.
          if (r1 / 15 != r2 / 15) {
            if (saveData[41] == 0 || saveData[41] == 1) {
              saveData[78 + r1 * 30 + r2] = 2;
              saveData[78 + r2 * 30 + r1] = 2;
              continue;
            } 
          } else if (r1 / 5 == r2 / 5) {
            if (saveData[41] == 0) {
              saveData[78 + r1 * 30 + r2] = 3;
              saveData[78 + r2 * 30 + r1] = 3;
              continue;
            } 
            if (saveData[41] == 1) {
              saveData[78 + r1 * 30 + r2] = 2;
              saveData[78 + r2 * 30 + r1] = 2;
              continue;
            } 
          } else {
            if (saveData[41] == 0) {
              saveData[78 + r1 * 30 + r2] = 4;
              saveData[78 + r2 * 30 + r1] = 4;
              continue;
            } 
            if (saveData[41] == 1) {
              saveData[78 + r1 * 30 + r2] = 2;
              saveData[78 + r2 * 30 + r1] = 2;
              continue;
            } 
          } 
          saveData[78 + r1 * 30 + r2] = 1;
          saveData[78 + r2 * 30 + r1] = 1;
        } 
        // A team is never paired with itself.
        saveData[78 + r1 * 30 + r1] = 0;
      } 
    } else {
      // The decrement runs before 0x8 is set so that the subtraction cannot clear that flag. The
      // reverse cell is decremented and has bits 0x18 cleared.
      saveData[78 + homeTeam * 30 + awayTeam] = (byte)((saveData[78 + homeTeam * 30 + awayTeam] & 0xFF) - 1);
      saveData[78 + homeTeam * 30 + awayTeam] = (byte)(saveData[78 + homeTeam * 30 + awayTeam] & 0xFF | 0x8);
      // Per-team counts at 48 stop at the level size for the current mode.
      if (saveData[48 + homeTeam] < seasonLengths[saveData[41]])
        saveData[48 + homeTeam] = (byte)(saveData[48 + homeTeam] + 1); 
      saveData[78 + awayTeam * 30 + homeTeam] = (byte)((saveData[78 + awayTeam * 30 + homeTeam] & 0xFF) - 1);
      saveData[78 + awayTeam * 30 + homeTeam] = (byte)(saveData[78 + awayTeam * 30 + homeTeam] & 0xFF & 0xE7);
      if (saveData[48 + awayTeam] < seasonLengths[saveData[41]])
        saveData[48 + awayTeam] = (byte)(saveData[48 + awayTeam] + 1); 
      if (homeWon) {
        // Adding 32 updates the upper bits and wraps within the byte.
        saveData[78 + homeTeam * 30 + awayTeam] = (byte)(((saveData[78 + homeTeam * 30 + awayTeam] & 0xFF) + 32) & 0xFF);
      } else {
        saveData[78 + awayTeam * 30 + homeTeam] = (byte)(((saveData[78 + awayTeam * 30 + homeTeam] & 0xFF) + 32) & 0xFF);
      } 
      saveData[1188 + scorer] = (byte)(saveData[1188 + scorer] + 1);
    } 
  }

  private static boolean scheduleNextRound() {
    byte[] matrix = new byte[900];
    byte[] counts = new byte[30];
    // Works on copies so that buildPairing cannot alter the stored matrix. Its 30-byte result
    // goes to 1158.
    System.arraycopy(saveData, 78, matrix, 0, 900);
    System.arraycopy(saveData, 48, counts, 0, 30);
    if (anyGamesLeft(counts)) {
      System.arraycopy(buildPairing(matrix), 0, saveData, 1158, 30);
      return true;
    }
    return false;
  }

  private static int getRemainingCount() {
    // Games left for the current team in this mode.
    return seasonLengths[saveData[41]] - saveData[48 + saveData[40]];
  }

  private static boolean anyGamesLeft(byte[] counts) {
    for (int k = 0; k < 30; k++) {
      if (counts[k] < seasonLengths[saveData[41]])
        return true; 
    } 
    // Once every team has reached the level size, saveData[47] is set to 1 as a side effect.
    saveData[47] = 1;
    return false;
  }
  static boolean introComplete;
  static String dialogText;

  // Pairs the 30 entries at random where the relation table allows it.
  // A value of 30 means no partner was found; bit 0x40 flags one side of each pair.
  private static final byte[] buildPairing(byte[] relation)
  {
    byte[] pairIndex = new byte[30];
    byte[] seen = new byte[30];

    for (int r = 0; r < 30; ++r) {
      if (seen[r] == 1)
        continue;

      // Marked first so an entry can never pair with itself.
      seen[r] = 1;
      // The modulo keeps the starting candidate within 0..29.
      int start = Actor.randomInt(r + 1, 30) % 30;
      int candidate = start;
      // A candidate needs a non-zero low three bits in the relation and must still be free. The
      // scan wraps once around the table.
      while ((seen[candidate] == 1) || (relation[r * 30 + candidate] & 0xFF & 0x7) == 0) {
        candidate = (candidate + 1) % 30;
        if (start == candidate) {
          // 30 lies outside 0..29 and marks an entry left without a partner.
          pairIndex[r] = 30;
          break;
        }
      }
      if (pairIndex[r] == 30)
        continue;

      seen[candidate] = 1;
      pairIndex[r] = (byte)candidate;
      pairIndex[candidate] = (byte)r;

      // Bit 3 of the relation decides which side gets 0x40. When saveData[41] is 2, a coin flip
      // decides instead.
      boolean swap = ((relation[r * 30 + candidate] & 0xFF & 0x8) >> 3) == 0;
      if (saveData[41] == 2) {
        swap = Actor.randomInt(0, 2) == 0;
      }
      if (swap)
        pairIndex[r] = (byte)(pairIndex[r] | 0x40);
      else
        pairIndex[candidate] = (byte)(pairIndex[candidate] | 0x40);
    }

    return pairIndex;
  }

  static void saveRecord(boolean save)
  {
    // All errors are swallowed, so callers get no sign of a failed load or save.
    try
    {
      recordStore = RecordStore.openRecordStore("NBA", true);
      // The enumeration is not kept updated, so it may not show a record added after it was taken.
      recordEnum = recordStore.enumerateRecords(null, null, false);

      if (!recordEnum.hasNextElement()) {
        initSaveData();
        recordStore.addRecord(saveData, 0, saveData.length);
      }

      if (save) {
        if (recordEnum.hasNextElement()) {
          int id = recordEnum.nextRecordId();
          // Only the first record is read or written.
          recordStore.setRecord(id, saveData, 0, saveData.length);
        }
      }
      else if (recordEnum.hasNextElement()) {
        int id = recordEnum.nextRecordId();
        recordStore.getRecord(id, saveData, 0);
      }

      recordStore.closeRecordStore();
      recordEnum.destroy();

      recordStore = null;
      recordEnum = null;
    }
    catch (Exception localException)
    {
      try { recordStore.closeRecordStore(); } catch (Exception e) { }
      recordStore = null;
    }
  }

  private static final void showRanking()
  {
    drawLayout(22, true);

    if (GameCore.isKeyPressed(1048576))
       GameCore.enterScreen(32, 0);
  }

  private static final void updateHelpMenu()
  {
    drawLayout(24, true);

    if (GameCore.isKeyPressed(1048576)) {
      GameCore.enterScreen(32, 0);
      return;
    }if (GameCore.isKeyPressed(2105360)) {
      if (GameCore.menuIndex == 0) {
        GameCore.enterScreen(23, 0);
        return;
      }if (GameCore.menuIndex == 1) {
        GameCore.enterScreen(45, 0);
        return;
      }
    } else {
      GameCore.updateMenuCursor();
    }
  }

  private static void updateHelpPages()
  {
    drawLayout(23, true);

    int firstLine = 0;

    // pageLineCounts gives the number of lines on each page, and the page text starts after all
    // earlier pages' lines. Page 2 starts at 3+3 = 6, that is entry 299.
    int pageCount = pageLineCounts.length;

    for (int page = 0; page < GameCore.menuIndex; ++page) {
      firstLine += pageLineCounts[page];
    }
    int y = 65;
    int lineGap = 60;

    // Two-line pages use double spacing so they fill the same height.
    if (pageLineCounts[GameCore.menuIndex] == 2) {
      lineGap = 120;
    }
    for (int line = 0; line < pageLineCounts[GameCore.menuIndex]; ++line) {
      drawGradient(graphics, 10, y, 10, 10, 16711680, 0);
      GameCore.wrapText(GameCore.textTable[293 + firstLine + line], 30, y, 790528, 200);
      y += lineGap;
    }

    GameCore.drawTextAt(new StringBuffer().append(GameCore.menuIndex + 1).append("/").append(pageCount).toString(), 23, 9, false);

    int base = 0;
    int step = 0;
    if (GameCore.isKeyPressed(1048576)) {
      GameCore.enterScreen(24, 0);
      return;
    }if (GameCore.isKeyPressed(2113544)) {
      base = GameCore.menuIndex; step = 1;
    }
    else if (GameCore.isKeyPressed(4100)) {
      // Stepping back adds pageCount so page 0 wraps to the last page, e.g. 3 of 4.
      base = GameCore.menuIndex - 1; step = pageCount;
    }
    else {
      return;
    }

    GameCore.menuIndex = ((base + step) % pageCount);
  }

  private static final void updateCredits()
  {
    drawLayout(0, true);

    if (stage == 0) {
      rollY = 72960;
      rollEndFrames = 0;
      stage = 1;
    }
    if (stage == 1)
    {
      drawCreditsRoll();
    }
    if (stage == 2) {
      wrapText(textTable[383], 120, 160, 856080, 220);
    }
    if (GameCore.isKeyPressed(1048576))
       GameCore.enterScreen(32, 0);
  }

  // Scrolls the credits text upwards; positions are in 8.8 fixed point.
  private static final void drawCreditsRoll()
  {
    // The roll runs in 8.8 fixed point and is clipped to the band 80..280 px. 72960 is 285 px,
    // 81920 is the 320 px bottom edge and 40960 is 160 px, so each frame moves the text up 2 px.
    setClip(graphics, 0, 80, 240, 200);
    int minY = 40960;
    rollY -= 512;
    int y = rollY;
    int blockHeight = 0;
    for (int block = 0; block < 10; ++block) {
      if (block == 0) {
        textVisible = false;
        int lines = GameCore.wrapText(textTable[374], 120, y >> 8, 856080, 220);
        textVisible = true;
        // Two extra lines leave room for the name line drawn under this block.
        blockHeight = lines + 2;
      } else if (block != 9) {
        textVisible = false;
        blockHeight = GameCore.wrapText(textTable[(374 + block)], 120, y >> 8, 856080, 220);
        textVisible = true;
      }
      // Turns a line count into a height at 13 px per line plus one spare line. For example, 3
      // lines give (3+1)*13 = 52 px, or 13312 in 8.8.
      blockHeight = (blockHeight + 1) * 13 << 8;
      if ((block == 0) && (y < 81920) && (y + blockHeight > 0)) {
        int lines = GameCore.wrapText(textTable[374], 120, y >> 8, 856080, 220);

        GameCore.wrapText(new StringBuffer().append(textTable[373]).append(" ").append(GloftKBPB.version).toString(), 120, (y >> 8) + 13 * (lines + 1), 856081, 220);
      }
      else if ((block != 9) && (y < 81920) && (y + blockHeight > 0)) {
        GameCore.wrapText(textTable[(374 + block)], 120, y >> 8, 856080, 220);
      }
      else if ((block == 9) && (y < 81920)) {
        // The last block sits 100 px below the previous one until it reaches 160 px. From then on
        // it stays clamped and rollEndFrames counts frames, so after 50 frames stage advances to
        // the static screen.
        y += 25600; if (y < minY) {
          y = minY; ++rollEndFrames;
        }
        if (rollEndFrames < 50) {
          GameCore.wrapText(textTable[383], 120, y >> 8, 856080, 220);
        }
        else {
          ++stage;
        }
      }
      y += blockHeight;
    }
    setClip(graphics, 0, 0, 240, 320);
  }

  private static final void loadLayouts()
  {
    // Allocated before the try so lookups still have a table if reading fails.
    layoutOffsets = new short[50];

    DataInputStream stream = null;
    try
    {
      stream = openStream(textTable[52]);
      // the size includes the table of 50 two-byte offsets
      int size = stream.readUnsignedShort();
      layoutData = new byte[size - 100];

      for (int i = 0; i < 50; ++i) {
        layoutOffsets[i] = (short)stream.readUnsignedShort();
      }
      stream.readFully(layoutData, 0, size - 100);
      closeStream(stream);
    }
    catch (Exception localException)
    {
      if (stream != null) closeStream(stream);
    }
  }

  private static final void drawLayout(int elementIndex, boolean performActions)
  {
    short start = 0;

    if (elementIndex != 0) {
      start = layoutOffsets[(elementIndex - 1)];
    }
    if (performActions) {
      boxGrowing = false;
      layoutTicks += 1;
      // The first byte of an element is the menu item count minus one. updateMenuCursor wraps
      // modulo this value, so it must be set before the cursor moves. enterScreen leaves it at 0.
      menuSize = (layoutData[start] + 1);
    }
    int entry = GameCore.findLayoutEntry(elementIndex, 0);
    // The entry count is the element's second byte, just before its first entry.
    byte count = layoutData[(start + 1)];
    for (int i = 0; i < count; ++i) {
      entry = GameCore.drawLayoutEntry(entry, performActions);
    }
  }

  private static final int findLayoutEntry(int elementIndex, int indexInElement)
  {
    int offset = 0;

    if (elementIndex != 0) {
      offset = layoutOffsets[(elementIndex - 1)];
    }
    ++offset;

    byte count = layoutData[offset];
    ++offset;

    // Also returns -1 for an element with no entries.
    if ((indexInElement < 0) || (indexInElement >= count)) {
      return -1;
    }
    // each entry starts with its length byte
    int i = 0;
    // Each pass jumps over one entry, from its length byte to the next length byte.
    while (i++ < indexInElement) {
      offset = layoutData[offset] + offset + 1;
    }
    return offset;
  }

  private static final int drawLayoutEntry(int offset, boolean applyRenderLogic)
  {
    // The end offset is taken from the length byte before any header is read. Entry layout:
    // length, type, frame, flags, then five menu bytes if flags has 0x4, then the type's payload.
    int next = layoutData[offset] + offset + 1;
    ++offset;
    byte type = layoutData[offset];
    ++offset;
    int frame = layoutData[offset];
    ++offset;
    byte flags = layoutData[offset];
    ++offset;
    boolean selected = false;
    if ((flags & 0x4) != 0) {
      // menu-bound entry: five extra bytes, the first one is the menu index
      if ((applyRenderLogic) && (layoutData[offset] == menuIndex)) {
        offset += 5;

        // The highlighted look of a selected menu entry is the next frame.
        selected = true; ++frame;
      }
      else {
        offset += 5;
      }
    }
    // Entries with 0x10 are stepped over without drawing.
    if ((flags & 0x10) != 0)
    {
      return next;
    }

    if (type == 1)
    {
      // A menu-bound box is drawn only while its item is selected.
      if (((flags & 0x4) == 0) || (selected)) {
        GameCore.drawPanelEntry(offset, -1, applyRenderLogic);
      }

    }
    else
    {
      // Non-sprite entries wait for any grow-in earlier in the list. Type 1 entries are not
      // checked here because drawPanel handles that itself.
      if ((boxGrowing) && (applyRenderLogic))
      {
        return next;
      }

      if (type == 0)
      {
        GameCore.drawRect(offset);
      }
      else if ((type == 2) || (type == 3) || (type == 17))
      {
        GameCore.drawTextEntry(type, offset, selected, null, flags);
      }
      else {
        entryX = readShort(layoutData, offset);

        offset += 2;
        entryY = readShort(layoutData, offset);

        offset += 2;
        byte mode = layoutData[offset];
        int sprite = GameCore.toSpriteIndex(type);

        if ((type == 4) || (type == 6) || (type == 11) || (type == 12))
        {
          sprites[sprite].paintParts(graphics, frame, entryX, entryY, 0, 0, 0, mode, -1);
        }
        else
        {
          int time = layoutTicks;

          // With 0x20 the animation holds its last frame instead of running past its total
          // duration.
          if (((flags & 0x20) != 0) && (layoutTicks >= GameCore.sprites[sprite].getTotalDuration(frame)))
            time = GameCore.sprites[sprite].getTotalDuration(frame) - 1;
          GameCore.drawAnimFrame(sprite, frame, time, entryX, entryY, mode, 0);
        }
      }
    }
    return next;
  }

  /**
   * Callers index sprites with the result, so only the listed types may reach them. Any other
   * type gives -1.
   */
  private static final int toSpriteIndex(int type)
  {
    if ((type == 4) || (type == 5)) {
      return 14;
    }
    if ((type == 6) || (type == 8)) {
      return 15;
    }
    if (type == 9) {
      return 13;
    }
    if (type == 10) {
      return 18;
    }
    if (type == 11) {
      return 20;
    }
    if (type == 14) {
      return 10;
    }
    if ((type == 12) || (type == 15)) {
      return 21;
    }
    if (type == 16) {
      return 24;
    }
    if (type == 18) {
      return 22;
    }

    return -1;
  }

  private static final void drawRect(int offset)
  {
    entryX = readShort(layoutData, offset);

    offset += 2;
    entryY = readShort(layoutData, offset);

    offset += 2;
    int color = readInt(layoutData, offset);

    offset += 4;
    int right = entryX + readShort(layoutData, offset);

    offset += 2;
    int bottom = entryY + readShort(layoutData, offset);

    graphics.setColor(color);
    GameCore.drawBar(entryX, entryY, right - entryX, bottom - entryY);
  }

  private static final void drawPanelEntry(int offset, int overrideWidth, boolean applyActions)
  {
    drawPanel(offset, overrideWidth, applyActions, 0);
  }

  private static final void drawPanel(int offset, int overrideWidth, boolean allowGrowIn, int alignRight)
  {
    entryX = readShort(layoutData, offset);

    offset += 2;
    entryY = readShort(layoutData, offset);

    offset += 2;
    int startColor = readInt(layoutData, offset);

    offset += 4;
    int endColor = readInt(layoutData, offset);

    offset += 4;
    int width = readShort(layoutData, offset);

    offset += 2;
    int height = readShort(layoutData, offset);

    // the override is a percentage of the stored width
    if (overrideWidth != -1) {
      overrideWidth = width * overrideWidth / 100;
    }
    // Shifts the box right by the cropped amount so its right edge stays put.
    if (alignRight == 1) {
      entryX += width - overrideWidth;
    }
    // A non-zero boxColor replaces the stored start colour.
    if (boxColor != 0) {
      startColor = boxColor;
    }

    offset += 2;
    byte colorModel = layoutData[offset];
    ++offset;

    byte misc = layoutData[offset];

    // grow in from the start position over the first frames
    if ((allowGrowIn) && (misc > 0) && (layoutTicks <= misc + 1))
    {
      // While this is set, later non-sprite entries and later sprites drawn with allowGrowIn
      // are skipped until the grow-in ends. Entries earlier in the list still draw.
      boxGrowing = true;

      ++offset;
      int startX = readShort(layoutData, offset);

      offset += 2;
      int startY = readShort(layoutData, offset);

      entryX = startX - layoutTicks * (startX - entryX) / (misc + 1);
      entryY = startY - layoutTicks * (startY - entryY) / (misc + 1);

      width = width * layoutTicks / (misc + 1);
      height = height * layoutTicks / (misc + 1);
    }
    else if ((allowGrowIn) && (boxGrowing))
    {
      // Another box is still growing this frame, so this one waits.
      return;
    }

    if (colorModel == 8)
    {
      drawGradient(graphics, entryX, entryY, overrideWidth >= 0 ? overrideWidth : width, height, startColor, endColor);
    }
    else
    {
      GameCore.drawBox(startColor, -1, entryX, entryY, overrideWidth >= 0 ? overrideWidth : width, height);
    }
  }

  private static final void drawTextEntry(int type, int offset, boolean selected, String overrideText, int flags)
  {
    entryX = readShort(layoutData, offset);

    offset += 2;
    entryY = readShort(layoutData, offset);

    offset += 2;
    int palette = layoutData[offset];

    offset += 1;
    int textId = readShort(layoutData, offset);

    // An out-of-range id is tolerated only when replacement text is supplied.
    if ((textId < 0) || (textId >= textTable.length))
    {
      if (overrideText == null) {
        return;
      }
    }
    offset += 2;
    int maxWidth = readShort(layoutData, offset);
    offset += 2;
    int align = layoutData[offset] & 0xFF;

    // A selected item forces palette 1, and a positive textPalette overrides both.
    if (selected)
      palette = 1;

    if (textPalette > 0) {
      palette = textPalette;
    }
    // Alignment goes above bit 16 and the style byte sets 16 or 32, so neither collides with the
    // palette in the low bits.
    palette |= align << 16;

    offset += 1;
    if (layoutData[offset] == 0)
    {
      palette |= 0;
    }
    else if (layoutData[offset] == 1)
    {
      palette |= 16;
    }
    else
    {
      palette |= 32;
    }
    if ((type == 2) || (type == 17))
      palette |= 0;
    else if (type == 3) {
      palette |= 4096;
    }
    if (overrideText == null) {
      overrideText = textTable[textId];
    }

    if ((flags & 0x8) != 0) {
      GameCore.drawScrollingText(overrideText, entryY, palette);
    } else {
      GameCore.wrapText(overrideText, entryX + entryShiftX, entryY, palette, maxWidth);
    }
  }

  private static final void drawTextAt(String textOverride, int elementIndex, int indexInElement, boolean selected)
  {
    int entry;
    if ((entry = findLayoutEntry(elementIndex, indexInElement)) != -1)
    {
      byte type;
      // Only text entry types are drawn here. The header is skipped the same way drawLayoutEntry
      // does it.
      if (((type = layoutData[(entry + 1)]) != 2) && (type != 3) && (type != 17))
      {
        return;
      }

      entry += 2;
      byte flags = layoutData[(entry + 1)];
      entry += 2;
      if ((flags & 0x4) != 0) {
        entry += 5;
      }
      drawTextEntry(type, entry, selected, textOverride, flags);
    }
  }

  private static final void drawPanelAligned(int widthPercent, int elementIndex, int indexInElement, int alignRight)
  {
    int entry;
    if ((entry = findLayoutEntry(elementIndex, indexInElement)) != -1)
    {
      if (layoutData[(entry + 1)] != 1) {
        return;
      }

      entry += 2;
      byte flags = layoutData[(entry + 1)];
      entry += 2;
      if ((flags & 0x4) != 0) {
        entry += 5;
      }
      GameCore.drawPanel(entry, widthPercent, true, alignRight);
    }
  }

  private static final void drawPanelAt(int widthPercent, int elementIndex, int indexInElement)
  {
    drawPanelAligned(widthPercent, elementIndex, indexInElement, 0);
  }

  private static final void drawAnimAt(int overrideFrame, int overrideTime, int elementIndex, int indexInElement)
  {
    int entry;
    if ((entry = findLayoutEntry(elementIndex, indexInElement)) != -1)
    {
      byte type;
      if (((type = layoutData[(entry + 1)]) != 5) && (type != 8) && (type != 10))
      {
        return;
      }

      ++entry;
      byte frame = layoutData[(entry + 1)];
      ++entry;
      byte flags = layoutData[(entry + 1)];
      entry += 2;
      if ((flags & 0x4) != 0) {
        entry += 5;
      }
      entryX = readShort(layoutData, entry);

      entry += 2;
      entryY = readShort(layoutData, entry);

      entry += 2;
      byte mode = layoutData[entry];
      int sprite = toSpriteIndex(type);

      GameCore.drawAnimFrame(sprite, overrideFrame == -1 ? frame : overrideFrame, overrideTime == -1 ? frameCount : overrideTime, entryX, entryY, mode, 0);
    }
  }

  private static final void drawGroupSprite(int overrideGroup, int elementIndex, int indexInElement, boolean buttonDown)
  {
    int entry;
    if ((entry = GameCore.findLayoutEntry(elementIndex, indexInElement)) != -1)
    {
      byte type;
      if (((type = layoutData[(entry + 1)]) != 4) && (type != 6) && (type != 11) && (type != 12) && (type != 14))
      {
        return;
      }

      ++entry;
      byte frame = layoutData[(entry + 1)];
      ++entry;
      byte flags = layoutData[(entry + 1)];
      entry += 2;
      if ((flags & 0x4) != 0) {
        entry += 5;
      }
      entryX = readShort(layoutData, entry);

      entry += 2;
      entryY = readShort(layoutData, entry);

      entry += 2;
      byte mode = layoutData[entry];
      int sprite = GameCore.toSpriteIndex(type);
      int group = overrideGroup == -1 ? frame : overrideGroup;
      // The pressed look uses the group after the stored one.
      if (buttonDown) {
        group++;
      }

      sprites[sprite].paintParts(graphics, group, entryX + entryShiftX, entryY, 0, 0, 0, mode, -1);
    }
  }

  private static final void updateMenuCursor()
  {
    if (GameCore.isKeyPressed(65538)) {
      // Steps forward, wrapping to 0 after the last item.
      menuIndex = ((menuIndex + 1 + menuSize) % menuSize);

      // Clears input so one press moves the cursor only once.
      GameCore.resetKeys();
    }if (GameCore.isKeyPressed(1025)) {
      // Adding menuSize keeps the dividend non-negative when stepping back from 0. With 3
      // items the cursor moves 0 -> 2.
      menuIndex = ((menuIndex - 1 + menuSize) % menuSize);

      GameCore.resetKeys();
    }
  }

  static void enterScreen(int target, int entryIndex)
  {
    if (target == 30) {
      screenId = 4;

      if (gameMode == 8) {
        commentTextId = (314 + Actor.randomInt(0, 2));
      }
      else if (gameMode == 16) {
        commentTextId = (311 + Actor.randomInt(0, 2));
      }
      else {
        commentTextId = (297 + Actor.randomInt(0, 7));
      }
    }
    else if ((target == 26) || (target == 27)) {
      screenId = 33;
    }
    else if (target == 1) {
      screenId = 45;
      SoundPlayer.stop();
    }
    else if (target == 44) {
      screenId = 34;
    }
    else if (target == 12) {
      screenId = 35;
      teamFromPause = false;
      pickedSlot = -1;
    }
    else if ((target == 6) || (target == 35)) {
      screenId = 36;
      toggleCooldown = 0;
    }
    else if (target == 38) {
      screenId = 39;
      resetPrompt();

      commentTextId = 252;

      int own = playerAtHome ? 0 : 19;
      int other = playerAtHome ? 19 : 0;

      // pick a comment depending on the score difference
      int roll = Actor.randomInt(0, 3);
      if (teamStats[own] > teamStats[other])
      {
        if (teamStats[own] > teamStats[other] + 15)
          commentTextId = (roll == 0 ? 247 : 248);
        else
          commentTextId = (249 + roll);
      }
      else if (teamStats[own] < teamStats[other])
      {
        if (teamStats[own] < teamStats[other] - 15)
          commentTextId = (roll == 0 ? 256 : 257);
        else {
          commentTextId = (253 + roll);
        }
      }
    }
    else if (target == 14) {
      screenId = 10;
    }
    else if (target == 32) {
      screenId = 3;
      SoundPlayer.play(5, false);
    }
    else if (target == 22) {
      screenId = 40;
    }
    else if (target == 45) {
      screenId = 42;
    }
    else if (target == 49) {
      screenId = 2;
    }
    else if (target == 11) {
      screenId = 16;
    }
    else if (target == 17) {
      screenId = 14;
    }
    else if (target == 23) {
      screenId = 26;
    }
    else if (target == 0) {
      screenId = 25;
    }
    else if (target == 21) {
      screenId = 21;
    }
    else if (target == 24) {
      screenId = 44;
    }
    else if (target == 28) {
      // Only the prompt is reset here, and screenId keeps its value.
      resetPrompt();
    }
    else if (target == 5) {
      screenId = 22;
    }

    // Resetting layoutTicks and menuSize restarts the grow-in and the menu's entry count for
    // the new screen.
    layoutId = target;
    menuIndex = entryIndex;
    menuSize = 0;
    layoutTicks = 0;
  }
    public static int tickCount;
    static int viewY;
    public static boolean specialPending;
    static int phaseStep;

    // Runs command cmd for the actor at index actorIndex.
    public static void handleCommand(int actorIndex, int cmd) {
        // Actors 0-4 and 5-9 form the two halves of the roster, and every loop here assumes
        // exactly ten actors. role packs its state in two 16-bit halves. The values 2 and 0x20000
        // mark the current actor, and shifting left by one demotes that to 4 or 0x40000.
        switch (cmd) {
            case 0:
                sideIndex = actors[actorIndex].isPlayerSide ? 0 : 1;
                for (int i = 0; i < 10; i++) {
                    // Actors in action 28 keep their action through this reset.
                    if (actors[i].action != 28) {
                        actors[i].setAction(0);
                    }
                    actors[i].backupIndex = -1;
                }
                applyPattern(0);
                replayAvailable = true;
                pendingBack = true;
                recording = true;
                recordFrame = 0;
                recordStart = 0;
                return;

            case 1:
                for (int i = 0; i < 10; i++) {
                    if (i != actorIndex && actors[i].hasBall) {
                        actors[i].hasBall = false;
                        if (actors[i].action == 25) {
                            actors[i].reactToBall(1);
                        } else {
                            actors[i].setAction(0);
                            actors[i].reactToBall(actors[i].z > 0 ? 3 : 2);
                        }
                    }
                }
                actors[actorIndex].reduceStamina(4);
                // Each phase passes the ball through state 0 before the state it needs.
                actors[actorIndex].secureTimer = ball.isLoose() ? 3 : 0;
                if (ball.isInPass() && ball.holderIndex != -1
                        && actors[ball.holderIndex].isPlayerSide == actors[actorIndex].isPlayerSide) {
                    Hunter.assistTimer = 10;
                }
                ball.setState(0);
                ball.setState(1);
                ball.receiverIndex = actorIndex;
                ball.holderIndex = actorIndex;
                actors[actorIndex].hasBall = true;
                if (violation == -1 && timeLeftMillis > 0L) {
                    shotClockRunning = true;
                    clockRunning = true;
                }
                attackingRight = actors[actorIndex].attacksRight;
                // An empty low half means the live state sits in the high half. Command 12 swaps
                // the halves before any slot values are written.
                if ((actors[actorIndex].role & 0xffff) == 0) {
                    handleCommand(actorIndex, 12);
                    if (violation == -1) {
                        shotClock = 24;
                        // True when the actor stands short of the field centre, 92160, in the
                        // direction it faces.
                        crossedHalfCourt = actors[actorIndex].attacksRight ? actors[actorIndex].x > 92160 : actors[actorIndex].x < 92160;
                    }
                    if (!actors[actorIndex].isPlayerSide) {
                        for (int i = 0; i < 10; i++) {
                            // Demote any current 0x20000 holder first, so that only the slot found
                            // below ends up marked as current.
                            if (actors[i].role == 0x20000) {
                                actors[i].role = actors[i].role << 1;
                            }
                        }
                        actors[actors[actorIndex].nearestPlayer(true, -1, true)].role = 0x20000;
                    }
                }
                actors[actorIndex].reactionDelay = -1;
                Creature.holdTimer = 0;
                if (actors[actorIndex].isPlayerSide) {
                    for (int i = 0; i < 10; i++) {
                        // Only one player-side actor may hold 2. The old holder is demoted to 4
                        // before actorIndex takes the mark.
                        if (actors[i].isPlayerSide && actors[i].role == 2) {
                            actors[i].role = 4;
                        }
                    }
                    actors[actorIndex].role = 2;
                    Creature.userHoldTimer = 0;
                    // Actors in these actions keep them. Any other action is reset to 0 on the
                    // player side and to 7 on the other side.
                    if (actors[actorIndex].action != -1 && actors[actorIndex].action != 4 && actors[actorIndex].action != 11
                            && actors[actorIndex].action != 5 && actors[actorIndex].action != 3 && actors[actorIndex].action != 27
                            && actors[actorIndex].action != 25 && actors[actorIndex].action != 28) {
                        actors[actorIndex].setAction(0);
                    }
                    actors[actorIndex].passTarget = findTarget(actorIndex, true);
                    claimZone(actorIndex, true);
                } else if (actors[actorIndex].action != -1 && actors[actorIndex].action != 4 && actors[actorIndex].action != 11
                        && actors[actorIndex].action != 5 && actors[actorIndex].action != 3 && actors[actorIndex].action != 27
                        && actors[actorIndex].action != 25 && actors[actorIndex].action != 28) {
                    actors[actorIndex].setAction(7);
                }
                overlayTarget = actorIndex;
                return;

            case 2:
                // Acts only while actorIndex has the ball and its role is in the low half.
                if (actors[actorIndex].hasBall && (actors[actorIndex].role & 0xffff) != 0) {
                    actors[actorIndex].hasBall = false;
                    ball.setState(0);
                    ball.setState(2);
                    int previousTimer;
                    if (actors[actorIndex].passMove == 134) {
                        ball.launchPass(actors[actorIndex].passTarget, 2);
                        previousTimer = actors[actors[actorIndex].passTarget].actionTimer;
                        actors[actors[actorIndex].passTarget].setAction(15);
                        actors[actors[actorIndex].passTarget].subState = 60;
                    } else {
                        ball.launchPass(actors[actorIndex].passTarget, 0);
                        previousTimer = actors[actors[actorIndex].passTarget].actionTimer;
                        actors[actors[actorIndex].passTarget].setAction(11);
                    }
                    // keep the timer the target had before its new action
                    actors[actors[actorIndex].passTarget].actionTimer = previousTimer;
                    actors[actors[actorIndex].passTarget].laneTimer = 3500L;
                    Creature.framesSincePass = 0;
                }
                return;

            case 3: {
                activePlayer = -1;
                if (callAnim != 4 && callAnim != 6
                        || (actors[actorIndex].attacksRight ? actors[actorIndex].x >= 92160 : actors[actorIndex].x <= 92160)) {
                    shotClock = 24;
                } else if (shotClock < 14) {
                    shotClock = 14;
                }
                shotClockRunning = false;
                clockRunning = false;
                bandPalette = 0;
                setGaugeMode(0);
                int offset = 0;
                // offset is 1 unless actorIndex is within 48960 of the edge it faces.
                if (actors[actorIndex].attacksRight ? actors[actorIndex].x > 48960 : actors[actorIndex].x < 135360) {
                    offset = 1;
                }
                // The receiver is taken from the other half of the roster. For example,
                // actorIndex 2 with offset 1 gives receiver 9.
                int receiver = (actorIndex <= 4 ? 8 : 3) + offset;
                tickerFrame = 0;
                swapSlots();
                // A set high half means the states must be swapped back by command 12 before the
                // receiver is set up.
                if ((actors[receiver].role & 0x7fff0000) != 0) {
                    attackingRight = actors[receiver].attacksRight;
                    handleCommand(actorIndex, 12);
                }
                actors[receiver].x = actors[actorIndex].x;
                actors[receiver].y = 42752;
                // Command 13 reads the receiver's x, so x and y must be set before this call.
                handleCommand(receiver, 13);
                phaseStep = 0;
                return;
            }

            case 4:
                // Acts only while actorIndex has the ball and its role is in the low half.
                if (actors[actorIndex].hasBall && (actors[actorIndex].role & 0xffff) != 0) {
                    actors[actorIndex].hasBall = false;
                    ball.setState(0);
                    ball.setState(4);
                    ball.launchShot(actors[actorIndex].getScore());
                    // Reads momentumFull of actorIndex's side: 0 is the player side, 1 the other.
                    Hunter.barFull = momentumFull[actors[actorIndex].isPlayerSide ? 0 : 1];
                }
                return;

            case 5:
                if ((actors[actorIndex].role & 0xffff) != 0) {
                    actors[actorIndex].role = 4;
                    if (actors[actorIndex].action != 28 && actors[actorIndex].action != 19 && actors[actorIndex].action != 27) {
                        actors[actorIndex].setAction(7);
                    }
                    actors[actors[actorIndex].passTarget].role = actors[actorIndex].isPlayerSide ? 2 : 4;
                    // slotIndex -1 means no slot is owned, and it must not be used as an index.
                    if (actors[actorIndex].isPlayerSide && actors[actors[actorIndex].passTarget].slotIndex != -1) {
                        slotOwners[actors[actors[actorIndex].passTarget].slotIndex] = -1;
                    }
                    actors[actorIndex].moveToFreeSlot();
                    overlayTarget = actors[actorIndex].passTarget;
                }
                return;

            case 6: {
                activePlayer = -1;
                // The default receiver is on the opposite half from Hunter.lastHolder. Game modes
                // 256 and 32 replace it with fixed indices.
                int receiver = Hunter.lastHolder <= 4 ? 8 : 3;
                overlayTarget = receiver;
                if (gameMode == 256) {
                    receiver = 3;
                } else if (gameMode == 32) {
                    receiver = 6;
                }
                if (actorIndex == ball.id) {
                    tickerFrame = 0;
                    swapSlots();
                    queueNotice(1, 0, 0);
                }
                if ((actors[receiver].role & 0x7fff0000) != 0) {
                    attackingRight = actors[receiver].attacksRight;
                    handleCommand(actorIndex, 12);
                }
                // The receiver is placed at one of two fixed x values chosen by its facing,
                // shifted by 8 like the other coordinates.
                actors[receiver].x = actors[receiver].attacksRight ? 14336 : 169728;
                actors[receiver].y = 66688;
                handleCommand(receiver, 13);
                shotClock = 24;
                recording = true;
                replaying = false;
                framePeriod = 80;
                phaseStep = 0;
                return;
            }

            case 7: {
                // When actorIndex is player side, the scan covers indices 5-9, otherwise 0-4.
                // Actors in action 27 are skipped.
                int zone = actors[actorIndex].attacksRight ? 17 : 1;
                int startLoop = actors[actorIndex].isPlayerSide ? 5 : 0;
                int endLoop = actors[actorIndex].isPlayerSide ? 9 : 4;
                for (int i = startLoop; i <= endLoop; i++) {
                    if (actors[i].courtZone == zone && actors[i].action != 27) {
                        Creature.dunkContested = true;
                        actors[i].reactToBall(4);
                    }
                }
                return;
            }

            case 10:
                // freeThrowStep steps -1, 2, 1, 0 on successive calls; in game mode 64 it goes back
                // to 2 instead of reaching 0. Only the first two steps fall through to the
                // formation setup below.
                if (Creature.freeThrowStep == -1) {
                    lastFreeThrowMade = false;
                    Creature.freeThrowStep = 2;
                    activePlayer = -1;
                    tickerFrame = 0;
                    swapSlots();
                } else if (Creature.freeThrowStep == 2) {
                    Creature.freeThrowStep = 1;
                } else {
                    if (gameMode == 64) {
                        Creature.freeThrowStep = 2;
                        return;
                    }
                    Creature.freeThrowStep = 0;
                    pendingBack = true;
                    for (int i = 0; i < 10; i++) {
                        if (i != actorIndex) {
                            actors[i].setAction(0);
                        }
                    }
                    return;
                }
                pendingBack = false;
                // Game mode 64 uses a single fixed actor 0 at the centre instead of the full
                // formation.
                if (gameMode == 64) {
                    freeThrowShooter = 0;
                    actors[0].role = 2;
                    actors[0].hasBall = true;
                    ball.receiverIndex = 0;
                    ball.holderIndex = 0;
                    actors[0].x = 92160;
                    actors[0].y = 66688;
                    actors[0].facingDir = attackingRight ? 1 : 3;
                    actors[0].direction = attackingRight ? 0 : 1;
                    actors[0].startWait();
                    actors[0].subState = 91;
                    enterScreen(28, 0);
                    pendingBack = true;
                    overlayTarget = 0;
                } else {
                    for (int i = 0; i < 10; i++) {
                        if (i == freeThrowShooter) {
                            actors[i].hasBall = true;
                            ball.receiverIndex = i;
                            ball.holderIndex = i;
                            overlayTarget = i;
                        } else {
                            actors[i].hasBall = false;
                        }
                        actors[i].facingDir = attackingRight ? 1 : 3;
                        actors[i].direction = attackingRight ? 0 : 1;
                        actors[i].setAction(0);
                        if ((actors[i].role & 0xffff) != 0) {
                            int slot = i;
                            // When the active actor is not a leader (0 or 5), it swaps standby
                            // positions with its side's leader. Leaders and other actors keep
                            // their own index.
                            if (freeThrowShooter != 0 && freeThrowShooter != 5) {
                                if (i != 0 && i != 5) {
                                    if (i == freeThrowShooter) {
                                        slot = actors[freeThrowShooter].isPlayerSide ? 0 : 5;
                                    }
                                } else {
                                    slot = freeThrowShooter;
                                }
                            }
                            // 184320 mirrors the position across the field
                            actors[i].x = !attackingRight ? freeThrowPositions[slot % 5 << 1] : 184320 - freeThrowPositions[slot % 5 << 1];
                            actors[i].y = freeThrowPositions[(slot % 5 << 1) + 1];
                            actors[i].role = 4;
                        } else {
                            // + binds before <<, so actor 7 reads standby pair 7, entries 14 and
                            // 15.
                            actors[i].x = !attackingRight ? freeThrowPositions[i % 5 + 5 << 1] : 184320 - freeThrowPositions[i % 5 + 5 << 1];
                            actors[i].y = freeThrowPositions[(i % 5 + 5 << 1) + 1];
                            actors[i].role = 0x40000;
                        }
                        actors[i].startWait();
                    }
                    // The leader's role is shifted right one bit, turning 4 into 2 or 0x40000
                    // into 0x20000, which makes it the current actor.
                    int leader = freeThrowShooter <= 4 ? freeThrowShooter : 0;
                    actors[leader].role = actors[leader].role >> 1;
                }
                ball.setState(0);
                ball.setState(1);
                updateCamera(true);
                return;

            case 11:
                unlockNotice = 0;
                clockRunning = false;
                recording = false;
                replayAvailable = false;
                // Scene 6 is chosen when Actor.randomInt(0, 100) returns below 10. Otherwise play
                // moves on through command 17.
                if (Actor.randomInt(0, 100) < 10) {
                    setScene(6);
                } else {
                    handleCommand(ball.id, 17);
                }
                specialPending = false;
                return;

            case 12:
                for (int i = 0; i < 10; i++) {
                    // Swaps each actor's state between the role halves: a low value moves up by
                    // 16 bits and a high value moves down. A current marker therefore stays
                    // current, 2 becoming 0x20000 and back.
                    if ((actors[i].role & 0xffff) != 0) {
                        actors[i].role = actors[i].role << 16;
                        actors[i].reactionDelay = 0;
                    } else {
                        int sideFlags = actors[i].isPlayerSide ? playerTactics : cpuTactics;
                        actors[i].role = actors[i].role >> 16;
                        if (actors[i].playingPosition == 0) {
                            actors[i].reactionDelay = Actor.randomInt(5, 15);
                        } else if (actors[i].playingPosition == 4 || actors[i].playingPosition == 3) {
                            actors[i].reactionDelay = Actor.randomInt(0, 10);
                        } else if ((sideFlags & 0x10) != 0) {
                            actors[i].reactionDelay = 0;
                        } else {
                            actors[i].reactionDelay = Actor.randomInt(0, 5);
                        }
                    }
                    // The current actor always gets a zero repeat timer, whichever half it is in.
                    if (actors[i].role == 2 || actors[i].role == 0x20000) {
                        actors[i].reactionDelay = 0;
                    }
                }
                Creature.framesSincePass = 0;
                applyPattern(3);
                updateZones();
                return;

            case 13:
                // True when actorIndex stands short of the field centre, 92160, in the direction it
                // faces.
                crossedHalfCourt = actors[actorIndex].attacksRight ? actors[actorIndex].x > 92160 : actors[actorIndex].x < 92160;
                for (int i = 0; i < 10; i++) {
                    actors[i].hasBall = false;
                    actors[i].z = 0;
                    // Everyone is put into action 19 first; actorIndex alone is then moved to
                    // action 10 below.
                    actors[i].setAction(19);
                    actors[i].queuedAnim = -1;
                }
                actors[actorIndex].hasBall = true;
                actors[actorIndex].turnTo(46, actors[actorIndex].attacksRight ? 0 : 1);
                ball.setState(0);
                ball.setState(1);
                ball.holderIndex = actorIndex;
                ball.receiverIndex = actorIndex;
                applyPattern(2);
                actors[actorIndex].setAction(10);
                for (int i = 0; i < 10; i++) {
                    // Demote the previous current actor before setting the new marker.
                    if (actors[i].role == 2 || actors[i].role == 0x20000) {
                        actors[i].role = actors[i].role << 1;
                    }
                }
                if (actors[actorIndex].isPlayerSide) {
                    actors[actorIndex].role = 2;
                } else {
                    // In mode 32 the user's controlled defender (role 0x20000) is always actor 0.
                    int slot = gameMode != 32 ? actors[actorIndex].nearestPlayer(true, -1, false) : 0;
                    actors[slot].role = 0x20000;
                }
                updateCamera(true);
                return;

            case 14: {
                actors[actorIndex].hasBall = false;
                applyPattern(3);
                for (int i = 0; i < 10; i++) {
                    if (i != actorIndex) {
                        actors[i].setAction(0);
                    }
                }
                if (actors[actorIndex].isPlayerSide) {
                    actors[actorIndex].role = 4;
                    // On the player side, actorIndex hands the current mark (2) to its target.
                    actors[actors[actorIndex].passTarget].role = 2;
                }
                ball.setState(0);
                ball.setState(18);
                ball.launchPass(actors[actorIndex].passTarget, 0);
                // Keep the target's timer across its change to action 11.
                int previousTimer = actors[actors[actorIndex].passTarget].actionTimer;
                actors[actors[actorIndex].passTarget].setAction(11);
                actors[actors[actorIndex].passTarget].actionTimer = previousTimer;
                // slotIndex -1 means no slot is owned, and it must not be used as an index.
                if (actors[actorIndex].isPlayerSide && actors[actors[actorIndex].passTarget].slotIndex != -1) {
                    slotOwners[actors[actors[actorIndex].passTarget].slotIndex] = -1;
                }
                actors[actorIndex].moveToFreeSlot();
                crossedHalfCourt = actors[actorIndex].attacksRight ? actors[actorIndex].x > 92160 : actors[actorIndex].x < 92160;
                replayAvailable = true;
                return;
            }

            case 15:
                for (int i = 0; i < 10; i++) {
                    actors[i].setAction(-1);
                    // Every actor is set to action -1 and any current marker is demoted.
                    if (actors[i].role == 2 || actors[i].role == 0x20000) {
                        actors[i].role <<= 1;
                    }
                }
                return;

            case 17:
                if (saveData[2] == 1) {
                    replaying = true;
                    replayPaused = false;
                    menuReplay = false;
                    framePeriod = 120;
                    // angles wrap around at 130
                    int target = lastHoldFrame & 0xffff;
                    replayFrame = replayStart = recordStart > target
                            ? recordStart + 30 < 130 + target ? (target + 130 - 30) % 130 : recordStart
                            : recordStart + 30 < target ? (target + 130 - 30) % 130 : recordStart;
                    SoundPlayer.play(6, false);
                    return;
                }
                // Order matters: the aiming setting is checked first, then elapsed time, then the
                // period-3 result. Command 32 is the fallback.
                if (timeLeftMillis > 0L) {
                    handleCommand(ball.id, 6);
                    return;
                }
                // From period 3, unequal scores end the game through command 27. A tie falls
                // through to command 32.
                if (period >= 3 && teamStats[0] != teamStats[19]) {
                    handleCommand(0, 27);
                    return;
                }
                handleCommand(ball.id, 32);
                return;

            case 18:
                // Marks up to two actors found from the ball or a hoop for action 12. Every
                // other actor still in 12 is returned to 0.
                if (ball.testFlag(12) && timeLeftMillis > 0L) {
                    Actor source = ball.isLoose() ? ball : hoops[attackingRight ? 1 : 0];
                    int first = source.nearestPlayer(true, -1, false);
                    // Actors in these actions keep them.
                    if (actors[first].action != 27 && actors[first].action != 12 && actors[first].action != 15
                            && actors[first].action != 25 && actors[first].action != 4 && actors[first].action != -1) {
                        actors[first].setAction(12);
                        actors[first].subState = 50;
                    }
                    // The first found actor becomes the current one. Any current holder is demoted
                    // first, and the actor's role is shifted right one bit.
                    if (actors[first].role != 2 && actors[first].role != 0x20000) {
                        for (int i = 0; i < 10; i++) {
                            if (actors[i].role == 2 || actors[i].role == 0x20000) {
                                actors[i].role <<= 1;
                            }
                        }
                        actors[first].role >>= 1;
                    }
                    int second = source.nearestPlayer(false, -1, false);
                    if (actors[second].action != 27 && actors[second].action != 12 && actors[second].action != 15
                            && actors[second].action != 25 && actors[second].action != 4 && actors[second].action != -1) {
                        actors[second].setAction(12);
                        actors[second].subState = 50;
                    }
                    for (int i = 0; i < 10; i++) {
                        if (i != first && i != second && actors[i].action == 12) {
                            actors[i].setAction(0);
                        }
                    }
                }
                return;

            case 26:
                for (int i = 0; i <= 9; i++) {
                    // Opposing actors that marked Hunter.lastHolder get a queued action from the
                    // 172 band. lastHolder itself gets one from the 167 band, and everyone else
                    // gets 0.
                    if (actors[i].isPlayerSide != actors[Hunter.lastHolder].isPlayerSide
                            && actors[i].markedTarget == Hunter.lastHolder) {
                        actors[i].queuedAnim = 172 + Actor.randomInt(0, 5);
                    } else {
                        actors[i].queuedAnim = 0;
                    }
                }
                actors[Hunter.lastHolder].queuedAnim = 167 + Actor.randomInt(0, 5);
                return;

            case 27: {
                shotClock = 24;
                shotClockRunning = false;
                clockRunning = false;
                bandPalette = 0;
                setGaugeMode(0);
                recording = true;
                replaying = false;
                showBanner(teamStats[0] > teamStats[19] ? 7 : 8);
                // A tie counts as the first team not ahead, which selects result 8 and sound 3.
                boolean firstTeamAhead = teamStats[0] > teamStats[19];
                for (int i = 0; i <= 9; i++) {
                    // The side matching firstTeamAhead gets the 167 band and the other side the
                    // 172 band.
                    actors[i].queuedAnim = (actors[i].isPlayerSide != firstTeamAhead ? 172 : 167)
                            + Actor.randomInt(0, 5);
                    if (actors[i].hasBall) {
                        actors[i].setAction(0);
                        actors[i].z = 0;
                    }
                }
                SoundPlayer.play(firstTeamAhead ? 4 : 3, false);
                phaseStep = 0;
                return;
            }

            case 30:
                // This bounds check keeps violation within ruleFlags. Entries equal to 1, and
                // game mode 32, skip the whole sequence.
                if (violation >= 0 && violation < ruleFlags.length && ruleFlags[violation] != 1 && gameMode != 32) {
                    offenderIndex = actorIndex;
                    announceFrame = 0;
                    callAnim = violation;
                    activePlayer = -1;
                    shotClockRunning = false;
                    clockRunning = false;
                    bandPalette = 0;
                    setGaugeMode(0);
                    handleCommand(actorIndex, 15);
                    if (violation >= 4 && violation <= 6 || violation == 0) {
                        addStat(offenderIndex, 11, 1);
                        // The command id offsets 14 by the period, so period 2 applies 16.
                        addStat(offenderIndex, 14 + period, 1);
                    }
                    if (violation == 2) {
                        SoundPlayer.play(16, true);
                        return;
                    }
                    SoundPlayer.play(14, true);
                    return;
                }
                return;

            case 31: {
                activePlayer = -1;
                // Periods 0 and 1 start from index 0 or 5 on sideIndex's side, period 2 from the
                // other side, and period 3 keeps the previous Hunter.lastHolder.
                if (period != 0 && period != 1) {
                    if (period == 2) {
                        Hunter.lastHolder = sideIndex == 0 ? 5 : 0;
                    }
                } else {
                    Hunter.lastHolder = sideIndex == 0 ? 0 : 5;
                }
                int receiver = Hunter.lastHolder <= 4 ? 8 : 3;
                overlayTarget = receiver;
                clearSelectKeys();
                tickerFrame = 0;
                swapSlots();
                queueNotice(1, 0, 0);
                if (period < 4) {
                    // cameraX is 40 or mapColumns * 16 - 280 (360 when mapColumns is 40).
                    cameraX = receiver <= 4 && actors[0].attacksRight || receiver > 4 && actors[5].attacksRight
                            ? 40 : mapColumns * 16 - 40 - 240;
                    for (int i = 0; i < 10; i++) {
                        actors[i].turnTo(0, actors[i].direction);
                        actors[i].setAction(36);
                        // Spawn x lies 30-150 units from the centre 92160, shifted by 8 into the
                        // same scale as the other coordinates.
                        actors[i].x = playerAtHome && i < 5 || !playerAtHome && i >= 5
                                ? 92160 - (Actor.randomInt(30, 150) << 8)
                                : 92160 + (Actor.randomInt(30, 150) << 8);
                        // Rows are 60 units apart by position within the side; actor 7 gets 88064
                        // + (120 << 8) = 118784.
                        actors[i].y = 88064 + (i % 5 * 60 << 8);
                        actors[i].subState = 303;
                        actors[i].hasBall = false;
                    }
                    // The receiver's role must be back in the low half before it is given the
                    // ball.
                    if ((actors[receiver].role & 0x7fff0000) != 0) {
                        handleCommand(receiver, 12);
                    }
                    applyPattern(4);
                    actors[receiver].targetX = actors[receiver].attacksRight ? 14336 : 169728;
                    actors[receiver].targetY = 66688;
                    actors[receiver].hasBall = true;
                    ball.setState(0);
                    ball.setState(1);
                    ball.holderIndex = receiver;
                    ball.receiverIndex = receiver;
                } else {
                    if ((actors[0].role & 0x7fff0000) != 0) {
                        handleCommand(0, 12);
                    }
                    cameraX = 240;
                    for (int i = 0; i < 10; i++) {
                        actors[i].turnTo(0, actors[i].direction);
                        actors[i].setAction(36);
                        // When playerAtHome is false, the halves swap, so actor 2 targets
                        // jumpBallPositions pair 7.
                        int slot = playerAtHome ? i : i < 5 ? i + 5 : i - 5;
                        actors[i].targetX = jumpBallPositions[slot << 1];
                        actors[i].targetY = jumpBallPositions[(slot << 1) + 1];
                        actors[i].x = playerAtHome && i < 5 || !playerAtHome && i >= 5
                                ? 92160 - (Actor.randomInt(30, 150) << 8)
                                : 92160 + (Actor.randomInt(30, 150) << 8);
                        actors[i].y = 88064 + (i % 5 * 60 << 8);
                        actors[i].subState = 302;
                        actors[i].hasBall = false;
                    }
                    ball.setState(0);
                    // From period 4 the ball is placed off to the left at x -25600 and no actor has
                    // the ball.
                    ball.x = -25600;
                }
                pendingBack = false;
                phaseStep = 0;
                return;
            }

            case 32:
                // Command 15 clears every action and demotes the current marker before the final
                // state is set.
                handleCommand(actorIndex, 15);
                shotClock = 24;
                shotClockRunning = false;
                clockRunning = false;
                bandPalette = 0;
                setGaugeMode(0);
                callAnim = 9;
                SoundPlayer.play(20, true);
                recording = true;
                replaying = false;
                announceFrame = 0;
                return;

            default:
                return;
        }
    }
	/** Screen 4, the match loader: one loading step, then the loader screen with its progress bar. */
	private static void showLoadingScreen() {
		loadMatchStep();
		drawProgress();
	}

	/**
	 * Starts the next period after the period-break screen: the period advances and scene `scene`
	 * (2 = the period kick-off) runs.
	 */
	private static void resetRound(int scene) {
		beginRound();
		setScene(scene);
	}

	/** End of the opening scene in a match: the first period kicks off (command 31, as scene 2 does for the later periods). */
	private static void startKickOff() {
		ball.queueCommand(31, 1);
	}

	/**
	 * While the ball is live, keeps in lastHoldFrame the ring-buffer frame at which the ball was
	 * last held (low 16 bits) and its holder (high bits); the automatic replay (command 17) starts
	 * 30 frames before it. restart takes the current frame whoever holds the ball.
	 */
	private static void updateReplayStart(boolean restart) {
		if (restart || ball.isInHand()) {
			lastHoldFrame = recordFrame | ball.holderIndex << 16;
		}
	}

	/** The panel behind the free-throw announcement (screen 41): layout 16. */
	private static void drawSceneBase() {
		drawLayout(16, true);
	}

	/**
	 * Boot stages 63 to 84: entry -1 follows the promotion sheet, entries 0 to 20 the promotion
	 * links that loadUrlProperties registered. The sheet is built whole at stage 63 and the logos
	 * are opened when their page is shown, so each stage only returns memory to the VM.
	 */
	private static void loadIgpEntry(int entry) {
		collectGarbage();
	}
	/**
	 * Loading stage 52: reads the sound files /snd0.wav ... /snd20.wav into SoundPlayer.data. An id
	 * without a file stays null and plays as silence.
	 */
	private static void loadSounds() {
		byte[] buffer = new byte[1024];
		for (int id = 0; id < SoundPlayer.data.length; id++) {
			try {
				java.io.InputStream in = GameCore.class.getResourceAsStream("/snd" + id + ".wav");
				if (in == null) {
					continue;
				}
				java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				in.close();
				SoundPlayer.data[id] = out.toByteArray();
			} catch (Exception e) {
			}
		}
	}
}
