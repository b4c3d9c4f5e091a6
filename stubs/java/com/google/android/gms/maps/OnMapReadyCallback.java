// Stand-in for Google Play services Maps (not served by the registries): receives the GoogleMap from getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
