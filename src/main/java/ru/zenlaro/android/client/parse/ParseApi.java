/*
 * Pushes user profile and behaviour data onto the current Parse installation and manages push
 * channel subscriptions. Most methods fetch the current installation, put one or more fields under
 * keys from Const, and call saveInBackground with a shared callback that only logs failures. The
 * priority methods first update a locally stored tally, such as PriorityDay. They then take the
 * tally's first entry and write it only when it differs from what the installation already holds.
 * Day-gated methods check a SharedPreferences timestamp so that their body runs at most once per
 * calendar day, and the order upload runs once per install behind a boolean flag.
 */
package ru.zenlaro.android.client.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.parse.TopViewingCinema;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.models.response.ScheduleInfoResponse;

public class ParseApi {
    private static final SimpleLogger sLogger = new SimpleLogger(ParseApi.class.getName());
    /**
     * Any subscribed channel whose name contains this text is treated as a city channel and is
     * dropped when a new city is subscribed.
     */
    public static String CITY_SUBSCRIBTION_PREFIX = "city";
    /**
     * SharedPreferences file holding the per-key timestamps used by isFirstTimeOpenedInThisDay.
     */
    private static String PARSE_COMMON_PREFERENCES = "parse_common";

    /**
     * Shared by the save calls below. A failed background save is only logged with its message; it
     * is not retried or reported to the caller.
     */
    private static SaveCallback callback = new SaveCallback() {
        @Override
        public void done(ParseException e) {
            if (e != null) {
                Log.w("Parse send error", e.getMessage());
            }
        }
    };

    /**
     * Save last date in Shared preferences and compare with new date. if new date is another day then return true
     *
     * @param context
     * @param lastOpenedDatePreferences preferences with last opened date
     */
    private static Boolean isFirstTimeOpenedInThisDay(Context context, String lastOpenedDatePreferences) {
        boolean isFirstTime = true;
        SharedPreferences settings = context.getSharedPreferences(PARSE_COMMON_PREFERENCES, 0);
        SharedPreferences.Editor editor = settings.edit();
        // A missing key reads as 0, which is the epoch and never falls on today, so the first call
        // for a key returns true.
        Date lastOpened = new Date(settings.getLong(lastOpenedDatePreferences, 0));

        Calendar calendar_1 = Calendar.getInstance();
        Calendar calendar_2 = Calendar.getInstance();
        calendar_1.setTime(new Date());
        calendar_2.setTime(lastOpened);
        // Same day means equal year and day-of-year in the default time zone. For example, a
        // stored day 120 with today as day 121 gives false here, so the method returns true.
        boolean isSameDay = calendar_1.get(Calendar.YEAR) == calendar_2.get(Calendar.YEAR) &&
                calendar_1.get(Calendar.DAY_OF_YEAR) == calendar_2.get(Calendar.DAY_OF_YEAR);

        // The current time is stored on every call, so a second call on the same day returns
        // false; each gated action must make this check only once per event.
        editor.putLong(lastOpenedDatePreferences, new Date().getTime());
        editor.commit();
        return isSameDay ? false : isFirstTime;
    }

    /**
     * Builds the city channel name; for example, cityId 42 gives city_42.
     */
    private static String getCityNameWithId(int cityId) {
        return new StringBuilder().append("city")
                .append("_").append(cityId).toString();
    }

    public static void changeCitySubscription(IdParameters city, boolean isSubscribed) {
        changeCitySubscription(city.getId(), isSubscribed);
    }

    /**
     * Subscribing to a city replaces any earlier city channel, while unsubscribing only removes
     * the given city's channel.
     */
    public static void changeCitySubscription(int cityId, boolean isSubscribed) {
        if (isSubscribed) {
            List<String> mChannels = ParseInstallation.getCurrentInstallation().getList(Const.parseChannelsKey);
            // A fresh installation may have no channel list yet, so a null list is skipped.
            if (mChannels != null) {
                for (String subscribedTo : mChannels) {
                    // This is a substring match, so any channel containing the prefix anywhere is
                    // unsubscribed, including the one about to be subscribed again.
                    if (subscribedTo.contains(CITY_SUBSCRIBTION_PREFIX)) {
                        ParsePush.unsubscribeInBackground(subscribedTo);

                    }
                }
            }
            ParsePush.subscribeInBackground(getCityNameWithId(cityId));
        } else {
            ParsePush.unsubscribeInBackground(getCityNameWithId(cityId));
        }
    }

    public static void changeOrderEmail(String email) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Const.parseEmailKey, email);
        installation.saveInBackground(callback);
    }

    public static void changeAuthOut() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Const.parseAuthTypeKey, "");
        installation.saveInBackground(callback);
    }

    public static void changeAuthTypeFacebook() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Const.parseAuthTypeKey, "facebook");
        installation.saveInBackground(callback);
    }

    public static void changeAuthTypeVkontakte() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Const.parseAuthTypeKey, "vkontakte");
        installation.saveInBackground(callback);
    }

    public static void changeCity(Integer cityId, String cityName) {
        sLogger.i("City change to " + cityName);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (installation.get(Const.parseCityIdKey) != cityId) {
            installation.put(Const.parseCityIdKey, cityId);
            installation.put(Const.parseCityNameKey, cityName);
            installation.saveInBackground(callback);
        }
    }

    public static void changeLastOrderKey(Date lastOrderDate) {
        // A null date is taken to mean now.
        if (lastOrderDate == null) {
            lastOrderDate = Calendar.getInstance().getTime();
        }
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Const.parseLastOrderKey, lastOrderDate);
        installation.saveInBackground(callback);
    }

    public static void changeLastReviewDate() {
        Date lastReviewDate = new Date(Calendar.getInstance().getTimeInMillis());
        sLogger.i("Change last review date to " + lastReviewDate);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Const.parselastReviewDateKey, lastReviewDate);
        installation.saveInBackground(callback);
    }

    public static void changeLastBuyCinemaAndMovie(Integer cinemaId, String cinemaName, Integer movieId, String movieName) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Const.parselastBuyCinemaIdKey, cinemaId);
        installation.put(Const.parselastBuyCinemaNameKey, cinemaName);
        installation.put(Const.parselastBuyMovieIdKey, movieId);
        installation.put(Const.parselastBuyMovieNameKey, movieName);
        installation.saveInBackground(callback);
    }

    public static void changeLoyalityCardStatus(Boolean positive, String cardKey) {
        // Null or empty card codes are ignored. Unknown codes fall to the default branch and are
        // filtered out below, so only the eight listed codes write anything.
        if (cardKey != null && !cardKey.isEmpty()) {
            String parseCardName;
            switch (cardKey) {
                case "beeline": {
                    parseCardName = Const.parseisLoyaltyBeelineKey;
                    break;
                }
                case "mnogoru": {
                    parseCardName = Const.parseIsLoyaltyMnogoruKey;
                    break;
                }
                case "sclub": {
                    parseCardName = Const.parseIsLoyaltySvyaznoyKey;
                    break;
                }
                case "malina": {
                    parseCardName = Const.parseIsLoyaltyMalinaKey;
                    break;
                }
                case "terrasoft": {
                    parseCardName = Const.parseIsLoyaltyTerritoriaKinoKey;
                    break;
                }
                case "kykyryza": {
                    parseCardName = Const.parseIsLoyaltyKykyryzaKey;
                    break;
                }
                case "visa": {
                    parseCardName = Const.parseIsCardVisaKey;
                    break;
                }
                case "mastercard": {
                    parseCardName = Const.parseIsCardMastercardKey;
                    break;
                }
                default: {
                    parseCardName = "";
                    break;
                }
            }

            if (!parseCardName.isEmpty()) {
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                installation.put(parseCardName, positive);
                installation.saveInBackground(callback);
            }
        }
    }

    public static void changeChannelPromoSubscription(boolean isChecked) {
        if (isChecked) {
            ParsePush.subscribeInBackground(Const.parseChannelPromoKey);
        } else {
            ParsePush.unsubscribeInBackground(Const.parseChannelPromoKey);
        }
    }

    public static void changeFriendsReviewKey(boolean friendsReview) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (friendsReview) {
            installation.put(Const.parseFriendsReviewKey, 1);
        } else {
            installation.put(Const.parseFriendsReviewKey, 0);
        }
        installation.saveInBackground(callback);
    }

    public static Integer priorityCinemaId() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Returns null when the field was never set; a stored value of another type makes the cast
        // throw ClassCastException.
        return (Integer) installation.get(Const.parseTopViewingCinemaKey);
    }

    public static void changeTopViewingCinemaKey(Context context, CinemaInfoResponse mCinemaDetail) {
        sLogger.i("Change top viewing cinema key");
        // Count starts at 0 before update(). The first entry of the list update() returns is taken
        // as the top cinema.
        TopViewingCinema topViewingCinema = new TopViewingCinema(context);
        topViewingCinema.setCinemaName(mCinemaDetail.getShortTitle());
        topViewingCinema.setCinemaId(mCinemaDetail.getId());
        topViewingCinema.setCount(0);

        List<TopViewingCinema> topViewingCinemas = topViewingCinema.update();
        if (topViewingCinemas != null && topViewingCinemas.size() > 0) {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            Integer cinemaId = (Integer) installation.get(Const.parseTopViewingCinemaKey);
            Integer newCinemaId = topViewingCinemas.get(0).getCinemaId();
            String newCinemaName = topViewingCinemas.get(0).getCinemaName();
            // Saves only when the top cinema id changed. A null id or name from the list is left
            // out of the save instead of overwriting the stored field.
            if (cinemaId == null || !cinemaId.equals(newCinemaId)) {
                if (newCinemaId != null) {
                    installation.put(Const.parseTopViewingCinemaKey, newCinemaId);
                }
                if (newCinemaName != null) {
                    installation.put(Const.parsePriorityCinemaNameKey, newCinemaName);
                }
                installation.saveInBackground(callback);
            }
        }
    }

    public static Integer priorityGanre() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        return (Integer) installation.get(Const.parsePriorityGanreIdKey);
    }

    /**
     * Follows the same pattern as the top cinema: update the local genre tally, then save its
     * first entry only when that id differs from the stored one.
     */
    public static void changePriorityGenre(Context context, MovieInfoResponse.GenreResponse mGenre) {
        PriorityGenre priorityGenre = new PriorityGenre(context);
        priorityGenre.setGenreId(mGenre.getId());
        priorityGenre.setGenreName(mGenre.getName());
        List<PriorityGenre> priorityGenres = priorityGenre.update();
        if (priorityGenres != null && priorityGenres.size() > 0) {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            Integer genreId = (Integer) installation.get(Const.parsePriorityGanreIdKey);
            if (genreId == null || !genreId.equals(priorityGenres.get(0).getGenreId())) {
                installation.put(Const.parsePriorityGanreIdKey, priorityGenres.get(0).getGenreId());
                installation.put(Const.parsePriorityGanreNameKey, priorityGenres.get(0).getGenreName());
                installation.saveInBackground(callback);
            }
        }
    }

    public static void changePriorityDayAndTime(Context context) {

        // Gated by its own timestamp key, so the body runs at most once per calendar day however
        // often this is called.
        if (isFirstTimeOpenedInThisDay(context, "last_opened_date")) {

            PriorityDay priorityDay = new PriorityDay(context);
            // PriorityDay.update adds one to today's weekday count and returns the list sorted by
            // count, highest first, so entry 0 is the most frequent launch weekday.
            List<PriorityDay> priorityDays = priorityDay.update();
            if (priorityDays != null && priorityDays.size() > 0) {
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                Integer infoday = (Integer) installation.get(Const.parsePriorityLaunchWeekdayKey);
                Integer day = priorityDays.get(0).getDay();
                if (infoday == null || !infoday.equals(day)) {
                    installation.put(Const.parsePriorityLaunchWeekdayKey, day);
                    installation.saveInBackground(callback);
                }
            }
            // Time of day is handled independently of the weekday and is saved in its own
            // background save.
            PriorityTime priorityTime = new PriorityTime(context);
            List<PriorityTime> priorityTimes = priorityTime.update();
            if (priorityTimes != null && priorityTimes.size() > 0) {
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                String infotime = (String) installation.get(Const.parsePriorityLaunchDaytimeKey);
                String time = priorityTimes.get(0).getTime();
                if (infotime == null || !infotime.equals(time)) {
                    installation.put(Const.parsePriorityLaunchDaytimeKey, time);
                    installation.saveInBackground(callback);
                }
            }
        }

    }

    public static void changePriorityNearestCinema(Context context, CinemaInfoResponse mCinemaDetail) {
        // Uses a different timestamp key from changePriorityDayAndTime, so the two gates trip
        // independently once a day; both keys live in the same parse_common file.
        if (isFirstTimeOpenedInThisDay(context, "last_opened_date_nearest_cinema")) {

            PriorityNearestCinema nearestCinema = new PriorityNearestCinema(context);
            nearestCinema.setCinemaId(mCinemaDetail.getId());
            nearestCinema.setCinemaName(mCinemaDetail.getShortTitle());
            List<PriorityNearestCinema> nearestCinemas = nearestCinema.update();

            if (nearestCinemas != null && nearestCinemas.size() > 0) {
                ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                Integer infoid = (Integer) installation.get(Const.parsePriorityLaunchCinemaIdKey);
                Integer id = nearestCinemas.get(0).getCinemaId();
                if (infoid == null || !infoid.equals(id)) {
                    installation.put(Const.parsePriorityLaunchCinemaIdKey, nearestCinemas.get(0).getCinemaId());
                    installation.put(Const.parsePriorityLaunchCinemaNameKey, nearestCinemas.get(0).getCinemaName());
                    installation.saveInBackground(callback);
                }
            }
        }
    }

    public static void changeLastReceivedPushkey() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Const.parseLastReceivedPushDateKey, Calendar.getInstance().getTime());
        // Saved without the shared callback, so a failed save here is not logged.
        installation.saveInBackground();
    }

    public static void sendToParseLastOrderDetalis(Context context, OrderResponse[] lastOrderDetail) {
        // The SEND_USER_DATA flag makes this upload run once per install. It is cleared even when
        // no order qualifies, so any later call does nothing.
        SharedPreferences settings = context.getSharedPreferences("USER_DATA", 0);
        Boolean isFirstTime = settings.getBoolean("SEND_USER_DATA", true);
        if (isFirstTime) {
            long cTime = 0;
            OrderResponse oderr = null;

            // Picks the order with the latest creation time; for example, times 100, 300, 200
            // select 300. The scan stops at the first order with no time, so 100, null, 300
            // selects 100, and an empty array leaves oderr null.
            for (OrderResponse order : lastOrderDetail) {
                if (order.getCTime() != null) {
                    if (order.getCTime().getTimeInMillis() > cTime) {
                        cTime = order.getCTime().getTimeInMillis();
                        oderr = order;
                    }
                } else {
                    break;
                }
            }
            if (oderr != null) {
                ScheduleInfoResponse scheduleInfo = oderr.getSchedule();
                if (scheduleInfo != null) {
                    CinemaInfoResponse infoResponse = scheduleInfo.getCinema();
                    MovieInfoResponse infoResponse1 = scheduleInfo.getMovie();
                    // Needs both a cinema and a movie with at least one genre; only the first
                    // genre feeds the priority tally.
                    if (infoResponse != null && infoResponse1 != null && infoResponse1.getGenres().length > 0) {
                        changeLastBuyCinemaAndMovie(infoResponse.getId(), infoResponse.getShortTitle(), infoResponse1.getId(), infoResponse1.getTitle());
                        changeOrderEmail(oderr.getEmail());
                        changePriorityGenre(context, infoResponse1.getGenres()[0]);
                        // cTime still holds the chosen order's creation time, so the stored
                        // last-order date matches that order.
                        changeLastOrderKey(new Date(cTime));
                    }
                }
            }

            // Mark the order details as sent so they are only sent once
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("SEND_USER_DATA", false);

            editor.commit();
        }
    }
}
