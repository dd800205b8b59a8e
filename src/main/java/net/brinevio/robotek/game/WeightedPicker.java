/*
 * Fills per-item counts with weighted random draws, and an item stops being drawn once its count
 * reaches 10.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;
import mojo.Resource;
import mojo.StringTable;

public final class WeightedPicker extends Resource {
    private int[] items;
    private int[] weights;
    private int totalWeight;
    private int[] remaining;

    @Override
    public final void readFrom(StringTable reader) {
        int count = reader.readInt();
        int[] items = new int[count];
        this.items = items;
        int[] weights = new int[count];
        this.weights = weights;
        int sum = 0;
        for (int i = 0; i < count; i++) {
            items[i] = reader.readByte();
            int weight = reader.readByte();
            weights[i] = weight;
            sum += weight;
        }
        this.totalWeight = sum;
    }

    /**
     * out is indexed by item value, so every item must be below out.length. It is zeroed first,
     * and its counts can total less than count when picks run out.
     */
    public final void drawWeighted(int count, byte[] out) {
        int length = out.length;
        for (int i = 0; i < length; i++) {
            out[i] = 0;
        }
        int itemCount = this.weights.length;
        if (this.remaining == null) {
            this.remaining = new int[itemCount];
        }
        // remaining is a per-object scratch copy, refilled from weights on each call so that draws
        // never change weights.
        GameActivity.copyArray(this.weights, 0, this.remaining, 0, itemCount);
        int remainingWeight = this.totalWeight;
        int drawn = 0;
        while (drawn < count) {
            int pickedIndex = ScreenUtil.pickWeighted(this.remaining, itemCount, remainingWeight, -1);
            // A -1 from pickWeighted ends the weighted draws early, and the loop below hands out
            // the picks still owed.
            if (pickedIndex == -1) {
                break;
            }
            // an item that reaches 10 is taken out of the draw
            if (++out[this.items[pickedIndex]] == 10) {
                remainingWeight -= this.remaining[pickedIndex];
                this.remaining[pickedIndex] = 0;
            }
            ++drawn;
        }
        // Picks still owed are dealt one at a time to entries below 10, from index 1 upward; index
        // 0 gets none here. Ten passes fill every entry to 10, so picks beyond that are dropped.
        if (drawn != count) {
            int left = count - drawn;
            for (int pass = 0; pass < 10 && left > 0; pass++) {
                for (int i = 1; i < out.length && left > 0; i++) {
                    if (out[i] < 10) {
                        out[i]++;
                        --left;
                    }
                }
            }
        }
    }
}
