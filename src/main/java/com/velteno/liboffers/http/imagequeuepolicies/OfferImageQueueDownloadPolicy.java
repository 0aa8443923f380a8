package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.http.ImageDownloadResourceDetails;

/**
 * The order in which the offers' images are queued for download.
 */
public interface OfferImageQueueDownloadPolicy
{
    Iterable<ImageDownloadResourceDetails> offerImageResourcesToRequest();
}
