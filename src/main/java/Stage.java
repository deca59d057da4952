import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static stage: archive resources, the current text, the map layers and their views, the level
 * contents, the dialog and the save store. Texts are NUL-terminated items; a map entry is width,
 * height and a tile byte a cell, then for a level its records of five shorts, start event and music.
 */
public class Stage {
    public static final int TILE = 16;

    // a tile with this index is drawn again over the actors standing on it
    public static final int OVER_TILE = 3;

    public static int screenW;

    public static int screenH;

    public static int originX;

    public static int originY;

    public static byte keyState;

    public static int frontEvent = -1;

    public static Font font;

    public static int lineHeight;

    public static char[] textBuffer;

    public static int[] itemList;

    public static char[] digits = new char[11];

    public static SpriteSheet[] sheets;

    public static Animation animation;

    public static TileMap[] layers;

    // per layer a block at 4 + 34 * layer: +0/+1 map size, +6/+7 view x/y, +8/+9 view w/h
    public static int[] layoutValues;

    public static short[] entityData;

    public static int entityCount;

    public static int startEvent = -1;

    public static int levelMusic = -1;

    public static byte[] saveBuffer;

    public static int dialogState;

    public static int eventId;

    public static int eventArg;

    public static int dialogResult;

    public static int shownPortrait = -1;

    public static int reserveH;

    public static int page;

    public static int choice;

    public static int price = -1;

    public static boolean dialogDone;

    public static byte[] loadBytes(int n) {
        return GameEngine.getEntryBytes(n);
    }

    public static byte[] loadPalette(int n) {
        return GameEngine.getEntryBytes(n);
    }

    public static byte[] loadFrame(int n) {
        return GameEngine.getEntryBytes(n);
    }

    public static byte[] loadMask(int n) {
        return GameEngine.getEntryBytes(n);
    }

    public static SpriteSheet loadSprite(int n) {
        return GameEngine.loadImage(n);
    }

    public static DataBlock loadBlock(int n) {
        return GameEngine.openEntryReader(n);
    }

    public static void initStage() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        layers = new TileMap[3];
        layoutValues = new int[4 + 34 * 3];
        sheets = new SpriteSheet[3];
        sheets[2] = loadSprite(22);
    }

    public static void reset() {
        animation = null;
        entityData = null;
        entityCount = 0;
        startEvent = -1;
        frontEvent = -1;
        keyState = 0;
    }

    public static void releaseStage() {
        textBuffer = null;
        itemList = null;
    }

    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static int randomBetween(int lo, int hi) {
        if (hi <= lo)
            return lo;
        return lo + (GameEngine.random.nextInt() & 0x7FFFFFFF) % (hi - lo + 1);
    }

    /** Makes entry n the current text. */
    public static void loadText(int n) {
        byte[] b = loadBytes(n);
        textBuffer = new char[b.length];
        for (int i = 0; i < b.length; i++)
            textBuffer[i] = (char)(b[i] & 0xFF);
        refresh();
    }

    /** Indexes the items of textBuffer: each ends at a NUL or at the end of the buffer. */
    public static void refresh() {
        int n = 0;
        for (int i = 0; i < textBuffer.length; i++)
            if (textBuffer[i] == 0 || i == textBuffer.length - 1)
                n++;
        itemList = new int[n];
        n = 0;
        for (int i = 0; i < textBuffer.length && n < itemList.length - 1; i++)
            if (textBuffer[i] == 0)
                itemList[++n] = i + 1;
    }

    public static int itemStart(int id) {
        return itemList[id];
    }

    public static int itemEnd(int id) {
        int end = itemList[id];
        while (end < textBuffer.length && textBuffer[end] != 0)
            end++;
        return end;
    }

    public static boolean hasItem(int id) {
        return itemList != null && id >= 0 && id < itemList.length;
    }

    public static int textWidth(int id) {
        if (!hasItem(id))
            return 0;
        return font.charsWidth(textBuffer, itemStart(id), itemEnd(id) - itemStart(id));
    }

    /**
     * Flag 0x10000 draws at x and returns the x after the text. Otherwise width packs count << 24 |
     * maxLines << 16 | wrap width: the count items from id are wrapped and flowed on, the lines from
     * firstLine on are drawn, at most maxLines of them, centred on x when flag 0x1 is set, with the
     * line step in bits 8..15. It returns the y under them, or with g null the number of lines.
     */
    public static int drawItem(Graphics g, int id, int x, int y, int flags, int width, int firstLine) {
        if ((flags & 0x10000) != 0) {
            if (g != null && hasItem(id))
                drawChars(g, itemStart(id), itemEnd(id), x, y, false);
            return x + textWidth(id);
        }
        int count = width >>> 24;
        int maxLines = width >> 16 & 0xFF;
        int step = flags >> 8 & 0xFF;
        return flow(g, id, count == 0 ? 1 : count, x, y, width & 0xFFFF, step == 0 ? lineHeight : step,
                (flags & 0x1) != 0, firstLine, maxLines == 0 ? 255 : maxLines);
    }

    static int flow(Graphics g, int id, int count, int x, int y, int width, int step, boolean centre, int firstLine, int maxLines) {
        int line = 0;
        int drawn = 0;
        for (int item = id; item < id + count && hasItem(item); item++) {
            int pos = itemStart(item);
            int end = itemEnd(item);
            if (pos < end && textBuffer[pos] == '@')
                pos += 2;
            do {
                int cut = end;
                if (width > 0) {
                    // the longest run of whole words that fits, or one word when none fits
                    cut = pos;
                    for (int i = pos; i <= end; i++)
                        if ((i == end || textBuffer[i] == ' ') && (cut == pos || font.charsWidth(textBuffer, pos, i - pos) <= width))
                            cut = i;
                }
                if (line >= firstLine && drawn < maxLines) {
                    if (g != null)
                        drawChars(g, pos, cut, x, y + drawn * step, centre);
                    drawn++;
                }
                line++;
                pos = cut;
                while (pos < end && textBuffer[pos] == ' ')
                    pos++;
            } while (pos < end);
        }
        return g == null ? line : y + drawn * step;
    }

    static void drawChars(Graphics g, int start, int end, int x, int y, boolean centre) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawChars(textBuffer, start, end - start, originX + x, originY + y, centre ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws n at x, right-aligned in fieldWidth when that is above 0, and returns the x after it.
     * With g null it returns the digit count and leaves the digits in digits, lowest first.
     */
    public static int drawNumber(Graphics g, int n, int x, int y, int flags, boolean b, int fieldWidth) {
        int count = 0;
        do {
            digits[count++] = (char)('0' + n % 10);
            n /= 10;
        } while (n > 0 && count < digits.length);
        if (g == null)
            return count;
        char[] text = new char[count];
        for (int i = 0; i < count; i++)
            text[i] = digits[count - 1 - i];
        int w = font.charsWidth(text, 0, count);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawChars(text, 0, count, originX + x + (fieldWidth > 0 ? fieldWidth - w : 0), originY + y, Graphics.TOP | Graphics.LEFT);
        return x + (fieldWidth > 0 ? fieldWidth : w);
    }

    /** A filled triangle pointing up for dir -1 and down for dir 1. */
    public static void drawArrow(Graphics g, int x, int y, int size, int dir) {
        g.setColor(0xFFFFFF);
        x += originX;
        y += originY;
        g.fillTriangle(x - size, y - dir * size / 2, x + size, y - dir * size / 2, x, y + dir * size / 2);
    }

    /** Draws a sheet's image centred on the stage. */
    public static void drawSheet(Graphics g, SpriteSheet sheet, byte anchor) {
        g.drawImage(sheet.image, originX + (screenW >> 1), originY + (screenH >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    public static int offsetX(int layer, int x) {
        return x - layoutValues[4 + 34 * layer + 6];
    }

    public static int offsetY(int layer, int y) {
        return y - layoutValues[4 + 34 * layer + 7];
    }

    public static int screenX(int layer, int fx) {
        return fx - (layoutValues[4 + 34 * layer + 6] << 8);
    }

    public static int screenY(int layer, int fy) {
        return fy - (layoutValues[4 + 34 * layer + 7] << 8);
    }

    /**
     * Builds layer from map entry mapEntry with the given tileset, or entry tilesetEntry when it is
     * null; with arg not -1 the level contents follow the tiles. False when there is no such map.
     */
    public static boolean loadMap(int layer, int mapEntry, SpriteSheet tileset, int tilesetEntry, int arg) {
        byte[] b = GameEngine.getEntryBytes(mapEntry);
        if (b.length == 0)
            return false;
        dropLayers(layer, layer + 1);
        int w = b[0] & 0xFF;
        int h = b[1] & 0xFF;
        TileMap map = new TileMap(w, h, tileset != null ? tileset : loadSprite(tilesetEntry), TILE, TILE);
        for (int i = 0; i < w * h; i++)
            map.tiles[i] = (short)(b[2 + i] & 0xFF);
        layers[layer] = map;
        layoutValues[4 + 34 * layer] = w * TILE;
        layoutValues[4 + 34 * layer + 1] = h * TILE;
        if (arg != -1) {
            int pos = 2 + w * h;
            entityCount = (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8;
            entityData = new short[entityCount * 5];
            for (int i = 0; i < entityData.length; i++) {
                pos += 2;
                entityData[i] = (short)((b[pos] & 0xFF) | b[pos + 1] << 8);
            }
            startEvent = b[pos + 2];
            levelMusic = b[pos + 3];
        }
        return true;
    }

    /** Drops the layers from n up. */
    public static void dropLayers(int n) {
        dropLayers(n, layers.length);
    }

    static void dropLayers(int from, int to) {
        for (int i = from; i < to; i++) {
            if (layers[i] != null)
                GameEngine.releaseLayer(layers[i]);
            layers[i] = null;
        }
    }

    /** The next scroll of layer n redraws all of its view. */
    public static void activateLayer(int n) {
        int at = 4 + 34 * n;
        for (int i = 4; i < 8; i++)
            layers[n].settings[i] = layoutValues[at + 2 + i];
        GameEngine.refreshLayer(layers[n]);
    }

    public static void setViewport(int layer, int w, int h) {
        int at = 4 + 34 * layer;
        layoutValues[at + 8] = Math.min(w, layoutValues[at]);
        layoutValues[at + 9] = Math.min(h, layoutValues[at + 1]);
    }

    /** Moves the view of layer to x, y, kept inside the map. */
    public static void scrollTo(int layer, int x, int y, boolean b, boolean b2) {
        int at = 4 + 34 * layer;
        x = Math.max(0, Math.min(x, layoutValues[at] - layoutValues[at + 8]));
        y = Math.max(0, Math.min(y, layoutValues[at + 1] - layoutValues[at + 9]));
        layoutValues[at + 6] = x;
        layoutValues[at + 7] = y;
        GameEngine.setScrollRegion(layers[layer], x, y, layoutValues[at + 8], layoutValues[at + 9]);
    }

    public static void drawMap(int layer, Graphics g, int x, int y, boolean b, boolean b2) {
        GameEngine.drawLayer(layers[layer], g, x, y);
    }

    /** Redraws the over-tiles of layer that lie in the map rectangle clipX, clipY, clipW, clipH. */
    public static void drawHighlight(int layer, Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
        TileMap map = layers[layer];
        int cols = map.settings[0];
        int perRow = map.tileSet.image.getWidth() / TILE;
        for (int ty = Math.max(0, clipY / TILE); ty <= (clipY + clipH - 1) / TILE && ty < map.settings[1]; ty++)
            for (int tx = Math.max(0, clipX / TILE); tx <= (clipX + clipW - 1) / TILE && tx < cols; tx++)
                if ((map.tiles[ty * cols + tx] & 0xFF) == OVER_TILE)
                    GameEngine.drawClippedImage(g, map.tileSet, x + offsetX(layer, tx * TILE), y + offsetY(layer, ty * TILE), Graphics.TOP | Graphics.LEFT,
                            (OVER_TILE - 1) % perRow * TILE, (OVER_TILE - 1) / perRow * TILE, TILE, TILE, 0);
    }

    /** A map pixel of layer 0 on a wall (tile 2), a block (tile 4) or outside the map. */
    public static boolean isWall(int x, int y) {
        TileMap map = layers[0];
        if (x < 0 || y < 0 || x >= map.settings[8] || y >= map.settings[9])
            return true;
        int t = map.tiles[y / TILE * map.settings[0] + x / TILE] & 0xFF;
        return t == 2 || t == 4;
    }

    /** The first record of kind (header & 0xE000) whose rectangle meets x, y, w, h, or -1. */
    public static int findRecord(int kind, int x, int y, int w, int h) {
        for (int i = 0; i < entityCount * 5; i += 5)
            if ((entityData[i] & 0xE000) == kind && entityData[i + 1] < x + w && x < entityData[i + 3] && entityData[i + 2] < y + h && y < entityData[i + 4])
                return i;
        return -1;
    }

    /** Stage.animation becomes sprite sheet with frames, showing sequence seq. */
    public static void addEffect(int sheet, int frames, int seq) {
        animation = new Animation();
        animation.load(sheet, frames, -1, -1);
        animation.setFrame(seq);
    }

    /**
     * Opens event id: its text becomes the current text and each item a page. A page may start
     * with '@' and a letter naming the portrait shown, and a page "?a|b" asks for a choice.
     */
    public static void openDialog(int id, int arg, int width) {
        eventId = id;
        loadText(id);
        page = 0;
        choice = 1;
        price = -1;
        shownPortrait = -1;
        dialogResult = 0;
        dialogDone = false;
        reserveH = 4 * lineHeight + 8;
        App.banner = GameEngine.createMutableImage(width, reserveH);
        dialogState = 31;
    }

    /**
     * True once the dialog has ended. After a choice, dialogResult 3 shows the page after the
     * choice and 4 the one after that, each ending the dialog; 2 asks again.
     */
    public static boolean dialogEnded() {
        if (dialogState == 32 && dialogResult != 0) {
            if (dialogResult != 2) {
                page += dialogResult - 2;
                dialogDone = true;
            }
            dialogResult = 0;
            dialogState = 33;
        }
        if (dialogState == 33) {
            showPage();
            dialogState = 0;
        }
        return dialogState == 34;
    }

    /** Fire turns the page or answers the choice, up and down move the choice, -6 refuses it. */
    public static void routeKey(int key) {
        if (dialogState != 0)
            return;
        int start = itemStart(page);
        if (textBuffer[start] == '?') {
            int count = 1;
            for (int i = start; i < itemEnd(page); i++)
                if (textBuffer[i] == '|')
                    count++;
            if (keyState == 4 || keyState == 8) {
                choice = (choice + count + (keyState == 4 ? -2 : 0)) % count + 1;
                showPage();
            } else if (keyState == 1 || key == -6) {
                eventArg = (key == -6 ? 1 << 16 | count << 8 : choice << 8) | count;
                dialogState = 32;
            }
        } else if (keyState == 1) {
            page++;
            dialogState = dialogDone || page >= itemList.length ? 34 : 33;
        }
    }

    /** Draws the page into App.banner: the text, or the choices with a mark at the chosen one, and the price. */
    static void showPage() {
        int start = itemStart(page);
        shownPortrait = textBuffer[start] == '@' ? (textBuffer[start + 1] | 0x20) - 'a' : -1;
        Graphics g = App.banner.graphics;
        int w = App.banner.image.getWidth();
        g.setColor(0x20004C);
        g.fillRect(0, 0, w, reserveH);
        g.setColor(0xFFFFFF);
        g.drawRect(0, 0, w - 1, reserveH - 1);
        int x = originX;
        int y = originY;
        originX = 0;
        originY = 0;
        if (textBuffer[start] == '?') {
            for (int i = start + 1, n = 1, from = i; i <= itemEnd(page); i++)
                if (i == itemEnd(page) || textBuffer[i] == '|') {
                    if (n == choice)
                        g.drawString(">", 4, 4 + (n - 1) * lineHeight, Graphics.TOP | Graphics.LEFT);
                    drawChars(g, from, i, 16, 4 + (n++ - 1) * lineHeight, false);
                    from = i + 1;
                }
        } else {
            flow(g, page, 1, 4, 4, w - 8, lineHeight, false, 0, 4);
        }
        if (price >= 0)
            drawNumber(g, price, w - 68, 4, 0, false, 64);
        originX = x;
        originY = y;
    }

    public static void setPrice(int x, int y, int value, Object o, boolean b) {
        price = value;
    }

    public static void drawBanner(Graphics g, SpriteSheet banner, int x, int y) {
        g.drawImage(banner.image, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }

    public static void openSave() {
        saveBuffer = new byte[8 + GameScreen.saveSize];
    }

    public static void readSave() {
        GameEngine.loadRecord(saveBuffer);
    }

    public static void flushSave() {
        GameEngine.saveRecord(saveBuffer);
    }

    public static int checksum(int off, int len) {
        return GameEngine.crc32(saveBuffer, off, len);
    }
}
