package com.velteno.liboffers.utils;

/**
 * A library the offers need is missing.
 */
public class VeltenoDependencyException extends RuntimeException
{
    public VeltenoDependencyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
