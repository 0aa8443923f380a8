package com.velteno.liboffers.gui.interaction;

import android.view.MotionEvent;
import android.view.View;

/**
 * The phases of a touch on a scene node.
 */
public interface TouchEvents {

    void touchesBegan(MotionEvent motionEvent, View view);

    void touchesMoved(MotionEvent motionEvent, View view);

    void touchesCancelled(MotionEvent motionEvent, View view);

    void touchesEnded(MotionEvent motionEvent, View view);
}
