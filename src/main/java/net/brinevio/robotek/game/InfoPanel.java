/*
 * Builds and draws a panel over a dimmed screen. setup picks an icon and two text colours from
 * GameTables by colour index, fills the title, body and wrapped footer labels, and stores the
 * panel height. render stretches frame image 24 to that height and stacks the title, icon, body
 * and footer down the screen centre. setup must run before render, since render reads titleImage
 * and panelHeight.
 */
package net.brinevio.robotek.game;

import mojo.Graphics;
import mojo.Resource;
import mojo.Font;
import mojo.Sprite;
import mojo.Matrix;
import mojo.Animation;
import mojo.TextLabel;

public final class InfoPanel extends Resource {
    private Sprite titleImage;
    private TextLabel titleText = Font.forSize(3).createText();
    private TextLabel bodyText;
    private TextLabel footerText;
    /**
     * Set by setup and used by render to stretch the frame vertically.
     */
    private int panelHeight;

    public InfoPanel() {
        Font bodyFont = Font.forSize(0);
        this.bodyText = bodyFont.createText();
        this.footerText = bodyFont.createText();
    }

    /**
     * The panelHeight field sums the vertical sizes: image, body, a gap of 20, footer and a margin of
     * 40, with a floor of 256. The footer wraps to the frame image width minus 16.
     */
    public final void setup(int colorIndex, String title, String body, String footer) {
        int resId = GameTables.iconIds[colorIndex];
        int bodyColor = GameTables.paletteLight[colorIndex];
        int footerColor = GameTables.paletteDark[colorIndex];
        this.titleText.setText(title, 0);
        this.titleImage = ImageBank.load(resId);
        this.bodyText.setText(body, 0);
        this.bodyText.setColor(bodyColor);
        int footerWidth = ImageBank.load(24).getWidth() - 16;
        String wrapped = this.footerText.getFont().wrap(footerWidth, footer);
        this.footerText.setText(wrapped, 16);
        this.footerText.setColor(footerColor);
        this.panelHeight = this.titleImage.getHeight() + this.bodyText.getHeight() + 20 + this.footerText.getHeight() + 40;
        this.panelHeight = Math.max(this.panelHeight, 256);
    }

    public final void render() {
        Matrix dstTransform = ScreenUtil.layerTwo;
        Graphics c = Graphics.instance;
        c.setColor(-1610612736);
        c.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        Sprite frame = ImageBank.load(24);
        // Stretches the frame vertically in 16.16. For example, panelHeight 300 over a frame height
        // of 150 gives 131072, which is 2.0.
        dstTransform.setScale(65536, (this.panelHeight << 16) / frame.getHeight());
        int fx = (GameApp.screenWidth - frame.getWidth()) / 2;
        // fy centres a 256-pixel box vertically, and the title, icon and texts all stack down from
        // it.
        int fy = (GameApp.screenHeight - 256) / 2;
        frame.drawAnchoredTransformed(fx, fy, 5, dstTransform);
        Animation flash = (Animation) Resource.get(73);
        // The title turns by the first value of the flash animation frame for the current tick,
        // cycling with GameApp.ticks modulo the animation size.
        dstTransform.setRotation(flash.getFrame(GameApp.ticks % flash.size())[0]);
        this.titleText.drawTransformed(GameApp.screenWidth / 2, fy - (this.titleText.getHeight() / 2), 24, dstTransform);
        this.titleImage.drawAnchored(GameApp.screenWidth / 2, fy, 20);
        // The body starts under the icon, and the footer sits a further 20 below it, matching the
        // gap counted in panelHeight.
        int y = fy + this.titleImage.getHeight();
        this.bodyText.draw(GameApp.screenWidth / 2, y, 20);
        this.footerText.draw(GameApp.screenWidth / 2, y + this.bodyText.getHeight() + 20, 20);
    }
}
