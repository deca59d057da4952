import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Test helper: a headless MicroEmulator device, started once with this MIDlet, and the game built
 * on it as MainApp builds it, driven tick by tick without its loop thread.
 */
public class Emu extends MIDlet {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;

    static Emu midlet;

    static Image screen;

    static Graphics g;

    public Emu() {
        midlet = this;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean b) {
    }

    /** A new game on a fresh device store, at screen 0. */
    static void boot() {
        if (midlet == null) {
            // the emulator prints a stack trace each time a machine without sound opens a track
            System.setErr(new java.io.PrintStream(new java.io.ByteArrayOutputStream()));
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Emu"});
        }
        if (App.instance != null)
            App.destroy();
        App.instance = new App(midlet);
        // what a new process would start with
        App.flags = 0;
        App.gameState = 0;
        GameScreen.dialogMode = 0;
        GameEngine.paused = false;
        App.init();
        screen = Image.createImage(App.width, App.height);
        g = screen.getGraphics();
    }

    /** An empty save store. */
    static void clearStore() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("sav");
        } catch (Exception e) {
        }
    }

    /** A new game in slot 0 of an empty store, played until its opening dialog is read. */
    static void play() {
        clearStore();
        boot();
        tick(40);
        press(FIRE);
        while (App.levelId != 18 || App.gameState != 1 || GameScreen.dialogMode != 1) {
            press(FIRE);
            tick(2);
        }
        while (GameScreen.dialogMode == 1) {
            press(FIRE);
            tick(1);
        }
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            App.step();
            App.instance.paint(g);
        }
    }

    static void press(int key) {
        App.instance.keyPressed(key);
        tick(1);
        App.instance.keyReleased(key);
        tick(1);
    }
}
