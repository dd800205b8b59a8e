/*
 * Growable array of object references with append, bulk append and indexed read.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;
import mojo.DebugHooks;

/**
 * A simple growable list of objects with random access and bulk add.
 */
public final class ObjectList {
	private Object[] items;
	private int size;

	public ObjectList() {
		this(16);
	}

	private void ensureCapacity(int minCapacity) {
		if (minCapacity >= items.length) {
			// Grows to at least minCapacity, and to at least twice the size plus four.
			int allocSize = Math.max(minCapacity, size * 2 + 4);
			Object[] newData = new Object[allocSize];
			GameActivity.arraycopy(items, 0, newData, 0, size);
			items = newData;
		}
	}

	public final int size() {
		return size;
	}

	public final void clear() {
		Object[] data = items;
		for (int i = 0; i < size; i++) {
			// Drops references so cleared objects can be collected, which keeps every slot past
			// size null.
			data[i] = null;
		}

		size = 0;
	}

	public final Object get(int index) {
		DebugHooks.beforeGet();
		// Checked only against the array length, so an index between size and capacity returns
		// null.
		return items[index];
	}

	public final void add(Object obj) {
		ensureCapacity(size + 1);
		items[size++] = obj;
	}

	public final void addAll(ObjectList other) {
		Object[] otherData = other.items;
		// Both fields are read before growing, so adding a list to itself copies its original
		// items once.
		int otherSize = other.size;

		ensureCapacity(size + otherSize);
		Object[] data = items;
		int offset = size;
		for (int ii = 0; ii < otherSize; ++ii) {
			data[offset++] = otherData[ii];
		}
		size += otherSize;
	}

	public ObjectList(int capacity) {
		this.items = new Object[capacity];
	}
}
