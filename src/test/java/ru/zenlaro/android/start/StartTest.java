/*
 * These tests cover the app's start on a simulated device against the backend replacement. They
 * check the first-run city choice, a missing server and a forced upgrade, location-based
 * preselection, the drawer's screens, and rules underneath: which request failures are retried and
 * how night hours count toward the day before. The class-level Config gives every test a tall
 * screen. Tests that stop the backend start a new one on Backend.DEFAULT_PORT and store it in
 * backend. Tests that need a second start close device and launch a new Device.
 */
package ru.zenlaro.android.start;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.tools.Network;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.ServerErrorException;
import ru.zenlaro.android.restapi.models.ErrorDesc;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.ui.activities.HomeActivity;
import rx.Observable;
import rx.Observer;
import stubs.backend.Backend;
import stubs.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the city choice, the drawer navigation and the rules they rest on. A tall phone shows whole lists. */
@Config(qualifiers = "h1600dp")
public class StartTest extends JobTest {

    @Test
    public void firstStartAsksForTheCityThenShowsItsMoviesAndTheNextStartGoesStraightHome() {
        device.launch();
        assertTrue(screen(), screen().contains("Выберите ваш город\nМосква\nСанкт-Петербург\nК\nКазань\n"));
        device.tap("\"Москва\"");
        assertTrue(device.activity() instanceof HomeActivity);
        assertTrue(screen(), screen().contains("Фильмы\n") && screen().contains("Шахматист"));

        device.close();
        // The city chosen above survives into a new Device, which goes straight home; waitMs gives
        // the start time to finish.
        device = new Device().launch().waitMs(1500);
        assertTrue(screen(), device.activity() instanceof HomeActivity && screen().contains("Шахматист"));
    }

    @Test
    public void noServerOffersRetryAndAMandatoryUpgradeStopsTheStart() throws IOException {
        // Stopped before launch, so the first request fails.
        backend.stop();
        device.launch();
        assertTrue(screen(), screen().contains("Нет связи с сервером"));
        // The new backend listens on the default port again before Retry is tapped.
        backend = Backend.start(Backend.DEFAULT_PORT);
        device.tap("\"Повторить\"");
        assertTrue(screen(), screen().contains("Выберите ваш город"));
        device.close();

        // With the mandatory-update flag the start shows the update prompt instead of the city
        // list. Tapping "Обновить" leaves no activity.
        Backend.setMandatoryUpdate(true);
        device = new Device().launch();
        assertTrue(screen(), screen().contains("Вышла новая версия приложения") && !screen().contains("Москва"));
        device.tap("\"Обновить\"");
        assertNull(device.activity());
    }

    @Test
    public void nearestCityIsPreselectedAndTheDrawerCityListChangesTheHomeLists() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission lets the app read the location manager, which device.locate later feeds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The finally block turns GPS off even when an assertion here fails.
        try {
            device.launch();
            // Before any fix no city is checked.
            assertEquals(View.INVISIBLE, checkMark("Казань"));
            // This reported fix checks "Казань" and leaves "Нижний Новгород" unchecked.
            device.locate(55.79, 49.1);
            assertEquals(View.VISIBLE, checkMark("Казань"));
            assertEquals(View.INVISIBLE, checkMark("Нижний Новгород"));
            device.tap("\"Казань\"").tap("closeButton");
            assertTrue(screen(), screen().contains("Северный ветер") && !screen().contains("Тайна старого маяка"));

            device.drawer("Город");
            // The drawer's city list in this exact order, "Москва" included twice.
            assertTrue(screen(), screen().contains("Город\nМосква\nСанкт-Петербург\nКазань\nМосква\nНижний Новгород\n"));
            device.refresh().tap("\"Нижний Новгород\"").drawer("Фильмы");
            assertTrue(screen(), screen().contains("Тайна старого маяка") && !screen().contains("Северный ветер"));
        } finally {
            // the app keeps its last location in a static: the next tests start without one
            locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        }
    }

    private int checkMark(String city) {
        // The check mark is the R.id.icon view under the same parent as the city's label; its
        // visibility is VISIBLE or INVISIBLE.
        return ((View) device.find("\"" + city + "\"").getParent()).findViewById(R.id.icon).getVisibility();
    }

    @Test
    public void cityListThatFailedToLoadIsReloadedByRetry() throws IOException {
        home("Москва");
        // Stopped after home is shown, so only the city list load fails.
        backend.stop();
        device.drawer("Город");
        assertTrue(screen(), screen().contains("Не удалось загрузить список городов"));
        System.gc(); // nothing but the dialog holds its Retry listener
        backend = Backend.start(Backend.DEFAULT_PORT);
        device.tap("\"Повторить\"");
        assertTrue(screen(), screen().contains("Нижний Новгород"));
    }

    @Test
    public void drawerOpensEachScreenAndTheScreenAskedForIsOpened() {
        home("Москва");
        for (String title : new String[] {"Кинотеатры", "Скоро в кино", "Мои билеты", "Бонусные карты",
                "Банковские карты", "Город", "Поддержка", "Фильмы"}) {
            device.drawer(title);
            // Each screen's text starts with the activity marker and the title as its first line.
            assertTrue(screen(), screen().startsWith("== HomeActivity\n" + title + "\n"));
        }
        // Recreating the activity keeps the screen that was open.
        device.drawer("Кинотеатры").activity().recreate();
        assertTrue(screen(), device.settle().screen().startsWith("== HomeActivity\nКинотеатры\nКиносфера"));

        ActivityHelper.startCabinetScreenUpdateOrders(device.activity());
        assertTrue(screen(), device.settle().screen().startsWith("== HomeActivity\nБонусные карты\n"));
        device.drawer("Фильмы");
        assertTrue(screen(), screen().startsWith("== HomeActivity\nФильмы\n"));
    }

    @Test
    public void requestsAreRetriedThreeTimesButNotAfterA403() {
        // A 403 with errorCode 1 counts as an expired registration, also when wrapped as a cause.
        // errorCode 2, or status 500, does not.
        ServerErrorException expired = new ServerErrorException(403, new Gson().fromJson("{\"errorCode\":1}", ErrorDesc.class));
        assertTrue(Network.isRegistrationExpired(expired));
        assertTrue(Network.isRegistrationExpired(new RuntimeException(expired)));
        assertFalse(Network.isRegistrationExpired(new ServerErrorException(403, new Gson().fromJson("{\"errorCode\":2}", ErrorDesc.class))));
        assertFalse(Network.isRegistrationExpired(new ServerErrorException(500, new Gson().fromJson("{\"errorCode\":1}", ErrorDesc.class))));

        // Four tries are the first attempt and three retries. An expired registration and an
        // IOException saying "HTTP 403 Forbidden" get no retry. Either way the observer sees only
        // the error.
        assertEquals("4 tries, error", failures(new IOException("Failed to connect")));
        assertEquals("1 tries, error", failures(expired));
        assertEquals("1 tries, error", failures(new IOException("HTTP 403 Forbidden")));
    }

    private static String failures(Exception error) {
        // A one-element array lets the lambda count. defer runs its supplier on every
        // subscription, so each retry adds one. The count is read as soon as subscribeWithRetry
        // returns, so the asserts expect every attempt to have run by then.
        int[] tries = {0};
        List<String> seen = new ArrayList<>();
        Observable<Object> failing = Observable.defer(() -> {
            tries[0]++;
            return Observable.error(error);
        });
        RequestHelper.subscribeWithRetry(failing, new Observer<Object>() {
            public void onCompleted() { seen.add("completed"); }
            public void onError(Throwable e) { seen.add("error"); }
            public void onNext(Object o) { seen.add("next"); }
        }, subscription -> { });
        return tries[0] + " tries, " + String.join(",", seen);
    }

    @Test
    public void theNightBelongsToThePreviousDay() {
        Calendar night = new GregorianCalendar(2024, Calendar.MARCH, 10, 5, 59);
        // Five fifty-nine counts toward the previous day, and the argument keeps its own day, as
        // 677 shows.
        assertEquals(9, Utils.getRollingDate(night).get(Calendar.DAY_OF_MONTH));
        assertEquals(10, night.get(Calendar.DAY_OF_MONTH));
        assertEquals(10, Utils.getRollingDate(new GregorianCalendar(2024, Calendar.MARCH, 10, 6, 0)).get(Calendar.DAY_OF_MONTH));
        // Half past midnight on the first of a month rolls back into the previous month:
        // February's last day, the 29th in this leap year.
        Calendar firstNight = Utils.getRollingDate(new GregorianCalendar(2024, Calendar.MARCH, 1, 0, 30));
        assertEquals(Calendar.FEBRUARY, firstNight.get(Calendar.MONTH));
        assertEquals(29, firstNight.get(Calendar.DAY_OF_MONTH));
    }
}
