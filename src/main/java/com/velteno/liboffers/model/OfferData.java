/*
 * Holds one downloaded feed, its config and its offers, as a serializable whole; the offer list
 * can be replaced while the config is only read.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.List;

/**
 * The offer feed: its config and its offers. Cached as a whole.
 */
public class OfferData implements Serializable
{
    private static final long serialVersionUID = -7713264008512795430L;

    private OfferConfig offerConfig;
    private List<Offer> offers;

    public OfferConfig getOfferConfig()
    {
        return offerConfig;
    }

    public List<Offer> getOffers()
    {
        return offers;
    }

    public void setOffers(List<Offer> offers)
    {
        // Stores the given list reference itself, not a copy.
        this.offers = offers;
    }

    @Override
    public String toString()
    {
        return "OfferData{offerConfig=" + offerConfig + ", offers=" + offers + "}";
    }
}
