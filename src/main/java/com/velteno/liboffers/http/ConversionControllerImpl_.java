/*
 * Subclass made by getInstance_ that only records the given context; init_ does nothing, so rebind
 * just swaps the stored context.
 */
package com.velteno.liboffers.http;

import android.content.Context;

public final class ConversionControllerImpl_ extends ConversionControllerImpl {

    private Context context_;

    private ConversionControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public static ConversionControllerImpl_ getInstance_(Context context) {
        return new ConversionControllerImpl_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
