/*
 * Holds a scheduled movie notification and converts it to and from an Android Bundle so it can be
 * carried in intents. The movie itself is kept as Gson JSON in an inner bundle under
 * BundleManager.BUNDLE_ID_MOVIE. An optional order is kept as an IdParameters bundle. toBundle and
 * fromBundle use the same private keys, so a round trip restores the title, time, movie id, type
 * and both nested bundles. getMovie parses the JSON back and falls back to the static API format
 * when the primary format fails.
 */
package ru.zenlaro.android.client;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import junit.framework.Assert;

import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponseStaticApi;
import ru.zenlaro.android.restapi.models.response.OrderResponse;

public class MovieNotification {

    public enum NotificationType {ALARM, REVIEW}

    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_NOTIFY_TIME = "notify_time";
    private static final String BUNDLE_MOVIE = "movie";
    private static final String BUNDLE_MOVIE_ID = "movie_id";
    private static final String BUNDLE_ORDER = "order";
    private static final String BUNDLE_NOTIFICATION_TYPE = "notification_type";
    private static final String BUNDLE_ORDER_ID = "id";

    public static final String BUNDLE_ID_MOVIE_NOTIFICATION = "movieNotification";

    private Bundle mMovieBundle;
    private String mTitle;
    private long mNotifyTime;
    private Integer mMovieId;
    /**
     * Every constructor overwrites this ALARM default, so a type missing from a bundle stays null
     * after fromBundle.
     */
    private NotificationType mNotificationType = NotificationType.ALARM;
    private Bundle mOrderBundle;

    private MovieNotification(String title, Bundle movieBundle, long notifyTime, Integer movieId, NotificationType notificationType, Bundle orderBundle) {
        mTitle = title;
        mMovieBundle = movieBundle;
        mNotifyTime = notifyTime;
        mMovieId = movieId;
        mNotificationType = notificationType;
        mOrderBundle = orderBundle;
    }

    /**
     * Alarm notifications built here carry no order, so their order bundle is null.
     */
    public MovieNotification(MovieInfoResponse movieInfo, long timeMillis) {
        this(movieInfo, timeMillis, NotificationType.ALARM, null);
    }

    public MovieNotification(MovieInfoResponse movieInfo, long timeMillis, NotificationType notificationType, OrderResponse order) {
        /**
         * Build Movie information
         */
        Bundle mi = new Bundle();

        String json = new Gson().toJson(movieInfo);
        Assert.assertNotNull(json);

        mi.putString(BundleManager.BUNDLE_ID_MOVIE, json);

        mTitle = movieInfo.getTitle();
        mMovieBundle = mi;
        mNotifyTime = timeMillis;
        mMovieId = movieInfo.getId();
        mNotificationType = notificationType;
        // Only the order id is kept, as an IdParameters bundle, and the bundle is null when no
        // order is given.
        mOrderBundle = (null == order ? null : new IdParameters(order.getId()).toBundle());
    }

    /**
     * Missing keys read as defaults: 0 for the notify time and movie id, and null for the title,
     * type and nested bundles.
     */
    public static MovieNotification fromBundle(Bundle bundle) {
        return new MovieNotification(
                bundle.getString(BUNDLE_TITLE),
                bundle.getBundle(BUNDLE_MOVIE),
                bundle.getLong(BUNDLE_NOTIFY_TIME),
                bundle.getInt(BUNDLE_MOVIE_ID),
                (NotificationType) bundle.getSerializable(BUNDLE_NOTIFICATION_TYPE),
                bundle.getBundle(BUNDLE_ORDER)
        );
    }

    public Bundle toBundle() {
        Bundle res = new Bundle();
        res.putString(BUNDLE_TITLE, mTitle);
        res.putLong(BUNDLE_NOTIFY_TIME, mNotifyTime);
        res.putBundle(BUNDLE_MOVIE, mMovieBundle);
        // Unboxes mMovieId, so the movie id must be non-null here.
        res.putInt(BUNDLE_MOVIE_ID, mMovieId);
        res.putSerializable(BUNDLE_NOTIFICATION_TYPE, mNotificationType);
        res.putBundle(BUNDLE_ORDER, mOrderBundle);
        return res;
    }

    public String getTitle() {
        return mTitle;
    }

    Bundle getMovieBundle() {
        return mMovieBundle;
    }

    public MovieInfoResponse getMovie() {

        /**
         * Restore movie from bundle, falling back to the static API format
         */
        String json = mMovieBundle.getString(BundleManager.BUNDLE_ID_MOVIE);

        Gson gson = new Gson();

        MovieInfoResponse response;
        try {
            Type type = new MovieInfoResponseTypeToken().getType();
            // If the stored JSON string is null, Gson returns null here and getMovie returns null.
            response = gson.fromJson(json, type);

        } catch (JsonSyntaxException e) {
            response = null;

            Type type = new MovieInfoResponseStaticApiTypeToken().getType();
            MovieInfoResponseStaticApi staticApi = gson.fromJson(json, type);
            if (staticApi != null) {
                response = staticApi.getMovieInfoResponse();
            }
        }
        return response;
    }

    public long getNotifyTime() {
        return mNotifyTime;
    }

    /**
     * Autoboxes the argument and compares by value, which requires a non-null movie id.
     */
    boolean containsId(int movieId) {
        return mMovieId.equals(movieId);
    }

    public Integer getMovieId() {
        return mMovieId;
    }

    /**
     * Reads the order id under key "id". This needs an order, because the bundle is null for
     * notifications built without one.
     */
    public Integer getOrderId() {
        return mOrderBundle.getInt(BUNDLE_ORDER_ID);
    }

    public NotificationType getNotificationType() {
        return mNotificationType;
    }

    /**
     * Type tokens that give Gson the target types for the primary format and the static API format
     * in getMovie.
     */
    private static class MovieInfoResponseTypeToken extends TypeToken<MovieInfoResponse> {}
    private static class MovieInfoResponseStaticApiTypeToken extends TypeToken<MovieInfoResponseStaticApi> {}
}
