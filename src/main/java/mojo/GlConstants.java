package mojo;

/**
 * A vertex format: the attributes of one vertex in the order they sit in a vertex buffer.
 * Graphics reads the position, colour and texture coordinate of each vertex at these offsets.
 */
public final class GlConstants
{
	/** Position and texture coordinate, 4 ints a vertex: the format of sprite quads. */
	public static final GlConstants POS_TEX = new GlConstants(new VertexAttribute[]{VertexAttribute.POSITION, VertexAttribute.TEXCOORD});

	/** Ints per vertex. */
	final int stride;
	/** Int offsets inside a vertex, -1 when the format lacks the attribute. */
	final int position;
	final int color;
	final int texCoord;

	public GlConstants(VertexAttribute[] attributes)
	{
		int position = -1, color = -1, texCoord = -1, offset = 0;
		for (int i = 0; i < attributes.length; ++i)
		{
			VertexAttribute attribute = attributes[i];
			if (attribute == VertexAttribute.POSITION) position = offset;
			else if (attribute == VertexAttribute.COLOR) color = offset;
			else texCoord = offset;
			offset += attribute.size;
		}
		this.stride = offset;
		this.position = position;
		this.color = color;
		this.texCoord = texCoord;
	}
}
