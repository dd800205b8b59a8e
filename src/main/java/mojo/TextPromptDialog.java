/*
 * Shows a single-line text entry dialog and reports the outcome as a posted call. show fills the
 * fields and schedules run on the UI thread, then returns the prompt at once, before the dialog
 * exists. run builds the dialog, and both of its buttons call onClick. onClick posts event 0 with
 * the entered text for OK, or event 1 for Cancel.
 */
package mojo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;

import net.brinevio.robotek.game.PostedCall;

public final class TextPromptDialog extends Prompt implements DialogInterface.OnClickListener, Runnable {

  private static AllowedCharFilter filter;

  private String title;

  private String message;

  private String initialText;

  private int maxLength;

  private EditText inputField;

  public static Prompt show(String title, String message, String initialText, int maxLength) {
    TextPromptDialog dialog = new TextPromptDialog();

    dialog.title = title;
    dialog.message = message;
    dialog.initialText = initialText;
    dialog.maxLength = maxLength;

    GameActivity.activity.runOnUiThread(dialog);

    return dialog;
  }

  @Override
  public final void run() {
    // Created lazily on the UI thread and shared by every dialog; the filter has no fields, so
    // sharing it is harmless.
    if (filter == null) {
      filter = new AllowedCharFilter();
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.activity);

    builder.setTitle(title);

    if (message != null) {
      builder.setMessage(message);
    }

    inputField = new EditText(GameActivity.activity);
    inputField.setSingleLine(true);

    InputFilter[] filters;

    // The character filter always sits first; a length cap is added only when maxLength is
    // positive, so 0 or less means no limit.
    if (maxLength > 0) {
      filters = new InputFilter[] { null, new InputFilter.LengthFilter(maxLength) };
    } else {
      filters = new InputFilter[1];
    }

    filters[0] = filter;

    inputField.setFilters(filters);

    if (initialText != null) {
      inputField.setText(initialText);
    }

    builder.setView(inputField);

    builder.setPositiveButton("OK", this);
    builder.setNegativeButton("Cancel", this);

    builder.show();
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    int event = 0;

    // Only OK reads the field; Cancel leaves result as it was.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      result = inputField.getText().toString();
    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
      event = 1;
    }

    PostedCall.post(this, event, result);
  }

  /**
   * Check if the given character is allowed in the text prompt. These are ASCII letters and digits, space, and the symbols . , * + -.
   *
   * @param c
   *          character to check
   * @return true if character is allowed
   */
  public static boolean isAllowedChar(char c) {
    // The letter ranges are ASCII only, so accented letters are rejected; for example 'x', '7' and
    // '+' pass, while '_' does not.
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || " .,*+-".indexOf(c) != -1;
  }

}
