/*
 * Follows a premiere reminder from the soon list to its notification. Turning the reminder on
 * schedules an alarm at 14:00 on the day before the premiere, and turning it off clears the alarm.
 * Once fired, the notification reopens the movie page on the premiere day. ScheduleService is
 * registered for binding through the shadow application before the UI runs.
 */
package ru.zenlaro.android.movie;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.notification.ScheduleService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiereReminderTest extends JobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private TabLayout tabs() {
        return (TabLayout) device.find("tabs");
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void reminderSetsTheAlarmWhoseNotificationOpensThePremiereDay() {
        // The system binds ScheduleService for the app.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScheduleService.class),
                Robolectric.setupService(ScheduleService.class).onBind(null));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        home("Москва").drawer("nav_soon").tap("movie_poster_foreground");
        assertTrue(screen(), screen().contains("Последний рейс") && screen().contains("Сеансы с "));
        device.tap("no_seances_alarm_icon_with_text");
        // The toggle's text changes to confirm that the reminder is set.
        assertTrue(screen(), screen().contains("Мы напомним о сеансах"));
        // At 14:00 the day before the premiere.
        Calendar premiere = BundleManager.getMovie(device.activity()).getPremiereDateRussia();
        Calendar remind = Calendar.getInstance();
        remind.setTimeInMillis(premiere.getTimeInMillis());
        remind.add(Calendar.DATE, -1);
        remind.set(Calendar.HOUR_OF_DAY, 14);
        remind.set(Calendar.MINUTE, 0);
        remind.set(Calendar.SECOND, 0);
        // Built from the premiere's millis: one day back, then 14:00:00. MILLISECOND is not reset,
        // so it keeps the premiere's value.
        assertEquals(remind.getTimeInMillis(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        device.tap("no_seances_alarm_icon_with_text");
        assertTrue(screen(), screen().contains("Напомнить о сеансах"));
        // Turning the reminder off leaves no scheduled alarm. The third tap turns it back on, so
        // that device.alarm() has an alarm to fire.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        device.tap("no_seances_alarm_icon_with_text");

        // The alarm fires: the system starts NotifyService with the alarm's intent.
        device.alarm();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Последний рейс", notification.extras.getString(Notification.EXTRA_TITLE));

        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent of the notification's PendingIntent is started directly.
        device.start(opened[opened.length - 1]);
        int premiereTab = tabs().getSelectedTabPosition();
        // Index above 1, so the premiere day is neither today nor tomorrow.
        assertTrue(premiereTab > 1);
        assertTrue(tabs().getTabAt(premiereTab).getText().toString().startsWith(premiere.get(Calendar.DAY_OF_MONTH) + " "));
        assertTrue(screen(), screen().contains("Киносфера Арбат"));
        assertFalse(screen(), screen().contains("Мы напомним о сеансах"));

        // The calendar tab, closed without a pick, goes back to the premiere day.
        device.scroll("tabs", "right").scroll("tabs", "right").tap("\"Календарь\"").back();
        // Backing out of the calendar without a pick leaves the premiere tab selected.
        assertEquals(premiereTab, tabs().getSelectedTabPosition());
    }
}
