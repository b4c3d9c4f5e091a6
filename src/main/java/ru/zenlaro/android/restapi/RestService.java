/*
 * Declares the Retrofit endpoints that RestClient wraps. A relative path is resolved against the
 * base URL of the Retrofit instance that ServiceGenerator builds, and the response is converted
 * into the declared type by that instance's converters. Placeholders in braces are filled from
 * @Path arguments, null @Query arguments are left out, and @Body arguments are serialized as the
 * request body. Some methods give an absolute URL or take one through @Url, so they reach other
 * hosts instead of the base URL. Every method returns an RxJava Observable, so no call runs until
 * something subscribes.
 */
package ru.zenlaro.android.restapi;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import ru.zenlaro.android.restapi.data.LoyaltyCardCheckData;
import ru.zenlaro.android.restapi.data.MovieLikeData;
import ru.zenlaro.android.restapi.data.RegistrationRequestData;
import ru.zenlaro.android.restapi.data.UserBindServerData;
import ru.zenlaro.android.restapi.data.UserBindSocialData;
import ru.zenlaro.android.restapi.data.UserCinemasFavData;
import ru.zenlaro.android.restapi.data.UserOrdersData;
import ru.zenlaro.android.restapi.data.UserProfileLoyaltyData;
import ru.zenlaro.android.restapi.data.VkontakteBindData;
import ru.zenlaro.android.restapi.models.HallScheme;
import ru.zenlaro.android.restapi.models.LanguageInfo;
import ru.zenlaro.android.restapi.models.response.AddressResultResponse;
import ru.zenlaro.android.restapi.models.response.BannerResponse;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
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

public interface RestService {
    /**
     * city is a primitive int, so it is always sent. The other filters are boxed or strings and
     * are dropped when null.
     */
    @GET("movies")
    Observable<MovieInfoResponse[]> getMovies(@Query("sort") String sortBy, @Query("filter") String filterBy, @Query("city") int cityId, @Query("date") String date, @Query("rangeStart") Integer rangeStart, @Query("limit") Integer limit, @Query("genre_id") Integer genreId, @Query("search") String search);

    /**
     * Overloads getMovies by parameter list and fetches a single movie by id from its own path.
     */
    @GET("movies/{id}")
    Observable<MovieInfoResponse> getMovies(@Path("id") int movieId);

    /**
     * Here city is a String, unlike the Integer city parameters elsewhere.
     */
    @GET("movies/{id}/formats")
    Observable<String[]> getMovieFormats(@Path("id") int movieId, @Query("city") String city);

    @GET("cinemas")
    Observable<CinemaInfoResponse[]> getCinemas(@Query("sort") String sortBy, @Query("city") Integer cityId, @Query("network_id") Integer networkId, @Query("rangeStart") Integer rangeStart, @Query("limit") Integer limit, @Query("search") String search, @Query("latitude") Double latitude, @Query("longitude") Double longitude, @Query("subwayStation") Integer subwayStation, @Query("subwayFilter") Integer subwayFilter, @Query("isSale") Integer isSale, @Query("isFav") Integer isFav);

    @GET("cinemas/{id}")
    Observable<CinemaInfoResponse> getCinema(@Path("id") int cinemaId, @Query("latitude") Double latitude, @Query("longitude") Double longitude);

    @GET("cinemas/{id}/schedules")
    Observable<SeancesResponse[]> getCinemaSchedules(@Path("id") int cinemaId, @Query("rangeStart") Integer rangeStart, @Query("limit") Integer limit, @Query("date") String date, @Query("search") String search, @Query("sinceNow") String sinceNow, @Query("format") String format);

    /**
     * Only movieId is required. Each of the other filters is optional and dropped when null.
     */
    @GET("movies/{id}/schedules")
    Observable<SeancesResponse[]> getMovieSchedules(@Path("id") int movieId, @Query("sort") String sortBy, @Query("city") Integer cityId, @Query("network") Integer network, @Query("rangeStart") Integer rangeStart, @Query("limit") Integer limit, @Query("date") String date, @Query("search") String search, @Query("latitude") Double latitude, @Query("longitude") Double longitude, @Query("subwayStation") Integer subwayStation, @Query("subwayFilter") Integer subwayFilter, @Query("sinceNow") String sinceNow);

    /**
     * Returns the genre type nested inside the movie response model.
     */
    @GET("genres")
    Observable<MovieInfoResponse.GenreResponse[]> getGenres(@Query("filter") String filter, @Query("limit") Integer limit, @Query("city") Integer cityId);

    @GET("schedules")
    Observable<ScheduleInfoResponse[]> getSchedules();

    @GET("schedules/{id}")
    Observable<ScheduleInfoResponse> getSchedule(@Path("id") int scheduleId);

    /**
     * The leading slash makes Retrofit resolve this path against the host root and discard any
     * path segment in the base URL, unlike the other relative paths.
     */
    @GET("/schedules/{id}/hallscheme")
    Observable<HallScheme> getHallScheme(@Path("id") int scheduleId);

    @GET("reservation/{id}")
    Observable<ReservationInfoResponse> getReservationInfo(@Path("id") int reservationId);

    @GET("languages")
    Observable<LanguageInfo[]> getLanguages(@Query("sort") String sortBy, @Query("filter") String filter);

    @GET("cities")
    Observable<CityInfoResponse[]> getCities(@Query("sort") String sortBy, @Query("rangeStart") Integer rangeStart, @Query("limit") Integer limit, @Query("latitude") Double latitude, @Query("longitude") Double longitude);

    @GET("cities/{id}")
    Observable<CityInfoResponse> getCity(@Path("id") int cityId);

    @GET("cities/{id}/subway")
    Observable<SubwayStationResponse[]> getCitySubway(@Path("id") int cityId, @Query("sort") String sortBy, @Query("rangeStart") Integer rangeStart, @Query("limit") Integer limit, @Query("latitude") Double latitude, @Query("longitude") Double longitude);

    @GET("subway/{id}")
    Observable<SubwayStationResponse> getSubway(@Path("id") int subwayId);

    @GET("orders")
    Observable<OrderResponse[]> getOrders(@Query("rangeStart") Integer rangeStart, @Query("limit") Integer limit, @Query("dateFrom") String dateFrom, @Query("dateTo") String dateTo);

    @GET("orders/{id}")
    Observable<OrderResponse> getOrder(@Path("id") int orderId);

    @PUT("user/cinemas/fav")
    Observable<UserCinemasFavResponse> updateFavorites(@Body UserCinemasFavData userCinemasFavData);

    @HTTP(method = "DELETE", path = "user/cinemas/fav", hasBody = true)
    Observable<UserCinemasFavResponse> deleteFavorites(@Body UserCinemasFavData userCinemasFavData);

    @GET("loyalties")
    Observable<LoyaltyResponse[]> getLoyalties();

    @POST("loyalty/card_check")
    Observable<LoyaltyCardCheckResponse> loyaltyCardCheck(@Body LoyaltyCardCheckData param);

    @GET("loyalty/{id}")
    Observable<LoyaltyResponse> getLoyalty(@Path("id") int loyaltyId);

    /**
     * profileId is an Integer, so a null value omits it, while 0 is sent as a real value.
     */
    @GET("user/profile")
    Observable<UserProfileResponse> getUserProfile(@Query("profileId") Integer profileId);

    @POST("user/profile/loyalty")
    Observable<UserProfileLoyaltyResponse> userProfileLoyalty(@Body UserProfileLoyaltyData data);

    /**
     * The declared type is Object, so the converter decides what the result holds.
     */
    @POST("user/orders")
    Observable<Object> updateUserOrders(@Body UserOrdersData data);

    @GET("banners")
    Observable<BannerResponse[]> getBanners(@Query("slot") String slot, @Query("is_active") String isActive);

    @GET("banners/{banner_id}")
    Observable<BannerResponse> getBanner(@Path("banner_id") int bannerId);

    @POST("movies/{movie_id}/likes")
    Observable<MovieLikeResponse> movieLikes(@Path("movie_id") int movieId, @Body MovieLikeData data);

    /**
     * These three declarations share one path. Only the body class differs, and it decides which
     * JSON shape is posted.
     */
    @POST("user/bind")
    Observable<UserBindResponse> userBind(@Body UserBindSocialData bindData);
    @POST("user/bind")
    Observable<UserBindResponse> userBind(@Body VkontakteBindData bindData);
    @POST("user/bind")
    Observable<UserBindResponse> userBind(@Body UserBindServerData bindData);

    /**
     * Unbinding uses GET with no parameters or body.
     */
    @GET("user/unbind")
    Observable<UserBindResponse> userUnbind();

    @POST("registration")
    Observable<RegistrationResponse> register(@Body RegistrationRequestData data);

    @GET
    Observable<Response<ResponseBody>> getBitmap(@Url String url);

    /**
     * The absolute URL in the annotation makes Retrofit ignore the base URL for this call. Both
     * query values are strings already formatted by the caller.
     */
    @GET("http://maps.googleapis.com/maps/api/geocode/json")
    Observable<AddressResultResponse> fetchAddressRequest(@Query("latlng") String latLng, @Query("sensor") String sensor);

    /**
     * The server token travels as a query parameter, and the coordinates arrive already converted
     * to strings.
     */
    @GET("https://api.uber.com/v1/products")
    Observable<UberProductsResponse> uberProductRequest(@Query("latitude") String latitude, @Query("longitude") String longitude, @Query("server_token") String server_token);

    @GET("https://api.uber.com/v1/estimates/time")
    Observable<UberTimesResponse> uberTimeRequest(@Query("start_latitude") String startLatitude, @Query("start_longitude") String startLongitude, @Query("server_token") String serverToken);

    /**
     * Takes start and end coordinates as strings, followed by the server token.
     */
    @GET("https://api.uber.com/v1/estimates/price")
    Observable<UberPricesResponse> uberPriceRequest(@Query("start_latitude") String startLatitude, @Query("start_longitude") String startLongitude, @Query("end_latitude") String endLatitude, @Query("end_longitude") String endLongitude, @Query("server_token") String server_token);

    /**
     * Takes its whole URL from the argument in the same way as getBitmap.
     */
    @GET()
    Observable<Response<ResponseBody>> uberIconRequest(@Url String url);
}
