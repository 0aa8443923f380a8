package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;

import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.DeviceUtils;

import java.util.HashMap;

//--------------------------------------------------------------------------------------------------
/***
 * Defines the popped state and behaviour for the bubble node SceneNode object.  On entering the
 * state a pop emitter is created and the offer activation is broadcast.
 */
public class BubbleNodeStatePop extends BubbleNodeStateImpl
{
    //================================
    // Private data
    //================================
    private String emitterClassName;
    private Offer offer;

    //================================
    // Public functions
    //================================

    //--------------------------------------------------------------------------------------------------
    public BubbleNodeStatePop(SceneNode node)
    {
        super(node);
    }

    //--------------------------------------------------------------------------------------------------
    /***
     * @see BubbleNodeStateImpl
     */
    @Override
    public void parseProperties(HashMap<String, Object> properties)
    {
        Object val;
        // parseProperties must run before enter(), because createEmitter() writes into the map
        // built here.
        emitterProperties = new HashMap<String, Object>(2);
        HashMap<String, Object> objectProps = new HashMap<String, Object>(2);

        emitterClassName = (String) properties.get("emitterClassName");
        // A missing or empty emitter class name is a setup error and stops configuration.
        if (emitterClassName == null  ||  emitterClassName.length() == 0)
            throw new IllegalStateException("Unable to obtain emitter class");

        val = properties.get("popSplashImage");
        if (val != null  &&  val instanceof String)
            objectProps.put("image", val);

        objectProps.put("identifier", "POP");

        // Set up the animation properties
        float duration = 0.35f;     // Lifetime of the pop splash
        float alphaMult = 0.0f;     // When > 0, makes the splash dissapear with transparency anyway
        float scalemult = 1.03f;
        float speed = 0.0f;
        float diameter = 1.0f;

        objectProps.put("duration", duration);
        objectProps.put("speed", speed);

        SceneNode node = getNode();
        float scale = 1.f;
        if (node != null)
        {
            // Splash size is 100 × the content scale, e.g. 200 at scale 2. Without a node it stays
            // 100.
            scale = DeviceUtils.contentScaleFactor(node.getContext());
        }
        objectProps.put("scaleX", 100.f*scale);  // Sets the size of the splash base image
        objectProps.put("scaleY", scale*100.f);
        objectProps.put("targetAlphaMult", alphaMult);
        objectProps.put("scaleFactor", scalemult);

        if (properties.containsKey("parentview"))
        {
            ViewGroup v = (ViewGroup)properties.get("parentview");
            objectProps.put("parentview", v);
        }

        // Set up the emitter properties
        emitterProperties.put("objectProperties", objectProps);
        emitterProperties.put("duration", 2.0f);
        // Combined with both maximum counts of 1, exactly one splash is emitted, on the first
        // frame.
        emitterProperties.put("numberOfObjectsToEmitPerSecond", 1000.0f);   // Set high, so that the single object is released at once
        emitterProperties.put("maximumNumberOfObjectsActive", 1);
        emitterProperties.put("maximumNumberOfObjectsToEmit", 1);
        // Taken from the node's radius at parse time. Without a node it falls back to 1, giving a
        // diameter of 2.
        if (node != null)
            diameter = node.radius();
        emitterProperties.put("diameter", diameter * 2.0f);
        emitterProperties.put("type", EmitterNode.EmitterType.ET_POINT);
    }

    //--------------------------------------------------------------------------------------------------
    public void setOffer(Offer offer)
    {
        this.offer = offer;
    }


    //================================
    // Callback functions for State
    //================================

    //--------------------------------------------------------------------------------------------------
    /***
     * @see BubbleNodeStateImpl
     */
    @Override
    public void enter()
    {
        resetState();
        createEmitter();
        sendActivateBroadcast();
    }

    //--------------------------------------------------------------------------------------------------
    /***
     * @see BubbleNodeStateImpl
     */
    @Override
    public void exit()
    {
        // Ends the activation begun by the floating state's tap. Every floating node's receiver
        // re-enables activation on this.
        sendTransactionEnd();
    }

    //--------------------------------------------------------------------------------------------------
    /***
     * @see BubbleNodeStateImpl
     */
    @Override
    public String update(double timestep, double timestepFactor)
    {
        // Always returns null, so this state never requests a transition itself.
        return null;
    }


    //================================
    // Private functions
    //================================

    //--------------------------------------------------------------------------------------------------
    private void resetState()
    {
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Creates the bubble node particle emitter that releases the particles on pop.
     */
    private void createEmitter()
    {
        SceneNode node = getNode();
        if (node != null)
        {
            // Position, rotation and scale are captured on entry, so the splash starts where the
            // bubble is.
            emitterProperties.put("position", node.position());
            emitterProperties.put("rotation", node.rotation());
            emitterProperties.put("scale", node.scale());
            Scenegraph.getInstance().createNode(emitterClassName, true, emitterProperties, node.getContext());
        }
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Sends a broadcast event notifying that an offer has been activated.
     */
    private void sendActivateBroadcast()
    {
        SceneNode node = getNode();
        if (node != null)
        {
            // Send a notification to forward this event across
            Intent intent = new Intent("activateoffer");
            // Receivers identify the bubble by its hash code.
            intent.putExtra("ownerhashcode", node.hashCode());
            LocalBroadcastManager.getInstance(node.getContext()).sendBroadcast(intent);
        }
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Notifies clients that the activation sequence of the offer is complete.
     */
    private void sendTransactionEnd()
    {
        SceneNode node = getNode();
        if (node == null)
            return;

        // Notify clients that the activation event has completed and we can interact with this
        // offer again.
        Intent intent = new Intent("offerActivationTransactionEnd");
        intent.putExtra("ownerhashcode", node.hashCode());
        LocalBroadcastManager.getInstance(node.getContext()).sendBroadcast(intent);
    }

    //================================
    // Private data
    //================================
    private HashMap<String, Object> emitterProperties;
}
