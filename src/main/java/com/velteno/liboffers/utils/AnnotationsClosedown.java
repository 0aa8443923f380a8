package com.velteno.liboffers.utils;

/**
 * Releases what the annotations' generated classes hold statically.
 */
public interface AnnotationsClosedown
{
    void annotationsClosedown();
}
