import static org.junit.Assert.*;

import java.util.zip.CRC32;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The menu screens driven as App drives them: keys in, ticks, then the screen and the store. */
public class MenuTest {
    /** An empty store and a new boot, then on to the main menu. */
    static void bootToMenu() {
        Emu.clearStore();
        Emu.boot();
        toMenu();
    }

    /** Through the splash, the sound prompt (Yes) and the title to the main menu. */
    static void toMenu() {
        Emu.tick(36);
        go(Emu.FIRE, 1);
        go(Emu.FIRE, 2);
    }

    static void go(int key, int level) {
        Emu.press(key);
        assertEquals(level, App.levelId);
    }

    /** From the main menu, option i, which leads to screen level. */
    static void open(int i, int level) {
        for (int k = 0; k < i; k++)
            Emu.press(Emu.DOWN);
        go(Emu.FIRE, level);
    }

    /** A key pressed and handled in one tick, its release not yet seen. */
    static void pressOnce(int key) {
        App.instance.keyPressed(key);
        Emu.tick(1);
        App.instance.keyReleased(key);
    }

    static boolean slotUsed(int slot) {
        return (GameScreen.readField(slot, 0, 8) & 1) != 0;
    }

    /** Record 1 of "sav" holds a store with slot 0 used, the given first marker and checksum error, then a restart. */
    static void bootWithStore(int marker, int checksumError) throws Exception {
        Emu.boot();
        byte[] b = new byte[8 + GameScreen.saveSize];
        System.arraycopy(new byte[] {(byte)marker, 2, -127}, 0, b, 0, 3); // the markers are 6, 2, -127
        b[8] = 1; // slot 0 used
        CRC32 crc = new CRC32();
        crc.update(b, 8, GameScreen.saveSize);
        int v = (int)crc.getValue() + checksumError;
        for (int i = 0; i < 4; i++)
            b[4 + i] = (byte)(v >> 24 - 8 * i);
        Emu.clearStore();
        RecordStore rs = RecordStore.openRecordStore("sav", true);
        rs.addRecord(b, 0, b.length);
        rs.closeRecordStore();
        Emu.boot();
    }

    @Test
    public void splashLeavesAfter36TicksOrOnFire() {
        Emu.clearStore();
        Emu.boot();
        Emu.tick(35);
        assertEquals(0, App.levelId);
        Emu.tick(1);
        assertEquals(17, App.levelId);
        Emu.boot();
        go(Emu.FIRE, 17);
    }

    @Test
    public void soundPromptYesKeepsMusicNoPausesIt() {
        try {
            Emu.clearStore();
            Emu.boot();
            Emu.tick(36);
            go(Emu.FIRE, 1);
            assertFalse(GameEngine.paused);

            Emu.boot();
            Emu.tick(36);
            Emu.press(Emu.DOWN);
            assertEquals(1, GameScreen.screen[18]);
            go(Emu.FIRE, 1);
            assertTrue(GameEngine.paused);
        } finally {
            GameEngine.paused = false;
        }
    }

    @Test
    public void titleShowsVersionFor54TicksAndFireOpensMenu() {
        Emu.clearStore();
        Emu.boot();
        Emu.tick(36);
        go(Emu.FIRE, 1);
        assertEquals(0, GameScreen.screen[3] & 0x1000000);
        go('#', 1);
        assertTrue((GameScreen.screen[3] & 0x1000000) != 0);
        Emu.tick(51); // the press took 2 of the 54 ticks
        assertTrue((GameScreen.screen[3] & 0x1000000) != 0);
        Emu.tick(1);
        assertEquals(0, GameScreen.screen[3] & 0x1000000);
        go(Emu.FIRE, 2);
    }

    @Test
    public void mainMenuWrapsOpensEachScreenAndSoftKeysReturn() {
        bootToMenu();
        int[] keys = {Emu.UP, Emu.DOWN, Emu.DOWN, Emu.UP}, sel = {3, 0, 1, 0};
        for (int i = 0; i < 4; i++) {
            Emu.press(keys[i]);
            assertEquals(sel[i], GameScreen.screen[18]);
        }
        // slots, help, credits and exit, each left again by the soft key
        int[] target = {4, 3, 7, 8};
        for (int i = 0; i < 4; i++) {
            open(i, target[i]);
            go(Emu.SOFT, 2);
        }
        go(Emu.SOFT, 1);
    }

    @Test
    public void helpScrollsBetweenZeroAndLastPage() {
        bootToMenu();
        open(1, 3);
        int[] s = GameScreen.screen;
        assertTrue((s[3] & 0x40000) != 0 && s[14] > 0);
        assertEquals(0, s[15]);
        for (int i = 0; i < s[14] + 2; i++)
            Emu.press(Emu.DOWN);
        assertEquals(s[14], s[15]);
        // the last page is full: maxLines lines drawn from screen[17]
        assertEquals(s[17] + (s[11] >> 16 & 0xFF) * Stage.lineHeight, s[23]);
        for (int i = 0; i < s[14] + 2; i++)
            Emu.press(Emu.UP);
        assertEquals(0, s[15]);
    }

    @Test
    public void creditsAdvanceThreeLinesEvery54TicksThenReturn() {
        bootToMenu();
        open(2, 7);
        int[] s = GameScreen.screen;
        assertEquals(7, s[14]);
        Emu.tick(52); // the opening press took the first tick
        assertEquals(0, s[15]);
        Emu.tick(1);
        assertEquals(3, s[15]);
        Emu.tick(53);
        assertEquals(3, s[15]);
        Emu.tick(1);
        assertEquals(6, s[15]);
        Emu.tick(53);
        assertEquals(7, App.levelId);
        Emu.tick(1); // 9 lines shown, past the 7 there are
        assertEquals(2, App.levelId);
    }

    @Test
    public void exitPromptNoReturnsYesEndsMidlet() {
        bootToMenu();
        open(3, 8);
        Emu.press(Emu.DOWN);
        go(Emu.FIRE, 2);
        assertEquals(0, App.flags & 0x100);
        open(3, 8);
        // App.run ends right after the step that sets 0x100, so no further tick is run
        pressOnce(Emu.FIRE);
        assertTrue((App.flags & 0x100) != 0);
    }

    @Test
    public void newGameWritesSlotThatSurvivesRestart() {
        bootToMenu();
        open(0, 4);
        assertEquals(0, GameScreen.screen[11]);
        go('0', 4); // no delete prompt for an empty slot
        pressOnce(Emu.FIRE);
        assertEquals(9, App.levelId);
        assertTrue(GameScreen.checkSaveValid());
        assertTrue(slotUsed(0));
        assertFalse(slotUsed(1));
        Emu.tick(1);
        assertEquals(18, App.levelId);
        Emu.boot();
        assertTrue(GameScreen.checkSaveValid());
        assertTrue(slotUsed(0));
        toMenu();
        open(0, 4);
        assertEquals(1, GameScreen.screen[11]);
    }

    @Test
    public void deletePromptNoKeepsYesFreesSlot() throws Exception {
        bootWithStore(6, 0);
        toMenu();
        open(0, 4);
        assertEquals(1, GameScreen.screen[11]);
        go('0', 5);
        Emu.press(Emu.DOWN);
        go(Emu.FIRE, 4);
        assertTrue(slotUsed(0));
        go('0', 5);
        go(Emu.FIRE, 4);
        assertFalse(slotUsed(0));
        Emu.boot();
        assertTrue(GameScreen.checkSaveValid());
        assertFalse(slotUsed(0));
    }

    @Test
    public void invalidStoreShowsEmptySlots() throws Exception {
        int[][] cases = {{6, 0, 1}, {7, 0, 0}, {6, 1, 0}}; // marker, checksum error, screen[11]
        for (int[] c : cases) {
            bootWithStore(c[0], c[1]);
            assertEquals(c[2] == 1, GameScreen.checkSaveValid());
            toMenu();
            open(0, 4);
            assertEquals(c[2], GameScreen.screen[11]);
            go('0', c[2] == 1 ? 5 : 4); // a slot of an invalid store cannot be deleted
        }
    }

    @Test
    public void drawItemCountsLinesAndPages() {
        Emu.clearStore();
        Emu.boot();
        Stage.loadText(93);
        int flags = Stage.lineHeight << 8 | 0xB;
        // one short item is one line; unwrapped, nine items are nine lines; wrapped they are more
        assertEquals(1, Stage.drawItem(null, 0, 0, 0, flags, Stage.screenW, 0));
        assertEquals(9, Stage.drawItem(null, 1, 0, 0, flags, 9 << 24 | 0xFFFF, 0));
        int w = 9 << 24 | 5 << 16 | Stage.screenW;
        int n = Stage.drawItem(null, 1, 0, 0, flags, w, 0);
        assertTrue(n > 9);
        // the measured count ignores maxLines and firstLine
        assertEquals(n, Stage.drawItem(null, 1, 0, 0, flags, 9 << 24 | Stage.screenW, n - 1));
        // a page draws at most maxLines lines from firstLine and returns the y under them
        int y = 30;
        assertEquals(y + 5 * Stage.lineHeight, Stage.drawItem(Emu.g, 1, 120, y, flags, w, 0));
        assertEquals(y + 5 * Stage.lineHeight, Stage.drawItem(Emu.g, 1, 120, y, flags, w, n - 5));
        assertEquals(y + 2 * Stage.lineHeight, Stage.drawItem(Emu.g, 1, 120, y, flags, w, n - 2));
        assertEquals(y, Stage.drawItem(Emu.g, 1, 120, y, flags, w, n));
    }
}
