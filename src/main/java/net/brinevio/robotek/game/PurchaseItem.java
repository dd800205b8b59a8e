/*
 * Holds one purchase record filled in through its setters; find looks it up by product id, and
 * isPurchased, isSuccess and isValid all give the same test, the state being 0.
 */
package net.brinevio.robotek.game;

/**
 * One purchase reported by the billing service: product id, order key, time and state
 * (0 = purchased, 1 = cancelled, 2 = refunded).
 */
public final class PurchaseItem {
	private int type;
	private String productId;
	private String productKey;
	private long timestamp;

	/**
	 * Returns the first item whose id equals productId, or null when none matches or items is
	 * empty; productId and every entry scanned must be non-null.
	 */
	public static PurchaseItem find(PurchaseItem[] items, String productId) {
		for (int i = 0; i < items.length; i++) {
			if (productId.equals(items[i].productId)) {
				return items[i];
			}
		}
		return null;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getProductId() {
		return productId;
	}

	public boolean isPurchased() {
		return type == 0;
	}

	public boolean isSuccess() {
		return isPurchased();
	}

	public boolean isValid() {
		return isPurchased();
	}
}
