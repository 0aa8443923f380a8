/*
 * Derives HTTPS endpoint URLs and version constants from the build configuration, and builds
 * identifier strings joining target name, SDK version, build number and API name.
 */
package com.velteno.liboffers.config;

import com.velteno.liboffers.BuildConfig;

public class Config {

    public static final String SDK_VERSION = BuildConfig.SDK_VERSION;

    public static final String SDK_BUILD_NUMBER = BuildConfig.SDK_BUILD_NUMBER;

    public static final String OFFERS_API_VERSION = BuildConfig.OFFERS_API_VERSION;

    public static final String OFFERS_SERVER = "https://"
            + BuildConfig.OFFERS_SERVER;

    public static final String OFFERS_SERVER_FALLBACK = "https://"
            + BuildConfig.OFFERS_SERVER_FALLBACK;

    public static final String CONVERSION_SERVER = "https://"
            + BuildConfig.CONVERSION_SERVER;

    public static final String DEFAULT_CHARSET = "UTF-8";

    private Config() {

    }

    public static String getSDKString() {
        return BuildConfig.TARGET_NAME + "-" + BuildConfig.SDK_VERSION + "-"
                + BuildConfig.SDK_BUILD_NUMBER;
    }

    private static String getApiString() {
        return BuildConfig.OFFERS_API_NAME + "-" + BuildConfig.OFFERS_API_VERSION;
    }

    public static String getCombinedSDKAndAPIString() {
        String sdk = getSDKString();
        String api = getApiString();
        // Both parts are lowercased and comma-joined, giving "offers-4.0-541,offersapi-2.1" from
        // the current build values.
        return sdk.toLowerCase() + "," + api.toLowerCase();
    }
}
