/*
 * Static helpers that put screen arguments into an Intent and read them back in the receiving
 * Activity, with every key kept as a constant in this class. Response models travel as JSON
 * strings made by Gson, while ids travel as plain int extras or as bundles built by IdParameters
 * and SeancesParameters. Missing ids use -1: writers store -1 for a missing id, and readers turn
 * -1 back into null. Each getter must use the same key and encoding as its matching toBundle call,
 * so both sides have to change together.
 */
package ru.zenlaro.android.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;

import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.parameters.SeancesParameters;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.models.response.LoyaltyResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.ui.card.CardsInfoList;

/**
 * Декларация ключей доступа к бандлам, бандлов-врапперов сущностей.
 */
public final class BundleManager {

    public static final String BUNDLE_ID_MOVIE_NOTIFICATION = "bundle_id_movie_notification";
    public static final String BUNDLE_TAG_FOR_GOOGLE_ANALYTICS = "bundle_tag";
    public static final String BUNDLE_SELECTED_TAB = "bundle_selected_tab";
    public static final String BUNDLE_SUBWAY_STATION = "bundle_subway_station";
    public static final String EDITORIAL_PREMIERE = "bundle_id_editorial_premiere";

    /**
     * The parameter order differs from the constructor call: SeancesParameters gets the movie id
     * first and the cinema id second, and toBundle(Intent, Seances) passes the cinema id as id.
     */
    public static void toBundleSeances(Intent i, int id, int movidId, Calendar date) {
        SeancesParameters seances = new SeancesParameters(movidId, id, date);
        Bundle seancesBundle = seances.toBundle();
        i.putExtra(BUNDLE_ID_SEANCES, seancesBundle);
    }

    /**
     * Reads the "date" long as epoch milliseconds into a Calendar in the default time zone. If the
     * key is absent, getLong yields 0, which gives the epoch.
     */
    public static Calendar calendarFromBundle(Bundle bundle) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(bundle.getLong("date"));
        return date;
    }

    /**
     * A null genre is stored as -1 so that getGenre can map it back: toBundleGenre(i, null)
     * followed by getGenre returns null.
     */
    public static void toBundleGenre(Intent i, Integer id) {
        if (null == id) {
            id = -1;
        }
        Bundle genreBundle = new IdParameters(id).toBundle();
        i.putExtra(BUNDLE_ID_GENRE, genreBundle);
    }

    /**
     * The receiver gets a new object parsed from this JSON, not the same instance.
     */
    public static void toBundle(Intent i, CityInfoResponse city) {
        i.putExtra(BUNDLE_ID_CITY, new Gson().toJson(city));
    }

    public static void toBundle(Intent i, CardsInfoList cardInfoList) {
        i.putExtra(BUNDLE_ID_CARDS, new Gson().toJson(cardInfoList));
    }

    /**
     * Only the order id is sent, and getOrder reads it back with -1 as the missing value.
     */
    public static void toBundle(Intent i, OrderResponse order) {
        i.putExtra(BUNDLE_ID_ORDER, order.getId());
    }

    /**
     * Gson writes the Integer map keys as JSON object names, so getSubwayStationMap needs its
     * TypeToken to turn them back into Integer keys.
     */
    public static void toBundle(Intent i,
                                HashMap<Integer, SubwayStationResponse> subwayMap) {
        i.putExtra(BUNDLE_SUBWAY_STATION_MAP, new Gson().toJson(subwayMap));
    }

    public static void toBundle(Intent i, CinemaInfoResponse cinema) {
        i.putExtra(BUNDLE_ID_CINEMA, new Gson().toJson(cinema));
    }

    /**
     * Overloads decide the key here. An int argument picks this method and the key read by
     * getSeanceId, while an Integer argument picks toBundle(Intent, Integer) and the key read by
     * getUriSchemeId.
     */
    public static void toBundle(Intent i, int seanceId) {
        i.putExtra(BUNDLE_ID_SEANCE_ID, seanceId);
    }

    public static void toBundle(Intent i, MovieInfoResponse movie) {
        i.putExtra(BUNDLE_ID_MOVIE, new Gson().toJson(movie));
    }

    /**
     * The notification travels as a nested bundle built by MovieNotification.toBundle and is read
     * back by getMoviesNotification.
     */
    public static void toBundle(Intent i, MovieNotification notification) {
        i.putExtra(BUNDLE_ID_MOVIE_NOTIFICATION, notification.toBundle());
    }

    public static void toBundle(Intent i, LoyaltyResponse loyalty) {
        i.putExtra(BUNDLE_ID_LOYALTY, new Gson().toJson(loyalty));
    }

    public static void toBundle(Intent i, Seances seances) {
        toBundleSeances(i, seances.getCinema().getId(), seances.getMovie().getId(), seances.getDate());
    }

    public static void toBundle(Intent i, Integer id) {
        i.putExtra(BUNDLE_ID, id);
    }

    /**
     * A missing extra defaults to -1 and becomes null, so a stored -1 is also reported as absent.
     */
    public static Integer getUriSchemeId(Activity a) {
        int id = a.getIntent().getIntExtra(BUNDLE_ID, -1);
        return -1 == id ? null : id;
    }

    public static Integer getGenre(Activity a) {
        Bundle genreBundle = a.getIntent().getBundleExtra(BUNDLE_ID_GENRE);
        IdParameters genre = new IdParameters(genreBundle);
        return -1 == genre.getId() ? null : genre.getId();
    }

    /**
     * Unlike the other id getters, this returns the raw -1 rather than null when the extra is
     * missing.
     */
    public static int getSeanceId(Activity a) {
        return a.getIntent().getIntExtra(BUNDLE_ID_SEANCE_ID, -1);
    }

    /**
     * Parses the inner movie JSON only as MovieInfoResponse, without the static API fallback that
     * MovieNotification.getMovie has.
     */
    public static MovieInfoResponse getMoviesNotification(Activity a) {
        Bundle bundle = a.getIntent().getBundleExtra(BUNDLE_ID_MOVIE_NOTIFICATION);
        MovieNotification notification = MovieNotification.fromBundle(bundle);
        String json = notification.getMovieBundle().getString(BUNDLE_ID_MOVIE);
        return new Gson().fromJson(json, MovieInfoResponse.class);
    }

    /**
     * If the extra is missing, getStringExtra gives null and Gson returns null for a null string,
     * so the caller gets null.
     */
    public static CinemaInfoResponse getCinema(Activity a) {
        String json = a.getIntent().getStringExtra(BUNDLE_ID_CINEMA);
        return new Gson().fromJson(json, CinemaInfoResponse.class);
    }

    public static HashMap<Integer, SubwayStationResponse> getSubwayStationMap(Activity a) {
        String json = a.getIntent().getStringExtra(BUNDLE_SUBWAY_STATION_MAP);
        Type type = new TypeToken<HashMap<Integer, SubwayStationResponse>>() {}.getType();
        return new Gson().fromJson(json, type);
    }

    public static CardsInfoList getCardsList(Activity a) {
        String json = a.getIntent().getStringExtra(BUNDLE_ID_CARDS);
        return new Gson().fromJson(json, CardsInfoList.class);
    }

    public static MovieInfoResponse getMovie(Activity a) {
        String json = a.getIntent().getStringExtra(BUNDLE_ID_MOVIE);
        return new Gson().fromJson(json, MovieInfoResponse.class);
    }

    /**
     * Returns null when either the cinema id or the movie id is -1.
     */
    public static SeancesParameters getSeances(Activity a) {
        Bundle bundle = a.getIntent().getBundleExtra(BUNDLE_ID_SEANCES);
        SeancesParameters params = new SeancesParameters(bundle);
        if (-1 == params.getCinemaKey().getId() || -1 == params.getMovieKey().getId()) {
            params = null;
        }
        return params;
    }

    public static LoyaltyResponse getLoyalty(Activity a) {
        String json = a.getIntent().getStringExtra(BUNDLE_ID_LOYALTY);
        return new Gson().fromJson(json, LoyaltyResponse.class);
    }

    public static IdParameters getOrder(Activity a) {
        IdParameters params = new IdParameters(a.getIntent().getIntExtra(BUNDLE_ID_ORDER, -1));
        if (-1 == params.getId()) {
            params = null;
        }
        return params;
    }

    /**
     * Requires the notification extra to be present. The order bundle is looked up under
     * BUNDLE_ID_ORDER inside it, and a -1 id yields null.
     */
    public static IdParameters getOrderFromNotification(Activity a) {
        Bundle notification = a.getIntent().getBundleExtra(BUNDLE_ID_MOVIE_NOTIFICATION);
        IdParameters params = new IdParameters(notification.getBundle(BUNDLE_ID_ORDER));
        if (-1 == params.getId()) {
            params = null;
        }
        return params;
    }

    public static String getGATag(Activity activity) {
        return activity.getIntent().getStringExtra(BUNDLE_TAG_FOR_GOOGLE_ANALYTICS);
    }

    /**
     * Falls back to the current time when no Calendar was passed.
     */
    public static Calendar getSelectedTab(Activity activity) {
        Calendar dateTime = (Calendar) activity.getIntent().getSerializableExtra(BUNDLE_SELECTED_TAB);
        if (null == dateTime) {
            dateTime = Calendar.getInstance();
        }
        return dateTime;
    }

    private static final String BUNDLE_ID_CITY = "bundle_id_city";

    /**
     * Package-private so that MovieNotification stores its movie JSON under the same key that
     * getMoviesNotification reads.
     */
    static final String BUNDLE_ID_MOVIE = "bundle_id_movie";

    private static final String BUNDLE_ID_CINEMA = "bundle_id_cinema";

    private static final String BUNDLE_SUBWAY_STATION_MAP = "bundle_subway_station_map";

    private static final String BUNDLE_ID_GENRE = "bundle_id_genre";

    private static final String BUNDLE_ID_SEANCES = "bundle_id_seances";

    private static final String BUNDLE_ID_SEANCE_ID = "bundle_id_seance_id";

    private static final String BUNDLE_ID_LOYALTY = "bundle_id_loyalty";

    private static final String BUNDLE_ID = "bundle_id";

    private static final String BUNDLE_ID_CARDS = "bundle_id_cards";

    private static final String BUNDLE_ORDER = "bundle_id_order";

    private static final String BUNDLE_ID_ORDER = "bundle_id_order";

}
