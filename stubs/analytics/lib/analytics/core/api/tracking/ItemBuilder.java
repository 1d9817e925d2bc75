// Stand-in for the analytics service, which cannot be had: builds the e-commerce item hit that
// AnalyticsTracker.send keeps.
package lib.analytics.core.api.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers an item hit as an ordered string map; each setter stores one key, build returns a copy.
 */
public class ItemBuilder {

	private final Map<String, String> hit = new LinkedHashMap<String, String>();

	public ItemBuilder() {
		hit.put("type", "item");
	}

	public ItemBuilder setTransactionId(String id) {
		hit.put("transactionId", id);
		return this;
	}

	public ItemBuilder setName(String name) {
		hit.put("name", name);
		return this;
	}

	public ItemBuilder setSku(String sku) {
		hit.put("sku", sku);
		return this;
	}

	public ItemBuilder setCategory(String category) {
		hit.put("category", category);
		return this;
	}

	public ItemBuilder setPrice(double price) {
		hit.put("price", Double.toString(price));
		return this;
	}

	public ItemBuilder setQuantity(long quantity) {
		hit.put("quantity", Long.toString(quantity));
		return this;
	}

	public ItemBuilder setCurrencyCode(String currencyCode) {
		hit.put("currencyCode", currencyCode);
		return this;
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(hit);
	}
}
