/*
 * Drives the terms flow through TermsUnity on a Unity player activity: callbacks registered by id
 * arrive as UnityPlayer messages, recorded in sentMessages as "Object.method()". Screens the
 * session starts are taken from the game's next started activity and built with Robolectric, so
 * accepting or a timeout runs as on a device. Each test first clears the observers and the
 * recorded messages.
 */
package com.velteno.termsunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

import com.unity3d.player.UnityPlayer;
import com.velteno.battlecopters.android.gplay.UnityPlayerActivity;
import com.velteno.libterms.Terms.TermsComplianceLevel;
import com.velteno.libterms.ui.GAPPActivity;
import com.velteno.libterms.ui.TermsActivity;
import com.velteno.libterms.ui.TermsActivityObservable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;
import java.util.Collections;

/**
 * The terms flow as Unity drives it: TermsUnity, the real session, its screens and the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class TermsUnityTest
{
    private Activity game;
    private TermsUnity terms;

    @Before
    public void startGame()
    {
        // Sessions of earlier tests stay registered with the shared observable; only this one may hear.
        TermsActivityObservable.getInstance().deleteObservers();
        // The message list is static, so without clearing it would keep messages from earlier
        // tests.
        UnityPlayer.sentMessages.clear();
        game = Robolectric.setupActivity(UnityPlayerActivity.class);
        terms = new TermsUnity(game);
    }

    private void registerAll()
    {
        // The array index is the callback id, so met is id 0, pending id 2 and so on; the expected
        // messages rely on that order.
        String[] methods = {"met", "notMet", "pending", "gapp", "realName"};
        for (int id = 0; id < methods.length; id++)
        {
            terms.registerForTermsNotification(id, "Game", methods[id]);
        }
    }

    private String acceptOnTermsScreenAtAge(int age)
    {
        terms.showTermsUIOnUIThread();
        // The intent TermsUnity started is reused to build the screen with the same extras.
        Intent intent = shadowOf(game).getNextStartedActivity();
        TermsActivity screen = Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
        int bar = screen.getResources().getIdentifier("velteno_ageSeekBar", "id", screen.getPackageName());
        ((SeekBar) screen.findViewById(bar)).setProgress(age);
        screen.findViewById(screen.getResources().getIdentifier("velteno_acceptButton", "id", screen.getPackageName()))
                .performClick();
        // Accepting finishes the screen; the stored value is over or under, depending on the age
        // given.
        assertTrue(screen.isFinishing());
        return game.getSharedPreferences("VeltenoTerms", Context.MODE_PRIVATE).getString("userOverOrUnderAge", null);
    }

    @Test
    public void firstPostCoppaRunAsksForTheDialogThenReportsTheAgeGivenOnAccept()
    {
        registerAll();
        // The level goes in as an ordinal. With the first flag false, an age-sensitive session
        // asks for the dialog at once.
        terms.initialiseTermsSessionOnUIThread(false, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE.ordinal(), false, null);
        assertEquals(Collections.singletonList("Game.pending()"), UnityPlayer.sentMessages);

        // Accepting at 16 counts as over and sends met after pending.
        assertEquals("over", acceptOnTermsScreenAtAge(16));
        assertEquals(Arrays.asList("Game.pending()", "Game.met()"), UnityPlayer.sentMessages);
    }

    @Test
    public void underTheRequiredAgeTheCriteriaAreNotMet()
    {
        registerAll();
        terms.initialiseTermsSessionOnUIThread(false, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_AGE_SENSITIVE.ordinal(), false, null);

        // Accepting at 10 counts as under and sends notMet.
        assertEquals("under", acceptOnTermsScreenAtAge(10));
        assertEquals(Arrays.asList("Game.pending()", "Game.notMet()"), UnityPlayer.sentMessages);
    }

    @Test
    public void unregisteredAndOutOfRangeIdsSendNothing()
    {
        // Both ids are outside the valid range, -1 below it and the last-item ordinal just past
        // it, so neither registers.
        terms.registerForTermsNotification(-1, "Game", "met");
        terms.registerForTermsNotification(AgeVerificationCallbackIdentifier.TERMS_CALLBACK_LAST_ITEM.ordinal(), "Game", "met");
        // Pre-COPPA adult content needs no dialog: the criteria are met at once.
        terms.initialiseTermsSessionOnUIThread(true, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT.ordinal(), false, null);
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        // Once valid ids are registered, a new session sends met.
        registerAll();
        terms.initialiseTermsSessionOnUIThread(true, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT.ordinal(), false, null);
        assertEquals(Collections.singletonList("Game.met()"), UnityPlayer.sentMessages);
    }

    @Test
    public void gappAdvisoryIsRequiredForChinaOnlyAndItsScreenFinishesAfterItsTime()
    {
        // With the fourth argument true, the advisory is required.
        terms.initialiseTermsSessionOnUIThread(true, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT.ordinal(), true, null);
        assertTrue(terms.isGAPPAdvisoryRequired());

        terms.showGAPPAdvisoryOnUIThread();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(1000L, intent.getLongExtra("healthAdvisoryDisplayMillis", 0));
        GAPPActivity advisory = Robolectric.buildActivity(GAPPActivity.class, intent).setup().get();
        // At 900 ms the advisory is still open; after another 100 ms, 1000 ms in all, it is
        // finishing.
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertFalse(advisory.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(advisory.isFinishing());
    }

    @Test
    public void legalLinksAndTextsComeFromTheSessionUntilItIsClosed()
    {
        terms.initialiseTermsSessionOnUIThread(true, false, TermsComplianceLevel.TERMS_COMPLIANCE_LEVEL_FULLY_COMPLIANT_ADULT_CONTENT.ordinal(), false, null);
        assertEquals("https://terms.example/user-agreement", terms.urlForUserAgreement());
        assertEquals("https://terms.example/privacy-policy", terms.urlForPrivacyPolicy());
        assertEquals("User Agreement", terms.textForUserAgreementButton());
        assertEquals("Privacy Policy", terms.textForPrivacyPolicyButton());
        assertEquals("Players in your country must register with their real name.", terms.textForRealNameSensitiveDialog());

        // Closing the session makes the URL getter return null and the advisory no longer
        // required.
        terms.closeTermsSessionOnUIThread();
        assertNull(terms.urlForUserAgreement());
        assertFalse(terms.isGAPPAdvisoryRequired());
    }
}
