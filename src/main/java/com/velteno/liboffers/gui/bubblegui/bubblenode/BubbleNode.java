/*
 * Declares what a bubble offers to callers: five offer-event methods that each take an Intent, and
 * accessors for icon scale, scale factor, icon offset and target speed.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode;

import android.content.Intent;
import android.graphics.PointF;

/**
 * A bubble that shows an offer.
 */
public interface BubbleNode {

    void activateOffer(Intent extras);

    void closeOffer(Intent extras);

    void removeNode(Intent extras);

    void offerReleased(Intent extras);

    void offerImagesUpdated(Intent extras);

    void setIconScale(PointF scale);

    PointF getIconScale();

    float iconScaleFactor();

    void setIconOffset(PointF offset);

    float targetSpeed();
}
