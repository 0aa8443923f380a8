package com.velteno.liboffers.session;

/**
 * Marker interface implemented by the private session.
 */
interface OfferSessionMarker {
}
