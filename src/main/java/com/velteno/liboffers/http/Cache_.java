/*
 * Subclass made by getInstance_ that copies the given context into the inherited context field;
 * rebind replaces it the same way.
 */
package com.velteno.liboffers.http;

import android.content.Context;

public final class Cache_ extends Cache {

    private Context context2;

    private Cache_(Context context) {
        context2 = context;
        init_();
    }

    public static Cache_ getInstance_(Context context) {
        return new Cache_(context);
    }

    private void init_() {
        context = context2;
    }

    public void rebind(Context context) {
        context2 = context;
        init_();
    }

}
