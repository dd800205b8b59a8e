package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.StringTable;

/**
 * A sprite that draws one image from the image bank.
 */
public final class BadgeSprite extends Sprite {
   private mojo.Sprite image;
   
   int imageId;
   
   // Prototype used when duplicating.
   private static Resource _prototype = new BadgeSprite();
   
   @Override
   public final void readFrom(StringTable t) {
      super.readFrom(t);
      // Read after the base fields, in the order the data stores them.
      imageId = t.readInt();
   }

   @Override
   public final void onStart() {
      // The image is looked up once, on the first start.
      if (image == null) {
         image = ImageBank.getFrameImage(imageId);
      }
   }

   @Override
   public final void onStop() {
      // Draws only while visible, using the image loaded in onStart.
      if (visible) {
         image.setTint(color, depth);
         image.drawTransformed(transform);
      }
   }

   @Override
   public final Resource newInstance() {
      return new BadgeSprite();
   }

   @Override
   public final Resource duplicate() {
      return cloneOf(_prototype, this);
   }

   @Override
   protected final void copyFrom(Resource base) {
      final BadgeSprite src = (BadgeSprite)base;
      // Only imageId is copied here. The copy loads its own image on its first start.
      imageId = src.imageId;
      super.copyFrom(src);
   }
}
