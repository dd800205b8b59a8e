package mojo;

/**
 * The static face of the running game: time, array and string helpers, and the queue of tasks that
 * the frame loop runs.
 */
public final class GameActivity {
	/** Tasks posted for the next frame, run in order at its start. */
	private static final java.util.ArrayList<Runnable> posted = new java.util.ArrayList<Runnable>();

	private GameActivity() {
	}

	/** A reader over the data file name of the app's assets, or null when there is none. */
	public static StringTable loadTable(String name) {
		return StringTable.open(name);
	}

	/** Same as loadTable: a string table file, or null when there is none. */
	public static StringTable loadStringTable(String name) {
		return StringTable.open(name);
	}

	public static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static String newString(char[] chars, int offset, int count) {
		return new String(chars, offset, count);
	}

	public static int hash(Object o) {
		return o == null ? 0 : o.hashCode();
	}

	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The current time in milliseconds. */
	public static long time() {
		return System.currentTimeMillis();
	}

	/** Queues a task for the start of the next frame; safe from any thread. */
	public static void post(Runnable task) {
		synchronized (posted) {
			posted.add(task);
		}
	}

	/** Runs the tasks posted before this call; called by the frame loop. */
	public static void runPosted() {
		Runnable[] tasks;
		synchronized (posted) {
			tasks = posted.toArray(new Runnable[posted.size()]);
			posted.clear();
		}
		for (Runnable task : tasks) {
			task.run();
		}
	}

	/** An outside address or key: system property "robotek." + name, else def (the code's own value). */
	public static String getProperty(String name, String def) {
		return System.getProperty("robotek." + name, def);
	}

	/** The game server's request-signing secret (setting "secret"). */
	public static String getSecret() {
		return getProperty("secret", "");
	}

	/** An HTTP transaction that runs off the frame loop and reports back on it (3 done, 1/2 failed). */
	public static net.brinevio.robotek.game.HttpTransaction createTransaction(net.brinevio.robotek.game.HttpRequest request, net.brinevio.robotek.game.HttpResponse response) {
		return new net.brinevio.robotek.game.HttpConnection(request, response);
	}

	/** A transaction whose events go to handler. */
	public static net.brinevio.robotek.game.HttpTransaction openConnection(net.brinevio.robotek.game.HttpRequest request, net.brinevio.robotek.game.TransactionListener handler) {
		net.brinevio.robotek.game.HttpTransaction transaction = createTransaction(request, new net.brinevio.robotek.game.HttpResponse());
		transaction.addListener(handler);
		return transaction;
	}

	/** The web sign-in session for the given app id. */
	public static net.brinevio.robotek.game.AuthSession createFacebook(String appId) {
		return new net.brinevio.robotek.game.AuthSession(appId);
	}

	/** The app store's billing client. */
	public static net.brinevio.robotek.game.ActionSource getActionSource() {
		return net.brinevio.robotek.game.ActionSource.getInstance();
	}

	/** The running activity. */
	public static BaseActivity activity;

	/** The application's Context. */
	public static android.content.Context context;

	/** The game's app. */
	public static App app;

	/** Pages of data held for their owners until releaseResources. */
	private static final java.util.ArrayList<Element> resources = new java.util.ArrayList<Element>();

	public static void arrayCopy(Object src, int srcPos, Object dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
		System.arraycopy(src, srcPos, dst, dstPos, length);
	}

	public static boolean areEqual(Object a, Object b) {
		return equal(a, b);
	}

	public static boolean objectsEqual(Object a, Object b) {
		return equal(a, b);
	}

	public static long now() {
		return time();
	}

	public static long currentTime() {
		return time();
	}

	public static long currentTimeMillis() {
		return time();
	}

	public static long getTime() {
		return time();
	}

	/** Same as post: task runs at the start of the next frame. */
	public static void runOnRenderThread(Runnable task) {
		post(task);
	}

	/** Same as post. */
	public static void queueSprite(Runnable task) {
		post(task);
	}

	/** Runs task on a thread of its own. */
	public static void runInBackground(Runnable task) {
		new Thread(task, "background").start();
	}

	/** The renderer of the current frame. */
	public static Graphics graphics() {
		return Graphics.instance;
	}

	public static Graphics canvas() {
		return Graphics.instance;
	}

	public static Graphics getGraphics() {
		return Graphics.instance;
	}

	/** The drawing context is the View's Canvas, present at every frame; there is nothing to make. */
	public static void ensureContext() {
	}

	/** The View draws every frame, so a redraw always comes. */
	public static void requestRedraw() {
	}

	public static int getScreenWidth() {
		return App.width;
	}

	public static int getScreenHeight() {
		return App.height;
	}

	/** Setting i (0 music volume, 1 sound volume, both 0..100, full at first), kept across runs. */
	public static int getSetting(int i) {
		return settings().getInt("setting" + i, 100);
	}

	public static void setSetting(int i, int value) {
		settings().edit().putInt("setting" + i, value).commit();
	}

	private static android.content.SharedPreferences settings() {
		return context.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);
	}

	/** The contents of save slot, or null when it was never written. */
	public static byte[] readSave(int slot) {
		java.io.File file = new java.io.File(context.getFilesDir(), "save" + slot);
		if (!file.exists()) {
			return null;
		}
		try {
			java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file));
			try {
				byte[] data = new byte[(int) file.length()];
				in.readFully(data);
				return data;
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			log("save " + slot + " unreadable: " + e);
			return null;
		}
	}

	/** Writes length bytes of data from offset as save slot. */
	public static void writeSave(int slot, byte[] data, int offset, int length) {
		try {
			java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(context.getFilesDir(), "save" + slot));
			try {
				out.write(data, offset, length);
			} finally {
				out.close();
			}
		} catch (java.io.IOException e) {
			log("save " + slot + " not written: " + e);
		}
	}

	/** MD5 digest of length bytes of data from offset. */
	public static byte[] hash(byte[] data, int offset, int length) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(data, offset, length);
			return md.digest();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/** The device's id: the Android id, else one made up once and kept. */
	public static String getDeviceId() {
		String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		if (id == null) {
			android.content.SharedPreferences p = settings();
			id = p.getString("deviceId", null);
			if (id == null) {
				id = java.util.UUID.randomUUID().toString();
				p.edit().putString("deviceId", id).commit();
			}
		}
		return id;
	}

	public static String deviceId() {
		return getDeviceId();
	}

	public static String deviceModel() {
		return android.os.Build.MODEL;
	}

	public static String deviceSystem() {
		return "Android " + android.os.Build.VERSION.RELEASE;
	}

	public static String getDeviceName() {
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}

	/** The HTTP user agent of the platform. */
	public static String getUserAgent() {
		String agent = System.getProperty("http.agent");
		return agent != null ? agent : "Dalvik/2.1.0 (Linux; U; Android " + android.os.Build.VERSION.RELEASE + "; "
				+ android.os.Build.MODEL + ")";
	}

	/** The language of the device, e.g. "en". */
	public static String systemLanguage() {
		return java.util.Locale.getDefault().getLanguage();
	}

	/** When the app was first installed, in milliseconds. */
	public static long getInstallTime() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return time();
		}
	}

	/** The install referrer (a query such as utm_source=..&utm_medium=..), kept from the first start. */
	public static String getReferrer() {
		android.content.SharedPreferences p = settings();
		String referrer = p.getString("referrer", null);
		if (referrer == null && activity != null && activity.getIntent() != null) {
			referrer = activity.getIntent().getStringExtra("referrer");
			if (referrer != null) {
				p.edit().putString("referrer", referrer).commit();
			}
		}
		return referrer;
	}

	/** Whether a network connection is up. */
	public static boolean isNetworkAvailable() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isOnline() {
		return isNetworkAvailable();
	}

	public static boolean hasNetwork() {
		return isNetworkAvailable();
	}

	/** Whether the app with package name id is installed. */
	public static boolean isAvailable(String id) {
		try {
			context.getPackageManager().getPackageInfo(id, 0);
			return true;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Opens url in the browser or store app. */
	public static void openUrl(String url) {
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			log("no app opens " + url);
		}
	}

	/** Shows a web view dialog as options say; load on the result shows a page. */
	public static WebViewOptions openWebView(final WebViewOptions options) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				options.open();
			}
		});
		return options;
	}

	/** A text prompt dialog; its result reaches the prompt's listeners. */
	public static Prompt createPrompt(String title, String message, String initialText, int maxLength) {
		return TextPromptDialog.show(title, message, initialText, maxLength);
	}

	/** A GET transaction for url. */
	public static net.brinevio.robotek.game.HttpTransaction createTransaction(String url, net.brinevio.robotek.game.HttpResponse response) {
		return createTransaction(net.brinevio.robotek.game.HttpRequest.buildGetRequest(url, null, 0), response);
	}

	/** The image in length bytes of data from offset, or null when they hold none. */
	public static Sprite decodeImage(byte[] data, int offset, int length) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inPreferredConfig = android.graphics.Bitmap.Config.ARGB_8888;
		android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
		if (bitmap == null) {
			return null;
		}
		Texture texture = new Texture(bitmap);
		Sprite sprite = new Sprite();
		sprite.init(0, 0, texture.getWidth(), texture.getHeight(), texture);
		return sprite;
	}

	/** Matchmaking: "global" is the internet relay, "local" the local network; null for others. */
	public static net.brinevio.robotek.game.AbstractDiscovery getDiscovery(String kind, String key) {
		if ("global".equals(kind)) {
			return net.brinevio.robotek.game.RelayClient.getInstance(key);
		}
		if ("local".equals(kind)) {
			return net.brinevio.robotek.game.DiscoveryClient.getInstance(key);
		}
		return null;
	}

	public static net.brinevio.robotek.game.AbstractDiscovery openDiscovery(String kind, String key) {
		return getDiscovery(kind, key);
	}

	/** Same as getActionSource. */
	public static net.brinevio.robotek.game.ActionSource getBilling() {
		return getActionSource();
	}

	/** Holds page for owner until releaseResources. */
	public static void registerResource(Object owner, net.brinevio.robotek.game.PageRef page) {
		synchronized (resources) {
			resources.add(page);
		}
	}

	/** Releases the pages held by registerResource. */
	public static void releaseResources() {
		Element[] held;
		synchronized (resources) {
			held = resources.toArray(new Element[resources.size()]);
			resources.clear();
		}
		for (Element page : held) {
			page.release();
		}
	}

	/** Text for o, or null. */
	public static String toText(Object o) {
		return o == null ? null : o.toString();
	}

	/** Logs message under the tag "robotek". */
	public static void log(String message) {
		android.util.Log.i("robotek", message);
	}
}
