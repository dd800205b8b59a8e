package net.brinevio.robotek.game;

import mojo.Matrix;
import mojo.Resource;
import mojo.TextBuilder;

/**
 * Common graphics state.
 */
public final class ScreenUtil {
   // Rotates through entries 408 to 411.
   private static int counter;
   
   /**
    * A single scratch buffer shared by all callers. Each caller clears it before use.
    */
   public static final TextBuilder buffer = new TextBuilder(64);

   public static final Matrix layerOne = new Matrix();
   public static final Matrix layerTwo = new Matrix();

   static {
      new Matrix();
   }

   /**
    * Tests if a point lies inside a box at the origin.
    * 
    * @param X X-coord.
    * @param Y Y-coord.
    * @param xOffset Not used.
    * @param yOffset Not used.
    * @param spriteWidth Box width.
    * @param spriteHeight Box height.
    * 
    * @return true if the point is inside.
    */
   public static boolean inBounds(int X, int Y, int xOffset, int yOffset, int spriteWidth, int spriteHeight) {
      // The offsets are ignored. The box runs from 0 inclusive to its size exclusive, so a size of
      // zero or less never contains a point.
      if (X < 0 || X >= spriteWidth) {
         return false;
      }
      if (Y < 0 || Y >= spriteHeight) {
         return false;
      }
      return true;
   }

   /**
    * Triggers the next of the entries 408 to 411 in turn.
    */
   public static void playClick() {
      // k runs 0, 1, 2, 3, 0, ..., picking entries 408 to 411 in turn.
      final int k = counter++ % 4;
      Clock clock = (Clock)Resource.get(k + 408);
      clock.update();
   }
   
   public static void loopSound(int id) {
      Clock clock = (Clock)Resource.get(id);
      clock.getSound().setActive(true);
   }
   
   public static Clock playSound(int id) {
      Clock clock = (Clock)Resource.get(id);
      clock.update();
      return clock;
   }
   
   public static Clock playRandomSound(int firstId, int count) {
      int idx = RandomUtil.nextInt(count - 1);
      Clock clock = (Clock)Resource.get(firstId + idx);
      clock.update();
      return clock;
   }
   
   public static void stopSound(int id) {
      Clock clock = (Clock)Resource.get(id);
      clock.reset();
   }
   
   /**
    * Picks an index with a chance in proportion to its weight; the last index
    * takes what is left.  Returns fallback if totalWeight is not positive.
    */
   public static int pickWeighted(int[] weights, int itemCount, int totalWeight, int fallback) {
      // Walks the running sum of weights[0] to weights[itemCount - 2] and returns the first index
      // whose sum exceeds selected. With weights {2, 3, 5} and itemCount 3, selected 0-1 gives 0, 2-4
      // gives 1 and anything higher gives 2.
      int pick = fallback;
      if (totalWeight > 0) {
         int selected = BattleScreen.randomInt(totalWeight - 1);
         int sum = 0;
         for (pick = 0; pick < itemCount - 1; ++pick) {
            sum += weights[pick];
            if (selected < sum) {
               return pick;
            }
         }
         pick = itemCount - 1;
      }
      return pick;
   }
}
