package com.velteno.libterms;

/**
 * <p>
 * The Terms library calls these methods at stages during the workflow.
 * </p>
 */
public interface TermsListener {
    /**
     * Every callback takes no arguments and returns nothing, so each one only signals which stage
     * was reached.
     */
    public void ageVerificationCriteriaMet();

    public void ageVerificationCriteriaNotMet();

    public void ageVerificationPendingDialogDisplay();

    public void gappAdvisoryPendingDialogDisplay();

    public void countryIsRealNameSensitive();
}
