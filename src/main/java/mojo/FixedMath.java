/*
 * Provides 16.16 fixed-point arithmetic: multiply, divide, rounding, sin and cos by polynomial
 * over a quarter turn, atan2, and integer square roots. Angles are in radians, with PI as 205888.
 */
package mojo;

public final class FixedMath
{
	private final static int FRAC_BITS = 16;
	private final static int ONE = 1 << FRAC_BITS;
	private final static int PI = 205888;
	private final static int PI_2 = PI * 2;

	// atan2 treats any x within +/- this tolerance as zero
	private static int tolerance = 65;

	static
	{
		// Unused tables in 16.16 fixed point: ln(1 + 2^-k) and multiples of ln(2)
		int[] logSteps = {26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0};
		int[] ln2Multiples = {0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113,
				590539, 635965, 681391, 726817};
	}
	
	public static int fixedMul(int a, int b)
	{
		// Uses a 64-bit product so large operands do not overflow before the shift.
		return (int)(((long)a * b) >> FRAC_BITS);
	}
	
	public static int fixedDiv(int a, int b)
	{
		// This equals (a << 16) / b computed in 64 bits. A zero b throws ArithmeticException.
		return (int)(((long)a << 32) / b >> FRAC_BITS);
	}
	
	public static int abs(int a)
	{
		int mask = a >> 31;
		return (a ^ mask) - mask;
	}

	public static int ceilFixed(int x)
	{
		if ((x & (ONE - 1)) != 0)
		{
			// For negatives, clearing the fraction of -x moves toward zero, which is the ceiling.
			// For example, -1.5 becomes -1.0.
			if (x < 0) x = -(-x & -ONE);
			else x = (x & -ONE) + ONE;
		}
		return x;
	}

	public static int roundFixed(int x)
	{
		x = x + ONE / 2;
		if ((x & (ONE - 1)) != 0)
		{
			// Together with the added half, negatives floor. For example, -1.2 becomes -0.7 and
			// then -1.0.
			if (x < 0) x = -(-x & -ONE) - ONE;
			else x = x & -ONE;
		}
		return x;
	}
	
	public static int sin(int x)
	{
		x %= PI_2;
		// Adds one full turn when the remainder is negative, so x ends up in [0, 2 * PI).
		x += (x >> 31) & (PI_2);
		// Each quarter turn is folded into 0..PI/2 by symmetry before the polynomial is applied.
		int quartile = x / (PI_2 / 4);

		switch (quartile)
		{
			case 0: return sinQuarter(x);
			case 1: return sinQuarter(PI - x);
			case 2: return -sinQuarter(x - PI);
			default: return -sinQuarter(PI_2 - x);
		}
	}

	private static int sinQuarter(int x)
	{
		if (x == PI / 2)
		{
			return ONE;
		}
		
		int q = fixedMul(x, x);
		
		// Polynomial approximation of sin on 0..pi/2
		q = ONE + (q * ((q * 499 >> 16) - 10890) >> 16);
		
		return fixedMul(x, q);
	}

	public static int cos(int x)
	{
		return sin(PI / 2 - x);
	}

	private static int atanPoly(int e)
	{
		int e2 = fixedMul(e, e);
		// Odd polynomial for atan on [0, 1]. At e = ONE it gives 51472, about PI/4.
		e = fixedMul(fixedMul(fixedMul(fixedMul(fixedMul(1365, e2) - 5579, e2) + 11805, e2) - 21646, e2) + 65527, e);
		return e;
	}
	
	public static int atan2(int y, int x)
	{
		if (y == 0)
		{
			return x >= 0 ? 0 : 2 * PI_2 / 4;
		}
		if (x >= -tolerance && x <= tolerance)
		{
			return y > 0 ? PI_2 / 4 : -PI_2 / 4;
		}
		
		// Takes the absolute ratio; signs are restored from x and y at the end.
		int r = abs(fixedDiv(y, x));
		int e;
		
		if (abs(r) <= ONE)
		{
			e = atanPoly(r);
		}
		else
		{
			if (r < 0)
			{
				e = -PI_2 / 4 - atanPoly(fixedDiv(ONE, r));
			}
			else
			{
				// For ratios above 1, atan(r) = PI/2 - atan(1/r) keeps the polynomial input within
				// [0, 1].
				e = PI_2 / 4 - atanPoly(fixedDiv(ONE, r));
			}
		}
		
		return x > 0 ? y > 0 ? e : -e : y > 0 ? 2 * PI_2 / 4 - e : e - 2 * PI_2 / 4;
	}

	public static int hypot(int x, int y)
	{
		// Bitwise integer square root of x * x + y * y
		long r = (long)x * x + (long)y * y;
		// Summing the squares in 64 bits means 16.16 inputs give a 16.16 result.
		if (r <= 0) return 0;
		
		int res = 0;
		for (int shift = 30, bit = 1 << shift; shift >= 0; --shift, bit /= 2)
		{
			long tmp = ((((long)res) + res + bit) << shift);
			if (r >= tmp)
			{
				res += bit;
				r -= tmp;
			}
		}
		return res;
	}
	
	public static int degToRad(int deg)
	{
		// A 16.16 degree input gives 16.16 radians. For example, 90 << 16 gives 102944, which is
		// PI/2.
		return fixedMul(deg, PI) / 180;
	}
	
	public static int sqrt(int x)
	{
		if (x <= 0) return 0;
		
		// Bitwise integer square root
		int res = 0;
		// Decides one result bit per step from bit 15 down. For example, sqrt(100) returns 10.
		for (int shift = 15, bit = 1 << shift; shift >= 0; --shift, bit /= 2)
		{
			int tmp = (res + res + bit) << shift;
			if (x >= tmp)
			{
				res += bit;
				x -= tmp;
			}
		}
		return res;
	}
}
