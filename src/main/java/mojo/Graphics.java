package mojo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

import net.brinevio.robotek.game.Matrix4;

/**
 * The renderer: draws onto the android Canvas of the current frame. It keeps the state that the
 * draw calls use (transform, tint colour, texture, vertex and index buffers) and turns triangles
 * into Canvas.drawVertices with the texture's BitmapShader. Colours are premultiplied ARGB, as
 * the vertex data holds them; 2D calls (fills, lines, regions) take screen pixels.
 */
public final class Graphics
{
	/** The one renderer; the game View hands it each frame's Canvas with begin and end. */
	public static Graphics instance = new Graphics();
	public static Graphics current = instance;

	private Canvas canvas;
	private int width;
	private int height;
	private int clearColor;
	/** Tint colour (premultiplied ARGB) for vertices without their own colour and for 2D calls. */
	private int color = -1;
	private Texture texture;
	private VertexBuffer vertices;
	/** Int offsets into the bound buffers. */
	private int vertexOffset;
	private VertexBuffer indices;
	private int indexOffset;
	private final android.graphics.Matrix transform = new android.graphics.Matrix();
	private final float[] values = new float[9];
	/** Projection set with setTransform(Matrix4); used by the draws that take a Matrix4. */
	private Matrix4 projection;
	private int clipSave = -1;
	private final Paint fillPaint = new Paint();
	private final Paint vertexPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint regionPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect srcRect = new Rect();
	private final Rect dstRect = new Rect();
	private float[] verts = new float[64];
	private float[] texs = new float[64];
	private int[] colors = new int[32];

	/**
	 * Starts a frame on the given Canvas of width x height pixels, cleared to the clear colour.
	 */
	public static void begin(Canvas c, int width, int height)
	{
		Graphics g = instance;
		g.canvas = c;
		g.width = width;
		g.height = height;
		g.clipSave = -1;
		g.transform.reset();
		c.drawColor(0xFF000000 | g.clearColor, PorterDuff.Mode.SRC);
	}

	/**
	 * Ends the frame; nothing is drawn until the next begin.
	 */
	public static void end()
	{
		Graphics g = instance;
		g.resetClip();
		g.canvas = null;
	}

	/**
	 * Makes a vertex or index buffer of the given size in bytes.
	 */
	public static VertexBuffer createBuffer(GlConstants format, int bytes, boolean dynamic)
	{
		return new VertexBuffer(format, bytes / 4);
	}

	public static VertexBuffer createVertexBuffer(GlConstants format, int bytes, boolean dynamic)
	{
		return createBuffer(format, bytes, dynamic);
	}

	/**
	 * Fills the whole frame with the colour (opaque; its alpha is ignored).
	 */
	public void clear(int color)
	{
		if (canvas != null) canvas.drawColor(0xFF000000 | color, PorterDuff.Mode.SRC);
	}

	/**
	 * Sets the colour that begin clears each frame to.
	 */
	public void setClearColor(int color)
	{
		clearColor = color;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public void setTint(int color)
	{
		setColor(color);
	}

	public void bindTexture(Texture texture)
	{
		this.texture = texture;
	}

	public void setTexture(Texture texture)
	{
		bindTexture(texture);
	}

	/**
	 * Binds the vertex buffer that draw calls read, from the given byte offset.
	 */
	public void bindVertices(VertexBuffer buffer, int offset)
	{
		vertices = buffer;
		vertexOffset = offset / 4;
	}

	public void bindBuffer(VertexBuffer buffer, int offset)
	{
		bindVertices(buffer, offset);
	}

	/**
	 * Binds the index buffer (one vertex index per int) that triangle draws read, from the given
	 * byte offset.
	 */
	public void bindIndices(VertexBuffer buffer, int offset)
	{
		indices = buffer;
		indexOffset = offset / 4;
	}

	/**
	 * Sets the transform of the following draws.
	 */
	public void setMatrix(Matrix m)
	{
		float[] v = values;
		v[0] = m.a / 65536f; v[1] = m.b / 65536f; v[2] = m.c / 65536f;
		v[3] = m.d / 65536f; v[4] = m.e / 65536f; v[5] = m.f / 65536f;
		v[6] = 0; v[7] = 0; v[8] = 1;
		transform.setValues(v);
	}

	public void applyMatrix(Matrix m)
	{
		setMatrix(m);
	}

	public void setTransform(Matrix m)
	{
		setMatrix(m);
	}

	/**
	 * Sets the transform of the following draws from a 3D matrix in pixels, seen through the
	 * projection when one is set: a point (x, y, 0) goes to clip space and then to the frame,
	 * with y down.
	 */
	public void applyMatrix(Matrix4 m)
	{
		float[] v = values;
		Matrix4 p = projection;
		if (p == null)
		{
			v[0] = m.m00 / 65536f; v[1] = m.m01 / 65536f; v[2] = m.m03 / 65536f;
			v[3] = m.m10 / 65536f; v[4] = m.m11 / 65536f; v[5] = m.m13 / 65536f;
			v[6] = 0; v[7] = 0; v[8] = 1;
		}
		else
		{
			// Rows 0, 1 and 3 of P * M, taking the columns for x, y and the translation.
			float halfW = width / 2f;
			float halfH = height / 2f;
			int[] cols = {0, 1, 3};
			for (int j = 0; j < 3; ++j)
			{
				float x = column(p.m00, p.m01, p.m02, p.m03, m, cols[j]);
				float y = column(p.m10, p.m11, p.m12, p.m13, m, cols[j]);
				float w = column(p.m30, p.m31, p.m32, p.m33, m, cols[j]);
				v[j] = halfW * (x + w);
				v[3 + j] = halfH * (w - y);
				v[6 + j] = w;
			}
		}
		transform.setValues(v);
	}

	/** Entry (row, col) of P * M for the given row of P, as a float. */
	private static float column(int p0, int p1, int p2, int p3, Matrix4 m, int col)
	{
		int m0, m1, m2, m3;
		if (col == 0) { m0 = m.m00; m1 = m.m10; m2 = m.m20; m3 = m.m30; }
		else if (col == 1) { m0 = m.m01; m1 = m.m11; m2 = m.m21; m3 = m.m31; }
		else { m0 = m.m03; m1 = m.m13; m2 = m.m23; m3 = m.m33; }
		return ((float) p0 * m0 + (float) p1 * m1 + (float) p2 * m2 + (float) p3 * m3) / (65536f * 65536f);
	}

	/**
	 * Sets the projection that the draws with a Matrix4 go through.
	 */
	public void setTransform(Matrix4 m)
	{
		projection = m;
	}

	/**
	 * Sets the transform of the following draws to a translation by x, y (16.16).
	 */
	public void translateFixed(int x, int y)
	{
		transform.setTranslate(x / 65536f, y / 65536f);
	}

	public void translate(int x, int y)
	{
		translateFixed(x, y);
	}

	/**
	 * Canvas draws both faces, so there is nothing to cull.
	 */
	public void setCullMode(int mode)
	{
	}

	/**
	 * Draws count vertices from first: mode 5 is a triangle strip of the bound vertices; mode 4
	 * is a triangle list, through the bound indices when an index buffer is bound.
	 */
	public void drawPrimitives(int mode, int first, int count)
	{
		VertexBuffer buffer = vertices;
		if (canvas == null || buffer == null || buffer.data == null || count <= 0) return;
		int[] data = buffer.data;
		GlConstants format = buffer.format;
		int[] index = mode == 4 && indices != null ? indices.data : null;
		if (verts.length < count * 2)
		{
			verts = new float[count * 2];
			texs = new float[count * 2];
			colors = new int[count];
		}
		Texture tex = texture;
		boolean textured = tex != null && format.texCoord >= 0;
		float tw = textured ? tex.getWidth() / 65536f : 0;
		float th = textured ? tex.getHeight() / 65536f : 0;
		int tint = straight(color);
		int stride = format.stride;
		for (int i = 0; i < count; ++i)
		{
			int vertex = index != null ? index[indexOffset + first + i] : first + i;
			int p = vertexOffset + vertex * stride;
			verts[i * 2] = data[p + format.position] / 65536f;
			verts[i * 2 + 1] = data[p + format.position + 1] / 65536f;
			if (textured)
			{
				texs[i * 2] = data[p + format.texCoord] * tw;
				texs[i * 2 + 1] = data[p + format.texCoord + 1] * th;
			}
			colors[i] = format.color >= 0 ? straight(data[p + format.color]) : tint;
		}
		Paint paint = vertexPaint;
		paint.setShader(textured ? tex.shader() : null);
		canvas.save();
		canvas.concat(transform);
		canvas.drawVertices(mode == 5 ? Canvas.VertexMode.TRIANGLE_STRIP : Canvas.VertexMode.TRIANGLES,
				count * 2, verts, 0, textured ? texs : null, 0, colors, 0, null, 0, 0, paint);
		canvas.restore();
	}

	public void drawArrays(int mode, int first, int count)
	{
		drawPrimitives(mode, first, count);
	}

	public void drawElements(int mode, int first, int count)
	{
		drawPrimitives(mode, first, count);
	}

	public void drawTriangles(int mode, int first, int count)
	{
		drawPrimitives(mode, first, count);
	}

	/**
	 * Draws one line of text with its baseline at x, y through the transform, in the paint's face
	 * and the given colour (premultiplied ARGB).
	 */
	public void drawText(String text, float x, float y, int color, Paint paint)
	{
		if (canvas == null) return;
		paint.setColor(straight(color));
		canvas.save();
		canvas.concat(transform);
		canvas.drawText(text, x, y, paint);
		canvas.restore();
	}

	/**
	 * Fills a rectangle in screen pixels with the colour.
	 */
	public void fillRect(int x, int y, int width, int height)
	{
		if (canvas == null) return;
		fillPaint.setColor(straight(color));
		canvas.drawRect(x, y, x + width, y + height, fillPaint);
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		if (canvas == null) return;
		fillPaint.setColor(straight(color));
		canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, fillPaint);
	}

	/**
	 * Draws the w x h region at srcX, srcY of the sprite at dstX, dstY in screen pixels, tinted
	 * by the colour.
	 */
	public void drawRegion(Sprite sprite, int srcX, int srcY, int w, int h, int dstX, int dstY)
	{
		Texture tex = sprite.getTexture();
		if (canvas == null || tex == null) return;
		srcRect.set(sprite.getOffsetX() + srcX, sprite.getOffsetY() + srcY, sprite.getOffsetX() + srcX + w, sprite.getOffsetY() + srcY + h);
		dstRect.set(dstX, dstY, dstX + w, dstY + h);
		regionPaint.setColorFilter(color == -1 ? null : new PorterDuffColorFilter(straight(color), PorterDuff.Mode.MULTIPLY));
		canvas.drawBitmap(tex.bitmap, srcRect, dstRect, regionPaint);
	}

	/**
	 * Limits drawing to the rectangle (screen pixels) until resetClip.
	 */
	public void setClip(int x, int y, int width, int height)
	{
		if (canvas == null) return;
		resetClip();
		clipSave = canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
	}

	public void resetClip()
	{
		if (clipSave >= 0)
		{
			canvas.restoreToCount(clipSave);
			clipSave = -1;
		}
	}

	/**
	 * The frame is drawn at the View's origin, so 2D calls have no offset.
	 */
	public int getOffsetX()
	{
		return 0;
	}

	public int getOffsetY()
	{
		return 0;
	}

	/**
	 * Turns a premultiplied ARGB colour into the straight ARGB that android colours are.
	 */
	private static int straight(int argb)
	{
		int a = argb >>> 24;
		if (a == 255) return argb;
		if (a == 0) return 0;
		int r = Math.min(255, ((argb >> 16) & 0xFF) * 255 / a);
		int g = Math.min(255, ((argb >> 8) & 0xFF) * 255 / a);
		int b = Math.min(255, (argb & 0xFF) * 255 / a);
		return a << 24 | r << 16 | g << 8 | b;
	}
}
