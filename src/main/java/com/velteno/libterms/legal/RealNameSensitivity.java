/*
 * Answers whether a terms config places the user in a real-name-sensitive country.
 */
package com.velteno.libterms.legal;

import com.velteno.libterms.model.TermsConfig;

public interface RealNameSensitivity {
    boolean isUserInACountryThatIsRealNameSensitive(TermsConfig config);
}
