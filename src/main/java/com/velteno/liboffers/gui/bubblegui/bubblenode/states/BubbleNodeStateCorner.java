package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.gui.bubblegui.bubblenode.behaviours.BubbleNodeBehaviourIconPulse;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.misc.Behaviour;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenegraph.ScenegraphDelegate;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that represents the state of a bubble SceneNode when it has been transitioned to a corner
 */
public class BubbleNodeStateCorner extends BubbleNodeStateImpl implements TouchEvents, GestureEvents, ScenegraphDelegate{

    /**
     * Class name of the EmitterNode
     */
    private String emitterClassName;

    /**
     * Dictionary of properties used to construct the node
     */
    private HashMap<String, Object> nodeProperties;

    /**
     * SceneNode that has been created
     */
    private SceneNode createdNode;

    /**
     * Vector offset of the position
     */
    private float offsetX, offsetY;

    /**
     * The name of the state the machine should go to next
     */
    private String nextState;

    /**
     * Vector representing the initial scale of the SceneNode
     */
    private PointF initialScale;

    /**
     * Lerp factor for the scale
     */
    private float scaleLerp;

    /**
     * Amount of time that has elapsed
     */
    private float elapsedTime;

    /**
     * List of node behaviours
     */
    private final List<Behaviour> behaviours;

    /**
     * Boolean flag for inverting the Y axis
     */
    private boolean invertedYAxis;

    /**
     * Boolean flag for inverting the X axis
     */
    private boolean invertedXAxis;

    /**
     * Boolean flag for indicating whether or not the node has panned
     */
    private boolean hasPanned;

    /**
     * Vector for the amount of panned motion
     */
    private PointF panDelta;

    /**
     * float representing the divisor offset
     */
    private final float offsetDivisor = 1.0f;

    /**
     * Constructor
     * @param owner SceneNode that owns this state
     */
    public BubbleNodeStateCorner(SceneNode owner) {
        super(owner);

        //Set the y axis to be non inverted
        invertedYAxis = false;

        hasPanned = false;

        //Create a list of behaviours
        List<Behaviour> lBehaviours = new ArrayList<Behaviour>(2);

        //Add a pulse behaviour
        lBehaviours.add(new BubbleNodeBehaviourIconPulse(5.0,owner));

        //Assign the list
        behaviours = lBehaviours;

        // These offsets stay zero unless parseProperties runs with an owner, and then the emitter
        // sits exactly on the node.
        offsetX = 0.0f; offsetY = 0.0f;
    }

    @Override
    public void parseProperties(HashMap<String, Object> properties) {
        //Parse the emitter class name
        emitterClassName = (String)properties.get("emitterClassName");
        // A missing or empty emitter class name fails here, before any emitter properties are
        // built.
        if(emitterClassName == null || emitterClassName.length() == 0){
            throw new IllegalStateException("Unable to obtain emitter class");
        }

        //Create a node properties dictionary
        nodeProperties = new HashMap<String, Object>(2);

        //Create a dictionary for the object properties
        HashMap<String, Object> objectProps = new HashMap<String, Object>(2);

        //Grab the corner highlight image
        String cornerHighlight = (String)properties.get("cornerHighlightImage");
        if(cornerHighlight != null) {
            objectProps.put("image", cornerHighlight);
        }

        //Assign the identifier
        objectProps.put("identifier", "cornerHighlight");

        //Assign the duration
        objectProps.put("duration", 1.0f);

        //Grab the content scale factor
        SceneNode scenenode = getNode();
        // Without an owner, the highlight uses scale factor 1 and the emitter diameter falls back
        // to 1 * 2 = 2.
        float contentScaleFactor = 1.0f; if(scenenode != null){contentScaleFactor = DeviceUtils.contentScaleFactor(scenenode.getContext());}

        //Set the size of the highlight
        objectProps.put("scaleX", 20.0f * contentScaleFactor);
        // The highlight size follows the display density: a content scale factor of 2 gives 40 by
        // 40.
        objectProps.put("scaleY", 20.0f * contentScaleFactor);

        //Set the alpha of the object
        objectProps.put("targetAlphaMult", 0.0f);

        //Set the scale factor
        objectProps.put("scaleFactor",1.01f);

        //Rotate the object
        objectProps.put("rotateZ",(float)Math.toRadians(90));

        //Create a dictionary for the audio properties
        HashMap<String,Object> audioProperties = new HashMap<String, Object>(2);

        //Assign the name and extension
        audioProperties.put("name","bubble_highlight");
        audioProperties.put("extension","wav");

        //Assign the audio
        objectProps.put("audio",audioProperties);

        //Check to see if we have a parent view
        if(properties.containsKey("parentview")){
            objectProps.put("parentview",(ViewGroup)properties.get("parentview"));
        }

        //Add the object properties
        nodeProperties.put("objectProperties",objectProps);

        //Set the corner
        OfferSession.OffersCorner offerCorner = OfferSession.OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        // A value under "corner" must be an OffersCorner. If the key is present but holds null,
        // the switch in setCornerOffset throws NullPointerException.
        if(properties.containsKey("corner")){offerCorner = (OfferSession.OffersCorner) properties.get("corner");}

        //Set the corner's offset
        setCornerOffset(offerCorner);

        //Lock the duration
        nodeProperties.put("duration",Float.MAX_VALUE);

        //Set the number of objects to emit per second
        nodeProperties.put("numberOfObjectsToEmitPerSecond", 0.2f);

        //Set the emitter to only have one object at a time
        nodeProperties.put("maximumNumberOfObjectsActive",1);

        //Set the total number of objects the emitter may emit
        nodeProperties.put("maximumNumberOfObjectsToEmit", 1000);

        //Grab the scenenode diameter
        float diameter = 1.0f; if(scenenode != null){diameter = scenenode.radius();}

        //Calculate the diameter
        diameter *= 2.0f;

        //Assign the diameter
        nodeProperties.put("diameter", diameter);

        //Set the emitter type
        nodeProperties.put("type", EmitterNode.EmitterType.ET_POINT);

        //Lastly preparse the properties
        for(Behaviour b : behaviours){
            // Behaviours get the raw incoming properties, not the emitter dictionary built above.
            b.parseProperties(properties);
        }
    }

    /**
     * Method that sets the offset for a corner
     * @param corner Corner to use
     */
    private void setCornerOffset(OfferSession.OffersCorner corner ){

        //Init the angle
        float angle = 335.0f;

        //Check the corner
        switch (corner){
            // Angles are in degrees, and any corner not listed keeps 335 (bottom right). Offsets
            // use sin for x and cos for y, so 0 degrees points along +y.
            case OFFERS_CORNER_BOTTOM_LEFT: angle = 25.0f; break;
            case OFFERS_CORNER_TOP_RIGHT: angle = 205.0f; break;
            case OFFERS_CORNER_TOP_LEFT: angle = 115.0f; break;
        }

        //Convert to radians
        angle = (float)Math.toRadians(angle);

        //Grab the scenenode
        SceneNode scenenode = getNode();
        if(scenenode != null) {

            //Offset from the corner
            offsetX = (float) Math.sin(angle) * scenenode.radius() * 0.8f;
            // With radius 100 at the bottom right, sin 335° ≈ -0.42 and cos 335° ≈ 0.91 give an
            // offset of about (-34, 72). The radius is read only here, so later size changes do
            // not move the emitter.
            offsetY = (float) Math.cos(angle) * scenenode.radius() * 0.8f;

        }

    }

    @Override
    public void touchesBegan(MotionEvent event, View view) {

    }

    @Override
    public void touchesMoved(MotionEvent event, View view) {

    }

    @Override
    public void touchesCancelled(MotionEvent event, View view) {

    }

    /**
     * A touch that ends after a pan leaves with a push via "release". A touch that ends with no
     * pan asks for "releasewithvelocity", the same as a tap.
     */
    @Override
    public void touchesEnded(MotionEvent event, View view) {

        //If we have panned then we need to do
        //a couple of things...
        if(hasPanned){

            //Grab the last point touched
            PointF boundsPoint = new PointF(event.getX(), event.getY());

            //Grab the last point touched again
            PointF endSpace = new PointF(event.getX(), event.getY());

            //Calculate the velocity from the touch points
            float velocityX = (boundsPoint.x - endSpace.x);
            float velocityY = (boundsPoint.y - endSpace.y);

            //Check to see if we have to "invert" the velocity in the y axis
            if(invertedYAxis){
                velocityY = -velocityY;
            }

            //Check to see if we have to "invert" the velocity in the x axis
            if(invertedXAxis){
                velocityX = -velocityX;
            }

            //Add the magnitudes of the previous touched delta
            velocityX += panDelta.x;
            // panDelta holds the last pan step and is set in the same branch that sets hasPanned.
            velocityY += panDelta.y;

            //Halve the magnitude
            velocityX = velocityX * 0.5f;
            // Halving averages the release term with the last pan step: a release term of (2, 0)
            // and a last step of (10, -6) give (6, -3).
            velocityY = velocityY * 0.5f;

            //Create a new direction vector
            PointF direction = new PointF(velocityX, velocityY);

            //Apply a movement delta first
            moveNode(direction);

            //Apply the velocity
            applyVelocity(direction);

            //Set the next state to be that of free roam
            nextState = "release";

        }else{

            //Set the next state to be a release state
            nextState = "releasewithvelocity";

        }

    }

    @Override
    public void gestureRecognized(GestureRecognizer gesture) {

        //Check if we are handling tap events
        if (gesture instanceof TapGestureRecognizer) {

            nextState = "releasewithvelocity";

            //Check if we are handling pan events
        } else if (gesture instanceof PanGestureRecognizer) {

            //Make sure we have panned
            hasPanned = true;

            //Grab the pan gesture recognizer
            PanGestureRecognizer panGesture = (PanGestureRecognizer) gesture;

            //Grab the pan delta
            PointF delta = panGesture.getDelta();

            //Check to see if we have to "invert" the y axis
            if(invertedYAxis){ delta.y = -delta.y; }

            //Check to see if we have to "invert" the x axis
            if(invertedXAxis){ delta.x = -delta.x; }

            //Update the pan delta
            panDelta = delta;

            //And move the scenenode by this delta
            moveNode(delta);
        }

    }

    @Override
    public void enter() {

        //Clear the next state
        nextState = null;

        //Grab the node
        SceneNode node = getNode();

        //Check to see if the node exists
        if(node != null){
            // The breathing in update swings around this entry scale rather than the current one,
            // so it does not drift.
            initialScale = node.scale();
        }

        //Clear the elapsed time
        elapsedTime = 0;

        //Initialise the scale lerp
        scaleLerp = 0.1f;

        //Create an emitter node at the corner offset
        createEmitter();

    }

    /**
     * Method that creates an EmitterNode and places
     * it at the corner offset from this scenenode
     */
    private void createEmitter(){

        //Grab the node
        SceneNode node = getNode();

        //Make sure we have a node
        if(node != null) {

            //Init the position
            PointF position = new PointF(0.0f, 0.0f);

            //Calculate the position by offsetting from the
            //initial postion of this scenenode
            position.x = node.position().x + offsetX;

            //Check to see if we have to "invert" the y axis
            if(invertedYAxis){
                // Only y follows an inversion flag when placing the emitter; x always adds
                // offsetX.
                position.y = node.position().y - offsetY;
            }else{
                position.y = node.position().y + offsetY;
            }

            //Assign the position to the node properties
            nodeProperties.put("position", position);

            //Grab the rotation
            PointF rotation = node.rotation();

            //Assign the rotation
            nodeProperties.put("rotation", rotation);

            //Grab the scale
            PointF scale = node.scale();

            //Assign the scale
            nodeProperties.put("scale", scale);

            //Create the node
            Scenegraph.getInstance().createNode(emitterClassName, true, nodeProperties, node.getContext(), this);
        }

    }

    @Override
    public String update(double timestep, double nominalTimestepFactor) {

        //Grab the scenenode that owns this state
        SceneNode node = getNode();
        if (node == null) {
            // Without an owner nothing animates, but a pending transition is still returned.
            return nextState;
        }

        //Update all behaviours
        for (Behaviour b : behaviours) {
            b.update(timestep, nominalTimestepFactor, this);
        }

        //Index the scale components using sine and cosine
        float scaleX = 5.0f * (float) Math.sin((float) elapsedTime * 0.025f);
        // Each axis swings around the entry scale. X moves by ±5 with a period of about 251
        // (2π/0.025), and y by ±3 with a period of about 63 (2π/0.1). Elapsed time advances by
        // nominalTimestepFactor, not timestep, so these periods count nominal steps.
        float scaleY = 3.0f * (float) Math.cos((float) elapsedTime * 0.1f);

        //Increase the elapsed time
        elapsedTime += nominalTimestepFactor;

        //Create a target scale vector
        PointF targetScale = new PointF(this.initialScale.x + (scaleX / offsetDivisor), this.initialScale.y + (scaleY / offsetDivisor));

        //Grab the node's current scale vector
        PointF currentScale = node.scale();

        //Calculate the delta scale vector based on the lerp
        float deltaX = currentScale.x + (targetScale.x - currentScale.x) * this.scaleLerp;
        float deltaY = currentScale.y + (targetScale.y - currentScale.y) * this.scaleLerp;

        //Increase the speed of the lerping
        if (scaleLerp < 0.9f) {
            // The lerp grows 0.1, 0.15, 0.225, 0.34, 0.51, 0.76, 1.14 and stops after the first
            // value at or above 0.9. From the seventh update on, each step moves 1.14 of the gap.
            scaleLerp *= 1.5f;
        }

        //Set the new delta scale vector
        node.setScale(new PointF(deltaX, deltaY));

        return nextState;

    }

    /**
     * Method that applies a position offset to the node
     * @param offset Offset to be applied
     */
    private void moveNode(PointF offset) {

        //Grab the node
        SceneNode node = getNode();
        if (node == null) {
            return;
        }

        //Alter the x position
        float deltaX = node.position().x + offset.x;

        //Alter the y position
        float deltaY = node.position().y + offset.y;

        //Update the position
        node.setPosition(new PointF(deltaX, deltaY));

    }

    /**
     * Method that applies a movement vector as well as an
     * associated speed to the node
     * @param direction Direction vector to be applied
     */
    private void applyVelocity(PointF direction) {

        //Grab the node
        SceneNode node = getNode();
        if (node == null) {
            return;
        }

        //Update the node direction
        node.setDirection(direction);

        //Apply a speed
        float speed = (float) Math.sqrt((direction.x * direction.x) + (direction.y * direction.y));
        speed *= 30.0f;
        // Speed is 30 times the vector length, capped at 1000. For example, (3, 4) gives 150, and
        // any length above about 33.3 hits the cap.
        speed = Math.min(speed, 1000.0f);

        //Update the node speed
        node.setSpeed(speed);

    }

    @Override
    public void exit() {


        //Grab the scenenode
        SceneNode scenenode = getNode();
        if(scenenode != null){
            //Send the next offer broadcast
            Intent i = new Intent("shownextoffer");
            // The next-offer broadcast goes out on every exit with an owner, whichever state
            // follows.
            LocalBroadcastManager.getInstance(scenenode.getContext()).sendBroadcast(i);
        }

        //Finish off the scenenode
        if(createdNode != null) {
            HashMap<String, Object> properties = new HashMap<String, Object>(1);

            //Assign the duration
            properties.put("duration", 0.0f);

            // The emitter was given a duration of Float.MAX_VALUE (0.2 objects per second, up to
            // 1000). It keeps running until this zero-duration message ends it.
            createdNode.processMessage(properties);

            //Clear the created node
            createdNode = null;

        }
    }

    /**
     * Set whether to invert the y-axis or no
     * @param invertY if set true the y-axis will be inverted. Otherwise it will not be inverted.
     */
    public void setInvertedYAxis(boolean invertY){
        // This flag is read when enter places the emitter and on every pan and release, so a
        // change mid-state affects only later events.
        invertedYAxis = invertY;
    }

    /**
     * Set whether to invert the x-axis or no
     * @param invertX if set true the x-axis will be inverted. Otherwise it will not be inverted.
     */
    public void setInvertedXAxis(boolean invertX){
        invertedXAxis = invertX;
    }

    /**
     * createEmitter passes this state as the delegate, and this callback stores the emitter. If
     * exit runs before the callback, createdNode is still null and the emitter is not told to
     * finish.
     */
    @Override
    public void OnNodeAdded(SceneNode node) {
        //Assign the created node
        createdNode = node;
    }

}
