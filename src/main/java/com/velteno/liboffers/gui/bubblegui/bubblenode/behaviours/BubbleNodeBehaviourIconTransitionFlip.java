/*
 * Drives an icon flip through a state machine with "idle" and "flip" states bound to the owner.
 * The idle state gets the cooldown time. The machine starts idle and advances on every update
 * whatever node is passed in.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFlipStateFlip;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFlipStateIdle;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;

import java.util.HashMap;

public class BubbleNodeBehaviourIconTransitionFlip
    implements
    Behaviour
{
    /* Private Members */
    private final StateMachine stateMachine;



    public BubbleNodeBehaviourIconTransitionFlip(final double cooldownTime, final Object owner)
    {
        this.stateMachine = new StateMachine();

        this.stateMachine.addState(new IconTransitionFlipStateIdle(cooldownTime, owner), "idle");
        this.stateMachine.addState(new IconTransitionFlipStateFlip(owner), "flip");
        this.stateMachine.setState("idle");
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
    public void update(double time, double timestep, Object node)
    {
        // The node argument is unused; the states act on the owner given at construction.
        this.stateMachine.updateState(time, timestep);
    }
}
