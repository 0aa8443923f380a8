/*
 * Checks how a TermsImpl session decides whether to download the config, what it clears when the
 * compliance level changes, and which callbacks it fires. The test class is both the download
 * controller, which records each request and never answers, and the listener, which appends
 * callback names to heard in call order. Helpers write the last-checked date and a stored config
 * into SharedData before a session is built, so the decision made in the constructor can be
 * observed. The shared TermsActivityObservable is emptied first, because sessions stay subscribed
 * to it.
 */
package com.velteno.libterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.velteno.libterms.Terms.TermsComplianceLevel;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.http.TermsConfigurationDownloadController;
import com.velteno.libterms.http.TermsConfigurationRequestParameters;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.ui.TermsActivityObservable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The refresh rule, compliance level changes and the real-name callback, with a download controller
 * that records its requests.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsImplTest implements TermsConfigurationDownloadController, TermsListener
{
    /**
     * One entry per download request. No session gets a reply unless the test calls
     * termsDownloaded or termsDownloadFailed itself.
     */
    private final List<TermsConfigurationRequestParameters> requests = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private Activity activity;
    private SharedData data;

    @Before
    public void setUp()
    {
        // Sessions built in earlier tests would otherwise also react to accept presses.
        TermsActivityObservable.getInstance().deleteObservers();
        activity = Robolectric.setupActivity(Activity.class);
        data = new SharedData(activity);
        // Loads whatever is stored so setters start from that state.
        data.loadStoredConfig();
    }

    private TermsImpl session(TermsComplianceLevel level)
    {
        // Only the compliance level varies. This test acts as both the download controller and the
        // listener.
        return new TermsImpl(activity, this, this, data, false, level, null, false, null);
    }

    private void checkedDaysAgo(int days)
    {
        // Backdates the last check, for example 13 days is 13 × 86,400,000 ms before now.
        data.setDateLastCheckedDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
        data.setLastTermsConfig(new Gson().fromJson("{\"ageRequired\": 13}", TermsConfig.class));
        // Saving matters because the session reads the stored config, not this object's unsaved
        // fields.
        data.saveStoredConfig();
    }

    @Test
    public void storedConfigIsDownloadedAgainAfterFourteenDays()
    {
        // At 13 days no download is asked for; at 15 days one is, so the refresh threshold lies
        // between the two.
        checkedDaysAgo(13);
        session(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        assertTrue(requests.isEmpty());

        checkedDaysAgo(15);
        session(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        assertEquals(1, requests.size());
        // The request names the level as the string ageSensitive and uses the default endpoint.
        assertEquals("ageSensitive", requests.get(0).complianceLevelString);
        assertEquals("https://terms.example", requests.get(0).endpoint);
    }

    @Test
    public void complianceLevelChangeClearsTheConfigAndAsksAnUnderAgeUserAgain()
    {
        data.setPreviousTermsComplianceLevel(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        data.setHasAcceptedOnFirstRun(true);
        data.setAgeOfUserOnAccept(10);
        // The check one day ago is recent, so any download here can only come from the level
        // change.
        checkedDaysAgo(1);

        // The level moves from age-sensitive to age-gated: the stored config is dropped, reaccept
        // becomes pending, a download is requested, the new level is saved, and the user who
        // accepted at 10 is asked again through the pending callback.
        session(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
        assertNull(data.getLastTermsConfig());
        assertTrue(data.getReacceptIsPending());
        assertEquals(1, requests.size());
        assertEquals(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED, data.getPreviousTermsComplianceLevel());
        assertEquals("[pending]", heard.toString());
    }

    @Test
    public void downloadedConfigIsStoredAppliedAndARealNameSensitiveCountryIsReported()
    {
        TermsImpl terms = session(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT);
        // Delivers a download result by hand, because the stub controller never answers.
        terms.termsDownloaded(new Gson().fromJson("{\"version\": 4, \"realNameSensitive\": true, \"requiresTermsAccept\": false}", TermsConfig.class));
        // Reloading shows that the config was saved to storage and not only held in memory.
        data.loadStoredConfig();
        assertEquals(Integer.valueOf(4), data.getLastTermsConfig().getVersion());
        assertTrue(data.getMillisSinceLastCheckedDate() >= 0);
        // pending comes from the constructor; met and realName come from the downloaded config.
        assertEquals("[pending, met, realName]", heard.toString());

        // A failed download reports realName again but does not repeat met.
        terms.termsDownloadFailed("offline");
        assertEquals("[pending, met, realName, realName]", heard.toString());
    }

    @Test
    public void storedConfigWithoutRequiredAgeOrAdvisorySecondsFallsBackToDefaults()
    {
        data.setPreviousTermsComplianceLevel(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
        data.setHasAcceptedOnFirstRun(true);
        data.setAgeOfUserOnAccept(18);
        data.setDateLastCheckedDate(new Date());
        // Only the advisory flag is set, so the required age and the advisory display time are
        // null.
        data.setLastTermsConfig(new Gson().fromJson("{\"shouldDisplayChinaAdvisory\": true}", TermsConfig.class));
        data.saveStoredConfig();

        TermsImpl terms = session(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_GATED);
        // The missing display time falls back to 1000 ms; the -1 default would show the extra was
        // absent.
        assertEquals(1000L, terms.intentForGAPPAdvisory().getLongExtra("healthAdvisoryDisplayMillis", -1));
    }

    @Test
    public void onlyTheNewestSessionHandlesAnAcceptPress()
    {
        session(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        session(TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE);
        // Drops the constructor callbacks of both sessions so that only the accept press is
        // counted.
        heard.clear();
        TermsActivityObservable.getInstance().setAgeOnAcceptance(20);
        TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
        // A single met although two sessions exist: only the newest handles the press.
        assertEquals("[met]", heard.toString());
    }

    @Override
    public void downloadTermsConfiguration(TermsConfigurationRequestParameters params, TermsConfigControllerListener listener)
    {
        // Records the request and never calls the listener.
        requests.add(params);
    }

    @Override public void ageVerificationCriteriaMet() { heard.add("met"); }
    @Override public void ageVerificationCriteriaNotMet() { heard.add("notMet"); }
    @Override public void ageVerificationPendingDialogDisplay() { heard.add("pending"); }
    @Override public void gappAdvisoryPendingDialogDisplay() { heard.add("gapp"); }
    @Override public void countryIsRealNameSensitive() { heard.add("realName"); }
}
