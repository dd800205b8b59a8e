package net.brinevio.robotek.game;

/**
 * colorsGreen through rightBadgeIds have four entries each and are indexed by tier 0-3 in
 * ItemRow.setStyle.
 */
public interface GameTables {
    int[] weights = new int[]{32, 16, 8, 3, 2, 1, 1, 1, 1};
    int[] colorsGreen = new int[]{-16711936, -16711936, -16711936, -16711936};
    int[] colorsRed = new int[]{-65536, -65536, -65536, -16711736};
    int[] tierColors = new int[]{-65470, -16896, -13115393, -16711786};
    int[] tierDarkColors = new int[]{-2621440, -91902, -16606772, -16724896};
    short[] leftBadgeIds = new short[]{19, 19, 19, 19};
    short[] rightBadgeIds = new short[]{14, 14, 14, 13};
    short[] labelIds = new short[]{98, 101, 100, 99};
    short[] altLabelIds = new short[]{105, 108, 107, 106};
    /**
     * thresholds, offsets and shifts are parallel, five entries each.
     */
    int[] thresholds = new int[]{25, 16, 8, 4, 2};
    int[] offsets = new int[]{12, 6, 4, 2, 0};
    int[] shifts = new int[]{16, 8, 4, 2, 0};
    String[] winnerNames = new String[]{"RED WON", "BLUE WON"};
    short[] iconIds = new short[]{35, 31, 34, 29, 32, 30};
    int[] paletteLight = new int[]{-60416, -14311, -13448961, -65281, -13434986, -13448961};
    int[] paletteDark = new int[]{-3670016, -39936, -16751416, -4980536, -16732306, -16751416};
    int[] ramp = buildRamp();

    static int[] buildRamp() {
        // Entries from index 6 on are all equal.
        return new int[]{-1536, -7936, -16896, -27136, -39936, -52736, -65536, -65536, -65536, -65536, -65536, -65536,
                -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536, -65536};
    }

    int[] levelStops = new int[]{1, 3, 13, 24};
    short[] bounds = new short[]{-1, 479, 480, -1, -1};
    /**
     * These three tables have 31 entries each and never decrease.
     */
    int[] delayTable = new int[]{5, 10, 10, 10, 10, 10, 10, 15, 15, 15, 15, 20, 20, 20, 25, 25, 25, 30, 30, 30, 35, 35, 35, 40, 40, 45, 45, 70, 90, 125, 225};
    int[] durationTable = new int[]{5, 10, 10, 15, 15, 15, 20, 25, 25, 30, 35, 35, 40, 45, 45, 45, 50, 50, 50, 55, 60, 60, 60, 65, 70, 70, 75, 90, 125, 175, 275};
    int[] spacingTable = new int[]{5, 5, 5, 5, 5, 10, 10, 10, 10, 10, 15, 15, 15, 15, 15, 15, 15, 20, 20, 20, 20, 20, 20, 20, 25, 25, 25, 25, 25, 25, 25};
    int[] priceTable = new int[]{1000, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 1300, 1400};
    /**
     * hitXp and stageXp have four entries each; each hitXp entry doubles the one before.
     */
    int[] hitXp = new int[]{30, 60, 120, 240};
    int[] stageXp = new int[]{0, 120, 320, 600};
    /**
     * Campaign tables, indexed with clamping: levelHelpIds and levelCaps by player level (help
     * page id or -1; cells must be below the cap), levelColors by how far a cell's level is above
     * the player's, and the point rewards of a first win (rewards, premiumRewards) and of a bonus
     * cell (bonusRewards) by cell level.
     */
    short[] levelHelpIds = new short[]{-1};
    int[] levelCaps = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 36};
    int[] levelColors = new int[]{-16711936, -256, -23296, -65536};
    int[] rewards = new int[]{100, 120, 140, 160, 180, 200, 220, 240, 260, 300};
    int[] premiumRewards = new int[]{200, 240, 280, 320, 360, 400, 440, 480, 520, 600};
    int[] bonusRewards = new int[]{50, 60, 70, 80, 90, 100, 110, 120, 130, 150};
}
