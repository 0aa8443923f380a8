/*
 * Declares what a drawable sprite exposes: size, position, frame, rotation, scale or a whole
 * model-view matrix, an alpha multiplier and custom blend factors. It draws with a projection
 * matrix and a flag saying whether that matrix changed, and recreate rebuilds it, optionally from
 * a new bitmap and shader data.
 */
package com.velteno.liboffers.gui.renderer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;

/**
 * A textured quad that a scene node draws.
 */
public interface Sprite {

	void setWidth(int width);

	void setHeight(int height);

	void setPosition(PointF position);

	void setFrame(RectF frame);

	void setRotation(PointF rotationValue);

	void setScale(float x, float y);

	void setMatrix(float[] mvMatrix);

	void setAlphaMultiplier(float alphaMultiplier);

	float getAlphaMultiplier();

	void drawWithProjectionMatrix(float[] projM, boolean projectionMatrixChanged);

	String getIdentifier();

	void shutdown();

	void recreate();

	void recreate(Bitmap imageData, HashMap<String, Object> shaderData, boolean recycleImage);

	void setEnableCustomBlending(boolean enableCustomBlending);

	void setBlendFactorSource(int blendFactorSource);

	void setBlendFactorDestination(int blendFactorDestination);
}
