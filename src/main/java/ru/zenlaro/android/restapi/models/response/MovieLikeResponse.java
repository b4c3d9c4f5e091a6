/*
 * Read-only record of one movie rating. It holds an id, a Calendar creation time, an order id and
 * an integer rating. Latitude and longitude are boxed and may be null, while the int fields read 0
 * when unset.
 */
package ru.zenlaro.android.restapi.models.response;

import java.util.Calendar;

public class MovieLikeResponse {
    private int id;
    private Calendar ctime;
    private int order_id;
    private int rating;
    private Double latitude;
    private Double longitude;

    public int getId() {
        return id;
    }

    public Calendar getCtime() {
        return ctime;
    }

    public int getOrderId() {
        return order_id;
    }

    public int getRating() {
        return rating;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
