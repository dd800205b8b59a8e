/*
 * A confirm dialog built on BaseScreen. addContent lays out each non-blank string as a wrapped
 * text row. addOverlay adds one or two buttons, chosen by mode. onEvent turns a button press into
 * result 1 or 0, and onBack gives 0. dismiss sends that result to BaseScreen's own dismiss, or,
 * when a listener is set, steps back first and then passes the result to the listener.
 */
package net.brinevio.robotek.game;

import mojo.Element;
import mojo.Font;

public class ConfirmDialog extends BaseScreen {
	private int mode;
	private String[] options;
	/** Told the result instead of the screen beneath, when set. */
	private Element listener;

	public ConfirmDialog(int confirmMode, String[] contents) {
		mode = confirmMode;
		options = contents;
	}

	/** Sets who is told the result; null tells the screen beneath the dialog. */
	public final void setListener(Element listener) {
		this.listener = listener;
	}

	/** Drops the built scene, so the dialog is built afresh the next time it is shown. */
	public final void reset() {
		setScreen(null);
	}

	@Override
	protected final void dismiss(int code, Object data) {
		if (listener == null) {
			super.dismiss(code, data);
			return;
		}
		goBack();
		listener.onEvent(code, this, data);
	}

	protected final void onBack() {
		ScreenUtil.playClick();
		dismiss(0, null);
	}

	public final void onEvent(int event, Object source, Object data) {
		// Type 1 dismisses with code 1 and type 2 with code 0. Any other type falls through and
		// nothing happens.
		switch (((Component) source).getType()) {
			case 1:
				ScreenUtil.playClick();
				dismiss(1, null);
				break;
			case 2:
				ScreenUtil.playClick();
				dismiss(0, null);
				break;
		}
	}

	protected final void addContent(Container cont) {
		placeAt(cont, 40, percentOfWidth(10));
		cont.add(new Margin(8, 2));
		Alignment indent = new Alignment();
		indent.gap = 5;
		indent.width = 8;
		indent.height = 8;

		int width = cont.getInnerWidth();
		Font font = Font.get(3);
		for (int i = 0; i < options.length; i++) {
			String text = options[i];
			// Blank entries are skipped, so they add no empty rows. Wrapping uses the container's
			// inner width, so long text breaks inside the dialog.
			if (AuthDialogListener.isBlank(text)) continue;
			text = font.wrap(width, text);
			TextWidget item = new TextWidget();
			item.setAlignment(indent);
			item.setText(text, font);
			item.setHeight(-1);
			item.setPadding(16);
			cont.add(item);
		}
	}

	protected final void addOverlay(Container cont) {
		Component item;
		// Mode 1 shows only OK, mode 3 shows CANCEL then OK, and any other mode shows NO then YES.
		// In each case the highlighted button carries action 1 and the plain one action 2.
		if (mode == 1) {
			item = this.addHighlightButton(cont, localize("OK"), null, -1);
			item.setAction(1); item.setListener(this);
		} else
		if (mode == 3) {
			item = this.addButton(cont, localize("CANCEL"), null, -1);
			item.setAction(2); item.setListener(this);
			item = this.addHighlightButton(cont, localize("OK"), null, -1);
			item.setAction(1); item.setListener(this);
		} else {
			item = this.addButton(cont, localize("NO"), null, -1);
			item.setAction(2); item.setListener(this);
			item = this.addHighlightButton(cont, localize("YES"), null, -1);
			item.setAction(1); item.setListener(this);
		}
	}
}
