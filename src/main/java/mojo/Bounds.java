package mojo;

/**
 * A mutable rectangle: x, y, width and height, in pixels or 16.16 as the caller uses it.
 */
public final class Bounds
{
	public int x;
	public int y;
	public int width;
	public int height;
}
