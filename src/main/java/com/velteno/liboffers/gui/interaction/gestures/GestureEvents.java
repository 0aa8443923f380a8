package com.velteno.liboffers.gui.interaction.gestures;

/**
 * Hears a recognised gesture: a tap or a pan.
 */
public interface GestureEvents {

    void gestureRecognized(GestureRecognizer gesture);
}
