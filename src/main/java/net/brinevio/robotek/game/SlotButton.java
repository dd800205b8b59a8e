/*
 * Draws one shop slot: the item name, its sprite from figure 22 and a count, all on one row
 * centred vertically, with a highlight panel when selected. Every button shares one static cell
 * size that layoutAll computes from the widest parts. So layoutAll must run after bind and before
 * measure or draw.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.Figure;
import mojo.Graphics;
import mojo.Matrix;
import mojo.Bounds;
import mojo.TextBuilder;
import mojo.NumberFormat;
import mojo.TextLabel;

public final class SlotButton extends Panel {
    private static int cellHeight;
    private static int cellWidth;
    private static int countX;
    private static Tile panelBackground;
    private static int rightInset;
    TextEntry info;
    private TextLabel countLabel;
    private static int labelInset;
    private Figure sprite;
    private TextLabel nameLabel;
    private int spriteIndex;

    /**
     * Colours the name and count from the entry, and the count shows "--" until setCount is
     * called.
     */
    public final void bind(TextEntry entry) {
        this.info = entry;
        int id = entry.id;
        this.sprite = Figure.get(22);
        this.spriteIndex = BattleScreen.tileTypeFor(0, id);
        Font font = Font.get(0);
        TextLabel label = font.createLabel();
        this.nameLabel = label;
        label.setColor(entry.color);
        this.nameLabel.setText(entry.name, 0);
        TextLabel count = font.createLabel();
        this.countLabel = count;
        count.setColor(entry.color);
        this.countLabel.setText("--", 0);
    }

    @Override
    public final void draw() {
        Graphics gl = Graphics.instance;
        // A transparent button is the selected one, and it also gets the shared panel drawn 4
        // pixels outside its cell on each side.
        if (getTransparent()) {
            gl.setTint(Integer.MIN_VALUE);
            gl.fillRect(this.offsetX, this.offsetY, this.width, this.height);
            panelBackground.draw(this.offsetX - 4, this.offsetY - 4, 0);
        } else {
            gl.setTint(-1342177280);
            gl.fillRect(this.offsetX, this.offsetY, this.width, this.height);
        }
        int left = this.offsetX;
        int top = this.offsetY;
        int centerY = top + this.height / 2;
        this.nameLabel.draw(left + labelInset, centerY, 33);
        Matrix matrix = ScreenUtil.layerOne;
        // The sprite is centred at countX, and the matrix takes 16.16 coordinates, hence the
        // shifts.
        matrix.setTranslation(left + countX << 16, centerY << 16);
        this.sprite.drawPart(0, this.spriteIndex, matrix);
        this.countLabel.draw(left + rightInset, centerY, 34);
    }

    @Override
    public final void relayout() {
    }

    public final void setCount(int count) {
        TextBuilder text = ScreenUtil.buffer;
        text.clear();
        // Zero or negative counts show "--" instead of a number.
        if (count > 0) {
            NumberFormat.appendInt(text, count);
        } else {
            text.append("--");
        }
        this.countLabel.setText(text, 0);
    }

    public static void layoutAll(SlotButton[] buttons) {
        Figure figure = Figure.get(22);
        int spriteHeight = 0;
        int spriteWidth = 0;
        int countWidth = 0;
        int nameWidth = 0;
        // Count widths are measured with whatever text the labels hold at this point; in
        // ShopScreen that is the "--" set by bind.
        for (int n = 0; n < buttons.length; ++n) {
            SlotButton button = buttons[n];
            Bounds bounds = figure.transformPart(0, button.spriteIndex);
            spriteWidth = Math.max(spriteWidth, bounds.width >> 16);
            spriteHeight = Math.max(spriteHeight, bounds.height >> 16);
            nameWidth = Math.max(nameWidth, button.nameLabel.getWidth());
            countWidth = Math.max(countWidth, button.countLabel.getWidth());
        }
        // The 40 is four 10-pixel gaps: before the name, name to sprite, sprite to count, and
        // after the count. With name 100, sprite 30 and count 20 wide, cellWidth is 190, countX is
        // 100 + 20 + 15 = 135 and rightInset is 180.
        cellWidth = nameWidth + 40 + spriteWidth + countWidth;
        cellHeight = spriteHeight;
        labelInset = 10;
        countX = nameWidth + 10 + 10 + spriteWidth / 2;
        rightInset = cellWidth - 10;
        // The tile is made on the first call only, so a later call that changes the cell size
        // keeps the first tile's size.
        if (panelBackground == null) {
            panelBackground = new Tile(cellWidth + 8, cellHeight + 8, 4);
        }
    }

    @Override
    public final void measure(Bounds sizeOut, int width, int height) {
        sizeOut.x = cellWidth;
        sizeOut.y = cellHeight;
    }
}
