/*
 * Declares what the session calls on the offers GUI: it is initialised with the config, theme,
 * session and telemetry handler, told when feed data or images change, drawn over an activity at a
 * corner with a frame interval, paused, resumed and deactivated with a completion listener. The
 * activity's state, configuration and pause/resume callbacks are forwarded to it too.
 */
package com.velteno.liboffers.partnerapi;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.model.OfferConfig;

/**
 * The offers GUI, as the session drives it.
 */
public interface OfferGui
{
    void initialise(OfferConfig offerConfig, String theme, OfferGuiSession session, OfferGuiTelemetryHandler telemetryHandler);

    void offerDataUpdatedWithConfig(OfferConfig offerConfig);

    void offerImageDataUpdated();

    void setFrameInterval(OffersFrameInterval frameInterval);

    void startDrawingOverActivity(Activity activity, OffersCorner corner, OffersFrameInterval frameInterval);

    void pauseDrawing();

    void resumeDrawing();

    void deactivateUiWithListener(OfferGuiDeactivateListener listener, boolean cleanupImmediately);

    boolean isUIActive();

    void onSaveInstanceState(Activity activity, Bundle state);

    void onRestoreInstanceState(Activity activity, Bundle state);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onPause();

    void onResume();
}
