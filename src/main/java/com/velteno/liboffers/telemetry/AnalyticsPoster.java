/*
 * One implementation serves one telemetry stream. A caller can check isActivatedByOfferConfig to
 * see whether the stream applies to a config. The log methods cover offer events, embed events,
 * session start and purchase conversion, and flushEvents is a separate call.
 */
package com.velteno.liboffers.telemetry;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.HashMap;

/**
 * Posts the offers' analytics events to one telemetry stream.
 */
public interface AnalyticsPoster {

	/**
	 * The offer config decides whether this stream is used.
	 */
	boolean isActivatedByOfferConfig(OfferConfig offerConfig);

	void logDisplayEventForOffer(Offer offer, HashMap<String, Object> data);

	void logReleaseEventForOffer(Offer offer, HashMap<String, Object> data);

	void logCloseEventForOffer(Offer offer, HashMap<String, Object> data);

	void logActivateEventForOffer(Offer offer, HashMap<String, Object> data);

	void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data);

	void logWebpageOpenEventForOffer(Offer offer, HashMap<String, Object> data);

	void logInterstitialOpenEventForOffer(Offer offer, HashMap<String, Object> data);

	void logInterstitialCloseEventForOffer(Offer offer, HashMap<String, Object> data);

	void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String, Object> data);

	void logEmbedOpenForUrl(String url);

	void logEmbedCloseForUrl(String url);

	void logEmbedActivateForGameId(String gameId);

	void logEmbedActivateForUrl(String url);

	void logEmbedActivateForFacebook();

	void logEmbedActivateForTwitter();

	/**
	 * Session start data maps strings to strings, unlike the string-to-object maps of the other
	 * events.
	 */
	void logSessionStartEventWithData(HashMap<String, String> data);

	void logPurchaseConversionEventWithData(HashMap<String, Object> data);

	void flushEvents();
}
