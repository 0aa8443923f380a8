/*
 * Sends conversion tracking events through Restlet to paths under conversionTracker/api-2_0 of the
 * base URL given to initialiseWithURL. startEvent parses the JSON reply into a ConversionResponse,
 * while storeEvent returns the reply text. Both methods log a ResourceException together with the
 * identifying ids and then rethrow it.
 */
package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.http.REST.ConversionRESTService;
import com.velteno.liboffers.model.ConversionResponse;
import com.velteno.liboffers.utils.OffersLog;

import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;

/**
 * initialiseWithURL must be called before any event method, because the base URL is null until
 * then.
 */
public class ConversionRestletServiceController implements ConversionRESTService 
{
	private String baseURL;
	
	public ConversionRestletServiceController() 
	{
		// Configures the shared Restlet engine with one HTTPS connector and the Gson converter
		// before any request; later constructions skip that setup.
		RestletConfig.initialiseRestlet();
	}
	
	@Override
	public void initialiseWithURL(String baseURL)
	{
		this.baseURL = baseURL;
	}
	
	@Override
	public ConversionResponse startEvent(String trackingId, String targetBundleId) 
	{
		try
		{
			// Each call builds its URL on a fresh ClientResource for the base URL.
			ClientResource restletResource = new ClientResource(baseURL);
			restletResource.addSegment("conversionTracker");
			restletResource.addSegment("api-2_0");
			restletResource.addSegment("startEvent");
			
			restletResource.addQueryParameter("trackingId", trackingId);
		    restletResource.addQueryParameter("targetBundleId", targetBundleId);

			// Parsed by the Gson converter that RestletConfig registers, so the reply must be JSON
			// that fits ConversionResponse.
			ConversionResponse response = restletResource.get(ConversionResponse.class);
			return response;
		}
		catch(ResourceException e)
		{
			OffersLog.e("ConversionRestletServiceController", "Failed to start event [" + trackingId + "][" + targetBundleId + "]");
			throw e;
		}
	}

	
	@Override
	public String storeEvent(String trackingId, String sourceBundleId, String targetBundleId, String imageName, String splitGroup, String redirectURL)
	{
		try
		{
			ClientResource restletResource = new ClientResource(baseURL);
			restletResource.addSegment("conversionTracker");
			restletResource.addSegment("api-2_0");
			restletResource.addSegment("storeEvent");

			restletResource.addQueryParameter("trackingId", trackingId);
		    restletResource.addQueryParameter("sourceBundleId", sourceBundleId);
		    restletResource.addQueryParameter("targetBundleId", targetBundleId);
		    // A null optional value leaves its key out of the query entirely rather than sending
		    // it empty.
		    if(imageName != null)
		    {
		    	restletResource.addQueryParameter("imageName", imageName);
		    }
		    if(splitGroup != null)
		    {
			    restletResource.addQueryParameter("splitGroup", splitGroup);
		    }
		    if(redirectURL != null)
		    {
		    	restletResource.addQueryParameter("redirectURL", redirectURL);
		    }
			String response = restletResource.get(String.class);
			// A missing body becomes an empty string, so this method never returns null.
			if(response == null)
			{
				response = "";
			}
			return response;
		}
		catch(ResourceException e)
		{
			OffersLog.e("ConversionRestletServiceController", "Failed to store event [" + trackingId + "][" + sourceBundleId + "][" + targetBundleId + "]");
			throw e;
		}
	}
}
