package com.facebook.react.uimanager;

import android.content.res.Resources;

/**
 * Stand-in for React Native (a JavaScript host): density-independent pixels to pixels, from the
 * display's density.
 */
public class PixelUtil {
    public static float toPixelFromDIP(double value) {
        return (float) (value * Resources.getSystem().getDisplayMetrics().density);
    }
}
