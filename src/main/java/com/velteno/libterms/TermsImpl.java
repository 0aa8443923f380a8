package com.velteno.libterms;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import com.velteno.libterms.config.VeltenoSharedDataHandler;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigurationDownloadController;
import com.velteno.libterms.http.TermsConfigurationDownloadControllerAsyncImpl;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.legal.RealNameSensitivity;
import com.velteno.libterms.legal.RealNameSensitivityImpl;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.GAPPActivity;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;
import com.velteno.libterms.ui.TermsObservable;
import com.velteno.libterms.ui.TermsTextIntentProvider;
import com.velteno.libterms.utils.DeviceUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;
import com.velteno.libterms.utils.TermsLog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the Terms interface using SharedData to store data and a
 * download controller to populate the config details
 */
public final class TermsImpl implements Terms, TermsConfigurationDownloadController.TermsConfigControllerListener, Observer {

    /**
     * Stored terms config older than this is downloaded again: 14 days, or 1,209,600,000 ms.
     */
    private static final long configMaxAgeMillis = TimeUnit.DAYS.toMillis(14);

    /**
     * Used when no config sets the advisory display: 1 second, or 1000 ms.
     */
    private static final long defaultAdvisoryDisplayMillis = TimeUnit.SECONDS.toMillis(1);

    /**
     * Ensures ageVerificationPendingDialogDisplay is sent at most once per instance.
     */
    private boolean ageVerificationDialogShown = false;

    /**
     * Set once the compliance result has been reported, which blocks both further pending and
     * result notifications.
     */
    private boolean complianceDialogHandled = false;

    private Activity activity;

    private boolean preCoppa = false;

    private SharedData sharedData;

    /**
     * Held weakly, so this class does not keep the listener alive. Every notification is silently
     * dropped once it has been collected.
     */
    private WeakReference<TermsListener> listenerRef;

    private TermsConfigurationDownloadController downloadController;

    private TermsComplianceLevel complianceLevel;

    private VeltenoSharedDataHandler sharedDataHandler;

    private LocalisationResourceUtils localisationUtils;

    private boolean chinaOnly;

    private DeviceUtils deviceUtils;

    private TermsUIConfig uiConfig;

    private RealNameSensitivity realNameSensitivity;

    /**
     * Ensures gappAdvisoryPendingDialogDisplay is sent at most once per instance.
     */
    private boolean gappAdvisoryDisplayed = false;

    /**
     * Standard constructor for TermsImpl
     * @param activity The activity in which Terms is operating in.
     * @param termsListener The callbacks for when accept is performed etc.
     * @param preCOPPA True if the app must be displayed as pre COPPA
     * @param termsComplianceLevel How the SDK should handle terms and age compliance
     * @param uiConfig Optional UI configuration
     * @param isChinaOnly Whether the application is exclusively to be distributed in China
     */
    public TermsImpl(Activity activity, TermsListener termsListener,
            boolean preCOPPA, TermsComplianceLevel termsComplianceLevel,
            TermsUIConfig uiConfig, boolean isChinaOnly, String resourcePackageName) {
        this(activity, termsListener, null, null, preCOPPA, termsComplianceLevel, uiConfig, isChinaOnly, resourcePackageName);
    }

    /**
     * Constructor for TermsImpl which allows the download controller and shared data to be supplied.
     */
    TermsImpl(Activity activity, TermsListener termsListener,
            TermsConfigurationDownloadController termsConfigurationDownloadController,
            SharedData sharedData, boolean preCOPPA, TermsComplianceLevel termsComplianceLevel,
            TermsUIConfig uiConfig, boolean isChinaOnly, String resourcePackageName) {
        this(activity,
             termsListener,
             termsConfigurationDownloadController,
             sharedData,
             preCOPPA,
             termsComplianceLevel,
             uiConfig,
             isChinaOnly,
             resourcePackageName,
             new VeltenoSharedDataHandler(activity),
             LocalisationResourceUtils.getInstance(),
             DeviceUtils.getInstance());
    }

    TermsImpl(Activity activity, TermsListener termsListener,
              TermsConfigurationDownloadController termsConfigurationDownloadController,
              SharedData sharedData,
              boolean preCOPPA,
              TermsComplianceLevel termsComplianceLevel,
              TermsUIConfig uiConfig,
              boolean isChinaOnly,
              String resourcePackageName,
              VeltenoSharedDataHandler veltenoSharedDataHandler,
              LocalisationResourceUtils localisationResourceUtils,
              DeviceUtils deviceUtils) {
        // A null compliance level fails on name() here, before the argument checks below.
        TermsLog.d(
                "Terms",
                "Terms constructing [listener " + termsListener + "][configController "
                        + termsConfigurationDownloadController + "][preCoppa "
                        + preCOPPA + "][isChina "
                        + isChinaOnly + "][resPkg " + resourcePackageName
                        + "][cmpLvl " + termsComplianceLevel.name() + "]");
        if (termsListener == null) {
            throw new IllegalArgumentException("TermsListener must be set on construction of Terms");
        }

        if (activity == null) {
            throw new IllegalArgumentException("No activity");
        }

        if (veltenoSharedDataHandler == null) {
            throw new IllegalArgumentException("VeltenoSharedDataHandler must be set on construction of Terms");
        }

        if (TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT ==
                termsComplianceLevel) {
            throw new UnsupportedOperationException("Fully Compliant compliance level is no longer supported. " +
                    "Please change the compliance level to Fully Compliant Child Safe or Adult Content");
        }

        this.chinaOnly = isChinaOnly;
        this.uiConfig = uiConfig;
        this.realNameSensitivity = new RealNameSensitivityImpl();

        // Registered on the shared observable so accept presses in TermsActivity reach update().
        // Earlier instances are dropped from it first, so only the newest session handles them.
        TermsActivityObservable.getInstance().deleteObservers();
        TermsActivityObservable.getInstance().addObserver(this);
        listenerRef = new WeakReference<TermsListener>(termsListener);
        this.localisationUtils = localisationResourceUtils;
        this.deviceUtils = deviceUtils;

        this.activity = activity;
        this.downloadController = termsConfigurationDownloadController;

        this.preCoppa = preCOPPA;
        this.complianceLevel = termsComplianceLevel;

        this.sharedData = sharedData;
        if(this.sharedData == null) {
            // no shared data supplied, create the default one
            this.sharedData = new SharedData(activity);
        }

        // Load, set and save in this order so the stored values are kept alongside the new
        // resource package name, which later string and text lookups read.
        this.sharedData.loadStoredConfig();
        this.sharedData.setResourcePackageName(resourcePackageName);
        this.sharedData.saveStoredConfig();

        this.sharedDataHandler = veltenoSharedDataHandler;
        // Must run before refreshTermsConfig and computeDialogFlags. A level change clears the
        // stored config and check date here, which makes the refresh download and the flags ignore
        // server overrides.
        handleComplianceLevelChange(this.sharedData, termsComplianceLevel);

        refreshTermsConfig(this.sharedData);
        computeDialogFlags(this.sharedData);
        updateGappAdvisoryRequired(this.sharedData);

        /**
         * Inform about the user's age compliance status straight away
         * when neither a download nor the terms dialog is pending.
         */
        if(!isAgeGatedPendingDownload() && !isTermsDialogRequired()) {
            updateUserAgeCompliance();
        }

        /**
         * Order is important - make sure all dependencies are in place before calling this!
         */
        informListenerIfDialogRequired();

        TermsLog.publicAPI("Terms", "*** [TermsSDK] v" + ServerConfig.SDK_VERSION + " build " + ServerConfig.SDK_BUILD_NUMBER + " ("
                + BuildConfig.BUILD_TYPE
                + ") ***");
    }

    /**
     * Unregisters from the shared observable when this instance is collected.
     */
    @Override
    public void finalize() throws Throwable {
        TermsActivityObservable.getInstance().deleteObserver(this);
        super.finalize();
    }

    /**
     * Provides the platform specific intent to display the terms dialog
     * @return an intent object with extras set to determine title/body text and any other UI
     * elements to hide.
     */
    @Override
    public Intent intentForTermsDialogActivity() {
        Intent dialogIntent = new Intent(activity, TermsActivity.class);

        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The UI config extra is added only when one was given.
        if (null != uiConfig) {
            dialogIntent.putIntegerArrayListExtra("uiConfig", uiConfig.uiConfigAsArrayList());
        }
        return dialogIntent;
    }

    /**
     * Provides the platform specific intent to display the GAPP advisory
     * @return an intent object that launches GAPPActivity
     */
    @Override
    public Intent intentForGAPPAdvisory() {
        Intent gappActivityIntent = new Intent(activity, GAPPActivity.class);
        // With NO_HISTORY the advisory activity is not kept in the back stack once the user leaves
        // it.
        gappActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        gappActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        gappActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        gappActivityIntent.putExtra("healthAdvisoryDisplayMillis",
                getGappAdvisoryDisplayMillis());
        return gappActivityIntent;
    }

    private long getGappAdvisoryDisplayMillis() {
        final TermsConfig lastTermsConfig = this.sharedData.getLastTermsConfig();

        if (lastTermsConfig == null) {
            return defaultAdvisoryDisplayMillis;
        } else {
            final Integer chinaAdvisoryDisplaySeconds = lastTermsConfig.getChinaAdvisoryDisplaySeconds();

            // The config's seconds are used only when it sets both shouldDisplayChinaAdvisory and
            // the seconds. For example, 3 seconds gives 3000 ms.
            return lastTermsConfig.getShouldDisplayChinaAdvisory() == null || chinaAdvisoryDisplaySeconds == null
                    ? defaultAdvisoryDisplayMillis
                    : TimeUnit.SECONDS.toMillis(chinaAdvisoryDisplaySeconds);
        }
    }

    /**
     * Deprecated.. use intentForUserAgreement instead
     * @return an intent from which terms of service text can be obtained
     */
    @Override
    public Intent intentForTermsOfService() {
        return intentForUserAgreement();
    }

    @Override
    public Intent intentForPrivacyPolicy() {
        final TermsTextIntentProvider provider = new TermsTextIntentProvider(sharedData.getLastTermsConfig(),
                activity,
                sharedData.getResourcePackageNameOrDefault());
        return provider.intentForPrivacyPolicy();
    }

    /**
     * Deprecated.. use intentForUserAgreement instead
     * @return an intent from which end user license agreement text can be obtained
     */
    @Override
    public Intent intentForEndUserLicenseAgreement() {
        return intentForUserAgreement();
    }

    @Override
    public Intent intentForUserAgreement() {
        final TermsTextIntentProvider provider = new TermsTextIntentProvider(sharedData.getLastTermsConfig(),
                activity,
                sharedData.getResourcePackageNameOrDefault());
        return provider.intentForUserAgreement();
    }


    /**
     * Deprecated.. use textForUserAgreementButton instead
     * @return the title to be used for the user agreement button in the Terms dialog, or null if not found.
     */
    @Override
    public String textForTermsOfServiceButton() {
        return textForUserAgreementButton();
    }

    /**
     * @return the title to be used for the privacy policy button in the Terms dialog, or null if not found.
     */
    @Override
    public String textForPrivacyPolicyButton() {
        return getLocalisedString("privacyPolicyButton");
    }

    /**
     * Deprecated.. use textForUserAgreementButton instead
     * @return the title to be used for the user agreement button in the Terms dialog, or null if not found.
     */
    @Override
    public String textForEndUserLicenseAgreementButton() {
        return textForUserAgreementButton();
    }

    /**
     * @return the title to be used for the user agreement button in the Terms dialog, or null if not found.
     */
    @Override
    public String textForUserAgreementButton() {
        return getLocalisedString("userAgreementButton");
    }

    /**
     * @return true if the GAPP advisory should be shown: always for China-only apps, otherwise as the
     * last terms config says or, without such a setting, for Simplified Chinese device locales.
     */
    @Override
    public boolean isGAPPAdvisoryRequired() {
        return isGappAdvisoryRequiredFor(sharedData.getLastTermsConfig());
    }

    /**
     * @return Localized 'real name sensitive' text
     */
    @Override
    public String textForRealNameSensitiveDialog() {
        return getLocalisedString("realNameSensitive_dialogText");
    }

    /**
     * Will use the context in order to find a string by name in resources.
     * @param resourceKey the name of the string to search for.
     * This is of the format strings as specified by strings.xml with "velteno_" prepended.
     */

    private String getLocalisedString(String resourceKey) {
        // Looks up "velteno_" plus the key as a string resource in the stored package, e.g.
        // "velteno_privacyPolicyButton". Returns null when the name is missing or there is no
        // application context.
        String resourcePackage = sharedData.getResourcePackageNameOrDefault();
        String identifierKey = "velteno_" + resourceKey;

        final Context appContext = activity.getApplicationContext();
        String string = null;
        if(appContext != null){
            Resources appRes = appContext.getResources();
            int identifier = appRes.getIdentifier(identifierKey, "string", resourcePackage);
            if(identifier == 0){
                TermsLog.w("Terms", "Failed to find identifier for string with id " + identifierKey + " from resources in package " + resourcePackage);
            }
            else {
                string = appContext.getString(identifier);
            }
        }
        else {
            TermsLog.e("Terms", "Invalid context when trying to find string from resources");
        }
        return string;
    }

    /**
     * Checks if the app is preCoppa, age gated and whether a download is pending or not
     * Following the check, the termsListener is informed if the Activity doesn't have to be started yet
     */
    private void informListenerIfDialogRequired() {
        // While this holds, the listener hears nothing. The first report then comes from
        // termsDownloaded once a config is stored.
        if (isAgeGatedPendingDownload()) {
            TermsLog.d("Terms", "informListenerIfTermsDialogRequired - preCOPPA age " +
                    "gated game without download - not doing anything yet");
        } else if (isTermsDialogRequired()) {
            notifyAgeVerificationPending();
        } else {
            processComplianceLevel();
        }
    }

    private void notifyGappAdvisoryPending() {
        // The displayed flag is set only when a listener received the call, so a collected
        // listener does not use up the one-time notice.
        if (sharedData.getGappAdvisoryRequired() && !gappAdvisoryDisplayed) {
            final TermsListener listener = listenerRef.get();
            if(listener != null) {
                listener.gappAdvisoryPendingDialogDisplay();
                gappAdvisoryDisplayed = true;
            }
        }
    }

    /**
     * Used to determine the game's status with respect to age compliance:
     * is it an age gated or age sensitive pre-COPPA game that is still waiting for its first terms config download.
     */
    private boolean isAgeGatedPendingDownload() {
        // True only for pre-COPPA age gated or age sensitive games that have no stored terms
        // config yet.
        return preCoppa && (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED
                || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE)
                && sharedData.getLastTermsConfig() == null;
    }

    private void notifyAgeVerificationPending() {
        // Fires at most once per instance, and never after processComplianceLevel has run.
        if (!ageVerificationDialogShown) {
            if (!complianceDialogHandled) {
                ageVerificationDialogShown = true;
                final TermsListener listener = listenerRef.get();
                if (listener != null) {
                    listener.ageVerificationPendingDialogDisplay();
                }
            }
        }
    }

    private void processComplianceLevel() {
        // Runs at most once per instance. Later accept events still save the user's data but do
        // not notify the listener again.
        if (!complianceDialogHandled) {
            complianceDialogHandled = true;

            switch (complianceLevel) {
                case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                    if (hasUserMetRequiredAge()) {
                        notifyAgeVerificationCriteriaMet();
                    } else {
                        notifyAgeVerificationCriteriaNotMet();
                    }
                    break;
                // The constructor already rejects this level, so an instance never holds it.
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
                    throw new UnsupportedOperationException("Fully Compliant compliance level is no longer supported. " +
                            "Please change the compliance level to Fully Compliant Child Safe or Adult Content");
                case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
                case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT:
                    notifyAgeVerificationCriteriaMet();
                    break;
                default:
                    throw new IllegalStateException("Unsupported compliance level");
            }
        }
    }

    private void notifyAgeVerificationCriteriaMet() {
        final TermsListener listener = listenerRef.get();
        if (listener != null) {
            listener.ageVerificationCriteriaMet();
        }
    }

    private void notifyAgeVerificationCriteriaNotMet() {
        final TermsListener listener = listenerRef.get();
        if (listener != null) {
            listener.ageVerificationCriteriaNotMet();
        }
    }

    private int getRequiredAge() {
        TermsConfig lastTermsConfig = sharedData.getLastTermsConfig();
        // Without a config or a configured age, the global minimum applies.
        if (lastTermsConfig != null && lastTermsConfig.getAgeRequired() != null) {
            return lastTermsConfig.getAgeRequired();
        } else {
            return ServerConfig.GLOBAL_MINIMUM_AGE;
        }
    }

    /**
     * Checks when the last terms config was downloaded. If the date was over the allowed threshold
     * then a new download of the terms config is started.
     * SharedData object will be modified in place to update the date if the download completes.
     */
    private void refreshTermsConfig(SharedData sharedData) {

        Long lastCheckedMillis = sharedData.getMillisSinceLastCheckedDate();
        // A value of -1 always starts a download, as does an age over configMaxAgeMillis. For
        // example, a check 15 days ago is 1,296,000,000 ms, over the 1,209,600,000 ms limit.
        if (lastCheckedMillis.longValue() != -1L
                && lastCheckedMillis <= configMaxAgeMillis) {
            TermsLog.d("Terms", "TermsConfig is up-to-date");
        } else {
            TermsLog.d("Terms", "Starting TermsConfigurationDownloadController...");
            // A controller supplied on construction is used. Otherwise the async one is created on
            // the first refresh that needs it.
            if (downloadController == null) {
                downloadController = createDownloadController();
            }

            String termsConfigurationServerUrl = getServerUrl();
            TermsLog.d("Terms", "Using Server URL: " + termsConfigurationServerUrl);

            final String applicationName = deviceUtils.getApplicationName(activity);
            TermsConfigurationRequestParameters termsParams = new TermsConfigurationRequestParameters(activity, sharedData,
                    termsConfigurationServerUrl, preCoppa, complianceLevel, applicationName, localisationUtils);
            downloadController.downloadTermsConfiguration(termsParams, this);
        }
    }

    private TermsConfigurationDownloadController createDownloadController() {
        return new TermsConfigurationDownloadControllerAsyncImpl(activity);
    }

    private String getServerUrl() {
        String termsConfigurationServerUrl;
        try {
            // Decodes percent escapes in the constant. An empty result is rejected. If UTF-8 is
            // reported unsupported, the constant is used as it stands.
            termsConfigurationServerUrl = URLDecoder.decode("https://terms.example", "UTF-8");
            if (termsConfigurationServerUrl == null || termsConfigurationServerUrl.length() == 0) {
                throw new IllegalArgumentException("Could not parse the terms configuration url");
            }
        } catch (UnsupportedEncodingException ex) {
            TermsLog.e("Terms",  "Unsupported encoding" + ex);
            termsConfigurationServerUrl = "https://terms.example";
        }
        return termsConfigurationServerUrl;
    }

    /**
     * Set booleans that determine what's expected for the terms dialog to do in SharedData,
     * based on precoppa / postcoppa behaviour wrt age sensitive/gated, fully compliant.
     */
    private void computeDialogFlags(SharedData sharedData) {
        boolean termAcceptanceRequired,
                ageGateRequired,
                canPassUnderAge;

        // Pre-COPPA, fully compliant games: no terms acceptance, no age gate
        if (preCoppa && (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT
                || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT
                || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT)) {
            TermsLog.d("Terms", "Dialog logic: pre-coppa & fully compliant - tau");
            termAcceptanceRequired = false;
            ageGateRequired = false;
            canPassUnderAge = false;

            // Pre-COPPA, age sensitive games: no terms acceptance, no age gate, under age may pass
        } else if (preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {
            TermsLog.d("Terms", "Dialog logic: pre-coppa & age sensitive - taU");
            termAcceptanceRequired = false;
            ageGateRequired = false;
            canPassUnderAge = true;

            // Pre-COPPA, age gated games: no terms acceptance, no age gate
        } else if (preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
            TermsLog.d("Terms", "Dialog logic: pre-coppa & age gated - tau");
            termAcceptanceRequired = false;
            ageGateRequired = false;
            canPassUnderAge = false;

            // Post-COPPA, fully compliant games: terms acceptance without an age gate, under age may pass
        } else if (!preCoppa && (complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT
                || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT
                || complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT) ) {
            TermsLog.d("Terms", "Dialog logic: post-coppa & fully compliant - TaU");
            termAcceptanceRequired = true;
            ageGateRequired = false;
            canPassUnderAge = true;

            // Post-COPPA, age sensitive games: terms acceptance with an age gate, under age may pass
        } else if (!preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {
            TermsLog.d("Terms", "Dialog logic: post-coppa & age sensitive - TAU");
            termAcceptanceRequired = true;
            ageGateRequired = true;
            canPassUnderAge = true;

            // Post-COPPA, age gated games: terms acceptance with an age gate, under age may not pass
        } else if (!preCoppa && complianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
            TermsLog.d("Terms", "Dialog logic: post-coppa & age gated - TAu");
            termAcceptanceRequired = true;
            ageGateRequired = true;
            canPassUnderAge = false;

            // Anything else: do not show Terms and Use at all!
        } else {
            termAcceptanceRequired = false;
            ageGateRequired = false;
            canPassUnderAge = false;
        }

        // Observe server overrides for lastTermsConfig if one exists
        final TermsConfig lastTermsConfig = sharedData.getLastTermsConfig();
        // Server overrides only turn flags on or off. Each pair (age 0 or above 0, acceptance
        // false or true) excludes itself, so their order does not matter. For example, post-COPPA
        // age sensitive (T,A,U) with ageRequired 0 and requiresTermsAccept false ends with both
        // flags false, so isTermsDialogRequired() returns false. Pre-COPPA age gated with
        // ageRequired 13 turns the age gate on.
        if(null != lastTermsConfig) {
            // if age required is 0, no age gate should be applied
            if (lastTermsConfig.getAgeRequired() != null && lastTermsConfig.getAgeRequired() == 0 && ageGateRequired) {
                TermsLog.w("Terms", "Dialog logic: Server override - disabled age gate");
                ageGateRequired = false;
            }


            // if terms acceptance is not required, no acceptance should be applied
            if (lastTermsConfig.getRequiresTermsAccept() != null && !lastTermsConfig.getRequiresTermsAccept() && termAcceptanceRequired) {
                TermsLog.w("Terms", "Dialog logic: Server override - disabled terms acceptance");
                termAcceptanceRequired = false;
            }

            // if age required is above 0, age gate should be applied
            if (lastTermsConfig.getAgeRequired() != null && lastTermsConfig.getAgeRequired() > 0 && !ageGateRequired) {
                TermsLog.w("Terms", "Dialog logic: Server override - enabled age gate");
                ageGateRequired = true;
            }

            // if terms acceptance is required by the config, acceptance should be applied
            if (lastTermsConfig.getRequiresTermsAccept() != null && lastTermsConfig.getRequiresTermsAccept() && !termAcceptanceRequired) {
                TermsLog.w("Terms", "Dialog logic: Server override - enabled terms acceptance");
                termAcceptanceRequired = true;
            }
        }

        // canPassUnderAge is never changed by the server overrides. It comes only from preCoppa
        // and the compliance level.
        sharedData.setTermAcceptanceRequired(termAcceptanceRequired);
        sharedData.setAgeGateRequired(ageGateRequired);
        sharedData.setCanPassUnderAge(canPassUnderAge);
        sharedData.saveStoredConfig();
    }

    /**
     * Persists the advisory decision, so it is recomputed from the current config on construction
     * and after each download.
     */
    private void updateGappAdvisoryRequired(SharedData sharedData) {
        sharedData.setGappAdvisoryRequired(isGappAdvisoryRequiredFor(sharedData.getLastTermsConfig()));
        sharedData.saveStoredConfig();
    }

    private boolean isGappAdvisoryRequiredFor(TermsConfig config) {
        // A China-only app always shows the advisory. Otherwise a server value wins, and only
        // without one is the device locale used.
        if (chinaOnly) {
            return true;
        }

        Locale currentDeviceLocale = localisationUtils.deviceLocale();

        return config != null && config.getShouldDisplayChinaAdvisory() != null ?
                config.getShouldDisplayChinaAdvisory()
                : isSimplifiedChineseLocale(currentDeviceLocale);
    }

    private boolean isSimplifiedChineseLocale(Locale currentDeviceLocale) {
        final String simplifiedChineseLanguage =
                Locale.SIMPLIFIED_CHINESE.getLanguage();
        final String simplifiedChineseCountry =
                Locale.SIMPLIFIED_CHINESE.getCountry();

        boolean hansScriptMatch = isHansScript(currentDeviceLocale);

        // The language must be Chinese, with either the China region or the Hans script. zh-CN and
        // zh-Hans-TW match (the latter on API 21 and above); zh-TW and en-CN do not.
        return currentDeviceLocale.getLanguage().equals(simplifiedChineseLanguage) &&
                (currentDeviceLocale.getCountry().equals(simplifiedChineseCountry) || hansScriptMatch);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isHansScript(Locale currentDeviceLocale) {
        // Locale.getScript() exists only from API 21, so older devices never match on script.
        return deviceUtils.isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.LOLLIPOP) ?
                currentDeviceLocale.getScript().equals("Hans") : false;
    }

    /**
     * Detects changes in compliance level and updates SharedData accordingly.
     * Without a stored previous compliance level, the current one is only stored.
     *  Fully compliant -> Age Sensitive/Age Gated : re-accept pending, age on accept reset
     *  Age Gated -> Age Sensitive : re-accept pending if the required age is not met
     *  Age Sensitive -> Age Gated : re-accept pending if the required age is not met
     */
    private void handleComplianceLevelChange(SharedData sharedData, TermsComplianceLevel termsComplianceLevel) {
        TermsComplianceLevel previousTermsComplianceLevel = sharedData.getPreviousTermsComplianceLevel();
        if (previousTermsComplianceLevel == null) {
            sharedData.setPreviousTermsComplianceLevel(termsComplianceLevel);
            sharedData.saveStoredConfig();
        } else if (previousTermsComplianceLevel != termsComplianceLevel) {
            TermsLog.w("Terms", "Compliance level change detected!");
            // Must be read before the stored config is cleared two lines below, because the
            // required age comes from the last terms config; afterwards it would fall back to
            // ServerConfig.GLOBAL_MINIMUM_AGE.
            boolean hasMetRequiredAge = hasUserMetRequiredAge();
            // Any change of level clears the last check date and config, so the refresh in the
            // constructor always starts a new download. It also drops any pending re-accept before
            // the rules below decide it again.
            sharedData.setDateLastCheckedDate(null);
            sharedData.setLastTermsConfig(null);
            sharedData.setReacceptIsPending(false);
            if (previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT
                    || previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT
                    || previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT) {
                if (termsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE
                        || termsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
                    sharedData.setReacceptIsPending(true);
                    // An age of 0 on accept means hasUserMetRequiredAge() is false until the user
                    // accepts again.
                    sharedData.setAgeOfUserOnAccept(0);
                }
            } else if (previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE
                    && termsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED) {
                // Moving between age sensitive and age gated asks again only when the age given on
                // the earlier accept is below the required age at the time of the change.
                if (!hasMetRequiredAge) {
                    sharedData.setReacceptIsPending(true);
                }
            } else if (previousTermsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED
                    && termsComplianceLevel == TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE) {
                if (!hasMetRequiredAge) {
                    sharedData.setReacceptIsPending(true);
                }
            }
            if (sharedData.getReacceptIsPending()) {
                TermsLog.w("Terms", "Compliance level change necessitates a re-display of the dialog");
            }
            sharedData.setPreviousTermsComplianceLevel(termsComplianceLevel);
            sharedData.saveStoredConfig();
        }

    }

    /**
     * A dialog is needed unless both stored flags are explicitly false. A null flag counts as
     * required. After a first-run accept, the dialog returns for a pending re-accept. Outside age
     * sensitive mode, it also returns when the config now needs an older age, e.g. accepted at 13
     * with 16 now required.
     */
    private boolean isTermsDialogRequired() {
        boolean termsDialogRequired = false;
        if (sharedData.getTermAcceptanceRequired() != null && !sharedData.getTermAcceptanceRequired()
                && sharedData.getAgeGateRequired() != null && !sharedData.getAgeGateRequired()) {
            TermsLog.d("Terms", "isTermsDialogRequiredToBeDisplayed - populateSharedDataWithTermsDialogLogic determined that it's not required");
        } else if (sharedData.getHasAcceptedOnFirstRun() != null && sharedData.getHasAcceptedOnFirstRun()) {
            if (sharedData.getReacceptIsPending() != null && sharedData.getReacceptIsPending()) {
                TermsLog.d("Terms", "isTermsDialogRequiredToBeDisplayed - pending reaccept");
                termsDialogRequired = true;
            } else if (complianceLevel != TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE
                    && sharedData.getLastTermsConfig() != null && sharedData.getAgeOfUserOnAccept() != null
                    && sharedData.getLastTermsConfig().getAgeRequired() != null
                    && sharedData.getLastTermsConfig().getAgeRequired() > sharedData.getAgeOfUserOnAccept()) {
                TermsLog.d("Terms", "isTermsDialogRequiredToBeDisplayed - new age is older than current accept");
                termsDialogRequired = true;
            } else {
                // no need to show again
                TermsLog.d("Terms", "isTermsDialogRequiredToBeDisplayed - not required - inform that we're all good");
            }
        } else {
            TermsLog.d("Terms", "isTermsDialogRequiredToBeDisplayed - still not accepted on first run");
            termsDialogRequired = true;
        }

        return termsDialogRequired;
    }

    @Override
    public void termsDownloadFailed(String reason) {
        TermsLog.d("Terms", "Terms config download failed [reason " + reason + "]");

        final TermsObservable instance = TermsObservable.getInstance();
        instance.setDownloadWasSuccessful(false);
        instance.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // On failure the real-name check uses the previously stored config, which may be null.
        checkRealNameSensitivity(sharedData.getLastTermsConfig());
        notifyGappAdvisoryPending();
    }

    @Override
    public void termsDownloaded(TermsConfig termsConfig) {
        TermsLog.d("Terms", "Terms config downloaded [termsConfig " + termsConfig + "]");

        // Reload first so values saved elsewhere since construction, such as by the accept
        // handler, are not overwritten by the save below.
        sharedData.loadStoredConfig();
        // The server re-accept flag replaces the stored one only when the config carries it.
        if (termsConfig.getRequiresReaccept() != null) {
            this.sharedData.setReacceptIsPending(termsConfig.getRequiresReaccept());
        }

        if (termsConfig.getCountryCode() != null) {
            this.sharedData.setCountryCode(termsConfig.getCountryCode());
        }

        // Stamping the date makes constructions within the next 14 days skip the download.
        this.sharedData.setDateLastCheckedDate(new Date());
        this.sharedData.setLastTermsConfig(termsConfig);
        computeDialogFlags(this.sharedData);
        updateGappAdvisoryRequired(this.sharedData);
        this.sharedData.saveStoredConfig();

        final TermsObservable instance = TermsObservable.getInstance();
        instance.setDownloadWasSuccessful(true);
        instance.notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);

        // Runs after the flags are recomputed from the new config, because the decision reads them
        // from sharedData.
        informListenerIfDialogRequired();
        notifyGappAdvisoryPending();
        checkRealNameSensitivity(termsConfig);
    }

    private void checkRealNameSensitivity(TermsConfig config) {
        if (realNameSensitivity.isUserInACountryThatIsRealNameSensitive(config)) {
            notifyCountryIsRealNameSensitive();
        }
    }

    private void notifyCountryIsRealNameSensitive() {
        final TermsListener listener = listenerRef.get();
        if (listener != null) {
            listener.countryIsRealNameSensitive();
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only accept presses are handled. Any other event throws, and a non-enum argument fails
        // the cast.
        switch ((TermsActivityObservable.Events) o) {
            case DIALOG_ACCEPT_WAS_PRESSED:
                sharedData.loadStoredConfig();
                sharedData.setAgeOfUserOnAccept(TermsActivityObservable.getInstance().getAgeOnAcceptance());
                // Records version 0 when no terms config has been stored yet.
                if (sharedData.getLastTermsConfig() != null) {
                    sharedData.setVersionUserAccepted(sharedData.getLastTermsConfig().getVersion());
                } else {
                    sharedData.setVersionUserAccepted(0);
                }

                sharedData.setHasAcceptedOnFirstRun(true);
                sharedData.setReacceptIsPending(false);
                // Saved before the age compliance is passed on and the result is reported, so both
                // read the new age.
                sharedData.saveStoredConfig();
                updateUserAgeCompliance();
                // Does nothing if the compliance result was already reported on this instance.
                processComplianceLevel();
                break;
            default:
                throw new IllegalStateException("Unknown event while observing TermsActivity");
        }
    }

    // Passes the user's age compliance on to the shared data handler.
    private void updateUserAgeCompliance() {
        sharedDataHandler.setUserAgeCompliance(getUserAgeCompliance());
    }

    private boolean hasUserMetRequiredAge() {
        Integer ageOfUserOnAccept = sharedData.getAgeOfUserOnAccept();
        // A user who never accepted has no age and never meets the required age.
        return ageOfUserOnAccept != null && ageOfUserOnAccept >= getRequiredAge();
    }

    String getUserAgeCompliance() {
        return getAgeBracket(complianceLevel, hasUserMetRequiredAge());
    }

    /**
     * Age sensitive mode reports the user's own result. Child-safe content is always "under".
     * Every other level, including unknown ones after logging, is "over".
     */
    private String getAgeBracket(TermsComplianceLevel complianceLevel, boolean hasUserMetRequiredAge) {
        String ageBracket;
        switch (complianceLevel) {
            case TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE:
                ageBracket = hasUserMetRequiredAge ? "over" : "under";
                break;
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT:
            case TERMS_COMPLIANCE_LEVEL_AGE_GATED:
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT:
                ageBracket = "over";
                break;
            case TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_CHILD_SAFE_CONTENT:
                ageBracket = "under";
                break;
            default:
                TermsLog.e("Terms", "Unsupported compliance level: " + complianceLevel);
                ageBracket = "over";
        }
        return ageBracket;
    }

    /**
     * Clearing the date and config means the next TermsImpl constructed will start a download,
     * since the refresh runs only on construction.
     */
    public void flushCache() {
        TermsLog.i("Terms", "*** Clearing Cache ***");
        sharedData.loadStoredConfig();
        sharedData.setLastTermsConfig(null);
        sharedData.setDateLastCheckedDate(null);
        sharedData.saveStoredConfig();
    }
}
