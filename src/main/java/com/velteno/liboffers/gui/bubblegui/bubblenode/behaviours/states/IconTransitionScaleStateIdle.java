package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This is responsible for switching to the icon scale transition state after some time.
 */
public class IconTransitionScaleStateIdle implements State
{
    
    // Reference to BubbleNode
    private final WeakReference<Object> targetRef;
    
    // Time in seconds between transitions
    private final double transitionTime;
    
    // Elapsed time (seconds) of how long we've been idle for
    private double elapsedTime;
    
    // Image index of image being displayed on the corner icon
    private Integer imageIndex;
    
    // Constructor
    public IconTransitionScaleStateIdle(final double transitionTime, final Object target)
    {
        this.targetRef = new WeakReference<Object>(target);
        this.transitionTime = transitionTime;
        this.elapsedTime = 0.0f;
        // Starts at 0, taking the first image as the one shown, so the first transition goes to
        // image 1.
        this.imageIndex = 0;
    }
    
    // Parse init properties hash map - MUST be called before enter() is called!
    public void parseProperties(final HashMap<String, Object> properties)
    {
        // Nothing for us to do here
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
                if (bubbleNode.getIconSprite() instanceof SpriteArrayOpenGLImpl)
                {
                    // Time only accrues while the icon sprite is a SpriteArrayOpenGLImpl, which
                    // the scale state casts to without checking.
                    elapsedTime += dt;
                    if (elapsedTime > this.transitionTime)
                    {
                        // The pulse states use the same scale lock, so this transition waits while
                        // a pulse holds it. elapsedTime keeps growing meanwhile, so the transition
                        // starts on the first update after the lock is freed. The scale state's
                        // exit() frees the lock again.
                        if (bubbleNode.isIconScaleLocked() == false)
                        {
                            // Lock the scales
                            bubbleNode.setIconScaleLocked(true);
                            
                            // Fetch an instance of the sprite array
                            SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl)bubbleNode.getIconSprite();
                        
                            // Move to next image
                            this.imageIndex++;
                            // Wraps round: with 3 images the order is 1, 2, 0, 1. The new sprite
                            // is attached at alpha 0 and stays hidden until the icon has shrunk to
                            // its smallest size.
                            if (this.imageIndex >= spriteArray.imageCount())
                            {
                                this.imageIndex = 0;
                            }
                        
                            // Attach a sprite for the next image
                            spriteArray.attachSpriteFromImagesWithIndex(this.imageIndex, 0.0f);
                            
                            // Set in transition into things
                            bubbleNode.setInTransition(true);
                            
                            // Set expected next index into things
                            bubbleNode.setNextIconIndex(this.imageIndex);
                        
                            // Move to the transition state
                            return "transition";
                        }
                    }
                }
            }
        }
        // null keeps waiting in idle.
        return null;
    }
}
