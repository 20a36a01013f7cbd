// Stand-in for Google Play Services Maps: com.google.android.gms.maps.MapView.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain view that holds one GoogleMap. As with the real view, the owner forwards its lifecycle
 * (onCreate, onResume, onPause, onDestroy, onLowMemory), and getMapAsync hands over the map on
 * the main thread once the view has been created.
 */
public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private boolean created;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
    }

    public void onCreate(Bundle savedInstanceState) {
        if (!created) {
            map = new GoogleMap(getContext());
            created = true;
            destroyed = false;
        }
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        destroyed = true;
    }

    public void onLowMemory() {
        // The stand-in holds no caches to release.
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) {
            throw new NullPointerException("callback must not be null");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (created && !destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
