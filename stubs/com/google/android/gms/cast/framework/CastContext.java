package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * Stand-in for Google Cast (a device service, not served): the process's one shared cast
 * context. It finds no cast devices.
 */
public class CastContext {
    private static CastContext sharedInstance;

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }
}
