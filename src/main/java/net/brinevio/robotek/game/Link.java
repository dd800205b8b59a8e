/*
 * Holds a count and two CellEntry references, with no behaviour.
 */
package net.brinevio.robotek.game;

final class Link {
    int count;
    CellEntry first;
    CellEntry second;
}
