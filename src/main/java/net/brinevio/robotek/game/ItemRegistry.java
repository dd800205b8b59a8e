package net.brinevio.robotek.game;

/**
 * The catalogue of in-app products, filled from the store tables as they load; looks a product up
 * by its id, product id or sku.
 */
public final class ItemRegistry {
	public static final ItemRegistry instance = new ItemRegistry();

	private final ObjectMap items = new ObjectMap();

	/** Adds the product with this id (also its billing product id and sku), unless it is known. */
	public void add(String id, String name) {
		if (id != null && items.get(id) == null) {
			ItemType item = new ItemType();
			item.id = item.productId = item.sku = id;
			item.name = name;
			items.put(id, item);
		}
	}

	public ItemType find(String key) {
		return key == null ? null : (ItemType) items.get(key);
	}
}
