package com.velteno.liboffers.session.offerlistprovider;

import com.velteno.liboffers.model.Offer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Concrete implementation for providing a range of offers in a weighted random order
 */
public class WeightedRandomOfferListProvider implements OfferListProvider {
	
	/** cheeky instance of Random */
	private final static Random random = new Random();

	/** the list of offers that this implementation instance should order */
	private List<Offer> offers;

	@Override
	public void initWithOffers(List<Offer> offers) {
		this.offers = offers;
	}

	/**
	 * Each call builds a fresh weighted random order of all offers; a null or empty source gives
	 * an immutable empty list.
	 */
	@Override
	public List<Offer> getOffers() {
		List<Offer> dstOffers = Collections.emptyList();
		if (offers != null && offers.isEmpty() == false) {
			// prepare the list as we're going to use as the source of the ordered list of offers
			final int srcOffersSize = offers.size();
			dstOffers = new ArrayList<Offer>(srcOffersSize);
			
			while (dstOffers.size() < srcOffersSize) {
				// Repeat draws of an offer already placed are discarded, so the loop ends only
				// once every distinct offer has been placed.
				int selectedIdx = pickWeightedIndex(offers);
				if (dstOffers.contains(offers.get(selectedIdx)) == false) {
					dstOffers.add(offers.get(selectedIdx));
				}
			}
			
			if (dstOffers.size() != offers.size()) {
				throw new IllegalStateException("Should have equal source and destination offer list length");
			}
		}

		return dstOffers;
	}


	private int pickWeightedIndex(List<Offer> offers) {

		int resultIdx = 0;
		
		// shortcut for single element array
		final boolean isSingleElement = offers.size() == 1;

		if (isSingleElement == false) {
			// get array of index weights
			int[] indexWeights = new int[offers.size()];

			for (Offer offer : offers) {
				if (offer.getWeightedPriority() != null)  {
					// ensure weight is >= 0.05
					if (offer.getWeightedPriority() < 0.05) {
						// The clamp is stored on the offer itself, so later calls see 0.05.
						offer.setWeightedPriority(0.05);
					}
					// E.g. priority 0.3 gives weight 3000; a null priority gives 10000, like 1.0.
					indexWeights[offers.indexOf(offer)] = new Double(offer.getWeightedPriority() * 10000D).intValue();
				} else {
					indexWeights[offers.indexOf(offer)] = 10000;
				}
			}

			// grand total of weight
			int grandTotal = 0;

			for (int i = 0; i < offers.size(); i++) {
				grandTotal += indexWeights[i];
			}

			if (grandTotal <= 0) {
				throw new IllegalStateException("Total weight should always be > 0");
			}

			// get a randomised number in the range of the grand total weight
			int randNum = random.nextInt(grandTotal - 1);

			// determine the corresponding index for the randomised number
			while (resultIdx < offers.size() && randNum >= 0) {
				randNum -= indexWeights[resultIdx++];
			}
			// The loop overshoots by one: weights [10000, 2500] with randNum 9999 leave resultIdx
			// at 1, so index 0 is picked.
			resultIdx--;

			// check array bounds sanity
			if (resultIdx >= offers.size() || resultIdx < 0) {
				throw new IllegalStateException("Returned index must be within the bounds of the array [idx" + resultIdx + "][randNum" + randNum + "]");
			}
		}

		return resultIdx;
	}

}
