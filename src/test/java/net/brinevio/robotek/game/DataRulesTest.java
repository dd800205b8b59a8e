/*
 * Checks the leaf pieces by what they return. ByteStream and PacketBuffer values are written, then
 * read back. Crc32 is checked against the standard check value. FixedMath is checked in 16.16
 * fixed point, BuddyAllocator through its packed handles, and ObjectMap through its growth. Each
 * test builds its own objects, so no state passes between tests and they run in any order.
 */
package net.brinevio.robotek.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import mojo.FixedMath;
import org.junit.Test;

/**
 * The rules of the leaf pieces that the data, network and save paths rest on.
 */
public class DataRulesTest {

	@Test
	public void byteStreamIsBigEndianAndRoundTripsStrings() {
		ByteStream out = new ByteStream(64);
		out.writeShort(-2);
		out.writeInt(0x01020304);
		out.writeString("héllo");
		out.writeLong(-5L);
		byte[] buf = out.getBuffer();
		// A short of -2 is stored as 0xFFFE, and the int 0x01020304 starts at offset 2, so buf[0]
		// = 0xFF and buf[2] = 1 prove the most significant byte comes first.
		assertEquals((byte) 0xFF, buf[0]);
		assertEquals((byte) 0xFE, buf[1]);
		assertEquals(1, buf[2]);
		assertEquals(4, buf[5]);

		ByteStream in = new ByteStream();
		// Only out.getPosition() bytes are handed over, so the stream ends right after the long
		// and the next readByte must throw.
		in.setBuffer(buf, 0, out.getPosition());
		assertEquals(-2, in.readShort());
		assertEquals(0x01020304, in.readInt());
		// The string holds a non-ASCII letter, so the round trip covers characters beyond ASCII.
		assertEquals("héllo", in.readString());
		assertEquals(-5L, in.readLong());
		try {
			in.readByte();
			fail("read past the end");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void byteStreamReadsFromTheGivenOffsetAndByteArraysOf32kOrMore() {
		// The capacity of 40010 holds the int (4 bytes), the 40000 bytes and their length. 40000
		// is above 32767, the largest signed 16-bit value.
		ByteStream out = new ByteStream(40010);
		out.writeInt(7);
		byte[] big = new byte[40000];
		big[39999] = 5;
		out.writeBytes(big);
		ByteStream in = new ByteStream();
		// Offset 4 skips the int 7, so readBytes must start at the array's length.
		in.setBuffer(out.getBuffer(), 4, out.getPosition() - 4);
		byte[] back = in.readBytes();
		assertEquals(40000, back.length);
		// Checking the last byte shows the whole array came back, not a prefix.
		assertEquals(5, back[39999]);
		try {
			in.readByte();
			fail("read past the end");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void packetBufferSignsShortsAndRefusesToCrossItsLimit() {
		PacketBuffer p = new PacketBuffer(16);
		p.writeByte(1);
		// 0xFFFE written as a short comes back as -2, so readShort sign-extends.
		p.writeShort(0xFFFE);
		p.writeString("");
		p.writeString("ok");
		p.flip();
		// 9 = 1 + 2 + 2 + 4 bytes, which fits a two-byte length before each string's bytes.
		assertEquals(9, p.limit);
		assertEquals(1, p.readByte());
		assertEquals(-2, p.readShort());
		assertEquals("", p.readString());
		assertEquals("ok", p.readString());
		try {
			p.readInt();
			fail("read past the limit");
		} catch (RuntimeException expected) {
		}
		PacketBuffer full = new PacketBuffer(256);
		// 254 + 4 passes the 256 limit, so writeInt must throw rather than grow the buffer.
		full.position = 254;
		try {
			full.writeInt(7);
			fail("wrote past the limit");
		} catch (RuntimeException expected) {
		}
		// A large packet gets the capacity it asks for.
		PacketBuffer large = new PacketBuffer(4096);
		large.position = 4000;
		large.writeInt(7);
		large.flip();
		large.position = 4000;
		assertEquals(7, large.readInt());
	}

	@Test
	public void crc32MatchesTheStandardCheckValue() {
		new Crc32();
		byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
		// 0xCBF43926 is the published CRC-32 check value for ASCII "123456789".
		assertEquals(0xCBF43926, Crc32.crc32(data, 0, data.length));
		byte[] framed = ("xx123456789").getBytes(StandardCharsets.US_ASCII);
		// Offset 2 and length 9 skip the "xx" prefix, so the same value proves the offset is
		// honoured.
		assertEquals(0xCBF43926, Crc32.crc32(framed, 2, 9));
	}

	@Test
	public void fixedPointMath() {
		// 65536 is 1.0 in 16.16 fixed point; 1.5 times 2.0 gives 3.0.
		int one = 65536;
		assertEquals(3 * one, FixedMath.fixedMul(one + one / 2, 2 * one));
		assertEquals(one / 2, FixedMath.fixedDiv(one, 2 * one));
		assertEquals(0, FixedMath.sin(0));
		// 102944 is about pi/2 scaled by 65536, and 51472 below is about pi/4.
		assertTrue(Math.abs(FixedMath.sin(102944) - one) < 64);
		assertTrue(Math.abs(FixedMath.cos(0) - one) < 64);
		// sqrt works on the raw integer: the square root of 262144 is 512, not 2.0 in fixed point.
		assertEquals(512, FixedMath.sqrt(4 * one));
		assertTrue(Math.abs(FixedMath.hypot(3 * one, 4 * one) - 5 * one) < 64);
		assertTrue(Math.abs(FixedMath.atan2(one, one) - 51472) < 128);
		assertEquals(5 * one, FixedMath.abs(-5 * one));
	}

	@Test
	public void buddyAllocatorSplitsAndMerges() {
		BuddyAllocator a = new BuddyAllocator(256, 65536);
		int first = a.allocate(300);
		// Handles keep the block's power of two in the top 8 bits and its offset in the low 24.
		// 300 rounds up to 512, which is 2^9.
		assertEquals(9, first >> 24);
		assertEquals(0, first & 0xffffff);
		int second = a.allocate(10);
		// 10 takes the 256-byte minimum, which is 2^8, and it lands at 512, the first offset after
		// the first block.
		assertEquals(8, second >> 24);
		assertEquals(512, second & 0xffffff);
		a.free(first);
		a.free(second);
		// Both halves merged back into the whole block, so a full-size request reuses offset 0.
		int whole = a.allocate(65536);
		assertEquals(16, whole >> 24);
		assertEquals(0, whole & 0xffffff);
		int next = a.allocate(65536);
		assertEquals(65536, next & 0xffffff);
		// Two freed full-size blocks stay full-size blocks, and are reused before a third is made.
		a.free(whole);
		a.free(next);
		// The sum of 65536 means the two freed offsets, 0 and 65536, are handed out again in
		// either order.
		assertEquals(65536, (a.allocate(65536) & 0xffffff) + (a.allocate(65536) & 0xffffff));
		assertEquals(131072, a.allocate(65536) & 0xffffff);
	}

	@Test
	public void objectMapGrowsAndKeepsEveryEntry() {
		ObjectMap map = new ObjectMap();
		// 200 keys force the map to grow past its first capacity; put returns null for a new key.
		for (int i = 0; i < 200; i++) {
			assertNull(map.put("k" + i, Integer.valueOf(i)));
		}
		for (int i = 0; i < 200; i++) {
			assertEquals(Integer.valueOf(i), map.get("k" + i));
		}
		// put on an existing key returns the old value and leaves the key count at 200.
		assertEquals(Integer.valueOf(7), map.put("k7", Integer.valueOf(70)));
		assertEquals(Integer.valueOf(70), map.get("k7"));
		assertEquals(200, map.keysArray().length);
		assertNotEquals(null, map.get("k199"));
		map.clear();
		assertTrue(map.isEmpty());
	}
}
