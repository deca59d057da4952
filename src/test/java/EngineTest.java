import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.zip.*;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.*;

public class EngineTest {
    static final int[] COLORS = {0xFF0000, 0xFF00, 0xFF, 0xFFFF00, 0xFF00FF, 0xFFFF, 0x804020, 0x204080};

    @BeforeClass
    public static void boot() {
        Emu.boot();
    }

    /** Redefined by holderFor's loader, which getClass().getResourceAsStream("/d") then asks. */
    public static class Holder extends MIDlet {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp(boolean b) {}
    }

    static MIDlet holderFor(byte[] archive) throws Exception {
        String name = Holder.class.getName();
        byte[] code = Files.readAllBytes(Paths.get("target/test-classes", name + ".class"));
        ClassLoader loader = new ClassLoader(EngineTest.class.getClassLoader()) {
            final Class<?> holder = defineClass(name, code, 0, code.length);
            public InputStream getResourceAsStream(String res) {
                // at most 5 bytes per read, so loadArchive has to loop
                return !res.equals("d") ? super.getResourceAsStream(res) : new ByteArrayInputStream(archive) {
                    public synchronized int read(byte[] b, int off, int len) {
                        return super.read(b, off, Math.min(len, 5));
                    }
                };
            }
        };
        Class<?> c = Class.forName(name, false, loader);
        // a MIDlet registers in its thread's MIDlet context: a new thread keeps the emulator's intact
        FutureTask<Object> made = new FutureTask<>(() -> c.getConstructor().newInstance());
        new Thread(made).start();
        return (MIDlet) made.get();
    }

    @Test
    public void archiveEntriesAreReadAtTheirOffsets() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // size, 3 entries, offsets 24, 36, 0, 46, then entry 0 (two ints, 4 bytes) and entry 1 (10 bytes)
        for (int v : new int[] {46, 3, 24, 36, 0, 46, 0x12345678, 0xFEDCBA98})
            for (int i = 0; i < 32; i += 8)
                out.write(v >>> i);
        byte[] entry1 = {40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
        out.write(new byte[] {1, 2, 3, 4});
        out.write(entry1);
        GameEngine.clearArchive();
        try {
            assertTrue(GameEngine.loadArchive(holderFor(out.toByteArray())));
            GameEngine.loadArchive(Emu.midlet); // loaded once: the test archive stays
            DataBlock r = GameEngine.openEntryReader(0);
            assertEquals(12, GameEngine.getEntryLength(r));
            assertEquals(0x12345678, GameEngine.readInt(r));
            assertEquals(0xFEDCBA98, GameEngine.readInt(r));
            assertArrayEquals(new byte[] {1, 2}, GameEngine.readBytes(r, 2));
            assertArrayEquals(new byte[] {3, 4}, GameEngine.readBytes(r, 2));
            // the offset after entry 1 is 0, so entry 1 runs to the next one, 46
            assertArrayEquals(entry1, GameEngine.getEntryBytes(1));
            assertEquals(10, GameEngine.getEntryLength(GameEngine.openEntryReader(1)));
        } finally {
            GameEngine.clearArchive();
            GameEngine.loadArchive(Emu.midlet);
        }
    }

    @Test
    public void bitsRoundTripAcrossByteBoundaries() {
        byte[] buf = {-1, -1, -1};
        GameEngine.setBitBuffer(buf);
        GameEngine.writeBits(6, 3);
        GameEngine.writeBits(0x135, 9);
        GameEngine.writeBits(0, 5);
        assertEquals(17, GameEngine.bitPosition);
        // 110 100110101 00000, then the last byte's seven untouched ones
        assertArrayEquals(new byte[] {(byte) 0xD3, 0x50, 0x7F}, buf);
        GameEngine.setBitBuffer(buf);
        assertEquals(6, GameEngine.readBits(3));
        assertEquals(0x135, GameEngine.readBits(9));
        assertEquals(127, GameEngine.readBits(12));
    }

    @Test
    public void crc32MatchesZip() throws IOException {
        byte[] data = indexedPng();
        CRC32 crc = new CRC32();
        crc.update(data, 5, data.length - 9);
        GameEngine.initCrcTable();
        assertEquals((int) crc.getValue(), GameEngine.crc32(data, 5, data.length - 9));
    }

    /** 16 RGB entries, all depending on first, entry 0 being first. */
    static byte[] palette(int first) {
        byte[] p = new byte[48];
        for (int i = 0; i < 48; i++)
            p[i] = (byte) ((i < 3 ? first : i / 3 * 0x0F0F0F ^ first) >> (16 - i % 3 * 8));
        return p;
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typed = (type + new String(data, "ISO-8859-1")).getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(typed);
        out.writeInt(data.length);
        out.write(typed);
        out.writeInt((int) crc.getValue());
    }

    /** A 4x2 indexed PNG, PLTE right after IHDR with red at entry 0; its pixels use index 0 but the last, 3. */
    static byte[] indexedPng() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(), packed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 4, 0, 0, 0, 2, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", palette(0xFF0000));
        try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
            z.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 3}); // two rows, each after filter byte 0
        }
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = {0};
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void patchImageReplacesThePaletteAndCanAddTransparency() throws IOException {
        byte[] png = indexedPng(), colours = palette(0x123456);
        SpriteSheet holder = GameEngine.createImageFromData(png, 0, png.length);
        assertEquals(0xFFFF0000, pixel(holder.image, 0, 0));
        SpriteSheet patched = GameEngine.patchImage(holder, -1, colours, -1);
        assertEquals(0xFF123456, pixel(patched.image, 0, 0));
        assertEquals(png.length, patched.pixelData.length);
        // with a count of 3, a tRNS chunk after the palette: entries 0..2 opaque, 3 transparent
        patched = GameEngine.patchImage(holder, -1, colours, 3);
        byte[] out = patched.pixelData;
        assertArrayEquals(colours, Arrays.copyOfRange(out, 41, 89));
        assertArrayEquals(new byte[] {0, 0, 0, 4, 't', 'R', 'N', 'S', -1, -1, -1, 0}, Arrays.copyOfRange(out, 93, 105));
        CRC32 crc = new CRC32();
        crc.update(out, 97, 8);
        assertEquals((int) crc.getValue(), new DataInputStream(new ByteArrayInputStream(out, 105, 4)).readInt());
        assertArrayEquals(Arrays.copyOfRange(png, 93, png.length), Arrays.copyOfRange(out, 109, out.length));
        assertEquals(0xFF123456, pixel(patched.image, 0, 0));
        assertEquals(0, pixel(patched.image, 3, 1) >>> 24);
    }

    /** A 30x30 map of tw by th tiles whose tile at column x, row y is (x + 3y) % 8 + 1, tile i being COLORS[i - 1]. */
    static TileMap newMap(int tw, int th) {
        SpriteSheet set = GameEngine.createMutableImage(4 * tw, 2 * th);
        for (int i = 0; i < 8; i++) {
            set.graphics.setColor(COLORS[i]);
            set.graphics.fillRect(i % 4 * tw, i / 4 * th, tw, th);
        }
        TileMap map = new TileMap(30, 30, set, tw, th);
        for (int i = 0; i < map.tiles.length; i++)
            map.tiles[i] = (short) ((i % 30 + i / 30 * 3) % 8 + 1);
        return map;
    }

    /** Scrolls a 48 by h region to x, y and checks every pixel drawLayer draws against the tile under it. */
    static void scrollAndCheck(TileMap map, int x, int y, int h) {
        GameEngine.setScrollRegion(map, x, y, 48, h);
        Image out = Image.createImage(48, h);
        GameEngine.drawLayer(map, out.getGraphics(), 0, 0);
        int[] rgb = new int[48 * h];
        out.getRGB(rgb, 0, 48, 0, 0, 48, h);
        for (int i = 0; i < rgb.length; i++) {
            int tx = (x + i % 48) / map.settings[2], ty = (y + i / 48) / map.settings[3];
            if ((rgb[i] & 0xFFFFFF) != COLORS[(tx + ty * 3) % 8])
                fail("at " + x + "," + y + ": not tile " + tx + "," + ty);
        }
    }

    @Test
    public void scrollsWithinATileDrawNewStripsIntoTheWrappingBuffer() {
        TileMap map = newMap(16, 16);
        int x = 5, y = 7;
        scrollAndCheck(map, x, y, 200);
        // right and down past both buffer edges (272x352), then back left and up
        for (int i = 0; i < 30; i++)
            scrollAndCheck(map, x += 10, y += 6, 200);
        for (int i = 0; i < 20; i++)
            scrollAndCheck(map, x -= 13, y -= 9, 200);
    }

    @Test
    public void scrollsOfMoreThanATileRedrawTheRegion() {
        TileMap map = newMap(16, 16);
        // from tile-aligned edges, 17-pixel steps bring two new columns, then two new rows, into view
        scrollAndCheck(map, 0, 0, 48);
        scrollAndCheck(map, 17, 0, 48);
        scrollAndCheck(map, 17, 17, 48);
        // a strip after a redraw, against the bounds the redraw set; it wraps the buffer's left edge
        scrollAndCheck(map, 14, 14, 48);
        // tiles wider than tall come from their own column and row of the tile set
        GameEngine.releaseBuffers();
        try {
            map = newMap(16, 8);
            scrollAndCheck(map, 0, 0, 48);
            scrollAndCheck(map, 21, 13, 48);
        } finally {
            GameEngine.releaseBuffers();
        }
    }
}
