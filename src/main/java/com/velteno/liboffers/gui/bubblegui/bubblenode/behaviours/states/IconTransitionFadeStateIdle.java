package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This is responsible for switching to the icon fade state after some time.
 */
public class IconTransitionFadeStateIdle implements State
{

    // Time in seconds between transitions
    private final double transitionTime;
    
    // Elapsed time (seconds) of how long we've been idle for
    private double elapsedTime = 0.0f;
    
    // Image index of image being displayed on the corner icon
    private Integer imageIndex;
    
    // Reference to BubbleNode
    private final WeakReference<Object> targetRef;
    
    // Constructor
    public IconTransitionFadeStateIdle(final double transitionTime, final Object target)
    {
        this.transitionTime = transitionTime;
        this.targetRef = new WeakReference<Object>(target);
        this.elapsedTime = 0.0;
        // Starts at 0, taking the first image as the one shown, so the first fade goes to image 1.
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
                    // the fade state casts to without checking.
                    elapsedTime += dt;
                    // elapsedTime is not reset here. enter() resets it when the machine comes back
                    // from the fade.
                    if (elapsedTime > this.transitionTime)
                    {
                    
                        // Fetch an instance of the sprite array
                        SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl)bubbleNode.getIconSprite();
                        
                        // Fade to next image
                        this.imageIndex++;
                        // Wraps round: with 3 images the order is 1, 2, 0, 1. The sprite for the
                        // chosen image is attached at alpha 0. The fade state reads it at index 1
                        // and raises its alpha.
                        if (this.imageIndex >= spriteArray.imageCount())
                        {
                            this.imageIndex = 0;
                        }

                        // Attach a sprite for the next image - not fading in yet though
                        spriteArray.attachSpriteFromImagesWithIndex(this.imageIndex, 0.0f);
                        
                        // Set the state in main class
                        bubbleNode.setInTransition(true);
                        
                        // Set expected next index into things
                        bubbleNode.setNextIconIndex(this.imageIndex);
                    
                        // Move to the fade state
                        return "fade";
                    }
                }
            }
        }
        // null keeps waiting in idle.
        return null;
    }
}
