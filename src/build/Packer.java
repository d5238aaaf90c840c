import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.Deflater;

import javax.imageio.ImageIO;

/**
 * Builds the game's resources, as its loaders read them, from the text files in the data folder:
 * /resources.arh (strings, font data, palettes), /levels.pak, the fonts and sprite sheets (.img),
 * the placeholder art (.png) and the silent sounds (.mid). Run by Maven: java Packer.java DATA OUT
 */
public class Packer {

	static final String[] SOUNDS = { "title", "explosion", "boost", "clash", "barrel" };

	static File out;

	public static void main(String[] args) throws IOException {
		File data = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();

		String[] strings = new String[149];
		TreeSet<Character> chars = new TreeSet<>();
		for (char c : " 0123456789:.-$T".toCharArray()) {
			chars.add(c);
		}
		for (String[] f : fields(data, "strings.txt", 2)) {
			strings[Integer.parseInt(f[0])] = f[1].replace("\\n", "\n");
		}
		ByteArrayOutputStream rc = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(rc);
		dos.writeInt(strings.length);
		for (String s : strings) {
			dos.writeUTF(s == null ? "" : s);
			for (char c : (s == null ? "" : s).toCharArray()) {
				if (c != '\n') {
					chars.add(c);
				}
			}
		}
		StringBuilder glyphs = new StringBuilder();
		for (char c : chars) {
			glyphs.append(c);
		}

		List<Object[]> archive = new ArrayList<>();
		archive.add(new Object[] { "rc", rc.toByteArray() });
		archive.add(new Object[] { "sfd", font("font_small", glyphs.toString(), 4, 7) });
		archive.add(new Object[] { "mfd", font("font_midle", glyphs.toString(), 6, 10) });
		for (String[] f : fields(data, "palettes.txt", 0)) {
			archive.add(new Object[] { f[0], palette(f, 1) });
		}
		dos = new DataOutputStream(new FileOutputStream(new File(out, "resources.arh")));
		dos.writeShort(archive.size());
		for (Object[] entry : archive) {
			byte[] bytes = (byte[]) entry[1];
			dos.writeUTF((String) entry[0]);
			dos.writeShort(bytes.length);
			dos.write(bytes);
		}
		dos.close();

		// the helmet sheet: 3 tiles of 16 x 16, in colours 0, 1, 2 of its palette; the boat: 13 tiles of 32 x 16
		int[][] helm = new int[16][48];
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 48; x++) {
				helm[y][x] = x / 16;
			}
		}
		writeImg("helm", palette(new String[] { "e0e0e0", "e0e0e0", "e0e0e0" }, 0), new byte[0], helm);
		writeImg("player", palette(new String[] { "e0e0e0" }, 0), new byte[0], new int[16][13 * 32]);

		levels(fields(data, "levels.txt", 0));

		for (String[] f : fields(data, "art.txt", 0)) {
			BufferedImage image = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
					BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					image.setRGB(x, y, Integer.parseInt(f[3], 16));
				}
			}
			ImageIO.write(image, "png", new File(out, f[0] + ".png"));
		}

		// a silent MIDI file: one track that only sets the tempo and ends after half a second
		byte[] midi = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 11, 0,
				(byte) 0xff, 0x51, 3, 7, (byte) 0xa1, 0x20, 96, (byte) 0xff, 0x2f, 0 };
		for (String name : SOUNDS) {
			Files.write(new File(out, name + ".mid").toPath(), midi);
		}
	}

	/**
	 * The lines of a data file that are not empty or comments, split into at most p_limit fields (0: no limit).
	 */
	static List<String[]> fields(File p_data, String p_name, int p_limit) throws IOException {
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(new File(p_data, p_name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				result.add(p_limit == 0 ? line.trim().split("\\s+") : line.split(" ", p_limit));
			}
		}
		return result;
	}

	static byte[] palette(String[] p_colours, int p_from) {
		byte[] palette = new byte[3 * (p_colours.length - p_from)];
		for (int i = p_from; i < p_colours.length; i++) {
			int rgb = Integer.parseInt(p_colours[i], 16);
			palette[3 * (i - p_from)] = (byte) (rgb >> 16);
			palette[3 * (i - p_from) + 1] = (byte) (rgb >> 8);
			palette[3 * (i - p_from) + 2] = (byte) rgb;
		}
		return palette;
	}

	/**
	 * Writes a font image, one row of glyphs, each a box of colour 1 framed by colour 2 (the space is
	 * transparent colour 0), and returns its font data: the glyph widths and the characters.
	 */
	static byte[] font(String p_image, String p_chars, int p_width, int p_height) throws IOException {
		byte[] widths = new byte[p_chars.length()];
		int total = 0;
		for (int i = 0; i < widths.length; i++) {
			widths[i] = (byte) (".,:;!'il ".indexOf(p_chars.charAt(i)) >= 0 ? p_width - 1 : p_width);
			total += widths[i];
		}
		int[][] pixels = new int[p_height][total];
		for (int i = 0, x0 = 0; i < widths.length; x0 += widths[i++]) {
			for (int y = 1; p_chars.charAt(i) != ' ' && y < p_height - 1; y++) {
				for (int x = x0; x < x0 + widths[i] - 1; x++) {
					boolean edge = y == 1 || y == p_height - 2 || x == x0 || x == x0 + widths[i] - 2;
					pixels[y][x] = edge ? 2 : 1;
				}
			}
		}
		writeImg(p_image, palette(new String[] { "ffffff", "000000", "808080" }, 0), new byte[] { 0 }, pixels);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		dos.writeByte(2);
		dos.writeInt(widths.length);
		dos.writeByte(1);
		dos.write(widths);
		dos.writeInt(1);
		dos.writeByte(0);
		dos.writeUTF(p_chars);
		return bytes.toByteArray();
	}

	/**
	 * Writes NAME.img: the palette, one frame of 8 bits a pixel with its tRNS bytes, size and
	 * zlib-compressed PNG scanlines.
	 */
	static void writeImg(String p_name, byte[] p_palette, byte[] p_trns, int[][] p_pixels) throws IOException {
		int h = p_pixels.length;
		int w = p_pixels[0].length;
		byte[] raw = new byte[h * (w + 1)];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				raw[y * (w + 1) + 1 + x] = (byte) p_pixels[y][x];
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] idat = new byte[raw.length + 64];
		int length = deflater.deflate(idat);

		DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, p_name + ".img")));
		dos.writeShort(p_palette.length);
		dos.write(p_palette);
		dos.writeByte(1);
		dos.writeByte(8);
		dos.writeByte(p_trns.length);
		dos.write(p_trns);
		dos.writeShort(w);
		dos.writeShort(h);
		dos.writeShort(length);
		dos.write(idat, 0, length);
		dos.close();
	}

	/**
	 * Writes /levels.pak: the level count, an offset for each level, then each level's lap length,
	 * height (the water's width, 110), item count and items.
	 */
	static void levels(List<String[]> p_lines) throws IOException {
		List<ByteArrayOutputStream> levels = new ArrayList<>();
		List<int[]> items = new ArrayList<>();
		int lap = 0;
		for (int i = 0; i <= p_lines.size(); i++) {
			if (i == p_lines.size() || p_lines.get(i)[0].equals("level")) {
				if (i > 0) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bytes);
					dos.writeInt(lap);
					dos.writeInt(110);
					dos.writeShort(items.size());
					for (int[] item : items) {
						dos.writeInt(item[0]);
						dos.writeInt(item[1]);
						dos.writeByte(item[2]);
					}
					levels.add(bytes);
					items.clear();
				}
				if (i < p_lines.size()) {
					lap = Integer.parseInt(p_lines.get(i)[1]);
				}
			} else {
				String[] f = p_lines.get(i);
				items.add(new int[] { Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]) });
			}
		}
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, "levels.pak")));
		dos.writeShort(levels.size());
		int offset = 0;
		for (ByteArrayOutputStream level : levels) {
			dos.writeInt(offset);
			offset += level.size();
		}
		for (ByteArrayOutputStream level : levels) {
			level.writeTo(dos);
		}
		dos.close();
	}
}
