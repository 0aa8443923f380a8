/*
 * Draws a corner badge as a background sprite with a text sprite over it. It fades in after
 * initialise and eases its scale and position toward target values on each update. initialise must
 * run before update or draw, because updateMatrices uses both sprites and the target fields. An
 * "update" message rebuilds the text and sets new targets. A "shutdown" message fades the badge
 * out, and update then removes it from the Scenegraph singleton once alpha has settled.
 * offerReleased removes it at once.
 */
package com.velteno.liboffers.gui.bubblegui.badgenode.opengl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.OfferSession.OffersCorner;
import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.renderer.opengl.SpriteOpenGLImpl;
import com.velteno.liboffers.gui.renderer.opengl.SpriteTextOpenGLImpl;
import com.velteno.liboffers.gui.ui.scenegraph.SceneNode;
import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;
import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class BadgeNodeOpenGLImpl
        implements
        SceneNode
{
    /* Private Members */
    private final Context context;
    /**
     * Text shown by the text sprite; it is replaced only by an "update" message that carries text.
     */
    private String text;
    /**
     * Current badge position, with y measured from the bottom edge as cornerPosition lays it out;
     * update changes this object in place.
     */
    private PointF position;
    private Typeface typeface;
    private int textColor;
    private int backgroundColor;
    private OffersCorner corner;
    private float textSize;
    private Point textBounds;
    /**
     * Uniform scale of the text quad; no member other than initialise changes it, so the text
     * keeps its size while the background grows.
     */
    private float textScale;
    private PointF scale;
    private float alpha;
    /**
     * Alpha the fade eases toward; 1 after initialise and 0 once a shutdown message arrives.
     */
    private float targetAlpha;
    /**
     * Target for the position easing; until an update message replaces it, it is the same object
     * as position.
     */
    private PointF targetPosition;
    private PointF textOffset;
    /**
     * Target for the scale easing; until an update message replaces it, it is the same object as
     * scale.
     */
    private PointF targetScale;
    private Sprite backgroundSprite;
    private Sprite textSprite;
    /**
     * Set by the shutdown message so that update removes the node once the fade-out has converged.
     */
    private boolean dismissed;

    /**
     * Only placeholder points are created here; both sprites stay null until initialise.
     */
    public BadgeNodeOpenGLImpl(final Context context)
    {
        this.context = context;
        this.position = new PointF();
        this.scale = new PointF();
        this.textBounds = new Point();
        this.textOffset = new PointF();
    }



    /*******************************
     *
     * SceneNode Interface Methods
     *
     *******************************/

    @Override
    public void initialise(final HashMap<String, Object> initialisationData)
    {
        OffersLog.d("OffersBadgeNode", "Badge Node Initialisation Data: " + initialisationData, false);

        this.dismissed = false;

        this.text = (String)initialisationData.get("text");

        // Bottom-right is the default, and any "corner" value must be an OffersCorner or the cast
        // throws ClassCastException.
        this.corner = OffersCorner.OFFERS_CORNER_BOTTOM_RIGHT;
        if (initialisationData.containsKey("corner"))
        {
            this.corner = (OffersCorner)initialisationData.get("corner");
        }

        final float contentScaleFactor = DeviceUtils.contentScaleFactor(this.context);

        // The background starts as a square of 16 scaled units; a content scale factor of 2 gives
        // 32 by 32.
        final float spriteSize = 16.0f * contentScaleFactor;
        this.scale = new PointF(spriteSize, spriteSize);

        // scale and targetScale are one object here, so their difference stays zero and the scale
        // does not animate until processMessage assigns a new target.
        this.targetScale = this.scale;
        // position and targetPosition are also one object, so the badge sits still at its corner
        // until an update message moves the target.
        this.setPosition(this.cornerPosition(this.corner));
        this.targetPosition = this.position;

        this.textScale = 8.0f * contentScaleFactor;
        this.textOffset = new PointF(0.0f, 1.0f);
        // These bounds, the bold typeface, white colour, transparent background and size 34 are
        // reused for every rebuild of the text sprite.
        this.textBounds = new Point(32, 32);

        this.typeface = Typeface.DEFAULT_BOLD;
        this.textColor = Color.WHITE;
        this.backgroundColor = Color.TRANSPARENT;

        this.backgroundSprite = new SpriteOpenGLImpl(getContext(), "badge", "badge.png", null);
        this.textSize = 34.0f;
        this.textSprite = new SpriteTextOpenGLImpl(getContext(), this.text, this.text, this.textBounds, Paint.Align.CENTER, this.typeface, this.textSize, this.textColor, this.backgroundColor, null);

        // Alpha starts at 0 with a target of 1, so update fades the badge in.
        this.alpha = 0.0f;
        this.targetAlpha = 1.0f;

        // Builds the transforms now so the sprites have them before the first draw.
        updateMatrices();
    }

    @Override
    public void shutdown()
    {
        // Each sprite is nulled after shutdown, so a second call skips it.
        if (this.backgroundSprite != null)
        {
            this.backgroundSprite.shutdown();
            this.backgroundSprite = null;
        }
        if (this.textSprite != null)
        {
            this.textSprite.shutdown();
            this.textSprite = null;
        }
    }

    @Override
    public void processMessage(HashMap<String, Object> message)
    {
        OffersLog.d("OffersBadgeNode", "Badge Node received message: " + message);

        // Every message must carry a String "identifier", or equals throws NullPointerException;
        // identifiers other than "update" and "shutdown" are ignored.
        final String messageType = (String)message.get("identifier");
        if (messageType.equals("update") == true)
        {
            final String newText = (String)message.get("text");

            // An update message without text leaves the badge unchanged.
            if (newText != null)
            {
                // The old text sprite is shut down before its replacement is built.
                this.textSprite.shutdown();
                this.textSprite = null;

                this.text = newText;
                this.textSprite = new SpriteTextOpenGLImpl(getContext(), this.text, this.text, this.textBounds, Paint.Align.CENTER, this.typeface, this.textSize, this.textColor, this.backgroundColor, null);

                // TODO maybe hard set the size rather than scale the texture..
                final float contentScaleFactor = DeviceUtils.contentScaleFactor(getContext());
                this.targetScale = new PointF((8 + (8 * this.text.length())) * contentScaleFactor, 16.0f * contentScaleFactor);
                // The target width grows by 8 per character, in scaled units like the initial size.
                // For example, "12" with a factor of 2 gives a target of 48 by 32.
                this.targetPosition = this.cornerPosition(this.corner);
            }
        }
        else if (messageType.equals("shutdown") == true)
        {
            // The badge is not removed here; update removes it after alpha has eased down to 0.
            this.targetAlpha = 0.0f;
            this.dismissed = true;
        }
    }

    @Override
    public void update(double timestep, double nominalTimestepFactor)
    {
        // The transforms are built from last step's values before easing, so what is drawn lags
        // the easing by one update.
        updateMatrices();

        final float alphaDiff = targetAlpha - this.alpha;
        if (Math.abs(alphaDiff) > 0.001f)
        {
            // Each step covers 40% of the remaining gap, scaled by nominalTimestepFactor and
            // clamped to 0..1. With a factor of 1, a fade-in goes 0, 0.4, 0.64, 0.784 and stops
            // once it is within 0.001.
            final float amount = 0.4f * alphaDiff * (float)nominalTimestepFactor;
            setAlphaMultiplier(Math.min(Math.max(this.alpha + amount, 0.0f), 1.0f));
        }
        else if (this.dismissed)
        {
            // Reached only when dismissed and alpha is within 0.001 of its target, which is 0
            // after a shutdown message.
            removeFromScenegraph();
        }

        // localScale is the same object as scale, so the lines below change it in place.
        PointF localScale = this.scale;

        final float xDiff = targetScale.x - this.scale.x;
        if (Math.abs(xDiff) > 0.001f)
        {
            final float amount = 0.7f * xDiff * (float)nominalTimestepFactor;
            // A growing axis moves 70% of its gap per unit step and is capped at the target; a
            // shrinking axis is floored at the target. From 32 toward 48 with factor 1, it goes
            // 43.2, then 46.56.
            localScale.x = xDiff > 0 ? Math.min(Math.max(this.scale.x + amount, 0.0f), targetScale.x)
                                     : Math.max(this.scale.x + amount, targetScale.x);
        }

        final float yDiff = targetScale.y - this.scale.y;
        if (Math.abs(yDiff) > 0.001f)
        {
            final float amount = 0.7f * yDiff * (float)nominalTimestepFactor;
            localScale.y = yDiff > 0 ? Math.min(Math.max(this.scale.y + amount, 0.0f), targetScale.y)
                                     : Math.max(this.scale.y + amount, targetScale.y);
        }

        this.setScale(localScale);

        PointF localPosition = this.position;

        final float xPDiff = targetPosition.x - this.position.x;
        if (Math.abs(xPDiff) > 0.001f)
        {
            final float amount = 0.7f * xPDiff * (float)nominalTimestepFactor;
            // Position has no clamp, so a step factor above about 1.43 (1/0.7) carries past the
            // target and the next step comes back.
            localPosition.x = this.position.x + amount;
        }

        final float yPDiff = targetPosition.y - this.position.y;
        if (Math.abs(yPDiff) > 0.001f)
        {
            final float amount = 0.7f * yPDiff * (float)nominalTimestepFactor;
            localPosition.y = this.position.y + amount;
        }

        this.setPosition(localPosition);
    }

    @Override
    public void draw(final float[] projectionMatrix, final boolean invalidateProjectionMatrix)
    {
        // Sets standard alpha blending so the alpha multiplier fades both sprites; the text is
        // drawn second so it lies over the background.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        this.backgroundSprite.drawWithProjectionMatrix(projectionMatrix, invalidateProjectionMatrix);
        this.textSprite.drawWithProjectionMatrix(projectionMatrix, invalidateProjectionMatrix);
    }

    @Override
    public boolean hitTest(PointF point)
    {
        // Both hit tests always return false, so the badge never takes touches.
        return false;
    }

    @Override
    public boolean hitTest(PointF point, float hitRadius)
    {
        return false;
    }

    @Override
    public void setPosition(PointF position)
    {
        // The reference is stored without copying, so later changes to the caller's PointF move
        // the badge.
        this.position = position;
    }

    @Override
    public PointF position()
    {
        return this.position;
    }

    @Override
    public void setSpeed(float speed)
    {
    }

    @Override
    public float speed()
    {
        return 0.0f;
    }

    @Override
    public void setDirection(PointF direction)
    {
    }

    @Override
    public PointF direction()
    {
        return null;
    }

    @Override
    public PointF velocity()
    {
        return null;
    }

    @Override
    public void setScale(PointF scale)
    {
        // Stored by reference like position; update relies on this when it changes scale in place.
        this.scale = scale;
    }

    @Override
    public PointF scale()
    {
        return this.scale;
    }

    @Override
    public void setRotation(PointF rotation)
    {
    }

    @Override
    public PointF rotation()
    {
        return null;
    }

    @Override
    public float radius()
    {
        return 0.0f;
    }

    @Override
    public void setCollisionEnabled(boolean active)
    {
    }

    @Override
    public boolean collisionEnabled()
    {
        return false;
    }

    @Override
    public void setAllowCollisionChanges(boolean active)
    {
    }

    @Override
    public boolean allowCollisionChanges()
    {
        return false;
    }

    @Override
    public void setAlphaMultiplier(float alphaMultiplier)
    {
        // Alpha is recorded even when the sprites are null, and is forwarded to each sprite that
        // exists.
        this.alpha = alphaMultiplier;

        if (this.backgroundSprite != null)
        {
            this.backgroundSprite.setAlphaMultiplier(alphaMultiplier);
        }

        if (this.textSprite != null)
        {
            this.textSprite.setAlphaMultiplier(alphaMultiplier);
        }
    }

    @Override
    public float alphaMultiplier()
    {
        return this.alpha;
    }

    @Override
    public Context getContext()
    {
        return this.context;
    }

    @Override
    public void recreateAssets()
    {
        // The background is recreated in place, while the text sprite is replaced with a new
        // instance built from the current text and style.
        if (this.backgroundSprite != null)
        {
            this.backgroundSprite.recreate();
        }

        this.textSprite = new SpriteTextOpenGLImpl(getContext(), this.text, this.text, this.textBounds, Paint.Align.CENTER, this.typeface, this.textSize, this.textColor, this.backgroundColor, null);
    }



    /********************
     *
     * Public Methods
     *
     ********************/

    public void offerReleased(final Intent intent)
    {
        // Removes the badge at once, with no fade-out.
        this.removeFromScenegraph();
    }



    /********************
     *
     * Private Methods
     *
     ********************/

    private void removeFromScenegraph()
    {
        Scenegraph.getInstance().removeNode(this);
    }

    private void updateMatrices()
    {
        // One array is reset and refilled for the text sprite after the background's setMatrix
        // call.
        float[] matrix = new float[16];

        Matrix.setIdentityM(matrix, 0);
        Matrix.translateM(matrix, 0, this.position.x, this.position.y, 0.0f);
        // Translation comes before scale, so the scale sizes the quad without moving its position.
        Matrix.scaleM(matrix, 0, this.scale.x, this.scale.y, 1.0f);
        this.backgroundSprite.setMatrix(matrix);

        Matrix.setIdentityM(matrix, 0);
        // The text sits textOffset (0, 1) from the badge position, at the fixed textScale rather
        // than the background's scale.
        Matrix.translateM(matrix, 0, this.position.x + this.textOffset.x, this.position.y + this.textOffset.y, 0.0f);
        Matrix.scaleM(matrix, 0, this.textScale, this.textScale, 1.0f);
        this.textSprite.setMatrix(matrix);
    }

    /**
     * The inset of 16 by 15 scaled units from the origin is the bottom-left position; other
     * corners mirror it across the screen width or height. With factor 2 on a 1080 by 1920 screen,
     * bottom-right gives (1048, 30) and top-right gives (1048, 1890).
     */
    private PointF cornerPosition(OffersCorner corner)
    {
        final float contentScaleFactor = DeviceUtils.contentScaleFactor(this.context);

        final float padding = 0.0f;
        PointF newPosition = new PointF(16.0f * contentScaleFactor, 15.0f * contentScaleFactor);
        final RectF screenBounds = DeviceUtils.screenbounds(getContext());

        // A null corner throws NullPointerException when the switch evaluates it.
        switch (corner)
        {
            case OFFERS_CORNER_BOTTOM_LEFT:
                break;

            case OFFERS_CORNER_TOP_LEFT:
                newPosition = new PointF(newPosition.x, screenBounds.height() - newPosition.y - padding);
                break;

            case OFFERS_CORNER_TOP_RIGHT:
                newPosition = new PointF(screenBounds.width() - newPosition.x - padding, screenBounds.height() - newPosition.y - padding);
                break;

            // Covers bottom-right and any corner without its own case.
            default:
                newPosition = new PointF(screenBounds.width() - newPosition.x - padding, newPosition.y);
                break;
        }

        return newPosition;
    }
}
