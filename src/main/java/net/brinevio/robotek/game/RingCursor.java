/*
 * Looks up values in a six-slot ring using 16.16 fixed-point positions, wrapping slot numbers
 * modulo the table length.
 */
package net.brinevio.robotek.game;

public final class RingCursor {
    public int stopPosition;
    public int position;
    public int speed;
    public int targetSpeed;
    public int framesLeft;
    public int[] table;

    public RingCursor() {
        this.table = new int[6];
    }

    // positions are 16.16 fixed point; the integer part selects the slot
    public final int slotAt(int index) {
        int slot = index >> 16;
        return this.table[slot % this.table.length];
    }

    /**
     * Steps one whole slot at a time from 'from', keeping its fraction, until the slot holds
     * target, so target must be in the table.
     */
    public final int findSlot(int target, int from) {
        int position = from;
        while (this.table[(position >> 16) % this.table.length] != target) {
            position += 65536;
        }
        return position;
    }

    public final int currentSlot() {
        return this.slotAt(this.stopPosition);
    }
}
