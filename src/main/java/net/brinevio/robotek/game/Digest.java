package net.brinevio.robotek.game;

public abstract class Digest {
	public abstract String getAlgorithm();
	
	public abstract void updateRange(byte[] buffer, int start, int end);
	public abstract void finish(byte[] buffer, int position);
	public abstract void reset();
	public abstract int getDigestSize();
	
	public final void update(byte[] buffer) {
		updateRange(buffer, 0, buffer.length);
	}

	public final byte[] digest() {
		byte[] buffer = new byte[getDigestSize()];
		finish(buffer, 0);
		return buffer;
	}

	public final byte[] doFinal() {
		return digest();
	}

	public int getMacLength() {
		return getDigestSize();
	}

	/** Checks a signature or MAC of the bytes fed so far; a plain digest checks none. */
	public boolean verify(byte[] signature) {
		return false;
	}
}
