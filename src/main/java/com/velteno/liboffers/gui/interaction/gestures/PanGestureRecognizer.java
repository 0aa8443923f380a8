/*
 * Describes a pan as two MotionEvents, kept in constructor order, plus an x/y distance stored as a
 * PointF delta that getDelta returns.
 */
package com.velteno.liboffers.gui.interaction.gestures;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class PanGestureRecognizer extends GestureRecognizer {

    private final PointF delta;

    public PanGestureRecognizer(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        events = new ArrayList<>(2);
        events.add(e1);
        events.add(e2);

        delta = new PointF(distanceX, distanceY);
    }

    public PointF getDelta() {
        return delta;
    }
}
