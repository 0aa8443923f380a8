/*
 * Reports two events to a conversion server through a ConversionController: a one-time session
 * start and an app store open for an offer. init must run first, since it stores the controller,
 * the downstream AnalyticsPoster, and the app name and version that both event methods read. When
 * the server answers the session start with a conversion result, that result's fields are passed
 * to the downstream poster as a purchase conversion event. The other AnalyticsPoster callbacks are
 * empty here.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;

import com.velteno.liboffers.http.ConversionController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.user.UuidManager;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.util.HashMap;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class ConversionAnalyticsPoster implements AnalyticsPoster {

	@RootContext Context context;

	@Bean UuidManager uuidManager;

	private ConversionController conversionController;
	/**
	 * Receives the purchase conversion events built from the start event response; init rejects
	 * null, so it is non-null once init has run.
	 */
	private AnalyticsPoster analyticsPoster;

	/**
	 * Both are set to "Unknown" in init when the device lookup returns null, so the log lines and
	 * posts get a non-null string after init.
	 */
	String applicationName;
	String applicationVersion;

	/**
	 * Throws IllegalArgumentException for either null argument before any field is written, so a
	 * rejected call leaves the bean unchanged.
	 */
	public void init(ConversionController conversionController, AnalyticsPoster analyticsPoster) {

		if (conversionController == null) {
			throw new IllegalArgumentException("Conversion controller not supplied");
		}

		if (analyticsPoster == null) {
			throw new IllegalArgumentException("No analytics poster supplied");
		}

		applicationName = DeviceUtils.getApplicationName(context);
		if (applicationName == null) {
			applicationName = "Unknown";
		}

		applicationVersion = DeviceUtils.getApplicationVersion(context);
		if (applicationVersion == null) {
			applicationVersion = "Unknown";
		}

		this.analyticsPoster = analyticsPoster;
		this.conversionController = conversionController;
	}

	@Override
	public boolean isActivatedByOfferConfig(OfferConfig config) {
		return config.telemetryStreamsConversionEnabled();
	}

	@Override
	@Background
	public void logSessionStartEventWithData(HashMap<String, String> data) {

        // The server URL is updated before the advertising id and sent-flag checks, so it takes
        // effect even when no start event is posted.
        if (data != null) {
            String conversionServerUrl = data.get("conversionServerUrl");
            if (conversionServerUrl != null) {
                conversionController.updateConversionServerUrl(conversionServerUrl);
            }
        }

		String advertisingIdentifier = uuidManager.advertisingIdentifier();
		if (advertisingIdentifier == null) {
			OffersLog.w("Offers", "Advertising id unavailable for session start event");
			return;
		}
		// The flag is kept in the "ConversionAnalyticsPoster" preferences under "start" and is set
		// only after a successful post. A failed post is therefore retried on the next session
		// start, while a sent one is not repeated.
		boolean startEventHasBeenSent = SharedPreferencesUtils.getBoolean(context, "ConversionAnalyticsPoster", "start", false);

		if (startEventHasBeenSent) {
			return;
		}

		OffersLog.d("Offers", "Conversion - posting session start event [app " + applicationName + "]");

		CallbackContainer<ConversionResponse> container = new CallbackContainer<ConversionResponse>();

		// The container is read right after this call returns, so the controller is expected to
		// have filled it synchronously; this method itself runs off the calling thread through
		// @Background.
		conversionController.postStartEvent(container, advertisingIdentifier, applicationName);
		if (!container.getSuccess()) {
			OffersLog.e("Offers", "Conversion - failed to post session start [err " + container.getReason() + "]");
		}
		else {
			OffersLog.d("Offers", "Conversion - successfully sent the session start event [isConv " + (container.getResult() != null) + "]");

			SharedPreferencesUtils.setBoolean(context, "ConversionAnalyticsPoster", "start", true);

			// A non-null result marks the install as a conversion. sourceId is always forwarded,
			// while imageName and splitGroup are added only when present, so the downstream poster
			// sees missing keys rather than null values.
			if (container.getResult() != null) {
				//this is a conversion

				HashMap<String,Object> conversionData = new HashMap<String, Object>();
				conversionData.put("sourceId", container.getResult().getSourceId());


				String imageName = container.getResult().getImageName();
				if (imageName != null) {
					conversionData.put("imageName", imageName);
				}

                String splitGroup = container.getResult().getSplitGroup();
                if (splitGroup != null) {
                    conversionData.put("splitGroup", splitGroup);
                }

                analyticsPoster.logPurchaseConversionEventWithData(conversionData);
			}
		}
	}

	@Override
	@Background
	public void logAppstoreOpenEventForOffer(Offer offer, HashMap<String, Object> data) {

		// A present iconIndex must hold an Integer; without it, image 0 of the offer is used.
		int iconIndex = 0;
		if (data != null && data.containsKey("iconIndex")) {

			iconIndex = (Integer)data.get("iconIndex");
		}

		String imageName = offer.offerImageName(iconIndex);
		String identifier = uuidManager.advertisingIdentifier();
		if (identifier == null) {
			OffersLog.w("Offers", "Advertising id unavailable for appstore open event");
			return;
		}
		OffersLog.d("Offers", "Conversion - posting appstore open event [offer " + offer.getName() + "][target " + offer.getTargetBundleId() + "][id " + identifier + "][appName " + applicationName + "]");

		// Checked after the debug log so the rejected offer still shows in the log; no post is
		// made without a target bundle id.
		if (offer.getTargetBundleId() == null || offer.getTargetBundleId().isEmpty()) {
			OffersLog.e("Offers", "Conversion - unable to get target bundle info from offer, dropping out [offer " + offer + "]");
			return;
		}

		CallbackContainer container = new CallbackContainer();
		conversionController.postStoreEvent(container, identifier, applicationName, offer.getTargetBundleId(), imageName, offer.getSplitGroup(), offer.getAffiliateRedirectUrl());
		if (container.getSuccess()) {
			OffersLog.d("Offers", "Conversion - successfully posted the appstore event");
		}
		else {
			OffersLog.e("Offers", "Conversion - failed to post appstore event [err " + container.getReason() + "]");
		}



	}


	/**
	 * Only session start and app store open are reported by this poster; the remaining callbacks,
	 * including flushEvents, do nothing.
	 */
	@Override
	public void logPurchaseConversionEventWithData(HashMap<String,Object> data) {}

	@Override
	public void logDisplayEventForOffer(Offer offer, HashMap<String,Object> data) {}

	@Override
	public void logReleaseEventForOffer(Offer offer, HashMap<String,Object> data) {}

	@Override
	public void logCloseEventForOffer(Offer offer, HashMap<String,Object> data) {}

	@Override
	public void logActivateEventForOffer(Offer offer, HashMap<String,Object> data) {}

	@Override
	public void logWebpageOpenEventForOffer(Offer offer, HashMap<String,Object> data) {}

	@Override
	public void logInterstitialOpenEventForOffer(Offer offer, HashMap<String,Object> data) {}

	@Override
	public void logInterstitialCloseEventForOffer(Offer offer, HashMap<String,Object> data) {}

	@Override
	public void logInterstitialClickThruEventForOffer(Offer offer, HashMap<String,Object> data) {}

    @Override
    public void logEmbedOpenForUrl(String url) {}

    @Override
    public void logEmbedCloseForUrl(String url) {}

    @Override
    public void logEmbedActivateForGameId(String gameId) {}

    @Override
    public void logEmbedActivateForUrl(String url) {}

    @Override
    public void logEmbedActivateForFacebook() {}

    @Override
    public void logEmbedActivateForTwitter() {}


	@Override
	public void flushEvents() {}
}
