package mojo;

/**
 * A full-screen state of the game: the app enters it when it becomes the top screen, updates and
 * draws it once a frame while it is on top, hands it touch and key input and leaves it when another
 * screen covers or replaces it. Subclasses name the same hook in different ways; each slot calls
 * every name it is known by (the input names one after another), and all of them do nothing here.
 */
public class Screen extends Resource {
	/** Key codes the game View sends to onKey and handleKeyRelease. */
	public static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 5, KEY_RIGHT = 6, KEY_SELECT = 7,
			KEY_BACK = 8, KEY_ZOOM_IN = 11, KEY_ZOOM_OUT = 12;

	/** Called by the app when this screen becomes the top screen. */
	void enterScreen() {
		onStart();
		start();
		show();
		enter();
		onShow();
		onEnter();
	}

	/** Called by the app when this screen stops being the top screen. */
	void leaveScreen() {
		stop();
		hide();
		exit();
		onHide();
		onExit();
		onLeave();
		onDestroy();
	}

	/** Called by the app once a frame while this screen is on top, before it is drawn. */
	void updateScreen() {
		update();
		tick();
		onPause();
	}

	// Enter hooks.

	public void onStart() {
	}

	public void start() {
	}

	public void show() {
	}

	public void enter() {
	}

	public void onShow() {
	}

	public void onEnter() {
	}

	// Leave hooks.

	public void stop() {
	}

	public void hide() {
	}

	public void exit() {
	}

	public void onHide() {
	}

	public void onExit() {
	}

	public void onLeave() {
	}

	public void onDestroy() {
	}

	// Per-frame hooks.

	public void update() {
	}

	protected void tick() {
	}

	public void onPause() {
	}

	/** Draws the screen once a frame; by default through the draw hooks under their other names. */
	public void render() {
		draw();
		paint();
		onResume();
	}

	public void draw() {
	}

	public void paint() {
	}

	public void onResume() {
	}

	// Input.

	/**
	 * Offered every touch event first, with pointer bit masks (changed, down) and the raw pointer
	 * positions by pointer id; true means it was handled and no press, drag or release follows.
	 */
	public boolean onMultiTouch(int changed, int active, int[] xs, int[] ys) {
		return false;
	}

	/*
	 * Screens name each input hook in different ways. The game View calls the first name of each
	 * chain (onPointerDown, onPointerDrag, onPointerUp, onKey); every name by default passes on to
	 * the next, and the last (handleTouchPress, handleTouch, handleTouchRelease, handleKey) hands
	 * the input to the screen's widgets, where a screen has them. A screen overrides one name and
	 * calls super to let its widgets have the input too.
	 */

	/** A finger went down at x, y (logical pixels); the widgets' part. */
	public void handleTouchPress(int x, int y) {
	}

	/** The finger moved to x, y; the widgets' part. */
	public void handleTouch(int x, int y) {
	}

	/** The finger went up at x, y; the widgets' part. */
	public void handleTouchRelease(int x, int y) {
	}

	public void onPointerDown(int x, int y) {
		onTouchDown(x, y);
	}

	public void onTouchDown(int x, int y) {
		onPress(x, y);
	}

	public void onPress(int x, int y) {
		handleTouchPress(x, y);
	}

	public void onPointerDrag(int x, int y) {
		onTouchMove(x, y);
	}

	public void onTouchMove(int x, int y) {
		onHold(x, y);
	}

	public void onHold(int x, int y) {
		onDrag(x, y);
	}

	public void onDrag(int x, int y) {
		handleTouch(x, y);
	}

	public void onPointerUp(int x, int y) {
		onTouchUp(x, y);
	}

	public void onTouchUp(int x, int y) {
		onRelease(x, y);
	}

	public void onRelease(int x, int y) {
		handleTouchRelease(x, y);
	}

	/** A key went down; the widgets' part. */
	public void handleKey(int key) {
	}

	/** A key went up; the back key runs the back action. */
	public void handleKeyRelease(int key) {
		if (key == KEY_BACK) {
			onBack();
		}
	}

	/** A key went down. */
	public void onKey(int key) {
		handleKey(key);
	}

	// Back action and closing.

	/** The back action; by default the screen closes. */
	protected void onBack() {
		goBack();
	}

	/** Closes this screen and returns to the one below it. */
	protected void goBack() {
		App.instance.remove(this);
	}

	protected void back() {
		goBack();
	}

	protected void close() {
		goBack();
	}

	protected void closeScreen() {
		goBack();
	}

	/** Closes this dialog and hands its result to the screen below, as onEvent(code, this, data). */
	protected void dismiss(int code, Object data) {
		Screen opener = App.instance.below(this);
		goBack();
		if (opener != null) {
			opener.onEvent(code, this, data);
		}
	}

	/** The texts of keys in the current language. */
	public static String[] localizeAll(String[] keys) {
		String[] texts = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			texts[i] = translate(keys[i]);
		}
		return texts;
	}
}
