package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velteno.liboffers.gui.ui.scenegraph.Scenegraph;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A view that holds a translucent OpenGL ES 2 surface and renders it for its controller: it sets the
 * viewport, blending and the background colour, which eases toward its target, and asks the
 * controller to draw.
 */
public class OpenGLView extends FrameLayout implements GLSurfaceView.Renderer {

	protected boolean backgroundLayerEnabled;
	protected boolean backgroundLayerActive;

	private GLSurfaceView surfaceView;
	private OpenGLViewController controller;
	private final Rect bounds = new Rect();
	private final float[] backgroundColour = new float[4];
	private final float[] targetBackgroundColour = new float[4];
	private boolean surfaceCreated;

	public OpenGLView(Context context) {
		super(context);
		initialise();
	}

	public OpenGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	protected void initialise() {
		surfaceView = new GLSurfaceView(getContext());
		surfaceView.setEGLContextClientVersion(2);
		surfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		surfaceView.setZOrderOnTop(true);
		surfaceView.setRenderer(this);
		surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	void setController(OpenGLViewController controller) {
		this.controller = controller;
	}

	/**
	 * Runs the task on the GL thread.
	 */
	public void queueEvent(Runnable task) {
		surfaceView.queueEvent(task);
	}

	void requestRender() {
		surfaceView.requestRender();
	}

	void onPauseSurface() {
		surfaceView.onPause();
	}

	void onResumeSurface() {
		surfaceView.onResume();
	}

	public void setBackgroundLayerEnabled(boolean enabled) {
		backgroundLayerEnabled = enabled;
	}

	public boolean isBackgroundLayerActive() {
		return backgroundLayerActive;
	}

	public void setBackgroundLayerActive(boolean active) {
		backgroundLayerActive = active;
	}

	public void setTargetBackgroundColour(int argb) {
		targetBackgroundColour[0] = Color.red(argb) / 255f;
		targetBackgroundColour[1] = Color.green(argb) / 255f;
		targetBackgroundColour[2] = Color.blue(argb) / 255f;
		targetBackgroundColour[3] = Color.alpha(argb) / 255f;
	}

	/**
	 * Eases the background colour toward its target: a fifth of the way per nominal step.
	 */
	public void updateWithTimestep(double timestep, double nominalTimestepFactor) {
		float amount = (float) Math.min(1.0, 0.2 * nominalTimestepFactor);
		for (int i = 0; i < 4; i++) {
			backgroundColour[i] += (targetBackgroundColour[i] - backgroundColour[i]) * amount;
		}
	}

	/**
	 * The GL context is current on the GL thread, where updates and drawing run.
	 */
	public void bindContext() {
	}

	public void unbindContext() {
	}

	/**
	 * Clears the background; runs on the GL thread.
	 */
	public void cleanup() {
		backgroundLayerActive = false;
		setTargetBackgroundColour(Color.TRANSPARENT);
		System.arraycopy(targetBackgroundColour, 0, backgroundColour, 0, 4);
	}

	/**
	 * @return the surface's size, in pixels
	 */
	public Rect getBounds() {
		return bounds;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// A new surface has a new context: the old context's textures and programs are gone.
		if (surfaceCreated) {
			TextureManager.forgetInstance();
			ShaderProgramManager.forgetInstance();
			Scenegraph.getInstance().recreateAssets();
		}
		surfaceCreated = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		bounds.set(0, 0, width, height);
		if (controller != null) {
			controller.onSetupView();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(backgroundColour[0], backgroundColour[1], backgroundColour[2], backgroundColour[3]);
		if (controller != null) {
			controller.openGLViewDrawInRect(this, bounds);
		}
	}
}
