package net.brinevio.robotek.game;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

/**
 * Checks RSA signatures (PKCS#1 v1.5 over the given digest) of the bytes fed through update, with
 * a public key; java.security.Signature does the work. It only verifies: finish gives no signature.
 */
public final class RsaSigner extends Digest {
	private final Digest digest;
	private final Signature signature;
	private final java.security.PublicKey publicKey;

	public RsaSigner(Digest digest, RsaKey key, Object privateKey) {
		this.digest = digest;
		try {
			signature = Signature.getInstance(getAlgorithm());
			publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(key.modulus, key.exponent));
			signature.initVerify(publicKey);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String getAlgorithm() {
		return digest.getAlgorithm().replace("-", "") + "withRSA";
	}

	@Override
	public void updateRange(byte[] buffer, int start, int end) {
		try {
			signature.update(buffer, start, end - start);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void finish(byte[] buffer, int position) {
		throw new UnsupportedOperationException("verify only");
	}

	@Override
	public void reset() {
		try {
			signature.initVerify(publicKey);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getDigestSize() {
		return digest.getDigestSize();
	}

	/** Returns true when the signature matches the bytes fed since the last check; resets either way. */
	@Override
	public boolean verify(byte[] data) {
		try {
			return signature.verify(data);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
