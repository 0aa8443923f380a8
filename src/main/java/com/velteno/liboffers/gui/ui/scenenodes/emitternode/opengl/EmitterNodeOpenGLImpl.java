/*
 * Runs an emitter as a scene node. initialise reads its settings from a map. Each update call
 * spawns sprites until the emitted count divided by elapsed time reaches the configured rate, then
 * ages, moves, fades, scales and spins the live ones and drops those past their lifetime. Every
 * emitted object owns its own sprite and model matrix, which updateTransform rebuilds whenever its
 * position, scale or orientation changes. draw renders the live sprites with alpha blending, and
 * once the duration has passed and no objects remain, the node removes itself from the scenegraph.
 * initialise must run before update, draw or shutdown, since it creates the object list.
 */
package com.velteno.liboffers.gui.ui.scenenodes.emitternode.opengl;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.gui.ui.scenenodes.emitternode.EmitterNode;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;

public class EmitterNodeOpenGLImpl implements SceneNode, EmitterNode
{
    private final Context context;
    /**
     * Length of the emission window, compared against elapsedTime; objects already alive keep
     * updating after it ends.
     */
    private float duration;
    /**
     * Total objects spawned since initialise; it never decreases when objects expire, so it caps
     * emission over the whole run rather than the live count.
     */
    private int emittedCount;
    private float elapsedTime;
    /**
     * Upper bound on emittedCount over the emitter's whole run; defaults to 100.
     */
    private int maximumNumberOfObjectsToEmit;
    /**
     * Upper bound on how many objects may be alive at once; emission pauses while the list is
     * full. Defaults to 100.
     */
    private int maximumNumberOfObjectsActive;
    /**
     * Per-object settings read by emitObject: image, identifier and duration are required, and the
     * rest fall back to defaults.
     */
    private HashMap<String, Object> objectProperties;
    private PointF position;
    private float emissionRate;
    private float diameter;
    /**
     * Chooses where emitObject places each new object: at the emitter position, inside a circle of
     * radius around it, or on that circle's edge.
     */
    private EmitterType emitterType;
    private ArrayList<EmittedObject> emittedObjects;
    private float radius;

    private PointF rotation;
    private PointF scale;
    private PointF direction;
    private float speed;


    /**
     * One live sprite with its own age, motion, scale, fade and spin state, all advanced by
     * updateEmittedObject.
     */
    class EmittedObject
    {
        private Sprite sprite = null;
        /**
         * lifetime and age share timestep's units; the object expires once age reaches lifetime.
         */
        private float lifetime;
        private float age;
        private float speedFactor;
        private PointF position = new PointF(0, 0);
        /**
         * Only x is used, as a rotation angle in radians about the z axis.
         */
        private PointF orientation = new PointF(0, 0);
        private PointF scale = new PointF(0, 0);
        private PointF velocityDirection = new PointF(0, 0);
        private float scaleFactor;
        private float targetAlphaMultiplier;
        private float alphaMultiplier;
        private float rotationSpeed;

        /**
         * Builds the model matrix as translate times scale times rotate, so a vertex is rotated
         * first, then scaled, then moved to position. Requires sprite to be set.
         */
        void updateTransform()
        {

            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, position.x, position.y, 0);
            Matrix.scaleM(modelMatrix, 0, scale.x, scale.y, 1);
            // rotateM takes degrees, hence the conversion from the radian orientation.
            Matrix.rotateM(modelMatrix, 0, (float)Math.toDegrees(orientation.x), 0, 0, 1);
            sprite.setMatrix(modelMatrix);
        }

        public void recreateSprite()
        {
            if (sprite != null)
            {
                sprite.recreate();
            }
        }
    }

    public EmitterNodeOpenGLImpl(Context context)
    {
        this.context = context;
    }

    /**
     * Required keys (duration, position, rotation, scale, diameter,
     * numberOfObjectsToEmitPerSecond) are cast directly, so a missing Float key throws a
     * NullPointerException on unboxing; the two maximums are optional.
     */
    public void initialise(HashMap<String, Object> initialisationData)
    {
        OffersLog.d("OffersEmitterNode", "Emitter Initialisation Data: " + initialisationData, false);
        duration = (Float) initialisationData.get("duration");
        position = (PointF) initialisationData.get("position");
        rotation = (PointF) initialisationData.get("rotation");
        scale = (PointF) initialisationData.get("scale");
        diameter = (Float) initialisationData.get("diameter");

        // Resetting the counters lets a node be initialised again and restart emission from zero.
        elapsedTime = 0;
        emittedCount = 0;
        maximumNumberOfObjectsToEmit = 100;

        if (initialisationData.containsKey("maximumNumberOfObjectsToEmit"))
        {
            maximumNumberOfObjectsToEmit = (Integer) initialisationData.get("maximumNumberOfObjectsToEmit");
        }

        maximumNumberOfObjectsActive = 100;

        if (initialisationData.containsKey("maximumNumberOfObjectsActive"))
        {
            maximumNumberOfObjectsActive = (Integer) initialisationData.get("maximumNumberOfObjectsActive");
        }

        emissionRate = (Float) initialisationData.get("numberOfObjectsToEmitPerSecond");
        // Capacity matches the lifetime cap, the most objects that can be added over the run.
        emittedObjects = new ArrayList<EmittedObject>(maximumNumberOfObjectsToEmit);
        emitterType = (EmitterType) initialisationData.get("type");
        objectProperties = (HashMap<String, Object>) initialisationData.get("objectProperties");
    }

    /**
     * Releases every live sprite before clearing the list; later updates find nothing to age or
     * draw.
     */
    public void shutdown()
    {
        for (EmittedObject o : emittedObjects)
        {
            o.sprite.shutdown();
            o.sprite = null;
        }

        emittedObjects.clear();
    }

    /**
     * Only the duration key is acted on. A longer duration reopens emission if elapsedTime is
     * below it, and a shorter one stops it.
     */
    public void processMessage(HashMap<String, Object> message)
    {
        if (message.containsKey("duration"))
        {
            duration = (Float) message.get("duration");
        }
    }

    public void update(double timestep, double nominalTimestepFactor)
    {
        elapsedTime += timestep;

        if ((elapsedTime < duration))
        {
            // Average rate so far, not a per-frame rate. If elapsedTime is still zero, 0/0 gives
            // NaN and the loop condition fails, so nothing is emitted that frame.
            float emitterEmissionRate = emittedCount / elapsedTime;

            // Emits in a burst until the average catches up. Example: rate 10, elapsedTime 0.5 and
            // emittedCount 3 give 6, so one object is emitted to reach 4 (8), then 5 (10), and the
            // loop stops.
            while ((emitterEmissionRate < emissionRate) &&
                   (emittedCount < maximumNumberOfObjectsToEmit) &&
                   (emittedObjects.size() < maximumNumberOfObjectsActive))
            {
                OffersLog.d("OffersEmitterNode", "Emission total: " + emittedCount, false);
                OffersLog.d("OffersEmitterNode", "Number of objects active: " + emittedObjects.size(), false);
                OffersLog.d("OffersEmitterNode", "Emitter emission rate: " + emitterEmissionRate, false);

                emitObject();

                emitterEmissionRate = emittedCount / elapsedTime;
            }
        }

        // Expired objects are gathered first and removed after the loop, because removing from
        // emittedObjects while iterating it would throw ConcurrentModificationException.
        ArrayList<EmittedObject> expiredObjects = new ArrayList<EmittedObject>(2);

        for (EmittedObject o : emittedObjects)
        {
            // Ageing happens before the lifetime check, so an object is not updated in the step in
            // which it expires.
            o.age += timestep;

            if (o.age < o.lifetime)
            {
                updateEmittedObject(o, timestep, nominalTimestepFactor);
            }
            else
            {
                expiredObjects.add(o);
            }
        }

        for (EmittedObject o : expiredObjects)
        {
            o.sprite.shutdown();
            o.sprite = null;

            emittedObjects.remove(o);
        }

        // Self-removal waits for both conditions so objects emitted near the end of the window can
        // finish their lifetimes.
        if ((elapsedTime >= duration) && (emittedObjects.size() == 0))
        {
            Scenegraph.getInstance().removeNode(this);
        }
    }

    /**
     * Builds one object from objectProperties and the emitter type, sets its first transform, then
     * adds it and increments emittedCount. A missing image, identifier or duration throws
     * IllegalArgumentException, which propagates out of update.
     */
    private void emitObject()
    {
        String imageName = null;
        if (objectProperties.containsKey("image"))
        {
            imageName = (String) objectProperties.get("image");
        }
        if(imageName == null || imageName.isEmpty())
        {
            throw new IllegalArgumentException("Invalid imageName for emitted object");
        }
        String identifier = null;
        if (objectProperties.containsKey("identifier"))
        {
            identifier = (String) objectProperties.get("identifier");
        }
        if(identifier == null || identifier.isEmpty())
        {
            throw new IllegalArgumentException("Invalid identifier for emitted object");
        }

        Sprite sprite = new SpriteOpenGLImpl(getContext(), identifier, imageName, null);

        if (sprite != null)
        {
            float lifetime = 0;
            float speedFactor = 0;
            float scaleX = 1.0f;
            float scaleY = 1.0f;
            float directionX = 0;
            float directionY = 0;

            if (objectProperties.containsKey("duration"))
            {
                lifetime = (Float) objectProperties.get("duration");
            }
            else
            {
                throw new IllegalArgumentException("No duration specified for emitter object");
            }

            EmittedObject emittedObject = new EmittedObject();
            emittedObject.sprite = sprite;
            emittedObject.lifetime = lifetime;

            if (objectProperties.containsKey("directionX"))
            {
                directionX = (Float)objectProperties.get("directionX");
            }
            if (objectProperties.containsKey("directionY"))
            {
                directionY = (Float)objectProperties.get("directionY");
            }
            // The perimeter branch below overwrites this with the outward direction.
            emittedObject.velocityDirection = new PointF(directionX, directionY);

            if (objectProperties.containsKey("speed"))
            {
                // Without a speed key speedFactor stays 0, and updateEmittedObject never moves the
                // object.
                speedFactor = (Float)objectProperties.get("speed");
                emittedObject.speedFactor = speedFactor;
            }

            if (objectProperties.containsKey("scaleX"))
            {
                scaleX = (Float)objectProperties.get("scaleX");
            }
            if (objectProperties.containsKey("scaleY"))
            {
                scaleY = (Float)objectProperties.get("scaleY");
            }
            emittedObject.scale = new PointF(scaleX, scaleY);

            float rotateZ = 0;
            if (objectProperties.containsKey("rotateZ"))
            {
                rotateZ = (Float)objectProperties.get("rotateZ");
            }
            emittedObject.rotationSpeed = rotateZ;

            // A scaleFactor of 1 disables per-update scaling.
            float scaleFactor = 1;
            if (objectProperties.containsKey("scaleFactor"))
            {
                scaleFactor = (Float)objectProperties.get("scaleFactor");
            }
            emittedObject.scaleFactor = scaleFactor;

            float alphaMult = 1;
            if (objectProperties.containsKey("alphaMult"))
            {
                alphaMult = (Float)objectProperties.get("alphaMult");
            }
            emittedObject.alphaMultiplier = alphaMult;

            float targetAlphaMult = 1;
            if (objectProperties.containsKey("targetAlphaMult"))
            {
                targetAlphaMult = (Float)objectProperties.get("targetAlphaMult");
            }
            emittedObject.targetAlphaMultiplier = targetAlphaMult;

            if (emitterType == EmitterType.ET_POINT)
            {
               // The emitter's own PointF is shared here. Movement replaces o.position with a new
               // PointF rather than mutating it, so the emitter position is not changed.
               emittedObject.position = position;
            }
            else if (emitterType == EmitterType.ET_AREA)
            {
                // Picks a random angle and, separately for x and y, a random fraction in [0, 1) of
                // radius, so each axis offset stays within radius of position.
                float randomAngle = (float)Math.toRadians((float)(Math.random() * 360));
                float s = (float)Math.sin(randomAngle);
                float c = (float)Math.cos(randomAngle);
                float x = s * ((float)(Math.random() * 100) / 100.0f * radius);
                float y = c * ((float)(Math.random() * 100) / 100.0f * radius);
                x += position.x;
                y += position.y;

                emittedObject.position = new PointF(x, y);
            }
            else if (emitterType == EmitterType.ET_PERIMETER)
            {
                float randomAngle = (float)Math.toRadians((float)(Math.random() * 360));
                float s = (float)Math.sin(randomAngle);
                float c = (float)Math.cos(randomAngle);
                // x uses sin and y uses cos, so the angle is measured from the +y axis, clockwise
                // when y points up.
                float x = radius * s;
                float y = radius * c;

                x += position.x;
                y += position.y;

                // Rotating the sprite's +y axis counterclockwise by minus the angle turns (0, 1)
                // into (sin, cos), aligning it with the outward direction also used as velocity.
                emittedObject.orientation = new PointF(-randomAngle, 0);
                emittedObject.velocityDirection = new PointF(s, c);

                emittedObject.position = new PointF(x, y);
            }

            // The matrix must be set before the first draw, since updateEmittedObject only
            // rebuilds it when something changes.
            emittedObject.updateTransform();
            emittedObjects.add(emittedObject);
            onObjectEmitted();
            emittedCount++;
        }
    }

    private void onObjectEmitted()
    {

    }

    /**
     * Applies movement, fade, scale and spin in turn and rebuilds the matrix once at the end if
     * position, scale or orientation changed; alpha goes straight to the sprite.
     */
    private void updateEmittedObject(EmittedObject o, double timestep, double nominalTimestepFactor)
    {
        boolean transformDirty = false;

        if (o.speedFactor > 0)
        {
            float dx = o.velocityDirection.x * o.speedFactor;
            float dy = o.velocityDirection.y * o.speedFactor;

            // Distance moved is direction times speed times timestep, so the direction's length
            // also scales speed; a unit direction with speed 2 and timestep 0.5 moves by 1.
            float x = o.position.x + (dx * (float)timestep);
            float y = o.position.y + (dy * (float)timestep);

            o.position = new PointF(x, y);
            transformDirty = true;
        }

        float delta = (float) (o.age / o.lifetime);
        float differenceAlpha = o.targetAlphaMultiplier - o.alphaMultiplier;

        // Fading starts once 60% of the lifetime has passed and eases toward the target. Example:
        // alpha 1, target 0, delta 0.8 and factor 1 give 1 - 0.15 * 0.8 = 0.88.
        if (delta > 0.6f && Math.abs(differenceAlpha) > 0.001f)
        {
            o.alphaMultiplier += differenceAlpha * 0.15f * delta * (float)nominalTimestepFactor;
            o.sprite.setAlphaMultiplier(o.alphaMultiplier);
        }

        if (o.scaleFactor != 1)
        {
            // Net effect is scale times (1 + (scaleFactor - 1) * nominalTimestepFactor),
            // compounding each update: with scaleFactor 1.02 and factor 1, scale 1 becomes 1.02,
            // then 1.0404.
            float targetScaleX = o.scale.x * o.scaleFactor;
            float targetScaleY = o.scale.y * o.scaleFactor;

            float differenceX = targetScaleX - o.scale.x;
            float differenceY = targetScaleY - o.scale.y;

            differenceX *= (float) nominalTimestepFactor;
            differenceY *= (float) nominalTimestepFactor;

            differenceX += o.scale.x;
            differenceY += o.scale.y;

            o.scale = new PointF(differenceX, differenceY);
            transformDirty = true;
        }

        if (o.rotationSpeed != 0.0f)
        {
            // rotationSpeed is in radians per timestep unit, matching orientation.
            float r = o.orientation.x + o.rotationSpeed * (float)timestep;
            o.orientation = new PointF(r, o.orientation.y);
            transformDirty = true;
        }

        if (transformDirty)
        {
            o.updateTransform();
        }
    }

    public void draw(float[] projectionMatrix, boolean projectionMatrixChanged)
    {
        // Standard alpha blending lets each sprite's alpha multiplier fade it over what is already
        // drawn.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        for (EmittedObject o : emittedObjects)
        {
            o.sprite.drawWithProjectionMatrix(projectionMatrix, projectionMatrixChanged);
        }
    }

    /**
     * The emitter never reports a hit, in either overload.
     */
    public boolean hitTest(PointF point)
    {
        return false;
    }

    public boolean hitTest(PointF point, float radius)
    {
        return false;
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * Asks each live sprite to recreate itself; the objects' own age, motion and scale fields are
     * left unchanged.
     */
    public void recreateAssets()
    {
        for (EmittedObject o : emittedObjects)
        {
            o.recreateSprite();
        }
    }

    /**
     * Affects only objects emitted afterwards; point-type objects emitted earlier still hold the
     * previous PointF.
     */
    public void setPosition(PointF position)
    {
        this.position = position;
    }

    public PointF position()
    {
        return position;
    }

    /**
     * Always 0, regardless of the radius field used for area and perimeter emission.
     */
    public float radius()
    {
        return 0;
    }

    @Override
    public void setCollisionEnabled(boolean collisionEnabled)
    {
        // No collision currently enabled
    }

    @Override
    public boolean collisionEnabled()
    {
        return false;
    }

    @Override
    public void setAllowCollisionChanges(boolean allowCollisionChanges)
    {
        // No collisions
    }

    @Override
    public boolean allowCollisionChanges()
    {
        return false;
    }

    @Override
    public void setAlphaMultiplier(float alpha)
    {
        // Node alpha is not controlled
    }

    @Override
    public float alphaMultiplier()
    {
        return 1.0f;
    }

    /**
     * Stored and returned only; emitted objects take their speed from objectProperties.
     */
    public void setSpeed(float speed)
    {
        this.speed = speed;
    }

    public float speed()
    {
        return speed;
    }

    /**
     * Normalises to unit length, so (3, 4) becomes (0.6, 0.8); a zero vector leaves the previous
     * direction unchanged. Emitted objects take their direction from objectProperties, not this
     * field.
     */
    public void setDirection(PointF direction)
    {
        float dotProduct = direction.x * direction.x + direction.y * direction.y;
        if (dotProduct > 0.0f)
        {
            float distance = (float)Math.sqrt(dotProduct);

            this.direction = new PointF(direction.x / distance, direction.y / distance);
        }
    }

    public PointF direction()
    {
        return direction;
    }

    // The emitter node itself does not move, so its velocity is always zero
    public PointF velocity()
    {
        return new PointF(0, 0);
    }

    /**
     * Scale, rotation and diameter are stored for their getters and are not used when emitting or
     * drawing.
     */
    public void setScale(PointF scale)
    {
        this.scale = scale;
    }

    public PointF scale()
    {
        return scale;
    }

    public void setRotation(PointF rotation)
    {
        this.rotation = rotation;
    }

    public PointF rotation()
    {
        return rotation;
    }

    /**
     * These setters take effect on the next update or emitObject call, since both read the fields
     * each time.
     */
    public void setDuration(float duration)
    {
        this.duration = duration;
    }

    public void setNumberOfObjectsToEmitPerSecond(float numberOfObjectsToEmitPerSecond)
    {
        emissionRate = numberOfObjectsToEmitPerSecond;
    }

    public void setMaximumNumberOfObjectsActive(int maximumNumberOfObjectsActive)
    {
        this.maximumNumberOfObjectsActive = maximumNumberOfObjectsActive;
    }

    public void setMaximumNumberOfObjectsToEmit(int maximumNumberOfObjectsToEmit)
    {
        this.maximumNumberOfObjectsToEmit = maximumNumberOfObjectsToEmit;
    }

    public void setDiameter(float diameter)
    {
        this.diameter = diameter;
    }

    public void setEmitterType(EmitterType type)
    {
        emitterType = type;
    }
}
