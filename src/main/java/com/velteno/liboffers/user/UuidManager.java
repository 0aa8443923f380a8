/*
 * Supplies a per-install identifier and the platform advertising id. getUuid resolves the
 * identifier in a fixed order. It first checks the in-memory field, then the "UserId" entry in the
 * shared Cache. Failing both, it creates a random UUID and writes it back to the cache with an
 * expiry two years ahead. advertisingIdentifier queries Play Services on every call and yields
 * null whenever the id cannot be read or ad tracking is limited.
 */
package com.velteno.liboffers.user;

import android.content.Context;
import android.util.Log;

import com.velteno.liboffers.http.Cache;
import com.velteno.liboffers.utils.OffersLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class UuidManager {
    /**
     * 365 * 2 days is 730 days, or 63,072,000,000 ms, which exceeds the int range and is held as a
     * long value.
     */
    private static final Long cacheLifetimeMillis = TimeUnit.DAYS.toMillis(365 * 2);

    @RootContext
    Context context;

    @Bean
    Cache cache;

    private String uuid;
    private String advertisingId;

    public String advertisingIdentifier() {
        fetchAdvertisingId();
        return advertisingId;
    }

    /**
     * Once the field is set, later calls return it directly, so the cache is read at most once per
     * instance.
     */
    public String getUuid() {
        if (uuid != null) {
            return uuid;
        }

        uuid = loadUuidFromCache();

        if (uuid != null) {
            OffersLog.d("Offers", "Using UUID from cache: " + uuid);
            return uuid;
        }

        uuid = generateUuid();
        if (uuid == null) {
            throw new IllegalStateException("Failed to obtain UUID");
        }

        // A failed store is only logged and the new UUID is still returned, but a later process
        // will not find it in the cache and will generate another.
        storeUuidInCache(uuid);

        OffersLog.d("Offers", "Using new UUID: " + uuid);
        return uuid;
    }

    private String loadUuidFromCache() {
        String uuid = null;
        try {
            Object uuidObject = cache.getCacheItemForId("UserId");

            if (uuidObject == null) {
                // Thrown on purpose so a missing entry takes the same log-and-return-null path as
                // a read failure; a non-String entry fails the cast and ends there too.
                throw new IllegalArgumentException("No user id item in cache");
            }

            uuid = (String)uuidObject;
        } catch (Throwable t) {
            OffersLog.e("Offers", "Exception thrown when trying to retrieve the UUID from the cache: " + t);
        }
        return uuid;
    }

    private void storeUuidInCache(String uuid) {
        try {
            cache.replaceCacheItemForId("UserId", uuid, createCacheExpiry());
        } catch (Throwable t) {
            OffersLog.e("Offers", "Failed to store the UUID in the cache: " + t);
        }
    }

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Expiry is the current time plus cacheLifetimeMillis, so each store pushes the expiry two
     * years past the moment of writing.
     */
    private Date createCacheExpiry() {
        Date earliest = new Date();
        earliest.setTime(earliest.getTime() + cacheLifetimeMillis);
        return earliest;
    }

    private void fetchAdvertisingId() {
        // Cleared first so a failure, a null info or limited tracking leaves null rather than an
        // id from an earlier call.
        advertisingId = null;

        final AdvertisingIdClient.Info info;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable t) {
            Log.w("Offers", "Failed to obtain advertiser id from Google Play Services: " + t);
            return;
        }

        if (info == null) {
            return;
        }

        if (!info.isLimitAdTrackingEnabled()) {
            advertisingId = info.getId();
            Log.d("Offers", "Advertising id: " + advertisingId);
        } else {
            Log.d("Offers", "Advertising id disabled");
        }
    }
}
