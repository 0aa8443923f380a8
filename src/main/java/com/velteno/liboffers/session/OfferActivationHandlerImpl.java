package com.velteno.liboffers.session;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPoster;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Opens an offer: a web offer in the browser (after the user agrees), a store offer on its store page.
 * Each opening is logged through the analytics poster, which posts the conversion store event.
 */
@EBean
public class OfferActivationHandlerImpl implements OfferActivationHandler
{
    @RootContext
    Context context;

    private AnalyticsPoster analyticsPoster;

    @Override
    public void setAnalyticsPoster(AnalyticsPoster analyticsPoster)
    {
        this.analyticsPoster = analyticsPoster;
    }

    @Override
    public DialogType isDialogRequiredForOffer(Offer offer)
    {
        return offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF
                ? DialogType.DIALOG_TYPE_OPEN_URL : DialogType.DIALOG_TYPE_NOT_REQUIRED;
    }

    @Override
    public void activateOffer(Offer offer, HashMap<String, Object> data)
    {
        boolean webPage = offer.getOfferType() == Offer.OfferType.OFFER_TYPE_HREF;
        String url = webPage ? offer.getHref() : storePageUrl(offer);
        OffersLog.d("Offers", "Opening offer " + offer.getId() + " at " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        if (analyticsPoster != null)
        {
            if (webPage)
            {
                analyticsPoster.logWebpageOpenEventForOffer(offer, data);
            }
            else
            {
                analyticsPoster.logAppstoreOpenEventForOffer(offer, data);
            }
        }
    }

    /**
     * The store's page of the promoted app, or the offer's own link when it names no app.
     */
    private String storePageUrl(Offer offer)
    {
        if (offer.getTargetBundleId() == null || offer.getTargetBundleId().isEmpty())
        {
            return offer.getHref();
        }
        return offer.getOfferType() == Offer.OfferType.OFFER_TYPE_AMAZON
                ? "amzn://apps/android?p=" + offer.getTargetBundleId()
                : "market://details?id=" + offer.getTargetBundleId();
    }
}
