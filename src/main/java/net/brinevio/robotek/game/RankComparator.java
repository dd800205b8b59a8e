package net.brinevio.robotek.game;

import mojo.Element;

/**
 * Orders robots by descending cell depth.
 */
public final class RankComparator extends Element {
   @Override
   public final int compare(Object A, Object B) {
      final Robot left = (Robot)A;
      final Robot right = (Robot)B;
      int q = left.cell.depth;
      int r = right.cell.depth;
      // Right minus left puts larger depths first. This holds only while the difference fits in an
      // int.
      return r - q;
   }
}
