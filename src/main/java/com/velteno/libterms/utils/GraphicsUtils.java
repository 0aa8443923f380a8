/*
 * Helpers for button drawables and view backgrounds that work across API levels.
 */
package com.velteno.libterms.utils;

import android.content.Context;
import android.os.Build;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

public final class GraphicsUtils {

    private GraphicsUtils() {
    }

    /**
     * A state list from one drawable resource: dimmed while pressed, as it is otherwise.
     */
    public static Drawable createStateListDrawableForButtonUsingResource(Context context, int resId) {
        // mutate gives each copy its own state. Without it, the alpha change could also dim other
        // drawables loaded from the same resource.
        Drawable pressed = context.getResources().getDrawable(resId).mutate();
        // 160 out of 255, about 63% opacity.
        pressed.setAlpha(160);
        Drawable normal = context.getResources().getDrawable(resId).mutate();
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching state set, and the empty set matches every
        // state, so the pressed entry must be added first.
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists from API 16 (Jelly Bean). Older devices fall back to
        // setBackgroundDrawable.
        if (DeviceUtils.getInstance().isRunningOnDeviceWithMinimumAPILevel(Build.VERSION_CODES.JELLY_BEAN)) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
