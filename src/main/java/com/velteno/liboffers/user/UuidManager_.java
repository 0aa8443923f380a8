/*
 * Lazily builds one UuidManager bound to the application context, so the singleton never keeps a
 * shorter-lived context, then fills its cache and context fields. The view-change notifier is set
 * to null during construction and restored afterwards.
 */
package com.velteno.liboffers.user;

import android.content.Context;

import com.velteno.liboffers.http.Cache_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UuidManager_ extends UuidManager {

    private Context rootContext;

    private UuidManager_(Context context) {
        rootContext = context;
    }

    public static UuidManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new UuidManager_(context.getApplicationContext());
            instance_.injectDependencies();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static UuidManager_ instance_;

    private void injectDependencies() {
        cache = Cache_.getInstance_(rootContext);
        context = rootContext;
    }
}
