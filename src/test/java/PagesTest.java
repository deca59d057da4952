import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The in-play pages (screens 10..16), driven by keys through App's loop. */
public class PagesTest {
    /** Presses a key and lets the loop run a few ticks, so a requested screen switch is taken. */
    static void key(int k) {
        Emu.press(k);
        Emu.tick(3);
    }

    /** From play, '*' opens the status page (10). */
    static void status() {
        key('*');
        assertEquals(10, App.levelId);
    }

    /** Presses right or left once per expected page and asserts each page reached. */
    static void walk(int k, int... expected) {
        for (int id : expected) {
            key(k);
            assertEquals(id, App.levelId);
        }
    }

    static void assertPlayAt(int x, int y, TileMap layer) {
        assertEquals(19, App.levelId);
        Emu.tick(3);
        assertEquals(1, App.gameState);
        assertEquals(x, GameScreen.player.posX);
        assertEquals(y, GameScreen.player.posY);
        assertNotNull(Stage.layers[0]);
        assertSame(layer, Stage.layers[0]);
    }

    static boolean used(int slot) {
        return (GameScreen.readField(slot, 0, 8) & 1) != 0;
    }

    @Test
    public void pagesCycleWithoutItemsPageAndSoftKeyResumes() {
        Emu.play();
        int x = GameScreen.player.posX, y = GameScreen.player.posY;
        TileMap layer = Stage.layers[0];
        status();
        walk(Emu.RIGHT, 12, 15, 16, 10);
        walk(Emu.LEFT, 16, 15, 12, 10);
        key(Emu.SOFT);
        assertPlayAt(x, y, layer);
    }

    @Test
    public void itemsPageWithWeaponBitPaintsRecolouredIconsAndStarResumes() {
        Emu.play();
        int x = GameScreen.player.posX, y = GameScreen.player.posY;
        TileMap layer = Stage.layers[0];
        GameScreen.saveData[0] |= 0x10;
        status();
        walk(Emu.RIGHT, 11, 12);
        walk(Emu.LEFT, 11);
        Emu.tick(5);
        assertSame(GameScreen.faceSheets[5], GameScreen.menuAnim.sheet);
        int[] base = pixels(GameScreen.faceSheets[5].image);
        for (int i = 6; i <= 8; i++) {
            assertNotSame(GameScreen.faceSheets[5], GameScreen.faceSheets[i]);
            assertFalse(Arrays.equals(base, pixels(GameScreen.faceSheets[i].image)));
        }
        walk(Emu.LEFT, 10);
        key('*');
        assertPlayAt(x, y, layer);
    }

    static int[] pixels(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }

    @Test
    public void savePageFireSavesIntoChosenSlotThatSurvivesRestart() {
        Emu.play();
        assertFalse(used(1));
        status();
        walk(Emu.RIGHT, 12);
        key(Emu.DOWN);
        key(Emu.FIRE);
        assertEquals(12, App.levelId);
        for (int i = 0; i < GameScreen.slotSize; i++)
            assertEquals(GameScreen.saveData[i] & 255, GameScreen.readField(1, i, 8));
        assertTrue(used(1));
        assertTrue(GameScreen.checkSaveValid());
        Emu.boot();
        assertTrue(GameScreen.checkSaveValid());
        assertTrue(used(0));
        assertTrue(used(1));
        assertFalse(used(2));
    }

    /** The soft key's quit prompt: no resumes play where it was; yes saves slot 0 and ends at the menu. */
    @Test
    public void softKeyQuitPromptResumesOrSavesToMenu() {
        Emu.play();
        int x = GameScreen.player.posX, y = GameScreen.player.posY;
        TileMap layer = Stage.layers[0];
        GameScreen.saveData[24] = 7; // a change in the running game, not yet stored
        key(Emu.SOFT);
        assertEquals(14, App.levelId);
        key(Emu.DOWN);
        key(Emu.FIRE);
        assertPlayAt(x, y, layer);
        assertNotEquals(7, GameScreen.readField(0, 24, 8));
        key(Emu.SOFT);
        key(Emu.FIRE);
        assertEquals(2, App.levelId);
        assertEquals(0, App.gameState);
        assertEquals(1, GameScreen.musicTrack);
        assertEquals(7, GameScreen.readField(0, 24, 8));
        assertTrue(GameScreen.checkSaveValid());
    }
}
