/*
 * Cycles a bubble's icon through the images of its sprite array. It adds the time argument to a
 * counter, and once the counter exceeds switchTime it detaches the sprite at index 0 and attaches
 * the next image index. Nodes and icons of other types are ignored.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;

import java.util.HashMap;

public class BubbleNodeBehaviourIconTransitionSwitch
    implements
    Behaviour
{
    /* Private Members */
    private final double switchTime;

    private double elapsedTime;
    /**
     * Starts at 0, so the first switch shows image 1.
     */
    private Integer imageIndex;



    public BubbleNodeBehaviourIconTransitionSwitch(final double time)
    {
        this.switchTime = time;
        this.elapsedTime = 0.0;
        this.imageIndex = 0;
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
    public void update(final double time, final double timestep, Object node)
    {
        if (node instanceof BubbleNodeOpenGLImpl)
        {
            BubbleNodeOpenGLImpl bubbleNode = (BubbleNodeOpenGLImpl)node;

            if (bubbleNode.getIconSprite() instanceof SpriteArrayOpenGLImpl)
            {
                // This adds the time argument, not timestep.
                this.elapsedTime += time;
                // The comparison is strict, so the elapsed time must pass switchTime and not
                // merely reach it.
                if (this.elapsedTime > this.switchTime)
                {
                    final SpriteArrayOpenGLImpl iconSprite = (SpriteArrayOpenGLImpl)bubbleNode.getIconSprite();

                    iconSprite.dettachSpriteAtIndex(0);
                    this.imageIndex += 1;

                    // Wraps past the last image; with three images the index goes 1, 2, 0, 1.
                    if (this.imageIndex >= iconSprite.imageCount())
                    {
                        this.imageIndex = 0;
                    }

                    iconSprite.attachSpriteFromImagesWithIndex(this.imageIndex, 1.0f);
                    // The counter resets to 0 instead of subtracting switchTime, so any overshoot
                    // is dropped.
                    this.elapsedTime = 0.0;
                }
            }
        }
    }
}
