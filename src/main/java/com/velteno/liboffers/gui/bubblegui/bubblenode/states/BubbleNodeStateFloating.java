package com.velteno.liboffers.gui.bubblegui.bubblenode.states;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.velteno.liboffers.gui.bubblegui.bubblenode.BubbleNode;
import com.velteno.liboffers.gui.interaction.TouchEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureEvents;
import com.velteno.liboffers.gui.interaction.gestures.GestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.PanGestureRecognizer;
import com.velteno.liboffers.gui.interaction.gestures.TapGestureRecognizer;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Random;

//--------------------------------------------------------------------------------------------------
/***
 * Defines the floating state and behaviour of a bubble node object.  When in the floating state
 * the bubble is moving across the screen, bouncing off objects (including the edges of the screen)
 * and drifting off in one direction over time.
 */
public class BubbleNodeStateFloating extends BubbleNodeStateImpl implements TouchEvents, GestureEvents
{
    //================================
    // Private data
    //================================
    private FloatingReceiver receiver;
	/**
	 * Each key is read by update(): null keeps this state, a name switches to that state.
	 */
	private String pendingState;            // Indicates what the next state will be if we have to change
	private double wobblePhase;             // Tracks the size scale adjustment over time in order to pulse the scale for the wobble effect
	private float[] wobbleX = new float[2]; // [0] Frequency of X axis pulse, [1] Max size of X axis pulse
	private float[] wobbleY = new float[2]; // [0] Frequency of Y axis pulse, [1] Max size of Y axis pulse
	/**
	 * [0] Frequency and [1] amplitude of the scale pulse after hitting another node. The amplitude
	 * is multiplied by bounceStrength.
	 */
	private float[] collisionWobble = new float[2];
	private float[] angleChangeAmounts = new float[3]; // Amount to change the angle of the directional steer timer, in degrees
	/**
	 * Starts at 0 unless parseProperties sets it. At 0, angleChangeTimer is also 0, so any
	 * positive step picks a new steer angle every frame.
	 */
	private float angleChangeTime;       // Time between angle direction changes, in seconds
	private final float baseScale = 1.0f;   // The base size of the icon/node for calculating wobble pulses
	private PointF originalScale;           // Scale that we started wobbling from
	private float floatingTimer;            // While greater than zero, bounds checks, node collisions and directional wobble are disabled.
	private float speedDampen;
	private float angleChangeTimer;         // Time until the steer angle is changed again
	/**
	 * Heading offset in radians, picked in wobbleDirection and kept until the next pick. Its sign
	 * is random.
	 */
	private float steerAngle;
	private float steerTimer;
	/**
	 * Set when the heading is flipped by an edge or pushed by a pan. It makes wobbleDirection pick
	 * a fresh steer angle on its next run.
	 */
	private boolean directionChanged;
	/**
	 * Asks the next non-touching update to start an edge bounce. It is set by screen-edge hits and
	 * by taps that do not pop.
	 */
	private boolean edgeCollided;
	private boolean angleChangeEnabled;
	private float scaleRate;                // Specifies the rate at which the current scale eases to the target size
	private boolean invertedYAxis;          // If true, inverts the direction of Y translation based on a gesture input
	private boolean invertedXAxis;          // If true, inverts the direction of X translation based on a gesture input
	private PopMethod popMethod;            // Specifies how the bubble should either change state to popped
	private final Random random = new Random();
	private boolean canActivate;            // Indicates if we can activate this offer (not true if there is a pending transaction for this offer)
	private boolean touching;               // Indicates if the node is currently being touched
	private boolean panning;                // Indicates if we are panning or not
	/**
	 * Strength of the current scale bounce, from 0 to 1: 0.6 for edges, 1.0 for node hits. It also
	 * selects the steer amount in wobbleDirection.
	 */
	private float bounceStrength;
	private float bounceTimer;
	private float bounceDuration;
	private float iconBounceDuration;
	private float iconBounceTimer;
	private float popAnimDuration;
	private float popAnimTimer;
	private PointF iconBounceDirection;
	private SceneNode collidedNode;         // Most recent node we collided with
	private PointF panDelta;                // Most recent pan offset
	
	/**
	 * Defaults set here can be overridden by parseProperties. enter() resets only the per-visit
	 * timers and flags, so overrides survive re-entry.
	 */
	public BubbleNodeStateFloating(SceneNode _node)
	{
		super(_node);
		
		// Set default properties
		popMethod = PopMethod.TAP;
		wobbleX[0] = 2.25f;
		wobbleX[1] = 10.25f;
		wobbleY[0] = 4.75f;
		wobbleY[1] = 8.75f;
		collisionWobble[0] = 50.0f;
		collisionWobble[1] = 5.0f;
		floatingTimer = 1.5f;
		angleChangeAmounts[0] = 35.0f;    // Set how many degrees the directional wobble can shift by when at full speed
		angleChangeAmounts[1] = 15.0f;    // Set how many degrees the directional wobble can shift by when bouncing
		angleChangeAmounts[2] = 0.0f;     // Set how many degrees the directional wobble can shift by when bouncing strongly
		speedDampen = 0.9f;               // Used to limit the speed change over time in relation to the target speed (0.0 = instant, 1.0 = no change)
		angleChangeEnabled = true;        // If true, enables the bubble motion to wobble in addition to straight
		directionChanged = false;
		edgeCollided = false;
		canActivate = true;
	}

    //--------------------------------------------------------------------------------------------------
    /***
     * Main method used to set up the state object parameters, which is passed in a hashmap including
     * any available properties to support
     * @param properties HashMap instance which containing properties by string key.
     */
    @Override
	public void parseProperties(HashMap<String, Object> properties)
	{
        // A key is applied only if it is present with the expected boxed type. A Double or Integer
        // under a float key is ignored and the default stays.
        Object val;

        val = properties.get("floatingPopMethod");
        if (val != null && val instanceof PopMethod)
            popMethod = (PopMethod)val;

        val = properties.get("floatingWobbleXFrequency");
        if (val != null && val instanceof Float)
            wobbleX[0] = (Float)val;

        val = properties.get("floatingWobbleXAmplitude");
        if (val != null && val instanceof Float)
            wobbleX[1] = (Float)val;

        val = properties.get("floatingWobbleYFrequency");
        if (val != null && val instanceof Float)
            wobbleY[0] = (Float)val;

        val = properties.get("floatingWobbleYAmplitude");
        if (val != null && val instanceof Float)
            wobbleY[1] = (Float)val;

        val = properties.get("collisionToNodeFrequency");
        if (val != null && val instanceof Float)
            collisionWobble[0] = (Float)val;

        val = properties.get("collisionToNodeAmplitude");
        if (val != null && val instanceof Float)
            collisionWobble[1] = (Float)val;

        val = properties.get("floatingAngleChangeEnabled");
        if (val != null && val instanceof Boolean)
            angleChangeEnabled = (Boolean)val;

        val = properties.get("floatingAngleChange");
        if (val != null && val instanceof Float)
            angleChangeAmounts[0] = (Float)val;

        val = properties.get("floatingAngleChangeTime");
        if (val != null && val instanceof Float)
            angleChangeTime = (Float)val;

        val = properties.get("floatingSpeedDampen");
        if (val != null && val instanceof Float)
            speedDampen = (Float)val;
    }

    //--------------------------------------------------------------------------------------------------
    /**
     * Called when this state is entered.  Sets the next transition state and also registers to
     * recieve global broadcast messages.
     */
    @Override
	public void enter()
	{
		OffersLog.d("Bubble-FloatingState", "Enter");
		touching = false;
		panning = false;
		pendingState = null;

		// Get the owning node
	    SceneNode node;
	    // The node is held weakly and may already be gone, so every use below is guarded.
	    node = getNode();
	    if (node != null)
	    {
	    	// Allow collisions with other nodes to change this node's direction and speed
	    	node.setAllowCollisionChanges(true);
	    }

	    // Initialise all state members to default
	    wobblePhase = 0;
	    // Start easing slowly. applyWobbleScale grows scaleRate by 10% per call, so 0.05 passes
	    // 0.9 after 31 calls (about 0.96).
	    scaleRate = 0.05f;
	    bounceStrength = 0.0f;
		bounceTimer = 0.0f;
		bounceDuration = 0.0f;
		iconBounceDuration = 0.0f;
		iconBounceTimer = 0.0f;
		popAnimDuration = 0.0f;
		popAnimTimer = 0.0f;
		iconBounceDirection = new PointF(0.0f, 0.0f);
		collidedNode = null;
		steerTimer = 0.0f;
		angleChangeTimer = 0.0f;
		directionChanged = false;
		edgeCollided = false;
		// For 1.5 seconds after entry, edge bounces, node collisions and steering are skipped.
		floatingTimer = 1.5f;
		canActivate = true;
		resetSteer();  // Reset the steer properties

	    // Register to receive broadcast messages
	    if (node != null)
	    	receiver = new FloatingReceiver(this, node.getContext());
	}

    //--------------------------------------------------------------------------------------------------
	@Override
	public void exit()
	{
		// Reset the icon position (only bubble nodes have icons)
		SceneNode node;
		node = getNode();
		if (node != null)
		{
			// Clears any icon offset left by an icon bounce that had not finished.
			if (node instanceof BubbleNode)
				((BubbleNode)node).setIconOffset(new PointF(0.0f, 0.0f));

			// Collisions no longer change this node's direction and speed
	    	node.setAllowCollisionChanges(false);
		}
		
		// Unregister any handlers
		if (receiver != null)
		{
			receiver.unregister();
			receiver = null;
		}
	}
	
    //--------------------------------------------------------------------------------------------------
	// Dismisses the offer when the global dismissOffers message is recieved
	private void onDismissOffers(Intent intent)
	{
		// Picked up by the next update() as the state to switch to.
		pendingState = "fadeoff";
	}

    //--------------------------------------------------------------------------------------------------
	// Once an offer is being activated elsewhere, we cannot interact with this offer.
	private void onActivationBegin(Intent intent)
	{
		SceneNode node = getNode();
		if (node != null)
		{
			// Only the node whose hash matches is blocked. A broadcast without the extra reads as
			// 0.
			int hashcode = intent.getIntExtra("ownerhashcode", 0);
			if (hashcode == node.hashCode())
				canActivate = false; // We will be ignored until the activation is complete.
		}
	}

    //--------------------------------------------------------------------------------------------------
    // Once the activation sequence is complete, we can interact with this offer again.
	private void onActivationEnd(Intent intent)
	{
		// Re-enables activation on any end broadcast, whichever node it names.
		canActivate = true;
	}

    //--------------------------------------------------------------------------------------------------
	private void resetSteer()
	{
	}

    //--------------------------------------------------------------------------------------------------
	private void resetBounce()
	{
	}

    //--------------------------------------------------------------------------------------------------
    // If we are in touch mode for this node, check what type of gesture this is and action it.
	@Override
	public void touchesBegan(MotionEvent _touches, View _view)
	{
		// While touched, update() stops moving the node so the finger controls its position.
		// Collisions are off so other nodes cannot push it.
		touching = true;
		panning = false;
		SceneNode node = getNode();
		if (node != null)
			node.setCollisionEnabled(false);
		// Cancels any running bounce so touch easing starts from rest.
		bounceStrength = 0.0f;
		bounceTimer = 0.0f;
		bounceDuration = 0.0f;
		scaleRate = 0.1f;
		// Reset so a tap without a pan does not reuse an old pan offset.
		panDelta = new PointF(0.0f, 0.0f);
	}

    //--------------------------------------------------------------------------------------------------
	@Override
	public void touchesMoved(MotionEvent _touches, View _view)
	{
	}

    //--------------------------------------------------------------------------------------------------
	@Override
	public void touchesEnded(MotionEvent _touches, View _view)
	{
		// If we were panning, transform the direction and velocity of the node to respond based on the final panned position
		if (panning)
		{
			PointF touch = new PointF(_touches.getX(), _touches.getY());
			PointF last = new PointF(_touches.getX(), _touches.getY());
			float cdx = (touch.x - last.x);
			float cdy = (touch.y - last.y);

			if (invertedYAxis)
				cdy = -cdy;
			if (invertedXAxis)
				cdx = -cdx;

			// Adds the most recent pan step, which was already inverted when recorded, so the
			// release carries the drag's last motion.
			cdx += panDelta.x;
			cdy += panDelta.y;

			// Example: a last pan step of (10, -4) moves the node a further (5, -2) and gives
			// speed sqrt(29) × 30 ≈ 161.6.
			final float normalisationRatio = 0.5f; // Rate at which panning translates into velocity
			PointF d = new PointF(cdx * normalisationRatio, cdy * normalisationRatio);
			translateNode(d);
			applyVelocity(d);
			// Forces a fresh steer angle for the new heading.
			directionChanged = true;
		}

		touching = false;
		SceneNode node = getNode();
		if (node != null)
			node.setCollisionEnabled(true);
		scaleRate = 0.1f;
	}

    //--------------------------------------------------------------------------------------------------
	@Override
	public void touchesCancelled(MotionEvent _touches, View _view)
	{
		touching = false;
		SceneNode node = getNode();
		if (node != null)
			node.setCollisionEnabled(true);
		scaleRate = 0.1f;
	}

    //--------------------------------------------------------------------------------------------------
	@Override
	public void gestureRecognized(GestureRecognizer _gestureRecognizer)
	{
		// Pans move the node directly on each recognised step. Taps pop with TAP, or only bounce
		// with EXPAND or while another activation is pending.
		if (_gestureRecognizer instanceof PanGestureRecognizer)
		{
			panning = true;
			PanGestureRecognizer panRecognizer = (PanGestureRecognizer)_gestureRecognizer;
			PointF p;
			// The returned point itself is negated when an axis is inverted, then stored as
			// panDelta.
			p = panRecognizer.getDelta();
			
			// Translate the physical position of the node to match the finger location
			if (invertedYAxis)
				p.y = -p.y;
			if (invertedXAxis)
				p.x = -p.x;
			
			// Record the offset so we can adjust the directional ease type wobble
			panDelta = p;
			
			translateNode(p);

			scaleRate = 0.1f;
		}
		else if (_gestureRecognizer instanceof TapGestureRecognizer)
		{
			if (popMethod == PopMethod.EXPAND)
				edgeCollided = true;
			else if (popMethod == PopMethod.TAP)
			{
				// Make sure we are allowed to activate the offer
				if (canActivate)
				{
					SceneNode node;
					node = getNode();
					if (node != null)
					{
					    // Notify clients that we want to begin an activation event
					    Intent intent = new Intent("offerActivationTransactionBegin");
					    intent.putExtra("ownerhashcode", node.hashCode());
					    LocalBroadcastManager.getInstance(node.getContext()).sendBroadcast(intent);
						
						pendingState = "pop";
					}
				}
				else
					edgeCollided = true;
			}
		}
	}

    //--------------------------------------------------------------------------------------------------
    /**
     * Translates the node based on the point object being passed in.
     * @param _t
     */
	private void translateNode(PointF _t)
	{
		// Translate the physical position of the node to match the finger location
		SceneNode node;
		node = getNode();
		if (node != null)
		{
			float newx = node.position().x + _t.x;
			float newy = node.position().y + _t.y;
			node.setPosition(new PointF(newx, newy));
		}
	}

    //--------------------------------------------------------------------------------------------------
    /**
     * Sets the scenegraph node direction and also sets its speed to a maximum of 1000.
     * @param direction
     */
	private void applyVelocity(PointF direction)
	{
		SceneNode node;
		node = getNode();
		if (node != null)
			node.setDirection(direction);
		
	    // The direction is stored as given, not normalised. Speed is 30 × its length, capped at
	    // 1000: (3, 4) gives 150, and any length above 33.3 hits the cap.
	    float length = (float)Math.sqrt((direction.x * direction.x) + (direction.y * direction.y));

	    float velocityMult = 30.0f;
	    float speed = length * velocityMult;

	    if (node != null)
	    	node.setSpeed(Math.min(speed, 1000.0f));
	}

    //--------------------------------------------------------------------------------------------------
    @Override
	public String update(double timestep, double timestepFactor)
    {
    	// Returns null to stay in this state, or the name of the next state.
    	SceneNode node = getNode();
    	if (node == null)
    		return null;
    	
    	// While touched, only the scale wobble and icon offset keep animating. Position changes
    	// come from pan translation alone.
    	if (!touching)
    	{
    		Context context = node.getContext();
		    RectF screenbounds = DeviceUtils.screenbounds(context);
		    PointF position = node.position();
		    PointF direction = node.direction();
		    PointF velocity = node.velocity();
		    float velx = velocity.x;
		    float vely = velocity.y;
		    
    		// Movement per frame is velocity × timestep × the per-axis screen factor. Example:
    		// velocity.x 120, step 0.016 and factor 1.5 advance x by 2.88.
    		PointF screenSizeFactors = DeviceUtils.nominalScreenSizeScaleFactorsComparedToiOS(screenbounds, DeviceUtils.isRunningOnTabletDevice(context));
		    
		    float newx = position.x + velx * (float)timestep * screenSizeFactors.x;
		    float newy = position.y + vely * (float)timestep * screenSizeFactors.y;
		    
		    // Check if the object is up against the boundaries of the screen - if so, adjust the direction accordingly
		    final float fuzzfactor = 0.0f;
		    float radius = node.radius();
		    
		    // Bounds, collision and steer logic waits until the entry grace timer has run out.
		    if (floatingTimer <= 0.0f)
		    {
			    if ((newx - radius) < (0.0f - fuzzfactor))
			    {
			    	// A heading is flipped only if it still points outward. A node already turning
			    	// back is not flipped again while it still overlaps the edge.
			    	if (direction.x < 0.0f)
			    	{
			    		OffersLog.d("Bubble-FloatingState", "BOUNDSCOLLISION - HORIZONTAL");
			    		direction.x = -direction.x;
			    		edgeCollided = true;
			    		directionChanged = true;
			    	}
			    }
			    else if ((newx + radius) > (screenbounds.right + fuzzfactor))
			    {
			    	if (direction.x > 0.0f)
			    	{
				    	OffersLog.d("Bubble-FloatingState", "BOUNDSCOLLISION - HORIZONTAL");
				    	direction.x = -direction.x;
				    	edgeCollided = true;
				    	directionChanged = true;
			    	}
			    }
			    
			    if ((newy - radius) < (0.0f - fuzzfactor))
			    {
			    	if (direction.y < 0)
			    	{
				    	OffersLog.d("Bubble-FloatingState", "BOUNDSCOLLISION - VERTICLE");
				    	direction.y = -direction.y;
				    	edgeCollided = true;
				    	directionChanged = true;
			    	}
			    }
			    else if ((radius + newy) > (screenbounds.bottom + fuzzfactor))
			    {
			    	if (direction.y > 0)
			    	{
				    	OffersLog.d("Bubble-FloatingState", "BOUNDSCOLLISION - VERTICLE");
				    	direction.y = -direction.y;
				    	edgeCollided = true;
				    	directionChanged = true;
			    	}
			    }
			    
			    // Check collisions - only when not within the timeframe specified when first floating to disable collision checking
			    SceneNode collision;
			    // The last node hit is ignored until its bounce ends, when applyWobbleScale clears
			    // collidedNode. This stops two overlapping nodes from re-colliding every frame.
			    collision = Scenegraph.getInstance().nodeCollision(node);
			    if (collision != null)
			    {
			    	if (collision != collidedNode) // Ignore the most recent bubble we collided with
			    	{
			    	    direction = collideWith(collision);
			    	    resetBounce();
			    	}
			    }

			    // Update the wobble pulse value - this is used to influence the directional ease motion
			    if (angleChangeEnabled)
			    	direction = wobbleDirection(direction, timestep);
			}

		    // If we are against an edge, make sure we change the direction and bounce in the same frame
		    if (edgeCollided)
		    {
		    	OffersLog.d("Bubble-FloatingState", "EDGECOLLISION");
		    	// This also runs during the grace period, so a tap that set edgeCollided bounces
		    	// at once.
		    	startEdgeBounce();
		    	resetBounce();
		    	edgeCollided = false;
		    }
		    
		    // Decrement the floating timer that disables some bouncing effects
		    if (floatingTimer > 0.0f)
		    	floatingTimer -= timestep;
		    
			// Adjust the position and direction
			node.setDirection(direction);
			// newx and newy come from the velocity read at the top of this update, before any
			// heading change above.
			node.setPosition(new PointF(newx, newy));
			
			// Update the speed - always eases back towards the target speed
			BubbleNode bubbleNode = (BubbleNode)node;
			// Only BubbleNode owners are supported here. Any other SceneNode throws
			// ClassCastException.
			float targetSpeed = bubbleNode.targetSpeed();
			float speed = node.speed();
			float speedChange = targetSpeed - speed;
			
			// Each nominal frame closes (1 - speedDampen) of the gap. With 0.9, speed 300, target
			// 100 and timestepFactor 1, the new speed is 280.
			speed += (float)((speedChange * (1.0 - speedDampen) * (float)timestepFactor)); // speedDampen limits the speed change
			node.setSpeed(speed);
    	}
		
		// Wobble the node (increases and decreases the scale)
		applyWobbleScale(timestep, timestepFactor);
		
		// Apply the icon movement based on a dislocation in X or Y based on a friction type fade-out.  Triggered when colliding with a bubble node.
		if (iconBounceTimer > 0.0f)
			animateIconOffset(timestep);

		return pendingState; // If not null, will be the new state to change to
    }

    //--------------------------------------------------------------------------------------------------
    // Rotates the motion angle of the bubble to give a wobble effect.
	private PointF wobbleDirection(PointF direction, double timestep)
	{
		// Steers the heading by a small random angle that holds until angleChangeTimer elapses. A
		// stronger bounce allows less steering.
		SceneNode node = getNode();
		if (node == null)
			return direction;
		
		float angleChange = angleChangeAmounts[0];
		// Strength above 0.6 (node hits start at 1.0) uses angleChangeAmounts[2], which defaults
		// to 0, so there is no steering just after a collision. Edge bounces at exactly 0.6 use
		// [1].
		if (bounceStrength > 0.0f)
		{
			if (bounceStrength > 0.6f)
				angleChange = angleChangeAmounts[2];
			else
				angleChange = angleChangeAmounts[1];
		}
		
		// atan2(x, y) measures from the +Y axis, matching the sin/cos order used to rebuild the
		// vector below.
		float directionAngle = (float)Math.atan2(direction.x, direction.y);
		float curSpeed = node.speed();
		float targetSpeed = ((BubbleNode)node).targetSpeed();
		// Moving faster than target both enlarges the turn and shortens the time until the next
		// pick.
		float speedRatio = curSpeed / targetSpeed;
		double nominalAngle = Math.toRadians(angleChange);
		float normalisedAngle;

		// Pick a new steer angle when the direction changed or the angle change time has passed
		steerTimer += timestep;
		if (directionChanged || (steerTimer > angleChangeTimer))
		{
			// Fixed for the whole interval. Example: 35 degrees and a 0.016 s step give about
			// 0.0098 radians per frame.
			steerAngle = (float)(nominalAngle * timestep);
			if (random.nextInt(100) > 50)
				steerAngle = -steerAngle;
			angleChangeTimer = angleChangeTime / speedRatio;
			steerTimer = 0.0f;
			directionChanged = false;
		}
		normalisedAngle = steerAngle;

		float finalDirectionAngle = directionAngle + normalisedAngle * speedRatio;

		float cosval = (float)Math.cos(finalDirectionAngle);
		float sinval = (float)Math.sin(finalDirectionAngle);
		float x = sinval;
		float y = cosval;
		// Always a unit vector, so any magnitude in the incoming direction is dropped.
		direction = new PointF(x, y);
		
		return direction;
	}

    //--------------------------------------------------------------------------------------------------
	private void startEdgeBounce()
	{
		// Edge bounce: strength 0.6 for 0.5 s. scaleRate 0.5 makes the scale follow the pulse
		// quickly.
		bounceStrength = 0.6f;
		bounceDuration = 0.5f;
		bounceTimer = bounceDuration;
		wobblePhase = 0.0;
		scaleRate = 0.5f;
	}

    //--------------------------------------------------------------------------------------------------
	// Deflects this node and the node it collided with away from each other and shares out their speed
	private PointF collideWith(SceneNode _node)
	{
		// Blends each node's heading halfway towards the line between their centres, pushing them
		// apart. The other node changes only if it allows collision changes.
		PointF newDirection = new PointF(0.0f, 0.0f);
		SceneNode node = getNode();
		if (node == null)
			return newDirection;
		
		// Get the vector between the two nodes on collision, then force opposite directions on non-unit velocities (converted to unit directions)
		float dx = (node.position().x - _node.position().x);
		float dy = (node.position().y - _node.position().y);
		float length = (float)Math.sqrt(dx * dx + dy * dy);
	    dx /= length;
	    dy /= length;
	    // Example: own direction (1, 0) and push (0, 1) give (0.5, 0.5).
	    float elasticity = 0.5f; // Blend factor between the current direction and the collision direction
	    
	    float xval = node.direction().x + (dx - node.direction().x) * elasticity;
	    float yval = node.direction().y + (dy - node.direction().y) * elasticity;
	    newDirection = new PointF(xval, yval);

	    float _objNodeDirX = -dx;
	    float _objNodeDirY = -dy;
	    
	    _objNodeDirX = _node.direction().x + (_objNodeDirX - _node.direction().x) * elasticity;
	    _objNodeDirY = _node.direction().y + (_objNodeDirY - _node.direction().y) * elasticity;
	    if (_node.allowCollisionChanges() == true)
		    _node.setDirection(new PointF(_objNodeDirX, _objNodeDirY));
	    
	    // Set the speed also
	    float speedChange = 0.5f;
	    // Half the speed difference goes to the other node, capped at 1000, and is taken from this
	    // one, never below its target speed. Speeds 400 and 200 both become 300.
	    float speedStealFactor = (Math.abs(node.speed() - _node.speed())) * speedChange;
	    float newSpeed = _node.speed() + speedStealFactor;
	    if (_node.allowCollisionChanges() == true)
	    	_node.setSpeed(Math.min(newSpeed, 1000.0f));
	    
	    // Update the speed of this current bubble
	    newSpeed = node.speed() - speedStealFactor;
	    if (newSpeed > 1000.0f)
	    	newSpeed = 1000.0f;
	    else if (newSpeed < ((BubbleNode)node).targetSpeed())
	    	newSpeed = ((BubbleNode)node).targetSpeed();
	    node.setSpeed(newSpeed);
	    
	    bounceStrength = 1.0f;
		bounceDuration = 0.75f;
		bounceTimer = bounceDuration;
		scaleRate = 0.5f;

		// Start the coin or icon effect
		iconBounceDuration = 1.5f;
		iconBounceTimer = iconBounceDuration;
		// The icon shakes along the collision normal, pointing away from the other node.
		iconBounceDirection = new PointF(dx, dy);
		collidedNode = _node;
		
		return newDirection;
	}
	
    //--------------------------------------------------------------------------------------------------
	private void applyWobbleScale(double timestep, double timestepFactor)
	{
		// Each frame uses one pulse (collision bounce, pop animation or idle wobble), then eases
		// the scale towards originalScale plus that pulse. setOriginalScale must have been called
		// first.
		SceneNode node = getNode();
		if (node == null)
			return;
		
	    float wobbleXScale = 0.0f;
	    float wobbleYScale = 0.0f;
	    
	    if (bounceTimer > 0.0f)
	    {
	    	// Calculate collision fade out wobble
	    	float frequency = collisionWobble[0];
	    	float pulseSize = collisionWobble[1];
	    	float pulseSizeX = pulseSize * bounceStrength;
	    	float pulseSizeY = pulseSize * bounceStrength;
	    	
		    // wobblePhase grows by timestepFactor per call and is read as degrees. With frequency
		    // 50, the pulse completes a cycle every 7.2 phase units.
		    float wobblePhaseX = (float)Math.toRadians(wobblePhase);
		    float wobblePhaseY = wobblePhaseX;
		    wobbleXScale = (float)Math.sin(wobblePhaseX * frequency) * pulseSizeX;
		    wobbleYScale = (float)Math.sin(frequency * wobblePhaseY) * pulseSizeY;
		    
			// Set up a ratio between 0 and 1 (starts at 0)
			float bounceRatio = 1.0f - (float)(bounceTimer / bounceDuration);
			if (bounceRatio > 0.5f)
			{
				float newVal = 1.0f - (bounceRatio - 0.5f);
				bounceStrength = newVal * bounceStrength;
			}
		    
		    // Check if we have finished our bounce
		    bounceTimer -= timestep;
		    // Ending the bounce also releases collidedNode, so the same node can be hit again.
		    if (bounceTimer < 0.0f)
		    {
		    	bounceStrength = 0.0f;
		    	bounceDuration = 0.0f;
		    	bounceTimer = bounceDuration;
		    	wobblePhase = 0.0;
		    	scaleRate = 0.1f;
		    	collidedNode = null;
		    }
	    }
	    else if (popAnimDuration > 0.0f)
	    {
	    	float val = 1.0f - (float)(popAnimTimer / popAnimDuration);
	    	float pulseSize = 30.0f;
	    	wobbleXScale = pulseSize * val;
	    	wobbleYScale = val * pulseSize;
	    	popAnimTimer -= timestep;
	    	if (popAnimTimer <= 0.0f)
	    	{
	    		popAnimTimer = 0.0f;
	    		pendingState = "pop";
	    	}
	    }
	    else
	    {
		    // Regular ease motion wobble
		    float wobblePhase2 = (float)Math.toRadians(wobblePhase);
		    // abs() keeps idle pulses non-negative, so the node only grows above originalScale.
		    // The defaults peak at 10.25 on X and 8.75 on Y.
		    wobbleXScale = Math.abs((float)Math.sin(wobbleX[0] * wobblePhase2)) * wobbleX[1];
		    wobbleYScale = Math.abs((float)Math.cos(wobblePhase2 * wobbleY[0])) * wobbleY[1];
	    }
	    
	    wobblePhase += timestepFactor;
	    
		// Offset the original scale by the wobble amount
		PointF wobbleScale = new PointF(wobbleXScale, wobbleYScale);
		// baseScale is 1, so this is originalScale plus the pulse.
		wobbleScale = new PointF(wobbleScale.x / baseScale + originalScale.x, wobbleScale.y / baseScale + originalScale.y);
		
		PointF currentScale = node.scale();
		// Each call moves scaleRate of the remaining gap towards the target.
		PointF newScale = new PointF(currentScale.x + (wobbleScale.x - currentScale.x) * scaleRate, (wobbleScale.y - currentScale.y) * scaleRate + currentScale.y);
		// Grows 10% per call until it reaches at least 0.9. The largest value reached stays below
		// 0.99.
		if (scaleRate < 0.9f)
			scaleRate *= 1.1f;

		node.setScale(newScale);
	}

    //--------------------------------------------------------------------------------------------------
	private void animateIconOffset(double timestep)
	{
		SceneNode node;
		node = getNode();
		if (node == null)
			return;

		iconBounceTimer -= timestep; // Decrement the icon bounce timer

		float moveSpeed = 20.0f;    // The speed at which the icon wobbles during the effect
		float dampenMult = 3.0f;    // Makes the icon wobble 'further' across a wider range over its factored reduction
		// sin(timer × 20) completes a cycle about every 0.314 s, so a 1.5 s bounce shakes about
		// 4.8 times.
		float amount = (float)Math.sin(iconBounceTimer * moveSpeed) * dampenMult; // Varies between -dampenMult and dampenMult over time
		
		// Dampen the amount of offset until the timer finishes
		float ratio = iconBounceTimer / iconBounceDuration; // Fades from 1 towards 0 as the timer runs out
		float newx = (iconBounceDirection.x * amount) * ratio;
		float newy = ratio * (amount * iconBounceDirection.y);
		if (node instanceof BubbleNode)
			((BubbleNode)node).setIconOffset(new PointF(newx, newy));
		
		// Stop the timer once we are finished and reset to zero - also reset any icon offsets
		if (iconBounceTimer < 0.0f)
		{
			if (node instanceof BubbleNode)
				((BubbleNode)node).setIconOffset(new PointF(0.0f, 0.0f));
			
			iconBounceTimer = 0.0f;
		}
	}

    //--------------------------------------------------------------------------------------------------
	public void setOriginalScale(PointF _originalScale)
	{
		// Required before the first update, since applyWobbleScale adds to it every frame. The
		// point is stored as given.
		originalScale = _originalScale;
	}

    //--------------------------------------------------------------------------------------------------
	/**
	 * Sets whether the bubble inverts translation direction based on panning.
	 * @param _value
	 */
	public void setInvertedYAxis(boolean _value)
	{
		invertedYAxis = _value;
	}

    //--------------------------------------------------------------------------------------------------
	/**
	 * Sets whether the bubble inverts translation direction based on panning.
	 * @param _value
	 */
	public void setInvertedXAxis(boolean _value)
	{
		invertedXAxis = _value;
	}

    //--------------------------------------------------------------------------------------------------
    private class FloatingReceiver extends BroadcastReceiver
    {
    	/**
    	 * Holds the state weakly so registration does not keep it alive. Events arriving after it
    	 * is collected are dropped.
    	 */
    	private WeakReference<BubbleNodeStateFloating> floatingRef = new WeakReference<BubbleNodeStateFloating>(null);
    	private final Context context;

    	public FloatingReceiver(BubbleNodeStateFloating _floating, Context _context)
    	{
    		floatingRef = new WeakReference<BubbleNodeStateFloating>(_floating);
    		context = _context;
    		// One receiver is registered once per action. unregister() removes all three
    		// registrations at once.
    		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("dismissoffers"));
    		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("offerActivationTransactionBegin"));
    		LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("offerActivationTransactionEnd"));
    	}

		@Override
		public void onReceive(Context _context, Intent _intent)
		{
			String action = _intent.getAction();
			if (action.equals("dismissoffers"))
			{
				BubbleNodeStateFloating floating = floatingRef.get();
				if (floating != null)
					floating.onDismissOffers(_intent);
			}
			else if (action.equals("offerActivationTransactionBegin"))
			{
				BubbleNodeStateFloating floating = floatingRef.get();
				if (floating != null)
					floating.onActivationBegin(_intent);
			}
			else if (action.equals("offerActivationTransactionEnd"))
			{
				BubbleNodeStateFloating floating = floatingRef.get();
				if (floating != null)
					floating.onActivationEnd(_intent);
			}
		}
		
		public void unregister()
		{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
    }

    //--------------------------------------------------------------------------------------------------
    private enum PopMethod
    {
    	EXPAND,
    	TAP
    }
}
