package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states;

import android.opengl.GLES20;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.maths.Interpolation;
import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Fading in and out between two icons.
 */
public class IconTransitionFadeStateFade implements State
{
    
    // Enum of fade types
    public enum FadeType
    {
        /**
         * Cross-fade: the old icon's alpha falls as the new one's rises.
         */
        LINEAR,
        /**
         * Only the new icon's alpha ramps up, blended over the old one. The old icon keeps its
         * alpha until the ramp finishes.
         */
        LINEAR_OVERLAY
    }
    
    // Reference to BubbleNode
    private final WeakReference<Object> targetRef;

    // Time elapsed in seconds
    private float elapsedTime;
    
    // Fade type
    private final FadeType fadeType;

    // Constructor
    public IconTransitionFadeStateFade(Object target, FadeType fadeType)
    {
        this.targetRef = new WeakReference<Object>(target);
        this.fadeType = fadeType;

        // Zero everything
        this.elapsedTime = 0.0f;
    }
    
    // Parse init properties hash map - MUST be called before enter() is called!
    public void parseProperties(final HashMap<String, Object> properties)
    {
        // Nothing to do here
    }
    
    // Fade state enter
    public void enter()
    {
    }

    // Fade state exit
    public void exit()
    {
        
    }
    
    // Fade state update
    public String update(double dt, double dtf)
    {
        
        final Object target = targetRef.get();
        if (target != null)
        {
            if (target instanceof BubbleNodeOpenGLImpl)
            {
                // Fetch the various BubbleNode items
                BubbleNodeOpenGLImpl bubbleNode = (BubbleNodeOpenGLImpl)target;
                
                // We need to get hold of the array of sprites as N enter here, but only the first two are processed here
                SpriteArrayOpenGLImpl spriteArray = (SpriteArrayOpenGLImpl)bubbleNode.getIconSprite();
                // The icon sprite must be a SpriteArrayOpenGLImpl holding at least two sprites:
                // index 0 is the outgoing icon and index 1 the incoming one. The idle state
                // attaches the second sprite before switching here.
                Sprite prevSprite = spriteArray.spriteObjectAtIndex(0);
                Sprite curSprite = spriteArray.spriteObjectAtIndex(1);
                
                // These starting values are kept in overlay mode, where the old icon's alpha does
                // not change until the end.
                float prevSpriteAlpha = prevSprite.getAlphaMultiplier();
                float curSpriteAlpha = curSprite.getAlphaMultiplier();

                // If we're fading or fading in overlay mode then do different blending effects
                if (this.fadeType == FadeType.LINEAR)
                {
                    // Do real linear fade time
                    float alpha = Math.max(Math.min((elapsedTime / 0.75f), 1.0f), 0.0f);
                    // The fade lasts 0.75 s: at an elapsedTime of 0.375, both alphas are 0.5.
                    prevSpriteAlpha = Interpolation.lerp(1.0f, 0.0f, alpha);
                    curSpriteAlpha = Interpolation.lerp(0.0f, 1.0f, alpha);
                }
                else if (this.fadeType == FadeType.LINEAR_OVERLAY)
                {
                    // Set the new blend functions for the two sprites
                    prevSprite.setEnableCustomBlending(true);
                    prevSprite.setBlendFactorSource(GLES20.GL_SRC_ALPHA);
                    prevSprite.setBlendFactorDestination(GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    curSprite.setEnableCustomBlending(true);
                    curSprite.setBlendFactorSource(GLES20.GL_ONE);
                    curSprite.setBlendFactorDestination(GLES20.GL_ONE_MINUS_SRC_ALPHA);
                
                    // If we're in overlay mode then the alpha of the foreground starts at zero and ramps up to one
                    float nextSpriteDelta = elapsedTime / 0.75f;
                    // Same 0.75 s ramp, clamped to the range 0 to 1.
                    curSpriteAlpha = Interpolation.lerp(0.0f, 1.0f, Math.max(Math.min(nextSpriteDelta, 1.0f), 0.0f));
                    if (curSpriteAlpha > 0.999f)
                    {
                        // Once the new icon is opaque, the old one is hidden and both sprites go
                        // back to default blending.
                        prevSpriteAlpha = 0.0f;
                        
                        // Back to default blending
                        prevSprite.setEnableCustomBlending(false);
                        curSprite.setEnableCustomBlending(false);
                    }
                }
                
                // Progress time
                elapsedTime += dt;
                
                // Enforce the alpha limits
                boolean prevDone = false;
                // The alphas were computed before time advanced, so the first frame draws the new
                // icon at alpha 0. Values near the limits snap to exactly 0 or 1 so that rounding
                // cannot stop the done test from passing.
                if (prevSpriteAlpha < 0.001f)
                {
                    prevSpriteAlpha = 0.0f;
                    prevDone = true;
                }
                boolean curDone = false;
                if (curSpriteAlpha > 0.999f)
                {
                    curSpriteAlpha = 1.0f;
                    curDone = true;
                }
                
                // Do a thing to trigger halfway through
                if (curSpriteAlpha > 0.5f)
                {
                    // The icon index switches once, on the first frame the new icon passes half
                    // alpha. In a linear fade that is about 0.375 s in.
                    if (bubbleNode.getIconIndex() != bubbleNode.getNextIconIndex())
                    {
                        // After this frame, the icon index and next icon index will match, so this will only occur once
                        bubbleNode.setIconIndex(bubbleNode.getNextIconIndex());
                    }
                }
                
                // Set the final values of the alphas
                prevSprite.setAlphaMultiplier(prevSpriteAlpha);
                curSprite.setAlphaMultiplier(curSpriteAlpha);
                
                // If we are done, then return the idle state
                if ((prevDone == true) && (curDone == true))
                {
                    // Let the sprite know that we can dettach the first one
                    spriteArray.dettachSpriteAtIndex(0);
                    
                    // Default state
                    bubbleNode.setInTransition(false);
                    // enter() does not reset the timer, so this reset is what makes the next fade
                    // start from zero.
                    elapsedTime = 0.0f;
                    
                    // Done
                    return "idle";
                }
            }
        }
        // null keeps the fade running. It also does so once the node has been collected.
        return null;
    }
}
