/*
 * An OpenGL controller for the bubble offer UI. Its public entry points queue work onto the GL
 * thread with queueEvent, where private helpers create bubble and badge nodes in the singleton
 * Scenegraph and update a count of floating offers. That count decides when the background layer
 * is switched on and off, and each switch is announced with an "offerBackgroundLayerActive"
 * broadcast. update advances the scene by the time since the previous update and rebuilds the
 * orthographic projection after onSetupView has marked it dirty; openGLViewDrawInRect then draws
 * with that matrix. cleanup releases the singletons on the GL thread and then notifies the
 * delegate through post.
 */
package com.velteno.liboffers.gui.bubblegui.ui.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.velteno.liboffers.gui.bubblegui.badgenode.opengl.BadgeNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.bubblenode.opengl.BubbleNodeOpenGLImpl;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleView;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewController;
import com.velteno.liboffers.gui.bubblegui.ui.BubbleViewControllerBroadcastReceiver;
import com.velteno.liboffers.gui.renderer.ViewControllerDelegate;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLView;
import com.velteno.liboffers.gui.renderer.opengl.OpenGLViewController;
import com.velteno.liboffers.gui.renderer.opengl.ShaderProgramManager;
import com.velteno.liboffers.gui.renderer.opengl.TextureManager;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl.EmitterNodeOpenGLImpl;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * OpenGL implementation of the BubbleViewController.
 */
public class BubbleViewControllerOpenGLImpl extends OpenGLViewController implements BubbleViewController {

    /**
     * A 4x4 orthographic matrix, filled by consumeProjectionChange and handed to the scenegraph on
     * every draw.
     */
    private final float[] projectionMatrix = new float[ 16 ];
    /**
     * Index for the next created bubble, sent with its node properties and its telemetry;
     * initialise sets it to 0 and each creation adds 1.
     */
    private int nextIndex;
    /**
     * Set from "enableGreyBackgroundAfterAutoRelease"; allows a corner-tap release to turn on the
     * grey background.
     */
    private boolean greyBackgroundAfterAutoRelease;

    /**
     * Released offers still floating; it changes only in the GL-thread release and removal
     * handlers.
     */
    private int               floatingOfferCount;
    private boolean           backgroundLayerOn;
    /**
     * Set by onSetupView and cleared by consumeProjectionChange.
     */
    private boolean           projectionDirty;
    /**
     * Whether this update rebuilt the matrix; it is passed to the scenegraph when drawing.
     */
    private boolean           projectionUpdated;

    /**
     * Starts as an empty reference, so cleanup's get() returns null instead of failing when no
     * delegate has been set.
     */
    private WeakReference<ViewControllerDelegate>    delegateRef = new WeakReference<ViewControllerDelegate>( null );

    private OfferGuiTelemetryHandler telemetryHandler;

    private BubbleViewControllerBroadcastReceiver broadcastReceiver;

    /**
     * @param context Context object to use for the construction of different views
     */
    public BubbleViewControllerOpenGLImpl( final Context context ) {
        super(context);
    }

    /**
     * Constructor delegating to super
     *
     * @param context Context object to use for the construction of different views
     * @param attrs Attributes to use for the construction of different views
     */
    public BubbleViewControllerOpenGLImpl( final Context context, final AttributeSet attrs ) {
        super(context, attrs);
    }

    @Override
    protected void initialise() {
        super.initialise();

        floatingOfferCount = 0;
        backgroundLayerOn = false;
        greyBackgroundAfterAutoRelease = false;
        nextIndex = 0;
        // The receiver registers for offer broadcasts at once and holds this controller only
        // weakly.
        broadcastReceiver = new BubbleViewControllerBroadcastReceiver( this, getContext() );
    }

    @Override
    public void addBubbleViewFromClass( final Class<?> bubbleViewClass ) {
        OffersLog.d( "OffersBubbleViewController", "addBubbleViewFromClass: " + bubbleViewClass );
        super.addOpenGLViewFromClass( bubbleViewClass );

        resetScenegraphIfNeeded();
    }

    @Override
    public void onBubbleViewAdded( final BubbleView bubbleView ) {
        OffersLog.d( "OffersBubbleViewController", "onBubbleViewAdded: " + bubbleView );
        super.onOpenGLViewAdded( (OpenGLView)bubbleView );

        resetScenegraphIfNeeded();
    }

    /**
     * Releases the scene graph and GL managers on the GL thread if nodes are still
     * present when a view is added.
     */
    private void resetScenegraphIfNeeded() {
        final Integer numberOfNodesInScene = Scenegraph.getInstance().numberOfNodesInScene();
        // The Integer is unboxed for the comparison.
        if ( numberOfNodesInScene > 0 ) {
            OffersLog.w( "OffersBubbleViewController", "Scenegraph has " + numberOfNodesInScene +
                    " nodes active during GUI creation" );

            // The reset is queued, so it runs later on the GL thread; nodes still count as present
            // when this method returns.
            getOpenGLView().queueEvent( new Runnable() {
                @Override
                public void run() {
                    OffersLog.d( "OffersBubbleViewController", "Resetting scene" );
                    Scenegraph.releaseInstance();
                    TextureManager.releaseInstance();
                    ShaderProgramManager.releaseInstance();
                }
            } );
        }
    }

    public void initialise( final HashMap<String,Object> initialisationData ) {
        parseProperties( initialisationData );
    }

    @Override
    public void parseProperties( final HashMap<String,Object> properties ) {
        // A missing or null entry leaves the current value; a non-Boolean value throws
        // ClassCastException.
        final Boolean backgroundLayer = (Boolean)properties.get( "backgroundLayerEnabled" );
        // The Boolean is unboxed here, so values are compared, not references.
        if (backgroundLayer != null && backgroundLayer != backgroundLayerOn) {
            backgroundLayerOn = backgroundLayer;
            // Before the view exists only the field is stored; the release and removal handlers
            // read it later.
            if ( getOpenGLView() != null) {
                getOpenGLView().setBackgroundLayerEnabled(backgroundLayerOn);
            }
        }

        final Boolean greyBackgroundAfterAutoReleaseProperty = (Boolean)properties.get( "enableGreyBackgroundAfterAutoRelease" );
        // Same unboxed comparison as above; only a value that differs is stored.
        if (greyBackgroundAfterAutoReleaseProperty != null && greyBackgroundAfterAutoReleaseProperty != greyBackgroundAfterAutoRelease) {
            greyBackgroundAfterAutoRelease = greyBackgroundAfterAutoReleaseProperty;
        }
    }

    @Override
    public void cleanup() {
        OffersLog.d( "OffersBubbleViewController", "cleanup" );

        // Release GL resources on the GL thread, then notify the delegate on the UI thread.
        getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseGraphics();
                post(new Runnable() {
                    @Override
                    public void run() {
                        final ViewControllerDelegate delegate = delegateRef.get();
                        if (delegate != null) {
                            delegate.onViewControllerCleanupComplete();
                        }
                    }
                });
            }
        });
    }

    private void releaseGraphics() {
        OffersLog.d( "OffersBubbleViewController", "doCleanupOnGLThread" );

        final OpenGLView _OpenGLView = getOpenGLView();

        // The context is bound only around the singleton releases; the view cleanup and
        // super.doCleanup run after it is unbound.
        _OpenGLView.bindContext();
        ThemeManager.releaseInstance();
        Scenegraph.releaseInstance();
        TextureManager.releaseInstance();
        ShaderProgramManager.releaseInstance();
        _OpenGLView.unbindContext();

        _OpenGLView.cleanup();

        super.doCleanup();
    }

    @Override
    public void offerReleased( final Intent intent ) {
        OffersLog.d( "OffersBubbleViewController", "offerReleased" );

        // Only "releaseType" may be put; the map is then handed to the GL thread and not touched
        // again here.
        final HashMap<String,Object> properties = new HashMap<String,Object>( 2 );

        final String releaseType = intent.getStringExtra( "releaseType" );
        if ( releaseType != null ) {
            properties.put( "releaseType", releaseType );
        }

        getOpenGLView().queueEvent( new Runnable() {
            @Override
            public void run() {
                handleOfferReleased( properties );
            }
        } );
    }

    private void handleOfferReleased(final HashMap<String, Object> properties) {
        OffersLog.d( "OffersBubbleViewController", "doOfferReleasedOnGLThread" );

        // A release by tapping the corner turns the background grey, if that is enabled
        // and the background layer is not already on.
        final boolean cornerTap = properties.containsKey( "releaseType" ) &&
                                (((String)properties.get( "releaseType" )).compareTo( "cornerTap" ) == 0)? true: false;
        // For example, with greying enabled and the layer off, a "cornerTap" release greys the
        // background, while a swipe release does not.
        final boolean greyIt = greyBackgroundAfterAutoRelease && !backgroundLayerOn && cornerTap;

        floatingOfferCount++;

        OffersLog.d( "OffersBubbleViewController", "Number of offers floating =  " + floatingOfferCount );

        if ( floatingOfferCount > 0 ) {
            // On the first activation the layer may be enabled, its colour set directly, and the
            // active state broadcast.
            if ( !getOpenGLView().isBackgroundLayerActive() ) {
                if ( greyIt ) {
                    backgroundLayerOn = true;
                    getOpenGLView().setBackgroundLayerEnabled( backgroundLayerOn );
                }
                if ( backgroundLayerOn ) {
                    // nb: When activating the background set the colour directly.
                    getOpenGLView().setTargetBackgroundColour( Color.argb( 128, 0, 0, 0 ) );
                }
                getOpenGLView().setBackgroundLayerActive( true );

                final Intent _Intent = new Intent( "offerBackgroundLayerActive" );
                // The extra is read back from the view after it is set, so listeners get the
                // view's actual state.
                _Intent.putExtra( "active", getOpenGLView().isBackgroundLayerActive() );
                LocalBroadcastManager.getInstance( getContext() ).sendBroadcast( _Intent );
            } else {
                // Background already active: turn the grey layer on and set its target colour.
                if ( greyIt && !backgroundLayerOn ) {
                    backgroundLayerOn = true;
                    getOpenGLView().setBackgroundLayerEnabled( backgroundLayerOn );
                    getOpenGLView().setTargetBackgroundColour( Color.argb( 128, 0, 0, 0 ) );
                }
            }
        }
    }

    @Override
    public void offerRemoved( final Intent intent ) {
        OffersLog.d( "OffersBubbleViewController", "offerRemoved" );
        getOpenGLView().queueEvent( new Runnable() {
            @Override
            public void run() {
                handleOfferRemoved();
            }
        });
    }

    private void handleOfferRemoved() {
        OffersLog.d( "OffersBubbleViewController", "doOfferRemovedOnGLThread" );

        // The decrement pairs with the increment in handleOfferReleased.
        floatingOfferCount--;

        OffersLog.d( "OffersBubbleViewController", "Number of offers floating =  " + floatingOfferCount );

        // The layer is deactivated only when the count reaches exactly 0 while active; e.g. two
        // releases and one removal leave 1 and keep it active.
        if (floatingOfferCount == 0 && getOpenGLView().isBackgroundLayerActive()) {
            // Target a transparent background and deactivate the background layer.
            if ( backgroundLayerOn ) {
                // backgroundLayerOn itself is left on, so the next activation sets the grey colour
                // again.
                getOpenGLView().setTargetBackgroundColour( Color.TRANSPARENT );
            }
            getOpenGLView().setBackgroundLayerActive( false );

            final Intent _Intent = new Intent( "offerBackgroundLayerActive" );
            _Intent.putExtra( "active", getOpenGLView().isBackgroundLayerActive() );
            LocalBroadcastManager.getInstance( getContext() ).sendBroadcast( _Intent );
        }
    }

    @Override
    public int numberOfBubblesActive() {
        // Nodes awaiting creation or addition also count, but a bubble whose CreateBubbleNodeTask
        // has not yet run is not counted.
        final Integer _NumberInTree = Scenegraph.getInstance().numberOfNodesInSceneOfType( BubbleNodeOpenGLImpl.class );
        final Integer _NumberToBeCreated = Scenegraph.getInstance().numberOfNodesToBeCreatedOfType( BubbleNodeOpenGLImpl.class );
        final Integer _NumberToBeAdded = Scenegraph.getInstance().numberOfNodesToBeAddedToSceneOfType( BubbleNodeOpenGLImpl.class );

        return ( _NumberInTree + _NumberToBeCreated + _NumberToBeAdded );
    }

    @Override
    public void updateBubbleViewForOffer( final Offer offerData,
                                          final HashMap<String,Object> properties ) {
        OffersLog.d( "OffersBubbleViewController", "updateBubbleViewForOffer" );
        // The task holds the offer, the map and this controller until the GL thread runs it.
        getOpenGLView().queueEvent( new CreateBubbleNodeTask(offerData, properties, this) );
    }

    private void createBubbleNode( final Offer offerData,
                                   final HashMap<String,Object> properties ) {
        OffersLog.d( "OffersBubbleViewController", "updateBubbleViewForOfferOnGLThread" );

        // These keys are added to the caller's map itself.
        properties.put( "offerData", offerData );
        properties.put( "index", nextIndex );
        properties.put( "emitterClassName", EmitterNodeOpenGLImpl.class.getName() );

        final String _NodeClassName = BubbleNodeOpenGLImpl.class.getName();
        Scenegraph.getInstance().createNode( _NodeClassName, false, properties, getContext() );

        final HashMap<String,Object> properties2 = new HashMap<String,Object>();
        properties2.put( "index", nextIndex );
        // setTelemetryHandler must have been called first, or this call throws
        // NullPointerException.
        telemetryHandler.offerWasDisplayedWithData( offerData, properties2 );

        // Incremented after both uses, so the node and its telemetry carry the same index.
        nextIndex++;
    }

    @Override
    public void setBackgroundLayerEnabled( final boolean enabled ) {
        // Unlike parseProperties, this only stores the flag and does not push it to the view.
        backgroundLayerOn = enabled;
    }

    @Override
    public boolean backgroundLayerEnabled() {
        return backgroundLayerOn;
    }

    @Override
    public void updateBadgeNotification( final HashMap<String,Object> properties ) {
        OffersLog.d( "OffersBubbleViewController", "updateBadgeNotification" );
        getOpenGLView().queueEvent( new UpdateBadgeNotificationTask( properties, this ) );
    }

    private void createBadgeNode( final HashMap<String,Object> properties ) {
        OffersLog.d( "OffersBubbleViewController", "updateBadgeNotificationOnGLThread" );

        // The controller itself is passed to the badge node under "parentview".
        properties.put( "parentview", this );
        final String _NodeClassName = BadgeNodeOpenGLImpl.class.getName();
        Scenegraph.getInstance().createNode( _NodeClassName, true, properties, getContext() );
    }

    @Override
    public void removeBadgeNotification() {
        OffersLog.d( "OffersBubbleViewController", "removeBadgeNotification" );
        getOpenGLView().queueEvent( new Runnable() {
            @Override
            public void run() {
                removeBadgeNodes();
            }
        } );
    }

    private void removeBadgeNodes() {
        OffersLog.d( "OffersBubbleViewController", "removeBadgeNotificationOnGlThread" );

        final Integer numberBadgeNodes = Scenegraph.getInstance().numberOfNodesInSceneOfType(BadgeNodeOpenGLImpl.class);
        // With no badge nodes in the scene, no message is sent.
        if (numberBadgeNodes == 0)
        {
            return;
        }

        final HashMap<String, Object> messageData = new HashMap<String, Object>(1);
        messageData.put("identifier", "shutdown");
        // Badge nodes are sent a "shutdown" message rather than being removed here.
        Scenegraph.getInstance().sendMessageToNodesOfType(BadgeNodeOpenGLImpl.class, messageData);
    }

    @Override
    public void update() {
        final double timestep = timeSinceLastUpdate();
        // Timestep relative to a nominal 30 updates per second
        final double nominalTimestepFactor  = ( timestep / 0.0333333333 );
        final OpenGLView openGLView = getOpenGLView();

        // This runs before the scene update, so the flag reflects whether the matrix changed since
        // the previous update.
        projectionUpdated = consumeProjectionChange();

        openGLView.bindContext();

        // Update the scenegraph, which updates all renderables and the like
        try {
            // Any Throwable is caught, so one failing update still lets the view update and
            // unbindContext run.
            Scenegraph.getInstance().update( timestep, nominalTimestepFactor );
        } catch (Throwable e) {
            OffersLog.e( "BubbleViewControllerViewImpl", "Failed to update scenegraph" );
            e.printStackTrace();
        }

        openGLView.updateWithTimestep( timestep, nominalTimestepFactor );

        openGLView.unbindContext();
    }

    private boolean consumeProjectionChange() {
        if ( projectionDirty ) {
            final Rect bounds = getOpenGLView().getBounds();
            // The origin is at the bottom left and y points up, with one unit per pixel; e.g. a
            // width of 1080 maps x = 1080 to clip +1.
            Matrix.orthoM( projectionMatrix, 0, 0, bounds.width(), 0, bounds.height(), -1.0f, 1.0f);
            projectionDirty = false;
            return true;
        }
        return false;
    }

    @Override
    public void openGLViewDrawInRect( final OpenGLView openGLView, final Rect bounds ) {
        // Only the colour buffer is cleared before the scenegraph draws.
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT );

        Scenegraph.getInstance().drawWithProjectionMatrix( projectionMatrix, projectionUpdated );
    }

    @Override
    public void setViewControllerDelegate(final ViewControllerDelegate vcDelegate) {
        // Held weakly so the controller does not keep the delegate alive.
        delegateRef = new WeakReference<ViewControllerDelegate>(vcDelegate);
    }

    @Override
    public void setTelemetryHandler(final OfferGuiTelemetryHandler handler) {
        telemetryHandler = handler;
    }

    @Override
    public void onSetupView() {
        // The matrix is rebuilt from the view's bounds on the next update.
        projectionDirty = true;
    }

    /**
     * Runnable queued onto the GL thread; it holds the owner strongly and calls createBubbleNode
     * when run.
     */
    private static class CreateBubbleNodeTask implements Runnable {
        private final Offer                  offer;
        private final HashMap<String,Object> data;
        private final BubbleViewControllerOpenGLImpl owner;

        CreateBubbleNodeTask( final Offer offer,
                              final HashMap<String,Object> data,
                              final BubbleViewControllerOpenGLImpl owner ) {
            this.offer = offer;
            this.data = data;
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.createBubbleNode( offer, data );
        }
    }

    /**
     * Same pattern as CreateBubbleNodeTask, but for badge nodes.
     */
    private static class UpdateBadgeNotificationTask implements Runnable {
        private final HashMap<String,Object>   data;
        private final BubbleViewControllerOpenGLImpl owner;

        UpdateBadgeNotificationTask( final HashMap<String,Object> data,
                                     final BubbleViewControllerOpenGLImpl owner ) {
            this.data = data;
            this.owner = owner;
        }

        @Override
        public void run() {
            owner.createBadgeNode( data );
        }
    }
}
