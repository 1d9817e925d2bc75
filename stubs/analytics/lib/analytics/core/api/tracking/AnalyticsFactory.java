// Stand-in for the analytics service, which cannot be had: trackers keep their hits in memory and
// nothing is sent over the network.
package lib.analytics.core.api.tracking;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class AnalyticsFactory {

	private static AnalyticsFactory instance;
	private final Context context;

	private AnalyticsFactory(Context context) {
		this.context = context;
	}

	public static synchronized AnalyticsFactory getInstance(Context context) {
		if (instance == null)
			instance = new AnalyticsFactory(context);
		return instance;
	}

	/** The tracking id is the <string name="ga_trackingId"> of the XML config, or null. */
	public AnalyticsTracker newTracker(int xmlConfigResId) {
		String trackingId = null;
		try {
			XmlResourceParser parser = context.getResources().getXml(xmlConfigResId);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
						&& "ga_trackingId".equals(parser.getAttributeValue(null, "name")))
					trackingId = parser.nextText();
			}
			parser.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new AnalyticsTracker(trackingId);
	}
}
