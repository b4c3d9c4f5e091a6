/*
 * Orders cinemas, or Seances by their cinema, by straight-line distance from a reference Location,
 * nearest first. Items without a location sort after located ones, while null items sort before
 * everything.
 */
package ru.zenlaro.android.comparators;

import android.location.Location;

import java.util.Comparator;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;

public class SortByLocation<T> implements Comparator<T> {

    /**
     * This must be non-null whenever two located items are compared.
     */
    private Location mLocation;

    public SortByLocation(Location location) {
        mLocation = location;
    }

    @Override
    public int compare(T t1, T t2) {
        int result;
        if (t1 == null && t2 == null) {
            result = 0;
        } else if (t1 == null) {
            result = -1;
        } else if (t2 == null) {
            result = 1;
        } else {
            Location t1Location = null;
            Location t2Location = null;

            if (t1 instanceof CinemaInfoResponse) {
                t1Location =
                        Utils.toAndroidLocation(((CinemaInfoResponse) t1).getLocation());
                t2Location =
                        Utils.toAndroidLocation(((CinemaInfoResponse) t2).getLocation());
            }
            if (t1 instanceof Seances) {
                t1Location =
                        Utils.toAndroidLocation(((Seances) t1).getCinema().getLocation());
                t2Location =
                        Utils.toAndroidLocation(((Seances) t2).getCinema().getLocation());
            }

            // Missing locations sort last, the opposite of null items.
            if (t1Location == null && t2Location == null) {
                result = 0;
            } else if (t1Location == null) {
                result = 1;
            } else if (t2Location == null) {
                result = -1;
            } else {
                float distanceT1 = mLocation.distanceTo(t1Location);
                float distanceT2 = mLocation.distanceTo(t2Location);
                // Explicit comparison avoids truncating a float difference to int. Distances of
                // 1200.5 m and 800 m give 1, so the second item comes first.
                result = distanceT1 < distanceT2 ? -1 : distanceT1 > distanceT2 ? 1 : 0;
            }
        }
        return result;
    }
}
