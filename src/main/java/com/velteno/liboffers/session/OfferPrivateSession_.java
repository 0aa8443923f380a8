/*
 * Extends the session with a single shared instance, fills its dependency fields and moves two
 * methods onto other threads. displayActivationDialog runs the parent body on a background
 * executor; that body calls doDisplayActivationDialog, which lands on this override and posts the
 * parent's dialog code to the main looper. As a result, any check failures in the dialog code
 * surface on the main thread.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OfferPrivateSession_
    extends OfferPrivateSession
{

    private Context context_;
    /**
     * Created on the first getInstance_ call; later calls return it and ignore their context
     * argument.
     */
    private static OfferPrivateSession_ sharedInstance;

    private OfferPrivateSession_(Context context) {
        super(context);
        context_ = context;
    }

    public static OfferPrivateSession_ getInstance_(Context context) {
        if (sharedInstance == null) {
            // The current notifier is cleared during construction and injection, then restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context keeps the shared instance from holding on to an Activity.
            sharedInstance = new OfferPrivateSession_(context.getApplicationContext());
            sharedInstance.injectBeans();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return sharedInstance;
    }

    /**
     * Must run before init, which uses cache and downloadController.
     */
    private void injectBeans() {
        analyticsPostController = AnalyticsPostController_.getInstance_(context_);
        cache = Cache_.getInstance_(context_);
        activationHandler = OfferActivationHandlerImpl_.getInstance_(context_);
        downloadController = OfferDownloadControllerImpl_.getInstance_(context_);
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void doDisplayActivationDialog(final Activity activityForDialog, final OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String, Object> data) {
        // Posting lets the AlertDialog be built on the UI thread whatever thread calls this.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                OfferPrivateSession_.super.doDisplayActivationDialog(activityForDialog, dialogType, offer, data);
            }

        }
        );
    }

    @Override
    public void displayActivationDialog(final OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String, Object> data) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    OfferPrivateSession_.super.displayActivationDialog(dialogType, offer, data);
                } catch (Throwable e) {
                    // Throwables from the background body go to the process-wide default handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
