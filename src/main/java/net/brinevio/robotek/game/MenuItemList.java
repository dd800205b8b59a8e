package net.brinevio.robotek.game;

import mojo.StringTable;

/**
 * A list of menu items read from data.
 */
public final class MenuItemList extends Actor {
   public MenuItem2[] items;

   @Override
   public final void readFrom(StringTable st) {
      int j, k;
      // The leading string is read and not used.
      st.readString();
      // A count, then that many objects. Each must be a MenuItem2 or the cast fails. A count of
      // zero gives an empty array.
      k = st.readInt();
      items = new MenuItem2[k];
      for (j = 0; j < k; j++) {
         items[j] = (MenuItem2)st.readObject();
      }
   }
}
