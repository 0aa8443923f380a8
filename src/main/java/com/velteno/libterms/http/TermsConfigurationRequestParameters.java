package com.velteno.libterms.http;

import android.content.Context;

import com.velteno.libterms.Terms;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.utils.LocalisationResourceUtils;

/**
 * Holds the parameters used in a terms configuration request. Encapsulates any logic to convert
 * primitive values into strings that will be used as part of the request.
 * This class also provides reasonable default values, in the case of undefined or unavailable fields.
 */
public final class TermsConfigurationRequestParameters {
    public String complianceLevelString;
    public String endpoint;
    public String sdkVersion;
    public Integer ageWhenAccepted;
    public Integer currentVersion;
    public Boolean preCOPPA;
    public String countryCode;
    public String acceptLanguage;
    public final String platform;
    public String appId;

    /**
     * Leaves every field except platform null, so callers using this constructor must fill in the
     * rest themselves.
     */
    TermsConfigurationRequestParameters() {
        this.platform = ServerConfig.PLATFORM;
    }

    /**
     * An object to marshal the request parameters.
     *
     * @param context             A {@link Context} object to attempt to retrieve the language strings
     * @param sharedData          An object with the shared data for the SDK.
     * @param endpoint            The endpoint
     * @param isChild             The pre-COPPA flag
     * @param defaultComplianceLevel   The compliance level to send
     * @param appId               The application ID
     * @param localisedLangFinder A class to extract the appropriate language code based on the localisation
     *                            resource package name.
     */
    public TermsConfigurationRequestParameters(Context context, SharedData sharedData, String endpoint, boolean isChild, Terms.TermsComplianceLevel defaultComplianceLevel, String appId,
                                               LocalisationResourceUtils localisedLangFinder) {
        // platform is final, so each constructor must assign it exactly once.
        this.platform = ServerConfig.PLATFORM;
        this.endpoint = endpoint;
        this.sdkVersion = ServerConfig.getCombinedSDKAndAPIString();
        this.appId = appId;
        this.preCOPPA = isChild;
        // The language is looked up in the configured resource package, or the default one, which
        // may differ from the application's own package.
        this.acceptLanguage = localisedLangFinder.languageCodeFromLocalisationFiles(context, sharedData.getResourcePackageNameOrDefault());

        // A null level throws NullPointerException from the switch, and an unmapped level throws
        // IllegalStateException, so construction fails in both cases.
        setComplianceLevel(defaultComplianceLevel);
        applySharedData(sharedData);
    }

    /**
     * Set the compliance level string value, which is a string representation of the compliance level
     * expected by the configuration endpoint API.
     *
     * @param complianceLevel The compliance level
     */
    void setComplianceLevel(Terms.TermsComplianceLevel complianceLevel) {
        // These strings must match the names the configuration endpoint accepts. A new enum
        // constant needs its own case here, or it reaches the default and throws.
        switch (complianceLevel) {
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                this.complianceLevelString = "fullyCompliant";
                break;
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
                this.complianceLevelString = "fullyCompliantChildSafeContent";
                break;
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT:
                this.complianceLevelString = "fullyCompliantAdultContent";
                break;
            case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                this.complianceLevelString = "ageGated";
                break;
            case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                this.complianceLevelString = "ageSensitive";
                break;
            default:
                throw new IllegalStateException("Invalid compliance level");
        }
    }

    /**
     * Applies a {@link SharedData} instance, to read and set the properties necessary for making a request.
     *
     * @param sharedData Shared, persisted data with the country code, the most recent
     *                   document version accepted and the age on acceptance
     */
    void applySharedData(SharedData sharedData) {
        // Replaces missing values with defaults ("unknown", version 0, age 0) so that none of
        // these three request fields is ever left null.
        this.countryCode = sharedData.getCountryCode();
        if (this.countryCode == null) {
            this.countryCode = "unknown";
        } // if country code isn't in the shared data, fall back to a sensible default.
        this.currentVersion = sharedData.getVersionUserAccepted();
        if (this.currentVersion == null) {
            this.currentVersion = 0;
        } // if version isn't available, fall back on version zero.
        this.ageWhenAccepted = sharedData.getAgeOfUserOnAccept();
        if (this.ageWhenAccepted == null) {
            this.ageWhenAccepted = 0;
        } // if age on accept isn't available, fall back on age 0.
    }
}
