/*
 * Holds one terms configuration as a mutable, serializable bean: the terms of service, EULA and
 * privacy policy strings, the terms version, flags for re-acceptance and terms acceptance, the
 * required age, country code and advisory settings. Every field is boxed, so null means the value
 * was never set. TermsActivity reads ageRequired and ageFailureWaitTime from the last stored
 * config, and replaces a null value with a global default from ServerConfig.
 */
package com.velteno.libterms.model;

import java.io.Serializable;

/**
 * Terms config.
 */
public final class TermsConfig implements Serializable {

    /**
     * Fixed so that serialized instances still deserialize after compatible edits to the class;
     * changing this value makes previously serialized data fail to load with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -3808514345647651929L;

    private String termsOfService;
    private String eula;
    private String privacyPolicy;
    /**
     * Terms version number of this configuration.
     */
    private Integer version;
    private Boolean requiresReaccept;
    /**
     * Minimum age for the age gate; TermsActivity uses ServerConfig.GLOBAL_MINIMUM_AGE when this
     * is null.
     */
    private Integer ageRequired;
    private String countryCode;
    /**
     * Whether the user must accept terms, as distinct from requiresReaccept.
     */
    private Boolean requiresTermsAccept;

    /**
     * Wait time in seconds before an under-age user may try again; TermsActivity converts it with
     * TimeUnit.SECONDS and uses ServerConfig.GLOBAL_DEFAULT_WAIT_TIME_SECONDS when it is null.
     */
    private Integer ageFailureWaitTime;
    private Boolean shouldDisplayChinaAdvisory;
    private Integer chinaAdvisoryDisplaySeconds;
    private Boolean realNameSensitive;

    @Override
    public String toString() {
        return "TermsConfig{" +
                "termsOfService='" + termsOfService + '\'' +
                ", eula='" + eula + '\'' +
                ", privacyPolicy='" + privacyPolicy + '\'' +
                ", version=" + version +
                ", requiresReaccept=" + requiresReaccept +
                ", ageRequired=" + ageRequired +
                ", countryCode='" + countryCode + '\'' +
                ", requiresTermsAccept=" + requiresTermsAccept +
                ", ageFailureWaitTime=" + ageFailureWaitTime +
                ", shouldDisplayChinaAdvisory=" + shouldDisplayChinaAdvisory +
                ", chinaAdvisoryDisplaySeconds=" + chinaAdvisoryDisplaySeconds +
                '}';
    }

    public String getTermsOfService() {
        return termsOfService;
    }

    public void setTermsOfService(String termsOfService) {
        this.termsOfService = termsOfService;
    }

    public String getEula() {
        return eula;
    }

    public void setEula(String eula) {
        this.eula = eula;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Boolean getRequiresReaccept() {
        return requiresReaccept;
    }

    public void setRequiresReaccept(Boolean requiresReaccept) {
        this.requiresReaccept = requiresReaccept;
    }

    public Integer getAgeRequired() {
        return ageRequired;
    }

    public void setAgeRequired(Integer ageRequired) {
        this.ageRequired = ageRequired;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Boolean getRequiresTermsAccept() {
        return requiresTermsAccept;
    }

    public void setRequiresTermsAccept(Boolean requiresTermsAccept) {
        this.requiresTermsAccept = requiresTermsAccept;
    }

    public Integer getAgeFailureWaitTime() {
        return ageFailureWaitTime;
    }

    /**
     * The value is taken in seconds; for example 30 makes TermsActivity lock the form for 30000 ms
     * after a failed age check.
     */
    public void setAgeFailureWaitTime(Integer waitTimeInSeconds) {
        this.ageFailureWaitTime = waitTimeInSeconds;
    }

    public Boolean getRealNameSensitive() {
        return realNameSensitive;
    }

    public void setRealNameSensitive(Boolean realNameSensitive) {
        this.realNameSensitive = realNameSensitive;
    }

    public Boolean getShouldDisplayChinaAdvisory() {
        return shouldDisplayChinaAdvisory;
    }

    public void setShouldDisplayChinaAdvisory(Boolean shouldDisplayChinaAdvisory) {
        this.shouldDisplayChinaAdvisory = shouldDisplayChinaAdvisory;
    }

    public Integer getChinaAdvisoryDisplaySeconds() {
        return chinaAdvisoryDisplaySeconds;
    }

    public void setChinaAdvisoryDisplaySeconds(Integer chinaAdvisoryDisplaySeconds) {
        this.chinaAdvisoryDisplaySeconds = chinaAdvisoryDisplaySeconds;
    }
}
