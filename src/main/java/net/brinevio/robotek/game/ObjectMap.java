/*
 * Maps keys to values with open addressing over parallel key and value arrays, where a null key
 * marks an empty slot. A lookup starts at the key's hash modulo the capacity and steps by
 * probeStep until it finds the key or an empty slot. Entries are never removed, so no deleted-slot
 * marker is needed. findSlot encodes the empty slot it stops at as -slot-1, so put can insert
 * there without probing again.
 */
package net.brinevio.robotek.game;

import mojo.GameActivity;

/**
 * Open-addressing hash map from object keys to object values.
 */
public final class ObjectMap extends HashTableBase {
	private Object[] keys;
	private Object[] values;

	public ObjectMap() {
		this(16);
	}

	public final void clear() {
		Object[] keys = this.keys;
		Object[] values = this.values;
		for (int i = 0; i < capacity; i++) {
			keys[i] = null;
			values[i] = null;
		}
		size = 0;
	}

	public final boolean isEmpty() {
		return size == 0;
	}

	@Override
	protected final void rehash(int oldCapacity, int newCapacity) {
		Object[] oldKeys = keys;
		Object[] oldValues = values;
		keys = new Object[newCapacity];
		values = new Object[newCapacity];
		// The new arrays are allocated first, so hashOf uses the new length. Keys are already
		// distinct, so only an empty slot is looked for.
		for (int idx = 0; idx < oldCapacity; ++idx) {
			if (oldKeys[idx] != null) {
				Object key = oldKeys[idx];
				Object value = oldValues[idx];
				int slot = hashOf(key);
				while (true) {
					if (keys[slot] == null) {
						break;
					}
					slot = nextSlot(slot);
				}
				keys[slot] = key;
				values[slot] = value;
			}
		}
	}

	public final Object get(Object key) {
		int index = findSlot(key);
		Object ret;
		if (index >= 0) {
			ret = values[index];
		} else {
			ret = null;
		}
		return ret;
	}

	public final Object put(Object key, Object value) {
		Object oldValue;
		// Growing happens before the lookup because rehash moves entries and would invalidate the
		// slot found. It runs even when the key already exists.
		ensureCapacity(size + 1);
		int index = findSlot(key);
		if (index >= 0) {
			oldValue = values[index];
			values[index] = value;
		} else {
			size++;
			// Decodes findSlot's -slot-1, so -6 becomes slot 5.
			index = -index - 1;
			keys[index] = key;
			values[index] = value;
			oldValue = null;
		}
		return oldValue;
	}

	private int hashOf(Object key) {
		// Clearing the sign bit keeps the remainder non-negative.
		return (GameActivity.hash(key) & 0x7fffffff) % keys.length;
	}

	private int nextSlot(int slot) {
		return (slot + probeStep) % capacity;
	}

	private int findSlot(Object key) {
		int slot = hashOf(key);
		while (true) {
			// The table is never more than 30% full, so an empty slot always ends the probe.
			if (keys[slot] == null) {
				return -slot - 1;
			}
			if (GameActivity.equal(keys[slot], key)) {
				return slot;
			}
			slot = nextSlot(slot);
		}
	}

	public final Object[] keysArray() {
		Object[] ret = new Object[size];
		int pos = 0;
		// Walks the whole array, so keys come out in slot order, not insertion order.
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] != null) {
				ret[pos++] = keys[i];
			}
		}
		return ret;
	}

	public ObjectMap(int initialCapacity) {
		super(initialCapacity);
		this.keys = new Object[capacity];
		this.values = new Object[capacity];
	}
}
