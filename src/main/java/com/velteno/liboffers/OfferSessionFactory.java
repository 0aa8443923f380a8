package com.velteno.liboffers;

import android.content.Context;

/**
 * Starts an offers session for the app.
 */
public final class OfferSessionFactory
{
    private OfferSessionFactory()
    {
    }

    /**
     * @param listener  hears the overlay's events; held weakly
     * @param theme     the theme's folder in the app's assets
     * @param storeType the store the app comes from
     */
    public static OfferSession getInstance(OfferSessionListener listener, String theme, OfferSession.StoreType storeType,
                                           Context context)
    {
        return new OfferSessionImpl(listener, theme, storeType, context);
    }
}
