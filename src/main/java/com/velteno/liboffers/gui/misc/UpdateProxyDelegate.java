package com.velteno.liboffers.gui.misc;

/**
 * Ticked by an UpdateProxy, on its timer thread.
 */
public interface UpdateProxyDelegate {

    void doUpdate();
}
