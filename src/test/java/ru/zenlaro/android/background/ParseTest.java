/*
 * Checks that the Parse installation held by the backend stub follows the app, and that Parse
 * pushes open their url or the app. installation() fetches the first stored installation over
 * HTTP, hasChannel searches its channels, and push delivers a push and polls the notification
 * manager for the one showing its alert. The test waits for the city and promo channels and checks
 * several installation fields. It then changes the city, expects the channels to swap, and opens
 * one push with a url and one without.
 */
package ru.zenlaro.android.background;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.ui.activities.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenlaro.android.background.PushTest.await;

/** The Parse installation on the server follows the app; a Parse push opens its url or the app. */
public class ParseTest extends JobTest {

    /** The installation as the backend's Parse endpoint keeps it. */
    static JsonObject installation() {
        // Reads the whole response body as UTF-8 and takes element 0 of "results".
        try (InputStream in = new URL(backend.baseUrl() + "parse/classes/_Installation").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("results").get(0).getAsJsonObject();
        } catch (Exception e) {
            // Any failure, such as an empty results array or an unreachable stub, yields an empty
            // object, so polling callers just see no fields yet.
            return new JsonObject();
        }
    }

    static boolean hasChannel(String channel) {
        JsonObject i = installation();
        // Searching the array's JSON text for the quoted name matches whole names only, so
        // "city_1" does not match "city_10".
        return i.has("channels") && i.getAsJsonArray("channels").toString().contains("\"" + channel + "\"");
    }

    /** Delivers a Parse push as the device does and returns the notification showing its alert. */
    Notification push(String alert, String url) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // The JSON is built by concatenation, for example {"alert":"A","url":"U"} or just
        // {"alert":"A"}, so alert and url must contain no quotes or backslashes.
        device.parsePush("{\"alert\":\"" + alert + "\"" + (url != null ? ",\"url\":\"" + url + "\"}" : "}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda assign; when several notifications match, the last
        // one wins.
        Notification[] shown = new Notification[1];
        await(() -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                shown[0] = alert.equals(n.extras.getString(Notification.EXTRA_TEXT)) ? n : shown[0];
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    @Test
    public void installationFollowsTheCityAndAPushOpensItsUrlOrTheApp() throws Exception {
        home("Москва");
        await(() -> hasChannel("city_1") && hasChannel("promo"));
        JsonObject i = installation();
        assertEquals(Config.getDeviceId(), i.get("deviceId").getAsString());
        // lastOpenDate is stored as a Parse Date object, recognised by its __type field.
        assertEquals("Date", i.getAsJsonObject("lastOpenDate").get("__type").getAsString());
        assertEquals("Москва", i.get("cityName").getAsString());
        assertEquals(1, i.get("friends_review").getAsInt());
        assertTrue(i.has("priorityLaunchWeekday") && i.has("priorityLaunchDaytime"));

        ((DrawerLayout) device.activity().findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        device.drawer("changeCity").tap("\"Санкт-Петербург\"");
        await(() -> hasChannel("city_2"));
        assertFalse(hasChannel("city_1"));
        // cityId 2 goes with the city_2 channel that replaced city_1.
        assertEquals(2, installation().get("cityId").getAsInt());

        String url = backend.baseUrl() + "offer";
        push("Скидка 50%", url).contentIntent.send();
        // Idling the main looper runs the work posted by the intent, so the started activity is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        // Opening the push is expected to stamp lastPushDate on the installation.
        await(() -> installation().has("lastPushDate"));

        Activity before = device.activity();
        push("Новые сеансы", null).contentIntent.send(); // no url: the app starts over its splash
        // Polls in 100 ms steps until a different activity is in front and it is a HomeActivity.
        await(() -> device.waitMs(100).activity() != before && device.activity() instanceof HomeActivity);
    }
}
