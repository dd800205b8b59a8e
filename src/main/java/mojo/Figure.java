/*
 * Loads every figure at startup, bakes each animation frame into textured quads in one shared
 * vertex buffer, and draws a frame by binding its slice of that buffer. init must run before any
 * other static or instance method: it reads the "fragments" and "figures" tables, then fills the
 * static buffers and the per-figure frame tables. For each frame, applyFrame interpolates keyframe
 * tracks into the per-part scale, angle, translation and color arrays. The quads and bounds are
 * then computed from those arrays. The bounds methods return one shared Bounds instance, so each
 * call overwrites the previous result.
 */
package mojo;

import net.brinevio.robotek.game.AuthDialogListener;
import net.brinevio.robotek.game.ImageBank;

public final class Figure extends Element
{
	/**
	 * Filled by init in table order, so a figure's index is its position here.
	 */
	private static Figure[] figures;
	/**
	 * Indexed by the low 16 bits of a part id; gives the shape number used to look up rects and
	 * uvIndex in the ShapeSet.
	 */
	private static int[] partIndex;
	/**
	 * Read as a short per part; init splits it into two signed 16-bit halves and adds them as a
	 * point offset.
	 */
	private static int[] partFlags;
	/**
	 * Packed as point pairs << 24 | start in partCommands; stays 0 for a part with no commands.
	 */
	private static int[] partRanges;
	/**
	 * Holds x, y shorts in pairs for every part, packed end to end.
	 */
	private static short[] partCommands;

	/**
	 * One shared index buffer, sized for the largest quad count of any frame, so it serves every
	 * draw from offset 0.
	 */
	private static VertexBuffer indexBuffer;
	/**
	 * Holds every baked quad of every figure, 80 bytes each: 4 vertices of 5 ints.
	 */
	private static VertexBuffer vertexBuffer;
	private static GlConstants vertexFormat;
	private static ShapeSet shapes;
	/**
	 * Scratch results: each bounds method returns this same object.
	 */
	private static final Bounds sharedBounds = new Bounds();
	private static final Matrix sharedTransform = new Matrix();

	public int index;
	/**
	 * Low 16 bits are the part id; the top byte holds the alpha that init reads.
	 */
	private int[] partIds;
	/**
	 * Pivot offset packed as x in the high 16 bits and y in the low 16 bits, both signed.
	 */
	private int[] offsets;
	/**
	 * Per part: track count << 24 | start in trackData, or -1 when the part has no tracks.
	 */
	private int[] trackRanges;
	private int[] colors;
	private int[] scales;
	private int[] angles;
	private int[] translations;
	/**
	 * Each track is a header word (type << 24 | key count), then that many key times, then that
	 * many values.
	 */
	private int[] trackData;
	/**
	 * Three shorts per animation, read by boxX, boxY and boxZ.
	 */
	private short[] boxes;
	private int maxFrame;
	/**
	 * Per frame: quad count << 24 | start int index into the vertex data, which is 20 ints per
	 * quad.
	 */
	private int[] frameStarts;
	/**
	 * Per frame: minX, minY, maxX, maxY over the baked vertices. All four stay 0 for a frame with
	 * no quads.
	 */
	private int[] frameBounds;
	/**
	 * Per frame: number of parts with points << 24 | start in the point list built at the end of
	 * init.
	 */
	private int[] frameCounts;
	/**
	 * The sprite whose texture drawQuads binds for every part of this figure.
	 */
	private int shapeIndex;

	public final int frameCount()
	{
		// There is one entry for each frame from 0 to maxFrame.
		return frameStarts.length;
	}

	public final void drawFrame(int frame, Matrix matrix)
	{
		// Frames past the end clamp to the last baked frame rather than going out of bounds.
		frame = Math.min(frame, maxFrame);
		int data = this.frameStarts[frame];
		// A quad uses 6 draw items and 4 vertices, and the start is multiplied by 4 for the
		// vertex buffer.
		int quads = data >> 24 & 0xFF;
		int idx = (data & 0xFFFFFF) * 4;
		int items = quads * 6;
		int vertexCount = quads * 4;

		// A frame whose parts are all fully transparent has no quads, so nothing is drawn.
		if (items > 0)
		{
			this.drawQuads(matrix, idx, items, vertexCount);
		}
	}

	public final int boxX(int frame)
	{
		// Only animations that were read from the table exist; a figure with no boxes has just
		// animation 0.
		return this.boxes[frame * 3 + 0];
	}

	public final int boxY(int frame)
	{
		return this.boxes[frame * 3 + 1];
	}

	public final int boxZ(int frame)
	{
		return this.boxes[frame * 3 + 2];
	}

	public final void drawPart(int frame, int part, Matrix matrix)
	{
		frame = Math.min(frame, this.maxFrame);
		// One part is one quad, which is 20 ints or 80 bytes. The part's slot in the frame is its
		// index times 80 bytes past the frame start.
		this.drawQuads(matrix, (this.frameStarts[frame] & 0xFFFFFF) * 4 + part * 80, 6, 4);
	}

	private void drawQuads(Matrix matrix, int idx, int items, int vCount)
	{
		Sprite sprite = shapes.getSprite(this.shapeIndex);
		Texture texture = sprite.getTexture();
		Graphics graphics = Graphics.instance;
		graphics.setMatrix(matrix);
		graphics.setCullMode(-1);
		graphics.setTexture(texture);
		graphics.bindIndices(indexBuffer, 0);
		// The vertex binding starts at the frame's byte offset, so the shared index buffer can
		// always start at 0.
		graphics.bindVertices(vertexBuffer, idx);
		graphics.drawPrimitives(4, 0, items);
	}

	public final Bounds frameBounds(int frame)
	{
		frame = Math.min(frame, this.maxFrame);
		Bounds out = sharedBounds;
		int[] bounds = this.frameBounds;
		int idx = frame * 4;
		int left = bounds[idx + 0];
		int top = bounds[idx + 1];
		int right = bounds[idx + 2];
		int bottom = bounds[idx + 3];
		out.x = left;
		out.y = top;
		// Width and height come from the max corner minus the min corner. For example, minX -10
		// and maxX 30 give x -10 and width 40.
		out.width = right - left;
		out.height = bottom - top;
		return out;
	}

	public final Bounds getPartBounds(int frame, int part)
	{
		frame = Math.min(0, this.maxFrame);
		short[] rects = shapes.getRects();
		int idx = this.partIds[part] & 0xFFFF;
		// The shape gives the sprite's source rectangle, four shorts per shape.
		int shape = partIndex[idx];
		short x = rects[shape * 4 + 0];
		short y = rects[shape * 4 + 1];
		short width = rects[shape * 4 + 2];
		short height = rects[shape * 4 + 3];
		Bounds box = sharedBounds;
		box.x = x;
		box.y = y;
		box.width = width;
		box.height = height;
		return box;
	}

	public final int findPart(int id)
	{
		for (int i = 0, n = this.partIds.length; i < n; ++i)
		{
			if ((this.partIds[i] & 0xFFFF) == id) return i;
		}
		return -1;
	}

	public final Bounds transformPart(int frame, int part)
	{
		frame = Math.min(frame, this.maxFrame);
		// A figure with only one frame is never re-animated here, so the values set at load or by
		// the last applyFrame call are used.
		if (this.frameStarts.length > 1) this.applyFrame(frame);

		short[] rects = shapes.getRects();
		int idx = this.partIds[part] & 0xFFFF;
		int shape = partIndex[idx];
		int offset = this.offsets[part];
		short width = rects[shape * 4 + 2];
		short height = rects[shape * 4 + 3];
		// The quad's top-left sits at minus the pivot offset, matching the corners baked in init.
		int left = 0 - (short)(offset >> 16);
		int top = 0 - (short)(offset & 0xFFFF);
		Matrix matrix = sharedTransform;
		int sx = this.scales[part * 2 + 0];
		int sy = this.scales[part * 2 + 1];
		int angle = this.angles[part];
		int tx = this.translations[part * 2 + 0];
		int ty = this.translations[part * 2 + 1];
		// Same transform as the baked vertices: rotation with per-axis scale, then translation.
		matrix.rotate(angle, sx, sy);
		matrix.translate(tx, ty);
		Bounds result = sharedBounds;
		// Integer corners are shifted to 16.16 before transforming, so the result is in 16.16.
		AuthDialogListener.transformBounds(result, matrix, (left << 16), (top << 16), (width + left << 16), (top + height << 16));
		return result;
	}

	public final Bounds translatePart(int frame, int part)
	{
		frame = Math.min(frame, this.maxFrame);
		if (this.frameStarts.length > 1) this.applyFrame(frame);
		{
			int x = this.translations[part * 2 + 0];
			int y = this.translations[part * 2 + 1];
			Bounds translated = sharedBounds;
			translated.x = x;
			translated.y = y;
			return translated;
		}
	}

	private void applyFrame(int frame)
	{
		// Overwrites scales, angles, translations and colors in place. Channels with no track keep
		// whatever the last call or init left there.
		for (int i = 0, n = this.trackRanges.length; i < n; ++i)
		{
			int range = this.trackRanges[i];
			// Parts without tracks keep their loaded transform.
			if (range == -1) continue;
			int count = range >> 24 & 0xFF;
			int[] data = this.trackData;
			int offset = range & 0xFFFFFF;

			for (int j = 0; j < count; ++j)
			{
				int header = data[offset++];
				int keyType = header >> 24 & 0xFF;
				int keyCount = header & 0xFFFFFF;

				int result;
				if (keyCount > 1)
				{
					// Times past the last key clamp to it, so the animation holds its final pose.
					int time = Math.min(frame, data[offset + keyCount - 1]);
					int mid = 0;
					int right = keyCount - 1;

					if (time >= data[offset + right])
					{
						// Choosing the last interval makes coeff exactly 1.0, which yields the
						// last key's value.
						mid = right - 1;
					}
					else if (time > data[offset + 0])
					{
						// Binary search for the key interval containing time
						int left = 0;

						// The loop keeps t[left] <= time < t[right] and stops at the mid where
						// t[mid] <= time < t[mid + 1].
						while (true)
						{
							if (time < data[offset + mid])
							{
								right = mid;
							}
							else
							{
								if (time < data[offset + mid + 1])
								{
									break;
								}

								left = mid;
							}

							mid = (left + right) / 2;
						}
					}
					else
					{
						mid = 0;
					}

					int prev = data[offset + mid];
					// For example, with keys at times 0 and 10 and frame 5, coeff is (5 << 16) /
					// 10 = 32768, which is 0.5. The result is then the first value plus half the
					// difference.
					int coeff = ((time - prev) << 16) / (data[offset + mid + 1] - prev);
					prev = data[offset + keyCount + mid];
					result = FixedMath.fixedMul(coeff,
							data[offset + keyCount + mid + 1] - prev) + prev;
				}
				else
				{
					// A single key is a constant: its value sits right after its one time.
					result = data[offset + keyCount];
				}

				// Skips the times and values, so offset lands on the next track's header.
				offset += keyCount * 2;

				// Types 1 to 9 each write one channel; any other type is ignored.
				switch (keyType)
				{
					case 1:
						this.scales[i * 2 + 0] = result;
						break;
					case 2:
						this.scales[i * 2 + 1] = result;
						break;
					case 3:
						this.angles[i] = FixedMath.degToRad(result);
						break;
					case 4:
						this.translations[i * 2 + 0] = result;
						break;
					case 5:
						this.translations[i * 2 + 1] = result;
						break;
					case 6:
						this.colors[i] &= ~0xFF000000;
						// The channel value is 16.16 in 0..1, scaled to a byte. For example, 0.5
						// (32768) gives 32768 * 255 >> 16 = 127.
						this.colors[i] |= (result * 255 >> 16) << 24;
						break;
					case 7:
						this.colors[i] &= ~0xFF0000;
						this.colors[i] |= (result * 255 >> 16) << 16;
						break;
					case 8:
						this.colors[i] &= ~65280;
						this.colors[i] |= (result * 255 >> 16) << 8;
						break;
					case 9:
						this.colors[i] &= ~255;
						this.colors[i] |= (result * 255 >> 16) << 0;
						break;
				}
			}
		}
	}

	public static Figure load(int index)
	{
		return get(index);
	}

	public final Bounds getBounds(int frame)
	{
		return frameBounds(frame);
	}

	/**
	 * The last frame of an animation; boxY holds it (maxFrame when the figure has no boxes).
	 */
	public final int lastFrame(int anim)
	{
		return boxY(anim);
	}

	public final int getLastFrame(int anim)
	{
		return boxY(anim);
	}

	/**
	 * Bounds of a part as drawn in the frame, in 16.16.
	 */
	public final Bounds partBounds(int frame, int part)
	{
		return transformPart(frame, part);
	}

	public final Sprite getShape()
	{
		return shapes.getSprite(this.shapeIndex);
	}

	public static Figure get(int index)
	{
		// Valid only after init; the index is the table position.
		return figures[index];
	}

	public static void init()
	{
		// Reads fragments before figures, because baking the figures needs partIndex and
		// partRanges.
		StringTable partData = GameActivity.loadTable("fragments");

		int count = partData.readInt();
		// Skips a header of count + 1 shorts.
		partData.skip((count + 1) * 2);
		int tableStart = partData.getPosition();
		int total = 0;

		// The first pass only sums command sizes so partCommands can be allocated once; the second
		// pass reads from tableStart again.
		for (int i = 0; i < count; ++i)
		{
			partData.skip(6);
			int size = partData.readInt();
			partData.skip(size * 2);
			total += size;
		}

		partData.seek(tableStart);
		partIndex = new int[count];
		partFlags = new int[count];
		partRanges = new int[count];
		partCommands = new short[total];
		int offset = 0;

		for (int i = 0; i < count; ++i)
		{
			partIndex[i] = partData.readInt();
			partFlags[i] = partData.readShort();
			total = partData.readInt();
			partData.readShorts(partCommands, offset, total);

			if (total > 0)
			{
				// The size counts shorts, so the pair count is half of it. For example, 8 shorts
				// at offset 40 give 4 << 24 | 40.
				int range = (total / 2 << 24) | offset;
				partRanges[i] = range;
				offset += total;
			}
		}

		partData.close();
		partData = GameActivity.loadTable("figures");
		count = partData.readInt();
		partData.skip((count + 1) * 2);
		figures = new Figure[count];

		for (int i = 0; i < count; ++i)
		{
			Figure figure = new Figure();
			figure.index = i;
			int keyCount = partData.readInt();
			int valueCount = partData.readInt();
			total = partData.readInt();
			figure.partIds = new int[total];
			figure.offsets = new int[total];
			figure.trackRanges = new int[total];
			figure.colors = new int[total];
			figure.scales = new int[total * 2];
			figure.angles = new int[total];
			figure.translations = new int[total * 2];
			// Sized from the header counts: one int per key plus two per value.
			figure.trackData = new int[keyCount * 1 + valueCount * 2];
			offset = 0;
			int maxFrame = 0;

			for (int j = 0; j < total; ++j)
			{
				figure.partIds[j] = partData.readInt();
				figure.offsets[j] = partData.readInt();
				figure.colors[j] = partData.readInt();
				int alpha = partData.readByte();
				figure.scales[j * 2 + 0] = partData.readInt();
				figure.scales[j * 2 + 1] = partData.readInt();
				figure.angles[j] = FixedMath.degToRad(partData.readShort());
				figure.translations[j * 2 + 0] = partData.readInt();
				figure.translations[j * 2 + 1] = partData.readInt();
				// Alpha is stored in the top byte of the part id; its low 16 bits stay the id.
				figure.partIds[j] |= alpha << 24;
				int animations = partData.readInt();
				// Tracks are appended to trackData, so offset here is where this part's first
				// track header will go.
				int trackRange = animations == 0 ? -1 : animations << 24 | offset;
				figure.trackRanges[j] = trackRange;

				for (int k = 0; k < animations; ++k)
				{
					int type = partData.readByte();
					int inputSize = partData.readInt();
					figure.trackData[offset] = type << 24 | inputSize;
					++offset;

					for (int l = 0; l < inputSize; ++l)
					{
						int input = partData.readInt();
						figure.trackData[offset++] = input;
						// The largest key time over all tracks sets maxFrame, so every keyed time
						// gets a baked frame.
						maxFrame = Math.max(maxFrame, input);
					}

					// This count is read and not stored; the value count is taken to equal the
					// input count.
					partData.readInt();

					for (int l = 0; l < inputSize; ++l)
					{
						figure.trackData[offset++] = partData.readInt();
					}
				}
			}

			figure.maxFrame = maxFrame;
			// There is one frame per integer time from 0 to maxFrame.
			figure.frameStarts = new int[maxFrame + 1];
			figure.frameBounds = new int[(maxFrame + 1) * 4];
			keyCount = partData.readInt();

			if (keyCount > 0)
			{
				figure.boxes = new short[keyCount * 3];

				for (int j = 0; j < keyCount; ++j)
				{
					partData.readShorts(figure.boxes, j * 3, 3);
				}
			}
			else
			{
				// Without boxes, one default box is made whose y is maxFrame, so lastFrame(0)
				// covers the whole timeline.
				figure.boxes = new short[3];
				figure.boxes[1] = (short)maxFrame;
			}

			figures[i] = figure;
		}

		partData.close();
		shapes = ShapeSet.load("figure");
		int partCount = 0;
		total = figures.length;

		// Counts one quad slot per part per frame as an upper bound, since parts with zero alpha
		// are skipped later.
		for (int i = 0; i < total; ++i)
		{
			Figure figure = figures[i];
			int frames = figure.frameStarts.length;
			partCount += figure.partIds.length * frames;
		}

		vertexFormat = new GlConstants(new VertexAttribute[]{VertexAttribute.POSITION, VertexAttribute.COLOR, VertexAttribute.TEXCOORD});
		// Each quad takes 4 vertices of 20 bytes, that is 5 ints: x, y, color, and texture
		// coordinates from int 3.
		vertexBuffer = Graphics.createBuffer(vertexFormat, partCount * 4 * 20, false);
		int[] vertices = new int[partCount * 4 * 5];
		offset = 0;

		for (int i = 0; i < total; ++i)
		{
			Figure figure = figures[i];
			short[] uvs = shapes.getUvs();
			short[] uvIndex = shapes.getUvIndex();
			short[] rects = shapes.getRects();
			int frames = figure.frameStarts.length;
			int parts = figure.partIds.length;
			short spriteIndex = 0;

			for (int j = 0; j < frames; ++j)
			{
				// Frames are baked in order, and applyFrame leaves its values in the per-part
				// arrays.
				figure.applyFrame(j);
				int start = offset;

				for (int k = 0; k < parts; ++k)
				{
					int color = figure.colors[k];

					// Parts whose color has a zero top byte produce no quad, so frame slots and
					// part indices can differ.
					if ((0xFF000000 & color) == 0)
					{
						continue;
					}

					int id = figure.partIds[k];
					// This arithmetic shift sign-extends, so an alpha byte of 128 or more becomes
					// negative here.
					int alpha = id >> 24;
					int shape = partIndex[0xFFFF & id];
					int partOffset = figure.offsets[k];
					short offsetX = (short)(partOffset >> 16);
					short offsetY = (short)(partOffset & 0xFFFF);
					int sx = figure.scales[k * 2 + 0];
					int sy = figure.scales[k * 2 + 1];
					int angle = figure.angles[k];
					int tx = figure.translations[k * 2 + 0];
					int ty = figure.translations[k * 2 + 1];
					spriteIndex = uvIndex[shape];
					short u = uvs[spriteIndex * 2 + 0];
					short v = uvs[spriteIndex * 2 + 1];
					short x = rects[shape * 4 + 0];
					short y = rects[shape * 4 + 1];
					short width = rects[shape * 4 + 2];
					short height = rects[shape * 4 + 3];
					int left = 0 - offsetX;
					int top = 0 - offsetY;
					int right = left + width;
					int bottom = top + height;
					int argb = AuthDialogListener.premultiply(color, alpha);
					int pos = offset + 0;
					int cos = FixedMath.cos(angle);
					int sin = FixedMath.sin(angle);
					// The scales act as per-axis factors on the rotation.
					int m00 = FixedMath.fixedMul(cos, sx);
					int m01 = FixedMath.fixedMul(-sin, sy);
					int m10 = FixedMath.fixedMul(sin, sx);
					int m11 = FixedMath.fixedMul(cos, sy);
					// Corners run top-left, top-right, bottom-left, bottom-right. Each is integer
					// corner times the 16.16 matrix plus a translation, giving 16.16 positions.
					vertices[pos + 0] = m00 * left + m01 * top + tx;
					vertices[pos + 1] = m10 * left + m11 * top + ty;
					pos += 5;
					vertices[pos + 0] = m00 * right + m01 * top + tx;
					vertices[pos + 1] = top * m11 + m10 * right + ty;
					pos += 5;
					vertices[pos + 0] = m00 * left + m01 * bottom + tx;
					vertices[pos + 1] = left * m10 + m11 * bottom + ty;
					pos += 5;
					vertices[pos + 0] = m00 * right + m01 * bottom + tx;
					vertices[pos + 1] = m10 * right + m11 * bottom + ty;
					ImageBank.setColor(vertices, offset + 2, 5, argb);
					ImageBank.setTexCoords(vertices, offset + 3, 5, u, v, x, y, width, height);
					offset += 20;
				}

				// Each quad advances offset by 20 ints, so this is the number of visible parts in
				// the frame.
				int quads = (offset - start) / 20;
				figure.frameStarts[j] = quads << 24 | start;

				// Scans only x and y of every vertex, stepping 5 ints per vertex.
				if (quads > 0)
				{
					int minX = Integer.MAX_VALUE;
					int maxX = Integer.MIN_VALUE;
					int minY = Integer.MAX_VALUE;
					int maxY = Integer.MIN_VALUE;

					for (int p = start; p < offset; p += 5)
					{
						int vx = vertices[p + 0];
						int vy = vertices[p + 1];
						minX = Math.min(minX, vx);
						minY = Math.min(minY, vy);
						maxX = Math.max(maxX, vx);
						maxY = Math.max(maxY, vy);
					}

					figure.frameBounds[j * 4 + 0] = minX;
					figure.frameBounds[j * 4 + 1] = minY;
					figure.frameBounds[j * 4 + 2] = maxX;
					figure.frameBounds[j * 4 + 3] = maxY;
				}
			}

			// drawQuads binds one texture per figure, so only the sprite of the last visible
			// part is kept.
			figure.shapeIndex = spriteIndex;
		}

		vertexBuffer.fill(vertices, 0, 0, vertices.length);
		partCount = 0;

		for (int i = 0; i < total; ++i)
		{
			Figure figure = figures[i];
			int frames = figure.frameStarts.length;

			for (int j = 0; j < frames; ++j)
			{
				// Finds the largest quad count of any frame to size the one index buffer.
				partCount = Math.max(partCount, figure.frameStarts[j] >> 24 & 0xFF);
			}
		}

		indexBuffer = ImageBank.createVertexBuffer(partCount);

		for (int i = 0; i < figures.length; ++i)
		{
			Figure figure = figures[i];
			int frames = figure.frameStarts.length;
			int parts = figure.partIds.length;
			int commandParts = 0;
			int pointTotal = 0;

			for (int k = 0; k < parts; ++k)
			{
				int id = figure.partIds[k] & 0xFFFF;
				int range = partRanges[id];

				// A zero range means the part has no command points.
				if (range != 0)
				{
					++commandParts;
					pointTotal += range >> 24 & 0xFF;
				}
			}

			if (commandParts == 0)
			{
				continue;
			}

			// Each part with points takes one count word plus two words per point, repeated for
			// every frame.
			int[] points = new int[(pointTotal * 2 + commandParts) * frames];
			figure.frameCounts = new int[frames];
			int start = 0;

			for (int j = 0; j < frames; ++j)
			{
				figure.applyFrame(j);
				int found = 0;
				int cursor = start;

				for (int k = 0; k < parts; ++k)
				{
					int id = 0xFFFF & figure.partIds[k];
					int range = partRanges[id];
					int pointCount = range >> 24 & 0xFF;
					int pos = range & 0xFFFFFF;

					if (pointCount == 0)
					{
						continue;
					}

					int flags = partFlags[id];
					int partOffset = figure.offsets[k];
					int sx = figure.scales[k * 2 + 0];
					int sy = figure.scales[k * 2 + 1];
					int angle = figure.angles[k];
					int tx = figure.translations[k * 2 + 0];
					int ty = figure.translations[k * 2 + 1];
					int first = cursor + 1;
					points[cursor] = pointCount;
					short[] commands = partCommands;
					// The command points are shifted by the part's flag offset minus its pivot,
					// then transformed like the quad corners.
					int dx = (short)(flags >> 16) - (short)(partOffset >> 16);
					int dy = (short)(flags & 0xFFFF) - (short)(partOffset & 0xFFFF);
					int cos = FixedMath.cos(angle);
					int sin = FixedMath.sin(angle);
					int m00 = FixedMath.fixedMul(cos, sx);
					int m01 = FixedMath.fixedMul(-sin, sy);
					int m10 = FixedMath.fixedMul(sin, sx);
					int m11 = FixedMath.fixedMul(cos, sy);
					int out = first;

					for (int p = 0; p < pointCount; ++p)
					{
						int px = commands[pos + 0] + dx;
						int py = commands[pos + 1] + dy;
						points[out + 0] = m00 * px + m01 * py + tx;
						points[out + 1] = px * m10 + py * m11 + ty;
						pos += 2;
						out += 2;
					}

					cursor = pointCount * 2 + first;
					++found;
				}

				// Records how many parts were written this frame and where they start; the next
				// frame continues from cursor.
				figure.frameCounts[j] = found << 24 | start;
				start = cursor;
			}
		}
	}
}
