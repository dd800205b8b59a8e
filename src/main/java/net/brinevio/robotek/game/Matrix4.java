package net.brinevio.robotek.game;

import mojo.Element;
import mojo.FixedMath;

/**
 * Represents a 4x4 fixed-point matrix value.
 */
public final class Matrix4 extends Element {

   static
   {
      // Shared instances created once when the classes load.
      new Matrix4();
      new Vector3();
      new Vector3();
      new Vector3();
   }

   /**
    * The first element of the first row.
    */
   public int m00 = 65536;
   
   /**
    * The second element of the first row.
    */
   public int m01;
   
   /**
    * The third element of the first row.
    */
   public int m02;
   
   /**
    * The fourth element of the first row.
    */
   public int m03;
   
   /**
    * The first element of the second row.
    */
   public int m10;
   
   /**
    * The second element of the second row.
    */
   public int m11 = 65536;
   
   /**
    * The third element of the second row.
    */
   public int m12;
   
   /**
    * The fourth element of the second row.
    */
   public int m13;
   
   /**
    * The first element of the third row.
    */
   public int m20;
   
   /**
    * The second element of the third row.
    */
   public int m21;
   
   /**
    * The third element of the third row.
    */
   public int m22 = 65536;
   
   /**
    * The fourth element of the third row.
    */
   public int m23;
   
   /**
    * The first element of the fourth row.
    */
   public int m30;
   
   /**
    * The second element of the fourth row.
    */
   public int m31;
   
   /**
    * The third element of the fourth row.
    */
   public int m32;
   
   /**
    * The fourth element of the fourth row.
    */
   public int m33 = 65536;

   /**
    * Compare this matrix with other and see if they are equal.
    *
    * @param other
    *           the other matrix, may be null.
    *
    * @return true if matrixes are equal.
    */
   @Override
   public boolean equals(Object other)
   {
      // Null or an object of another type gives false through the null check.
      Matrix4 m = other instanceof Matrix4 ? (Matrix4) other : null;
      return m != null
            && this.m00 == m.m00 && this.m01 == m.m01 && this.m02 == m.m02 && this.m03 == m.m03
            && this.m10 == m.m10 && this.m11 == m.m11 && this.m12 == m.m12 && this.m13 == m.m13
            && this.m20 == m.m20 && this.m21 == m.m21 && this.m22 == m.m22 && this.m23 == m.m23
            && this.m30 == m.m30 && this.m31 == m.m31 && this.m32 == m.m32 && this.m33 == m.m33;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode()
   {
      // Each int is widened to long, so v>>32 is 0 or -1. Non-negative fields therefore hash as
      // themselves and negative ones as their bitwise complement, e.g. -65536 contributes 65535.
      // Equal matrices always hash equally.
      long v0 = m00;
      long v1 = m01;
      long v2 = m02;
      long v3 = m03;
      long v4 = m10;
      long v5 = m11;
      long v6 = m12;
      long v7 = m13;
      long v8 = m20;
      long v9 = m21;
      long v10 = m22;
      long v11 = m23;
      long v12 = m30;
      long v13 = m31;
      long v14 = m32;
      long v15 = m33;
      // For the identity, the four 65536 terms cancel in pairs and the zeros add nothing, so the
      // hash is 0.
      return (int)(v0^(v0>>32)) ^ (int)(v1^(v1>>32)) ^ (int)(v2^(v2>>32)) ^ (int)(v3^(v3>>32))
            ^ (int)(v4^(v4>>32)) ^ (int)(v5^(v5>>32)) ^ (int)(v6^(v6>>32)) ^ (int)(v7^(v7>>32))
            ^ (int)(v8^(v8>>32)) ^ (int)(v9^(v9>>32)) ^ (int)(v10^(v10>>32)) ^ (int)(v11^(v11>>32))
            ^ (int)(v12^(v12>>32)) ^ (int)(v13^(v13>>32)) ^ (int)(v14^(v14>>32)) ^ (int)(v15^(v15>>32));
   }

   /**
    * Multiplies the two matrices m1 and m2 together and put the result in this matrix. It is
    * permissible for either m1 or m2 to actually be this matrix.
    *
    * @param m1
    *           an operand of the matrix multiplication.
    * @param m2
    *           another operand of the matrix multiplication.
    */
   public void multiply(Matrix4 m1, Matrix4 m2)
   {
      // Compute the result in locals first, so the operands stay intact.
      int r00 = FixedMath.fixedMul(m1.m00, m2.m00)
            + FixedMath.fixedMul(m1.m01, m2.m10)
            + FixedMath.fixedMul(m1.m02, m2.m20)
            + FixedMath.fixedMul(m1.m03, m2.m30);
      // Entry (i, j) is row i of m1 dotted with column j of m2, with 65536 standing for 1.0. For
      // example, 2.0 times 3.0 is 131072 and 196608, giving 393216 (6.0). The four-term sums are
      // plain int additions, so each entry must stay within about ±32768.0 or it wraps.
      int r01 = FixedMath.fixedMul(m1.m00, m2.m01)
            + FixedMath.fixedMul(m1.m01, m2.m11)
            + FixedMath.fixedMul(m1.m02, m2.m21)
            + FixedMath.fixedMul(m1.m03, m2.m31);
      int r02 = FixedMath.fixedMul(m1.m00, m2.m02)
            + FixedMath.fixedMul(m1.m01, m2.m12)
            + FixedMath.fixedMul(m1.m02, m2.m22)
            + FixedMath.fixedMul(m1.m03, m2.m32);
      int r03 = FixedMath.fixedMul(m1.m00, m2.m03)
            + FixedMath.fixedMul(m1.m01, m2.m13)
            + FixedMath.fixedMul(m1.m02, m2.m23)
            + FixedMath.fixedMul(m1.m03, m2.m33);
      int r10 = FixedMath.fixedMul(m1.m10, m2.m00)
            + FixedMath.fixedMul(m1.m11, m2.m10)
            + FixedMath.fixedMul(m1.m12, m2.m20)
            + FixedMath.fixedMul(m1.m13, m2.m30);
      int r11 = FixedMath.fixedMul(m1.m10, m2.m01)
            + FixedMath.fixedMul(m1.m11, m2.m11)
            + FixedMath.fixedMul(m1.m12, m2.m21)
            + FixedMath.fixedMul(m1.m13, m2.m31);
      int r12 = FixedMath.fixedMul(m1.m10, m2.m02)
            + FixedMath.fixedMul(m1.m11, m2.m12)
            + FixedMath.fixedMul(m1.m12, m2.m22)
            + FixedMath.fixedMul(m1.m13, m2.m32);
      int r13 = FixedMath.fixedMul(m1.m10, m2.m03)
            + FixedMath.fixedMul(m1.m11, m2.m13)
            + FixedMath.fixedMul(m1.m12, m2.m23)
            + FixedMath.fixedMul(m1.m13, m2.m33);
      int r20 = FixedMath.fixedMul(m1.m20, m2.m00)
            + FixedMath.fixedMul(m1.m21, m2.m10)
            + FixedMath.fixedMul(m1.m22, m2.m20)
            + FixedMath.fixedMul(m1.m23, m2.m30);
      int r21 = FixedMath.fixedMul(m1.m20, m2.m01)
            + FixedMath.fixedMul(m1.m21, m2.m11)
            + FixedMath.fixedMul(m1.m22, m2.m21)
            + FixedMath.fixedMul(m1.m23, m2.m31);
      int r22 = FixedMath.fixedMul(m1.m20, m2.m02)
            + FixedMath.fixedMul(m1.m21, m2.m12)
            + FixedMath.fixedMul(m1.m22, m2.m22)
            + FixedMath.fixedMul(m1.m23, m2.m32);
      int r23 = FixedMath.fixedMul(m1.m20, m2.m03)
            + FixedMath.fixedMul(m1.m21, m2.m13)
            + FixedMath.fixedMul(m1.m22, m2.m23)
            + FixedMath.fixedMul(m1.m23, m2.m33);
      int r30 = FixedMath.fixedMul(m1.m30, m2.m00)
            + FixedMath.fixedMul(m1.m31, m2.m10)
            + FixedMath.fixedMul(m1.m32, m2.m20)
            + FixedMath.fixedMul(m1.m33, m2.m30);
      int r31 = FixedMath.fixedMul(m1.m30, m2.m01)
            + FixedMath.fixedMul(m1.m31, m2.m11)
            + FixedMath.fixedMul(m1.m32, m2.m21)
            + FixedMath.fixedMul(m1.m33, m2.m31);
      int r32 = FixedMath.fixedMul(m1.m30, m2.m02)
            + FixedMath.fixedMul(m1.m31, m2.m12)
            + FixedMath.fixedMul(m1.m32, m2.m22)
            + FixedMath.fixedMul(m1.m33, m2.m32);
      int r33 = FixedMath.fixedMul(m1.m30, m2.m03)
            + FixedMath.fixedMul(m1.m31, m2.m13)
            + FixedMath.fixedMul(m1.m32, m2.m23)
            + FixedMath.fixedMul(m1.m33, m2.m33);
      
      // Move result values into our matrix.
      m00 = r00; m01 = r01; m02 = r02; m03 = r03;
      m10 = r10; m11 = r11; m12 = r12; m13 = r13;
      m20 = r20; m21 = r21; m22 = r22; m23 = r23;
      m30 = r30; m31 = r31; m32 = r32; m33 = r33;
   }

   /**
    * Sets this matrix to identity.
    */
   public void setIdentity()
   {
      // Every field uses 16.16 fixed point, so 65536 is 1.0 on the diagonal.
      m00 = 65536; m01 = 0; m02 = 0; m03 = 0;
      m10 = 0; m11 = 65536; m12 = 0; m13 = 0;
      m20 = 0; m21 = 0; m22 = 65536; m23 = 0;
      m30 = 0; m31 = 0; m32 = 0; m33 = 65536;
   }

   /**
    * Sets the upper 3x3 part of this matrix to a rotation around the OY axis. The translation
    * column and the last row are left unchanged.
    *
    * @param ay
    *           an Euler angle in OY axis.
    */
   public void setRotation(int ay)
   {
      int cos = FixedMath.cos(ay);
      int sin = FixedMath.sin(ay);
      
      // Rows 0 and 2 get sin and -sin. At an angle where cos is 0 and sin is 65536, the x axis
      // maps onto -z. This overwrites any scale in the 3x3 part, so apply scale() after this call,
      // not before.
      m00 = cos;     m01 = 0;       m02 = sin;
      m10 = 0;       m11 = 65536;   m12 = 0;
      m20 = -sin;    m21 = 0;       m22 = cos;
   }

   /**
    * Sets the translation component of the matrix. The z translation is always set to 0.
    *
    * @param x
    *           the x value of the translation.
    * @param y
    *           the y value of the translation.
    * @param z
    *           not used.
    */
   public void setTranslation(int x, int y, int z)
   {
      m03 = x;
      m13 = y;
      m23 = 0;
   }

   /**
    * Translates this matrix to a new position and put the result in this matrix.
    *
    * @param x
    *           the x value of the translation.
    * @param y
    *           the y value of the translation.
    * @param z
    *           the z value of the translation.
    */
   public void translate(int x, int y, int z)
   {
      // This multiplies on the right by a translation: the offset is first transformed by the 3x3
      // part, then added to the current translation. With m00 = 131072 (2.0), translate(65536, 0,
      // 0) adds 131072 to m03. Row 3 is never read, so the matrix is treated as affine.
      int _m03 = FixedMath.fixedMul(m00, x) + FixedMath.fixedMul(m01, y) + FixedMath.fixedMul(m02, z) + m03;
      int _m13 = FixedMath.fixedMul(m10, x) + FixedMath.fixedMul(m11, y) + FixedMath.fixedMul(m12, z) + m13;
      int _m23 = FixedMath.fixedMul(m20, x) + FixedMath.fixedMul(m21, y) + FixedMath.fixedMul(m22, z) + m23;
      
      m03 = _m03;
      m13 = _m13;
      m23 = _m23;
   }

   /**
    * Multiplies the first three rows by fixed-point 1, -1 and 1, i.e. flips the y axis. The
    * arguments are not used.
    *
    * @param x
    *           not used.
    * @param y
    *           not used.
    * @param scale
    *           not used.
    */
   public void normalizeFixed(int x, int y, int scale)
   {
      // Multiplying by 65536 (1.0) keeps rows 0 and 2 unchanged; only row 1 changes sign, and row
      // 3 is not touched. For example, m13 = 655360 (10.0) becomes -655360.
      m00 = FixedMath.fixedMul(m00, 65536);
      m01 = FixedMath.fixedMul(m01, 65536);
      m02 = FixedMath.fixedMul(m02, 65536);
      m03 = FixedMath.fixedMul(m03, 65536);
      
      // The y row is inverted.
      m10 = FixedMath.fixedMul(m10, -65536);
      m11 = FixedMath.fixedMul(m11, -65536);
      m12 = FixedMath.fixedMul(m12, -65536);
      m13 = FixedMath.fixedMul(m13, -65536);
      
      m20 = FixedMath.fixedMul(m20, 65536);
      m21 = FixedMath.fixedMul(m21, 65536);
      m22 = FixedMath.fixedMul(m22, 65536);
      m23 = FixedMath.fixedMul(m23, 65536);
   }

   /**
    * Scales this matrix by scalar factors (Sx, Sy, Sz) along all axis.
    *
    * @param x
    *           the x scaling factor.
    * @param y
    *           the y scaling factor.
    * @param z
    *           the z scaling factor.
    */
   public void scale(int x, int y, int z)
   {
      // This scales columns, i.e. multiplies on the right by diag(x, y, z), so the scale acts in
      // local space before the existing rotation. The translation column is left as it is.
      // scale(131072, 65536, 65536) on the identity makes m00 131072.
      m00 = FixedMath.fixedMul(m00, x); m01 = FixedMath.fixedMul(m01, y); m02 = FixedMath.fixedMul(m02, z);
      m10 = FixedMath.fixedMul(m10, x); m11 = FixedMath.fixedMul(m11, y); m12 = FixedMath.fixedMul(m12, z);
      m20 = FixedMath.fixedMul(m20, x); m21 = FixedMath.fixedMul(m21, y); m22 = FixedMath.fixedMul(m22, z);
   }

   /**
    * Sets up a symmetric perspective projection matrix. All parameters are in fixed point.
    *
    * @param right
    *           the half width of the view at the near plane.
    * @param top
    *           the half height of the view at the near plane.
    * @param near
    *           clipping plane closest to the screen.
    * @param far
    *           clipping plane most distant from the screen.
    */
   public void setPerspective(int right, int top, int near, int far)
   {
      // far must differ from near, and right and top must be non-zero, because each is used as a
      // divisor below.
      int depth = far - near;
      
      // This entry is near / right; near 1.0 with right 0.5 gives 131072 (2.0).
      m00 = FixedMath.fixedDiv(near, right);     m01 = 0;     m02 = 0;     m03 = 0;
      m10 = 0;     m11 = FixedMath.fixedDiv(near, top);     m12 = 0;     m13 = 0;
      // These are -(far + near) / depth and -2 * near * far / depth. With near 1.0 and far 3.0,
      // depth is 2.0, m22 is -131072 (-2.0) and m23 is 65536 * 1.5 * -2 = -196608 (-3.0).
      m20 = 0;     m21 = 0;     m22 = -FixedMath.fixedDiv(far + near, depth);
      m23 = FixedMath.fixedMul(near, FixedMath.fixedDiv(far, depth)) * -2;
      // m32 = -1.0 copies -z into w for the perspective divide, and m33 is 0 so w carries no
      // constant term.
      m30 = 0;     m31 = 0;     m32 = -65536;    m33 = 0;
   }
}
