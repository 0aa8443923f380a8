/*
 * Declares how install start events and store events are posted to the conversion tracker, each
 * outcome coming back through a callback container.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

/**
 * Posts install and store events to the conversion tracker.
 */
public interface ConversionController
{
    void updateConversionServerUrl(String url);

    /**
     * The container's result is the server's parsed reply, naming the source app, image and split
     * group.
     */
    void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer, String trackingId, String targetBundleId);

    void postStoreEvent(CallbackContainer<String> callbackContainer, String trackingId, String sourceBundleId,
                        String targetBundleId, String imageName, String splitGroup, String affiliateRedirectUrl);
}
