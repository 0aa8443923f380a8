package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.misc.State;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.lang.ref.WeakReference;
import java.util.HashMap;

//--------------------------------------------------------------------------------------------------
/**
 * Implementation of the State object as required by the StateMachine object.  Represents a single
 * state for the associated SceneNode type.
 * Generic callback functions are called back to indicate entering state, updating state and also
 * exiting state in addition to transition properties and initialisation.
 */
public class BubbleNodeStateImpl implements State
{
    //================================
    // Private data
    //================================
    private final WeakReference<SceneNode> nodeRef;

    //================================
    // Protected functions
    //================================

    //--------------------------------------------------------------------------------------------------
    BubbleNodeStateImpl(SceneNode node)
    {
        // The node is held weakly, so states never keep their node alive. getNode() may return
        // null at any time, and callers must check.
        nodeRef = new WeakReference<SceneNode>(node);
    }

    //--------------------------------------------------------------------------------------------------
    SceneNode getNode()
    {
        return nodeRef.get();
    }


    //================================
    // Public functions
    //================================

    /***
     * For use in setting up the Offers. Contains list of key-value pairs which can be used to supply
     * overrideable parameters to the state.  The keys are all strings, but the type of the value
     * depends on the subclass.
     * @param properties
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties)
    {
    }


    //================================
    // Callback functions for State
    //================================

    //--------------------------------------------------------------------------------------------------
    /***
     * Is called when the state is first entered. Should be used for setting member variable defaults.
     */
    @Override
    public void enter()
    {
    }

    //--------------------------------------------------------------------------------------------------
    /***
     * Called when the state is exited.  Should be used for cleanup and resetting member variables.
     */
    @Override
    public void exit()
    {
    }

    //--------------------------------------------------------------------------------------------------
    /***
     * Called once every update cycle.
     * @param timestep Time step of this update.
     * @param timestepFactor Time step relative to the nominal update step.
     * @return String - Returns the name of the next state to transition to.
     */
    @Override
    public String update(double timestep, double timestepFactor)
    {
        // The default stays in the current state.
        return null;
    }
}
