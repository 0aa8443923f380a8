/*
 * Immutable pair of a parsed offer data container and the cache lifetime derived from the response
 * that delivered it.
 */
package com.velteno.liboffers.http.REST;

import com.velteno.liboffers.model.OfferDataContainer;

public final class OfferDataDownloadResult 
{
	private final OfferDataContainer offerDataContainer;
	private final Long cacheExpiryTime;
	
	public OfferDataDownloadResult(final OfferDataContainer offerDataContainer, final Long cacheExpiryTime)
	{
		this.offerDataContainer = offerDataContainer;
		this.cacheExpiryTime = cacheExpiryTime;
	}
	
	public OfferDataContainer getOfferDataContainer()
	{
		return offerDataContainer;
	}
	
	public Long getCacheExpiryTime()
	{
		return cacheExpiryTime;
	}
}
