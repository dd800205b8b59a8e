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
      Clock pd = (Clock)Resource.get(k + 408);
      pd.update();
   }
   
   public static void loopSound(int counterIdx) {
      Clock pd = (Clock)Resource.get(counterIdx);
      pd.getSound().setActive(true);
   }
   
   public static Clock playSound(int counterIdx) {
      Clock pd = (Clock)Resource.get(counterIdx);
      pd.update();
      return pd;
   }
   
   public static Clock playRandomSound(int firstEntryIndex, int entryCount) {
      int idx = RandomUtil.nextInt(entryCount - 1);
      Clock pd = (Clock)Resource.get(firstEntryIndex + idx);
      pd.update();
      return pd;
   }
   
   public static void stopSound(int counterIdx) {
      Clock pd = (Clock)Resource.get(counterIdx);
      pd.reset();
   }
   
   /**
    * Picks an index with a chance in proportion to its weight; the last index
    * takes what is left.  Returns fallback if count is not positive.
    */
   public static int pickWeighted(int[] weights, int total, int count, int fallback) {
      // Walks the running sum of weights[0] to weights[total - 2] and returns the first index
      // whose sum exceeds selected. With weights {2, 3, 5} and total 3, selected 0-1 gives 0, 2-4
      // gives 1 and anything higher gives 2.
      int pick = fallback;
      if (count > 0) {
         int selected = BattleScreen.randomInt(count - 1);
         int k = 0;
         for (pick = 0; pick < total - 1; ++pick) {
            k += weights[pick];
            if (selected < k) {
               return pick;
            }
         }
         pick = total - 1;
      }
      return pick;
   }
}
