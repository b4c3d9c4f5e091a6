/*
 * Checks two movie rules. The first is how a movie page opened for a past day builds its tabs,
 * driven through the UI with the inherited device helper. The second is how stored notifications
 * keep or drop entries by movie and by type, worked directly on PreferencesManager.
 */
package ru.zenlaro.android.movie;

import android.app.Application;
import android.support.design.widget.TabLayout;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.MovieNotification;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MovieRulesTest extends JobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPastDayAfterTheNightHoursKeepsItsOwnPage() {
        home("Москва").tap("movie_poster_foreground");
        Calendar yesterdayAfternoon = Calendar.getInstance();
        yesterdayAfternoon.add(Calendar.DATE, -1);
        // Yesterday at 13 hours plus the current minutes, outside the night hours the comment
        // below names.
        yesterdayAfternoon.set(Calendar.HOUR_OF_DAY, 13);
        // Opened through ActivityHelper with the movie held by the current activity and the chosen
        // day.
        ActivityHelper.startMovieInfoActivity(device.activity(), BundleManager.getMovie(device.activity()),
                null, false, "cinema", yesterdayAfternoon);
        device.settle();
        TabLayout tabs = (TabLayout) device.find("tabs");
        // Seven days, the day asked for, the calendar; only hours 0-5 would move that day to today.
        assertEquals(9, tabs.getTabCount());
        // The asked-for day sits at index 7, before the calendar at 8, and is selected.
        assertEquals(7, tabs.getSelectedTabPosition());
        assertTrue(tabs.getTabAt(7).getText().toString().startsWith(yesterdayAfternoon.get(Calendar.DAY_OF_MONTH) + " "));
    }

    @Test
    public void storedNotificationsKeepTheirMovieTimeAndKind() {
        MovieInfoResponse movie = new Gson().fromJson("{\"id\":5,\"title\":\"Последний рейс\"}", MovieInfoResponse.class);
        PreferencesManager.saveMovieAlarm(app, new MovieNotification(movie, 1000L).toBundle());
        // Two entries for movie 5: a plain reminder at 1000 and a REVIEW notification at 2000.
        PreferencesManager.saveMovieAlarm(app, new MovieNotification(movie, 2000L, MovieNotification.NotificationType.REVIEW, null).toBundle());
        assertTrue(PreferencesManager.isMovieAlarmRecall(app, 5));
        // Movie 6 has no entry, so it reports no reminder.
        assertFalse(PreferencesManager.isMovieAlarmRecall(app, 6));

        // Turning the reminder off keeps the review notification of the same movie.
        PreferencesManager.removeMovieArarm(app, 5);
        assertFalse(PreferencesManager.isMovieAlarmRecall(app, 5));
        List<MovieNotification> kept = PreferencesManager.restoreMovieNotificationAlarms(app);
        // Only the REVIEW entry survives, with its time and the movie's title restored from the
        // stored bundle.
        assertEquals(1, kept.size());
        assertEquals(MovieNotification.NotificationType.REVIEW, kept.get(0).getNotificationType());
        assertEquals(2000L, kept.get(0).getNotifyTime());
        assertEquals("Последний рейс", kept.get(0).getMovie().getTitle());
    }
}
