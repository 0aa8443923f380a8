/*
 * Shows the terms-acceptance and age-gate form and reports the user's choice. onCreate inflates
 * the "terms" layout, takes the UI config from the intent extra or else from resources, wires the
 * accept button and age seek bar, then uses SharedData to show or hide the agreement text and the
 * age controls. Accept passes when the selected age meets the required age, or when under-age
 * users may pass; the age and an accept event then go to TermsActivityObservable and the activity
 * finishes. Otherwise a timed lockdown starts behind a non-cancelable dialog. The lockdown expiry,
 * dialog flag and UI config survive recreation through the instance state, and between onStart and
 * onStop the activity listens to TermsObservable so it can reload the config after a download.
 */
package com.velteno.libterms.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velteno.libterms.TermsUIConfig;
import com.velteno.libterms.config.ServerConfig;
import com.velteno.libterms.config.SharedData;
import com.velteno.libterms.model.TermsConfig;
import com.velteno.libterms.utils.DeviceUtils;
import com.velteno.libterms.utils.GraphicsUtils;
import com.velteno.libterms.utils.LocalisationResourceUtils;
import com.velteno.libterms.utils.StringUtils;
import com.velteno.libterms.utils.TermsLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

/**
 * Terms activity. Entry point of terms UI. It displays appropriate dialog box.
 */
public final class TermsActivity extends Activity implements Observer {
    /**
     * Used as the log tag; getSimpleName gives "TermsActivity".
     */
    private final String tag = getClass().getSimpleName();

    /**
     * Reference to the shared data instance
     */
    private SharedData sharedData;

    /**
     * UI config object (most recent)
     */
    private TermsUIConfig uiConfig;

    /**
     * ID of the dialog being displayed when the age gate criteria aren't met.
     */
    private final int criteriaNotMetDialogId = 1;

    /**
     * ID of the dialog being displayed when the 'no' button is pressed.
     */
    private final int declineErrorDialogId = 2;

    /**
     * ID of the dialog being displayed when the 'no' button is pressed and there are no terms to accept
     */
    private final int declineErrorNoTermsDialogId = 3;

    /**
     * Flag to say whether or not the dialog for age lockdown has been displayed
     */
    private boolean lockdownDialogDisplayed = false;

    /**
     * An expiry date, after which, the Terms activity will allow the user to accept
     */
    private Date lockdownExpiry;

    /**
     * Stores the lockdown expiry time, the lockdown dialog flag and the UI config.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only a real expiry; with no key the restored instance keeps lockdownExpiry null,
        // so isLockdownActive is false.
        if (lockdownExpiry != null && lockdownExpiry.getTime() != 0) {
            outState.putLong("lockdownExpiryTime", lockdownExpiry.getTime());
        }
        outState.putBoolean("lockdownDialogWasDisplayed", this.lockdownDialogDisplayed);
        if (uiConfig != null) {
            // The config is flattened to an integer list here and rebuilt by
            // TermsUIConfig.uiConfigFromList on restore.
            outState.putIntegerArrayList("termsUIConfig", uiConfig.uiConfigAsArrayList());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Restore the instance state.
     * This retrieves a previously stored lockdown expiry date, the dialog displayed flag and the UI config.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The same restore also runs at the end of onCreate; both set the same fields from the
        // same bundle, so running it twice gives the same result.
        restoreLockdownState(savedInstanceState);
    }

    private void restoreLockdownState(Bundle savedInstanceState) {
        // The bundle is null on a first launch, and then the fields keep their defaults.
        if (savedInstanceState != null) {
            this.lockdownDialogDisplayed = savedInstanceState.getBoolean("lockdownDialogWasDisplayed");
            if (savedInstanceState.containsKey("lockdownExpiryTime")) {
                this.lockdownExpiry = new Date(savedInstanceState.getLong("lockdownExpiryTime"));
            }
            if (savedInstanceState.containsKey("termsUIConfig")) {
                // The restored config is kept in the field that onCreateDialog passes to each
                // TermsDialog.
                this.uiConfig = TermsUIConfig.uiConfigFromList(savedInstanceState.getIntegerArrayList("termsUIConfig"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Strategy: Set the content view, the layout is inflated based upon the view id, using the package name to load
        // the XML layout from the current context's resources.  Set listeners and any other data.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Resolves to the configured resource package through the override below, which may differ
        // from the application's own package.
        String packageName = this.getPackageName();
        // getIdentifier returns 0 when the package has no layout named "terms".
        int viewId = getBaseContext().getResources().getIdentifier("terms", "layout", packageName);

        if (viewId != 0) {
            setContentView(viewId);
        } else {
            // Failing here stops the activity before any view lookup could fail in a less clear
            // way.
            throw new IllegalStateException("Failed to obtain terms layout resource (package " + packageName + ")");
        }

        // A config passed in the intent takes precedence; the resource config is read only when
        // this is absent.
        ArrayList<Integer> config = getIntent().getIntegerArrayListExtra("uiConfig");
        if (config != null) {
            this.uiConfig = TermsUIConfig.uiConfigFromList(config);
        }

        // Must come after setContentView, because every view is found by name in the inflated
        // layout.
        setUpListeners();
        // Sets the first button state: the seek bar has not been moved yet, so with the age gate
        // on the button starts disabled.
        updateAcceptButtonState();
        // If an uiConfig is passed in, it has precedence.  Else, read from resources.
        if (this.uiConfig == null) {
            this.uiConfig = UiConfigReader.readFromResources(this, packageName);
        }
        if (this.uiConfig != null) {
            applyUiConfig(uiConfig);
        }
        // Throws if the stored data requires neither terms nor the age gate, so the activity must
        // only be launched when one of them applies.
        applySharedData(getSharedData());

        // Applies any saved lockdown expiry, dialog flag and UI config after the views are set up.
        restoreLockdownState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observe the Terms Observable for download events while started, also after a restart.
        TermsObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart observes again when the activity comes back.
        TermsObservable.getInstance().deleteObserver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once the lockdown time has passed, the next resume dismisses the age-failure dialog;
        // while it is still active the non-cancelable dialog keeps covering the form.
        if (!isLockdownActive() && lockdownDialogDisplayed) {
            dismissDialog(criteriaNotMetDialogId);
        }
        updateAcceptButtonState();
        // Reapplied on each resume.
        applyFullscreenFlags();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applyFullscreenFlags() {
        // The flag is only added on LOLLIPOP and newer devices.
        if (DeviceUtils.getInstance().isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.LOLLIPOP)) {
            // Lay the content out as if the status bar were hidden
            int visibilityFlags = getWindow().getDecorView().getSystemUiVisibility(); // what's currently set.
            // OR keeps the flags that are already set and adds only the fullscreen layout flag.
            visibilityFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(visibilityFlags);
        }
    }

    /**
     * Overridden so that resources are looked up in the configured resource package.
     *
     * @return The resource package name, or the default one
     */
    @Override
    public String getPackageName() {
        // Every getIdentifier lookup in this class passes through here, so the layout, view ids,
        // strings and dialog theme all come from this package.
        return getSharedData().getResourcePackageNameOrDefault();
    }

    /**
     * Resource ids carry the "velteno_" prefix. Returns null when the id is absent or the view
     * is not part of the current layout.
     */
    private View findViewByName(String name) {
        String packageName = this.getPackageName();
        // For example "acceptButton" is looked up as the id "velteno_acceptButton".
        int id = getBaseContext().getResources().getIdentifier("velteno_" + name, "id", packageName);

        if (id != 0) {
            // findViewById itself returns null if the id exists but the view is not in the
            // inflated layout.
            return this.findViewById(id);
        }

        return null;
    }

    private String getStringByName(String name) {
        String packageName = this.getPackageName();
        // Uses the same prefix as views, for example "velteno_criteriaNotMetDescription".
        int id = getBaseContext().getResources().getIdentifier("velteno_" + name, "string", packageName);
        if (id != 0) {
            return getString(id);
        }
        return null;
    }

    private void setUpListeners() {
        // Each try block below catches a NullPointerException only to log a hint about outdated
        // resources, then rethrows it, so a missing view still crashes the activity.
        Button acceptButton = (Button) findViewByName("acceptButton");
        try {
            acceptButton.setOnClickListener(new View.OnClickListener() {

                /**
                 * Logic to invoke when the Accept button is pressed.
                 *
                 * @param v Button view
                 */
                public void onClick(View v) {
                    onAcceptPressed();
                }
            });
        } catch (NullPointerException npe) {
            TermsLog.e(tag, "NullPointerException thrown updating " +
                    "the accept button UI component - is the Terms library res folder up-to-date?");
            throw npe;
        }

        final TextView ageSeekBarTextView = (TextView) findViewByName("ageSeekBarText");

        try {
            // Starts non-blank so that getSelectedAge reads the seek bar progress, which is 0
            // until the user moves it.
            ageSeekBarTextView.setText("0");
        } catch (NullPointerException npe) {
            TermsLog.e(tag, "NullPointerException thrown updating " +
                    "the age textfield UI component - is the Terms library res folder up-to-date?");
            throw npe;
        }

        final SeekBar ageSeekBar = (SeekBar) findViewByName("ageSeekBar");

        try {
            // Read once while wiring the listener; a maximum changed later is not seen by the
            // check below.
            final int maxProgress = ageSeekBar.getMax();

            ageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // At the top of the range the label gains a "+", for example a maximum of 18
                    // shows "18+"; getSelectedAge reads the progress, not this text, so the suffix
                    // does not affect the age.
                    if (progress >= maxProgress) {
                        ageSeekBarTextView.setText(progress + "+");
                    } else {
                        ageSeekBarTextView.setText("" + progress);
                    }
                    // Each move re-checks whether the accept button may be enabled.
                    updateAcceptButtonState();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
        } catch (NullPointerException npe) {
            TermsLog.e(tag, "NullPointerException thrown updating " +
                    "the age seek bar UI component - is the Terms library res folder up-to-date?");
            throw npe;
        }
    }

    private void updateAcceptButtonState() {
        Button acceptButton = (Button) findViewByName("acceptButton");

        // Enabled when any non-zero age is chosen or the age gate is off; for example with the
        // gate on and progress 0 the button stays disabled.
        boolean isAgeSpecified = getSelectedAge() != 0 || !getSharedData().getAgeGateRequired();

        try {
            acceptButton.setEnabled(isAgeSpecified);
            acceptButton.setFocusable(isAgeSpecified);
            // An alpha of 50 out of 255 dims the button background to show the disabled state; 255
            // restores full opacity.
            acceptButton.getBackground().setAlpha(isAgeSpecified ? 255 : 50);
        } catch (NullPointerException npe) {
            TermsLog.e(tag, "NullPointerException thrown updating a UI component " +
                    "- is the Terms library res folder up-to-date?");
            throw npe;
        }
    }

    /**
     * Update the labels and selected age on the acceptance form
     *
     * @param data The current understanding of what must be accepted in order to proceed.
     */
    private void applySharedData(SharedData data) {
        // The three checks reject missing data before the Boolean flags below are unboxed.
        if (data == null) {
            throw new IllegalArgumentException("No shared data");
        }
        if (data.getTermAcceptanceRequired() == null) {
            throw new IllegalArgumentException("No terms flag");
        }
        if (data.getAgeGateRequired() == null) {
            throw new IllegalArgumentException("No age flag");
        }
        // At least one of terms acceptance or the age gate must be required, or the form would
        // have nothing to show.
        if ((!data.getTermAcceptanceRequired()) && (!data.getAgeGateRequired())) {
            throw new IllegalStateException("Can't show a dialog with neither the terms nor the age gate required. " +
                    "The dialog should only be activated in response to the ageVerificationPendingDialogDisplay() callback.");
        }

        // The text comes from the last stored terms config, localised from the resource package.
        String termsString = LocalisationResourceUtils.getInstance().getTermsString(sharedData.getLastTermsConfig(),
                getApplicationContext(), this.getPackageName());

        TextView agreeTextView = (TextView) findViewByName("iAcceptLabel");

        try {
            agreeTextView.setLinkTextColor(0xFF00FF99);
            // The agreement text carries <a href> links to the user agreement and privacy policy.
            agreeTextView.setText(Html.fromHtml(termsString));
            // LinkMovementMethod makes the links in the HTML text clickable.
            agreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (NullPointerException npe) {
            TermsLog.e(tag, "NullPointerException thrown updating a UI component " +
                    "- is the Terms library res folder up-to-date?");
            throw npe;
        }

        Button acceptButton = (Button) findViewByName("acceptButton");
        Button declineButton = (Button) findViewByName("declineButton");

        // With terms required the agreement text shows and the accept button uses the normal
        // label; otherwise the text is hidden and the "acceptButtonNoTerms" label is used.
        if (data.getTermAcceptanceRequired()) {
            try {
                agreeTextView.setVisibility(View.VISIBLE);
                acceptButton.setText(getStringByName("acceptButton"));
            } catch (NullPointerException npe) {
                TermsLog.e(tag, "NullPointerException thrown updating a UI component " +
                        "- is the Terms library res folder up-to-date?");
                throw npe;
            }
        } else {
            try {
                agreeTextView.setVisibility(View.GONE);
                acceptButton.setText(getStringByName("acceptButtonNoTerms"));
            } catch (NullPointerException npe) {
                TermsLog.e(tag, "NullPointerException thrown updating a UI component " +
                        "- is the Terms library res folder up-to-date?");
                throw npe;
            }
        }

        TextView ageSeekBarText = (TextView) findViewByName("ageSeekBarText");
        SeekBar ageSeekBar = (SeekBar) findViewByName("ageSeekBar");
        TextView ageLabelTextView = (TextView) findViewByName("ageLabelTextView");
        // The label, seek bar and age text are shown or hidden together, depending on the age-gate
        // flag.
        if (data.getAgeGateRequired()) {
            try {
                ageLabelTextView.setVisibility(View.VISIBLE);
                ageSeekBar.setVisibility(View.VISIBLE);
                ageSeekBarText.setVisibility(View.VISIBLE);
            } catch (NullPointerException npe) {
                TermsLog.e(tag, "NullPointerException thrown updating a UI component " +
                        "- is the Terms library res folder up-to-date?");
                throw npe;
            }
        } else {
            try {
                ageLabelTextView.setVisibility(View.GONE);
                ageSeekBar.setVisibility(View.GONE);
                ageSeekBarText.setVisibility(View.GONE);
            } catch (NullPointerException npe) {
                TermsLog.e(tag, "NullPointerException thrown updating a UI component " +
                        "- is the Terms library res folder up-to-date?");
                throw npe;
            }
        }
    }

    private void applyUiConfig(TermsUIConfig config) {
        // A transparent window background lets the layout's own background, or the configured
        // image, show through.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        Button acceptButton = (Button) findViewByName("acceptButton");
        TextView ageLabelTextView = (TextView) findViewByName("ageLabelTextView");
        TextView agreeTextView = (TextView) findViewByName("iAcceptLabel");
        LinearLayout layoutParent = (LinearLayout) findViewByName("mainLayout");

        TextView ageSeekBarText = (TextView) findViewByName("ageSeekBarText");
        SeekBar ageSeekBar = (SeekBar) findViewByName("ageSeekBar");

        // Each config field is optional; a null value leaves the layout's default for that view.
        if (config.ageSeekBarTextBackgroundImage != null) {
            ageSeekBarText.setBackgroundResource(config.ageSeekBarTextBackgroundImage);
        }
        if (config.ageSeekBarThumbImage != null) {
            // The thumb is built as a state-list drawable from the given resource.
            ageSeekBar.setThumb(GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), config.ageSeekBarThumbImage));
        }
        if (config.ageSeekBarProgressImage != null) {
            ageSeekBar.setProgressDrawable(getResources().getDrawable(config.ageSeekBarProgressImage));
        }

        if (config.acceptButtonBackgroundImage != null) {
            GraphicsUtils.setBackground(acceptButton, GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), config.acceptButtonBackgroundImage));
        }

        if (config.labelColor != null) {
            ageLabelTextView.setTextColor(config.labelColor);
            agreeTextView.setTextColor(config.labelColor);
        }

        if (config.linkTextColor != null) {
            agreeTextView.setLinkTextColor(config.linkTextColor);
        }

        if (config.acceptButtonTextColor != null) {
            acceptButton.setTextColor(config.acceptButtonTextColor);
        }

        if (config.ageSeekBarTextColor != null) {
            ageSeekBarText.setTextColor(config.ageSeekBarTextColor);
        }

        if (config.activityBackgroundImage != null) {
            // The activity background image is applied to the root layout, not to the window.
            GraphicsUtils.setBackground(layoutParent, GraphicsUtils.createStateListDrawableForButtonUsingResource(getBaseContext(), config.activityBackgroundImage));
        }
    }

    /**
     * Returns the seek bar progress only when the age text is present and non-blank; a missing
     * seek bar gives 0.
     */
    private Integer getSelectedAge() {
        TextView ageSeekBarText = (TextView) findViewByName("ageSeekBarText");

        Integer selectedAge = 0;
        if (ageSeekBarText != null && ageSeekBarText.getText() != null && !StringUtils.isBlank(ageSeekBarText.getText().toString())) {
            try {
                SeekBar ageSeekBar = (SeekBar) findViewByName("ageSeekBar");
                selectedAge = ageSeekBar.getProgress();
            } catch (NullPointerException e) {
                selectedAge = 0;
            }
        }
        return selectedAge;
    }

    private void startLockdown() {
        // The global default applies when there is no stored config or it has no wait time.
        Integer waitTimeInSeconds = ServerConfig.GLOBAL_DEFAULT_WAIT_TIME_SECONDS;
        TermsConfig storedConfig = getSharedData().getLastTermsConfig();
        if (storedConfig != null && storedConfig.getAgeFailureWaitTime() != null) {
            waitTimeInSeconds = getSharedData().getLastTermsConfig().getAgeFailureWaitTime();
        }
        lockdownExpiry = new Date();
        // For example a wait of 60 seconds sets the expiry to the current time plus 60000 ms.
        lockdownExpiry.setTime(lockdownExpiry.getTime() + TimeUnit.SECONDS.toMillis(waitTimeInSeconds));
    }

    private boolean isLockdownActive() {
        // Active only while the expiry lies strictly in the future; a null expiry means no
        // lockdown.
        return lockdownExpiry != null && lockdownExpiry.getTime() > new Date().getTime();
    }

    private void onAcceptPressed() {
        // Read before the check so the same age is reported on both accept paths.
        Integer ageOnAcceptance = getSelectedAge();
        if (isAgeRequirementMet()) {
            // If the age was declared correctly, then update the age of acceptance to be the one selected.
            TermsActivityObservable.getInstance().setAgeOnAcceptance(ageOnAcceptance);
            TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
            this.finish();
        } else {
            // When under-age users may pass, the accept event is sent with the age as selected,
            // even though it is below the requirement.
            if (getSharedData().getCanPassUnderAge()) {
                TermsActivityObservable.getInstance().setAgeOnAcceptance(ageOnAcceptance);
                TermsActivityObservable.getInstance().notifyEvent(TermsActivityObservable.Events.DIALOG_ACCEPT_WAS_PRESSED);
                this.finish();
            } else {
                // The lockdown must start before the dialog is shown, so that onResume sees it as
                // active and keeps the dialog up.
                startLockdown();
                lockdownDialogDisplayed = true;
                showDialog(criteriaNotMetDialogId);
            }
        }
    }

    /**
     * When the user presses back, this should open the android home screen.
     */
    @Override
    public void onBackPressed() {
        // Back never finishes this activity; it sends the user to the home screen, so the form
        // can't be skipped with the back key.
        Intent goHome = new Intent(Intent.ACTION_MAIN);
        goHome.addCategory(Intent.CATEGORY_HOME);
        goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(goHome);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        TermsDialog dialog = null;

        // The dialog theme is looked up by name in the resource package; getIdentifier gives 0 if
        // it is absent.
        String dialogThemeName = "termstheme";

        String packageName = this.getPackageName();
        int themeResource = getBaseContext().getResources().getIdentifier(dialogThemeName, "style", packageName);

        // The ids are final int fields set to constants, which lets them serve as case labels.
        switch (id) {

            // The dialog is being displayed when the age is below the age required.
            // Age gate failure.
            case criteriaNotMetDialogId:
                dialog = new TermsDialog(TermsActivity.this, themeResource, uiConfig, this.getPackageName());

                dialog.setDescription(getStringByName("criteriaNotMetDescription"));

                // Not cancelable, so only the dismissal in onResume after the lockdown ends
                // removes it.
                dialog.setCancelable(false);

                dialog.setOnKeyListener(new Dialog.OnKeyListener() {

                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Menu and search keys are consumed; back opens the home screen but
                        // returns false, and the dialog stays because it can't be cancelled.
                        if ((event.getKeyCode() == KeyEvent.KEYCODE_MENU) || (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
                            return true;
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            Intent goHome = new Intent(Intent.ACTION_MAIN);
                            goHome.addCategory(Intent.CATEGORY_HOME);
                            goHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(goHome);
                        }
                        return false;
                    }
                });
                break;

            // The dialog is being displayed when the user chooses "No" - Terms not accepted.
            // Decline error in the presence of terms.
            case declineErrorDialogId:
                // The two decline dialogs differ only in the description string: with terms
                // present or with none to accept.
                dialog = new TermsDialog(TermsActivity.this, themeResource, uiConfig, this.getPackageName());

                dialog.setDescription(getStringByName("declineErrorDescription"));
                dialog.setButtonText(getStringByName("declineErrorButton"));
                break;

            // As above, but no terms to accept. (Using a different description)
            case declineErrorNoTermsDialogId:
                dialog = new TermsDialog(TermsActivity.this, themeResource, uiConfig, this.getPackageName());

                dialog.setDescription(getStringByName("declineErrorDescriptionNoTerms"));
                dialog.setButtonText(getStringByName("declineErrorButton"));
                break;
        }

        // An unknown id leaves the dialog null.
        return dialog;
    }

    /**
     * Receives terms events and reloads the stored config after a successful download.
     *
     * @param observable the {@link TermsObservable} that sent the event
     * @param data       the event type, an enumerated {@link TermsObservable.Events} value
     */
    @Override
    public void update(Observable observable, Object data) {
        // The cast holds because this activity registers only with TermsObservable, in onStart.
        TermsObservable termsObservable = (TermsObservable) observable;

        switch ((TermsObservable.Events) data) {
            case TERMS_DOWNLOAD_FINISHED:
                // Only a successful download reloads the stored config and re-applies it to the
                // labels and visibility.
                if (termsObservable.downloadWasSuccessful()) {
                    getSharedData().loadStoredConfig();
                    applySharedData(getSharedData());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true whenever the age gate is off; otherwise it compares the selected age with the
     * minimum age.
     */
    private boolean isAgeRequirementMet() {

        boolean satisfiesAgeRequirement = true;
        if (getSharedData().getAgeGateRequired()) {
            // -1 marks "no required age"; a config without a required age falls back to the global
            // minimum, and so does a stored value of -1.
            Integer requiredAge = -1;
            if(getSharedData().getLastTermsConfig() != null && getSharedData().getLastTermsConfig().getAgeRequired() != null) {
                requiredAge = getSharedData().getLastTermsConfig().getAgeRequired();
            }
            int minimumAge = requiredAge != -1 ? requiredAge.intValue() : ServerConfig.GLOBAL_MINIMUM_AGE;

            // For example a required age of 13 with 12 selected fails, and with 13 selected it
            // passes.
            satisfiesAgeRequirement = getSelectedAge() >= minimumAge;
        } // end if age gate is required.
        return satisfiesAgeRequirement;
    }

    /**
     * Created lazily on first use and cached for the life of the activity; the stored config is
     * reloaded later only by update.
     */
    private SharedData getSharedData() {
        if (sharedData == null) {
            sharedData = new SharedData(getApplicationContext());
            sharedData.loadStoredConfig();
        }
        return sharedData;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The view id is "velteno_scrollView" in the resource package.
        final View scrollView = findViewByName("scrollView");

        // One-shot layout listener that removes itself on the first layout pass.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass after the configuration
                // change, so it runs only once.
                scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }
}
