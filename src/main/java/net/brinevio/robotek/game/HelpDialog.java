/*
 * Shows a PageSet one page at a time over a dimmed screen. open resets to page 0 and lays it out,
 * and advance moves to the next page or clears active after the last one. render fills the screen,
 * stretches panel image 24 vertically to panelHeight and draws the current page, so open must come
 * before render.
 */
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

    public final void open(PageSet pageSet) {
        this.pages = pageSet;
        this.active = true;
        this.pageIndex = 0;
        showPage(this.pageIndex);
    } 

    private void showPage(int index) {
        Sprite panel = ImageBank.getImage(24);
        this.currentPage = this.pages.getPage(index);
        // The page is 20 pixels narrower than the panel image and centred horizontally on
        // App.width.
        int pageWidth = panel.getWidth() - 20;
        int pageX = (App.width - pageWidth) / 2;
        // The first layout uses the full screen height to measure the content. The page is then
        // set again at its content height, centred on GameApp.screenHeight.
        this.currentPage.setBounds(pageX, 0, pageWidth, App.height);
        this.currentPage.relayout();
        this.currentPage.fitToChildren();
        int contentHeight = this.currentPage.getContentHeight();
        // Pads the content by 32 with a floor of 256: content 300 gives 332, and content 100 gives
        // 256.
        this.panelHeight = Math.max(contentHeight + 32, 256);
        int pageY = (GameApp.screenHeight - contentHeight) / 2;
        this.currentPage.setBounds(pageX, pageY, pageWidth, contentHeight);
    } 

    public final boolean advance() {
        this.pageIndex += 1;
        if (this.pageIndex < this.pages.size()) {
            showPage(this.pageIndex);
        } else {
            this.active = false;
        } 
        return this.active;
    } 

    public final void render() {
        Matrix transform = ScreenUtil.layerTwo;
        Graphics g = Graphics.instance;
        g.setColor(-1610612736);
        g.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        Sprite panel = ImageBank.getImage(24);
        // Scales only vertically, in 16.16: a panelHeight of 256 on a 128-tall image gives 2 <<
        // 16.
        transform.setScale(65536, (this.panelHeight << 16) / panel.getHeight());
        panel.drawAnchoredTransformed((GameApp.screenWidth - panel.getWidth()) / 2, (GameApp.screenHeight - this.panelHeight) / 2, 5, transform);
        this.currentPage.draw();
    } 
}
