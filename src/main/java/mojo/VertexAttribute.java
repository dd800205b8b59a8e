package mojo;

/**
 * One attribute of a vertex: how many ints it takes in a vertex buffer. Positions and texture
 * coordinates are two 16.16 ints, a colour is one premultiplied ARGB int.
 */
public final class VertexAttribute
{
	public static final VertexAttribute POSITION = new VertexAttribute(2);
	public static final VertexAttribute COLOR = new VertexAttribute(1);
	public static final VertexAttribute TEXCOORD = new VertexAttribute(2);

	/** Number of ints the attribute takes. */
	final int size;

	private VertexAttribute(int size)
	{
		this.size = size;
	}
}
