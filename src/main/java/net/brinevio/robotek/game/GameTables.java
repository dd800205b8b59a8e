package net.brinevio.robotek.game;

/**
 * colorsGreen through heights have four entries each and are indexed by tier 0-3 in
 * ItemRow.setStyle.
 */
public interface GameTables {
    int[] weights = new int[]{32, 16, 8, 3, 2, 1, 1, 1, 1};
    int[] colorsGreen = new int[]{-16711936, -16711936, -16711936, -16711936};
    int[] colorsRed = new int[]{-65536, -65536, -65536, -16711736};
    int[] colorsBlue = new int[]{-65470, -16896, -13115393, -16711786};
    int[] colorsPurple = new int[]{-2621440, -91902, -16606772, -16724896};
    short[] widths = new short[]{19, 19, 19, 19};
    short[] heights = new short[]{14, 14, 14, 13};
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
        int[] steps = new int[]{100, 200, 300};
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
     * durations and startTimes have four entries each; each duration doubles the one before.
     */
    int[] durations = new int[]{30, 60, 120, 240};
    int[] startTimes = new int[]{0, 120, 320, 600};
}
