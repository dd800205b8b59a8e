package net.brinevio.robotek.game;

import java.io.BufferedReader;
import java.io.FileReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game the way a user would, under Robolectric: builds MainActivity in landscape, runs
 * frames and feeds it the input commands of a script (the file in app.script):
 * <pre>
 * tap X Y            press and release at X, Y
 * drag X1 Y1 X2 Y2 [N]  press, move in N steps, release
 * key CODE           an Android key code pressed and released (4 = back)
 * back               the back key
 * text WORDS...      types WORDS into the open text prompt and confirms it
 * browse             plays the browser for the open sign-in page: follows its redirect
 * wait N             runs N frames
 * shot FILE.png      saves the screen
 * </pre>
 * Settings (robotek.*) come from the properties file in app.settings; app.stubs=true starts the
 * stand-ins of stubs/ in this process and points the settings at them. app.data names a folder that
 * keeps the app's settings and save files from one start to the next. app.installed names other apps
 * (packages, comma-separated) that count as installed on the device. It is the host's part only and
 * creates no game class itself. Not matched by surefire's includes; LaunchMain runs it.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = AssetSoundPool.class)
public class AppLauncher {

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
		for (String name : System.getProperty("app.installed", "").split(",")) {
			if (!name.isEmpty()) {
				android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
				info.packageName = name;
				org.robolectric.Shadows.shadowOf(app.getPackageManager()).installPackage(info);
				System.out.println("launcher: installed " + name);
			}
		}
		GameDriver game = new GameDriver(Long.getLong("app.frameMillis", 16));
		System.out.println("launcher: " + game.activity.getClass().getSimpleName() + " view " + game.view.getWidth() + "x" + game.view.getHeight());
		BufferedReader in = new BufferedReader(new FileReader(script));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("launcher> " + line);
			run(game, line.split("\\s+"));
			for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf((android.app.Application) app).getNextStartedActivity()) != null;) {
				System.out.println("launcher: app sent " + i.getAction() + " " + i.getDataString());
			}
			String page = game.webPage();
			if (page != null && !page.equals(shownPage)) {
				System.out.println("launcher: web view shows " + page);
			}
			shownPage = page;
		}
		game.frame(1);
		System.out.println("launcher: " + game.frames + " frames");
		game.close();
		keep(data, app, false);
	}

	private String shownPage;

	private static void run(GameDriver game, String[] w) throws Exception {
		switch (w[0]) {
		case "tap":
			game.tap(num(w[1]), num(w[2]));
			break;
		case "drag":
			game.drag(num(w[1]), num(w[2]), num(w[3]), num(w[4]), w.length > 5 ? (int) num(w[5]) : 10);
			break;
		case "back":
			game.back();
			break;
		case "key":
			game.key((int) num(w[1]));
			break;
		case "text":
			if (!game.text(String.join(" ", java.util.Arrays.copyOfRange(w, 1, w.length)))) {
				System.out.println("launcher: no text prompt is open");
			}
			break;
		case "browse":
			if (!game.signIn()) {
				System.out.println("launcher: no sign-in page is open");
			}
			break;
		case "wait":
			game.frame((int) num(w[1]));
			break;
		case "shot":
			game.shot(w[1]);
			System.out.println("launcher: saved " + w[1]);
			break;
		default:
			System.out.println("launcher: unknown command " + w[0]);
		}
	}

	private static float num(String s) {
		return Float.parseFloat(s);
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
}
