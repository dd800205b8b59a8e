package mojo;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * The game's Activity: it installs itself as the platform of GameActivity, reads the install
 * referrer, starts the licence check, loads the language and shows the game View, which runs the
 * frames of the app set in GameActivity.app.
 */
public class BaseActivity extends Activity {
	/** The running activity. */
	public static BaseActivity instance;

	/** Install referrer fields (utm_medium, utm_campaign), or null. */
	public static String medium, campaign;

	/** Set when the app is built for debugging, i.e. not the signed release. */
	public static boolean tampered;

	/** Set until the licence service has said the app is licensed; it stays set when it refuses. */
	public static boolean unlicensed = true;

	/** The game View. */
	private GameView view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		GameActivity.activity = this;
		GameActivity.context = getApplicationContext();
		String referrer = GameActivity.getReferrer();
		if (referrer != null) {
			Uri query = Uri.parse("?" + referrer);
			medium = query.getQueryParameter("utm_medium");
			campaign = query.getQueryParameter("utm_campaign");
		}
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			App.appName = getPackageName();
			if (info.versionName != null) {
				App.appVersion = info.versionName;
			}
		} catch (Exception e) {
			// The defaults stay.
		}
		tampered = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		checkLicence();
		Localizer.loadLanguage();
		view = new GameView(this);
		setContentView(view);
		view.requestFocus();
	}

	/** The game View. */
	public GameView getGameView() {
		return view;
	}

	/** Puts screen on top of the app's screen stack. */
	public void openScreen(Screen screen) {
		App.instance.pushScreen(screen);
	}

	/**
	 * Asks the licence service (ActionSource.checkLicence) off the frame loop whether this package is
	 * licensed; only its yes clears unlicensed, any refusal or failure leaves the app unlicensed.
	 */
	private void checkLicence() {
		final String packageName = getPackageName();
		unlicensed = true;
		GameActivity.runInBackground(new Runnable() {
			public void run() {
				final boolean result = net.brinevio.robotek.game.ActionSource.checkLicence(packageName);
				GameActivity.post(new Runnable() {
					public void run() {
						unlicensed = !result;
					}
				});
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (view != null && GameView.gameKey(keyCode) != 0) {
			return view.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (view != null && GameView.gameKey(keyCode) != 0) {
			return view.onKeyUp(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (App.instance != null) {
			App.instance.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (App.instance != null) {
			App.instance.resume();
		}
	}
}
