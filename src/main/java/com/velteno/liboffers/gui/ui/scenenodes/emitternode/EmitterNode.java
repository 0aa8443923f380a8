package com.velteno.liboffers.gui.ui.scenenodes.emitternode;

/**
 * A particle emitter.
 */
public interface EmitterNode {

    /**
     * Where the particles start: at the centre, anywhere in the circle, or on its edge.
     */
    enum EmitterType {
        ET_POINT,
        ET_AREA,
        ET_PERIMETER
    }
}
