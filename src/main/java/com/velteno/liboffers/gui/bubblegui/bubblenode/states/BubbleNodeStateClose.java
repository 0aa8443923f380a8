/*
 * When entered, this state sends a local "closeoffer" broadcast tagged with the owning node's hash
 * code, so receivers can tell which offer closed; its update never names a next state.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Class that represents the node state for when the scenenodes are closed
 */
public class BubbleNodeStateClose extends BubbleNodeStateImpl{

    /**
     * Constructor
     * @param owner Owner SceneNode
     */
    public BubbleNodeStateClose(SceneNode owner) {
        super(owner);


    }

    @Override
    public void enter() {
        SceneNode scenenode = getNode();
        // Without an owner there is no context for the broadcast manager, so nothing is sent.
        if(scenenode != null){
            Intent i = new Intent("closeoffer");
            i.putExtra("ownerhashcode",scenenode.hashCode());
            LocalBroadcastManager.getInstance(scenenode.getContext()).sendBroadcast(i);
        }

    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {
        // A null result names no next state for the machine to move to.
        return null;
    }
}
