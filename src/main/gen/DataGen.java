import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * The build's data generator: turns the readable text under src/main/data into the binary assets
 * the game reads (the numbered pack "game", the tables "fragments" and "figures", the ShapeSet
 * "figure.shapes" with its atlas page, placeholder images, tones and music), and copies the plain
 * files of src/main/assets. All binary data is big-endian, strings as DataOutputStream.writeUTF.
 * Run: java src/main/gen/DataGen.java src/main/data target/generated-assets
 */
public class DataGen {

	/** Field widths of the figure table: true where Figure.init reads an int, false for a short. */
	static boolean WIDE_OFFSET = true, WIDE_COLOR = true, WIDE_ORIGIN = true, WIDE_TRANSLATE = true, WIDE_VALUES = true;

	static File out;

	public static void main(String[] args) throws IOException {
		File in = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		copyTree(new File(in.getParentFile(), "assets").toPath(), out.toPath());
		writeFile("game", new Pack().build(read(new File(in, "game.txt"))));
		figures(read(new File(in, "figures.txt")));
		media(read(new File(in, "media.txt")));
	}

	// ---------------------------------------------------------------- tokens

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** Splits text into tokens: "quoted strings" (kept with their quote), # comments dropped. */
	static List<String> tokens(String text) {
		List<String> list = new ArrayList<>();
		int i = 0, n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '#') {
				while (i < n && text.charAt(i) != '\n') i++;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder("\"");
				for (i++; i < n && text.charAt(i) != '"'; i++) {
					char d = text.charAt(i);
					if (d == '\\') {
						d = text.charAt(++i);
						d = d == 'n' ? '\n' : d;
					}
					sb.append(d);
				}
				i++;
				list.add(sb.toString());
			} else {
				int s = i;
				while (i < n && !Character.isWhitespace(text.charAt(i))) i++;
				list.add(text.substring(s, i));
			}
		}
		return list;
	}

	/** A number: decimal, 0x hex, or with a '.' a 16.16 fixed-point value. */
	static long num(String t) {
		if (t.indexOf('.') >= 0) return Math.round(Double.parseDouble(t) * 65536);
		if (t.startsWith("0x") || t.startsWith("-0x")) return Long.parseLong(t.replace("0x", ""), 16);
		return Long.parseLong(t);
	}

	// ---------------------------------------------------------------- pack "game"

	/**
	 * Assembles game.txt. "@id Class" (or "@a-b Class": one record per id, $id and $k replaced)
	 * starts a record; i8/bool/i16/i32/str set the type of the values after them; i16[ str[ bytes[
	 * ... ] write a short count and the items; obj Class writes its tag, ref n writes -1 and n, null
	 * writes 0, opt/none a presence byte 1/0. "tag Class n" names a tag, "def name ... end" a macro.
	 */
	static class Pack {
		Map<String, Integer> tags = new HashMap<>();
		Map<String, List<String>> macros = new HashMap<>();
		TreeMap<Integer, byte[]> records = new TreeMap<>();

		byte[] build(String text) throws IOException {
			List<String> t = tokens(text);
			int i = 0;
			while (i < t.size()) {
				String w = t.get(i);
				if (w.equals("tag")) {
					tags.put(t.get(i + 1), (int) num(t.get(i + 2)));
					i += 3;
				} else if (w.equals("def")) {
					int e = i;
					while (!t.get(e).equals("end")) e++;
					List<String> body = new ArrayList<>(t.subList(i + 2, e));
					macros.put(t.get(i + 1), body);
					t.subList(i, e + 1).clear();
				} else if (w.startsWith("@")) {
					String[] r = w.substring(1).split("-");
					int a = Integer.parseInt(r[0]), b = r.length > 1 ? Integer.parseInt(r[1]) : a;
					String cls = t.get(i + 1);
					int e = i + 2;
					while (e < t.size() && !t.get(e).startsWith("@") && !t.get(e).equals("def") && !t.get(e).equals("tag")) e++;
					List<String> body = t.subList(i + 2, e);
					for (int id = a; id <= b; id++) {
						ByteArrayOutputStream bo = new ByteArrayOutputStream();
						DataOutputStream d = new DataOutputStream(bo);
						d.writeShort(tag(cls));
						emit(d, body, id, id - a);
						if (records.put(id, bo.toByteArray()) != null) throw new IOException("record " + id + " twice");
					}
					i = e;
				} else {
					throw new IOException("unexpected " + w);
				}
			}
			int count = Math.max(516, records.lastKey() + 1);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(bo);
			d.writeInt(count);
			int pos = 0;
			for (int id = 0; id <= count; id++) {
				d.writeInt(pos);
				byte[] r = records.get(id);
				pos += r == null ? 0 : r.length;
			}
			for (byte[] r : records.values()) d.write(r);
			System.out.println("DataGen: game " + records.size() + " records, " + bo.size() + " bytes");
			return bo.toByteArray();
		}

		int tag(String cls) throws IOException {
			Integer v = tags.get(cls);
			if (v == null) throw new IOException("no tag for " + cls);
			return v;
		}

		void emit(DataOutputStream d, List<String> body, int id, int k) throws IOException {
			String mode = null;
			List<DataOutputStream> stack = new ArrayList<>();
			List<ByteArrayOutputStream> bufs = new ArrayList<>();
			List<int[]> counts = new ArrayList<>();
			List<String> modes = new ArrayList<>();
			List<String> t = expand(body);
			for (int i = 0; i < t.size(); i++) {
				String w = t.get(i);
				if (!w.startsWith("\"")) w = w.replace("$id", "" + id).replace("$k", "" + k);
				switch (w) {
					case "i8": case "bool": case "i16": case "i32": case "str":
						mode = w;
						continue;
					case "i16[": case "str[": case "bytes[":
						modes.add(mode);
						mode = w.equals("bytes[") ? "i8" : w.substring(0, w.length() - 1);
						stack.add(d);
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						bufs.add(b);
						counts.add(new int[1]);
						d = new DataOutputStream(b);
						continue;
					case "]": {
						int last = stack.size() - 1;
						DataOutputStream outer = stack.remove(last);
						outer.writeShort(counts.remove(last)[0]);
						outer.write(bufs.remove(last).toByteArray());
						d = outer;
						mode = modes.remove(last);
						continue;
					}
					case "obj": d.writeShort(tag(t.get(++i))); continue;
					case "ref": d.writeShort(-1); d.writeInt((int) num(t.get(++i).replace("$id", "" + id))); continue;
					case "null": d.writeShort(0); continue;
					case "opt": d.writeByte(1); continue;
					case "none": d.writeByte(0); continue;
				}
				if (!counts.isEmpty()) counts.get(counts.size() - 1)[0]++;
				if (w.startsWith("\"")) {
					if (!"str".equals(mode)) throw new IOException("string " + w + " in mode " + mode + " at record " + id);
					d.writeUTF(w.substring(1));
					continue;
				}
				long v = num(w);
				if (mode == null || mode.equals("str")) throw new IOException("number " + w + " in mode " + mode + " at record " + id);
				switch (mode) {
					case "i8": case "bool": d.writeByte((int) v); break;
					case "i16": d.writeShort((int) v); break;
					default: d.writeInt((int) v);
				}
			}
			if (!stack.isEmpty()) throw new IOException("open [ in record " + id);
		}

		List<String> expand(List<String> body) {
			List<String> r = new ArrayList<>();
			for (String w : body) {
				List<String> m = macros.get(w);
				if (m != null) r.addAll(expand(m)); else r.add(w);
			}
			return r;
		}
	}

	// ---------------------------------------------------------------- figures

	/**
	 * figures.txt: "shape id w h colour form [word]" puts a rectangle on the atlas page (fragment id =
	 * shape id); "fig ids part..." gives figures (a later line replaces an earlier one) whose part
	 * is "fragment" or "fragment@x,y" (centre in pixels), then "spin n" (part 0 turns once over n
	 * frames) or "hold n" (n frames, still).
	 */
	static void figures(String text) throws IOException {
		TreeMap<Integer, int[]> shapes = new TreeMap<>();
		Map<Integer, String> words = new HashMap<>();
		TreeMap<Integer, List<String>> figs = new TreeMap<>();
		for (String line : text.split("\n")) {
			List<String> t = tokens(line);
			if (t.isEmpty()) continue;
			if (t.get(0).equals("shape")) {
				shapes.put((int) num(t.get(1)), new int[] {(int) num(t.get(2)), (int) num(t.get(3)), (int) num(t.get(4)), form(t.get(5))});
				if (t.size() > 6) words.put((int) num(t.get(1)), String.join(" ", t.subList(6, t.size())));
			} else if (t.get(0).equals("fig")) {
				String[] r = t.get(1).split("-");
				int a = Integer.parseInt(r[0]), b = r.length > 1 ? Integer.parseInt(r[1]) : a;
				for (int id = a; id <= b; id++) figs.put(id, t.subList(2, t.size()));
			}
		}
		// Atlas: one page, shapes in rows.
		int nShapes = shapes.lastKey() + 1, pageW = 512, x = 0, y = 0, rowH = 0;
		int[][] rects = new int[nShapes][];
		for (int s = 0; s < nShapes; s++) {
			int[] sh = shapes.get(s);
			if (sh == null) sh = new int[] {8, 8, -1, 0};
			if (x + sh[0] > pageW) { x = 0; y += rowH + 2; rowH = 0; }
			rects[s] = new int[] {x, y, sh[0], sh[1], sh[2], sh[3]};
			x += sh[0] + 2;
			rowH = Math.max(rowH, sh[1]);
		}
		int pageH = Integer.highestOneBit(y + rowH) * 2;
		BufferedImage page = new BufferedImage(pageW, pageH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = page.createGraphics();
		for (int s = 0; s < nShapes; s++) paint(g, rects[s][0], rects[s][1], rects[s][2], rects[s][3], rects[s][4], rects[s][5], words.get(s));
		g.dispose();
		new File(out, "figure").mkdirs();
		ImageIO.write(page, "png", new File(out, "figure/0.png"));

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bo);
		d.writeShort(1);
		d.writeUTF("0.png");
		d.writeShort(pageW);
		d.writeShort(pageH);
		d.writeShort(nShapes);
		for (int[] r : rects) {
			d.writeShort(0);
			for (int j = 0; j < 4; j++) d.writeShort(r[j]);
		}
		writeFile("figure.shapes", bo.toByteArray());

		// fragments: fragment i = shape i, no points.
		bo = new ByteArrayOutputStream();
		d = new DataOutputStream(bo);
		d.writeInt(nShapes);
		for (int i = 0; i <= nShapes; i++) d.writeShort(0);
		for (int i = 0; i < nShapes; i++) {
			d.writeInt(i);
			d.writeShort(0);
			d.writeInt(0);
		}
		writeFile("fragments", bo.toByteArray());

		int count = figs.lastKey() + 1;
		bo = new ByteArrayOutputStream();
		d = new DataOutputStream(bo);
		d.writeInt(count);
		for (int i = 0; i <= count; i++) d.writeShort(0);
		for (int id = 0; id < count; id++) {
			List<String> t = figs.get(id);
			if (t == null) t = List.of("0");
			List<int[]> parts = new ArrayList<>();
			int spin = 0, frames = 0;
			for (int i = 0; i < t.size(); i++) {
				String w = t.get(i);
				if (w.equals("spin") || w.equals("hold")) {
					frames = (int) num(t.get(++i));
					spin = w.equals("spin") ? 360 : 0;
					continue;
				}
				String[] p = w.split("@");
				int frag = Integer.parseInt(p[0]), px = 0, py = 0;
				if (p.length > 1) {
					String[] xy = p[1].split(",");
					px = Integer.parseInt(xy[0]);
					py = Integer.parseInt(xy[1]);
				}
				parts.add(new int[] {frag, px, py});
			}
			d.writeInt(frames > 0 ? 1 : 0);
			d.writeInt(frames > 0 ? 2 : 0);
			d.writeInt(parts.size());
			for (int j = 0; j < parts.size(); j++) {
				int[] p = parts.get(j);
				int[] r = rects[p[0]];
				d.writeInt(p[0]);
				wide(d, WIDE_OFFSET, (r[2] / 2) << 16 | (r[3] / 2));
				wide(d, WIDE_COLOR, -1);
				d.writeByte(0);
				wide(d, WIDE_ORIGIN, WIDE_ORIGIN ? 65536 : 32767);
				wide(d, WIDE_ORIGIN, WIDE_ORIGIN ? 65536 : 32767);
				d.writeShort(0);
				wide(d, WIDE_TRANSLATE, p[1] << 16);
				wide(d, WIDE_TRANSLATE, p[2] << 16);
				if (j == 0 && frames > 0) {
					d.writeInt(1);
					d.writeByte(3);
					d.writeInt(2);
					d.writeInt(0);
					d.writeInt(frames);
					d.writeInt(2);
					wide(d, WIDE_VALUES, 0);
					wide(d, WIDE_VALUES, spin);
				} else {
					d.writeInt(0);
				}
			}
			d.writeInt(0);
		}
		writeFile("figures", bo.toByteArray());
		System.out.println("DataGen: " + count + " figures, " + nShapes + " fragments");
	}

	static void wide(DataOutputStream d, boolean wide, int v) throws IOException {
		if (wide) d.writeInt(v); else d.writeShort(v);
	}

	// ---------------------------------------------------------------- images and sounds

	static final String[] FORMS = {"rect", "round", "oval", "tri", "frame", "bar"};

	static int form(String s) {
		for (int i = 0; i < FORMS.length; i++) if (FORMS[i].equals(s)) return i;
		throw new IllegalArgumentException("form " + s);
	}

	/** One solid shape in colour argb, with an optional word on it in black or white. */
	static void paint(Graphics2D g, int x, int y, int w, int h, int argb, int form, String label) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(argb, true));
		switch (form) {
			case 1: g.fillRoundRect(x, y, w, h, Math.min(w, h) / 2, Math.min(w, h) / 2); break;
			case 2: g.fillOval(x, y, w, h); break;
			case 3: g.fillPolygon(new int[] {x, x + w, x + w / 2}, new int[] {y + h, y + h, y}, 3); break;
			// rect, frame and bar: one solid rectangle.
			default: g.fillRect(x, y, w, h);
		}
		if (label != null) {
			try {
				int size = Math.max(8, Math.min(h * 3 / 5, w * 6 / 5 / Math.max(1, label.length())));
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
				int r = argb >> 16 & 255, gr = argb >> 8 & 255, b = argb & 255;
				g.setColor(r * 3 + gr * 6 + b > 1200 ? Color.BLACK : Color.WHITE);
				int tw = g.getFontMetrics().stringWidth(label);
				g.drawString(label, x + (w - tw) / 2, y + (h + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2);
			} catch (Throwable e) {
				// No font on this machine: the shape alone.
			}
		}
	}

	/**
	 * media.txt: "img id w h colour form [word]" (img/id.png), "tex id w h colour form"
	 * (tex/id.png), "snd ids ms hz" (sounds/id.wav; hz 0 = silence), "music id ms hz..." (music/id.wav).
	 */
	static void media(String text) throws IOException {
		int n = 0;
		for (String line : text.split("\n")) {
			List<String> t = tokens(line);
			if (t.isEmpty()) continue;
			String k = t.get(0);
			String[] r = t.get(1).split("-");
			int a = Integer.parseInt(r[0]), b = r.length > 1 ? Integer.parseInt(r[1]) : a;
			for (int id = a; id <= b; id++, n++) {
				if (k.equals("img") || k.equals("tex")) {
					int w = (int) num(t.get(2)), h = (int) num(t.get(3));
					BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = im.createGraphics();
					String label = t.size() > 6 ? String.join(" ", t.subList(6, t.size())).replace("\"", "") : null;
					paint(g, 0, 0, w, h, (int) num(t.get(4)), form(t.get(5)), label);
					g.dispose();
					new File(out, k).mkdirs();
					ImageIO.write(im, "png", new File(out, k + "/" + id + ".png"));
				} else {
					int ms = (int) num(t.get(2));
					int[] hz = new int[t.size() - 3];
					for (int j = 0; j < hz.length; j++) hz[j] = (int) num(t.get(3 + j));
					writeFile((k.equals("snd") ? "sounds/" : "music/") + id + ".wav", wav(ms, hz));
				}
			}
		}
		System.out.println("DataGen: " + n + " media files");
	}

	/** 8-bit mono 8 kHz WAV: the tones one after another over ms, quiet square waves. */
	static byte[] wav(int ms, int[] hz) throws IOException {
		int rate = 8000, len = rate * ms / 1000;
		byte[] pcm = new byte[len];
		for (int i = 0; i < len; i++) {
			int f = hz[Math.min(hz.length - 1, i * hz.length / len)];
			pcm[i] = (byte) (f == 0 ? 128 : ((i * f * 2 / rate) % 2 == 0 ? 128 + 24 : 128 - 24));
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write("RIFF".getBytes("US-ASCII"));
		le(bo, 36 + len, 4);
		bo.write("WAVEfmt ".getBytes("US-ASCII"));
		le(bo, 16, 4);
		le(bo, 1, 2);
		le(bo, 1, 2);
		le(bo, rate, 4);
		le(bo, rate, 4);
		le(bo, 1, 2);
		le(bo, 8, 2);
		bo.write("data".getBytes("US-ASCII"));
		le(bo, len, 4);
		bo.write(pcm);
		return bo.toByteArray();
	}

	static void le(ByteArrayOutputStream bo, int v, int n) {
		for (int i = 0; i < n; i++) bo.write(v >> (8 * i) & 255);
	}

	// ---------------------------------------------------------------- files

	static void writeFile(String name, byte[] data) throws IOException {
		File f = new File(out, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	static void copyTree(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from)) return;
		try (var walk = Files.walk(from)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path dst = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(dst);
				else Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
