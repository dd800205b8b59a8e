/*
 * Shows a friends leaderboard for the selected category and scope, loaded through SocialClient
 * while the screen is visible. onShow registers a listener and runs a chain: login, then score
 * submission while flag 2 is set and the category has a score, then a friend-score request. Events
 * 2 and 4 rerun the chain, and event 20 loads the entries. Changing category or scope reruns it
 * only when the value differs.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;

/**
 * Leaderboard of friends' scores.
 */
public final class SocialScreen extends ScoreListScreen {
   public static SocialScreen instance = new SocialScreen();

   @Override
   public final void onShow() {
      super.onShow();
      if (!GameActivity.isOnline()) {
         showMessage(translate("Connection Failed"), false);
      } else {
         SocialClient.instance.addListener(this);
         refreshFriendsList();
      }
   }
   
   @Override
   public final void onHide() {
      SocialClient.instance.removeListener(this);
      super.onHide();
   }

   private void refreshFriendsList() {
      SocialClient client = SocialClient.instance;
      if (!client.isLoggedIn()) {
         showMessage(translate("Connecting..."), true);
         client.login();
      } else if (GameApp.hasFlag(2) && SocialClient.hasScore(selectedCategory)) {
         showMessage(translate("Sending Score..."), true);
         client.submitScore(selectedCategory);
      } else {
         showMessage(translate("Retrieving Data..."), true);
         client.requestFriendScores(selectedCategory, selectedScope);
      }
   }

   @Override
   public final void onEvent(int event, Object src, Object eventData) {
      // Events that the base class handles stop here.
      if (super.handleEvent(event, src, eventData)) {
         // Already handled.
         
      } else if (src == SocialClient.instance) {
         switch (event) {
            case 1:
            case 3:
            case 19:
               showMessage(translate("Connection Failed"), false);
               break;

            case 2:
            case 4:
               refreshFriendsList();
               break;
               
            case 20:
               closeMessage();
               // The progress message is closed before the entries are loaded.
               loadEntries((RankEntry[])eventData);
               break;
         }
      
      } else if (src instanceof Component) {
         switch (((Component)src).getId()) {
            case 1:
               goBack();
               break;
         }
      }
   }

   @Override
   protected final void setSelectedCategory(int category) {
      // Choosing the same category does nothing: no click and no reload.
      if (selectedCategory != category) {
         selectedCategory = category;
         ScreenUtil.playClick();
         refreshFriendsList();
      }
   }

   @Override
   protected final void setSelectedScope(int scope) {
      if (selectedScope != scope) {
         selectedScope = scope;
         ScreenUtil.playClick();
         refreshFriendsList();
      }
   }

   @Override
   protected final void addOverlay(Container container) {
      final Component backButton = addBackButton(container);
      backButton.setId(1);
      backButton.setListener(this);
   }
}
