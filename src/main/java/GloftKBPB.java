import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the game canvas, which then runs every screen. GameCore
 * ends the game itself: it calls destroyApp(true) and notifyDestroyed when its loop exits.
 */
public class GloftKBPB extends MIDlet {

	/** The MIDlet-Version of the descriptor ("" if absent), shown in the credits after text 373. */
	public static String version;

	/** Set by the first startApp, so the startApp that follows a pauseApp creates nothing. */
	private boolean started;

	/**
	 * pauseApp leaves started set, so the startApp that resumes the MIDlet returns here and no
	 * second GameCore is made.
	 */
	protected void startApp() {
		if (started) {
			return;
		}
		started = true;
		version = getAppProperty("MIDlet-Version");
		// getAppProperty gives null for a missing attribute.
		if (version == null) {
			version = "";
		}
		new GameCore(this);
	}

	protected void pauseApp() {
	}

	/** Public so that GameCore can call it; stops the sound that is playing. */
	public void destroyApp(boolean unconditional) {
		// This only posts a stop request; the sound thread closes the player afterwards.
		SoundPlayer.stop();
	}
}
