/*
 * Holds the values sent with an offer data request. It gathers app, device, locale and user
 * details at construction and maps the store type enum to a lowercase string. All fields are
 * public and mutable. apiVersion starts at "2.1".
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.config.Config;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.Locale;

public final class OfferDataRequestParameters
{

    public String apiVersion = "2.1";
    public String baseUrl;

    public String storeType;
    public String sdk;
    public String screenSize;
    public String bundleId;
    public String userId;
    public String uname;
    public String countryCode;
    public String languageCode;
    public String bundleVersion;
    public String underAge;

    /**
     * Package-private constructor that leaves every field except apiVersion null.
     */
    OfferDataRequestParameters() {

    }

    public OfferDataRequestParameters(Context context,
                                      String baseUrl,
                                      OfferSession.StoreType storeType,
                                      String userId,
                                      String countryCode,
                                      String underAge)
    {
        this.baseUrl = baseUrl;
        this.sdk = Config.SDK_VERSION;
        screenSize = DeviceUtils.screenBoundsString(context);
        bundleId = DeviceUtils.getApplicationName(context);
        bundleVersion = DeviceUtils.getApplicationVersion(context);
        uname = DeviceUtils.deviceInformation();
        this.userId = userId;
        this.countryCode = countryCode;
        // Read once at construction, for example "en", so later locale changes do not reach an
        // existing instance.
        languageCode = Locale.getDefault().getLanguage();
        this.underAge = underAge;

        setStoreType(storeType);
    }


    /**
     * Maps each of the three known store types to its string. Any other value throws
     * IllegalStateException, and a null storeType makes the switch throw NullPointerException.
     * Inside downloadOfferData, either exception becomes a failure callback.
     */
    void setStoreType(OfferSession.StoreType storeType) {
        switch (storeType)
        {
            case STORE_TYPE_AMAZON:
                this.storeType = "amazon";
                break;
            case STORE_TYPE_GOOGLE_PLAY:
                this.storeType = "googleplay";
                break;
            case STORE_TYPE_SAMSUNG:
                this.storeType = "samsung";
                break;
            default:
                throw new IllegalStateException("Unrecognised store type");
        }
    }
}
