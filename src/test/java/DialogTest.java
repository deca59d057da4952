/*
 * Each test starts a new game past its opening dialog, then drives it through Emu by placing the
 * player, pressing keys and ticking frames, and checks state in GameScreen, Stage, App and the
 * save bytes. The helpers build on one another: talk faces a tile and fires, read presses fire
 * until the dialog closes, and shop adds an answer to the choice page. All state is static and
 * shared, so @Before rebuilds it through Emu.play for every test.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Dialogs and events: talk, portraits, items, once-only events, shops, guardians and the ending. */
public class DialogTest {
    Player p;

    @Before
    public void start() {
        Emu.play();
        p = GameScreen.player;
    }

    /** Stands under the tile x, y facing it and presses fire. */
    void talk(int x, int y) {
        // Positions are 8.8 fixed point: x = 21 gives (21 * 16 + 8) << 8, the tile's centre
        // column; y = 2 gives 61, inside the row below tile y, so holding UP turns the player
        // toward it.
        p.posX = x * 16 + 8 << 8;
        p.posY = (y + 2) * 16 - 3 << 8;
        PlayTest.hold(Emu.UP, 1);
        Emu.press(Emu.FIRE);
        Emu.tick(1);
    }

    void read() {
        // Capped at ten presses so that a dialog that never closes fails the assert below rather
        // than looping forever.
        for (int n = 0; n < 10 && GameScreen.dialogMode == 1; n++)
            Emu.press(Emu.FIRE);
        assertEquals(0, GameScreen.dialogMode);
    }

    /** Answers the choice page of a shop: the first option, or the second. */
    void shop(int x, int y, boolean buy) {
        talk(x, y);
        Emu.press(Emu.FIRE);
        // DOWN moves the choice to the second option, which the shop test treats as a no.
        if (!buy)
            Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.tick(1);
        read();
    }

    @Test
    public void theStartEventAndASignOpenPagedDialogsWithPortraits() {
        // Zeroing the first byte of event bits lets the queued start event run as if it had not
        // been seen.
        GameScreen.saveData[GameScreen.eventBitsOffset] = 0;
        GameScreen.queuedEvent = Stage.startEvent + 115;
        Emu.tick(3);
        assertEquals(1, GameScreen.dialogMode);
        assertEquals("@a is the first portrait", 0, Stage.shownPortrait);
        assertNotNull(GameScreen.portraitSheets[0]);
        assertEquals(0, Stage.page);
        Emu.press(Emu.FIRE);
        assertEquals(1, Stage.page);
        read();
        assertEquals(1, App.gameState);
        talk(21, 2);
        assertEquals(144, Stage.eventId);
        assertEquals(2, Stage.shownPortrait);
        read();
        PlayTest.hold(Emu.DOWN, 3);
        assertTrue("play goes on", p.posY >> 8 > 4 * 16);
    }

    @Test
    public void itemEventsSetTheirBitsRefillHealthAndRunOnce() {
        int[][] chests = {{126, 4, 12, 0}, {133, 24, 16, 2}};
        for (int i = 0; i < chests.length; i++) {
            // Save offset 2 holds health; setting it to 3 lets the chest's refill show up as
            // maxHealth afterwards.
            GameScreen.writeInt16Save(2, (short)3);
            int progress = GameScreen.saveData[4];
            talk(chests[i][1], chests[i][2]);
            assertEquals(chests[i][0], Stage.eventId);
            read();
            assertTrue(GameScreen.readBit(chests[i][3], 0, 2, GameScreen.itemBitsOffset));
            assertEquals(p.maxHealth, GameScreen.readInt16(2));
            // Each chest adds 2 to save byte 4.
            assertEquals(progress + 2, GameScreen.saveData[4]);
        }
        GameScreen.writeInt16Save(2, (short)3);
        // Talking to the first chest again after its bit is set must open no dialog and leave
        // health at 3.
        talk(4, 12);
        assertEquals("opened once only", 0, GameScreen.dialogMode);
        assertEquals(3, GameScreen.readInt16(2));
        assertTrue(GameScreen.isOnceOnly(126));
        assertFalse(GameScreen.isOnceOnly(144));
    }

    @Test
    public void shopsShowThePriceAndSellOnlyForEnoughMoney() {
        talk(10, 12);
        assertEquals(1000, Stage.price);
        read();
        shop(10, 12, true);
        assertEquals("no money, no armour", 1, GameScreen.saveData[14]);
        // Save offset 20 holds money as an int32; 5000 covers one 1000 purchase, leaving 4000.
        GameScreen.writeInt32(20, 5000);
        shop(10, 12, false);
        assertEquals("a no buys nothing", 5000, GameScreen.readInt32(20));
        talk(10, 12);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT);
        // Byte 2 of eventArg records the refusal while the dialog is still open.
        assertNotEquals("the soft key refuses", 0, Stage.eventArg >> 16 & 255);
        read();
        assertEquals(5000, GameScreen.readInt32(20));
        shop(10, 12, true);
        assertEquals(4000, GameScreen.readInt32(20));
        assertEquals(2, GameScreen.saveData[14]);
        assertEquals(20, p.defense);
        shop(16, 12, true);
        assertEquals(2, GameScreen.saveData[13]);
        assertEquals(30, p.attack);
        shop(21, 2, true);
        assertEquals(1, GameScreen.saveData[24]);
        // The shop at 21, 2 costs 1500, taking 4000 down to 2500.
        assertEquals(2500, GameScreen.readInt32(20));
        GameScreen.applyShopResult(145, 1, 2, true);
        assertEquals("4000 for level 2", 4, Stage.dialogResult);
        GameScreen.applyShopResult(145, 2, 2, false);
        assertEquals(4, Stage.dialogResult);
        GameScreen.applyShopResult(145, 1, 2, false);
        assertEquals(2, Stage.dialogResult);
    }

    @Test
    public void aWeaponGuardianRunsItsEventAfterTheItemAnimation() {
        // Bit 0x10 of save byte 0, together with kind 0 and health -1, makes the defeat count as a
        // weapon guardian's.
        GameScreen.saveData[0] |= 0x10;
        Unit u = (Unit)GameScreen.actors[2];
        u.unitKind = 0;
        u.attrs = 0;
        GameScreen.onUnitDefeated(-1, u);
        Emu.tick(7);
        assertEquals(139, GameScreen.queuedEvent);
        Emu.tick(2);
        assertEquals(0x800, p.flags & 0x800);
        assertEquals(0, GameScreen.dialogMode);
        // Up to 12 more ticks for the item animation to finish and the dialog to open.
        for (int n = 0; n < 12 && GameScreen.dialogMode == 0; n++)
            Emu.tick(1);
        assertEquals(139, Stage.eventId);
        read();
    }

    @Test
    public void theStoneEndsWithAnEffectAndPlaysItsTrack() {
        GameScreen.useItem(116);
        Emu.tick(3);
        assertEquals("portrait @t", 19, Stage.shownPortrait);
        assertEquals(17, GameScreen.musicTrack);
        read();
        // PlayTest.unit(7, 0) finds a unit of type 7, the effect that plays once; it starts at the
        // player's x.
        Unit effect = PlayTest.unit(7, 0);
        assertNotNull(effect);
        assertEquals(p.posX, effect.posX);
        Emu.tick(20);
        assertNull("it plays once", PlayTest.unit(7, 0));
    }

    @Test
    public void theLastBossLeadsThroughTheEndingAndCreditsToTheMenu() {
        Unit u = (Unit)GameScreen.actors[2];
        u.unitKind = 6;
        GameScreen.onUnitDefeated(-1, u);
        Emu.tick(10);
        assertEquals(137, Stage.eventId);
        assertEquals(10, GameScreen.musicTrack);
        read();
        Emu.tick(2);
        assertEquals(6, App.levelId);
        // 91 ticks after level 6 begins, level 7 follows, then another 162 ticks lead to level 2.
        Emu.tick(91);
        assertEquals(7, App.levelId);
        Emu.tick(54 * 3);
        assertEquals(2, App.levelId);
    }
}
