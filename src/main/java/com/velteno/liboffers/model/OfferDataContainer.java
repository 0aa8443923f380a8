package com.velteno.liboffers.model;

/**
 * The JSON root of the offer feed: {"data": {...}}.
 */
public class OfferDataContainer
{
    private OfferData data;

    public OfferData getData()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "OfferDataContainer{data=" + data + "}";
    }
}
