package ru.zenlaro.android.restapi.data;

/**
 * Body of POST movies/{movie_id}/likes. The coordinates are boxed, so Gson leaves them out of the
 * JSON when no location was set.
 */
public class MovieLikeData {
    private int rating;
    private String message;
    private int order_id;
    private Double latitude;
    private Double longitude;

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOrderId(int orderId) {
        this.order_id = orderId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
