package mojo;

/**
 * A baked keyframe table from the data pack: for each frame, one int per channel (16.16 scale,
 * angle, alpha, ...). Format: short frames; byte channels; frames x channels ints.
 */
public class Animation extends Resource
{
	private int[][] frames;

	@Override
	public void readFrom(StringTable in)
	{
		int count = in.readShort();
		int channels = in.readByte();
		frames = new int[count][channels];
		for (int i = 0; i < count; ++i)
		{
			for (int j = 0; j < channels; ++j)
			{
				frames[i][j] = in.readInt();
			}
		}
	}

	public int getFrameCount()
	{
		return frames.length;
	}

	public int getCount()
	{
		return frames.length;
	}

	public int length()
	{
		return frames.length;
	}

	public int size()
	{
		return frames.length;
	}

	/** The channel values of a frame. */
	public int[] getFrame(int frame)
	{
		return frames[frame];
	}

	public int[] getFrames(int frame)
	{
		return frames[frame];
	}

	/** Copies the channel values of a frame into out. */
	public void sample(int frame, int[] out)
	{
		System.arraycopy(frames[frame], 0, out, 0, frames[frame].length);
	}
}
