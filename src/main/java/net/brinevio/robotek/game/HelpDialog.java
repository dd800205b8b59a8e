package net.brinevio.robotek.game;

import mojo.Graphics;
import mojo.App;
import mojo.Sprite;
import mojo.Resource;
import mojo.Matrix;

public final class HelpDialog extends Resource {
    public boolean active;
    private int panelHeight;
    private PageSet pages;
    private Container currentPage;
    private int pageIndex;

    public final void open(PageSet paramPageSet) {
        this.pages = paramPageSet;
        this.active = true;
        this.pageIndex = 0;
        showPage(this.pageIndex);
    } 

    /**
     * Lays out at full height to measure the content, then centres it vertically at the measured
     * height.
     */
    private void showPage(int paramInt) {
        Sprite localImage = ImageBank.getImage(24);
        this.currentPage = this.pages.getPage(paramInt);
        // The page is the panel image's width minus 20, centred horizontally.
        int i = localImage.getWidth() - 20;
        int j = (App.width - i) / 2;
        this.currentPage.setBounds(j, 0, i, App.height);
        this.currentPage.relayout();
        this.currentPage.fitToChildren();
        int k = this.currentPage.getContentHeight();
        // The panel is the content height plus 32, and never less than 256.
        this.panelHeight = Math.max(k + 32, 256);
        int i1 = (GameApp.screenHeight - k) / 2;
        this.currentPage.setBounds(j, i1, i, k);
    } 

    /**
     * Returns false once the last page has been passed, which also clears active.
     */
    public final boolean advance() {
        this.pageIndex += 1;
        int i = this.pages.size();
        if (this.pageIndex < i) {
            showPage(this.pageIndex);
        } else {
            this.active = false;
        } 
        return this.active;
    } 

    public final void render() {
        Matrix localMatrix = ScreenUtil.layerTwo;
        Graphics localCanvas = Graphics.instance;
        localCanvas.setColor(-1610612736);
        localCanvas.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        Sprite localImage = ImageBank.getImage(24);
        // Stretches the panel image vertically to panelHeight in 16.16. A 512 panel over a 256
        // image gives 131072 (2.0).
        localMatrix.setScale(65536, (this.panelHeight << 16) / localImage.getHeight());
        localImage.drawAnchoredTransformed((GameApp.screenWidth - localImage.getWidth()) / 2, (GameApp.screenHeight - this.panelHeight) / 2, 5, localMatrix);
        this.currentPage.draw();
    } 
}
