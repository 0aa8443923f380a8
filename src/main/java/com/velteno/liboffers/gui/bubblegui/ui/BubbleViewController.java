/*
 * Declares the bubble view's controller: it builds a view from a class, takes theme properties,
 * follows released and removed offers through Intents, and updates each offer's bubble and the
 * badge. It also switches the background layer and visibility, reports the active bubble count,
 * and takes a view-controller delegate and a telemetry handler to call back.
 */
package com.velteno.liboffers.gui.bubblegui.ui;

import android.content.Intent;

import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;

import java.util.HashMap;

/**
 * Controls the bubble view: creates the bubbles and the badge, and follows the offers released and removed.
 */
public interface BubbleViewController {

    void addBubbleViewFromClass(Class<?> bubbleViewClass);

    void onBubbleViewAdded(BubbleView bubbleView);

    void parseProperties(HashMap<String, Object> properties);

    void cleanup();

    void offerReleased(Intent intent);

    void offerRemoved(Intent intent);

    int numberOfBubblesActive();

    void updateBubbleViewForOffer(Offer offerData, HashMap<String, Object> properties);

    void setBackgroundLayerEnabled(boolean enabled);

    boolean backgroundLayerEnabled();

    void updateBadgeNotification(HashMap<String, Object> properties);

    void removeBadgeNotification();

    void setViewControllerDelegate(ViewControllerDelegate vcDelegate);

    void setTelemetryHandler(OfferGuiTelemetryHandler handler);

    void setVisibility(int visibility);

    int getVisibility();
}
