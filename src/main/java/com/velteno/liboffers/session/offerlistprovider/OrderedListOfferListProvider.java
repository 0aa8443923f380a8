package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.Offer;

import java.util.Collections;
import java.util.List;

/**
 * Concrete implementation for providing a display order of offers from a list.  The list is ordered based on
 * the server response prioritisation.
 */
public class OrderedListOfferListProvider implements OfferListProvider {
	
	private List<Offer> offers;

	@Override
	public void initWithOffers(List<Offer> offers) {
		this.offers = offers;
	}
	
	@Override
	public List<Offer> getOffers() {
		// Returns the stored list itself, in server order. Before init, or after a null init, it
		// returns an immutable empty list.
		return offers != null ? offers : Collections.<Offer>emptyList();
	}

}
