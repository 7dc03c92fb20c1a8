import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

/** Job: start the game, reach the main menu, exit; the save record survives a restart. */
public class StartTest extends Phone {
	/** Main menu item 8 and its confirmation (left soft key) end the MIDlet. */
	static void exitThroughMenu() throws Exception {
		Phone.choose(8);
		Phone.frames(3);
		// The confirmation must be showing before the left soft key is pressed.
		assertEquals(4, Phone.getInt("layoutId"));
		Phone.press(Phone.LEFT_SOFT);
		// Poll every 20 ms for up to 10 s; on timeout the loop just ends and the assertions below
		// fail rather than hang the test.
		long end = System.currentTimeMillis() + 10000;
		while (Phone.get("midlet") != null && System.currentTimeMillis() < end) Thread.sleep(20);
		assertFalse(((Boolean) Phone.get("running")).booleanValue());
		assertNull("destroyApp and notifyDestroyed ran", Phone.get("midlet"));
	}

	@Test
	public void startsToTheMainMenuAndExits() throws Exception {
		Phone.start(home.getRoot().getPath());
		Phone.screen(0, 5000);
		Phone.toMainMenu(false);
		assertEquals(3, Phone.getInt("screenId"));
		// the first start created the record with its defaults
		assertEquals(30, Phone.element("saveData", 40));
		exitThroughMenu();
	}

	@Test
	public void aSettingSavedInOneRunIsReadInTheNext() throws Exception {
		String dir = home.getRoot().getPath();
		Phone.start(dir);
		Phone.toMainMenu(false);
		Phone.choose(5);
		Phone.screen(36, 5000);
		Phone.frames(15);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("vibration on", 1, Phone.element("saveData", 5));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.screen(3, 5000);
		exitThroughMenu();
		assertEquals(true, new File(dir).list().length > 0);

		// Same directory as before, so this run can only see the setting through what the first
		// run wrote there.
		Phone.start(dir);
		Phone.screen(2, 30000);
		assertEquals("read back at boot", 1, Phone.element("saveData", 5));
	}
}
