/*
 * Drives one floating offer bubble that is drawn with OpenGL as up to three sprites: an icon, a
 * bubble and an optional reflection. initialise reads a configuration map to size and place the
 * node just off one screen corner, builds a state machine of named states and adds a rotation
 * behaviour plus an optional icon-transition behaviour; it must run before update, draw or
 * shutdown. Each update drains a concurrent message queue, applies any pending icon rebuild, runs
 * the behaviours, advances the state machine and then rebuilds the sprite matrices from the shared
 * position, scale, rotation and icon fields. The Intent-taking callbacks only react when the
 * Intent's "ownerhashcode" equals this node's hashCode(); they send telemetry and post messages,
 * so sprite release and scene removal happen inside update rather than in the callback.
 */
package com.velteno.liboffers.gui.bubblegui.bubblenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNodeBroadcastReceiver;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourBubbleRotation;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionFlip;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionScale;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconTransitionSwitch;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.states.IconTransitionFadeStateFade;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateClose;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateCorner;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFadeOff;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateFloating;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateIntroDelay;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStatePop;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateRelease;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateReleaseWithVelocity;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateSwipeOffRight;
import com.velteno.liboffers.gui.bubblegui.bubblenode.states.BubbleNodeStateTransitionToCorner;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.misc.StateMachine;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteArrayOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.partnerapi.OfferGuiSession;
import com.velteno.liboffers.partnerapi.OfferGuiTelemetryHandler;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A node in the scene that represents a floating bubble
 */
public class BubbleNodeOpenGLImpl implements BubbleNode, TouchEvents, GestureEvents, SceneNode {

    /**
     * Log tag for most of this node's log calls; the icon and image-update paths log under
     * "Offers" instead.
     */
    private static final String OFFERS_BUBBLE_NODE = "OffersBubbleNode";

    /**
     * Set only when the configuration map has a "telemetryHandler" entry; the close, release and
     * deferred activation reports all call it.
     */
    private OfferGuiTelemetryHandler telemetryHandler;
    /**
     * Starts as an empty reference so get() returns null until initialise supplies a session;
     * every use checks for null before calling the session.
     */
    private WeakReference<OfferGuiSession> guiSessionRef = new WeakReference<>(null);
    private final Context context;                                      // context passed when created

    private Sprite bubbleSprite;                                        // sprite providing bubble
    private Sprite reflectionSprite;                                    // sprite providing reflection
    private Sprite iconSprite;                                          // sprite providing icon graphics

    private PointF scale;                                               // visual scaling of the node
    private PointF rotation;                                            // visual rotation of the node (rads)
    private PointF iconScale;                                           // icon scale
    private PointF iconOffset;                                          // icon render offset
    private PointF iconRotation;                                        // icon render rotation (rads)

    private float diameter;                                             // width and height of the bubble
    private float speed;                                                // current movement speed
    private float targetSpeed;                                          // desired movement speed
    private PointF direction;                                           // current movement direction
    private PointF position;                                            // current position in px

    private boolean collisionEnabled;                                   // true if collisions are active
    private boolean allowCollisionChanges;                              // true if collisions can be updated
    private boolean inTransition;                                       // true if icon is transitioning
    private boolean iconScaleLocked;                                    // true if icon scale should be
                                                                        // locked during transition

    private Offer offer;                                                // offer the bubble represents
    /**
     * Stored even when no sprite exists, and pushed into each sprite that is present at the time
     * of the call; initialise starts it at 1.
     */
    private float alphaMultiplier;                                      // sprite alpha multiplier
    /**
     * Copied from the required "index" entry and sent as "index" in every telemetry map this node
     * builds.
     */
    private int index;
    /**
     * Sent as "iconIndex" in the telemetry maps; read and written through getIconIndex and
     * setIconIndex.
     */
    private int iconIndex;
    /**
     * Reset to 0 by initialise; exposed through getNextIconIndex and setNextIconIndex.
     */
    private int nextIconIndex;

    /**
     * Holds the named states built in initialise; it receives every touch and gesture event and
     * one updateState call per frame.
     */
    private StateMachine stateMachine;
    /**
     * Updated every frame before the state machine; holds the rotation behaviour plus at most one
     * icon transition behaviour.
     */
    private List<Behaviour> behaviours;
    /**
     * Created with this node in initialise, then shut down and set to null in shutdown.
     */
    private BubbleNodeBroadcastReceiver broadcastReceiver;

    /**
     * Source images for the icon sprite; starts as the list returned by offer.offerImages() and
     * grows through addIconImage up to the limit carried by each update message.
     */
    private List<Bitmap> iconImages;
    /**
     * Icon size as a fraction of the radius, never below 0.5; getOriginalIconScale multiplies it
     * back by the radius.
     */
    private float iconScaleFactor;
    /**
     * Set when addIconImage accepts a bitmap and cleared only after update rebuilds the icon
     * sprite, which it does only while an icon sprite exists.
     */
    private boolean iconUpdatePending;

    /**
     * A ConcurrentLinkedQueue lets the Intent callbacks, the delayed activation runnable and
     * update touch the queue at the same time; only processMessageQueue removes entries.
     */
    private final Queue<Message> messageQueue;          // queue for incoming event data to process
    /**
     * Each constant's ordinal() is stored in Message.what when posting and compared again in
     * handleMessage, so both sides stay consistent as long as they both use ordinal().
     */
    enum MessageType {
        SHUTDOWN_SPRITES,
        REMOVE_FROM_SCENE,
        REQUEST_RECREATE_ICON_SPRITE,
    }

    /**
     * Constructor
     * @param context context object that should be passed to the node
     */
    public BubbleNodeOpenGLImpl(final Context context) {
        super();
        this.context = context;
        // Allocating these points here means their accessors never return null before initialise,
        // which replaces several of them with new objects.
        iconRotation = new PointF();
        iconOffset = new PointF();
        position = new PointF();
        rotation = new PointF();
        scale = new PointF();
        direction = new PointF();
        // Created in the constructor so callbacks can post messages as soon as the node exists,
        // even before initialise.
        this.messageQueue = new ConcurrentLinkedQueue<Message>();
    }

    /**
     * Builds the whole node from the map; "index" and "offerData" are read without a presence
     * check, so the map must supply them, while other keys fall back to defaults. Order matters:
     * diameter must be set before positionForCorner, and the iconScale field before
     * cornerTargetPosition and updateMatrices.
     */
    @Override
    public void initialise(final HashMap<String, Object> initialisationData) {
        OffersLog.d(OFFERS_BUBBLE_NODE, "initialise", false);

        // Casting an Object to int needs the entry to hold an Integer; Java unboxes it, and a
        // missing entry gives null, which cannot be unboxed.
        index = (int)initialisationData.get("index");
        iconOffset.x = 0f;
        iconOffset.y = 0f;
        // Defaults are set first so the optional "speed" entry below can replace targetSpeed; the
        // float casts here and below need boxed Float values in the map.
        targetSpeed = 30f;
        alphaMultiplier = 1;
        iconIndex = 0;
        nextIconIndex = 0;

        if (initialisationData.containsKey("telemetryHandler")) {
            this.telemetryHandler = (OfferGuiTelemetryHandler)initialisationData.get("telemetryHandler");
        }

        if (initialisationData.containsKey("guiSession")) {
            guiSessionRef = new WeakReference<>((OfferGuiSession) initialisationData.get("guiSession"));
        }

        if (initialisationData.containsKey("speed")) {
            targetSpeed = (float)initialisationData.get("speed");
        }

        //Configure the offer that will be represented by this node
        offer = (Offer)initialisationData.get("offerData");

        // load the background image
        String bubbleImage = null;
        if (initialisationData.containsKey("image")) {
            bubbleImage = (String) initialisationData.get("image");
        }
        // Without an "image" entry bubbleSprite stays null, and draw, setAlphaMultiplier,
        // updateMatrices and recreateAssets all skip it.
        if (bubbleImage != null) {
            bubbleSprite = new SpriteOpenGLImpl(getContext(), "bubble", bubbleImage, null);
        }

        // load the reflection image
        boolean reflectionEnabled = false;
        // The reflection sprite needs both the "reflectionsEnabled" flag and a "reflection" image
        // name; if either is missing it stays null.
        if (initialisationData.containsKey("reflectionsEnabled")) {
            reflectionEnabled = (boolean) initialisationData.get("reflectionsEnabled");
        }
        String reflectionImage = null;

        //Only load reflections if enabled... and we have images available
        if(reflectionEnabled) {
            if(initialisationData.containsKey("reflection")) {
                reflectionImage = (String) initialisationData.get("reflection");
            }

            if(reflectionImage != null) {
                reflectionSprite = new SpriteOpenGLImpl(getContext(), "bubblereflection", reflectionImage, null);
            }
        }

        //Initialise the array list with the initial icons (bitmaps)
        iconImages = offer.offerImages();

        // The receiver is given this node so it can pass Intents on to the activateOffer,
        // closeOffer, removeNode, offerReleased and offerImagesUpdated methods below.
        broadcastReceiver = new BubbleNodeBroadcastReceiver(this, getContext());

        // createIconSprite reads offer and iconImages, so both must already be set here; with a
        // single image it uses iconImages.get(0).
        createIconSprite();

        // determine scaling factor
        float size = initialisationData.containsKey("size") ? (float) initialisationData.get("size") : 128;
        // Size is the base size times the device content scale times "sizeScaleFactor", clamped to
        // at least 75; for example 128 × 2 × 0.25 = 64, which becomes 75, giving a radius of 37.5.
        size = size * DeviceUtils.contentScaleFactor(context);
        float scaleFactor = initialisationData.containsKey("sizeScaleFactor") ? (float) initialisationData.get("sizeScaleFactor") : 1;
        size = size * scaleFactor;
        size = Math.max(size, 75); //Finally apply lower threshold for size
        diameter = size;
        // When no "corner" entry is given the bubble starts beyond the bottom-right corner.
        OfferSession.OffersCorner corner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (initialisationData.containsKey("corner")) {
            corner = (OfferSession.OffersCorner)initialisationData.get("corner");
        }
        // set up initial position, heading and speed
        setPosition(positionForCorner(corner));

        // The angle is given in degrees, default 45, and converted to radians; from the
        // bottom-right corner 45° gives a direction of about (-0.707, 0.707).
        float releaseAngle = initialisationData.containsKey("releaseAngle") ? (float) initialisationData.get("releaseAngle") : 45;
        releaseAngle = (float) Math.toRadians(releaseAngle);
        direction = directionForCorner(corner, releaseAngle);
        // The bubble starts moving at its target speed, which is 30 unless "speed" overrides it.
        speed = targetSpeed;
        rotation = new PointF(0, 0);
        // The bubble sprite's scale is the radius on both axes, e.g. 37.5 for a diameter of 75.
        scale = new PointF(radius(), radius());

        // set up icon scale
        float iconScale = 0.65f;
        if (initialisationData.containsKey("iconScale")) {
            iconScale = (float) initialisationData.get("iconScale");
        }
        // Icon scale is a fraction of the radius with a floor of 0.5; with the default 0.65 and a
        // radius of 37.5 the icon scale is 24.375. The local variable shadows the field until the
        // assignment on the next line but one.
        iconScale = Math.max(iconScale, 0.5f); // lower bound
        this.iconScaleFactor = iconScale;
        iconScale = radius() * iconScale;
        this.iconScale = new PointF(iconScale, iconScale);

        // set default collision flags
        collisionEnabled = true;
        // Collisions start enabled, but states are told by default that they may not change this
        // flag.
        allowCollisionChanges = false;
        boolean tapToRelease = false;
        if (initialisationData.containsKey("tapToRelease")) {
            tapToRelease = (boolean) initialisationData.get("tapToRelease");
        }

        // Every input to updateMatrices has been set by this point, so the sprites have valid
        // matrices before the first update.
        updateMatrices();

        // set up state machine
        StateMachine stateMachine = new StateMachine();
        // Default path: introdelay moves to releasewithvelocity, which is handed the name "auto".
        // In tap-to-release mode introdelay moves to transtocorner instead and the release state
        // receives "cornerTap".
        String releaseState = "auto";
        String nextStateFromRelease = "releasewithvelocity";

        // enable moving to the corner if in tap to release mode
        if (tapToRelease) {
            releaseState = "cornerTap";
            nextStateFromRelease = "transtocorner";

            // add transition to corner state
            BubbleNodeStateTransitionToCorner transitionState = new BubbleNodeStateTransitionToCorner(this);
            float cornerTargetOffsetScaleFactor = 1f;
            if (initialisationData.containsKey("cornerOffsetScaleFactor")) {
                cornerTargetOffsetScaleFactor = (float) initialisationData.get("cornerOffsetScaleFactor");
            }
            // The target depends on the iconScale field set above, so moving this code before the
            // icon-scale setup would place the corner target from an unset value.
            transitionState.setTargetPos(cornerTargetPosition(corner, cornerTargetOffsetScaleFactor));
            transitionState.setOfferId(offer.getId().toString());
            // The transition, corner and floating states all get the same axis settings: y not
            // inverted, x inverted.
            transitionState.setInvertedYAxis(false);
            transitionState.setInvertedXAxis(true);
            transitionState.parseProperties(initialisationData);

            // add corner state
            BubbleNodeStateCorner cornerState = new BubbleNodeStateCorner(this);
            cornerState.setInvertedYAxis(false);
            cornerState.setInvertedXAxis(true);
            cornerState.parseProperties(initialisationData);

            // The transtocorner and corner states are registered only in tap-to-release mode, so
            // the "transtocorner" name used as the next state is always backed by a registered
            // state.
            stateMachine.addState(transitionState, "transtocorner");
            stateMachine.addState(cornerState, "corner");

        }

        // add initial delay state
        BubbleNodeStateIntroDelay introDelayState = new BubbleNodeStateIntroDelay(this);
        introDelayState.parseProperties(initialisationData);
        // The string must match a name passed to addState below or above; it is
        // "releasewithvelocity" or "transtocorner" depending on tapToRelease.
        introDelayState.setNextState(nextStateFromRelease);    // next state to run after the delay is up

        // extra states
        BubbleNodeStateRelease neutralReleaseState = new BubbleNodeStateRelease(this);
        // This state receives the releaseState name chosen above ("auto" or "cornerTap").
        BubbleNodeStateReleaseWithVelocity releaseWithVelocityState = new BubbleNodeStateReleaseWithVelocity(this, releaseState);
        releaseWithVelocityState.parseProperties(initialisationData);
        BubbleNodeStateFloating floatingState = new BubbleNodeStateFloating(this);
        floatingState.setOriginalScale(scale);
        floatingState.setInvertedYAxis(false);
        floatingState.setInvertedXAxis(true);
        floatingState.parseProperties(initialisationData);

        BubbleNodeStatePop popState = new BubbleNodeStatePop(this);
        popState.setOffer(offer);
        popState.parseProperties(initialisationData);
        BubbleNodeStateSwipeOffRight swipeOffRightState = new BubbleNodeStateSwipeOffRight(this);
        swipeOffRightState.parseProperties(initialisationData);
        BubbleNodeStateFadeOff fadeOffState = new BubbleNodeStateFadeOff(this);
        fadeOffState.parseProperties(initialisationData);

        // add close state so that this node is removed from the scene
        BubbleNodeStateClose closeState = new BubbleNodeStateClose(this);

        // These names are the keys states use to switch to each other, so renaming one means
        // changing every matching string.
        stateMachine.addState(introDelayState, "introdelay");                 // wait before the release
        stateMachine.addState(releaseWithVelocityState, "releasewithvelocity");          // bubble released with velocity
        stateMachine.addState(neutralReleaseState, "release");                      // neutral release state
        stateMachine.addState(floatingState, "floating");                     // normal floating state
        stateMachine.addState(popState, "pop");                               // pop icon state
        stateMachine.addState(swipeOffRightState, "swipeoffright");           // float off screen
        stateMachine.addState(fadeOffState, "fadeoff");                       // fade off screen
        stateMachine.addState(closeState, "close");                           // remove from scene

        // The machine is put into introdelay before it is stored in the field, so the first update
        // starts with the delay.
        stateMachine.setState("introdelay");
        this.stateMachine = stateMachine;

        // Capacity 2 fits the rotation behaviour plus at most one icon transition.
        behaviours = new ArrayList<Behaviour>(2);
        // parse initial rotation
        float initialZRotation = initialisationData.containsKey("rotationRateZ") ? (float) initialisationData.get("rotationRateZ") : 0;
        initialZRotation = (float) Math.toRadians(initialZRotation);
        behaviours.add(new BubbleNodeBehaviourBubbleRotation(initialZRotation));


        //Setup the animation behaviour
        if (offer.getTransitionType().equals("none")) {
            behaviours.add(new BubbleNodeBehaviourIconTransitionSwitch(2));
        } else if (offer.getTransitionType().equals("fade")) {
            behaviours.add(new BubbleNodeBehaviourIconTransitionFade(2, this, IconTransitionFadeStateFade.FadeType.LINEAR));
        } else if (offer.getTransitionType().equals("fade-overlay")) {
            behaviours.add(new BubbleNodeBehaviourIconTransitionFade(2, this, IconTransitionFadeStateFade.FadeType.LINEAR_OVERLAY));
        } else if (offer.getTransitionType().equals("flip")) {
            behaviours.add(new BubbleNodeBehaviourIconTransitionFlip(2, this));
        } else if (offer.getTransitionType().equals("scale")) {
            behaviours.add(new BubbleNodeBehaviourIconTransitionScale(2, this));
        }
    }

    /**
     * Shuts down the states first, then releases the sprites, then the receiver, and clears the
     * receiver field; it expects a prior initialise and a single call, since the receiver field is
     * null afterwards.
     */
    @Override
    public void shutdown() {
        OffersLog.d(OFFERS_BUBBLE_NODE, "Shutdown");

        // shutdown BubbleNodeStates
        stateMachine.shutdown();

        // release sprites
        releaseSprites();

        broadcastReceiver.shutdown();
        broadcastReceiver = null;
    }

    /**
     * Messages are not handled by this node
     * @param messageData message data
     */
    @Override
    public void processMessage(final HashMap<String, Object> messageData) {

    }

    /**
     * Queued messages are handled first so sprite releases and scene removals asked for since the
     * last frame take effect before behaviours and states run; the matrices are rebuilt last so
     * draw sees this frame's values.
     */
    @Override
    public void update(final double timestep, final double nominalTimestepFactor) {

        //Process any incoming event data before updating this node
        processMessageQueue();

        // If the sprites were released, the icon rebuild is not done and the pending flag simply
        // stays set.
        if(iconUpdatePending && canRecreateIcon()) {
            updateIconSprite();
            iconUpdatePending = false;
        }

        // allow behaviours to perform their updates
        for (Behaviour behaviour : behaviours) {
            behaviour.update(timestep, nominalTimestepFactor, this);
        }

        // update state
        stateMachine.updateState(timestep, nominalTimestepFactor);


        // update sprite matrices
        updateMatrices();
    }

    /**
     * Processes any data associated with incoming events
     */
    private void processMessageQueue() {

        // handleMessage catches failures for each message itself, so one bad message does not stop
        // the rest; this outer catch only guards polling and the loop.
        try {
            Message m = messageQueue.poll();
            while (m != null) {
                handleMessage(m);
                m = messageQueue.poll();
            }
        }
        catch(Throwable t) {
            OffersLog.e(OFFERS_BUBBLE_NODE, "Failed to process event queue: "+t);
        }
    }

    /**
     * Handles an incoming event instance
     * @param m event instance
     */
    private void handleMessage(final Message m) {

        try {
            OffersLog.d(OFFERS_BUBBLE_NODE,"Processing event: "+m);

            //Dispatch on the event type
            if(m.what == MessageType.SHUTDOWN_SPRITES.ordinal()) {
                releaseSprites();
            }
            else if(m.what == MessageType.REMOVE_FROM_SCENE.ordinal()) {
                removeFromScene();
            }
            else if(m.what == MessageType.REQUEST_RECREATE_ICON_SPRITE.ordinal()) {
                // Rebuild requests must carry the Bitmap in obj and the image limit in arg1, as
                // requestIconRecreate sets them.
                if(m.obj instanceof Bitmap) {
                    addIconImage(((Bitmap)m.obj), m.arg1);
                }
                else {
                    OffersLog.e("Offers", "Message object is incorrect type");
                }
            }
            else {
                OffersLog.e(OFFERS_BUBBLE_NODE, "Invalid event type specified: "+m);
            }

        }
        catch(Throwable t) {
            OffersLog.e(OFFERS_BUBBLE_NODE, "Failed to process event "+m+": "+t);
        }
    }

    /**
     * The icon is drawn first with ordinary alpha blending, then the bubble and reflection with
     * (ONE, ONE_MINUS_SRC_COLOR) blending over it, so the bubble layers tint and brighten the
     * icon. The last blend function stays set after this returns, and sprites released by
     * releaseSprites are skipped.
     */
    @Override
    public void draw(float[]projectionMatrix, boolean forceRender) {
        //Render the icon first, alpha blended
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if (iconSprite != null) {
            iconSprite.drawWithProjectionMatrix(projectionMatrix, forceRender);
        }
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        if (bubbleSprite != null) {
            bubbleSprite.drawWithProjectionMatrix(projectionMatrix, forceRender);
        }
        if (reflectionSprite != null) {
            reflectionSprite.drawWithProjectionMatrix(projectionMatrix, forceRender);
        }
    }

    /**
     * Flips y using the screen height before the distance test, e.g. a height of 1920 and
     * position.y of 100 give 1820; a point exactly on the rim counts as a hit.
     */
    @Override
    public boolean hitTest(PointF point) {

        // convert to GL coordinate space
        RectF screenBounds = DeviceUtils.screenbounds(getContext());
        PointF pos = new PointF(position.x, screenBounds.height() - position.y);

        // do a simple radius test
        float xDiff = pos.x - point.x;
        float yDiff = pos.y - point.y;
        float r = radius();

        return (xDiff*xDiff + yDiff*yDiff) <= r*r;
    }

    /**
     * Tests whether a circle of the given radius at point touches or overlaps this bubble, without
     * the y flip of the other overload. The parameter shadows radius(), so r is the node's own
     * radius; with r = 37.5 and radius = 10 it hits when the distance is 47.5 or less.
     */
    @Override
    public boolean hitTest(PointF point, float radius) {
        PointF pos = new PointF(position.x, position.y);

        // do a simple radius test
        float xDiff = pos.x - point.x;
        float yDiff = pos.y - point.y;
        float r = radius();

        return (xDiff*xDiff + yDiff*yDiff) <= (r+radius)*(r+radius);
    }

    /**
     * Because setDirection stores unit vectors, the returned vector's length equals speed; a new
     * PointF is built on each call.
     */
    @Override
    public PointF velocity() {
        float xVel = direction.x * speed;
        float yVel = direction.y * speed;
        return new PointF(xVel, yVel);
    }

    @Override
    public void setScale(PointF point) {
        // The stored object is used by reference: updateMatrices reads it next frame, and scale()
        // hands back the same object, so changes made to it show up in rendering.
        scale = point;
    }

    @Override
    public PointF scale() {
        return scale;
    }

    @Override
    public void setRotation(PointF point) {
        rotation = point;
    }

    @Override
    public PointF rotation() {
        return rotation;
    }

    /**
     * Derived from diameter each time, e.g. diameter 75 gives 37.5; the hit tests, icon scale and
     * getOriginalIconScale all rely on it.
     */
    @Override
    public float radius() {
        return diameter * 0.5f;
    }

    @Override
    public void setCollisionEnabled(boolean isCollisionEnabled) {
        collisionEnabled = isCollisionEnabled;
    }

    @Override
    public boolean collisionEnabled() {
        return collisionEnabled;
    }

    @Override
    public void setAllowCollisionChanges(boolean allowCollisionChanges) {
        this.allowCollisionChanges = allowCollisionChanges;
    }

    @Override
    public boolean allowCollisionChanges() {
        return allowCollisionChanges;
    }

    @Override
    public void setAlphaMultiplier(float alpha) {
        alphaMultiplier = alpha;

        // update alpha for sub sprites; a sprite that is off or released has none to update
        if (iconSprite != null) {
            iconSprite.setAlphaMultiplier(alpha);
        }
        if (bubbleSprite != null) {
            bubbleSprite.setAlphaMultiplier(alpha);
        }
        if (reflectionSprite != null) {
            reflectionSprite.setAlphaMultiplier(alpha);
        }
    }

    @Override
    public float alphaMultiplier() {
        return alphaMultiplier;
    }

    @Override
    public void setPosition(PointF point) {
        position = point;
    }

    @Override
    public PointF position() {
        return position;
    }

    @Override
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public float speed() {
        return speed;
    }

    /**
     * A zero vector is ignored and the previous direction is kept; any other vector is stored as a
     * new unit-length PointF, e.g. (3, 4) becomes (0.6, 0.8).
     */
    @Override
    public void setDirection(PointF direction) {

        // ignore zero magnitude directions
        float squareLength = direction.x*direction.x + direction.y*direction.y;
        if (squareLength > 0) {

            // normalise before setting
            float magnitude = (float) Math.sqrt(squareLength);
            float xComponent = direction.x / magnitude;
            float yComponent = direction.y /magnitude;
            this.direction = new PointF(xComponent, yComponent);
        }
    }

    @Override
    public PointF direction() {
        return direction;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void recreateAssets() {
        // Bubble and reflection sprites are recreated in place, while the icon goes through
        // updateIconSprite, which either reloads an array sprite or shuts down and rebuilds a
        // single sprite.
        if (bubbleSprite != null) {
            bubbleSprite.recreate();
        }

        if (reflectionSprite != null) {
            reflectionSprite.recreate();
        }

        if (iconSprite != null) {
            updateIconSprite();
        }
    }


    @Override
    public void touchesBegan(MotionEvent event, View view) {
        // Touch and gesture input is passed on unchanged; how it is handled depends on the state
        // machine's current state.
        stateMachine.touchesBegan(event, view);
    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {
        stateMachine.touchesMoved(event, view);
    }

    @Override
    public void touchesCancelled(MotionEvent event, View view) {
        stateMachine.touchesCancelled(event, view);
    }

    @Override
    public void touchesEnded(MotionEvent event, View view) {
        stateMachine.touchesEnded(event, view);
    }

    @Override
    public void gestureRecognized(GestureRecognizer gestureRecognizer) {
        stateMachine.gestureRecognized(gestureRecognizer);
    }

    /**
     * Updates matrices for each bubble subsprite
     */
    private void updateMatrices() {

        // One array is reused: the reflection gets translate and scale, the bubble gets the same
        // plus a z rotation added after the reflection's setMatrix call, and the icon starts again
        // from identity.
        float[] matrix = new float[16];

        // reflection sprite
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, position.x, position.y, 0);
        Matrix.scaleM(matrix, 0, scale.x, scale.y, 1);
        if (reflectionSprite != null) {
            reflectionSprite.setMatrix(matrix);
        }

        // bubble sprite
        Matrix.rotateM(matrix, 0, (float) Math.toDegrees(rotation.x), 0, 0, 1);
        if (bubbleSprite != null) {
            bubbleSprite.setMatrix(matrix);
        }

        // icon sprite
        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, position.x + iconOffset.x, position.y + iconOffset.y, 0);
        Matrix.scaleM(matrix, 0, iconScale.x, iconScale.y, 1);
        // The icon turns about the y axis by iconRotation.y, which lets the icon be flipped
        // edge-on.
        Matrix.rotateM(matrix, 0, (float) Math.toDegrees(iconRotation.y), 0, 1, 0);

        if (iconSprite != null) {
            iconSprite.setMatrix(matrix);
        }
    }

    /**
     * Calculate a position for a given corner
     * @param corner to calculate position
     * @return position
     */
    private PointF positionForCorner(final OfferSession.OffersCorner corner) {
        // Puts the start point one diameter beyond both edges of the chosen corner. Bottom corners
        // use negative y and top corners use bounds.bottom, so y grows upward; bottom-right with
        // right = 1080 and diameter 75 gives (1155, -75).
        RectF screenBounds = DeviceUtils.screenbounds(getContext());
        float xCoord = 0;
        float yCoord = 0;

        // determine out of bounds position
        switch(corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                xCoord = screenBounds.right + diameter;
                yCoord = -diameter;
                break;

            case OFFERS_CORNER_BOTTOM_LEFT:
                xCoord = -diameter;
                yCoord = -diameter;
                break;

            case OFFERS_CORNER_TOP_LEFT:
                xCoord = -diameter;
                yCoord = screenBounds.bottom + diameter;
                break;

            case OFFERS_CORNER_TOP_RIGHT:
                xCoord = screenBounds.right + diameter;
                yCoord = screenBounds.bottom + diameter;
                break;
        }
        return new PointF(xCoord, yCoord);
    }

    /**
     * Calculates a normalised direction from a given corner
     * @param corner source corner
     * @param angle relative to corner
     * @return direction vector
     */
    private PointF directionForCorner(final OfferSession.OffersCorner corner, final float angle) {
        // cos and sin of the same angle give a unit vector, and the signs per corner point it into
        // the screen; from top-left at 45° the result is about (0.707, -0.707).
        double xDir = 0;
        double yDir = 0;

        // determine direction away from the corner
        switch(corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                xDir = -Math.cos(angle);
                yDir = Math.sin(angle);
                break;

            case OFFERS_CORNER_BOTTOM_LEFT:
                xDir = Math.cos(angle);
                yDir = Math.sin(angle);
                break;

            case OFFERS_CORNER_TOP_LEFT:
                xDir = Math.cos(angle);
                yDir = -Math.sin(angle);
                break;

            case OFFERS_CORNER_TOP_RIGHT:
                xDir = -Math.cos(angle);
                yDir = -Math.sin(angle);
                break;
        }

        // calculate normalised direction
        return new PointF((float) xDir, (float) yDir);
    }

    /**
     * Calculates the corner target position for a given corner
     * @param corner selected corner
     * @param offsetFactor proportion of bubble to display beyond corner
     * @return position
     */
    private PointF cornerTargetPosition(final OfferSession.OffersCorner corner, final float offsetFactor) {
        // Places the target inward from the chosen corner by iconScale × offsetFactor on both
        // axes. Bottom-right with right = 1080, iconScale 24.375 and factor 1 gives (1055.625,
        // 24.375); if no case matches, the result stays (0, 0).
        RectF screenBounds = DeviceUtils.screenbounds(getContext());
        PointF cornerPos = new PointF(0,0);
        PointF adjust;

        // determine position relative to the corner
        switch(corner) {
            case OFFERS_CORNER_BOTTOM_RIGHT:
                adjust = new PointF(-iconScale.x*offsetFactor, +iconScale.x*offsetFactor);
                cornerPos = new PointF(screenBounds.right+adjust.x, +adjust.y);
                break;

            case OFFERS_CORNER_BOTTOM_LEFT:
                adjust = new PointF(+iconScale.x*offsetFactor, +iconScale.x*offsetFactor);
                cornerPos = new PointF(+adjust.x, +adjust.y);
                break;

            case OFFERS_CORNER_TOP_LEFT:
                adjust = new PointF(+iconScale.x*offsetFactor, -iconScale.x*offsetFactor);
                cornerPos = new PointF(adjust.x, screenBounds.bottom+adjust.y);
                break;

            case OFFERS_CORNER_TOP_RIGHT:
                adjust = new PointF(-iconScale.x*offsetFactor, -iconScale.x*offsetFactor);
                cornerPos = new PointF(screenBounds.right+adjust.x, screenBounds.bottom+adjust.y);
                break;
        }

        return cornerPos;
    }

    /**
     * Each sprite is shut down and nulled, which makes draw, setAlphaMultiplier, updateMatrices,
     * recreateAssets and canRecreateIcon skip it afterwards.
     */
    private void releaseSprites() {
        if (bubbleSprite != null) {
            bubbleSprite.shutdown();
            bubbleSprite = null;
        }

        if (reflectionSprite != null) {
            reflectionSprite.shutdown();
            reflectionSprite = null;
        }

        if (iconSprite != null) {
           iconSprite.shutdown();
            iconSprite = null;
        }
    }


    private void removeFromScene() {
        // Removal goes through the Scenegraph singleton and is only reached by handling a
        // REMOVE_FROM_SCENE message inside update.
        Scenegraph scenegraph = Scenegraph.getInstance();
        scenegraph.removeNode(this);
    }

    /**
     * The limit comes from the update Intent, default 1; with a limit of 3 and two images the
     * bitmap is added, and once the list holds three the next one is dropped.
     */
    private void addIconImage(Bitmap bitmap, Integer limit) {
        //Only add if it isn't at the limit
        if(iconImages.size() < limit) {
            iconImages.add(bitmap);
            iconUpdatePending = true;
        }
    }

    /**
     * Completes a deferred activation report
     */
    private void completeDeferredActivation() {
        // Runs from the delayed Handler task set up in activateOffer, roughly 500 ms after the
        // sprites were queued for shutdown. It sends the activation to telemetry and the session
        // if one is still held, then posts a removal message instead of removing the node
        // directly, so removal happens on the update path.
        final HashMap<String, Object> data = new HashMap<>();
        data.put("index",index);
        data.put("iconIndex", getIconIndex());

        telemetryHandler.offerWasActivatedWithData(offer, data);
        final OfferGuiSession session = guiSessionRef.get();
        if (session != null) {
            session.activateOfferWithData(offer, data);
        }

        //Remove from scene
        Message m = Message.obtain();
        m.what = MessageType.REMOVE_FROM_SCENE.ordinal();
        messageQueue.add(m);
    }

    @Override
    public void setIconScale(PointF scale) {
        iconScale = scale;
    }

    @Override
    public PointF getIconScale() {
        return iconScale;
    }

    @Override
    public float iconScaleFactor() {
        return iconScaleFactor;
    }

    @Override
    public void setIconOffset(PointF offset) {
        iconOffset = offset;
    }

    @Override
    public float targetSpeed() {
        return targetSpeed;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    public Sprite getIconSprite() {
        return iconSprite;
    }

    public boolean isInTransition() {
        return inTransition;
    }

    public void setInTransition(boolean inTransition) {
        this.inTransition = inTransition;
    }

    public int getNextIconIndex() {
        return nextIconIndex;
    }

    public void setNextIconIndex(int nextIconIndex) {
        this.nextIconIndex = nextIconIndex;
    }

    public PointF getIconRotation() {
        return iconRotation;
    }

    public void setIconRotation(PointF iconRotation) {
        this.iconRotation = iconRotation;
    }

    public boolean isIconScaleLocked() {
        return iconScaleLocked;
    }

    public void setIconScaleLocked(boolean iconScaleLock) {
        this.iconScaleLocked = iconScaleLock;
    }

    public PointF getOriginalIconScale() {
        float iconScale = radius() * iconScaleFactor;
        return new PointF(iconScale, iconScale);
    }

    /**
     * The "ownerhashcode" extra defaults to 0 and must equal this node's hashCode(), so only the
     * owning node reacts. new Handler() binds to the calling thread's Looper and throws if the
     * thread has none, which the catch below logs. The sprite shutdown message is posted whether
     * or not the delayed task was scheduled.
     */
    @Override
    public void activateOffer(Intent extras) {
        final int hashCode = hashCode();
        final int ownerHashCode = extras.getIntExtra("ownerhashcode", 0);
        if(ownerHashCode == hashCode) {

            try {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        completeDeferredActivation();
                    }
                }, 500L);
            }
            catch(final Throwable t) {
                OffersLog.e(OFFERS_BUBBLE_NODE, "Exception occured trying to queue up deferred activation: "+t);
            }

            //Shutdown the sprites on the update thread
            Message m = Message.obtain();
            m.what = MessageType.SHUTDOWN_SPRITES.ordinal();
            messageQueue.add(m);
        }
    }

    /**
     * After the same owner check, reports the close to telemetry only, with no session call, then
     * queues removal from the scene.
     */
    @Override
    public void closeOffer(Intent extras) {
        final int hashCode = hashCode();
        final int ownerHashCode = extras.getIntExtra("ownerhashcode", 0);
        if(ownerHashCode == hashCode) {
            // Report close
            final HashMap<String, Object> data = new HashMap<>();
            data.put("index", index);
            data.put("iconIndex", getIconIndex());

            telemetryHandler.offerWasClosedWithData(offer, data);

            Message m = Message.obtain();
            m.what = MessageType.REMOVE_FROM_SCENE.ordinal();
            messageQueue.add(m);
        }
    }

    /**
     * Only queues removal; no telemetry or session report is made.
     */
    @Override
    public void removeNode(Intent extras) {
        final int hashCode = hashCode();
        final int ownerHashCode = extras.getIntExtra("ownerhashcode", 0);
        if(ownerHashCode == hashCode) {
            Message m = Message.obtain();
            m.what = MessageType.REMOVE_FROM_SCENE.ordinal();
            messageQueue.add(m);
        }
    }

    /**
     * Reports the release to telemetry and to the session if it is still held; it changes neither
     * the node's state nor its sprites.
     */
    @Override
    public void offerReleased(Intent extras) {
        //Check for the owner before processing
        final int hashCode = hashCode();
        final int ownerHashCode = extras.getIntExtra("ownerhashcode", 0);
        if(ownerHashCode == hashCode) {
            // Report release
            final HashMap<String, Object> data = new HashMap<>();
            data.put("index",index);
            data.put("iconIndex", getIconIndex());

            telemetryHandler.offerWasReleasedWithData(offer, data);

            final OfferGuiSession session = guiSessionRef.get();
            if (session != null) {
                session.offerWasReleasedWithData(offer, data);
            }
        }
    }

    @Override
    public void offerImagesUpdated(Intent extras) {
        //Check that the update is for this offer before processing
        final Long longIdentifier = extras.getLongExtra("identifier", 0);
        if(longIdentifier.equals(offer.getId())) {
            OffersLog.i("Offers", "received images updated notification for offer: " + offer.getId());
            Integer imageLimit = extras.getIntExtra("imageLimit", 1);
            byte[] buffer = extras.getByteArrayExtra("image");
            requestIconRecreate(buffer, imageLimit);
        }
    }

    /**
     * Decodes the bytes on the calling thread and hands the finished Bitmap to update through the
     * queue, with the limit unboxed into arg1; a failed decode posts nothing.
     */
    private void requestIconRecreate(byte[] buffer, Integer imageLimit) {

        //Decode buffer to create bitmap
        Bitmap bitmap = decodeBitmap(buffer);
        if(bitmap != null) {

            //Post to queue so it can be processed and added on update thread
            Message m = Message.obtain();
            m.what = MessageType.REQUEST_RECREATE_ICON_SPRITE.ordinal();
            m.arg1 = imageLimit;
            m.obj = bitmap;
            messageQueue.add(m);
        }
        else {
            OffersLog.w("Offers", "Failed to generate bitmap from byte data when updating images");
        }
    }

    /**
     * BitmapFactory returns null for data it cannot decode, and a null buffer throws at
     * buffer.length; that exception is caught, so either way the caller receives null.
     */
    private Bitmap decodeBitmap(byte[] buffer) {

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, null);
        }
        catch(final Throwable t) {
            OffersLog.e("Offers", "Exception occurred trying to generate bitmap from byte data when updating images "+t);
        }
        return bitmap;
    }

    /**
     * Once the sprites are released there is no icon to recreate.
     */
    private boolean canRecreateIcon() {
        // requestIconRecreate and update use this check to decide whether a pending icon rebuild
        // can run.
        return iconSprite != null;
    }

    /**
     * An array sprite is reloaded in place with the whole iconImages list; any other sprite is
     * shut down and rebuilt by createIconSprite. Both paths dereference iconSprite, so callers
     * check that it exists first.
     */
    private void updateIconSprite() {
        OffersLog.i("Offers", "updating OpenGL images for offer: " + offer.getId());

        if(iconSprite instanceof SpriteArrayOpenGLImpl) {
            //Already have a Sprite Array... just update
            OffersLog.i("Offers", "Updating icon source images with: "+iconImages);
            ((SpriteArrayOpenGLImpl) iconSprite).updateWithBitmapImages(iconImages);
        }
        else {

            //Releasing current icon sprite and then creating it again will use new images
            iconSprite.shutdown();

            createIconSprite();
        }
    }

    /**
     * Chooses by offer.offerImageCount(), not by the length of iconImages: more than one makes an
     * array sprite over the whole list, otherwise a single sprite uses iconImages.get(0), which
     * needs the list to hold at least one image.
     */
    private void createIconSprite() {

        //Log for debugging
        OffersLog.i("Offers", "Creating icon with images: "+iconImages);

        //If count greater than 1, create sprite array
        if(offer.offerImageCount() > 1) {
            //Create the icon sprite with the icon images
            iconSprite = new SpriteArrayOpenGLImpl(context, offer.getId().toString(), iconImages, null);
        }
        else {
            //Create a single sprite using the first icon only
            iconSprite = new SpriteOpenGLImpl(getContext(), offer.getId().toString(), iconImages.get(0), null, false);
        }
    }
}
