package com.velteno.liboffers.session.assetlistprovider;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.List;

/**
 * Puts an offer's images in the order they are shown.
 */
public interface AssetListProvider
{
    List<OfferImageData> assetListFromOffer(Offer offer);
}
