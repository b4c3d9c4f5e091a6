/*
 * Static helpers that build and fire Intents to move between the app's screens and to outside apps
 * for maps, a web link and email. Each method creates an Intent for one target and attaches its
 * data, either through BundleManager, which packs response objects into the Intent, or as plain
 * extras under string keys. It then sets any task flags and starts the Intent from the given
 * Context. Many internal targets are pinned with setPackage to the package of their class. The map
 * and email helpers catch ActivityNotFoundException and tell the user through a Toast or Snackbar;
 * every other method lets that exception reach the caller.
 */
package ru.zenlaro.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;

import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.LocationInfoResponse;
import ru.zenlaro.android.restapi.models.response.LoyaltyResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.activities.PaymentCardInfoActivity;
import ru.zenlaro.android.ui.activities.SplashActivity;
import ru.zenlaro.android.ui.cabinet.OfferActivity;
import ru.zenlaro.android.ui.card.CardsInfoList;
import ru.zenlaro.android.ui.card.LoyaltyCardActivity;
import ru.zenlaro.android.ui.cinema.AddCinemaActivity;
import ru.zenlaro.android.ui.cinema.CinemaSeancesActivity;
import ru.zenlaro.android.ui.cinema.MapsActivity;
import ru.zenlaro.android.ui.movie.VideoPlayerActivity;
import ru.zenlaro.android.ui.movie.seance.MovieSeancesActivity;
import ru.zenlaro.android.ui.purchase.PurchaseActivity;
import ru.zenlaro.android.ui.ticket.TicketInfoActivity;

public class ActivityHelper {

    /**
     * Method for start or move action from notification receiver.
     *
     * @param context
     */
    public static void startHomeActivity(final Context context, final Intent notificationIntent) {
        // Copies every extra from the notification Intent so HomeActivity reads what the
        // notification carried. NEW_TASK allows a non-Activity context such as a receiver to start
        // it. CLEAR_TOP closes anything stacked above an existing HomeActivity.
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtras(notificationIntent);
        intent.setPackage(HomeActivity.class.getPackage().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing HomeActivity in the stack loses the activities
     * above it and receives this Intent through onNewIntent instead of being recreated. No
     * NEW_TASK flag is set, so the caller should pass an Activity context.
     */
    public static void startOrBackHomeActivity(final Context context) {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.setPackage(HomeActivity.class.getPackage().getName());
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent
                        .FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Passes the screen's tag under the key screen; the bundle is empty, so it adds no extras.
     * Without SINGLE_TOP, a standard-mode HomeActivity found in the stack is finished and
     * recreated with this Intent.
     */
    private static void startHomeActivity(final Context context, final HomeActivity.Screen
            screen) {
        final Intent intent;
        final Bundle bundle = new Bundle();
        intent = new Intent(context, HomeActivity.class);
        intent.setPackage(HomeActivity.class.getPackage().getName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("screen", screen.mTag);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Start or back home activity on the loyalties screen.
     */
    public static void startCabinetScreenUpdateOrders(final Context context) {
        startHomeActivity(context, HomeActivity.Screen.Loyalties);
    }

    /**
     * Open the My Beeline URL in an external app.
     */
    public static void startMyBeelineActivity(final Context context) {
        // Any app that handles ACTION_VIEW for the URL from resources may open it. NEW_TASK lets a
        // non-Activity context start it. If no app handles it, ActivityNotFoundException goes to
        // the caller.
        final Uri uri = Uri.parse(context.getString(R.string.url_my_beeline));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startAddCinemaActivity(final Context context) {
        final Intent intent = new Intent(context, AddCinemaActivity.class);
        intent.setPackage(AddCinemaActivity.class.getPackage().getName());
        context.startActivity(intent);
    }

    /**
     * The movie and the cinema are packed by BundleManager. The editorial-premiere flag and the
     * tag go under their own string keys for MovieSeancesActivity to read.
     */
    public static void startMovieInfoActivity(final Context context, final MovieInfoResponse
            movieInfo, final CinemaInfoResponse cinemaInfoResponse, final boolean
                                                      isEditorialPremier,
                                              final String tag) {
        final Intent intent = new Intent(context, MovieSeancesActivity.class);
        intent.setPackage(MovieSeancesActivity.class.getPackage().getName());
        BundleManager.toBundle(intent, movieInfo);
        BundleManager.toBundle(intent, cinemaInfoResponse);
        intent.putExtra("bundle_id_editorial_premiere", isEditorialPremier);
        intent.putExtra("bundle_tag", tag);
        context.startActivity(intent);
    }

    public static void startMovieInfoActivity(final Context context, final MovieInfoResponse
            movieInfo, final CinemaInfoResponse cinemaInfoResponse, final boolean
                                                      isEditorialPremier,
                                              final String tag,
                                              final Calendar dateTab) {
        final Intent intent = new Intent(context, MovieSeancesActivity.class);
        intent.setPackage(MovieSeancesActivity.class.getPackage().getName());
        BundleManager.toBundle(intent, movieInfo);
        BundleManager.toBundle(intent, cinemaInfoResponse);
        intent.putExtra("bundle_id_editorial_premiere", isEditorialPremier);
        intent.putExtra("bundle_tag", tag);
        // Calendar is Serializable, so it is stored as a Serializable extra under
        // bundle_selected_tab alongside the same extras as the shorter overload.
        intent.putExtra("bundle_selected_tab", dateTab);
        context.startActivity(intent);
    }

    /**
     * Sends only the movie, with no cinema, flag or tag extras.
     */
    public static void startMovieInfoActivity(Context context, MovieInfoResponse movieInfo) {
        final Intent intent = new Intent(context, MovieSeancesActivity.class);
        intent.setPackage(MovieSeancesActivity.class.getPackage().getName());
        BundleManager.toBundle(intent, movieInfo);
        context.startActivity(intent);
    }

    public static void startCinemaInfoActivity(FragmentActivity context,
                                               CinemaInfoResponse cinemaInfoResponse,
                                               HashMap<Integer, SubwayStationResponse>
                                                       subwayStations, int requestCode) {
        final Intent intent = new Intent(context, CinemaSeancesActivity.class);
        intent.setPackage(CinemaSeancesActivity.class.getPackage().getName());
        BundleManager.toBundle(intent, cinemaInfoResponse);
        BundleManager.toBundle(intent,
                subwayStations);
        // Started for a result, so the calling FragmentActivity's onActivityResult later gets
        // requestCode back.
        context.startActivityForResult(intent, requestCode);
    }

    public static void startVideoPlayerActivity(Context context, MovieInfoResponse movieInfoResponse) {
        final Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.setPackage(VideoPlayerActivity.class.getPackage().getName());
        BundleManager.toBundle(intent, movieInfoResponse);
        context.startActivity(intent);
    }

    public static void startMapActivity(Context context, CinemaInfoResponse cinemaInfoResponse) {
        String geoUri;
        LocationInfoResponse locationInfoResponse = cinemaInfoResponse.getLocation();
        // A cinema without a location opens nothing and shows no message.
        if (locationInfoResponse == null) {
            return;
        }
        String lat = Double.toString(locationInfoResponse.getLatitude());
        String lon = Double.toString(locationInfoResponse.getLongitude());
        String cinemaName = cinemaInfoResponse.getShortTitle();
        // A label in parentheses is added only when the short title is non-blank and the device is
        // not on API 17 (JELLY_BEAN_MR1). For example, lat 55.75, lon 37.61 and title Mir give
        // geo:55.75,37.61?q=55.75,37.61(Mir).
        if (cinemaName != null && cinemaName.trim().length() > 0 && Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN_MR1) {
            geoUri = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(" + cinemaName + ")";
        } else {
            geoUri = "geo:" + lat + "," + lon + "?q=" + lat + "," + lon;
        }
        Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
        // First targets the Google Maps activity by explicit class name. If that is missing, the
        // same geo URI is sent to any app that can view it. If none can, a long Toast says so.
        mapIntent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        try {
            context.startActivity(mapIntent);
        } catch (ActivityNotFoundException ex) {
            try {
                Intent unrestrictIntent =
                        new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
                context.startActivity(unrestrictIntent);
            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(context, R.string.map_client_not_found,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * seance must be non-null, because its cinema is read from it; the seance, its cinema and
     * seanceId are all packed by BundleManager.
     */
    public static void startPurchaseActivity(Context context, Seances seance, int seanceId) {
        Intent intent = new Intent(context, PurchaseActivity.class);
        BundleManager.toBundle(intent, seance);
        BundleManager.toBundle(intent, seance.getCinema());
        BundleManager.toBundle(intent, seanceId);
        context.startActivity(intent);
    }

    public static void startTicketInfoActivity(Context context, OrderResponse orderResponse) {
        Intent intent = new Intent(context, TicketInfoActivity.class);
        BundleManager.toBundle(intent, orderResponse);
        context.startActivity(intent);
    }

    public static void startLoyaltyCardActivity(Context context, LoyaltyResponse loyaltyResponse) {
        Intent intent = new Intent(context, LoyaltyCardActivity.class);
        BundleManager.toBundle(intent, loyaltyResponse);
        context.startActivity(intent);
    }

    public static void startMapsActivity(Context context) {
        Intent intent = new Intent(context, MapsActivity.class);
        intent.setPackage("com.google.android.apps.maps");
        context.startActivity(intent);
    }

    public static void startOfferActivity(Context context) {
        Intent intent = new Intent(context, OfferActivity.class);
        context.startActivity(intent);
    }

    public static void startPaymentCardActivity(Context context,
                                                CardsInfoList cardsInfoList) {
        Intent intent = new Intent(context, PaymentCardInfoActivity.class);
        intent.setPackage(PaymentCardInfoActivity.class.getPackage().getName());
        BundleManager.toBundle(intent, cardsInfoList);
        context.startActivity(intent);
    }

    public static void startPaymentCardActivity(Context context, int pos, CardsInfoList cardsInfoList) {
        Intent intent = new Intent(context, PaymentCardInfoActivity.class);
        intent.setPackage(PaymentCardInfoActivity.class.getPackage().getName());
        // Adds pos under the key position next to the packed card list.
        intent.putExtra("position", pos);
        BundleManager.toBundle(intent, cardsInfoList);
        context.startActivity(intent);
    }

    /**
     * Finishes the caller right after starting the splash, so Back does not return to it.
     */
    public static void startSplashActivity(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void restoreHomeActivity(final Activity activity) {
        final Intent intent = new Intent(activity, HomeActivity.class);
        intent.setPackage(HomeActivity.class.getPackage().getName());
        // Reuses an existing HomeActivity as startOrBackHomeActivity does, then finishes the
        // calling Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Method for launch email client.
     *
     * @param view view that supplies the context and hosts the error snackbar
     */
    public static void startWriteEmailActivity(final View view) {
        final Context context = view.getContext();
        String address = context.getString(R.string.help_email_address);
        // Builds a SENDTO URI from the scheme string resource and the help address, with no
        // fragment. ACTION_SENDTO offers only apps that handle that scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts(context.getString(R.string.email_to), address, null));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // When no email app exists, a long Snackbar is shown on the given view instead of
            // throwing.
            String snackBarErrorMessage = context
                    .getString(R.string.email_client_not_found);
            Snackbar.make(view, snackBarErrorMessage, Snackbar.LENGTH_LONG).show();
        }
    }
}
