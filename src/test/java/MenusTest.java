/*
 * Each test boots a new phone on the test's own folder and goes to the main menu, then drives one
 * side menu with key presses through Phone and checks GameCore's static fields by reflection.
 * Sound is checked through SoundPlayer's current sound, the help and "more games" pages through
 * their cursor fields, the credits through the roll position, and the cheat through the save
 * bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job: options, help, credits, more games and the cheat keys, from the main menu. */
public class MenusTest extends Phone {
	@Before
	public void boot() throws Exception {
		Phone.start(home.getRoot().getPath());
	}

	static int currentSound() throws Exception {
		// SoundPlayer is loaded through the loader of the MIDlet started last, so this reads the
		// running game's value; the tests read -1 once the sound is off.
		return ((Number) Phone.get(Phone.type("SoundPlayer"), "currentSound")).intValue();
	}

	/** Chooses a main menu item and waits out the grow-in of the screen it opens. */
	static void open(int item, int screen) throws Exception {
		// choose presses DOWN until menuIndex equals item, and the 15 frames let the grow-in end
		// so that later presses reach the new screen.
		Phone.choose(item);
		Phone.screen(screen, 5000);
		Phone.frames(15);
	}

	@Test
	public void soundOffStopsTheMusicAndStaysOff() throws Exception {
		Phone.toMainMenu(true);
		assertEquals("the splash music", 5, currentSound());
		open(5, 36);
		// On screen 36 the second entry toggles the sound: the first toggle switches it off, the
		// second switches it on.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse((Boolean) Phone.get("soundOn"));
		// Two frames let the game act on the setting before the sound is read.
		Phone.frames(2);
		assertEquals("stopped", -1, currentSound());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(3, 5000);
		Phone.frames(15);
		// entering the main menu asks for the music again; the setting keeps it silent
		assertFalse((Boolean) Phone.get("soundOn"));
		assertEquals(-1, currentSound());
		open(5, 36);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		assertEquals("switched on again: the click plays", 11, currentSound());
	}

	@Test
	public void theHelpPagesTurn() throws Exception {
		Phone.toMainMenu(false);
		open(6, 44);
		Phone.press(Phone.FIRE);
		Phone.screen(26, 5000);
		assertEquals(0, Phone.getInt("menuIndex"));
		// pages[0] stays 0, the page shown before any press; four RIGHT presses give 1, 2, 3 and
		// then wrap to 0, so there are four pages.
		int[] pages = new int[5];
		for (int i = 1; i < 5; i++) {
			Phone.press(Phone.RIGHT);
			pages[i] = Phone.getInt("menuIndex");
		}
		assertEquals("[0, 1, 2, 3, 0]", Arrays.toString(pages));
		Phone.press(Phone.LEFT);
		assertEquals("back from the first page to the last", 3, Phone.getInt("menuIndex"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(44, 5000);
	}

	@Test
	public void theCreditsRollWithTheVersion() throws Exception {
		Phone.toMainMenu(false);
		open(7, 25);
		assertEquals("MIDlet-Version of the descriptor", "1.0.0", Phone.get(Phone.type("GloftKBPB"), "version"));
		int y = Phone.getInt("rollY");
		Phone.frames(10);
		assertTrue("the roll moves up", Phone.getInt("rollY") < y);
		// Back is pressed only once stage reaches 2, when the roll has ended.
		Phone.until("the roll never ended", 60000, () -> Phone.getInt("stage") == 2, 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(3, 5000);
	}

	@Test
	public void aMoreGamesLinkEndsTheGameAndGoesToThePhone() throws Exception {
		final List<String> phone = new ArrayList<String>();
		// The listener collects the text of each emulator message, and the loop at the end of the
		// test waits for the link notice.
		Message.addListener((level, title, text, t) -> phone.add(text));
		Phone.toMainMenu(false);
		open(4, 31);
		assertEquals("pages: 3 promos, operator promo, demo, 3 lists", 8, Phone.getInt("igpPageCount"));
		assertEquals("http://127.0.0.1:8080/game/p1", ((String[]) Phone.get("igpLinks"))[0]);
		assertEquals("[http://127.0.0.1:8080/game/bs1, http://127.0.0.1:8080/game/bs2, http://127.0.0.1:8080/game/bs3, "
				+ "http://127.0.0.1:8080/game/bs4, http://127.0.0.1:8080/operator?op=1&ctg=bs]",
				Arrays.toString(((String[][]) Phone.get("igpGroupLinks"))[1]));
		// left from the first page wraps to the last (7), then the BS list (6)
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.frames(3);
		assertEquals(6, Phone.getInt("igpEntry"));
		// Two DOWN presses and select choose the third link of the list at index 6, the one
		// exitUrl must match.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		long end = System.currentTimeMillis() + 10000;
		while (Phone.get("midlet") != null && System.currentTimeMillis() < end) Thread.sleep(20);
		assertNull("destroyApp and notifyDestroyed ran", Phone.get("midlet"));
		assertEquals("http://127.0.0.1:8080/game/bs3", Phone.get("exitUrl"));
		while (phone.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals("[MIDlet requests that the device handle the following URL: http://127.0.0.1:8080/game/bs3]",
				phone.toString());
	}

	@Test
	public void theUnlockCheatOnTheMainMenu() throws Exception {
		Phone.toMainMenu(false);
		assertEquals(0, Phone.element("saveData", 21));
		// a wrong key starts the sequence over
		for (char key : "*#6*#46#".toCharArray()) Phone.press(key);
		// The sequence sets saveData[21] to 8 and saveData[18], the byte MatchTest reads as
		// matches played, to 50.
		assertEquals("all 8 extra teams", 8, Phone.element("saveData", 21));
		assertEquals(50, Phone.element("saveData", 18));
		assertEquals(3, Phone.getInt("screenId"));
	}
}
