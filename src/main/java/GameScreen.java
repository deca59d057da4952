/*
 * Runs a MIDP game's menu screens and its play loop from static state, and keeps one save slot in
 * memory. initLayout fills the screen array from a 9-byte record per App.levelId. tickScreen,
 * paintScreen and handleKey then run that screen until a 0x2 or 0x4 request picks screen[0] or
 * screen[1] as App.nextScreen. Play loads across several updateGame calls through runPhase. It
 * then moves the player and the units in actors[2..15], which updateUnitVisibility binds to spawn
 * entries as areas come into view. saveData is copied to and from Stage.saveBuffer behind a
 * checksummed header, in a layout that loadSave derives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen {
    /**
     * Track number now playing, or -1 when none. playMusic compares against it so that a looping
     * request for the same track does not restart it.
     */
    public static int musicTrack = -1;

    /**
     * Sprite 45, loaded when screen[3] has 0x1000. paintFrames, paintButtons and the selection
     * cursors cut 24-pixel pieces from it, and it is passed to the map loads of screens 4, 10, 11
     * and 12.
     */
    public static SpriteSheet borderImg;

    public static SpriteSheet portraitSheet;

    public static Animation menuAnim;

    /**
     * Per-screen state of 30 ints, null when no screen is open. Slot 3 holds the behaviour bits, 0
     * and 1 the screens chosen by a 0x2 or 0x4 request, 18 the selection, 14 and 15 an item count
     * and a scroll offset, 7 a tick countdown, and 26 to 29 the marquee set up by startScroll.
     */
    public static int[] screen;

    /**
     * Option-list entries. Each short holds the next screen in its high byte and the text item in
     * its low byte, so 1028 (0x404) means screen 4 and text item 4.
     */
    public static short[] optionIds;

    public static int deleteSlot;

    public static char[] versionText = null;

    /**
     * Nine bytes per App.levelId, read by initLayout; null after releaseScreenTable.
     */
    public static byte[] screenTable = null;

    /**
     * Next loading step for runPhase, 0 to 3. setPhase(1) skips allocation when only the map
     * changes.
     */
    public static int loadPhase;

    public static byte[] resourceTable;

    public static byte[] auxTable;

    public static byte[] extraTable;

    public static byte[] monsterTable;

    public static byte[] objectTable;

    public static byte[] miscTable;

    public static byte[] portraitIds;

    public static char[] textChars;

    public static int[] valueTable;

    public static Animation[] actors;

    public static SpriteSheet[] sheets;

    public static Object[] frameSets;

    public static int[] playerParams;

    public static int[] spareValues;

    public static SpriteSheet[] faceSheets;

    public static Object[] maskSets;

    /**
     * Resource id held in each of the six loaded unit-type slots, or -1. findUnitSlot searches it
     * to check that a child type's images are present.
     */
    public static byte[] loadedTypes;

    public static SpriteSheet[] unitSheets;

    /**
     * Maps a resource id (0 to 30) to its loaded slot 0 to 5, or -1. It exists only while loading;
     * runPhase nulls it in phase 3.
     */
    public static byte[] typeSlots;

    /**
     * Number of type slots claimed. addUnit stops claiming at 6, matching sheets[8..13] and
     * maskSets[6..11].
     */
    public static int loadedCount;

    /**
     * Child monster type that addUnit found for the unit just added, or -1. scanUnits adds it
     * right after its parent.
     */
    public static int pendingChild;

    /**
     * Index into Stage.entityData, counted in shorts, where scanUnits continues. Each entity takes
     * 5 shorts.
     */
    public static int scanPos;

    public static int spawnCount;

    public static int counter = 0;

    public static short[] spawnX;

    public static short[] spawnY;

    /**
     * One entry per spawnable entity. Bits 24 to 31 hold the type slot, 16 to 23 the kind and 8 to
     * 15 the type index. Low bits: 0x1 done, 0x2 bound to an actor, 0x4 inside a visible area.
     */
    public static int[] spawnFlags;

    /**
     * Per entity: the bonus in the high 16 bits, the save index in bits 8 to 15, and the bound
     * actor's index in the low byte.
     */
    public static int[] spawnInfo;

    /**
     * Ring of floating numbers: x in the high 16 bits, y in the low 16, and -1 for a free entry.
     */
    public static int[] popupPos;

    /**
     * Matching entries: remaining paints in the low byte, color in bits 8 to 15, absolute value in
     * the high 16 bits.
     */
    public static int[] popupData;

    public static int popupIndex;

    /**
     * Three ints per monster type index. scanUnits reads only the third, where bit 0x1 makes the
     * unit kind 2 and bit 0x2 sets gameFlags 0x800.
     */
    public static int[] unitKinds = {5, 10, 14354, 110, 18, 14482, 260, 20, 302, 1500, 30, 10402, 125, 14, 10402, 300, 20,
            10402, 1500, 30, 14738, 2, 13, 131084, 18, 18, 131084, 200, 32, 131084, 60, 21, 131340, 110, 27, 131340, 7,
            15, 524, 18, 18, 524, 1500, 20, 5636, 1500, 20, 5636, 330, 30, 524, 250, 26, 524, 0, 0, 2049, 0, 0, 0, 0, 0,
            10241, 45, 20, 9280, 80, 21, 9232, 220, 26, 9280, 40, 12, 138886, 350, 22, 138886, 130, 22, 1040, 0, 0, 1};

    /**
     * One int per object type index. scanUnits skips objects whose entry has 0x4000 set.
     */
    public static int[] objectKinds = {16384, 0, 131072, 131072, 131072, 131072, 36864, 36864, 36864, 65536, 0, 0, 0, 16384, 0,
            0, 0, 36864, 36864, 36864};

    /**
     * 1 while a dialog is open. updateGame, paintGame and handleSoftKey then route to the dialog
     * instead of to play.
     */
    public static int dialogMode = 0;

    /**
     * Bit flags shared by the play methods. For example, 0x2 makes paintGame recompute the status
     * bars, 0x4 stops movement, 0x8 leads to a map change, 0x10 marks a freeze and 0x20000 a
     * pending autosave.
     */
    public static int gameFlags = 2;

    public static int damageEffect;

    public static int pendingEvent;

    /**
     * Updates left in a freeze started by freeze(true, ...).
     */
    public static int freezeTimer;

    public static Player player;

    public static int healthBar;

    public static int expBar;

    /**
     * Experience value at which the bar in paintGame is full. resetSaveData sets it from
     * Player.expFor of the stored level.
     */
    public static int levelExp;

    /**
     * Sort keys for one frame. The low 16 bits are the depth, bits 16 to 23 are 0 for the player
     * or 1 for a unit, and the top byte is the actor index. Its 20 entries fit the player plus 14
     * units.
     */
    public static int[] drawQueue;

    public static int drawCount;

    /**
     * Updates to wait before processPending runs queuedEvent. onUnitDefeated sets it to 8.
     */
    public static int eventDelay;

    /**
     * Event number (115 upward) that processPending passes to useItem, or -1.
     */
    public static int queuedEvent;

    public static SpriteSheet[] portraitSheets;

    /**
     * Bytes of data block 21. Six header bytes of counts come first, then per-level 16-bit base
     * indices for objects and then for units, then one bit per event for isOnceOnly.
     */
    public static byte[] saveLayout;

    /**
     * One save slot of slotSize bytes. Bytes 0 to 28 are fixed fields (2 to 3 health, 5 to 8
     * experience, 20 to 23 money, 27 the current map and 28 the previous one), followed by the bit
     * arrays.
     */
    public static byte[] saveData;

    public static int selectedSlot;

    /**
     * Bytes per slot. In Stage.saveBuffer the slots follow an 8-byte header.
     */
    public static int slotSize;

    public static int saveSize;

    /**
     * Start bytes of the bit arrays inside a slot, set by loadSave in this order: event bits, kill
     * bits, 2-bit item entries, visited-level bits.
     */
    public static int eventBitsOffset;

    public static int killBitsOffset;

    public static int itemBitsOffset;

    public static int levelBitsOffset;

    public static int levelCount;

    public static int eventCount;

    public static int flagCount;

    public static int unitCount;

    public static int itemCount;

    /**
     * Starts MIDI resource "/m" plus the track number, so track 3 plays "/m3". A one-shot request
     * always restarts. A looping request does nothing when that track is already current. The old
     * player is released before the new one starts.
     */
    public static void playMusic(int i, boolean loop) {
        if (i == -1)
            return;
        if (!loop || (loop && GameScreen.musicTrack != i)) {
            GameEngine.looping = loop;
            GameEngine.releasePlayer();
            StringBuffer buffer = (new StringBuffer(4)).append("/m").append(i);
            GameEngine.playMidi(App.midlet, buffer.toString());
            musicTrack = i;
        }
    }

    /**
     * Releases the player and forgets the track, so the next looping playMusic of any track starts
     * fresh.
     */
    public static void stopMusic() {
        GameEngine.releasePlayer();
        GameEngine.looping = false;
        musicTrack = -1;
    }

    public static void loadScreenTable() {
        screenTable = Stage.loadBytes(162);
    }

    public static void releaseScreenTable() {
        screenTable = null;
    }

    /**
     * Builds screen for App.levelId. Nine table bytes fill slots 0, 1, 5, 6, 13, 14, 9 and 25 and
     * the background color. The switch adds behaviour bits and per-screen values, then initScreen
     * loads what those bits ask for. loadScreenTable must run first.
     */
    public static void initLayout() {
        Stage.screenW = App.width;
        Stage.screenH = App.height;
        Stage.originX = 0;
        Stage.originY = 0;
        screen = new int[30];
        // Each screen has a 9-byte record, so screen 4 starts at byte 36.
        int seek = App.levelId * 9;
        screen[0] = screenTable[seek + 0];
        screen[1] = screenTable[seek + 1];
        screen[5] = screenTable[seek + 2];
        // Bytes 3 and 8 are a sprite id and a text id, read unsigned so that values above 127 stay
        // positive.
        screen[6] = screenTable[seek + 3] & 255;
        screen[13] = screenTable[seek + 6];
        screen[14] = screenTable[seek + 7];
        screen[9] = screenTable[seek + 8] & 255;
        screen[25] = screenTable[seek + 4];
        // Byte 4 is the music track. A value of -1 leaves the current music playing.
        playMusic(screen[25], true);
        byte background = screenTable[seek + 5];
        // Byte 5 picks the fill color kept in screen[8]: values 1 and 2 give two fixed colors and
        // any other value gives a third.
        if (background == 1) {
            screen[8] = 0;
        } else if (background == 2) {
            screen[8] = 16777215;
        } else {
            screen[8] = 2097228;
        }
        switch (App.levelId) {
            case 0:
                screen[3] = 24;
                screen[7] = 36;
                screen[4] = 5;
                break;
            case 1:
                // This screen uses a stage of at most 240 by 220, centred in the display. On a 320
                // by 240 display, originX becomes 40 and originY becomes 10.
                Stage.screenW = Math.min(240, App.width);
                Stage.screenH = Math.min(220, App.height);
                Stage.originX = App.width - Stage.screenW >> 1;
                Stage.originY = App.height - Stage.screenH >> 1;
                screen[3] = 272631688;
                screen[4] = 3;
                String s = "01.00.04";
                // One extra char holds a terminating NUL after the copied characters.
                versionText = new char[s.length() + 1];
                int i;
                for (i = 0; i < s.length(); i++)
                    versionText[i] = s.charAt(i);
                versionText[i] = '\000';
                break;
            case 2:
                screen[3] = 12288;
                screen[4] = 2;
                break;
            case 3:
                screen[3] = 135168;
                screen[4] = 3;
                break;
            case 4:
            case 12:
                screen[3] = 4264960;
                screen[18] = 0;
                screen[14] = 3;
                // screen[11] records whether Stage.saveBuffer passed the header and checksum test.
                // paintLevel shows slot details, and handleScreenKey allows deletion, only when it
                // is 1.
                screen[11] = checkSaveValid() ? 1 : 0;
                screen[21] = 2;
                screen[22] = 3;
                // screen[20] to screen[22] set up the marquee. With screen[22] at 3, (3 - 1) & 0x2
                // is set, so paintScreen also draws the bottom frames and the scrolling text.
                screen[20] = (App.levelId == 4) ? 11 : 9;
                break;
            case 5:
            case 13:
                screen[3] = 20480;
                break;
            case 6:
                screen[3] = 272631568;
                screen[7] = 90;
                break;
            case 7:
                screen[3] = 8389632;
                screen[4] = 4;
                screen[7] = 54;
                break;
            case 8:
            case 14:
                screen[3] = 20480;
                break;
            case 9:
                screen[3] = 2228224;
                break;
            case 10:
                screen[3] = 104862720;
                break;
            case 11:
                screen[3] = 71308288;
                break;
            case 15:
                screen[3] = 71438336;
                break;
            case 16:
                screen[3] = 71323648;
                break;
            case 17:
                screen[3] = 536891392;
                break;
        }
        // initScreen reads the slots set above, so it must come last.
        initScreen();
    }

    /**
     * Frees the images and layers a screen loaded and nulls screen. tickScreen, paintScreen and
     * handleKey then do nothing until initLayout runs again.
     */
    public static void releaseScreen() {
        versionText = null;
        GameEngine.releaseImage(borderImg);
        borderImg = null;
        GameEngine.releaseImage(portraitSheet);
        portraitSheet = null;
        if (menuAnim != null) {
            // On screen 11, menuAnim uses sheets[4] from the shared sheets array, so only the
            // animation itself is disposed there.
            if (App.levelId != 10 && App.levelId != 11)
                GameEngine.releaseImage(menuAnim.sheet);
            menuAnim.dispose();
            menuAnim = null;
        }
        Stage.dropLayers(1);
        screen = null;
        optionIds = null;
        Stage.releaseStage();
        if (App.levelId == 6)
            Stage.reset();
    }

    /**
     * Loads resources for the bits in screen[3] and lays out the content. The option list
     * (0x2000), two-choice prompt (0x4000) and paged text (0x20000) are checked in that order, so
     * only one applies. It ends by setting 0x61 (active, clear, repaint) and clearing the key
     * state and App.flags 0x40.
     */
    public static void initScreen() {
        // Rows that fit between 48-pixel top and bottom margins, less one. With screenH 220 and
        // lineHeight 16, 124 / 16 - 1 gives 6.
        int maxLines = (Stage.screenH - 96) / Stage.lineHeight - 1;
        if (screen == null)
            return;
        if ((screen[3] & 0x1000) != 0)
            borderImg = Stage.loadSprite(45);
        if ((screen[3] & 0x8) != 0) {
            portraitSheet = Stage.loadSprite(screen[6]);
            // With 0x80, the portrait starts fully above the stage and paintScreen slides it down
            // to screen[19].
            if ((screen[3] & 0x80) != 0)
                screen[10] = -portraitSheet.image.getHeight();
            // A screen[19] of -1 means centre the portrait vertically: a 100-pixel image on a 220
            // stage lands at (220 - 100) >> 1 = 60.
            if (screen[19] == -1)
                screen[19] = Stage.screenH - portraitSheet.image.getHeight() >> 1;
        }
        if ((screen[3] & 0x2000000) != 0) {
            Stage.animation = new Animation();
            Stage.animation.sheet = sheets[1];
            Stage.animation.frameData = (byte[])frameSets[1];
            Stage.animation.maskData = (byte[])maskSets[1];
        }
        if (screen[9] != 0)
            Stage.loadText(screen[9]);
        if ((screen[3] & 0xC00) != 0)
            setupMode();
        if ((screen[3] & 0x2000) != 0) {
            // 0x10000 turns on wrapping up/down selection in handleKey.
            screen[3] |= 65536;
            screen[18] = 0;
            loadOptionIds();
            screen[14] = optionIds.length;
            // Lists longer than maxLines start at y 58. Shorter ones are centred, so 4 entries of
            // 16 pixels on a 220 stage start at (220 - 64) >> 1 = 78.
            if (screen[14] > maxLines) {
                screen[17] = 58;
            } else {
                screen[17] = Stage.screenH - screen[14] * (Stage.lineHeight + 0) >> 1;
            }
            screen[16] = 0;
            // Finds the widest entry, so that screen[16] becomes a shared left edge that centres
            // it. The cursor is drawn 26 pixels left of that edge.
            for (int i = 0; i < optionIds.length; i++) {
                int textW = Stage.textWidth(optionIds[i] & 0xFF);
                if (textW > screen[16])
                    screen[16] = textW;
            }
            screen[16] = Stage.screenW - screen[16] >> 1;
        } else if ((screen[3] & 0x4000) != 0) {
            // Clears screen[4] bit 0x1 and sets 0x2. The select key then reaches confirmChoice
            // instead of confirming directly, and soft key -6 backs out.
            screen[4] &= -2;
            screen[4] |= 2;
            // This call passes null graphics and uses only the return value; that value plus one
            // is taken as the message's row count for centring.
            screen[14] = 1 + Stage.drawItem(null, screen[13], 0, 0, (Stage.lineHeight << 8) | 0xB, Stage.screenW, 0);
            if (screen[14] > maxLines) {
                screen[17] = 48;
            } else {
                screen[17] = Stage.screenH - (1 + screen[14]) * Stage.lineHeight >> 1;
            }
            screen[18] = 0;
            // After centring, screen[14] becomes 2, the number of choices.
            screen[14] = 2;
        } else if ((screen[3] & 0x20000) != 0) {
            // Packs the text's table byte in bits 24 to 31, maxLines in bits 16 to 23 and the
            // stage width in the low 16 bits. paintScreen passes this packed value to drawItem as
            // its width argument.
            screen[11] = (screen[14] & 0xFF) << 24 | (maxLines & 0xFF) << 16 | Stage.screenW;
            screen[15] = 0;
            screen[14] = Stage.drawItem(null, screen[13], 0, 0, (Stage.lineHeight << 8) | 0xB, screen[11], 0);
            // Text needing maxLines rows or more starts below the top margin, and screen[14]
            // becomes the highest scroll offset: 10 rows with maxLines 6 allow offsets 0 to 4. Bit
            // 0x40000 turns on the arrows and the paging keys.
            if (screen[14] >= maxLines) {
                screen[17] = 48 + Stage.lineHeight;
                screen[14] -= maxLines;
                screen[3] |= 262144;
            } else {
                // Shorter text is centred with screen[19] added as extra height, and it has no
                // scroll range.
                screen[17] = Stage.screenH - (screen[19] + screen[14] * Stage.lineHeight) >> 1;
                screen[14] = 0;
            }
        }
        // screen[22] is one more than the marquee mode, so 0 means no marquee.
        if (screen[22] > 0) {
            int i = screen[22] - 1;
            startScroll(screen[20], screen[21], (i & 0x2) != 0);
        }
        screen[3] |= 97;
        Stage.keyState = 0;
        // App.flags 0x40 is cleared so that tickScreen waits for paintScreen to draw the new
        // screen before acting on exit bits.
        App.flags &= -65;
    }

    /**
     * Runs once per update. It counts ticks in screen[24] and runs timers and animations. Once a
     * paint has happened and 0x2 or 0x4 is set, it picks App.nextScreen and closes the screen. It
     * returns true only when the next screen is -1, after setting App.flags 0x100.
     */
    public static boolean tickScreen() {
        if (screen == null)
            return false;
        screen[24]++;
        if ((screen[3] & 0x1) == 0)
            return false;
        // With 0x8000000 set, setupMode runs each tick and nothing else is done.
        if ((screen[3] & 0x8000000) != 0) {
            setupMode();
            return false;
        }
        if ((screen[3] & 0x10000000) != 0)
            stepAnimation();
        // screen[7] counts down in ticks. At zero it may hand over to finishAnimation and, with
        // 0x10, request the forward exit.
        if (screen[7] > 0) {
            screen[7]--;
            if (screen[7] <= 0) {
                screen[7] = 0;
                if ((screen[3] & 0x800000) != 0)
                    finishAnimation();
                if ((screen[3] & 0x10) != 0)
                    screen[3] |= 0x2;
            }
        }
        // Exit needs App.flags 0x40, which paintScreen sets, so every screen is drawn at least
        // once before it is left.
        if ((App.flags & 0x40) != 0 && (screen[3] & 0x6) != 0) {
            App.flags |= 0xA;
            screen[3] &= -2;
            // A back request (0x4 alone) goes to screen[1] unless that is -1. 0x2, or both bits
            // together, go to screen[0].
            if ((screen[3] & 0x2) == 0 && screen[1] != -1) {
                App.nextScreen = screen[1];
            } else {
                App.nextScreen = screen[0];
            }
            if ((screen[3] & 0xC00) != 0)
                refreshPlayer();
            // releaseScreen nulls screen, so nothing after this line may read it.
            releaseScreen();
            if (App.nextScreen == -1) {
                App.flags |= 0x100;
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the active screen in layers: background fill, scroll arrows, border frames and title,
     * optional level content, portrait, then the list, prompt or text body, more level content and
     * buttons. It sets App.flags 0x40 to tell tickScreen that a frame was drawn.
     */
    public static void paintScreen(Graphics g) {
        if (screen == null || (screen[3] & 0x1) == 0)
            return;
        App.flags |= 0x40;
        // The fill happens once, because 0x20 is cleared afterwards unless 0x200 keeps it.
        if ((screen[3] & 0x40) != 0 && (screen[3] & 0x20) != 0) {
            g.setColor(screen[8]);
            g.fillRect(0, 0, App.width, App.height);
            if ((screen[3] & 0x200) == 0)
                screen[3] &= -33;
        }
        // The arrows show whether paging up (screen[15] above 0) or paging down (screen[15] below
        // screen[14]) is still possible.
        if ((screen[3] & 0x40000) != 0) {
            if (screen[15] > 0)
                Stage.drawArrow(g, Stage.screenW - 6 - 1, 52 + 1, 6, -1);
            if (screen[15] < screen[14])
                Stage.drawArrow(g, Stage.screenW - 6 - 1, Stage.screenH - 52 + 1, 6, 1);
        }
        // Border and title draw only on repaint frames. The marquee below is drawn on every call,
        // so it keeps moving.
        if ((screen[3] & 0x1000) != 0) {
            if ((screen[3] & 0x40) != 0) {
                if ((screen[3] & 0x20000000) == 0)
                    paintFrames(g, Stage.screenW, Stage.screenH, false);
                // The title text is centred in the 36-pixel top band. With lineHeight 16, its y is
                // (36 - 16 >> 1) + 1 = 11.
                if (screen[5] != -1)
                    Stage.drawItem(g, screen[5], Stage.screenW >> 1, (36 - Stage.lineHeight >> 1) + 1, 11, 0, 0);
            }
            if (screen[22] > 0 && ((screen[22] - 1) & 0x2) != 0) {
                if ((screen[3] & 0x20000000) == 0)
                    paintFrames(g, Stage.screenW, Stage.screenH, true);
                paintScroll(g);
            }
        }
        // Without repaint bit 0x40, the rest is skipped.
        if ((screen[3] & 0x40) == 0)
            return;
        if ((screen[3] & 0x400) != 0)
            paintLevel(g);
        if ((screen[3] & 0x8) != 0) {
            if ((screen[3] & 0x80) != 0) {
                // The sliding portrait moves down 4 pixels per paint while it is above screen[19].
                if (screen[10] < screen[19])
                    screen[10] = screen[10] + 4;
                int imgW = portraitSheet.image.getWidth();
                // Anchor 20 is TOP | LEFT, so the x given is the left edge of an image centred on
                // the stage.
                g.drawImage(portraitSheet.image, Stage.originX + (Stage.screenW - imgW >> 1), Stage.originY + screen[10], 20);
            } else {
                Stage.drawSheet(g, portraitSheet, (byte)15);
            }
        }
        if ((screen[3] & 0x2000) != 0) {
            int y = screen[17];
            for (int i = 0; i < optionIds.length; i++) {
                // The 24 by 24 cursor sits left of the selected entry, centred on its row.
                if (i == screen[18])
                    GameEngine.drawClippedImage(g, borderImg, Stage.originX + screen[16] - 24 - 2, Stage.originY + y - 12 + (Stage.lineHeight >> 1), 20, 72, 0, 24, 24, 0);
                Stage.drawItem(g, optionIds[i] & 0xFF, screen[16], y, 0, 0, 0);
                y += Stage.lineHeight + 0;
            }
        } else if ((screen[3] & 0x4000) != 0) {
            int frmW = 29;
            int y = screen[17];
            y = Stage.drawItem(g, screen[13], Stage.screenW >> 1, y, (Stage.lineHeight << 8) | 0xB, Stage.screenW, 0);
            y += Stage.lineHeight >> 1;
            // The choice cursor sits 29 pixels left of a column centred on text item 2. When
            // screen[18] is 1, it moves down one row plus a pixel.
            int x = (Stage.screenW - Stage.textWidth(2)) / 2 - frmW;
            GameEngine.drawClippedImage(g, borderImg, Stage.originX + x, Stage.originY + y + (Stage.lineHeight + 1 - 24 >> 1) + ((screen[18] != 0) ? 1 : 0) * (Stage.lineHeight + 1), 20, 72, 0, 24, 24, 0);
            x += frmW;
            Stage.drawItem(g, 1, x, y, 0, 0, 0);
            Stage.drawItem(g, 2, x, y + (Stage.lineHeight + 1), 0, 0, 0);
        } else if ((screen[3] & 0x20000) != 0) {
            // drawItem gets the packed width from screen[11] and the scroll offset from
            // screen[15]; its result is kept in screen[23].
            screen[23] = Stage.drawItem(g, screen[13], Stage.screenW >> 1, screen[17], (Stage.lineHeight << 8) | 0xB, screen[11], screen[15]);
        }
        if ((screen[3] & 0x800) != 0)
            paintLevel(g);
        if ((screen[3] & 0x4000000) != 0)
            paintButtons(g, Stage.screenW >> 1, Stage.screenH - 30, Stage.screenW - 48, 0);
        // 0x40 is cleared so the next paint skips the content unless something asks for a repaint.
        // With 0x100 set, the screen repaints every frame.
        if ((screen[3] & 0x100) == 0)
            screen[3] &= -65;
        // 0x200000 confirms the screen right after a paint.
        if ((screen[3] & 0x200000) != 0)
            screen[3] |= 2;
    }

    /**
     * When 0x400000 is set, handleScreenKey may consume the key first. Key states 4 and 8 move the
     * selection: it wraps in list mode (0x10000), stops at 0 and screen[14] in paged text
     * (0x40000), and picks item 0 or 1 in a two-choice prompt. Every key ends with a repaint
     * request.
     */
    public static void handleKey(int key) {
        if (screen == null || (screen[3] & 0x1) == 0)
            return;
        if ((screen[3] & 0x400000) != 0 && handleScreenKey(key, Stage.keyState))
            return;
        if (key == -6) {
            // Key -6 requests the back exit when 0x100000, 0x80000 or screen[4] bit 0x2 is set.
            // Otherwise it requests the forward exit when screen[4] has 0x4. With none of these it
            // only repaints.
            if ((screen[3] & 0x180000) != 0 || (screen[4] & 0x2) != 0) {
                screen[3] |= 0x4;
            } else if ((screen[4] & 0x4) != 0) {
                screen[3] |= 0x2;
            }
        } else if (Stage.keyState == 4) {
            if ((screen[3] & 0x10000) != 0) {
                screen[18]--;
                if (screen[18] < 0)
                    screen[18] = screen[14] - 1;
            } else if ((screen[3] & 0x40000) != 0) {
                if (screen[15] > 0)
                    screen[15]--;
            } else if ((screen[3] & 0x4000) != 0) {
                screen[18] = 0;
            }
        } else if (Stage.keyState == 8) {
            if ((screen[3] & 0x10000) != 0) {
                screen[18]++;
                if (screen[18] >= screen[14])
                    screen[18] = 0;
            } else if ((screen[3] & 0x40000) != 0) {
                if (screen[15] < screen[14])
                    screen[15]++;
            } else if ((screen[3] & 0x4000) != 0) {
                screen[18] = 1;
            }
        } else if (Stage.keyState == 1 && (screen[3] & 0x80000) == 0) {
            // Select is ignored while 0x80000 is set. With screen[4] bit 0x1 it confirms directly.
            if ((screen[4] & 0x1) != 0) {
                screen[3] |= 0x2;
            } else if ((screen[3] & 0x2000) != 0) {
                // The high byte of the chosen entry becomes the next screen, so entry 773 (0x305)
                // leads to screen 3.
                screen[0] = optionIds[screen[18]] >> 8;
                screen[3] |= 0x2;
            } else if ((screen[3] & 0x14000) != 0) {
                // Reached by prompts (0x4000) and by navigable selections (0x10000) without an
                // option list. Each screen handles these in confirmChoice.
                confirmChoice();
            }
        }
        // Every key, handled or not, asks for a repaint with 0x60.
        screen[3] |= 96;
    }

    /**
     * Only screen 2 has an option list. Its four entries pair screens 4, 3, 7 and 8 with text
     * items 4, 5, 6 and 7.
     */
    public static void loadOptionIds() {
        if (App.levelId == 2) {
            optionIds = new short[4];
            optionIds[0] = 1028;
            optionIds[1] = 773;
            optionIds[2] = 1798;
            optionIds[3] = 2055;
        }
    }

    /**
     * Screen 11 releases the player's busy state when the screen is left; other screens do nothing
     * here.
     */
    public static void refreshPlayer() {
        if (App.levelId == 11)
            player.setBusy(false);
    }

    public static void confirmChoice() {
        switch (App.levelId) {
            case 4:
                // On the slot screens, choosing an empty slot (byte 0 bit 0x1 clear) writes fresh
                // save data into it and rewrites the header. Choosing a used slot loads it and
                // sets its current and previous maps to the saved bytes 25 and 26.
                selectedSlot = screen[18];
                if ((readField(selectedSlot, 0, 8) & 1) == 0) {
                    resetSaveData();
                    writeSlot(selectedSlot, 1);
                    writeSave();
                } else {
                    writeSlot(selectedSlot, 0);
                    saveData[27] = saveData[25];
                    saveData[28] = saveData[26];
                }
                screen[11] = checkSaveValid() ? 1 : 0;
                // Either way, the next screen is 9.
                screen[0] = 9;
                screen[3] |= 2;
                break;
            case 5:
            case 8:
            case 13:
            case 14:
            case 16:
            case 17:
                // Choice 0 is the first entry. Screens 14 and 16 save, reset the game and go to
                // screen 2. Screens 5 and 13 zero byte 0 of deleteSlot, which marks it empty, then
                // return to slot screen 4 or 12.
                if (screen[18] == 0) {
                    if (App.levelId == 14 || App.levelId == 16) {
                        saveSlot();
                        resetGame();
                        stopMusic();
                        screen[0] = 2;
                    } else if (App.levelId == 5 || App.levelId == 13) {
                        writeSaveBits(deleteSlot, 0, 0, 8);
                        writeSave();
                        screen[0] = (App.levelId == 5) ? 4 : 12;
                    }
                    screen[3] |= 2;
                    break;
                }
                // For choice 1, screens 14 and 16 go to screen 19 and screen 17 resumes through
                // togglePause. The others back out when they have a back screen.
                if (App.levelId == 14 || App.levelId == 16) {
                    screen[0] = 19;
                    screen[3] |= 2;
                } else if (App.levelId == 17) {
                    GameEngine.togglePause();
                    screen[3] |= 2;
                } else if (screen[1] != -1) {
                    screen[3] |= 4;
                }
                break;
            case 12:
                // Screen 12 writes the current progress into the chosen slot.
                selectedSlot = screen[18];
                saveSlot();
                screen[11] = checkSaveValid() ? 1 : 0;
                screen[0] = 12;
                screen[3] |= 2;
                break;
        }
    }

    /**
     * Loads the map layers and animations that a screen draws through paintLevel. initScreen calls
     * it for bits 0xC00, and tickScreen calls it every tick when 0x8000000 is set.
     */
    public static void setupMode() {
        if (App.levelId == 1 || App.levelId == 6) {
            // Scales 24 pixels of a 320-pixel height to the stage, which gives 16 at 220.
            screen[19] = Stage.screenH * 24 / 320;
            menuAnim = new Animation();
            menuAnim.load(56, 176, 11, -1);
            menuAnim.setFrame((App.levelId == 1) ? 49 : 9);
            Stage.loadMap(1, 111, null, 22, -1);
            Stage.loadMap(2, 110, Stage.sheets[2], -1, -1);
            Stage.setViewport(1, Stage.layoutValues[38], Stage.screenH);
            Stage.setViewport(2, Stage.layoutValues[72], Stage.screenH);
            // App.offsetX and offsetY centre the map's layout size inside the stage.
            App.offsetX = Stage.screenW - Stage.layoutValues[46] >> 1;
            App.offsetY = Stage.screenH - Stage.layoutValues[47] >> 1;
            GameEngine.setLayerOffset(Stage.layers[1], Stage.originX, Stage.originY);
            GameEngine.setLayerOffset(Stage.layers[2], Stage.originX + (Stage.screenW - Stage.layoutValues[72] >> 1), Stage.originY);
            // Layer 1 starts scrolled to its centre, clamped at 0 when the map is smaller than the
            // stage.
            int x = Stage.layoutValues[38] - Stage.screenW >> 1;
            int y = Stage.layoutValues[39] - Stage.screenH >> 1;
            if (x < 0)
                x = 0;
            if (y < 0)
                y = 0;
            Stage.scrollTo(1, x, y, true, false);
            // screen[11] is layer 2's vertical scroll in 8.8 fixed point, so >> 8 gives pixels.
            Stage.scrollTo(2, 0, screen[11] >> 8, true, false);
            if (App.levelId == 6) {
                screen[11] = 0;
                Stage.addEffect(52, 172, 7);
            } else {
                // Screen 1 starts at half of layoutValues[73]. With 200, that is 100 << 8 = 25600,
                // and stepAnimation counts down from there.
                screen[11] = Stage.layoutValues[73] >> 1 << 8;
            }
        } else if (App.levelId == 7) {
            // Screen 7 pages through Stage.itemList three rows at a time. App.flags 0x4000
            // redirects its exit to screen 2, once.
            screen[14] = Stage.itemList.length;
            screen[15] = 0;
            if ((App.flags & 0x4000) != 0) {
                screen[0] = 2;
                App.flags &= -16385;
            }
        } else if (App.levelId == 10) {
            Stage.loadMap(1, 112, borderImg, -1, -1);
            Stage.setViewport(1, Stage.layoutValues[38], Stage.layoutValues[39]);
            Stage.scrollTo(1, 0, 0, true, false);
            portraitSheet = Stage.loadSprite(29);
        } else if (App.levelId == 11) {
            Stage.loadMap(1, 114, borderImg, -1, -1);
            Stage.setViewport(1, Stage.layoutValues[38], Stage.layoutValues[39]);
            Stage.scrollTo(1, 0, 0, true, false);
            menuAnim = new Animation();
            menuAnim.sheet = sheets[4];
            menuAnim.frameData = (byte[])frameSets[4];
            menuAnim.maskData = (byte[])maskSets[4];
            menuAnim.setFrame(4);
            portraitSheet = Stage.loadSprite(39);
        } else if (App.levelId == 12 || App.levelId == 4) {
            Stage.loadMap(1, 113, borderImg, -1, -1);
            Stage.setViewport(1, Stage.layoutValues[38], Stage.layoutValues[39]);
            Stage.scrollTo(1, 0, 0, true, false);
        }
    }

    /**
     * Called when the screen[7] countdown ends with 0x800000 set. Screen 7 moves on three rows,
     * restarts the 54-tick countdown and exits once screen[15] reaches the list length. Screen 1
     * hides the version text by clearing 0x1000000.
     */
    public static void finishAnimation() {
        if (App.levelId == 7) {
            screen[3] |= 96;
            screen[7] = 54;
            screen[15] += 3;
            if (screen[15] >= screen[14])
                screen[3] |= 0x2;
        } else if (App.levelId == 1) {
            screen[3] &= -16777217;
        }
    }

    /**
     * Moves layer 2 by one pixel per tick (256 in 8.8) and advances menuAnim. Screen 1 counts its
     * offset down and wraps to half the map height; screen 6 counts up and wraps to 0.
     */
    public static void stepAnimation() {
        if (App.levelId == 1 || App.levelId == 6) {
            Stage.scrollTo(2, 0, screen[11] >> 8, true, false);
            if (App.levelId == 1) {
                screen[11] -= 256;
                if (screen[11] <= 0)
                    screen[11] = Stage.layoutValues[73] >> 1 << 8;
                menuAnim.nextFrame();
            } else {
                screen[11] += 256;
                if (screen[11] >= Stage.layoutValues[73] >> 1 << 8)
                    screen[11] = 0;
                menuAnim.nextFrame();
            }
        }
    }

    /**
     * Returns true when it consumed the key. handleKey then skips its own handling and the repaint
     * request.
     */
    public static boolean handleScreenKey(int key, byte keyState) {
        if (App.levelId >= 10) {
            // On screens 10 and above, key states 16 and 32 pick the back or forward exit. While
            // saveData[0] lacks 0x10, a target of screen 11 is replaced by screen 10 (back) or
            // screen 12 (forward).
            if (keyState == 16) {
                screen[3] |= 4;
                if ((saveData[0] & 0x10) == 0 && screen[1] == 11)
                    screen[1] = 10;
                return true;
            }
            if (keyState == 32) {
                screen[3] |= 0x2;
                if ((saveData[0] & 0x10) == 0 && screen[0] == 11)
                    screen[0] = 12;
                return true;
            }
            // The soft key -6 or '*' jumps to screen 19.
            if (key == -6 || key == Canvas.KEY_STAR) {
                screen[0] = 19;
                screen[3] |= 0x2;
                return true;
            }
        }
        if (App.levelId == 4 || App.levelId == 12) {
            // '0' opens the delete prompt for a used slot and remembers that
            // slot in deleteSlot.
            if (key == Canvas.KEY_NUM0) {
                if (screen[11] != 0 && (readField(screen[18], 0, 8) & 0x1) != 0) {
                    deleteSlot = screen[18];
                    screen[0] = (App.levelId == 4) ? 5 : 13;
                    screen[3] |= 0x2;
                }
            } else if (App.levelId == 4 && key == -6) {
                // On screen 4, the soft key -6 backs out.
                screen[3] |= 0x4;
            }
        } else if (App.levelId == 6 && key == -6) {
            screen[3] |= 0x2;
        } else if (App.levelId == 1 && key == Canvas.KEY_POUND) {
            // 0x1800000 sets 0x1000000, which shows versionText, and 0x800000, which lets
            // finishAnimation clear it after 54 ticks.
            screen[3] |= 25165824;
            screen[7] = 54;
        }
        return false;
    }

    /**
     * Draws the per-screen content chosen by App.levelId, either under or over the standard screen
     * parts. Ids without a case draw nothing.
     */
    public static void paintLevel(Graphics g) {
        switch (App.levelId) {
            case 0:
                break;
            case 1:
            case 6: {
                Stage.drawMap(1, g, Stage.originX, Stage.originY, true, false);
                Stage.drawMap(2, g, Stage.originX + (Stage.screenW - Stage.layoutValues[72] >> 1), Stage.originY, false, false);
                g.setColor(0);
                int t;
                // Fills the display edges outside the centred stage with color 0. With originX 40,
                // each side bar is 41 pixels wide and overlaps the stage edge by one pixel.
                if ((t = Stage.originX) > 0) {
                    g.fillRect(0, 0, t + 1, App.height);
                    g.fillRect(App.width - t - 1, 0, t + 1, App.height);
                }
                if ((t = Stage.originY) > 0) {
                    g.fillRect(0, 0, App.width, t + 1);
                    g.fillRect(0, App.height - t - 1, App.width, t + 1);
                }
                if (App.levelId == 1) {
                    // A band a little taller than one line at the bottom is filled with the
                    // background color before the text row is drawn.
                    menuAnim.drawAt(g, Stage.screenW >> 1, Stage.screenH - 48);
                    int y = Stage.screenH - Stage.lineHeight;
                    g.setColor(screen[8]);
                    g.fillRect(Stage.originX, Stage.originY + y - 1, Stage.screenW, Stage.lineHeight + 3);
                    if ((screen[3] & 0x1000000) != 0 && versionText != null) {
                        // temporarily draw the version text instead of the current text buffer
                        char[] oldBuffer = Stage.textBuffer;
                        Stage.textBuffer = versionText;
                        Stage.refresh();
                        Stage.drawItem(g, 0, Stage.screenW >> 1, y,
                                       (Stage.lineHeight << 8) | 0xB, Stage.screenW, 0);
                        Stage.textBuffer = oldBuffer;
                        Stage.refresh();
                    } else {
                        Stage.drawItem(g, 8, Stage.screenW >> 1, y,
                                       (Stage.lineHeight << 8) | 0xB, Stage.screenW, 0);
                    }
                    break;
                }
                menuAnim.drawAt(g, Stage.screenW >> 1, Stage.screenH >> 1);
                Stage.animation.drawFrame(g, (Stage.screenW >> 1) - 24, (Stage.screenH >> 1) - 40, 0, 0, true, 0);
                break;
            }
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 12: {
                // The slot rows are laid out inside the centred map, three of them, 36 pixels
                // apart.
                int t = Stage.screenW - Stage.layoutValues[38] >> 1;
                int t0 = Stage.screenH - Stage.layoutValues[39] >> 1;
                Stage.drawMap(1, g, Stage.originX + t, Stage.originY + t0, false, false);
                for (int i = 0; i < 3; i++) {
                    if (i == screen[18])
                        GameEngine.drawClippedImage(g, borderImg, Stage.originX + t - 24, Stage.originY + t0, 20, 72, 0, 24, 24, 0);
                    // Slot details appear only when the whole save passed its check and the slot's
                    // byte 0 has bit 0x1.
                    if (screen[11] != 0 && (readField(i, 0, 8) & 0x1) != 0) {
                        // Bytes 2 and 3 are joined little-endian, the same value readInt16(2)
                        // gives for a loaded slot. Byte 1 goes through Player.healthFor.
                        int level = (readField(i, 3, 8) & 255) << 8;
                        level += readField(i, 2, 8) & 255;
                        int hp = Player.healthFor(readField(i, 1, 8) & 255);
                        int c = Stage.drawItem(g, 6, t + 24, t0 + 6, 65536, 0, 0);
                        c = Stage.drawNumber(g, level, c, t0 + 6, 0, false, -1);
                        c = Stage.drawItem(g, 7, c, t0 + 6, 65536, 0, 0);
                        Stage.drawNumber(g, hp, c, t0 + 6, 0, false, -1);
                        // Byte 4 is drawn with 14 as the last argument, and text item 8 follows
                        // it.
                        c = Stage.drawNumber(g, readField(i, 4, 8) & 255, t + 92, t0 + 6, 0, false, 14);
                        Stage.drawItem(g, 8, c, t0 + 6, 65536, 0, 0);
                    } else {
                        // Empty slots show text item 5 centred in a 66-pixel field that starts 16
                        // pixels right of the map edge.
                        Stage.drawItem(g, 5, t + 24 - 8 + (66 - Stage.textWidth(5) >> 1), t0 + 6, 0, 0, 0);
                    }
                    t0 += 36;
                }
                break;
            }
            case 5:
            case 8:
            case 13:
            case 14:
            case 16:
            case 17:
                break;
            case 7: {
                // Three rows of lineHeight + 2 are centred vertically, with screen[15] as the
                // first item shown.
                int t = Stage.screenH - 3 * (Stage.lineHeight + 2) >> 1;
                Stage.drawItem(g, screen[15], Stage.screenW >> 1, t, 11, 0, 0);
                t += Stage.lineHeight + 2;
                Stage.drawItem(g, screen[15] + 1, Stage.screenW >> 1, t, 11, 0, 0);
                t += Stage.lineHeight + 2;
                Stage.drawItem(g, screen[15] + 2, Stage.screenW >> 1, t, 11, 0, 0);
                break;
            }
            case 9:
                break;
            // Status page: level (byte 1 plus 1), experience, levelExp, health over its maximum,
            // bytes 13 and 14, byte 24, and money. Each number is drawn at the x that its label's
            // drawItem call returns.
            case 10: {
                int t = Stage.screenW - Stage.layoutValues[38] >> 1;
                int t0 = Stage.screenH - Stage.layoutValues[39] >> 1;
                Stage.drawMap(1, g, Stage.originX + t, Stage.originY + t0, false, false);
                g.drawImage(portraitSheet.image, Stage.originX + t, Stage.originY + t0, 20);
                int c = Stage.drawItem(g, 1, t + 56, t0 + 6, 65536, 0, 0);
                Stage.drawNumber(g, 1 + (saveData[1] & 255), c, t0 + 6, 0, false, -1);
                c = Stage.drawItem(g, 2, t + 56, t0 + 30, 65536, 0, 0);
                Stage.drawNumber(g, readInt32(5), c, t0 + 30, 0, false, -1);
                c = Stage.drawItem(g, 3, t + 56, t0 + 54, 65536, 0, 0);
                Stage.drawNumber(g, levelExp, c, t0 + 54, 0, false, -1);
                Stage.drawItem(g, 4, t + 4 + (42 - Stage.textWidth(4) >> 1), t0 + 54, 65536, 0, 0);
                c = Stage.drawItem(g, 5, t + 10, t0 + 78, 65536, 0, 0);
                c = Stage.drawItem(g, 6, Stage.drawNumber(g, readInt16(2), c, t0 + 78, 0, false, -1), t0 + 78, 65536, 0, 0);
                Stage.drawNumber(g, Player.healthFor(saveData[1] & 255), c, t0 + 78, 0, false, -1);
                c = Stage.drawItem(g, 7, t + 80, t0 + 78, 65536, 0, 0);
                Stage.drawNumber(g, saveData[13] & 255, c, t0 + 78, 0, false, -1);
                c = Stage.drawItem(g, 8, t + 126, t0 + 78, 65536, 0, 0);
                Stage.drawNumber(g, saveData[14] & 255, c, t0 + 78, 0, false, -1);
                Stage.animation.drawFrame(g, t + 24, t0 + 114, 0, 2, true, 0);
                c = Stage.drawItem(g, 9, t + 40, t0 + 101, 65536, 0, 0);
                Stage.drawNumber(g, saveData[24] & 255, c, t0 + 101, 0, false, -1);
                Stage.animation.drawFrame(g, t + 88, t0 + 112, 0, 0, true, 0);
                c = Stage.drawItem(g, 9, t + 104, t0 + 101, 65536, 0, 0);
                Stage.drawNumber(g, readInt32(20), c, t0 + 101, 0, false, -1);
                break;
            }
            case 11: {
                int t = Stage.screenW - Stage.layoutValues[38] >> 1;
                int t0 = Stage.screenH - Stage.layoutValues[39] >> 1;
                Stage.drawMap(1, g, Stage.originX + t, Stage.originY + t0, false, false);
                g.drawImage(portraitSheet.image, Stage.originX + t, Stage.originY + t0, 20);
                Stage.drawItem(g, 11, t + 4 + (42 - Stage.textWidth(11) >> 1), t0 + 54, 65536, 0, 0);
                for (int i = 0; i < 3; i++) {
                    // Each of the three columns swaps menuAnim's sheet for one of the recolored
                    // copies made in loadImages. It then draws the column's byte from 16 to 18
                    // and, when set, item entry i.
                    menuAnim.sheet = faceSheets[6 + i];
                    menuAnim.drawFrame(g, t + 57, t0 + 7, 4, 0, true, 0);
                    Stage.drawNumber(g, saveData[16 + i] & 255, t + 49, t0 + 31, 0, false, 36);
                    // With length 2, readBit tests the first bit of entry i; for i = 1 that is bit
                    // position 2 of the item bits.
                    if (readBit(0 + i, 0, 2, itemBitsOffset))
                        Stage.animation.drawFrame(g, t + 66, t0 + 68, resourceTable[155 + i] & 255, 0, true, 0);
                    t += 36;
                }
                // Restores faceSheets[5], which is the same sheet (sheets[4]) that setupMode gave
                // menuAnim.
                menuAnim.sheet = faceSheets[5];
                break;
            }
        }
    }

    /**
     * Tiles 24-pixel pieces of borderImg across the top and bottom of a w by h area. s rounds up,
     * so a width of 250 needs 11 tiles. With bottomOnly set, only the bottom row is drawn and the
     * two top corners are skipped.
     */
    public static void paintFrames(Graphics g, int w, int h, boolean bottomOnly) {
        if (borderImg == null)
            return;
        int s = (w + 24 - 1) / 24;
        int x = 0;
        for (int i = 0; i < s; i++) {
            if (!bottomOnly)
                GameEngine.drawClippedImage(g, borderImg, Stage.originX + x, Stage.originY, 20, 24, 0, 24, 48, 0);
            // The bottom row is drawn 48 pixels above h, with last argument 1 where the top row
            // uses 0.
            GameEngine.drawClippedImage(g, borderImg, Stage.originX + x, Stage.originY + h - 48, 20, 24, 0, 24, 48, 1);
            x += 24;
        }
        if (!bottomOnly) {
            // The top corners use source x 0; the right corner is drawn with last argument 2.
            GameEngine.drawClippedImage(g, borderImg, Stage.originX, Stage.originY, 20, 0, 0, 24, 48, 0);
            GameEngine.drawClippedImage(g, borderImg, Stage.originX + w - 24, Stage.originY, 20, 0, 0, 24, 48, 2);
        }
    }

    /**
     * Draws one 24 by 24 piece on each side of a centred span w pixels wide, gap pixels further
     * out. The left piece uses last argument 2 and the right piece 0. It returns early when
     * borderImg is not loaded.
     */
    public static void paintButtons(Graphics g, int x, int y, int w, int gap) {
        if (borderImg == null)
            return;
        g.setColor(screen[8]);
        int xx = Stage.originX + x - (w >> 1) - 24 - gap;
        GameEngine.drawClippedImage(g, borderImg, xx, Stage.originY + y, 20, 72, 0, 24, 24, 2);
        xx = Stage.originX + x + (w >> 1) + gap;
        GameEngine.drawClippedImage(g, borderImg, xx, Stage.originY + y, 20, 72, 0, 24, 24, 0);
    }

    /**
     * Packs the text count into the high 16 bits of screen[29] and the first text id into the low
     * 16. It starts at entry 0 with x at the right edge in 8.8 fixed point, and the end x is minus
     * the text width, so the text fully leaves on the left.
     */
    public static void startScroll(int firstText, int count, boolean bb2) {
        screen[29] = (count & 0xFFFF) << 16 | firstText & 0xFFFF;
        screen[28] = 0;
        screen[26] = Stage.screenW << 8;
        screen[27] = -Stage.textWidth((firstText + screen[28])) << 8;
    }

    /**
     * Moves the marquee 4 pixels left per call (1024 in 8.8). Once x passes the end value, it
     * moves to the next text, wrapping after count entries, and returns true on that call. With
     * screenW 240 and an 80-pixel text, x goes from 61440 to below -20480 after 81 calls.
     */
    public static boolean paintScroll(Graphics g) {
        boolean bb = false;
        int w = screen[29] >> 16;
        int y = Stage.screenH - 24;
        screen[26] -= 1024;
        if (screen[26] < screen[27]) {
            bb = true;
            screen[28]++;
            if (screen[28] >= w)
                screen[28] = 0;
            screen[26] = Stage.screenW << 8;
            screen[27] = -Stage.textWidth((screen[29] & 0xFFFF) + screen[28]) << 8;
        }
        int x = screen[26] >> 8;
        Stage.drawItem(g, (screen[29] & 0xFFFF) + screen[28], x, y, 0, 0, 0);
        return bb;
    }

    public static void setPhase(int phase) {
        GameScreen.loadPhase = phase;
    }

    /**
     * Runs one phase per call while App.gameState is 0. Phase 3 ends in beginPlay, which sets
     * gameState 1. Phase 2 makes the image pass before the recording pass so both see the same
     * type slots.
     */
    public static void runPhase() {
        switch (loadPhase) {
            case 0:
                // Phase 0 runs once per game start: arrays, shared images, 4 popups and the
                // player.
                allocateArrays();
                loadImages();
                initPopups(4);
                startPlayer();
                break;
            case 1:
                // Phase 1 also serves map changes, since updateGame's states 5 and 7 call
                // setPhase(1) after closeLevel.
                loadLevel();
                initGameData();
                break;
            case 2:
                // Both calls pass resume false, so each pass restarts at the first entity.
                scanUnits(false, false, true);
                scanUnits(false, false, false);
                break;
            case 3:
                typeSlots = null;
                beginPlay();
                break;
        }
        // After phase 3 the counter keeps rising, but beginPlay has set gameState 1, so updateGame
        // no longer calls runPhase.
        loadPhase++;
    }

    /**
     * Sizes the spawn arrays, creates the 14 Unit actors in actors[2..15] and empties the type
     * tables before scanUnits runs.
     */
    public static void initGameData() {
        countUnits();
        for (int i = 0; i < 14; i++)
            actors[2 + i] = new Unit(2 + i);
        for (int i = 0; i < loadedTypes.length; i++)
            loadedTypes[i] = -1;
        unitSheets = new SpriteSheet[48];
        for (int i = 0; i < unitSheets.length; i++)
            unitSheets[i] = null;
        // 31 entries cover resource ids 0 to 30, taken from the first byte of monsterTable and
        // objectTable rows.
        typeSlots = new byte[31];
        for (int i = 0; i < typeSlots.length; i++)
            typeSlots[i] = -1;
        scanPos = 0;
        loadedCount = 0;
        pendingChild = -1;
        spawnCount = 0;
    }

    /**
     * sheets 0 to 7 are shared and 8 to 13 belong to per-level unit types. maskSets 0 to 5 are
     * shared and 6 to 11 per level. actors[0] is the player and actors 2 to 15 are units.
     */
    public static void allocateArrays() {
        sheets = new SpriteSheet[14];
        frameSets = new Object[14];
        playerParams = new int[4];
        spareValues = new int[16];
        faceSheets = new SpriteSheet[9];
        actors = new Animation[16];
        maskSets = new Object[12];
        loadedTypes = new byte[6];
        clearArrays();
    }

    /**
     * Releases images and empties the arrays in place while keeping the arrays themselves. Any
     * array that is null is skipped.
     */
    public static void clearArrays() {
        if (sheets != null) {
            for (int i = 0; i < sheets.length; i++) {
                GameEngine.releaseImage(sheets[i]);
                sheets[i] = null;
            }
        }
        if (frameSets != null) {
            for (int i = 0; i < frameSets.length; i++)
                frameSets[i] = null;
        }
        if (playerParams != null)
            for (int i = 0; i < playerParams.length; i++)
                playerParams[i] = 0;
        if (spareValues != null)
            for (int i = 0; i < spareValues.length; i++)
                spareValues[i] = 0;
        if (faceSheets != null)
            for (int i = 0; i < faceSheets.length; i++) {
                GameEngine.releaseImage(faceSheets[i]);
                faceSheets[i] = null;
            }
        if (maskSets != null)
            for (int i = 0; i < maskSets.length; i++)
                maskSets[i] = null;
        counter = 0;
    }

    /**
     * Releases every actor and image, then drops all the arrays. clearArrays runs only when actors
     * exists.
     */
    public static void releaseArrays() {
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
            clearArrays();
        }
        if (unitSheets != null) {
            for (int i = 0; i < unitSheets.length; i++) {
                GameEngine.releaseImage(unitSheets[i]);
                unitSheets[i] = null;
            }
            unitSheets = null;
        }
        actors = null;
        sheets = null;
        frameSets = null;
        playerParams = null;
        spareValues = null;
        faceSheets = null;
        maskSets = null;
        loadedTypes = null;
    }

    /**
     * Loads the data tables used during play; each number is a resource id for Stage.loadBytes.
     */
    public static void loadTables() {
        resourceTable = Stage.loadBytes(161);
        auxTable = Stage.loadBytes(164);
        extraTable = Stage.loadBytes(165);
        monsterTable = Stage.loadBytes(159);
        objectTable = Stage.loadBytes(163);
        miscTable = Stage.loadBytes(158);
        portraitIds = Stage.loadBytes(160);
    }

    public static void releaseTables() {
        resourceTable = null;
        auxTable = null;
        extraTable = null;
        monsterTable = null;
        objectTable = null;
        miscTable = null;
        portraitIds = null;
        textChars = null;
        valueTable = null;
    }

    /**
     * resourceTable rows are 5 bytes: sprite id, frame id, mask id. The first six rows give the
     * shared sheets 0 to 5. Sheets 6 and 7 are fixed, and paintPopups and paintGame draw digit
     * glyphs from 7.
     */
    public static void loadImages() {
        int idx = 0;
        for (int i = 0; i < 6; i++) {
            sheets[i] = Stage.loadSprite(resourceTable[idx + 0] & 0xFF);
            idx += 5;
        }
        sheets[6] = Stage.loadSprite(65);
        sheets[7] = Stage.loadSprite(64);
        faceSheets[1] = sheets[3];
        faceSheets[3] = sheets[0];
        faceSheets[4] = sheets[1];
        faceSheets[5] = sheets[4];
        // faceSheets 6 to 8 are copies of sheets[4] recolored with three palettes; paintLevel
        // draws one per column on screen 11.
        faceSheets[6] = GameEngine.patchImage(sheets[4], -1, Stage.loadPalette(196), -1);
        faceSheets[7] = GameEngine.patchImage(sheets[4], -1, Stage.loadPalette(197), -1);
        faceSheets[8] = GameEngine.patchImage(sheets[4], -1, Stage.loadPalette(195), -1);
        int idx2 = 0;
        for (int i = 0; i < 6; i++) {
            frameSets[i] = Stage.loadFrame(resourceTable[idx2 + 1] & 0xFF);
            idx2 += 5;
        }
        int idx3 = 0;
        for (int i = 0; i < 6; i++) {
            maskSets[i] = Stage.loadMask(resourceTable[idx3 + 2] & 0xFF);
            idx3 += 5;
        }
        Stage.animation = new Animation();
        Stage.animation.sheet = sheets[1];
        Stage.animation.frameData = (byte[])frameSets[1];
        Stage.animation.maskData = (byte[])maskSets[1];
        // The player is actor 0, drawn with sheet 0 and mask 0 on layer 2.
        actors[0] = new Player();
        // setEntity writes into actors[0], so the Player must exist first.
        setEntity(0, 0, 0, null, null, 0);
        playerParams[0] = 0;
        playerParams[1] = 0;
        actors[0].init(playerParams);
    }

    /**
     * Walks Stage.entityData 5 shorts at a time. It adds every unit (header 0x8000) and every
     * object (header 0xC000 without 0x1000) that the save does not mark as gone. With resume
     * false, the scan state and type table are reset first.
     */
    public static void scanUnits(boolean resume, boolean forceAlt, boolean loadImages) {
        int idx = -1;
        if (!resume) {
            scanPos = 0;
            loadedCount = 0;
            pendingChild = -1;
            spawnCount = 0;
            for (int j = 0; j < typeSlots.length; j++)
                typeSlots[j] = -1;
        }
        int entityEnd = Stage.entityCount * 5;
        while (scanPos < entityEnd) {
            // The top three bits pick the record type; other types are skipped.
            int header = (Stage.entityData[scanPos] & 0xE000);
            if (header != 32768 && (header != 49152 || (Stage.entityData[scanPos] & 0x1000) != 0)) {
                scanPos += 5;
                continue;
            }
            boolean removeEntity = false;
            int kind;
            int typeIndex;
            if (header == 32768) {
                kind = 1;
                short group = Stage.entityData[scanPos];
                // Bits 6 to 10 give the type index (0 to 31). Bits 0 to 5 give an offset added to
                // the level's base save index.
                typeIndex = (group & 0x7C0) >> 6;
                // Monster type 19 is never spawned.
                if (typeIndex == 19) {
                    removeEntity = true;
                } else {
                    if ((unitKinds[typeIndex * 3 + 2] & 0x1) == 0 && !forceAlt) {
                        kind = 1;
                    } else {
                        kind = 2;
                    }
                    // The level number is the map byte minus 69, so the first map (69 after
                    // resetSaveData) is level 0.
                    idx = unitIndex((saveData[27] & 0xFF) - 69, group & 0x3F);
                    if ((unitKinds[typeIndex * 3 + 2] & 0x2) != 0)
                        gameFlags |= 0x800;
                    // A set kill bit removes the unit. If 0x800 is set, 0x1000 is added too, so
                    // requestCommand accepts commands tagged 0x800.
                    if (readBit(idx, 0, 1, killBitsOffset)) {
                        if ((gameFlags & 0x800) != 0)
                            gameFlags |= 0x1000;
                        removeEntity = true;
                    }
                }
            } else {
                kind = 3;
                short group = Stage.entityData[scanPos];
                typeIndex = (group & 0x7C0) >> 6;
                if ((objectKinds[typeIndex] & 0x4000) != 0)
                    removeEntity = true;
                idx = objectIndex((saveData[27] & 0xFF) - 69, group & 0x3F);
                // Objects use the bit array that starts at byte 29, one bit per save index.
                if (readBit(idx, 0, 1, 29))
                    removeEntity = true;
            }
            if (removeEntity) {
                scanPos += 5;
                continue;
            }
            scanPos++;
            short inX = Stage.entityData[scanPos++];
            short inY = Stage.entityData[scanPos++];
            // x is (field 1 + field 3) >> 1 and y is field 4 minus 1, so fields 100, 40, 132, 80
            // place the unit at 116, 79.
            int inW = inX + Stage.entityData[scanPos++];
            int inH = Stage.entityData[scanPos++];
            int centerX = inW >> 1;
            inH--;
            // With resume true, a new type stops the scan and steps loadPhase back so the same
            // phase runs again. runPhase passes false.
            if (addUnit(kind, typeIndex, centerX, inH, true, idx, loadImages) && resume) {
                loadPhase--;
                break;
            }
            // A child type found by addUnit is added next without a spawn record, so its images
            // and masks are ready for findUnitSlot mode 1.
            if (pendingChild == -1)
                continue;
            if (addUnit(1, pendingChild, 0, 0, false, idx, loadImages) && resume) {
                pendingChild = -1;
                loadPhase--;
                break;
            }
            pendingChild = -1;
        }
    }

    /**
     * Claims a type slot for the needed resource when it has none and fewer than 6 are used. It
     * then either loads images or records a spawn entry. It returns true only when a slot was
     * newly claimed.
     */
    public static boolean addUnit(int kind, int index, int x, int y, boolean record, int idx, boolean loadImages) {
        boolean newType = false;
        int slotId;
        int slotIndex;
        // Objects index 5-byte objectTable rows and use unitSheets from 28. Monsters index 16-byte
        // monsterTable rows and use unitSheets from 0.
        if (kind != 1 && kind != 2) {
            slotId = objectTable[index * 5 + 0] & 0xFF;
            slotIndex = 28;
        } else {
            slotId = monsterTable[index * 16 + 0] & 0xFF;
            slotIndex = 0;
        }
        int j = typeSlots[slotId];
        if (j == -1 && loadedCount < 6) {
            if (kind == 1) {
                // Byte 13 of a monster row is its child type, -1 when it has none. Kind 2 units do
                // not look for a child.
                pendingChild = monsterTable[index * 16 + 13];
                if (pendingChild != -1)
                    pendingChild &= 0xFF;
            }
            loadedTypes[loadedCount] = (byte)slotId;
            if (loadImages) {
                sheets[8 + loadedCount] = Stage.loadSprite(resourceTable[slotId * 5 + 0] & 0xFF);
                frameSets[8 + loadedCount] = Stage.loadFrame(resourceTable[slotId * 5 + 1] & 0xFF);
            } else {
                byte mask = resourceTable[slotId * 5 + 2];
                // A mask id of -1 leaves the slot without a mask.
                maskSets[6 + loadedCount] = (mask == -1) ? null : Stage.loadMask(mask & 0xFF);
            }
            typeSlots[slotId] = (byte)loadedCount;
            j = loadedCount++;
            newType = true;
        }
        if (loadImages) {
            if (unitSheets[index + slotIndex] == null) {
                byte id;
                if (kind != 1 && kind != 2) {
                    id = objectTable[index * 5 + 1];
                } else {
                    id = monsterTable[index * 16 + 1];
                }
                // A palette byte of -1 reuses the slot's sheet. Any other id makes a recolored
                // copy, once per type index.
                if (id == -1) {
                    unitSheets[index + slotIndex] = sheets[8 + j];
                } else {
                    unitSheets[index + slotIndex] = GameEngine.patchImage(sheets[8 + j], -1, Stage.loadPalette(id & 0xFF), -1);
                }
            }
        } else if (record) {
            int bonus = 0;
            if (kind == 1) {
                // The bonus is 5 times byte 6 of the monster row; objects get 0.
                bonus = 5 * (monsterTable[index * 16 + 6] & 0xFF);
                // With a null unit, onUnitDefeated changes nothing.
                onUnitDefeated(1, null);
            }
            spawnX[spawnCount] = (short)x;
            spawnY[spawnCount] = (short)y;
            // The low byte stays 0. This clears the 0x1 that countUnits put in every entry, so
            // only recorded entries can spawn.
            spawnFlags[spawnCount] = (j & 0xFF) << 24 | (kind & 0xFF) << 16 | (index & 0xFF) << 8 | 0;
            spawnInfo[spawnCount] = bonus << 16 | (idx & 0xFF) << 8 | 0;
            spawnCount++;
        }
        return newType;
    }

    /**
     * Counts the entities of the two spawnable record types before any save-based removal, which
     * gives an upper bound for the spawn arrays. Every entry starts as 0x1 (done) until addUnit
     * records it.
     */
    public static void countUnits() {
        int counter = 0;
        for (int i = 0, pos = 0; i < Stage.entityCount; i++) {
            int header = Stage.entityData[pos] & 0xE000;
            if (header == 32768 || header == 49152 && (Stage.entityData[pos] & 0x1000) == 0)
                counter++;
            pos += 5;
        }
        spawnFlags = new int[counter];
        spawnInfo = new int[counter];
        spawnX = new short[counter];
        spawnY = new short[counter];
        for (int i = 0; i < counter; i++)
            spawnFlags[i] = 1;
    }

    /**
     * Marks a unit's spawn entry done, so updateUnitVisibility neither despawns nor respawns it.
     * Child units have entryIndex -1 and are ignored.
     */
    public static void flagUnit(Unit u) {
        if (u.entryIndex != -1)
            spawnFlags[u.entryIndex] |= 0x1;
    }

    /**
     * Binds spawn entries to free actors when an area containing them overlaps the view, and
     * unbinds live ones whose areas no longer do. Areas are entity records whose header bits are
     * 0, stored as left, top, right, bottom.
     */
    public static void updateUnitVisibility() {
        // The view rectangle takes its corner from layoutValues 10 and 11 and its size from 12 and
        // 13.
        int scrollX = Stage.layoutValues[10];
        int scrollY = Stage.layoutValues[11];
        int scrollX2 = scrollX + Stage.layoutValues[12];
        int scrollY2 = scrollY + Stage.layoutValues[13];
        for (int i = 0; i < spawnFlags.length; i++)
            spawnFlags[i] &= ~4;
        int pos = 0;
        int n = 0;
        for (spawnCount = 0; n < Stage.entityCount; n++) {
            if ((Stage.entityData[pos] & 0xE000) == 0) {
                pos++;
                short left = Stage.entityData[pos++];
                short top = Stage.entityData[pos++];
                short right = Stage.entityData[pos++];
                short bottom = Stage.entityData[pos++];
                // An area overlaps the view unless one lies fully to one side of the other. Every
                // free, not-done entry inside an overlapping area gets 0x4.
                if (scrollX2 >= left && scrollY2 >= top && scrollX <= right && scrollY <= bottom) {
                    for (int j = 0; j < spawnFlags.length; j++) {
                        if ((spawnFlags[j] & 0x5) == 0 && spawnX[j] >= left && spawnX[j] <= right && spawnY[j] >= top && spawnY[j] <= bottom)
                            spawnFlags[j] |= 0x4;
                    }
                }
            } else {
                pos += 5;
            }
        }
        for (int k = 0; k < spawnFlags.length; k++) {
            // Bound (0x2) but not visible: the unit's position, shifted out of 8.8, and its bonus
            // are stored back, then the actor is freed and the entry unbound.
            if ((spawnFlags[k] & 0x1) == 0 && (spawnFlags[k] & 0x2) != 0 && (spawnFlags[k] & 0x4) == 0) {
                int idx = spawnInfo[k] & 0xFF;
                Unit unit = (Unit)actors[idx];
                spawnInfo[unit.entryIndex] &= 0xFFFF;
                spawnInfo[unit.entryIndex] |= unit.bonus << 16;
                spawnX[k] = (short)(unit.posX >> 8);
                spawnY[k] = (short)(unit.posY >> 8);
                unit.despawn();
                onUnitDefeated(-1, null);
                spawnFlags[k] &= ~2;
            }
        }
        for (int idx = 0; idx < spawnFlags.length; idx++) {
            // Visible but unbound: findUnitSlot mode 0 sets up a free actor. When none is left,
            // the remaining entries wait for the next call.
            if ((spawnFlags[idx] & 0x1) == 0 && (spawnFlags[idx] & 0x2) == 0 && (spawnFlags[idx] & 0x4) != 0) {
                int slot = spawnFlags[idx] >> 24 & 255;
                int kind = spawnFlags[idx] >> 16 & 255;
                int type = spawnFlags[idx] >> 8 & 255;
                int index = findUnitSlot(spawnX[idx] << 8, spawnY[idx] << 8, 1, kind, type, slot, 0);
                if (index == -1)
                    return;
                Unit unit = (Unit)actors[index];
                unit.entryIndex = (byte)idx;
                // The actor takes its save index and bonus from spawnInfo, whose low byte then
                // holds the actor index.
                unit.saveIndex = spawnInfo[idx] >> 8 & 255;
                unit.bonus = spawnInfo[idx] >> 16;
                spawnInfo[idx] &= ~0xFF;
                spawnInfo[idx] |= index & 0xFF;
                spawnFlags[idx] |= 0x2;
            }
        }
    }

    /**
     * Frees the per-level unit images, resets the 14 unit actors and drops the spawn arrays. The
     * shared sheets 0 to 7 stay loaded.
     */
    public static void clearUnits() {
        if (unitSheets != null) {
            for (int i = 0; i < unitSheets.length; i++) {
                GameEngine.releaseImage(unitSheets[i]);
                unitSheets[i] = null;
            }
            unitSheets = null;
        }
        for (int i = 0; i < 14; i++) {
            Unit unit = (Unit)actors[2 + i];
            if (unit != null) {
                unit.reset();
                actors[2 + i] = null;
            }
        }
        for (int i = 0; i < 6; i++) {
            maskSets[6 + i] = null;
            frameSets[8 + i] = null;
            GameEngine.releaseImage(sheets[8 + i]);
            sheets[8 + i] = null;
        }
        spawnFlags = null;
        spawnInfo = null;
        spawnX = null;
        spawnY = null;
    }

    /**
     * Wires an actor to a shared sheet, frame set and mask; a non-null sprite replaces the sheet.
     */
    public static void setEntity(int index, int sheetIndex, int maskIndex, SpriteSheet sprite, SpriteSheet image, int type) {
        actors[index].type = type;
        actors[index].sheet = sheets[sheetIndex];
        actors[index].frameData = (byte[])frameSets[sheetIndex];
        actors[index].maskData = (byte[])maskSets[maskIndex];
        if (sprite != null)
            actors[index].sheet = sprite;
        actors[index].layer = 2;
        actors[index].setTint(-65536);
    }

    /**
     * Allocates num popup entries, all free (-1), and restarts the ring at entry 0.
     */
    public static void initPopups(int num) {
        popupPos = new int[num];
        popupData = new int[num];
        for (int i = 0; i < popupPos.length; i++)
            popupPos[i] = -1;
        popupIndex = 0;
    }

    /**
     * Popups use a ring of initPopups(num) entries; if the next entry is still showing, the new
     * popup is dropped. x is jittered by up to spread/2 either way, and it starts lift above y.
     */
    public static void addPopup(int value, int x, int y, int color, int spread, int lift) {
        if (popupPos[popupIndex] != -1)
            return;
        int jitter = Stage.randomBetween(0, spread) - (spread >> 1);
        // Parsed as ((x + jitter) << 16) | ((y - lift) & 0xFFFF).
        popupPos[popupIndex] = x + jitter << 16 | y - lift & 0xFFFF;
        // The low byte starts at 10, the number of paints that paintPopups gives the popup.
        popupData[popupIndex] = 10;
        popupData[popupIndex] |= (color & 0xFF) << 8;
        popupData[popupIndex] |= (Math.abs(value) & 0xFFFF) << 16;
        popupIndex++;
        if (popupIndex >= popupPos.length)
            popupIndex = 0;
    }

    public static void clearPopups() {
        popupIndex = 0;
        for (int i = 0; i < popupPos.length; i++)
            popupPos[i] = -1;
    }

    /**
     * Draws each live popup as digits from sheets[7], in map coordinates shifted by the stage and
     * level offsets. It then moves the popup up 5 pixels and counts down, so a popup starting at
     * 10 is drawn 10 times and freed on the tenth.
     */
    public static void paintPopups(Graphics g) {
        for (int i = 0; i < popupPos.length; i++) {
            if (popupPos[i] != -1) {
                int x = popupPos[i] >> 16;
                int y = popupPos[i] & 0xFFFF;
                int stringX = Stage.originX + App.offsetX + Stage.offsetX(0, x);
                int stringY = Stage.originY + App.offsetY + Stage.offsetY(0, y);
                int value = popupData[i] & 0xFFFF0000;
                value >>= 16;
                int color = popupData[i] & 0xFF00;
                color >>= 8;
                int c = popupData[i] & 0xFF;
                // This call passes null graphics and uses the return value as the digit count. The
                // loop reads Stage.digits entries as character codes minus '0' to pick an 8-pixel
                // glyph column.
                int digits = Stage.drawNumber(null, value, 0, 0, 0, false, -1);
                int sstrX = 0;
                while (--digits >= 0) {
                    GameEngine.drawClippedImage(g, sheets[7], stringX + sstrX, stringY, 20, (Stage.digits[digits] - 48) * 8, color, 8, 9, 0);
                    sstrX += 6;
                }
                if (--c <= 0) {
                    popupPos[i] = -1;
                    continue;
                }
                // Only the low 16 bits are rewritten, so x is kept.
                y -= 5;
                popupPos[i] = popupPos[i] & 0xFFFF0000;
                popupPos[i] = popupPos[i] | (y & 0xFFFF);
                popupData[i] = popupData[i] & 0xFFFFFF00;
                popupData[i] = popupData[i] | (c & 0xFF);
            }
        }
    }

    /**
     * Tears down a game session in order: level, layers, arrays, player, portraits. It then
     * requests garbage collection and sets gameState 0.
     */
    public static void resetGame() {
        closeLevel(false);
        Stage.dropLayers(0);
        Stage.reset();
        releaseArrays();
        player = null;
        dialogMode = 0;
        App.gameState = 0;
        releasePortraits();
        GameEngine.collectGarbage();
    }

    /**
     * Loads the save layout and a fresh slot, the stage, the screen table and the data tables,
     * ahead of any screen or level that uses them.
     */
    public static void initGame() {
        queuedEvent = -1;
        player = null;
        loadSave();
        Stage.initStage();
        loadScreenTable();
        loadTables();
    }

    public static void releaseSaveData() {
        saveLayout = null;
        saveData = null;
        releaseScreenTable();
        releaseTables();
    }

    /**
     * Screen 18 starts a new load at phase 0; any other id resumes the loaded level in gameState
     * 1. Both paths clamp the stage to 240 by 220 and centre it.
     */
    public static void startLevel() {
        App.flags &= -16385;
        pendingEvent = 0;
        if (App.levelId == 18) {
            // 1027 is 0x403, which sets 0x1 (clear keys at beginPlay), 0x2 (status refresh) and
            // 0x400 (clear on paint). The following mask clears none of these.
            gameFlags = 1027;
            gameFlags &= ~0x18A00;
            App.gameState = 0;
            setPhase(0);
        } else {
            gameFlags |= 1024;
            App.gameState = 1;
            GameEngine.refreshLayer(Stage.layers[0]);
        }
        Stage.screenW = Math.min(240, App.width);
        Stage.screenH = Math.min(220, App.height);
        Stage.originX = App.width - Stage.screenW >> 1;
        Stage.originY = App.height - Stage.screenH >> 1;
    }

    /**
     * Frees the level's units and, unless keepFlag is set, its map layer and faceSheets[2]. It
     * sets 0x400 so the next paint clears the display, then saves if an autosave is pending.
     */
    public static void closeLevel(boolean keepFlag) {
        drawQueue = null;
        if (!keepFlag) {
            Stage.dropLayers(0);
            GameEngine.releaseImage(faceSheets[2]);
            faceSheets[2] = null;
        }
        clearUnits();
        gameFlags |= 1024;
        autoSave();
    }

    /**
     * Runs only when 0x20000 is set. The current map becomes both saved maps, bytes 25 and 26, and
     * the slot is written.
     */
    public static void autoSave() {
        if ((gameFlags & 0x20000) != 0) {
            gameFlags &= -131073;
            saveData[25] = saveData[27];
            saveData[26] = saveData[27];
            saveSlot();
        }
    }

    /**
     * Commands tagged 0x800 are accepted only when gameFlags has both 0x800 and 0x1000. The low 11
     * bits become pendingEvent, 0x408 asks for a map change and a clear, and 0x3000 is cleared.
     */
    public static void requestCommand(int i) {
        if ((i & 0x800) != 0) {
            if ((gameFlags & 0x800) == 0)
                return;
            if ((gameFlags & 0x1000) == 0)
                return;
        }
        pendingEvent = i & 0x7FF;
        gameFlags |= 1032;
        gameFlags &= -12289;
    }

    /**
     * Loads map 0 from the current map byte, marks a first visit, centres the map and queues its
     * start event. It returns early when no map is set or the map fails to load.
     */
    public static void loadLevel() {
        if (saveData[27] == -1)
            return;
        gameFlags &= ~0x19A00;
        // A first visit sets the level's bit and adds 1 to byte 4.
        if (!readBit((saveData[27] & 0xFF) - 69, 0, 1, levelBitsOffset)) {
            writeBit((saveData[27] & 0xFF) - 69, 0, 1, levelBitsOffset);
            saveData[4] = (byte)(saveData[4] + 1);
        }
        if (!Stage.loadMap(0, saveData[27] & 0xFF, null, 22, 4))
            return;
        Stage.setViewport(0, Stage.screenW, Stage.screenH);
        // The offsets centre the map's view size (layoutValues 12 and 13) in the stage.
        App.offsetX = Stage.screenW - Stage.layoutValues[12] >> 1;
        App.offsetY = Stage.screenH - Stage.layoutValues[13] >> 1;
        GameEngine.setLayerOffset(Stage.layers[0], Stage.originX + App.offsetX, Stage.originY + App.offsetY);
        Stage.activateLayer(0);
        eventDelay = 0;
        if (Stage.startEvent == -1) {
            queuedEvent = -1;
        } else {
            // Start events are stored counted from 0 and used counted from 115.
            queuedEvent = Stage.startEvent + 115;
        }
    }

    /**
     * Takes actor 0 as the player and resets it; 0x2 asks for a status refresh.
     */
    public static void startPlayer() {
        player = (Player)actors[0];
        player.resetState();
        gameFlags |= 0x2;
    }

    /**
     * Finishes loading. It makes the draw queue, places the player, spawns the units in view,
     * empties the popups and enters gameState 1. Music starts unless 0x1000 is set.
     */
    public static void beginPlay() {
        gameFlags &= -5;
        gameFlags |= 0x2;
        drawQueue = new int[20];
        drawCount = 0;
        player.placeAtStart();
        updateUnitVisibility();
        clearPopups();
        App.gameState = 1;
        if ((gameFlags & 0x1) != 0)
            Stage.keyState = 0;
        gameFlags &= -2;
        if ((gameFlags & 0x1000) == 0)
            playMusic(Stage.levelMusic, true);
    }

    /**
     * Routes keys to the dialog while one is open. In play, -6 saves and goes to screen 14, select
     * triggers the event in front of the player, '0' cycles weapons and '*' opens the menu state.
     */
    public static void handleSoftKey(int key) {
        if (dialogMode == 1) {
            Stage.routeKey(key);
        } else if (dialogMode == 0 && App.gameState == 1) {
            if (key == -6) {
                autoSave();
                App.nextScreen = 14;
                App.flags |= 0xA;
                return;
            }
            if ((Stage.keyState & 0x1) != 0) {
                // 0x80 (dialog open) blocks new front events.
                if (Stage.frontEvent != -1 && (gameFlags & 0x80) == 0) {
                    eventDelay = 0;
                    // The low 12 bits of the event in front are an event number counted from 115,
                    // as in loadLevel.
                    queuedEvent = (Stage.frontEvent & 4095) + 115;
                }
            } else if (key == Canvas.KEY_NUM0) {
                // Weapon slots 1 to 4 are usable when bit 1 << n of byte 0 is set. The search
                // starts after the current slot and falls back to 0 past 4. From slot 1 with byte
                // 0 = 0x9, slot 2 fails and slot 3 is chosen.
                int tryIndex = saveData[15];
                do {
                    if (++tryIndex >= 5) {
                        tryIndex = 0;
                        break;
                    }
                } while ((saveData[0] & 1 << tryIndex) == 0);
                saveData[15] = (byte)tryIndex;
                gameFlags |= 0x2;
                player.selectWeapon();
            } else if (key == Canvas.KEY_STAR &&
                    (gameFlags & 0x100) == 0) {
                App.gameState = 9;
            }
        }
    }

    /**
     * One update step. In dialog mode it ends dialogs, loads portraits and applies shop results.
     * Otherwise it runs gameState: 0 loads, 1 plays, 4 resets and goes to screen 6, 5 reloads the
     * slot, 7 changes map and 9 opens screen 10. It returns true after a load phase, a dialog end
     * or a state switch.
     */
    public static boolean updateGame() {
        if ((gameFlags & 0x4000) != 0) {
            gameFlags &= -16385;
            playMusic(Stage.levelMusic, true);
        }
        if (dialogMode == 1) {
            if (Stage.dialogEnded()) {
                endDialog();
                return true;
            }
            if (Stage.dialogState == 31) {
                loadPortraits();
                Stage.dialogState = 33;
            } else if (Stage.dialogState == 32) {
                // eventArg packs the choice in bits 8 to 15 and the entry count in bits 0 to 7; a
                // zero in bits 16 to 23 means confirmed.
                applyShopResult(Stage.eventId, (Stage.eventArg >> 8 & 255), Stage.eventArg & 255, (Stage.eventArg >> 16 & 255) == 0);
            }
        } else if (dialogMode == 0) {
            int i;
            switch (App.gameState) {
                case 0:
                    runPhase();
                    return true;
                case 1:
                    if ((gameFlags & 0x4) != 0)
                        break;
                    // 0x100 waits for the player's action (flag 0x800) to end, then opens the
                    // pending dialog.
                    if ((gameFlags & 0x100) != 0) {
                        if ((player.flags & 0x800) == 0) {
                            player.actionId = 0;
                            gameFlags &= -257;
                            gameFlags |= 0x80;
                            dialogMode = 1;
                            player.flags |= 0x2;
                            Stage.openDialog(pendingEvent, -1, Stage.screenW);
                        }
                    } else {
                        // eventDelay counts down each update. processPending waits for it to reach
                        // 0 and for 0x200 and 0x2 to be clear.
                        eventDelay--;
                        if ((gameFlags & 0x200) == 0 &&
                                eventDelay <= 0 && (gameFlags & 0x2) == 0) {
                            eventDelay = 0;
                            processPending();
                        }
                    }
                    if (dialogMode == 1)
                        return false;
                    // A freeze lasts freezeTimer updates; going below 0 unfreezes.
                    if ((gameFlags & 0x10) != 0) {
                        freezeTimer--;
                        if (freezeTimer < 0) {
                            freezeTimer = 0;
                            freeze(false, 0, false);
                        }
                    }
                    drawCount = 0;
                    if ((gameFlags & 0x4) == 0)
                        player.updateMove();
                    player.drawX = (App.offsetX << 8) + Stage.screenX(0, player.posX);
                    player.drawY = (App.offsetY << 8) + Stage.screenY(0, player.posY);
                    // The player's key is its screen y in the low 16 bits, with type 0 and actor
                    // index 0.
                    drawQueue[drawCount++] = Stage.offsetY(0, player.posY >> 8) & 65535;
                    for (i = 0; i < 14; i++) {
                        Unit unit = (Unit)actors[2 + i];
                        if ((unit.flags & 0x10) != 0) {
                            if ((gameFlags & 0x104) == 0)
                                unit.wander();
                            if ((unit.flags & 0x10) != 0) {
                                unit.drawX = (App.offsetX << 8) + Stage.screenX(0, unit.posX);
                                unit.drawY = (App.offsetY << 8) + Stage.screenY(0, unit.posY);
                                // Units at zOrder 1024 or more are not queued; paintGame draws
                                // them last, above everything else.
                                if (unit.zOrder < 1024)
                                    drawQueue[drawCount++] = (2 + i & 0xFF) << 24 | 0x10000 | unit.zOrder & 65535;
                            }
                        }
                    }
                    gameFlags |= 0x40;
                    // 0x8, set by requestCommand, turns into a map change on the next update.
                    if ((gameFlags & 0x8) != 0)
                        App.gameState = 7;
                    break;
                case 4:
                    App.nextScreen = 6;
                    // 16394 is 0x400A: the 0xA exit bits plus 0x4000, which setupMode checks on
                    // screen 7 to set that screen's next screen to 2.
                    App.flags |= 16394;
                    resetGame();
                    return true;
                case 5:
                    closeLevel(false);
                    // The map to return to is read before writeSlot replaces saveData.
                    i = saveData[25];
                    writeSlot(selectedSlot, 0);
                    saveData[27] = (byte)i;
                    saveData[28] = saveData[26];
                    player.resetState();
                    setPhase(1);
                    App.gameState = 0;
                    return true;
                case 7:
                    gameFlags &= -9;
                    closeLevel(false);
                    // The current map becomes the previous one and the command's low byte becomes
                    // the new map, then loading restarts at phase 1.
                    saveData[28] = saveData[27];
                    saveData[27] = (byte)(pendingEvent & 0xFF);
                    setPhase(1);
                    App.gameState = 0;
                    return true;
                case 9:
                    autoSave();
                    App.nextScreen = 10;
                    App.flags |= 0xA;
                    return true;
            }
        }
        return false;
    }

    /**
     * Draws a play frame once updateGame has set 0x40. The order is map, depth-sorted actors,
     * highlights over each actor's clip box, effects, popups, top-layer units, edge fill and the
     * status bar.
     */
    public static void paintGame(Graphics g) {
        if ((gameFlags & 0x400) != 0) {
            gameFlags &= -1025;
            g.setColor(0);
            g.fillRect(0, 0, App.width, App.height);
        }
        if (dialogMode == 1) {
            Stage.drawBanner(g, App.banner, 0, Stage.screenH - Stage.reserveH);
            paintPortrait(g);
        } else if (dialogMode == 0 &&
                App.gameState == 1 && (gameFlags & 0x40) != 0) {
            Stage.drawMap(0, g, Stage.originX + App.offsetX, Stage.originY + App.offsetY, false, false);
            paintDrawQueue(g);
            Stage.drawHighlight(0, g, Stage.originX + App.offsetX, Stage.originY + App.offsetY, player.clipX, player.clipY, player.clipW, player.clipH);
            for (int i = 0; i < 14; i++) {
                Unit unit = (Unit)actors[2 + i];
                if ((unit.flags & 0x10) != 0 && unit.zOrder < 1024)
                    Stage.drawHighlight(0, g, Stage.originX + App.offsetX, Stage.originY + App.offsetY, unit.clipX, unit.clipY, unit.clipW, unit.clipH);
            }
            player.drawEffects(g);
            paintPopups(g);
            for (int i = 0; i < 14; i++) {
                Unit unit = (Unit)actors[2 + i];
                if ((unit.flags & 0x10) != 0 && unit.zOrder >= 1024)
                    unit.draw(g);
            }
            int t = 0;
            g.setColor(0);
            // Display edges outside the centred map are filled with color 0.
            if ((t = Stage.originX + App.offsetX) > 0) {
                g.fillRect(0, 0, t + 1, App.height);
                g.fillRect(App.width - t - 1, 0, t + 1, App.height);
            }
            if ((t = Stage.originY + App.offsetY) > 0) {
                g.fillRect(0, 0, App.width, t + 1);
                g.fillRect(0, App.height - t - 1, App.width, t + 1);
            }
            // the status bar is drawn relative to the screen corner
            int savedX = Stage.originX;
            int savedY = Stage.originY;
            Stage.originY = 0;
            Stage.originX = 0;
            Stage.animation.drawFrame(g, 0, 3, 6, 0, true, 0);
            if (saveData[15] != 0)
                player.effectAnim.drawFrame(g, 5, 34, 4, 0, true, 0);
            if ((gameFlags & 0x2) != 0) {
                // Both bars are 38 pixels when full. Experience 150 between a base of 100 and
                // levelExp 200 gives (150 - 100) * 38 / 100 = 19; health 30 of 60 also gives 19.
                expBar = (readInt32(5) - readInt32(9)) * 38 / (levelExp - readInt32(9));
                healthBar = readInt16(2) * 38 / player.maxHealth;
            }
            int sx = 13;
            int sy = 3;
            // Health is right-aligned in two digit places: one digit starts at x 18, two at 12,
            // three at 6.
            int n = Stage.drawNumber(null, readInt16(2), 0, 0, 0, false, -1);
            sx += 6 * (2 - n) - 1;
            while (--n >= 0) {
                GameEngine.drawClippedImage(g, sheets[7], Stage.originX + sx, Stage.originY + sy, 20, (Stage.digits[n] - 48) * 8, 0, 8, 9, 0);
                sx += 6;
            }
            sx = 13;
            sy = 11;
            n = Stage.drawNumber(null, 1 + (saveData[1] & 255), 0, 0, 0, false, -1);
            sx += 6 * (2 - n) - 1;
            while (--n >= 0) {
                GameEngine.drawClippedImage(g, sheets[7], Stage.originX + sx, Stage.originY + sy, 20, (Stage.digits[n] - 48) * 8, 0, 8, 9, 0);
                sx += 6;
            }
            n = Stage.drawNumber(null, readInt32(20), 0, 0, 0, false, -1);
            // Money is right-aligned to end at x 64.
            sx = 64 - n * 6;
            sy = 20;
            while (--n >= 0) {
                GameEngine.drawClippedImage(g, sheets[7], Stage.originX + sx, Stage.originY + sy, 20, (Stage.digits[n] - 48) * 8, 0, 8, 9, 0);
                sx += 6;
            }
            g.setColor(16711680);
            g.fillRect(Stage.originX + 25, Stage.originY + 4, healthBar, 6);
            g.setColor(65280);
            g.fillRect(Stage.originX + 25, Stage.originY + 13, expBar, 5);
            Stage.originX = savedX;
            Stage.originY = savedY;
            // Clearing 0x2 keeps the bar widths until something asks for a refresh.
            gameFlags &= -3;
        }
    }

    /**
     * Sorts the queue by the signed low 16 bits, smallest first, using pairwise swaps. It then
     * draws the player for type 0 and the indexed unit for type 1.
     */
    public static void paintDrawQueue(Graphics g) {
        if (drawCount == 0)
            return;
        for (int i = 0; i < drawCount - 1; i++) {
            for (int j = i + 1; j < drawCount; j++) {
                int rci = drawQueue[i];
                int rcj = drawQueue[j];
                if ((short)(rci & 0xFFFF) > (short)(rcj & 0xFFFF)) {
                    drawQueue[i] = rcj;
                    drawQueue[j] = rci;
                }
            }
        }
        for (int i = 0; i < drawCount; i++) {
            int tmp = drawQueue[i];
            int objType = tmp >> 16 & 255;
            int index = tmp >> 24;
            switch (objType) {
                case 0:
                    player.draw(g);
                    break;
                case 1:
                    ((Unit)actors[index]).draw(g);
                    break;
            }
        }
    }

    /**
     * With on true and frames above 0, everything freezes for that many updates; updateGame counts
     * them down and then calls this with false. 0x20 records whether this call froze the player,
     * so unfreezing clears the player's 0x2 only in that case.
     */
    public static void freeze(boolean on, int frames, boolean holdPlayer) {
        if (on) {
            if (frames <= 0)
                return;
            freezeTimer = frames;
            gameFlags |= 0x10;
            if (holdPlayer && (player.flags & 0x2) == 0) {
                gameFlags |= 0x20;
                player.flags |= 0x2;
            }
        } else {
            if ((gameFlags & 0x20) != 0)
                player.flags &= -3;
            gameFlags &= -49;
        }
        for (int i = 0; i < 14; i++) {
            Unit unit = (Unit)actors[2 + i];
            if ((unit.flags & 0x10) != 0)
                if (on) {
                    unit.flags |= 0x2;
                } else {
                    unit.flags &= -3;
                }
        }
    }

    /**
     * Takes the first unit actor without 0x10 and sets it up according to type. It returns that
     * actor's index (2 to 15), or -1 when all are active or the request fails.
     */
    public static int findUnitSlot(int posX, int posY, int type, int kind, int index, int slot, int mode) {
        for (int i = 0; i < 14; i++) {
            Unit unit = (Unit)actors[2 + i];
            if ((unit.flags & 0x10) != 0)
                continue;
            switch (type) {
                case 1:
                    // Mode 0 places a spawned unit of the given kind and type index.
                    if (mode == 0) {
                        unit.setup(posX, posY, kind, index);
                        break;
                    }
                    // Mode 1 spawns kind's child type only if the child's resource sits in a
                    // loaded slot. It marks the child 0x400 and gives it no spawn entry.
                    if (mode == 1) {
                        byte childId = monsterTable[kind * 16 + 13];
                        if (childId == -1)
                            return -1;
                        int child = childId & 0xFF;
                        int childType = monsterTable[child * 16 + 0] & 0xFF;
                        int owner = -1;
                        for (int n = 0; n < loadedTypes.length; n++) {
                            if (loadedTypes[n] == childType) {
                                owner = n;
                                break;
                            }
                        }
                        if (owner == -1)
                            return -1;
                        unit.setup(posX, posY, type, child);
                        unit.flags |= 0x400;
                        unit.entryIndex = -1;
                    }
                    break;
                case 4:
                case 7:
                case 8:
                case 9:
                    unit.command(type, posX, posY, index, mode, slot);
                    break;
                case 6: {
                    int id;
                    // kind -1 takes a random entry from the first 16 of miscTable; an entry of -1
                    // spawns nothing.
                    if (kind == -1) {
                        int rand = Stage.randomBetween(0, 15);
                        id = miscTable[rand];
                    } else {
                        id = kind;
                    }
                    if (id == -1)
                        return -1;
                    unit.command(type, posX, posY, index, id, 0);
                    break;
                }
                case 10:
                case 11:
                    unit.command(type, posX, posY, slot, kind, index);
                    break;
                case 12:
                    unit.command(type, posX, posY, index, kind, 0);
                    break;
            }
            return 2 + i;
        }
        return -1;
    }

    public static boolean hasFreeSlot() {
        for (int n = 0; n < 14; n++) {
            Unit unit = (Unit)actors[2 + n];
            if ((unit.flags & 0x10) == 0)
                return true;
        }
        return false;
    }

    /**
     * Counts units with both 0x10 and 0x400 set, the mark findUnitSlot mode 1 gives children.
     */
    public static int countReadyUnits() {
        int result = 0;
        for (int i = 0; i < 14; i++) {
            Unit unit = (Unit)actors[2 + i];
            if ((unit.flags & 0x410) == 1040)
                result++;
        }
        return result;
    }

    public static int countUnitsOfType(int type) {
        int n = 0;
        for (int i = 0; i < 14; i++) {
            Unit unit = (Unit)actors[2 + i];
            if ((unit.flags & 0x10) != 0 && unit.type == type)
                n++;
        }
        return n;
    }

    /**
     * Once byte 0 has 0x10, items listed in miscTable[28..45] play a player animation first, and
     * updateGame opens the dialog when the player's 0x800 clears. Other items, and all items
     * before that bit is set, open the dialog at once and set the player's 0x2.
     */
    public static void queueMenuItem(int itemId) {
        boolean found = false;
        for (int i = 0; i < 18; i++) {
            if ((miscTable[28 + i] & 0xFF) == itemId) {
                found = true;
                break;
            }
        }
        if (!found || (saveData[0] & 0x10) == 0) {
            gameFlags |= 0x80;
            dialogMode = 1;
            player.flags |= 0x2;
            Stage.openDialog(itemId, -1, Stage.screenW);
        } else {
            player.actionId = 5;
            player.setBusy(true);
            player.effectAnim.frameIndex = 0;
            player.effectAnim.setFrame(10);
            player.flags |= 0x800;
            pendingEvent = itemId;
            gameFlags |= 0x100;
        }
    }

    /**
     * Closes the dialog and returns to play. Event 116 also clears player flags 0x1, 0x20 and
     * 0x200, sets an 18-update cooldown and issues unit command 7. Event 137 moves to gameState 4.
     */
    public static void endDialog() {
        dialogMode = 0;
        player.setBusy(false);
        player.flags &= -3;
        App.gameState = 1;
        if (Stage.eventId == 116) {
            player.flags &= -546;
            player.cooldown = 18;
            findUnitSlot(player.posX, player.posY, 7, -1, 1028, 0, -1);
            player.actionId = 4;
        } else if (Stage.eventId == 137) {
            App.gameState = 4;
        }
        gameFlags &= -129;
        gameFlags |= 1024;
        releasePortraits();
    }

    /**
     * Once-only events run only the first time, which is recorded in the event bits. Events 126,
     * 134 and 133 set item entries 0, 1 and 2, refill health to the player's maximum and add 2 to
     * byte 4. Every allowed event then goes to queueMenuItem.
     */
    public static void useItem(int i) {
        boolean canUse = true;
        int dIdx = -1;
        if (isOnceOnly(i)) {
            if (!readBit(i - 115, 0, 1, eventBitsOffset)) {
                writeBit(i - 115, 0, 1, eventBitsOffset);
            } else {
                canUse = false;
            }
        }
        if (canUse) {
            if (i == 133) {
                dIdx = 2;
            } else if (i == 126) {
                dIdx = 0;
            } else if (i == 134) {
                dIdx = 1;
            }
            if (dIdx != -1) {
                writeBit(dIdx, 0, 2, itemBitsOffset);
                writeInt16Save(2, (short)player.maxHealth);
                gameFlags |= 0x2;
                saveData[4] = (byte)(saveData[4] + 2);
            }
            queueMenuItem(i);
        }
    }

    /**
     * Runs the queued event once and clears it.
     */
    public static void processPending() {
        if (queuedEvent != -1) {
            useItem(queuedEvent);
            queuedEvent = -1;
        }
    }

    public static void loadPortraits() {
        if (Stage.textBuffer == null)
            return;
        portraitSheets = new SpriteSheet[portraitIds.length];
        for (int i = 0; i < Stage.textBuffer.length; i++) {
            if (Stage.textBuffer[i] == '@') {
                // | 0x20 turns an ASCII capital into lower case, and 'a' is 97, so letters map to
                // 0 upward.
                int idx = (Stage.textBuffer[++i] | 0x20) - 97;
                if (idx < portraitSheets.length && portraitSheets[idx] == null)
                    portraitSheets[idx] = Stage.loadSprite(portraitIds[idx] & 0xFF);
            }
        }
        Stage.shownPortrait = -1;
        if (Stage.eventId == 144) {
            Stage.setPrice(0, 0, 500, null, true);
        } else if (Stage.eventId == 145) {
            int level = saveData[14] & 0xFF;
            // An upgrade costs level squared times 1000, so level 2 costs 4000.
            Stage.setPrice(0, 0, level * level * 1000, null, true);
        } else if (Stage.eventId == 146) {
            int level = saveData[13] & 0xFF;
            Stage.setPrice(0, 0, level * level * 1000, null, true);
        }
    }

    /**
     * Draws the current portrait with its bottom on the top edge of the dialog area. Portraits 16
     * and 19 also start a one-shot track the first time, guarded by 0x2000.
     */
    public static void paintPortrait(Graphics g) {
        if (Stage.shownPortrait < 0)
            return;
        int y = Stage.screenH - Stage.reserveH;
        if (portraitSheets != null && Stage.shownPortrait < portraitSheets.length) {
            if ((gameFlags & 0x2000) == 0) {
                if (Stage.shownPortrait == 16) {
                    gameFlags |= 0x2000;
                    playMusic(10, false);
                } else if (Stage.shownPortrait == 19) {
                    gameFlags |= 0x2000;
                    playMusic(17, false);
                }
            }
            int height = portraitSheets[Stage.shownPortrait].image.getHeight();
            g.drawImage(portraitSheets[Stage.shownPortrait].image, Stage.originX, Stage.originY + y - height, 20);
        }
    }

    public static void releasePortraits() {
        if (portraitSheets != null) {
            for (int i = 0; i < portraitSheets.length; i++) {
                GameEngine.releaseImage(portraitSheets[i]);
                portraitSheets[i] = null;
            }
            portraitSheets = null;
        }
    }

    /**
     * dialogResult 3 means bought, 4 refused or unaffordable, and 2 a different choice. Upgrades
     * cost level² × 1000 (9000 at level 3) and stop at 10. Event 144 costs 500 and raises byte 24
     * up to 10. loadPortraits shows the same prices.
     */
    public static void applyShopResult(int eventId, int choice, int count, boolean confirmed) {
        switch (eventId) {
            case 144: {
                int money = readInt32(20);
                if (confirmed) {
                    if (choice == 1 && money >= 500) {
                        writeInt32(20, money - 500);
                        Stage.dialogResult = 3;
                        if (saveData[24] < 10)
                            saveData[24]++;
                        break;
                    }
                    Stage.dialogResult = 4;
                    break;
                }
                Stage.dialogResult = choice >= count ? 4 : 2;
                break;
            }
            case 145: {
                int money = readInt32(20);
                if (confirmed) {
                    if (choice == 1) {
                        int level = saveData[14] & 0xFF;
                        int price = level * level * 1000;
                        if (money >= price) {
                            writeInt32(20, money - price);
                            Stage.dialogResult = 3;
                            if (saveData[14] < 10)
                                saveData[14]++;
                            player.refreshStats();
                            break;
                        }
                    }
                    Stage.dialogResult = 4;
                    break;
                }
                Stage.dialogResult = choice >= count ? 4 : 2;
                break;
            }
            case 146: {
                int money = readInt32(20);
                if (confirmed) {
                    if (choice == 1) {
                        int level = saveData[13] & 0xFF;
                        int price = level * level * 1000;
                        if (money >= price) {
                            Stage.dialogResult = 3;
                            writeInt32(20, money - price);
                            if (saveData[13] < 10)
                                saveData[13]++;
                            player.refreshStats();
                            break;
                        }
                    }
                    Stage.dialogResult = 4;
                    break;
                }
                Stage.dialogResult = choice >= count ? 4 : 2;
                break;
            }
        }
    }

    /**
     * Base damage is (attack * 2 / 5 + power) * power² / defense / 40 * factor + factor, of which
     * a random share is taken: 35 to 50 percent, or 85 to 100 when strong. attack 100, power 20
     * and defense 50 give (40 + 20) * 400 / 50 / 40 + 1 = 13, then a roll between 4 and 6. defense
     * is a divisor and must not be 0.
     */
    public static int computeDamage(int attack, int power, int defense, int element, boolean strong) {
        damageEffect = 0;
        byte weapon = saveData[15];
        int factor = 1;
        // An element that has one of the current weapon's two bits replaces the formula. power
        // becomes 0, so the damage equals factor, which is positive for the second bit and
        // negative for the first.
        if (element != -1 && weapon != 0) {
            int sign = 0;
            switch (weapon) {
                case 1:
                    if ((element & 1) != 0)
                        sign = -2;
                    if ((element & 2) != 0)
                        sign = 2;
                    break;
                case 2:
                    if ((element & 4) != 0)
                        sign = -2;
                    if ((element & 8) != 0)
                        sign = 2;
                    break;
                case 3:
                    if ((element & 0x10) != 0)
                        sign = -2;
                    if ((element & 0x20) != 0)
                        sign = 2;
                    break;
            }
            if (sign != 0) {
                int level = 2 + saveData[16 + (weapon - 1)];
                // With weapon level byte 1 (level 3), sign 2 and defense 50: 9 * (2048 / 1) >> 10
                // = 18, plus 1, gives factor 19. Sign -2 gives -19.
                factor = (level * level * ((sign << 10) / (1 + defense / 100)) >> 10) + sign / 2;
                damageEffect = 9;
                power = 0;
            }
        }
        int damage = (attack * 2 / 5 + power) * power * power / defense / 40 * factor + factor;
        int abs = Math.abs(damage);
        int low;
        int high;
        if (!strong) {
            low = 35 * abs / 100;
            high = 50 * abs / 100;
        } else {
            low = 85 * abs / 100;
            high = 100 * abs / 100;
        }
        int rolled = Stage.randomBetween(low, high);
        int result;
        // A negative result keeps its sign and sets damageEffect 27; an element match had set 9.
        if (damage < 0) {
            result = -rolled;
            damageEffect = 27;
        } else {
            result = rolled;
        }
        return result;
    }

    /**
     * Acts only for a real unit with negative health. A unit with attrs bit 2 and a save index
     * gets its kill bit, adds 3 to byte 4 and sets gameFlags 0x1000. Kinds 0, 2, 4 and 5 unlock
     * weapon slots 4, 3, 1 and 2 (byte 0 bits 0x10, 8, 2, 4), zero that slot's level byte and add
     * 1 to byte 4. Those four kinds and kinds 6, 24 and 25 queue an event 8 updates later.
     */
    public static void onUnitDefeated(int health, Unit unit) {
        if (unit != null && health < 0) {
            if ((unit.attrs & 2) != 0 && unit.saveIndex >= 0) {
                writeBit(unit.saveIndex, 0, 1, killBitsOffset);
                saveData[4] += 3;
                gameFlags |= 0x1000;
            }
            switch (unit.unitKind) {
                case 0:
                    saveData[0] |= 0x10;
                    saveData[19] = 0;
                    eventDelay = 8;
                    queuedEvent = 139;
                    saveData[4]++;
                    break;
                case 2:
                    saveData[0] |= 8;
                    saveData[18] = 0;
                    eventDelay = 8;
                    queuedEvent = 141;
                    saveData[4]++;
                    break;
                case 4:
                    saveData[0] |= 2;
                    saveData[16] = 0;
                    eventDelay = 8;
                    queuedEvent = 138;
                    saveData[4]++;
                    break;
                case 5:
                    saveData[0] |= 4;
                    saveData[17] = 0;
                    eventDelay = 8;
                    queuedEvent = 140;
                    saveData[4]++;
                    break;
                case 6:
                    eventDelay = 8;
                    queuedEvent = 137;
                    break;
                case 24:
                    eventDelay = 8;
                    queuedEvent = 136;
                    break;
                case 25:
                    eventDelay = 8;
                    queuedEvent = 143;
                    break;
            }
        }
    }

    /**
     * saveLayout has 6 header bytes and 2 bytes per level in each of two index tables, so event
     * bits start at byte 6 + levelCount * 4. With 10 levels, event 120 is the sixth bit from the
     * start of byte 46.
     */
    public static boolean isOnceOnly(int i) {
        GameEngine.setBitBuffer(saveLayout);
        GameEngine.bitPosition = (6 + levelCount * 4 << 3) + (i - 115);
        return GameEngine.readBits(1) != 0;
    }

    /**
     * Adds off to the level's 16-bit object base, stored at byte 6 + level * 2 of saveLayout.
     */
    public static int objectIndex(int level, int off) {
        GameEngine.setBitBuffer(saveLayout);
        GameEngine.bitPosition = 6 + level * 2 << 3;
        return off + GameEngine.readBits(16);
    }

    /**
     * Unit bases follow the object bases, at byte 6 + levelCount * 2 + level * 2.
     */
    public static int unitIndex(int level, int off) {
        GameEngine.setBitBuffer(saveLayout);
        GameEngine.bitPosition = 6 + levelCount * 2 + level * 2 << 3;
        return off + GameEngine.readBits(16);
    }

    /**
     * Values of 3 and up queue event 118 + (i - 3) with no delay, so 5 queues 120; smaller values
     * do nothing.
     */
    public static void queueMessage(int i) {
        if (i >= 3) {
            eventDelay = 0;
            queuedEvent = 118 + (i - 3);
        }
    }

    public static void delayFrames() {
        Stage.pause(300);
    }

    /**
     * Reads the layout counts and derives the slot layout: 29 fixed bytes, then flag bits, event
     * bits, kill bits, two bits per item and level bits, each rounded up to whole bytes. With 100
     * flags, 40 events, 20 units and 10 levels: 29 + 13 = 42, then 47, 50, 51 and 53.
     */
    public static void loadSave() {
        DataBlock db = Stage.loadBlock(21);
        if (db != null) {
            saveLayout = GameEngine.readBytes(db, GameEngine.getEntryLength(db));
            db.data = null;
            GameEngine.setBitBuffer(saveLayout);
            levelCount = GameEngine.readBits(8);
            eventCount = GameEngine.readBits(8);
            flagCount = GameEngine.readBits(16);
            unitCount = GameEngine.readBits(16);
            // Three item entries, matching useItem's indices 0 to 2.
            itemCount = 3;
        }
        slotSize = 29 + (1 * flagCount + 7 >> 3);
        eventBitsOffset = slotSize;
        slotSize += 1 * eventCount + 7 >> 3;
        killBitsOffset = slotSize;
        slotSize += 1 * unitCount + 7 >> 3;
        itemBitsOffset = slotSize;
        slotSize += 2 * itemCount + 7 >> 3;
        levelBitsOffset = slotSize;
        slotSize += 1 * levelCount + 7 >> 3;
        // Three slots share Stage.saveBuffer, while saveData holds only one.
        saveSize = 3 * slotSize;
        saveData = new byte[slotSize];
        resetSaveData();
    }

    public static void openStore() {
        Stage.openSave();
    }

    public static void loadStore() {
        Stage.readSave();
    }

    /**
     * The save is valid when the first three header bytes match what writeSave writes and the
     * value in bytes 4 to 7 equals Stage.checksum(8, saveSize). Byte 3 is not compared.
     */
    public static boolean checkSaveValid() {
        GameEngine.setBitBuffer(Stage.saveBuffer);
        GameEngine.bitPosition = 0;
        byte f1 = (byte)GameEngine.readBits(8);
        byte f2 = (byte)GameEngine.readBits(8);
        byte f3 = (byte)GameEngine.readBits(8);
        byte f4 = (byte)GameEngine.readBits(8);
        // The checksum is stored as two 16-bit halves, high half first.
        int stored = GameEngine.readBits(16) << 16 | GameEngine.readBits(16);
        if (f1 == 6 && f2 == 2 && f3 == -127) {
            return Stage.checksum(8, saveSize) == stored;
        }
        return false;
    }

    public static void writeSlot(int index, int mode) {
        GameEngine.setBitBuffer(Stage.saveBuffer);
        // Precedence gives (8 + index * slotSize) << 3, because slots follow an 8-byte header.
        // With slotSize 52, slot 2 starts at byte 112, which is bit 896. mode == 0 copies the slot
        // into saveData and mode == 1 writes saveData into it; other values do nothing.
        GameEngine.bitPosition = 8 + index * slotSize << 3;
        if (mode == 0) {
            for (int i = 0; i < slotSize; i++)
                saveData[i] = (byte)GameEngine.readBits(8);
        } else if (mode == 1) {
            for (int i = 0; i < slotSize; i++)
                GameEngine.writeBits(saveData[i] & 255, 8);
        }
    }

    /**
     * Reads len bits from byte off of slot index in Stage.saveBuffer without touching saveData.
     * readField(i, 0, 8) & 1 tells whether slot i is in use.
     */
    public static int readField(int index, int off, int len) {
        GameEngine.setBitBuffer(Stage.saveBuffer);
        GameEngine.bitPosition = 8 + index * slotSize + off << 3;
        return GameEngine.readBits(len);
    }

    public static void writeSaveBits(int index, int off, int val, int len) {
        GameEngine.setBitBuffer(Stage.saveBuffer);
        GameEngine.bitPosition = 8 + index * slotSize + off << 3;
        GameEngine.writeBits(val, len);
    }

    /**
     * Writes the header and a checksum of the slot area, then flushes. The slot bytes must already
     * be in the buffer, since the checksum covers them.
     */
    public static void writeSave() {
        GameEngine.setBitBuffer(Stage.saveBuffer);
        GameEngine.bitPosition = 0;
        GameEngine.writeBits(6, 8);
        GameEngine.writeBits(2, 8);
        GameEngine.writeBits(-127, 8);
        GameEngine.writeBits(0, 8);
        int checksum = Stage.checksum(8, saveSize);
        GameEngine.writeBits(checksum >> 16, 16);
        GameEngine.writeBits(checksum & 0xFFFF, 16);
        Stage.flushSave();
    }

    /**
     * Fresh progress. Byte 0 = 1 marks the slot used with no weapon slots unlocked, bytes 13 and
     * 14 start at 1, the map starts at 69 with no previous map, and health is set to
     * Player.healthFor(0).
     */
    public static void resetSaveData() {
        for (int i = 0; i < saveData.length; i++)
            saveData[i] = 0;
        saveData[0] = 1;
        saveData[1] = 0;
        saveData[4] = 0;
        saveData[13] = 1;
        saveData[14] = 1;
        saveData[15] = 0;
        saveData[16] = 0;
        saveData[17] = 0;
        saveData[18] = 0;
        saveData[19] = 0;
        saveData[25] = 80;
        saveData[26] = 80;
        saveData[27] = 69;
        saveData[28] = -1;
        writeInt32(20, 0);
        saveData[24] = 0;
        writeInt32(9, 0);
        writeInt32(5, 0);
        levelExp = Player.expFor(saveData[1] & 0xFF);
        writeInt16Save(2, (short)Player.healthFor(saveData[1] & 0xFF));
    }

    /**
     * Reads the stored save first so the other slots stay as stored, then overwrites the selected
     * slot and rewrites the header and checksum.
     */
    public static void saveSlot() {
        loadStore();
        writeSlot(selectedSlot, 1);
        writeSave();
    }

    /**
     * Little-endian: bytes 16, 39, 0, 0 read as 16 + 39 * 256 = 10000.
     */
    public static int readInt32(int off) {
        return ((saveData[off + 3] & 0xFF) << 24) + ((saveData[off + 2] & 0xFF) << 16) + ((saveData[off + 1] & 0xFF) << 8) + (saveData[off + 0] & 0xFF);
    }

    public static int readInt16(int off) {
        return ((saveData[off + 1] & 0xFF) << 8) + (saveData[off + 0] & 0xFF);
    }

    public static void writeInt32(int off, int val) {
        saveData[off + 3] = (byte)(val >> 24 & 0xFF);
        saveData[off + 2] = (byte)(val >> 16 & 0xFF);
        saveData[off + 1] = (byte)(val >> 8 & 0xFF);
        saveData[off + 0] = (byte)(val & 0xFF);
    }

    /**
     * Stores the low byte first, matching readInt16.
     */
    public static void writeInt16Save(int off, short val) {
        saveData[off + 0] = (byte)(val & 0xFF);
        saveData[off + 1] = (byte)(val >> 8 & 0xFF);
    }

    /**
     * Entries of ln bits are packed starting at the most significant bit of each byte. Index 10
     * with ln 1 is bit 0x20 of byte base + 1; index 2 with ln 2 and off 0 is bit 0x08 of byte
     * base.
     */
    public static boolean readBit(int index, int off, int ln, int base) {
        int p = index * ln + off;
        return (saveData[base + (p >> 3)] & (1 << 7 - p % 8)) != 0;
    }

    /**
     * Only sets the bit; resetSaveData is what clears these arrays.
     */
    public static void writeBit(int index, int off, int ln, int base) {
        int p = index * ln + off;
        saveData[base + (p >> 3)] = (byte)(saveData[base + (p >> 3)] | 1 << 7 - p % 8);
    }
}
