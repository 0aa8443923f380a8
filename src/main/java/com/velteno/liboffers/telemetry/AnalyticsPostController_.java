/*
 * Creates AnalyticsPostController instances tied to a Context. The constructor and rebind both run
 * init_, which fills each bean field from its class's getInstance_ factory and then runs
 * initPosters before initAnalytics.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionControllerImpl_;
import com.velteno.liboffers.user.UuidManager_;

public final class AnalyticsPostController_ extends AnalyticsPostController {
	private Context context_;

	private AnalyticsPostController_(Context context) {
		context_ = context;
		init_();
	}

	public static AnalyticsPostController_ getInstance_(Context context) {
		return new AnalyticsPostController_(context);
	}

	private void init_() {
		conversionController = ConversionControllerImpl_
				.getInstance_(context_);
		posterProxy = AnalyticsPosterProxy_
				.getInstance_(context_);
		googleAnalyticsPoster = GoogleAnalyticsPoster_
				.getInstance_(context_);
		uuidManager = UuidManager_
				.getInstance_(context_);
		conversionPoster = ConversionAnalyticsPoster_
				.getInstance_(context_);
		// Set before initAnalytics, which passes this context to the reflective GoogleAnalytics
		// getInstance call.
		context = context_;
		initPosters();
		initAnalytics();
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}
}
