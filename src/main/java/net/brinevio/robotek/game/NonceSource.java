package net.brinevio.robotek.game;

import java.util.Random;

/**
 * Makes the request nonces: a pseudo-random sequence of longs seeded with the start time.
 */
public final class NonceSource {
	private final Random random;

	public NonceSource(long seed) {
		random = new Random(seed);
	}

	public long next() {
		return random.nextLong();
	}
}
