package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.session.offerlistprovider.OfferListProvider;

/**
 * Gets the offer feed and the offers' images, from the cache or from the server.
 */
public interface OfferDownloadController
{
    void startDownload(String baseUrl, OfferSession.StoreType storeType, OfferDownloadControllerListener listener);

    OfferConfig getCurrentOfferConfig();

    /**
     * Hears the feed's parts as they become ready, on the main thread.
     */
    interface OfferDownloadControllerListener
    {
        void offerDownloadControllerFailed(String reason);

        void offerDataUpdatedWithConfig(OfferConfig offerConfig);

        void offerDownloaded(Offer offer);

        void offerImageDownloaded(Long offerId, byte[] imageData, String imageUrl);

        void offerListProviderDetermined(OfferListProvider listProvider);
    }
}
