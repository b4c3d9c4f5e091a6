/*
 * Static helper methods that the app's screens call directly, with no shared state held in this
 * class. They format durations, order numbers, ratings and dates for display, and convert between
 * dp, sp and pixels. They build poster URLs and sizes from the screen width, and place markers and
 * camera moves on a Google map. Several helpers read app-wide sources: the brand type from Config,
 * the last location from the AppLocationManager singleton, and saved favourites and sign-in type
 * from PreferencesManager. Their results then depend on those being set up before the call.
 */
package ru.zenlaro.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.PosterBitmapParameters;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.data.UserBindSocialData;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.models.response.LocationInfoResponse;
import ru.zenlaro.android.restapi.models.response.LoyaltyResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse.ImageWithBGResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse.TrailerResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.models.response.UserCinemasFavResponse;
import ru.zenlaro.android.restapi.models.response.UserProfileResponse;
import ru.zenlaro.android.ui.notifications.NotificationsItem;

public class Utils {

    /**
     * Joins the items with ", " and puts no separator after the last one. For example,
     * {"a","b","c"} gives "a, b, c", and an empty array gives "".
     */
    public static String getStringFromArray(String[] array) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            builder.append(array[i]);
            if (i + 1 < array.length) {
                builder.append(", ");
            }
        }

        return builder.toString();
    }

    private static boolean isFineLocationSelfPermissionGranted(Context context) {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the Firebase instance token only when the configured brand equals the
     * brand_type_original resource value; for every other brand it returns null.
     */
    public static String getFirebaseToken(Context context) {
        int brandType = Config.getBrandType();
        int zenlaro = context.getResources().getInteger(R.integer.brand_type_original);

        return brandType == zenlaro ? FirebaseInstanceId.getInstance().getToken() : null;
    }

    /**
     * преобразование времени с минут в часы
     *
     * @param minutes - текущее время в минутах
     * @return возвращает переведенное число из минут в часы с присоединением текстового значения
     */
    public static String getDigitalStringTime(Context context, int minutes) {

        // TimeUnit conversion truncates, so 135 minutes gives 2 hours and 135 - 120 = 15 remaining
        // minutes.
        long hours = TimeUnit.MINUTES.toHours(minutes);
        long remainMinute = minutes - TimeUnit.HOURS.toMinutes(hours);

        String minuteSuffix = context.getString(R.string.movie_info_duration_time_format_minutes);
        String minuteString = "";
        if (remainMinute > 0) {
            // "%2d" pads single digits with a leading space, so each part starts with a space. 135
            // gives " 2 <hour suffix> 15 <minute suffix>", 45 gives " 45 <minute suffix>", and 0
            // gives "".
            minuteString = " " + String.format("%2d", remainMinute) + " " + minuteSuffix;
        }

        String hoursSuffix = context.getString(R.string.movie_info_duration_time_format_hour);
        String hoursString = hours > 0 ? String.format("%2d", hours) + " " + hoursSuffix : "";

        return hoursString + minuteString;
    }

    /**
     * Проверяем не является ли ошибка ошибкой регистрации.
     *
     * @param failException - ошибка выброшеная парсом.
     * @return {@code true} если ошибка = 403
     */
    public static boolean isRegistrationFailed(Exception failException) {
        // Some exceptions have no message, so toString() (class name plus message) is used as a
        // fallback to keep the check from failing on null.
        String exception = failException.getMessage();
        if (exception == null) {
            exception = failException.toString();
        }

        // This is a plain substring test, so any message containing "403" anywhere counts as a
        // registration failure.
        return exception.contains("403");
    }

    private static PosterBitmapParameters loadPosterFor(Context context, String name) {
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager windowManager;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // The poster is sized to the full screen width at a 16:9 ratio; a 1080 px wide screen
        // gives (1080 * 9.0) / 16 = 607.5, truncated to 607.
        int width = metrics.widthPixels;
        int height = (int) ((width * 9.0) / 16);

        return new PosterBitmapParameters(name, width, height);
    }

    /**
     * Uses only the image's name; the size comes from the current display, not from the image.
     */
    public static PosterBitmapParameters loadPosterFor(Context context, ImageWithBGResponse image) {
        return loadPosterFor(context, image.getName());
    }

    /**
     * Builds the file name as uuid + "." + extension; the extension getter's spelling is used as
     * it stands.
     */
    public static String getImageName(UserProfileResponse.AvatarResponse image) {
        return image.getUuid() + "." + image.getExtention();
    }

    /**
     * Конвертировваем уровень sp в пиксели в зависимости от плотности пикселей устройства
     *
     * @param sp      - уровень sp
     * @param context - контекст
     * @return возвращает плотность пикселей
     */
    public static float convertSpToPixels(float sp, Context context) {

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // scaledDensity includes the user's font-size setting, so the same sp value yields more
        // pixels when the system font is enlarged.
        return metrics.scaledDensity * sp;
    }

    /**
     * Конвертируем плотность пикселей устройства
     *
     * @param ctx - контекст
     * @param dp  - значение плотности пикселей устройства
     * @return возвращаем значение плотности пикселей
     */
    public static int dpToPixels(Context ctx, int dp) {
        Resources r = ctx.getResources();
        // The float result is truncated by the int cast: at density 1.5, 5 dp gives 7.5, which
        // becomes 7 px.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Возвращает ширину экрана устройства
     *
     * @param context - контекст
     * @return возвращает ширину экрана устройства в int
     */
    public static int getWidth(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }


    /**
     * get user authorization type for google analytics
     */
    public static String getAuthorizationAnalyticsLabel(Context context) {
        String label = null;
        // The stored social binding type picks the label. Null means the user is not signed in,
        // Vkontakte and Facebook map to their own labels, and any other stored value leaves the
        // result null.
        String autorizationType = PreferencesManager.restoreUserBindDataSocialTypeFromPreferences(context);
        if (autorizationType != null) {
            if (autorizationType.equals(UserBindSocialData.Type.Vkontakte.getName())) {
                label = context.getString(R.string.ga_movie_review_user_autorized_via_vkontakte_label);
            } else if (autorizationType.equals(UserBindSocialData.Type.Facebook.getName())) {
                label = context.getString(R.string.ga_movie_review_user_autorized_via_facebook_label);
            }
        } else {
            label = context.getString(R.string.ga_movie_review_user_doesnt_autorized_label);
        }
        return label;
    }

    /**
     * функция определяющая наличие спец сиволов в строке
     *
     * @param str строка в которой необходимо проверить наличие спец символов
     * @return если в строке присутствуют спец. символы - возвращает true, в противном случае false
     */
    public static boolean containsSpecialCharacter(String str) {
        boolean isContain = false;
        // Returns on the first character that is neither a letter nor a digit; spaces and
        // punctuation count. Character.isLetterOrDigit accepts any Unicode letter, including
        // Cyrillic, and an empty string gives false.
        for (int j = 0; j < str.length(); j++) {
            char ch = str.charAt(j);
            if (!Character.isLetterOrDigit(ch)) {
                isContain = true;
                break;
            }
        }
        return isContain;
    }

    /**
     * функция берущая строку и разбивающаяя ee на части по три символа через один пробел
     *
     * @param str - строка с номером заказа, которую необходимо разбить пробелами
     * @return возвращает строку с номером заказа, разделенном на части по три символа через один пробел
     */
    public static String splitStrBySpaces(String str) {
        StringBuilder strWithSpaces = new StringBuilder();
        int j = 0;
        while (j < str.length()) {
            // When three or fewer characters remain, the tail is appended whole and the loop ends,
            // so no trailing space is written. For example, "1234567" gives "123 456 7" and
            // "123456" gives "123 456".
            if (j + 3 >= str.length()) {
                strWithSpaces.append(str.substring(j));
                break;
            }
            strWithSpaces.append(str.substring(j, j + 3));
            j += 3;
            if (j < str.length()) {
                strWithSpaces.append(" ");
            }
        }

        return strWithSpaces.toString();
    }

    /**
     * формируем рейтинг фильма
     *
     * @param stars - проценты рейтинга фильма
     * @return возвращаем значение рейтинга фильма для отображения его в RatingBar библиотеке
     */
    public static Float getCorrectRating(Double stars) {
        if (stars == null) {
            return null;
        }
        // The percentage is divided by 20 to map 0–100 onto a 0–5 star scale; 85 gives 4.25.
        float starsFloat = stars.floatValue() / 20;
        long i = (long) starsFloat;
        float mod = starsFloat - i;
        // A fractional part of exactly .25 is lowered by 0.249, so 4.25 becomes about 4.001. Other
        // fractions, such as 4.5 or 4.3, are returned unchanged.
        if (mod == 0.25) {
            starsFloat -= 0.249;
        }
        return starsFloat;
    }

    /**
     * функция возвращающая дату, которая является актуальной для пользоваетля купившего билет
     * несмотря на полночь
     *
     * @param calendar - Calendar объект, в котором храниться текущая дата и время
     * @return возвращаем данные даты
     */
    public static Calendar getRollingDate(Calendar calendar) {
        // The clone leaves the caller's calendar untouched.
        Calendar calendarRollingDate = (Calendar) calendar.clone();
        int hourOfDay = calendarRollingDate.get(Calendar.HOUR_OF_DAY);
        // Times from 00:00 through 05:59 are treated as the previous calendar day, so 03:30 on the
        // 10th yields the 9th at 03:30.
        if (hourOfDay <= 5) {
            calendarRollingDate.add(Calendar.DAY_OF_MONTH, -1);
        }

        return calendarRollingDate;
    }

    /**
     * изменение иконки карты лояльности в зависимости от идентифицирующей строки
     *
     * @param loyalty - объект, в котором хранятся значения иконки карты
     */
    public static Drawable getLoyaltyIcon(LoyaltyResponse loyalty, Context context) {
        String alias;

        // A null loyalty or context, a null alias, or an alias not listed below all produce null.
        // Matching is exact and case-sensitive.
        if (loyalty == null || context == null) {
            return null;
        }

        Drawable loyaltyIcon = null;

        alias = loyalty.getAlias();
        if (alias == null) {
            return null;
        }

        switch (alias) {
            case "beeline":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.beeline);
                break;
            case "kykyryza":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.kukuruza);
                break;
            case "malina":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.malina);
                break;
            case "podorozhnik":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.podorozhnik);
                break;
            case "mnogoru":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.mnogo);
                break;
            case "sclub":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.svyaznoy);
                break;
            case "thanks":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.spasibo);
                break;
            case "pr1me":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.prime);
                break;
            case "carbon":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.carbon);
                break;
            case "terrasoft":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.territory_logo);
                break;
            case "troika":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.troika);
                break;
            case "vtb24":
                loyaltyIcon = ContextCompat.getDrawable(context, R.mipmap.vtb24);
                break;
        }

        return loyaltyIcon;

    }

    /**
     * A null response maps to null; otherwise only latitude and longitude are copied into a new
     * Location.
     */
    public static Location toAndroidLocation(LocationInfoResponse l) {
        Location loc;

        if (l == null) {
            loc = null;
        } else {
            loc = new Location("");
            loc.setLatitude(l.getLatitude());
            loc.setLongitude(l.getLongitude());
        }

        return loc;
    }

    /**
     * Falls back to the first entry of the movie's image array when no poster is set. The result
     * is null when both are missing or the array is empty.
     */
    public static ImageWithBGResponse getPoster(MovieInfoResponse movie) {
        ImageWithBGResponse poster = movie.getPoster();
        if (poster == null) {
            poster = tryGetImageFromImages(movie);
        }

        return poster;
    }

    private static ImageWithBGResponse tryGetImageFromImages(MovieInfoResponse movie) {
        ImageWithBGResponse[] images = movie.getImages();
        if (images != null && images.length > 0) {
            return images[0];
        }
        return null;
    }

    public static boolean isPremiereDateOccurred(MovieInfoResponse movieInfo, Calendar currentCalendar) {
        int currentYear;
        int currentMonth;
        int currentDay;

        // A null calendar means "now"; otherwise the caller's calendar fields are used as today.
        if (currentCalendar == null) {
            currentYear = Calendar.getInstance().get(Calendar.YEAR);
            currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        } else {
            currentYear = currentCalendar.get(Calendar.YEAR);
            currentMonth = currentCalendar.get(Calendar.MONTH);
            currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
        }

        Calendar premiereCalendar = movieInfo.getPremiereDateRussia();
        if (premiereCalendar != null) {
            int premiereYear = premiereCalendar.get(Calendar.YEAR);
            int premiereMonth = premiereCalendar.get(Calendar.MONTH);
            int premiereDay = premiereCalendar.get(Calendar.DAY_OF_MONTH);
            // The date is compared field by field: year, then month, then day. The test is strict,
            // so a premiere dated today returns false, and a missing premiere date also returns
            // false.
            if ((premiereYear < currentYear) ||
                    (premiereYear == currentYear && premiereMonth < currentMonth) ||
                    (premiereYear == currentYear && premiereMonth == currentMonth && premiereDay < currentDay)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isPremiereInThisWeek(Calendar currentMovieDate) {
        Calendar currentCalendar;
        int weekOfYear;

        // The current week number is computed with a ru_RU calendar, whose week rules may differ
        // from those of the calendar passed in. Years are not compared, so the same week number in
        // another year also matches.
        Locale locale = new Locale("ru", "RU");
        currentCalendar = Calendar.getInstance(locale);
        weekOfYear = currentCalendar.get(Calendar.WEEK_OF_YEAR);

        int premiereWeekOfYear = currentMovieDate.get(Calendar.WEEK_OF_YEAR);

        return (premiereWeekOfYear == weekOfYear);
    }

    public static String getTrailerFilename(MovieInfoResponse movieInfo) {
        String filename = null;

        TrailerResponse[] trailers = movieInfo.getTrailers();
        // Only the first trailer's mobile MP4 preset is read. The result is null when there are no
        // trailers or that preset is absent.
        if (trailers != null && trailers.length != 0) {
            TrailerResponse.TrailerInfoResponse mp4Presets = trailers[0].getMobileMP4Preset();
            if (mp4Presets != null) {
                filename = mp4Presets.getFilename();
            }
        }

        return filename;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, which leaves the height
        // at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static Typeface createRoubleFont(Context context) {
        AssetManager assets = context.getAssets();
        return Typeface.createFromAsset(assets, "fonts/rouble.ttf");
    }

    public static void setToolbar(AppCompatActivity activity, Toolbar toolbar) {
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);

            // From KitKat onward, the toolbar is pushed down by the status bar height through its
            // top margin. The cast requires the toolbar's parent to supply margin layout params.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int statusBarHeight = Utils.getStatusBarHeight(activity);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                layoutParams.topMargin = statusBarHeight;
                toolbar.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Adds a marker using the user-location icon and the "my location" title, then animates the
     * camera to that point at zoom level 13.
     */
    public static void setMyLocationMarker(GoogleMap map, LatLng latLong, Context context) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLong);
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker_user));
        markerOptions.title(context.getResources().getString(R.string.my_location));
        map.addMarker(markerOptions);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLong, 13));
    }

    public static void setMapInfoWindowClickListener(GoogleMap map, String title) {
        map.setOnInfoWindowClickListener(new OnInfoWindowClickListener(title));
    }

    /**
     * Hides the info window only for markers whose title equals the title given at construction;
     * other markers' windows are left open. The equals call assumes every clicked marker has a
     * non-null title.
     */
    private static class OnInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {
        private String mTitle;

        public OnInfoWindowClickListener(String title) {
            mTitle = title;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            if (marker.getTitle().equals(mTitle))
                marker.hideInfoWindow();
        }
    }

    public static void goToCurrentCity(GoogleMap map, CityInfoResponse currentCity) {
        // The city's location must be non-null; the camera animates to it at zoom level 13.
        double elat = currentCity.getLocation().getLatitude();
        double elon = currentCity.getLocation().getLongitude();
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(elat, elon), 13));
    }

    public static boolean updateMyLocation(Context context, GoogleMap map) {
        // Uses the last location held by the shared AppLocationManager. With no location known, it
        // returns false and leaves the map and markers unchanged.
        Location currentLocation = AppLocationManager.getSharedInstance().getLocation();
        if (currentLocation != null) {
            LatLng latLong = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            // After this plain recentering, setMyLocationMarker adds the marker and issues a
            // second camera animation with zoom 13.
            map.animateCamera(CameraUpdateFactory.newLatLng(latLong));
            Utils.setMyLocationMarker(map, latLong, context);

            return true;
        }

        return false;
    }

    /**
     * Cinema markers use the default azure pin, showing the title as the info-window title and the
     * address as its snippet; the cinema's location must be non-null.
     */
    public static void setMarker(GoogleMap map, CinemaInfoResponse cinema) {
        double elat = cinema.getLocation().getLatitude();
        double elon = cinema.getLocation().getLongitude();
        LatLng latLong = new LatLng(elat, elon);
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLong);
        markerOptions.icon(BitmapDescriptorFactory
                .defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        markerOptions.title(cinema.getTitle());
        markerOptions.snippet(cinema.getAddress());
        map.addMarker(markerOptions);
    }

    public static boolean isToday(Date date) {
        Calendar calendar;

        Locale locale = new Locale("ru", "RU");
        calendar = Calendar.getInstance(locale);
        // Only day-of-year values are compared, so the same day in another year also counts as
        // today.
        int today = calendar.get(Calendar.DAY_OF_YEAR);

        int selectedDay = getDayOfYear(date, locale);

        return today == selectedDay;

    }

    public static boolean isTomorrow(Date date) {
        Locale locale = new Locale("ru", "RU");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Tomorrow's day-of-year (1 January after 31 December) compared with the date's
        // day-of-year; years are not compared.
        int tomorrowDayInYear = tomorrow.get(Calendar.DAY_OF_YEAR); //получаем завтрашний день в году


        int selectedDay = getDayOfYear(date, locale);

        return tomorrowDayInYear == selectedDay;

    }

    /**
     * Converts the date's instant using the default time zone, read through a calendar for the
     * given locale, and returns its 1-based day of the year.
     */
    public static int getDayOfYear(Date date, Locale locale) {
        Calendar selectDateCalendar = Calendar.getInstance(locale);
        selectDateCalendar.setTimeInMillis(date.getTime());

        return selectDateCalendar.get(Calendar.DAY_OF_YEAR);
    }

    public static void changeCitySubscription(Context context, int cityId) {
        // A null value means the NewCinemas notification setting has never been saved. Only in
        // that case is it stored as enabled before subscribing; its saved value is not otherwise
        // read here.
        Boolean isEnable = NotificationsItem.getNotificationItemFromPreferences(context, NotificationsItem.ItemType.NewCinemas);
        if (isEnable == null) {
            //если настройка по умолчанию из настроек не установлена, устанавливаем ее
            NotificationsItem.saveNotificationItemToPreferences(context, NotificationsItem.ItemType.NewCinemas, true);
            //подписываемся
            ParseApi.changeCitySubscription(cityId, true);
        } else {
            //получаем подписки из Parse
            List<String> subscriptions = ParseInstallation.getCurrentInstallation().getList("channels");
            // With no channel list on the current Parse installation, the city is subscribed
            // directly.
            if (subscriptions == null) {
                //если в парсе нет данных о подписках
                //подписываемся на текущий город
                ParseApi.changeCitySubscription(cityId, true);
            } else {
                //если данные о подписках есть, то проверяем на наличие подписки на город
                for (String subscription : subscriptions) {
                    // The subscribe call runs once for each existing channel that contains the
                    // city prefix. With no such channel nothing is subscribed, and with several
                    // the same call repeats.
                    if (subscription.contains(ParseApi.CITY_SUBSCRIBTION_PREFIX)) {
                        //подписвываемся на новый город
                        ParseApi.changeCitySubscription(cityId, true);
                    }
                }
            }
        }
    }

    /**
     * Builds a tab title from the day of month plus the short ru_RU month and weekday names, in
     * the form "<day> <month>, <weekday>".
     */
    public static String getTitleFromSelectedTab(Calendar clickedDate) {

        Locale locale = new Locale("ru", "RU");

        int day = clickedDate.get(Calendar.DAY_OF_MONTH);

        String monthOfYear = clickedDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
        String dayOfWeek = clickedDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);

        return day + " " + monthOfYear + ", " + dayOfWeek;
    }

    public static boolean shouldShowUber() {
        return true;
    }

    /**
     * Returns true on Android M and higher if fine location permission is not granted
     */
    public static boolean checkFineLocationPermissionForMAndHigher(Context context) {
        // Below Android M, permissions are granted at install time, so the result there is always
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isFineLocationSelfPermissionGranted(context);
    }

    public static boolean isNetworkEnabled(Context context) {
        ConnectivityManager connetionsManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connetionsManager.getActiveNetworkInfo();

        // A network that is still connecting counts as enabled; a null active network means none.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static String[] convertOrderListToStringList(OrderResponse[] orders) {
        String[] ids = new String[orders.length];
        int i = 0;
        for (OrderResponse order : orders) {
            // Keeps the order of the input, one id string per order.
            ids[i++] = String.valueOf(order.getId());
        }

        return ids;
    }

    /**
     * Returns url for poster
     */
    public static String getPosterBitmapUrl(String movieImagesURL, String name, int width, int height) {
        // With name "abcdef.jpg" and 1080x607, the result is base + "1080x607/ab/cd/abcdef.jpg".
        // The base must end with "/", and the name needs at least four characters or substring
        // throws.
        String sizedPart = width + "x" + height + "/";

        return movieImagesURL + sizedPart + name.substring(0, 2) + "/" + name.substring(2, 4) + "/" + name;
    }

    /**
     * Check if cinema is favorite or not
     *
     * @param context - instance of Context class
     * @param cinema  - cinema which should be checked
     * @return true if favorite, false otherwise.
     */
    public static boolean isCinemaFavorite(Context context, CinemaInfoResponse cinema) {
        String cinemaId = String.valueOf(cinema.getId());
        List<String> cinemasId = PreferencesManager.getSavedFavoriteCinemasId(context);

        // Saved favourites are kept as decimal id strings, so the numeric id is converted before
        // the lookup.
        return cinemasId.contains(cinemaId);
    }

    /**
     * Each int becomes its decimal string in the same order; an empty array gives an empty list.
     */
    public static List<String> convertIntegerToStringList(int[] ids) {
        int arrayLength = ids.length;
        List<String> stringList = new ArrayList<>();

        for (int i = 0; i < arrayLength; i++) {
            stringList.add(String.valueOf(ids[i]));
        }

        return stringList;
    }

    /**
     * Returns favorite cinemas.
     *
     * @param cinemas - favorite cinemas.
     */

    public static int[] getFavoriteCinemas(UserCinemasFavResponse cinemas) {
        CinemaInfoResponse[] cinemaInfoResponses = cinemas.getCinemas();
        int length = cinemaInfoResponses.length;
        // The result has one slot per cinema, not per favourite. Slots whose cinema is not marked
        // favourite (isFav() != 1) keep the default 0.
        int[] favCinemasId = new int[length];

        for (int i = 0; i < length; i++) {
            if (cinemaInfoResponses[i].isFav() == 1) {
                favCinemasId[i] = cinemaInfoResponses[i].getId();
            }
        }

        return favCinemasId;
    }

    public static String getUberPromoCodeText(Context context, int city) {
        Locale locale = new Locale("ru", "RU");
        Calendar currentCalendar = Calendar.getInstance(locale);
        int currentYear = currentCalendar.get(Calendar.YEAR);

        int brandType = Config.getBrandType();
        int formulaKino = context.getResources().getInteger(R.integer.brand_type_formula_kino);

        // City id 0 is treated as Moscow. Moscow strings take the current year as a format
        // argument; other cities get a fixed string.
        int moscow = 0;
        if (city == moscow) {
            // Only the Formula Kino brand gets its own strings; every other brand falls through to
            // the Zenlaro strings.
            return brandType == formulaKino ?
                    context.getResources().
                            getString(R.string.uber_discount_promo_code_moscow_sp_Formulakino, currentYear) :
                    context.getResources().
                            getString(R.string.uber_discount_promo_code_moscow_sp_Zenlaro, currentYear);
        }

        return brandType == formulaKino ?
                context.getResources().getString(R.string.uber_discount_promo_code_FormulakinoRUS) :
                context.getResources().getString(R.string.uber_discount_promo_code_ZenlaroRUS);
    }

    public static int[] convertToIntArray(List<String> stringList) {
        int listLength = stringList.size();
        int[] array = new int[listLength];

        for (int i = 0; i < listLength; i++) {
            // Each string must be a decimal integer; otherwise Integer.valueOf throws
            // NumberFormatException. The Integer is unboxed into the array.
            array[i] = Integer.valueOf(stringList.get(i));
        }

        return array;
    }

    public static boolean checkKaroCinemaForAdvertising(CinemaInfoResponse cinema, Context context) {
        boolean flag = false;
        Location location = AppLocationManager.getSharedInstance().getLocation();
        int brandType = Config.getBrandType();
        int beelineKino = context.getResources().getInteger(R.integer.brand_type_beeline_kino);

        // The result is true only when a location is known, the cinema is flagged for advertising,
        // the brand is not Beeline Kino, and the cinema is not among the saved favourites.
        if (location != null && cinema.isAdv() && brandType != beelineKino) {
            List<String> favoriteCinemasList = PreferencesManager.getSavedFavoriteCinemasId(context);
            if (!favoriteCinemasList.contains(String.valueOf(cinema.getId()))) {
                flag = true;
            }
        }

        return flag;
    }

}
