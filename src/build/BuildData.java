/*
 * Reads d.txt from the directory named by the first argument, groups each header line with the
 * indented lines that follow it, and encodes each numbered entry according to its kind word. The
 * encoded entries are kept in a TreeMap keyed by entry number and written as the single file d in
 * the output directory named by the second argument. That file holds the total size, the entry
 * count, count+1 little-endian offsets (the last one marks the end), and then the entry bytes. A
 * midi line writes silent MIDI files instead of an entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step: turns src/data/d.txt into the resource archive /d (the format GameEngine.loadArchive
 * reads) and writes a silent MIDI file /m<n> for every track its midi line names. A line
 * "N kind args" starts entry N; lines that begin with white space continue it.
 */
public class BuildData {
	/**
	 * The tile byte for a character is its index here plus one, so '.' becomes 1 and '#' becomes
	 * 2; a character not in the string becomes 0.
	 */
	static final String TILE_CHARS = ".#~+=*%&@$";

	public static void main(String[] args) throws IOException {
		File out = new File(args[1]);
		out.mkdirs();
		TreeMap<Integer, byte[]> entries = new TreeMap<>();
		List<String> lines = Files.readAllLines(new File(args[0], "d.txt").toPath());
		for (int i = 0; i < lines.size(); i++) {
			String head = lines.get(i);
			if (head.isBlank() || head.startsWith("//"))
				continue;
			List<String> body = new ArrayList<>();
			// Only a non-empty line starting with white space continues the entry, so an empty
			// line ends the body.
			while (i + 1 < lines.size() && !lines.get(i + 1).isEmpty() && Character.isWhitespace(lines.get(i + 1).charAt(0)))
				body.add(lines.get(++i).stripLeading());
			String[] w = head.trim().split("\\s+");
			if (w[0].equals("midi")) {
				for (int k = 1; k < w.length; k++)
					Files.write(new File(out, "m" + w[k]).toPath(), midi());
				continue;
			}
			// A repeated entry number replaces the earlier bytes.
			entries.put(Integer.parseInt(w[0]), entry(w, body));
		}
		// The count comes from the largest key; with no entries, lastKey throws.
		int count = entries.lastKey() + 1;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] offsets = new int[count + 1];
		// An 8-byte header plus 4 bytes per offset: with entries 0 and 2 only, count is 3 and base
		// is 24, and entry 1 gets the same offset as entry 2, so its length is zero.
		int base = 8 + 4 * (count + 1);
		for (int n = 0; n < count; n++) {
			offsets[n] = base + data.size();
			byte[] e = entries.get(n);
			if (e != null)
				data.write(e);
		}
		offsets[count] = base + data.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		le(file, base + data.size(), 4);
		le(file, count, 4);
		for (int o : offsets)
			le(file, o, 4);
		data.writeTo(file);
		Files.write(new File(out, "d").toPath(), file.toByteArray());
	}

	static byte[] entry(String[] w, List<String> body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		switch (w[1]) {
			case "png":
				// With cell 0, every pixel uses the single given colour.
				return png(num(w[2]), num(w[3]), new int[] {Integer.parseInt(w[4], 16)}, 0);
			case "tiles": {
				int[] colours = new int[w.length - 2];
				for (int k = 0; k < colours.length; k++)
					colours[k] = Integer.parseInt(w[k + 2], 16);
				// A strip of 16x16 tiles, one per colour, left to right.
				return png(16 * colours.length, 16, colours, 16);
			}
			case "pal":
				return palette(new int[] {Integer.parseInt(w[2], 16)});
			case "bytes":
				for (String v : words(w, body))
					b.write(num(v));
				return b.toByteArray();
			case "bits": {
				List<String> vs = words(w, body);
				long acc = 0;
				int bits = 0;
				for (String v : vs) {
					String[] p = v.split(":");
					// Shifts acc left by the field width and ORs in the value masked to that
					// width: "5:3" then "1:5" gives 0b10100001, so 0xA1 is written once 8 bits are
					// held.
					acc = (acc << num(p[1])) | (num(p[0]) & ((1L << num(p[1])) - 1));
					bits += num(p[1]);
					while (bits >= 8) {
						b.write((int) (acc >> (bits - 8)));
						bits -= 8;
					}
				}
				// Leftover bits are padded with zeros at the low end of a last byte.
				if (bits > 0)
					b.write((int) (acc << (8 - bits)));
				return b.toByteArray();
			}
			case "text":
				for (String line : body) {
					b.write(line.getBytes("ISO-8859-1"));
					b.write(0);
				}
				return b.toByteArray();
			case "frames":
				for (String line : body) {
					String[] v = line.split("\\s+");
					int repeat = v[0].startsWith("*") ? num(v[0].substring(1)) : 1;
					int first = v[0].startsWith("*") ? 1 : 0;
					for (int r = 0; r < repeat; r++) {
						// The frame count is the number of values after the optional "*n" divided
						// by six; "*n" writes the whole line n times.
						b.write((v.length - first) / 6);
						for (int k = first; k < v.length; k++)
							b.write(num(v[k]));
					}
				}
				return b.toByteArray();
			case "map":
				return map(body);
		}
		throw new IOException("unknown kind " + w[1]);
	}

	/** Map entry: width, height, one tile byte a cell, then the level contents Stage reads. */
	static byte[] map(List<String> body) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		List<String> rows = new ArrayList<>();
		List<int[]> ents = new ArrayList<>();
		int start = -1, music = -1;
		for (String line : body) {
			String[] v = line.split("\\s+");
			// A one-word line is a tile row, and the map width is taken from the first row.
			if (v.length == 1) {
				rows.add(line);
				continue;
			}
			switch (v[0]) {
				case "start": start = num(v[1]) - 115; continue;
				case "music": music = num(v[1]); continue;
				// Lower-precedence | makes this 0x8000 | (a << 6) | b: "u 2 5" gives 0x8085.
				case "u": ents.add(rect(0x8000 | num(v[1]) << 6 | num(v[2]), v, 3)); continue;
				case "o": ents.add(rect(0xC000 | num(v[1]) << 6 | num(v[2]), v, 3)); continue;
				case "x": ents.add(rect(0x2000 | num(v[1]), v, 2)); continue;
				case "e": ents.add(rect(0x4000 | (num(v[1]) - 115), v, 2)); continue;
				case "p": ents.add(rect(0x6000 | num(v[1]), v, 2)); continue;
				// A z record has header 0.
				case "z": ents.add(rect(0, v, 1)); continue;
			}
		}
		b.write(rows.get(0).length());
		b.write(rows.size());
		for (String row : rows)
			for (char c : row.toCharArray())
				b.write(TILE_CHARS.indexOf(c) + 1);
		le(b, ents.size(), 2);
		for (int[] e : ents)
			for (int x : e)
				le(b, x, 2);
		// A missing start or music stays -1 and is written as 0xFF.
		b.write(start);
		b.write(music);
		return b.toByteArray();
	}

	/** A record of header and the tile rectangle l t r b, in map pixels with r and b past the last tile. */
	static int[] rect(int header, String[] v, int at) {
		// Tiles 1 2 3 4 give 16, 32, 64, 80.
		return new int[] {header, num(v[at]) * 16, num(v[at + 1]) * 16, (num(v[at + 2]) + 1) * 16, (num(v[at + 3]) + 1) * 16};
	}

	static List<String> words(String[] w, List<String> body) {
		List<String> out = new ArrayList<>();
		for (int k = 2; k < w.length; k++)
			out.add(w[k]);
		for (String line : body)
			for (String v : line.split("[\\s,]+"))
				if (!v.isEmpty())
					out.add(v);
		return out;
	}

	static int num(String s) {
		return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
	}

	static void le(ByteArrayOutputStream b, int v, int n) {
		for (int k = 0; k < n; k++)
			b.write(v >> (8 * k));
	}

	static byte[] palette(int[] colours) {
		// 16 RGB triples; unused entries stay black.
		byte[] p = new byte[48];
		for (int k = 0; k < colours.length; k++) {
			p[3 * k] = (byte) (colours[k] >> 16);
			p[3 * k + 1] = (byte) (colours[k] >> 8);
			p[3 * k + 2] = (byte) colours[k];
		}
		return p;
	}

	/**
	 * An indexed 4-bit PNG whose 16-colour PLTE chunk follows the header at byte 33. With cell 0
	 * every pixel has colour 0; otherwise each cell-wide column band has the next colour.
	 */
	static byte[] png(int width, int height, int[] colours, int cell) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			// Filter type 0 (none) starts each row.
			raw.write(0);
			for (int x = 0; x < width; x += 2)
				raw.write(cell == 0 ? 0 : (x / cell) << 4 | ((x + 1) / cell));
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		byte[] buf = new byte[raw.size() + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		new DataOutputStream(ihdr).writeInt(width);
		new DataOutputStream(ihdr).writeInt(height);
		// Bit depth 4 and colour type 3 (indexed), then compression, filter and interlace methods
		// 0.
		ihdr.write(new byte[] {4, 3, 0, 0, 0});
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "PLTE", palette(colours));
		chunk(png, "IDAT", idat);
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		DataOutputStream out = new DataOutputStream(png);
		// The CRC covers the type and the data, not the length.
		out.writeInt(data.length);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}

	/** A one-track MIDI file that holds one silent bar. */
	static byte[] midi() {
		// Format 0, one track, 96 ticks per quarter; the track is a 384-tick delta (0x83 0x00,
		// four quarters) followed by end-of-track.
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
	}
}
