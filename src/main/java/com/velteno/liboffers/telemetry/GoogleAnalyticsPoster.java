/*
 * Sends offer, embed and purchase conversion telemetry to Google Analytics through one Tracker.
 * init reads the OfferConfig switches and builds and configures the tracker only when page views
 * or events are enabled; every send method then uses that tracker. Each event sets a screen name
 * built from its details, sends an AppView hit when page views are on and an Event hit when events
 * are on, then clears the screen name. Embed activate events reuse the URL stored by the last
 * embed open or close, so one of those must come first.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.DeviceUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class GoogleAnalyticsPoster implements AnalyticsPoster {

	/**
	 * Created only by init when at least one Google stream is enabled; every send path
	 * dereferences it.
	 */
	private Tracker tracker;

	/**
	 * Each flag gates one hit type on its own, so a single event can produce zero, one or two
	 * hits.
	 */
	private boolean googleEventsEnabled = false;
	private boolean pageViewsEnabled = false;

	@Bean UuidManager uuidManager;
	/**
	 * Set by embed open and close, and read by the four embed activate methods, which throw
	 * IllegalStateException while it is unset or empty.
	 */
	private String lastUsedEmbedUrl = null;

	GoogleAnalytics analytics; // GoogleAnalytics instance.

	/**
	 * Throws IllegalStateException when a Google stream is enabled but the config has no Google
	 * account. When neither stream is on, nothing is stored and the tracker stays null.
	 */
	public void init(OfferConfig config, Context context, GoogleAnalytics analytics)
	{
		googleEventsEnabled = config.telemetryStreamsGoogleEventsEnabled();
		pageViewsEnabled = config.telemetryStreamsGooglePageViewsEnabled();

		if (pageViewsEnabled || googleEventsEnabled) {

			this.analytics = analytics;

			// Set dispatch period.
			this.analytics.setLocalDispatchPeriod(10);

			String ga_id = config.getGoogleAccount();
			if (ga_id == null || ga_id.isEmpty()) {
				throw new IllegalStateException("No google account set in OfferConfig");
			}
			else {
				tracker =  this.analytics.newTracker(ga_id);

				// A null or zero throttle leaves the tracker's default sample rate; any other
				// value is passed as the sample percentage, so 25 becomes 25.0.
				Integer trackingRate = config.getTelemetryThrottle();
				if (trackingRate != null && trackingRate != 0) {
					tracker.setSampleRate((double)(int)trackingRate);
				}

				// The app id is the application name, and sendConversionEvent later reads it back
				// from the "&aid" field as its client id.
				String app_id = DeviceUtils.getApplicationName(context);
				tracker.setAppId(app_id);

				String app_name = app_id;

				// A non-empty game name replaces the application name for the app name and
				// dimension 1, but not for the app id.
				if(config.getGameName() != null && config.getGameName().length() > 0)
				{
					app_name = config.getGameName(); // Use game name to override app_name with.
				}

				tracker.setAppName(app_name);

				// CD 1 : AppName
				String cd1 = "&cd" + String.valueOf(1);
				tracker.set(cd1, app_name);

				String app_version = DeviceUtils.getApplicationVersion(context);
				// Dimension 2 and the app version are skipped when the version lookup returns
				// null.
				if (app_version != null)
				{
					// CD 2 : AppVersion
					String cd2 = "&cd" + String.valueOf(2);
					tracker.set(cd2, app_version);
					tracker.setAppVersion(app_version);
				}

				// CD 4 : LibOffersVersion
				String cd4 = "&cd" + String.valueOf(4);
				tracker.set(cd4, Config.getSDKString());

				if(config.getWebAppVersion() != null && config.getWebAppVersion().length() > 0)
				{
					String cd14 = "&cd" + String.valueOf(14);
					tracker.set(cd14, config.getWebAppVersion());
				}

				// Runs on a background thread through @Background, so dimension 13 may not yet be
				// set on hits sent soon after init.
				setAdvertisingIdAvailabilityInBackground();

				tracker.enableAdvertisingIdCollection(true);

			}
		}
	}

	@Override
	public boolean isActivatedByOfferConfig(OfferConfig config) {
		return config.telemetryStreamsGoogleEventsEnabled() || config.telemetryStreamsGooglePageViewsEnabled();
	}

	/**
	 * Throws IllegalArgumentException on a null offer or data map, or on an empty event name or
	 * category. The 0-based "index" from data is sent 1-based. For example, with category "offer",
	 * event "display", offer name "Foo", image "a.png", no index and split group "B", the screen
	 * name is "/offer/display/Foo/a.png/1/B" and the event value is 1.
	 */
	private void sendOfferEvent(Offer offer, HashMap<String,Object> data, String eventName, String eventCategory) {

        if (offer == null) {
            throw new IllegalArgumentException("Null offer");
        }

        if (data == null) {
            throw new IllegalArgumentException("Null data");
        }

        if (eventName == null || eventName.isEmpty()) {
            throw new IllegalArgumentException("Invalid event " + eventName);
        }

        if (eventCategory == null || eventCategory.isEmpty()) {
            throw new IllegalArgumentException("Invalid category " + eventCategory);
        }

		Integer index = 0;
		if (data.containsKey("index")) {
			index = (Integer)data.get("index");
		}

		index++;

		int iconIndex = 0;
		if (data.containsKey("iconIndex")) {
			iconIndex = (Integer)data.get("iconIndex");
		}

		// A null offer name is reported as "unknown" in both the screen name and dimension 9.
		String offerName = "unknown";
		if (offer.getName() != null) {
			offerName = offer.getName();
		}

		String imageName = offer.offerImageName(iconIndex);

		String screenName =
			"/" + eventCategory + "/" + eventName +
			"/" + offerName +
			"/" + imageName +
			"/" + Integer.toString(index) +
			"/" + offer.getSplitGroup();

		// Values set on the tracker carry over to later hits, so the screen name set here is
		// cleared once both sends are done.
		tracker.setScreenName(screenName);

		if (pageViewsEnabled) {
			tracker.send(new HitBuilders.AppViewBuilder()
				.setCustomDimension(11, eventCategory)
				.setCustomDimension(10, eventName)
				.setCustomDimension(9, offerName)
				.setCustomDimension(7, imageName)
				.setCustomDimension(8, Integer.toString(index))
				.setCustomDimension(6, offer.getSplitGroup())
				.build());
		}

		if (googleEventsEnabled) {
			tracker.send(new HitBuilders.EventBuilder()
				.setCategory(eventCategory)
				.setAction(eventName)
				.setLabel(offerName)
				.setValue(index)
				.setCustomDimension(11, eventCategory)
				.setCustomDimension(10, eventName)
				.setCustomDimension(9, offerName)
				.setCustomDimension(7, imageName)
				.setCustomDimension(8, Integer.toString(index))
				.setCustomDimension(6, offer.getSplitGroup())
				.build());
		}

		tracker.setScreenName(null);

	}

	private void sendEmbedEvent(String action, String label, String embedSourceId) {

        if (action == null || action.isEmpty()) {
            throw new IllegalArgumentException("Invalid action parameter " + action);
        }

        if (embedSourceId == null || embedSourceId.isEmpty()) {
            throw new IllegalArgumentException("Invalid embedSourceId parameter " + embedSourceId);
        }

        String pageSafe_embedSourceId = embedSourceId;
        String pageSafe_label = label;
        try {
            pageSafe_embedSourceId =  URLEncoder.encode(embedSourceId, "UTF-8");
            if (label != null) {
                pageSafe_label = URLEncoder.encode(label, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Fall back to the unencoded values
            pageSafe_label = label;
            pageSafe_embedSourceId = embedSourceId;
        }

        String screenName = "/embed/" + action + "/" + pageSafe_embedSourceId;
        if (pageSafe_label != null && !pageSafe_label.isEmpty()) {
            screenName = "/embed/" + action + "/" + pageSafe_label + "/" + pageSafe_embedSourceId;
        }

		tracker.setScreenName(screenName);

		if (pageViewsEnabled) {
			tracker.send(new HitBuilders.AppViewBuilder()
					.setCustomDimension(11, "embed")
					.setCustomDimension(10, action)
					.build());
		}

		// The event label is the raw label when one is given, otherwise the raw source id, and
		// never the encoded forms.
		if (googleEventsEnabled) {

			String l = embedSourceId;
            if (pageSafe_label != null && !pageSafe_label.isEmpty()) {
                l = label;
            }

			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("embed")
					.setAction(action)
					.setLabel(l)
					.setValue(0)
					.setCustomDimension(11, "embed")
					.setCustomDimension(10, action)
					.build());
		}

		tracker.setScreenName(null);

	}

	/**
	 * Requires a non-empty "sourceId" in data and a non-empty app id on the tracker, and throws
	 * IllegalArgumentException otherwise.
	 */
	private void sendConversionEvent(HashMap<String,Object> data) {

		if (data == null) {
			throw new IllegalArgumentException("No data for conversion event");
		}

		String clientId = tracker.get("&aid");

		String sourceId = null;
		if (data.containsKey("sourceId")) {
			sourceId = (String)data.get("sourceId");
		}

		if (sourceId == null || sourceId.isEmpty()) {
			throw new IllegalArgumentException("No source ID");
		}

		if (clientId == null || clientId.isEmpty()) {
			throw new IllegalArgumentException("No target ID");
		}

		String imageName = null;
		String splitGroup = null;

		// If only one of splitGroup or imageName is in data, the other becomes "unknown", so the
		// long screen name is used whenever either key is present. For example, source s1, client
		// app and imageName i.png alone give "/offer/conversion/s1/app/i.png/unknown".
		if (data.containsKey("splitGroup")) {
			splitGroup = (String)data.get("splitGroup");
			imageName = "unknown";
		}

		if (data.containsKey("imageName")) {
			imageName = (String)data.get("imageName");
			if (splitGroup == null) {
				splitGroup = "unknown";
			}
		}

		// With neither key present, the screen name stops at the client id, and dimensions 6 and 7
		// are left off both hits.
		String screenName = "/offer/conversion/" + sourceId + "/" + clientId;

		if ((splitGroup != null && imageName != null)) {
			screenName = "/offer/conversion/" + sourceId + "/" + clientId + "/" + imageName + "/" + splitGroup;
		}

		tracker.setScreenName(screenName);

		if (pageViewsEnabled) {

			HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder()
				.setCustomDimension(11, "offer")
				.setCustomDimension(10, "conversion")
				.setCustomDimension(12, sourceId);

			if (imageName != null) {
				builder.setCustomDimension(7, imageName);
			}

			if (splitGroup != null) {
				builder.setCustomDimension(6, splitGroup);
			}

			tracker.send(builder.build());
		}

		if (googleEventsEnabled) {

			HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
				.setCategory("offer")
				.setAction("conversion")
				.setLabel(sourceId)
				.setValue(0)
				.setCustomDimension(11, "offer")
				.setCustomDimension(10, "conversion")
				.setCustomDimension(12, sourceId);

			if (imageName != null) {
				builder.setCustomDimension(7, imageName);
			}

			if (splitGroup != null) {
				builder.setCustomDimension(6, splitGroup);
			}

			tracker.send(builder.build());
		}

		tracker.setScreenName(null);
	}

	@Override
	public void logDisplayEventForOffer(Offer offer, HashMap<String,Object> data) {
		sendOfferEvent(offer, data, "display", "offer");
	}

	@Override
	public void logReleaseEventForOffer(Offer offer, HashMap<String,Object> data) {
		sendOfferEvent(offer, data, "release", "offer");
	}

	@Override
	public void logCloseEventForOffer(Offer offer, HashMap<String,Object> data) {
		sendOfferEvent(offer, data, "close", "offer");
	}

	@Override
	public void logActivateEventForOffer(Offer offer, HashMap<String,Object> data) {
		sendOfferEvent(offer, data, "activate", "offer");
	}

	@Override
	public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String,Object> data) {
		sendOfferEvent(offer, data, "appstoreopen", "offer");
	}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, HashMap<String,Object> data) {
		sendOfferEvent(offer, data, "webpageopen", "offer");
	}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String,Object> data) {
		sendOfferEvent(offer, data, "open", "interstitial");
	}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String,Object> data) {
		sendOfferEvent(offer, data, "close", "interstitial");
	}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String,Object> data) {
		sendOfferEvent(offer, data, "clickthru", "interstitial");
	}


    @Override
    public void logEmbedOpenForUrl(String url) {

        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("null url param");
        }

        lastUsedEmbedUrl = url;

        sendEmbedEvent("open", null, url);
    }

    @Override
    public void logEmbedCloseForUrl(String url) {

        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("null url param");
        }

        lastUsedEmbedUrl = url;

        sendEmbedEvent("close", null, url);
    }

    /**
     * gameId becomes the label and the saved embed URL the source, giving an "activatestore"
     * event.
     */
    @Override
    public void logEmbedActivateForGameId(String gameId) {

        if (gameId == null || gameId.isEmpty()) {
            throw new IllegalArgumentException("null gameId param");
        }

        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }

        sendEmbedEvent("activatestore", gameId, lastUsedEmbedUrl);

    }

    @Override
    public void logEmbedActivateForUrl(String url) {

        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("null url param");
        }

        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }

        sendEmbedEvent("activateurl", url, lastUsedEmbedUrl);

    }

    @Override
    public void logEmbedActivateForFacebook() {

        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }

        sendEmbedEvent("activatefacebook", null, lastUsedEmbedUrl);

    }

    @Override
    public void logEmbedActivateForTwitter() {

        if (lastUsedEmbedUrl == null || lastUsedEmbedUrl.isEmpty()) {
            throw new IllegalStateException("no saved lastUsedEmbedUrl");
        }

        sendEmbedEvent("activatetwitter", null, lastUsedEmbedUrl);
    }

	/**
	 * Session start is not reported to Google Analytics.
	 */
	@Override
	public void logSessionStartEventWithData(HashMap<String,String> data) { }

	@Override
	public void logPurchaseConversionEventWithData(HashMap<String,Object> data) {
		sendConversionEvent(data);
	}


	/**
	 * A non-empty advertising id sets dimension 13 to "true", otherwise "false".
	 */
	@Background
	void setAdvertisingIdAvailabilityInBackground() {
		String advertisingId = uuidManager.advertisingIdentifier();
		Boolean isAdvertisingIdAvailable = (advertisingId != null && advertisingId.length() > 0);

		String cd13 = "&cd" + String.valueOf(13);
		tracker.set(cd13, isAdvertisingIdAvailable.toString());
	}

	/**
	 * Sends the hits the library has queued now, instead of waiting for the dispatch period set in
	 * init; analytics is set only by init when a Google stream is enabled.
	 */
	@Override
	public void flushEvents() {
		analytics.dispatchLocalHits();
	}
}
