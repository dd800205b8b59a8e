/*
 * Shows a horizontally scrolling 3D carousel of images, each with a wrapped caption and a link
 * that is opened on select. Positions are 16.16 fixed point, and their integer part is an item
 * index. Keys and drags move targetPos. updateScroll eases scrollPos toward it and updates the
 * caption, and drawBackground places up to five items into slots interpolated from layoutData,
 * each with a dimmed mirror image. readFrom must run before initScreen and show. Sprites load in
 * show and are released in hide.
 */
package net.brinevio.robotek.game;

import mojo.App;
import mojo.Font;
import mojo.GameActivity;
import mojo.Graphics;
import mojo.Sprite;
import mojo.StringTable;
import mojo.TextLabel;

public final class CarouselScreen extends BaseScreen {
    public static CarouselScreen instance;
    /**
     * -1 makes the first updateScroll set the caption.
     */
    private int selectedIndex = -1;
    /**
     * Position the scroll moves toward, in 16.16 fixed point; always a whole item except while
     * dragging.
     */
    private int targetPos;
    private int scrollPos;
    /**
     * True once the pointer has moved more than 6 px since the press; a release without it counts
     * as a tap.
     */
    private boolean dragged;
    /**
     * scrollPos at the start of a drag, or -1 when no drag is active (the press was in the button
     * bar).
     */
    private int dragBase;
    private int dragX;
    private int dragY;
    private int[] imageIds;
    private String[] names;
    private String[] urls;
    private String[] labels;
    private Sprite[] images;
    private TextLabel caption;
    private final Matrix4 view = new Matrix4();
    private final Matrix4 projection = new Matrix4();
    // per slot: x offset, y offset, angle in degrees, scale in percent, brightness
    private static final int[] layoutData = {
        -400, -80, 100, 50, 100, 
        -280, -40, 75, 60, 180, 
        0, 0, 0, 100, 255, 
        280, -40, -75, 60, 180, 
        400, -80, -100, 50, 100
    };
    /**
     * Scratch matrix shared by every drawItem call.
     */
    private static Matrix4 matrix = new Matrix4();
    
    @Override
    public final void readFrom(StringTable bundle) {
        instance = this;
        int count = bundle.readInt();
        names = new String[count];
        urls = new String[count];
        imageIds = new int[count];
        labels = new String[count];
        images = new Sprite[count];
        for (int i = 0; i < count; ++i) {
            names[i] = bundle.readString();
            urls[i] = bundle.readString();
            imageIds[i] = bundle.readInt();
            labels[i] = localize(bundle.readString());
        }
        // Starts on the middle item: 5 items give (6/2 - 1) = 2, i.e. 2 << 16; 4 items give index
        // 1.
        scrollPos = ((count + 1) / 2 - 1 << 16);
        targetPos = scrollPos;
    }
    
    @Override
    protected final void initScreen() {
        super.initScreen();
        Font font = Font.getFont(3);
        for (int count = urls.length, i = 0; i < count; ++i) {
            // Captions are wrapped to 700 px in place, so the labels array holds the wrapped text
            // from here on.
            labels[i] = font.wrap(700, labels[i]);
        }
        dragBase = -1;
        caption = font.createLabel();
    }
    
    @Override
    public final void show() {
        super.show();
        // Screen size converted to 16.16 fixed point for the matrices.
        int width = App.screenWidth << 16;
        int height = App.screenHeight << 16;
        int top = height / 4;
        int right = width / 4;
        height /= 2;
        projection.setPerspective(right, top, height, height * 3);
        view.setIdentity();
        view.normalizeFixed(65536, -65536, 65536);
        view.translate(-(width / 2), -height, height * -2);
        projection.multiply(projection, view);
        // The combined projection and view transform is installed for all later drawing.
        Graphics.instance.setTransform(projection);
        for (int count = urls.length, i = 0; i < count; ++i) {
            images[i] = ImageBank.loadSprite(imageIds[i]);
        }
    }
    
    @Override
    public final void hide() {
        super.hide();
        App.releaseResources();
        for (int count = urls.length, i = 0; i < count; ++i) {
            Sprite image = images[i];
            if (image != null) {
                image.release();
                images[i] = null;
            }
        }
    }
    
    @Override
    public final void onKey(int key) {
        switch (key) {
            case KEY_LEFT: {
                // Left stops at the first item; each step is one whole item in 16.16.
                if (targetPos > 0) {
                    ScreenUtil.playClick();
                    targetPos -= 65536;
                }
                break;
            }
            case KEY_RIGHT: {
                // Right uses the integer part of targetPos and stops at the last item.
                int i = targetPos >> 16;
                int limit = urls.length - 1;
                if (i < limit) {
                    ScreenUtil.playClick();
                    targetPos += 65536;
                }
                break;
            }
            case KEY_SELECT: {
                handleCommand(2);
                break;
            }
        }
    }
    
    @Override
    public final void onPress(int x, int y) {
        // The bottom 128 px hold the buttons, so presses there go to the base screen and no drag
        // starts.
        int barTop = App.screenHeight - 128;
        if (y > barTop) {
            dragBase = -1;
            super.onPress(x, y);
        } else {
            dragX = x;
            dragY = y;
            dragged = false;
            dragBase = scrollPos;
        }
    }
    
    @Override
    public final void onDrag(int x, int y) {
        if (dragBase != -1) {
            // Deltas are reversed, so dragging to the left moves toward higher indices.
            x = dragX - x;
            y = dragY - y;
            if (!dragged) {
                int dx = Math.abs(x);
                int dy = Math.abs(y);
                int dist = dx + dy;
                // Manhattan distance, e.g. a 4 px by 3 px move (7) counts as a drag.
                if (dist > 6) {
                    dragged = true;
                }
            }
            // 400 px of drag is one item: a 200 px drag adds 32768, half an item, to the position
            // at the press.
            x = x * 65536 / 400;
            x += dragBase;
            int limit = urls.length - 1;
            limit <<= 16;
            // Clamped to the range from the first to the last item.
            x = RandomUtil.clamp(x, 0, limit);
            targetPos = x;
        }
    }
    
    @Override
    public final void onRelease(int x, int y) {
        if (dragBase == -1) {
            super.onRelease(x, y);
        } else {
            // Applies the release point as the last drag step before snapping.
            onDrag(x, y);
            // snap to the nearest item
            int pos = targetPos;
            // Adding half an item rounds to the nearest index: 1.6 items (104858) + 32768 =
            // 137626, which shifts to 2.
            int rounded = pos + 32768;
            int slot = rounded >> 16;
            int snapped = slot << 16;
            targetPos = snapped;
            // A tap opens the link of the item nearest the current scrollPos.
            if (!dragged) {
                handleCommand(2);
            }
        }
    }
    
    @Override
    public final void updateScroll() {
        int step = this.targetPos;
        int scrollPos = this.scrollPos;
        step -= scrollPos;
        // At most 8192 (an eighth of an item) per call, so moving one item takes 8 updates.
        step = RandomUtil.clamp(step, -8192, 8192);
        scrollPos += step;
        this.scrollPos = scrollPos;
        // Rounded index of the item nearest the current scroll; the caption changes only when it
        // changes.
        int i = scrollPos + 32768;
        i >>= 16;
        if (selectedIndex != i) {
            selectedIndex = i;
            caption.setText(labels[i], 16);
        }
    }
    
    @Override
    public final void drawBackground() {
        Graphics.instance.clear(0);
        int centerX = App.screenWidth / 2;
        int centerY = 360;
        int count = urls.length;
        // centerPos is the item nearest the current scroll.
        int pos = scrollPos + 32768;
        int centerPos = pos >> 16;
        // neighbours are drawn from the outside in, the centred item last
        for (int i = Math.max(centerPos - 2, 0); i < centerPos; ++i) {
            Sprite image = images[i];
            // Maps an item's offset from the scroll to a slot position: item index minus scroll
            // plus 2 items. E.g. scroll 1.5 items puts item 0 at 0.5, halfway between slots 0 and
            // 1. Items past slot 0 (negative) are skipped.
            pos = i << 16;
            pos += 131072;
            pos -= scrollPos;
            if (pos >= 0) {
                drawItem(centerX, centerY, pos, image);
            }
        }
        for (int i = Math.min(centerPos + 2, count - 1); i > centerPos; --i) {
            Sprite image = images[i];
            pos = i << 16;
            pos += 131072;
            pos -= scrollPos;
            // Items beyond slot 4 (262144) are skipped on the right side.
            if (pos <= 262144) {
                drawItem(centerX, centerY, pos, image);
            }
        }
        // The centred item is drawn last so it covers its neighbours.
        Sprite image = images[centerPos];
        pos = centerPos << 16;
        pos += 131072;
        pos -= scrollPos;
        drawItem(centerX, centerY, pos, image);
        caption.draw(App.screenWidth / 2, 400, 20);
    }
    
    private static void drawItem(int cx, int cy, int pos, Sprite image) {
        // Integer part picks the slot and the 16-bit fraction blends toward the next; the next
        // slot is capped at 4, so at slot 4 both ends are the same.
        int slot = pos >> 16;
        int nextSlot = Math.min(slot + 1, 4);
        int from = slot * 5;
        int to = nextSlot * 5;
        int fraction = pos & 65535;
        int x = RandomUtil.lerp(layoutData[from], layoutData[to], fraction) + cx;
        int y = RandomUtil.lerp(layoutData[from + 1], layoutData[to + 1], fraction) + cy;
        // degrees to 16.16 fixed-point radians
        int angle = RandomUtil.lerp(layoutData[from + 2], layoutData[to + 2], fraction) * 205888 / 180;
        // Percent to 16.16, e.g. 60 becomes 39321.
        int scale = 65536 * RandomUtil.lerp(layoutData[from + 3], layoutData[to + 3], fraction) / 100;
        int brightness = RandomUtil.lerp(layoutData[from + 4], layoutData[to + 4], fraction);
        // The origin puts the image's bottom centre at the slot point, so the mirrored copy hangs
        // below that same line.
        int originX = -image.getWidth() / 2;
        int originY = -image.getHeight();
        matrix.setIdentity();
        matrix.setRotation(angle);
        matrix.setTranslation(x << 16, y << 16, 0);
        matrix.scale(scale, scale, scale);
        matrix.translate(originX << 16, originY << 16, 0);
        image.setTint(argb(brightness));
        image.draw(matrix);
        // mirrored reflection at a third of the brightness
        matrix.setIdentity();
        matrix.setRotation(angle);
        matrix.setTranslation(x << 16, y << 16, 0);
        // Negating the y scale flips the image about its bottom edge.
        matrix.scale(scale, -scale, scale);
        matrix.translate(originX << 16, originY << 16, 0);
        image.setTint(argb(brightness / 3));
        image.draw(matrix);
    }
    
    private static int argb(int value) {
        // Opaque grey with all three colour channels set to value, e.g. 180 gives 0xFFB4B4B4.
        return -16777216 | value << 16 | value << 8 | value;
    }
    
    @Override
    protected final void addContent(Container parent) {
    }
    
    @Override
    protected final void addOverlay(Container parent) {
        // Command 1 goes back, command 2 opens the link of the current item.
        Component backButton = addButton(parent, null, ImageBank.getImage(38), -1);
        backButton.getLayout().offsetY = 0;
        backButton.setCommand(1);
        backButton.setListener(this);
        Component linkButton = addHighlightButton(parent, null, ImageBank.getImage(40), -1);
        linkButton.getLayout().offsetX = 0;
        linkButton.setCommand(2);
        linkButton.setListener(this);
    }
    
    @Override
    public final void onEvent(int event, Object source, Object data) {
        // Only button events are handled.
        if (source instanceof Component) {
            int command = ((Component) source).getCommand();
            handleCommand(command);
        }
    }
    
    @Override
    public final void run() {
        // Uses the item nearest scrollPos, which can lag behind targetPos while the scroll is
        // still easing.
        int index = scrollPos + 32768;
        index >>= 16;
        String url = urls[index];
        GameActivity.openUrl(url);
        closeMessage();
    }
    
    private void handleCommand(int command) {
        // Command 1 returns to the previous screen; command 2 plays a click and opens the current
        // item's link.
        switch (command) {
            case 1: {
                goBack();
                break;
            }
            case 2: {
                ScreenUtil.playClick();
                run();
                break;
            }
        }
    }
}
