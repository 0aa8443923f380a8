package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.graphics.PointF;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Flipping transition between different icons.
 */
public class IconTransitionFlipStateFlip implements State
{
    
    // Reference to BubbleNode
    private final WeakReference<Object> targetRef;

    // Angle to flip to
    private final float flipAngle;
    
    // Angle accumulator
    private float angleAccum;
    
    // Flipped flag
    private boolean flipped;

    // Constructor
    public IconTransitionFlipStateFlip(Object target)
    {
        this.targetRef = new WeakReference<Object>(target);

        // Half a turn
        this.flipAngle = (float)Math.toRadians((360.0 / 2.0));
    }
    
    // Parse init properties hash map - MUST be called before enter() is called!
    public void parseProperties(final HashMap<String, Object> properties)
    {
        // Nothing to do here
    }
    
    // Flip state enter
    public void enter()
    {
        // Initialise
        this.angleAccum = 0.0f;
        // Reset on each entry so that every flip swaps the image exactly once.
        this.flipped = false;
    }

    // Flip state exit
    public void exit()
    {
        
    }
    
    // Flip state update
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
                
                // Fetch current rotation
                final PointF rot = bubbleNode.getIconRotation();
                
                // Rotate the icon by this frame's flip step
                float angle = (float)Math.sin(flipAngle * (float)dt);
                // The step is sin(pi * dt), about pi * dt for small dt. At a dt of 1/60 it is
                // about 0.052 rad, so a half turn takes about one second.
                rot.y += angle;
                // angleAccum tracks the total turn. It is not affected by the 180 degrees taken
                // off rot.y at the swap.
                this.angleAccum += angle;
                if (this.flipped == false)
                {               
                    // Past 90 degrees the icon is edge-on, so the image swaps where it cannot be
                    // seen. Taking 180 degrees off then leaves the new icon at about -90 degrees,
                    // and it keeps turning towards 0, facing front.
                    if ((Math.toRadians(90.0) - this.angleAccum) < 0.0f)
                    {
                        // Show the second image fully
                        spriteArray.spriteObjectAtIndex(1).setAlphaMultiplier(1.0f);
                        
                        // Let the sprite know that we can dettach the first one
                        spriteArray.dettachSpriteAtIndex(0);
                        
                        // Turn the rotation back by half a turn
                        rot.y -= Math.toRadians(180.0);
                        
                        // Switch to the next icon
                        bubbleNode.setIconIndex(bubbleNode.getNextIconIndex());
                       
                        // Done flipping
                        this.flipped = true;
                    }
                }
                // rot is changed in place and written back every frame. The end test below
                // compares the total turn with 180 degrees and then replaces any overshoot with a
                // zero rotation.
                bubbleNode.setIconRotation(rot);
                
                // If we are done, then return the idle state
                if ((Math.toRadians(180.0) - this.angleAccum) < 0.0f)
                {
                    
                    // Reset things
                    bubbleNode.setIconRotation(new PointF(0.0f, 0.0f));
                    // Clears the flag the idle state set when it started the flip.
                    bubbleNode.setInTransition(false);
                    
                    // Done
                    return "idle";
                }
            }
        }
        return null;
    }
}
