package mojo;

import java.nio.charset.StandardCharsets;

/**
 * A growable run of characters that text is put together in, like a StringBuilder that can be
 * cleared and reused; labels take it as their text.
 */
public final class TextBuilder implements CharSequence {

  private final StringBuilder chars;

  public TextBuilder() {
    chars = new StringBuilder();
  }

  public TextBuilder(int capacity) {
    chars = new StringBuilder(capacity);
  }

  public TextBuilder(String text) {
    chars = new StringBuilder(text);
  }

  public final TextBuilder append(String text) {
    chars.append(text);
    return this;
  }

  public final TextBuilder append(char c) {
    chars.append(c);
    return this;
  }

  public final TextBuilder append(Object value) {
    chars.append(value);
    return this;
  }

  /**
   * Appends the characters of text from start up to, not including, end.
   */
  public final TextBuilder append(String text, int start, int end) {
    chars.append(text, start, end);
    return this;
  }

  public final TextBuilder appendChar(char c) {
    return append(c);
  }

  public final TextBuilder appendText(String text) {
    return append(text);
  }

  public final TextBuilder put(String text) {
    return append(text);
  }

  public final TextBuilder put(char c) {
    return append(c);
  }

  /** Appends the low byte of value as two hexadecimal digits. */
  public final TextBuilder putHex(int value) {
    return append(HexDigits.CHARS[(value >> 4) & 15]).append(HexDigits.CHARS[value & 15]);
  }

  public final void clear() {
    chars.setLength(0);
  }

  public final void setLength(int length) {
    chars.setLength(length);
  }

  @Override
  public final int length() {
    return chars.length();
  }

  @Override
  public final char charAt(int index) {
    return chars.charAt(index);
  }

  @Override
  public final CharSequence subSequence(int start, int end) {
    return chars.subSequence(start, end);
  }

  /**
   * The text as UTF-8 bytes.
   */
  public final byte[] toByteArray() {
    return chars.toString().getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public final String toString() {
    return chars.toString();
  }
}
