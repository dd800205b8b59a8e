package net.brinevio.robotek.game;

/**
 * Compact panel with a title row and a subtitle row. Displays:
 *
 * <ul>
 *   <li>A title text
 *   <li>A subtitle text formatted from a string table entry
 *   <li>Up to two counters with icons, right-aligned on the title row
 * </ul>
 */
public final class RankingHeader extends mojo.Resource {

    private mojo.TextLabel titleText;   // Header text (light blue)
    private mojo.TextLabel subtitleText; // Subtitle text (blue)
    private mojo.TextLabel winsText;    // Win count text (red)
    private mojo.TextLabel lossesText;  // Loss count text (orange)
    /**
     * Set in setData. The wins counter always uses image 20.
     */
    private mojo.Sprite icon;    // Icon chosen from the loss count
    private int height;          // Computed total panel height
    private int flags;           // bit0 = has wins, bit1 = has losses

    public RankingHeader() {
        this.titleText = mojo.Font.get(0).createLabel();
        this.titleText.setColor(0xFF37DFFF);
        this.subtitleText = mojo.Font.get(0).createLabel();
        this.subtitleText.setColor(0xFF12A9DC);
        this.winsText = mojo.Font.get(0).createLabel();
        this.winsText.setColor(0xFFFF0000);
        this.lossesText = mojo.Font.get(0).createLabel();
        this.lossesText.setColor(0xFFFFB200);
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Sets the header title, subtitle and win/loss counters.
     *
     * <p>The icon is selected based on loss count: losses 0-9 = image 21,
     * 10-19 = image 22, 20+ = image 23.
     *
     * @param title    header title
     * @param subtitle value inserted into the subtitle text
     * @param losses   loss count (determines icon tier)
     * @param wins     win count
     */
    public final void setData(String title, String subtitle, int losses, int wins) {
        // There is one icon tier per ten losses, capped at the third: 0 to 9 gives 21, 15 gives
        // 22, and 20 or more gives 23.
        this.icon = ImageBank.get(21 + Math.min(2, losses / 10));
        this.titleText.setText(title, 0);
        String text = this.subtitleText.getFont().wrap(364, subtitle);
        this.subtitleText.setText(text, 0);
        // Flags are cleared on every call, so a zero count hides its counter even if older text
        // remains in the label.
        this.flags = 0;

        if (wins > 0) {
            this.flags |= 0x01;
            mojo.TextBuilder buffer = ScreenUtil.buffer;
            buffer.clear();
            mojo.NumberFormat.appendInt(buffer, wins);
            this.winsText.setText(buffer, 0);
        }
        if (losses > 0) {
            this.flags |= 0x02;
            mojo.TextBuilder buffer = ScreenUtil.buffer;
            buffer.clear();
            mojo.NumberFormat.appendInt(buffer, losses);
            this.lossesText.setText(buffer, 0);
        }
        // The height is three 8 pixel gaps plus both text rows. It does not depend on the
        // counters.
        this.height = 8 + this.titleText.getHeight() + 8 + this.subtitleText.getHeight() + 8;
    }

    /**
     * Draws the panel at the given top-left position.
     *
     * <p>Background: semi-transparent black fill (0xB0000000). The title row
     * is separated from the subtitle by a line; counters and their icons are
     * drawn right-aligned on the title row.
     *
     * @param x left x coordinate
     * @param y top y coordinate
     */
    public final void draw(int x, int y) {
        mojo.Graphics g = mojo.Graphics.instance;
        g.setColor(-1342177280);
        g.fillRect(x, y, 380, this.height);

        int contentY = y + 8;
        mojo.TextLabel title = this.titleText;
        // Half the title height added to contentY - 2 gives the vertical anchor that lines the
        // icons up with the title row.
        int halfHeight = title.getHeight();
        halfHeight /= 2;
        int iconY = contentY - 2;
        title.draw(x + 4, contentY, 5);
        g.setColor(title.getColor());
        int lineY = contentY + title.getHeight() + 2;
        g.drawLine(x + 1, lineY, x + 380 - 1, lineY);

        // Counters are laid out right to left, starting 8 pixels inside the 380 pixel panel. Wins
        // sit at the edge and losses go left of the wins icon.
        int rightEdgeX = x + 372;
        mojo.TextLabel counter;
        int curX;
        mojo.Sprite icon;
        if ((this.flags & 0x01) != 0) {
            icon = ImageBank.get(20);
            counter = this.winsText;
            int winsWidth = icon.getWidth();
            counter.draw(rightEdgeX, contentY, 6);
            curX = counter.getWidth();
            curX = rightEdgeX - curX;
            icon.drawAnchored(curX, iconY + halfHeight, 34);
            // The losses counter moves left only when wins are drawn. Otherwise it takes the edge.
            rightEdgeX = curX - winsWidth;
        }

        if ((this.flags & 0x02) != 0) {
            counter = this.lossesText;
            counter.draw(rightEdgeX, contentY, 6);
            curX = counter.getWidth();
            curX = rightEdgeX - curX;
            this.icon.drawAnchored(curX, iconY + halfHeight, 34);
        }

        // Draw subtitle beneath the title
        int textY = title.getHeight();
        textY += contentY;
        int paddedY = textY + 8;
        this.subtitleText.draw(x + 8, paddedY, 5);
    }
}
