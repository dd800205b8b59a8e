package net.brinevio.robotek.game;

import mojo.Bounds;
import mojo.Font;
import mojo.Graphics;
import mojo.TextLabel;

/** A text component: one or more lines in one font and colour, drawn inside its bounds after
 * an optional background fill. Text flags are sprite anchor flags: 16 centres the lines, 2 puts
 * them at the right, otherwise they start at the left; the text is always centred down.
 *
 */
public final class TextWidget extends Component {
	private String text;
	private Font font;
	private int color = -1;
	private int backColor;
	private boolean transparent = true;
	private int flags;
	private int padding;
	private int minHeight = -1;
	private boolean wrap;
	private boolean clickable;
	private int textId;
	private TextLabel label;
	private int wrapWidth;

	public final void setText(String aText, Font aFont) {
		font = aFont;
		setText(aText);
	}

	public final void setText(String aText) {
		text = aText;
		wrapWidth = 0;
		update();
	}

	/** Rebuilds the drawn text. */
	public final void update() {
		String s = text == null ? "" : text;
		if (wrap && wrapWidth > 0 && font != null)
			s = font.wrap(wrapWidth, s);
		if (font != null) {
			label = font.createLabel();
			label.setColor(color);
			label.setText(s, flags & 18);
		}
	}

	@Override
	public final void relayout() {
		// Wrapped text follows the width it was given.
		if (wrap && width - 2 * padding != wrapWidth) {
			wrapWidth = width - 2 * padding;
			update();
		}
	}

	public final void setColor(int aColor) {
		color = aColor;
		if (label != null)
			label.setColor(aColor);
	}

	public final void setFrame(int aColor) {
		setColor(aColor);
	}

	public final void setBackColor(int aColor) {
		backColor = aColor;
	}

	public final void setTransparent(boolean enable) {
		transparent = enable;
	}

	public final void setFlags(int anchor) {
		flags = anchor;
		update();
	}

	public final void setAlignment(int anchor) {
		setFlags(anchor);
	}

	public final void setPadding(int inset) {
		padding = inset;
	}

	/** Minimum height; -1 for the height of the lines. */
	public final void setHeight(int value) {
		minHeight = value;
	}

	public final void setWrap(boolean enable) {
		wrap = enable;
	}

	public final void setMultiline(boolean enable) {
		wrap = enable;
	}

	public final void setClickable(boolean enable) {
		clickable = enable;
	}

	public final void setTextId(int id) {
		textId = id;
	}

	@Override
	public final void measure(Bounds dest, int widthHint, int heightHint) {
		// Wrapped text is measured as it is drawn: wrapped to the width offered.
		if (wrap && widthHint > 0 && widthHint - 2 * padding != wrapWidth) {
			wrapWidth = widthHint - 2 * padding;
			update();
		}
		int w = label == null ? 0 : label.getWidth();
		if (wrap && widthHint > 0)
			w = Math.min(w, widthHint);
		dest.x = w + 2 * padding;
		dest.y = Math.max((label == null ? 0 : label.getHeight()) + 2 * padding, minHeight);
	}

	@Override
	public final void draw() {
		Graphics g = Graphics.instance;
		if (!transparent && (backColor >>> 24) != 0) {
			g.setColor(backColor);
			g.fillRect(offsetX, offsetY, width, height);
		}
		if (label == null)
			return;
		int x = offsetX + g.getOffsetX();
		if ((flags & 16) != 0)
			x += width / 2;
		else if ((flags & 2) != 0)
			x += width - padding;
		else
			x += padding;
		label.draw(x, offsetY + g.getOffsetY() + height / 2, 32 | flags & 18);
	}
}
