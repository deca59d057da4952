/*
 * Drives play through Emu's game loop: each test starts a new game with Emu.play in start and
 * keeps its player in p, then moves it by held keys or by writing posX and posY directly and ticks
 * so the loop reacts. Positions are fixed point with 8 fraction bits, so x << 8 is a pixel
 * position and posX >> 8 gives pixels back. Spawned units are found among actors 2 to 15 by their
 * 0x10 flag, and results are read back through GameScreen's save fields, Stage's layout values and
 * the screen's pixels.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Play: the level load, moving, monsters, combat, death and level changes, through the game loop. */
public class PlayTest {
    /**
     * Re-read in start after each Emu.play, so it is the player of the game the current test runs.
     */
    Player p;

    @Before
    public void start() {
        Emu.play();
        p = GameScreen.player;
    }

    /**
     * The key is down for ticks ticks, then one more tick lets the loop see the release before the
     * next step; in the move test, ten held ticks carry the player 22 pixels.
     */
    static void hold(int key, int ticks) {
        App.instance.keyPressed(key);
        Emu.tick(ticks);
        App.instance.keyReleased(key);
        Emu.tick(1);
    }

    /**
     * The alpha byte is masked off so the result compares directly with 0xRRGGBB constants.
     */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Emu.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The spawned unit of this type and kind, or null. */
    static Unit unit(int type, int kind) {
        // Slots 0 and 1 are skipped; the first match wins, so with two matching units only the
        // lower slot is returned.
        for (int i = 2; i < 16; i++) {
            Unit u = (Unit)GameScreen.actors[i];
            if ((u.flags & 0x10) != 0 && u.type == type && u.unitKind == kind)
                return u;
        }
        return null;
    }

    /** The spawned unit of this spawn entry, or null. */
    static Unit spawned(int entry) {
        for (int i = 2; i < 16; i++) {
            Unit u = (Unit)GameScreen.actors[i];
            if ((u.flags & 0x10) != 0 && u.entryIndex == entry)
                return u;
        }
        return null;
    }

    void put(int x, int y) {
        // Two ticks let the loop react to the jump, such as scrolling the view, spawning a zone's
        // units or taking a pickup.
        p.posX = x << 8;
        p.posY = y << 8;
        Emu.tick(2);
    }

    /** Swings at u from its left until its spawn entry is marked defeated. */
    void defeat(Unit u) {
        int k = u.entryIndex;
        // At most 60 rounds: each puts the player 20 pixels left of the unit, taps right once to
        // face it and holds fire 9 ticks; the assert below fails if 60 rounds did not set bit 0 of
        // the entry's spawn flags.
        for (int n = 0; n < 60 && (GameScreen.spawnFlags[k] & 0x1) == 0; n++) {
            p.posX = u.posX - (20 << 8);
            p.posY = u.posY;
            hold(Emu.RIGHT, 1);
            hold(Emu.FIRE, 9);
        }
        assertEquals(1, GameScreen.spawnFlags[k] & 0x1);
    }

    /** Lets a queued dialog open, then reads it to its end. */
    static void readDialogs() {
        // Forty ticks give a queued dialog time to open; fire is then pressed until dialogMode
        // leaves 1.
        Emu.tick(40);
        while (GameScreen.dialogMode == 1)
            Emu.press(Emu.FIRE);
    }

    @Test
    public void newGameShowsLevelZeroWithPlayerAndStatusBar() {
        assertEquals(1, App.gameState);
        assertEquals(69, GameScreen.saveData[27]);
        assertEquals(30 * 16, Stage.layoutValues[4]);
        // With 16-pixel tiles, 3 * 16 + 8 = 56 is the centre of tile column 3.
        assertEquals(3 * 16 + 8, p.posX >> 8);
        Emu.tick(1);
        // Screen position is the stage origin plus App's offset plus the player's drawn position
        // in pixels.
        int x = Stage.originX + App.offsetX + (p.drawX >> 8);
        int y = Stage.originY + App.offsetY + (p.drawY >> 8);
        assertEquals(0x3070F0, pixel(x, y - 4));
        assertEquals(0xFF0000, pixel(26, 5));
        assertEquals(GameScreen.readInt16(2) * 38 / p.maxHealth, GameScreen.healthBar);
    }

    @Test
    public void arrowsMoveWallsStopAndTheViewFollowsToTheEdge() {
        int x = p.posX >> 8;
        hold(Emu.RIGHT, 10);
        assertEquals(x + 22, p.posX >> 8);
        hold(Emu.UP, 40);
        // A delta of 1 allows the feet to stop one pixel either side of 20.
        assertEquals("the wall row stops the feet", 16 + 4, p.posY >> 8, 1);
        assertEquals(0, Stage.layoutValues[10]);
        put(300, 100);
        // At x 300 the view starts at 180, keeping the player 120 pixels from its left edge; at
        // 470 and beyond it stops at 480 - 240 = 240, the level being 30 * 16 = 480 wide.
        assertEquals(300 - 120, Stage.layoutValues[10]);
        put(470, 100);
        hold(Emu.RIGHT, 5);
        assertEquals(480 - 240, Stage.layoutValues[10]);
    }

    @Test
    public void monstersAppearWithTheirZoneVanishAndComeBackWhereTheyLeft() {
        assertNull("the east zone is out of view", unit(1, 0));
        Unit west = unit(1, 7);
        int k = west.entryIndex, x = (west.posX >> 8) + 12;
        west.flags |= 0x2;
        west.posX = x << 8;
        put(420, 180);
        assertNotNull("the guardian appears with its zone", unit(1, 0));
        assertNull("gone with its zone", spawned(k));
        put(40, 180);
        assertEquals("back where it left", x, spawned(k).posX >> 8);
    }

    @Test
    public void killsGiveExpMoneyAndLevelsAndAGuardianOpensItsGate() {
        // Moving to 420, 180 brings the east zone into view, so its guardian spawns.
        put(420, 180);
        Unit g = unit(1, 0);
        p.posX = g.posX - (20 << 8);
        p.posY = g.posY;
        hold(Emu.RIGHT, 1);
        App.instance.keyPressed(Emu.FIRE);
        Emu.tick(1);
        assertTrue("a damage popup rises", GameScreen.popupPos[0] != -1);
        defeat(g);
        assertEquals(30, GameScreen.readInt32(5));
        assertTrue(GameScreen.readInt32(20) >= 50);
        assertTrue("kill bit", GameScreen.readBit(3, 0, 1, GameScreen.killBitsOffset));
        assertEquals(0x10, GameScreen.saveData[0] & 0x10);
        // The 30 from the kill plus these 20 make 50, the amount the message names as the end of
        // level 0.
        p.gain(20, 0);
        assertEquals("50 exp end level 0", 1, GameScreen.saveData[1]);
        assertEquals(Player.healthFor(1), GameScreen.readInt16(2));
        readDialogs();
        // Column 28's centre, one pixel above row 10, is where a right step reaches the gate.
        put(28 * 16 + 8, 10 * 16 - 1);
        hold(Emu.RIGHT, 1);
        Emu.tick(6);
        assertEquals("through the guarded gate", 70, GameScreen.saveData[27]);
        assertEquals("at the way back", 2 * 16 + 8, p.posX >> 8);
    }

    @Test
    public void theGuardedGateStaysShutAndAKilledGuardianStaysDead() {
        put(28 * 16 + 8, 10 * 16 - 1);
        hold(Emu.RIGHT, 10);
        Emu.tick(4);
        assertEquals(69, GameScreen.saveData[27]);
        assertEquals(0, GameScreen.gameFlags & 0x1000);
        GameScreen.writeBit(3, 0, 1, GameScreen.killBitsOffset);
        // State 5 is the one a death sets; with the kill bit stored by saveSlot, the reload within
        // six ticks starts the level knowing the guardian is dead.
        App.gameState = 5;
        GameScreen.saveSlot();
        Emu.tick(6);
        assertNotEquals("the reloaded level knows the kill", 0, GameScreen.gameFlags & 0x1000);
        put(420, 180);
        assertNull(unit(1, 0));
    }

    @Test
    public void aGuardianBackAfterADeathShutsItsGateAgain() {
        put(420, 180);
        defeat(unit(1, 0));
        readDialogs();
        // Health is cut to 1 and the cooldown cleared, since a player with cooldown above zero is
        // not hurt, so hurt(50) kills.
        GameScreen.writeInt16Save(2, (short)1);
        p.cooldown = 0;
        p.hurt(50);
        readDialogs();
        put(28 * 16 + 8, 10 * 16 - 1);
        assertNotNull("the guardian stands again", unit(1, 0));
        hold(Emu.RIGHT, 10);
        Emu.tick(4);
        assertEquals(69, GameScreen.saveData[27]);
    }

    @Test
    public void monstersHurtAndNoHealthReloadsTheSlot() {
        Unit m = unit(1, 7);
        GameScreen.writeInt32(20, 99);
        p.posX = m.posX;
        p.posY = m.posY;
        Emu.tick(1);
        assertTrue(GameScreen.readInt16(2) < p.maxHealth);
        assertTrue("hurt players blink unhurt", p.cooldown > 0);
        GameScreen.writeInt16Save(2, (short)1);
        p.cooldown = 0;
        p.hurt(50);
        assertEquals(5, App.gameState);
        Emu.tick(6);
        assertEquals(1, App.gameState);
        assertEquals(p.maxHealth, GameScreen.readInt16(2));
        assertEquals(0, GameScreen.readInt32(20));
        assertEquals(3 * 16 + 8, p.posX >> 8);
    }

    @Test
    public void zeroCyclesOwnedWeaponsAndWeaponsOneToThreeAreElemental() {
        GameScreen.saveData[0] |= 0x2 | 0x8;
        // Key code 48 is '0'; with bits 0x2 and 0x8 owned, the weapon steps 0, 1, 3, 0, skipping
        // unowned 2.
        Emu.press(48);
        assertEquals(1, GameScreen.saveData[15]);
        assertSame(GameScreen.faceSheets[6], p.effectAnim.sheet);
        Emu.press(48);
        assertEquals("weapon 2 is not owned", 3, GameScreen.saveData[15]);
        Emu.press(48);
        assertEquals(0, GameScreen.saveData[15]);
        GameScreen.saveData[15] = 1;
        GameScreen.saveData[16] = 1;
        int damage = GameScreen.computeDamage(50, 10, 50, 1, true);
        assertTrue("85% to 100% of -19", damage <= -16 && damage >= -19);
        assertEquals(27, GameScreen.damageEffect);
        assertTrue(GameScreen.computeDamage(50, 10, 50, 2, true) >= 16);
        assertEquals(9, GameScreen.damageEffect);
    }

    @Test
    public void objectsStayTakenAndDropsArePickedUp() {
        put(12 * 16 + 8, 9 * 16 + 4);
        assertTrue(GameScreen.readBit(0, 0, 1, 29));
        assertEquals(50, GameScreen.readInt32(20));
        int d = GameScreen.findUnitSlot(p.posX, p.posY + (30 << 8), 6, 10, 0, 0, 0);
        Emu.tick(1);
        assertNotEquals(0, GameScreen.actors[d].flags & 0x10);
        put(p.posX >> 8, (p.posY >> 8) + 30);
        assertEquals(0, GameScreen.actors[d].flags & 0x10);
        assertEquals(60, GameScreen.readInt32(20));
        put(28 * 16 + 8, 10 * 16 - 1);
        // Setting 0x1000 by hand opens the gate without a kill, the flag the reloaded level sets
        // once the guardian is dead.
        GameScreen.gameFlags |= 0x1000;
        hold(Emu.RIGHT, 1);
        Emu.tick(6);
        put(24, 40);
        hold(Emu.LEFT, 1);
        Emu.tick(6);
        assertEquals(69, GameScreen.saveData[27]);
        assertEquals("back at the gate", 27 * 16 + 8, p.posX >> 8);
        assertNull("the taken object stays taken", unit(3, 1));
    }
}
