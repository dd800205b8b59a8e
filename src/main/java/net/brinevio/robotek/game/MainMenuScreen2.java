/*
 * Builds the main menu and its looping title music, and during setup reports campaign data to
 * analytics and grants rewards for reminder prompts. initScreen and goBack share two bit sets in
 * GameApp. goBack shows at most one prompt and sets its bit in shownReminders. A later initScreen
 * grants the matching reward once that prompt's isInstalled check passes, and sets the same bit in
 * bestTime so the reward is granted only once. onEvent also listens to ScoreboardScreen: the first
 * event 1 builds a badge panel and later ones swap its image.
 */
package net.brinevio.robotek.game;

import mojo.BaseActivity;
import mojo.Font;
import mojo.GameActivity;
import mojo.Sprite;
import mojo.Music;
import mojo.Resource;
import mojo.WebViewOptions;

/**
 * The main menu.
 */
public final class MainMenuScreen2 extends BaseScreen {
   /**
    * Set by the constructor, so it holds the most recently built menu; initScreen also stores this
    * in MainMenuScreen.INSTANCE.menuScreen.
    */
   public static MainMenuScreen2 instance;
   
   /**
    * Null until initScreen runs, so refreshSoundButton does nothing before then.
    */
   private Music titleMusic;
   /**
    * Built on the first scoreboard event 1 and reused afterwards; it stays null until then.
    */
   private Panel scoreboardPanel;

   public MainMenuScreen2() {
      MainMenuScreen2.instance = this;
      setTitle("/menu");
   }

   @Override
   protected final void initScreen() {
      super.initScreen();

      titleMusic = ImageBank.getMusic(0);
      titleMusic.setLooping(true);
      // Applies setting 0 at once, starting or stopping the music.
      refreshSoundButton();

      setScreen(createScreen(0));
      
      // Registers this screen for the scoreboard events that onEvent handles.
      ScoreboardScreen.instance.setNewsListener(this);
      
      // Report install source and edition.
      String attr = "free";
      // attr ends as "free", "paid" or "unpaid". "unpaid" wins whenever BaseActivity.unlicensed or
      // tampered is set, even for a premium player.
      boolean isPremium = LevelScene.instance.isPremium() || RankingScreen.instance.hasUnlocks();
      if (isPremium) {
         attr = "paid";
      }
      AnalyticsTracker tracker = AnalyticsTracker.instance;
      String source = GameActivity.getReferrer();
      // An empty referrer gives "direct". A referrer containing '=' is replaced by the value
      // getQueryValue returns for utm_source, falling back to "direct" if that is empty. Any other
      // text is kept as it is.
      if (source == null || source.length() <= 0) {
         source = "direct";
      } else if (source.indexOf('=') != -1) {
         source = AuthDialogListener.getQueryValue(source, "utm_source");
         if (source == null || source.length() <= 0) {
            source = "direct";
         }
      }
      String medium = BaseActivity.medium;
      String campaign = BaseActivity.campaign;
      boolean hasConversions = BaseActivity.unlicensed | BaseActivity.tampered;
      if (hasConversions) {
         attr = "unpaid";
      }
      tracker.setCampaign(campaign, source, medium, "hd", attr);
   
      tracker.trackSession();

      // Grant the reward of each prompt that was shown and whose check now passes.
      int bestTime = GameApp.shownReminders;
      // shownReminders has a bit for each prompt shown in goBack, and bestTime a bit for each reward
      // granted. flags holds prompts shown but not yet rewarded; shownReminders 0b101 with bestTime
      // 0b001 gives 0b100.
      int flags = ~GameApp.bestTime & bestTime;
      // Each bit pairs a prompt entry with a reward: bit 1 (entry 461) gives addBonus(50, 0), bit
      // 2 (entry 462) gives addBonus(0, 1), and bit 4 (entry 463) gives RankingScreen bonus 2. A
      // bit whose check fails stays pending and is tried again on the next initScreen.
      if (flags != 0) {
         if ((flags & 1) != 0 && ((ConfirmScreen)Resource.get(461)).isInstalled()) {
            GameApp.bestTime |= 1;
            LevelScene.instance.addBonus(50, 0);
         }
         if ((flags & 2) != 0 && ((ConfirmScreen)Resource.get(462)).isInstalled()) {
            GameApp.bestTime |= 2;
            LevelScene.instance.addBonus(0, 1);
         }
         if ((flags & 4) != 0 && ((ConfirmScreen)Resource.get(463)).isInstalled()) {
            GameApp.bestTime |= 4;
            RankingScreen.instance.addBonus(2);
         }
      }
      
      MainMenuScreen.INSTANCE.menuScreen = this;
   }
   
   @Override
   protected final void addContent(Container container) {
      final Font font = Font.get(1);
      // Ids 1 to 6 and 8 match the cases in onEvent. Id 5 is the more-games button and 8 the
      // account button; the back key leaves through goBack.
      addListItem(container, this, 1, translate("START"), font, -1);
      addListItem(container, this, 2, translate("SCORES"), font, -1);
      addListItem(container, this, 3, translate("OPTIONS"), font, -1);
      addListItem(container, this, 4, translate("ABOUT"), font, -1);
      addListItem(container, this, 6, translate("HELP"), font, -1);
      layoutItems(container);
   }

   @Override
   protected final void addOverlay(Container container) {
      // Account button, id 8, which pushes AccountMenuScreen.
      final Component accountButton = addButton(container, null, ImageBank.getImage(7), -1);
      accountButton.setId(8);
      accountButton.setListener(this);
      
      final Sprite app_icon = ImageBank.getImage(39);
      // More-games button, id 5, drawn with zero padding; it pushes CarouselScreen.
      final Component moreGamesButton = addHighlightButton(container, null, app_icon, AuthDialogListener.replicateByte(176));
      moreGamesButton.getAlignment().setPadding(0);
      moreGamesButton.setId(5);
      moreGamesButton.setListener(this);
   }

   /**
    * Called from initScreen and public, so the music can follow a later change to setting 0.
    */
   public final void refreshSoundButton() {
      if (titleMusic != null) {
         if (GameActivity.getSetting(0) > 0) {
            titleMusic.play();
         } else {
            titleMusic.stop();
         }
      }
   }

   /*
    * Event handlers.
    */
   
   @Override
   public final void onEvent(int event, Object src, Object eventData) {
      if (src == ScoreboardScreen.instance) {
         // Event 1 carries a ScoreRecord2 array, which must not be empty. Only the highlighted
         // flag of its first entry is read, and it picks image 45 over 44.
         if (event == 1) {
            ScoreRecord2[] hs = (ScoreRecord2[])eventData;
            final boolean perfect = hs[0].highlighted;
            int spriteIndex = perfect ? 45 : 44;
            final Sprite image = ImageBank.getImage(spriteIndex);
            // The panel is built once, 32 larger than the image in each direction, with id 7, and
            // added to the overlay. Later events only replace its image.
            if (scoreboardPanel == null) {
               int w = image.getWidth() + 32;
               int h = image.getHeight() + 32;
               Panel panel = new Panel();
               panel.setId(7);
               panel.setListener(this);
               ImageWidget iw = new ImageWidget();
               iw.setImage(ImageBank.getImage(spriteIndex));
               iw.setFrame(-1);
               iw.setEnabled(false);
               panel.add(iw);
               panel.getChild(0).setAlignment(getCachedAlignment(1, 3));
               panel.setBounds(0, 0, w, h);
               panel.relayout();
               scoreboardPanel = panel;
               overlay.add(scoreboardPanel);
            } else {
               ImageWidget iw = (ImageWidget)scoreboardPanel.getChild(0);
               iw.setImage(image);
            }
         }
      
      } else if (src instanceof Component) {
         Component cx = (Component)src;
         final int id = cx.getId();
         // Id 0 leaves without the click sound; every other id plays the click first.
         if (id == 0) {
            goBack();
         } else {
            ScreenUtil.playClick();
            switch (id) {
               case 1:
                  // Flag 4 opens the game directly once and is then cleared, so later presses push
                  // MainMenuScreen.INSTANCE instead.
                  if (GameApp.hasFlag(4)) {
                     MainMenuScreen.INSTANCE.openGame();
                     GameApp.setFlag(4, false);
                  } else {
                     GameApp.instance.pushScreen(MainMenuScreen.INSTANCE);
                  }
                  break;
               case 2:
                  GameApp.instance.pushScreen(ScoreScreen.instance);
                  break;
               case 3:
                  GameApp.instance.pushScreen(OptionsScreen.instance);
                  break;
               case 4:
                  GameApp.instance.pushScreen(RankingScreen2.instance);
                  break;
               case 5:
                  GameApp.instance.pushScreen(CarouselScreen.instance);
                  break;
               case 6: {
                  // Show the help pages in a web view.
                  WebViewOptions dlg = new WebViewOptions();
                  dlg.setCloseButton(true);
                  dlg.setBackgroundColor(0);
                  dlg.setTextColor(-1);
                  dlg.setCloseImage("ui/close.png");
                  GameActivity.openWebView(dlg).load("help/index.html");
                  break;
               }
               case 7:
                  ((ImageWidget)scoreboardPanel.getChild(0)).setImage(ImageBank.getImage(45));
                  GameApp.instance.pushScreen(ScoreboardScreen.instance);
                  break;
               case 8:
                  GameApp.instance.pushScreen(AccountMenuScreen.instance);
                  break;
            }
         }
      }
   }

   @Override
   public final void onShow() {
      super.onShow();
      // Each return to the menu asks the scoreboard to refresh if stale, which may raise a new
      // event 1.
      ScoreboardScreen.instance.refreshIfStale();
   }
   
   @Override
   protected final void goBack() {
      // Before leaving, show at most one due prompt.
      boolean showReminder = GameApp.bestTime == 0;
      LevelScene scene = LevelScene.instance;
      RankingScreen rscene = RankingScreen.instance;
      if (showReminder) {
         showReminder = !scene.isPremium() && !rscene.hasUnlocks();
      }
      if (showReminder) {
         int level = scene.getLevel();
         int points = scene.getPoints();
         int rank = rscene.getLevel();
         // Seconds since install; prompts need more than four days.
         long timeDelta = (GameActivity.currentTime() - GameActivity.getInstallTime()) / 1000L;
         // 4 * 24 * 60 * 60 is 345600 seconds. Prompts are tried in the order 461, 462, 463. The
         // first whose conditions hold and that is not installed is shown and its bit recorded,
         // and return keeps the menu open. The other two prompts need 100 or more points with
         // level 10 or more, or rank 10 or more.
         if (timeDelta > 4 * 24 * 60 * 60 && points < 50) {
            ConfirmScreen reminder = (ConfirmScreen)Resource.get(461);
            if (!reminder.isInstalled()) {
               GameApp.shownReminders |= 1;
               GameApp.instance.showDialog(reminder);
               return;
            }
         }
         if (timeDelta > 4 * 24 * 60 * 60 && points >= 100 && level >= 10) {
            ConfirmScreen reminder = (ConfirmScreen)Resource.get(462);
            if (!reminder.isInstalled()) {
               GameApp.shownReminders |= 2;
               GameApp.instance.showDialog(reminder);
               return;
            }
         }
         if (timeDelta > 4 * 24 * 60 * 60 && rank >= 10) {
            ConfirmScreen reminder = (ConfirmScreen)Resource.get(463);
            if (!reminder.isInstalled()) {
               GameApp.shownReminders |= 4;
               GameApp.instance.showDialog(reminder);
               return;
            }
         }
      }
      // Reached only when no prompt was shown.
      super.goBack();
   }
}
