package com.velteno.liboffers.partnerapi;

/**
 * Hears when the offers GUI has finished deactivating.
 */
public interface OfferGuiDeactivateListener
{
    void deactivateUIComplete();
}
