/*
 * Profile screen that shows the logged-in player's username and location, plus a promo code field
 * when an action source is enabled. Edits from the fields are queued in pendingProfile or
 * pendingRedeem and sent by refreshContent. refreshContent first makes sure the social client is
 * logged in. Client events of type 2 close the message and call refreshContent again, so the order
 * is login, then the queued request, then a refresh of the fields. The screen listens to
 * SocialClient only while it is shown.
 */
package net.brinevio.robotek.game;

import mojo.App;
import mojo.Font;
import mojo.GameActivity;

public final class ProfileScreen extends OnlineScreen
{
	public static ProfileScreen instance;
	private Scene root;
	private TextInputScreen usernameField;
	private TextInputScreen locationField;
	private TextInputScreen promoField;
	private String pendingProfile;
	private String pendingRedeem;
	
	static
	{
		// Single shared instance, created when the class loads; ScoreSubmitScreen opens the screen
		// through this field.
		instance = new ProfileScreen();
	}

	protected final void initScreen()
	{
		root = createScreen(0);
	}

	public final void onShow()
	{
		super.onShow();
		setScreen(root);
		// The listener is added before refreshContent so that events from any login it starts
		// reach this screen.
		SocialClient.instance.addListener(this);
		refreshContent();
	}

	public final void onHide()
	{
		// Events that arrive while hidden are not handled here; queued values stay in the pending
		// fields until the next onShow.
		SocialClient.instance.removeListener(this);
		super.onHide();
	}

	/**
	 * Does one step per call: log in if needed, else send a queued name, else a queued code, else
	 * show the stored values. Each queued value is cleared once sent, so it goes out only once; a
	 * name and a code queued together take two calls.
	 */
	private void refreshContent()
	{
		SocialClient client = SocialClient.instance;
		if (!client.isLoggedIn())
		{
			if (!GameActivity.isNetworkAvailable())
			{
				showMessage(localize("Connection Failed"), false);
			}
			else
			{
				showMessage(localize("Connecting..."), true);
				client.login();
			}
		}
		else if (pendingProfile != null)
		{
			showMessage(localize("Updating Profile..."), true);
			SocialClient.instance.setAgentName(pendingProfile);
			pendingProfile = null;
		}
		else if (pendingRedeem != null)
		{
			showMessage(localize("Redeeming..."), true);
			SocialClient.instance.redeemCode(pendingRedeem);
			pendingRedeem = null;
		}
		else
		{
			usernameField.setText(SocialClient.instance.getUserName());
			locationField.setText(SocialClient.instance.getLocation());
		}
	}

	public final void onEvent(int type, Object sender, Object data)
	{
		if (sender == messageScreen)
		{
			closeMessage();
			if (!SocialClient.instance.isLoggedIn())
			{
				tickBase();
			}
		}
		else if (sender == SocialClient.instance)
		{
			switch (type)
			{
			case 1:
				showMessage(localize("Connection Failed"), false);
				break;
				
			case 2:
				closeMessage();
				refreshContent();
				break;
				
			case 11:
				usernameField.setText(SocialClient.instance.getUserName());
				showMessage(localize("This username is not available"), false);
				break;
				
			case 12:
				usernameField.setText(SocialClient.instance.getUserName());
				closeMessage();
				break;
				
			case 10:
				GameActivity.log("Profile: EVENT_REDEEM_COMPLETED: detail=" + data);
				// Char 10 is a newline, so the detail from the event appears below the accepted
				// text.
				showMessage(localize("Promocode Accepted") + ((char)10) + data, false);
				break;

			case 9:
				GameActivity.log("Profile: EVENT_REDEEM_FAILED");
				showMessage(localize("Cannot Redeem Promocode"), false);
				break;
				
			}
		}
		else if (sender instanceof MenuBase)
		{
			// Index 1 is handled as the username field and 3 as the promo field; the location
			// field is not editable and has no case. Type 1 only sets a hint, and any other type
			// carries a submitted value.
			switch (((MenuBase)sender).getIndex())
			{
			case 1:
				if (type == 1)
				{
					usernameField.setHint(GameActivity.toText(data));
				}
				else if (!GameActivity.equal(SocialClient.instance.getUserName(), data))
				{
					pendingProfile = (String)data;
					// The value is sent at once only while this screen is showing; otherwise it
					// waits in pendingProfile until onShow calls refreshContent.
					if (App.instance.currentScreen() == this)
					{
						refreshContent();
					}
				}
				break;
				
			case 3:
				if (type == 1)
				{
					promoField.setHint("");
				}
				else
				{
					GameActivity.log("redeem: " + data);
					pendingRedeem = (String)data;
					if (App.instance.currentScreen() == this)
					{
						refreshContent();
					}
				}
				break;
			}
		}
		else if (sender instanceof Component)
		{
			int command = ((Component)sender).getCommand();
			// Only the low byte of the command selects the action; 1 is the back button set in
			// addOverlay.
			switch (command & 0xFF)
			{
			case 1:
				goBack();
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
		placeAt(container, 20, percentOfWidth(5), 120);
		
		Container root = new Container();
		root.add(new Margin(8, 2));
		container.add(root);
		
		Alignment alignment = new Alignment();
		alignment.alignY = 3;
		alignment.alignX = 1;
		alignment.top = alignment.bottom = 8;
		addLabel(root, "PROFILE", Font.getFont(2), -1, alignment);
		
		usernameField = new TextInputScreen();
		usernameField.setFieldId(1);
		usernameField.setEditable(true);
		usernameField.setLabel("Username");
		usernameField.setText("-");
		usernameField.setLimit(20);
		usernameField.setListener(this);
		usernameField.attachTo(this, root);
		
		addDivider(root);
		locationField = new TextInputScreen();
		locationField.setFieldId(2);
		locationField.setEditable(false);
		locationField.setLabel("Location");
		locationField.setText("-");
		locationField.setLimit(20);
		locationField.setListener(this);
		locationField.attachTo(this, root);
		
		// The promo field is created only when an action source exists and is enabled; otherwise
		// promoField stays null.
		ActionSource actionSource = GameActivity.getActionSource();
		if (actionSource != null && actionSource.isEnabled())
		{
			addDivider(root);
			promoField = new TextInputScreen();
			promoField.setFieldId(3);
			promoField.setEditable(true);
			promoField.setLabel("Redeem Promocode");
			promoField.setText("Enter the code");
			promoField.setLimit(12);
			promoField.setListener(this);
			promoField.attachTo(this, root);
		}
	}

	private static Divider addDivider(Container container)
	{
		Divider divider = new Divider();
		divider.setColor(0x80808080);
		container.add(divider);
		return divider;
	}
}
