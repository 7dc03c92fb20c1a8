import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/** Job: a season through its hub (screen 37), saved and continued; the standings and the playoffs. */
public class SeasonTest extends Phone {
	static int sd(int i) throws Exception {
		return Phone.element("saveData", i);
	}

	static void sd(int i, int value) throws Exception {
		// The value is cut to a byte: 200 is stored as -56 and read back through & 0xFF.
		Array.setByte(Phone.get("saveData"), i, (byte) value);
	}

	static int score(int team) throws Exception {
		// Each team's score is a 16-bit big-endian value at 1098 + 2 * team.
		return (sd(1098 + team * 2) & 0xFF) << 8 | sd(1099 + team * 2) & 0xFF;
	}

	static void press(int key) throws Exception {
		Phone.press(key);
		// Ten more frames let popups and the hub settle after the key.
		Phone.frames(10);
	}

	static void startSeason(String dir, int length) throws Exception {
		Phone.start(dir);
		Phone.toMainMenu(false);
		newSeason(length);
	}

	/** Main menu item 2 with no season saved: pick team 0, set the season length, confirm. */
	static void newSeason(int length) throws Exception {
		Phone.choose(2);
		Phone.screen(6, 5000);
		assertEquals("no season saved: straight to the team pick", 2, Phone.getInt("seasonSetupStep"));
		Phone.frames(15);
		press(Phone.FIRE);
		// Three DOWN presses reach the season length, then RIGHT steps it until saveData[41] holds
		// the length wanted.
		for (int i = 0; i < 3; i++) Phone.press(Phone.DOWN);
		while (sd(41) != length) Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.screen(37, 5000);
		Phone.frames(15);
	}

	/** Hub entry 0, the next-game popup, its choice "simulate"; the results popup (8 in the playoffs) opens. */
	static void simulateRound() throws Exception {
		// Rounds played (46) plus the playoff turn (1559): exactly one of them moves per
		// simulation.
		int turn = sd(46) + sd(1559);
		assertEquals(0, Phone.getInt("menuIndex"));
		press(Phone.FIRE);
		// Page 0 of the popup is the next game. RIGHT moves to the simulate choice.
		if (Phone.getInt("popupPage") == 0) Phone.press(Phone.RIGHT);
		press(Phone.FIRE);
		assertEquals("one round (a turn in the playoffs) on", turn + 1, sd(46) + sd(1559));
		// saveData[1558] counts the playoff pairings, with 0 before the playoffs.
		assertEquals("the results popup", sd(1558) == 0 ? 1 : 8, Phone.getInt("currentPopup"));
		closePopup();
	}

	/** Back closes the popup on show, then the cursor goes back to entry 0. */
	static void closePopup() throws Exception {
		// A popupY below 260 means a popup is on show.
		if (Phone.getInt("popupY") < 260) press(Phone.RIGHT_SOFT);
		while (Phone.getInt("menuIndex") != 0) Phone.press(Phone.LEFT);
	}

	@Test
	public void aSimulatedRoundIsShownInTheStandings() throws Exception {
		startSeason(home.getRoot().getPath(), 0);
		assertEquals("team 0 chosen", 0, sd(40));
		simulateRound();
		// each fixture of the round (home side flagged 0x40) gives its winner a point
		int[] wins = new int[30], games = new int[30];
		for (int t = 0; t < 30; t++) {
			// saveData[978 + t] is team t's fixture: the low 6 bits hold the opponent and bit 0x40
			// marks the home side, so each game is counted once.
			if ((sd(978 + t) & 0x40) == 0) continue;
			int o = sd(978 + t) & 0x3F;
			assertTrue("no draws", score(t) != score(o));
			wins[score(t) > score(o) ? t : o]++;
			games[t]++;
			games[o]++;
		}
		for (int t = 0; t < 30; t++) {
			int points = 0;
			// The 30 x 30 grid at 78 holds team t's results against each team i, with points in
			// the top 3 bits.
			for (int i = 0; i < 30; i++) points += (sd(78 + t * 30 + i) & 0xFF) >> 5;
			assertEquals("points of team " + t, wins[t], points);
			assertEquals("games of team " + t, games[t], sd(48 + t));
		}
		// the six divisions of five keep their teams, best first
		for (int g = 0; g < 6; g++) {
			int members = 0;
			for (int r = 0; r < 5; r++) {
				int team = sd(1488 + g * 5 + r);
				// Division g holds teams 5g..5g+4. For g = 1 the mask is 31 << 5 = 992, teams
				// 5..9.
				members |= 1 << team;
				if (r > 0) assertTrue("division " + g + " in order", wins[sd(1487 + g * 5 + r)] >= wins[team]);
			}
			assertEquals(31 << g * 5, members);
		}
		for (int i = 0; i < 3; i++) Phone.press(Phone.RIGHT);
		press(Phone.FIRE);
		assertEquals("the division standings popup", 3, Phone.getInt("currentPopup"));
		assertTrue(Phone.getInt("popupY") < 260);
	}

	@Test
	public void aSeasonContinuesAfterARestart() throws Exception {
		String dir = home.getRoot().getPath();
		startSeason(dir, 2);
		simulateRound();
		byte[] saved = ((byte[]) Phone.get("saveData")).clone();
		// Back on the hub asks to quit; OK goes to the main menu
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.screen(3, 5000);
		Phone.frames(15);
		StartTest.exitThroughMenu();

		Phone.start(dir);
		Phone.toMainMenu(false);
		Phone.choose(2);
		Phone.screen(6, 5000);
		assertEquals("continue or new", 0, Phone.getInt("seasonSetupStep"));
		Phone.frames(15);
		Phone.press(Phone.FIRE);
		Phone.screen(37, 5000);
		// Everything from the team pick (40) to the end of the season record (1663) must come back
		// unchanged.
		for (int i = 40; i < 1664; i++) assertEquals("saveData[" + i + "]", saved[i], sd(i));
		Phone.frames(15);
		simulateRound();
		// the round played is the one the record had drawn
		for (int t = 0; t < 30; t++) {
			// saveData[1158 + t] is the drawn next opponent, and 30 means no game this round.
			int played = (saved[1158 + t] & 0x3F) != 30 ? 1 : 0;
			assertEquals("games of team " + t, saved[48 + t] + played, sd(48 + t));
		}
	}

	/** One game left: team 0 at home against 1. Teams 2..29 have 2 points, team 0 196 if it is to lead. */
	static void lastRound(boolean team0Leads) throws Exception {
		// Clears the whole results grid, 30 * 30 = 900 bytes.
		for (int i = 78; i < 978; i++) sd(i, 0);
		for (int t = 0; t < 30; t++) {
			// Teams 0 and 1 have played 81 games and the rest 82, so only their game is left.
			sd(48 + t, t < 2 ? 81 : 82);
			sd(1158 + t, 30);
			// Every team past 1 gets 2 points in its column for team 0.
			if (t > 1) sd(78 + t * 30, 2 << 5);
			// Team 0 gets 7 points against each of teams 2..29: 28 * 7 = 196.
			if (t > 1 && team0Leads) sd(78 + t, 7 << 5);
		}
		sd(79, 1);
		sd(108, 1);
		// Team 0's next game is at home (0x40) against team 1.
		sd(1158, 1 | 0x40);
		sd(1159, 0);
		sd(46, 50);
	}

	/** Plays the last round; next game then shows the season's end, and OK answers it. */
	static void endSeason() throws Exception {
		simulateRound();
		// saveData[47] is 2 once the regular season is over.
		assertEquals("the regular season is over", 2, sd(47));
		press(Phone.FIRE);
		assertEquals(6, Phone.getInt("currentPopup"));
		press(Phone.FIRE);
	}

	@Test
	public void theLastRoundEndsTheSeasonAndEachDecidedPlayoffRoundPairsItsWinnersOnce() throws Exception {
		startSeason(home.getRoot().getPath(), 0);
		lastRound(true);
		// division 1 (teams 5..9): 3 more points for team 7, 2 for team 6 in its own half, 2 for team 5 across
		sd(78 + 7 * 30 + 5, 3 << 5);
		sd(78 + 6 * 30 + 8, 2 << 5);
		sd(78 + 5 * 30 + 20, 2 << 5);
		// teams 8 and 9: one more point each in their own half, 8's from beating 9
		sd(78 + 8 * 30 + 9, 1 << 5);
		sd(78 + 9 * 30 + 10, 1 << 5);
		endSeason();
		assertEquals(7, sd(1493));
		assertEquals("a tie goes to the points in the own half", 6, sd(1494));
		assertEquals(5, sd(1495));
		assertEquals("a tie there goes to the game between them", 8, sd(1496));
		assertEquals(9, sd(1497));
		assertEquals("team 0 heads its conference", 0, sd(1518));
		// the bracket: 8 pairings, 1st against 8th of each conference
		assertEquals(8, sd(1558));
		// Conference standings at 1518 and 1533, paired 1st v 8th, 2nd v 7th and so on.
		int[] seeds = { 1518, 1525, 1519, 1524, 1520, 1523, 1521, 1522, 1533, 1540, 1534, 1539, 1535, 1538, 1536, 1537 };
		for (int i = 0; i < 16; i++) assertEquals("pairing " + i / 2, sd(seeds[i]), sd(1560 + i));
		// every pairing won 4-0 by its first side: one more turn closes the round
		for (int k = 0; k < 8; k++) sd(1576 + k * 2, 4);
		sd(1188 + 57, 100);
		closePopup();
		simulateRound();
		assertEquals(1, sd(1662));
		// A 16-bit value in 1548..1549.
		assertEquals("the leaders follow the playoff turn", 57, sd(1548) << 8 | sd(1549) & 0xFF);
		press(Phone.FIRE);
		assertEquals("the round's end", 7, Phone.getInt("currentPopup"));
		press(Phone.FIRE);
		assertEquals(4, sd(1558));
		int[] winners = { 1518, 1521, 1519, 1520, 1533, 1536, 1534, 1535 };
		for (int i = 0; i < 8; i++) assertEquals("1st v 4th, 2nd v 3rd", sd(winners[i]), sd(1560 + i));
		// the hub is back on its menu: next game opens the next round's game, not the round's end again
		press(Phone.FIRE);
		assertEquals(0, Phone.getInt("currentPopup"));
		assertEquals(4, sd(1558));
	}

	@Test
	public void aSeasonEndedOutsideThePlayoffsIsClearedAndTheNextStartsOnItsHub() throws Exception {
		startSeason(home.getRoot().getPath(), 0);
		lastRound(false);
		endSeason();
		Phone.screen(3, 5000);
		// A team of 30 in saveData[40] means no season is saved.
		assertEquals("no season in the record", 30, sd(40));
		assertEquals(0, sd(46));
		Phone.frames(15);
		newSeason(0);
		press(Phone.FIRE);
		assertEquals("no bracket drawn", 0, sd(1558));
		assertEquals("next game, not the old season's end", 0, Phone.getInt("currentPopup"));
	}
}
