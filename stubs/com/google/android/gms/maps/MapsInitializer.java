// Stand-in for Google Play Services Maps: com.google.android.gms.maps.MapsInitializer.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Readies the maps classes that work without a map, such as BitmapDescriptorFactory, by keeping
 * the application context they decode resources with.
 */
public final class MapsInitializer {

    private static Context context;

    private MapsInitializer() {}

    public static synchronized void initialize(Context c) {
        if (c == null) {
            throw new NullPointerException("context must not be null");
        }
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    /** The context given to initialize, or null before it ran. */
    public static synchronized Context getContext() {
        return context;
    }
}
