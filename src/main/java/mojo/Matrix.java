package mojo;

/**
 * A 2D affine transform in 16.16 fixed point: x' = a*x + b*y + c, y' = d*x + e*y + f.
 * translate, offset and scale act in local space (before the present transform); postTranslate
 * acts in screen space; setTranslation and setOffset set the screen position c, f.
 */
public final class Matrix
{
	public int a = 65536;
	public int b;
	public int c;
	public int d;
	public int e = 65536;
	public int f;

	public void setIdentity()
	{
		a = 65536; b = 0; c = 0;
		d = 0; e = 65536; f = 0;
	}

	public void reset()
	{
		setIdentity();
	}

	public void set(Matrix m)
	{
		a = m.a; b = m.b; c = m.c;
		d = m.d; e = m.e; f = m.f;
	}

	/**
	 * Moves the origin by x, y in local space: the offset goes through the linear part.
	 */
	public void translate(int x, int y)
	{
		c += FixedMath.fixedMul(a, x) + FixedMath.fixedMul(b, y);
		f += FixedMath.fixedMul(d, x) + FixedMath.fixedMul(e, y);
	}

	public void offset(int x, int y)
	{
		translate(x, y);
	}

	public void translateOffset(int x, int y)
	{
		translate(x, y);
	}

	/**
	 * Moves the result by x, y in screen space.
	 */
	public void postTranslate(int x, int y)
	{
		c += x;
		f += y;
	}

	public void setTranslation(int x, int y)
	{
		c = x;
		f = y;
	}

	public void setOffset(int x, int y)
	{
		setTranslation(x, y);
	}

	/**
	 * Scales in local space; the translation stays.
	 */
	public void scale(int sx, int sy)
	{
		a = FixedMath.fixedMul(a, sx);
		d = FixedMath.fixedMul(d, sx);
		b = FixedMath.fixedMul(b, sy);
		e = FixedMath.fixedMul(e, sy);
	}

	/**
	 * Sets the linear part to a plain scale; the translation stays.
	 */
	public void setScale(int sx, int sy)
	{
		a = sx; b = 0;
		d = 0; e = sy;
	}

	public void setScale(int s)
	{
		setScale(s, s);
	}

	/**
	 * Sets the linear part to the rotation by cos, sin with per-axis scales sx, sy; the
	 * translation stays.
	 */
	public void setRotationScale(int cos, int sin, int sx, int sy)
	{
		a = FixedMath.fixedMul(cos, sx);
		b = FixedMath.fixedMul(-sin, sy);
		d = FixedMath.fixedMul(sin, sx);
		e = FixedMath.fixedMul(cos, sy);
	}

	/**
	 * Sets the linear part to a rotation by angle (16.16 radians); the translation stays.
	 */
	public void setRotation(int angle)
	{
		setRotationScale(FixedMath.cos(angle), FixedMath.sin(angle), 65536, 65536);
	}

	public void setTransform(int angle)
	{
		setRotation(angle);
	}

	/**
	 * Sets the whole matrix to a rotation by angle (16.16 radians) with per-axis scales sx, sy,
	 * and no translation.
	 */
	public void rotate(int angle, int sx, int sy)
	{
		setRotationScale(FixedMath.cos(angle), FixedMath.sin(angle), sx, sy);
		c = 0;
		f = 0;
	}
}
