package com.velteno.libterms.utils;

import android.content.Context;

import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsTextIntentProvider;

import java.util.Locale;

/**
 * Keeps one shared instance, created on the first getInstance call.
 */
public class LocalisationResourceUtils {
  private static final String logTag = LocalisationResourceUtils.class.getSimpleName();
  public static final String ANCHOR_START_TAG = "<a";

  private static LocalisationResourceUtils instance = null;

  protected LocalisationResourceUtils() {
  }

  public static LocalisationResourceUtils getInstance() {
    if (instance == null) {
      instance = new LocalisationResourceUtils();
    }

    return instance;
  }

  /**
   * Returns a <code>String</code> instance containing HTML
   * <code>A</code> tag segments for each hyperlink (the Privacy Policy and the
   * User Agreement) within a statement indicating that the player agrees to
   * them.
   *
   * @return A <code>String</code> instance with all the appropriately formatted
   * embedded HTML <code>A</code> tags.
   */
  public String getTermsString(final TermsConfig termsConfig, final Context context, final String packageName) {

    String termsString = getResourceString(context, packageName, "iAcceptLabel");
    final String privacyPolicyLabel = getResourceString(context, packageName, "inlineLink_privacyPolicy");
    final String userAgreementLabel = getResourceString(context, packageName, "inlineLink_userAgreement");

    final TermsTextIntentProvider intentProvider = new TermsTextIntentProvider(termsConfig, context, packageName);
    // getDataString gives back the URL that the view intent was built from.
    final String privacyPolicyLink = intentProvider.intentForPrivacyPolicy().getDataString();
    final String userAgreementLink = intentProvider.intentForUserAgreement().getDataString();

    if (StringUtils.isNotBlank(privacyPolicyLabel) && StringUtils.isNotBlank(privacyPolicyLink)) {
      termsString = termsString.replace(privacyPolicyLabel, "<a href=\"" + privacyPolicyLink + "\">" + privacyPolicyLabel + "</a>");
    }

    // A label or link that is blank or missing leaves that part of the text as plain text.
    if (StringUtils.isNotBlank(userAgreementLabel) && StringUtils.isNotBlank(userAgreementLink)) {
      termsString = termsString.replace(userAgreementLabel, "<a href=\"" + userAgreementLink + "\">" + userAgreementLabel + "</a>");
    }

    return termsString;
  }

  private String getResourceString(Context context, String packageName, String resourceName) {
    final int stringId = context.getResources().getIdentifier("velteno_" + resourceName, "string", packageName);

    // Returns null for a missing resource, so callers must check before use.
    return stringId != 0 ? context.getString(stringId) : null;
  }

  /**
   * Returns the language code expressed in the <code>String</code> resource
   * "velteno_language", or "en" if that resource is not present.
   */
  public String languageCodeFromLocalisationFiles(Context context, String packageName) {
    if (context == null) {
      throw new IllegalArgumentException("Should specify context");
    }

    if (packageName == null) {
      throw new IllegalArgumentException("Should specify packageName");
    }

    // Used whenever the package defines no velteno_language resource.
    String languageCode = "en";
    final Locale locale = Locale.getDefault();
    TermsLog.d(logTag, "Users current Locale: " + locale);

    final int stringId = context.getResources().getIdentifier("velteno_language", "string", packageName);
    if (stringId != 0) {
      languageCode = context.getString(stringId);
    }

    // A mismatch is only logged. The resource's code is still returned, even when the device says,
    // for example, "fr" and the resource says "en".
    if (languageCode.compareTo(locale.getLanguage()) != 0) {
      TermsLog.w(logTag, "Country code mismatch.  Device locale language code is " + locale.getLanguage()
          + " which differs to language code determined from resource package " + languageCode);
    }

    return languageCode;
  }

  public Locale deviceLocale() {
    return Locale.getDefault();
  }
}
