/*
 * Store screen that lists purchase offers read from a string table and requests in-app purchases
 * through the platform billing source. readFrom loads the texts and items and registers each
 * product with ItemRegistry. addContent computes the layouts and calls layoutPage, which start
 * runs again when reloadOnResume is set. start makes this screen a billing listener and connects
 * if needed, while stop unregisters it and clears pendingSku. A tapped row carries its item index
 * in its action; onEvent stores the sku and posts this screen, so run sends the request later, and
 * a billing event with code 5 checks whether that sku was bought.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.Sprite;
import mojo.GameActivity;
import mojo.StringTable;

public final class StoreScreen extends BaseScreen {
	boolean dirty, reloadOnResume;

	private Container screen;
	private Scene root;

	private ScrollingBackground background;
	private String titleText, connectingText, footerText;
	private StoreItem[] items;

	private ActionSource billing;
	private String pendingSku;
	private TextWidget pendingButton;

	private Margin rowLayout;
	private Alignment selection;
	private Alignment labelLayout, priceLayout, iconLayout;

	private Font font;

	@Override
	public final void readFrom(final StringTable t) {
		titleText = t.readString();
		connectingText = translate(t.readString());
		footerText = translate(t.readString());

		int n = t.readInt();
		items = new StoreItem[n];
		for (int i = 0; i < n; i++) {
			StoreItem u = new StoreItem();
			// id is what findItemIndex returns; it is read from the table and need not match the
			// array position.
			u.id = t.readByte();
			u.productId = t.readString();
			u.defaultLabel = u.label = StoreItem.translate(t.readString());
			u.iconId = t.readInt();
			// ORing with 0xff000000 forces the read color to be fully opaque.
			u.color = 0xff000000 | t.readColor();
			u.tileIndex = t.readByte();
			items[i] = u;
			// onEvent later looks items up by productId in this registry to get the sku it
			// purchases.
			ItemRegistry.instance.add(u.productId, u.label);
		}
	}

	public final StoreItem[] getItems() {
		return items;
	}

	/**
	 * Returns the id of the first item whose productId equals str, or -1 if none matches.
	 */
	public final int findItemIndex(final String str) {
		for (int i = 0; i < items.length; i++) {
			StoreItem item = items[i];
			if (GameActivity.equal((Object) str, (Object) item.productId)) {
				return item.id;
			}
		}
		return -1;
	}
	
	@Override
	public final void start() {
		super.start();

		// Refresh content.
		setScreen(root);

		// reloadOnResume is cleared only by layoutPage, so the page is rebuilt here only after
		// something else sets it.
		if (reloadOnResume) {
			screen.removeAll();
			layoutPage(screen);
			screen.relayout();
		}

		pendingButton.setVisible(dirty);
		// When offline or without billing, start returns before adding the listener, so no billing
		// events arrive.
		if (!GameActivity.isOnline()) {
			showMessage(translate("Connection Failed"), false);
			return;
		}

		// The billing source is fetched once and cached across later starts.
		if (billing == null) {
			billing = GameActivity.getBilling();
			if (billing == null) {
				showMessage(translate("In-App Purchase Unavailable"), false);
				return;
			}
		}

		billing.addListener(this);
		if (billing.isConnected()) {
			return;
		}

		// The busy message stays up until billing reports code 2, which closes it.
		showMessage(translate("Connecting..."), true);
		billing.connect();
	}

	@Override
	public final void stop() {
		// With pendingSku cleared, a purchase-list event arriving after the screen stops is
		// ignored.
		pendingSku = null;
		if (billing != null) {
			billing.removeListener(this);
		}
		super.stop();
	}

	@Override
	public final void run() {
		// Runs after GameActivity.post, using the sku saved by onEvent.
		GameActivity.getBilling().requestPurchase(pendingSku);
	}

	@Override
	public final void onEvent(final int type1, final Object source,
			final Object data) {

		// Events from the message screen are handled here and never reach the billing or button
		// handling below.
		if (source == messageScreen) {
			tickBase();
			return;
		}

		if (source == billing) {
			switch (type1) {
			case 2:
				closeMessage();
				break;

			case 1:
				showMessage(translate("In-App Purchase Unavailable"), false);
				break;

			case 5:
				PurchaseItem[] purchases = (PurchaseItem[]) data;
				// Only a pending request is judged: if that sku is found and purchased, the
				// message closes and the screen goes back; otherwise "Purchase Failed" is shown.
				if (pendingSku != null) {
					PurchaseItem info = PurchaseItem.find(purchases, pendingSku);
					if ((info != null) && info.isPurchased()) {
						closeMessage();
						goBack();
					} else {
						showMessage(translate("Purchase Failed"), false);
					}
				}
				break;
			}
			return;
		}

		if (!(source instanceof Component)) {
			return;
		}

		final int action = ((Component) source).getAction();

		// The low byte is the command and the higher bits are the item index: row 3 gets (3 << 8)
		// | 2 = 770, so 770 & 0xff = 2 and 770 >> 8 = 3.
		switch (action & 0xff) {
		case 1: // Back to previous screen
			goBack();
			break;

		case 2: // Request purchase
			int index = action >> 8;
			StoreItem item = items[index];
			ItemType ig = ItemRegistry.instance.find(item.productId);
			// If the product is not registered, the tap does nothing and shows no message.
			if (ig != null) {
				showMessage(translate("Requesting Purchase..."), true);
				pendingSku = ig.sku;
				// The purchase request is deferred to run, which reads the pendingSku set just
				// above.
				GameActivity.post(this);
			}
			break;
		}
	}

	@Override
	protected final void initScreen() {
		root = createScreen(0);
	}

	@Override
	public final void drawBackground() {
		// background stays null until setBackground is called, so that must happen before the
		// screen draws.
		background.onStop();
	}

	@Override
	protected final void addOverlay(final Container root) {
		Component backButton = addBackButton(root);
		backButton.setScale(1);
		backButton.setListener(this);
	}

	@Override
	protected final void addContent(final Container root) {
		placeAt(root, 40, 0, 0);

		font = Font.get(0);

		getCachedAlignment(1, 3);

		rowLayout = new Margin(0, 2);
		selection = new Alignment();

		// Find maximum size of the store icon.
		int boxw = 0, boxh = 0;
		// The largest icon width and height become the fixed box of labelLayout, so every row's
		// icon column lines up; with no items the box is 0x0.
		for (int i = 0; i < items.length; i++) {
			Sprite s = ImageBank.get(items[i].iconId);
			boxw = Math.max(boxw, s.getWidth());
			boxh = Math.max(boxh, s.getHeight());
		}

		// Create layouts for the store page.
		labelLayout = new Alignment();
		labelLayout.alignX = labelLayout.alignY = 0;
		labelLayout.setWidth(boxw, 0);
		labelLayout.setHeight(boxh, 0);
		iconLayout = getCachedAlignment(0, 3);
		priceLayout = getCachedAlignment(0, 3);
		screen = root;
		layoutPage(root);
	}

	private void layoutPage(final Container root) {
		root.removeAll();
		// Each rebuild replaces the root layout and removes all earlier children.
		root.setLayout(new Margin(8, 2));
		Font titleFont = Font.get(3);
		Alignment labelAlign = getCachedAlignment(0, 3);
		TextWidget label;

		label = addLabel(root, titleText, titleFont, -1, labelAlign);
		label = addLabel(root, connectingText, font, -1, labelAlign);

		Alignment pagesAlign = new Alignment();
		pagesAlign.left = pagesAlign.right = 36;
		
		Container pages = new Container();
		pages.setLayout(new Margin(70, 1));
		pages.setAlignment(pagesAlign);
		root.add(pages);
		
		// Add all purchase offers.
		for (int i = 0; i < items.length; i++) {

			StoreItem item = items[i];

			int color = item.color;

			Sprite icon = ImageBank.get(item.iconId);
			// The tile image id is tileIndex + 56, so tileIndex 1 selects image 57.
			Sprite tile = ImageBank.get(item.tileIndex + 57 - 1);

			Panel menu = new Panel();
			menu.setBackColor(Integer.MIN_VALUE);
			menu.setLayout(rowLayout);
			menu.setAlignment(selection);

			pages.add(menu);
			
			addRow(menu, icon, -1, labelLayout);
			label = addLabel(menu, item.label, font, color, priceLayout);
			 label.setFlags(16);
			addRow(menu, tile, -1, iconLayout);

			// Encode the item index and the purchase action.
			menu.setScale((i << 8) | 2);
			// Registering this screen routes row taps to onEvent case 2.
			menu.setListener(this);
		}
		pendingButton = addLabel(root, footerText, font, -1, labelAlign);
		 pendingButton.setMultiline(true);
		 pendingButton.setFlags(16);
		 
		// Cleared here so start does not rebuild the page again until reloadOnResume is set anew.
		reloadOnResume = false;
	}

	private static ImageWidget addRow(final Container container, final Sprite image,
			final int frame, final Alignment alignment) {
		ImageWidget widget;

		widget = new ImageWidget();
		widget.setAlignment(alignment);
		widget.setImage(image);
		widget.setFrame(frame);
		container.add(widget);
		return widget;
	}

	public final void setBackground(final ScrollingBackground background) {
		this.background = background;
	}
}
