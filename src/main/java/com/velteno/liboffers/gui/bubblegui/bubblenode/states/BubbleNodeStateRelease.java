package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

//--------------------------------------------------------------------------------------------------
/***
 * Defines the release state behaviour for a bubble node object.  Broadcasts that the offer has
 * been released and then returns to the floating state.
 */
public class BubbleNodeStateRelease extends BubbleNodeStateImpl
{
    //================================
    // Public functions
    //================================

    //--------------------------------------------------------------------------------------------------
    public BubbleNodeStateRelease(SceneNode node)
    {
        super(node);
    }

    //================================
    // Callback functions
    //================================

    //--------------------------------------------------------------------------------------------------
    @Override
    public void enter()
    {
        // We send a broadcast indicating that the offer has been released by a corner tap.
        SceneNode node = getNode();
        if (node != null)
        {
            // Sent once on entry, tagged with this node's hash code and the release type.
            Intent intent = new Intent("offerreleased");
            intent.putExtra("ownerhashcode", node.hashCode());
            intent.putExtra("releaseType", "cornerTap");
            LocalBroadcastManager.getInstance(node.getContext()).sendBroadcast(intent);
        }
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public String update(double timestep, double timestepFactor)
    {
        SceneNode node;
        node = getNode();
        if (node == null)
            return null;

        PointF position = node.position();
        PointF velocity = node.velocity();
        // Moves one frame with the same per-axis screen scaling as floating, but without bounds or
        // collision checks.
        PointF screenSizeFactors = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(node.getContext());

        float newx = position.x + velocity.x * (float)timestep * screenSizeFactors.x;
        float newy = position.y + velocity.y * (float)timestep * screenSizeFactors.y;

        // Adjust the position
        node.setPosition(new PointF(newx, newy));

        // Always returns to floating after a single update.
        return "floating";
    }
}
