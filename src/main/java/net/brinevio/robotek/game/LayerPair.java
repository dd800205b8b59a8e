package net.brinevio.robotek.game;

import mojo.Font;
import mojo.TextBuilder;
import mojo.NumberFormat;
import mojo.TextLabel;

/*
 * Two text lines drawn side by side: a fixed label and a number.
 */
public final class LayerPair {
   private TextLabel create;
   private TextLabel rightLayer;

   /**
    * Both lines are created from the same font, each with its own color. A null path leaves the
    * label without text.
    */
   public static LayerPair build(String path, Font sheet, int baseAlpha, int myalpha) {
      LayerPair ref = new LayerPair();
      ref.create = sheet.createText();
      ref.create.setColor(baseAlpha);
      ref.rightLayer = sheet.createText();
      ref.rightLayer.setColor(myalpha);
      if (path != null) {
         ref.create.setText(path, 0);
      }
      return ref;
   }

   /**
    * Shows a number in the second text line.
    * @param layerId The number to show.
    */
   public final void setFrame(int layerId) {
      // Uses the shared ScreenUtil buffer, so it is cleared first to drop whatever an earlier
      // caller left in it.
      TextBuilder m = ScreenUtil.buffer;
      m.clear();
      NumberFormat.appendInt(m, layerId);
      rightLayer.setChars(m, 0);
   }

   /**
    * Draws both text lines on the same row.
    * @param y Row position.
    * @param x X position of the label.
    * @param editObjects X position of the number.
    */
   public final void setOffsets(int y, int x, int editObjects) {
      create.draw(x, y, 5);
      rightLayer.draw(editObjects, y, 6);
   }
}
