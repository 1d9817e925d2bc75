// Stand-in for the analytics service, which cannot be had: the tracker keeps the hits it is sent
// in memory and sends nothing over the network.
package lib.analytics.core.api.tracking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsTracker {

	private final String trackingId;
	private boolean enabled;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	AnalyticsTracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Keeps a copy of the hit, tagged with the tracking id, while the tracker is enabled. */
	public synchronized void send(Map<String, String> hit) {
		if (!enabled)
			return;
		Map<String, String> kept = new LinkedHashMap<String, String>(hit);
		kept.put("trackingId", trackingId);
		hits.add(kept);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(hits);
	}
}
