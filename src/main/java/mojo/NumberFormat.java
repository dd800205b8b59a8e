package mojo;

/**
 * Writes whole numbers in decimal into a {@link TextBuilder}.
 */
public final class NumberFormat {

  private NumberFormat() {
  }

  public static void appendInt(TextBuilder buffer, int value) {
    buffer.append(Integer.toString(value));
  }

  public static void appendLong(TextBuilder buffer, long value) {
    buffer.append(Long.toString(value));
  }
}
