/*
 * Drives an icon pulse through a state machine with "idle" and "pulse" states that share the
 * owner. The machine starts idle and advances only when the initialisation data enables it under
 * "cornerPulseIconEnabled".
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours;

import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconPulseStateIdle;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconPulseStateScale;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class BubbleNodeBehaviourIconPulse
    implements
    Behaviour
{
    /* Private Members */
    private final StateMachine stateMachine;
    /**
     * False by default, so the pulse never runs when the key is absent.
     */
    private boolean pulseEnabled;

    public BubbleNodeBehaviourIconPulse(final double cooldownTime, final Object owner)
    {
        this.stateMachine = new StateMachine();

        this.stateMachine.addState(new IconPulseStateIdle(cooldownTime, owner), "idle");
        this.stateMachine.addState(new IconPulseStateScale(owner), "pulse");
        this.stateMachine.setState("idle");
        this.pulseEnabled = false;
    }



    /*******************************
     *
     * Behaviour Interface Methods
     *
     *******************************/

    @Override
    public void parseProperties(final HashMap<String, Object> initialisationData)
    {
        if (initialisationData.containsKey("cornerPulseIconEnabled"))
        {
            // A null value under this key throws NullPointerException when unboxed.
            this.pulseEnabled = (Boolean)initialisationData.get("cornerPulseIconEnabled");
        }
        else
        {
            OffersLog.w("Offers", "WARNING: No pulse icon option found in initialisation data - using default value");
        }

        // The same data goes to the states, whether or not the flag was found.
        this.stateMachine.parseProperties(initialisationData);
    }

    @Override
    public void update(double time, double timestep, Object node)
    {
        if (this.pulseEnabled == true)
        {
            // While disabled, the machine stays in whatever state it was in.
            this.stateMachine.updateState(time, timestep);
        }
    }
}
