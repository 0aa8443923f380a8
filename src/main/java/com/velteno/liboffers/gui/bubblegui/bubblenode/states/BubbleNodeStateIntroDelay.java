/*
 * A state that adds up the time steps since enter and, once the sum reaches the delay from the
 * properties, returns the id set by setNextState; until then it returns null and stays.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

import java.util.HashMap;

/**
 * Waits "introDelayTime" seconds, then moves on to the next state. The bubble waits off-screen.
 */
public class BubbleNodeStateIntroDelay extends BubbleNodeStateImpl
{
    private double delay = 0;
    private double elapsed = 0;
    private String nextState;

    public BubbleNodeStateIntroDelay(SceneNode node)
    {
        super(node);
    }

    public void setNextState(String nextState)
    {
        this.nextState = nextState;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties)
    {
        Object introDelayTime = properties.get("introDelayTime");
        // A missing or non-numeric introDelayTime keeps the earlier delay, 0 by default, which
        // moves on at the first update.
        if (introDelayTime instanceof Number)
        {
            delay = ((Number) introDelayTime).doubleValue();
        }
    }

    @Override
    public void enter()
    {
        elapsed = 0;
    }

    @Override
    public String update(double timestep, double timestepFactor)
    {
        elapsed += timestep;
        // With delay 0.5 and 0.2 s steps, the sums 0.2 and 0.4 return null, and 0.6 returns
        // nextState.
        return elapsed >= delay ? nextState : null;
    }
}
