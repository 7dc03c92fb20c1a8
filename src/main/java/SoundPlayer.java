import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays the game's sounds on its own thread (see start), one sound at a time: a new sound
 * replaces the one playing. The static methods only post a request and return, so play is
 * asynchronous; a caller that must know a sound has started polls currentSound. Nothing plays
 * while the sound setting (GameCore.soundOn) is off. A media failure or a missing audio
 * device only means silence.
 */
public final class SoundPlayer implements Runnable, PlayerListener {

	/** WAV bytes of each sound id, filled by GameCore.loadSounds; null for an id without a file. */
	static final byte[][] data = new byte[21][];

	/**
	 * Id of the sound last started (or tried), -1 after stop. It keeps the id after a sound ends
	 * by itself, so a caller that polls it does not miss a short sound.
	 */
	public static volatile int currentSound = -1;

	private static final Object lock = new Object();

	// The pending request. A stop cancels an earlier play; a later play replaces an earlier one.
	private static boolean stopPending;
	private static int playId = -1;
	private static boolean playLoop;

	// Only the sound thread touches player and looping.
	private static volatile Player player;
	private static boolean looping;

	/** True while currentSound plays, or after it failed to start (so it is not retried). */
	private static volatile boolean active;

	/**
	 * Plays a sound, or lets it go on if it is already playing with the same loop setting.
	 *
	 * @param id the sound id (0..20)
	 * @param loop true to repeat it until stop or another sound
	 */
	public static void play(int id, boolean loop) {
		if (!GameCore.soundOn) {
			return;
		}
		synchronized (lock) {
			playId = id;
			playLoop = loop;
			lock.notify();
		}
	}

	/** Plays a sound once. */
	public static void play(int id) {
		play(id, false);
	}

	/** Stops the sound playing, frees its player and sets currentSound to -1. */
	public static void stop() {
		synchronized (lock) {
			stopPending = true;
			playId = -1;
			lock.notify();
		}
	}

	/**
	 * Starts the sound thread. SoundPlayer is a Runnable, not a Thread subclass, because Thread's
	 * own stop() would clash with the static stop().
	 */
	public void start() {
		new Thread(this).start();
	}

	/** Serves the requests until the game has ended (GameCore clears midlet on exit). */
	public void run() {
		while (GameCore.midlet != null) {
			boolean stopNow;
			int id;
			boolean loop;
			synchronized (lock) {
				// The timed wait lets the loop see GameCore.midlet cleared within a second even if
				// nothing notifies.
				if (!stopPending && playId < 0) {
					try {
						lock.wait(1000);
					} catch (InterruptedException e) {
					}
					continue;
				}
				stopNow = stopPending;
				id = playId;
				loop = playLoop;
				stopPending = false;
				// Clearing the request inside the lock keeps any request posted during the media
				// calls for the next pass.
				playId = -1;
			}
			// The media calls run outside the lock, so a slow player never blocks a caller.
			if (stopNow) {
				closePlayer();
				currentSound = -1;
			}
			// A stop followed by a play runs both, stop first; a play followed by a stop plays
			// nothing.
			if (id >= 0) {
				startSound(id, loop);
			}
		}
		closePlayer();
	}

	private void startSound(int id, boolean loop) {
		// Once the sound has ended, active is false, so the same id starts again.
		if (id == currentSound && loop == looping && active) {
			return;
		}
		closePlayer();
		currentSound = id;
		looping = loop;
		// Set before the checks below, so a sound with no data or a failed start counts as started
		// and is not retried.
		active = true;
		if (id >= data.length || data[id] == null) {
			return;
		}
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(data[id]), "audio/x-wav");
			if (p == null) {
				return;
			}
			// Stored before start, so playerUpdate accepts this player's events.
			player = p;
			p.addPlayerListener(this);
			p.prefetch();
			// The default loop count plays the sound once.
			if (loop) {
				// A loop count of -1 repeats until the player is stopped.
				p.setLoopCount(-1);
			}
			p.start();
		} catch (Throwable t) {
			// Any failure, even a missing audio system, leaves the game silent but running.
			closePlayer();
		}
	}

	private static void closePlayer() {
		Player p = player;
		// Cleared before close, so a closed player's events fail the match in playerUpdate.
		player = null;
		if (p == null) {
			return;
		}
		try {
			p.stop();
		} catch (Throwable t) {
		}
		try {
			p.close();
		} catch (Throwable t) {
		}
	}

	/** Notes the end of the current sound, so that playing its id again restarts it. */
	public void playerUpdate(Player p, String event, Object eventData) {
		// Events from a player already replaced or closed are ignored.
		if (p == player && (END_OF_MEDIA.equals(event) || STOPPED.equals(event)
				|| CLOSED.equals(event) || ERROR.equals(event))) {
			active = false;
		}
	}
}
