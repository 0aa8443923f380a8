package com.velteno.libterms;

import android.content.Intent;

/**
 * <p>
 * The <strong>Terms</strong> library requires a <strong>Terms</strong> implementation to supply
 * the label texts and the <strong>Intent</strong>s that are presented to the user.
 * </p>
 */
public interface Terms {
    /**
     * Specify what type of compliance is required by the application
     */
    public static enum TermsComplianceLevel {
        /**
         * Deprecated constants stay because a compliance level is saved inside StoredConfig. Java
         * serializes enum constants by name, so removing or renaming one makes an earlier saved
         * file fail to load, and SharedData then resets to defaults.
         */
        @Deprecated
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT,
        /**
         * Reordering constants does not affect saved files, since only the name is written, not
         * the position.
         */
        TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE,
        /**
         * Kept in the enum for the same reason, so saved values holding it still read back.
         */
        @Deprecated
        TERMS_COMPLIANCE_LEVEL_AGE_GATED,
        /**
         * These names are persisted too, so treat each constant name as fixed once it has been
         * used.
         */
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT,
        TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT,
    }

    /**
     * @return the text to present on the <strong>Real Name Sensitive</strong> dialog.
     */
    abstract String textForRealNameSensitiveDialog();

    /**
     * An <strong>Intent</strong> that can be used to present the GAPP advisory.
     *
     * @return <strong>Intent</strong> to open the GAPP dialog for this app.
     */
    abstract Intent intentForGAPPAdvisory();

    /**
     * Return text for the button for the <strong>Privacy Policy</strong>.
     *
     * @return text for the Privacy Policy button.
     */
    abstract String textForPrivacyPolicyButton();

    /**
     * Return text for the button for the <strong>User Agreement</strong>.
     *
     * @return text for the User Agreement button.
     */
    abstract String textForUserAgreementButton();

    /**
     * An <strong>Intent</strong> to open the <strong>Privacy Policy</strong>.
     *
     * @return <strong>Intent</strong> to the module that will present the Privacy Policy.
     */
    abstract Intent intentForPrivacyPolicy();

    /**
     * An <strong>Intent</strong> to open the <strong>User Agreement</strong>.
     *
     * @return <strong>Intent</strong> to the module that will present the User Agreement.
     */
    abstract Intent intentForUserAgreement();

    /**
     * Return text for the button for the <strong>Terms of Service</strong>.
     *
     * @return text for the Terms of Service button.
     */
    @Deprecated
    abstract String textForTermsOfServiceButton();

    /**
     * An <strong>Intent</strong> to open the <strong>Terms of Service</strong>.
     *
     * @return <strong>Intent</strong> to the module that will present the Terms of Service.
     */
    @Deprecated
    abstract Intent intentForTermsOfService();

    /**
     * Return text for the button for the <strong>End User License Agreement</strong>.
     *
     * @return text for the End User License Agreement button.
     */
    @Deprecated
    abstract String textForEndUserLicenseAgreementButton();

    /**
     * An <strong>Intent</strong> to open the <strong>End User License Agreement</strong>.
     *
     * @return <strong>Intent</strong> to the module that will present the End User License Agreement.
     */
    @Deprecated
    abstract Intent intentForEndUserLicenseAgreement();

    /**
     * An <strong>Intent</strong> to open the <strong>TermsDialogActivity</strong>.
     *
     * @return <strong>TermsDialogActivity</strong> <strong>Intent</strong>
     */
    abstract Intent intentForTermsDialogActivity();

    /**
     * Determine if the GAPP advisory is required
     *
     * @return {@code true} if the GAPP advisory is required
     */
    public boolean isGAPPAdvisoryRequired();

}
