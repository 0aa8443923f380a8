/*
 * Supplies the parent handler's context: each getInstance_ call builds a new instance, and rebind
 * swaps the context later.
 */
package com.velteno.liboffers.session;

import android.content.Context;

public final class OfferActivationHandlerImpl_
    extends OfferActivationHandlerImpl
{

    private Context context_;

    private OfferActivationHandlerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferActivationHandlerImpl_ getInstance_(Context context) {
        return new OfferActivationHandlerImpl_(context);
    }

    private void init_() {
        // The parent starts activities through this field, so it must be set before activateOffer
        // runs.
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
