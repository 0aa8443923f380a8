package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

/**
 * A state of a StateMachine.
 */
public interface State {

    void parseProperties(HashMap<String, Object> properties);

    void enter();

    void exit();

    /**
     * @return the id of the next state, or null to stay in this one
     */
    String update(double timestep, double nominalTimestepFactor);
}
