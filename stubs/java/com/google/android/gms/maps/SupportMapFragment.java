// Stand-in for Google Play services Maps (not served by the registries): a support Fragment showing a plain view and handing out one GoogleMap asynchronously on the main thread.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        return view;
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

    /** Test/driver access to the map this fragment hands out. */
    public GoogleMap getMap() {
        return mMap;
    }
}
