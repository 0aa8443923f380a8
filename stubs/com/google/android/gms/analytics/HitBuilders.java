// Stand-in for Google Play services Analytics (not served here): keeps the tracker parameters and logs each
// hit (tag "GAv4") instead of sending it.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder starts a hit map with its type under "&t" and each setter adds one parameter; build
 * returns a copy, so later setters leave built hits unchanged.
 */
public class HitBuilders
{
    public static class AppViewBuilder
    {
        private final Map<String, String> hit = new HashMap<String, String>();

        public AppViewBuilder()
        {
            hit.put("&t", "screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension)
        {
            hit.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(hit);
        }
    }

    public static class EventBuilder
    {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder()
        {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category)
        {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action)
        {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label)
        {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value)
        {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        public EventBuilder setCustomDimension(int index, String dimension)
        {
            hit.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(hit);
        }
    }
}
