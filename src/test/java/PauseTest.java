/*
 * Each test starts a quick match, sets 60000 ms on the game clock once it runs, and opens the
 * pause menu (screen 33) through pause(), which MatchTest also calls. The tests then choose resume
 * (0), replay (1) or substitutions (3) and check the clock, the replay buffer or the lineup.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

/** Job: the pause menu in a match: resume, instant replay, substitutions. */
public class PauseTest extends Phone {
	@Before
	public void toPlay() throws Exception {
		Phone.start(home.getRoot().getPath());
		Phone.toMainMenu(false);
		MatchTest.startQuickMatch();
		MatchTest.clock(60000);
	}

	static long clock() throws Exception {
		return ((Long) Phone.get("timeLeftMillis")).longValue();
	}

	static void pause() throws Exception {
		// the pause key acts only while no scene transition runs
		long end = System.currentTimeMillis() + 30000;
		while (Phone.getInt("screenId") != 33 && System.currentTimeMillis() < end) Phone.press(Phone.LEFT_SOFT);
		Phone.screen(33, 5000);
		Phone.frames(15);
	}

	@Test
	public void theClockStopsWhilePausedAndCarriesOn() throws Exception {
		pause();
		long stopped = clock();
		Phone.frames(40);
		assertEquals(stopped, clock());
		Phone.choose(0);
		Phone.screen(5, 5000);
		Phone.frames(30);
		// After 30 frames of play the clock must have gone down, but by less than 4000 ms.
		assertTrue(clock() < stopped && clock() > stopped - 4000);
	}

	@Test
	public void theReplayShowsRecordedFramesThenReturnsToThePauseMenu() throws Exception {
		// 60 frames of play before the pause give the recorder frames to show.
		Phone.frames(60);
		pause();
		Phone.choose(1);
		Phone.screen(5, 5000);
		assertTrue(((Boolean) Phone.get("replaying")).booleanValue());
		int start = Phone.getInt("replayFrame");
		Phone.press(Phone.FIRE);
		Phone.frames(20);
		int pos = Phone.getInt("replayFrame");
		assertTrue("the replay steps through the recording", pos != start);
		Object player = Array.get(Phone.get("actors"), 0);
		Phone.press(Phone.FIRE);
		pos = Phone.getInt("replayFrame");
		Phone.frames(2);
		// playerReplay holds five entries per recorded frame, and the third one is compared with
		// actor 0's x in whole pixels (x >> 8).
		assertEquals("players stand where they were recorded", Phone.element("playerReplay", pos * 5 + 2),
				Phone.field(player, "x") >> 8);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(33, 20000);
		assertTrue(!((Boolean) Phone.get("replaying")).booleanValue());
	}

	@Test
	public void aReplayOfTheOneFrameRecordedSinceARestartOfTheRecordingShowsAndReturns() throws Exception {
		pause();
		// the recording restarts at the tip-off (command 0): one frame recorded since
		Phone.set("recordFrame", Integer.valueOf((Phone.getInt("recordStart") + 1) % 130));
		Phone.choose(1);
		Phone.screen(5, 5000);
		Phone.frames(10);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(33, 20000);
	}

	@Test
	public void aSubstitutionIsTheLineupThatPlaysOn() throws Exception {
		pause();
		Phone.choose(3);
		Phone.screen(35, 5000);
		Phone.frames(15);
		// lineup[0] is the first starter and lineup[5] the first substitute: select marks the
		// starter, five DOWN presses reach the substitute, and select swaps them.
		int starter = Phone.element("lineup", 0), sub = Phone.element("lineup", 5);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 5; i++) Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(33, 5000);
		Phone.frames(15);
		Phone.choose(0);
		Phone.screen(5, 5000);
		// the swap waits for the next dead ball: let the shot clock run out
		Phone.set("shotClock", Integer.valueOf(1));
		Phone.until("the substitution never took effect", 60000, () -> Phone.element("lineup", 0) != starter, 0);
		assertEquals(sub, Phone.element("lineup", 0));
		Object[] bench = (Object[]) Phone.get("roster");
		// A roster id of 100 marks a player off the court, and ids 0 to 4 mark players on it.
		assertEquals("the starter left the court", 100, Phone.field(bench[starter], "id"));
		int onCourt = Phone.field(bench[sub], "id");
		assertTrue(onCourt >= 0 && onCourt < 5);
	}
}
