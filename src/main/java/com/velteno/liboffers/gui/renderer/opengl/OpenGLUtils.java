/*
 * Static GL-thread helpers: a verbose log line, a check of the context version string, and a reset
 * that binds 0 to buffers, texture and program.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

public final class OpenGLUtils {

	private OpenGLUtils() {
	}

	public static void setDebugLabel(String label) {
		OffersLog.v("OffersGL", label, false);
	}

	/**
	 * True only on an OpenGL ES 3 context.
	 */
	public static boolean supportsGLES3() {
		String version = GLES20.glGetString(GLES20.GL_VERSION);
		// Any "OpenGL ES 3" prefix counts, so 3.0, 3.1 and 3.2 all pass; a null string gives
		// false.
		return version != null && version.startsWith("OpenGL ES 3");
	}

	/**
	 * Unbinds what a sprite's draw left bound.
	 */
	public static void reset() {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glUseProgram(0);
	}
}
