package net.brinevio.robotek.game;

/**
 * A place name written on the campaign map (map object type 64): the label at the body sprite's
 * position. It reads only the MenuItem2 fields.
 */
public final class ByteEntity extends MenuItem2 {
}
