/*
 * Declares one call that downloads the offer feed and returns its result.
 */
package com.velteno.liboffers.http.REST;

public interface OfferDataRESTService
{
    OfferDataDownloadResult downloadOfferData();
}
