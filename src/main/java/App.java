import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas and the game loop. levelId is the current screen: 0..17 are GameScreen's
 * menu screens, 18 starts play and 19 resumes it. App.flags 0x2 with nextScreen switches screens
 * and 0x100 ends the MIDlet. Keys are queued and handled by the loop, one per tick.
 */
public class App extends Canvas implements Runnable {
	public static App instance;
	public static MIDlet midlet;
	public static Display display;

	public static int width;
	public static int height;

	public static int levelId;
	public static int nextScreen;
	public static int flags;
	public static int gameState;
	public static int offsetX;
	public static int offsetY;

	public static SpriteSheet banner;

	private static Thread thread;
	private static int pendingKey;
	private static int releasedKey;

	public App(MIDlet m) {
		midlet = m;
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
	}

	public static void init() {
		GameEngine.initEngine(midlet, width, height);
		GameScreen.initGame();
		GameScreen.openStore();
		GameScreen.loadStore();
		levelId = 0;
		GameScreen.initLayout();
	}

	public static void destroy() {
		thread = null;
		GameScreen.releaseArrays();
		GameScreen.releaseSaveData();
		GameEngine.shutdown();
	}

	protected void showNotify() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		while (thread != null) {
			long start = System.currentTimeMillis();
			step();
			if ((flags & 0x100) != 0) {
				destroy();
				midlet.notifyDestroyed();
				return;
			}
			repaint();
			serviceRepaints();
			Stage.pause((int)Math.max(10, 55 - (System.currentTimeMillis() - start)));
		}
	}

	/** One tick: the queued key, the screen or play update, a key release, then a requested screen switch. */
	public static void step() {
		if (pendingKey != 0) {
			int key = pendingKey;
			pendingKey = 0;
			Stage.keyState |= keyBits(key);
			if (levelId < 18)
				GameScreen.handleKey(key);
			else
				GameScreen.handleSoftKey(key);
		}
		if (levelId < 18) {
			if (GameScreen.tickScreen())
				return;
		} else {
			GameScreen.updateGame();
		}
		if (releasedKey != 0) {
			Stage.keyState &= ~keyBits(releasedKey);
			releasedKey = 0;
		}
		if ((flags & 0x2) != 0) {
			flags &= ~0xA;
			levelId = nextScreen;
			if (levelId >= 18)
				GameScreen.startLevel();
			else
				GameScreen.initLayout();
		}
	}

	/** Game-action bits of a key: 1 fire, 4 up, 8 down, 16 left, 32 right. */
	static int keyBits(int key) {
		int action = 0;
		try {
			action = instance.getGameAction(key);
		} catch (Exception e) {
		}
		switch (action) {
			case FIRE: return 1;
			case UP: return 4;
			case DOWN: return 8;
			case LEFT: return 16;
			case RIGHT: return 32;
		}
		return 0;
	}

	protected void keyPressed(int key) {
		pendingKey = key;
	}

	protected void keyReleased(int key) {
		releasedKey = key;
	}

	protected void paint(Graphics g) {
		GameEngine.directGraphics = DirectUtils.getDirectGraphics(g);
		if (levelId < 18)
			GameScreen.paintScreen(g);
		else
			GameScreen.paintGame(g);
	}
}
