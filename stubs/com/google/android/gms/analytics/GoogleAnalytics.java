// Stand-in for Google Play services Analytics (not served here): keeps the tracker parameters and logs each
// hit (tag "GAv4") instead of sending it.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics
{
    private static GoogleAnalytics instance;

    private int localDispatchPeriod;

    public static synchronized GoogleAnalytics getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds)
    {
        localDispatchPeriod = seconds;
    }

    public Tracker newTracker(String trackingId)
    {
        return new Tracker(trackingId);
    }

    public void dispatchLocalHits()
    {
        Log.i(Tracker.TAG, "Dispatching local hits (period " + localDispatchPeriod + " s)");
    }
}
