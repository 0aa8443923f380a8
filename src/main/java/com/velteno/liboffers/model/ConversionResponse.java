package com.velteno.liboffers.model;

/**
 * The conversion server's answer to a start event: which app, image and split group led to this install.
 */
public class ConversionResponse
{
    private String sourceId;
    private String imageName;
    private String splitGroup;

    public String getSourceId()
    {
        return sourceId;
    }

    public String getImageName()
    {
        return imageName;
    }

    public String getSplitGroup()
    {
        return splitGroup;
    }
}
