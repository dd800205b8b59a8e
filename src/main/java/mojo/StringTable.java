package mojo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of a binary data file held in memory: big-endian numbers, strings as written by
 * DataOutputStream.writeUTF, counted arrays, 1-byte presence flags and the objects of the
 * numbered pack (see Resource). Positions are byte offsets from the start of the file.
 */
public class StringTable {

	private byte[] data;

	private int position;

	public StringTable(byte[] data) {
		this.data = data;
	}

	/** A reader over the asset file name, or null when the app has no such asset. */
	public static StringTable open(String name) {
		byte[] bytes = readAsset(name);
		return bytes == null ? null : new StringTable(bytes);
	}

	/** The bytes of the asset file path, or null when it is missing. */
	static byte[] readAsset(String path) {
		try {
			InputStream in = GameActivity.context.getAssets().open(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public byte readByte() {
		return data[position++];
	}

	/** One byte; anything but 0 is true. */
	public boolean readBoolean() {
		return data[position++] != 0;
	}

	public int readShort() {
		int value = (short) (((data[position] & 0xff) << 8) | (data[position + 1] & 0xff));
		position += 2;
		return value;
	}

	public int readInt() {
		int value = ((data[position] & 0xff) << 24) | ((data[position + 1] & 0xff) << 16)
				| ((data[position + 2] & 0xff) << 8) | (data[position + 3] & 0xff);
		position += 4;
		return value;
	}

	/** An element count, written as an int. */
	public int readSize() {
		return readInt();
	}

	/** An ARGB colour, written as an int. */
	public int readColor() {
		return readInt();
	}

	/** A string written by writeUTF: an unsigned short byte length, then modified UTF-8. */
	public String readString() {
		int length = ((data[position] & 0xff) << 8) | (data[position + 1] & 0xff);
		try {
			String s = new DataInputStream(new ByteArrayInputStream(data, position, length + 2)).readUTF();
			position += length + 2;
			return s;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A block of text whose lines are separated by '\n', stored as one string. */
	public String readText() {
		return readString();
	}

	/** The lines of a text table: a short count, then that many strings. */
	public String[] readLines() {
		return readStringArray();
	}

	/** Same as readText. */
	public String strings() {
		return readString();
	}

	/** A short count, then that many shorts. */
	public short[] readShortArray() {
		short[] values = new short[readShort()];
		readShorts(values, 0, values.length);
		return values;
	}

	/** count shorts into values from offset. */
	public void readShorts(short[] values, int offset, int count) {
		for (int i = 0; i < count; i++) {
			values[offset + i] = (short) readShort();
		}
	}

	/** A short count, then that many strings. */
	public String[] readStringArray() {
		String[] values = new String[readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = readString();
		}
		return values;
	}

	/** The strings of a string table file: a short count, then that many strings. */
	public String[] getStrings() {
		return readStringArray();
	}

	/** A short count, then that many bytes. */
	public byte[] readBytes() {
		byte[] values = new byte[readShort()];
		System.arraycopy(data, position, values, 0, values.length);
		position += values.length;
		return values;
	}

	/** Reads the presence flag of an optional field: true when the field follows. */
	public boolean hasField() {
		return data[position++] != 0;
	}

	/** Same as hasField. */
	public boolean hasNext() {
		return hasField();
	}

	/** Same as hasField. */
	public boolean hasOptional() {
		return hasField();
	}

	/**
	 * An object: a short tag, 0 for null, -1 followed by the int id of a numbered object (the same
	 * instance Resource.get gives), or the tag of a new object followed by what its read hook reads.
	 */
	public Object readObject() {
		return Resource.readEntry(this, -1);
	}

	/** The object that makes up the content of the record being read. */
	public Object getContent() {
		return readObject();
	}

	/** An index that the record gives, as a short (a map's background texture 0..4). */
	public int getIndex() {
		return readShort();
	}

	public void skip(int count) {
		position += count;
	}

	public void seek(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	/** Lets go of the file's bytes. */
	public void close() {
		data = null;
	}
}
