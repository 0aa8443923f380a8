/*
 * Passes five local broadcast actions to a BubbleNode's matching handlers. The constructor
 * registers the receiver with LocalBroadcastManager, onReceive picks a handler by action, and
 * shutdown unregisters it. The node is held weakly, so broadcasts that arrive after it has been
 * collected are dropped.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

public final class BubbleNodeBroadcastReceiver
        extends BroadcastReceiver
{
    /* Private Members */
    private final WeakReference<BubbleNode> owner;
    private final Context context;

    public BubbleNodeBroadcastReceiver(final BubbleNode owner, final Context context)
    {
        this.owner = new WeakReference<>(owner);
        this.context = context;

        // The same receiver is registered once per action; the single unregisterReceiver call in
        // shutdown removes all five registrations.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("activateoffer"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("closeoffer"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("removenode"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerreleased"));
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter("offerimagesupdated"));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final BubbleNode bubbleNode = this.owner.get();
        if (bubbleNode != null)
        {
            // Only the five registered actions are delivered, so one of these branches always
            // handles the intent.
            final String action = intent.getAction();
            if (action.equals("activateoffer"))
            {
                bubbleNode.activateOffer(intent);

            } else if (action.equals("closeoffer"))
            {
                bubbleNode.closeOffer(intent);

            } else if (action.equals("removenode"))
            {
                bubbleNode.removeNode(intent);

            } else if (action.equals("offerreleased"))
            {
                bubbleNode.offerReleased(intent);

            } else if (action.equals("offerimagesupdated"))
            {
                bubbleNode.offerImagesUpdated(intent);
            }
        }
    }

    public void shutdown()
    {
        // Must be called to stop deliveries, since registration happens in the constructor.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
    }
}
