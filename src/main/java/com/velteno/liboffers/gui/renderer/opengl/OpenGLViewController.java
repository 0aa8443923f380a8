package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;
import com.velteno.liboffers.OfferSession.OffersUpdateMethod;
import com.velteno.liboffers.gui.misc.UpdateProxy;
import com.velteno.liboffers.gui.misc.UpdateProxyDelegate;
import com.velteno.liboffers.gui.renderer.ViewController;
import com.velteno.liboffers.utils.OffersLog;

/**
 * Holds an OpenGLView and drives it: each tick of its UpdateProxy queues update() on the GL thread and
 * asks for a frame, which the view draws through openGLViewDrawInRect.
 */
public abstract class OpenGLViewController extends FrameLayout implements ViewController, UpdateProxyDelegate {

	private OpenGLView openGLView;
	private UpdateProxy updateProxy;
	private OffersFrameInterval frameInterval = OffersFrameInterval.OFFERS_FRAME_INTERVAL_LOW;
	private boolean updating;
	private long lastUpdateMillis;

	private final Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

	public OpenGLViewController(Context context) {
		super(context);
		initialise();
	}

	public OpenGLViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	protected void initialise() {
	}

	/**
	 * Makes a view of that class with its (Context) constructor and shows it over the whole controller.
	 */
	public void addOpenGLViewFromClass(Class<?> viewClass) {
		try {
			OpenGLView view = (OpenGLView) viewClass.getConstructor(Context.class).newInstance(getContext());
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			onOpenGLViewAdded(view);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to create the view " + viewClass, e);
		}
	}

	public void onOpenGLViewAdded(OpenGLView view) {
		openGLView = view;
		view.setController(this);
	}

	public OpenGLView getOpenGLView() {
		return openGLView;
	}

	/**
	 * Updates the scene; runs on the GL thread.
	 */
	public abstract void update();

	/**
	 * Draws the scene; runs on the GL thread.
	 */
	public abstract void openGLViewDrawInRect(OpenGLView view, Rect bounds);

	/**
	 * The surface has a new size.
	 */
	public abstract void onSetupView();

	/**
	 * A tick, on the update timer's thread. Ticks wait for the view's surface.
	 */
	@Override
	public void doUpdate() {
		OpenGLView view = openGLView;
		if (view != null && !view.getBounds().isEmpty()) {
			view.queueEvent(updateTask);
			view.requestRender();
		}
	}

	/**
	 * @return seconds since the last update, 0 on the first
	 */
	protected double timeSinceLastUpdate() {
		long now = SystemClock.uptimeMillis();
		double seconds = lastUpdateMillis == 0 ? 0 : (now - lastUpdateMillis) / 1000.0;
		lastUpdateMillis = now;
		return seconds;
	}

	/**
	 * Stops the ticks for good.
	 */
	protected void doCleanup() {
		stopUpdating();
		updateProxy = null;
	}

	@Override
	public void setFrameInterval(OffersFrameInterval frameInterval) {
		this.frameInterval = frameInterval;
		if (updateProxy == null) {
			updateProxy = new UpdateProxy(this, OffersUpdateMethod.TIMER, frameInterval);
			updating = true;
		} else {
			startUpdating();
		}
	}

	@Override
	public void setPaused(boolean paused) {
		OffersLog.d("OffersViewController", "setPaused: " + paused);
		if (paused) {
			stopUpdating();
		} else {
			startUpdating();
		}
	}

	@Override
	public void onPause() {
		stopUpdating();
		if (openGLView != null) {
			openGLView.onPauseSurface();
		}
	}

	@Override
	public void onResume() {
		if (openGLView != null) {
			openGLView.onResumeSurface();
		}
		startUpdating();
	}

	/**
	 * A controller that leaves its window stops ticking.
	 */
	@Override
	protected void onDetachedFromWindow() {
		stopUpdating();
		super.onDetachedFromWindow();
	}

	private void startUpdating() {
		if (updateProxy != null) {
			lastUpdateMillis = 0;
			updateProxy.startUpdating(frameInterval);
			updating = true;
		}
	}

	private void stopUpdating() {
		if (updateProxy != null && updating) {
			updateProxy.stopUpdating();
			updating = false;
		}
	}
}
