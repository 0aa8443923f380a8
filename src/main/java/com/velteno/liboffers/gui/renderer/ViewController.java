package com.velteno.liboffers.gui.renderer;

import com.velteno.liboffers.OfferSession.OffersFrameInterval;

/**
 * Drives a view's updates and drawing.
 */
public interface ViewController {

	void setFrameInterval(OffersFrameInterval frameInterval);

	void setPaused(boolean paused);

	void onPause();

	void onResume();
}
