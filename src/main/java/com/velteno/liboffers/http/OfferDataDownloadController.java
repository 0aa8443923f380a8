/*
 * Declares the offer feed download, which takes the base URL, store type, country code and an
 * under-age value and reports through a listener.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferData;

/**
 * Downloads the offer feed.
 */
public interface OfferDataDownloadController
{
    void downloadOfferData(String baseUrl, OfferSession.StoreType storeType, OfferDataDownloadControllerListener listener,
                           String countryCode, String underAge);

    interface OfferDataDownloadControllerListener
    {
        /**
         * The cache expiry comes with the feed so the caller can decide how long to keep it.
         */
        void offerDataDownloaded(OfferData offerData, Long cacheExpiryMillis);

        void offerDataDownloadFailed(String reason);
    }
}
