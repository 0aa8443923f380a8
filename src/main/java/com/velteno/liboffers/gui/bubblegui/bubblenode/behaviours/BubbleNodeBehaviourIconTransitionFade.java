/*
 * Drives an icon fade through a state machine with "idle" and "fade" states bound to the owner.
 * The idle state gets the cooldown time and the fade state gets the fade type. The machine starts
 * idle and advances on every update.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateIdle;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;

import java.util.HashMap;

public class BubbleNodeBehaviourIconTransitionFade
        implements
        Behaviour
{
    /* Private Members */
    private final StateMachine stateMachine;


    public BubbleNodeBehaviourIconTransitionFade(final double cooldownTime, final Object owner, IconTransitionFadeStateFade.FadeType type)
    {
        this.stateMachine = new StateMachine();

        this.stateMachine.addState(new IconTransitionFadeStateIdle(cooldownTime, owner), "idle");
        // The fade type is passed only to the fade state.
        this.stateMachine.addState(new IconTransitionFadeStateFade(owner, type), "fade");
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
