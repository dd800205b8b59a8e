package mojo;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * One of the game's ten text faces (0..9), made from Android's own typefaces at pixel sizes that
 * suit an 800x480 screen. It measures and wraps text and makes the drawable {@link TextLabel}s.
 */
public final class Font {

  /** Pixel size of each font: 0 small labels, 1 menu items, 2 buttons, 3 titles, 4 body text. */
  private static final int[] SIZES = { 16, 24, 20, 28, 20, 22, 18, 18, 22, 24 };

  /** Fonts drawn in the bold face. */
  private static final boolean[] BOLD = { false, true, true, true, false, true, false, false, true, true };

  private static final Font[] fonts = new Font[SIZES.length];

  /** The paint that measures this font; labels copy it to draw. */
  final Paint paint;

  private final int height;

  private final int lineHeight;

  /** Distance from the top of a line to its baseline. */
  final int ascent;

  private Font(int size, boolean bold) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    paint.setTextSize(size);
    Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
    ascent = -metrics.ascent;
    height = metrics.descent - metrics.ascent;
    lineHeight = height + metrics.leading;
  }

  /**
   * The font with the given number, made on first use.
   */
  public static Font get(int n) {
    if (fonts[n] == null) {
      fonts[n] = new Font(SIZES[n], BOLD[n]);
    }
    return fonts[n];
  }

  public static Font getFont(int n) {
    return get(n);
  }

  public static Font forSize(int n) {
    return get(n);
  }

  public final TextLabel createLabel() {
    return new TextLabel(this);
  }

  public final TextLabel createText() {
    return new TextLabel(this);
  }

  public final TextLabel createRenderer() {
    return new TextLabel(this);
  }

  /**
   * Height of one line of text in pixels.
   */
  public final int getHeight() {
    return height;
  }

  /**
   * Distance in pixels from one line's top to the next.
   */
  public final int getLineHeight() {
    return lineHeight;
  }

  /**
   * Width of the text in pixels, rounded up; for text of several lines, the widest line.
   */
  public final int stringWidth(String text) {
    int width = 0;
    int start = 0;
    while (true) {
      int end = text.indexOf('\n', start);
      int lineEnd = end < 0 ? text.length() : end;
      width = Math.max(width, (int) Math.ceil(paint.measureText(text, start, lineEnd)));
      if (end < 0) {
        return width;
      }
      start = end + 1;
    }
  }

  /**
   * Breaks the text into lines no wider than width by turning spaces into line breaks. Line breaks
   * already in the text are kept; a word wider than width gets a line of its own.
   */
  public final String wrap(int width, String text) {
    StringBuilder out = new StringBuilder(text.length());
    int lineStart = 0;
    int lastSpace = -1;
    for (int i = 0; i <= text.length(); i++) {
      char c = i < text.length() ? text.charAt(i) : '\n';
      if (c == ' ' || c == '\n') {
        if (lastSpace >= 0 && paint.measureText(text, lineStart, i) > width) {
          out.setCharAt(lastSpace, '\n');
          lineStart = lastSpace + 1;
        }
        if (c == '\n') {
          lineStart = i + 1;
          lastSpace = -1;
        } else {
          lastSpace = i;
        }
      }
      if (i < text.length()) {
        out.append(c);
      }
    }
    return out.toString();
  }

  public final String fitText(int width, String text) {
    return wrap(width, text);
  }
}
