/*
 * Receives local offer broadcasts and hands them to the bubble view controller: "offerreleased"
 * goes to offerReleased, while both "activateoffer" and "closeoffer" go to offerRemoved.
 * Registration happens in the constructor and lasts until shutdown is called. The controller is
 * held weakly, so broadcasts that arrive after it has been collected are ignored.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Broadcast receiver that forwards local offer broadcasts to a BubbleViewController,
 * which is held through a weak reference.
 */
public class BubbleViewControllerBroadcastReceiver extends BroadcastReceiver {

    private final WeakReference<BubbleViewController> ownerRef;
    /**
     * Kept so that shutdown unregisters from the same LocalBroadcastManager instance used for
     * registration.
     */
    private final Context context;

    public BubbleViewControllerBroadcastReceiver( final BubbleViewController parent, final Context context ) {
        ownerRef = new WeakReference<BubbleViewController>( parent );
        this.context = context;

        // The same receiver is registered under three filters; the single unregisterReceiver call
        // in shutdown removes all of them.
        LocalBroadcastManager.getInstance( this.context )
                             .registerReceiver( this, new IntentFilter( "offerreleased" ) );
        LocalBroadcastManager.getInstance( this.context )
                             .registerReceiver( this, new IntentFilter( "closeoffer" ) );
        LocalBroadcastManager.getInstance( this.context )
                             .registerReceiver( this, new IntentFilter( "activateoffer" ) );
    }

    @Override
    public void onReceive( final Context context, final Intent intent ) {
        final String _Action = intent.getAction();
        if ( _Action.equals( "offerreleased" ) ) {
            // Each branch checks the weak reference again, because the controller may have been
            // collected since the last broadcast.
            final BubbleViewController parent = ownerRef.get();
            if ( parent != null ) {
                parent.offerReleased( intent );
            }
        } else if ( _Action.equals( "activateoffer" ) ) {
            // Activating an offer also counts as removing it from the floating count.
            final BubbleViewController parent = ownerRef.get();
            if ( parent != null ) {
                parent.offerRemoved( intent );
            }
        } else if ( _Action.equals( "closeoffer" ) ) {
            final BubbleViewController parent = ownerRef.get();
            if ( parent != null ) {
                parent.offerRemoved( intent );
            }
        }

    }

    public void shutdown() {
        LocalBroadcastManager.getInstance( context ).unregisterReceiver( this );
    }
}
