package ru.zenlaro.android.search;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.activities.HomeActivityUriSchemes;
import ru.zenlaro.android.ui.browser.BrowserActivityUriSchemes;
import ru.zenlaro.android.ui.purchase.PurchaseActivityUriSchemes;
import ru.zenlaro.android.ui.ticket.TicketInfoActivityUriSchemes;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started with its links, as the system starts it (ACTION_VIEW resolved through the manifest). */
public class DeepLinkTest extends JobTest {

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * The URL last loaded into the view with id web_view in the current activity.
     */
    private String page() {
        return shadowOf((WebView) device.find("web_view")).getLastLoadedUrl();
    }

    @Test
    public void eachLinkOpensItsScreenAndOneMatchingNothingFinishes() {
        home("Москва");
        // Expected texts that begin with the backend's URL are pages to load, not screen text.
        String base = backend.baseUrl();
        // link, the activity it opens, a text of its screen (or the page it loads)[, a text it hides]
        String[][] links = {
                {"knhd://movies", "HomeActivity", "Северный ветер"},
                {"knhd://cinemas/", "HomeActivity", "Киносфера Арбат"},
                {"knhd://loyalties", "HomeActivity", "Бонусные карты"},
                {"knhd://movies/genre/5", "HomeActivity", "Весёлые еноты", "Северный ветер"},
                {"knhd://movies/2", "MovieSeancesActivity", "Космический патруль"},
                {"knhd://cinemas/3", "CinemaSeancesActivity", "ул. Большая Якиманка, 30"},
                {"knhd://cinema/3/movie/2", "PurchaseActivity", "Покупка билетов"},
                {"knhd://order/0A1b2C", "TicketInfoActivity", base + "ticket/0A1b2C"},
                {"knhd://browser?" + base + "offer?from=link", "BrowserActivity", base + "offer?from=link"},
                // accepted by the manifest, refused by the app
                {"knhd://movies/genre/x", null, null},
                {"knhd://cinemas/3?from=x", null, null},
                {"knhd://order/xyz", null, null},
                {"knhd://browser", null, null},
        };
        for (String[] link : links) {
            device.close();
            // A new Device per link, so each starts from the link alone and not from the previous
            // screen.
            device = new Device().start(view(link[0]));
            if (link[1] == null) {
                // A refused link leaves no activity running.
                assertNull(link[0], device.activity());
                continue;
            }
            assertEquals(link[0], link[1], device.activity().getClass().getSimpleName());
            String shown = link[2].startsWith(base) ? page() : screen();
            assertTrue(link[0] + ": " + shown, shown.contains(link[2]));
            // The length check keeps the optional fourth column in range. The genre 5 list must
            // not show the movie of the plain list.
            assertFalse(link[0] + ": " + shown, link.length > 3 && shown.contains(link[3]));
        }
    }

    @Test
    public void linksAreReadFromHostPathQueryAndFragment() {
        // A trailing slash is accepted, and the genre id is parsed as a number.
        HomeActivityUriSchemes home = new HomeActivityUriSchemes(view("knhd://movies/genre/7/"));
        assertEquals(HomeActivity.Screen.Movies, home.getScreen());
        assertEquals(Integer.valueOf(7), home.getGenreId());
        assertEquals(HomeActivity.Screen.Loyalties, new HomeActivityUriSchemes(view("knhd://loyalties/")).getScreen());
        // A fragment makes the link refused.
        assertTrue(new HomeActivityUriSchemes(view("knhd://movies#top")).shouldFinishApplication());
        HomeActivityUriSchemes launcher = new HomeActivityUriSchemes(new Intent(Intent.ACTION_MAIN));
        // A launcher start with no data neither names a screen nor finishes.
        assertFalse(launcher.isSpecified() || launcher.shouldFinishApplication());

        PurchaseActivityUriSchemes purchase = new PurchaseActivityUriSchemes(view("knhd://cinema/3/movie/42"));
        assertEquals(3, purchase.getCinemaId());
        assertEquals(42, purchase.getMovieId());
        // The purchase parser refuses "cinemas" in place of "cinema".
        assertTrue(new PurchaseActivityUriSchemes(view("knhd://cinemas/3/movie/42")).shouldFinishApplication());

        assertEquals("a1F0", new TicketInfoActivityUriSchemes(view("knhd://order/a1F0/")).getBarcodeToken());
        // Everything after the first '?' is the URL, its own query and fragment included.
        assertEquals("http://h/p?q=1#f", new BrowserActivityUriSchemes(view("knhd://browser/?http://h/p?q=1#f")).getUrl());
    }
}
