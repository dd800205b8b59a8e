package net.brinevio.robotek.game;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * FacebookDialog's web client: catches the sign-in redirect to fbconnect://, hands its parameters
 * (token or error) to the dialog's listener and closes the dialog; shows the progress box while a
 * page loads.
 */
final class FacebookWebViewClient extends WebViewClient {
	private final FacebookDialog dialog;

	FacebookWebViewClient(FacebookDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("fbconnect://success")) {
			Bundle values = AuthDialogListener.parseUrl(url);
			String error = values.getString("error");
			if (error == null) {
				error = values.getString("error_type");
			}
			if (error == null) {
				dialog.listener.onComplete(values);
			} else if (!error.equals("access_denied") && !error.equals("OAuthAccessDeniedException")) {
				dialog.listener.onFacebookError(new GameException(error));
			}
			dialog.dismiss();
			return true;
		}
		if (url.startsWith("fbconnect://cancel")) {
			dialog.dismiss();
			return true;
		}
		return false;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		dialog.listener.onError(new ProtocolError(description, errorCode, failingUrl));
		dialog.dismiss();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		dialog.progressDialog.show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		dialog.progressDialog.dismiss();
	}
}
