package net.brinevio.robotek.game;

import android.os.Bundle;
import android.webkit.CookieSyncManager;
import mojo.EventSource;
import mojo.GameActivity;

/**
 * The web sign-in session: signs in through FacebookDialog on the sign-in host (setting "signin"),
 * keeps the access token and its expiry, and sends graph requests to the graph host (setting
 * "graph"). Events to its listener: 1 sign-in failed, 2 sign-in cancelled, 3 signed in, 7 request
 * failed, 8 request reply (the reply text).
 */
public final class AuthSession extends EventSource {
	private final String appId;
	private String accessToken;
	private long accessExpires;
	private boolean pending;

	/** Receives the outcome of the sign-in dialog, through AuthDialogListener. */
	GameCallback authListener = new GameCallback() {
		public void onComplete(Bundle values) {
			pending = false;
			PostedCall.post(AuthSession.this, 3, null);
		}

		public void onError(ProtocolError error) {
			finish(1);
		}

		public void onFacebookError(GameException exception) {
			finish(1);
		}

		public void onCancel() {
			finish(2);
		}
	};

	public AuthSession(String appId) {
		this.appId = appId;
	}

	private void finish(int event) {
		// Every dismiss of the dialog reports here, also the one after a successful sign-in.
		if (pending) {
			pending = false;
			PostedCall.post(this, event, null);
		}
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	/** Seconds from now; 0 or none means the token does not expire. */
	public void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			long seconds = Long.parseLong(expiresIn);
			accessExpires = seconds == 0 ? 0 : GameActivity.now() + seconds * 1000L;
		}
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || GameActivity.now() < accessExpires);
	}

	public boolean isReady() {
		return isSessionValid();
	}

	public void load(ByteStream buffer) {
		accessToken = buffer.readString();
		accessExpires = buffer.readLong();
	}

	public void save(ByteStream buffer) {
		buffer.writeString(accessToken);
		buffer.writeLong(accessExpires);
	}

	/** Opens the sign-in page asking for the given permissions; its redirect ends the dialog. */
	public void login(String permissions) {
		String[] params = { "client_id", appId, "redirect_uri", "fbconnect://success", "type", "user_agent",
			"display", "touch", "scope", permissions };
		final String url = HttpRequest.buildGetRequest(GameActivity.getProperty("signin", "https://m.facebook.com")
			+ "/dialog/oauth", params, 5).getUrl();
		pending = true;
		GameActivity.activity.runOnUiThread(new Runnable() {
			public void run() {
				// AuthDialogListener syncs the cookies once the page redirects.
				CookieSyncManager.createInstance(GameActivity.activity);
				new FacebookDialog(GameActivity.activity, url, new AuthDialogListener(AuthSession.this)).show();
			}
		});
	}

	public void logout() {
		accessToken = null;
		accessExpires = 0;
	}

	/** Sends a graph request with the access token; method "GET" or "POST", count name/value pairs. */
	public void request(String path, String method, String[] params, int count) {
		String[] all = new String[count * 2 + 2];
		if (count > 0) {
			System.arraycopy(params, 0, all, 0, count * 2);
		}
		all[count * 2] = "access_token";
		all[count * 2 + 1] = accessToken;
		String url = GameActivity.getProperty("graph", "https://graph.facebook.com") + path;
		HttpRequest request = "POST".equals(method) ? HttpRequest.buildPostRequest(url, all, count + 1)
			: HttpRequest.buildGetRequest(url, all, count + 1);
		HttpTransaction transaction = GameActivity.createTransaction(request, new HttpResponse());
		transaction.setListener(this);
		transaction.execute();
	}

	@Override
	public void onEvent(int event, Object source, Object data) {
		if (source instanceof HttpTransaction) {
			if (event == 3) {
				dispatch(8, ((HttpTransaction) source).getResponse().getBodyText());
			} else {
				dispatch(7, null);
			}
		}
	}
}
