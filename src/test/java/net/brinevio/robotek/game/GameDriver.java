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
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import mojo.App;
import mojo.Screen;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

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
	/**
	 * Real milliseconds each frame lasts at least, as at a device's frame rate: the game's clock is
	 * the wall clock, so a count of frames is then at least that much of the game's time on any machine.
	 */
	public long frameMillis;

	public GameDriver(long frameMillis) {
		this.frameMillis = frameMillis;
		// Robolectric plays any music file as a 60 s track once it is told the track's length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		view = content.getChildAt(0);
		screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
	}

	/** Starts the game and runs it past the splash to the title menu. */
	public static GameDriver atTitle() {
		GameDriver game = new GameDriver(16);
		game.until(MainMenuScreen2.class, 1500);
		game.frame(2);
		return game;
	}

	/** Starts the stand-ins of stubs/ before each test and points the app's settings at them. */
	public static final class Stubs extends org.junit.rules.ExternalResource {
		public stubs.StubMain main;

		@Override
		protected void before() throws Exception {
			main = new stubs.StubMain(0, 0, 0);
			main.apply();
		}

		@Override
		protected void after() {
			main.stop();
		}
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
			long start = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(frameMillis, 16)));
			view.draw(new Canvas(screen));
			frames++;
			long left = start + frameMillis - System.currentTimeMillis();
			if (left > 0) {
				try {
					Thread.sleep(left);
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

	/** Presses a key; an open dialog (a web view, a text prompt) has the focus and takes it, as on a device. */
	public void key(int code) {
		Dialog d = dialog();
		if (d != null) {
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		} else {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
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

	/**
	 * Plays the browser's part for the open sign-in page (a WebView loads nothing here): requests the
	 * page the dialog's WebView was given and hands the URL it redirects to to the dialog's web
	 * client. False when no web dialog is open or the page does not redirect.
	 */
	public boolean signIn() throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		WebView web = d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), WebView.class);
		if (web == null) {
			return false;
		}
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		c.setInstanceFollowRedirects(false);
		String target = c.getHeaderField("Location");
		c.disconnect();
		if (target == null) {
			return false;
		}
		web.getWebViewClient().shouldOverrideUrlLoading(web, target);
		frame(2);
		return true;
	}

	/** The page the open web view dialog was given, or null when none is open. */
	public String webPage() {
		Dialog d = ShadowDialog.getLatestDialog();
		WebView web = d == null || !d.isShowing() ? null : find(d.getWindow().getDecorView(), WebView.class);
		return web == null ? null : shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * The texts of the top screen's widgets (TextWidget) in drawing order, read from its scene and
	 * overlay (BaseScreen.currentScreen, overlay); empty when the top is no BaseScreen.
	 */
	public java.util.List<String> texts() throws Exception {
		java.util.List<String> out = new java.util.ArrayList<>();
		java.lang.reflect.Field text = TextWidget.class.getDeclaredField("text");
		text.setAccessible(true);
		for (Component c : components()) {
			if (c instanceof TextWidget && text.get(c) != null) {
				out.add((String) text.get(c));
			}
		}
		return out;
	}

	/** The top screen's widget with the given id (setId), or null; its offsetX/Y, width, height are screen pixels. */
	public Component component(int id) {
		for (Component c : components()) {
			if (c.getId() == id) {
				return c;
			}
		}
		return null;
	}

	/** Taps the centre of the top screen's widget with the given id. */
	public void tapOn(int id) {
		Component c = component(id);
		if (c == null) {
			throw new AssertionError("no widget " + id + " on " + top());
		}
		tap(c.offsetX + c.width / 2, c.offsetY + c.height / 2);
	}

	/** Every widget of the top screen's scene and overlay, parents before children. */
	public java.util.List<Component> components() {
		java.util.List<Component> out = new java.util.ArrayList<>();
		if (top() instanceof BaseScreen) {
			BaseScreen s = (BaseScreen) top();
			collect(s.currentScreen, out);
			if (s.overlay != s.currentScreen) {
				collect(s.overlay, out);
			}
		}
		return out;
	}

	private static void collect(Component c, java.util.List<Component> out) {
		if (c == null || out.contains(c)) {
			return;
		}
		out.add(c);
		if (c instanceof Container) {
			Container g = (Container) c;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChild(i), out);
			}
		}
	}

	/** The colour of the screen's pixel at x, y as last drawn. */
	public int pixel(int x, int y) {
		return screen.getPixel(x, y);
	}

	/** Saves the screen, with an open dialog drawn over the game as the device shows it. */
	public void shot(String file) throws Exception {
		frame(1);
		Dialog d = dialog();
		if (d != null) {
			d.getWindow().getDecorView().draw(new Canvas(screen));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		Dialog d = dialog();
		(d != null ? d.getWindow().getDecorView() : view).dispatchTouchEvent(e);
		e.recycle();
	}

	/** The dialog over the game (it takes touches and keys), or null when none is open. */
	private static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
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
