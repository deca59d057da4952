/*
 * Serves as a static engine for a MIDP game: it loads a packed resource archive into memory, cuts
 * entries out as images or readable blocks, patches PNG bytes, plays MIDI music, saves one record,
 * and renders scrolling tile layers. Each method starts by comparing checkKey or checkKeyB with an
 * entry of Constants.checkValues and returns a default such as null, 0 or nothing when they
 * differ. initEngine must run first, because it loads the archive, builds the CRC table that
 * patchBytes needs, and sets the screen size that createBuffers uses. Tile layers share one
 * tile-sized staging image and one wrapping screen-sized buffer, which setScrollRegion and
 * refreshLayer update and drawLayer copies out in up to four clipped parts.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameEngine {

	/**
	 * Absolute start offset of each archive entry as stored in the header, plus one closing
	 * offset; an entry's data sits at offsets[i] - offsets[0] in archiveData.
	 */
	private static int[] offsets = null;
	/**
	 * All entry bytes of the archive, from the first offset to the last; null until loadArchive
	 * runs and again after clearArchive.
	 */
	private static byte[] archiveData = null;

	public static Player player = null;
	public static PlayerListener playerListener = null;

	/**
	 * While true, playMidi starts nothing and togglePause resumes only a looping player.
	 */
	public static boolean paused = false;
	/**
	 * Chooses endless (-1) or single playback in playMidi, and whether pausing stops the player
	 * for later or releases it.
	 */
	public static boolean looping = false;

	public static int screenWidth;
	public static int screenHeight;

	public static DirectGraphics directGraphics;
	/**
	 * One-tile image into which each tile is drawn, flipped if needed, before it is copied to
	 * tileBuffer.
	 */
	private static SpriteSheet viewBuffer = null;
	private static DirectGraphics viewDirectGraphics = null;

	/**
	 * Wrapping buffer holding rendered tiles for the current scroll region; the one instance
	 * serves every layer.
	 */
	private static SpriteSheet tileBuffer = null;
	private static Graphics tileGraphics = null;

	/**
	 * Size of tileBuffer, used as the modulus when buffer coordinates wrap.
	 */
	private static int bufferWidth;
	private static int bufferHeight;

	public static int counter = 0;

	public static Random random = null;

	/**
	 * Next bit to read or write in bitBuffer, counted from the most significant bit of byte 0.
	 */
	public static int bitPosition;

	public static byte[] bitBuffer;

	/**
	 * Compared against Constants.checkValues[18] at the start of many methods; a mismatch makes
	 * them return a default at once.
	 */
	public static int checkKey = 55838;

	private static int[] crcTable;

	/**
	 * Compared against Constants.checkValues[19] at the start of many methods; a mismatch makes
	 * them return a default at once.
	 */
	public static int checkKeyB = 772;

	/**
	 * Reads the resource "/d" only when no archive is held and keeps it until clearArchive. The
	 * header is made of little-endian 32-bit words: a size word, the entry count N, then N+1
	 * offsets; the rest of the stream holds offsets[N] - offsets[0] bytes. Read errors are
	 * swallowed, keeping whatever was read so far, and true is still returned.
	 */
	public static boolean loadArchive(MIDlet midlet) {
		if (checkKey != Constants.checkValues[18])
			return false;
		if (archiveData == null) {
			DataInputStream dataInputStream = new DataInputStream(MainApp.openResource(midlet.getClass(), "/d"));
			try {
				int fileSize =
						(dataInputStream.readByte() & 0xFF) +
								((dataInputStream.readByte() & 0xFF) << 8) +
								((dataInputStream.readByte() & 0xFF) << 16) +
								((dataInputStream.readByte() & 0xFF) << 24);
				int entryCount =
						(dataInputStream.readByte() & 0xFF) +
								((dataInputStream.readByte() & 0xFF) << 8) +
								((dataInputStream.readByte() & 0xFF) << 16) +
								((dataInputStream.readByte() & 0xFF) << 24);
				offsets = new int[entryCount + 1];
				int i;
				for (i = 0; i < offsets.length; i++) {
					offsets[i] =
							(dataInputStream.readByte() & 0xFF) +
									((dataInputStream.readByte() & 0xFF) << 8) +
									((dataInputStream.readByte() & 0xFF) << 16) +
									((dataInputStream.readByte() & 0xFF) << 24);
				}
				// The last offset closes the final entry, so its distance from the first offset is
				// the total data length; offsets {20, 50, 90} give a 70-byte array.
				archiveData = new byte[offsets[i - 1] - offsets[0]];
				int bytesRead = 0, pos = 0;
				// InputStream.read may return fewer bytes than asked, so reading repeats until the
				// array is full or the stream ends.
				do {
					bytesRead = dataInputStream.read(archiveData, pos, archiveData.length - pos);
					pos += bytesRead;
				} while (bytesRead != -1 &&
						pos < archiveData.length);
			} catch (IOException exc) {
			}
			try {
				dataInputStream.close();
			} catch (IOException exc) {
			}
			dataInputStream = null;
			collectGarbage();
		}
		return true;
	}

	/**
	 * Drops the archive; loadArchive reads it again on its next call, since it checks archiveData
	 * for null.
	 */
	public static void clearArchive() {
		if (checkKeyB != Constants.checkValues[19])
			return;
		offsets = null;
		archiveData = null;
	}

	/**
	 * Decodes an archive entry as an image, keeping its raw bytes with it (see
	 * createImageFromData).
	 */
	public static SpriteSheet loadImage(int entryIndex) {
		if (checkKeyB != Constants.checkValues[19])
			return null;
		byte[] data = readEntry(entryIndex);
		return createImageFromData(data, 0, data.length);
	}

	/**
	 * Wraps a fresh copy of the entry in a DataBlock whose position readInt and readBytes advance.
	 */
	public static DataBlock openEntryReader(int entryIndex) {
		if (checkKeyB != Constants.checkValues[19])
			return null;
		return new DataBlock(readEntry(entryIndex), entryIndex);
	}

	/**
	 * Returns the entry size from the offset table rather than the length of reader.data.
	 */
	public static int getEntryLength(DataBlock reader) {
		if (checkKeyB != Constants.checkValues[19])
			return 0;
		return entrySize(reader.entryIndex);
	}

	/**
	 * Reads four bytes little-endian at the reader position and advances it by four; bytes 01 02
	 * 00 00 give 513.
	 */
	public static int readInt(DataBlock reader) {
		if (checkKey != Constants.checkValues[18])
			return 0;
		return (reader.data[reader.position++] & 0xFF) +
				((reader.data[reader.position++] & 0xFF) << 8) +
				((reader.data[reader.position++] & 0xFF) << 16) +
				((reader.data[reader.position++] & 0xFF) << 24);
	}

	/**
	 * Copies count bytes from the reader position into a new array and moves the position past
	 * them.
	 */
	public static byte[] readBytes(DataBlock reader, int count) {
		if (checkKeyB != Constants.checkValues[19])
			return null;
		byte[] partData = new byte[count];
		System.arraycopy(reader.data, reader.position, partData, 0, partData.length);
		reader.position += count;
		return partData;
	}

	public static byte[] getEntryBytes(int entryIndex) {
		if (checkKeyB != Constants.checkValues[19])
			return null;
		return readEntry(entryIndex);
	}

	/**
	 * Size is the gap to the next offset; a zero next offset is skipped, so the size runs to the
	 * one after. With offsets {100, 150, 0, 220}, entry 0 is 50 bytes and entry 1 is 70 bytes.
	 */
	private static int entrySize(int entryIndex) {
		if (checkKeyB != Constants.checkValues[19])
			return 0;
		if (offsets[entryIndex + 1] == 0)
			return offsets[entryIndex + 2] - offsets[entryIndex];
		return offsets[entryIndex + 1] - offsets[entryIndex];
	}

	/**
	 * Returns a new copy, so callers may modify it without touching archiveData.
	 */
	private static byte[] readEntry(int entryIndex) {
		if (checkKey != Constants.checkValues[18])
			return null;
		byte[] entryData = new byte[entrySize(entryIndex)];
		System.arraycopy(archiveData, offsets[entryIndex] - offsets[0], entryData, 0, entryData.length);
		return entryData;
	}

	/**
	 * Builds the standard reflected CRC-32 table (polynomial 0xEDB88320) that crc32 reads; it must
	 * exist before crc32 or patchBytes is called.
	 */
	public static void initCrcTable() {
		if (checkKeyB != Constants.checkValues[19])
			return;
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int j = 8; j > 0; j--) {
				if ((c & 1) == 1)
					c = 0xEDB88320 ^ (c >>> 1);
				else
					c = c >>> 1;
			}
			crcTable[i] = c;
		}
	}

	/**
	 * Table-driven CRC-32 of length bytes from start, with the usual all-ones start value and
	 * final inversion; a length of 0 returns 0.
	 */
	public static int crc32(byte[] data, int start, int length) {
		if (checkKeyB != Constants.checkValues[19])
			return 0;
		int crc = 0xFFFFFFFF;
		while (length-- != 0) {
			crc = (crc >>> 8) ^ (crcTable[(crc ^ data[start++]) & 0xFF]);
		}
		return ~crc;
	}

	/**
	 * Each call flips paused. Pausing a looping player only stops it, so it can be resumed;
	 * pausing a one-shot player releases it. Resuming restarts only a looping player, prefetching
	 * it and setting endless looping again; any exception is ignored.
	 */
	public static synchronized void togglePause() {
		if (checkKeyB != Constants.checkValues[19])
			return;

		try {
			if (!paused) {
				paused = true;
				if (!looping) {
					releasePlayer();
				} else if (player != null) {
					player.stop();
				}
			} else {
				paused = false;
				if (looping) {
					player.prefetch();
					player.setLoopCount(-1);
					player.start();
				}
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Creates and starts a new player only when not paused and when there is no player, or it is
	 * closed or prefetched, the state a player returns to once stopped or finished; a track still
	 * playing is left running and the new name ignored.
	 */
	public static synchronized void playMidi(MIDlet midlet, String midiFileName) {
		if (checkKey != Constants.checkValues[18])
			return;

		try {
			if (!paused) {
				if (player == null ||
						player.getState() == Player.CLOSED ||
						player.getState() == Player.PREFETCHED) {
					// The old player is released first, so at most one player exists at a time.
					releasePlayer();

					player = Manager.createPlayer(new DataInputStream(MainApp.openResource(midlet.getClass(), midiFileName)), "audio/midi");

					// The shared listener is attached before start, so it receives the events of
					// this playback.
					if (playerListener != null)
						player.addPlayerListener(playerListener);

					if (looping)
						player.setLoopCount(-1);
					else
						player.setLoopCount(1);

					player.prefetch();
					player.start();
				}
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Stops, deallocates and closes the player in separate try blocks, so a failure in one step
	 * does not skip the rest, then drops the reference.
	 */
	public static synchronized void releasePlayer() {
		if (checkKey != Constants.checkValues[18])
			return;

		if (player != null) {
			try {
				player.stop();
			} catch (Exception exc) {
			}
			try {
				player.deallocate();
			} catch (Exception exc) {
			}
			try {
				player.close();
			} catch (Exception exc) {
			}
			try {
				if (playerListener != null)
					player.removePlayerListener(playerListener);
			} catch (Exception exc) {
			}
			player = null;
		}
	}

	/**
	 * Must run before createBuffers, which sizes the tile buffer from screenWidth and
	 * screenHeight, and before any use of crc32.
	 */
	public static void initEngine(MIDlet midlet, int width, int height) {
		if (checkKeyB != Constants.checkValues[19])
			return;

		loadArchive(midlet);

		random = new Random();

		initCrcTable();

		screenWidth = width;
		screenHeight = height;
	}

	/**
	 * Undoes initEngine and createBuffers: stops music, drops the random source, bit buffer and
	 * CRC table, and frees the tile buffers and the archive.
	 */
	public static void shutdown() {
		if (checkKey != Constants.checkValues[18])
			return;
		releasePlayer();

		random = null;
		bitBuffer = null;
		crcTable = null;

		releaseBuffers();
		clearArchive();
	}

	/**
	 * Copies record 1 of the store "sav" into data, filling data.length bytes. If the store is
	 * missing (it is opened without creating it) or the record is shorter than data, the exception
	 * is caught and data keeps its previous contents.
	 */
	public static void loadRecord(byte[] data) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("sav", false);

			byte[] buffer = recordStore.getRecord(1);

			recordStore.closeRecordStore();
			recordStore = null;

			System.arraycopy(buffer, 0, data, 0, data.length);

			buffer = null;

			collectGarbage();
		} catch (Exception exc) {
			// A store left open by a failed read is closed here.
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception closeExc) {
			}
		}
	}

	/**
	 * Writes data as record 1 of "sav", creating the store when needed. A new store has no
	 * records, so addRecord creates the first one, which gets ID 1; later saves overwrite it.
	 */
	public static void saveRecord(byte[] data) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("sav", true);

			if (recordStore.getNumRecords() == 0)
				recordStore.addRecord(data, 0, data.length);
			else
				recordStore.setRecord(1, data, 0, data.length);

			recordStore.closeRecordStore();
			recordStore = null;

			collectGarbage();
		} catch (Exception exc) {
			// A store left open by a failed write is closed here.
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception closeExc) {
			}
		}
	}

	/**
	 * Starts vibration at level 100 for 1000 ms; an IllegalStateException from the call is
	 * ignored.
	 */
	public static void vibrate(Display display) {
		if (checkKey != Constants.checkValues[18])
			return;
		try {
			DeviceControl.startVibra(100, 1000L);
		} catch (IllegalStateException exc) {
		}
	}

	/**
	 * Draws the width x height area of image that starts at (imgX, imgY) so it lands at (x, y), by
	 * clipping to the target rectangle and offsetting the whole image. The previous clip is
	 * restored afterwards. Flipped drawing goes through the static directGraphics, so the clip
	 * applies only if that object was obtained from g.
	 */
	public static void drawClippedImage(Graphics g, SpriteSheet image, int x,
	                                    int y, int dgAnchor, int imgX, int imgY, int width, int height,
	                                    int transform) {
		if (checkKey != Constants.checkValues[18])
			return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);

		if (transform == 0) {
			g.drawImage(image.image, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
		} else {
			int dx = imgX, dy = imgY;
			int manipulation = 0;
			// bit 2: horizontal flip, bit 1: vertical flip
			if ((transform & 2) != 0) {
				manipulation |= DirectGraphics.FLIP_HORIZONTAL;
				// A mirrored image puts source column c at width - 1 - c, so the offset is
				// measured from the mirrored right edge. With an image 64 wide, imgX 16 and width
				// 16, dx is 32, and mirrored columns 32..47 fall at x.
				dx = image.image.getWidth() - (imgX + width);
			}
			if ((transform & 1) != 0) {
				manipulation |= DirectGraphics.FLIP_VERTICAL;
				// Rows are mirrored the same way, measured from the image height.
				dy = image.image.getHeight() - (imgY + height);
			}
			directGraphics.drawImage(image.image, x - dx, y - dy, dgAnchor, manipulation);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Draws the tile-sized source area at the origin of the given surface with optional flips; the
	 * rest of the image falls outside because the target, viewBuffer in drawTile, is exactly one
	 * tile.
	 */
	public static void drawImageDirect(DirectGraphics directGraphics,
	                                   SpriteSheet image, int srcX, int srcY, int width, int height, int transform) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		int dx = srcX, dy = srcY;
		int manipulation = 0;
		if ((transform & 2) != 0) {
			manipulation |= DirectGraphics.FLIP_HORIZONTAL;
			dx = image.image.getWidth() - (srcX + width);
		}
		if ((transform & 1) != 0) {
			manipulation |= DirectGraphics.FLIP_VERTICAL;
			dy = image.image.getHeight() - (srcY + height);
		}
		directGraphics.drawImage(image.image, -dx, -dy, Graphics.TOP | Graphics.LEFT, manipulation);
	}

	/**
	 * Buffers are created only once, so later calls keep the first buffers even with other tile
	 * sizes. The ring buffer is the screen size rounded up to whole tiles plus two tiles per axis;
	 * a 176x208 screen with 16x16 tiles gives (11+2)*16 = 208 by (13+2)*16 = 240.
	 */
	public static void createBuffers(int tileWidth, int tileHeight) {
		if (checkKey != Constants.checkValues[18])
			return;
		if (tileBuffer == null) {
			viewBuffer = createMutableImage(tileWidth, tileHeight);
			viewDirectGraphics = DirectUtils.getDirectGraphics(viewBuffer.graphics);
			bufferWidth = (screenWidth / tileWidth + 2 + (screenWidth % tileWidth > 0 ? 1 : 0)) * tileWidth;
			bufferHeight = (screenHeight / tileHeight + 2 + (screenHeight % tileHeight > 0 ? 1 : 0)) * tileHeight;
			tileBuffer = createMutableImage(bufferWidth, bufferHeight);
			tileGraphics = tileBuffer.graphics;
		}
	}

	/**
	 * After this, createBuffers builds new buffers on its next call, since it checks tileBuffer
	 * for null.
	 */
	public static void releaseBuffers() {
		if (checkKeyB != Constants.checkValues[19])
			return;
		releaseImage(tileBuffer);
		tileBuffer = null;

		releaseImage(viewBuffer);
		viewBuffer = null;

		viewDirectGraphics = null;
	}

	/**
	 * Drops the layer's arrays and tile set; the layer cannot be drawn or updated afterwards.
	 */
	public static void releaseLayer(TileMap layer) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		layer.tiles = null;
		layer.settings = null;
		layer.tileSet = null;
	}

	// settings: [0] columns, [2] tile width, [3] tile height, [4..7] region x/y/width/height,
	// [8] layer width, [9] layer height, [10..11] previous region x/y
	public static void setTile(TileMap layer, int tileX, int tileY, int tileIndex, int flags) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		int tileWidth = layer.settings[2];
		int tileHeight = layer.settings[3];
		// Packs flags into the high byte and the tile index into the low byte; flags 2 with tile 5
		// give 0x0205.
		layer.tiles[tileY * layer.settings[0] + tileX] = (short) (((flags & 0xFF) << 8) | (tileIndex & 0xFF));

		int pixelX = tileX * layer.settings[2];
		int pixelY = tileY * layer.settings[3];
		int alignedX = layer.settings[4] / tileWidth * tileWidth;
		int alignedY = layer.settings[5] / tileHeight * tileHeight;
		// tileX and tileY are reused as the region's right and bottom edges, rounded up to whole
		// tiles.
		tileX = layer.settings[4] + layer.settings[6];
		tileY = layer.settings[5] + layer.settings[7];
		tileX = (tileX / tileWidth + (tileX % tileWidth > 0 ? 1 : 0)) * tileWidth;
		tileY = (tileY / tileHeight + (tileY % tileHeight > 0 ? 1 : 0)) * tileHeight;

		// Only tiles inside the cached, tile-aligned span are redrawn. The buffer position is the
		// tile's distance from the span's left edge, added to bufferX and wrapped; drawTile then
		// snaps it down to a tile boundary. With region x 40 and tile width 16 the span starts at
		// 32, so tile column 5 (pixel 80) lands 48 pixels past bufferX.
		if (pixelX >= alignedX && pixelX < tileX && pixelY >= alignedY && pixelY < tileY)
			drawTile(layer, (layer.bufferX + (pixelX - alignedX) + bufferWidth) % bufferWidth,
					(layer.bufferY + (pixelY - alignedY) + bufferHeight) % bufferHeight, tileIndex & 0xFF, flags & 0xFF);
	}

	/**
	 * Width and height are capped at the screen size, which keeps the region within what the ring
	 * buffer can hold.
	 */
	public static void setScrollRegion(TileMap layer, int regionX, int regionY, int regionWidth, int regionHeight) {
		if (checkKey != Constants.checkValues[18])
			return;
		if (regionWidth > screenWidth)
			regionWidth = screenWidth;
		if (regionHeight > screenHeight)
			regionHeight = screenHeight;
		// The previous position is kept for updateLayer to measure the scroll, except when
		// refreshLayer has set the MAX_VALUE marker, which must survive to force a full redraw.
		if (layer.settings[10] != Integer.MAX_VALUE) {
			layer.settings[10] = layer.settings[4];
			layer.settings[11] = layer.settings[5];
		}
		layer.settings[4] = regionX;
		layer.settings[5] = regionY;
		layer.settings[6] = regionWidth;
		layer.settings[7] = regionHeight;
		updateLayer(layer);
	}

	public static void drawLayer(TileMap layer, Graphics graphics, int x, int y) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		// Draws nothing when the region lies wholly outside the layer.
		if (layer.settings[4] + layer.settings[6] > 0 &&
				layer.settings[4] < layer.settings[8] &&
				layer.settings[5] + layer.settings[7] > 0 &&
				layer.settings[5] < layer.settings[9]) {
			// When the region starts left of or above the layer, the drawing moves right or down
			// by the overhang, since the buffer holds tiles only from layer position 0.
			if (layer.settings[4] < 0)
				x -= layer.settings[4];
			if (layer.settings[5] < 0)
				y -= layer.settings[5];
			// the wrapped buffer is drawn in up to four parts
			if (layer.leftWidth > 0 && layer.topHeight > 0)
				drawClippedImage(graphics, tileBuffer, x, y, Graphics.TOP | Graphics.LEFT, layer.bufferX, layer.bufferY, layer.leftWidth, layer.topHeight, 0);
			// Parts below the wrap come from buffer row 0 and parts right of it from column 0;
			// with bufferX 200 in a 208-wide buffer and a 176-wide region, the left part is 8 wide
			// and the right part 168.
			if (layer.leftWidth > 0 && layer.bottomHeight > 0)
				drawClippedImage(graphics, tileBuffer, x, y + layer.topHeight, Graphics.TOP | Graphics.LEFT, layer.bufferX, 0, layer.leftWidth, layer.bottomHeight, 0);
			if (layer.rightWidth > 0 && layer.bottomHeight > 0)
				drawClippedImage(graphics, tileBuffer, x + layer.leftWidth, y + layer.topHeight, Graphics.TOP | Graphics.LEFT, 0, 0, layer.rightWidth, layer.bottomHeight, 0);
			if (layer.rightWidth > 0 && layer.topHeight > 0)
				drawClippedImage(graphics, tileBuffer, x + layer.leftWidth, y, Graphics.TOP | Graphics.LEFT, 0, layer.bufferY, layer.rightWidth, layer.topHeight, 0);
		}
	}

	/**
	 * Setting the previous position to MAX_VALUE makes the scroll distance larger than a tile, so
	 * updateLayer redraws the whole region at its current position.
	 */
	public static void refreshLayer(TileMap layer) {
		if (checkKey != Constants.checkValues[18])
			return;
		layer.settings[10] = Integer.MAX_VALUE;
		layer.settings[11] = Integer.MAX_VALUE;
		setScrollRegion(layer, layer.settings[4], layer.settings[5],
				layer.settings[6], layer.settings[7]);
	}

	/**
	 * The origin is used only when redrawRegion chooses where the region's first tile goes in the
	 * buffer.
	 */
	public static void setLayerOffset(TileMap layer, int offsetX, int offsetY) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		layer.originX = offsetX;
		layer.originY = offsetY;
	}

	/**
	 * Skips regions that do not overlap the layer and calls with no movement since the last
	 * update. Otherwise it clamps the region to the layer and then either redraws it or scrolls
	 * the buffer.
	 */
	private static void updateLayer(TileMap layer) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		int tileWidth = layer.settings[2];
		int tileHeight = layer.settings[3];
		int regionX = layer.settings[4];
		int regionY = layer.settings[5];
		int regionWidth = layer.settings[6];
		int regionHeight = layer.settings[7];

		if (regionX >= layer.settings[8] ||
				regionY >= layer.settings[9] ||
				regionX + regionWidth <= 0 ||
				regionY + regionHeight <= 0)
			return;

		int scrollX = regionX - layer.settings[10];
		int scrollY = regionY - layer.settings[11];

		if (scrollX == 0 && scrollY == 0)
			return;

		// 1: left, 8: top, 2: right, 4: bottom edge clamped
		int clampMask = 0;
		// Clamping trims the part outside the layer and records which edges were cut, so
		// scrollLayer draws no strips past them.
		if (regionX < 0) {
			regionWidth += regionX;
			regionX = 0;
			clampMask |= 1;
		}
		if (regionY < 0) {
			regionHeight += regionY;
			regionY = 0;
			clampMask |= 8;
		}
		if (regionX + regionWidth >= layer.settings[8]) {
			regionWidth = layer.settings[8] - regionX;
			clampMask |= 2;
		}
		if (regionY + regionHeight >= layer.settings[9]) {
			regionHeight = layer.settings[9] - regionY;
			clampMask |= 4;
		}

		// A move of more than one tile cannot be covered by one new row or column, so the region
		// is redrawn. With 16-pixel tiles, moving x from 100 to 103 scrolls, and moving it from
		// 100 to 120 redraws.
		if (Math.abs(scrollX) > tileWidth || Math.abs(scrollY) > tileHeight)
			redrawRegion(layer, regionX, regionY, regionWidth, regionHeight);
		else
			scrollLayer(layer, scrollX, scrollY, regionX, regionY, regionWidth, regionHeight, clampMask);

		// The clamped position becomes the reference for the next scroll.
		layer.settings[10] = regionX;
		layer.settings[11] = regionY;
	}

	/**
	 * Lays the region's tiles out without wrapping, starting at the origin rounded up to a tile
	 * boundary. It then sets bufferX and bufferY to the region's sub-tile offset within that
	 * block, so the whole region is one unsplit part.
	 */
	private static void redrawRegion(TileMap layer, int regionX, int regionY, int regionWidth, int regionHeight) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		int tileWidth = layer.settings[2];
		int tileHeight = layer.settings[3];

		// Tile range covering the region; x 8 with width 176 and 16-pixel tiles gives columns 0 to
		// 11.
		int startTileX = regionX / tileWidth;
		int endTileX = (regionX + regionWidth - 1) / tileWidth;
		int startTileY = regionY / tileHeight;
		int endTileY = (regionY + regionHeight - 1) / tileHeight;

		int tileRowStart = startTileY * layer.settings[0];
		layer.bufferX = (layer.originX / tileWidth + (layer.originX % tileWidth > 0 ? 1 : 0)) * tileWidth;
		layer.bufferY = (layer.originY / tileHeight + (layer.originY % tileHeight > 0 ? 1 : 0)) * tileHeight;
		int startX = layer.bufferX;
		int startY = layer.bufferY;

		for (int y = startTileY; y <= endTileY; y++) {
			startX = layer.bufferX;
			for (int x = startTileX; x <= endTileX; x++) {
				short tileEntry = layer.tiles[tileRowStart + x];
				drawTile(layer, startX, startY, tileEntry & 0xFF, (tileEntry & 0xFF00) >> 8);
				startX += tileWidth;
			}
			tileRowStart += layer.settings[0];
			startY += tileHeight;
		}

		layer.bufferX += regionX % tileWidth;
		layer.bufferY += regionY % tileHeight;

		// Nothing wraps after a full redraw, so the right and bottom parts are empty.
		layer.leftWidth = regionWidth;
		layer.topHeight = regionHeight;
		layer.bottomHeight = 0;
		layer.rightWidth = 0;
		// Aligned bounds record the tile span now held in the buffer, with the right and bottom
		// bounds rounded up; x 8 with width 176 gives 0 and 192.
		layer.alignedLeft = regionX / tileWidth * tileWidth;
		layer.alignedTop = regionY / tileHeight * tileHeight;
		layer.alignedRight = (regionX + regionWidth + ((regionX + regionWidth) % tileWidth > 0 ? tileWidth : 0)) / tileWidth * tileWidth;
		layer.alignedBottom = (regionY + regionHeight + ((regionY + regionHeight) % tileHeight > 0 ? tileHeight : 0)) / tileHeight * tileHeight;
	}

	/**
	 * Moves the ring origin by the scroll amount and draws at most one new column and one new row,
	 * the ones the region has just reached. The split into left and right, top and bottom parts is
	 * recomputed from where the origin now sits.
	 */
	private static void scrollLayer(TileMap layer, int scrollX, int scrollY, int regionX, int regionY, int regionWidth, int regionHeight, int clampMask) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		int stripY = 0;
		int stripX = 0;
		int stripRow = 0;
		int stripColumn = 0;
		boolean updated = false;
		boolean drawColumn = false;
		boolean drawRow = false;

		int tileWidth = layer.settings[2];
		int tileHeight = layer.settings[3];
		// Adding the buffer size before the modulo keeps the result non-negative for a negative
		// scroll; bufferX 2 scrolled by -5 in a 208-wide buffer gives 205.
		layer.bufferX = (layer.bufferX + scrollX + bufferWidth) % bufferWidth;
		layer.bufferY = (layer.bufferY + scrollY + bufferHeight) % bufferHeight;

		if (scrollX > 0) {
			// A column is needed once the right edge reaches the end of the cached span and the
			// layer's right edge was not clamped. With 16-pixel tiles, width 176 and alignedRight
			// 192, moving x from 15 to 17 puts the edge at 193, so column 12 is drawn.
			drawColumn = regionX >= layer.alignedRight - regionWidth && (clampMask & 2) == 0;
			stripColumn = (regionX + regionWidth) / tileWidth;
			// When scrolling right, the new column sits just past the visible width.
			stripX = (layer.bufferX + regionWidth + bufferWidth) % bufferWidth;
		} else if (scrollX < 0) {
			// When scrolling left, a column is needed once the left edge passes the cached span,
			// and it goes at the new origin.
			drawColumn = regionX < layer.alignedLeft && (clampMask & 1) == 0;
			stripColumn = regionX / tileWidth;
			stripX = layer.bufferX;
		}

		if (scrollX != 0) {
			// The left part runs from the origin to the end of the buffer; whatever remains of the
			// region wraps to column 0 as the right part.
			layer.leftWidth = bufferWidth - layer.bufferX;
			if (layer.leftWidth >= regionWidth) {
				layer.leftWidth = regionWidth;
				layer.rightWidth = 0;
			} else
				layer.rightWidth = regionWidth - layer.leftWidth;

			if (drawColumn) {
				stripRow = regionY / tileHeight;
				int endTileY = (regionY + regionHeight - 1) / tileHeight;
				stripY = layer.bufferY;
				int tileRowOffset = stripRow * layer.settings[0];
				// The column spans the region's rows, wrapping down through the buffer one tile at
				// a time.
				for (int tileY = stripRow; tileY <= endTileY; tileY++) {
					short tileEntry = layer.tiles[tileRowOffset + stripColumn];
					drawTile(layer, stripX, stripY, tileEntry & 0xFF, (tileEntry & 0xFF00) >> 8);
					tileRowOffset += layer.settings[0];
					stripY = (stripY + tileHeight + bufferHeight) % bufferHeight;
				}
				updated = true;
			}
		}

		if (scrollY > 0) {
			// Rows follow the same rule as columns, using the bottom and top of the cached span.
			drawRow = regionY >= layer.alignedBottom - regionHeight && (clampMask & 4) == 0;
			stripRow = (regionY + regionHeight) / tileHeight;
			stripY = (layer.bufferY + regionHeight + bufferHeight) % bufferHeight;
		} else if (scrollY < 0) {
			drawRow = regionY < layer.alignedTop && (clampMask & 8) == 0;
			stripRow = regionY / tileHeight;
			stripY = layer.bufferY;
		}

		if (scrollY != 0) {
			layer.topHeight = bufferHeight - layer.bufferY;
			if (layer.topHeight >= regionHeight) {
				layer.topHeight = regionHeight;
				layer.bottomHeight = 0;
			} else
				layer.bottomHeight = regionHeight - layer.topHeight;

			if (drawRow) {
				stripColumn = regionX / tileWidth;
				int endTileX = (regionX + regionWidth - 1) / tileWidth;
				stripX = layer.bufferX;
				int tileRowOffset = stripRow * layer.settings[0];
				for (int tileX = stripColumn; tileX <= endTileX; tileX++) {
					short tileEntry = layer.tiles[tileRowOffset + tileX];
					drawTile(layer, stripX, stripY, tileEntry & 0xFF, (tileEntry & 0xFF00) >> 8);
					stripX = (stripX + tileWidth + bufferWidth) % bufferWidth;
				}
				updated = true;
			}
		}

		// The cached span is widened only after a strip was drawn, so the next strip test compares
		// against what the buffer really holds.
		if (updated) {
			layer.alignedLeft = regionX / tileWidth * tileWidth;
			layer.alignedTop = regionY / tileHeight * tileHeight;
			layer.alignedRight = (regionX + regionWidth + ((regionX + regionWidth) % tileWidth > 0 ? tileWidth : 0)) / tileWidth * tileWidth;
			layer.alignedBottom = (regionY + regionHeight + ((regionY + regionHeight) % tileHeight > 0 ? tileHeight : 0)) / tileHeight * tileHeight;
		}
	}

	/**
	 * Tile indices stored in the map start at 1 for the first tile of the set. The tile is drawn,
	 * flipped if needed, into the one-tile view buffer and then copied to the tile buffer at (x,
	 * y), snapped down to a tile boundary. With a 128-wide set and 16-pixel tiles, index 10 reads
	 * the source at (16, 16).
	 */
	private static void drawTile(TileMap layer, int x, int y, int tileIndex, int transform) {
		if (checkKeyB != Constants.checkValues[19])
			return;
		int tileWidth = layer.settings[2];
		int tileHeight = layer.settings[3];
		tileIndex--;

		x = x / tileWidth * tileWidth;
		y = y / tileHeight * tileHeight;
		int tilesPerRow = layer.tileSet.image.getWidth() / tileWidth;
		int srcY = tileIndex / tilesPerRow * tileHeight;
		int srcX = tileIndex % tilesPerRow * tileWidth;

		drawImageDirect(viewDirectGraphics, layer.tileSet, srcX, srcY, tileWidth, tileHeight, transform);

		tileGraphics.drawImage(viewBuffer.image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clears every reference the sprite holds so its memory can be reclaimed; the sprite must not
	 * be drawn afterwards.
	 */
	public static void releaseImage(SpriteSheet image) {
		if (checkKey != Constants.checkValues[18])
			return;
		if (image != null) {
			image.graphics = null;
			image.maskData = null;
			image.image = null;
			image.pixelData = null;
		}
	}

	/**
	 * Blank mutable image paired with its Graphics, for drawing into.
	 */
	public static SpriteSheet createMutableImage(int width, int height) {
		if (checkKey != Constants.checkValues[18])
			return null;
		Image result = Image.createImage(width, height);
		return new SpriteSheet(result, result.getGraphics(), null, null);
	}

	/**
	 * Keeps the encoded bytes and the chunk copied by extractChunk together with the decoded
	 * image, so patchImage can later rebuild it with new chunk data.
	 */
	public static SpriteSheet createImageFromData(byte[] data, int offset, int length) {
		if (checkKey != Constants.checkValues[18])
			return null;
		byte[] extractedImageData = extractChunk(data);
		return new SpriteSheet(Image.createImage(data, offset, length), null, data, extractedImageData);
	}

	/**
	 * Builds a new image from the given sprite's stored bytes, or from the archive entry when
	 * image is null, with the chunk replaced by patchData; the source sprite is left unchanged.
	 */
	public static SpriteSheet patchImage(SpriteSheet image, int entryIndex, byte[] patchData, int transparentColorCount) {
		if (checkKeyB != Constants.checkValues[19])
			return null;
		byte[] imageData = null;
		if (image != null)
			imageData = image.pixelData;
		else
			imageData = getEntryBytes(entryIndex);
		byte[] patchedData = patchBytes(imageData, patchData, transparentColorCount);
		return new SpriteSheet(Image.createImage(patchedData, 0, patchedData.length), null, patchedData, patchData);
	}

	// Replaces the chunk that follows the PNG header and, unless the count is -1,
	// inserts a tRNS chunk at offset 93; chunk CRCs are recomputed.
	public static byte[] patchBytes(byte[] sourceData, byte[] patchData, int transparentColorCount) {
		if (checkKeyB != Constants.checkValues[19])
			return null;
		byte[] result = null;
		byte[] transColor = null;
		// The chunk length is the big-endian word at offset 33, its type sits at 37 and its data
		// at 41, following the PNG layout of the 8-byte signature and the 25-byte header chunk.
		int chunkLength = ((sourceData[33] & 0xFF) << 24) +
				((sourceData[33 + 1] & 0xFF) << 16) +
				((sourceData[33 + 2] & 0xFF) << 8) +
				(sourceData[33 + 3] & 0xFF);

		if (transparentColorCount != -1) {
			// The new chunk is 4 length bytes, 4 type bytes, count bytes of 0xFF, one 0 byte and a
			// 4-byte CRC, 13 + count bytes in all; a count of 2 gives 15 bytes with a stored
			// length of 3.
			transColor = new byte[13 + transparentColorCount];
			for (int i = 0; i < transColor.length; i++) {
				transColor[i] = 0x00;
			}
			int pos = 3;
			// Only the low length byte is written; the upper three stay 0.
			transColor[pos++] = (byte) (transparentColorCount + 1);
			transColor[pos++] = 0x74;
			transColor[pos++] = 0x52;
			transColor[pos++] = 0x4e;
			transColor[pos++] = 0x53;
			for (int i = pos; i < pos + transparentColorCount; i++) {
				transColor[i] = -1;
			}
			pos += transparentColorCount;
			transColor[pos++] = 0;
			result = new byte[sourceData.length + transColor.length];
			System.arraycopy(sourceData, 0, result, 0, 93);
			System.arraycopy(transColor, 0, result, 93, transColor.length);
			System.arraycopy(sourceData, 93, result, 93 + transColor.length,
					sourceData.length - 93);
			// The replaced chunk sits before the insertion point, so its position is the same as
			// in the source.
			System.arraycopy(patchData, 0, result, 41, chunkLength);
			// The CRC covers the chunk type and data, starting after the length word and ending
			// before the CRC slot, as PNG requires.
			int crc = crc32(transColor, 4, transColor[3] + 4);
			result[93 + transColor.length - 4] = (byte) ((crc & 0xFF000000) >> 24);
			result[93 + transColor.length - 3] = (byte) ((crc & 0x00FF0000) >> 16);
			result[93 + transColor.length - 2] = (byte) ((crc & 0x0000FF00) >> 8);
			result[93 + transColor.length - 1] = (byte) (crc & 0x000000FF);
		} else {
			result = new byte[sourceData.length];
			System.arraycopy(sourceData, 0, result, 0, sourceData.length);
			System.arraycopy(patchData, 0, result, 41, chunkLength);
		}

		// The replaced chunk's CRC is recomputed over its type and data, from offset 37 for length
		// + 4 bytes, and written big-endian after the data.
		int crc = crc32(result, 37, chunkLength + 4);
		result[41 + chunkLength] = (byte) ((crc & 0xFF000000) >> 24);
		result[41 + chunkLength + 1] = (byte) ((crc & 0x00FF0000) >> 16);
		result[41 + chunkLength + 2] = (byte) ((crc & 0x0000FF00) >> 8);
		result[41 + chunkLength + 3] = (byte) (crc & 0x000000FF);
		return result;
	}

	/**
	 * Returns a copy of the data of the chunk that starts at offset 33, sized by its big-endian
	 * length word.
	 */
	public static byte[] extractChunk(byte[] sourceData) {
		if (checkKeyB != Constants.checkValues[19])
			return null;
		int chunkLength = ((sourceData[33] & 0xFF) << 24) +
				((sourceData[33 + 1] & 0xFF) << 16) +
				((sourceData[33 + 2] & 0xFF) << 8) +
				(sourceData[33 + 3] & 0xFF);
		byte[] chunkData = new byte[chunkLength];
		System.arraycopy(sourceData, 41, chunkData, 0, chunkData.length);
		return chunkData;
	}

	/**
	 * Stores the low 24 bits of rgb as three bytes at index*3, dropping alpha; index 2 with
	 * 0x112233 writes bytes 6 to 8 as 0x11, 0x22 and 0x33.
	 */
	public static void writePixel(byte[] buffer, int index, int rgb) {
		if (checkKey != Constants.checkValues[18])
			return;
		index *= 3;
		buffer[index] = (byte) ((rgb & 0x00FF0000) >> 16);
		buffer[index + 1] = (byte) ((rgb & 0x0000FF00) >> 8);
		buffer[index + 2] = (byte) (rgb & 0x000000FF);
	}

	/**
	 * Attaches a buffer for readBits and writeBits and rewinds to its first bit.
	 */
	public static void setBitBuffer(byte[] bitBuffer) {
		if (checkKey != Constants.checkValues[18])
			return;
		GameEngine.bitBuffer = bitBuffer;
		bitPosition = 0;
	}

	/**
	 * Reads bitCount bits, most significant first, building the value from its high bit down; with
	 * a first byte of 0xA0, readBits(3) returns 5 and leaves the position at 3.
	 */
	public static int readBits(int bitCount) {
		if (checkKeyB != Constants.checkValues[19])
			return 0;
		int result = 0;
		for (int i = 1; i <= bitCount; i++) {
			int byteIndex = bitPosition >> 3;
			result += ((bitBuffer[byteIndex] >> (7 - (bitPosition - (byteIndex << 3)))) & 1) << (bitCount - i);
			bitPosition++;
		}
		return result;
	}

	/**
	 * Writes the low bitCount bits of value, high bit first, setting or clearing each target bit
	 * and leaving the others untouched; reads and writes share bitPosition, so each continues
	 * where the other stopped.
	 */
	public static void writeBits(int value, int bitCount) {
		if (checkKey != Constants.checkValues[18])
			return;
		int byteIndex = 0, bitMask = 0;
		for (int i = 1; i <= bitCount; i++) {
			byteIndex = bitPosition >> 3;
			bitMask = 1 << (7 - (bitPosition - (byteIndex << 3)));
			if ((value & (1 << (bitCount - i))) != 0)
				bitBuffer[byteIndex] |= bitMask;
			else
				bitBuffer[byteIndex] &= (byte) (0xFF ^ bitMask);
			bitPosition++;
		}
	}

	/**
	 * Requests a collection and then sleeps 40 ms; an interrupted sleep is ignored.
	 */
	public static void collectGarbage() {
		if (checkKey != Constants.checkValues[18])
			return;
		try {
			System.gc();
			Thread.sleep(40);
		} catch (Exception exc) {
		}
	}
}
