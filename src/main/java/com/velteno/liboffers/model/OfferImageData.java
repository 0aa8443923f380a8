package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

/**
 * One image of an offer: where it is fetched from, its name, its weight in the rotation, and once
 * downloaded its decoded bitmap.
 */
public class OfferImageData implements Serializable
{
    private static final long serialVersionUID = -4170952312779013571L;

    private String url;
    private String name;
    private Double weight;
    private transient Bitmap bitmap;

    public String getUrl()
    {
        return url;
    }

    public String getName()
    {
        return name;
    }

    public Double getWeight()
    {
        return weight;
    }

    public void setWeight(Double weight)
    {
        this.weight = weight;
    }

    /**
     * Decodes the downloaded image.
     */
    public void setImageData(byte[] imageData)
    {
        this.bitmap = imageData != null ? BitmapFactory.decodeByteArray(imageData, 0, imageData.length) : null;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    @Override
    public String toString()
    {
        return "OfferImageData{name='" + name + "', url='" + url + "', weight=" + weight + "}";
    }
}
