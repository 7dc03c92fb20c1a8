import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs the game in MicroEmulator's headless phone inside the test's JVM, as the README's start
 * command runs it on screen, presses keys through the phone's display and reads GameCore's state.
 * Every start loads the game's classes anew, as a new start of the phone does.
 */
abstract class Phone {
	/**
	 * MIDP key codes of the phone's soft keys, select and arrows. Digits and * and # go as their
	 * characters.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static Class<?> core;
	static Object midlet;
	/** What the phone printed on its error stream, where a failing paint lands. */
	static final StringBuffer errors = new StringBuffer();

	/** The folder of a test's record store. */
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	/** Every test also fails when a game class threw while the phone ran it. */
	@After
	public void drewWithoutErrors() {
		noGameErrors();
	}

	/**
	 * Starts GloftKBPB with the record store kept in files under dir and the descriptor GloftKBPB.jad,
	 * as the README's start command does, and waits for GameCore.
	 */
	static void start(String dir) throws Exception {
		System.setProperty("user.home", dir);
		// The error stream is wrapped once per JVM. The space keeps errors non-empty so that later
		// starts do not wrap the wrapper again.
		if (errors.length() == 0) {
			final PrintStream err = System.err;
			// Bytes are copied to the old stream as well, so the output still shows up.
			System.setErr(new PrintStream(new OutputStream() {
				public void write(int b) {
					errors.append((char) b);
					err.write(b);
				}
			}, true));
			errors.append(' ');
		}
		// MicroEmulator keeps the first user.home it read for the whole JVM; forget it
		Field home = Config.class.getDeclaredField("meHome");
		home.setAccessible(true);
		home.set(null, null);
		// Each start replaces the appenders, leaving one that prints warnings and worse once.
		Logger.removeAllAppenders();
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				if (event.getLevel() >= LoggingEvent.WARN) System.out.println(event.getMessage());
			}
		});
		// The MIDlet of the previous start may still be current. Only a new one named GloftKBPB
		// counts as started.
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "GloftKBPB", "--propertiesjad", new File("GloftKBPB.jad").getAbsolutePath() });
		long end = System.currentTimeMillis() + 20000;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || midlet == before
				|| !midlet.getClass().getName().equals("GloftKBPB")) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
			Thread.sleep(20);
		}
		// GameCore is loaded through the MIDlet's own loader, since each start loads the game's
		// classes anew. A class from any other loader would be a different class.
		core = midlet.getClass().getClassLoader().loadClass("GameCore");
	}

	/** Fails when a game class threw while the phone ran it. */
	static void noGameErrors() {
		String text = errors.toString();
		for (String c : new String[] { "GameCore", "Creature", "Hunter", "Actor", "SpriteSheet", "SoundPlayer" }) {
			if (text.indexOf("at " + c + ".") >= 0) throw new AssertionError("the game threw:" + text);
		}
	}

	static Class<?> type(String name) throws Exception {
		return core.getClassLoader().loadClass(name);
	}

	static Object get(String field) throws Exception {
		return get(core, field);
	}

	static Object get(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		// The game's state lives in static fields, hence the null receiver.
		return f.get(null);
	}

	static void set(String field, Object value) throws Exception {
		Field f = core.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	static int getInt(String field) throws Exception {
		return ((Number) get(field)).intValue();
	}

	static int element(String field, int index) throws Exception {
		// Works for any primitive array. Bytes are signed, so saveData values of 128 and up read
		// negative.
		return ((Number) Array.get(get(field), index)).intValue();
	}

	/** An int field of one of the game's objects, such as an actor. */
	static int field(Object o, String name) throws Exception {
		// Only public fields are found here.
		return o.getClass().getField(name).getInt(o);
	}

	static Object call(String method, Object... args) throws Exception {
		for (Method m : core.getDeclaredMethods()) {
			// Methods match by name and argument count only. The first match is invoked with its
			// boxed arguments unboxed.
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Waits the given number of game frames (the game may reset its frame counter meanwhile). */
	static void frames(int n) throws Exception {
		long last = ((Number) get("frameCount")).longValue();
		// Allows up to 2 s per frame plus 5 s before the loop is taken for stopped.
		long end = System.currentTimeMillis() + 2000L * n + 5000;
		// Returns early once the game stops running, for example after the MIDlet is destroyed.
		while (n > 0 && ((Boolean) get("running")).booleanValue()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the game loop stopped");
			Thread.sleep(5);
			long now = ((Number) get("frameCount")).longValue();
			// Any change counts as one frame, so a reset counter still advances the count.
			if (now != last) {
				n--;
				last = now;
			}
		}
	}

	/** Presses and releases a key as the phone's keypad does. */
	static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		// Two frames between press and release let the game see the key as held.
		frames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		frames(2);
	}

	static void hold(int keyCode, int frameCount) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		frames(frameCount);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		frames(1);
	}

	interface Cond {
		boolean met() throws Exception;
	}

	/** Until cond holds: presses key, or waits a frame when key is 0; fails with what after millis. */
	static void until(String what, long millis, Cond cond, int key) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!cond.met()) {
			if (System.currentTimeMillis() > end) throw new AssertionError(what);
			// Each press takes four frames, so a key is tried at most every four frames.
			if (key != 0) press(key);
			else frames(1);
		}
	}

	/** Waits until GameCore.screenId is id. */
	static void screen(int id, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (getInt("screenId") != id) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + id + " not reached, at screen " + getInt("screenId"));
			}
			// Polls the wall clock, not frames, so it also works while the game loop is paused.
			Thread.sleep(10);
		}
	}

	/** From the start: answers the sound prompt, passes the splash and waits for the main menu. */
	static void toMainMenu(boolean sound) throws Exception {
		screen(2, 30000);
		frames(15);
		if (sound) press(DOWN);
		press(FIRE);
		screen(29, 5000);
		frames(3);
		press(FIRE);
		screen(3, 5000);
		frames(3);
	}

	/** Moves the menu cursor to item index of the current menu and chooses it. */
	static void choose(int index) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Only DOWN is pressed, so items above the cursor are reached by the menu wrapping around.
		while (getInt("menuIndex") != index) {
			if (System.currentTimeMillis() > end) throw new AssertionError("menu item " + index + " not reached");
			press(DOWN);
		}
		press(FIRE);
	}
}
