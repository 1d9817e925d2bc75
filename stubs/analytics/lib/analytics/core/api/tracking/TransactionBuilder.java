// Stand-in for the analytics service, which cannot be had: builds the e-commerce transaction hit
// that AnalyticsTracker.send keeps.
package lib.analytics.core.api.tracking;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gathers a transaction hit as an ordered string map; each setter stores one key, build returns a
 * copy.
 */
public class TransactionBuilder {

	private final Map<String, String> hit = new LinkedHashMap<String, String>();

	public TransactionBuilder() {
		hit.put("type", "transaction");
	}

	public TransactionBuilder setTransactionId(String id) {
		hit.put("transactionId", id);
		return this;
	}

	public TransactionBuilder setAffiliation(String affiliation) {
		hit.put("affiliation", affiliation);
		return this;
	}

	public TransactionBuilder setRevenue(double revenue) {
		hit.put("revenue", Double.toString(revenue));
		return this;
	}

	public TransactionBuilder setTax(double tax) {
		hit.put("tax", Double.toString(tax));
		return this;
	}

	public TransactionBuilder setShipping(double shipping) {
		hit.put("shipping", Double.toString(shipping));
		return this;
	}

	public TransactionBuilder setCurrencyCode(String currencyCode) {
		hit.put("currencyCode", currencyCode);
		return this;
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(hit);
	}
}
