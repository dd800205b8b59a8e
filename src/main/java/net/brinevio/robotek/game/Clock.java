/*
 * Loads a sound by id through ImageBank and plays it from update, limited by the gap to
 * GameApp.ticks. reset clears lastTick and stops playback. Math.abs keeps the check working if
 * ticks drops below lastTick.
 */
package net.brinevio.robotek.game;

import mojo.Resource;
import mojo.Sound;
import mojo.StringTable;

public final class Clock extends Resource {
    private int soundId;
    private Sound sound;
    private int lastTick;

    @Override
    public final void readFrom(StringTable dataFile) {
        this.soundId = dataFile.readInt();
        this.sound = ImageBank.loadSound(this.soundId);
    }

    public final Sound getSound() {
        return this.sound;
    }

    // plays at most once every 4 ticks
    public final void update() {
        if (Math.abs(GameApp.ticks - this.lastTick) >= 4) {
            this.lastTick = GameApp.ticks;
            this.sound.play();
        }
    }

    public final void reset() {
        this.lastTick = 0;
        this.sound.stop();
    }
}
