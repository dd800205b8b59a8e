/*
 * Shows a text that rises each pause step and fades out over 8 frames after its duration ends,
 * timed against BattleScreen.frameCount. setup must run before onEnter, because setup creates the
 * label. onEnter sets the expiry frame and full alpha. Rising texts keep their positions in 16.16
 * fixed point, while looping texts are drawn at the raw screenX and screenY.
 */
package net.brinevio.robotek.game;

import mojo.Font;
import mojo.Resource;
import mojo.TextBuilder;
import mojo.TextLabel;

/**
 * A text that rises and fades out.
 */
public final class Projectile2 extends Actor {
   int riseStep;  // Rise per update, in 16.16 fixed point.
   boolean looping;
   
   private int screenX, screenY;
   private int color, duration;
   private int expireTick;
   private TextLabel label;
   private int fontId;
   private int paletteIndex;
   
   public Projectile2(int fontId, int paletteIndex) {
      this.fontId = fontId;
      this.paletteIndex = paletteIndex;
   }

   public final void setup(TextBuilder text, int color, int destX, int destY, int duration) {
      this.screenX = destX;
      this.screenY = destY;
      this.color = color;
      this.duration = duration;
      if (label == null) {
         label = Font.get(fontId).createText();
      }
      label.setChars(text, 0);
      // 262144 is 4 << 16, a rise of 4 per pause.
      riseStep = 262144;
   }

   /**
    * Moves the text down by its own height; the argument is not used.
    */
   public final void advanceScroll(int elapsedTicks) {
      // Parsed as (height * 1) << 16, which turns the height into 16.16.
      screenY += label.getHeight() * 1 << 16;
   }

   @Override
   public final void onExit() {
      // With expireTick at -8, isShowing holds only while BattleScreen.frameCount is below zero.
      expireTick = -8;
      if (label != null) {
         int argb = AuthDialogListener.applyAlpha(color, 255, paletteIndex);
         label.setColor(argb);
      }
   }

   @Override
   public final void onEnter() {
      // Expires duration frames from now; isShowing then stays true for 8 more frames, the fade
      // window.
      expireTick = BattleScreen.frameCount + duration;
      int argb = AuthDialogListener.applyAlpha(color, 255, paletteIndex);
      label.setColor(argb);
   }

   public final boolean isShowing() {
      return (BattleScreen.frameCount - expireTick) < 8;
   }

   @Override
   public final void onPause() {
      // Frames past expiry, clamped to 0 before it, so alpha starts at 255.
      final int ticksLeft = Math.max(BattleScreen.frameCount - expireTick, 0);
      int alpha = RandomUtil.lerpScaled(255, 0, ticksLeft, 8);
      int argb = AuthDialogListener.applyAlpha(color, alpha, paletteIndex);
      label.setColor(argb);
      // Looping texts stay in place. Others rise by riseStep each pause.
      if (!looping) {
         screenY -= riseStep;
      }
   }

   public final void draw() {
      if (looping) {
         if ((GameApp.frameCounter & 0) == 0) {
            label.draw(screenX, screenY, 48);
         }
      } else {
         final int px = screenX >> 16;
         final int py = screenY >> 16;
         label.draw(px, py, 48);
      }
   }

   @Override
   public final Resource newInstance() {
      return new Projectile2(fontId, paletteIndex);
   }

   @Override
   public final Resource duplicate() {
      return cloneOf(this, this);
   }
}
