/*
 * Plain data holder for one store entry, filled by StoreScreen.readFrom.
 */
package net.brinevio.robotek.game;

import mojo.Element;

public final class StoreItem extends Element {
	public int id;
	public String productId, label;
	public int iconId, tileIndex;
	public int color;
	public String defaultLabel;
}
