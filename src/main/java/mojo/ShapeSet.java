package mojo;

/**
 * The atlas that figures draw from: pages (images, one Sprite each) and shapes (a rectangle on
 * a page). File `name.shapes`: short pages; pages x {string image; short u; short v};
 * short shapes; shapes x {short page; short x; short y; short w; short h}. The page images are
 * the files `name/image`; u, v are the page's width and height in pixels.
 */
public final class ShapeSet
{
	private Sprite[] sprites;
	private short[] uvs;
	private short[] uvIndex;
	private short[] rects;

	public static ShapeSet load(String name)
	{
		StringTable in = GameActivity.loadTable(name + ".shapes");
		ShapeSet set = new ShapeSet();
		int pages = in.readShort();
		set.sprites = new Sprite[pages];
		set.uvs = new short[pages * 2];
		for (int i = 0; i < pages; ++i)
		{
			set.sprites[i] = Sprite.load(name + "/" + in.readString());
			set.uvs[i * 2] = (short) in.readShort();
			set.uvs[i * 2 + 1] = (short) in.readShort();
		}
		int shapes = in.readShort();
		set.uvIndex = new short[shapes];
		set.rects = new short[shapes * 4];
		for (int i = 0; i < shapes; ++i)
		{
			set.uvIndex[i] = (short) in.readShort();
			for (int j = 0; j < 4; ++j)
			{
				set.rects[i * 4 + j] = (short) in.readShort();
			}
		}
		in.close();
		return set;
	}

	/** The sprite of a whole page. */
	public Sprite getSprite(int page)
	{
		return sprites[page];
	}

	/** x, y, width, height in pixels per shape. */
	public short[] getRects()
	{
		return rects;
	}

	/** Width and height of each page. */
	public short[] getUvs()
	{
		return uvs;
	}

	/** The page of each shape. */
	public short[] getUvIndex()
	{
		return uvIndex;
	}
}
