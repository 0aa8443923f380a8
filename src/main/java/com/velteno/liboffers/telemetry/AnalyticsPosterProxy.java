/*
 * Fans each telemetry event out to every AnalyticsPoster in posterImplementations, in list order,
 * after writing a debug line. The GUI callbacks of OfferGuiTelemetryHandler forward to the
 * matching log methods, so both entry points share one path. AnalyticsPostController swaps the
 * list whenever the config's telemetry streams change, so which posters receive an event depends
 * on the last list set before the call.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.annotations.EBean;

/**
 * Proxy for interaction with analytics posting. Event tracking is delegated out to concrete implementations of AnalyticsPoster
 * that are managed by the AnalyticsPostController.
 *
 */
@EBean
public class AnalyticsPosterProxy implements OfferGuiTelemetryHandler, AnalyticsPoster {
	
	/**
	 * Set only by logSessionStartEventWithData when it is called while posterImplementations is
	 * null.
	 */
	private boolean sessionStartPending = false;
	/**
	 * Starts empty rather than null, so events posted before any list is set run through zero loop
	 * iterations instead of taking the null branch.
	 */
	List<AnalyticsPoster> posterImplementations = new ArrayList<AnalyticsPoster>(3);
	
	/**
	 * Keeps the caller's list object itself, so later changes the caller makes to that list show
	 * up here; passing null makes every log method return early.
	 */
	public void setPosterImplementations(List<AnalyticsPoster> analyticsPosterImplementations) {
		this.posterImplementations = analyticsPosterImplementations;
	}
	
	/******* OfferGuiTelemetryHandler *********/
	
	@Override
	public void offerWasDisplayedWithData(Offer offer, HashMap<String, Object> data) {
		// The display, release, activate and close callbacks each forward to the log method for
		// the same event, with no other work.
		logDisplayEventForOffer(offer, data);
	}
	
	@Override
	public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data) {
		logReleaseEventForOffer(offer, data);
	}

	@Override
	public void offerWasActivatedWithData(Offer offer, HashMap<String, Object> data) {
		logActivateEventForOffer(offer, data);
	}

	@Override
	public void offerWasClosedWithData(Offer offer, HashMap<String, Object> data) {
		logCloseEventForOffer(offer, data);
	}

	/******* AnalyticsPoster *********/
	
	@Override
	public boolean isActivatedByOfferConfig(OfferConfig offerConfig) {
		// The proxy is not meant to be filtered by config: AnalyticsPostController asks only the
		// concrete posters in its own list, and calling this on the proxy throws.
		throw new IllegalStateException("Shouldn't be asking the controller, this is for the concrete implementations");
	}

	@Override
	public void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data) {
		// offer.getName() is read before the null check, so a null offer raises
		// NullPointerException before any poster sees the event; the same holds for every
		// offer-based method below.
		OffersLog.d("Offers", "PostController - logDisplayEventForOffer [offer " + offer.getName() + "]");
		
		// A null list drops the event without error; with the empty list from
		// AnalyticsPostController's initPosters, the loop simply runs zero times.
		if (posterImplementations == null) {
			return;
		}
		
		// Posters are called in list order; if one throws, the exception leaves this method and
		// the remaining posters miss the event.
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logDisplayEventForOffer(offer, data);
		}
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data) {
		OffersLog.d("Offers", "PostController - logReleaseEventForOffer [offer " + offer.getName() + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logReleaseEventForOffer(offer, data);
		}
	}

	@Override
	public void logCloseEventForOffer(Offer offer, HashMap<String, Object> data) {
		OffersLog.d("Offers", "PostController - logCloseEventForOffer [offer " + offer.getName() + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logCloseEventForOffer(offer, data);
		}
	}

	@Override
	public void logActivateEventForOffer(Offer offer, HashMap<String, Object> data) {
		OffersLog.d("Offers", "PostController - logActivateEventForOffer [offer " + offer.getName() + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logActivateEventForOffer(offer, data);
		}
	}

	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data) {
		OffersLog.d("Offers", "PostController - logAppstoreOpenEventForOffer [offer " + offer.getName() + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logAppstoreOpenEventForOffer(offer, data);
		}
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data) {
		OffersLog.d("Offers", "PostController - logWebpageOpenEventForOffer [offer " + offer.getName() + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logWebpageOpenEventForOffer(offer, data);
		}
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data) {
		OffersLog.d("Offers", "PostController - logInterstitialOpenEventForOffer [offer " + offer.getName() + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logInterstitialOpenEventForOffer(offer, data);
		}
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data) {
		OffersLog.d("Offers", "PostController - logInterstitialCloseEventForOffer [offer " + offer.getName() + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logInterstitialCloseEventForOffer(offer, data);
		}
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data) {
		OffersLog.d("Offers", "PostController - logInterstitialClickThruEventForOffer [offer " + offer.getName() + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logInterstitialClickThruEventForOffer(offer, data);
		}
	}

	@Override
	public void logEmbedOpenForUrl(String url) {
		// The embed methods take only a URL or game id and pass it unchanged to each poster.
		OffersLog.d("Offers", "PostController - logEmbedOpenForUrl [url " + url + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logEmbedOpenForUrl(url);
		}
	}

	@Override
	public void logEmbedCloseForUrl(String url) {
		OffersLog.d("Offers", "PostController - logEmbedCloseForUrl [url " + url + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logEmbedCloseForUrl(url);
		}
	}

	@Override
	public void logEmbedActivateForGameId(String gameId) {
		OffersLog.d("Offers", "PostController - logEmbedActivateForGameId [gameId " + gameId + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logEmbedActivateForGameId(gameId);
		}
	}

	@Override
	public void logEmbedActivateForUrl(String url) {
		OffersLog.d("Offers", "PostController - logEmbedActivateForUrl [url " + url + "]");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logEmbedActivateForUrl(url);
		}
	}

	@Override
	public void logEmbedActivateForFacebook() {
		// Facebook and Twitter activations carry no data, so only the event itself reaches the
		// posters.
		OffersLog.d("Offers", "PostController - logEmbedActivateForFacebook");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logEmbedActivateForFacebook();
		}
	}

	@Override
	public void logEmbedActivateForTwitter() {
		OffersLog.d("Offers", "PostController - logEmbedActivateForTwitter");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logEmbedActivateForTwitter();
		}
	}
	
	@Override
	public void logSessionStartEventWithData(HashMap<String, String> data) {
		OffersLog.d("Offers", "PostController - logSessionStartEvent");
		if (posterImplementations == null) {
			// Unlike the other methods, a session start with no list is recorded in
			// sessionStartPending before the event is dropped.
			sessionStartPending = true;
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			// Session data is a String-to-String map, unlike the Object-valued maps of the offer
			// events.
			poster.logSessionStartEventWithData(data);
		}
	}
	
	@Override
	public void logPurchaseConversionEventWithData(HashMap<String, Object> data) {
		// Purchase conversions carry no offer, so the debug line has no name to read and only the
		// data map is forwarded.
		OffersLog.d("Offers", "PostController - logPurchaseConversionEventWithData");
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.logPurchaseConversionEventWithData(data);
		}
	}

	@Override
	public void flushEvents() {
		// flushEvents writes no debug line and only asks each active poster to flush; a null list
		// makes it a no-op.
		if (posterImplementations == null) {
			return;
		}
		
		for (AnalyticsPoster poster : posterImplementations) {
			poster.flushEvents();
		}
	}
}
