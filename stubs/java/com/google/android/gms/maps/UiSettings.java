// Stand-in for Google Play services Maps (not served by the registries): map UI flags, only remembered.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mZoomControlsEnabled;
    private boolean mCompassEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompassEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public boolean isCompassEnabled() {
        return mCompassEnabled;
    }
}
