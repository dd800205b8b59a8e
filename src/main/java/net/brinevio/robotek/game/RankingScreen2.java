/*
 * Shows a title, text lines and link panels, all read from data, and opens a link's URL when its
 * panel is tapped. readFrom fills the arrays and sets the static instance. addContent builds
 * labels and panels from those arrays. onEvent decodes a panel's id back into an index into
 * targetUrls.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.GameActivity;
import mojo.Sprite;
import mojo.StringTable;

/**
 * Screen listing names and links.
 */
public final class RankingScreen2 extends BaseScreen {
   public static RankingScreen2 instance;
   private String[] playerNames;
   private String[] displayNames;
   private String[] targetUrls;
   
   @Override
   public final void readFrom(StringTable br) {
      // instance is set when data is read, not in a constructor; the main menu's About entry
      // pushes it.
      instance = this;
      String s = br.readText();
      // The text is split into lines, and addContent skips blank ones.
      playerNames = splitLines(s);
      int i, j;
      
      // Link entries.
      i = br.readInt();
      displayNames = new String[i];
      targetUrls = new String[i];
      for (j = 0; j < i; j++) {
         // Display names are translated as they are read; URLs are kept unchanged.
         displayNames[j] = translate(br.readString());
         targetUrls[j] = br.readString();
      }
   }

   @Override
   protected final void addContent(Container container) {
      final int p = 10;
      final int dist = percentOfWidth(5);
      placeAt(container, p, dist);
      container.setLayout(new Margin(28, 2));
      
      final Alignment center = new Alignment();
      center.alignX = 1;
      final Alignment panelAlign = getCachedAlignment(1, 3);
      final Alignment linkAlign = getCachedAlignment(1, 4);

      final Font font = Font.get(3);
      final Font titleFont = Font.get(3);
      
      final int listHeadColor = -2345;
      final int listEntryColor = -6254;
      addLabel(container, title, titleFont, listHeadColor, center);
      final int wrapWidth = container.getWidth();
      
      for (int i = 0; i < playerNames.length; i++) {
         final String name = playerNames[i];
         if (!AuthDialogListener.isBlank(name)) {
            addLabel(container, font.wrap(wrapWidth, name), font, listEntryColor, center);
         }
      }
      
      // Links, each in its own panel.
      final Sprite appImage = ImageBank.getImage(43);
      for (int i = 0; i < targetUrls.length; i++) {
         final Panel actionPanel = new Panel();
         actionPanel.setLayout(new Margin(8, 1));
         // Id holds the action in the low byte and the index above it.
         actionPanel.setId(i << 8 | 2);
         actionPanel.setAlignment(center);
         container.add((Component)actionPanel);
         addLabel(actionPanel, font.wrap(wrapWidth, displayNames[i]), font, listHeadColor, linkAlign);
         ImageWidget iw = new ImageWidget();
         iw.setImage(appImage);
         iw.setFrame(-2345);
         iw.setAlignment(panelAlign);
         actionPanel.add(iw);
         actionPanel.setListener(this);
      }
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
      // Every source is cast to Component; only ids whose low byte is 1 or 2 act.
      final int id = ((Component)src).getId();
      final int action = id & 0xFF;
      switch (action) {
         case 1:
            goBack();
            break;

         case 2: {
            // The index comes from the id set in addContent, so it matches a link entry.
            final int index = id >> 8;
            final String url = targetUrls[index];
            ScreenUtil.playClick();
            GameActivity.openUrl(url);
            break;
         }
      }
   }
}
