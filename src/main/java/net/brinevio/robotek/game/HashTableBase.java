/*
 * Keeps the capacity, load limit and probe step shared by open-addressing tables and grows them,
 * while subclasses move their entries in rehash.
 */
package net.brinevio.robotek.game;

/**
 * Common open-addressing hash table bookkeeping (size, capacity, growth, rehashing).
 * Concrete subclasses provide the actual storage and rehash logic.
 */
public abstract class HashTableBase {
	protected int size;
	protected int capacity;
	private int growThreshold;
	protected int probeStep;

	protected final void ensureCapacity(int minCapacity) {
		if (minCapacity > growThreshold) {
			int newSize = capacity;
			int newLimit = growThreshold;

			while (newLimit < minCapacity) {
				newSize = newSize * 2 + 1;
				// Capacity stays odd (2n+1) and the step is n. These share no factor, so probing
				// visits every slot, and growth keeps the load at 30% or less. Example: 31 grows
				// to 63, with limit 18 and step 31.
				newLimit = (newSize * 30) / 100;
			}
			int oldSize = capacity;
			this.capacity = newSize;
			this.growThreshold = newLimit;
			// The fields are updated before rehash so subclasses hash and probe with the new size.
			probeStep = newSize / 2;
			rehash(oldSize, newSize);
		}
	}

	public HashTableBase(int initialCapacity) {
		// Example: 16 gives max(4, 31) = 31, then limit 9 and step 15.
		this.capacity = Math.max((initialCapacity * 30) / 100, 31);
		// uneven.
		this.capacity += (this.capacity + 1) % 2;
		this.growThreshold = (this.capacity * 30) / 100;
		this.probeStep = this.capacity / 2;
	}

	protected abstract void rehash(int oldCapacity, int newCapacity);
}
