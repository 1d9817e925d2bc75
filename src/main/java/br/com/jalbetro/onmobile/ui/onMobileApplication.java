/*
 * Process-wide setup, run once when the app starts: crash reporting through ACRA, sending JSON by
 * HTTP PUT; an analytics tracker kept in static fields; and the onLibrary context. onTerminate
 * closes the shared database.
 */
package br.com.jalbetro.onmobile.ui;

import android.app.Application;

import br.com.jalbetro.onmobile.BuildConfig;
import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.util.onLibrary;
import lib.analytics.core.api.tracking.AnalyticsFactory;
import lib.analytics.core.api.tracking.AnalyticsTracker;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(formUri = "https://crash-reports.example/acra-storage", 
	reportType = HttpSender.Type.JSON, httpMethod = HttpSender.Method.PUT, 
	buildConfigClass = BuildConfig.class)
public class onMobileApplication extends Application {

	/**
	 * Static, so any class can reach them, but they are null until onCreate has run.
	 */
	public static AnalyticsFactory analytics;
	public static AnalyticsTracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialized first, so failures later in this method are already reported.
		ACRA.init(this);

		analytics = AnalyticsFactory.getInstance(this);
		tracker = analytics.newTracker(R.xml.analytics_app_config);
		tracker.setEnabled(true);

		onLibrary.initContext(this);
	}

	@Override
	public void onTerminate() {

		// The platform calls onTerminate only in emulated processes, not on real devices.
		AppDatabase.closeDatabase();
		super.onTerminate();
	}

}
