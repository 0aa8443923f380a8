/*
 * Coordinates loading offers. startDownload uses the data already in memory, a valid cached copy,
 * or a download through dataController, with this object as the data listener. A downloaded result
 * is filtered to supported offer types, cached with its expiry, and its country code is saved for
 * the next request. onOfferDataReady then applies rotation, prepares assets, notifies the listener
 * per offer, queues image downloads, and finally reports the config. Images already cached are
 * reported at once, while the rest come back through the result handler registered in afterInject
 * and are cached under offerId-imageName keys.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.http.imagequeuepolicies.OfferImageQueueDownloadPolicyFactory;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.session.assetlistprovider.AssetListProvider;
import com.velteno.liboffers.session.assetlistprovider.AssetListProviderFactory;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;
import com.velteno.liboffers.session.offerlistprovider.OfferListProviderFactory;
import com.velteno.liboffers.utils.OffersLog;
import com.velteno.liboffers.utils.SharedPreferencesUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class OfferDownloadControllerImpl implements
        OfferDataDownloadController.OfferDataDownloadControllerListener,
        OfferDownloadController,
        OfferImageDownloadController.OfferImageDataClientResultHandler
{

    @RootContext
    Context context;

    @Bean(OfferDataDownloadControllerImpl.class)
    OfferDataDownloadController dataController;

    @Bean(OfferImageDownloadControllerImpl.class)
    OfferImageDownloadController imageController;

    @Bean
    Cache cache;

    /**
     * Each startDownload call replaces this reference.
     */
    private WeakReference<OfferDownloadControllerListener> listenerRef = new WeakReference<OfferDownloadControllerListener>(null);

    /**
     * Set in onOfferDataReady and never cleared in this class, so after it is set, startDownload
     * only swaps the listener and logs.
     */
    private OfferData offerData;

    /**
     * Registers this object for image results. This must happen before queueImageDownloads queues
     * anything.
     */
    @AfterInject
    public void afterInject()
    {
        imageController.setResultHandler(this);
    }

    @Override
    public void startDownload(String baseUrl,
                              OfferSession.StoreType storeType,
                              OfferDownloadControllerListener listener)
    {
        if (baseUrl == null || baseUrl.isEmpty())
        {
            throw new IllegalArgumentException("Bad baseUrl");
        }

        if (listener == null)
        {
            throw new IllegalArgumentException("Null listener");
        }

        // Replaced before the offerData check. When data is already loaded, the new listener
        // receives later image callbacks but none of the earlier offer notifications.
        listenerRef = new WeakReference<OfferDownloadControllerListener>(listener);

        if (offerData == null)
        {
            OfferData cachedData = getCachedOfferData();
            if (cachedData == null)
            {
                OffersLog.d("Offers", "Starting download of data [baseUrl " + baseUrl + "][controller " + this + "]");
                // Sends the country code saved by the last successful download, or "unknown" if
                // none was saved. underAge defaults to "over".
                String countryCode = SharedPreferencesUtils.getString(context, "OfferDownloadController", "countryCode", "unknown");
                String underAge = SharedPreferencesUtils.getString(context, "VeltenoTerms", "userOverOrUnderAge", "over");
                // Returns at once. The result arrives later in offerDataDownloaded or
                // offerDataDownloadFailed, posted to the main thread.
                dataController.downloadOfferData(baseUrl, storeType, this, countryCode, underAge);
            }
            else
            {
                OffersLog.d("Offers", "Found the OfferData in the cache [OfferData " + cachedData + "]");
                // Cached data is handled synchronously on the caller's thread. It is not filtered
                // or re-cached on this path.
                onOfferDataReady(cachedData);
            }

        }
        else
        {
            OffersLog.d("Offers", "Already got data on startDownload() [controller " + this + "]");
        }
    }

    /**
     * Returns cached data only when the item is an OfferData with both a config and an offer list.
     * A lookup exception, a wrong type or a missing part yields null, which sends startDownload to
     * the network.
     */
    private OfferData getCachedOfferData()
    {
        Object cachedObject = null;
        try
        {
            cachedObject = cache.getCacheItemForId("offerdata");
        }
        catch (Throwable t)
        {
            OffersLog.e("Offers", "Exception occurred when trying to retrieve offer data from cache: " + t);
        }

        OfferData offerData = null;
        if (cachedObject != null)
        {
            try
            {
                if (cachedObject instanceof OfferData)
                {
                    offerData = (OfferData) cachedObject;
                }
            }
            catch (Throwable t)
            {
                OffersLog.e("Offers", "Failed to cast offer data from cache: " + t);
                offerData = null;
            }

            if (offerData == null ||
                    offerData.getOfferConfig() == null ||
                    offerData.getOffers() == null)
            {
                offerData = null;
            }
        }

        return offerData;

    }

    /**
     * The expiry is relative and added to the current time in milliseconds. For example, 3600000
     * makes the item expire one hour from now. A null cacheExpiry throws on unboxing and is only
     * logged.
     */
    private void cacheOfferData(OfferData offerData, Long cacheExpiry)
    {
        try
        {
            Date now = new Date();
            now.setTime(now.getTime() + cacheExpiry);
            cache.replaceCacheItemForId("offerdata", offerData, now);
        }
        catch (Throwable t)
        {
            OffersLog.e("Offers", "Failed to store the offer data in the cache: " + t);
        }
    }

    @Override
    public OfferConfig getCurrentOfferConfig()
    {
        return offerData == null ? null : offerData.getOfferConfig();
    }


    /**
     * Requires offerData to be set. Each offer is logged, given its assets and announced in list
     * order, and then images are queued once for the whole list.
     */
    private void processOffers()
    {

        if (offerData == null)
            throw new IllegalStateException("No this.offerData");

        if (offerData.getOffers() != null)
        {
            for (Offer offer : offerData.getOffers())
            {
                OffersLog.d("Offers", "OfferId: " + offer.getId());
                OffersLog.d("Offers", "Offer type: " + offer.getType());
                OffersLog.d("Offers", "Offer href: " + offer.getHref());
                OffersLog.d("Offers", "Offer affiliate redirect: " + offer.getAffiliateRedirectUrl());
                OffersLog.d("Offers", "Offer image data: " + offer.getImageBundles());
                OffersLog.d("Offers", "Offer transition type: " + offer.getTransitionType());
                OffersLog.d("Offers", "Offer split group: " + offer.getSplitGroup());

                prepareAssets(offer);

                // The offer is announced after prepareAssets, so its image bundles are already
                // replaced when the listener sees it.
                notifyOfferDownloaded(offer);
            }

            queueImageDownloads(offerData.getOffers(), offerData.getOfferConfig());
        }

    }


    /**
     * Attaches a provider to the offer and overwrites the offer's image bundles with the list that
     * provider derives from it.
     */
    private void prepareAssets(Offer offer)
    {
        AssetListProvider assetListProvider = AssetListProviderFactory.assetListProviderForOffer();
        offer.setAssetListProvider(assetListProvider);

        offer.setImageBundles(assetListProvider.assetListFromOffer(offer));

    }

    private void notifyOfferDownloaded(Offer offer)
    {
        OfferDownloadControllerListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.offerDownloaded(offer);
        }
    }

    /**
     * Concurrency defaults to 3 and is overridden only by a positive config value: null or 0 keeps
     * 3, while 5 gives 5. The policy chooses which images to request. Cached images are reported
     * immediately and the others are queued. A throwable for one image is logged, and the loop
     * moves on to the next.
     */
    private void queueImageDownloads(List<Offer> offers, final OfferConfig offerConfig)
    {
        int maxConcurrentImageRequests = 3;
        if (offerConfig != null &&
            offerConfig.getMaxConcurrentImageDownloads() != null &&
            offerConfig.getMaxConcurrentImageDownloads() > 0)
        {
            maxConcurrentImageRequests = offerConfig.getMaxConcurrentImageDownloads();
        }
        OffersLog.d("Offers", "Queueing images for download with maximum concurrent requests: " + maxConcurrentImageRequests);
        imageController.setMaxConcurrentDownloads(maxConcurrentImageRequests);

        for (ImageDownloadResourceDetails resourceDetails : OfferImageQueueDownloadPolicyFactory.offerImageQueueDownloadPolicyForOffers(offers, offerConfig).offerImageResourcesToRequest())
        {
            try
            {
                String imageCacheKey = imageCacheKey(resourceDetails.getOfferId(),
                                                     resourceDetails.getImageName());

                byte[] cachedImage = getCachedImage(imageCacheKey);

                if (cachedImage == null)
                {
                    imageController.queueImageDataToDownloadForOffer(resourceDetails);
                }
                else
                {
                    OffersLog.d("Offers", "Found image data in the cache for: " + resourceDetails.getImageUrl());
                    notifyImageDownloaded(resourceDetails.getOfferId(), cachedImage, resourceDetails.getImageUrl());
                }
            }
            catch (Throwable t)
            {
                OffersLog.d("Offers", "Exception thrown when trying to update image with id " + resourceDetails.getImageName() + ": " + t);
            }
        }

    }

    private String imageCacheKey(Long offerId, String imageName)
    {
        // For example, offerId 42 and imageName "banner" give "42-banner". A null offerId gives
        // "null-banner".
        return "" + offerId + "-" + imageName;
    }

    /**
     * Same pattern as getCachedOfferData. Only a byte[] item is returned, and any lookup failure
     * or other type gives null, which queues a download.
     */
    private byte[] getCachedImage(String imageCacheKey)
    {
        Object cachedObject = null;
        try
        {
            cachedObject = cache.getCacheItemForId(imageCacheKey);
        }
        catch (Throwable t)
        {
            OffersLog.e("Offers", "Exception occured when trying to retrieve offer image from cache: " + t);
        }

        byte[] imageData = null;
        if (cachedObject != null)
        {
            try
            {
                if (cachedObject instanceof byte[])
                {
                    imageData = (byte[]) cachedObject;
                }
            }
            catch (Throwable t)
            {
                OffersLog.e("Offers", "Failed to cast image data from cache: " + t);
                imageData = null;
            }
        }

        return imageData;
    }

    /**
     * Same relative expiry as cacheOfferData, in milliseconds added to the current time.
     */
    private void cacheImage(byte[] imageData, String imageCacheKey, Long cacheExpiry)
    {
        try
        {
            Date now = new Date();
            now.setTime(now.getTime() + cacheExpiry);
            cache.replaceCacheItemForId(imageCacheKey, imageData, now);
        }
        catch (Throwable t)
        {
            OffersLog.e("Offers", "Failed to store the offer image " + imageCacheKey + "in the cache: " + t);
        }
    }

    /**
     * Keeps only href, Google Play and Amazon offers, in their original order. For example, [HREF,
     * other, AMAZON] becomes [HREF, AMAZON]. A null or empty list is returned as the same
     * instance.
     */
    List<Offer> filterOffers(List<Offer> offers)
    {

        List<Offer> offersToFilter = offers;
        List<Offer> filteredOffers = offers;
        if (offersToFilter != null && !offersToFilter.isEmpty()) {
            filteredOffers = new ArrayList<Offer>(offersToFilter.size());
            for (Offer offer : offers)
            {
                switch (offer.getOfferType())
                {
                    case OFFER_TYPE_HREF:
                    case OFFER_TYPE_GOOGLEPLAY:
                    case OFFER_TYPE_AMAZON:
                        filteredOffers.add(offer);
                        break;
                    default:
                        break; // Cull the offer
                }
            }
        }
        return filteredOffers;
    }

    /**
     * The config's decoded rotation algorithm selects a provider. The provider's list replaces the
     * offers in place, and the listener learns of the provider before any offer is announced.
     */
    private void applyRotation(OfferData offerData)
    {
        if (offerData == null)
        {
            throw new IllegalArgumentException("No offerData provided");
        }
        OfferListProvider provider = OfferListProviderFactory.providerForRotationAlgorithm(offerData.getOfferConfig().getDecodedRotationAlgorithm());
        if (provider == null)
        {
            throw new IllegalStateException("Didn't get a provider");
        }

        provider.initWithOffers(offerData.getOffers());

        offerData.setOffers(provider.getOffers());

        notifyListProviderDetermined(provider);
    }

    private void notifyListProviderDetermined(OfferListProvider provider)
    {
        OfferDownloadControllerListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.offerListProviderDetermined(provider);
        }
    }

    /**
     * Delivered synchronously on the calling thread. For cached images, that happens during
     * queueImageDownloads.
     */
    private void notifyImageDownloaded(Long offerId, byte[] imageData, String imageUrl)
    {

        final OfferDownloadControllerListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.offerImageDownloaded(offerId, imageData, imageUrl);
        }
        else
        {
            OffersLog.w("Offers", "Listener not available after image data updated");
        }

    }


    //Implements OfferImageDataClientResultHandler
    @Override
    public void imageDownloaded(Long offerId, byte[] imageData, String imageUrlString, String imageName, Long cacheExpiryTime)
    {

        // The listener is notified before caching, so a caching failure, which is only logged,
        // cannot stop the notification.
        OffersLog.d("Offers", "Image download finished successfully [URL " + imageUrlString + "]");

        notifyImageDownloaded(offerId, imageData, imageUrlString);
        String imageCacheKey = imageCacheKey(offerId, imageName);
        cacheImage(imageData, imageCacheKey, cacheExpiryTime);

    }


    // Effectively implements OfferImageDataClientResultHandler
    @Override
    public void imageDownloadFailed(Long offerId, String imageUrlString, String imageName)
    {
        // Only logged. The listener is not told, and nothing here retries.
        OffersLog.e("Offers", "Failed to download image [URL " + imageUrlString + "]");
    }

    // Implements OfferDataDownloadControllerListener interface
    @Override
    public void offerDataDownloaded(OfferData offerData, Long cacheExpiry)
    {
        OffersLog.d("Offers", "Download of offer data succeeded - " + offerData);

        // filter unsupported offer types here
        offerData.setOffers(filterOffers(offerData.getOffers()));

        // Cached after filtering, so a later cache hit holds only supported offer types.
        cacheOfferData(offerData, cacheExpiry);

        // Saved so the next download request sends this country code.
        SharedPreferencesUtils.setString(context, "OfferDownloadController", "countryCode", offerData.getOfferConfig().getCountryCode());

        onOfferDataReady(offerData);

    }

    @Override
    public void offerDataDownloadFailed(String reason)
    {
        // offerData stays null, so a later startDownload call tries the cache and the network
        // again.
        OffersLog.e("Offers", "Failed to download offer data [reason " + reason + "]");
        OfferDownloadControllerListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.offerDownloadControllerFailed("Failed to download offer data [reason " + reason + "]");
        }
    }

    /**
     * The field is set first because processOffers reads it. applyRotation changes that same
     * object, so the field sees the rotated list. Per-offer and image notifications come before
     * the final config callback.
     */
    private void onOfferDataReady(OfferData offerData)
    {
        this.offerData = offerData;
        applyRotation(offerData);

        processOffers();

        notifyConfigUpdated(offerData.getOfferConfig());
    }

    private void notifyConfigUpdated(OfferConfig config)
    {
        OfferDownloadControllerListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.offerDataUpdatedWithConfig(config);
        }
    }


}
