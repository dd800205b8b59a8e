package mojo;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The game's View. Each onDraw runs one frame: the posted tasks, the queued input to the top screen,
 * the screen changes, the counters and update of the top screen, then its drawing onto the View's
 * Canvas through Graphics; then it asks for the next frame. Touch and key events are queued as they
 * come and handed over at the next frame.
 */
public class GameView extends View {
	/** Frames drawn so far. */
	public int drawCount;

	/** Queued input: kind, then its values. */
	private final ArrayList<int[]> input = new ArrayList<int[]>();

	private static final int TOUCH = 0, KEY_DOWN = 1, KEY_UP = 2;

	/** Most pointers tracked by multitouch. */
	private static final int POINTERS = 10;

	private final int[] xs = new int[POINTERS];
	private final int[] ys = new int[POINTERS];

	public GameView(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		App.setSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		App app = App.instance;
		if (getWidth() > 0 && (getWidth() != App.width || getHeight() != App.height)) {
			App.setSize(getWidth(), getHeight());
		}
		Graphics.begin(canvas, App.width, App.height);
		try {
			GameActivity.runPosted();
			if (app != null) {
				app.beginFrame();
				deliverInput(app.currentScreen());
				app.applyChanges();
				app.updateFrame();
				app.drawFrame();
			}
		} finally {
			Graphics.end();
		}
		drawCount++;
		invalidate();
	}

	/** Hands the queued input to screen. */
	private void deliverInput(Screen screen) {
		int[][] events;
		synchronized (input) {
			events = input.toArray(new int[input.size()][]);
			input.clear();
		}
		if (screen == null) {
			return;
		}
		for (int[] e : events) {
			switch (e[0]) {
			case KEY_DOWN:
				screen.onKey(e[1]);
				break;
			case KEY_UP:
				screen.handleKeyRelease(e[1]);
				break;
			default:
				touch(screen, e);
				break;
			}
		}
	}

	/** A touch event: {TOUCH, action, changed, active, x, y, xs..., ys...} in raw pixels. */
	private void touch(Screen screen, int[] e) {
		System.arraycopy(e, 6, xs, 0, POINTERS);
		System.arraycopy(e, 6 + POINTERS, ys, 0, POINTERS);
		if (screen.onMultiTouch(e[2], e[3], xs, ys)) {
			return;
		}
		int x = e[4] * App.touchScaleX >> 16;
		int y = e[5] * App.touchScaleY >> 16;
		switch (e[1]) {
		case MotionEvent.ACTION_DOWN:
			screen.onPointerDown(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			screen.onPointerDrag(x, y);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			screen.onPointerUp(x, y);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int[] e = new int[6 + 2 * POINTERS];
		int action = event.getActionMasked();
		int active = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			int id = event.getPointerId(i);
			if (id < POINTERS) {
				active |= 1 << id;
				e[6 + id] = (int) event.getX(i);
				e[6 + POINTERS + id] = (int) event.getY(i);
			}
		}
		int id = event.getPointerId(event.getActionIndex());
		int changed = action == MotionEvent.ACTION_MOVE || id >= POINTERS ? 0 : 1 << id;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			active &= ~changed;
		}
		e[0] = TOUCH;
		e[1] = action;
		e[2] = changed;
		e[3] = active;
		e[4] = (int) event.getX();
		e[5] = (int) event.getY();
		queue(e);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int key = gameKey(keyCode);
		if (key == 0) {
			return super.onKeyDown(keyCode, event);
		}
		queue(new int[] {KEY_DOWN, key});
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int key = gameKey(keyCode);
		if (key == 0) {
			return super.onKeyUp(keyCode, event);
		}
		queue(new int[] {KEY_UP, key});
		return true;
	}

	/** The game's code for an Android key, or 0 for keys the game does not use. */
	static int gameKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return Screen.KEY_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return Screen.KEY_DOWN;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return Screen.KEY_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return Screen.KEY_RIGHT;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return Screen.KEY_SELECT;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			return Screen.KEY_BACK;
		case KeyEvent.KEYCODE_ZOOM_IN:
		case KeyEvent.KEYCODE_PLUS:
		case KeyEvent.KEYCODE_EQUALS:
			return Screen.KEY_ZOOM_IN;
		case KeyEvent.KEYCODE_ZOOM_OUT:
		case KeyEvent.KEYCODE_MINUS:
			return Screen.KEY_ZOOM_OUT;
		default:
			return 0;
		}
	}

	private void queue(int[] event) {
		synchronized (input) {
			input.add(event);
		}
	}
}
