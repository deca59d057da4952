import javax.microedition.lcdui.Graphics;

/**
 * A sprite with frames. frameData holds sequences one after another: a frame count, then per
 * frame its sheet rectangle x, y, w, h and the signed offset ox, oy of its corner from the anchor.
 */
public class Animation {
    public SpriteSheet sheet;

    public byte[] frameData;

    public byte[] maskData;

    public int type;

    public int layer;

    public int frameIndex;

    public int sequence;

    public int tint;

    // what an actor shares: position in 8.8 map pixels, its view position, its box in map pixels
    public int flags;

    public int posX;

    public int posY;

    public int drawX;

    public int drawY;

    public int clipX;

    public int clipY;

    public int clipW;

    public int clipH;

    // 0 down, 1 up, 2 left, 3 right
    public int facing;

    public void setTint(int tint) {
        this.tint = tint;
    }

    /** params[0] is the first sequence and params[1] its frame. */
    public void init(int[] params) {
        sequence = params[0];
        frameIndex = params[1];
    }

    public void release() {
        sheet = null;
        frameData = null;
        maskData = null;
    }

    public void dispose() {
        release();
    }

    /** Loads sprite sheet, frames and mask (or none for -1), recoloured with palette entry palette unless -1. */
    public void load(int sprite, int frames, int mask, int palette) {
        sheet = Stage.loadSprite(sprite);
        if (palette != -1)
            sheet = GameEngine.patchImage(sheet, -1, Stage.loadPalette(palette), -1);
        frameData = Stage.loadFrame(frames);
        maskData = mask == -1 ? null : Stage.loadMask(mask);
    }

    public void setFrame(int n) {
        sequence = n;
    }

    /** Steps the running sequence and returns true when it wraps to its first frame. */
    public boolean nextFrame() {
        if (++frameIndex < frameData[seek(sequence)])
            return false;
        frameIndex = 0;
        return true;
    }

    public void drawAt(Graphics g, int x, int y) {
        drawFrame(g, x, y, sequence, frameIndex, true, 0);
    }

    /**
     * Draws frame step of sequence seq with its anchor at x, y (moved by the stage origin when
     * fromOrigin), mirrored by transform bits 2 (horizontal) and 1 (vertical).
     */
    public void drawFrame(Graphics g, int x, int y, int seq, int step, boolean fromOrigin, int transform) {
        int pos = seek(seq);
        pos += 1 + step % frameData[pos] * 6;
        int w = frameData[pos + 2] & 0xFF;
        int h = frameData[pos + 3] & 0xFF;
        int ox = frameData[pos + 4];
        if ((transform & 2) != 0)
            ox = -ox - w;
        if (fromOrigin) {
            x += Stage.originX;
            y += Stage.originY;
        }
        GameEngine.drawClippedImage(g, sheet, x + ox, y + frameData[pos + 5], Graphics.TOP | Graphics.LEFT, frameData[pos] & 0xFF, frameData[pos + 1] & 0xFF, w, h, transform);
    }

    /** The offset of sequence seq in frameData. */
    public int seek(int seq) {
        int pos = 0;
        while (seq-- > 0)
            pos += 1 + frameData[pos] * 6;
        return pos;
    }

    /** Moves by dx, dy (8.8) unless the feet would stand on a wall; true when it moved. */
    public boolean move(int dx, int dy) {
        int x = posX + dx >> 8;
        int y = posY + dy >> 8;
        if (Stage.isWall(x - 5, y - 4) || Stage.isWall(x + 5, y - 4) || Stage.isWall(x - 5, y) || Stage.isWall(x + 5, y))
            return false;
        posX += dx;
        posY += dy;
        return true;
    }

    /** Sets the box: the current frame's size standing on the feet position. */
    public void placeBox() {
        int pos = seek(sequence) + 1;
        clipW = frameData[pos + 2] & 0xFF;
        clipH = frameData[pos + 3] & 0xFF;
        clipX = (posX >> 8) - (clipW >> 1);
        clipY = (posY >> 8) - clipH;
    }

    public boolean overlaps(int x, int y, int w, int h) {
        return clipX < x + w && x < clipX + clipW && clipY < y + h && y < clipY + clipH;
    }

    public void draw(Graphics g) {
        drawFrame(g, drawX >> 8, drawY >> 8, sequence, frameIndex, true, facing == 2 ? 2 : 0);
    }
}
