// Stand-in for Google Play services Maps (not served by the registries): a marker kept by GoogleMap; tests read it back.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final BitmapDescriptor mIcon;
    private final String mTitle;
    private final String mSnippet;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
