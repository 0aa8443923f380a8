package com.velteno.libterms.http.utils;

import java.util.concurrent.TimeUnit;

public class HTTPUtils {
    public static final String CACHE_CONTROL_HEADER = "Cache-Control";
    public static final String CACHE_CONTROL_MAX_AGE_PREFIX = "max-age=";
    public static final int DEFAULT_NUMBER_OF_RETRIES = 3;

    /**
     * Parse the cache control header looking for the time to cache value.
     *
     * @param cacheControlHeader       The header string
     * @param defaultCacheControlValue The default value for the amount of time to cache - in milliseconds
     * @return The cache control value - in milliseconds
     */
    public static Long extractCacheExpiryTimeFromCacheControlHeader(String cacheControlHeader, long defaultCacheControlValue) {
        // Directives are comma separated, and only the first one starting with "max-age=" counts.
        // For example, "no-cache, max-age=60" gives 60 * 1000 = 60000 ms. Without max-age the
        // default is returned. A null header throws NullPointerException, and a non-numeric value
        // throws NumberFormatException.
        String[] conditions = cacheControlHeader.split(",");
        Long cacheExpiryTimeMs = defaultCacheControlValue;
        for (String rawCondition : conditions) {
            String condition = rawCondition.trim();
            if (condition.startsWith(CACHE_CONTROL_MAX_AGE_PREFIX)) {
                cacheExpiryTimeMs = Long.valueOf(
                        condition.substring(condition.indexOf("=") + 1)
                ) * TimeUnit.SECONDS.toMillis(1);
                break;
            }
        }
        return cacheExpiryTimeMs;
    }

    private HTTPUtils() {
        // Private constructor to hide the implicit one - this is a utility class.
    }
}
