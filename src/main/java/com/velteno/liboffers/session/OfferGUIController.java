/*
 * Drives the offers GUI for the session. The GUI is created on the main thread at first
 * activation, and lifecycle, config and image updates are forwarded to it only once it exists.
 * Config, theme, GUI session, telemetry handler and frame interval live in fields, so they outlast
 * activation and can be reused when an activity is restored. Activation tells the session the GUI
 * will take over the screen. The GUI's deactivation callback into this controller tells the
 * session the screen is given back.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.gui.OfferGuiImpl;
import com.velteno.liboffers.model.OfferConfig;
import com.velteno.liboffers.partnerapi.OfferGui;
import com.velteno.liboffers.partnerapi.OfferGuiDeactivateListener;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;

/**
 * Drives the offers GUI for the session. It keeps the last config and frame interval, which may come
 * before the GUI is shown, and tells the session when the GUI takes over the screen and gives it back.
 */
public class OfferGUIController implements OfferGuiDeactivateListener
{
    private final OfferPrivateSession session;
    private OfferGui gui;
    private OfferConfig offerConfig;
    /**
     * Defaults to LOW, so a GUI shown before any setFrameInterval call still gets a valid
     * interval.
     */
    private OffersFrameInterval frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
    private String theme;
    private OfferGuiSession guiSession;
    private OfferGuiTelemetryHandler telemetryHandler;

    public OfferGUIController(OfferPrivateSession session)
    {
        this.session = session;
    }

    /**
     * Runs the task at once when called on the main looper, keeping the caller's order of effects.
     * From any other thread it is posted, and the calling method returns before the task runs.
     */
    private static void runOnMainThread(Runnable task)
    {
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            task.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    public void setFrameInterval(OffersFrameInterval frameInterval)
    {
        this.frameInterval = frameInterval;
        // Before the first activation there is no GUI. The value is kept and handed over in
        // startDrawingOverActivity.
        if (gui != null)
        {
            gui.setFrameInterval(frameInterval);
        }
    }

    /**
     * Shows the GUI over the activity. The GUI is initialised each time, since deactivating it drops
     * its theme.
     */
    public void activateUIOverActivity(final Activity activity, OfferConfig config, String theme, final OffersCorner corner,
                                       OfferGuiSession guiSession, OfferGuiTelemetryHandler telemetryHandler)
    {
        // A null config keeps the stored one, so restore and repeated activations can pass null
        // without wiping it.
        if (config != null)
        {
            this.offerConfig = config;
        }
        this.theme = theme;
        this.guiSession = guiSession;
        this.telemetryHandler = telemetryHandler;
        // The runnable reads the fields, not the parameters, except activity and corner. If two
        // activations are queued before either runs, both use the later call's config, theme,
        // session and handler.
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (gui == null)
                {
                    // Built once from the application context and kept in the field, so later
                    // activations over other activities reuse the same GUI.
                    gui = new OfferGuiImpl(activity.getApplicationContext());
                }
                gui.initialise(offerConfig, OfferGUIController.this.theme, OfferGUIController.this.guiSession,
                        OfferGUIController.this.telemetryHandler);
                gui.startDrawingOverActivity(activity, corner, frameInterval);
                // The session hears of the takeover only after drawing has started.
                session.guiControllerWillTakeOverScreen();
            }
        });
    }

    public void deactivateUI(final boolean immediately)
    {
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (gui != null)
                {
                    // This controller is the listener, so the session hears of the resignation
                    // only through deactivateUIComplete. Without a GUI, nothing happens and the
                    // session is not told.
                    gui.deactivateUiWithListener(OfferGUIController.this, immediately);
                }
            }
        });
    }

    @Override
    public void deactivateUIComplete()
    {
        session.guiControllerWillResignScreen();
    }

    public boolean isUIActive()
    {
        // False until the first activation has created the GUI.
        return gui != null && gui.isUIActive();
    }

    /**
     * Saves the GUI's corner and frame interval, and "offerUIWasActive" while it is shown.
     */
    public void onSaveInstanceState(Activity activity, Bundle state)
    {
        if (gui != null)
        {
            gui.onSaveInstanceState(activity, state);
            if (gui.isUIActive())
            {
                state.putBoolean("offerUIWasActive", true);
            }
        }
    }

    /**
     * Shows the GUI again over the new activity, in the saved corner and at the saved frame interval.
     */
    public void onRestoreInstanceState(Activity activity, Bundle state)
    {
        // Returns when no GUI exists or the stored theme is null. Only a previous activation sets
        // the theme, and only to a non-null value if one was passed.
        if (gui == null || theme == null)
        {
            return;
        }
        gui.onRestoreInstanceState(activity, state);
        if (gui.isUIActive())
        {
            // If the GUI is still shown over the old activity, it is taken down at once. The
            // session is told of that before the new activation takes the screen again.
            gui.deactivateUiWithListener(this, true);
        }
        // The saved values are enum ordinals. Bundle.getInt yields 0 when a key is absent, so a
        // missing "offerUIFrameInterval" or "offerUICorner" selects the first constant of its
        // enum.
        setFrameInterval(OffersFrameInterval.values()[state.getInt("offerUIFrameInterval")]);
        activateUIOverActivity(activity, offerConfig, theme, OffersCorner.values()[state.getInt("offerUICorner")],
                guiSession, telemetryHandler);
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig)
    {
        if (gui != null)
        {
            gui.onConfigurationChanged(activity, newConfig);
        }
    }

    public void onPause()
    {
        if (gui != null)
        {
            gui.onPause();
        }
    }

    public void onResume()
    {
        if (gui != null)
        {
            gui.onResume();
        }
    }

    public void offerDataUpdatedWithConfig(OfferConfig offerConfig)
    {
        // A null config is still forwarded to the GUI, while the stored config stays as it was.
        if (offerConfig != null)
        {
            this.offerConfig = offerConfig;
        }
        if (gui != null)
        {
            gui.offerDataUpdatedWithConfig(offerConfig);
        }
    }

    public void offerImageDataUpdated()
    {
        if (gui != null)
        {
            gui.offerImageDataUpdated();
        }
    }
}
