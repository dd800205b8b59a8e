/*
 * Big-endian cursor over a byte array for packet payloads. Writers fill from position up to limit,
 * flip turns the written bytes into a readable range starting at 0, and clear reopens the whole
 * array for writing. Every read and write checks against limit and throws a bare RuntimeException
 * instead of growing, so a capacity-256 buffer holds at most 256 bytes. wrap points a buffer at a
 * slice of an existing array without copying, which is how PacketQueue hands out stored packets.
 * The no-argument form has no array until wrap is called.
 */
package net.brinevio.robotek.game;

public final class PacketBuffer {
    private static final byte[] EMPTY = new byte[0];
    public byte[] data;
    public int position;
    public int limit;

    public PacketBuffer() {
    }

    public PacketBuffer(int capacity) {
        data = new byte[capacity];
        // Starts ready for writing across the whole array.
        limit = capacity;
    }

    final void wrap(byte[] source, int offset, int length) {
        data = source;
        position = offset;
        limit = offset + length;
    }

    public final void flip() {
        // After writing 10 bytes, position 10 becomes limit 10 with position 0, ready to read
        // those bytes.
        limit = position;
        position = 0;
    }

    public final void clear() {
        position = 0;
        limit = data.length;
    }

    public final int readByte() {
        if (position + 1 > limit) {
            throw new RuntimeException();
        }
        // Returns a signed value from -128 to 127; callers mask with 0xFF for the unsigned form.
        return data[position++];
    }

    public final int readShort() {
        if (position + 2 > limit) {
            throw new RuntimeException();
        }
        final int offset = position;
        position += 2;
        final byte[] src = data;
        // The high byte is sign-extended, so bytes FF FE read as -2; readBytes masks with 0xFFFF
        // to get 65534.
        return (src[offset] << 8) | (src[offset + 1] & 0xFF);
    }

    public final int readInt() {
        if (position + 4 > limit) {
            throw new RuntimeException();
        }
        final int offset = position;
        position += 4;
        final byte[] src = data;
        // Bytes 00 00 01 02 read as 258.
        return (src[offset + 0] << 24) | ((src[offset + 1] & 0xFF) << 16) |
                ((src[offset + 2] & 0xFF) << 8) | ((src[offset + 3] & 0xFF) << 0);
    }

    public final long readLong() {
        if (position + 8 > limit) {
            throw new RuntimeException();
        }
        final int offset = position;
        position += 8;
        final byte[] src = data;
        // Every byte is masked before the shift, so no byte's sign spreads into the higher bits.
        return ((long) (src[offset + 0] & 0xFF) << 56) | ((long) (src[offset + 1] & 0xFF) << 48) |
                ((long) (src[offset + 2] & 0xFF) << 40) | ((long) (src[offset + 3] & 0xFF) << 32) |
                ((long) (src[offset + 4] & 0xFF) << 24) | ((long) (src[offset + 5] & 0xFF) << 16) |
                ((long) (src[offset + 6] & 0xFF) << 8) | ((long) (src[offset + 7] & 0xFF) << 0);
    }

    // Reads a modified UTF-8 string prefixed by its 16-bit byte length.
    public final String readString() {
        if (position + 2 > limit) {
            throw new RuntimeException();
        }

        int offset = position;
        // The prefix is consumed before the length checks, so a failing read leaves position two
        // bytes on.
        position += 2;
        byte[] src = data;
        // Unsigned, 0 to 65535 bytes.
        int utfLength = ((src[offset] & 0xFF) << 8) | (src[offset + 1] & 0xFF);
        if (utfLength == 0) {
            return "";
        }
        offset = position;
        src = data;
        int end = offset + utfLength;
        if (end > limit) {
            throw new RuntimeException();
        }

        int byte0, byte1, byte2;
        int len = 0;
        int next = offset;
        // The first pass only counts chars so the array is sized exactly. It skips continuation
        // bytes without checking them, and lead bytes 0x80 to 0xBF or 0xF0 and up count as one
        // char here but throw in the second pass.
        while (next < end) {
            len++;
            byte0 = src[next++] & 0xFF;
            switch (byte0 >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                case 12:
                case 13:
                    next++;
                    break;
                case 14:
                    next += 2;
                    break;
                default:
                    break;
            }
        }

        char[] buf = new char[len];
        len = 0;
        while (offset < end) {
            byte0 = src[offset++] & 0xFF;
            switch (byte0 >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: {
                    buf[len++] = (char) byte0;
                    break;
                }
                case 12:
                case 13: {
                    if (offset + 1 > end) {
                        throw new RuntimeException();
                    }
                    byte1 = src[offset++];
                    if ((byte1 & 0xC0) != 0x80) {
                        throw new RuntimeException();
                    }
                    // For C3 A9: (0x03 << 6) | 0x29 = 0xE9, the char é.
                    buf[len++] = (char) (((byte0 & 0x1F) << 6) | ((byte1 & 0x3F) << 0));
                    break;
                }
                case 14: {
                    if (offset + 2 > end) {
                        throw new RuntimeException();
                    }
                    byte1 = src[offset++];
                    byte2 = src[offset++];
                    if ((byte1 & 0xC0) != 0x80 || (byte2 & 0xC0) != 0x80) {
                        throw new RuntimeException();
                    }
                    // For E2 82 AC: 0x2000 | 0x80 | 0x2C = 0x20AC, the euro sign.
                    buf[len++] = (char) (((byte0 & 0x0F) << 12) |
                            ((byte1 & 0x3F) << 6) |
                            ((byte2 & 0x3F) << 0));
                    break;
                }
                default: {
                    throw new RuntimeException();
                }
            }
        }
        // Position moves past the string only when all of it decoded.
        position = offset;
        return mojo.GameActivity.newString(buf, 0, buf.length);
    }

    /**
     * The length is the unsigned 16-bit prefix of writeBytes; 0 returns the shared empty array.
     */
    public final byte[] readBytes() {
        byte[] result;
        int len = readShort() & 0xFFFF;
        if (len == 0) {
            result = EMPTY;
        } else {
            result = new byte[len];
            checkBounds(0, len, result.length);
            // Checked after the length prefix is read, so a failure leaves position two bytes on.
            if (position + len > limit) {
                throw new RuntimeException();
            }
            mojo.GameActivity.arraycopy(data, position, result, 0, len);
            position += len;
        }
        return result;
    }

    public final void writeByte(int v) {
        if (position >= limit) {
            throw new RuntimeException();
        }
        // Keeps only the low 8 bits of v.
        data[position++] = (byte) v;
    }

    public final void writeShort(int v) {
        if (position + 2 > limit) {
            throw new RuntimeException();
        }
        int offset = position;
        position += 2;
        final byte[] data = this.data;
        data[offset + 0] = (byte) ((v >> 8) & 0xFF);
        // Only the low 16 bits are written.
        data[offset + 1] = (byte) ((v >> 0) & 0xFF);
    }

    public final void writeInt(int v) {
        if (position + 4 > limit) {
            throw new RuntimeException();
        }
        final int offset = position;
        position += 4;
        final byte[] data = this.data;
        data[offset + 0] = (byte) ((v >> 24) & 0xFF);
        data[offset + 1] = (byte) ((v >> 16) & 0xFF);
        data[offset + 2] = (byte) ((v >> 8) & 0xFF);
        data[offset + 3] = (byte) ((v >> 0) & 0xFF);
    }

    public final void writeLong(long v) {
        if (position + 8 > limit) {
            throw new RuntimeException();
        }
        final int offset = position;
        position += 8;
        final byte[] data = this.data;
        data[offset + 0] = (byte) ((v >> 56) & 0xFF);
        data[offset + 1] = (byte) ((v >> 48) & 0xFF);
        data[offset + 2] = (byte) ((v >> 40) & 0xFF);
        data[offset + 3] = (byte) ((v >> 32) & 0xFF);
        data[offset + 4] = (byte) ((v >> 24) & 0xFF);
        data[offset + 5] = (byte) ((v >> 16) & 0xFF);
        data[offset + 6] = (byte) ((v >> 8) & 0xFF);
        data[offset + 7] = (byte) ((v >> 0) & 0xFF);
    }

    public final void writeString(String str) {
        if (str == null) {
            // Null is written as an empty string, so readString gives "" back.
            writeShort(0);
        } else {
            int len = str.length();
            int utfLen = 0;
            for (int i = 0; i < len; i++) {
                final char ch = str.charAt(i);
                // Char 0 takes two bytes (C0 80), so no zero byte appears in the output; "héllo"
                // encodes to 6 bytes behind the prefix 00 06.
                if (ch > 0x0000 && ch <= 0x007F) {
                    utfLen++;
                } else if (ch == 0x0000 || (ch >= 0x0080 && ch <= 0x07FF)) {
                    utfLen += 2;
                } else {
                    utfLen += 3;
                }
                if (utfLen > 0xFFFF) {
                    // Throws before anything is written once the encoded length passes 65535.
                    throw new RuntimeException();
                }
            }
            // Room for the prefix and all bytes is checked before writing, so a string that does
            // not fit leaves the buffer unchanged.
            if (position + 2 + utfLen > limit) {
                throw new RuntimeException();
            }
            writeShort(utfLen);
            int offset = position;
            byte[] dest = data;
            for (int i = 0; i < len; i++) {
                final char ch = str.charAt(i);
                if (ch > 0x0000 && ch <= 0x007F) {
                    dest[offset++] = (byte) ch;
                } else if (ch == 0x0000 || (ch >= 0x0080 && ch <= 0x07FF)) {
                    dest[offset++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                    dest[offset++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
                } else {
                    dest[offset++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                    dest[offset++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                    dest[offset++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
                }
            }
            position = offset;
        }
    }

    public final void writeBytes(byte[] v) {
        // The prefix is written before the room check, so on failure position is already two bytes
        // on.
        writeShort(v.length);
        final int len = v.length;
        checkBounds(0, len, v.length);
        if (position + len > limit) {
            throw new RuntimeException();
        }
        mojo.GameActivity.arraycopy(v, 0, data, position, len);
        position += len;
    }

    private static void checkBounds(int off, int len, int size) {
        // The OR is negative if any term is, which also catches off + len overflowing or running
        // past size.
        if ((off | len | (off + len) | (size - (off + len))) < 0) {
            throw new RuntimeException();
        }
    }
}
