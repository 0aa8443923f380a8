package com.velteno.liboffers.session;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;

import java.util.HashMap;

/**
 * Opens a tapped offer.
 */
public interface OfferActivationHandler
{
    /**
     * Whether the user is asked before the offer opens.
     */
    enum DialogType
    {
        DIALOG_TYPE_NOT_REQUIRED,
        DIALOG_TYPE_OPEN_URL
    }

    DialogType isDialogRequiredForOffer(Offer offer);

    void activateOffer(Offer offer, HashMap<String, Object> data);

    void setAnalyticsPoster(AnalyticsPoster analyticsPoster);
}
