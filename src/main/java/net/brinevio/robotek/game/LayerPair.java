package net.brinevio.robotek.game;

import mojo.Font;
import mojo.TextBuilder;
import mojo.NumberFormat;
import mojo.TextLabel;

/*
 * Two text lines drawn side by side: a fixed label and a number.
 */
public final class LayerPair {
   private TextLabel label;
   private TextLabel number;

   /**
    * Both lines are created from the same font, each with its own color. A null text leaves the
    * label without text.
    */
   public static LayerPair build(String text, Font font, int labelColor, int numberColor) {
      LayerPair pair = new LayerPair();
      pair.label = font.createText();
      pair.label.setColor(labelColor);
      pair.number = font.createText();
      pair.number.setColor(numberColor);
      if (text != null) {
         pair.label.setText(text, 0);
      }
      return pair;
   }

   /**
    * Shows a number in the second text line.
    * @param value The number to show.
    */
   public final void setNumber(int value) {
      // Uses the shared ScreenUtil buffer, so it is cleared first to drop whatever an earlier
      // caller left in it.
      TextBuilder m = ScreenUtil.buffer;
      m.clear();
      NumberFormat.appendInt(m, value);
      number.setChars(m, 0);
   }

   /**
    * Draws both text lines on the same row.
    * @param y Row position.
    * @param x X position of the label.
    * @param numberX X position of the number.
    */
   public final void draw(int y, int x, int numberX) {
      label.draw(x, y, 5);
      number.draw(numberX, y, 6);
   }
}
