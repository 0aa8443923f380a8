/*
 * Returns a new weighted-random asset list provider on every call.
 */
package com.velteno.liboffers.session.assetlistprovider;

public final class AssetListProviderFactory
{
    private AssetListProviderFactory()
    {
    }

    public static AssetListProvider assetListProviderForOffer()
    {
        return new WeightedRandomAssetListProviderImpl();
    }
}
