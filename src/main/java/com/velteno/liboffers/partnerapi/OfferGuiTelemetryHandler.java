/*
 * Declares four notices the GUI sends as an offer is displayed, released, activated or closed,
 * each with the offer and a map of event data.
 */
package com.velteno.liboffers.partnerapi;

import com.velteno.liboffers.model.Offer;

import java.util.HashMap;

/**
 * Hears what the offers GUI does with each offer.
 */
public interface OfferGuiTelemetryHandler
{
    void offerWasDisplayedWithData(Offer offer, HashMap<String, Object> data);

    void offerWasReleasedWithData(Offer offer, HashMap<String, Object> data);

    void offerWasActivatedWithData(Offer offer, HashMap<String, Object> data);

    void offerWasClosedWithData(Offer offer, HashMap<String, Object> data);
}
