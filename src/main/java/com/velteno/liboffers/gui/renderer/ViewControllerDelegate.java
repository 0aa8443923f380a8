package com.velteno.liboffers.gui.renderer;

/**
 * Hears from a view controller.
 */
public interface ViewControllerDelegate {

	void onViewControllerCleanupComplete();

	void removeView();
}
