/*
 * Reads and writes app state in several private SharedPreferences files, each opened by name
 * through getPreferences or getEditor, plus the calling activity's own preferences file for the
 * GPS dialog flag. Lists such as order ids, favorite cinema ids and movie alarms are stored as one
 * comma-joined string per key and split back on read. Movie alarms are Bundles marshalled through
 * a Parcel and Base64-encoded before joining. Removing a movie alarm rewrites the whole list: it
 * restores, filters, deletes the key, then appends the survivors one by one through
 * saveMovieAlarm. Payment card flags are read once and then cleared, and commit() is used where a
 * success result is returned, apply() elsewhere.
 */
package ru.zenlaro.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.parameters.SeanceInfoListParameters;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.models.response.LocationInfoResponse;
import ru.zenlaro.android.restapi.models.response.LoyaltyResponse;
import ru.zenlaro.android.restapi.models.response.UserBindResponse;
import ru.zenlaro.android.restapi.models.response.UserProfileLoyaltyResponse;
import ru.zenlaro.android.restapi.models.response.UserProfileResponse;

/**
 * Фасад доступа к SharedPreferences.
 */
public final class PreferencesManager {

    /**
     * These constants serve either as SharedPreferences file names passed to
     * getPreferences/getEditor or as keys inside those files, and the PREF_ prefix does not tell
     * which, so check the call site before renaming.
     */
    private static final String PREF_USER_BIND_RESPONSE = "pref_user_bind_response";
    private static final String PREF_USER_BIND_DATA_SOCIAL_TYPE = "pref_user_bind_data_social_type";
    private static final String PREF_ORDER_IDS = "pref_order_ids";
    private static final String PREF_FAV_CINEMA_IDS = "pref_fav_cinemas_ids";
    private static final String PREF_MOVIE_NOTIFICATION_ALARM_BUNDLES = "pref_movie_notification_alarm_bundles";


    private static final String USER_TOKEN = "user_token";
    private static final String USER_ID = "user_id";
    /**
     * Holds the same string as USER_TOKEN, but it is used only in the social type file, so the two
     * keys do not clash; removeUserBindDataSocialTypeFromPreferences removes it through
     * USER_TOKEN.
     */
    private static final String SOCIAL_TYPE = "user_token";
    private static final String ORDER_IDS = "order_ids";
    private static final String PREF_GPS_DIALOG_IS_CHECKED = "pref_location";

    private static final String LOYALTY_PREFERENCES = "loyalty_pref";
    private static final String MOVIE_NOTIFICATION_ALARM_BUNDLES = "movie_notification_alarm_bundles";
    private static final String USER_EMAIL = "user_email";

    private static final String PREFERENCES_SEANCE_INFO_LIST = "seance_info_list";

    private static final String PREFERENCES_CITY_ID = "city_id";
    private static final String PREFERENCES_CITY_LOCATION = "city_location";

    private static final String PREF_CARD_STATE = "pref_card_state";
    private static final String PREF_CARD_IS_ADDED = "pref_card_is_added";
    private static final String PREF_CARD_IS_REMOVED = "pref_card_is_removed";

    private static final String FAV_CINEMA_ADD_IDS = "fav_cinema_add_ids";
    private static final String FAV_CINEMA_DELETE_IDS = "fav_cinema_delete_ids";
    /**
     * Name of a separate file where each resource name is its own key, so clearResourcesTimestamp
     * can wipe every timestamp with one clear().
     */
    private static final String RESOURCE_TIMESTAMP = "resource_timestamp_";

    private static final String PURCHASE_FAV_CINEMA_ADD_IDS = "purchase_fav_cinema_add_ids";


    private static final String LOYALTY_VTB24_PREFERENCES = "loyalty_vtb_24_pref";
    /**
     * Null defaults let the restore methods return null when nothing is stored; storeLoyalties
     * treats a null token as no bound user.
     */
    public static final String SOCIAL_TYPE_DEFAULT = null;
    public static final String USER_TOKEN_DEFAULT = null;

    /**
     * Builds IdParameters from the city_id file and treats an id of -1 as no stored city,
     * returning null, so callers must handle null.
     */
    public static IdParameters getCity(final Context context) {
        IdParameters cityKey = new IdParameters(context.getSharedPreferences(PREFERENCES_CITY_ID,
                Context.MODE_PRIVATE));
        if (cityKey.getId() == -1) {
            cityKey = null;
        }
        return cityKey;
    }

    /**
     * Both flags go into the pref_card_state file in one edit, and each is consumed by a single
     * later read.
     */
    public static void toPaymentCardPreferences(final Context context, final boolean isAdded,
            final boolean isRemoved) {
        getEditor(context, PREF_CARD_STATE)
                .putBoolean(PREF_CARD_IS_ADDED, isAdded)
                .putBoolean(PREF_CARD_IS_REMOVED, isRemoved).apply();
    }

    /**
     * One-shot read: the flag is removed right after reading, so a second call returns false until
     * toPaymentCardPreferences sets it again.
     */
    public static boolean isPaymentCardAdded(final Context context) {
        SharedPreferences sharedPreferences = getPreferences(context, PREF_CARD_STATE);
        boolean isCardAdded = sharedPreferences.getBoolean(PREF_CARD_IS_ADDED, false);
        sharedPreferences
                .edit()
                .remove(PREF_CARD_IS_ADDED)
                .apply();
        return isCardAdded;
    }

    /**
     * Same read-then-remove pattern as isPaymentCardAdded, for the removed flag.
     */
    public static boolean isPaymentCardRemoved(final Context context) {
        SharedPreferences sharedPreferences = getPreferences(context, PREF_CARD_STATE);
        boolean isCardAdded = sharedPreferences.getBoolean(PREF_CARD_IS_REMOVED, false);
        sharedPreferences
                .edit()
                .remove(PREF_CARD_IS_REMOVED)
                .apply();
        return isCardAdded;
    }

    public static void toCityPreferences(final Context context, final IdParameters cityKey) {
        final SharedPreferences sharedPreferences = getPreferences(context, PREFERENCES_CITY_ID);
        cityKey.toPreferences(sharedPreferences);
    }

    /**
     * Stores the timestamp under the resource name as key; getResourceTimestamp returns 0 for a
     * resource never recorded.
     */
    public static void setResourceTimestamp(final Context context,
            final String resource, long timestamp) {
        getEditor(context, RESOURCE_TIMESTAMP).putLong(resource, timestamp).apply();
    }


    public static void clearResourcesTimestamp(final Context context) {
        getEditor(context, RESOURCE_TIMESTAMP).clear().apply();
    }

    public static long getResourceTimestamp(final Context context, final String resource) {
        return getPreferences(context, RESOURCE_TIMESTAMP).getLong(resource, 0);
    }

    /**
     * Writes to two files: the id goes to city_id through IdParameters and the location to
     * city_location.
     */
    public static void toCityPreferences(final Context context, final CityInfoResponse city) {
        toCityPreferences(context, new IdParameters(city.getId()));
        toCityPreferences(context, city.getLocation());
    }

    /**
     * Returns null when no location was saved; entries are prefixed strings such as "latitude
     * 55.75" because a set has no order.
     */
    public static Set<String> getCityLocation(final Context context) {
        return getPreferences(context, PREFERENCES_CITY_LOCATION)
                .getStringSet(PREFERENCES_CITY_LOCATION, null);
    }

    public static void toCityPreferences(final Context context,
            final LocationInfoResponse cityLocation) {
        // Each coordinate is tagged with its name, e.g. latitude 55.75 becomes "latitude 55.75",
        // so a reader can tell the two unordered set entries apart.
        Set<String> locationSet = new HashSet<String>();
        locationSet.add("latitude " + String.valueOf(cityLocation.getLatitude()));
        locationSet.add("longitude " + String.valueOf(cityLocation.getLongitude()));
        getEditor(context, PREFERENCES_CITY_LOCATION)
                .putStringSet(PREFERENCES_CITY_LOCATION, locationSet).apply();
    }

    public static void toCinemaShowtimesPreferences(final Context context,
            final SeanceInfoListParameters cinemaShowtimesListKey) {
        final SharedPreferences sharedPreferences = getPreferences(context,
                PREFERENCES_SEANCE_INFO_LIST);
        cinemaShowtimesListKey.toPreferences(sharedPreferences);
    }


    public static String restoreUserBindDataSocialTypeFromPreferences(final Context context) {
        return getPreferences(context, PREF_USER_BIND_DATA_SOCIAL_TYPE)
                .getString(SOCIAL_TYPE, SOCIAL_TYPE_DEFAULT);
    }

    /**
     * Splits the stored string on commas and unmarshals each Base64 chunk into a Bundle; an empty
     * or missing value splits to no chunks and yields an empty list. The result is a mutable
     * ArrayList, which the remove methods rely on for iterator removal.
     */
    public static List<MovieNotification> restoreMovieNotificationAlarms(final Context context) {
        final List<String> movieNotificAlarm = Arrays
                .asList(TextUtils.split(getPreferences(context, PREF_MOVIE_NOTIFICATION_ALARM_BUNDLES)
                        .getString(MOVIE_NOTIFICATION_ALARM_BUNDLES, ""), ","));
        List<MovieNotification> movieNotification = new ArrayList<MovieNotification>();
        for (String movieBundle : movieNotificAlarm) {
            Parcel parcel = Parcel.obtain();
            try {
                // Base64 output never contains a comma, so splitting on commas cannot cut an
                // encoded Bundle apart.
                byte[] bytes = Base64.decode(movieBundle, Base64.DEFAULT);
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end of the data, so it must be reset
                // before readBundle.
                parcel.setDataPosition(0);
                Bundle bundle = parcel.readBundle();
                movieNotification.add(MovieNotification.fromBundle(bundle));
            } finally {
                // Recycled in finally so the pooled Parcel is returned even when decoding or
                // reading throws.
                parcel.recycle();
            }

        }
        return movieNotification;
    }

    /**
     * commit() writes synchronously and returns whether the removal was persisted.
     */
    public static boolean removeUserBindResponseFromPreferences(final Context context) {
        return getEditor(context, PREF_USER_BIND_RESPONSE)
                .remove(USER_TOKEN)
                .remove(USER_ID).commit();
    }

    public static boolean removeUserBindDataSocialTypeFromPreferences(final Context context) {
        return getEditor(context, PREF_USER_BIND_DATA_SOCIAL_TYPE)
                .remove(USER_TOKEN).commit();
    }

    /**
     * Clears the whole loyalty file, which also holds the user email, not only card numbers.
     */
    public static void deleteLoyaltyPreferences(Context context) {
        getEditor(context, LOYALTY_PREFERENCES)
                .clear().apply();
    }

    /**
     * Removes every stored alarm whose movie id and notification type both equal those of the
     * argument, so duplicates all go.
     */
    public static void removeMovieAlarm(final Context context,
            MovieNotification movieNotification) {
        List<MovieNotification> movieNotificationAlarmList =
                restoreMovieNotificationAlarms(context);
        for (final Iterator<MovieNotification>
             movieNotificationAlarmIter = movieNotificationAlarmList.listIterator();
             movieNotificationAlarmIter.hasNext();) {
            final MovieNotification movieNotificationAlarm = movieNotificationAlarmIter.next();
            if (movieNotificationAlarm.getMovieId().equals(movieNotification.getMovieId())
                    && movieNotificationAlarm.getNotificationType().equals(movieNotification
                    .getNotificationType())) {
                movieNotificationAlarmIter.remove();
            }
        }
        // The key is removed before re-saving because saveMovieAlarm appends to whatever is
        // stored; apply() updates the in-memory values at once, so the following saves start from
        // an empty list.
        getEditor(context, PREF_MOVIE_NOTIFICATION_ALARM_BUNDLES)
                .remove(MOVIE_NOTIFICATION_ALARM_BUNDLES)
                .apply();
        for (MovieNotification movieNotific : movieNotificationAlarmList) {
            saveMovieAlarm(context, movieNotific.toBundle());
        }
    }

    /**
     * Appends one Bundle to the stored list: marshal through a Parcel, Base64-encode, then rewrite
     * the whole comma-joined string.
     */
    public static void saveMovieAlarm(final Context context, final Bundle movieNotificationBundle) {
        // Copied into an ArrayList because the list from getMovieNotificationAlarm is fixed-size
        // and add would throw.
        final List<String> movieNotificationAlarm
                = new ArrayList<String>(getMovieNotificationAlarm(context));
        Parcel parcel = Parcel.obtain();
        String marsh = null;
        try {
            movieNotificationBundle.writeToParcel(parcel, 0);
            byte[] bytes = parcel.marshall();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.write(bytes, baos);
            marsh = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (IOException exception) {
            // ignore;
        } finally {
            parcel.recycle();
        }
        if (marsh != null) {
            movieNotificationAlarm.add(marsh);
            getEditor(context, PREF_MOVIE_NOTIFICATION_ALARM_BUNDLES)
                    .putString(MOVIE_NOTIFICATION_ALARM_BUNDLES, TextUtils.join(",", movieNotificationAlarm))
                    .apply();
        }
    }

    /**
     * Returns a fixed-size list from Arrays.asList; an empty stored string gives an empty list.
     */
    private static List<String> getMovieNotificationAlarm(Context context) {
        return Arrays.asList(TextUtils.split(getPreferences(context, PREF_MOVIE_NOTIFICATION_ALARM_BUNDLES)
                .getString(MOVIE_NOTIFICATION_ALARM_BUNDLES, ""), ","));
    }

    public static boolean saveUserBindDataSocialTypeToPreferences(final Context context,
            final String socialType) {
        return getEditor(context, PREF_USER_BIND_DATA_SOCIAL_TYPE)
                .putString(SOCIAL_TYPE, socialType).commit();
    }

    /**
     * Token and id are written in one commit, and the boolean tells the caller whether they were
     * persisted.
     */
    public static boolean saveUserBindResponseToPreferences(final Context context,
            final UserBindResponse userBindResponse) {
        return getEditor(context, PREF_USER_BIND_RESPONSE)
                .putString(USER_TOKEN, userBindResponse.getUserToken())
                .putLong(USER_ID, userBindResponse.getUserId())
                .commit();
    }

    /**
     * Returns a fixed-size list; ids are stored comma-joined, so an id containing a comma would
     * come back split in two.
     */
    public static List<String> restoreOrderIds(final Context context) {
        return Arrays.asList(TextUtils.split(getPreferences(context, PREF_ORDER_IDS)
                .getString(ORDER_IDS, ""), ","));
    }

    public static boolean removeOrderIds(final Context context) {
        return getEditor(context, PREF_ORDER_IDS)
                .remove(ORDER_IDS).commit();
    }

    public static void saveOrderIds(final Context context, final String[] ids) {
        getEditor(context, PREF_ORDER_IDS)
                .putString(ORDER_IDS, TextUtils.join(",", ids)).apply();
    }

    /**
     * Added, deleted and purchase-saved favorite cinema ids share the pref_fav_cinemas_ids file
     * under three keys, each replaced wholesale on save.
     */
    public static void saveFavoriteCinemasId(final Context context, final List<String> id) {
        getEditor(context, PREF_FAV_CINEMA_IDS)
                .putString(FAV_CINEMA_ADD_IDS, TextUtils.join(",", id)).apply();

    }

    public static void saveDeletedFavoriteCinemasId(final Context context, final List<String> ids) {
        getEditor(context, PREF_FAV_CINEMA_IDS)
                .putString(FAV_CINEMA_DELETE_IDS, TextUtils.join(",", ids)).apply();
    }


    public static void savePurchaseSavedFavCinemasId(final Context context, final List<String> ids) {
        getEditor(context, PREF_FAV_CINEMA_IDS)
                .putString(PURCHASE_FAV_CINEMA_ADD_IDS, TextUtils.join(",", ids)).apply();
    }

    /**
     * A HashSet drops duplicate ids; an empty stored string gives an empty set.
     */
    public static HashSet<String> getPurchaseSavedFavCinemasId(final Context context) {
        final String preference = getPreferences(context, PREF_FAV_CINEMA_IDS)
                .getString(PURCHASE_FAV_CINEMA_ADD_IDS,"");
        return new HashSet<String>(Arrays.asList(TextUtils.split(preference, ",")));
    }

    /**
     * Wrapped in a new ArrayList so callers get a resizable list.
     */
    public static List<String> getDeletedFavoriteCinemasId(final Context context) {
        final String preference = getPreferences(context, PREF_FAV_CINEMA_IDS)
                .getString(FAV_CINEMA_DELETE_IDS, "");
        return new ArrayList<String>(Arrays.asList(TextUtils.split(preference, ",")));
    }

    public static List<String> getSavedFavoriteCinemasId(final Context context) {
        final String preference = getPreferences(context, PREF_FAV_CINEMA_IDS)
                .getString(FAV_CINEMA_ADD_IDS, "");
        return new ArrayList<String>(Arrays.asList(TextUtils.split(preference, ",")));
    }

    public static String restoreUserTokenFromPreferences(final Context context) {
        return getPreferences(context, PREF_USER_BIND_RESPONSE)
                .getString(USER_TOKEN, USER_TOKEN_DEFAULT);
    }

    /**
     * Card numbers are keyed by the loyalty id as a decimal string, e.g. id 7 is stored under "7".
     */
    public static void saveLoyaltyCardNumber(final Context context,
            final LoyaltyResponse loyaltyResponse, final String loyaltyCardNumber) {
        saveLoyaltyCardNumber(context, loyaltyResponse.getId(),  loyaltyCardNumber);
    }

    private static void saveLoyaltyCardNumber(final Context context,
            final int loyaltyId, final String loyaltyCardNumber) {
        getEditor(context, LOYALTY_PREFERENCES)
                .putString(((Integer) loyaltyId).toString(), loyaltyCardNumber).apply();

    }

    /**
     * Stored in the loyalty file too; the key "user_email" cannot collide with the numeric card
     * keys.
     */
    public static void saveUserEmail(final Context context, final String email) {
        getEditor(context, LOYALTY_PREFERENCES)
                .putString(USER_EMAIL, email).apply();
    }

    public static void deleteUserEmail(final Context context) {
        getEditor(context, LOYALTY_PREFERENCES)
                .remove(USER_EMAIL).apply();

    }

    public static String restoreUserEmailFromPreferences(final Context context) {
        return getPreferences(context, LOYALTY_PREFERENCES)
                .getString(USER_EMAIL, "");
    }

    /**
     * With no stored token it only deletes the email and leaves card numbers untouched. A null
     * profile email keeps the existing one, and a null loyalties array stops after the email step.
     */
    public static void storeLoyalties(final Context context,
            final UserProfileResponse userProfileResponse) {
        final String userToken = restoreUserTokenFromPreferences(context);
        if (userToken == null) {
            deleteUserEmail(context);
            return;
        }
        if (userProfileResponse.getEmail() != null) {
            saveUserEmail(context, userProfileResponse.getEmail());
        }
        final UserProfileLoyaltyResponse[] loyalities = userProfileResponse.getLoyalties();
        if (loyalities == null) {
            return;
        }
        for (UserProfileLoyaltyResponse loyalitiesResponce : loyalities) {
            String token = loyalitiesResponce.getToken();
            // A null token is passed to putString, which for SharedPreferences removes the key, so
            // a loyalty without a token loses its stored card number.
            saveLoyaltyCardNumber(context, loyalitiesResponce.getId(), token);
            // Reports true to ParseApi when the loyalty has a token and false otherwise, keyed by
            // its alias.
            if (token != null) {
                ParseApi.changeLoyalityCardStatus(true, loyalitiesResponce.getAlias());
            } else {
                ParseApi.changeLoyalityCardStatus(false, loyalitiesResponce.getAlias());
            }
        }

    }

    public static String loadLoyaltyCardNumber(final Context context,
            final LoyaltyResponse loyaltyResponse) {
        return loadLoyaltyCardNumber(context, loyaltyResponse.getId());
    }

    /**
     * The file name doubles as the key inside that file.
     */
    public static void setVTB24Activated(final Context context, final boolean isActivated) {
        getEditor(context, LOYALTY_VTB24_PREFERENCES).putBoolean(
                LOYALTY_VTB24_PREFERENCES, isActivated).apply();
    }

    public static boolean getVTB24Activated(final Context context) {
        return getPreferences(context, LOYALTY_VTB24_PREFERENCES).getBoolean(
                LOYALTY_VTB24_PREFERENCES, false);
    }

    /**
     * Returns null when no card number is stored for this id.
     */
    public static String loadLoyaltyCardNumber(final Context context,
            final int loyaltyResponseId) {
        return getPreferences(context, LOYALTY_PREFERENCES)
                .getString(String.valueOf(loyaltyResponseId), null);
    }

    public static void deleteLoyaltyCardNumber(final Context context,
            final LoyaltyResponse loyaltyResponse) {
        getEditor(context, LOYALTY_PREFERENCES)
                .remove(String.valueOf(loyaltyResponse.getId())).apply();
    }

    /**
     * Stops at the first alarm that contains the movie id and has type ALARM; other notification
     * types are ignored.
     */
    public static boolean isMovieAlarmRecall(final Context context, final int movieId) {
        List<MovieNotification> movieNotificationAlarmList =
                restoreMovieNotificationAlarms(context);
        boolean isRecall = false;
        for (final MovieNotification movieNotificationAlarm : movieNotificationAlarmList) {
            if (movieNotificationAlarm.containsId(movieId)
                    && movieNotificationAlarm.getNotificationType()
                    == MovieNotification.NotificationType.ALARM) {
                isRecall = true;
                break;
            }
        }
        return isRecall;
    }

    /**
     * Like removeMovieAlarm, but matches by containsId and only ALARM-type entries, then rewrites
     * the list the same way.
     */
    public static void removeMovieArarm(final Context context, final int movieId) {
        List<MovieNotification> movieNotificationAlarmList =
                restoreMovieNotificationAlarms(context);
        for (final Iterator<MovieNotification>
             movieNotificationAlarmIter = movieNotificationAlarmList.listIterator();
             movieNotificationAlarmIter.hasNext();) {
            final MovieNotification movieNotificationAlarm = movieNotificationAlarmIter.next();
            if (movieNotificationAlarm.containsId(movieId)
                    && movieNotificationAlarm.getNotificationType()
                    == MovieNotification.NotificationType.ALARM) {
                movieNotificationAlarmIter.remove();
            }
        }
        getEditor(context, PREF_MOVIE_NOTIFICATION_ALARM_BUNDLES)
                .remove(MOVIE_NOTIFICATION_ALARM_BUNDLES)
                .apply();
        for (MovieNotification movieNotification : movieNotificationAlarmList) {
            saveMovieAlarm(context, movieNotification.toBundle());
        }
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException; the flag lands in
     * that activity's own preferences file.
     */
    public static void toGPSPreferences(Context context, boolean isChecked) {
        final Activity parentActivityContext = (Activity) context;
        getEditor(parentActivityContext)
            .putBoolean(PREF_GPS_DIALOG_IS_CHECKED, isChecked).apply();
    }

    /**
     * Activity.getPreferences uses a file tied to the activity class, so this reads the value only
     * when called from the same activity class that stored it.
     */
    public static boolean getGPSErrorDialogCheckedStatus(final Activity activity) {
        return getPreferences(activity).getBoolean(PREF_GPS_DIALOG_IS_CHECKED,
                false);
    }

    /**
     * The key is the file name, and MODE_PRIVATE keeps the file to this app.
     */
    private static SharedPreferences getPreferences(final Context context, final String preferencesKey) {
        return context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPreferences(final Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(final Context context, final String preferencesKey) {
        return getPreferences(context, preferencesKey).edit();
    }

    private static SharedPreferences.Editor getEditor(final Activity activity) {
        return getPreferences(activity).edit();
    }

}
