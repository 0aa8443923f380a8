package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This is responsible for pulsing the bubble node "corner" icon.
 * When it exits, this state unlocks the icon scale and restores the original icon scale.
 */
public class IconPulseStateScale implements State
{
    
    // Reference to BubbleNode
    private final WeakReference<Object> targetRef;

    // Time elapsed in seconds
    private double elapsedTime;
    
    // Pulse count
    private Integer pulseCount;

    // Constructor
    public IconPulseStateScale(Object target)
    {
        // The pulse count stays 2 unless parseProperties() replaces it.
        this.targetRef = new WeakReference<Object>(target);

        // Default pulse count
        this.pulseCount = 2;
    }
    
    // Parse init properties hash map - MUST be called before enter() is called!
    public void parseProperties(final HashMap<String, Object> properties)
    {
        // Pulse count
        if (properties.containsKey("cornerPulseIconCount"))
        {
            // The value must be an Integer. A null value would fail later, when it is unboxed in
            // update().
            this.pulseCount = (Integer)properties.get("cornerPulseIconCount");
        }
        else
        {
            OffersLog.w("Offers", "WARNING: No pulse icon count found in initialisation data - using default value");
        }
    }
    
    // Nothing to reset at the moment
    private void reset()
    {
        
    }
    
    // Scale state enter
    public void enter()
    {
        // Initialise
        elapsedTime = 0;
        
        // Reset all of the state
        reset();
    }

    // Scale state exit
    public void exit()
    {
        // Unlocking the scale lets this machine's idle state, or a scale transition, lock it again
        // later.
        final Object target = targetRef.get();
        if (target != null)
        {
            if (target instanceof BubbleNodeOpenGLImpl)
            {
                BubbleNodeOpenGLImpl bubbleNode = (BubbleNodeOpenGLImpl)target;
                
                // Unlock the icon scale
                bubbleNode.setIconScaleLocked(false);
                
                // We also reset the scale to what it actually was before we started pulsing
                bubbleNode.setIconScale(bubbleNode.getOriginalIconScale());
            }
        }
    }
    
    // Scale state update
    public String update(double dt, double dtf)
    {
        final Object target = targetRef.get();
        if (target != null)
        {
            if (target instanceof BubbleNodeOpenGLImpl)
            {
                // Fetch the various BubbleNode items
                BubbleNodeOpenGLImpl bubbleNode = (BubbleNodeOpenGLImpl)target;
                
                // Fetch the original icon scale
                final PointF origScale = bubbleNode.getOriginalIconScale();
                
                // Calculate the pulse scale
                final float pulseStep = (float)Math.toRadians(elapsedTime) * 16.0f;
                // pulseStep is elapsedTime read as degrees, times 16, so |sin| makes one bump from
                // 0 to 4 every 180 / 16 = 11.25 units of elapsedTime. The bump is added to both
                // axes.
                final float scalePulse = ((float)Math.abs(Math.sin(pulseStep)) * 4.0f);
                PointF scale = new PointF(origScale.x + scalePulse, origScale.y + scalePulse);
                
                // Frame time
                boolean done = false;
                // The scale above uses the time before this increment, so the first frame adds a
                // pulse of 0.
                this.elapsedTime += dtf;
                // The pulse ends after pulseCount bumps: for 2, that is at 180 * 2 / 16 = 22.5.
                // Time advances by dtf, not dt, so the length is counted in dtf units.
                if (this.elapsedTime >= 180.0f * this.pulseCount / 16.0f)
                {
                    // Reset, set done flag and go back to the original scale
                    this.elapsedTime = 0.0;
                    done = true;
                    // The ending frame snaps back to the original scale instead of showing part of
                    // a bump.
                    scale = origScale;
                }
                
                // Set the final value of the scale
                bubbleNode.setIconScale(scale);
                
                // If we are done, then return the idle state
                if (done == true)
                {
                    return "idle";
                }
            }
        }
        return null;
    }
}
