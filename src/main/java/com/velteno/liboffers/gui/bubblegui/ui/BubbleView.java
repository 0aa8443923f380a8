package com.velteno.liboffers.gui.bubblegui.ui;

/**
 * The view the bubbles are drawn in.
 */
public interface BubbleView {
}
