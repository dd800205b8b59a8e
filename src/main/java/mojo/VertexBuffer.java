package mojo;

/**
 * A buffer of vertex data (16.16 positions and texture coordinates, ARGB colours) or of vertex
 * indices, one per int. It lives in memory; Graphics reads it when a draw call uses it.
 */
public final class VertexBuffer
{
	final GlConstants format;
	int[] data;

	VertexBuffer(GlConstants format, int ints)
	{
		this.format = format;
		this.data = new int[ints];
	}

	/**
	 * Copies count ints from src at srcOffset into this buffer at dstOffset.
	 */
	public void write(int[] src, int srcOffset, int dstOffset, int count)
	{
		System.arraycopy(src, srcOffset, data, dstOffset, count);
	}

	public void fill(int[] src, int srcOffset, int dstOffset, int count)
	{
		write(src, srcOffset, dstOffset, count);
	}

	public void upload(int[] src, int srcOffset, int dstOffset, int count)
	{
		write(src, srcOffset, dstOffset, count);
	}

	/**
	 * Drops the data; a released buffer draws nothing.
	 */
	public void release()
	{
		data = null;
	}

	public void destroy()
	{
		release();
	}
}
