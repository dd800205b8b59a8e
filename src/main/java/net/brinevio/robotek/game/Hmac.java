/*
 * Wraps another Digest to compute an HMAC over it with a 64-byte block. The constructor XORs the
 * key into inner and outer pads, and data then flows straight into the wrapped digest after the
 * inner pad. finish hashes that inner result under the outer pad. The wrapped digest and the
 * scratch buffer are reused by every call, so one instance handles one message at a time.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;

public final class Hmac extends Digest {
	private Digest digest;
	private byte[] innerPad;
	private byte[] outerPad;
	private byte[] scratch;
	
	public Hmac(Digest digest, byte[] key) {
		this.digest = digest;
		int length = digest.getDigestSize();
		scratch = new byte[length];
		int keyLength;

		// A key longer than 64 bytes is first hashed down to the digest size. A shorter key is
		// copied as is, and the unfilled pad bytes stay zero before the XOR.
		if (key.length > 64) {
			digest.reset();
			digest.update(key);
			digest.finish(scratch, 0);
			key = scratch;
			keyLength = length;
		} else {
			keyLength = key.length;
		}

		innerPad = new byte[64];
		outerPad = new byte[64];
		GameActivity.arraycopy(key, 0, innerPad, 0, keyLength);
		GameActivity.arraycopy(key, 0, outerPad, 0, keyLength);
		for (int i = 0; i < 64; i++) {
			innerPad[i] ^= 0x36;
			outerPad[i] ^= 0x5C;
		}
		resetInner();
	}
	
	@Override
	public int getMacLength() {
		return digest.getDigestSize();
	}

	@Override
	public String getAlgorithm() {
		return "Hmac" + digest.getAlgorithm();
	}

	@Override
	public int getDigestSize() {
		return getMacLength();
	}

	@Override
	public void reset() {
		resetInner();
	}
	
	private void resetInner() {
		digest.reset();
		digest.update(innerPad);
	}

	@Override
	public void updateRange(byte[] buffer, int start, int end) {
		digest.updateRange(buffer, start, end);
	}

	@Override
	public void finish(byte[] buffer, int position) {
		// The inner hash lands in scratch first, and resetInner then primes the wrapped digest for
		// the next message.
		digest.finish(scratch, 0);
		digest.update(outerPad);
		digest.update(scratch);
		digest.finish(scratch, 0);
		GameActivity.arraycopy(scratch, 0, buffer, position, scratch.length);
		resetInner();
	}

	@Override
	public boolean verify(byte[] data) {
		return AuthDialogListener.bytesEqual(data, doFinal());
	}	
}
