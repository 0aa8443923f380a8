/*
 * Base for recognised gestures; each subclass fills the shared events list in its constructor.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class GestureRecognizer {

    ArrayList<MotionEvent> events;

    protected ArrayList<MotionEvent> getEvents() {
        return events;
    }
}
