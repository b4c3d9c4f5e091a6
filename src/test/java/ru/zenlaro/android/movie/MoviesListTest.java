package ru.zenlaro.android.movie;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.ui.movie.seance.MovieSeancesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of the lists is laid out. */
@Config(qualifiers = "h1600dp")
public class MoviesListTest extends JobTest {

    private long moviesRequests(String query) {
        return backend.received().stream().filter(r -> r.startsWith("GET movies?") && r.contains(query)).count();
    }

    private void openLink(String uri) {
        device.start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Test
    public void weekListOfTheCityAndRollingDayByGenreRefreshEmptyFooterAndTapAMovie() {
        home("Москва");
        // Before 06:00 the movies of the week are those of the day before.
        String day = LocalDateTime.now().minusHours(6).format(DateTimeFormatter.ofPattern("ddMMyyyy"));
        // Subtracting six hours moves any time before 06:00 to the previous day; for example,
        // 03:00 counts as the day before. The date is sent as ddMMyyyy.
        assertTrue(backend.received().contains("GET movies?sort=showcount&city=1&date=" + day));
        assertTrue(screen(), screen().contains("Северный ветер") && screen().contains("Шахматист"));
        // «Последний рейс» is not in the week list; it appears in the soon list instead.
        assertFalse(screen(), screen().contains("Последний рейс"));

        device.tap("movie_poster_foreground");
        assertTrue(device.activity() instanceof MovieSeancesActivity);
        assertTrue(screen(), screen().contains("Северный ветер"));
        device.back();

        openLink("knhd://movies/genre/5");
        assertTrue(screen(), screen().contains("Весёлые еноты"));
        assertFalse(screen(), screen().contains("Северный ветер"));
        // Counted before and after the refresh, so the refresh must issue exactly one new request
        // for genre 5 on the same date.
        long before = moviesRequests("date=" + day + "&genre_id=5");
        device.refresh();
        assertEquals(before + 1, moviesRequests("date=" + day + "&genre_id=5"));
        assertTrue(screen(), screen().contains("Весёлые еноты"));

        // No melodrama plays this week: the footer offers to write to the cinema.
        openLink("knhd://movies/genre/8");
        assertFalse(screen(), screen().contains("Город огней"));
        // The button is clicked directly, and the intent it starts is checked to be an
        // ACTION_SENDTO with a mailto address.
        device.find("noMoviesInformButton").performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void soonListHasTheComingPremieres() {
        home("Москва");
        long before = moviesRequests("filter=soon&city=1");
        device.drawer("nav_soon");
        // Opening the soon list must send exactly one new soon request for city 1.
        assertEquals(before + 1, moviesRequests("filter=soon&city=1"));
        assertTrue(screen(), screen().contains("Последний рейс") && screen().contains("Хроники песков"));
        assertTrue(screen(), screen().contains("Премьера"));
        assertFalse(screen(), screen().contains("Северный ветер"));
    }
}
