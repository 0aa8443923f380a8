/*
 * Immutable description of one image to download for an offer. It also holds an AtomicBoolean that
 * starts false and is shared through its getter, so callers can flip it, for example with
 * compareAndSet, to mark the download as in progress.
 */
package com.velteno.liboffers.http;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageDownloadResourceDetails
{
    private final Long offerId;
    private final String imageUrl;
    private final String imageName;
    private final AtomicBoolean processing;

    public ImageDownloadResourceDetails(Long offerId, String imageUrl, String imageName)
    {
        this.offerId = offerId;
        this.imageUrl = imageUrl;
        this.imageName = imageName;
        this.processing = new AtomicBoolean();
    }

    public Long getOfferId()
    {
        return offerId;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getImageName()
    {
        return imageName;
    }

    public AtomicBoolean getProcessing()
    {
        return processing;
    }
}
