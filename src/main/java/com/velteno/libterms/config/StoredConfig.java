/*
 * Holds the library's persisted state: acceptance, age, country, compliance and package-name
 * values plus the last fetched terms config and check date. SharedData in this package creates
 * one, reads and writes its fields through these accessors, and saves or loads the whole object
 * with Java serialization.
 */
package com.velteno.libterms.config;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.io.Serializable;
import java.util.Date;

/**
 * This class holds the values retrieved from and stored by the library
 */
final class StoredConfig implements Serializable {
    /**
     * The fixed UID lets stored data still deserialize after compatible changes such as adding a
     * field, which then reads back as null. Changing this value or a field's type makes older
     * stored data fail to read, and SharedData then falls back to defaults.
     */
    private static final long serialVersionUID = -428688729257548307L;

    /**
     * Every field is a reference type that starts as null. SharedData.setToDefaults fills only the
     * country, version, first-run, re-accept, age and last-config fields, so the rest can still
     * read null.
     */
    private String countryCode;
    private Integer versionUserAccepted;
    private Boolean hasAcceptedOnFirstRun;
    private Boolean reacceptIsPending;
    private Integer ageOfUserOnAccept;
    /**
     * This is written out together with the enclosing object, so the referenced TermsConfig must
     * itself be serializable for a save to succeed.
     */
    private TermsConfig lastTermsConfig;
    private Date dateLastCheckedDate;
    private Boolean ageGateRequired;
    private Boolean termAcceptanceRequired;
    private Boolean canPassUnderAge;
    private Boolean gappAdvisoryRequired;
    /**
     * Enums are serialized by constant name, so renaming or removing a constant makes stored data
     * holding it fail to read.
     */
    private Terms.TermsComplianceLevel previousTermsComplianceLevel;
    private String resourcePackageName;

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getVersionUserAccepted() {
        return versionUserAccepted;
    }

    public void setVersionUserAccepted(Integer versionUserAccepted) {
        this.versionUserAccepted = versionUserAccepted;
    }

    public Boolean getHasAcceptedOnFirstRun() {
        return hasAcceptedOnFirstRun;
    }

    public void setHasAcceptedOnFirstRun(Boolean hasAcceptedOnFirstRun) {
        this.hasAcceptedOnFirstRun = hasAcceptedOnFirstRun;
    }

    public Boolean getReacceptIsPending() {
        return reacceptIsPending;
    }

    public void setReacceptIsPending(Boolean reacceptIsPending) {
        this.reacceptIsPending = reacceptIsPending;
    }

    public Integer getAgeOfUserOnAccept() {
        return ageOfUserOnAccept;
    }

    public void setAgeOfUserOnAccept(Integer ageOfUserOnAccept) {
        this.ageOfUserOnAccept = ageOfUserOnAccept;
    }

    public TermsConfig getLastTermsConfig() {
        return lastTermsConfig;
    }

    public void setLastTermsConfig(TermsConfig lastTermsConfig) {
        this.lastTermsConfig = lastTermsConfig;
    }

    /**
     * The accessors from here through the resource package name ones are package-private, so only
     * code in this package can reach them.
     */
    Date getDateLastCheckedDate() {
        return dateLastCheckedDate;
    }

    void setDateLastCheckedDate(Date dateLastCheckedDate) {
        this.dateLastCheckedDate = dateLastCheckedDate;
    }

    Boolean getTermAcceptanceRequired() {
        return termAcceptanceRequired;
    }

    void setTermAcceptanceRequired(Boolean termAcceptanceRequired) {
        this.termAcceptanceRequired = termAcceptanceRequired;
    }

    Boolean getAgeGateRequired() {
        return ageGateRequired;
    }

    void setAgeGateRequired(Boolean ageGateRequired) {
        this.ageGateRequired = ageGateRequired;
    }

    Boolean getCanPassUnderAge() {
        return canPassUnderAge;
    }

    void setCanPassUnderAge(Boolean canPassUnderAge) {
        this.canPassUnderAge = canPassUnderAge;
    }

    Terms.TermsComplianceLevel getPreviousTermsComplianceLevel() {
        return previousTermsComplianceLevel;
    }

    void setPreviousTermsComplianceLevel(Terms.TermsComplianceLevel previousTermsComplianceLevel) {
        this.previousTermsComplianceLevel = previousTermsComplianceLevel;
    }

    String getResourcePackageName() {
        return resourcePackageName;
    }

    void setResourcePackageName(String resourcePackageName) {
        this.resourcePackageName = resourcePackageName;
    }

    public Boolean getGappAdvisoryRequired() {
        return gappAdvisoryRequired;
    }

    public void setGappAdvisoryRequired(Boolean gappAdvisoryRequired) {
        this.gappAdvisoryRequired = gappAdvisoryRequired;
    }
}
