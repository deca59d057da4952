/**
 * Actors 2..15. type is what the unit is: 1 a walking and 2 a standing monster, 3 an object to
 * take, 6 a drop (money), 7 and the other command types an effect that plays once. unitKind is
 * its row in unitKinds (health, power, flags) and monsterTable, or in objectKinds and objectTable.
 */
public class Unit extends Animation {
    public int unitKind;

    public int attrs;

    public int entryIndex = -1;

    public int saveIndex = -1;

    public int bonus;

    public int zOrder;

    public int health;

    public int power;

    public int defense;

    public int element;

    public int value;

    public int timer;

    /** The unit in actor slot actorIndex starts empty; setup or command fills it. */
    public Unit(int actorIndex) {
    }

    /** A monster (kind 1 or 2) or an object (kind 3) of type index standing at x, y. */
    public void setup(int x, int y, int kind, int index) {
        start(kind, x, y);
        unitKind = index;
        int row = kind == 3 ? GameScreen.objectTable[index * 5] : GameScreen.monsterTable[index * 16];
        int slot = 0;
        while (GameScreen.loadedTypes[slot] != row)
            slot++;
        sheet = GameScreen.unitSheets[index + (kind == 3 ? 28 : 0)];
        frameData = (byte[])GameScreen.frameSets[8 + slot];
        maskData = (byte[])GameScreen.maskSets[6 + slot];
        if (kind == 3) {
            attrs = GameScreen.objectKinds[index];
            value = GameScreen.objectTable[index * 5 + 2];
        } else {
            health = GameScreen.unitKinds[index * 3];
            power = GameScreen.unitKinds[index * 3 + 1];
            attrs = GameScreen.unitKinds[index * 3 + 2];
            defense = GameScreen.monsterTable[index * 16 + 2];
            element = GameScreen.monsterTable[index * 16 + 3];
        }
    }

    /**
     * A drop worth value (type 6), or an effect playing sequence effect & 0xFF of shared sheet
     * effect >> 8.
     */
    public void command(int type, int x, int y, int effect, int value, int arg) {
        start(type, x, y);
        int set = type == 6 ? 2 : effect >> 8;
        sheet = GameScreen.sheets[set];
        frameData = (byte[])GameScreen.frameSets[set];
        maskData = null;
        if (type == 6) {
            this.value = value;
        } else {
            setFrame(effect & 0xFF);
            zOrder = 1024;
        }
    }

    void start(int type, int x, int y) {
        this.type = type;
        flags = 0x10;
        posX = x;
        posY = y;
        entryIndex = -1;
        saveIndex = -1;
        bonus = 0;
        zOrder = 0;
        timer = 0;
        facing = 0;
        frameIndex = 0;
        sequence = 0;
    }

    public void wander() {
        Player p = GameScreen.player;
        placeBox();
        boolean touch = overlaps(p.clipX, p.clipY, p.clipW, p.clipH);
        timer++;
        if (type <= 2) {
            if ((flags & 0x2) != 0)
                return;
            if (touch)
                p.hurt(power);
            if (type == 1 && (timer & 1) == 0)
                walk(p);
            int child = GameScreen.monsterTable[unitKind * 16 + 13];
            if (child != -1 && timer % 96 == 0 && GameScreen.hasFreeSlot() && GameScreen.countReadyUnits() < 2)
                GameScreen.findUnitSlot(posX, posY, 1, unitKind, 0, 0, 1);
            if ((timer & 7) == 0)
                nextFrame();
            zOrder = Stage.offsetY(0, posY >> 8);
        } else if (type == 3 || type == 6) {
            if (touch) {
                if (type == 3) {
                    GameScreen.writeBit(saveIndex, 0, 1, 29);
                    GameScreen.flagUnit(this);
                }
                p.gain(0, type == 3 ? value * 10 : value);
                despawn();
            }
            zOrder = Stage.offsetY(0, posY >> 8);
        } else if ((timer & 1) == 0 && nextFrame()) {
            despawn();
        }
    }

    /** Toward the player when near, else straight on, turning at walls and now and then. */
    void walk(Player p) {
        int dx = p.posX - posX >> 8;
        int dy = p.posY - posY >> 8;
        if (Math.abs(dx) + Math.abs(dy) < 80)
            facing = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0);
        else if (timer % 64 == 0)
            facing = Stage.randomBetween(0, 3);
        if (!move(Player.FRONT_X[facing] * 32, Player.FRONT_Y[facing] * 32))
            facing = Stage.randomBetween(0, 3);
    }

    /** A blow from the player; below zero health the monster is defeated and may drop money. */
    public void hit(int attack, int power) {
        int damage = GameScreen.computeDamage(attack, power, defense, element, Stage.randomBetween(0, 1) == 0);
        health -= damage;
        GameScreen.addPopup(damage, posX >> 8, posY >> 8, GameScreen.damageEffect, 8, clipH);
        if (health < 0) {
            GameScreen.player.gain(GameScreen.monsterTable[unitKind * 16 + 5] & 0xFF, bonus);
            GameScreen.flagUnit(this);
            despawn();
            if ((attrs & 2) != 0)
                GameScreen.freeze(true, 8, true);
            GameScreen.onUnitDefeated(health, this);
            if (GameScreen.countUnitsOfType(6) < 3)
                GameScreen.findUnitSlot(posX, posY, 6, -1, 0, 0, 0);
        }
    }

    public void despawn() {
        flags = 0;
    }

    public void reset() {
        despawn();
        release();
    }
}
