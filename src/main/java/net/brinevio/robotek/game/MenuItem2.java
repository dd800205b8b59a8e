package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

/**
 * A menu entry with a label and a sprite.
 */
public class MenuItem2 extends Actor {
   private boolean enabled;
   private Sprite body;
   protected String label;
   /** Map object type set by the object factory: 63 cell, 64 place name, 65 map image. */
   int type;

   private static Resource prototype = new MenuItem2();
   
   @Override
   public void readFrom(StringTable st) {
      // Read order must match the data: enabled flag, label, sprite.
      enabled = st.readBoolean();
      label = st.readString();
      body = (Sprite)st.readObject();
      body.setTag(1);
   }

   /**
    * @return The text of this item.
    */
   public final String getLabel() {
      return label;
   }

   /**
    * @return The sprite of this item.
    */
   public final Sprite getBody() {
      return body;
   }

   @Override
   public final void onEnter() {
      super.onEnter();
      body.onStart();
   }

   @Override
   public final void onResume() {
      if (body.visible) {
         // Only a visible body is queued.
         BattleScreen.addTask(body, 1);
      }
   }

   @Override
   public final void onUpdate() {
      // A 20x20 box around the sprite position.
      int ox = body.x >> 16;
      int oy = body.y >> 16;
      int r = 10;
      left = ox - r;
      top = oy - r;
      right = ox + r;
      bottom = oy + r;
   }

   @Override
   public final Resource newInstance() {
      return new MenuItem2();
   }

   @Override
   public final Resource duplicate() {
      return cloneOf(prototype, this);
   }

   @Override
   protected final void copyFrom(Resource base) {
      final MenuItem2 other = (MenuItem2)base;
      enabled = other.enabled;
      label = other.label;
      // Each copy gets its own duplicated body, which its dispose then releases.
      body = (Sprite)other.body.duplicate();
      super.copyFrom(other);
   }

   @Override
   public final void dispose() {
      body.dispose();
      super.dispose();
   }
}
