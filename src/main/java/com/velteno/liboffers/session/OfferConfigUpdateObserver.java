package com.velteno.liboffers.session;

import com.velteno.liboffers.model.OfferConfig;

/**
 * Hears each offer config the session receives.
 */
public interface OfferConfigUpdateObserver
{
    void offerConfigUpdated(OfferConfig offerConfig);
}
