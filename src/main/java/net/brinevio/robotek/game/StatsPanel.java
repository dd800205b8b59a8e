package net.brinevio.robotek.game;

import mojo.Graphics;
import mojo.Font;
import mojo.NumberFormat;
import mojo.Resource;
import mojo.Sprite;
import mojo.TextLabel;
import mojo.TextBuilder;

/**
 * A panel that displays statistics for a player.
 *
 */
public final class StatsPanel extends Resource {
    private TextLabel titleText;
    private TextLabel valueText;
    private boolean showCurrent;
    private Sprite badge;

    /**
     * Row indices are fixed: 0 games, 1 wins, 2 losses, 3 disconnects, 4 streak, 5 highest rating.
     * update relies on this order.
     */
    private LayerPair[] rows = new LayerPair[6];

    private int height;

    /**
     * Creates a new 'stats panel'.
     */
    public StatsPanel() {
        final Font font = Font.get(0);

        {
            this.titleText = font.createText();
            this.titleText.setColor(-13115393);
            // Create the rating value text.
            this.valueText = font.createText();
            this.valueText.setColor(-19968);
        }
        // Create a row for each stat.
        {
            rows[0] = LayerPair.build("Games Played", font, -15554084, -15554084);
            rows[1] = LayerPair.build("Wins", font, -15554084, -15554084);
            rows[2] = LayerPair.build("Losses", font, -15554084, -15554084);
            rows[3] = LayerPair.build("Disconnects", font, -15554084, -15554084);
            rows[4] = LayerPair.build("Winning Streak", font, -15554084, -15554084);
            rows[5] = LayerPair.build("Highest Rating", font, -15554084, -15554084);
        }

        // Create the current rating row.
        {
            this.ratingRow = LayerPair.build("CURRENT RATING", font, -25600, -25600);
        }

        // Calculate the panel height.
        this.height = font.getLineHeight() * 8 + 16 + 64;
    }

    /**
     * Gets the height of elements of this instance.
     *
     * @return the height, in pixels.
     */
    public final int getHeight() {
        return this.height;
    }

    /**
     * Update the stats panel and its labels.
     * @param name                  the name of the player.
     * @param currentBattleRating   the current battle rating.
     * @param wins                  the number of battles won.
     * @param losses                the number of battles lost.
     * @param disconnects           the number of battles ended prematurely.
     * @param streak                the number of wins in a row.
     * @param advancedRating        the current rating.
     * @param highestRating         the highest rating to date.
     */
    public final void update(
            final String name,
            final int currentBattleRating,
            final int wins,
            final int losses,
            final int disconnects,
            final int streak,
            final int advancedRating,
            final int highestRating) {
        {
            // Badge images run from 21 to 23: a rating of 0-9 gives 21, 10-19 gives 22, and 20 or
            // more gives 23.
            badge = ImageBank.get(Math.min(2, currentBattleRating / 10) + 21);
        }

        // Set the title.
        {
            titleText.setText(name, 0);
        }

        // Update the rating.
        {
            // The value and badge are drawn only for a positive rating. Otherwise valueText keeps
            // its old text but is skipped.
            showCurrent = (currentBattleRating > 0);
            if (showCurrent) {
                // The buffer is shared through ScreenUtil, so it is cleared before each use.
                final TextBuilder buffer = ScreenUtil.buffer;
                buffer.clear();
                NumberFormat.appendInt(buffer, currentBattleRating);
                valueText.setText(buffer, 0);
            }
        }

        // Games played is derived as wins plus losses; disconnects are not included.
        rows[0].setNumber(wins + losses); // Games Played
        rows[1].setNumber(wins); // Wins
        rows[2].setNumber(losses); // Losses
        rows[3].setNumber(disconnects); // Disconnects
        rows[4].setNumber(streak); // Winning Streak
        rows[5].setNumber(highestRating); // Highest Rating
        // The bottom row shows advancedRating, not the rating shown in the header.
        ratingRow.setNumber(advancedRating);
    }

    private LayerPair ratingRow;

    public final void draw(final int x, final int y) {
        final Graphics canvas = Graphics.instance;

        // Draw rect
        canvas.setColor(-1342177280);
        // The panel is a fixed 380 px wide. Right-aligned items sit 8 px inside the right edge.
        canvas.fillRect(x, y, 380, height);

        // Draw the title
        final int lineHeight = titleText.getHeight();
        final int titleTop = y + 8;
        // This is the vertical middle of the title line, less 2, used to anchor the badge.
        final int badgeY = lineHeight / 2 + titleTop - 2;
        final int left = x + 8;
        titleText.draw(left, titleTop, 5);
        canvas.setColor(this.titleText.getColor());
        canvas.drawLine(x + 1, titleTop + lineHeight + 2, x + 380 - 1, titleTop + lineHeight + 2);

        {
            final int right = x + 380 - 8;

            if (showCurrent) {
                valueText.draw(right, y + 8, 6);
                // The badge is placed just left of the right-aligned rating value.
                badge.drawAnchored(
                        right - valueText.getWidth(),
                        badgeY,
                        34);
            }
        }

        // Draw the stat rows and the current rating.
        {
            // Rows start 8 px below the title separator, and each row advances by the line height
            // plus 8.
            int top = titleTop + lineHeight + 8;
            for (int idx = 0, len = this.rows.length; idx < len; idx++) {
                final LayerPair row = this.rows[idx];
                row.draw(top, left, x + 380 - 8);
                top += lineHeight + 8;
            }
            // A separator is drawn under the last stat row, and the rating row goes 8 px below it.
            canvas.drawLine(x + 1, top, x + 380 - 1, top);

            this.ratingRow.draw(top + 8, left, x + 380 - 8);
        }
    }// end of the method.
}// end of the class.
