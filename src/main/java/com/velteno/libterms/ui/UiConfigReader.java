package com.velteno.libterms.ui;

import android.content.Context;
import android.content.res.Resources;

import com.velteno.libterms.TermsUIConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Builds a TermsUIConfig from the resource package: each "*Color" field from the colour resource
 * "velteno_" plus the field's name, each "*Image" field from the drawable resource of that name.
 */
public final class UiConfigReader {

    private UiConfigReader() {
    }

    /**
     * @return the config, or null when the package has none of those resources
     */
    public static TermsUIConfig readFromResources(Context context, String packageName) {
        Resources resources = context.getResources();
        TermsUIConfig config = new TermsUIConfig();
        boolean found = false;
        for (Field field : TermsUIConfig.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.getType() != Integer.class) {
                continue;
            }
            boolean isColor = field.getName().endsWith("Color");
            int id = resources.getIdentifier("velteno_" + field.getName(), isColor ? "color" : "drawable", packageName);
            if (id != 0) {
                try {
                    field.set(config, isColor ? resources.getColor(id) : id);
                    found = true;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return found ? config : null;
    }
}
