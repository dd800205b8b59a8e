package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A texture: a Bitmap, with the wrap modes that the shader drawing it uses. Texture coordinates
 * in vertex buffers are 16.16 fractions of its size (65536 = the full width or height).
 */
public final class Texture
{
	/** GL_REPEAT, the only wrap mode the game sets; anything else clamps to the edge. */
	private static final int REPEAT = 10497;

	final Bitmap bitmap;
	/** Count of loads still running; textures load at once, so it stays 0. */
	public int pending;
	private Shader.TileMode wrapS = Shader.TileMode.CLAMP;
	private Shader.TileMode wrapT = Shader.TileMode.CLAMP;
	private BitmapShader shader;

	public Texture(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	/**
	 * Loads the image file at the given asset path.
	 */
	public static Texture load(String name)
	{
		try
		{
			InputStream in = GameActivity.context.getAssets().open(name);
			try
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				return new Texture(BitmapFactory.decodeStream(in, null, options));
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException("texture " + name, e);
		}
	}

	public int getWidth()
	{
		return bitmap.getWidth();
	}

	public int getHeight()
	{
		return bitmap.getHeight();
	}

	public void setWrapS(int mode)
	{
		wrapS = mode == REPEAT ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP;
		shader = null;
	}

	public void setWrapT(int mode)
	{
		wrapT = mode == REPEAT ? Shader.TileMode.REPEAT : Shader.TileMode.CLAMP;
		shader = null;
	}

	/**
	 * The bitmap is left to the garbage collector once nothing holds the texture, so releasing
	 * one sprite's hold frees nothing that other sprites still draw.
	 */
	public void release()
	{
	}

	final BitmapShader shader()
	{
		if (shader == null)
		{
			shader = new BitmapShader(bitmap, wrapS, wrapT);
		}
		return shader;
	}
}
