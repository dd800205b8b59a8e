/*
 * Holds the data packets a DiscoveryLink reads, in arrival order. push copies a packet's remaining
 * bytes behind a length byte at writePos and wraps to 0 once the write position reaches 4096. peek
 * and pop hand out views into storage through wrap, so a view stays valid only until later pushes
 * reuse that space. The 256 spare bytes past 4096 let a packet that starts near the end finish
 * without splitting.
 */
package net.brinevio.robotek.game;

// Ring buffer of packets, each stored behind a one-byte length.
final class PacketQueue {
    private int capacity = 4096;
    private byte[] storage = new byte[capacity + 256];
    private int readPos;
    private int writePos;
    private int count;

    public PacketQueue(int capacity) {
    }

    public final boolean push(PacketBuffer src) {
        boolean ok = false;
        final byte[] srcData = src.data;
        final int length = src.limit - src.position;
        final int srcPos = src.position;
        // The length must fit the one-byte prefix, so packets over 255 bytes are refused with
        // false.
        if (length < 0 || length > 0xFF) {
            return false;
        }
        // Room test: the queue is empty, or the writer is ahead of the reader, or the wrapped
        // writer's packet ends by readPos. With readPos 100 and writePos 40, a 50-byte packet
        // (ends at 91) fits and a 60-byte one (ends at 101) is refused. Equal positions with
        // packets queued mean full.
        if (count == 0 || readPos < writePos || writePos + length + 1 <= readPos) {
            count++;
            final byte[] dst = storage;
            final int offset = writePos;
            dst[offset] = (byte) length;
            mojo.GameActivity.arraycopy(srcData, srcPos, dst, offset + 1, length);
            int p = offset + length + 1;
            if (p >= capacity) {
                p = 0;
            }
            writePos = p;
            ok = true;
        }
        return ok;
    }

    public final PacketBuffer peek(PacketBuffer dest) {
        if (count == 0) {
            return null;
        } else {
            int length = storage[readPos] & 0xFF;
            // Leaves readPos where it is, so the next peek or pop sees the same packet.
            dest.wrap(storage, readPos + 1, length);
            return dest;
        }
    }

    public final PacketBuffer pop(PacketBuffer dest) {
        if (count == 0) {
            return null;
        } else {
            count--;
            int pos = readPos;
            int length = storage[pos++] & 0xFF;
            dest.wrap(storage, pos, length);
            pos += length;
            // Wraps exactly as push does, so read and write positions stay on the same packet
            // boundaries.
            readPos = (pos >= capacity) ? 0 : pos;
            return dest;
        }
    }
}
