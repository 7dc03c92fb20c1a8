import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Before;
import org.junit.Test;

/** Job: a quick match from the main menu to the final score, and the match rules it rests on. */
public class MatchTest extends Phone {
	@Before
	public void toKickOff() throws Exception {
		Phone.start(home.getRoot().getPath());
		Phone.toMainMenu(false);
		startQuickMatch();
	}

	/** Main menu: quick match, skip the tutorial offer, wait for the loader, start from the lineup. */
	static void startQuickMatch() throws Exception {
		Phone.choose(0);
		// The tutorial offer (screen 21) may come up or not. Up to 40 frames are given for it, and
		// the right soft key skips it.
		if (Phone.getInt("screenId") == 21 || waitScreen(21, 40)) {
			Phone.frames(10);
			Phone.press(Phone.RIGHT_SOFT);
		}
		Phone.screen(4, 5000);
		long end = System.currentTimeMillis() + 60000;
		// The loader leaves only on select, so select is pressed every 10 frames, for up to a
		// minute.
		while (Phone.getInt("screenId") == 4 && System.currentTimeMillis() < end) {
			Phone.frames(10);
			Phone.press(Phone.FIRE);
		}
		// Screen 35 is the lineup. The left soft key starts from it as it stands.
		if (Phone.getInt("screenId") == 35) {
			Phone.frames(10);
			Phone.press(Phone.LEFT_SOFT);
		}
		Phone.screen(5, 5000);
	}

	static boolean waitScreen(int id, int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			if (Phone.getInt("screenId") == id) return true;
			Phone.frames(1);
		}
		return false;
	}

	static int score(int side) throws Exception {
		// teamStats keeps one block per side, home at 0 and away at 19. Element 0 of a block is
		// the points, +12 the free-throw tries and +13 the free throws made.
		return Phone.element("teamStats", side == 0 ? 0 : 19);
	}

	/** Waits until the clock runs in play, then leaves ms on the game clock. */
	static void clock(long ms) throws Exception {
		Phone.until("the clock never ran", 60000,
				() -> ((Boolean) Phone.get("clockRunning")).booleanValue() && Phone.getInt("screenId") == 5, 0);
		// The clock is cut only once it runs in play, so the cut falls inside a period under way.
		Phone.set("timeLeftMillis", Long.valueOf(ms));
	}

	/** On the period-break box score, select turns its pages and starts the next period. */
	static void throughBreak() throws Exception {
		Phone.screen(39, 60000);
		Phone.frames(15);
		while (Phone.getInt("screenId") == 39) Phone.press(Phone.FIRE);
	}

	@Test
	public void aQuickMatchIsPlayedToTheFinalScore() throws Exception {
		long end = System.currentTimeMillis() + 360000;
		// Real play comes first: someone must score within six minutes. A period break met
		// meanwhile is passed.
		while (score(0) + score(1) == 0) {
			assertTrue("nobody scored", System.currentTimeMillis() < end);
			if (Phone.getInt("screenId") == 39) throughBreak();
			Phone.frames(5);
		}
		// Starts from whatever period play has reached. Each pass cuts the clock to one second and
		// goes through its break, up to period 3.
		for (int period = Phone.getInt("period"); period < 3; period++) {
			assertEquals(period, Phone.getInt("period"));
			clock(1000);
			throughBreak();
		}
		assertEquals(3, Phone.getInt("period"));
		// the last period ends the match unless it is tied
		while (score(0) == score(1)) {
			if (Phone.getInt("screenId") == 39) throughBreak();
			Phone.frames(1);
		}
		clock(1000);
		// Scores taken before the final screen (9) must still stand on it.
		int home = score(0), away = score(1);
		Phone.screen(9, 60000);
		assertEquals(home, score(0));
		assertEquals(away, score(1));
		Phone.frames(15);
		Phone.press(Phone.FIRE);
		Phone.screen(22, 20000);
		Phone.frames(15);
		Phone.press(Phone.FIRE);
		// saveData[18] counts the matches played.
		assertEquals("one match played", 1, Phone.element("saveData", 18));
		assertEquals("the first match unlocks a team: notice page 47", 47, Phone.getInt("layoutId"));
		Phone.frames(15);
		while (Phone.getInt("screenId") == 22) Phone.press(Phone.FIRE);
		Phone.screen(3, 20000);
	}

	static Object ball() throws Exception {
		return Phone.get("ball");
	}

	/** Waits until a player holds the ball in play and returns his side (true = the player's team). */
	static boolean holder() throws Exception {
		Class<?> creature = Phone.type("Creature");
		long end = System.currentTimeMillis() + 60000;
		// In play on screen 5, the ball held (action bit 0) by an actor (holderIndex >= 0), and
		// the shot clock running.
		while (Phone.getInt("screenId") != 5 || (field(ball(), "action") & 1) == 0 || field(ball(), "holderIndex") < 0
				|| !((Boolean) Phone.get("shotClockRunning")).booleanValue()) {
			assertTrue("nobody took the ball", System.currentTimeMillis() < end);
			// the player's own free throws wait for him: hold the shot key and let go (the opponent's ignore it)
			if (((Integer) Phone.get(creature, "freeThrowStep")).intValue() != -1) Phone.hold('0', 10);
			else Phone.frames(1);
		}
		Object p = Array.get(Phone.get("actors"), field(ball(), "holderIndex"));
		return ((Boolean) p.getClass().getField("isPlayerSide").get(p)).booleanValue();
	}

	@Test
	public void theShotClockRunningOutGivesTheBallAway() throws Exception {
		boolean side = holder();
		// With one left, the shot clock runs out on its next tick. It is back at 24 once the ball
		// changes hands.
		Phone.set("shotClock", Integer.valueOf(1));
		Phone.until("the shot clock never restarted", 30000, () -> Phone.getInt("shotClock") == 24, 0);
		assertEquals("the other team has the ball", !side, holder());
	}

	@Test
	public void aTieAfterTheLastPeriodGoesToExtraTime() throws Exception {
		holder();
		Phone.set("period", Integer.valueOf(3));
		short[] stats = (short[]) Phone.get("teamStats");
		// The writes go into the game's own array, so the 10-10 tie is what the game sees.
		stats[0] = stats[19] = 10;
		clock(500);
		throughBreak();
		assertEquals("extra period", 4, Phone.getInt("period"));
		// A 12-10 lead at the end of the extra period ends the match (screen 9).
		stats[0] = 12;
		clock(500);
		Phone.screen(9, 60000);
	}

	@Test
	public void aShootingFoulGivesTwoFreeThrowsWorthAPointEach() throws Exception {
		holder();
		// The away block: its points, free-throw tries (19 + 12) and free throws made (19 + 13).
		int points = score(1), tries = Phone.element("teamStats", 19 + 12), made = Phone.element("teamStats", 19 + 13);
		// the foul as a defender's contact sends it: event 4, fouler 0 of the player's team, shooter 7
		Phone.set("violation", Integer.valueOf(4));
		Phone.set("offenderIndex", Integer.valueOf(0));
		Phone.set("freeThrowShooter", Integer.valueOf(7));
		Phone.call("handleCommand", Integer.valueOf(0), Integer.valueOf(30));
		Class<?> creature = Phone.type("Creature");
		long end = System.currentTimeMillis() + 60000;
		while (((Integer) Phone.get(creature, "freeThrowStep")).intValue() == -1) {
			assertTrue("no free throws", System.currentTimeMillis() < end);
			Phone.frames(1);
		}
		while (((Integer) Phone.get(creature, "freeThrowStep")).intValue() != -1) {
			assertTrue("the free throws never ended", System.currentTimeMillis() < end);
			Phone.frames(1);
		}
		Phone.frames(15);
		assertEquals(tries + 2, Phone.element("teamStats", 19 + 12));
		// Each made free throw adds exactly one point, so the points gained equal the made count.
		assertEquals(Phone.element("teamStats", 19 + 13) - made, score(1) - points);
	}

	@Test
	public void aKickOffOfTheUnflippedSidesPutsEachTeamOnItsOwnHalf() throws Exception {
		PauseTest.pause();
		// the sides an exhibition's away team plays on
		Phone.set("playerAtHome", Boolean.FALSE);
		Phone.call("handleCommand", Integer.valueOf(0), Integer.valueOf(31));
		Object[] actors = (Object[]) Phone.get("actors");
		// x is 8.8 fixed point: 92160 >> 8 = 360 px, midway between the hoops at 86 and 633.
		// Actors 5..9 must be left of it and 0..4 right of it.
		for (int i = 0; i < 10; i++) assertEquals("player " + i, i >= 5, field(actors[i], "x") < 92160);
	}

	@Test
	public void quickTacticsGiveTheTeammateWhoseSlotTheBallHandlerStandsOnTheHandlersSlot() throws Exception {
		while (!holder()) Phone.frames(5);
		PauseTest.pause();
		Object[] actors = (Object[]) Phone.get("actors");
		// The next formation is taken cyclically over 3. Slot numbers are 16 higher for a team
		// attacking right.
		int f = (Phone.getInt("playerFormation") + 1) % 3, side = ((Boolean) actors[0].getClass().getField("attacksRight").get(actors[0])) ? 16 : 0;
		// formationSlots holds 5 slots per formation, one per playingPosition.
		int own = Phone.element("formationSlots", f * 5 + field(actors[0], "playingPosition")) + side, j = 1;
		while ((field(actors[j], "role") & 0xFFFF) == 0) j++;
		// actor 0 stands in teammate j's slot of the next formation; the # key's tactic (pattern 7) runs
		actors[0].getClass().getField("courtZone").setInt(actors[0], Phone.element("formationSlots", f * 5 + field(actors[j], "playingPosition")) + side);
		Phone.call("applyPattern", Integer.valueOf(7));
		assertEquals(own, field(actors[j], "slotIndex"));
		assertEquals(j, Phone.element("slotOwners", own));
	}

	/** The player's ball handler shoots from pixels px in front of the hoop he attacks; returns the shot's value. */
	static int shotFrom(int px) throws Exception {
		while (true) {
			while (!holder()) Phone.frames(5);
			Object p = Array.get(Phone.get("actors"), field(ball(), "holderIndex"));
			boolean right = ((Boolean) p.getClass().getField("attacksRight").get(p)).booleanValue();
			// Pixels are shifted into 8.8 fixed point: px 200 attacking right gives (633 - 200) <<
			// 8 = 110848.
			p.getClass().getField("x").setInt(p, (right ? 633 - px : 86 + px) << 8);
			p.getClass().getField("y").setInt(p, 253 << 8);
			Phone.hold('0', 6);
			// Action bit 2 marks a shot taken. If none comes within 10 frames, the loop waits for
			// a holder and tries again.
			for (int i = 0; i < 10; i++, Phone.frames(1)) {
				if ((field(ball(), "action") & 4) != 0) return field(ball(), "shotPoints");
			}
		}
	}

	@Test
	public void aShotFromBeyondTheArcIsWorthThreeAndFromInsideTwo() throws Exception {
		assertEquals(3, shotFrom(200));
		// From 200 px the shot is beyond the arc (3), from 100 px inside it (2).
		assertEquals(2, shotFrom(100));
	}
}
