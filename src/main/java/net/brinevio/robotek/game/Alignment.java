package net.brinevio.robotek.game;

/**
 * Layout parameters of one component: how it sits in the cell its parent's layout gives it
 * (alignX across, alignY down), its insets (left, top, right, bottom), its minimum size and the
 * gap a container leaves between its children.
 * <p>
 * Placement codes: 0 puts the component in the middle of the cell and 5 stretches it over the
 * cell, on either axis; across, 1 puts it at the left and 2 at the right; down, 3 at the top and
 * 4 at the bottom.
 * <p>
 * Sizes take a unit: 0 pixels, 1 percent of the cell, 2 a share (weight).
 */
public final class Alignment
{
    public static final int FILL_CODE = 5;

    /** No insets; in the middle of the cell. */
    public static final Alignment DEFAULT = new Alignment();
    /** Stretched over the cell; used for whole-screen columns. */
    public static final Alignment FILL = of(FILL_CODE, FILL_CODE);
    /** At the left of its cell, centred down. */
    public static final Alignment LEFT = of(1, 0);
    /** At the right of its cell, centred down. */
    public static final Alignment RIGHT = of(2, 0);

    public int alignX;
    public int alignY;
    public int left, top, right, bottom;
    public int gap;
    public int width, height;
    public int widthUnit, heightUnit;
    public int offset;
    public int weight;
    public int style;
    public int spacingBefore, spacingAfter;

    public static Alignment of(int alignX, int alignY)
    {
        Alignment a = new Alignment();
        a.alignX = alignX;
        a.alignY = alignY;
        return a;
    }

    public static Alignment create(int alignX, int alignY)
    {
        return of(alignX, alignY);
    }

    /** Same inset on all four sides. */
    public void setPadding(int inset)
    {
        setPadding(inset, inset);
    }

    public void setPadding(int x, int y)
    {
        left = right = x;
        top = bottom = y;
    }

    public void setWidth(int value, int unit)
    {
        width = value;
        widthUnit = unit;
    }

    public void setHeight(int value, int unit)
    {
        height = value;
        heightUnit = unit;
    }

    public void setSize(int value, int unit)
    {
        setWidth(value, unit);
    }

    public void setMinSize(int value, int unit)
    {
        setHeight(value, unit);
    }

    public void setSpacing(int value)
    {
        gap = value;
    }

    /** The pixel size a size value asks for inside a cell of the given size. */
    static int resolve(int value, int unit, int cell)
    {
        if (unit == 1)
            return cell * value / 100;
        return unit == 0 ? value : 0;
    }
}
