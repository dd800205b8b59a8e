/*
 * Lays out and draws one row of an item list: a panel image with a title and an optional prefix
 * icon, up to two numeric values with badges at fixed offsets, and a wrapped description under the
 * panel. initLabels must run first to create the four labels. setStyle or setStyleAndBadges then
 * fills them from the per-tier tables in GameTables and computes the row height. drawAt paints the
 * row with its top-left at the given point and skips value labels that were left empty.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.Resource;
import mojo.TextBuilder;
import mojo.NumberFormat;
import mojo.TextLabel;

public final class ItemRow extends Resource {
    private TextLabel leftLabel;
    private mojo.Sprite leftBadge;
    private TextLabel titleLabel;
    private mojo.Sprite rightBadge;
    private TextLabel rightLabel;
    private mojo.Sprite prefixBadge;
    private TextLabel descriptionLabel;
    /**
     * Total row height set by setStyle: the panel, an 8-pixel gap and the description; it is 0
     * until setStyle runs.
     */
    private int height;

    public final void initLabels() {
        this.titleLabel = Font.get(0).createLabel();
        this.leftLabel = Font.get(0).createLabel();
        this.rightLabel = Font.get(0).createLabel();
        this.descriptionLabel = Font.get(0).createLabel();
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setRightText(TextBuilder text) {
        this.rightLabel.setText(text, 0);
    }

    /**
     * tier indexes the four-entry tables in GameTables, so it must be 0 to 3. A negative
     * prefixIndex means no prefix icon; otherwise image prefixIndex + 15 is loaded and tinted with
     * the description colour. Both value labels are cleared here, so calling setStyle after
     * setStyleAndBadges drops the values.
     */
    public final void setStyle(int tier, String title, String description, int prefixIndex) {
        int titleColor = GameTables.tierColors[tier];
        int descriptionColor = GameTables.tierDarkColors[tier];
        int leftColor = GameTables.colorsGreen[tier];
        int rightColor = GameTables.colorsRed[tier];
        short leftBadgeId = GameTables.leftBadgeIds[tier];
        short rightBadgeId = GameTables.rightBadgeIds[tier];
        this.titleLabel.setColor(titleColor);
        this.descriptionLabel.setColor(descriptionColor);
        this.leftLabel.setColor(leftColor);
        this.rightLabel.setColor(rightColor);
        this.leftBadge = ImageBank.load(leftBadgeId);
        this.rightBadge = ImageBank.load(rightBadgeId);
        this.prefixBadge = null;
        if (prefixIndex >= 0) {
            this.prefixBadge = ImageBank.load(prefixIndex + 15);
            this.prefixBadge.setTint(descriptionColor);
        }
        this.titleLabel.setText(title, 0);
        // A null description is drawn as empty text.
        if (description == null) {
            description = "";
        }
        mojo.Sprite panel = ImageBank.load(12);
        // The text starts 8 pixels in from the panel's left edge in drawAt, so it wraps 16
        // narrower than the panel.
        int wrapWidth = panel.getWidth() - 16;
        String descriptionText = this.descriptionLabel.getFont().wrap(wrapWidth, description);
        this.descriptionLabel.setText(descriptionText, 0);
        this.leftLabel.setText("", 0);
        this.rightLabel.setText("", 0);
        // A 40-high panel and a two-line description at 20 per line give 40 + 8 + 40 = 88;
        // drawAt puts the description 8 below the panel to match.
        this.height = panel.getHeight() + 8 + this.descriptionLabel.getHeight();
    }

    /**
     * A value of zero or less leaves its label empty, so drawAt skips that label and its badge.
     * A multiplier above 1 prefixes the right value: 3 and 25 show "3x25".
     */
    public final void setStyleAndBadges(int tier, String title, String description, int prefixIndex, int leftValue, int leftMultiplier, int rightValue) {
        this.setStyle(tier, title, description, prefixIndex);
        // ScreenUtil.buffer is a shared scratch builder, so it is cleared before each number is
        // written into it.
        TextBuilder text = ScreenUtil.buffer;
        if (leftValue > 0) {
            text.clear();
            NumberFormat.appendInt(text, leftValue);
            this.leftLabel.setText(text, 0);
        }
        if (rightValue > 0) {
            text.clear();
            if (leftMultiplier > 1) {
                NumberFormat.appendInt(text, leftMultiplier);
                text.appendChar('x');
            }
            NumberFormat.appendInt(text, rightValue);
            this.setRightText(text);
        }
    }

    /**
     * verticalCentered rounds up: a 40-high panel and a 20-high title give y + (40 - 20 + 1) / 2 =
     * y + 10. The badges sit at labelY, one pixel above the panel's midline, which is y + 19 for
     * that panel.
     */
    public final void drawAt(int x, int y) {
        mojo.Sprite panel = ImageBank.load(12);
        panel.drawAnchored(x, y, 5);
        int left = x + 8;
        int verticalCentered = y + (panel.getHeight() - this.titleLabel.getHeight() + 1) / 2;
        int labelY = panel.getHeight() / 2 + y - 1;
        int titleX;
        if (this.prefixBadge != null) {
            this.prefixBadge.drawAnchored(left, verticalCentered, 5);
            // The title moves right by the prefix icon's width plus a 4-pixel gap.
            titleX = this.prefixBadge.getWidth() + 4 + left;
        } else {
            titleX = left;
        }
        this.titleLabel.draw(titleX, verticalCentered, 5);
        // A value label is empty unless setStyleAndBadges got a positive value for it, and an
        // empty one draws neither its text nor its badge. Left values sit at x + 350 and right
        // values at x + 410.
        if (this.leftLabel.getWidth() > 0) {
            this.leftLabel.draw(x + 350, verticalCentered, 5);
            this.leftBadge.drawAnchored(x + 350, labelY, 34);
        }
        if (this.rightLabel.getWidth() > 0) {
            this.rightLabel.draw(x + 410, verticalCentered, 5);
            this.rightBadge.drawAnchored(x + 410, labelY, 34);
        }
        int descriptionY = panel.getHeight() + y + 8;
        this.descriptionLabel.draw(left, descriptionY, 5);
    }
}
