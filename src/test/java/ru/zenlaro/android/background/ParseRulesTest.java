/*
 * Checks two rules on the current Parse installation. cityChannels keeps only the installation
 * channels whose names start with "city". The first test shows that a first city choice joins that
 * city's channel, and that with the new-cinemas switch off a later choice joins none. The second
 * shows that repeated calls for the launch weekday and the nearest cinema keep the first stored
 * value.
 */
package ru.zenlaro.android.background;

import android.content.Context;

import com.google.gson.Gson;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.ui.notifications.NotificationsItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Rules the Parse job rests on: city channels and the once-a-day launch attributes. */
public class ParseRulesTest extends JobTest {

    static List<String> cityChannels() {
        List<String> cities = new ArrayList<>();
        // getList gives null while no channels were ever set, so null is read as an empty list.
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        for (String channel : channels != null ? channels : new ArrayList<String>()) {
            if (channel.startsWith("city")) {
                cities.add(channel);
            }
        }
        return cities;
    }

    @Test
    public void cityChannelFollowsTheChosenCityOnlyWhileNewCinemasAreWanted() {
        Context app = RuntimeEnvironment.getApplication();
        Utils.changeCitySubscription(app, 1); // the first choice: "new cinemas" are wanted by default
        assertEquals(Arrays.asList("city_1"), cityChannels());

        // The "new cinemas" switch turned off: choosing another city joins no city channel.
        NotificationsItem.saveNotificationItemToPreferences(app, NotificationsItem.ItemType.NewCinemas, false);
        // City 1 is left explicitly, so only what the next choice adds is measured.
        ParseApi.changeCitySubscription(1, false);
        Utils.changeCitySubscription(app, 3);
        // With the switch off, choosing city 3 must add no city channel.
        assertEquals(new ArrayList<String>(), cityChannels());
    }

    @Test
    public void launchDayAndNearestCinemaAreCountedOnceADayEachOnTheirOwn() {
        Context app = RuntimeEnvironment.getApplication();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        ParseApi.changePriorityDayAndTime(app);
        assertNotNull(installation.get("priorityLaunchWeekday"));
        // Overwriting with 0 marks the value; the second call must leave the 0 in place rather
        // than recompute the weekday.
        installation.put("priorityLaunchWeekday", 0);
        ParseApi.changePriorityDayAndTime(app);
        assertEquals(0, installation.get("priorityLaunchWeekday"));

        Gson gson = new Gson();
        ParseApi.changePriorityNearestCinema(app, gson.fromJson("{\"id\":3,\"shortTitle\":\"Экран Октябрь\"}", CinemaInfoResponse.class));
        ParseApi.changePriorityNearestCinema(app, gson.fromJson("{\"id\":4,\"shortTitle\":\"Ретро\"}", CinemaInfoResponse.class));
        // The second call with cinema 4 is ignored; id 3 and its short title stay.
        assertEquals(3, installation.get("priorityLaunchCinemaId"));
        assertEquals("Экран Октябрь", installation.get("priorityLaunchCinemaName"));
    }
}
