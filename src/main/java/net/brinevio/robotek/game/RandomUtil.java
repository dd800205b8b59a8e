/*
 * Holds fixed-point interpolation, power-of-two rounding and clamping. It also holds a shared
 * pseudo-random generator, seeded from the clock, that uses the 48-bit linear congruential step of
 * java.util.Random.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;

/**
 * Integer math helpers and a seeded linear congruential random number generator.
 */
public final class RandomUtil {
	private static long seed = GameActivity.time();

	public static int lerp(int start, int stop, int amt) {
		// amt is a 16.16 fraction: lerp(10, 20, 32768) = 15.
		return ((stop - start) * amt >> 16) + start;
	}

	public static int lerpScaled(int start, int stop, int amt, int s) {
		return ((stop - start) * amt / s) + start;
	}

	/**
	 * Returns the closest larger power of two to 'value'.
	 */
	public static int nextPowerOfTwo(int value) {
		// Decrementing first keeps exact powers: 256 stays 256 while 300 becomes 512.
		value--;
		value |= value >> 16;
		value |= value >> 8;
		value |= value >> 4;
		value |= value >> 2;
		return (value|(value >> 1)) + 1;
	}

	private static int nextBits(int bits) {
		seed = ((seed * 0x5DEECE66DL) + 0xBL) & ((1L << 48) - 1);
		// Returns the top 31 bits of the 48-bit state, so the value is never negative.
		return (int) (seed >> 17);
	}

	public static int nextInt(int bound) {
		// Includes bound: nextInt(5) returns 0 to 5.
		return nextBits(31) % (bound + 1);
	}

	public static int nextInRange(int min, int max) {
		return (nextBits(31) % (max - min + 1)) + min;
	}

	public static int nextWithinPercent(int value, int percent) {
		// Example: 200 within 10 percent gives 180 to 220, both included.
		int plusMinus = Math.abs(value * percent / 100);
		return nextInRange(value - plusMinus, value + plusMinus);
	}

	public static boolean chance(int chance) {
		// Draws 0 to 99, so chance(30) is true for 30 of the 100 values.
		return nextInt(99) < chance;
	}

	public static int clamp(int value, int minValue, int maxValue) {
		int a = minValue - value;
		int b = maxValue - value;
		// a & ~(a >> 31) is max(a, 0) and b & (b >> 31) is min(b, 0). Example: clamp(5, 10, 20)
		// gives 5 + 5 + 0 = 10.
		return value + (a & ~(a >> 31)) + (b & (b >> 31));
	}
}
