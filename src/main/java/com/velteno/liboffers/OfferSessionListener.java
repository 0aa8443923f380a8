package com.velteno.liboffers;

/**
 * Hears what the offers overlay does. The session holds it weakly: the game keeps its own reference.
 */
public interface OfferSessionListener
{
    /**
     * Offers float over the game: the background layer shows.
     */
    void offersReleased();

    /**
     * No offer floats any more: the background layer is gone.
     */
    void offersClosed();

    /**
     * The overlay takes over the screen; the game may pause its own drawing.
     */
    void pauseDrawing();

    /**
     * The overlay gave the screen back.
     */
    void restartDrawing();
}
