/*
 * Connects the AdFox banner SDK to the app: it opens a banner's click target, animates a
 * full-screen banner and appends targeting parameters to an ad URL. The click URL is read by
 * reflection from the banner's AdFoxData. When it already uses the current brand's custom scheme,
 * it is rewritten to go through that scheme's browser route and is then opened with ACTION_VIEW.
 * The targeting values come from the saved city, the movie in the current Activity's bundle, and
 * the priority cinema and genre that ParseApi reports.
 */
package ru.zenlaro.android;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import ru.adfox.android.AdFoxData;
import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

public class AdfoxManager {

    /**
     * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900000.
     */
    public static final long ADFOX_TIMER = 15 * 60 * 1000;

    private static final String CLICK_URL = "getClickUrl";
    private static final String KNHD_BROWSER = "browser/?";

    private static String getUriSchemes(Context context) {
        final int BRAND_TYPE = Config.getBrandType();
        if (BRAND_TYPE == context.getResources().getInteger(R.integer.brand_type_beeline_kino)) {
            return "blkn://";
        } else if (BRAND_TYPE == context.getResources().getInteger(R.integer.brand_type_kino_yug)) {
            return "knyg://";
        } else if (BRAND_TYPE == context.getResources().getInteger(R.integer.brand_type_kinopolis)) {
            return "knpl://";
        } else if (BRAND_TYPE == context.getResources().getInteger(R.integer.brand_type_cinema_star)) {
            return "cnst://";
        } else if (BRAND_TYPE == context.getResources().getInteger(R.integer.brand_type_formula_kino)) {
            return "frml://";
        } else {
            return "knhd://";
        }
    }

    /**
     * Nothing opens when no click URL is found, and a failed reflective call is swallowed, so the
     * tap is then silently ignored. NEW_TASK lets the chosen app start in its own task.
     */
    public static void openUrlForAdfox(AdFoxView adFoxView, Activity activity) {
        String urlZenlaro;
        try {
            urlZenlaro = getAddFoxUrl(adFoxView);
            if (urlZenlaro == null) {
                return;
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlZenlaro));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (InvocationTargetException | IllegalAccessException ignored) {

        }
    }

    private static String getAddFoxUrl(AdFoxView adFoxView) throws InvocationTargetException, IllegalAccessException {
        String urlZenlaro = null;
        AdFoxData adFoxData = adFoxView.getAdFoxData();
        String schemes = getUriSchemes(adFoxView.getContext());
        Class syncClass = adFoxData.getClass();
        Method[] methods = syncClass.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(CLICK_URL)) {
                urlZenlaro = (String) method.invoke(adFoxData);
                if (urlZenlaro != null && urlZenlaro.contains(schemes)) {
                    urlZenlaro = schemes + KNHD_BROWSER + urlZenlaro;
                }
                break;
            }
        }
        return urlZenlaro;
    }

    public static void animatFullScreenBanner(FrameLayout frameLayoutBannerAdfox, Animator.AnimatorListener
            listener, float y) {
        // Slides the banner container vertically to y over 375 ms. The animation starts by itself,
        // and the listener receives its start and end events.
        frameLayoutBannerAdfox.animate().translationY(y)
                .setDuration(375)
                .setListener(listener);
    }

    public static String additionalParameters(final Context context, String url, ArrayList<CinemaInfoResponse> cinemas) {
        final IdParameters idParameter = PreferencesManager.getCity(context);
        // context must be an Activity, because it is cast to one to read the movie from its
        // bundle.
        final MovieInfoResponse movieInfoResponse = BundleManager.getMovie((Activity) context);

        Integer priorityCinema = ParseApi.priorityCinemaId();
        Integer netWorkId = null;

        // The network id comes from the cinema whose id matches the priority cinema; with no
        // priority cinema or no match it stays null.
        if (priorityCinema != null) {
            for (CinemaInfoResponse cinema : cinemas) {
                if (cinema.getId() == priorityCinema) {
                    netWorkId = cinema.getNetworkId();
                    break;
                }
            }
        }

        String cinemaId = priorityCinema != null ? priorityCinema.toString() : null;
        String networkId = netWorkId != null ? netWorkId.toString() : null;
        String movieId = movieInfoResponse != null ? String.valueOf(movieInfoResponse.getId()) : null;
        String currentLocationId = idParameter != null ? "" + idParameter.getId() : null;
        String genres = ParseApi.priorityGanre() != null ? ParseApi.priorityGanre().toString() : null;
        String apiKeyClient = Config.getApiKeyClient();
        // Each value is concatenated as is, so a missing one appears as the text null, e.g.
        // &puid2=null when ParseApi has no priority cinema. puid5 and puid6 are not sent.
        url += "&puid1=mobileapp" + "&puid2=" + cinemaId + "&puid3=" + networkId + "&puid4=" + movieId +
                "&puid7=" + currentLocationId + "&puid8=" + genres +
                "&puid9=" + apiKeyClient;
        return url;
    }

    public static String additionalParametersWithCinema(final Context context, String url, ArrayList<CinemaInfoResponse> cinemas, String cinemaId) {
        // Adds the given cinema id as puid10 after all the common parameters.
        url = additionalParameters(context, url, cinemas) + "&puid10=" + cinemaId;
        return url;
    }
}
