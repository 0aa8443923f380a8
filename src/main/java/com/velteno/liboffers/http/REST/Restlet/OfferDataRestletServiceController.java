/*
 * Downloads the offers feed for one app and device configuration and reports how long the result
 * may be cached. The constructor checks the parameters, configures the Restlet engine, and appends
 * every parameter as a path segment to a single ClientResource. Each downloadOfferData call reuses
 * that resource, so every call requests the same URL. After a successful GET, the Cache-Control
 * header of that response becomes the cache lifetime, with 30 minutes as the fallback.
 */
package com.velteno.liboffers.http.REST.Restlet;

import com.velteno.liboffers.http.OfferDataRequestParameters;
import com.velteno.liboffers.http.REST.OfferDataDownloadResult;
import com.velteno.liboffers.http.REST.OfferDataRESTService;
import com.velteno.libterms.http.utils.HTTPUtils;
import com.velteno.liboffers.model.OfferDataContainer;
import com.velteno.liboffers.utils.OffersLog;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.restlet.data.Header;
import org.restlet.resource.ClientResource;
import org.restlet.resource.ResourceException;
import org.restlet.util.Series;

public class OfferDataRestletServiceController implements OfferDataRESTService 
{
	/**
	 * 30 minutes, i.e. 1,800,000 ms.
	 */
	public static final Long DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS = TimeUnit.MINUTES.toMillis(30);
	private final ClientResource restletResource;
	private final OfferDataRequestParameters requestParameters;
	
	public OfferDataRestletServiceController(OfferDataRequestParameters requestParameters) 
	{
		// The ClientResource is built from baseUrl before the checks below run; baseUrl is not one
		// of the checked fields.
		this(requestParameters, new ClientResource(requestParameters.baseUrl));
	}
	
	/**
	 * Package-private so that another ClientResource can be supplied; the feed path segments are
	 * appended to whatever reference that resource already holds.
	 */
	OfferDataRestletServiceController(OfferDataRequestParameters requestParameters, ClientResource clientResource) 
	{
		// Each of these ten fields must be non-null and non-empty, or construction fails with
		// IllegalArgumentException. underAge is used as a path segment but is not checked.
		if(requestParameters.uname == null || requestParameters.uname.isEmpty())
		{
			throw new IllegalArgumentException("Invalid uname");
		}
		if(requestParameters.userId == null || requestParameters.userId.isEmpty())
		{
			throw new IllegalArgumentException("Invalid userId");
		}
		if(requestParameters.bundleId == null || requestParameters.bundleId.isEmpty())
		{
			throw new IllegalArgumentException("Invalid bundleId");
		}
		if(requestParameters.bundleVersion == null || requestParameters.bundleVersion.isEmpty())
		{
			throw new IllegalArgumentException("Invalid bundle version");
		}
		if(requestParameters.screenSize == null || requestParameters.screenSize.isEmpty())
		{
			throw new IllegalArgumentException("Invalid screenSize");
		}
		if(requestParameters.sdk == null || requestParameters.sdk.isEmpty())
		{
			throw new IllegalArgumentException("invalid sdk");
		}
		if(requestParameters.apiVersion == null || requestParameters.apiVersion.isEmpty())
		{
			throw new IllegalArgumentException("Invalid api version");
		}
		if(requestParameters.storeType == null || requestParameters.storeType.isEmpty())
		{
			throw new IllegalArgumentException("Invalid store");
		}
		if(requestParameters.countryCode == null || requestParameters.countryCode.isEmpty())
		{
			throw new IllegalArgumentException("Invalid country code");
		}
		if(requestParameters.languageCode == null || requestParameters.languageCode.isEmpty())
		{
			throw new IllegalArgumentException("Invalid language code");
		}
		
		this.requestParameters = requestParameters;
		
		OffersLog.d("OfferDataRestletServiceController", "initialising Restlet with URL: " + this.requestParameters.baseUrl);
		RestletConfig.initialiseRestlet();
		this.restletResource = clientResource;
		OffersLog.d("OfferDataRestletServiceController", "Retry attempts:'" + this.restletResource.getRetryAttempts());
		OffersLog.d("OfferDataRestletServiceController", "Retry delay:'" + this.restletResource.getRetryDelay());
		// Segments are appended only here, once, so the request path stays fixed for the life of
		// this controller.
		buildUrlPath();
	}
	
	@Override
	public OfferDataDownloadResult downloadOfferData() 
	{
		try
		{
			OffersLog.d("OfferDataRestletServiceController", "Requesting offer data");
			// A null parse result becomes IllegalStateException, which the ResourceException catch
			// below does not intercept, so it reaches the caller unlogged.
			OfferDataContainer data = restletResource.get(OfferDataContainer.class);
			if(data == null)
			{
				throw new IllegalStateException("Failed to convert downloaded offer data to JSON representation");
			}
			OffersLog.d("OfferDataRestletServiceController", "Data: " + data);
			// Must come after the GET, because the expiry is read from that request's response
			// attributes.
			Long cacheExpiryTime = getCacheExpiryTime();
			
			return new OfferDataDownloadResult(data, cacheExpiryTime);
		}
		catch(ResourceException e)
		{
			OffersLog.e("OfferDataRestletServiceController", "Failed to download offers: " + e);
			OffersLog.e("OfferDataRestletServiceController", "Request url: " + restletResource.getRequest().getResourceRef());
			throw e;
		}
	}
	
	
	/**
	 * The append order fixes the URL layout:
	 * baseUrl/offers/offersfeed/apiVersion/uname/sdk/bundleId/bundleVersion/screenSize/languageCode/storeType/countryCode/userId/underAge.
	 */
	private void buildUrlPath()
	{
		restletResource.addSegment("offers");
		restletResource.addSegment("offersfeed");
		restletResource.addSegment(this.requestParameters.apiVersion);
		restletResource.addSegment(this.requestParameters.uname);
		restletResource.addSegment(this.requestParameters.sdk);
		restletResource.addSegment(this.requestParameters.bundleId);
		restletResource.addSegment(this.requestParameters.bundleVersion);
		restletResource.addSegment(this.requestParameters.screenSize);
		restletResource.addSegment(this.requestParameters.languageCode);
		restletResource.addSegment(this.requestParameters.storeType);
		restletResource.addSegment(this.requestParameters.countryCode);
		restletResource.addSegment(this.requestParameters.userId);
		restletResource.addSegment(this.requestParameters.underAge);
	}
	

	/**
	 * Any failure, such as a response that has no header series, falls back to the 30-minute
	 * default.
	 */
	Long getCacheExpiryTime() 
	{
		try
		{
			Map<String, Object> responseAttributes = restletResource.getResponseAttributes();
			final String cacheControlHeader = getCacheControlFromAttributes(responseAttributes);
			Long cacheExpiryTime = HTTPUtils.extractCacheExpiryTimeFromCacheControlHeader(cacheControlHeader, DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS);
			return cacheExpiryTime;
		}
		catch(Throwable t)
		{
			OffersLog.w("OfferDataRestletServiceController", "Failed to obtain cache expiry time from cache-control header: " + t);
			return DEFAULT_OFFERS_CONFIG_CACHE_EXPIRATION_TIME_MILLIS;
		}
	}
	
	private String getCacheControlFromAttributes(Map<String, Object> responseAttributes) {
		@SuppressWarnings("unchecked")
		Series<Header> headers = (Series<Header>)responseAttributes.get("org.restlet.http.headers");
		return getCacheControlHeader(headers);
	}

	/**
	 * Returns null when no Cache-Control header exists, and HTTPUtils then gets the default. A
	 * null series throws in the loop, and getCacheExpiryTime catches that.
	 */
	private String getCacheControlHeader(Series<Header> headers) {
		for(Header header : headers)
		{
			// Header names match in any letter case. The first Cache-Control header wins.
			if(header.getName().equalsIgnoreCase("Cache-Control"))
			{
				return header.getValue();
			}
		}
		return null;
	}


}
