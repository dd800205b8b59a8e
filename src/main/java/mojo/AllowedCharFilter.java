package mojo;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filter dialog text input by allowed chars only.
 */
public final class AllowedCharFilter implements InputFilter {

  @Override
  public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    int count = end - start;

    // If nothing is inserted, let it be.
    if (count != 0) {
      // A null return keeps the insertion as typed. An empty string drops all of it, so one bad
      // character discards a whole paste.
      String result = null;

      for (int i = 0; i < count; i++) {
        char c = source.charAt(i + start);

        if (!TextPromptDialog.isAllowedChar(c)) {
          // Reject the whole insertion.
          result = "";
          break;
        }
      }

      return result;
    } else {
      return null;
    }
  }

}
