package net.brinevio.robotek.game;

import mojo.GameActivity;

/**
 * A buddy allocator. A block is represented by an int packing the order as the top byte
 * and the block's start offset in the low 24 bits.
 */
public class BuddyAllocator {
    private int[] freeList;
    private int nextBlockIndex;
    private int minOrder;
    private int freeCount;
    private int maxOrder;

    public BuddyAllocator(int minSize, int maxSize) {
        this.freeList = new int[32];
        // Sizes 256 and 65536 give minOrder 8 and maxOrder 16, so blocks range from 256 to 65536
        // units.
        this.minOrder = Integer.numberOfTrailingZeros(RandomUtil.nextPowerOfTwo(minSize));
        this.maxOrder = Integer.numberOfTrailingZeros(RandomUtil.nextPowerOfTwo(maxSize));
    }

    protected void onNewBlock(int blockIndex) {}

    public final int allocate(int size) {
        // Size is rounded up to a power of two, with a floor of minOrder: 300 gives order 9, and
        // 10 gives order 8.
        int order = Math.max(Integer.numberOfTrailingZeros(RandomUtil.nextPowerOfTwo(size)), this.minOrder);
        int[] free = this.freeList;
        int freeCount = this.freeCount;
        int searchOrder = order;
        int result;
        search:
        while (true) {
            // Block n starts at n << maxOrder; with maxOrder 16, block 2 starts at offset 131072.
            if (searchOrder > this.maxOrder) {
                // No cached block large enough; carve out a brand new maximum-size block
                int n = this.nextBlockIndex;
                // The hook receives the new block's index before nextBlockIndex advances.
                onNewBlock(n);
                result = n * (1 << this.maxOrder) | (this.maxOrder << 24);
                this.nextBlockIndex++;
                break;
            }
            // Look for a free block of this order
            for (int i = 0; i < freeCount; i++) {
                result = free[i];
                if (searchOrder == result >> 24) {
                    removeFree(i);
                    break search;
                }
            }
            searchOrder++;
        }
        // If the block is larger than requested, split it down by pushing its upper
        // half as free buddies until it matches `order`.
        if (order != result >> 24) {
            int offset = result & 0xffffff;
            int blockOrder = (result >> 24);
            while (blockOrder > order) {
                blockOrder--;
                int buddyOffset = offset + (1 << blockOrder);
                pushFree(blockOrder, buddyOffset);
            }
            result = offset | (blockOrder << 24);
        }
        return result;
    }

    private void pushFree(int order, int offset) {
        // The free list doubles when full; entries keep the same packing as handed-out blocks.
        if (this.freeCount == this.freeList.length) {
            int[] grown = new int[this.freeCount * 2];
            GameActivity.arraycopy(this.freeList, 0, grown, 0, this.freeCount);
            this.freeList = grown;
        }
        this.freeList[this.freeCount++] = (order << 24) | offset;
    }

    private void removeFree(int index) {
        // swap-remove
        int last = freeList[freeCount - 1];
        freeList[index] = last;
        freeCount--;
    }

    public final void free(int encoded) {
        int offset = encoded & 0xffffff;
        int order = encoded >> 24;
        while (true) {
            // Try to merge with the buddy block
            int buddyOffset = offset ^ (1 << order);
            int buddyEncoded = (order << 24) | buddyOffset;

            int[] free = this.freeList;
            int freeCount = this.freeCount;
            int found = -1;
            for (int i = 0; i < freeCount; i++) {
                if (free[i] == buddyEncoded) {
                    found = i;
                    break;
                }
            }
            // Free-list entries must compare equal as packed ints, so order and offset have to
            // match exactly.
            if (found == -1 || order == this.maxOrder) {
                // Buddy not free, or the block is already of the largest order; insert this block
                // into the free list
                pushFree(order, offset);
                return;
            }
            // Merge: drop the buddy from the free list, and continue with the combined block
            removeFree(found);
            // The merged block starts at the lower of the two buddies.
            offset = offset & ~(1 << order);
            order++;
        }
    }
}
