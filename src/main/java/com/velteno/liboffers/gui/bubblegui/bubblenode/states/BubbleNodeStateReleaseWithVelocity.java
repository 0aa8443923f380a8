/*
 * A bubble node state that launches its node at a configured speed, announces the release with a
 * local broadcast, and then moves the node each update by its velocity. It returns "floating" once
 * the new position lies strictly inside the screen bounds. The speed comes only from
 * parseProperties, so it must run before enter; otherwise the node is launched at speed 0. The
 * release type given to the constructor is forwarded in the broadcast.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

public class BubbleNodeStateReleaseWithVelocity extends BubbleNodeStateImpl {

    private float iv_Speed;
    private final String iv_ReleaseType;

    public BubbleNodeStateReleaseWithVelocity( final SceneNode _Node, final String _ReleaseType ) {
        super( _Node );
        iv_ReleaseType = _ReleaseType;
    }

    @Override
    public void parseProperties( final HashMap<String,Object> _Properties ) {
        if ( _Properties.containsKey( "releaseSpeed" ) ) {
            // The stored value must be a Float: any other type throws ClassCastException, and a
            // null value throws NullPointerException on unboxing.
            iv_Speed = (Float)_Properties.get( "releaseSpeed" );
        }
    }

    @Override
    public void enter() {
        final SceneNode _Node = getNode();
        if ( _Node != null ) {
            _Node.setSpeed( iv_Speed );
            Intent _Intent = new Intent("offerreleased");
            // The node's hash code lets receivers of "offerreleased" tell which node released.
            _Intent.putExtra( "ownerhashcode", _Node.hashCode() );
            _Intent.putExtra( "releaseType", iv_ReleaseType );
            LocalBroadcastManager.getInstance( _Node.getContext() ).sendBroadcast( _Intent );
        }
    }

    @Override
    public String update( final double timestep, final double nominalTimestepFactor ) {
        String _ReturnState = null;
        final SceneNode _Node = getNode();
        if ( _Node != null ) {
            final PointF _Position = _Node.position();
            final PointF _Velocity = _Node.velocity();
            final PointF velocityScales = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(_Node.getContext());
            // The step is velocity times timestep times the device scale; e.g. velocity.x 100,
            // timestep 0.02 and scale 1.5 move x by 3.
            final float newX = _Position.x + _Velocity.x * (float)timestep*velocityScales.x;
            final float newY = _Position.y + _Velocity.y * (float)timestep*velocityScales.y;
            _Node.setPosition( new PointF( newX, newY ) );

            // Start floating once the node is inside the screen bounds
            final RectF _ScreenBounds = DeviceUtils.screenbounds( _Node.getContext() );
            // The comparisons are strict, so a node exactly on an edge (x == 0) keeps moving; a
            // null return keeps the current state.
            if (newX > 0 && newX < _ScreenBounds.width() &&
                    newY > 0 && newY < _ScreenBounds.height() )
            {
                _ReturnState = "floating";
            }
        }

        return _ReturnState;
    }
}
