package net.brinevio.robotek.game;

import mojo.GameActivity;

/**
 * Record layout: 0xFACE (2 bytes), length (2), CRC32 of bytes 8..length (4), a response byte, then
 * the caller's data. The whole buffer is encrypted.
 */
public final class SaveFile {
	public int responseCode;
	
	// Transport buffer and bytestream interface.
	private byte[] scratch;
	private ByteStream buffer;

	// CRC hash and cipher used in save. 
	private Crc32 crc = new Crc32();
	private BlockCipher cipher;
	
	// Create buffer and cipher for save handler. The buffer size is fixed.
	public SaveFile(int size) {
		// The key depends on the device id, so a save only decrypts where the same id is reported.
		String codeStr = "robotek" + GameActivity.getDeviceId();
		// Derive the cipher key.
		byte[] keyBytes = AuthDialogListener.toUtf8Bytes(codeStr);
		byte[] tableBytes = GameActivity.hash(keyBytes, 0, keyBytes.length);
		cipher = new BlockCipher(tableBytes);

		// Create pre-transport buffer
		int len = BlockCipher.alignSize(1024);
		buffer = new ByteStream(len);
		scratch = buffer.getBuffer();
	}
	
	// Begin composing outgoing message.
	public final ByteStream beginPacket() {
		// Return transport buffer for write access.
		buffer.setBuffer(scratch, 0, scratch.length);
		buffer.skipLong(8);   // Leave room for the header.
		// receive reads this byte back as responseCode.
		buffer.writeByte(6);
		return buffer;
	}

	
	// Finish and store outgoing message.
	public final void send(final int saveID) {
		// Retrieve message length.
		int size = buffer.getPosition();

		// Compute and store CRC. 
		int crc32 = crc.crc32(scratch, 8, size - 8);
		// The header fills the 8 reserved bytes, and the CRC excludes them. The whole scratch
		// array is encrypted and written, so every save has the same length.
		buffer.rewind();
		buffer.writeShort(0xFACE);	    // [0..2]
		buffer.writeShort(size);		// [2..4]
		buffer.writeInt(crc32);	        // [4..8]

		// Encrypt final buffer.
		cipher.encrypt(scratch, 0, scratch.length, scratch, 0);

		// Store final buffer.
		GameActivity.writeSave(saveID, scratch, 0, scratch.length);
	}
	
	public final ByteStream receive(final int saveID) {
		// Stays -1 unless the record passes every check.
		responseCode = -1;

		// Retrieve payload.
		byte[] payload = GameActivity.readSave(saveID);
		if ((payload == null) ) {
			return null;
		}

		// Sanity check - must have all the fields.
		int size = payload.length;
		// Records shorter than the header or longer than the buffer are rejected before
		// decrypting.
		if ((size < 8) || (size > scratch.length)) {
			return null;
		}

		// Decrypt request into transport buffer.
		cipher.decrypt(payload, 0, size, scratch, 0);

		// Parse header, check for consistency.
		buffer.setBuffer(scratch, 0, size);
		int magic = buffer.readShort() & 0xffff; // [0..2]
		if (magic != 0xFACE)
			return null;
		int length = buffer.readShort() & 0xffff; // [2..4]
		// The stored length must fit in what was read. Bytes past it are ignored.
		if (size < length) {
			return null;
		}

		// Compute CRC32 hash over data.
		int crc32 = crc.crc32(scratch, 8, length - 8);
		if (crc32 != buffer.readInt()) {
			return null;
		}

		// Get response code.
		responseCode = buffer.readByte() & 0xff;
		
		return buffer;
	}
}
