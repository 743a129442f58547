import javax.microedition.midlet.MIDlet;

public class CTmidlet extends MIDlet implements Runnable { 	
	static CTmidlet instance;
	static b game;
	
    public CTmidlet(){
		// Only the first construction proceeds; a later call returns before touching the shared
		// static fields, so the existing game and thread are kept.
		if( instance != null) return;
		instance = this;
		game = new b(instance);
		if (game != null){
			if (b.a_22 != null){
				// game loop runs on its own thread; the MIDlet is destroyed when it returns
				Thread tmp;
				tmp = new Thread(instance);
				tmp.start();
			}
		}
	}
	
	public final void startApp(){
		if (game == null) return;
		b.a_22.showNotify();
	}
	
	public final void pauseApp(){
		if (game == null) return;
		b.a_22.hideNotify();
	}
	
	public final void destroyApp( boolean unconditional ) {
		if (game == null) return;
		b.a_22.i_6 = true;
	}

	public final void run() {
		game.a_19();
		// Fields are cleared before notifyDestroyed, so later startApp, pauseApp or destroyApp
		// calls return early.
		game = null;
		System.gc();
		instance = null;
		System.gc();
		notifyDestroyed();
	}
}
