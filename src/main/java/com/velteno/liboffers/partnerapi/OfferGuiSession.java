/*
 * Declares what the GUI asks of the session and reports back: whether data is available, how many
 * new offers remain, the next offer given the IDs already shown, and each activation or release.
 */
package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferConfig;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the offers GUI asks of the session.
 */
public interface OfferGuiSession
{
    boolean offerDataAvailable();

    int remainingNewOffersToDisplay();

    boolean hasOfferBeenDisplayed(String offerId);

    Offer nextOfferDataFromListUsingFilter(ArrayList<String> displayedOffers);

    boolean areOffersWithCountReadyInOrder(Integer offerCount, ArrayList<String> displayedOffers);

    OfferConfig getOfferConfig();

    void activateOfferWithData(Offer offer, HashMap<String, Object> data) throws IllegalArgumentException;

    void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data);
}
