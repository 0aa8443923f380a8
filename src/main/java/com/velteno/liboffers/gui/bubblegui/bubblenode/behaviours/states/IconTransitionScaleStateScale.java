package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Scaling in and out between two icons.
 */
public class IconTransitionScaleStateScale implements State
{
    
    // Reference to BubbleNode
    private final WeakReference<Object> targetRef;

    // Scale step
    private float scaleStep;
    
    // Returning flag
    private boolean returning;

    // Constructor
    public IconTransitionScaleStateScale(Object target)
    {
        this.targetRef = new WeakReference<Object>(target);
        
        // Initial scale step
        this.scaleStep = -4.0f;
    }
    
    // Parse init properties hash map - MUST be called before enter() is called!
    public void parseProperties(final HashMap<String, Object> properties)
    {
        // Nothing for us to do here
    }
    
    // Scale state enter
    public void enter()
    {
        // Initialise
        this.returning = false;
        // update() flips the sign of the step at the smallest size, so each entry starts by
        // shrinking again.
        this.scaleStep = -4.0f;
    }
    
    // Scale state exit
    public void exit()
    {
        // Undoes what the idle state set up. Freeing the lock and clearing the transition flag let
        // the next transition or pulse start.
        final Object target = targetRef.get();
        if (target != null)
        {
            if (target instanceof BubbleNodeOpenGLImpl)
            {
                // Fetch the various BubbleNode items
                BubbleNodeOpenGLImpl bubbleNode = (BubbleNodeOpenGLImpl)target;
            
                // Default state
                bubbleNode.setIconScaleLocked(false);
                bubbleNode.setIconScale(bubbleNode.getOriginalIconScale());
                bubbleNode.setInTransition(false);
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
                
                // Fetch an instance of the sprite array
                SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl)bubbleNode.getIconSprite();
                
                // Fetch the current and original icon scales
                PointF scale = bubbleNode.getIconScale();
                // scale is changed in place and written back with setIconScale().
                final PointF origScale = bubbleNode.getOriginalIconScale();
                
                scale.x += this.scaleStep;
                scale.y += this.scaleStep;
                
                // If we're not yet returning...
                boolean done = false;
                // Shrinking: once x drops below the step size, the images swap and the step turns
                // positive. For an original x of 62 the sizes run 58, 54, ..., 6, 2, and the swap
                // happens at 2.
                if (this.returning == false)
                {
                    // Scale to minimum
                    if (scale.x < Math.abs(this.scaleStep))
                    {
                        // Show the second image fully
                        spriteArray.spriteObjectAtIndex(1).setAlphaMultiplier(1.0f);
                        
                        // Let the sprite know that we can dettach the first one
                        spriteArray.dettachSpriteAtIndex(0);
                        
                        // Change the scale step to reverse the icon back
                        this.scaleStep = -this.scaleStep;
                        
                        // Switch to the next icon
                        bubbleNode.setIconIndex(bubbleNode.getNextIconIndex());
                       
                        // Now scaling back up
                        this.returning = true;
                    }
                    
                    // Clamp the scale
                    scale.x = Math.max(this.scaleStep, scale.x);
                    // Both axes are held at no less than the step, which is 4 once the step is
                    // positive, so a shrunk x of 2 becomes 4.
                    scale.y = Math.max(this.scaleStep, scale.y);
                }
                else
                {
                    
                    // Have we reached the orig scale
                    if (scale.x > origScale.x)
                    {
                        // Growing back ends when x passes the original. Only x is compared, and
                        // the original scale is then used for both axes.
                        scale = origScale;
                        done = true;
                    }
                    
                    // Clamp the scale
                    scale.x = Math.min(origScale.x, scale.x);
                    // Caps each axis at its original value.
                    scale.y = Math.min(origScale.y, scale.y);
                }
                
                // Set the final value
                bubbleNode.setIconScale(scale);
                
                // If we are done, then return the idle state
                if (done == true)
                {
                    // exit() then restores the original scale and frees the lock.
                    return "idle";
                }
            }
        }
        return null;
    }
}
