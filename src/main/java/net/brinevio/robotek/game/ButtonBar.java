package net.brinevio.robotek.game;

import mojo.GameActivity;

/**
 * A bar with buttons that have interchangeable positions
 * according to contextual needs.
 *
 */
public final class ButtonBar {
    /**
     * The number of buttons.
     */
    private int count;

    /**
     * The button entries: id, x, y, width, height and enabled flag, six shorts each.
     */
    private short[] data;

    /**
     * Creates a new panel with the given number of slots.
     *
     * @param count the number of buttons.
     */
    public ButtonBar(final int count) {
        // Capacity is fixed here at count entries of six shorts, so ids, positions and sizes must
        // fit in a short.
        data = new short[count * 6];
    }

    /**
     * Clear all the buttons.
     */
    public final void clear() {
        // Only the count is reset. Old entries stay in the array but are ignored, because every
        // loop stops at count.
        count = 0;
    }

    /**
     * Places a button on the panel. If there was a button with the same `id`
     * register before, it will be updated. Otherwise, the button will be appended
     * to the list of buttons.
     *
     * @param id     the id of the button
     * @param x      the x-position
     * @param y      the y-position
     * @param width  the width of the button
     * @param height the height of the button.
     */
    public final void upsert(final int id, final int x, final int y, final int width, final int height) {
        // An existing id keeps its slot. Rewriting the entry also sets it enabled again.
        final int idx = indexOf(id);
        // Put it at the end.
        if (idx == -1) {
            // addButton
            append(id, x, y, width, height);
        }

        else {
            // setPosition
            writeEntry(idx, id, x, y, width, height);
        }
    }

    /**
     * Adds a button to the button bar.
     *
     * @param id     the id of the button
     * @param x      the x-position
     * @param y      the y-position
     * @param width  the width of the button
     * @param height the height of the button.
     */
    public final void append(final int id, final int x, final int y, final int width, final int height) {
        // Insert at the end, and that's it.
        writeEntry(count, id, x, y, width, height);
        // The slot at count must lie within the capacity given to the constructor.
        count++;
    }

    /**
     * Insert a button at the top of the panel. All other buttons
     * will be moved to the right of 1 element.
     * @param id the id of the button
     * @param x the x-position
     * @param y the y-position
     * @param width the width of the button
     * @param height the height of the button.
     */
    public final void insertFirst(final int id, final int x, final int y, final int width, final int height) {
        // Move all the elements to the right of 1 slot.
        moveEntries(0, 1, count);
        // Insert.
        writeEntry(0, id, x, y, width, height);
        // Entries at the front win in hitTest when buttons overlap.
        count++;
    }

    /**
     * Removes a button from the panel.
     *
     * @param id the id of the button to remove.
     */
    public final void remove(final int id) {
        final int idx = indexOf(id);
        if (idx != -1) {
            // count is decremented first, so count - idx is the number of entries after the
            // removed one. E.g. count 5 and idx 1 give count 4, moving 3 entries from slot 2 to
            // slot 1.
            count--;
            moveEntries(idx + 1, idx, count - idx);
        }
    }

    /**
     * Sets whether a button is enabled, or disabled. Disabled buttons cannot
     * be pushed.
     *
     * @param id      the id of the button.
     * @param enabled whether to enable the button.
     */
    public final void setEnabled(final int id, final boolean enabled) {
        final int idx = indexOf(id);
        if (idx != -1) {
            // Offset 5 within the six-short entry is the enabled flag.
            data[idx * 6 + 5] = (short) (enabled ? 1 : 0);
        }
    }

    /**
     * Queries whether the button with id 4 is enabled.
     *
     * @param id not used; the lookup is always done for id 4.
     * @return whether the button is enabled.
     */
    public final boolean isEnabled(final int id) {
        // Returns false when no button with id 4 is present.
        int ptr = 0;

        boolean enabled = false;

        for (int idx = 0; idx < count; idx++) {
            if (data[ptr] == 4) {
                enabled = ((data[ptr + 5] & 1) != 0);
                break;
            }
            ptr += 6;
        }

        return enabled;
    }

    /**
     * Finds the button whose the given pointer hit.
     *
     * @param ptx the x-position of the pointer.
     * @param pty the y-position of the pointer.
     * @return the id of the button hit, or '-1' if none.
     */
    public final short hitTest(final int ptx, final int pty) {
        short result = -1;
        for (int idx = 0; idx < count; idx++) {
            final int base = idx * 6;
            final int bx = data[base + 1];
            final int by = data[base + 2];
            final int bw = data[base + 3];
            final int bh = data[base + 4];
            // base + 5 is the enabled flag, so disabled buttons never hit. Ranges are half-open: x
            // from bx up to bx + bw - 1. The first match in list order wins.
            if (((data[base + 5] & 1) != 0) && (ptx >= bx) && (ptx < bx + bw) && (pty >= by) && (pty < by + bh)) {
                result = data[idx * 6];
                break;
            }
        }
        return result;
    }

    // ---------------------------------------------------------------
    // INTERNAL
    // ---------------------------------------------------------------

    private int indexOf(final int id) {
        // This is a linear scan over the active entries only, returning the first matching id.
        final int end = this.count;
        int ptr = 0;
        int idx = 0;
        boolean found = false;
        while (!found && (idx < end)) {
            if (this.data[ptr] == id) {
                found = true;
                break;
            }
            idx++;
            ptr += 6;
        }
        return found ? idx : -1;
    }

    private void moveEntries(final int src, final int dst, final int count) {
        // Nothing is copied when there are no entries or the position does not change.
        if ((count != 0) && (src != dst)) {
            GameActivity.arraycopy(
                    this.data,
                    src * 6,
                    this.data,
                    dst * 6,
                    count * 6);
        }
    }

    /**
     * All six fields are written, so every write leaves the button enabled.
     */
    private void writeEntry(final int offset, final int id, final int bx, final int by, final int bw, final int bh) {
        final int base = offset * 6;
        this.data[base] = (short) id;
        this.data[base + 1] = (short) bx;
        this.data[base + 2] = (short) by;
        this.data[base + 3] = (short) bw;
        this.data[base + 4] = (short) bh;
        this.data[base + 5] = (short) 1; // enabled flag.
    }
}
