/*
 * Sends conversion start and store events through a REST service and reports each outcome by
 * filling in the caller's CallbackContainer instead of returning a value or throwing. Each post
 * validates its arguments, builds a fresh service pointed at baseUrl, makes the call, then sets
 * success, result and reason. Any failure in the service call is caught, and its message becomes
 * the reason.
 */
package com.velteno.liboffers.http;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.http.REST.Restlet.ConversionRestletServiceController;
import com.velteno.liboffers.model.CallbackContainer;
import com.velteno.liboffers.model.ConversionResponse;

import org.androidannotations.annotations.EBean;
import org.restlet.resource.ResourceException;

@EBean
public class ConversionControllerImpl implements ConversionController
{
    /**
     * Server address used by every post; changed only through updateConversionServerUrl.
     */
    private String baseUrl = "http://apps.example";

    private ConversionRESTService restService;

    /**
     * Called at the start of each post, so every request uses a new service built from the current
     * baseUrl.
     */
    private void initialiseService()
    {
        restService = new ConversionRestletServiceController();
        restService.initialiseWithURL(baseUrl);
    }

    @Override
    public void updateConversionServerUrl(String url)
    {
        // Only a changed URL is stored; a null url throws NullPointerException from compareTo.
        if (url.compareTo(baseUrl) != 0)
        {
            if (restService != null)
            {
                restService.initialiseWithURL(url);
            }

            baseUrl = url;
        }
    }

    @Override
    public void postStartEvent(CallbackContainer<ConversionResponse> callbackContainer, String trackingId, String targetBundleId)
    {
        if (callbackContainer == null)
        {
            throw new IllegalArgumentException("No callbackContainer");
        }

        if (trackingId == null || trackingId.isEmpty())
        {
            throw new IllegalArgumentException("No trackingId");
        }

        if (targetBundleId == null || targetBundleId.isEmpty())
        {
            throw new IllegalArgumentException("No target bundle ID");
        }

        initialiseService();

        ConversionResponse response = null;
        int code = 0;
        try
        {
            response = restService.startEvent(trackingId, targetBundleId);
        }
        catch (Throwable e)
        {
            // Only a ResourceException carries an HTTP status; any other failure leaves code at 0
            // and is reported as a failure below.
            if (e instanceof ResourceException)
            {
                code = ((ResourceException) e).getStatus().getCode();
            }

            callbackContainer.setReason(e.getLocalizedMessage());
        }

        // A 404 from the server is reported as success with no result
        if (code == 404)
        {
            callbackContainer.setSuccess(true);
            callbackContainer.setReason(null);
            callbackContainer.setResult(null);
        }
        else if (response == null)
        {
            // The reason comes from the caught exception; if the call returned null without
            // throwing, whatever reason the container already held is kept.
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        }
        else
        {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(response);
            callbackContainer.setReason(null);
        }
    }

    /**
     * imageName, splitGroup and affiliateRedirectUrl are passed on unchecked and may be null.
     * Success means the service returned a non-null redirect URL.
     */
    @Override
    public void postStoreEvent(CallbackContainer<String> callbackContainer, String trackingId, String sourceBundleId,
                               String targetBundleId, String imageName, String splitGroup,
                               String affiliateRedirectUrl)
    {
        if (callbackContainer == null)
        {
            throw new IllegalArgumentException("No callbackContainer");
        }

        if (trackingId == null || trackingId.isEmpty())
        {
            throw new IllegalArgumentException("No trackingId");
        }

        if (targetBundleId == null || targetBundleId.isEmpty())
        {
            throw new IllegalArgumentException("No target bundle ID");
        }

        if (sourceBundleId == null || sourceBundleId.isEmpty())
        {
            throw new IllegalArgumentException("No source bundle ID");
        }

        initialiseService();

        String redirectUrl = null;
        try
        {
            redirectUrl = restService.storeEvent(trackingId, sourceBundleId, targetBundleId, imageName, splitGroup, affiliateRedirectUrl);
        }
        catch (Throwable e)
        {
            callbackContainer.setReason(e.getLocalizedMessage());
        }

        if (redirectUrl == null)
        {
            callbackContainer.setSuccess(false);
            callbackContainer.setResult(null);
        }
        else
        {
            callbackContainer.setSuccess(true);
            callbackContainer.setResult(redirectUrl);
            callbackContainer.setReason(null);
        }
    }
}
