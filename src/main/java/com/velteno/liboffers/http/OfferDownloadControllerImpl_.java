/*
 * Subclass that wires the controller by hand. init_ creates the image controller, data controller
 * and cache from the context, sets context, and then calls afterInject so the image result handler
 * is registered. getInstance_ returns a new instance on every call, and rebind reruns the wiring,
 * which replaces all three collaborators.
 */
package com.velteno.liboffers.http;

import android.content.Context;

public final class OfferDownloadControllerImpl_
    extends OfferDownloadControllerImpl
{
    private Context context_;

    private OfferDownloadControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDownloadControllerImpl_(context);
    }

    private void init_() {
        imageController = OfferImageDownloadControllerImpl_.getInstance_(context_);
        dataController = OfferDataDownloadControllerImpl_.getInstance_(context_);
        cache = Cache_.getInstance_(context_);
        context = context_;
        afterInject();
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
