/*
 * Reads and writes big-endian primitives, length-prefixed byte arrays and strings over one byte
 * array, using a cursor (position) and an end bound (limit). Each read and write first checks that
 * the value fits before limit and throws RuntimeException if it does not. A writer gets a
 * fixed-size array that never grows. A reader starts with no array and needs setBuffer before any
 * read. Strings and byte arrays carry an unsigned 16-bit length prefix, so each holds at most
 * 65535 encoded bytes.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;

/**
 * Custom byte stream including support for normal data types as well as String and byte[].
 * Strings are stored as UTF-8 prefixed by their encoded length.
 */
public final class ByteStream {
	/**
	 * Shared result for every zero-length readBytes, so callers get the same instance each time.
	 */
	private static final byte[] EMPTY = {};

	private byte[] buffer;
	private int position;
	/**
	 * Exclusive end bound that no read or write may pass.
	 */
	private int limit;

	/**
	 * Creates a new instance for writing a stream from scratch.
	 */
	public ByteStream(int initialSize) {
		buffer = new byte[initialSize];
		// The whole array is writable and is never reallocated, so writing past initialSize
		// throws.
		limit = buffer.length;
	}

	/**
	 * Creates a new instance for reading from a set of data.
	 */
	public ByteStream() {
	}

	/**
	 * Sets the buffer to read from.
	 */
	public final void setBuffer(byte[] data, int off, int len) {
		buffer = data;
		// Reading starts at off and stops len bytes later.
		position = off;
		limit = off + len;
	}

	/**
	 * Returns the underlying buffer (for writing).
	 */
	public final byte[] getBuffer() {
		return buffer;
	}

	/**
	 * Gets the current position within the buffer.
	 */
	public final int getPosition() {
		return position;
	}

	/**
	 * Rewinds the stream (for reading previously written).
	 */
	public final void rewind() {
		position = 0;
		// After writing, reads are bounded by the full array length, not by the last written
		// position.
		limit = buffer.length;
	}

	public final void skipLong(int count) {
		if (position + 8 > limit) {
			throw new RuntimeException();
		}
		position += 8;
	}

	/**
	 * Reads a signed byte.
	 */
	public final int readByte() {
		if (position + 1 > limit) {
			throw new RuntimeException();
		}
		return buffer[position++];
	}

	/**
	 * Reads a signed short.
	 */
	public final int readShort() {
		if (position + 2 > limit) {
			throw new RuntimeException();
		}
		int off = position;
		position += 2;
		byte[] buffer = this.buffer;
		// The high byte is left signed so the result sign-extends: bytes 0xFF 0xFE give (-1 << 8)
		// | 0xFE = -2.
		return ((buffer[off] << 8) |
					((buffer[off + 1] & 0xff) << 0));
	}

	/**
	 * Reads a signed int.
	 */
	public final int readInt() {
		if (position + 4 > limit) {
			throw new RuntimeException();
		}
		int off = position;
		position += 4;
		byte[] buffer = this.buffer;
		return (
					(buffer[off +  0] << 24) |
					((buffer[off +  1] & 0xff) << 16) |
					((buffer[off +  2] & 0xff) <<  8) |
					((buffer[off +  3] & 0xff) <<  0)
				);
	}

	/**
	 * Reads a signed long.
	 */
	public final long readLong() {
		if (position + 8 > limit) {
			throw new RuntimeException();
		}
		int off = position;
		position += 8;
		byte[] buffer = this.buffer;
		// Every byte is masked before widening so no sign bits leak into the higher bytes.
		return (
					((long) (buffer[off + 0] & 0xff) << 56) |
					((long) (buffer[off + 1] & 0xff) << 48) |
					((long) (buffer[off + 2] & 0xff) << 40) |
					((long) (buffer[off + 3] & 0xff) << 32) |
					((long) (buffer[off + 4] & 0xff) << 24) |
					((long) (buffer[off + 5] & 0xff) << 16) |
					((long) (buffer[off + 6] & 0xff) << 8) |
					((long) (buffer[off + 7] & 0xff) << 0)
				);
	}

	public final String readString() {
		if (position + 2 > limit) {
			throw new RuntimeException();
		}
		int off = position;
		// The prefix is consumed before the body is checked, so a failure later in this method
		// leaves position two bytes further on.
		position += 2;
		byte[] buffer = this.buffer;
		// The length is unsigned and counts encoded bytes, not characters: 0xFF 0xFF means 65535
		// bytes.
		int strlen = ((((buffer[off] & 0xff) << 8) |
					(buffer[off + 1] & 0xff) << 0));
		String ret;
		if (strlen == 0) {
			ret = "";
		} else {
			// Work out how many characters there are.
			int src = position;
			// All code assumes end to be last position to read from.
			int end = src + strlen;
			if (end > limit) {
				throw new RuntimeException();
			}
			int len = 0;
			// The first pass sizes the char array by skipping 1, 2 or 3 bytes per lead byte. A
			// stray byte counts as one character here and is rejected in the second pass.
			for (int ii = src; ii < end; ) {
				len++;
				int b = buffer[ii++] & 0xff;
				switch (b >> 4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				break;
				case 12: case 13:
				ii += 1;
				break;
				case 14:
				ii += 2;
				break;
				case 8: case 9: case 10: case 11: case 15:
				default:
				break;
				}
			}

			char[] str = new char[len];

			off = 0;
			while (src < end) {
				int b = buffer[src++] & 0xff;
				switch (b >> 4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				str[off++] = (char) b;
				break;
				case 12: case 13: {
				if (src + 1 > end) {
					throw new RuntimeException();
				}
				// Continuation bytes must have the form 10xxxxxx. Example: 0xC3 0xA9 gives (0x03
				// << 6) | 0x29 = 0xE9.
				int b2 = buffer[src++];
				if ((b2 & 0xc0) != 0x80) {
					throw new RuntimeException();
				}
				str[off++] = (char) (((b & 0x1f) << 6) | (b2 & 0x3f));
				break;
				}
				case 14: {
				if (src + 2 > end) {
					throw new RuntimeException();
				}
				int b2 = buffer[src++];
				int b3 = buffer[src++];
				if ((b2 & 0xc0) != 0x80 || (b3 & 0xc0) != 0x80) {
					throw new RuntimeException();
				}
				str[off++] = (char) (((b & 0x0f) << 12) | ((b2 & 0x3f) << 6) | ((b3 & 0x3f) << 0));
				break;
				}
				// Bare continuation bytes and four-byte lead bytes are rejected, so only
				// characters in the 16-bit range can be read.
				case 8: case 9: case 10: case 11: case 15:
				default:
				throw new RuntimeException();
				}
			}
			// Position moves past the body only once all of it has decoded.
			position = src;

			ret = GameActivity.newString(str, 0, str.length); // new String
		}
		return ret;
	}

	/**
	 * Reads exactly length ints and no count prefix, so data from writeInts needs its count read
	 * first with readShort.
	 */
	public final void readInts(int[] values, int offset, int length) {
		for (int j = 0; j < length; j++) {
			values[offset++] = readInt();
		}
	}

	public final byte[] readBytes() {
		// Masked so that lengths from 32768 to 65535 stay positive.
		int len = readShort() & 0xffff;
		byte[] ret;
		if (len == 0) {
			ret = EMPTY;
		} else {
			ret = new byte[len];
			checkRange(0, ret.length, ret.length);
			if (position + len > limit) {
				throw new RuntimeException();
			}
			GameActivity.arraycopy(buffer, position, ret, 0, len);
			position += len;
		}
		return ret;
	}

	/**
	 * Writes a signed byte.
	 */
	public final void writeByte(int v) {
		if (position >= limit) {
			throw new RuntimeException();
		}
		buffer[position++] = (byte) v;
	}

	/**
	 * Writes a signed short.
	 */
	public final void writeShort(int v) {
		if (position + 2 > limit) {
			throw new RuntimeException();
		}
		int off = position;
		position += 2;
		byte[] buffer = this.buffer;
		buffer[off + 0] = (byte) ((v >> 8) & 0xff);
		buffer[off + 1] = (byte) ((v >> 0) & 0xff);
	}

	/**
	 * Writes a signed int.
	 */
	public final void writeInt(int v) {
		if (position + 4 > limit) {
			throw new RuntimeException();
		}
		int off = position;
		position += 4;
		byte[] buffer = this.buffer;
		buffer[off + 0] = (byte) ((v >> 24) & 0xff);
		buffer[off + 1] = (byte) ((v >> 16) & 0xff);
		buffer[off + 2] = (byte) ((v >> 8) & 0xff);
		buffer[off + 3] = (byte) ((v >> 0) & 0xff);
	}

	/**
	 * Writes a signed long.
	 */
	public final void writeLong(long v) {
		if (position + 8 > limit) {
			throw new RuntimeException();
		}
		int off = position;
		position += 8;
		byte[] buffer = this.buffer;
		buffer[off + 0] = (byte) ((v >> 56) & 0xff);
		buffer[off + 1] = (byte) ((v >> 48) & 0xff);
		buffer[off + 2] = (byte) ((v >> 40) & 0xff);
		buffer[off + 3] = (byte) ((v >> 32) & 0xff);
		buffer[off + 4] = (byte) ((v >> 24) & 0xff);
		buffer[off + 5] = (byte) ((v >> 16) & 0xff);
		buffer[off + 6] = (byte) ((v >> 8) & 0xff);
		buffer[off + 7] = (byte) ((v >> 0) & 0xff);
	}



	/**
	 * Writes a String.
	 */
	public final void writeString(String str) {
		if (str == null) {
			// Null is written as a zero length, so it reads back as an empty string.
			writeShort(0);
		} else {
			int strlen = str.length();
			int utflen = 0;
			for (int i = 0; i < strlen; i++) {
				int c = str.charAt(i);
				// Character 0 falls to the two-byte branch, so encoded strings never contain a
				// zero byte. Surrogate halves each take three bytes.
				if ((c >= 0x0001) && (c <= 0x007F)) {
					utflen++;
				} else if (c > 0x07FF) {
					utflen += 3;
				} else {
					utflen += 2;
				}
				if (utflen > 65535) {
					throw new RuntimeException();
				}
			}

			// Room is checked before the prefix goes out, so an over-long string leaves the stream
			// unchanged.
			if (position + 2 + utflen > limit) {
				throw new RuntimeException();
			}

			writeShort(utflen);

			byte[] data = buffer;
			// Read after writeShort has advanced position, so the body starts right after the
			// prefix.
			int off = position;
			for (int i = 0; i < strlen; i++) {
				int c = str.charAt(i);
				if ((c >= 0x0001) && (c <= 0x007F)) {
					data[off++] = (byte) c;
				} else if (c > 0x07FF) {
					data[off++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
					data[off++] = (byte) (0x80 | ((c >> 6) & 0x3F));
					data[off++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				} else {
					data[off++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
					data[off++] = (byte) (0x80 | ((c >> 0) & 0x3F));
				}
			}
			position = off;
		}
	}

	/**
	 * Writes a byte[] prefixed by its length as a short.
	 */
	public final void writeBytes(byte[] ba) {
		// The prefix is written before the body is checked, so if the body does not fit, the
		// prefix is already written.
		writeShort(ba.length);
		int len = ba.length;
		checkRange(0, len, ba.length);
		if (position + len > limit) {
			throw new RuntimeException();
		}
		GameActivity.arraycopy(ba, 0, buffer, position, len);
		position += len;
	}

	public final void writeInts(int[] values) {
		// For now only support smaller than 64kx4.
		writeShort(values.length);
		for (int idx = 0; idx < values.length; ++idx) {
			writeInt(values[idx]);
		}
	}


	private static void checkRange(int off, int len, int size) {
		// ORing the four values sets the sign bit if any of them is negative. That covers a
		// negative off or len, an off+len that overflows, and an off+len past size, all in one
		// comparison.
		if (((off | len | (off + len) | (size - (off + len))) < 0)) {
			throw new RuntimeException();
		}
	}
}
