package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.http.ConversionControllerImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.OfferConfigUpdateObserver;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.VeltenoDependencyException;
import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Manages the flow of events to the active analytics streams. The controller works by delegating event posting 
 * to the concrete poster instances in the posters list. When the telemetry streams in the game's OfferConfig
 * change, the list of active posters is rebuilt.
 */
@EBean
public class AnalyticsPostController implements OfferConfigUpdateObserver {
	
	@RootContext
    Context context;
	
	@Bean UuidManager uuidManager;
	@Bean AnalyticsPosterProxy posterProxy;
	@Bean(ConversionControllerImpl.class) ConversionController conversionController;
	
	@Bean(ConversionAnalyticsPoster.class) AnalyticsPoster conversionPoster;
	@Bean(GoogleAnalyticsPoster.class) AnalyticsPoster googleAnalyticsPoster;
	
	List<AnalyticsPoster> posters;
	OfferConfig offerConfig;
	
	/**
	 * Initialises the posters list and starts the proxy with no active posters.
	 */
	@AfterInject void initPosters() {
		// This order is the order in which events reach the active posters, since
		// buildActivePosters keeps it.
		posters = new ArrayList<AnalyticsPoster>(2);
		posters.add(googleAnalyticsPoster);
		posters.add(conversionPoster);
		// An empty list rather than null means events before the first config are dropped, and a
		// session start is not marked pending.
		posterProxy.setPosterImplementations(new ArrayList<AnalyticsPoster>(0));
	}
	
	/**
	 * Checks that the Google Analytics framework is available by fetching its instance.
	 */
	@AfterInject void initAnalytics () {
		// Fails at injection with VeltenoDependencyException if Google Analytics can't be
		// loaded, rather than on the first config update.
		getGoogleAnalyticsInstance();
	}
	
	/**
	 * Reflective getter for the Google Analytics instance
	 * 
	 * @return the GoogleAnalytics instance for the root context
	 * @throws VeltenoDependencyException if Google Analytics can't be loaded
	 */
	private GoogleAnalytics getGoogleAnalyticsInstance () {
		GoogleAnalytics ga = null;
		try {
		    Class<?> gaCls = Class.forName("com.google.android.gms.analytics.GoogleAnalytics");
		    Method getInstance = gaCls.getMethod("getInstance", Context.class);
		    // getInstance is static, so the receiver is null.
		    ga = (GoogleAnalytics) (getInstance.invoke(null, context));
		} catch (ClassNotFoundException e) {
			throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);
		} catch (NoSuchMethodException e) {
			throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);
		} catch (IllegalAccessException e) {
			throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);
		} catch (InvocationTargetException e) {
			throw new VeltenoDependencyException("Failed to setup GoogleAnalytics class. Please ensure GoogleAnalytics from the Google Player Services library is being included in the build", e);
		}
		return ga;
	}
	
	/**
	 * Both getters return the same proxy, so either view follows the poster list this controller
	 * swaps in.
	 */
	public AnalyticsPoster getAnalyticsPoster() {
		return posterProxy;
	}
	
	public OfferGuiTelemetryHandler getOfferGuiTelemetryHandler() {
		return posterProxy;
	}

    /**
     * OfferConfig update notification hook. Rebuilds the active posters when the telemetry streams have changed.
     * 
     * @param offerConfig	the new config
     */
	@Override
	public void offerConfigUpdated(OfferConfig offerConfig) {
		// The first config always builds posters; later configs do so only when their telemetry
		// streams differ by equals. The stored config's streams must be non-null.
		if (this.offerConfig == null || this.offerConfig.getTelemetryStreams().equals(offerConfig.getTelemetryStreams()) == false) {
			// Must be stored before building, because GoogleAnalyticsPoster.init reads
			// this.offerConfig.
			this.offerConfig = offerConfig;
			List<AnalyticsPoster> newPosters = buildActivePosters(offerConfig);
			posterProxy.setPosterImplementations(newPosters);
		} else {
			// store the offerConfig for future compares when the config updates next time
			this.offerConfig = offerConfig;
		}
	}
	
	/**
	 * Builds and returns a list of active posters based on the telemetry streams laid out in the OfferConfig. Each
	 * active poster is initialised with the config data.
	 * 
	 * @param offerConfig the new config
	 * @return the posters activated by the config
	 */
	private List<AnalyticsPoster> buildActivePosters(OfferConfig offerConfig) {
		List<AnalyticsPoster> newPosters = new ArrayList<AnalyticsPoster>(posters.size());
		OffersLog.d("Offers", "AnalyticsPostController - new telemetry streams from OfferConfig [" + offerConfig.getTelemetryStreams() + "]");
		for (AnalyticsPoster poster : posters) {
			if (poster.isActivatedByOfferConfig(offerConfig)) {
				newPosters.add(poster);
				if (poster instanceof ConversionAnalyticsPoster) {
					((ConversionAnalyticsPoster) poster).init(conversionController, posterProxy);
				} else if (poster instanceof GoogleAnalyticsPoster) {
					// The instance is fetched again on each rebuild, so a missing library throws
					// here as well.
					GoogleAnalytics gai = getGoogleAnalyticsInstance();
					try	{ 
						((GoogleAnalyticsPoster) poster).init(this.offerConfig, context, gai); 
					} catch (Throwable e) { 
						// Any failure in init, errors included, surfaces as IllegalStateException
						// and aborts the whole rebuild, leaving the proxy's previous posters in
						// place.
						throw new IllegalStateException("Failed to initialise GoogleAnalyticsPoster", e); 
					}
				}
			}
		}
		return newPosters;
	}

}
