package mojo;

/**
 * Drawable text in one {@link Font}: one or more lines (split at line breaks), each aligned left,
 * centred (16) or right (2) within the widest, drawn in a colour at an anchored position with the
 * anchor flags that {@link Sprite#drawAnchored} takes.
 */
public final class TextLabel {

  private static final Matrix tempMatrix = new Matrix();

  private static final String[] NO_LINES = {};

  private final Font font;

  private String[] lines = NO_LINES;

  private int[] lineWidths;

  private int align;

  private int width;

  /** Colour as premultiplied ARGB, white at first. */
  private int color = -1;

  TextLabel(Font font) {
    this.font = font;
  }

  /**
   * Sets the text and the alignment of its lines: 16 centres them, 2 aligns them right. A line
   * breaks at '\n' and at '|', as the game's texts write it.
   */
  public final void setText(String text, int align) {
    this.align = align;
    lines = text.split("[\n|]", -1);
    lineWidths = new int[lines.length];
    width = 0;
    for (int i = 0; i < lines.length; i++) {
      lineWidths[i] = font.stringWidth(lines[i]);
      width = Math.max(width, lineWidths[i]);
    }
  }

  public final void setText(TextBuilder text, int align) {
    setText(text.toString(), align);
  }

  public final void setChars(TextBuilder text, int align) {
    setText(text.toString(), align);
  }

  public final TextLabel withText(String text, int align) {
    setText(text, align);
    return this;
  }

  public final void setColor(int color) {
    this.color = color;
  }

  public final int getColor() {
    return color;
  }

  public final Font getFont() {
    return font;
  }

  public final int getWidth() {
    return width;
  }

  /**
   * Height of all lines; one line is the font's height.
   */
  public final int getHeight() {
    return lines.length == 0 ? 0 : (lines.length - 1) * font.getLineHeight() + font.getHeight();
  }

  /**
   * Draws the text with the anchor point at x, y: 0x10 horizontal centre, 2 right, 0x20 vertical
   * centre, 8 bottom; otherwise left and top.
   */
  public final void draw(int x, int y, int anchor) {
    Graphics graphics = Graphics.instance;
    graphics.translateFixed((x + anchorX(anchor)) << 16, (y + anchorY(anchor)) << 16);
    drawLines(graphics);
  }

  /**
   * Draws the text transformed by the matrix, with the anchor point at x, y in its space.
   */
  public final void drawTransformed(int x, int y, int anchor, Matrix matrix) {
    // As Sprite.drawAnchoredTransformed: the caller's matrix stays unchanged.
    tempMatrix.set(matrix);
    tempMatrix.translateOffset(anchorX(anchor) << 16, anchorY(anchor) << 16);
    tempMatrix.translate(x << 16, y << 16);
    Graphics graphics = Graphics.instance;
    graphics.applyMatrix(tempMatrix);
    drawLines(graphics);
  }

  private int anchorX(int anchor) {
    if ((anchor & 0x10) != 0) {
      return -(width >> 1);
    } else if ((anchor & 2) != 0) {
      return -width;
    }
    return 0;
  }

  private int anchorY(int anchor) {
    if ((anchor & 0x20) != 0) {
      return -(getHeight() >> 1);
    } else if ((anchor & 8) != 0) {
      return -getHeight();
    }
    return 0;
  }

  private void drawLines(Graphics graphics) {
    int lineHeight = font.getLineHeight();
    for (int i = 0; i < lines.length; i++) {
      int lineX = 0;
      if ((align & 0x10) != 0) {
        lineX = (width - lineWidths[i]) >> 1;
      } else if ((align & 2) != 0) {
        lineX = width - lineWidths[i];
      }
      graphics.drawText(lines[i], lineX, i * lineHeight + font.ascent, color, font.paint);
    }
  }
}
