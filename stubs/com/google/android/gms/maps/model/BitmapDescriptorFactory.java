// Stand-in for Google Play Services Maps: com.google.android.gms.maps.model.BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.MapsInitializer;

/**
 * Makes marker images. As with the real factory, MapsInitializer.initialize must have run first.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        checkInitialized();
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        return new BitmapDescriptor(image);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        checkInitialized();
        // Decodes right away, so a bad id throws here; the real factory fails only later, when a
        // marker uses the image.
        Bitmap bitmap = BitmapFactory.decodeResource(MapsInitializer.getContext().getResources(), resourceId);
        if (bitmap == null) {
            throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap.");
        }
        return new BitmapDescriptor(bitmap);
    }

    private static void checkInitialized() {
        if (MapsInitializer.getContext() == null) {
            throw new NullPointerException("IBitmapDescriptorFactory is not initialized");
        }
    }
}
