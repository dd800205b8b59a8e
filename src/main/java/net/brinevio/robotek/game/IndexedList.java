/*
 * Keeps objects in insertion order in a doubly linked list stored in parallel arrays, and each
 * object's slot index stays valid until it is removed. Slot numbers come from a stack of free
 * indices: entries below freeTop are in use and the rest are available. Slots 0 and 1 are the head
 * and tail markers and are never handed out, which is why size is freeTop minus 2.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;

/**
 * A stable-index doubly linked list where removed slots are recycled. Sentinel slots 0 and 1
 * are head/tail markers.
 */
public final class IndexedList {
	private Object[] values;
	private int[] prev;
	private int[] next;
	private int[] freeSlots;
	private int freeTop;

	public IndexedList(int n) {
		allocate(Math.max(16, 256));
		// Head<->tail sentinel
		freeTop = 2;
		next[0] = 1;
		prev[1] = 0;
	}

	private void allocate(int n) {
		freeSlots = new int[n];
		for (int ii = 0; ii < freeSlots.length; ++ii) {
			freeSlots[ii] = ii;
		}
		next = new int[n];
		prev = new int[n];
		values = new Object[n];
	}

	private void releaseSlot(int slot) {
		freeSlots[--freeTop] = slot;
	}

	public final int size() {
		return freeTop - 2;
	}

	public final int add(Object value) {
		if (freeTop == freeSlots.length) {
			// Only reached when every slot is in use, so the new indices from the old length
			// upward are all free.
			int newSize = freeTop * 2;
			int[] newFree = new int[newSize];
			GameActivity.arraycopy(freeSlots, 0, newFree, 0, freeSlots.length);
			for (int ii = freeSlots.length; ii < newFree.length; ++ii) {
				newFree[ii] = ii;
			}
			freeSlots = newFree;
			next = AuthDialogListener.growIntArray(next, newSize);
			prev = AuthDialogListener.growIntArray(prev, newSize);
			Object[] oldValues = values;
			values = new Object[newSize];
			GameActivity.arraycopy(oldValues, 0, values, 0, oldValues.length);
		}

		int index = freeSlots[freeTop++];
		values[index] = value;
		// New entries go just before the tail marker, so a walk from the head follows insertion
		// order.
		int pos = prev[1];

		next[index] = next[pos];
		prev[index] = pos;
		next[pos] = index;
		prev[next[index]] = index;
		return index;
	}

	public final Object removeAt(int index) {
		// The index must be live, since removing it twice would push it onto the free stack twice.
		releaseSlot(index);
		Object removed = values[index];
		values[index] = null;
		prev[next[index]] = prev[index];
		next[prev[index]] = next[index];
		return removed;
	}

	public final void clear() {
		int index = next[0];
		while (index != 1) {
			releaseSlot(index);
			values[index] = null;
			// next[index] is still intact after the slot is released, so the walk carries on
			// correctly.
			index = next[index];
		}
		next[0] = 1;
		prev[1] = 0;
	}

	public final void copyTo(Object[] dest, int offset, int length) {
		// Copies in list order from the head, starting at dest[0].
		int len = Math.min(length, freeTop - 2);
		int index = next[0];
		for (int ii = 0; ii < len; ++ii) {
			dest[ii] = values[index];
			index = next[index];
		}
	}
}
