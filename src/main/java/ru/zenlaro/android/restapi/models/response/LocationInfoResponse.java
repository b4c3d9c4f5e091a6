package ru.zenlaro.android.restapi.models.response;

import android.location.Location;

/**
 * A point as the server sends and receives it: {"latitude": double, "longitude": double}.
 */
public class LocationInfoResponse {
    private double latitude;
    private double longitude;

    public LocationInfoResponse(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }

    public LocationInfoResponse(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
