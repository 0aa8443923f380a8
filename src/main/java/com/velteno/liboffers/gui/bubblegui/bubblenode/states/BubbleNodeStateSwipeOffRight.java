/*
 * A bubble node state that sends its node rightwards at a fixed speed of 600 and advances it each
 * update by its velocity, scaled for the device. Once the node has moved fully past the right
 * screen edge, update returns "close" instead of moving it further.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

public class BubbleNodeStateSwipeOffRight extends BubbleNodeStateImpl {

    public BubbleNodeStateSwipeOffRight( final SceneNode _Node ) {
        super( _Node );
    }

    @Override
    public void enter() {
        final SceneNode _Node = getNode();
        if ( _Node != null ) {
            _Node.setDirection( new PointF( 1.0f, 0.0f ) ); // Right
            _Node.setSpeed( 600.0f );

            settle();
        }
    }

    private void settle() {

    }

    @Override
    public String update( final double timestep, final double nominalTimestepFactor ) {
        String _ReturnState = null;
        final SceneNode _Node = getNode();
        if ( _Node != null ) {
            final RectF _ScreenBounds = DeviceUtils.screenbounds( _Node.getContext() );
            final PointF _Position = _Node.position();
            final PointF _Velocity = _Node.velocity();
            final PointF velocityScales = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(_Node.getContext());
            // The new position is computed first but is written only if the node has not yet left
            // the screen.
            final float newX = _Position.x + _Velocity.x * (float)timestep*velocityScales.x;
            final float newY = _Position.y + _Velocity.y * (float)timestep*velocityScales.y;

            // Has the node moved fully past the right edge of the screen?
            final float radius = _Node.radius();
            // This reduces to newX > right + radius, so the node's left edge has passed the right
            // edge; e.g. with radius 50 and right 1080 it closes once newX exceeds 1130.
            if ( newX + radius > (_ScreenBounds.right + (2.0f*radius)) ) {
                _ReturnState = "close";
            } else {
                // On the frame that returns "close" the position is not written, so the node keeps
                // its last set position.
                _Node.setPosition( new PointF( newX, newY ) );
            }
        }

        return _ReturnState;
    }
}
