/*
 * Shows the account menu (Share, Friends, Leaderboard, Sign out) and, each time it is shown,
 * brings the social client to a signed-in state that can publish. onShow registers the screen as a
 * SocialClient listener and starts a login or a publish request behind a progress message. onHide
 * removes that listener. onEvent moves the chain forward: event 2 triggers the publish request,
 * event 14 closes the message, and events 1 and 13 show a failure message. Button presses are told
 * apart by component id.
 */
package net.brinevio.robotek.game;

import mojo.BaseActivity;
import mojo.Font;
import mojo.GameActivity;
import mojo.Resource;

/**
 * Account menu.  Showing this screen signs in and asks for publish rights if needed.
 */
public final class AccountMenuScreen extends BaseScreen {
   /**
    * Single shared instance, created when the class loads; the main menu's account button pushes
    * it.
    */
   public static AccountMenuScreen instance = new AccountMenuScreen();
   
   @Override
   public final void onShow() {
      super.onShow();
      // When offline, the screen is never added as a listener, so the failure message is all it
      // shows.
      if (!GameActivity.isOnline()) {
         showMessage(translate("Connection Failed"), false);
      } else {
         SocialClient client = SocialClient.instance;
         client.addListener(this);
         // Login comes first, and the publish request follows when event 2 arrives in onEvent.
         // When the client is already logged in and can publish, no message is shown.
         if (!client.isLoggedIn()) {
            showMessage(translate("Connecting..."), true);
            client.login();
         } else if (!client.canPublish()) {
            showMessage(translate("Connecting..."), true);
            client.requestPublish();
         }
      }
   }
   
   @Override
   public final void onHide() {
      SocialClient.instance.removeListener(this);
      super.onHide();
   }
   
   @Override
   protected final void addContent(Container container) {
      final Font font = Font.get(1);
      addListItem(container, this, 2, translate("Share"), font, -1);
      addListItem(container, this, 3, translate("Friends"), font, -1);
      addListItem(container, this, 4, translate("Leaderboard"), font, -1);
      addListItem(container, this, 6, translate("Sign out"), font, -1);
      layoutItems(container);
   }

   @Override
   protected final void addOverlay(Container container) {
      final Component backButton = addBackButton(container);
      backButton.setId(1);
      backButton.setListener(this);
   }
   
   /*
    * Event handlers.
    */

   @Override
   public final void onEvent(int event, Object src, Object eventData) {
      // Events from the message screen run tickBase. Client events are matched by event number,
      // and any other Component by its id.
      if (src == messageScreen) {
         tickBase();
      } else if (src == SocialClient.instance) {
         switch (event) {
            case 1:
               showMessage(translate("Connection Failed"), false);
               break;
            case 2:
               // Second step of the sign-in chain that onShow started with login.
               SocialClient.instance.requestPublish();
               break;
            case 13:
               showMessage(translate("Connection Failed"), false);
               break;
            case 14:
               closeMessage();
               break;
         }
      } else if (src instanceof Component) {
         final Component component = (Component)src;
         final int id = component.getId();
         switch (id) {
         
            // Back button:
            case 1:
               goBack();
               break;
            
            // Share:
            case 2:
               ScreenUtil.playClick();
               final LevelScene scene = LevelScene.instance;
               // The score is the opened-cell count and the progress is the completion text; they
               // replace the $2 and $1 placeholders of the chosen template.
               final int score = scene.getOpenedCells();
               final String progress = scene.getCompletionText();
               // Pick a random title and a random message template.
               TextTable table = (TextTable)Resource.get(399);
               String title = table.texts[RandomUtil.nextInt(table.texts.length - 1)];
               table = (TextTable)Resource.get(403);
               String message = table.texts[RandomUtil.nextInt(table.texts.length - 1)];
               message = AuthDialogListener.replaceAll(message, "$1", progress);
               message = AuthDialogListener.replaceAll(message, "$2", String.valueOf(score));
               // The share screen from entry 404 is filled in place: the title goes into bodyText
               // and the filled template into footerText.
               ShareScreen share = (ShareScreen)Resource.get(404);
               share.userId = "me";
               share.bodyText = title;
               share.footerText = message;
               BaseActivity.instance.openScreen(share);
               break;

            // Friend list:
            case 3:
               ScreenUtil.playClick();
               BaseActivity.instance.openScreen(MultiplayerLobby.instance);
               break;
               
            // Leaderboard:
            case 4:
               ScreenUtil.playClick();
               BaseActivity.instance.openScreen(SocialScreen.instance);
               break;
            
            // Sign out:
            case 6:
               // Leaves at once after logout, without waiting for a client event.
               SocialClient.instance.logout();
               goBack();
               break;
         }
      }
   }
}
