/*
 * Builds a new TermsImpl from the arguments, passed through unchanged and in the same order. The
 * private constructor stops the factory itself from being instantiated.
 */
package com.velteno.libterms;

import android.app.Activity;

/**
 * Creates the Terms implementation for a game.
 */
public final class TermsFactory {

    private TermsFactory() {
    }

    public static Terms getInstance(Activity activity, TermsListener termsListener, boolean preCOPPA,
                                    Terms.TermsComplianceLevel termsComplianceLevel, TermsUIConfig uiConfig,
                                    boolean isChinaOnly, String resourcePackageName) {
        return new TermsImpl(activity, termsListener, preCOPPA, termsComplianceLevel, uiConfig, isChinaOnly,
                resourcePackageName);
    }
}
