package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This is responsible for switching to the icon pulse state after some time.
 */
public class IconPulseStateIdle implements State
{
    
    // Time in seconds we don't pulse
    private double pulseTime = 0.0;
    
    // Elapsed time (seconds) of how long we've been idle for
    private double elapsedTime = 0.0;
    
    // Reference to BubbleNode
    private final WeakReference<Object> targetRef;
    
    // Constructor
    public IconPulseStateIdle(final double pulseTime, final Object target)
    {
        // Default wait in seconds. parseProperties() can replace it, and enter() resets only the
        // elapsed time.
        this.pulseTime = pulseTime;
        this.elapsedTime = 0.0;
        this.targetRef = new WeakReference<Object>(target);
    }
    
    // Parse init properties hash map - MUST be called before enter() is called!
    public void parseProperties(final HashMap<String, Object> properties)
    {
        if (properties.containsKey("cornerPulseIconTimer"))
        {
            // The map value must be a Float. Any other type throws ClassCastException here.
            this.pulseTime = (Float)properties.get("cornerPulseIconTimer");
        }
        else
        {
            OffersLog.w("Offers", "WARNING: No pulse icon time found in initialisation data - using default value");
        }
    }
    
    // Idle state enter
    public void enter()
    {
        elapsedTime = 0.0;
    }
    
    // Idle state exit
    public void exit()
    {
        
    }
    
    // Idle state update
    public String update(double dt, double dtf)
    {
        final Object target = targetRef.get();
        if (target != null)
        {
            if (target instanceof BubbleNodeOpenGLImpl)
            {
                BubbleNodeOpenGLImpl bubbleNode = (BubbleNodeOpenGLImpl)target;
            
                // We need to be an animated bubblenode
                if (bubbleNode.getIconSprite() instanceof SpriteOpenGLImpl)
                {
                    // Time only accrues while the icon sprite is a SpriteOpenGLImpl.
                    elapsedTime += dt;
                    // Strictly greater, so a pulseTime of 0 starts the pulse on the first update
                    // with a positive dt. If the icon scale is already locked, elapsedTime keeps
                    // growing and the pulse starts on the first update after the lock is released.
                    if (elapsedTime > this.pulseTime)
                    {
                        // If our scale isn't locked then we need to lock it and instruct the state machine to go into the
                        // pulse state.
                        if (bubbleNode.isIconScaleLocked() == false)
                        {
                            // Lock the scales
                            bubbleNode.setIconScaleLocked(true);
                            
                            // Move to the pulse state
                            return "pulse";
                        }
                    }
                }
            }
        }
        // null keeps the machine in this state. This also happens on every update once the node
        // has been collected.
        return null;
    }
}
