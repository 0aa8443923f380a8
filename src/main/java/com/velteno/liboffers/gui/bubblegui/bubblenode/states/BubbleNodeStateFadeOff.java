package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

/**
 * Class that represents the node state for when a scenenode has had an action performed on it
 * and needs to fade off
 */
public class BubbleNodeStateFadeOff extends BubbleNodeStateImpl{

    /**
     * Total duration of the fade off
     */
    private float fadeDuration;

    /**
     * Constructor
     * @param owner Owner SceneNode
     */
    public BubbleNodeStateFadeOff(SceneNode owner) {
        super(owner);
    }

    @Override
    public void enter() {
        fadeDuration = 0.25f;
    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {

        String nextState = null;

        //Grab the scenenode
        SceneNode scenenode = getNode();
        if(scenenode != null){

            //Update the alpha of the scenenode
            float alpha = (float)(scenenode.alphaMultiplier() - (timestep / fadeDuration));
            // Alpha falls from its current value by timestep / 0.25 each update. From 1.0 with a
            // timestep of 1/60, that takes about 15 updates. Alpha is clamped at 0 before moving
            // to close.
            if(alpha <= 0.0f){
                scenenode.setAlphaMultiplier(0.0f);
                nextState = "close";
            }else{
                scenenode.setAlphaMultiplier(alpha);
            }
        }

        return nextState;
    }
}
