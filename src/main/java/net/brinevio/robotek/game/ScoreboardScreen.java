/*
 * News screen that requests records from SocialClient at most once a day. It loads each record's
 * image one at a time through ResourceCache, then lists an image, a fitted title, text and an age
 * for each record. state becomes 2 when records arrive and 3 once the list is built;
 * populateRecords does nothing in other states. Records with a link become clickable and open it.
 * The news listener is told of each new non-empty batch.
 */
package net.brinevio.robotek.game;

import mojo.Element;
import mojo.Font;
import mojo.GameActivity;
import mojo.Sprite;

public final class ScoreboardScreen extends OnlineScreen
{
	public static ScoreboardScreen instance;
	/** Hears event 1 with the news records (the title menu's badge). */
	private Element newsListener;
	private Alignment titleStyle;
	private Alignment accentStyle;
	private Alignment bodyStyle;
	private ResourceCache imageLoader;
	private Scene root;
	private Container panel;
	/**
	 * 0 before any records, 2 while images load, 3 once the list is built; onShow skips loading
	 * only in state 3.
	 */
	private int state;
	/**
	 * Index of the record whose image is loading; the loader's event 2 stores the sprite at this
	 * index.
	 */
	private int loadIndex;
	private ScoreRecord2[] records;
	private long lastFetchTime;
	private Font font;
	private Margin gap;
	private Alignment gapStyle;
	private Alignment imageStyle;
	private Alignment highlightStyle;
	
	static
	{
		instance = new ScoreboardScreen();
	}

	protected final void initScreen()
	{
		imageLoader = ResourceCache.getInstance();
		imageLoader.addListener(this);
		root = createScreen(0);
		setScreen(root);
		font = Font.getFont(4);
		accentStyle = getCachedAlignment(1, 3);
		bodyStyle = getCachedAlignment(1, 4);
		gap = new Margin(10, 1);
		gapStyle = new Alignment();
		gapStyle.alignY = 5;
		gapStyle.alignX = 5;
		gapStyle.setSize(100, 1);
		imageStyle = accentStyle;
		highlightStyle = accentStyle;
		titleStyle = Alignment.of(1, 3);
		titleStyle.left = titleStyle.right = 8;
		titleStyle.top = titleStyle.bottom = 8;
	}

	public final void onShow()
	{
		super.onShow();
		// In state 0 this only shows the message; records that arrive later set state 2 but build
		// nothing until populateRecords runs again.
		if (state != 3)
		{
			if (!GameActivity.isNetworkAvailable())
			{
				showMessage(localize("Connection Failed"), false);
			}
			else
			{
				showMessage(localize("Retrieving Data..."), true);
				populateRecords();
			}
		}
	}

	private void populateRecords()
	{
		if (state == 2)
		{
			// Load the missing images one at a time before building the list
			int recordCount = records.length;
			// Starts at loadIndex so that records already checked are not scanned again; records
			// with no url or with an image are skipped.
			for (int i = loadIndex; i < recordCount; i++)
			{
				ScoreRecord2 record = records[i];
				if (record.imageUrl != null && record.image == null)
				{
					// Returns after one request; the loader's event 2 stores the sprite and calls
					// back here to continue.
					loadIndex = i;
					imageLoader.load(record.imageUrl);
					return;
				}
			}
			state = 3;
			loadIndex = recordCount;
			closeMessage();
			SocialClient.instance.markChecked();
			panel.removeAll();
			int panelWidth = panel.getAreaWidth();
			long now = GameActivity.now();
			Container root = new Container();
			root.add(new Margin(16, 2));
			panel.add(root);
			for (int i = 0; i < records.length; i++)
			{
				ScoreRecord2 source = records[i];
				Panel item = new Panel();
				item.add(gap);
				item.add(gapStyle);
				root.add(item);
				Sprite image = source.image;
				int textWidth = panelWidth;
				if (image != null)
				{
					ImageWidget widget = new ImageWidget();
					widget.setImage(image);
					widget.setStyle(imageStyle);
					item.add(widget);
					// The text loses the image width plus a 10-pixel gap; for example, a 400-wide
					// panel with a 64-wide image leaves 326.
					textWidth -= image.getWidth() + 10;
				}
				Container content = new Container();
				content.add(new Margin(0, 2));
				content.add(Alignment.of(5, 3));
				Container score = new Container();
				score.add(highlightStyle);
				score.add(new Margin(8, 1));
				String fittedScore = font.fitText(textWidth, source.title);
				addLabel(score, fittedScore, font, 0xFFFFF6D7, bodyStyle);
				if (source.linkUrl != null)
				{
					ImageWidget widget = new ImageWidget();
					widget.setImage(ImageBank.get(43));
					widget.setFrame(0xFFFFF6D7);
					widget.setStyle(accentStyle);
					score.add(widget);
				}
				content.add(score);
				// Each '|' in the description becomes a line break before fitting.
				String fittedDescription = font.fitText(textWidth, source.description.replace('|', '\n'));
				addLabel(content, fittedDescription, font, 0xFFFFE792, titleStyle);
				// now and timestamp are in milliseconds, so 90000 ms becomes 90 seconds.
				int elapsedSeconds = (int)((now - source.timestamp) / 1000L);
				String elapsed = SocialClient.formatTimeAgo(null, elapsedSeconds);
				addLabel(content, elapsed, font, 0xFF808080, accentStyle);
				item.add(content);
				if (source.linkUrl != null)
				{
					// The record index is packed above type 2; for example, record 5 gives 0x502,
					// and onEvent recovers 5 with command >> 8.
					item.setCommand(i << 8 | 2);
					item.setListener(this);
				}
				Divider divider = new Divider();
				divider.setColor(0x80808080);
				root.add(divider);
			}
			panel.relayout();
		}
	}

	public final void onHide()
	{
		super.onHide();
	}

	public final void onEvent(int type, Object sender, Object data)
	{
		if (sender == messageScreen)
		{
			tickBase();
		}
		else if (sender == imageLoader)
		{
			switch (type)
			{
			case 1:
				showMessage(localize("Connection Failed"), false);
				break;
				
			case 2:
				records[loadIndex].image = imageLoader.get((String)data);
				populateRecords();
				break;
			}
		}
		else if (sender == SocialClient.instance)
		{
			switch (type)
			{
			case 8:
				ScoreRecord2[] newRecords = (ScoreRecord2[])data;
				// An empty batch only marks the check done and leaves the earlier records and
				// state unchanged.
				if (newRecords.length > 0)
				{
					records = newRecords;
					state = 2;
					loadIndex = 0;
					dispatch(1, newRecords);
				}
				else
				{
					SocialClient.instance.markChecked();
				}
				break;
			}
		}
		else if (sender instanceof Component)
		{
			int command = ((Component)sender).getCommand();
			switch (command & 0xFF)
			{
			case 1:
				goBack();
				break;
				
			case 2:
				int recordIndex = command >> 8;
				if (AuthDialogListener.isValidIndex(records, recordIndex))
				{
					GameActivity.openUrl(records[recordIndex].linkUrl);
				}
				break;
			}
		}
	}

	protected final void addOverlay(Container overlay)
	{
		Component backButton = addBackButton(overlay);
		backButton.setCommand(1);
		backButton.setListener(this);
	}

	protected final void addContent(Container container)
	{
		placeAt(container, 20, 10, 120);
		panel = container;
	}

	public final void refreshIfStale()
	{
		SocialClient client = SocialClient.instance;
		// The later of this screen's fetch and the client's last check counts, so either one
		// restarts the day.
		long lastUpdate = Math.max(lastFetchTime, client.getLastCheck());
		long now = GameActivity.now();
		// Fetch again at most once a day
		if ((now - lastUpdate) / 1000L >= 86400L && client.isLoggedIn() && GameActivity.isNetworkAvailable())
		{
			lastFetchTime = now;
			// Removing before adding means repeated calls leave a single registration of this
			// screen.
			client.removeListener(this);
			client.addListener(this);
			client.requestNews();
		}
	}

	public final void setNewsListener(Element listener)
	{
		newsListener = listener;
	}

	/**
	 * Sends only to newsListener; with none set, the event is dropped.
	 */
	private void dispatch(int event, Object data)
	{
		if (newsListener != null)
			newsListener.onEvent(event, this, data);
	}
}
