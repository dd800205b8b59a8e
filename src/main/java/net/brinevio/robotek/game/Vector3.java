package net.brinevio.robotek.game;

import mojo.Element;

/**
 * Represents a 3D vector in a cartesian coordinates system.
 */
public final class Vector3 extends Element {

   static
   {
      // The origin and the unit vectors along each axis, created once when the class loads.
      new Vector3(0, 0, 0);
      new Vector3(65536, 0, 0);
      new Vector3(0, 65536, 0);
      new Vector3(0, 0, 65536);
      new Vector3(-65536, 0, 0);
      new Vector3(0, -65536, 0);
      new Vector3(0, 0, -65536);
   }

   /**
    * The x value of the vector value (x, y, z).
    */
   private int x;

   /**
    * The y value of the vector value (x, y, z).
    */
   private int y;

   /**
    * The z value of the vector value (x, y, z).
    */
   private int z;

   /**
    * Construct a new zero vector.
    */
   public Vector3()
   {
   }

   /**
    * Construct a new vector instance for a fixed value and initialize all components (x, y, z).
    *
    * @param x
    *           the first component of the vector.
    * @param y
    *           the second component of the vector.
    * @param z
    *           the third component of the vector.
    */
   private Vector3(int x, int y, int z)
   {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int hashCode()
   {
      // XOR lets permuted components collide: (65536, 0, 0) and (0, 65536, 0) both hash to 65536.
      // Equal vectors still hash equally.
      return x ^ y ^ z;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean equals(Object object)
   {
      boolean equal = false;
      // instanceof is false for null, so a null argument gives false.
      if(object instanceof Vector3)
      {
         Vector3 v = (Vector3) object;
         equal = this.x == v.x && this.y == v.y && this.z == v.z;
      }
      return equal;
   }
}
