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
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game the way a user would, under Robolectric: builds MainActivity in landscape, runs
 * frames and feeds it the input commands of a script (file in app.script, or standard input):
 * <pre>
 * tap X Y            press and release at X, Y
 * drag X1 Y1 X2 Y2 [N]  press, move in N steps, release
 * key CODE           an Android key code pressed and released (4 = back)
 * back               the back key
 * text WORDS...      types WORDS into the open text prompt and confirms it
 * wait N             runs N frames
 * shot FILE.png      saves the screen
 * </pre>
 * Settings (robotek.*) come from the properties file in app.settings; app.stubs=true starts the
 * stand-ins of stubs/ in this process and points the settings at them. app.data names a folder that
 * keeps the app's settings and save files from one start to the next. It is the host's part only and
 * creates no game class itself. Not matched by surefire's includes; LaunchMain runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AppLauncher {
	private View view;
	private Bitmap screen;
	private int frames;

	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		String script = System.getProperty("app.script");
		String settings = System.getProperty("app.settings", "");
		if (!settings.isEmpty()) {
			java.util.Properties p = new java.util.Properties();
			try (java.io.FileReader r = new java.io.FileReader(settings)) {
				p.load(r);
			}
			System.getProperties().putAll(p);
		}
		if (Boolean.getBoolean("app.stubs")) {
			new stubs.StubMain(0, 0, 0).apply();
		}
		java.io.File data = new java.io.File(System.getProperty("app.data", ""));
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		keep(data, app, true);
		try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class)) {
			MainActivity activity = c.setup().get();
			ViewGroup content = activity.findViewById(android.R.id.content);
			view = content.getChildAt(0);
			screen = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			System.out.println("launcher: " + activity.getClass().getSimpleName() + " view " + view.getWidth() + "x" + view.getHeight());
			BufferedReader in = new BufferedReader(script == null || script.equals("-")
					? new InputStreamReader(System.in) : new FileReader(script));
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("launcher> " + line);
				run(activity, line.split("\\s+"));
			}
			frame(1);
			System.out.println("launcher: " + frames + " frames");
			c.pause().stop();
			keep(data, app, false);
		}
	}

	/** Copies the app's settings and save files from the folder data (restore) or into it. */
	private static void keep(java.io.File data, android.content.Context app, boolean restore) throws Exception {
		if (data.getPath().isEmpty()) {
			return;
		}
		data.mkdirs();
		android.content.SharedPreferences prefs = app.getSharedPreferences("settings", 0);
		java.io.File kept = new java.io.File(data, "settings.properties");
		java.util.Properties p = new java.util.Properties();
		if (restore) {
			if (kept.exists()) {
				try (java.io.FileReader r = new java.io.FileReader(kept)) {
					p.load(r);
				}
			}
			android.content.SharedPreferences.Editor e = prefs.edit();
			for (String name : p.stringPropertyNames()) {
				String v = p.getProperty(name);
				int colon = v.indexOf(':');
				String type = v.substring(0, colon);
				v = v.substring(colon + 1);
				if (type.equals("Integer")) {
					e.putInt(name, Integer.parseInt(v));
				} else if (type.equals("Long")) {
					e.putLong(name, Long.parseLong(v));
				} else if (type.equals("Boolean")) {
					e.putBoolean(name, Boolean.parseBoolean(v));
				} else {
					e.putString(name, v);
				}
			}
			e.commit();
		} else {
			for (java.util.Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
				p.setProperty(e.getKey(), e.getValue().getClass().getSimpleName() + ":" + e.getValue());
			}
			try (java.io.FileWriter w = new java.io.FileWriter(kept)) {
				p.store(w, "app settings");
			}
		}
		java.io.File from = restore ? data : app.getFilesDir();
		java.io.File to = restore ? app.getFilesDir() : data;
		java.io.File[] files = from.listFiles((dir, name) -> name.startsWith("save"));
		for (java.io.File f : files == null ? new java.io.File[0] : files) {
			java.nio.file.Files.copy(f.toPath(), new java.io.File(to, f.getName()).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private void run(MainActivity activity, String[] w) throws Exception {
		switch (w[0]) {
		case "tap":
			touch(MotionEvent.ACTION_DOWN, num(w[1]), num(w[2]));
			frame(2);
			touch(MotionEvent.ACTION_UP, num(w[1]), num(w[2]));
			frame(2);
			break;
		case "drag": {
			int steps = w.length > 5 ? (int) num(w[5]) : 10;
			float x1 = num(w[1]), y1 = num(w[2]), x2 = num(w[3]), y2 = num(w[4]);
			touch(MotionEvent.ACTION_DOWN, x1, y1);
			frame(1);
			for (int i = 1; i <= steps; i++) {
				touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
				frame(1);
			}
			touch(MotionEvent.ACTION_UP, x2, y2);
			frame(2);
			break;
		}
		case "back":
			key(activity, KeyEvent.KEYCODE_BACK);
			break;
		case "key":
			key(activity, (int) num(w[1]));
			break;
		case "text": {
			Dialog d = ShadowDialog.getLatestDialog();
			EditText field = d == null ? null : find(d.getWindow().getDecorView(), EditText.class);
			if (field == null) {
				System.out.println("launcher: no text prompt is open");
				break;
			}
			field.setText(String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length)));
			Button ok = d.findViewById(android.R.id.button1);
			if (ok != null) {
				ok.performClick();
			}
			frame(2);
			break;
		}
		case "wait":
			frame((int) num(w[1]));
			break;
		case "shot":
			frame(1);
			try (FileOutputStream out = new FileOutputStream(w[1])) {
				screen.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("launcher: saved " + w[1]);
			break;
		default:
			System.out.println("launcher: unknown command " + w[0]);
		}
	}

	private static float num(String s) {
		return Float.parseFloat(s);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	private void key(MainActivity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frame(2);
	}

	/** Runs n frames: the main looper's due work, then one draw of the game's view. */
	private void frame(int n) {
		long pause = Long.getLong("app.frameMillis", 16);
		for (int i = 0; i < n; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pause));
			view.draw(new Canvas(screen));
			frames++;
			if (pause > 0) {
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	private static <T extends View> T find(View v, Class<T> type) {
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
}
