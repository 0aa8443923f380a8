/*
 * Subclass that fills the injected fields by hand and moves downloadOfferData onto
 * BackgroundExecutor. getInstance_ builds a new instance on every call. init_ sets uuidManager and
 * context from the given context, and rebind repeats that for a new context.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.user.UuidManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class OfferDataDownloadControllerImpl_
    extends OfferDataDownloadControllerImpl
{

    private Context context_;

    private OfferDataDownloadControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static OfferDataDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDataDownloadControllerImpl_(context);
    }

    private void init_() {
        uuidManager = UuidManager_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void downloadOfferData(final String baseUrl, final OfferSession.StoreType storeType, final com.velteno.liboffers.http.OfferDataDownloadController.OfferDataDownloadControllerListener listener, final String countryCode, final String underAge) {
        // Queued with an empty id, zero delay and an empty serial. The parent method runs on the
        // executor thread, and any throwable that escapes it goes to the thread's default uncaught
        // exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    OfferDataDownloadControllerImpl_.super.downloadOfferData(baseUrl, storeType, listener, countryCode, underAge);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

}
