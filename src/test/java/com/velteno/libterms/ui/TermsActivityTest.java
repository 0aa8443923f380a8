/*
 * Checks the terms screen: the agreement label's links, the age gate on the accept button,
 * handling of download events after a restart, and the dialog for under-age users. Each test first
 * saves flags to SharedData, then launches TermsActivity with Robolectric, so the screen is
 * created with those flags. Views are found by resource name with the library's prefix.
 */
package com.velteno.libterms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velteno.libterms.config.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest
{
    /**
     * All flags are saved before the activity is set up, because the screen is created from the
     * stored data.
     */
    private TermsActivity showScreen(boolean canPassUnderAge)
    {
        SharedData data = new SharedData(RuntimeEnvironment.getApplication());
        data.loadStoredConfig();
        data.setTermAcceptanceRequired(true);
        data.setAgeGateRequired(true);
        data.setCanPassUnderAge(canPassUnderAge);
        data.saveStoredConfig();
        return Robolectric.setupActivity(TermsActivity.class);
    }

    private static View view(TermsActivity screen, String name)
    {
        // If the name is unknown, getIdentifier gives 0 and findViewById returns null, so a
        // renamed resource shows up as a null view.
        return screen.findViewById(screen.getResources().getIdentifier("velteno_" + name, "id", screen.getPackageName()));
    }

    @Test
    public void agreementTextCarriesBothLinksAndAcceptWaitsForAnAge()
    {
        TermsActivity screen = showScreen(true);
        Spanned text = (Spanned) ((TextView) view(screen, "iAcceptLabel")).getText();
        // Exactly two links, in the order they appear in the text.
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("https://terms.example/user-agreement", links[0].getURL());
        assertEquals("https://terms.example/privacy-policy", links[1].getURL());
        assertEquals("I accept the User Agreement and the Privacy Policy.", text.toString());

        // Accept stays disabled until an age is chosen; progress 18 shows as 18+ and enables it.
        assertFalse(view(screen, "acceptButton").isEnabled());
        ((SeekBar) view(screen, "ageSeekBar")).setProgress(18);
        assertEquals("18+", ((TextView) view(screen, "ageSeekBarText")).getText().toString());
        assertTrue(view(screen, "acceptButton").isEnabled());
    }

    @Test
    public void aRestartedScreenStillShowsNewlyDownloadedTerms()
    {
        showScreen(true);
        // Runs a second screen through stop and restart before any download event arrives.
        TermsActivity screen = Robolectric.buildActivity(TermsActivity.class).setup().pause().stop()
                .restart().start().resume().get();

        SharedData data = new SharedData(RuntimeEnvironment.getApplication());
        data.loadStoredConfig();
        // With terms acceptance no longer required, a successful download-finished event must hide
        // the label on the restarted screen.
        data.setTermAcceptanceRequired(false);
        data.saveStoredConfig();
        TermsObservable.getInstance().setDownloadWasSuccessful(true);
        TermsObservable.getInstance().notifyEvent(TermsObservable.Events.TERMS_DOWNLOAD_FINISHED);
        assertEquals(View.GONE, view(screen, "iAcceptLabel").getVisibility());
    }

    @Test
    public void underAgeWithNoPassGetsTheLockdownDialog()
    {
        // No under-age pass, so accepting at 12 shows dialog 1 and keeps the screen open instead
        // of finishing.
        TermsActivity screen = showScreen(false);
        ((SeekBar) view(screen, "ageSeekBar")).setProgress(12);
        view(screen, "acceptButton").performClick();

        assertFalse(screen.isFinishing());
        assertEquals(Integer.valueOf(1), shadowOf(screen).getLastShownDialogId());
        // Robolectric's showDialog asks only onCreateDialog(int), so the dialog is made here as Android would.
        Dialog dialog = screen.onCreateDialog(1, null);
        assertTrue(dialog instanceof TermsDialog);
        TextView description = dialog.findViewById(screen.getResources()
                .getIdentifier("velteno_dialogDescription", "id", screen.getPackageName()));
        assertEquals("Sorry, you are not old enough to play this game. Please try again later.", description.getText().toString());
        // The lockdown dialog shows no button.
        assertEquals(View.GONE, dialog.findViewById(screen.getResources()
                .getIdentifier("velteno_dialogButton", "id", screen.getPackageName())).getVisibility());
    }
}
