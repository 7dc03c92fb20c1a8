import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Job: the skill contests (levels unlocked one by one, retry after a failed level) and the tutorial. */
public class ContestTest extends Phone {
	/** Waits for the contest menu's layout keyCode (GameCore.layoutId) and for it to grow in. */
	static void page(int keyCode) throws Exception {
		// The menu screen is 10 for every contest page, so the layout id is what tells the pages
		// apart.
		Phone.until("page " + keyCode + " not reached", 20000,
				() -> Phone.getInt("screenId") == 10 && Phone.getInt("layoutId") == keyCode, 0);
		// Fifteen frames let the page finish growing in before the next key reaches it.
		Phone.frames(15);
	}

	/** Presses select until the loader (screen 4) has handed over to play. */
	static void startPlay() throws Exception {
		Phone.screen(4, 10000);
		Phone.frames(60);
		// Select is pressed once per try, because the loader hands over only on a key.
		Phone.until("the loader hands over to play", 30000, () -> Phone.getInt("screenId") != 4, Phone.FIRE);
		Phone.screen(5, 5000);
	}

	static int drill(String field) throws Exception {
		// Actor 0 carries the drill's own state, such as subState, as a public int field.
		return Phone.field(Array.get(Phone.get("actors"), 0), field);
	}

	static int target() throws Exception {
		// The score the current contest level needs: endDrill(target()) wins the level, and
		// endDrill(target() - 1) falls one point short.
		return Array.getInt(Phone.get(Phone.type("Creature"), "threePointTargets"), Phone.getInt("contestLevel"));
	}

	/**
	 * Waits for the level list to count n levels open. Each frame drawLayout sets menuSize to the
	 * layout's item count before the list sets the open count, so one read may fall in between.
	 */
	static void open(int n) throws Exception {
		Phone.until("the levels won and the next are open: " + n, 5000, () -> Phone.getInt("menuSize") == n, 0);
	}

	/** Levels won before the test (the tests of one class share the phone's record store), and the drill's clock. */
	static int won;
	static long clock;

	/** Main menu: contests, the shooting drill (mode 8), its first player and its newest level; starts the drill. */
	static void startDrill() throws Exception {
		Phone.toMainMenu(false);
		Phone.choose(3);
		page(14);
		Phone.choose(0);
		assertEquals(8, Phone.getInt("gameMode"));
		page(15);
		Phone.choose(0);
		page(41);
		// saveData[15] counts the levels won, so the list shows won + 1 open levels and the last
		// of them is the newest.
		won = Phone.element("saveData", 15);
		open(won + 1);
		Phone.choose(won);
		startPlay();
		// The full clock of a fresh level, which the retry must restore.
		clock = ((Long) Phone.get("timeLeftMillis")).longValue();
		Phone.until("the drill starts", 30000, () -> drill("subState") != 0, Phone.FIRE);
		// the level banner and the countdown, then the player walks to the first rack
		Phone.until("the player is ready to shoot", 30000, () -> drill("subState") == 101, 0);
	}

	/** The clock runs out with the drill's score set to points; select confirms the result. */
	static void endDrill(int points) throws Exception {
		// teamStats[0] is the drill's score. Writing it replaces real shooting.
		Array.setShort(Phone.get("teamStats"), 0, (short) points);
		// One millisecond left, so the clock runs out on the game's own next tick.
		Phone.set("timeLeftMillis", Long.valueOf(1));
		Phone.until("the drill ends with the clock", 30000, () -> drill("subState") == 104, 0);
		Phone.until("the result is confirmed", 30000, () -> drill("subState") != 104, Phone.FIRE);
	}

	@Test
	public void aWonLevelUnlocksTheNextAndIsSaved() throws Exception {
		String dir = home.getRoot().getPath();
		Phone.start(dir);
		startDrill();
		Phone.hold('0', 6);
		// One real shot proves the player could shoot before the score is forced.
		Phone.until("the first ball is shot", 30000, () -> ((Number) Phone.get(Phone.type("Creature"), "drillHits")).intValue() == 1, 0);
		endDrill(target());
		page(41);
		assertEquals("the next level unlocked", won + 1, Phone.element("saveData", 15));
		// saveData[17] marks the newly opened level as new.
		assertEquals("and marked new", won + 1, Phone.element("saveData", 17));
		open(won + 2);
		assertEquals("the list opens on the level played", won, Phone.getInt("menuIndex"));
		Phone.press(Phone.DOWN);
		assertEquals("the cursor reaches the new level", won + 1, Phone.getInt("menuIndex"));

		// A second start on the same folder reads the record store back from disk.
		Phone.start(dir);
		Phone.screen(2, 30000);
		assertEquals("read back at boot", won + 1, Phone.element("saveData", 15));
	}

	@Test
	public void aFailedLevelOffersTheRetry() throws Exception {
		Phone.start(home.getRoot().getPath());
		startDrill();
		endDrill(target() - 1);
		Phone.screen(45, 10000);
		assertEquals("nothing unlocked", won, Phone.element("saveData", 15));
		Phone.frames(15);
		// left soft key: the same level again from its start
		Phone.press(Phone.LEFT_SOFT);
		Phone.screen(5, 5000);
		assertEquals(0, drill("subState"));
		assertEquals(0, Phone.element("teamStats", 0));
		// The retry restores the clock recorded when the level first started.
		assertEquals(clock, ((Long) Phone.get("timeLeftMillis")).longValue());
		Phone.until("the drill starts again", 30000, () -> drill("subState") != 0, Phone.FIRE);
		endDrill(0);
		Phone.screen(45, 10000);
		Phone.frames(15);
		// right soft key: quit to the main menu
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(3, 20000);
	}

	@Test
	public void theTutorialGoesToItsNextStepWhenThePlayerDoesWhatItAsks() throws Exception {
		Phone.start(home.getRoot().getPath());
		Phone.toMainMenu(false);
		Phone.choose(6);
		Phone.screen(44, 5000);
		Phone.frames(15);
		Phone.choose(1);
		Phone.screen(42, 5000);
		Phone.frames(15);
		Phone.choose(0);
		assertEquals(32, Phone.getInt("gameMode"));
		startPlay();
		// step 0 ends with the tip-off; step 1 shows its hint and waits for select
		Phone.until("the tip-off ends step 0", 30000, () -> Phone.getInt("tutorialStep") != 0, 0);
		assertEquals(1, Phone.getInt("tutorialStep"));
		assertTrue("hint shown", ((Boolean) Phone.get("lessonHintShown")).booleanValue());
		Phone.frames(10);
		assertEquals("no step without the key", 1, Phone.getInt("tutorialStep"));
		Phone.press(Phone.FIRE);
		Phone.until("step 1 ends", 30000, () -> Phone.getInt("tutorialStep") != 1, 0);
		// step 2: run to the right with the ball
		assertEquals(2, Phone.getInt("tutorialStep"));
		Phone.frames(10);
		assertEquals(2, Phone.getInt("tutorialStep"));
		Phone.hold(Phone.RIGHT, 40);
		assertEquals(3, Phone.getInt("tutorialStep"));
		// Bit 0 of abilityMask allows the pass.
		assertEquals("step 3 allows the pass", 1, ((Number) Phone.get(Phone.type("Creature"), "abilityMask")).intValue() & 1);
	}
}
