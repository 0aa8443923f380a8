package com.velteno.liboffers.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.BuildConfig;
import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.OfferSessionListener;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.http.OfferDownloadController;
import com.velteno.liboffers.http.OfferDownloadControllerImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.session.assetlistprovider.AssetListProvider;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;
import com.velteno.liboffers.telemetry.AnalyticsPostController;
import com.velteno.liboffers.utils.AnnotationUtils;
import com.velteno.liboffers.utils.AnnotationsClosedown;
import com.velteno.liboffers.utils.VeltenoDependencyException;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

/**
 * Contains the private Offer functionality.
 */
@EBean(scope = EBean.Scope.Singleton)
public class OfferPrivateSession implements OfferDownloadController.OfferDownloadControllerListener, OfferGuiSession, OfferSessionMarker, AnnotationsClosedown {

/*
Member vars
 */

    private final Context context;

    /**
     * Injected after construction by injectBeans in OfferPrivateSession_, so it is null in the
     * constructor. getOfferConfig allows it to be null; init and showUIOverActivity do not.
     */
    @Bean(OfferDownloadControllerImpl.class)
    OfferDownloadController downloadController;

    @Bean(OfferActivationHandlerImpl.class)
    OfferActivationHandler activationHandler;

    /**
     * Created in init and nulled in closeSession. Most GUI-facing methods use it without a null
     * check, so they must only be called between those two calls.
     */
    private OfferGUIController guiController;

    @Bean
    Cache cache;

    @Bean
    AnalyticsPostController analyticsPostController;

    /**
     * Offers in download order. offerDownloaded rejects an offer that Offer.equals already
     * matches. A reload in showUIOverActivity replaces the whole list with the list provider's
     * result. The list is null after closeSession: offerDownloaded and offerImageDownloaded check
     * for that, while the data source methods do not.
     */
    private List<Offer> offers;

    /**
     * Holds ID strings recorded by offerWasReleasedWithData. The same ID can be added more than
     * once, which does not change the contains and equals checks that read it.
     */
    private List<String> displayedOfferIds;

    private String theme;

    // List provider
    private OfferListProvider offerListProvider;

    // Session listener
    private WeakReference<OfferSessionListener> listenerRef = new WeakReference<OfferSessionListener>(null);

    // Broadcast receiver for background layer events
    private BackgroundLayerReceiver backgroundLayerReceiver = null;

    // We keep track of the offer being activated for continuation after a user dialog confirmation.  Data for activation is also needed.
    private Offer pendingOffer = null;
    /**
     * Only one pending activation is held. A later dialog request replaces both fields before the
     * earlier dialog's OK is clicked.
     */
    private HashMap<String, Object> pendingActivationData = null;

    // Hold a reference to the activity most recently supplied when activating.  Only needed if a user dialog is to be displayed.
    private Activity activity = null;

    // We keep a timer for when an activation call is deferred
    private final Timer activationTimer = null;

    // Ensure offer list is reloaded
    private boolean offersNeedReload = false;

    /**
     * Built through OfferPrivateSession_.getInstance_, this receives the application context.
     */
    public OfferPrivateSession(Context context) {
        this.context = context;
    }

    // Background receiver inner class
    private class BackgroundLayerReceiver extends BroadcastReceiver {
        /**
         * Weak because LocalBroadcastManager holds the receiver while it is registered. Events
         * that arrive after the session has been collected are dropped.
         */
        private final WeakReference<OfferPrivateSession> sessionRef;
        private final Context context;

        /**
         * Registers itself while being constructed, so every instance must be matched by
         * unregister(). init creates a new receiver on each call, so each init needs a
         * closeSession before init is called again.
         */
        public BackgroundLayerReceiver(OfferPrivateSession session, Context context) {
            super();

            this.sessionRef = new WeakReference<OfferPrivateSession>(session);
            this.context = context;

            // Set ourselves as a local broadcast receiver
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerBackgroundLayerActive"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The same action string is used in the registration filter; change both together.
            if (intent.getAction().equals("offerBackgroundLayerActive")) {
                OfferPrivateSession session = this.sessionRef.get();
                if (session != null) {
                    session.dispatchBackgroundLayerEvent(intent);
                }
            }
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
        }
    }

    /**
     * The Background Layer Event is received via the {@link BackgroundLayerReceiver}.
     * offersClosed or offersReleased is then called on the {@link OfferSessionListener}
     *
     * @param intent the broadcast intent carrying the "active" flag
     */
    private void dispatchBackgroundLayerEvent(Intent intent) {
        OfferSessionListener sessionListener = this.listenerRef.get();

        if (sessionListener != null) {
            // A missing extra reads as false, so it is reported as offersClosed. A true value,
            // meaning the overlay became visible, is reported as offersReleased.
            Boolean offerOverlayIsVisible = intent.getBooleanExtra("active", false);
            if (offerOverlayIsVisible) {
                sessionListener.offersReleased();
            }
            else {
                sessionListener.offersClosed();
            }
        }
    }

/*
Activation methods
 */

    public void init(OfferSessionListener listener, String theme, OfferSession.StoreType storeType) {
        // Set up member vars
        this.offers = new ArrayList<Offer>(10);
        this.displayedOfferIds = new ArrayList<String>(10);
        this.theme = theme;
        this.listenerRef = new WeakReference<OfferSessionListener>(listener);
        // The GUI controller and receiver take this session, so they are created before the
        // download starts calling back into it.
        this.guiController = new OfferGUIController(this);
        this.backgroundLayerReceiver = new BackgroundLayerReceiver(this, this.context);

        // Ensure we clear all expired cache items
        this.cache.clearCacheOfAllItemsExpiringBefore(new Date());

        // Decode the offer server url
        String decodedOfferServerUrl;
        // If decoding throws or yields an empty string, the literal below is used, so
        // startDownload always gets a non-null, non-empty URL.
        try {
            decodedOfferServerUrl = URLDecoder.decode("http://server.example", "UTF-8");
        } catch (Exception e) {
            OffersLog.e("Offers", "Failed to decode offer server url: " + e);
            decodedOfferServerUrl = null;
        }

        // Set the default
        if (decodedOfferServerUrl == null || decodedOfferServerUrl.length() == 0) {
            decodedOfferServerUrl = "http://server.example";
        }

        // Started last, because the download controller reports through this object's callbacks,
        // which need offers and guiController already set.
        this.downloadController.startDownload(decodedOfferServerUrl, storeType, this);

        // Log offers lib version
        OffersLog.publicAPI("Offers", "*** [Offers] v" + Config.SDK_VERSION + " build " + Config.SDK_BUILD_NUMBER + " (" + BuildConfig.BUILD_TYPE + ") ***");
    }

    /**
     * Deactivates first, while guiController is still set. Afterwards offers, displayedOfferIds,
     * listenerRef and guiController are null, and init must run before any other call.
     */
    public void closeSession() {
        // Ensure UI is no longer active
        this.deactivateUI(true);

        // Tidy-up
        this.offers.clear();
        this.offers = null;
        this.displayedOfferIds.clear();
        this.displayedOfferIds = null;
        this.theme = null;
        this.listenerRef = null;
        this.guiController = null;
        // Unregister before dropping the reference; otherwise LocalBroadcastManager keeps the
        // receiver with nothing left to unregister it.
        this.backgroundLayerReceiver.unregister();
        this.backgroundLayerReceiver = null;
    }

    /**
     * The activity is stored even when the UI is already active, so a later activation dialog uses
     * the most recent activity.
     */
    public void activateUIOverActivity(Activity activity, OfferSession.OffersCorner corner, OfferSession.OffersFrameInterval frameInterval) {
        if (activity == null) {
            throw new IllegalArgumentException("Invalid activity specified");
        }

        // Retain a reference to the activity in case we need to display a dialog
        this.activity = activity;

        // When already active, the corner and frame interval passed in this call are ignored.
        if (this.isUIActive()) {
            OffersLog.d("Offers", "UI already active");
        }
        else if (this.activationTimer != null) {
            OffersLog.d("Offers", "UI activation timer already active");
        }
        else {
            // These keys must match the ones read in showUIOverActivity; a missing key is read
            // back as null.
            HashMap<String, Object> activationData = new HashMap<String, Object>(2);
            activationData.put("activity", activity);
            activationData.put("corner", corner);
            activationData.put("frameinterval", frameInterval);

            this.routeActivation(activationData);
         }
    }

    private void routeActivation(HashMap<String, Object> activationData) {
        // Either queue the activation or show the UI straight away
        if (!this.canActivateNow()) {
            this.queueActivation(activationData);
        }
        else {
            this.showUIOverActivity(activationData);
        }
    }

    private boolean canActivateNow() {
        return true;
    }

    private void queueActivation(final HashMap<String, Object> activationData) {
    }

    private void cancelActivationTimer() {
    }

    /*
    Shows the layer using the Activity specified.
     */
    private void showUIOverActivity(HashMap<String, Object> activationData) {
        Activity activity = (Activity)activationData.get("activity");
        OfferSession.OffersCorner corner = (OfferSession.OffersCorner)activationData.get("corner");
        OfferSession.OffersFrameInterval frameInterval = (OfferSession.OffersFrameInterval)activationData.get("frameinterval");

        // Get config and Telemetry handler
        OfferConfig config = this.downloadController.getCurrentOfferConfig();
        OfferGuiTelemetryHandler guiTelemetryHandler = this.analyticsPostController.getOfferGuiTelemetryHandler();

        // Reloads only after deactivateUI has set the flag and a provider has been reported
        // through offerListProviderDetermined. Asset bundles are then attached to the offers now
        // in the list.
        if (this.offersNeedReload && this.offerListProvider != null) {
            this.offers = this.offerListProvider.getOffers();
            this.attachAssetBundles();
            // Cleared only after a reload. With no provider the flag stays set, and the reload is
            // tried again on the next show.
            this.offersNeedReload = false;
        }

        // Set our frame interval
        this.guiController.setFrameInterval(frameInterval);

        // Pass to the gui controller
        this.guiController.activateUIOverActivity(activity, config, this.theme, corner, this, guiTelemetryHandler);
    }

    /**
     * Offers without an asset list provider keep their current image bundles.
     */
    private void attachAssetBundles() {
        AssetListProvider assetListProvider;

        for (Offer offer : this.offers) {
            assetListProvider = offer.getAssetListProvider();
            if (assetListProvider != null) {
                offer.setImageBundles(assetListProvider.assetListFromOffer(offer));
            }
        }
    }

    /**
     * The activity is cleared even when the UI was already inactive, so a dialog that runs after
     * this throws IllegalStateException.
     */
    public void deactivateUI(boolean immediately) {
        // Set activity to nil
        this.activity = null;

        // Cancel any activation timer
        this.cancelActivationTimer();

        if (!this.isUIActive()) {
            OffersLog.d("Offers", "UI already inactive");
        }
        else {
            this.guiController.deactivateUI(immediately);

            // Mark offers as needing reload as our list may have changed
            this.offersNeedReload = true;
        }
    }

    /**
     * Needs guiController, so it is only valid between init and closeSession.
     */
    public boolean isUIActive() {
        // An activation timer indicates the UI is to be activated
        return this.activationTimer != null ? true : this.guiController.isUIActive();
    }

    /*
    Handle save of instance state
     */
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        OffersLog.d("Offers", "onSaveInstanceState");

        this.guiController.onSaveInstanceState(activity, outState);
    }

    /*
    Handle restore
     */
    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {
        OffersLog.d("Offers", "onRestoreInstanceState");

        // savedInstanceState must be non-null. Bundles without "offerUIWasActive" leave the GUI
        // controller untouched.
        if (savedInstanceState.containsKey("offerUIWasActive")) {
            // Restore if the UI was active
            OffersLog.d("Offers", "UI was active.  Restoring....");

            this.guiController.onRestoreInstanceState(activity, savedInstanceState);
        }
    }

    /*
    Handle config change
     */
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        OffersLog.d("Offers", "onConfigurationChanged");

        this.guiController.onConfigurationChanged(activity, newConfig);
    }

    /*
    Handle activity life-cycle events to pause and resume when used as an embedded component.
     */
    public void onPause() {
        this.guiController.onPause();
    }

    public void onResume() {
        this.guiController.onResume();
    }

/*
Implement the offer data source protocol to feed data in to the offer GUI.
 */

    /**
     * Helper method indicating that some offer data is available
     */
    @Override
    public boolean offerDataAvailable() {
        return this.offers.size() > 0;
    }

    /**
     * Helper method to return the number of new offers to display - those not present in the displayedOfferIds.
     */
    @Override
    public int remainingNewOffersToDisplay() {
        // Counts offers whose ID string is not in displayedOfferIds. For example, offers 1, 2, 3
        // with displayed ["2"] give 2. A null list gives 0.
        int remainingNewOffers = 0;
        boolean offerAlreadyDisplayed;

        if (this.offers != null) {
            if (this.offers.size() > 0) {
                for (Offer offer : this.offers) {
                    offerAlreadyDisplayed = false;

                    // Check if this offer has been displayed already
                    for (String displayedOfferId : this.displayedOfferIds) {
                        if (displayedOfferId.equals(offer.getId().toString())) {
                            offerAlreadyDisplayed = true;
                            break;
                        }
                    }

                    if (!offerAlreadyDisplayed) {
                        // Add a new offer to display.
                        remainingNewOffers++;
                    }
                }
            }
        }

        return remainingNewOffers;
    }

    /**
     * Adds the string representation of the offerId to the array of displayed offers.
     *
     * @param offerId a String representation of the offer's ID.
     */
    private void addDisplayedOffer(String offerId) {
        // Rejects null and empty IDs, but duplicates are not checked.
        if (offerId == null || offerId.isEmpty()) {
            throw new IllegalArgumentException("Invalid offer Id specified when adding offer to the displayed list");
        }

        // Add this offer Id to the list of displayed offer Ids
        this.displayedOfferIds.add(offerId);
    }

    /**
     * Check if the offer of the ID given has been displayed already.  Returns YES if the offerId has been displayed.
     *
     * @param offerId The offer ID
     */
    @Override
    public boolean hasOfferBeenDisplayed(String offerId) {
        if (offerId == null || offerId.isEmpty()) {
            throw new IllegalArgumentException("Invalid offerId supplied");
        }

        // Exact string match against the toString form used when the ID was added.
        return this.displayedOfferIds.contains(offerId);
    }

    /**
     * Returns an offer's worth of data. nil if no more offers exist.
     *
     * @param displayedOffers - Array of already-shown offers.
     */
    @Override
    public Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayedOffers) {
        // Returns the first offer, in list order, that is not in displayedOffers and is
        // readyToDisplay. An unready offer is skipped and the search goes on. Returns null when
        // nothing qualifies.
        boolean offerAlreadyDisplayed;

        if (displayedOffers == null) {
            throw new IllegalArgumentException("Null displayedOffers");
        }

        // Step through the offers - find the next one ready to display using the filter supplied
        if (this.offers.size() > 0) {
            for (Offer offer : this.offers) {
                offerAlreadyDisplayed = false;

                // Check if we match one entry in the displayed offers array
                for (String displayedOfferId : displayedOffers) {
                   if (displayedOfferId.compareTo(offer.getId().toString()) == 0) {
                       offerAlreadyDisplayed = true;
                       break;
                   }
                }

                if (!offerAlreadyDisplayed) {
                    // Success - if it's ready to display
                    if (offer.readyToDisplay()) {
                        return offer;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns YES if the count of offers asked for is ready to display.
     *
     * @param numberOfOffersToTest
     * @param displayedOffers
     */
    @Override
    public boolean areOffersWithCountReadyInOrder(Integer numberOfOffersToTest, ArrayList<String> displayedOffers) {
        // Walks the list in order. Leading displayed offers are skipped. It then counts a
        // contiguous run of undisplayed, ready offers. It stops with false at the first
        // undisplayed offer that is not ready, or at a displayed offer once counting has started.
        // For example, with [A shown, B ready, C ready, D not ready]: n=2 gives true, and n=3
        // stops at D and gives false.
        boolean offersReady = false;
        int offersReadyCount = 0;
        boolean offerAlreadyDisplayed;

        // Don't be silly
        if (numberOfOffersToTest == 0) {
            // numberOfOffersToTest must not be null, because it is unboxed here. Zero always
            // returns false.
            return offersReady;
        }

        if (displayedOffers == null) {
            throw new IllegalArgumentException("Null displayedOffers");
        }

        // Step through the offers - if the count is reached OR it's the end of the array, then we're safe to display.
        for (Offer offer : this.offers) {
            offerAlreadyDisplayed = false;

            // Check if we match one entry in the displayedOffers list
            for (String displayedOfferId : displayedOffers) {
                if (displayedOfferId.compareTo(offer.getId().toString()) == 0) {
                    offerAlreadyDisplayed = true;
                    break;
                }
            }

            if (!offerAlreadyDisplayed) {
                // Success - if it's ready to display and the count is equal to the arg count, OR it's the last offer
                if (offer.readyToDisplay()) {
                    // Increment the offers ready and check against the offer
                    offersReadyCount++;

                    // Check the last offer or if we got there
                    Offer lastOffer = this.offers.get(this.offers.size() - 1);
                    // Reaching the final offer also succeeds, even below the requested count. For
                    // example, asking for 5 when only the last 2 offers are undisplayed and ready
                    // gives true. Matching uses reference identity.
                    if (offersReadyCount == numberOfOffersToTest || lastOffer == offer) {
                        offersReady = true;
                        break;
                    }
                }
                else {
                    break;
                }
            }
            else {
                // Already displayed offer - if we have already counted a ready offer, then return false
                if (offersReadyCount != 0) {
                    break;
                }
            }
        }

        return offersReady;
    }

    /**
     * Should return the current offer configuration, for determining telemetry post endpoints for example.
     *
     * @return - the offer configuration in use.
     */
    @Override
    public OfferConfig getOfferConfig() {
        return this.downloadController != null ? this.downloadController.getCurrentOfferConfig() : null;
    }

/*
Implement the Offer Download Controller protocol to get callbacks of progress.
 */

    /**
     * Called on download failure
     *
     * @param error a string describing the error (more readable).
     */
    @Override
    public void offerDownloadControllerFailed(String error) {
        OffersLog.w("Offers", "Failed to download offer data: " + error);
    }

    /**
     * Called when offer data has been updated successfully, and we're good to go.
     *
     * @param offerConfig the offer configuration in use - used to update the {@link com.velteno.liboffers.telemetry.AnalyticsPostController}
     */
    @Override
    public void offerDataUpdatedWithConfig(OfferConfig offerConfig) {
        // VeltenoDependencyException is rethrown so a missing dependency reaches the caller. Any
        // other Throwable is only logged.
        try {
            // Init session log with new config
            if (offerConfig != null && this.analyticsPostController != null) {
                this.analyticsPostController.offerConfigUpdated(offerConfig);

                // Pass through the conversion server URL
                String conversionServerUrl = offerConfig.getConversionServerUrl();
                // Stays null when the config has no conversion server URL, and that null is passed
                // on as the event data.
                HashMap<String, String> eventData = null;
                if (conversionServerUrl != null) {
                    eventData = new HashMap<String, String>(1);
                    eventData.put("conversionServerUrl", conversionServerUrl);
                }

                this.analyticsPostController.getAnalyticsPoster().logSessionStartEventWithData(eventData);

                // Pass the analytics poster through to the activation handler
                this.activationHandler.setAnalyticsPoster(this.analyticsPostController.getAnalyticsPoster());
            }

            // We can now allow the GUI Controller to complete
            this.guiController.offerDataUpdatedWithConfig(offerConfig);
        }
        catch (VeltenoDependencyException e) {
            throw e;
        }
        catch (Throwable e) {
            OffersLog.e("Offers", "Exception occurred in offerDataUpdatedWithConfig: " + e);
        }

    }

    /**
     * Callback used to retain the internal list of offers.
     */
    @Override
    public void offerDownloaded(Offer offer) {
        // After closeSession the list is null and downloaded offers are ignored.
        if (this.offers != null) {
            if (this.offers.contains(offer)) {
                OffersLog.d("Offers", "Offer with ID " + offer.getId() + " already exists in stack");
                return;
            }
            this.offers.add(offer);
        }
    }

    /**
     * Called when the image data for the offer has been downloaded successfully.  This is then applied to the offer data for the corresponding imageUrl.
     *
     * @param offerId   - the offer ID
     * @param imageData - the raw image data
     * @param imageUrl
     */
    @Override
    public void offerImageDownloaded(Long offerId, byte[] imageData, String imageUrl) {
        Offer downloadedOffer = null;

        // Matches the Long ID with equals. The GUI is notified only when a matching offer received
        // the image.
        if (this.offers != null) {
            for (Offer offer : this.offers) {
                if (offer.getId().equals(offerId)) {
                    downloadedOffer = offer;
                    break;
                }
            }
        }

        if (downloadedOffer != null) {
            downloadedOffer.imageDownloadedForUrl(this.context, imageData, imageUrl);
            this.notifyImageDataUpdated();
        }
        else {
            OffersLog.w("Offers", "Failed to find offer with id " + offerId + " when trying to update image data");
        }
    }


    /**
     * Notifies the session that an offer list provider has been determined.
     *
     * @param listProvider
     */
    @Override
    public void offerListProviderDetermined(OfferListProvider listProvider) {
        // Used only on the next show after a deactivation; see showUIOverActivity.
        this.offerListProvider = listProvider;
    }

/*
Handle GUI image updates
 */

    private void notifyImageDataUpdated() {
        this.guiController.offerImageDataUpdated();
    }

/*
Provide an activation hook
 */

    @Background
    void displayActivationDialog(OfferActivationHandler.DialogType dialogType, Offer offer, HashMap<String, Object> data) {
        // Runs on a background thread. It passes the activity field as it is at that moment, not
        // as it was when activation was requested.
        this.doDisplayActivationDialog(activity, dialogType, offer, data);
    }

    @UiThread
    void doDisplayActivationDialog(Activity activityForDialog, OfferActivationHandler.DialogType dialogType, Offer offer, HashMap<String, Object> data) {
        // These checks run on the main thread, so their exceptions are thrown there.
        if (offer == null) {
            throw new IllegalArgumentException("No offer to display after dialog");
        }
        if (this.activity == null) {
            throw new IllegalStateException("No activity saved for dialog");
        }
        if (dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
            throw new IllegalArgumentException("Only URL dialog type supported");
        }

        pendingOffer = offer;
        pendingActivationData = data;

        AlertDialog.Builder builder = new AlertDialog.Builder(activityForDialog);
        if (dialogType == OfferActivationHandler.DialogType.DIALOG_TYPE_OPEN_URL) {
             builder
                    .setCancelable(true)
                    .setTitle("Open Web Page")
                    .setMessage("You are about to leave the game to view an offer in the web browser. Would you like to proceed?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activationHandler.activateOffer(pendingOffer, pendingActivationData);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel() fires the OnCancelListener, which does nothing. Only OK
                            // activates the offer.
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Take no action
                        }
                    });
        }

        AlertDialog alertDialog = builder.create();
        OffersLog.d("Offers", "Showing activation dialog");
        alertDialog.show();
    }

    @Override
    public void activateOfferWithData(Offer offer, HashMap<String, Object> data) throws IllegalArgumentException {
        // offer is not checked; a null offer throws NullPointerException on the log line below.
        if (data == null) {
            throw new IllegalArgumentException("Invalid data specified for offer");
        }

        OffersLog.d("Offers", "Offer activated with [type " + offer.getType() + "]");

        OfferActivationHandler.DialogType dialogType = this.activationHandler.isDialogRequiredForOffer(offer);
        // Any type other than NOT_REQUIRED goes to the dialog, which accepts only
        // DIALOG_TYPE_OPEN_URL.
        if (dialogType != OfferActivationHandler.DialogType.DIALOG_TYPE_NOT_REQUIRED) {
            // Save the activation data and display the relevant dialog
            this.displayActivationDialog(dialogType, offer, data);
        }
        else {
            // Chain the data into the activation method
            this.activationHandler.activateOffer(offer, data);
        }
    }

    /**
     * The offer's ID must have a non-empty string form, or addDisplayedOffer throws.
     */
    @Override
    public void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data) {
        // Add this offer to the internal array
        this.addDisplayedOffer(offer.getId().toString());
    }

/*
Static cleanup
 */
    @Override
    public void annotationsClosedown() {
        // Passes the singleton subclass to AnnotationUtils to release its static properties.
        AnnotationUtils.releaseStaticPropertiesForAnnotatedObject(this, OfferPrivateSession_.class);
    }

/*
Notify the session listener when the GUI takes over or resigns the screen.
 */

    public void guiControllerWillTakeOverScreen() {
        // Paired with guiControllerWillResignScreen: drawing pauses while the GUI covers the
        // screen. Nothing happens if the listener has been collected.
        OfferSessionListener sessionListener = this.listenerRef.get();
        if (sessionListener != null) {
            sessionListener.pauseDrawing();
        }
    }

    public void guiControllerWillResignScreen() {
        OfferSessionListener sessionListener = this.listenerRef.get();
        if (sessionListener != null) {
            sessionListener.restartDrawing();
        }
    }
}
