package mojo;

import net.brinevio.robotek.game.AuthDialogListener;
import net.brinevio.robotek.game.ImageBank;
import net.brinevio.robotek.game.Matrix4;

/**
 * A rectangular region of a {@link Texture}, drawn as a quad from a shared vertex buffer.
 */
public final class Sprite extends Element {

  /**
   * Count of quads in the shared vertex pool. Each quad takes 16 ints, and the pool only grows
   * because slots are never freed.
   */
  private static int poolCount;

  private static int[] vertexData;

  private static VertexBuffer vertexBuffer;

  private static final Matrix tempMatrix = new Matrix();

  Texture texture;

  private int offsetX;

  private int offsetY;

  private int width;

  private int height;

  private int tint = -1;

  /**
   * Corner of the quad relative to the draw position, in pixels; setAnchor moves it.
   */
  private int anchorX;

  private int anchorY;

  /**
   * First vertex index of this sprite's quad (quad index times 4), or -1 while no quad has been
   * allocated.
   */
  private int slot = -1;

  protected Sprite() {
  }

  @Override
  public final void release() {
    if (texture != null) {
      texture.release();
      texture = null;
    }
  }

  public final boolean isDone() {
    // Also true once the sprite is released, because release clears the texture.
    return texture == null || texture.pending == 0;
  }

  /**
   * Get sprite X offset within texture.
   */
  public final int getOffsetX() {
    return offsetX;
  }

  /**
   * Get sprite Y offset within texture.
   */
  public final int getOffsetY() {
    return offsetY;
  }

  /**
   * Get sprite width in pixels.
   */
  public final int getWidth() {
    return width;
  }

  /**
   * Get sprite height in pixels.
   */
  public final int getHeight() {
    return height;
  }

  /**
   * Get sprite texture.
   */
  public final Texture getTexture() {
    return texture;
  }

  public final int getTint() {
    return tint;
  }

  public final void setTint(int tint) {
    this.tint = tint;
  }

  /**
   * Set the tint from a straight ARGB colour, premultiplied, with its alpha masked by alphaLevels - 1.
   *
   * @param argb
   *          straight ARGB colour
   * @param alphaLevels
   *          alpha levels kept (256 keeps the alpha whole)
   */
  public final void setTint(int argb, int alphaLevels) {
    tint = AuthDialogListener.premultiply(argb, alphaLevels);
  }

  /**
   * Create new sprite that is part of this one, with given X and Y offset and new width and height.
   * The texture is taken from this sprite.
   *
   * @param offsetX
   *          sprite X offset within this one
   * @param offsetY
   *          sprite Y offset within this one
   * @param width
   *          new sprite width
   * @param height
   *          new sprite height
   */
  final Sprite spawnChild(int offsetX, int offsetY, int width, int height) {
    Sprite dst = new Sprite();

    dst.offsetX = this.offsetX + offsetX;
    dst.offsetY = this.offsetY + offsetY;

    dst.width = width;
    dst.height = height;

    dst.texture = texture;

    // The child gets its own quad. Offsets add to this sprite's, so a parent at 32,0 plus 8,8
    // gives 40,8.
    dst.slot = allocateSlot(dst);

    return dst;
  }

  /**
   * Draw sprite with given {@link Matrix4} transformation.
   */
  public final void drawWithMatrix(Matrix4 matrix) {
    Graphics graphics = Graphics.instance;

    graphics.setColor(tint);
    graphics.applyMatrix(matrix);
    graphics.bindTexture(texture);

    draw(graphics);
  }

  /**
   * Draw sprite using the given matrix as a transformation.
   *
   * @param matrix
   *          transformation
   */
  public final void drawTransformed(Matrix matrix) {
    Graphics graphics = Graphics.instance;

    graphics.setColor(tint);
    graphics.applyMatrix(matrix);
    graphics.bindTexture(texture);

    draw(graphics);
  }

  /**
   * Draw sprite anchored to given screen-space X and Y coordinates. Anchor flags are passed to specify which area should be located at the target screen location.
   * Flags: 0x10 horizontal centre, 2 right, 0x20 vertical centre, 8 bottom.
   *
   * @param targetX
   *          target screen-space X coordinate
   * @param targetY
   *          target screen-space Y coordinate
   * @param anchor
   *          flags for how the sprite position should be anchored
   */
  public final void drawAnchored(int targetX, int targetY, int anchor) {
    // Centre wins over right when both flags are set. Halving with >> 1 rounds down, so width 7
    // shifts by 3.
    if ((anchor & 0x10) != 0) {
      targetX -= width >> 1;
    } else if ((anchor & 2) != 0) {
      targetX -= width;
    }

    if ((anchor & 0x20) != 0) {
      targetY -= height >> 1;
    } else if ((anchor & 8) != 0) {
      targetY -= height;
    }

    Graphics graphics = Graphics.instance;

    graphics.setColor(tint);
    // Shifting by 16 turns whole pixels into 16.16 fixed point, so 5 becomes 327680.
    graphics.translateFixed((targetX) << 16, (targetY) << 16);
    graphics.bindTexture(texture);

    draw(graphics);
  }

  /**
   * Draw sprite anchored to given screen-space X and Y coordinates. Anchor flags are passed to specify which area should be located at the target screen location. This version allows the sprite to be transformed during drawing by another matrix.
   *
   * @param targetX
   *          target screen-space X coordinate
   * @param targetY
   *          target screen-space Y coordinate
   * @param anchor
   *          flags for how the sprite position should be anchored
   * @param matrix
   *          transformation to apply to the sprite before drawing it
   */
  public final void drawAnchoredTransformed(int targetX, int targetY, int anchor, Matrix matrix) {
    int anchorX, anchorY;

    if ((anchor & 0x10) != 0) {
      anchorX = -(width >> 1);
    } else if ((anchor & 2) != 0) {
      anchorX = -width;
    } else {
      anchorX = 0;
    }

    if ((anchor & 0x20) != 0) {
      anchorY = -(height >> 1);
    } else if ((anchor & 8) != 0) {
      anchorY = -height;
    } else {
      anchorY = 0;
    }

    // The shared static matrix is overwritten on every call, so the caller's matrix is left
    // unchanged. The anchor offset goes in before the target translation.
    tempMatrix.set(matrix);
    tempMatrix.translateOffset(anchorX << 16, anchorY << 16);
    tempMatrix.translate(targetX << 16, targetY << 16);

    Graphics graphics = Graphics.instance;

    graphics.setColor(tint);
    graphics.applyMatrix(tempMatrix);
    graphics.bindTexture(texture);

    draw(graphics);
  }

  /**
   * Load the image file at the given asset path as a sprite of the whole image.
   */
  public static Sprite load(String name) {
    Texture texture = Texture.load(name);
    Sprite sprite = new Sprite();
    sprite.init(0, 0, texture.getWidth(), texture.getHeight(), texture);
    return sprite;
  }

  /**
   * True while the sprite has nothing to draw: released, or its texture still loading.
   */
  public final boolean isEmpty() {
    return texture == null || texture.pending != 0;
  }

  public final void setColor(int color) {
    setTint(color);
  }

  /**
   * Set where the quad sits around the draw position, per axis: -1 left or top edge, 0 centre,
   * 1 right or bottom edge.
   */
  public final void setAnchor(int x, int y) {
    anchorX = -(x + 1) * width / 2;
    anchorY = -(y + 1) * height / 2;
    if (slot != -1) {
      writeSlot(slot / 4, this);
    }
  }

  public final void draw(Matrix matrix) {
    drawTransformed(matrix);
  }

  public final void draw(Matrix4 matrix) {
    drawWithMatrix(matrix);
  }

  public final void drawAt(int targetX, int targetY, int anchor) {
    drawAnchored(targetX, targetY, anchor);
  }

  /**
   * Allocate the sprite's vertex slot if it has none yet.
   */
  @Override
  public final void run() {
    if (slot == -1) {
      slot = allocateSlot(this);
    }
  }

  /**
   * Perform sprite draw with the given graphics interface. Bind the shared vertex buffer and draw this sprite's slot.
   */
  private void draw(Graphics graphics) {
    // Nothing is drawn while the sprite has no slot. It is queued instead, and run allocates the
    // slot later.
    if (slot == -1) {
      // No slot allocated yet; hand the sprite to the activity.
      GameActivity.queueSprite(this);
    } else {
      // 5 is the triangle strip primitive.
      graphics.bindBuffer(vertexBuffer, 0);
      graphics.drawPrimitives(5, slot, 4);
    }
  }

  final void init(int offX, int offY, int width, int height, Texture texture) {
    this.offsetX = offX;
    this.offsetY = offY;

    this.width = width;
    this.height = height;

    this.texture = texture;

    if (slot == -1) {
      slot = allocateSlot(this);
    } else {
      // The slot holds a vertex index, so dividing by 4 gives the quad index that writeSlot
      // expects.
      writeSlot(slot / 4, this);
    }
  }

  private static int allocateSlot(Sprite sprite) {
    Graphics graphics = Graphics.instance;

    // The pool is created on first use with room for 64 quads. Buffer sizes are in bytes, so 1024
    // ints need 4096 bytes.
    if (vertexBuffer == null) {
      // Initial pool size is 64.
      vertexData = new int[64 * 16];
      vertexBuffer = Graphics.createBuffer(GlConstants.POS_TEX, vertexData.length * 4, false);
    } else if (poolCount == vertexData.length / 16) {
      // Double the pool size if it's full.
      int[] newData = new int[poolCount * 2 * 16];

      GameActivity.arrayCopy(vertexData, 0, newData, 0, poolCount * 16);
      vertexData = newData;

      // The old buffer is replaced rather than resized, so every existing quad is written again
      // into the new one.
      vertexBuffer.release();

      vertexBuffer = Graphics.createBuffer(GlConstants.POS_TEX, vertexData.length * 4, false);
      vertexBuffer.write(vertexData, 0, 0, poolCount * 16);
    }

    int slotId = poolCount++;
    writeSlot(slotId, sprite);

    return slotId * 4;
  }

  private static void writeSlot(int id, Sprite sprite) {
    // Each quad is 16 ints long. Sizes are written as 16.16 fixed point, and texture placement
    // starts two ints further in.
    int offset = id * 16;

    ImageBank.writeSize(vertexData, offset, 4, sprite.anchorX << 16, sprite.anchorY << 16, sprite.anchorX + sprite.width << 16, sprite.anchorY + sprite.height << 16);
    ImageBank.writePlacement(vertexData, offset + 2, 4, sprite.texture, sprite.offsetX, sprite.offsetY, sprite.width, sprite.height);

    vertexBuffer.write(vertexData, offset, offset, 16);
  }

}
