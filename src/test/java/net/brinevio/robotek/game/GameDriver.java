package net.brinevio.robotek.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import java.io.FileOutputStream;
import java.time.Duration;
import mojo.App;
import mojo.Screen;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the user's part on the running game under Robolectric: builds MainActivity, runs frames
 * (the main looper's due work, then one draw of the game's view) and sends touches, keys and text.
 * The launcher and the job tests drive the program only through it.
 */
public final class GameDriver implements AutoCloseable {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final View view;
	public final Bitmap screen;
	public int frames;
	/** Real milliseconds each frame waits, so that the game's clock moves as on a device. */
	public long frameMillis;

	public GameDriver(long frameMillis) {
		this.frameMillis = frameMillis;
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		view = content.getChildAt(0);
		screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
	}

	/** The screen on top of the game's stack. */
	public Screen top() {
		return App.instance.currentScreen();
	}

	/** Runs frames until the top screen is of the given class; fails after max frames. */
	public <T extends Screen> T until(Class<T> type, int max) {
		for (int i = 0; i < max; i++) {
			if (type.isInstance(top())) {
				return type.cast(top());
			}
			frame(1);
		}
		throw new AssertionError("no " + type.getSimpleName() + " after " + max + " frames; top is " + top());
	}

	public void frame(int n) {
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(frameMillis, 16)));
			view.draw(new Canvas(screen));
			frames++;
			if (frameMillis > 0) {
				try {
					Thread.sleep(frameMillis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame(2);
		touch(MotionEvent.ACTION_UP, x, y);
		frame(2);
	}

	public void drag(float x1, float y1, float x2, float y2, int steps) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frame(1);
		for (int i = 1; i <= steps; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
			frame(1);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frame(2);
	}

	public void key(int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frame(2);
	}

	public void back() {
		key(KeyEvent.KEYCODE_BACK);
	}

	/** Types text into the open text prompt and confirms it; false when no prompt is open. */
	public boolean text(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		EditText field = d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), EditText.class);
		if (field == null) {
			return false;
		}
		field.setText(text);
		Button ok = d.findViewById(android.R.id.button1);
		if (ok != null) {
			ok.performClick();
		}
		frame(2);
		return true;
	}

	/** The colour of the screen's pixel at x, y as last drawn. */
	public int pixel(int x, int y) {
		return screen.getPixel(x, y);
	}

	public void shot(String file) throws Exception {
		frame(1);
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = find(g.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	public void close() {
		controller.pause().stop().destroy();
	}
}
