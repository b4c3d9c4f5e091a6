/*
 * Checks two rules behind the cinema list order, on model objects built from JSON with Gson: when
 * Utils.checkKaroCinemaForAdvertising accepts a cinema, and how SortByName orders titles.
 * Robolectric supplies the application context and the shared AppLocationManager, whose position
 * one test sets and then clears.
 */
package ru.zenlaro.android.cinema;

import android.content.Context;
import android.location.Location;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.comparators.SortByName;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the cinema list order rests on. */
@RunWith(RobolectricTestRunner.class)
public class CinemaOrderRulesTest {

    private static CinemaInfoResponse cinema(String json) {
        // Builds a model from a short JSON snippet with unquoted names, such as {id: 1, isAdv:
        // true}.
        return new Gson().fromJson(json, CinemaInfoResponse.class);
    }

    @Test
    public void onlyANearbyCinemaMarkedTrueAndNotFavouriteIsAdvertised() {
        Context context = RuntimeEnvironment.getApplication();
        CinemaInfoResponse marked = cinema("{id: 1, isAdv: true}");
        CinemaInfoResponse unmarked = cinema("{id: 2, isAdv: false}");
        // The cinema is marked for adverts, but with no known position it is not advertised.
        assertFalse(Utils.checkKaroCinemaForAdvertising(marked, context));

        Location here = new Location("gps");
        // Any position, here a Location with no coordinates set, is enough for the marked cinema
        // to pass.
        AppLocationManager.getSharedInstance().onLocationChanged(here);
        try {
            assertTrue(Utils.checkKaroCinemaForAdvertising(marked, context));
            assertFalse(Utils.checkKaroCinemaForAdvertising(unmarked, context));
            // Saving id "1" as a favourite turns the advert off for that same cinema.
            PreferencesManager.saveFavoriteCinemasId(context, new ArrayList<>(Collections.singletonList("1")));
            assertFalse(Utils.checkKaroCinemaForAdvertising(marked, context));
        } finally {
            // Cleared in finally, because the shared manager would otherwise keep the position for
            // later tests.
            AppLocationManager.getSharedInstance().onLocationChanged((Location) null);
        }
    }

    @Test
    public void namesSortWithoutTheirOpeningQuoteAndNamelessOnesLast() {
        SortByName<CinemaInfoResponse> byName = new SortByName<>();
        List<CinemaInfoResponse> cinemas = new ArrayList<>(Arrays.asList(cinema("{id: 1}"), cinema("{id: 2, shortTitle: '«Ретро»'}"),
                cinema("{id: 3, shortTitle: 'арбат'}"), cinema("{id: 4, shortTitle: ''}"), cinema("{id: 5, shortTitle: '\"Экран\"'}")));
        // The opening «» or " quote is skipped, and "арбат" still sorts before «Ретро», so capital
        // letters do not rank first. Titles that are missing or empty sort to the end.
        Collections.sort(cinemas, byName);
        assertEquals("арбат «Ретро» \"Экран\"", cinemas.get(0).getShortTitle() + " " + cinemas.get(1).getShortTitle()
                + " " + cinemas.get(2).getShortTitle());
        // The two nameless cinemas compare equal, as do two nulls.
        assertEquals(0, byName.compare(cinemas.get(3), cinemas.get(4)));
        assertEquals(0, byName.compare(null, null));
    }
}
