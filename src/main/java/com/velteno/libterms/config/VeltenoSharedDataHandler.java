package com.velteno.libterms.config;

import android.content.Context;

/**
 * Publishes the user's age bracket ("over" or "under") to other Velteno SDKs, which read it from
 * SharedPreferences file "VeltenoTerms", key "userOverOrUnderAge".
 */
public class VeltenoSharedDataHandler {
    public static final String PREFERENCES_NAME = "VeltenoTerms";
    public static final String USER_AGE_COMPLIANCE_KEY = "userOverOrUnderAge";

    private final Context context;

    public VeltenoSharedDataHandler(Context context) {
        this.context = context;
    }

    public void setUserAgeCompliance(String ageCompliance) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(USER_AGE_COMPLIANCE_KEY, ageCompliance).commit();
    }
}
