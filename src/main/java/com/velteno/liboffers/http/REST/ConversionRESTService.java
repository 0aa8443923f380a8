/*
 * Declares conversion server calls that return their answers directly: a parsed response for a
 * start event, a string for a store event.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.ConversionResponse;

public interface ConversionRESTService
{
    void initialiseWithURL(String baseURL);

    ConversionResponse startEvent(String trackingId, String targetBundleId);

    String storeEvent(String trackingId, String sourceBundleId, String targetBundleId, String imageName,
                      String splitGroup, String redirectURL);
}
