/*
 * Lists friends as tappable rows and opens a share screen for the chosen friend. onShow registers
 * with SocialClient and runs a chain: login, then score submission while flag 2 is set and a score
 * exists, then a friend request; client events 2 and 4 call refreshConnection again. Event 18
 * rebuilds the rows, keeps the highlighted entry as hostPlayer, and stores the array in players
 * for the click handler. skipNextRefresh stops the chain once, on the return from a share screen.
 */
package net.brinevio.robotek.game;

import mojo.BaseActivity;
import mojo.Font;
import mojo.GameActivity;
import mojo.Resource;

/**
 * List of friends with their online state and invites.
 */
public final class MultiplayerLobby extends BaseScreen {
   public static MultiplayerLobby instance = new MultiplayerLobby();
   private Scene screen;
   private Container list;
   private RankEntry[] players;
   private RankEntry hostPlayer;
   private boolean skipNextRefresh;  // Set when a share screen is opened, so the list is not reloaded on return.
   private Font font;
   private Layout nameStyle;
   private Alignment nameBox;
   private Layout onlineStyle;
   private Alignment statusBox;
   private Alignment inviteBox;
   private Alignment statusLabelBox;

   @Override
   protected final void initScreen() {
      // Builds the layout and alignment objects once; every row built in onEvent reuses them.
      screen = createScreen(0);
      setScreen(screen);
      font = Font.get(7);
      nameStyle = new Margin(0, 1);
      nameBox = new Alignment();
      nameBox.alignY = 5;
      nameBox.alignX = 5;
      nameBox.setWidth(100, 1);
      // Row height fits two text lines plus 8.
      nameBox.setHeight(font.getLineHeight() * 2 + 8, 0);
      onlineStyle = new Margin(4, 2);
      statusBox = new Alignment();
      statusBox.setWidth(1, 2);
      statusBox.alignX = 1;
      statusBox.setSpacing(4);
      inviteBox = new Alignment();
      inviteBox.alignX = 2;
      inviteBox.setPadding(8);
      statusLabelBox = getCachedAlignment(1, 3);
   }

   @Override
   public final void onShow() {
      super.onShow();
      if (!GameActivity.isOnline()) {
         showMessage(translate("Connection Failed"), false);
      } else {
         SocialClient.instance.addListener(this);
         // The flag is consumed here, so only the first show after a share screen skips the
         // reload.
         if (!skipNextRefresh) {
            refreshConnection();
         } else {
            skipNextRefresh = false;
         }
      }
   }
   
   @Override
   public final void onHide() {
      SocialClient.instance.removeListener(this);
      super.onHide();
   }
   
   private void refreshConnection() {
      SocialClient fb = SocialClient.instance;
      if (!fb.isLoggedIn()) {
         showMessage(translate("Connecting..."), true);
         fb.login();
      } else if (GameApp.hasFlag(2) && SocialClient.hasScore(0)) {
         showMessage(translate("Sending Score..."), true);
         fb.submitScore(0);
      } else {
         showMessage(translate("Retrieving Data..."), true);
         fb.requestFriends(0);
      }
   }

   @Override
   public final void onEvent(int event, Object src, Object eventData) {
      if (src == messageScreen) {
         tickBase();

      } else if (src == SocialClient.instance) {
         switch (event) {
            case 1:
            case 3:
            case 17:
               showMessage(translate("Connection Failed"), false);
               break;

            case 2:
            case 4:
               refreshConnection();
               break;
               
            case 18: {
               closeMessage();
               final RankEntry[] entries = (RankEntry[])eventData;
               players = entries;
               // list is the container saved in addContent, so addContent must have run. Previous
               // rows are dropped before the rebuild.
               list.removeAll();
               final Container group = new Container();
               group.setLayout(new Margin(4, 2));
               list.add(group);
               for (int i = 0; i < entries.length; i++) {
                  final RankEntry player = entries[i];
                  if (player.highlighted) {
                     // The highlighted entry gets no row of its own; if several are highlighted,
                     // the last one is kept.
                     hostPlayer = player;
                  
                  } else {
                     // A positive onlineTime shows the time text and the score. Otherwise the
                     // entry shows "Offline" and "INVITE".
                     final boolean online = player.onlineTime > 0;
                     int textColor = online ? -1 : -6254;
                     final Panel panel = new Panel();
                     panel.setLayout(nameStyle);
                     panel.setAlignment(nameBox);
                     // Name with status text below it.
                     final Container sub = new Container();
                     sub.setLayout(onlineStyle);
                     sub.setAlignment(statusBox);
                     addLabel(sub, player.playerName, font, textColor, getCachedAlignment(1, 3));
                     if (online) {
                        final String text = SocialClient.formatTimeAgo(translate("Online"), player.onlineTime);
                        addLabel(sub, text, font, -8355712, statusLabelBox);
                     } else {
                        final String text = translate("Offline");
                        addLabel(sub, text, font, -8355712, statusLabelBox);
                     }
                     panel.add(sub);
                     // Score, or an invite label.
                     if (online) {
                        addLabel(panel, String.valueOf(player.score), font, -1, inviteBox);
                     } else {
                        addLabel(panel, translate("INVITE"), font, -6254, inviteBox);
                     }
                     panel.setBackColor(0x40000000);
                     group.add(panel);
                     // Entry 5 gives id (5 << 8) | 2 = 1282.
                     // Id holds the action in the low byte and the index above it.
                     panel.setId((i << 8) | 2);
                     panel.setListener(this);
                     final Divider divider = new Divider();
                     divider.setColor(-2139062144);
                     group.add(divider);
                  }
               }
               list.relayout();
               break;
            }
         }
      
      } else if (src instanceof Component) {
         final Component cx = (Component)src;
         final int id = cx.getId();
         // The low byte picks the action: 1 goes back, and 2 opens a share screen for the player
         // whose index sits above it.
         final int action = id & 0xFF;
         switch (action) {
            case 1:
               goBack();
               break;
               
            case 2:
               final int playerIndex = id >> 8;
               // The index is checked against players before use.
               if (AuthDialogListener.isValidIndex(players, playerIndex)) {
                  RankEntry player = players[playerIndex];
                  // Entry 402 is used for an entry without a positive onlineTime, 400 when the
                  // host outscores the player, and 401 otherwise.
                  int index = 401;
                  if (player.onlineTime <= 0) {
                     index = 402;
                  } else if (hostPlayer.score > player.score) {
                     index = 400;
                  }
                  ShareScreen shareScreen = (ShareScreen)Resource.get(index);
                  shareScreen.userId = player.title;
                  ScreenUtil.playClick();
                  // Set before opening, so the onShow on return keeps the current list instead of
                  // reloading it.
                  skipNextRefresh = true;
                  BaseActivity.instance.openScreen(shareScreen);
               }
               break;
         }
      }
   }

   @Override
   protected final void addContent(Container container) {
      placeAt(container, 20, percentOfWidth(5), 120);
      
      // Saved here and filled later by event 18.
      list = container;
   }
}
