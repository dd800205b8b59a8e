package mojo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * A web page shown over the game in a full-screen dialog: its background and text colours and an
 * optional close button with its image (an asset). GameActivity.openWebView opens it; load then
 * shows a page, an asset path or a full URL.
 */
public final class WebViewOptions {
	private int backgroundColor = 0xFFFFFFFF;
	private int textColor = 0xFF000000;
	private boolean closeButton;
	private String closeImage;

	private Dialog dialog;
	private WebView webView;

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public void setCloseButton(boolean shown) {
		closeButton = shown;
	}

	public void setCloseImage(String asset) {
		closeImage = asset;
	}

	/** Builds and shows the dialog; runs on the UI thread. */
	void open() {
		final BaseActivity activity = GameActivity.activity;
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		FrameLayout root = new FrameLayout(activity);
		webView = new WebView(activity);
		webView.setBackgroundColor(backgroundColor);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				String rgb = Integer.toHexString(0x1000000 | (textColor & 0xFFFFFF)).substring(1);
				view.evaluateJavascript("document.body.style.color='#" + rgb + "'", null);
			}
		});
		root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (closeButton) {
			ImageView close = new ImageView(activity);
			Bitmap image = closeImage == null ? null : loadImage(closeImage);
			if (image != null) {
				close.setImageBitmap(image);
			}
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		dialog.setContentView(root);
		dialog.show();
	}

	/** Shows url in the dialog: a full URL, or a path among the app's assets. */
	public void load(String url) {
		final String address = url.indexOf(':') < 0 ? "file:///android_asset/" + url : url;
		GameActivity.activity.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl(address);
			}
		});
	}

	private static Bitmap loadImage(String asset) {
		try {
			InputStream in = GameActivity.activity.getAssets().open(asset);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
