import javax.microedition.lcdui.Graphics;

/**
 * Actor 0, moved by the keys. Its numbers live in the save slot: level byte 1, health bytes 2-3,
 * exp bytes 5-8 (the last threshold 9-12), the bought stats bytes 13 and 14, the weapon byte 15
 * and money bytes 20-23.
 */
public class Player extends Animation {
    public static final int SPEED = 512;

    // the box in front of the actor for each facing
    public static final int[] FRONT_X = {0, 0, -12, 12};

    public static final int[] FRONT_Y = {12, -12, 0, 0};

    public int actionId;

    public int cooldown;

    public int maxHealth;

    public int attack;

    public int defense;

    public int attackTimer;

    public boolean busy;

    public Animation effectAnim;

    public static int healthFor(int level) {
        return 20 + 5 * level;
    }

    /** The exp that ends level level. */
    public static int expFor(int level) {
        return 50 * (level + 1) * (level + 1);
    }

    public void init(int[] params) {
        super.init(params);
        effectAnim = new Animation();
        effectAnim.frameData = (byte[])GameScreen.frameSets[4];
    }

    public void resetState() {
        flags = 0;
        actionId = 0;
        cooldown = 0;
        attackTimer = 0;
        busy = false;
        GameScreen.levelExp = expFor(GameScreen.saveData[1] & 0xFF);
        refreshStats();
        selectWeapon();
    }

    public void refreshStats() {
        maxHealth = healthFor(GameScreen.saveData[1] & 0xFF);
        attack = 10 + 10 * GameScreen.saveData[13];
        defense = 10 + 5 * GameScreen.saveData[14];
        GameScreen.gameFlags |= 0x2;
    }

    /** The weapon in byte 15 shows with its own colours: 1..3 recoloured, 0 and 4 plain. */
    public void selectWeapon() {
        effectAnim.sheet = GameScreen.faceSheets[5 + GameScreen.saveData[15] % 4];
    }

    public void setBusy(boolean b) {
        busy = b;
        attackTimer = 0;
    }

    /** Stands on the start record for the level left (byte 28), or on the first one, and saves the slot. */
    public void placeAtStart() {
        int from = GameScreen.saveData[28] & 0xFF;
        int at = -1;
        for (int i = 0; i < Stage.entityCount * 5; i += 5)
            if ((Stage.entityData[i] & 0xE000) == 0x6000 && (at == -1 || (Stage.entityData[i] & 0xFF) == from))
                at = i;
        posX = Stage.entityData[at + 1] + Stage.entityData[at + 3] << 7;
        posY = Stage.entityData[at + 4] - 1 << 8;
        setFrame(facing);
        placeBox();
        follow();
        GameScreen.gameFlags |= 0x20000;
        GameScreen.autoSave();
    }

    /** Keeps the player in the middle of the view; the units follow the view. */
    public void follow() {
        int x = Stage.layoutValues[10];
        int y = Stage.layoutValues[11];
        Stage.scrollTo(0, (posX >> 8) - (Stage.layoutValues[12] >> 1), (posY >> 8) - (Stage.layoutValues[13] + clipH >> 1), true, false);
        if (x != Stage.layoutValues[10] || y != Stage.layoutValues[11])
            GameScreen.updateUnitVisibility();
    }

    public void updateMove() {
        if (cooldown > 0)
            cooldown--;
        if ((flags & 0x800) != 0) {
            if (effectAnim.nextFrame())
                flags &= ~0x800;
            return;
        }
        int keys = (flags & 0x2) == 0 && !busy ? Stage.keyState : 0;
        int dx = (keys & 16) != 0 ? -SPEED : (keys & 32) != 0 ? SPEED : 0;
        int dy = (keys & 4) != 0 ? -SPEED : (keys & 8) != 0 ? SPEED : 0;
        if (dy != 0)
            facing = dy < 0 ? 1 : 0;
        if (dx != 0)
            facing = dx < 0 ? 2 : 3;
        boolean moved = dx != 0 && move(dx, 0);
        moved |= dy != 0 && move(0, dy);
        setFrame(facing);
        if (moved)
            nextFrame();
        placeBox();
        follow();
        int front = Stage.findRecord(0x4000, clipX + FRONT_X[facing], clipY + FRONT_Y[facing], clipW, clipH);
        Stage.frontEvent = front == -1 ? -1 : Stage.entityData[front];
        int exit = Stage.findRecord(0x2000, clipX, clipY, clipW, clipH);
        if (exit != -1)
            GameScreen.requestCommand(Stage.entityData[exit] & 0x1FFF);
        if (attackTimer > 0)
            attackTimer--;
        else if ((keys & 1) != 0 && Stage.frontEvent == -1)
            attack();
    }

    /** Hits every monster in the box in front. */
    public void attack() {
        attackTimer = 8;
        int x = clipX + FRONT_X[facing];
        int y = clipY + FRONT_Y[facing];
        for (int i = 0; i < 14; i++) {
            Unit unit = (Unit)GameScreen.actors[2 + i];
            if ((unit.flags & 0x10) != 0 && unit.type <= 2 && unit.overlaps(x, y, clipW, clipH))
                unit.hit(attack, 10 + 2 * (GameScreen.saveData[1] & 0xFF));
        }
    }

    /** A monster of the given power touches the player; at no health the slot is reloaded. */
    public void hurt(int power) {
        if (cooldown > 0)
            return;
        int damage = GameScreen.computeDamage(power, power, defense, -1, true);
        int health = Math.max(0, GameScreen.readInt16(2) - damage);
        GameScreen.writeInt16Save(2, (short)health);
        GameScreen.addPopup(damage, posX >> 8, posY >> 8, 18, 8, clipH);
        GameScreen.gameFlags |= 0x2;
        GameEngine.vibrate(App.display);
        cooldown = 18;
        if (health == 0) {
            GameScreen.delayFrames();
            App.gameState = 5;
        }
    }

    /** Adds exp and money; each threshold passed raises the level and refills health. */
    public void gain(int exp, int money) {
        GameScreen.writeInt32(20, GameScreen.readInt32(20) + money);
        exp += GameScreen.readInt32(5);
        GameScreen.writeInt32(5, exp);
        while (exp >= GameScreen.levelExp) {
            GameScreen.writeInt32(9, GameScreen.levelExp);
            GameScreen.saveData[1]++;
            GameScreen.levelExp = expFor(GameScreen.saveData[1] & 0xFF);
            refreshStats();
            GameScreen.writeInt16Save(2, (short)maxHealth);
            GameScreen.queueMessage(3);
        }
        GameScreen.gameFlags |= 0x2;
    }

    public void draw(Graphics g) {
        // blinks while it cannot be hurt
        if ((cooldown & 2) == 0)
            super.draw(g);
    }

    /** The item animation over the player, or the weapon in front while it swings. */
    public void drawEffects(Graphics g) {
        if ((flags & 0x800) != 0)
            effectAnim.drawAt(g, drawX >> 8, (drawY >> 8) - clipH);
        else if (attackTimer > 0)
            effectAnim.drawFrame(g, (drawX >> 8) + FRONT_X[facing], (drawY >> 8) + FRONT_Y[facing], 4, 0, true, 0);
    }
}
