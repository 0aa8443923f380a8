package com.velteno.liboffers.gui.misc;

import java.util.HashMap;

/**
 * A behaviour that runs on every update of its owner, a node or a state.
 */
public interface Behaviour {

    void parseProperties(HashMap<String, Object> properties);

    void update(double timestep, double nominalTimestepFactor, Object owner);
}
