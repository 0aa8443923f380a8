/*
 * Uploads a bitmap as a 2D texture on the current GL context and unbinds it, so later GL calls
 * leave it alone; use binds it for drawing and delete frees the name.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL texture made from a bitmap: linear filtering, clamped to its edges.
 */
public class Texture {

	private final int[] textureId = new int[1];

	public Texture(Bitmap bitmap, boolean recycleBitmap) {
		GLES20.glGenTextures(1, textureId, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Only level 0 is uploaded and no mipmaps exist, so the min filter must stay a non-mipmap
		// mode like LINEAR.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		if (recycleBitmap) {
			// GL has copied the pixels by now, and the caller must not touch the bitmap after
			// this.
			bitmap.recycle();
		}
	}

	/**
	 * Binds the texture to unit 0.
	 */
	public void use() {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId[0]);
	}

	void delete() {
		GLES20.glDeleteTextures(1, textureId, 0);
	}
}
