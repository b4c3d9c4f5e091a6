// Stand-in for Google Play services Maps (not served by the registries): a plain FrameLayout that hands out one GoogleMap asynchronously on the main thread; a tap on it is a tap on the map at the camera's target, for the map's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap mMap = new GoogleMap();

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        setClickable(true);
    }

    /** The phone's map takes the taps on it: the map's click listener gets the point, here the camera's target. */
    @Override
    public boolean performClick() {
        super.performClick();
        mMap.performMapClick(mMap.getCameraPosition().target);
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    /** The callback runs later on the main Looper, as the real map does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /** Test/driver access to the map this view hands out. */
    public GoogleMap getMap() {
        return mMap;
    }
}
