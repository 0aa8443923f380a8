/*
 * Builds AnalyticsPosterProxy instances bound to a Context; the constructor and rebind store the
 * context and call setUp, which is empty.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

public final class AnalyticsPosterProxy_ extends AnalyticsPosterProxy {
	private Context context;

	private AnalyticsPosterProxy_(Context context) {
		this.context = context;
		setUp();
	}

	public static AnalyticsPosterProxy_ getInstance_(Context context) {
		return new AnalyticsPosterProxy_(context);
	}

	private void setUp() {

	}

	public void rebind(Context context) {
		this.context = context;
		setUp();
	}
}
