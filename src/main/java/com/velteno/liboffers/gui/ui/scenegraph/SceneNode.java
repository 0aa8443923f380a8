package com.velteno.liboffers.gui.ui.scenegraph;

import android.content.Context;
import android.graphics.PointF;

import java.util.HashMap;

/**
 * A node of the scenegraph. Implementations have a public (Context) constructor, so the scenegraph can
 * create them from their class names. Positions are GL pixels with the origin at the bottom left.
 */
public interface SceneNode {

    void initialise(HashMap<String, Object> initialisationData);

    void shutdown();

    void processMessage(HashMap<String, Object> message);

    void update(double timestep, double nominalTimestepFactor);

    void draw(float[] projectionMatrix, boolean invalidateProjectionMatrix);

    /**
     * @param point a point of the view, origin top left
     */
    boolean hitTest(PointF point);

    /**
     * @return true when a circle of that radius at that point overlaps this node
     */
    boolean hitTest(PointF point, float hitRadius);

    void setPosition(PointF position);

    PointF position();

    void setSpeed(float speed);

    float speed();

    void setDirection(PointF direction);

    PointF direction();

    PointF velocity();

    void setScale(PointF scale);

    PointF scale();

    void setRotation(PointF rotation);

    PointF rotation();

    float radius();

    void setCollisionEnabled(boolean active);

    boolean collisionEnabled();

    void setAllowCollisionChanges(boolean active);

    boolean allowCollisionChanges();

    void setAlphaMultiplier(float alphaMultiplier);

    float alphaMultiplier();

    Context getContext();

    void recreateAssets();
}
