/*
 * These tests exercise search from the toolbar's action on the home screen. Typing lists
 * suggestions, submitting lists grouped results, and tapping a result opens its cinema or movie
 * page. The second test checks CinemaSearchMatcher and MovieSearchMatcher on responses built by
 * Gson. submit presses the keyboard's search action, backHome returns to the lists, and
 * assertInOrder checks the order of lines in the screen text.
 */
package ru.zenlaro.android.search;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.HashMap;

import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.client.search.CinemaSearchMatcher;
import ru.zenlaro.android.client.search.MovieSearchMatcher;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.cinema.CinemaSeancesActivity;
import ru.zenlaro.android.ui.movie.seance.MovieSeancesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The search of the lists, from the toolbar's search action to the movie and cinema pages. */
public class SearchTest extends JobTest {

    private void submit() {
        ((TextView) device.find("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        device.settle();
    }

    /** Back until the lists again (a page may first close the dialog it shows). */
    private void backHome() {
        // At most three presses, stopping as soon as the home activity is in front; the assert
        // below fails if it is not reached.
        for (int i = 0; i < 3 && !(device.activity() instanceof HomeActivity); i++) {
            device.back();
        }
        assertTrue(screen(), device.activity() instanceof HomeActivity);
    }

    private static void assertInOrder(String screen, String... texts) {
        // The previous match's index; -1 before the first text.
        int at = -1;
        for (String text : texts) {
            // Each text must be followed by a newline, so it ends a line, and it is searched only
            // after the previous match. On "A\nB\n", A is found at 0 and B from index 1 at 2; in
            // the order B then A, A is not found after index 2 and the check fails.
            int next = screen.indexOf(text + "\n", at + 1);
            // next > at also fails on -1, the result for a text that is not found.
            assertTrue(text + " after the one before in\n" + screen, next > at);
            at = next;
        }
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void typingSuggestsSubmittingShowsResultsTappingOpensThem() {
        // The week's full-screen banner keeps the search action disabled until it is closed.
        home("Москва").tap("action_search").type("search_src_text", "ск");
        // Suggestions: the short titles of the city's cinemas, then the titles of the movies.
        assertInOrder(screen(), "Киносфера Арбат", "Киносфера Белорусская", "Экран Октябрь", "Ретро",
                "Космический патруль", "Хроники песков");

        submit();
        // Results: the movies of the week, then the soon ones, then the cinemas by name (no location).
        assertInOrder(screen(), "Космический патруль", "Хроники песков", "Киносфера Арбат",
                "Киносфера Белорусская", "Ретро", "Тверская ул., 12", "Экран Октябрь");

        device.tap("\"Ретро\"");
        assertTrue(device.activity() instanceof CinemaSeancesActivity);
        assertTrue(screen(), screen().contains("Тверская ул., 12"));
        backHome();
        device.tap("\"Хроники песков\"");
        assertTrue(device.activity() instanceof MovieSeancesActivity);
        assertTrue(screen(), screen().contains("Хроники песков"));

        backHome();
        // A narrower request shows only the matching cinema, and tapping it opens that cinema.
        device.type("search_src_text", "белорус").tap("\"Киносфера Белорусская\"");
        assertTrue(screen(), screen().contains("Ленинградский пр-т, 1"));
        assertFalse(screen(), screen().contains("Ретро"));

        // A request that matches nothing; the results hold no cinema or movie.
        device.type("search_src_text", "ззз");
        submit();
        assertFalse(screen(), screen().contains("Киносфера") || screen().contains("Хроники песков"));
        // Back closes the search: the list of the week again.
        device.back();
        assertTrue(screen(), device.activity() instanceof HomeActivity && screen().contains("Шахматист"));
    }

    @Test
    public void everyWordOfTheRequestMustBeInSomeWordOfTheCinemaOrTitle() {
        Gson gson = new Gson();
        // Gson reads these unquoted keys and single-quoted strings.
        CinemaInfoResponse cinema = gson.fromJson("{id:2, city:1, shortTitle:'Киносфера Белорусская',"
                + " address:'Ленинградский пр-т, 1', mall:'ТЦ «Северный»', subway_stations:[{id:6},{id:9}]}",
                CinemaInfoResponse.class);
        HashMap<Integer, SubwayStationResponse> subways = new HashMap<>();
        // Only station 6 gets a name; station 9 is listed by the cinema but is absent from the
        // map.
        subways.put(6, gson.fromJson("{id:6, name:'Белорусская кольцевая'}", SubwayStationResponse.class));
        CinemaSearchMatcher cinemaMatcher = CinemaSearchMatcher.forCinema(cinema, subways);
        // Case is ignored: "КИНО" matches the short title and "северн" the mall. "кольцевая
        // ленинград" matches the station name and the address. "арбат" is in no field, so the
        // third request fails, and an empty request matches nothing.
        String[][] cinemaRequests = {{"КИНО северн", "true"}, {"кольцевая ленинград", "true"},
                {"сфера арбат", "false"}, {"", "false"}};
        for (String[] request : cinemaRequests) {
            // match stores the result that matches() then returns, so the order of the two calls
            // matters.
            cinemaMatcher.match(request[0]);
            assertEquals(request[0], Boolean.parseBoolean(request[1]), cinemaMatcher.matches());
        }

        MovieSearchMatcher movieMatcher = MovieSearchMatcher.forMovie(gson.fromJson(
                "{id:1, title:'Северный ветер', originalTitle:'North Wind'}", MovieInfoResponse.class));
        // Word order is free and case is ignored; the Russian words match only the title.
        movieMatcher.match("ВЕТЕР сев");
        assertTrue(movieMatcher.titleMatches() && !movieMatcher.originalTitleMatches());
        movieMatcher.match("wind");
        assertTrue(!movieMatcher.titleMatches() && movieMatcher.originalTitleMatches());
    }
}
