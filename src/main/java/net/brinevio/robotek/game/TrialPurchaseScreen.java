/*
 * Offers a trial purchase. The string table's lines fill a panel, the first as an intro and the
 * rest as titles, above NO and YEP! buttons. YEP! looks up the "trial" item, shows a waiting
 * message and requests the purchase on a background thread through run. The result returns as
 * event 5 from the action source.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.GameActivity;
import mojo.StringTable;

public final class TrialPurchaseScreen extends OnlineScreen {
	private String[] names;
	private String productKey;
	
	@Override
	public void load(StringTable strings) {
		names = splitLines(strings.strings());
	}
	
	@Override
	protected void addContent(Container c) {
		placeAt(c, 10, percentOfWidth(5), 64+32);
		int y = c.getCursorY();
		Panel panel = new Panel();
		panel.setHighlight(1);
		panel.setAlignment(Alignment.DEFAULT);
		panel.setListener(this);
		c.add(panel);
		panel.setLayout(new Margin(28, 2));
		Alignment la = getCachedAlignment(0, 3);
		Alignment ra = getCachedAlignment(1, 3);
		Font fTitle = Font.get(4);
		Font fText = Font.get(3);
		addLabel(panel, names[0], fText, 0xFFFFF6D7, la);
		for(int i = 1; i < names.length; i++) {
			String text = names[i];
			// Blank lines are skipped, so spacing in the string table adds no empty labels.
			if(AuthDialogListener.isBlank(text)) {
				continue;
			}
			text = fTitle.wrap(y, text);
			addLabel(panel, text, fTitle, 0xFFFFE792, ra);
		}
	}

	@Override
	protected void addOverlay(Container c) {
		Component button = addButton(c, localize("NO"), null, 0xCCCCCCCC);
		button.setHighlight(2);
		button.setListener(this);
		button = addHighlightButton(c, localize("YEP!"), null, 0xFFFFFFFF);
		button.setHighlight(1);
		button.setListener(this);
	}
	
	@Override
	public void onEvent(int e, Object s, Object d) {
		// Events from the message screen resume ticking.
		if(s == messageScreen) {
			tickBase();
		} else if(s instanceof ActionSource) {
			switch(e) {
				case 5:
					PurchaseItem[] items = (PurchaseItem[])d;
					PurchaseItem item = PurchaseItem.find(items, "trial");
					if(item == null) {
						return;
					}
					boolean success = item.isSuccess();
					// A message is shown only for a purchase this screen started; exit clears
					// productKey, so results arriving later show nothing.
					if(productKey != null) {
						if(success) {
							showMessage(localize("Thank you for your support!"), false);
						} else {
							showMessage(localize("Purchase Failed"), false);
						}
					}
					break;
			}
		} else if(s instanceof Component) {
			// The low byte of the component id picks the action: 1 buys, 2 goes back.
			int index = ((Component)s).getId()&0xFF;
			switch(index) {
				case 1:
					ItemType item = ItemRegistry.instance.find("trial");
					ActionSource activity = GameActivity.getActionSource();
					if(item == null || activity == null) {
						showMessage(localize("In-App Purchase Unavailable"), false);
						break;
					}
					// The waiting message is shown before the background request, and productKey
					// is set before run reads it.
					showMessage(localize("Requesting Purchase..."), true);
					productKey = item.productId;
					GameActivity.runInBackground(this);
					break;
				case 2:
					super.goBack();
					break;
			}
		}
	}
	
	@Override
	public void enter() {
		super.enter();
		tick();
	}
	
	@Override
	public void exit() {
		productKey = null;
		// Every exit records the trial page with analytics, whether or not a purchase happened.
		AnalyticsTracker.instance.trackPage("/goal/trial");
		super.exit();
	}
	
	@Override
	public void run() {
		GameActivity.getActionSource().requestPurchase(productKey);
	}
}
