/*
 * Drives a group of sprite parts and per-frame effects loaded from the data table. onEnter starts
 * every part and applies frame 0 at once. Each later onPause call advances one frame and passes
 * the resulting frame index to every effect. drawParts calls onStop on each part.
 */
package net.brinevio.robotek.game;

import mojo.StringTable;

public final class Animator2 extends Actor {
    private Sprite[] parts;
    private SpriteEffect[] effects;
    private int frame;
    private int maxFrames;
    private int frameCount;

    @Override
    public final void readFrom(StringTable st) {
        int loop = st.readInt();
        this.frameCount = st.readShort();
        this.maxFrames = Integer.MAX_VALUE;
        if (loop > 0) {
            this.maxFrames = (this.frameCount * loop) - 1;
        }
        int numParts = st.readInt();
        this.parts = new Sprite[numParts];
        for (int j = 0; j < numParts; j++) {
            this.parts[j] = (Sprite) st.readObject();
        }
        int effectCount = st.readInt();
        this.effects = new SpriteEffect[effectCount];
        for (int k = 0; k < effectCount; k++) {
            this.effects[k] = (SpriteEffect) st.readObject();
        }
    }

    public final Sprite getPart(int index) {
        return this.parts[index];
    }

    @Override
    public final void onEnter() {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].onStart();
        }
        // Starting at -1 lets the onPause call just below step to frame 0, so the effects show the
        // first frame at once.
        this.frame = -1;
        onPause();
        super.onEnter();
    }

    @Override
    public final void onExit() {
        super.onExit();
    }

    @Override
    public final void onPause() {
        this.frame++;
        // With frameCount 10 and loop 2, maxFrames is 19: frame 25 gives min 19, then index 9, so
        // the last frame holds. A loop of 0 or less leaves maxFrames at Integer.MAX_VALUE, so the
        // index keeps cycling.
        int currentFrame = Math.min(this.frame, this.maxFrames) % this.frameCount;
        for (int j = 0; j < this.effects.length; j++) {
            this.effects[j].apply(currentFrame);
        }
    }

    public final void drawParts() {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].onStop();
        }
    }
}
