// Stand-in for Google Play services Analytics (not served here): keeps the tracker parameters and logs each
// hit (tag "GAv4") instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Tracker
{
    static final String TAG = "GAv4";

    private final Map<String, String> parameters = new HashMap<String, String>();

    Tracker(String trackingId)
    {
        parameters.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value)
    {
        if (value == null)
        {
            parameters.remove(key);
        }
        else
        {
            parameters.put(key, value);
        }
    }

    public synchronized String get(String key)
    {
        return parameters.get(key);
    }

    public void setSampleRate(double sampleRate)
    {
        set("&sf", Double.toString(sampleRate));
    }

    public void setAppId(String appId)
    {
        set("&aid", appId);
    }

    public void setAppName(String appName)
    {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion)
    {
        set("&av", appVersion);
    }

    public void setScreenName(String screenName)
    {
        set("&cd", screenName);
    }

    public void enableAdvertisingIdCollection(boolean enabled)
    {
        set("&ate", enabled ? "1" : "0");
    }

    /**
     * Logs the hit with the tracker's parameters.
     */
    public synchronized void send(Map<String, String> hit)
    {
        // The "&sf" sample rate is never applied here, so every hit is logged, unlike the
        // Analytics library, which samples hits by that rate and sends them to its servers.
        Map<String, String> all = new TreeMap<String, String>(parameters);
        all.putAll(hit);
        Log.i(TAG, "Hit " + all);
    }
}
