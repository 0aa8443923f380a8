/*
 * Groups several single-image sprites built from one list of bitmaps and forwards rendering calls
 * to them. The constructor copies the bitmaps and attaches a sprite for index 0 only. Other images
 * become sprites through attachSpriteFromImagesWithIndex and are released through
 * dettachSpriteAtIndex. Matrix, alpha, blending, draw, recreate and shutdown calls loop over the
 * attached sprites in list order; size, position, frame, rotation, scale and the bitmap form of
 * recreate do nothing.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.utils.OffersLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpriteArrayOpenGLImpl implements Sprite {

	/**
	 * Attached children, drawn in list order, so a later one is drawn after earlier ones; this
	 * list may hold fewer entries than bitmaps.
	 */
	private List<Sprite> sprites;
	private List<Bitmap> bitmaps;
	private String identifier;
	private Context context;
	private HashMap<String, Object> shaderData;

	public SpriteArrayOpenGLImpl(Context context, String identifier, List<Bitmap> images, HashMap<String, Object> shaderData) {
		if (context == null) {
			throw new IllegalArgumentException("Invalid context specified for SpriteArray");
		}

		if (identifier == null || identifier.length() == 0) {
			throw new IllegalArgumentException("Invalid identifier specified for SpriteArray");
		}

		if (images == null || images.size() == 0){
			throw new IllegalArgumentException("Invalid list of images specified for SpriteArray");
		}

		this.context = context;
		this.identifier = identifier;
		sprites = new ArrayList<Sprite>(2);

		this.shaderData = shaderData;

		updateWithBitmapImages(images);

		attachSpriteFromImagesWithIndex(0, 1.f);
	}

	/**
	 * An index at or past the bitmap count is ignored. The child is named identifier plus index,
	 * so "banner" and 2 give "banner2". Its texture is looked up in the cache under that name, so
	 * attaching the same index again reuses it. The bitmap stays in the list for later attaches,
	 * so its recycle flag is false.
	 */
	public void attachSpriteFromImagesWithIndex(Integer index, float alphaMultiplier) {
		if (index < bitmaps.size()) {
			String nameSuffix = index.toString();
			String spriteIdentifier = identifier + nameSuffix;
			boolean recycleBitmap = false;
			Bitmap bitmap = bitmaps.get(index);

			Sprite sprite = new SpriteOpenGLImpl(context, spriteIdentifier, bitmap, shaderData, recycleBitmap);
			sprite.setAlphaMultiplier(alphaMultiplier);
			sprites.add(sprite);
		}
	}

	/**
	 * The index counts attached sprites, not bitmaps; the child's GL buffers are freed before it
	 * is removed.
	 */
	public void dettachSpriteAtIndex(Integer index) {
		if (index < sprites.size()) {
			Sprite sprite = sprites.get(index);
			sprite.shutdown();
			sprites.remove(sprite);
		}
	}

	public Sprite spriteObjectAtIndex(Integer index) {
		// An out-of-range index is only logged here; the ArrayList get below still throws
		// IndexOutOfBoundsException.
		if (index >= sprites.size()){
			OffersLog.w("Offers", "Index " + index + " out of bounds when accessing sprites array (size " + sprites.size() + ")");
		}
		return sprites.get(index);
	}

	public Integer spriteCount() {
		return sprites.size();
	}

	public Integer imageCount() {
		return bitmaps.size();
	}

	/**
	 * Keeps a copy, so later changes to the caller's list have no effect; already attached sprites
	 * keep their old textures.
	 */
	public void updateWithBitmapImages(List<Bitmap> images) {
		bitmaps = new ArrayList<Bitmap>();
		bitmaps.addAll(images);
	}

	@Override
	public void setWidth(int width) {
	}

	@Override
	public void setHeight(int height) {
	}

	@Override
	public void setPosition(PointF position) {
	}

	@Override
	public void setFrame(RectF frame) {
	}

	@Override
	public void setRotation(PointF rotationValue) {
	}

	@Override
	public void setMatrix(float[] mvMatrix) {
		// A sprite attached after this call keeps its identity matrix until the next call.
		for (Sprite sprite : sprites) {
			sprite.setMatrix(mvMatrix);
		}
	}

	@Override
	public void setAlphaMultiplier(float alpha) {
		for (Sprite sprite : sprites) {
			sprite.setAlphaMultiplier(alpha);
		}

	}

	@Override
	public float getAlphaMultiplier() {
		return 1;
	}

	@Override
	public void setScale(float x, float y) {
	}

	@Override
	public void drawWithProjectionMatrix(float[] projM, boolean projectionMatrixChanged) {
		for (Sprite sprite : sprites) {
			sprite.drawWithProjectionMatrix(projM, projectionMatrixChanged);
		}
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public void shutdown() {
		for (Sprite sprite : sprites) {
			sprite.shutdown();
		}

		sprites.clear();
	}

	@Override
	public void recreate() {
		for (Sprite sprite : sprites) {
			sprite.recreate();
		}
	}

	@Override
	public void recreate(Bitmap imageData, HashMap<String, Object> shaderData, boolean recycleBitmap) {
	}

	@Override
	public void setEnableCustomBlending(boolean enableCustomBlending) {
		for (Sprite sprite : sprites) {
			sprite.setEnableCustomBlending(enableCustomBlending);
		}

	}

	@Override
	public void setBlendFactorSource(int blendFactorSource) {
		for (Sprite sprite : sprites) {
			sprite.setBlendFactorSource(blendFactorSource);
		}

	}

	@Override
	public void setBlendFactorDestination(int blendFactorDestination) {
		for (Sprite sprite : sprites) {
			sprite.setBlendFactorDestination(blendFactorDestination);
		}

	}
}
