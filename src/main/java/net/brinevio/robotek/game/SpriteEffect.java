/*
 * Drives one property of a target Sprite from an Animation over time. apply turns time into a key,
 * clamps it to the last key of count loops when count is positive, wraps it by the sequence
 * length, and samples that key into a shared scratch array. mode picks the property: 0 size, 1
 * rotation given in degrees, 2 position, 3 alpha and 4 visibility. Other modes change nothing.
 */
package net.brinevio.robotek.game;

import mojo.FixedMath;
import mojo.Animation;
import mojo.Resource;
import mojo.StringTable;

public final class SpriteEffect extends Resource {
    private Sprite target;
    private Animation sequence;
    private int count;
    private int speed;
    private int mode;

    private static final int[] scratch = new int[4];

    @Override
    public final void readFrom(StringTable table) {
        this.target = (Sprite) table.readObject();
        this.sequence = (Animation) table.readObject();
        this.count = table.readByte();
        // speed keeps 8 fractional bits: a table value of 65536 gives 256, so the key advances one
        // per time unit.
        this.speed = table.readInt() * 256 >> 16;
        this.mode = table.readByte();
    }

    public final void apply(int time) {
        int length = this.sequence.length();
        // At speed 256 with length 10 and count 2, lastKey is 19, so from time 19 on the key stays
        // at 9, the final frame.
        int lastKey = this.count > 0 ? this.count * length - 1 : Integer.MAX_VALUE;
        int key = Math.min(this.speed * time >> 8, lastKey) % length;
        switch (this.mode) {
            case 0:
                this.sequence.sample(key, scratch);
                this.target.setSize(scratch[0], scratch[1]);
                break;

            case 3:
                this.sequence.sample(key, scratch);
                this.target.setAlpha(scratch[0]);
                break;

            case 1:
                this.sequence.sample(key, scratch);
                this.target.setRotation(FixedMath.degToRad(scratch[0]));
                break;

            case 2:
                this.sequence.sample(key, scratch);
                int layoutX = scratch[0];
                int layoutY = scratch[1];
                // Positions are sampled in a 1024 by 600 layout and scaled to the screen in long
                // arithmetic; 512 on an 800-wide screen gives 400.
                int screenX = (int) ((long) layoutX * GameApp.screenWidth / 1024L);
                int screenY = (int) ((long) layoutY * GameApp.screenHeight / 600L);
                this.target.setPosition(screenX, screenY);
                break;

            case 4:
                this.sequence.sample(key, scratch);
                this.target.setVisible(scratch[0] != 0);
                break;
        }
    }
}
