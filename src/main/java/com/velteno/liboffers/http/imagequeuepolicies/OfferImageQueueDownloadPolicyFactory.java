/*
 * Builds a download policy listing every image of every offer, flattened into one list in offer
 * order and then image order, for the image downloader's queue.
 */
package com.velteno.liboffers.http.imagequeuepolicies;

import com.velteno.liboffers.http.ImageDownloadResourceDetails;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.model.OfferImageData;

import java.util.ArrayList;
import java.util.List;

public final class OfferImageQueueDownloadPolicyFactory
{
    private OfferImageQueueDownloadPolicyFactory()
    {
    }

    /**
     * Every image of every offer, in the offers' order.
     */
    public static OfferImageQueueDownloadPolicy offerImageQueueDownloadPolicyForOffers(final List<Offer> offers, OfferConfig offerConfig)
    {
        // The list is filled once, when the policy is made, so later changes to the offers or
        // their images are not seen.
        final List<ImageDownloadResourceDetails> resources = new ArrayList<ImageDownloadResourceDetails>();
        for (Offer offer : offers)
        {
            // An offer whose feed gave no image bundles is skipped rather than failing.
            if (offer.getImageBundles() == null)
            {
                continue;
            }
            for (OfferImageData image : offer.getImageBundles())
            {
                // For offers A with images a1, a2 and B with b1, the queue becomes A/a1, A/a2,
                // B/b1.
                resources.add(new ImageDownloadResourceDetails(offer.getId(), image.getUrl(), image.getName()));
            }
        }
        return new OfferImageQueueDownloadPolicy()
        {
            @Override
            public Iterable<ImageDownloadResourceDetails> offerImageResourcesToRequest()
            {
                // Each call returns the same list object.
                return resources;
            }
        };
    }
}
