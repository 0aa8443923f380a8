/*
 * Drives periodic updates for a delegate: the constructor starts ticking at once, and each tick
 * calls the delegate's doUpdate while the delegate is still reachable. Only the TIMER method
 * starts anything here, and it runs its ticks on a background java.util.Timer thread, so doUpdate
 * runs off the caller's thread. startUpdating and stopUpdating both choose their work from the
 * current method.
 */
package com.velteno.liboffers.gui.misc;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateProxy {

    // ************************************************
    // State
    // ************************************************

    private final WeakReference<UpdateProxyDelegate> delegateRef;

    private OffersUpdateMethod method;

    private double frameIntervalSeconds;


    // Common members
    private Timer timer = null;

    private Thread thread = null;


    // ************************************************
    // Object lifecycle
    // ************************************************

    public UpdateProxy(final UpdateProxyDelegate delegate,
                       final OffersUpdateMethod updateMethod,
                       final OffersFrameInterval frameInterval) {

        // Held weakly so the proxy doesn't keep the delegate alive; once it is collected, ticks
        // still fire but do nothing.
        this.delegateRef = new WeakReference<>(delegate);
        this.method = updateMethod;

        startUpdating(frameInterval);
    }

    public void shutdown() {
        stopUpdating();
    }


    // ************************************************
    // PRIVATE update methods
    // ************************************************

    private void createStandardTimer(final OffersFrameInterval interval) {

        OffersLog.d("UpdateProxy", "createStandardTimer: " + interval, false);

        // Setup the update timer (aka heartbeat); one frame at 60fps per interval unit
        double frameInterval = interval.getValue();
        // Each interval unit is a sixtieth of a second: a value of 2 gives 0.0333 seconds, which
        // becomes a 33 ms period below.
        frameIntervalSeconds = 0.016666666666666666 * frameInterval;

        // Each start creates a new Timer thread named offersgui; the first tick runs immediately
        // and later ones follow at a fixed delay. A period that truncates to 0 ms makes schedule
        // throw IllegalArgumentException.
        timer = new Timer("offersgui");
        final TimerTask tickTask = new TimerTask() {

            @Override
            public void run() {
                notifyDelegate();
            }
        };

        // Get the interval for this timer
        timer.schedule(tickTask, 0, (long) (frameIntervalSeconds * 1000));
    }

    private void destroyStandardTimer() {

        OffersLog.d("UpdateProxy", "destroyStandardTimer", false);

        if (timer != null) {
            // Cancel stops future ticks but lets a running tick finish; a cancelled Timer cannot
            // be reused, hence the null.
            timer.cancel();
            timer = null;
        }
    }

    public void createThread(final OffersFrameInterval frameInterval) {

    }

    public void destroyThread() {

    }


    public void startUpdating(final OffersFrameInterval frameInterval) {

        OffersLog.d("UpdateProxy", "startUpdating: " + frameInterval, false);

        // Stop any preexisting update method first
        if (timer != null || thread != null) {
            // With an unchanged method, a restart replaces the old timer instead of adding a
            // second one.
            stopUpdating();
        }

        switch (method) {
            case TIMER:
                createStandardTimer(frameInterval);
                break;
            default:
        }
    }


    public void stopUpdating() {

        OffersLog.d("UpdateProxy", "stopUpdating", false);

        switch (method) {
            case TIMER:
                destroyStandardTimer();
                break;
            default:
        }
    }


    private void notifyDelegate() {

        UpdateProxyDelegate delegate = delegateRef.get();

        if (delegate != null) {
            delegate.doUpdate();
        }
    }


    public void threadUpdate() {

    }


    // ************************************************
    // Public class methods
    // ************************************************

    public OffersUpdateMethod updateMethod() {
        return method;
    }

    public void setUpdateMethod(final OffersUpdateMethod updateMethod) {
        // Only stores the method; running updates are not restarted, and the next stopUpdating
        // chooses its teardown from this new value.
        method = updateMethod;
    }

}
