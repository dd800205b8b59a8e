package net.brinevio.robotek.game;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The save-file cipher: AES in 16-byte blocks (javax.crypto) with a key made from the given key
 * bytes. Buffers are sized with alignSize; a trailing part shorter than a block is left as it is.
 */
public final class BlockCipher {
	private static final int BLOCK = 16;
	private final SecretKeySpec key;

	public BlockCipher(byte[] keyBytes) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyBytes);
			key = new SecretKeySpec(hash, 0, BLOCK, "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Rounds a size up to whole blocks. */
	public static int alignSize(int size) {
		return (size + BLOCK - 1) & ~(BLOCK - 1);
	}

	public void encrypt(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
		run(Cipher.ENCRYPT_MODE, src, srcOffset, length, dst, dstOffset);
	}

	public void decrypt(byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
		run(Cipher.DECRYPT_MODE, src, srcOffset, length, dst, dstOffset);
	}

	private void run(int mode, byte[] src, int srcOffset, int length, byte[] dst, int dstOffset) {
		int whole = length & ~(BLOCK - 1);
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, key);
			cipher.doFinal(src, srcOffset, whole, dst, dstOffset);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		System.arraycopy(src, srcOffset + whole, dst, dstOffset + whole, length - whole);
	}
}
