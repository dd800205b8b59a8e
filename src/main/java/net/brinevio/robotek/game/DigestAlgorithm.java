package net.brinevio.robotek.game;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The message digest behind the request HMAC and the reply signature check: SHA-1 (64-byte block,
 * as Hmac expects), computed by java.security.MessageDigest.
 */
public final class DigestAlgorithm extends Digest {
	private final MessageDigest md;

	public DigestAlgorithm() {
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getAlgorithm() {
		return "SHA-1";
	}

	@Override
	public void updateRange(byte[] buffer, int start, int end) {
		md.update(buffer, start, end - start);
	}

	@Override
	public void finish(byte[] buffer, int position) {
		byte[] hash = md.digest();
		System.arraycopy(hash, 0, buffer, position, hash.length);
	}

	@Override
	public void reset() {
		md.reset();
	}

	@Override
	public int getDigestSize() {
		return md.getDigestLength();
	}
}
