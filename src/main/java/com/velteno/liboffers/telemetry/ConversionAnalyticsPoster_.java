/*
 * Wraps ConversionAnalyticsPoster. Each getInstance_ builds a new instance bound to the given
 * context and injects a UuidManager_ for that context; rebind swaps the context and injects again.
 * Two logging methods run the superclass's logic as BackgroundExecutor tasks, so callers return at
 * once. A throwable from that logic goes to the default uncaught exception handler instead of the
 * caller.
 */
package com.velteno.liboffers.telemetry;

import android.content.Context;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.user.UuidManager_;
import java.util.HashMap;
import org.androidannotations.api.BackgroundExecutor;

public final class ConversionAnalyticsPoster_
    extends ConversionAnalyticsPoster
{

    private Context context_;

    private ConversionAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    public static ConversionAnalyticsPoster_ getInstance_(Context context) {
        // Not shared: every call builds a separate instance.
        return new ConversionAnalyticsPoster_(context);
    }

    private void init_() {
        // Both injected fields come from the current context, so init_ must run again whenever the
        // context changes.
        uuidManager = UuidManager_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        // Rerunning init_ replaces the UuidManager_ with one for the new context.
        context_ = context;
        init_();
    }

    @Override
    public void logSessionStartEventWithData(final HashMap<String, String> data) {
        // The work runs on a background task with zero delay, so callers on the main thread are
        // not blocked by it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    ConversionAnalyticsPoster_.super.logSessionStartEventWithData(data);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void logAppstoreOpenEventForOffer(final Offer offer, final HashMap<String, Object> data) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    ConversionAnalyticsPoster_.super.logAppstoreOpenEventForOffer(offer, data);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }
}
