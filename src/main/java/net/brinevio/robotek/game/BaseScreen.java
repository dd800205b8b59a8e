package net.brinevio.robotek.game;

import mojo.App;
import mojo.Element;
import mojo.Font;
import mojo.Matrix;
import mojo.Resource;
import mojo.Screen;
import mojo.Sprite;

/**
 * Centralizes various utility functions for displaying a menu screen
 */
public abstract class BaseScreen extends Screen
{
    /**
     * Refreshed from App on every onStart, so they hold the size seen by the most recently
     * started screen.
     */
    public static int screenWidth, screenHeight;
    
    /**
     * Indexed by alignX * 6 + alignY, so both values must lie in 0..5; the 36
     * slots cover 6 x 6.
     */
    private static Alignment alignmentCache[] = new Alignment[36];
    /**
     * The static resources below are shared by all screens and are created together in onStart the
     * first time backgroundAnimation is null.
     */
    private static Animator2 backgroundAnimation;
    private static ScrollingBackground2 hudBar;
    private static Sprite tileLayer;
    private static Matrix transform;
    private static Animator touchAnimator;
    
    private int timeout;
    protected TextLabel messageScreen;
    protected Scene currentScreen;
    /** The scene of createScreen that holds the overlay children. */
    protected Container overlay;
    
    /** screen title used for tracking */
    protected String title;
    /** when false, the background is drawn before the screen */
    public boolean skipBackground;
    
    /** width of the side menu, used when drawing the menu bar */
    private int menuWidth;
    
    /**
     * sets screen title used for tracking
     */
    public final void setTitle(String title)
    {
        this.title = title;
    }
    
    @Override
    public void handleKey(int code) {
        if (currentScreen != null)
            currentScreen.handleKey(code);
    }

    @Override
    public final void handleKeyRelease(int key) {
        if (currentScreen != null) {
            currentScreen.handleKeyRelease(key);
        }
        super.handleKeyRelease(key);
    }

	@Override
	public void handleTouch(int x, int y) {
		if (currentScreen != null)
			currentScreen.handleTouch(x, y);
	}

	@Override
	public void handleTouchPress(int x, int y) {
		if (currentScreen != null)
		{
			// Restarts the touch animator at the pressed point with a random rotation; nothing
			// happens while no screen is set.
			touchAnimator.setRotation(RandomUtil.nextInt(205888));
			touchAnimator.setPosition( x<<16, y<<16);
			touchAnimator.reset(0);
			currentScreen.handleTouchPress(x, y);
		}
	}

	@Override
	public void handleTouchRelease(int x, int y) {
	    if (currentScreen != null)
	        currentScreen.handleTouchRelease(x, y);
	}
    
    @Override
    public void onStart()
    {
    	screenWidth = App.width;
    	screenHeight = App.height;

        // All shared resources are created in this one block, so whenever backgroundAnimation is
        // non-null the others are too.
        if (backgroundAnimation == null) {
            backgroundAnimation = (Animator2) Resource.get(363);
            backgroundAnimation.onEnter();
    
            hudBar = new ScrollingBackground2();
            hudBar.init();
            
            tileLayer = ImageBank.loadTileSprite(4);
            tileLayer.setAnchor(-1, 1);
            // Scale that stretches the tile to the screen width, e.g. (480 << 16) / 240 = 131072
            // for a 240 wide tile on a 480 wide screen.
            int scale = (screenWidth << 16) / tileLayer.getWidth();
            int originY = screenHeight << 16;
            transform = new Matrix();
            transform.setIdentity();
            transform.scale(scale, scale);
            transform.setTranslation(0, -(tileLayer.getHeight() << 16));
            transform.setOffset(0, originY);
            
            touchAnimator = new Animator();
            touchAnimator.setStep(1);
            touchAnimator.setFigure(115);
        }
        // Runs on every start, not only the first.
        touchAnimator.freeze();

        // create a new screen component
        if (currentScreen == null) {
            initScreen();
        }
        AnalyticsTracker.instance.trackPage(title);
    }
    
    protected void initScreen()
    {
        currentScreen = createScreen(0);
    }
    
    /** sets the current screen */
    public final void setScreen(Scene screen)
    {
        currentScreen = screen;
    }
    
    @Override
    public void onPause()
    {
        // Requires onStart to have run, since backgroundAnimation is loaded there.
        backgroundAnimation.onPause();
        updateScroll();
    }

    /** Per-frame scrolling step of screens that scroll. */
    public void updateScroll()
    {
    }
    
    @Override
    public void onResume() {
    	if (currentScreen != null) {
    		if (!skipBackground)
    			drawBackground();
    		currentScreen.draw();
    	}
    }
    
    /**
     * Builds a full-display scene. Subclasses fill the vertical content column in addContent, then
     * add overlay children after it in addOverlay; layout runs once all children are in place.
     */
    public final Scene createScreen(int mode)
    {
        Scene result = new Scene();
        result.setMode(0);
        result.setLayout(new OverlayLayout());
        result.setBounds(0, 0, App.width, App.height);

        Container content = new Container();
        content.setLayout(BoxLayout.VERTICAL);
        content.setAlignment(Alignment.FILL);
        content.setBounds(0, 0, App.width, App.height);
        addContent(content);
        
        result.add(content);
        overlay = result;
        addOverlay(result);
        result.relayout();
        return result;
    }
    
    protected void addContent(Container container)
    {
    }
    
    protected void addOverlay(Container container)
    {
    }
    
    /**
     * While the message screen is shown, ticks only after its timeout has passed.
     */
    @Override
    protected void tick()
    {
        // Non-modal messages set timeout to 0, so they tick at once.
        if (currentScreen != messageScreen || GameApp.elapsed >= timeout) {
            super.tick();
        }
    }
    
    /**
     * shows the message screen with the specified text on top of the current screen;
     * when modal is false the message screen is attached to this screen without a timeout
     */
    protected final void showMessage(String message, boolean modal)
    {
        if (messageScreen == null) {
            messageScreen = new TextLabel(Font.get(3));
        }
        // Showing a message while one is already up only replaces the text; the original screen
        // stays as the child, so the message never becomes its own child.
        if (this.currentScreen != messageScreen) {
            // set current screen as base
            messageScreen.setChild(this.currentScreen);
        }
        messageScreen.setText(message);
        // Modal messages hold back ticks for 500 units of GameApp.elapsed.
        timeout = GameApp.elapsed + 500;
        messageScreen.attachScreen(this);
        if (!modal) {
            timeout = 0;
            messageScreen.attachStage(this);
        }
        currentScreen = messageScreen;
    }
    
    /**
     * closes the popup dialog and keeps the current screen
     */
    protected final void closeMessage()
    {
        // Does nothing when the message is not the current screen.
        if (currentScreen == messageScreen) {
            currentScreen = messageScreen.getChild();
        }
    }
    
    /**
     * Runs the base tick without the message timeout check.
     */
    protected final void tickBase()
    {
        super.tick();
    }
    
    public static int percentOfWidth(int percent)
    {
        // Multiplies before dividing to keep precision, e.g. 25 percent of 480 is 120.
        return App.width * percent / 100;
    }
    
    public static void placeAt(Container container, int vertical, int horizontal)
    {
        // Margins in pixels from each display edge, e.g. placeAt(c, 10, 20) on 480 x 320 gives
        // bounds 20, 10, 440, 300.
        placeAtBounds(container, vertical, horizontal, vertical, horizontal);
    }
    
    public static void placeAt(Container container, int top, int horizontal, int bottom)
    {
        placeAtBounds(container, top, horizontal, bottom, horizontal);
    }

    private static void placeAtBounds(Container container, int top, int right, int bottom, int left)
    {
        container.setBounds(left, top,
                App.width - left - right, App.height - top - bottom);
    }
    
    public static Alignment getCachedAlignment(int alignX, int alignY)
    {
        // Values out of range either throw or share a slot: (0, 6) lands on the same entry as (1,
        // 0).
        int pos = alignX * 6 + alignY;
        Alignment result = alignmentCache[pos];
        // After the first call the instance is shared by every caller, so it must not be modified,
        // e.g. with setPadding.
        if (result == null) {
            result = Alignment.of(alignX, alignY);
            alignmentCache[pos] = result;
        }
        return result;
    }
    
    public static Panel addButton(Container container, String label, Sprite icon, int frame)
    {
        // Regular and highlight buttons differ only in the horizontal alignment passed to
        // Alignment.of, 1 versus 2.
        Panel button = buildButton(label, icon, frame, 1, 4);
        container.add(button);
        return button;
    }
    
    public static Panel addHighlightButton(Container container, String label, Sprite icon, int frame) {
        Panel button = buildButton(label, icon, frame, 2, 4);
        container.add(button);
        return button;
    }
    
    private static Panel buildButton(String label, Sprite icon, int frame, int alignX, int alignY)
    {
        Panel button = new Panel();
        button.setLayout(new BoxLayout(8, 1));
        Alignment alignment = Alignment.of(alignX, 4);
        alignment.setPadding(8);
        button.setAlignment(alignment);
        // Either the icon or the label may be null; with both null the panel is empty.
        if (icon != null) {
            ImageWidget image = new ImageWidget();
            image.setTransparent(false);
            image.setImage(icon);
            image.setFrame(frame);
            image.setAlignment(getCachedAlignment(1, 4));
            button.add(image);
        }
        if (label != null) {
            Font font = Font.get(2);
            TextWidget text = new TextWidget();
            text.setTransparent(false);
            text.setText(label, font);
            text.setFrame(frame);
            text.setAlignment(getCachedAlignment(1, 4));
            button.add(text);
        }
        button.setBounds(0, 0, App.width, App.height);
        return button;
    }
    
    public static TextWidget addLabel(Container container, String text, Font font, int frame, Alignment alignment)
    {
        TextWidget label = new TextWidget();
        label.setAlignment(alignment);
        label.setText(text, font);
        label.setFrame(frame);
        container.add(label);
        return label;
    }
    
    public static ImageWidget addImage(Container container, Sprite sprite, int frame, Alignment alignment)
    {
        ImageWidget image = new ImageWidget();
        image.setAlignment(alignment);
        image.setImage(sprite);
        image.setFrame(frame);
        container.add(image);
        return image;
    }
    
    protected static Container addGroup(Container content, Layout layout, Alignment horizontalAlign)
    {
        Container group = new Container();
        group.setLayout(layout);
        group.setAlignment(horizontalAlign);

        content.add(group);
        return group;
    }
    
    protected static TextWidget addText(Container content, Alignment gravity, String text, Font font, int flags)
    {
        TextWidget label = new TextWidget();
        label.setText(text, font);
        label.setFrame(-4945);
        label.setAlignment(gravity);
        content.add(label);
        return label;
    }
    
    protected final SpriteWidget addSprite(Container container, Alignment alignment, int charge, boolean showEmpty, Sprite full, Sprite empty)
    {
        SpriteWidget image = new SpriteWidget();

        image.setId(charge);
        image.setVisible(showEmpty);
        image.setSprites(full, empty);
        // Attached to this screen, which is why these helpers are instance methods, unlike the
        // static builders.
        image.attachScreen(this);
        image.setAlignment(alignment);
        container.add(image);
        return image;
    }
    
    protected final ProgressWidget addSlider(Container container, int x, int y, int value,
            Sprite full, Sprite empty)
    {
        ProgressWidget slider = new ProgressWidget();

        slider.setDepth(3);
        slider.setSize(16);        
        slider.setRange(10);
        slider.setValue(value);

        slider.setSprites(full, empty);
        slider.attachScreen(this);
        container.add(slider);
        return slider;
    }
    
    public static Panel addBackButton(Container container)
    {
        return addButton(container, null, ImageBank.loadIcon(41), -1);
    }
    
    public static Panel addCancelButton(Container container)
    {
        return addButton(container, localize("Cancel"), null, -1);
    }
    
    public static Panel addListItem(Container container, Element listener, int id, String text, Font font,
            int frame)
    {
        MenuItem item = new MenuItem();
        item.setId(id);
        item.setListener(listener);
        item.setAlignment(getCachedAlignment(2, 5));
        addLabel(item, text, font, -1, Alignment.DEFAULT);
        // Stored for layoutItems, which sizes the list to the widest label.
        item.textWidth = font.stringWidth(text);
        container.add(item);
        return item;
    }
    
    /**
     * Places the list items at the right edge, sized to the widest label and the screen height.
     */
    public final void layoutItems(Container list)
    {
        // Every child of the list must be a MenuItem from addListItem, and the list must not be
        // empty, or the cast or the division by count fails.
        int defaultItemHeight = Font.get(1).getHeight();
        int minHeight = defaultItemHeight * 3 / 2;
        int maxHeight = defaultItemHeight * 2;

        int count = list.getChildCount();

        int itemWidth = 0;
        for (int i = 0; i < count; i++) {
            MenuItem item = (MenuItem) list.getChild(i);
            itemWidth = Math.max(item.textWidth, itemWidth);
        }
        // The per-item height (height - 100) / count is clamped with bounds of 1.5 and 2 font
        // heights, e.g. 30 and 40 for a 20 pixel font, then multiplied back by count.
        int listHeight = RandomUtil.clamp((App.height + 0 - 100) / count, minHeight, maxHeight) * count;

        // The list starts itemWidth + 20 from the right edge, leaving a 20 pixel margin; menuWidth
        // adds 20 more for the bar drawn behind it.
        list.setBounds(App.width - (itemWidth + 40) + 20, 0, itemWidth, listHeight);
        this.menuWidth = itemWidth + 40;
    }

    /** layoutItems under the name MultiplayerMenu calls it by. */
    public final void addLeftButton(Container list)
    {
        layoutItems(list);
    }
    
    protected void drawBackground()
    {
        this.backgroundAnimation.drawParts();
        this.tileLayer.drawTransformed(transform);
        // The HUD bar is sized only once layoutItems has set menuWidth.
        if (menuWidth > 0) {
            this.hudBar.setViewWidth(menuWidth);
            this.hudBar.draw();
        }
        // The touch animator steps and draws only while it is running.
        if (touchAnimator.isRunning()) {
            touchAnimator.advance();
            touchAnimator.draw();
        }
    }
}
