/*
 * Chooses the offer list provider from the rotation algorithm: WEIGHTED_RANDOM gets a
 * weighted-random provider, and every other value, null included, gets an ordered-list one.
 */
package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.OfferConfig;

public final class OfferListProviderFactory
{
    private OfferListProviderFactory()
    {
    }

    public static OfferListProvider providerForRotationAlgorithm(OfferConfig.RotationAlgorithm rotationAlgorithm)
    {
        return rotationAlgorithm == OfferConfig.RotationAlgorithm.WEIGHTED_RANDOM
                ? new WeightedRandomOfferListProvider() : new OrderedListOfferListProvider();
    }
}
