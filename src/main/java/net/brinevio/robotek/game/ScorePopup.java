/*
 * Shows the end-of-match result popup. setResult fills the header, icon, title and up to three
 * rows (rating, power, experience) and works out the panel height, and draw then paints them over
 * a full-screen fill. setResult must run before draw, because draw uses the icon and height that
 * it sets. A row shows only when its change is nonzero, or positive in the case of experience, and
 * draw stacks the visible rows so hidden ones leave no gap.
 */
package net.brinevio.robotek.game;

import mojo.Graphics;
import mojo.Font;
import mojo.Matrix;
import mojo.NumberFormat;
import mojo.Resource;
import mojo.Sprite;
import mojo.TextLabel;
import mojo.TextBuilder;
import mojo.Animation;

/**
 * The "Score Popup".
 *
 */
public final class ScorePopup extends Resource {
    private TextLabel header;
    private TextLabel title;
    private TextLabel powerLabel;
    private TextLabel ratingLabel;
    private TextLabel experienceLabel;
    private TextLabel powerValue;
    private TextLabel ratingValue;
    private TextLabel experienceValue;
    private TextLabel xpSuffix;
    private Sprite icon;
    /**
     * Row visibility flags set by setResult; the height sum and draw both read them.
     */
    private boolean hasPower;
    private boolean hasRating;
    private boolean hasExperience;
    private int height;

    /**
     * Creates a new 'score popup'.
     *
     * @param advancedScoreLabel the label of the rating row.
     */
    public ScorePopup(final String advancedScoreLabel) {
        this.header = Font.get(3).createText();

        final Font font = Font.get(0);
        {
            this.title = font.createText();
            this.title.setColor(-13115393);
        }

        // Create the labels and values of the three result rows.
        {
            {
                this.powerLabel = font.createText();
                this.powerLabel.setColor(-45056);
                this.powerValue = font.createText();
                this.powerValue.setColor(-45056);
            }
            {
                this.ratingLabel = font.createText();
                this.ratingLabel.setColor(-25600);
                // The rating row label is fixed at construction from the caller's text, and only
                // its value changes with each result.
                this.ratingLabel.setText(advancedScoreLabel, 0);
                this.ratingValue = font.createText();
                this.ratingValue.setColor(-25600);
            }
            {
                this.experienceLabel = font.createText();
                this.experienceLabel.setColor(-16746296);
                this.experienceLabel.setText("EXPERIENCE GAINED", 0);
                this.experienceValue = font.createText();
                this.experienceValue.setColor(-13115393);
                this.xpSuffix = font.createText();
                this.xpSuffix.setColor(-13115393);
                this.xpSuffix.setText("XP", 0);
            }
        }
    }

    /**
     * Sets the result.
     *
     * @param victory      whether the player won, or lost the match.
     * @param customTitle  the title shown under the icon.
     * @param powerChange  the amount of power points lost or gained.
     * @param xpGain       the experience gained.
     * @param ratingChange the rating change.
     */
    public final void setResult(
            final boolean victory, final String customTitle,
            final int powerChange, final int xpGain, final int ratingChange) {

        final int frame;

        {
            // Victory and defeat pick icon frames 63 and 62 and switch the wording of the header
            // and the power label.
            if (victory) {
                frame = 63;
                this.header.setText("VICTORY!", 0);
                this.powerLabel.setText("POWER GAINED", 0);
            } else {
                frame = 62;
                this.header.setText("DEFEAT!", 0);
                this.powerLabel.setText("POWER LOST", 0);
            }
        }

        this.icon = ImageBank.get(frame);

        // Update the title.
        this.title.setText(customTitle, 0);

        {
            // Power change.
            {
                // A zero change hides the power row, but its text is still formatted.
                this.hasPower = (powerChange != 0);
                {
                    // The shared ScreenUtil.buffer is cleared before each of the three values,
                    // since the same buffer serves every row.
                    final TextBuilder buffer = ScreenUtil.buffer;
                    buffer.clear();
                    // Only positive values get an explicit plus, so 12 shows as +12, while zero
                    // and negative values are written by appendInt alone.
                    if (powerChange > 0) {
                        buffer.append('+');
                    }
                    NumberFormat.appendInt(buffer, powerChange);
                    this.powerValue.setText(buffer, 0);
                }
            }

            // Rating change.
            {
                this.hasRating = ((ratingChange != 0));
                {
                    final TextBuilder buffer = ScreenUtil.buffer;
                    buffer.clear();
                    if (ratingChange > 0) {
                        buffer.append('+');
                    }
                    NumberFormat.appendInt(buffer, ratingChange);
                    this.ratingValue.setText(buffer, 0);
                }
            }

            // Experience gained.
            {
                // Unlike power and rating, experience is hidden when it is zero or negative.
                this.hasExperience = (xpGain > 0);
                {
                    final TextBuilder buffer = ScreenUtil.buffer;
                    buffer.clear();
                    if (xpGain > 0) {
                        buffer.append('+');
                    }
                    NumberFormat.appendInt(buffer, xpGain);
                    this.experienceValue.setText(buffer, 0);
                }
            }
        }

        // Height is the icon plus two title heights plus 32, then title height plus 8 for each
        // visible row. With icon 128 and title 20 this gives 200, and three rows add 84 to make
        // 284, while with no rows 200 is raised to the 256 minimum.
        int h = 0;
        h += this.icon.getHeight();
        h += this.title.getHeight() + this.title.getHeight();
        h += 32;
        if (this.hasPower) {
            h += this.title.getHeight() + 8;
        }
        if (this.hasRating) {
            h += this.title.getHeight() + 8;
        }
        if (this.hasExperience) {
            h += this.title.getHeight() + 8;
        }
        this.height = Math.max(h, 256);
    }

    /**
     * Draws the score popup.
     */
    public final void draw() {
        final Matrix matrix = ScreenUtil.layerTwo;
        final Graphics canvas = Graphics.instance;

        // Covers the whole screen before the panel is drawn.
        canvas.setColor(-1610612736);
        canvas.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);

        final Sprite shape = ImageBank.get(24);

        // Scales in 16.16 fixed point: x stays at 1.0 (65536) and y stretches the background shape
        // to height, so height 284 over a 256-pixel shape gives 72704, about 1.11.
        matrix.setScale(
                65536,
                (height << 16) / shape.getHeight());
        final int ox = (GameApp.screenWidth - shape.getWidth()) / 2;
        // The vertical origin centres a 256-pixel block whatever the height is, so a taller panel
        // grows downward from the same top.
        final int oy = (GameApp.screenHeight - 256) / 2;

        shape.drawAnchoredTransformed(ox, oy, 5, matrix);

        {
            final Animation anim = (Animation) Resource.get(73);
            // Loads the current frame of animation 73, chosen by frameCounter modulo its frame
            // count, into the shared matrix used for the header, so the header animates and the
            // shape's scale is overwritten.
            matrix.setTransform(anim.getFrames(GameApp.frameCounter % anim.getCount())[0]);
        }

        header.drawTransformed(GameApp.screenWidth / 2, oy - (header.getHeight() / 2), 24, matrix);

        {
            icon.drawAnchored(
                    GameApp.screenWidth / 2,
                    oy,
                    20);
        }

        // Draw the title and the result rows.
        {
            // The title starts 8 pixels up inside the icon's bottom edge, and the rows begin 16
            // pixels below the title.
            final int top = oy + icon.getHeight() - 8;
            title.draw(GameApp.screenWidth / 2, top, 20);
            final int dy = top + title.getHeight() + 16;

            if (this.hasRating) {
                this.ratingLabel.draw(ox + 25, dy, 5);
                this.ratingValue.draw(ox + 420, dy, 6);
            }

            // Each row's y depends on which earlier rows were drawn, and the rating row adds its
            // height plus 8 only when it is shown.
            final int middle = dy + (this.hasRating ? (ratingLabel.getHeight() + 8) : 0);
            if (hasPower) {
                {
                    final Sprite starIcon = ImageBank.get(20);
                    this.powerLabel.draw(ox + 25, middle, 5);
                    this.powerValue.draw(ox + 420, middle, 6);

                    // The star is placed at the value's x, half the value's height below its top.
                    starIcon.drawAnchored(ox + 420,
                            middle + (powerValue.getHeight() / 2),
                            33);
                }
            }

            {
                final int bottom = middle + (hasPower ? (powerLabel.getHeight() + 8) : 0);
                if (hasExperience) {
                    this.experienceLabel.draw(ox + 25, bottom, 5);
                    this.experienceValue.draw(ox + 420, bottom, 6);
                    // The XP suffix sits 4 pixels right of the value position, halfway down the
                    // value's height.
                    xpSuffix.draw(ox + 420 + 4, bottom + (experienceValue.getHeight() / 2), 33);
                }
            }
        }
    }
}
