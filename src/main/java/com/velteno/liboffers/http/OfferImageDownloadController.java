/*
 * Declares a queue of image downloads whose outcomes go to one result handler, with a settable cap
 * on how many run at once.
 */
package com.velteno.liboffers.http;

/**
 * Downloads the offers' images from a queue, a few at a time.
 */
public interface OfferImageDownloadController
{
    void queueImageDataToDownloadForOffer(ImageDownloadResourceDetails imageDownloadResourceDetails);

    void setResultHandler(OfferImageDataClientResultHandler resultHandler);

    void setMaxConcurrentDownloads(int maxConcurrentDownloads);

    interface OfferImageDataClientResultHandler
    {
        /**
         * A success brings the bytes and cache expiry; a failure brings only the offer, URL and
         * name.
         */
        void imageDownloaded(Long offerId, byte[] imageData, String imageUrl, String imageName, Long cacheExpiryMillis);

        void imageDownloadFailed(Long offerId, String imageUrl, String imageName);
    }
}
