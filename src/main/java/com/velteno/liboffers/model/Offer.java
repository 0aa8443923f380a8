package com.velteno.liboffers.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.velteno.liboffers.session.assetlistprovider.AssetListProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One offer of the feed: what it promotes, how it opens, and its images.
 */
public class Offer implements Serializable
{
    private static final long serialVersionUID = 6237810948263520113L;

    /**
     * How an offer opens. Offers of an unsupported type are culled from the feed.
     */
    public enum OfferType
    {
        OFFER_TYPE_HREF,
        OFFER_TYPE_GOOGLEPLAY,
        OFFER_TYPE_AMAZON,
        OFFER_TYPE_UNSUPPORTED
    }

    private Long id;
    private String name;
    private String type;
    private String href;
    private String affiliateRedirectUrl;
    private String targetBundleId;
    private String splitGroup;
    private String transitionType;
    private Double weightedPriority;
    private List<OfferImageData> imageBundles;
    private transient AssetListProvider assetListProvider;

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    /**
     * The type string decoded: "href", "googleplay" or "amazon"; anything else is unsupported.
     */
    public OfferType getOfferType()
    {
        if ("href".equals(type))
        {
            return OfferType.OFFER_TYPE_HREF;
        }
        else if ("googleplay".equals(type))
        {
            return OfferType.OFFER_TYPE_GOOGLEPLAY;
        }
        else if ("amazon".equals(type))
        {
            return OfferType.OFFER_TYPE_AMAZON;
        }
        return OfferType.OFFER_TYPE_UNSUPPORTED;
    }

    public String getHref()
    {
        return href;
    }

    public String getAffiliateRedirectUrl()
    {
        return affiliateRedirectUrl;
    }

    public String getTargetBundleId()
    {
        return targetBundleId;
    }

    public String getSplitGroup()
    {
        return splitGroup;
    }

    /**
     * How the bubble changes between its images; "none" when the feed does not say.
     */
    public String getTransitionType()
    {
        return transitionType != null ? transitionType : "none";
    }

    public Double getWeightedPriority()
    {
        return weightedPriority;
    }

    public void setWeightedPriority(Double weightedPriority)
    {
        this.weightedPriority = weightedPriority;
    }

    public List<OfferImageData> getImageBundles()
    {
        return imageBundles;
    }

    public void setImageBundles(List<OfferImageData> imageBundles)
    {
        this.imageBundles = imageBundles;
    }

    public AssetListProvider getAssetListProvider()
    {
        return assetListProvider;
    }

    public void setAssetListProvider(AssetListProvider assetListProvider)
    {
        this.assetListProvider = assetListProvider;
    }

    /**
     * An offer can be shown once one of its images is decoded.
     */
    public boolean readyToDisplay()
    {
        return !offerImages().isEmpty();
    }

    /**
     * Keeps and decodes the image downloaded from that URL, then tells the offer's bubble
     * (local broadcast "offerimagesupdated").
     */
    public void imageDownloadedForUrl(Context context, byte[] data, String url)
    {
        if (imageBundles == null)
        {
            return;
        }
        for (OfferImageData image : imageBundles)
        {
            if (image.getUrl() != null && image.getUrl().equals(url))
            {
                image.setImageData(data);
                Intent intent = new Intent("offerimagesupdated");
                intent.putExtra("identifier", id);
                intent.putExtra("image", data);
                intent.putExtra("imageLimit", offerImageCount());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    /**
     * The images decoded so far, in the order of the image bundles.
     */
    public List<Bitmap> offerImages()
    {
        List<Bitmap> images = new ArrayList<Bitmap>();
        if (imageBundles != null)
        {
            for (OfferImageData image : imageBundles)
            {
                if (image.getBitmap() != null)
                {
                    images.add(image.getBitmap());
                }
            }
        }
        return images;
    }

    public int offerImageCount()
    {
        return imageBundles != null ? imageBundles.size() : 0;
    }

    /**
     * @return the name of the image at that index, or null when there is none
     */
    public String offerImageName(int iconIndex)
    {
        return imageBundles != null && iconIndex >= 0 && iconIndex < imageBundles.size()
                ? imageBundles.get(iconIndex).getName() : null;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Offer && id != null && id.equals(((Offer) other).id);
    }

    @Override
    public int hashCode()
    {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return "Offer{id=" + id + ", name='" + name + "', type='" + type + "', images=" + imageBundles + "}";
    }
}
