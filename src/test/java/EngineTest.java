import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {
    static final int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0x804020, 0x204080};

    @BeforeClass
    public static void boot() {
        Emu.boot();
    }

    /** Defined again by ArchiveLoader, so that its getClass().getResourceAsStream("/d") asks that loader. */
    public static class Holder extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean b) {
        }
    }

    static class ArchiveLoader extends ClassLoader {
        final byte[] archive;

        ArchiveLoader(byte[] archive) {
            super(EngineTest.class.getClassLoader());
            this.archive = archive;
        }

        Class<?> define() throws IOException {
            byte[] code = Files.readAllBytes(Paths.get("target/test-classes/EngineTest$Holder.class"));
            return defineClass("EngineTest$Holder", code, 0, code.length);
        }

        public InputStream getResourceAsStream(String name) {
            if (!name.equals("d"))
                return super.getResourceAsStream(name);
            // At most 5 bytes per read, so loadArchive has to loop to fill its data.
            return new ByteArrayInputStream(archive) {
                public synchronized int read(byte[] b, int off, int len) {
                    return super.read(b, off, Math.min(len, 5));
                }
            };
        }
    }

    static MIDlet holderFor(byte[] archive) throws Exception {
        final Class<?> c = new ArchiveLoader(archive).define();
        final MIDlet[] m = new MIDlet[1];
        // A MIDlet registers itself in its thread's MIDlet context: a fresh thread leaves the emulator's alone.
        Thread t = new Thread(() -> {
            try {
                m[0] = (MIDlet) c.getConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        t.start();
        t.join();
        assertNotNull(m[0]);
        return m[0];
    }

    @Test
    public void archiveEntriesAreReadAtTheirOffsets() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // size, 3 entries, offsets 24, 36, 0, 46, then entry 0 (two ints, 4 bytes) and entry 1 (10 bytes)
        for (int v : new int[] {46, 3, 24, 36, 0, 46, 0x12345678, 0xFEDCBA98})
            for (int i = 0; i < 32; i += 8)
                out.write(v >>> i);
        out.write(new byte[] {1, 2, 3, 4});
        byte[] entry1 = {40, 41, 42, 43, 44, 45, 46, 47, 48, 49};
        out.write(entry1);
        GameEngine.clearArchive();
        try {
            assertTrue(GameEngine.loadArchive(holderFor(out.toByteArray())));
            // loaded once: this keeps the test archive
            GameEngine.loadArchive(Emu.midlet);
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
        GameEngine.writeBits(5, 3);
        GameEngine.writeBits(0x1AB, 9);
        GameEngine.writeBits(0, 5);
        assertEquals(17, GameEngine.bitPosition);
        // 101 110101011 00000, then the last byte's seven untouched ones
        assertArrayEquals(new byte[] {(byte) 0xBA, (byte) 0xB0, 0x7F}, buf);
        GameEngine.setBitBuffer(buf);
        assertEquals(5, GameEngine.readBits(3));
        assertEquals(0x1AB, GameEngine.readBits(9));
        assertEquals(0, GameEngine.readBits(5));
        assertEquals(127, GameEngine.readBits(7));
    }

    @Test
    public void crc32MatchesZip() {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 37 + 11);
        CRC32 crc = new CRC32();
        crc.update(data, 5, 290);
        GameEngine.initCrcTable();
        assertEquals((int) crc.getValue(), GameEngine.crc32(data, 5, 290));
    }

    static byte[] palette(int first) {
        byte[] p = new byte[48];
        for (int i = 0; i < 16; i++) {
            int rgb = i == 0 ? first : i * 0x0F0F0F;
            p[i * 3] = (byte) (rgb >> 16);
            p[i * 3 + 1] = (byte) (rgb >> 8);
            p[i * 3 + 2] = (byte) rgb;
        }
        return p;
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A 4x2 indexed PNG with a red entry 0 and PLTE right after IHDR; all pixels use index 0 but the last, 3. */
    static byte[] indexedPng() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] {0, 0, 0, 4, 0, 0, 0, 2, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", palette(0xFF0000));
        Deflater z = new Deflater();
        z.setInput(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 3});
        z.finish();
        byte[] packed = new byte[100];
        chunk(out, "IDAT", Arrays.copyOf(packed, z.deflate(packed)));
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** The big-endian CRC stored right after data[from .. from+length) covers exactly those bytes. */
    static void assertCrc(byte[] data, int from, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, from, length);
        int at = from + length;
        assertEquals((int) crc.getValue(), (data[at] << 24) | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF);
    }

    @Test
    public void patchImageRecoloursThePalette() throws IOException {
        byte[] png = indexedPng();
        SpriteSheet holder = GameEngine.createImageFromData(png, 0, png.length);
        assertEquals(0xFFFF0000, pixel(holder.image, 0, 0));
        SpriteSheet patched = GameEngine.patchImage(holder, -1, palette(0x123456), -1);
        assertEquals(0xFF123456, pixel(patched.image, 0, 0));
        assertEquals(png.length, patched.pixelData.length);
        assertCrc(patched.pixelData, 37, 52);
    }

    @Test
    public void patchImageInsertsTransparencyAfterThePalette() throws IOException {
        byte[] png = indexedPng();
        SpriteSheet patched = GameEngine.patchImage(GameEngine.createImageFromData(png, 0, png.length), -1, palette(0x123456), 3);
        byte[] out = patched.pixelData;
        assertArrayEquals(new byte[] {0, 0, 0, 4, 't', 'R', 'N', 'S', -1, -1, -1, 0}, Arrays.copyOfRange(out, 93, 105));
        assertCrc(out, 97, 8);
        assertCrc(out, 37, 52);
        assertArrayEquals(Arrays.copyOfRange(png, 93, png.length), Arrays.copyOfRange(out, 109, out.length));
        Image image = Image.createImage(out, 0, out.length);
        assertEquals(0xFF123456, pixel(image, 0, 0));
        assertEquals(0, pixel(image, 3, 1) >>> 24);
    }

    /** A 30x30 map whose tile at column x, row y is (x + 3y) % 8 + 1, each of the 8 tiles one of COLORS. */
    static TileMap newMap() {
        SpriteSheet set = GameEngine.createMutableImage(64, 32);
        for (int i = 0; i < 8; i++) {
            set.graphics.setColor(COLORS[i]);
            set.graphics.fillRect(i % 4 * 16, i / 4 * 16, 16, 16);
        }
        TileMap map = new TileMap(30, 30, set, 16, 16);
        for (int i = 0; i < map.tiles.length; i++)
            map.tiles[i] = (short) ((i % 30 + i / 30 * 3) % 8 + 1);
        return map;
    }

    /** Scrolls to x, y and checks every pixel drawLayer draws against the colour of the tile under it. */
    static void scrollAndCheck(TileMap map, int x, int y, int w, int h) {
        GameEngine.setScrollRegion(map, x, y, w, h);
        Image out = Image.createImage(w, h);
        GameEngine.drawLayer(map, out.getGraphics(), 0, 0);
        int[] rgb = new int[w * h];
        out.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int tx = (x + i % w) / 16, ty = (y + i / w) / 16;
            if ((rgb[i] & 0xFFFFFF) != COLORS[(tx + ty * 3) % 8])
                fail("region " + x + "," + y + ": pixel " + i % w + "," + i / w + " is " + Integer.toHexString(rgb[i]) + ", not tile " + tx + "," + ty);
        }
    }

    @Test
    public void scrollsWithinATileDrawNewStripsIntoTheWrappingBuffer() {
        TileMap map = newMap();
        int x = 5, y = 7;
        scrollAndCheck(map, x, y, 48, 200);
        // right and down past both buffer edges (272x352), then back left and up
        for (int i = 0; i < 30; i++)
            scrollAndCheck(map, x += 10, y += 6, 48, 200);
        for (int i = 0; i < 20; i++)
            scrollAndCheck(map, x -= 13, y -= 9, 48, 200);
    }

    @Test
    public void scrollsOfMoreThanATileRedrawTheRegion() {
        TileMap map = newMap();
        scrollAndCheck(map, 5, 7, 48, 40);
        scrollAndCheck(map, 22, 7, 48, 40);
        scrollAndCheck(map, 2, 120, 48, 40);
        scrollAndCheck(map, 5, 123, 48, 40);
    }
}
