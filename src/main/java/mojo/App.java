package mojo;

import java.util.ArrayList;

/**
 * The running game as the engine sees it: the screen stack, the frame counters and the logical
 * screen size. Screen changes asked for during a frame are queued and take effect at the next frame
 * boundary, where the old top screen is left and the new one entered. The game's app extends it.
 */
public abstract class App {
	/** The app; set when it is made. */
	public static App instance;

	/** Logical screen size in pixels (the game View's size), under each name the callers use. */
	public static int width, height, screenWidth, screenHeight;

	/** Raw touch to logical pixels, 16.16. */
	public static int touchScaleX = 1 << 16, touchScaleY = 1 << 16;

	/** Frames run so far. */
	public static int ticks, frameCounter;

	/** Milliseconds since the first frame. */
	public static int elapsed;

	/** Application name and version, the first token of the analytics user agent. */
	public static String appName = "robotek", appVersion = "1.0";

	/** Screen stack; the last is the top. */
	private final ArrayList<Screen> stack = new ArrayList<Screen>();

	/** Whether the screen at the same index is drawn over the one beneath it. */
	private final ArrayList<Boolean> modal = new ArrayList<Boolean>();

	/** Queued changes: op codes and their screens. */
	private final ArrayList<Object> pending = new ArrayList<Object>();

	private static final int PUSH = 0, MODAL = 1, SET = 2, RETURN = 3, REMOVE = 4;

	private boolean started;

	private long startTime;

	protected App() {
		instance = this;
	}

	/** Makes the object for a type tag of the data pack; the game's app knows the types. */
	public Resource create(int type) {
		return null;
	}

	/** Called once, on the first frame, when the screen size and Graphics are ready. */
	public void start() {
	}

	/** Sets the logical screen size. */
	public static void setSize(int w, int h) {
		width = screenWidth = w;
		height = screenHeight = h;
	}

	/** The current language code. */
	public static String getLanguage() {
		return Localizer.language;
	}

	/** Lets go of the pages of data held for their owners. */
	public static void releaseResources() {
		GameActivity.releaseResources();
	}

	// Screen changes.

	/** Puts screen on top of the stack; a screen already in the stack is returned to instead (one screen, one place). */
	public void pushScreen(Screen screen) {
		queue(PUSH, screen);
	}

	public void openScreen(Screen screen) {
		pushScreen(screen);
	}

	public void showScreen(Screen screen) {
		pushScreen(screen);
	}

	/** Replaces the top screen, with the dialogs over it, by screen; a screen already in the stack is returned to instead. */
	public void setScreen(Screen screen) {
		queue(SET, screen);
	}

	public void switchScreen(Screen screen) {
		setScreen(screen);
	}

	/** Puts screen on top, drawn over the screen beneath it. */
	public void showDialog(Screen screen) {
		queue(MODAL, screen);
	}

	public void showPopup(Screen screen) {
		showDialog(screen);
	}

	public void showMenu(Screen screen) {
		showDialog(screen);
	}

	public void showOverlay(Screen screen) {
		showDialog(screen);
	}

	/** Takes screens off the top until screen is on top; puts it on when it is not in the stack. */
	public void returnToScreen(Screen screen) {
		queue(RETURN, screen);
	}

	/** Takes the top screen off; with none left the activity ends. */
	public void goBack() {
		queue(REMOVE, null);
	}

	/** Takes screen off the stack. */
	public void remove(Screen screen) {
		queue(REMOVE, screen);
	}

	/** The top screen, or null before the first. */
	public Screen currentScreen() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The screen under screen in the stack, or null. */
	public Screen below(Screen screen) {
		int i = stack.lastIndexOf(screen);
		return i > 0 ? stack.get(i - 1) : null;
	}

	private void queue(int op, Screen screen) {
		pending.add(Integer.valueOf(op));
		pending.add(screen);
	}

	/** Applies the queued changes; leaves the old top and enters the new one when it changed. */
	void applyChanges() {
		for (int round = 0; round < 8 && !pending.isEmpty(); round++) {
			Screen oldTop = currentScreen();
			Object[] ops = pending.toArray();
			pending.clear();
			for (int i = 0; i < ops.length; i += 2) {
				apply((Integer) ops[i], (Screen) ops[i + 1]);
			}
			Screen newTop = currentScreen();
			if (newTop != oldTop) {
				if (oldTop != null) {
					oldTop.leaveScreen();
				}
				if (newTop != null) {
					newTop.enterScreen();
				} else if (GameActivity.activity != null) {
					GameActivity.activity.finish();
				}
			}
		}
	}

	private void apply(int op, Screen screen) {
		int top = stack.size() - 1;
		if ((op == PUSH || op == SET) && stack.contains(screen)) {
			op = RETURN;
		}
		if (op == PUSH || op == MODAL) {
			stack.add(screen);
			modal.add(op == MODAL);
		} else if (op == SET) {
			for (; top > 0 && modal.get(top); top--) {
				pop();
			}
			if (top >= 0) {
				stack.set(top, screen);
			} else {
				stack.add(screen);
				modal.add(false);
			}
		} else if (op == RETURN) {
			int i = stack.lastIndexOf(screen);
			if (i < 0) {
				stack.add(screen);
				modal.add(false);
			} else {
				while (stack.size() > i + 1) {
					pop();
				}
			}
		} else {
			int i = screen == null ? top : stack.lastIndexOf(screen);
			if (i >= 0) {
				stack.remove(i);
				modal.remove(i);
			}
		}
	}

	private void pop() {
		stack.remove(stack.size() - 1);
		modal.remove(modal.size() - 1);
	}

	// The frame.

	/** Runs the first-frame start and the queued screen changes; called at each frame boundary. */
	void beginFrame() {
		if (!started) {
			started = true;
			startTime = GameActivity.time();
			start();
		}
		applyChanges();
	}

	/** Advances the counters and updates the top screen. */
	void updateFrame() {
		ticks++;
		frameCounter++;
		elapsed = (int) (GameActivity.time() - startTime);
		Screen top = currentScreen();
		if (top != null) {
			top.updateScreen();
		}
	}

	/** Draws the top screen, over the screens beneath it when it is a dialog. */
	void drawFrame() {
		draw(stack.size() - 1);
	}

	private void draw(int i) {
		if (i < 0) {
			return;
		}
		if (modal.get(i)) {
			draw(i - 1);
		}
		stack.get(i).render();
	}

	/** The app went to the background: the top screen is left. */
	public void pause() {
		Screen top = currentScreen();
		if (top != null) {
			top.leaveScreen();
		}
	}

	/** The app came back: the top screen is entered again. */
	public void resume() {
		Screen top = currentScreen();
		if (top != null) {
			top.enterScreen();
		}
	}
}
