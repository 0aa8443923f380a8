package com.velteno.libterms.legal;

import com.velteno.libterms.model.TermsConfig;

/**
 * The terms config says whether the user's country is real-name sensitive; without a config it is not.
 */
public class RealNameSensitivityImpl implements RealNameSensitivity {
    @Override
    public boolean isUserInACountryThatIsRealNameSensitive(TermsConfig config) {
        return config != null && Boolean.TRUE.equals(config.getRealNameSensitive());
    }
}
