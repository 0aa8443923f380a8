/*
 * A bubble node state that eases its node toward a target position, covering 10% of the remaining
 * distance per nominal frame, and returns "corner" once the remaining step is tiny. A pan gesture
 * moves the node directly by each delta, with optional axis inversion, and stops the easing. A
 * touch end after a pan nudges the node and gives it a velocity, and the next update returns
 * "release"; a tap leads to "releasewithvelocity". The target, offer id and inversion flags come
 * from setters: the target must be set before update runs, and the offer id before enter, which
 * broadcasts it. The result is kept in a field across updates, so once set it is returned by every
 * later update until enter clears it.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;

public class BubbleNodeStateTransitionToCorner extends BubbleNodeStateImpl implements TouchEvents, GestureEvents {

    /**
     * Sticky result returned by update; only enter resets it to null.
     */
    private String        iv_ResultState;
    private boolean       iv_TapReceived;
    private boolean       iv_ReleaseReceived;

    private boolean       iv_PanInProgress;
    /**
     * Last pan delta after inversion; touchesEnded adds it into the release delta.
     */
    private PointF        iv_LastDelta;

    private PointF        iv_TargetPos;
    private boolean       iv_InvertedYAxis = false;
    private boolean       iv_InvertedXAxis;

    private String        iv_OfferId;

    public BubbleNodeStateTransitionToCorner( final SceneNode _Node ) {
        super( _Node );
    }

    @Override
    public void enter() {
        // These flags are reset on every entry, so a tap, pan or release from an earlier visit
        // cannot end this one at once or stop its easing.
        iv_PanInProgress = false;
        iv_ReleaseReceived = false;
        iv_TapReceived = false;
        iv_ResultState = null;

        final SceneNode _Node = getNode();
        if ( _Node != null ) {
            // The offer id is null here if setOfferId was not called before enter.
            Intent _Intent = new Intent("showbadgenotification");
            _Intent.putExtra( "ownerhashcode", _Node.hashCode() );
            _Intent.putExtra( "offerid", iv_OfferId );
            LocalBroadcastManager.getInstance( _Node.getContext() ).sendBroadcast( _Intent );
        }
    }

    @Override
    public void touchesBegan( final MotionEvent event, final View outerView ) {
    }

    @Override
    public void touchesMoved( final MotionEvent event, final View outerView ) {
    }

    @Override
    public void touchesCancelled( final MotionEvent event, final View outerView ) {
    }

    @Override
    public void touchesEnded( final MotionEvent event, final View outerView ) {
        if ( iv_PanInProgress ) {
            final PointF _StartPos = new PointF( event.getX(), event.getY() );
            final PointF _EndPos = new PointF( event.getX(), event.getY() );
            float deltaX = _StartPos.x - _EndPos.x;
            float deltaY = _StartPos.y - _EndPos.y;

            // Need a 2-d delta so we can invert it in the y axis
            if ( iv_InvertedYAxis ) {
                deltaY = -deltaY;
            }

            if ( iv_InvertedXAxis ) {
                deltaX = -deltaX;
            }

            // The last pan delta is added and the sum halved, e.g. a touch delta of (2, 0) plus a
            // last pan delta of (10, -4) gives (6, -2).
            deltaX += iv_LastDelta.x;
            deltaY += iv_LastDelta.y;

            final PointF _Delta = new PointF( deltaX * 0.5f,
                                              deltaY * 0.5f );
            moveBy( _Delta );

            // For (6, -2) the magnitude is about 6.32, giving speed 6.32 * 30 ≈ 190.
            applyVelocity( _Delta );

            // The next update sees this flag and returns "release".
            iv_ReleaseReceived = true;
        }
    }

    @Override
    public void gestureRecognized( GestureRecognizer gestureRecognizer ) {
        if ( gestureRecognizer instanceof TapGestureRecognizer ) {
            // A tap only sets a flag; update turns it into "releasewithvelocity" on its next call.
            iv_TapReceived = true;
        } else if ( gestureRecognizer instanceof PanGestureRecognizer ) {
            iv_PanInProgress = true;

            final PointF _Delta = ((PanGestureRecognizer)gestureRecognizer).getDelta();
            if ( iv_InvertedYAxis ) {
                _Delta.y = -_Delta.y;
            }

            if ( iv_InvertedXAxis ) {
                _Delta.x = -_Delta.x;
            }
            // The inverted delta is both applied now and kept for touchesEnded.
            iv_LastDelta = _Delta;

            moveBy( _Delta );
        }
    }

    @Override
    public String update( final double timestep, final double nominalTimestepFactor ) {
        final SceneNode _Node = getNode();
        if ( _Node == null ) {
            return null;
        }

        // Easing is skipped while a pan is in progress, so the finger's moves are not pulled back
        // toward the target; only enter clears this flag.
        if ( !iv_PanInProgress ) {
            final PointF sourcePos = _Node.position();
            final PointF targetPos = iv_TargetPos;
            // With factor 1, a source x of 100 and a target x of 0 give newX 90; with factor 2 (a
            // frame twice as long) newX is 80.
            final float _PathPortion = 0.1f * (float)nominalTimestepFactor;
            float newX = sourcePos.x + (targetPos.x - sourcePos.x)*_PathPortion;
            float newY = sourcePos.y + (targetPos.y - sourcePos.y)*_PathPortion;

            // Have we reached where we want to be (to closer than 5/1000ths of a pixel)?
            if ( Math.abs( newX - sourcePos.x ) < 0.005f &&
                 Math.abs( newY - sourcePos.y ) < 0.005f ) {
                // Yes - set the node position one last time then move to the corner state.
                _Node.setPosition( targetPos );
                iv_ResultState = "corner";
            } else {
                _Node.setPosition( new PointF( newX, newY ) );
            }
        }

        // A release takes priority over a tap that arrived before the same update, and either one
        // overrides a "corner" result set just above. The flags stay set, so any further update
        // call in this state sends "shownextoffer" again.
        if ( iv_ReleaseReceived) {
            iv_ResultState = "release";
            Intent _Intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance( _Node.getContext() ).sendBroadcast( _Intent );
        } else if ( iv_TapReceived) {
            iv_ResultState = "releasewithvelocity";
            Intent _Intent = new Intent("shownextoffer");
            LocalBroadcastManager.getInstance( _Node.getContext() ).sendBroadcast( _Intent );
        }

        return iv_ResultState;
    }

    private void moveBy( final PointF _Delta ) {
        // Adds the delta to the current position; it does nothing once the node is gone.
        final SceneNode _Node = getNode();
        if ( _Node != null ) {
            final float newX = (_Node.position().x + _Delta.x);
            final float newY = (_Node.position().y + _Delta.y);
            _Node.setPosition( new PointF( newX, newY ) );
        }
    }

    private void applyVelocity( final PointF _Delta ) {
        final SceneNode _Node = getNode();
        if ( _Node != null ) {
            // The raw delta is passed as the direction and is not normalised here; its length sets
            // the speed below.
            _Node.setDirection( _Delta );

            final float velocityMagnitude = (float)Math.sqrt(_Delta.x*_Delta.x + _Delta.y*_Delta.y);
            final float _Factor = 30.0f;
            // The speed is the delta length times 30, capped at 1000, so a delta longer than about
            // 33.3 gives the maximum.
            _Node.setSpeed( Math.min( velocityMagnitude*_Factor, 1000 ) );
        }
    }

    public void setOfferId( final String offerId ) {
        iv_OfferId = offerId;
    }

    public void setTargetPos( final PointF targetPos ) {
        iv_TargetPos = targetPos;
    }

    public void setInvertedYAxis( final boolean invertedYAxis ) {
        iv_InvertedYAxis = invertedYAxis;
    }

    public void setInvertedXAxis( final boolean invertedXAxis ) {
        iv_InvertedXAxis = invertedXAxis;
    }
}
