/*
 * Leaderboard screen for one category and scope given through configure, which must be called
 * before initScreen reads them. When shown, it logs in, then submits the stored score if flag 2 is
 * set and a score exists, otherwise it requests the leaderboard. Client events 2 and 4 rerun that
 * step, and event 6 delivers the rows. The profile button remembers the current name so that
 * returning can rename highlighted rows instead of fetching again.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;

public final class ScoreSubmitScreen extends ScoreListScreen
{
	private String listTitle;
	private int category;
	private int scope;
	private int listSize;
	private String previousName;

	public final void configure(String title, int category, int scope, int size)
	{
		this.listTitle = title;
		this.category = category;
		this.scope = scope;
		this.listSize = size;
	}

	public final void initScreen()
	{
		super.initScreen();
		selectedCategory = category;
		selectedScope = scope;
		pageSize = listSize;
		listConfig.title = listTitle;
		// Nulling the id arrays hides both choice rows in the builder.
		listConfig.categoryIds = null;
		listConfig.periodIds = null;
	}

	public final void onShow()
	{
		super.onShow();
		if (!GameActivity.isNetworkAvailable())
		{
			showMessage(localize("Connection Failed"), false);
		}
		else
		{
			SocialClient.instance.addListener(this);
			// After a visit to the profile screen, previousName holds the old name. If the name
			// changed, highlighted rows are renamed instead of fetching again.
			if (previousName != null)
			{
				String player = SocialClient.instance.getUserName();
				if (!GameActivity.equal(player, previousName))
				{
					RankEntry[] entries = listConfig.entries;
					for (int i = 0; i < entries.length; i++)
					{
						RankEntry entry = entries[i];
						if (entry.highlighted)
						{
							entry.playerName = player;
							// loadEntries runs once for each highlighted row, and each run
							// rebuilds the whole list.
							loadEntries(entries);
						}
					}
				}
				previousName = null;
			}
			else
			{
				syncScores();
			}
		}
	}

	public final void onHide()
	{
		SocialClient.instance.removeListener(this);
		super.onHide();
	}

	private void syncScores()
	{
		SocialClient client = SocialClient.instance;
		if (!client.isLoggedIn())
		{
			showMessage(localize("Connecting..."), true);
			client.login();
		}
		else if (GameApp.hasFlag(2) && SocialClient.hasScore(selectedCategory))
		{
			showMessage(localize("Sending Score..."), true);
			client.submitScore(selectedCategory);
		}
		else
		{
			showMessage(localize("Retrieving Data..."), true);
			client.requestLeaderboard(selectedCategory, selectedScope, pageSize);
		}
	}

	public final void onEvent(int type, Object sender, Object data)
	{
		// Builder and message events are handled by the base class first.
		if (!super.handleEvent(type, sender, data))
		{
			if (sender == SocialClient.instance)
			{
				switch (type)
				{
				case 1:
				case 3:
				case 5:
					showMessage(localize("Connection Failed"), false);
					break;
					
				case 2:
				case 4:
					syncScores();
					break;
					
				case 6:
					closeMessage();
					loadEntries((RankEntry[])data);
					break;
					
				}
			}
			else if (sender instanceof Component)
			{
				// The whole command is compared here, not just its low byte.
				switch (((Component)sender).getCommand())
				{
				case 1:
					goBack();
					break;
					
				case 2:
					ScreenUtil.playClick();
					previousName = SocialClient.instance.getUserName();
					GameApp.instance.showScreen(ProfileScreen.instance);
					break;
					
				}
			}
		}
	}

	protected final void addOverlay(Container overlay)
	{
		Component backButton = addBackButton(overlay);
		backButton.setCommand(1);
		backButton.setListener(this);
		Component profileButton = addHighlightButton(overlay, localize("Profile"), null, -1);
		profileButton.setCommand(2);
		profileButton.setListener(this);
	}
}
