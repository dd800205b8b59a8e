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
    public final void readFrom(StringTable paramStringTable) {
        this.target = (Sprite) paramStringTable.readObject();
        this.sequence = (Animation) paramStringTable.readObject();
        this.count = paramStringTable.readByte();
        // Turns a 16.16 value into 8 fractional bits. For example, 65536 (1.0) becomes 256.
        this.speed = paramStringTable.readInt() * 256 >> 16;
        this.mode = paramStringTable.readByte();
    }

    public final void apply(int paramInt) {
        int i = this.sequence.length();
        // With count > 0, playback clamps after count loops and holds the last key. With length 10
        // and count 2 it clamps at 19, and 19 % 10 = 9. A count of 0 or less loops forever.
        int j = this.count > 0 ? this.count * i - 1 : Integer.MAX_VALUE;
        int k = Math.min(this.speed * paramInt >> 8, j) % i;
        int[] arrayOfInt = scratch;
        switch (this.mode) {
            case 0:
                this.sequence.sample(k, arrayOfInt);
                this.target.setSize(arrayOfInt[0], arrayOfInt[1]);
                break;

            case 3:
                this.sequence.sample(k, arrayOfInt);
                this.target.setAlpha(arrayOfInt[0]);
                break;

            case 1:
                this.sequence.sample(k, arrayOfInt);
                this.target.setRotation(FixedMath.degToRad(arrayOfInt[0]));
                break;

            case 2:
                this.sequence.sample(k, arrayOfInt);
                int n = arrayOfInt[0];
                int i1 = arrayOfInt[1];
                // Positions are in a 1024x600 space scaled to the screen. The long math keeps the
                // product from overflowing int.
                int i2 = (int) ((long) n * GameApp.screenWidth / 1024L);
                int i3 = (int) ((long) i1 * GameApp.screenHeight / 600L);
                this.target.setPosition(i2, i3);
                break;

            case 4:
                this.sequence.sample(k, arrayOfInt);
                this.target.setVisible(arrayOfInt[0] != 0);
                break;
        }
    }
}
