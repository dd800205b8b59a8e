/*
 * Sorts Robot objects deepest cell first: the result is b's depth minus a's, so the deeper robot
 * comes first.
 */
package net.brinevio.robotek.game;

import mojo.Element;

/**
 * Orders robots by descending cell depth.
 */
public final class RankComparator extends Element {
   @Override
   public final int compare(Object a, Object b) {
      final Robot left = (Robot)a;
      final Robot right = (Robot)b;
      int leftDepth = left.cell.depth;
      int rightDepth = right.cell.depth;
      return rightDepth - leftDepth;
   }
}
