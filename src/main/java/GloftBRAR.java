/*
 * MIDlet entry point: it keeps itself in a static field and builds the single GameCanvas on first
 * start. On destroy, it may open the platform URL before signalling destruction.
 */
import javax.microedition.midlet.MIDlet;

public class GloftBRAR extends MIDlet {
	public static long launchCount = -44739962589500707L;
	
	public static GloftBRAR instance;
	public static GameCanvas game;

	public GloftBRAR() {
		instance = this;
		launchCount++;
	}

	protected final void pauseApp() {
		this.notifyPaused();
	}

	protected final void startApp() {
		if (GloftBRAR.game == null)
			GloftBRAR.game = new GameCanvas(this);
	}

	protected final void destroyApp(boolean unconditional) {
		if (GameCanvas.openUrlOnExit)
			GameCanvas.openPlatformUrl();
		this.notifyDestroyed();
	}
}
