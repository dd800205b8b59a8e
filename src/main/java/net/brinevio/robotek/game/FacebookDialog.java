/*
 * A dialog shows a given URL in a JavaScript-enabled WebView under a white bold title bar, sized
 * in density-independent units by screen orientation. The constructor stores the URL and callback
 * and makes the dialog its own dismiss listener. onCreate builds the progress dialog, title and
 * web view, and loads the URL. Any later dismissal is reported to the callback through onCancel.
 */
package net.brinevio.robotek.game;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FacebookDialog extends Dialog implements DialogInterface.OnDismissListener {
	private String url;

	ProgressDialog progressDialog;

	WebView webView;

	GameCallback listener;

	private LinearLayout layout;

	TextView titleView;

	/**
	 * Sizes are {width, height} in dp, turned into pixels in onCreate by multiplying with the
	 * display density.
	 */
	private static float[] landscapeSize = { 460, 260 };
	private static float[] portraitSize = {280, 420 };

	private static FrameLayout.LayoutParams matchParams = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);

	public FacebookDialog(Context context, String url, GameCallback listener) {
		super(context);
		this.url = url;
		this.listener = listener;
		// Because the dialog listens to itself, every dismissal, whatever closes it, reaches
		// listener.onCancel in onDismiss.
		this.setOnDismissListener(this);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage("Loading...");

		layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		// Android requires window features to be requested before content is added, so this comes
		// before addContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		titleView = new TextView(getContext());
		titleView.setText("Facebook");
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setBackgroundColor(0xff6d84b4);
		titleView.setPadding(6, 4, 4, 4);
		titleView.setCompoundDrawablePadding(6);
		titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		layout.addView(titleView);

		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new FacebookWebViewClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setLayoutParams(matchParams);
		layout.addView(webView);

		WindowManager wm = (WindowManager)getWindow().getWindowManager();
		Display display = wm.getDefaultDisplay();
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		// Portrait is chosen only when width is strictly less than height, so a square display
		// gets the landscape size; at density 1.5 portrait gives 280*1.5+0.5 = 420.5, truncated to
		// 420 px, by 630 px.
		float[] size = (display.getWidth() < display.getHeight()) ? portraitSize : landscapeSize;
		addContentView(layout, new FrameLayout.LayoutParams((int)(size[0]*scale + 0.5f), (int)(size[1]*scale + 0.5f)));
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		listener.onCancel();
	}
}
