package com.velteno.liboffers.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class AnnotationUtils
{
    private AnnotationUtils()
    {
    }

    /**
     * Clears the generated class's static fields that hold the instance, such as a singleton's
     * shared instance, so the next getInstance_ builds a new one.
     */
    public static void releaseStaticPropertiesForAnnotatedObject(Object instance, Class<?> generatedClass)
    {
        for (Field field : generatedClass.getDeclaredFields())
        {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && field.getType().isInstance(instance))
            {
                try
                {
                    field.setAccessible(true);
                    field.set(null, null);
                }
                catch (IllegalAccessException e)
                {
                    OffersLog.e("Offers", "Failed to release " + field + ": " + e);
                }
            }
        }
    }
}
