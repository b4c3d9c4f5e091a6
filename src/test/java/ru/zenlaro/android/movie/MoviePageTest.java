/*
 * Exercises the movie page reached by tapping a poster on the Moscow home screen: the description
 * toggle, day tabs and the calendar, per-cinema seance rows, the trailer player, and sharing. The
 * tests use the inherited device and backend helpers. texts() flattens a day page's visible
 * TextViews into newline-separated lines, so the order of cinemas can be checked by index. The
 * location test sets up the shadow LocationManager and a favourite itself, and switches GPS off in
 * finally.
 */
package ru.zenlaro.android.movie;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.movie.VideoPlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoviePageTest extends JobTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private TabLayout tabs() {
        return (TabLayout) device.find("tabs");
    }

    /** The texts of a day page, in screen order. */
    private static String texts(View view, StringBuilder out) {
        // Only shown views are read, so hidden rows do not shift the indexes. Children are visited
        // depth-first into the same builder, so the top call's return holds every line.
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out.toString();
    }

    @Test
    public void trailerPosterDescriptionDayTabsAndADayPickedInTheCalendar() {
        home("Москва").tap("movie_poster_foreground");
        // Tapping the poster's foreground opens the movie page with the trailer button visible.
        assertTrue(device.find("movie_trailer").isShown());

        // The first tap on the title expands the description and hides the tabs; the second
        // collapses it and brings them back.
        device.tap("movie_title");
        assertTrue(screen(), screen().contains("Режиссёр: Анна Левина"));
        assertEquals(View.GONE, tabs().getVisibility());
        device.tap("movie_title");
        assertEquals(View.VISIBLE, tabs().getVisibility());

        // Seven day tabs starting today, and the calendar at index 7.
        assertEquals(8, tabs().getTabCount());
        assertEquals("Сегодня", tabs().getTabAt(0).getText());
        assertTrue(tabs().getTabAt(1).getText().toString().startsWith("Завтра, "));
        assertEquals("Календарь", tabs().getTabAt(7).getText());

        // The last tab is off the screen: the tab strip is swiped to it.
        device.scroll("tabs", "right").scroll("tabs", "right").tap("\"Календарь\"");
        Calendar day = Calendar.getInstance();
        // Ten days ahead lies beyond the seven day tabs. The pick becomes an extra tab at index 7,
        // and the calendar moves to 8.
        day.add(Calendar.DATE, 10);
        ((DatePickerDialog) ShadowDialog.getLatestDialog())
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        device.tap("\"OK\"");
        assertEquals(9, tabs().getTabCount());
        assertEquals(7, tabs().getSelectedTabPosition());
        // The picked tab is selected, and its label begins with its day of month and a space.
        assertTrue(tabs().getTabAt(7).getText().toString().startsWith(day.get(Calendar.DAY_OF_MONTH) + " "));
        // No seances are planned that far.
        String date = new SimpleDateFormat("d MMMM", new Locale("ru", "RU")).format(day.getTime());
        // The expected text uses the Russian "d MMMM" form, with the day number and the month
        // name.
        assertTrue(screen(), screen().contains("Нет сеансов на " + date));

        // A day picked again takes the place of the one picked before.
        day.add(Calendar.DATE, 2);
        device.scroll("tabs", "right").scroll("tabs", "right").tap("\"Календарь\"");
        ((DatePickerDialog) ShadowDialog.getLatestDialog())
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        device.tap("\"OK\"");
        // Still nine tabs: the second pick replaces tab 7 rather than adding a tenth.
        assertEquals(9, tabs().getTabCount());
        assertTrue(tabs().getTabAt(7).getText().toString().startsWith(day.get(Calendar.DAY_OF_MONTH) + " "));
        date = new SimpleDateFormat("d MMMM", new Locale("ru", "RU")).format(day.getTime());
        assertTrue(screen(), screen().contains("Нет сеансов на " + date));
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void daySeancesOneRowPerCinemaFavouritesThenNearestFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.7785);
        here.setLongitude(37.58);
        // GPS is enabled, with a last known position at 55.7785, 37.58, and cinema id "3" is saved
        // as a favourite before the page opens.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PreferencesManager.saveFavoriteCinemasId(app, Arrays.asList("3"));
        try {
            home("Москва").tap("movie_poster_foreground");
            // The page must have asked the backend for cinemas sorted by distance in city 1.
            assertTrue(backend.received().stream().anyMatch(r -> r.startsWith("GET cinemas?sort=distance&city=1&")));
            tabs().getTabAt(1).select();
            // Tomorrow's page is selected and settled, so that its fragment has a view to read.
            device.settle();
            ViewPager pager = (ViewPager) device.find("viewPager");
            String page = texts(((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView(), new StringBuilder());
            int favourite = page.indexOf("Экран Октябрь"), here0 = page.indexOf("Киносфера Белорусская");
            int arbat = page.indexOf("Киносфера Арбат"), retro = page.indexOf("Ретро");
            // The favourite «Экран Октябрь» comes first. It is followed by «Киносфера
            // Белорусская», then «Киносфера Арбат», then «Ретро».
            assertTrue(page, 0 <= favourite && favourite < here0 && here0 < arbat && arbat < retro);
            // A row shows a time line followed by a "от N ₽" price line.
            assertTrue(page, page.matches("(?s).*\\n\\d\\d:\\d\\d\\nот \\d+ ₽\\n.*"));
        } finally {
            // The app's location manager is shared: it forgets this place.
            shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        }
    }

    @Test
    public void trailerButtonPlaysTheTrailerFromTheServer() {
        home("Москва").tap("movie_poster_foreground").tap("movie_trailer");
        assertTrue(device.activity() instanceof VideoPlayerActivity);
        VideoView video = (VideoView) device.find("video_view");
        // The expected path is the backend base URL followed by the trailer's relative path.
        assertEquals(backend.baseUrl() + "trailers/nw/04/nw04-north-wind.mp4", shadowOf(video).getVideoPath());
    }

    @Test
    public void shareSendsTheTitleAndTheLinkOfTheMovie() {
        ResolveInfo messenger = new ResolveInfo();
        messenger.nonLocalizedLabel = "Messenger";
        messenger.activityInfo = new ActivityInfo();
        messenger.activityInfo.packageName = "org.example.messenger";
        messenger.activityInfo.name = "org.example.messenger.ShareActivity";
        messenger.activityInfo.applicationInfo = new ApplicationInfo();
        messenger.activityInfo.applicationInfo.packageName = "org.example.messenger";
        // A single share target is registered for text/plain ACTION_SEND, so the share submenu
        // lists it at index 0.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), messenger);

        home("Москва").tap("movie_poster_foreground");
        Menu menu = ((Toolbar) device.find("toolbar")).getMenu();
        // Performing the share item fills its submenu with targets. Picking item 0 then starts the
        // send intent, which getNextStartedActivity returns.
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        SubMenu targets = menu.findItem(R.id.menu_item_share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Северный ветер", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the title in «» quotes, a dash, and the movie's link.
        assertEquals("«Северный ветер» — http://movies.example/movie/1/", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
