// Stand-in for Google Play services Maps (not served by the registries): a marker icon, kept only as the resource id or hue it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;
    final float mHue;

    BitmapDescriptor(int resourceId, float hue) {
        mResourceId = resourceId;
        mHue = hue;
    }
}
