package net.brinevio.robotek.game;

import android.util.Log;
import java.io.IOException;
import mojo.EventSource;
import mojo.GameActivity;

/**
 * The app store's client: in-app billing and the licence check, over HTTP to the store service
 * whose base URL is the setting "billing" (licence: "licence"); empty = no service. Events to its
 * listeners: 1 billing unavailable, 2 connected, 5 purchases (PurchaseItem[]) that completed.
 */
public final class ActionSource extends EventSource {
	private static final int CONNECT = 1;
	private static final int PURCHASE = 2;

	private static ActionSource instance;
	private boolean connected;

	public static ActionSource getInstance() {
		if (instance == null) {
			instance = new ActionSource();
		}
		return instance;
	}

	private static String billingUrl() {
		return GameActivity.getProperty("billing", "");
	}

	/** True when a billing service is configured. */
	public boolean isAvailable() {
		return billingUrl().length() > 0;
	}

	public boolean isEnabled() {
		return isAvailable();
	}

	public boolean isConnected() {
		return connected;
	}

	/** Asks the billing service whether it serves this app: event 2 if so, else 1. */
	public void connect() {
		if (!isAvailable()) {
			PostedCall.post(this, 1, null);
			return;
		}
		send(CONNECT, HttpRequest.buildGetRequest(billingUrl() + "/billing/connect", null, 0));
	}

	/** Asks the billing service to buy a product; its answer comes as event 5 (or 1 when it fails). */
	public void requestPurchase(String sku) {
		if (!isAvailable()) {
			PostedCall.post(this, 1, null);
			return;
		}
		String[] params = { "sku", sku };
		send(PURCHASE, HttpRequest.buildPostRequest(billingUrl() + "/billing/purchase", params, 1));
	}

	private void send(int what, HttpRequest request) {
		HttpTransaction transaction = GameActivity.createTransaction(request, new HttpResponse());
		transaction.setState(what);
		transaction.setListener(this);
		transaction.execute();
	}

	@Override
	public void onEvent(int event, Object source, Object data) {
		if (!(source instanceof HttpTransaction)) {
			return;
		}
		HttpTransaction transaction = (HttpTransaction) source;
		ObjectMap reply = event == 3 ? ImageBank.parseObject(transaction.getResponse().getBodyText()) : null;
		if (reply == null) {
			connected = false;
			dispatch(1, null);
		} else if (transaction.getState() == CONNECT) {
			connected = true;
			dispatch(2, null);
		} else {
			PurchaseItem[] items = new PurchaseItem[1];
			items[0] = new PurchaseItem();
			items[0].setProductId(ImageBank.getString(reply, "product", null));
			items[0].setProductKey(ImageBank.getString(reply, "order", null));
			items[0].setType(ImageBank.getInt(reply, "state", 1));
			items[0].setTimestamp(GameActivity.now());
			dispatch(5, items);
		}
	}

	/**
	 * Asks the licence service whether this installation is licensed; blocks, so it runs off the
	 * frame loop. Only a "LICENSED" answer counts; no service, an error or any other answer is a
	 * refusal.
	 */
	public static boolean checkLicence(String packageName) {
		String url = GameActivity.getProperty("licence", "");
		if (url.length() == 0) {
			return false;
		}
		String[] params = { "package", packageName };
		HttpResponse response = new HttpResponse();
		try {
			int status = HttpConnection.send(HttpRequest.buildGetRequest(url + "/licence/check", params, 1), response);
			return status == 200 && "LICENSED".equals(response.getBodyText().trim());
		} catch (IOException e) {
			Log.w("robotek", "licence check failed: " + e);
			return false;
		}
	}
}
