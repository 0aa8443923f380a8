package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;

/**
 * OpenGL BubbleView implementation.
 */
public class BubbleViewOpenGLImpl extends OpenGLView implements GestureDetector.OnGestureListener, BubbleView {

    /**
     * Held weakly so the view never keeps a scene node alive. A collected node reads as null, the
     * same as "nothing held", and the reference starts out empty.
     */
    private WeakReference<SceneNode> currentNodeHitRef = new WeakReference<>(null);

    private GestureDetector gestureDetector;

    // ************************************************
    // Object lifecycle
    // ************************************************

    public BubbleViewOpenGLImpl(final Context context) {
        super(context);
    }

    public BubbleViewOpenGLImpl(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initialise() {
        super.initialise();
        // onTouchEvent calls this detector on every event, so it must exist before any touch
        // arrives.
        gestureDetector = new GestureDetector(getContext(),this);
    }


    // ************************************************
    // Intercept / Touch Events [Activity]
    // ************************************************

    /**
     * Filter out events not occurring on BubbleView controls.
     *
     * @param motionEvent
     *          Event to test.
     *
     * @return True if an BubbleView Control was hit, false otherwise.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {

        boolean processEvent;

        // The scenegraph collision test runs only on ACTION_DOWN. Later events of the same gesture
        // are claimed only while a node from that down is still held.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Only test for collisions and touches against nodes on ACTION_DOWN
            processEvent = shouldProcessEvent(motionEvent);
        } else {
            // All subsequent events should be routed here if we have a node already triggered
            if (getCurrentNodeHit() != null) {
                processEvent = true;
            } else {
                processEvent = false;
            }
        }

        OffersLog.d("BubbleView", "onInterceptTouchEvent: " + processEvent, false);

        return processEvent;
    }

    /**
     * Tests the BubbleView Scenegraph for a collision with the passed in point.
     *
     * @param motionEvent
     *          MotionEvent to retrieve coordinate data from.
     *
     * @return True if an BubbleView Control was hit, false otherwise.
     */
    private boolean shouldProcessEvent(MotionEvent motionEvent) {

        OffersLog.d("BubbleView", "shouldProcessEvent: " + motionEvent, false);

        // Defaults to true, so a miss with an active background layer still claims the touch after
        // broadcasting the dismiss.
        boolean processEvent = true;
        final PointF point = new PointF(motionEvent.getX(), motionEvent.getY());

        // Test the scenegraph for a collision with the point
        SceneNode hitNode = Scenegraph.getInstance().pointCollision(point);

        LocalBroadcastManager broadcastManager;
        Intent intent;

        if (hitNode != null) {
            // Perform a hit test on the node that has been hit
            SceneNode existingHitNode = getCurrentNodeHit();

            // With no node held, the new hit is taken as is.
            if (existingHitNode == null) {
                currentNodeHitRef = new WeakReference<>(hitNode);
            } else {
                // If we hit something and it was not what we hit last time, test it for a hit
                // and update the currentNodeHit accordingly
                if (existingHitNode != hitNode) {
                    // A different node replaces the held one only when its own hitTest accepts
                    // this point; otherwise the held node is kept.
                    if (hitNode.hitTest(point)) {
                        currentNodeHitRef = new WeakReference<>(hitNode);
                    }
                }
            }

        } else if (backgroundLayerEnabled && backgroundLayerActive) {
            // Sent through LocalBroadcastManager, so only receivers in this process see
            // "dismissoffers". No node is held afterwards.
            broadcastManager = LocalBroadcastManager.getInstance(getContext());
            intent = new Intent("dismissoffers");
            broadcastManager.sendBroadcast(intent);
        } else {
            // Nothing was hit and the background layer is disabled or inactive
            processEvent = false;
        }

        return processEvent;
    }

    /**
     * Pass the touches to the gesture detector and the node currently being interacted with.
     *
     * @param motionEvent
     *          The MotionEvent containing the touch data.
     *
     * @return Whether the event was handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        /**
         * Once a touch occurs, it is associated with a SceneNode and remains associated
         * with that SceneNode until the end of the action.
         */
        boolean processEvent = true;
        OffersLog.d("BubbleView", "onTouchEvent: " + motionEvent, false);

        // Pass the event to the GestureDetector
        gestureDetector.onTouchEvent(motionEvent);

        // The detector has already run, so on ACTION_UP onSingleTapUp still finds the held node
        // before dispatchTouchesEnded below releases it. Swapping the two would lose taps.
        if (getCurrentNodeHit() == null) {


            // With no node held, an active background layer still claims the event so the rest of
            // the gesture keeps arriving here; otherwise it is declined.
            if (backgroundLayerEnabled && backgroundLayerActive) {

                OffersLog.d("BubbleView", "onTouchEvent - no nodes being interacted with but background active", false);

            } else {
                OffersLog.d("BubbleView", "no nodes being interacted with and background inactive");
                processEvent = false;
            }
        } else {
            // getAction() is not masked, so secondary-pointer actions carry index bits and fall to
            // default. Only primary-pointer down, up, move and cancel reach the node.
            int action = motionEvent.getAction();
            OffersLog.d("BubbleView", "processing action: " + action, false);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    /* ACTION_DOWN is the first event of a gesture; dispatch touchesBegan
                     * to the SceneNode that was hit.
                     */
                    dispatchTouchesBegan(motionEvent);
                    break;
                case MotionEvent.ACTION_UP:
                    /* ACTION_UP ends the gesture; dispatch touchesEnded and release the node.
                     */
                    dispatchTouchesEnded(motionEvent);
                    break;
                case MotionEvent.ACTION_MOVE:
                    /* The ACTION_MOVE event will be dispatched to the triggered SceneNode
                     */
                    dispatchTouchesMoved(motionEvent);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    /*
                     * The current gesture has been aborted.
                     */
                    dispatchTouchesCancelled(motionEvent);
                    break;
                default:
            }
        }

        return processEvent;
    }

    /**
     * Dispatch touchesBegan to the node currently being interacted with.
     *
     * @param motionEvent
     *          The MotionEvent containing the data.
     */
    private void dispatchTouchesBegan(MotionEvent motionEvent) {

        OffersLog.d("BubbleView", "touchesBegan: " + motionEvent.toString(), false);

        SceneNode currentNodeHit = getCurrentNodeHit();
        if (currentNodeHit != null) {
            if (currentNodeHit instanceof TouchEvents) {
                ((TouchEvents)currentNodeHit).touchesBegan(motionEvent, this);
            }
        }
    }

    private void dispatchTouchesMoved(MotionEvent motionEvent) {

        OffersLog.d("BubbleView", "touchesMoved: " + motionEvent.toString(), false);

        SceneNode currentNodeHit = getCurrentNodeHit();
        if (currentNodeHit != null) {
            if (currentNodeHit instanceof TouchEvents) {
                ((TouchEvents)currentNodeHit).touchesMoved(motionEvent, this);
            }
        }
    }

    private void dispatchTouchesCancelled(MotionEvent motionEvent) {

        OffersLog.d("BubbleView", "touchesCancelled: " + motionEvent.toString(), false);

        SceneNode currentNodeHit = getCurrentNodeHit();
        // Cancel releases the node just like touchesEnded, so the next ACTION_DOWN starts with
        // nothing held.
        if (currentNodeHit != null) {
            if (currentNodeHit instanceof TouchEvents) {
                ((TouchEvents)currentNodeHit).touchesCancelled(motionEvent, this);
            }

            // un-hit the node because we are done
            currentNodeHitRef = new WeakReference<>(null);
        }
    }

    /**
     * Dispatch touchesEnded to the node currently being interacted with and release it.
     *
     * @param motionEvent
     *          The MotionEvent containing the data.
     */
    private void dispatchTouchesEnded(MotionEvent motionEvent) {

        OffersLog.d("BubbleView", "touchesEnded: " + motionEvent.toString(), false);

        SceneNode currentNodeHit = getCurrentNodeHit();
        if (currentNodeHit != null) {
            if (currentNodeHit instanceof TouchEvents) {
                ((TouchEvents)currentNodeHit).touchesEnded(motionEvent, this);
            }

            // un-hit the node because we are done
            currentNodeHitRef = new WeakReference<>(null);
        }
    }


    // ************************************************
    // OnGestureListener implementation
    // ************************************************

    @Override
    public boolean onDown(MotionEvent e) {
        OffersLog.d("BubbleView", "onDown: " + e.toString(), false);

        // GestureDetector delivers scroll, fling and tap callbacks for a gesture only if onDown
        // returns true.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        OffersLog.d("BubbleView", "onFling: " + e1.toString() + e2.toString(), false);

        SceneNode currentNodeHit = getCurrentNodeHit();
        if (currentNodeHit != null) {
            if (currentNodeHit instanceof GestureEvents) {

            }
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        OffersLog.d("BubbleView", "onLongPress: " + e.toString(), false);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        OffersLog.d("BubbleView", "onScroll: " + e1.toString() + e2.toString(), false);

        SceneNode currentNodeHit = getCurrentNodeHit();
        if (currentNodeHit != null) {
            if (currentNodeHit instanceof GestureEvents) {
                // distanceX/distanceY are the scroll since the previous onScroll call, not the
                // distance from e1 to e2.
                GestureRecognizer gesture = new PanGestureRecognizer(e1, e2, distanceX, distanceY);
                ((GestureEvents)currentNodeHit).gestureRecognized(gesture);
            }
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        OffersLog.d("BubbleView", "onShowPress: " + e.toString(), false);
    }



    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        OffersLog.d("BubbleView", "onSingleTapUp: " + e.toString(), false);

        SceneNode currentNodeHit = getCurrentNodeHit();
        if (currentNodeHit != null) {
            if (currentNodeHit instanceof GestureEvents) {
                GestureRecognizer gesture = new TapGestureRecognizer(e);
                ((GestureEvents)currentNodeHit).gestureRecognized(gesture);
            }
        }

        return true;
    }


    // ************************************************
    // PRIVATE methods
    // ************************************************

    private SceneNode getCurrentNodeHit() {
        // Null when nothing is held or the node has been collected.
        return currentNodeHitRef.get();
    }

}
