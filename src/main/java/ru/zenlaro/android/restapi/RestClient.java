/*
 * Wraps each call of the Retrofit service in a static method that runs the request on the RxJava
 * io scheduler and delivers the result on the Android main thread. Callers pass only the values
 * they care about, and the wrapper fills the service's remaining optional query parameters with
 * null, which Retrofit leaves out of the URL. A few methods build request data first: the
 * favorites calls wrap an id array, register assembles a registration body, and getBitmap builds a
 * poster URL. Every method goes through the one shared mService instance. The returned Observables
 * make no request until a caller subscribes.
 */
package ru.zenlaro.android.restapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;

import okhttp3.ResponseBody;

import retrofit2.Response;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.restapi.data.LoyaltyCardCheckData;
import ru.zenlaro.android.restapi.data.MovieLikeData;
import ru.zenlaro.android.restapi.data.RegistrationRequestData;
import ru.zenlaro.android.restapi.data.UserBindServerData;
import ru.zenlaro.android.restapi.data.UserBindSocialData;
import ru.zenlaro.android.restapi.data.UserCinemasFavData;
import ru.zenlaro.android.restapi.data.UserOrdersData;
import ru.zenlaro.android.restapi.data.UserProfileLoyaltyData;
import ru.zenlaro.android.restapi.data.VkontakteBindData;
import ru.zenlaro.android.restapi.factories.RegistrationRequestDataFactory;
import ru.zenlaro.android.restapi.models.HallScheme;
import ru.zenlaro.android.restapi.models.LanguageInfo;
import ru.zenlaro.android.restapi.models.response.AddressResultResponse;
import ru.zenlaro.android.restapi.models.response.BannerResponse;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.models.response.LocationInfoResponse;
import ru.zenlaro.android.restapi.models.response.LoyaltyCardCheckResponse;
import ru.zenlaro.android.restapi.models.response.LoyaltyResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieLikeResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.models.response.RegistrationResponse;
import ru.zenlaro.android.restapi.models.response.ReservationInfoResponse;
import ru.zenlaro.android.restapi.models.response.ScheduleInfoResponse;
import ru.zenlaro.android.restapi.models.response.SeancesResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.restapi.models.response.UserBindResponse;
import ru.zenlaro.android.restapi.models.response.UserCinemasFavResponse;
import ru.zenlaro.android.restapi.models.response.UserProfileLoyaltyResponse;
import ru.zenlaro.android.restapi.models.response.UserProfileResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberPricesResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberProductsResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberTimesResponse;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RestClient {
    /**
     * Created once when the class initializes and shared by every method. It has package
     * visibility, so other classes in this package can reach the raw service without the scheduler
     * wrapping.
     */
    static final RestService mService = ServiceGenerator.createService(RestService.class);

    /**
     * Passes sortBy, filterBy, date and paging through unchanged and always sends search as null.
     * cityId must not be null, because the service declares that parameter as a primitive int and
     * unboxing a null Integer throws NullPointerException.
     */
    public static Observable<MovieInfoResponse[]> getMovies(String sortBy, String filterBy, Integer cityId, String date, Integer rangeStart, Integer limit, Integer genreId) {
        // subscribeOn moves the blocking network call onto the io pool. observeOn then hands each
        // emission and error to the main thread, so subscribers can update views directly.
        return mService.getMovies(sortBy, filterBy, cityId, date, rangeStart, limit, genreId, null)
                .subscribeOn (Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                ;
    }

    /**
     * A null location sends neither coordinate, and a non-null one sends both from the same fix,
     * so the server never gets only one of them. The network, paging, search, subway, sale and
     * favorite filters are always omitted.
     */
    public static Observable<CinemaInfoResponse[]> getCinemas(String sortBy, Integer cityId, Location location) {
        return mService.getCinemas(sortBy, cityId, null, null, null, null, location != null ? location.getLatitude() : null, location != null ? location.getLongitude() : null, null, null, null, null)
                .subscribeOn (Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * No coordinates are sent, so any distance the server derives from them is not requested here.
     */
    public static Observable<CinemaInfoResponse> getCinema(int cinemaId) {
        return mService.getCinema(cinemaId, null, null)
                .subscribeOn (Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Only the date filter is set. Paging, search, the since-now flag and format stay unset, which
     * leaves them to server defaults.
     */
    public static Observable<SeancesResponse[]> getCinemaSchedules(int cinemaId, String date) {
        return mService
                .getCinemaSchedules(cinemaId, null, null, date, null, null, null)
                .subscribeOn (Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sets only movie, city and date. The int cityId is boxed into the service's Integer
     * parameter, so it is always sent.
     */
    public static Observable<SeancesResponse[]> getMovieSchedules(int movieId, int cityId, String date) {
        return mService
                .getMovieSchedules(movieId, null, cityId, null, null, null, date, null, null, null, null, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ScheduleInfoResponse[]> getSchedules() {
        return mService
                .getSchedules()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ScheduleInfoResponse> getSchedule(int scheduleId) {
        return mService
                .getSchedule(scheduleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The returned scheme belongs to the schedule id, not to a hall id. The request path is built
     * differently from the other calls (see the service declaration).
     */
    public static Observable<HallScheme> getHallScheme(int scheduleId) {
        return mService
                .getHallScheme(scheduleId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<ReservationInfoResponse> getReservationInfo(int reservationId) {
        return mService
                .getReservationInfo(reservationId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Sends neither sort nor filter, so the server's default ordering applies.
     */
    public static Observable<LanguageInfo[]> getLanguages() {
        return mService
                .getLanguages(null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Either coordinate may be null. A null coordinate is left out of the query instead of being
     * sent as an empty value.
     */
    public static Observable<CityInfoResponse[]> getCities(Double latitude, Double longitude) {
        return mService
                .getCities(null, null, null, latitude, longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<CityInfoResponse> getCity(int cityId) {
        return mService.getCity(cityId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Requests the city's stations with no sort, paging or coordinates.
     */
    public static Observable<SubwayStationResponse[]> getCitySubwayStations(int cityId) {
        return mService.getCitySubway(cityId, null, null, null, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<SubwayStationResponse> getSubway(int subwayId) {
        return mService.getSubway(subwayId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * No paging or date range is sent, so the server decides how many orders come back and from
     * which period.
     */
    public static Observable<OrderResponse[]> getOrders() {
        return mService.getOrders(null, null, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<OrderResponse> getOrder(int orderId) {
        return mService.getOrder(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The id array is wrapped in a body object and sent with PUT. The array is passed as is, so an
     * empty array sends an empty list.
     */
    public static Observable<UserCinemasFavResponse> updateFavorites(int[] userCinemasFavDataArray) {
        UserCinemasFavData userCinemasFavData = new UserCinemasFavData(userCinemasFavDataArray);

        return mService.updateFavorites(userCinemasFavData)
                .subscribeOn (Schedulers.io())
                .observeOn (AndroidSchedulers.mainThread());
    }

    /**
     * Uses the same body shape as updateFavorites but sends it with a DELETE that carries a body.
     */
    public static Observable<UserCinemasFavResponse> deleteFavorites(int[] userCinemasFavDataArray) {
        UserCinemasFavData userCinemasFavData = new UserCinemasFavData(userCinemasFavDataArray);

        return mService.deleteFavorites(userCinemasFavData)
                .subscribeOn (Schedulers.io())
                .observeOn (AndroidSchedulers.mainThread());
    }

    public static Observable<LoyaltyResponse[]> getLoyalties() {
        return mService.getLoyalties()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<LoyaltyCardCheckResponse> loyaltyCardCheck(LoyaltyCardCheckData param) {
        return mService.loyaltyCardCheck(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * For loyaltyId -1 this returns null instead of an Observable, so callers must check the
     * result before subscribing. Any other id, for example 3, requests loyalty/3.
     */
    public static Observable<LoyaltyResponse> getLoyalty(int loyaltyId) {
        return loyaltyId == -1 ? null : mService.getLoyalty(loyaltyId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Always sends profileId=0, never omits it, because the value is a literal and not null.
     */
    public static Observable<UserProfileResponse> getUserProfile() {
        return mService.getUserProfile(0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<UserProfileLoyaltyResponse> userProfileLoyalty(UserProfileLoyaltyData data) {
        return mService.userProfileLoyalty(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The result is typed as Object, so subscribers get whatever the converter produces for the
     * response and must not expect a specific model.
     */
    public static Observable<Object> updateUserOrders(UserOrdersData userOrdersData) {
        return mService.updateUserOrders(userOrdersData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Both filters are strings. Passing null for either drops it from the query.
     */
    public static Observable<BannerResponse[]> getBanners(String slot, String isActive) {
        return mService.getBanners(slot, isActive)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<BannerResponse> getBanner(int bannerId) {
        return mService.getBanner(bannerId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<MovieLikeResponse> movieLikes(int movieId, MovieLikeData movieLikeData) {
        return mService.movieLikes(movieId, movieLikeData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * This method and the two overloads below post to the same endpoint and differ only in body
     * type. Java picks the overload from the argument's static type at compile time.
     */
    public static Observable<UserBindResponse> userBind(UserBindSocialData bindData) {
        return mService.userBind(bindData)
                .subscribeOn (Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<UserBindResponse> userBind(VkontakteBindData bindData) {
        return mService.userBind(bindData)
                .subscribeOn (Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<UserBindResponse> userBind(UserBindServerData bindData) {
        return mService.userBind(bindData)
                .subscribeOn (Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<UserBindResponse> userUnbind() {
        return mService.userUnbind()
                .subscribeOn (Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the registration body from the installed version code, a fixed Russian language, the
     * optional location and the optional city id. A null location or cityKey becomes a null field,
     * not an error. The version lookup runs before any Observable exists, so its RuntimeException
     * reaches the caller directly instead of arriving through onError.
     */
    public static Observable<RegistrationResponse> register(Context context, Location currentLocation, IdParameters cityKey, String gcmId) {
        RegistrationRequestDataFactory registrationRequestDataFactory = new RegistrationRequestDataFactory();
        RegistrationRequestData registrationRequestData = registrationRequestDataFactory.createRegistrationRequest(
                getApplicationVersionCode(context),
                RegistrationRequestDataFactory.Language.Russian,
                currentLocation == null ? null : new LocationInfoResponse(currentLocation),
                cityKey != null ? cityKey.getId() : null,
                gcmId
        );

        return mService.register(registrationRequestData)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<Response<ResponseBody>> getBitmap(Integer width, Integer height, String movieImage) {
        String url = Utils.getPosterBitmapUrl(Config.getMovieImagesUrl(), movieImage, width, height);

        return mService.getBitmap(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Reads versionCode for this app's own package with no extra flags.
     */
    private static int getApplicationVersionCode(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A checked NameNotFoundException is turned into an unchecked exception, so register's
            // signature stays free of checked exceptions.
            throw new RuntimeException("Strange situation: can't get package info for our own package");
        }
    }

    /**
     * The coordinates are joined with a comma through double-to-string concatenation. For example,
     * 55.75 and 37.62 give "55.75,37.62". The sensor flag is always sent as the string "true".
     */
    public static Observable<AddressResultResponse> fetchAddressRequest(double startLatitude, double startLongitude) {
        String latlng = startLatitude + "," + startLongitude;

        return mService
                .fetchAddressRequest(latlng, "true")
                .subscribeOn (Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Coordinates become strings through String.valueOf, and the server token from Config is sent
     * as a query parameter on each request.
     */
    public static Observable<UberProductsResponse> uberProductRequest(double latitude, double longitude) {
        return mService
                .uberProductRequest(String.valueOf(latitude), String.valueOf(longitude), Config.getUberServerToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<UberTimesResponse> uberTimeRequest(double startLatitude, double startLongitude) {
        return mService
                .uberTimeRequest(String.valueOf(startLatitude), String.valueOf(startLongitude), Config.getUberServerToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Start and end coordinates are converted the same way as in the other estimate calls. All
     * four are required, because primitive doubles cannot be null.
     */
    public static Observable<UberPricesResponse> uberPriceRequest(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        return mService
                .uberPriceRequest(String.valueOf(startLatitude), String.valueOf(startLongitude), String.valueOf(endLatitude), String.valueOf(endLongitude), Config.getUberServerToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The image argument is used as the complete request URL, as in getBitmap.
     */
    public static Observable<Response<ResponseBody>> uberIconRequest(String image) {
        return mService
                .uberIconRequest(image)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
