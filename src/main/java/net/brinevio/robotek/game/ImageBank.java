package net.brinevio.robotek.game;

import mojo.Element;
import mojo.GlConstants;
import mojo.Graphics;
import mojo.Music;
import mojo.Sound;
import mojo.Sprite;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * The game's asset bank and a base of its event listeners (onEvent of Element). Images are the asset files
 * img/&lt;id&gt;.png (textures of scrolling backgrounds tex/&lt;id&gt;.png), sounds
 * sounds/&lt;id&gt;.wav, music music/&lt;id&gt;; the static helpers also write quads into vertex
 * arrays (16.16 positions, texture coordinates as 16.16 fractions of the texture) and read and
 * write the JSON and base64url text of the game server.
 */
public class ImageBank extends Element
{
	/** Images by id, loaded on first use and kept. */
	private static final java.util.HashMap<Integer, Sprite> images = new java.util.HashMap<Integer, Sprite>();
	private static final java.util.HashMap<Integer, Sprite> textures = new java.util.HashMap<Integer, Sprite>();
	private static final java.util.HashMap<Integer, Music> music = new java.util.HashMap<Integer, Music>();

	/** The images every menu and the map use, loaded by preload while the splash shows. */
	private static final int[] preloaded = {1, 2, 4, 7, 24, 36, 41, 42, 64, 65, 68, 69, 70, 71};

	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

	/** Image id, loaded once and shared (again after a caller has released it). */
	public static Sprite get(int id)
	{
		Sprite sprite = images.get(id);
		if (sprite == null || sprite.isEmpty())
		{
			sprite = Sprite.load("img/" + id + ".png");
			images.put(id, sprite);
		}
		return sprite;
	}

	public static Sprite getImage(int id)
	{
		return get(id);
	}

	public static Sprite load(int id)
	{
		return get(id);
	}

	public static Sprite loadImage(int id)
	{
		return get(id);
	}

	public static Sprite loadIcon(int id)
	{
		return get(id);
	}

	public static Sprite loadTileSprite(int id)
	{
		return get(id);
	}

	public static Sprite getFrameImage(int id)
	{
		return get(id);
	}

	/** Image id as a sprite of its own, which the caller releases. */
	public static Sprite loadSprite(int id)
	{
		return Sprite.load("img/" + id + ".png");
	}

	/** Texture id of the scrolling backgrounds (a separate id space). */
	public static Sprite getTextureImage(int id)
	{
		Sprite sprite = textures.get(id);
		if (sprite == null || sprite.isEmpty())
		{
			sprite = Sprite.load("tex/" + id + ".png");
			textures.put(id, sprite);
		}
		return sprite;
	}

	public static Sound loadSound(int id)
	{
		return new Sound(id);
	}

	public static Music getMusic(int id)
	{
		Music track = music.get(id);
		if (track == null)
		{
			track = new Music(id);
			music.put(id, track);
		}
		return track;
	}

	public static void preload()
	{
		for (int i = 0; i < preloaded.length; i++)
		{
			get(preloaded[i]);
		}
	}

	// ---- vertex arrays: 4 vertices per quad (top left, top right, bottom left, bottom right)

	/** The corners x0,y0 .. x1,y1 into the two ints at offset of each of 4 vertices stride apart. */
	public static void putRect(int[] data, int offset, int stride, int x0, int y0, int x1, int y1)
	{
		data[offset] = x0;
		data[offset + 1] = y0;
		data[offset + stride] = x1;
		data[offset + stride + 1] = y0;
		data[offset + stride * 2] = x0;
		data[offset + stride * 2 + 1] = y1;
		data[offset + stride * 3] = x1;
		data[offset + stride * 3 + 1] = y1;
	}

	public static void writeSize(int[] data, int offset, int stride, int x0, int y0, int x1, int y1)
	{
		putRect(data, offset, stride, x0, y0, x1, y1);
	}

	/** Texture coordinates of the pixel rectangle x, y, w, h of texture. */
	public static void putTexCoords(int[] data, int offset, int stride, Texture texture, int x, int y, int w, int h)
	{
		int tw = texture.getWidth();
		int th = texture.getHeight();
		putRect(data, offset, stride, (x << 16) / tw, (y << 16) / th, (x + w << 16) / tw, (y + h << 16) / th);
	}

	public static void writePlacement(int[] data, int offset, int stride, Texture texture, int x, int y, int w, int h)
	{
		putTexCoords(data, offset, stride, texture, x, y, w, h);
	}

	public static void writeQuad(int[] data, int offset, int stride, Texture texture, int x, int y, int w, int h)
	{
		putTexCoords(data, offset, stride, texture, x, y, w, h);
	}

	/** Texture coordinates of the pixel rectangle x, y, w, h of a page pageWidth by pageHeight. */
	public static void setTexCoords(int[] data, int offset, int stride, short pageWidth, short pageHeight, short x, short y, short w, short h)
	{
		putRect(data, offset, stride, (x << 16) / pageWidth, (y << 16) / pageHeight, (x + w << 16) / pageWidth, (y + h << 16) / pageHeight);
	}

	/** The colour into the int at offset of each of 4 vertices stride apart. */
	public static void putColor(int[] data, int offset, int stride, int argb)
	{
		for (int i = 0; i < 4; i++)
		{
			data[offset + stride * i] = argb;
		}
	}

	public static void setColor(int[] data, int offset, int stride, int argb)
	{
		putColor(data, offset, stride, argb);
	}

	/** An index buffer that draws quads 0..quads-1 as two triangles each. */
	public static VertexBuffer createQuadIndices(int quads)
	{
		int[] indices = new int[quads * 6];
		for (int i = 0; i < quads; i++)
		{
			indices[i * 6] = i * 4;
			indices[i * 6 + 1] = i * 4 + 1;
			indices[i * 6 + 2] = i * 4 + 2;
			indices[i * 6 + 3] = i * 4 + 2;
			indices[i * 6 + 4] = i * 4 + 1;
			indices[i * 6 + 5] = i * 4 + 3;
		}
		VertexBuffer buffer = Graphics.createBuffer(GlConstants.POS_TEX, indices.length * 4, false);
		buffer.write(indices, 0, 0, indices.length);
		return buffer;
	}

	public static VertexBuffer createVertexBuffer(int quads)
	{
		return createQuadIndices(quads);
	}

	public static VertexBuffer createBatch(int quads)
	{
		return createQuadIndices(quads);
	}

	// ---- JSON

	/** The JSON object text, or null when it is no object. */
	public static ObjectMap parse(String text)
	{
		Object value = parseJson(text);
		return value instanceof ObjectMap ? (ObjectMap) value : null;
	}

	public static ObjectMap parseObject(String text)
	{
		return parse(text);
	}

	/** The JSON array text, or null when it is no array. */
	public static ObjectList parseArray(String text)
	{
		Object value = parseJson(text);
		return value instanceof ObjectList ? (ObjectList) value : null;
	}

	/** The value under key as text, or def. */
	public static String getString(ObjectMap map, String key, String def)
	{
		Object value = map == null ? null : map.get(key);
		return value == null ? def : String.valueOf(value);
	}

	public static Object param(ObjectMap map, String key, Object def)
	{
		Object value = map == null ? null : map.get(key);
		return value == null ? def : value;
	}

	/** The value under key as an int, or def when it is missing or no number. */
	public static int getInt(ObjectMap map, String key, int def)
	{
		Object value = map == null ? null : map.get(key);
		if (value instanceof Number)
		{
			return ((Number) value).intValue();
		}
		try
		{
			return value == null ? def : Integer.parseInt(String.valueOf(value));
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	/** The JSON text of map (strings, numbers, booleans, maps and lists). */
	public static String encode(ObjectMap map)
	{
		StringBuilder out = new StringBuilder();
		write(out, map);
		return out.toString();
	}

	private static void write(StringBuilder out, Object value)
	{
		if (value instanceof ObjectMap)
		{
			ObjectMap map = (ObjectMap) value;
			Object[] keys = map.keysArray();
			out.append('{');
			for (int i = 0; i < keys.length; i++)
			{
				if (i > 0) out.append(',');
				write(out, String.valueOf(keys[i]));
				out.append(':');
				write(out, map.get(keys[i]));
			}
			out.append('}');
		}
		else if (value instanceof ObjectList)
		{
			ObjectList list = (ObjectList) value;
			out.append('[');
			for (int i = 0; i < list.size(); i++)
			{
				if (i > 0) out.append(',');
				write(out, list.get(i));
			}
			out.append(']');
		}
		else if (value instanceof Number || value instanceof Boolean || value == null)
		{
			out.append(value);
		}
		else
		{
			String s = value.toString();
			out.append('"');
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == '"' || c == '\\') out.append('\\').append(c);
				else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
				else out.append(c);
			}
			out.append('"');
		}
	}

	private static Object parseJson(String text)
	{
		if (text == null) return null;
		try
		{
			int[] pos = {0};
			return readValue(text, pos);
		}
		catch (RuntimeException e)
		{
			return null;
		}
	}

	private static Object readValue(String s, int[] pos)
	{
		skipSpace(s, pos);
		char c = s.charAt(pos[0]);
		if (c == '{')
		{
			ObjectMap map = new ObjectMap();
			pos[0]++;
			skipSpace(s, pos);
			if (s.charAt(pos[0]) == '}')
			{
				pos[0]++;
				return map;
			}
			while (true)
			{
				skipSpace(s, pos);
				String key = (String) readValue(s, pos);
				skipSpace(s, pos);
				pos[0]++; // ':'
				map.put(key, readValue(s, pos));
				skipSpace(s, pos);
				if (s.charAt(pos[0]++) == '}') return map;
			}
		}
		if (c == '[')
		{
			ObjectList list = new ObjectList();
			pos[0]++;
			skipSpace(s, pos);
			if (s.charAt(pos[0]) == ']')
			{
				pos[0]++;
				return list;
			}
			while (true)
			{
				list.add(readValue(s, pos));
				skipSpace(s, pos);
				if (s.charAt(pos[0]++) == ']') return list;
			}
		}
		if (c == '"')
		{
			StringBuilder out = new StringBuilder();
			for (pos[0]++; (c = s.charAt(pos[0]++)) != '"';)
			{
				if (c == '\\')
				{
					c = s.charAt(pos[0]++);
					switch (c)
					{
						case 'n': c = '\n'; break;
						case 't': c = '\t'; break;
						case 'r': c = '\r'; break;
						case 'b': c = '\b'; break;
						case 'f': c = '\f'; break;
						case 'u': c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16); pos[0] += 4; break;
					}
				}
				out.append(c);
			}
			return out.toString();
		}
		int start = pos[0];
		while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
		String word = s.substring(start, pos[0]);
		if (word.equals("null")) return null;
		if (word.equals("true")) return Boolean.TRUE;
		if (word.equals("false")) return Boolean.FALSE;
		if (word.indexOf('.') >= 0 || word.indexOf('e') >= 0 || word.indexOf('E') >= 0) return Double.valueOf(word);
		long value = Long.parseLong(word);
		return value == (int) value ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
	}

	private static void skipSpace(String s, int[] pos)
	{
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
	}

	// ---- base64url

	/** len bytes of data from offset as base64url text without padding. */
	public static String encodeBase64(byte[] data, int offset, int len)
	{
		StringBuilder out = new StringBuilder((len * 4 + 2) / 3);
		for (int i = 0; i < len; i += 3)
		{
			int n = Math.min(3, len - i);
			int bits = (data[offset + i] & 0xff) << 16;
			if (n > 1) bits |= (data[offset + i + 1] & 0xff) << 8;
			if (n > 2) bits |= data[offset + i + 2] & 0xff;
			for (int j = 0; j <= n; j++)
			{
				out.append(BASE64.charAt(bits >> (18 - 6 * j) & 63));
			}
		}
		return out.toString();
	}

	/** The bytes of base64 or base64url text (padding optional). */
	public static byte[] decode(String text)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			int v = c == '+' ? 62 : c == '/' ? 63 : BASE64.indexOf(c);
			if (v < 0) continue;
			bits = bits << 6 | v;
			count += 6;
			if (count >= 8)
			{
				count -= 8;
				out.write(bits >> count & 0xff);
			}
		}
		return out.toByteArray();
	}
}
