/*
 * Holds the feed's settings as parsed, with absent values left null. The three telemetry checks
 * read the stream list by exact name and treat a missing list as empty. The GUI counts, order flag
 * and size adjustments fall back to fixed defaults when absent, while the servers, account,
 * throttle and background flags stay null.
 */
package com.velteno.liboffers.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The feed's settings: telemetry, servers, rotation and how the GUI presents the offers. The getters
 * that the GUI unboxes give the GUI's own defaults when the feed leaves a value out.
 */
public class OfferConfig implements Serializable
{
    /**
     * Pinned so a serialized config, such as one cached with the feed, still matches this class.
     */
    private static final long serialVersionUID = 2905783110475528934L;

    /**
     * How the offers are ordered for display.
     */
    public enum RotationAlgorithm
    {
        /** The server's order. */
        ORDERED,
        /** A random order weighted by each offer's weighted priority. */
        WEIGHTED_RANDOM
    }

    /** Telemetry stream names that switch on each poster. */
    public static final String TELEMETRY_STREAM_CONVERSIONS = "conversions";
    public static final String TELEMETRY_STREAM_GOOGLE_EVENTS = "googleEvents";
    public static final String TELEMETRY_STREAM_GOOGLE_PAGE_VIEWS = "googlePageViews";

    /**
     * May be null when the feed has no list; read it through the getter, which substitutes an
     * empty list.
     */
    private List<String> telemetryStreams;
    private String googleAccount;
    private Integer telemetryThrottle;
    private String gameName;
    private String webAppVersion;
    private String conversionServerUrl;
    private String countryCode;
    /**
     * No default here, so callers get null when the feed leaves it out.
     */
    private Integer maxConcurrentImageDownloads;
    /** "ordered" or "weightedRandom". */
    private String rotationAlgorithm;
    private Boolean greyBackground;
    private Boolean enableGreyBackgroundAfterAutoRelease;
    private Integer numberOfOffers;
    private Integer numberOfOffersCornerTap;
    private Integer numberOfOffersAutoReleased;
    private Boolean enforceOrder;
    private Float bubbleSizeAdjust;
    private Float cornerPositionAdjust;

    public List<String> getTelemetryStreams()
    {
        // Returns an empty immutable list instead of null, so the three checks below can call
        // contains without a null test.
        return telemetryStreams != null ? telemetryStreams : Collections.<String>emptyList();
    }

    public boolean telemetryStreamsConversionEnabled()
    {
        // Match is exact and case-sensitive: "Conversions" in the feed would leave this off.
        return getTelemetryStreams().contains(TELEMETRY_STREAM_CONVERSIONS);
    }

    public boolean telemetryStreamsGoogleEventsEnabled()
    {
        return getTelemetryStreams().contains(TELEMETRY_STREAM_GOOGLE_EVENTS);
    }

    public boolean telemetryStreamsGooglePageViewsEnabled()
    {
        return getTelemetryStreams().contains(TELEMETRY_STREAM_GOOGLE_PAGE_VIEWS);
    }

    public String getGoogleAccount()
    {
        return googleAccount;
    }

    public Integer getTelemetryThrottle()
    {
        return telemetryThrottle;
    }

    public String getGameName()
    {
        return gameName;
    }

    public String getWebAppVersion()
    {
        return webAppVersion;
    }

    public String getConversionServerUrl()
    {
        return conversionServerUrl;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public Integer getMaxConcurrentImageDownloads()
    {
        // May be null; a caller unboxing it must test first.
        return maxConcurrentImageDownloads;
    }

    /**
     * The rotation algorithm named by the feed; the server's order unless it asks for "weightedRandom".
     */
    public RotationAlgorithm getDecodedRotationAlgorithm()
    {
        // Compares exactly, so null, "ordered", or any misspelt or differently cased name gives
        // ORDERED.
        return "weightedRandom".equals(rotationAlgorithm) ? RotationAlgorithm.WEIGHTED_RANDOM : RotationAlgorithm.ORDERED;
    }

    public Boolean getGreyBackground()
    {
        // No default: may return null, so a caller that unboxes it must test first.
        return greyBackground;
    }

    public Boolean getEnableGreyBackgroundAfterAutoRelease()
    {
        return enableGreyBackgroundAfterAutoRelease;
    }

    public Integer getNumberOfOffers()
    {
        // A feed without this value yields 3, while an explicit 0 is kept as 0.
        return numberOfOffers != null ? numberOfOffers : 3;
    }

    public Integer getNumberOfOffersCornerTap()
    {
        // Defaults to 1 when the feed omits it.
        return numberOfOffersCornerTap != null ? numberOfOffersCornerTap : 1;
    }

    public Integer getNumberOfOffersAutoReleased()
    {
        // Defaults to 0 when the feed omits it.
        return numberOfOffersAutoReleased != null ? numberOfOffersAutoReleased : 0;
    }

    public Boolean getEnforceOrder()
    {
        // A missing flag means the order is not enforced.
        return enforceOrder != null ? enforceOrder : false;
    }

    public Float getBubbleSizeAdjust()
    {
        // Defaults to 1.0 when the feed omits it.
        return bubbleSizeAdjust != null ? bubbleSizeAdjust : 1.0f;
    }

    public Float getCornerPositionAdjust()
    {
        // Defaults to 1.0 when the feed omits it.
        return cornerPositionAdjust != null ? cornerPositionAdjust : 1.0f;
    }

    @Override
    public String toString()
    {
        // Prints only some fields, and shows the raw rotation string, not the decoded algorithm.
        return "OfferConfig{telemetryStreams=" + telemetryStreams + ", rotationAlgorithm='" + rotationAlgorithm
                + "', numberOfOffers=" + numberOfOffers + ", greyBackground=" + greyBackground
                + ", conversionServerUrl='" + conversionServerUrl + "', countryCode='" + countryCode + "'}";
    }
}
