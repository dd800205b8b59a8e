package net.brinevio.robotek.game;

import mojo.Resource;

/**
 * Player profile and statistics, xp-based levelling against thresholds shared by all instances,
 * and per-card trigger timers.
 */
public final class PlayerState extends Resource {

    // ---------------------------------------------------------------
    // Fields Statics
    // ---------------------------------------------------------------


    /** The cumulative xp needed for each level, shared by all instances. */
    private static int[] levelThresholds = null;

    // ---------------------------------------------------------------
    // Fields Public
    // ---------------------------------------------------------------

    public int id;
    public String name;
    public String title;
    public int points;
    public int level;
    public boolean premium;
    public int online;

    public int disconnects;
    public int losses;

    public int wins;

    public int games;

    public int rating;
    public int streak;

    public int stars;

    /** Per-card counters. */
    public byte[] counters = new byte[10];

    private int[] intervals = new int[10];
    private int[] fractions = new int[10];

    /** The xp at which the current level starts. */
    public int levelStart;

    /** The xp needed to reach the next level. */
    public int levelEnd;

    public int xp;

    /** Upgrade points ("coins") to spend in the shop. */
    public int upgradePoints;

    /** Robot look: index into GameTables.labelIds / altLabelIds. */
    public int labelIndex;

    /** Battle state: turns taken, picked unit tier, energy and the AI's wanted tile type. */
    public int actions;
    public int card;
    public int energy;
    public int tileType;

    /** Whether the AI plays this side, and whether the remote peer plays it. */
    public boolean aiControlled;
    public boolean remote;

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------

    /**
     * Creates a new player state.
     */
    public PlayerState() {
        // The thresholds are built once, on the first construction, and shared by every instance.
        if (levelThresholds == null) {
            final int[] thresholds = new int[31];
            final int[] thresholdWeights = GameTables.priceTable;
            // Levels beyond the end of the weight table keep reusing its last weight.
            final int maxWeight = thresholdWeights.length - 1;
            // Each level costs the previous step plus the next weight.
            int step = thresholdWeights[0];
            int offset = step;
            // With weights 10, 20, 30 the thresholds are 0, 10, 40, 100: each step adds the next
            // weight, and each threshold adds the grown step.
            for (int level = 1; level < thresholds.length; level++) {
                thresholds[level] = offset;

                step += thresholdWeights[Math.min(level, maxWeight)];
                offset += step;
            }
            levelThresholds = thresholds;
        }
        // A new player is at level 0, spanning thresholds[0] (0) to thresholds[1].
        levelStart = levelThresholds[0];
        levelEnd = levelThresholds[1];
    }

    /**
     * Add the give amount of xp to the player. If the player has reached next level,
     * the level-up will be triggered.
     *
     * @param amount the xp amount to add.
     * @return whether the player leveled-up, or not.
     */
    public final boolean addXp(final int amount) {
        boolean levelUp = false;
        xp += amount;

        // The scan only runs once levelEnd is reached. It finds the highest level whose threshold
        // xp has reached, e.g. thresholds 0, 10, 40, 100 and xp 45 give level 2.
        if (xp >= levelEnd) {
            levelUp = true;
            final int xp = this.xp;

            int level = 1;

            while (level < levelThresholds.length) {
                final int nextLevelXp = levelThresholds[level];
                if (xp < nextLevelXp) {
                    break;
                }
                level++;
            }
            --level;

            // Find the level
            this.level = level;

            // Level 30 is the last index, so there is no next threshold. The range stays at
            // [29]..[30].
            if (level == 30) {
                levelStart = levelThresholds[level - 1];
                levelEnd = levelThresholds[level];
            } else {
                levelStart = levelThresholds[level];
                levelEnd = levelThresholds[1 + level];
            }
        }
        return levelUp;
    }

    /**
     * Tells whether the player can level up given this amount of experience.
     * "Level-up" means that a new level will be reached.
     *
     * @param amount the xp to add to the player.
     * @return whether a new level would be reached.
     */
    public final boolean canLevelUp(final int amount) {
        // Level 30 is the cap, so it never reports another level-up.
        return level != 30 && (xp + amount >= levelEnd);
    }

    /**
     * Recalculates the interval and a random starting fraction of each card timer.
     */
    public final void recalcIntervals() {
        // Index 0 is skipped; only cards 1 to 9 get timers.
        for (int i = 1; i < 10; i++) {
            {
                final byte counter = TextEntry.getById(i).data[counters[i]];
                if (counter > 0) {
                    // This is 16.16 fixed point scaled by 100, e.g. a rate of 50 gives 131072,
                    // which is one trigger every two ticks. A rate of zero or less never triggers.
                    final int interval = (1 << 16) * 100 / counter;
                    this.intervals[i] = interval;
                    // A random starting phase keeps the card timers from firing on the same tick.
                    this.fractions[i] = BattleScreen.randomInt(interval);
                } else {
                    this.intervals[i] = Integer.MAX_VALUE;
                    this.fractions[i] = 0;
                }
            }
        }
    }

    /**
     * Tick the timer and returns 'true' if the player accumulated enough
     * time to call the entry.
     * @param entry the entry, to find the associated timer and reset it if necessary.
     * @return whether the entry has been triggered.
     */
    public final boolean tick(final TextEntry entry) {
        final int cardId = entry.id;

        final int interval = this.intervals[cardId];
        // Each tick adds 65536 (1.0). The loop breaks after one pass, so it triggers at most once
        // per tick and carries the remainder.
        int fraction = 1 * (1 << 16) + fractions[cardId];

        boolean result = false;
        while ((fraction >= interval)) {
            fraction -= interval;
            result = true;
            break;
        }
        fractions[cardId] = fraction;
        return result;
    }

    /**
     * Reset the state.
     */
    public final void reset() {
        // Counter values are added back to upgradePoints, the level is subtracted, and the xp range
        // returns to level 0.
        for (int idx = 0; idx < counters.length; idx++) {
            upgradePoints += counters[idx];
            counters[idx] = 0;
        }
        upgradePoints -= level;
        level = 0;
        this.xp = 0;
        levelStart = levelThresholds[0];
        levelEnd = levelThresholds[1];
    }
}
