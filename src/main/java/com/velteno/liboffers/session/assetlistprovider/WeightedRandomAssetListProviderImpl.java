package com.velteno.liboffers.session.assetlistprovider;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.model.OfferImageData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Concrete implementation for providing a weighted-random display order of assets for an offer
 */
public class WeightedRandomAssetListProviderImpl implements AssetListProvider {

	/** cheeky instance of Random */
	static private final Random random = new Random();

	/**
	 * Returns a new list with each image bundle once, in weighted random order; a null or empty
	 * list is returned unchanged.
	 */
	@Override
	public List<OfferImageData> assetListFromOffer (Offer offer) {
		
		if (offer == null) {
			throw new IllegalArgumentException("Offer is invalid");
		}
		
		List<OfferImageData> orderedSelection = offer.getImageBundles();
		
		if (orderedSelection != null && orderedSelection.size() != 0) {
			orderedSelection = selectWeightedAssets(orderedSelection);
		}
		
		return orderedSelection;
	}

	/**
	 * Weighted draws repeat until every entry is taken, and repeats are discarded, so entries must
	 * be distinct under equals for the loop to end.
	 */
	private List<OfferImageData> selectWeightedAssets(List<OfferImageData> source) {
		
		final Integer maxToSelect = source.size();
		List<OfferImageData> destination = new ArrayList<OfferImageData>(maxToSelect);
		
		// keep picking weighted random assets from the source until every asset is in the destination list
		while (destination.size() < maxToSelect) {
			
			// get a random asset index from the pool
			int assetIdx = pickWeightedIndex(source);
			
			// get the corresponding asset
			OfferImageData asset = source.get(assetIdx);
			
			// if the asset isn't already in the asset list, add it
			if (destination.contains(asset) == false) {
				destination.add(asset);
			}
		}
		
		if (source.size() != destination.size()) { throw new IllegalArgumentException("Should have equal source and dest asset list length"); }
		
		return destination;
	}

	private int pickWeightedIndex(List<OfferImageData> assetList) {
		
		int resultIdx = 0;
		
		// shortcut for single element array
		final boolean isSingleElement = assetList.size() == 1;
		
		if (isSingleElement == false) {
			
			// get array of index weights
			int[] indexWeights = new int[assetList.size()];
			
			for (OfferImageData asset : assetList) {
				
				Double dblVal = 10000d;
				
				if (asset.getWeight() != null) {
					
					// ensure weight is >= 0.05
					if (asset.getWeight() < 0.05) {
						// The clamp is written back, so the asset keeps the raised weight.
						asset.setWeight(0.05);
					}
					
					// E.g. 0.25 becomes 2500; a null weight counts as 10000, like 1.0.
					dblVal = asset.getWeight() * 10000d;
				}
				
				indexWeights[assetList.indexOf(asset)] = dblVal.intValue();
			}
			
			// grand total of weight
			int grandTotal = 0;
			
			for (int i = 0; i < assetList.size(); i++) {
				grandTotal += indexWeights[i];
			}
			
			if (grandTotal < 0) { throw new IllegalArgumentException("Total weight should always be > 0"); }
			
			// get a randomised number in the range of the grand total weight
			int randNum = random.nextInt(grandTotal - 1);
			
			// determine the corresponding index for the randomised number
			while (resultIdx < assetList.size() && randNum >= 0) {
				randNum -= indexWeights[resultIdx++];
			}
			// With weights [10000, 2500] and randNum 11000, the walk stops at resultIdx 2, which
			// this turns into index 1.
			resultIdx--;
			
			// check array bounds sanity
			if (resultIdx >= assetList.size() || resultIdx < 0) {
				throw new IllegalArgumentException("Returned index must be within the bounds of the array [idx +" + resultIdx + "][randNum " + randNum + "]");
			}
		}
		
		return resultIdx;
	}

}
