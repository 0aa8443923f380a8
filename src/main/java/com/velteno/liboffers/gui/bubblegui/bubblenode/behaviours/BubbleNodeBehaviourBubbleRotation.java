/*
 * Wobbles a bubble's rotation each update. It adds a sine of time times a fixed rate, scaled by
 * the node's speed relative to its target speed. Other node types are ignored.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;

import java.util.HashMap;

public class BubbleNodeBehaviourBubbleRotation
    implements
    Behaviour
{
    /* Private Members */
    private final float zRotation;

    public BubbleNodeBehaviourBubbleRotation(final float zrot)
    {
        this.zRotation = zrot;
    }



    /*******************************
     *
     * Behaviour Interface Methods
     *
     *******************************/

    @Override
    public void parseProperties(final HashMap<String, Object> initialisationData)
    {
    }

    @Override
    public void update(double time, double timestep, Object node)
    {
        if (node instanceof BubbleNodeOpenGLImpl)
        {
            final BubbleNodeOpenGLImpl bubbleNode = (BubbleNodeOpenGLImpl)node;
            // A target speed of 0 makes this float division give Infinity or NaN rather than
            // throw.
            final float speedFactor = bubbleNode.speed() / bubbleNode.targetSpeed();

            final float calcRotation = this.zRotation * speedFactor;

            // With zRotation 0.5, speedFactor 1 and time 1, the delta is sin(0.5), about 0.479,
            // added to the current x rotation.
            final float rotationDelta = (float)Math.sin(calcRotation * (float)time);
            // The y rotation is set to 0 on each update.
            bubbleNode.setRotation(new PointF(bubbleNode.rotation().x + rotationDelta, 0.0f));
        }
    }
}
