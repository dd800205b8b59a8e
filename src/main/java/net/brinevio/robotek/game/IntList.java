/*
 * Growable array of ints with whole-list max, min, sum and integer average. clear only resets the
 * count.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;
import mojo.DebugHooks;

/**
 * A growable list of ints.
 */
public final class IntList {
	private int[] data;
	private int size;

	public IntList() {
		this(16);
	}

	public final void clear() {
		size = 0;
	}

	public final void add(int v) {
		int newSize = size + 1;
		// Grows when an add would fill the array, always keeping one spare slot. Example: capacity
		// 16 with 15 items grows to max(16, 34) = 34.
		if (newSize >= data.length) {
			int allocSize = Math.max(newSize, size * 2 + 4);
			int[] newData = new int[allocSize];
			GameActivity.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}
		data[size++] = v;
	}

	public final int max() {
		DebugHooks.beforeScan();
		// Starts from data[0] without checking size, so an empty list returns whatever that slot
		// holds.
		int max = data[0];
		for (int ii = 1; ii < size; ++ii) {
			int v = data[ii];
			max = Math.max(max, v);
		}
		return max;
	}

	public final int min() {
		DebugHooks.beforeScan();
		int min = data[0];
		for (int ii = 1; ii < size; ++ii) {
			int v = data[ii];
			min = Math.min(min, v);
		}
		return min;
	}

	public final int sum() {
		DebugHooks.beforeScan();
		int sum = 0;
		for (int ii = 0; ii < size; ++ii) {
			int v = data[ii];
			sum += v;
		}
		return sum;
	}

	public final int average() {
		DebugHooks.beforeScan();
		int sum = 0;
		for (int ii = 0; ii < size; ++ii) {
			int v = data[ii];
			sum += v;
		}
		// Truncates toward zero. An empty list divides by zero and throws ArithmeticException.
		return sum / size;
	}

	private IntList(int capacity) {
		this.data = new int[capacity];
	}
}
