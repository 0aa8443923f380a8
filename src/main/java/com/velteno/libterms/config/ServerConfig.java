package com.velteno.libterms.config;

import com.velteno.libterms.BuildConfig;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Set values for the terms server including its endpoint, protocol version, etc.
 * </p>
 */
public final class ServerConfig {
    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private ServerConfig() {
    }

    /**
     * The current server endpoint
     */
    public static final String ENDPOINT = "https://" + BuildConfig.ENDPOINT;

    /**
     * The current server endpoint fallback
     */
    public static final String ENDPOINT_FALLBACK = "https://" + BuildConfig.ENDPOINT;
	
	/**
	 * All the terms related data comes from a single endpoint, this is the path.
	 */
	public static final String TERMS_CONFIG_PATH = "getLatest";

    /**
     * The constant used to identify the platform
     */
    public static final String PLATFORM = "Android";

    /**
     * This constant reflects the terms api name
     */
    public static final String TERMS_API_NAME = "TermsAPI";

    /**
     * This constant reflects the terms api version
     */
    public static final String TERMS_API_VERSION = "1.4";

    /**
    * The minimum possible age
    */
    public static final Integer GLOBAL_MINIMUM_AGE = BuildConfig.GLOBAL_MINIMUM_AGE;

    /**
     * The default wait time in seconds
     */
    public static final Integer GLOBAL_DEFAULT_WAIT_TIME_SECONDS = (int)TimeUnit.MINUTES.toSeconds(10);

    /**
     * The version number of the SDK
     */
    public static final String SDK_VERSION = BuildConfig.SDK_VERSION;

    /**
     * The build number of the SDK
     */
    public static final String SDK_BUILD_NUMBER = BuildConfig.SDK_BUILD_NUMBER;

    private static String sdkVersionString() {
        String s = "terms";
        s += "-" + SDK_VERSION;
        s += "-" + SDK_BUILD_NUMBER;
        return s;
    }

    private static String apiVersionString() {
        return TERMS_API_NAME + "-" + TERMS_API_VERSION;
    }

    public static String getCombinedSDKAndAPIString() {
        return sdkVersionString().toLowerCase(Locale.ENGLISH) +
                "," +
                apiVersionString().toLowerCase(Locale.ENGLISH);
    }
}
