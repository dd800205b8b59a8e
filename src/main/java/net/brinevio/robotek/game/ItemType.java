package net.brinevio.robotek.game;

/**
 * A product of the in-app store: its id in the store tables, the billing product id and sku, and
 * the name shown when it is granted.
 */
public final class ItemType {
	public String id;
	public String productId;
	public String sku;
	public String name;
}
