package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This is responsible for switching to the icon flip state after some time.
 */
public class IconTransitionFlipStateIdle implements State
{
    
    // Time in seconds between transitions
    private final double transitionTime;
    
    // Elapsed time (seconds) of how long we've been idle for
    private double elapsedTime;
    
    // Image index of image being displayed on the corner icon
    private Integer imageIndex;
    
    // Reference to BubbleNode
    private final WeakReference<Object> targetRef;
    
    // Constructor
    public IconTransitionFlipStateIdle(final double transitionTime, final Object target)
    {
        this.transitionTime = transitionTime;
        this.elapsedTime = 0.0f;
        // Starts at 0, taking the first image as the one shown, so the first flip goes to image 1.
        this.imageIndex = 0;
        this.targetRef = new WeakReference<Object>(target);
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
                    // the flip state casts to without checking.
                    elapsedTime += dt;
                    // Not reset here. enter() resets it when the flip returns to idle.
                    if (elapsedTime > this.transitionTime)
                    {
                        
                        // Fetch an instance of the sprite array
                        SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl)bubbleNode.getIconSprite();
                        
                        // Move to next image
                        this.imageIndex++;
                        // Wraps round: with 3 images the order is 1, 2, 0, 1. The next sprite is
                        // attached at alpha 0. It stays hidden until the flip passes 90 degrees
                        // and sets its alpha to 1.
                        if (this.imageIndex >= spriteArray.imageCount())
                        {
                            this.imageIndex = 0;
                        }
                        
                        // Attach a sprite for the next image - not shown yet though
                        spriteArray.attachSpriteFromImagesWithIndex(this.imageIndex, 0.0f);
                        
                        // Set local state
                        bubbleNode.setInTransition(true);
                        
                        // Set expected next index into things
                        bubbleNode.setNextIconIndex(this.imageIndex);
                    
                        // Move to the flip state
                        return "flip";
                    }
                }
            }
        }
        // null keeps waiting in idle.
        return null;
    }
}
