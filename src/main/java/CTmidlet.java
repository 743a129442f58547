/*
 * Creates one RaceGameCanvas, runs its loop on a background thread, and maps pause/resume to the
 * canvas's hide/show notifications; destroyApp only sets the exit flag, so the loop ends and run()
 * tears down.
 */
import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet implements Runnable { 	
	static CTmidlet instance;
	static RaceGameCanvas game;
	
    public CTmidlet(){
		// Later constructions return early and leave the first game in place.
		if( instance != null) return;
		instance = this;
		game = new RaceGameCanvas(instance);
		if (game != null){
			if (RaceGameCanvas.instance != null){
				// game loop runs on its own thread; the MIDlet is destroyed when it returns
				new Thread(instance).start();
			}
		}
	}
	
	public final void startApp(){
		if (game == null) return;
		RaceGameCanvas.instance.showNotify();
	}
	
	public final void pauseApp(){
		if (game == null) return;
		RaceGameCanvas.instance.hideNotify();
	}
	
	public final void destroyApp( boolean unconditional ) {
		if (game == null) return;
		RaceGameCanvas.instance.exitRequested = true;
	}

	public final void run() {
		game.runLoop();
		// Clearing game makes later lifecycle callbacks return early.
		game = null;
		System.gc();
		instance = null;
		System.gc();
		notifyDestroyed();
	}
}
