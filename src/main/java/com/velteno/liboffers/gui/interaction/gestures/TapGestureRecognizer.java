/*
 * Describes a tap as a one-element event list holding the single MotionEvent passed in.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

public class TapGestureRecognizer extends GestureRecognizer {

    public TapGestureRecognizer(MotionEvent event) {
        events = new ArrayList<>(1);
        events.add(event);
    }
}
