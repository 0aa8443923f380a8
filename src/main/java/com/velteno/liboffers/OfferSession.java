package com.velteno.liboffers;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A cross-promotion offers session: it downloads the offers and shows them as bubbles over an activity.
 */
public interface OfferSession
{
    /**
     * The store the app was bought from, which decides the store pages offers open.
     */
    enum StoreType
    {
        STORE_TYPE_AMAZON,
        STORE_TYPE_GOOGLE_PLAY,
        STORE_TYPE_SAMSUNG
    }

    /**
     * Where the bubbles wait. The ordinal is saved with the activity state, so the order is fixed.
     */
    enum OffersCorner
    {
        OFFERS_CORNER_BOTTOM_LEFT,
        OFFERS_CORNER_BOTTOM_RIGHT,
        OFFERS_CORNER_TOP_LEFT,
        OFFERS_CORNER_TOP_RIGHT
    }

    /**
     * How often the bubbles are updated, in frames of 1/60 s per tick.
     */
    enum OffersFrameInterval
    {
        OFFERS_FRAME_INTERVAL_HIGH(1),
        OFFERS_FRAME_INTERVAL_LOW(2);

        private final int value;

        OffersFrameInterval(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * What drives the bubbles' updates.
     */
    enum OffersUpdateMethod
    {
        TIMER
    }

    void closeSession();

    void activateUIOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval frameInterval)
            throws IllegalArgumentException;

    void deactivateUI();

    void onSaveInstanceState(Activity activity, Bundle state);

    void onRestoreInstanceState(Activity activity, Bundle state);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onPause();

    void onResume();
}
