package net.brinevio.robotek.game;

import mojo.GameActivity;

// Spatial grid tracks element position and checks for collisions.

final class SpatialGrid {
	/**
	 * Clears the sign bit so that the % below never yields a negative bucket index.
	 */
	private static final int _32BIT_MASK = 0x7fffffff;
	/**
	 * There are 256 buckets. Different cells and levels can hash into the same bucket, so entries
	 * are filtered in collectPairs.
	 */
	private static final int GRID_BITS = 8;
	private static final int GRID_SIZE = 1 << GRID_BITS;

	/**
	 * Free list of CellEntry objects shared by all grids. first is the head and second the tail,
	 * and both are null when the list is empty.
	 */
	private static Link POOL = new Link();

	// Current update generation.
	private int generation;

	// Hash table of cells.
	private final Link[] buckets = new Link[GRID_SIZE];

	// Pairs of elements to test for collision.
	private Actor[] pairs = new Actor[32];

	// Number of elements in pairs.
	private int pairCount;

	// Grid levels.
	private static final int L2MIN = 5, L2MAX = 8;

	/**
	 * Indexed by level. Slots below L2MIN stay unused.
	 */
	private int[] levelCounts = new int[L2MAX + 1]; // Number of elements at each level
	private Actor[][] levelSprites = new Actor[L2MAX + 1][]; // Elements at each level

	// Minimum and maximum levels used.
	private int minLevel, maxLevel;

	// Construct empty grid.
	SpatialGrid() {
		// Create external lists of elements.
		for (int i = 0; i < levelSprites.length; i++) {
			levelSprites[i] = new Actor[16];
		}
	}

	// Track element.
	public final void insert(final Actor s) {
		// Inactive sprites have a negative delay and cannot collide;
		// do not track them.
		if (!s.active) {
			s.gridSlot = -1;
			return;
		}

		// Determine level for the sprite. Level i corresponds to
		// a cell size of (2^i)x(2^i).

		final int size = Math.max(s.right - s.left,
				s.bottom - s.top);

		// Actor fields hold the bounding box here: left/right are x0/x1 and
		// top/bottom are y0/y1. The level is log2 of the larger extent rounded up to a
		// power of two, clamped to 5..8. Examples: extent 40 gives 64, so level 6; extent 3 gives
		// level 5; extent 1000 gives level 8.
		final int level = size <= 0 ? -1 : RandomUtil.clamp(
				Integer.numberOfTrailingZeros(RandomUtil.nextPowerOfTwo(size)),
				L2MIN, L2MAX);

		// The sprite cannot collide if it has no extent.
		if (level == -1) {
			s.gridSlot = -1;
			return;
		}
		// Add sprite to external list.
		s.gridLevel = level;

		minLevel = Math.min(minLevel, level);
		maxLevel = Math.max(maxLevel, level);

		int cnt = levelCounts[level];
		Actor[] list = levelSprites[level];
		// The list doubles when full, starting from 16 slots.
		if (cnt == list.length) {
			Actor[] larger = new Actor[cnt * 2];
			GameActivity.arraycopy(list, 0, larger, 0, cnt);
			list = larger;
			levelSprites[level] = list;
		}

		// delay stores the slot index so that remove needs no search. count stores the level.
		s.gridSlot = cnt;
		list[cnt] = s;
		levelCounts[level] = cnt + 1;
	}

	// Remove a sprite from any cell it occupies.
	public final void remove(final Actor sprite) {
		// -1 marks a sprite that was never tracked because it was inactive or had no extent.
		if (sprite.gridSlot == -1) {
			return;
		}
		final int i = sprite.gridLevel;
		final int cnt = levelCounts[i];
		final Actor[] list = levelSprites[i];
		final int index = sprite.gridSlot;

		// Swap-remove: the last element fills the hole and takes over its index. When the removed
		// sprite is itself last, it is written back and then nulled.
		final Actor moved = list[cnt - 1];
		moved.gridSlot = index;
		list[index] = moved;
		list[cnt - 1] = null;

		sprite.gridSlot = 0;
		levelCounts[i] = cnt - 1;
	}

	/**
	 * Detect collisions. Call this method after sprite positions have been
	 * changed.
	 * 
	 * @see #insert(Actor)
	 */
	public final void detectCollisions() {
		// Advance to new update generation.
		generation++;

		// Reset the number of found pairs.
		pairCount = 0;

		// Test pairs at each level using bounding box coordinates.
		for (int i = L2MAX; i >= L2MIN; i--) {

			// Levels are walked from coarse to fine. A sprite enters cells only at its own level,
			// but it checks its own and every coarser level. Coarser cells are therefore complete
			// when a finer sprite probes them, and each pair is found once.
			final int cnt = levelCounts[i];
			final Actor[] list = levelSprites[i];

			// For each sprite...
			for (int j = 0; j < cnt; j++) {

				final Actor sprite = list[j];

				// Reset collision flag.
				sprite.lastPairId = -1;

				// Coordinate range.

				final int x0 = sprite.left >> sprite.gridLevel;

				final int y0 = sprite.top >> sprite.gridLevel;

				final int x1 = sprite.right >> sprite.gridLevel;

				final int y1 = sprite.bottom >> sprite.gridLevel;

				// For all cells it occupies...
				for (int k = sprite.gridLevel, sy = y0; sy <= y1; sy++) {
					for (int sx = x0; sx <= x1; sx++) {

						// Hash the cell and find cell link.
						final Link link = bucketFor(buckets, sx, sy, k);
						
						// Collect candidate pairs in this cell.
						collectPairs(sprite, link, sx, sy, k);

						// Track the sprite.
						CellEntry e;
						// Takes an entry from the free list, or allocates one. When the head
						// equals the tail, the list becomes empty.
						if (POOL.first == null) {
							e = new CellEntry();
						} else {
							e = POOL.first;
							if (POOL.first == POOL.second) {
								POOL.second = POOL.first = null;
							} else {
								POOL.first = e.next;
							}
							e.next = null;
						}
						e.cellX = sx;
						e.cellY = sy;
						e.level = k;
						e.sprite = sprite;

						// Appends at the tail of the bucket. The sprite is added after
						// collectPairs, so it never pairs with itself.
						if (link.first == null)
							link.second = link.first = e;
						else {
							link.second.next = e;
							link.second = e;
						}
					}
				}

				// For all upper levels...
				for (int k = sprite.gridLevel + 1; k <= L2MAX; k++) {

					// Cell size is larger, recompute coordinates.
					final int sx0 = x0 >> (k - sprite.gridLevel);
					// Shifting a fine cell index by the level gap gives the same cell as shifting
					// the pixel coordinate by the coarser level.
					final int sy0 = y0 >> (k - sprite.gridLevel);
					final int sx1 = x1 >> (k - sprite.gridLevel);
					final int sy1 = y1 >> (k - sprite.gridLevel);

					// For all cells it may collide with...
					for (int sy = sy0; sy <= sy1; sy++) {
						for (int sx = sx0; sx <= sx1; sx++) {

							// Hash the cell.
							final Link link = bucketFor(buckets, sx, sy, k);

							collectPairs(sprite, link, sx, sy, k);
						}
					}
				}
			}
		}

		// pairs holds flat (A, B) couples, and j counts couples.
		for (int j = pairCount / 2, i = 0; j > 0; j--) {
			final Actor sA = pairs[i++];
			final Actor sB = pairs[i++];

			if (sA.id == 0 || sB.id == 0) {
				continue;
			}

			// Bounding boxes must overlap.
			if (sB.left >= sA.right || sB.right <= sA.left
					|| sB.top >= sA.bottom || sB.bottom <= sA.top) {
				continue;
			}
			// The low 16 bits of group are the sprite's own group bits, and the high 16 bits are
			// the groups it reacts to. Each side is told only if its mask selects the other side's
			// group. The strict comparisons above mean that boxes sharing only an edge do not
			// collide.
			int ga = sA.group & 0xffff, gb = sB.group & 0xffff;
			int sa = (sA.group >> 16) & 0xffff, sb = (sB.group >> 16) & 0xffff;

			if ((gb & sa) != 0) {
				sA.collide(3, sB);
			}

			if ((ga & sb) != 0) {
				sB.collide(3, sA);
			}

		}

	}

	final private Link bucketFor(Link[] buckets, int x, int y, int level) {

		// Get bucket for this point.
		int hash = (x ^ y ^ (level << 24)) & _32BIT_MASK;
		// Clearing is lazy: link.count records the generation in which the bucket was last
		// emptied.
		final int i = hash % GRID_SIZE;

		Link link = buckets[i];
		if (link == null) {
			link = new Link();
			buckets[i] = link;
		}
		
		// Recycle entries left from an older generation.
		if (link.count != generation) {
			// The whole stale chain moves onto the free list's tail in one step.
			if (link.first != null) {
				if (POOL.first == null) {
					POOL.first = link.first;
					POOL.second = link.second;
				} else {
					POOL.second.next = link.first;
					POOL.second = link.second;
				}
			}
			link.count = generation;
			link.first = link.second = null;
		}
		
		return link;
	}
	
	// For each entry of the bucket in the same cell, collect pairs to be tested.
	final private void collectPairs(Actor sA, Link link, int x, int y, int level) {

		// For all pairs of objects...
		for (CellEntry e = link.first; e != null; e = e.next) {

			if ((e.cellX != x) || (e.cellY != y) || (e.level != level)) {
				continue;
			}

			Actor sB = e.sprite; 
			// A has already queued a pair with B from another shared cell.
			if (sA.id == sB.lastPairId)
				continue;
						
			// Check if a->b or b->a collision exists. Primitives
			// only collide if at least one of them wants them.
			if ((((sA.group << 16) | ((sA.group >> 16) & 0xffff)) & sB.group) == 0) {
				// Swapping A's halves lines up A's wanted mask with B's group and A's group with
				// B's wanted mask, so a single AND tests both directions.
				continue;
			}

			// Store pair and mark the second object as paired with the first.
			sB.lastPairId = sA.id;
			
			// pairCount and the array length are always even, so both slots of a pair fit after
			// this check.
			if (pairCount == pairs.length) {
				Actor[] larger = new Actor[pairCount * 2];
				GameActivity.arraycopy(pairs, 0, larger, 0, pairCount);
				pairs = larger;
			}

			pairs[pairCount + 0] = sA;
			pairs[pairCount + 1] = sB;
			pairCount += 2;
		}
	}
}
