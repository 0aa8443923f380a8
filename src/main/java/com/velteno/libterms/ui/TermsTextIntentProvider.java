package com.velteno.libterms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.StringUtils;

/**
 * Class to provide intents to drive text display for FTUE Terms Dialog.
 * <p/>
 * URLs are taken from the localised string resources first, then from the
 * supplied {@link TermsConfig}, and finally from the default string resources.
 */
public final class TermsTextIntentProvider {

    /**
     * Lets the config lookup be deferred, so it runs only when termsConfig is non-null.
     */
    private interface UrlSource {
        String getUrl();
    }

    final private Context context;
    final private String packageName;
    final private TermsConfig termsConfig;

    public TermsTextIntentProvider(TermsConfig termsConfig, Context context, String packageName) {
        this.termsConfig = termsConfig;
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * Get a "velteno_" prefixed string resource from the given package.
     *
     * @param resourceName The name of the resource to extract.
     * @return The resource string found in the current package. Returns
     *         {@code null} if the value can't be found.
     */
    private String getStringResource(String resourceName) {
        String s = null;
        try {
            // Resource names get a "velteno_" prefix, so "privacyPolicyUrl" is looked up as
            // "velteno_privacyPolicyUrl". getIdentifier returns 0 when there is no such
            // resource, which leaves s null.
            int stringId = context.getResources().getIdentifier("velteno_" + resourceName, "string",
                    packageName);

            if (stringId != 0) {
                s = context.getString(stringId);
            }
        } catch (Resources.NotFoundException e) {
            // s defaults to null
        }
        return s;
    }

    /**
     * @return An intent which drives a VIEW display of the supplied url.
     */
    private Intent buildViewIntent(String url) {
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required when the context is not an Activity, since starting an activity from a
        // non-Activity context needs a new task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /**
     * Sources are tried in a fixed order: localised resource if it is not blank, then the config,
     * then the default resource. The config branch is chosen by termsConfig being non-null, not by
     * what its URL holds.
     */
    private Intent intentWithFallback(final String urlResourceName, final UrlSource fallbackUrlSource, final String defaultUrlResourceName) {
        final String localisedUrl = getStringResource(urlResourceName);
        if (StringUtils.isNotBlank(localisedUrl)) {
            return buildViewIntent(localisedUrl);
        } else if (termsConfig != null) {
            return buildViewIntent(fallbackUrlSource.getUrl());
        } else {
            return buildViewIntent(getStringResource(defaultUrlResourceName));
        }
    }

    /**
     * @return An intent which drive display of the TOS text.
     */
    public Intent intentForTermsOfService() {
        // Terms of Service resolves to the same URL as the User Agreement.
        return intentForUserAgreement();
    }

    /**
     * @return An intent which drive display of the privacy policy text.
     */
    public Intent intentForPrivacyPolicy() {
        return intentWithFallback("privacyPolicyUrl", new UrlSource() {
            @Override
            public String getUrl() {
                return termsConfig.getPrivacyPolicy();
            }
        }, "defaultPrivacyPolicyUrl");
    }

    /**
     * @return An intent which drive display of the EULA text.
     */
    public Intent intentForEndUserLicenseAgreement() {
        // The EULA also resolves to the User Agreement URL.
        return intentForUserAgreement();
    }

    /**
     * @return An intent which drive display of the User Agreement text.
     */
    public Intent intentForUserAgreement() {
        return intentWithFallback("userAgreementUrl", new UrlSource() {
            @Override
            public String getUrl() {
                return termsConfig.getTermsOfService();
            }
        }, "defaultUserAgreementUrl");
    }
}
