/*
 * Computes the standard CRC-32 checksum from a 256-entry lookup table that is built once and
 * shared by all instances. The static crc32 reads that table, so a Crc32 must be constructed
 * before the first call.
 */
package net.brinevio.robotek.game;

/**
 * CRC-32 checksum (polynomial 0xEDB88320).
 */
public final class Crc32 {
    private static int[] crcTable;

    public Crc32() {
        if (crcTable == null) {
            crcTable = buildTable();
        }
    }

    private static int[] buildTable() {
        int[] table = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 8; --k >= 0; ) {
                if ((c & 1) != 0) {
                    c = (c >>> 1) ^ 0xedb88320;
                } else {
                    c >>>= 1;
                }
            }
            table[n] = c;
        }
        return table;
    }

    public static int crc32(byte[] data, int offset, int length) {
        // Starting at all ones and inverting at the end gives the standard value. For example, the
        // ASCII bytes of 123456789 give 0xCBF43926.
        int crc = -1;
        int[] table = crcTable;
        while (--length >= 0) {
            crc = ((crc >>> 8) ^ table[(data[offset++] ^ crc) & 0xff]);
        }
        return crc ^ -1;
    }
}
