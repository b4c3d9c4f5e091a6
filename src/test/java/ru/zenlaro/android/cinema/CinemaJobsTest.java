/*
 * Drives the app's cinema screens end to end through the device and backend helpers inherited from
 * JobTest, on a tall Moscow setup. Before each test the fine-location permission is granted and
 * the LocationManager is kept in a field. After each test the GPS provider is switched off, so a
 * position set by locate() in one test does not carry into the next. The private helpers read
 * results back: assertOrder checks relative order in the screen text, markers lists map marker
 * titles, times walks a day page's views for HH:mm texts, and awaitFavourites polls the backend
 * until the favourites set matches.
 */
package ru.zenlaro.android.cinema;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.SeancesResponse;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.cinema.AddCinemaActivity;
import ru.zenlaro.android.ui.cinema.CinemaSeancesActivity;
import ru.zenlaro.android.ui.cinema.MapsActivity;
import ru.zenlaro.android.ui.purchase.PurchaseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cinema jobs on a tall phone in Moscow that lets the app use its location. */
@Config(qualifiers = "h2000dp")
public class CinemaJobsTest extends JobTest {

    /**
     * The four Moscow cinemas in alphabetical order, the order the favourites test expects the
     * list to return to once no favourite is set.
     */
    private static final String[] MOSCOW = {"Киносфера Арбат", "Киносфера Белорусская", "Ретро", "Экран Октябрь"};

    /**
     * Kept from allowLocation so that turnLocationOff and the Uber test switch the GPS provider on
     * the same shadowed service.
     */
    private LocationManager locationManager;

    @Before
    public void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The phone forgets its position, so the next tests start without one. */
    @After
    public void turnLocationOff() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** The phone stands at the «Экран Октябрь» cinema. */
    private void locate() {
        // The same coordinates are later expected as the map camera target, and as the pickup
        // latitude 55.733 in the Uber link.
        device.locate(55.7330, 37.6130);
    }

    /** The texts appear on the screen in this order. */
    private static void assertOrder(String screen, String... texts) {
        // Each search starts just past the end of the previous match, so the texts must occur in
        // order and must not overlap. For example, on the screen "A B A" the texts "B", "A" pass,
        // because A is found again at index 4. The texts "A", "A", "A" fail on the third search,
        // which starts at index 5.
        int at = 0;
        for (String text : texts) {
            at = screen.indexOf(text, at);
            // The message carries the whole screen text, so a failure shows what was there
            // instead.
            assertTrue(text + " in\n" + screen, at >= 0);
            at += text.length();
        }
    }

    /**
     * Titles keep the order the map returns them in; the tests compare the whole list exactly, and
     * expect the user's own marker at index 0 once located.
     */
    private static List<String> markers(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The seance times shown on a day page of the cinema page. */
    private List<String> times(int page) {
        ViewPager pager = (ViewPager) device.find("viewPager");
        List<String> times = new ArrayList<>();
        // The fragment is taken from the pager's adapter by index and its root view is searched;
        // page 0 is today and page 1 tomorrow, matching the tab labels asserted in the seance
        // test.
        collectTimes(((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView(), times);
        return times;
    }

    private static void collectTimes(View view, List<String> times) {
        // A text counts as a seance time if it is exactly HH:mm, or HH:mm followed by a newline
        // and anything. Only the first five characters are kept, so "14:30\n2D" yields "14:30". A
        // matching TextView is not searched further, and other views that are not groups are
        // ignored.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches("\\d\\d:\\d\\d(\\n[\\s\\S]*)?")) {
            times.add(((TextView) view).getText().toString().substring(0, 5));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTimes(((ViewGroup) view).getChildAt(i), times);
            }
        }
    }

    private void awaitFavourites(java.util.Set<Integer> ids) {
        // Polls up to 20 times at 250 ms, about 5 seconds in all, and stops as soon as the
        // backend's set equals ids.
        for (int i = 0; i < 20 && !ids.equals(backend.userFavourites()); i++) {
            device.waitMs(250);
        }
        // Asserted again after the loop, so a timeout fails with both sets in the message rather
        // than passing silently.
        assertEquals(ids, backend.userFavourites());
    }

    @Test
    public void cinemaListPutsAdvertisedThenNearestCinemasFirstAndOpensOne() {
        // Located before the list opens, so the distance line of «Экран Октябрь» reads 0,0 km: the
        // phone stands at its coordinates.
        locate();
        home("Москва").drawer("Кинотеатры");
        // The expected order, as the test name puts it: advertised cinemas first, each followed by
        // a «Ближайший кинотеатр» line, then the nearest, «Экран Октябрь» at 0,0 km, then «Ретро»,
        // with the add-your-cinema footer last.
        String[] order = {"Киносфера Арбат", "Ближайший кинотеатр", "Киносфера Белорусская", "Ближайший кинотеатр",
                "Экран Октябрь\nул. Большая Якиманка, 30\nм. Октябрьская, Парк культуры\n0,0 км", "Ретро", "Добавить свой кинотеатр"};
        assertOrder(screen(), order);
        // «Киносфера Невский» must not be listed for Москва.
        assertTrue(screen(), !screen().contains("Киносфера Невский"));

        // A refresh must reload into the same order.
        device.refresh();
        assertOrder(screen(), order);

        device.tap("\"Экран Октябрь\"");
        assertTrue(device.activity() instanceof CinemaSeancesActivity);
        assertTrue(screen(), screen().contains("Сеансы\nЭкран Октябрь\nул. Большая Якиманка, 30"));
    }

    @Test
    public void cinemaPageFromItsLinkShowsTheWeekWithoutStartedSeancesAndSellsATicket() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is pinned to GMT+03:00, so the formatted current time and the seance
        // times shown are read on the same clock. The finally block restores the previous default
        // for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            home("Москва");
            // Captured before the page loads. substring(0, 10) is the date part and substring(11)
            // the five-character HH:mm.
            String before = format.format(new Date());
            // The deep link carries cinema id 1, which the next line expects to open «Киносфера
            // Арбат».
            device.start(new Intent(Intent.ACTION_VIEW, Uri.parse("knhd://cinemas/1")));
            assertTrue(screen(), screen().contains("Сеансы\nКиносфера Арбат\nул. Новый Арбат, 24"));
            TabLayout tabs = (TabLayout) device.find("tabs");
            // Seven day tabs starting today, and the calendar tab last at index 7.
            assertEquals(8, tabs.getTabCount());
            assertEquals("Сегодня", tabs.getTabAt(0).getText());
            assertTrue(tabs.getTabAt(1).getText().toString().startsWith("Завтра, "));
            assertEquals("Календарь", tabs.getTabAt(7).getText());
            // Today's page leaves out what has started (unless midnight passed while it loaded).
            for (String time : format.format(new Date()).startsWith(before.substring(0, 10)) ? times(0) : new ArrayList<String>()) {
                // A string comparison works because both sides are zero-padded HH:mm; for example
                // "09:30" sorts before "18:05", so a 09:30 seance would fail once 18:05 has
                // passed.
                assertTrue(time + " has started at " + before, time.compareTo(before.substring(11)) >= 0);
            }

            // Confirming the date picker with OK, without changing its date, still adds a tab, and
            // the calendar moves from index 7 to 8.
            device.scroll("tabs", "right").scroll("tabs", "right").tap("\"Календарь\"").tap("\"OK\"");
            assertEquals(9, tabs.getTabCount());
            assertEquals("Календарь", tabs.getTabAt(8).getText());

            // Tomorrow's tab is tapped by its own label, read from tab 1.
            device.scroll("tabs", "left").scroll("tabs", "left").tap("\"" + tabs.getTabAt(1).getText() + "\"");
            // The page must show a block of the form: a line, a line of capital Cyrillic words
            // ending in ", N+", a line containing "сеансы от N", a lone ₽, then an HH:mm time.
            assertTrue(screen(), screen().matches("(?s).*\n[^\n]+\n[А-Я, ]+, \\d+\\+\n[^\n]*[Сс]еансы от \\d+\n₽\n\\d\\d:\\d\\d\n.*"));
            // Taps tomorrow's first seance time, found by walking page 1, which opens the purchase
            // screen.
            device.tap("\"" + times(1).get(0) + "\"");
            assertTrue(device.activity() instanceof PurchaseActivity);
            // A 3D 4DX seance is grouped under its own format, not under plain 2D.
            assertEquals("4DX 3D", new Gson().fromJson("{is3d: true, is4d: true, language: {id: 0}}",
                    SeancesResponse.ScheduleInfoShort.class).scheduleType().getName());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void favouriteCinemaIsSyncedWhenSignedInAndListedFirst() {
        // The login comes first, since the test name ties the favourites sync to a signed-in user.
        home("Москва").drawer("Войти").tap("\"ВКонтакте\"").tap("\"Войти\"");
        // «Ретро» is marked favourite from its cinema page through the toolbar menu item; the
        // backend is expected to store its id as 4.
        device.drawer("Кинотеатры").tap("\"Ретро\"").menu("menu_favorite_cinema_item");
        awaitFavourites(Collections.singleton(4));
        assertEquals(View.VISIBLE, device.find("fav_cinema_icon").getVisibility());

        device.back();
        // Back on the list the favourite comes first, and the rest keep their alphabetical order.
        assertOrder(screen(), "Ретро", "Киносфера Арбат", "Киносфера Белорусская", "Экран Октябрь");

        // The same menu item, tapped again, removes the favourite; the backend set empties and the
        // list returns to MOSCOW.
        device.tap("\"Ретро\"").menu("menu_favorite_cinema_item");
        awaitFavourites(Collections.<Integer>emptySet());
        device.back();
        assertOrder(screen(), MOSCOW);
    }

    @Test
    public void mapsMarkTheCinemasAroundTheCityThenTheUser() {
        home("Москва").drawer("Кинотеатры");
        GoogleMap header = ((MapView) device.find("mapView")).getMap();
        // Without a position, the header map shows one marker per Moscow cinema titled «Кинотеатр
        // «…»», in list order, and centres on 55.7558, 37.6173.
        assertEquals(Arrays.asList("Кинотеатр «Киносфера Арбат»", "Кинотеатр «Киносфера Белорусская»",
                "Кинотеатр «Ретро»", "Кинотеатр «Экран Октябрь»"), markers(header));
        assertEquals(new LatLng(55.7558, 37.6173), header.getCameraPosition().target);

        locate();
        device.settle();
        // The map is fetched again after settling instead of reusing the earlier header reference.
        header = ((MapView) device.find("mapView")).getMap();
        assertEquals("Я здесь", markers(header).get(0));
        assertEquals(new LatLng(55.7330, 37.6130), header.getCameraPosition().target);

        // A click anywhere on the header map opens MapsActivity. Its map holds five markers, which
        // is the four cinemas plus the user's, and it stays centred on the phone.
        header.performMapClick(new LatLng(55.75, 37.6));
        device.settle();
        assertTrue(device.activity() instanceof MapsActivity);
        GoogleMap map = ((SupportMapFragment) ((MapsActivity) device.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        assertEquals(5, map.getMarkers().size());
        assertEquals(new LatLng(55.7330, 37.6130), map.getCameraPosition().target);

        // Tapping a cinema's map indicator sends a geo: intent out of the app. The intent carries
        // the cinema's coordinates, with its name as the label in q.
        device.back().tap("map_indicator");
        assertEquals(Uri.parse("geo:55.7522,37.587?q=55.7522,37.587(Киносфера Арбат)"),
                device.externalIntents().get(0).getData());
        // From here Robolectric makes startActivity fail when nothing resolves the intent. With no
        // maps app, the next tap ends in the «Не найдено приложение карт» toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        device.tap("map_indicator");
        assertEquals("Не найдено приложение карт", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addCinemaPageLoadsTheServersForm() {
        // cinemas_help_span opens AddCinemaActivity, whose WebView loads the backend's add_cinema
        // page; back returns to HomeActivity.
        home("Москва").drawer("Кинотеатры").tap("cinemas_help_span");
        assertTrue(device.activity() instanceof AddCinemaActivity);
        assertTrue(screen(), screen().contains("Добавить кинотеатр"));
        assertEquals(backend.baseUrl() + "add_cinema", shadowOf((WebView) device.find("web_view")).getLastLoadedUrl());
        device.back();
        assertTrue(device.activity() instanceof HomeActivity);
    }

    @Test
    public void uberAsksForTheLocationThenPricesTheRideAndOpensUber() {
        PackageInfo uber = new PackageInfo();
        uber.packageName = "com.ubercab";
        // A package named com.ubercab is installed in the shadow package manager, and GPS is
        // disabled: the state in which the location dialog below is expected.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(uber);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home("Москва").drawer("Кинотеатры").tap("\"Запретить\"");
        device.tap("\"Киносфера Арбат\"");
        // With GPS off, opening the cinema shows a dialog asking to enable location. Declining it
        // and tapping the ride row shows the dialog again.
        assertTrue(screen(), screen().contains("== dialog\nВключите определение местоположения, чтобы вызвать Uber."));
        device.tap("\"Запретить\"").tap("uber_text_layout");
        assertTrue(screen(), screen().contains("== dialog\nВключите определение местоположения, чтобы вызвать Uber."));

        device.back();
        // GPS is back on and the phone is placed at «Экран Октябрь» before the cinema is reopened.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locate();
        device.back().tap("\"Киносфера Арбат\"");
        // The span 148–308 runs from the lowest price of uberX, 148, to the highest of UberSELECT,
        // 308, as listed in the dialog below.
        assertTrue(screen(), screen().contains("Вызвать Uber\nUber: 10 мин, 148–308 ₽"));

        device.tap("uber_text_layout");
        assertTrue(screen(), screen().contains("== dialog\nuberX\n148–192\n₽\n2 мин\nUberSELECT\n237–308\n₽\n3 мин"));
        device.tap("\"uberX\"");
        // The first external intent is the ride link. It carries a client id and the pickup
        // latitude from locate(), and it ends with the chosen product's id.
        String link = device.externalIntents().get(0).getDataString();
        assertTrue(link, link.startsWith("uber://?client_id=") && link.contains("pickup[latitude]=55.733")
                && link.endsWith("product_id=2d1d002b-d4d0-4411-98e1-673b244878b2"));
    }
}
