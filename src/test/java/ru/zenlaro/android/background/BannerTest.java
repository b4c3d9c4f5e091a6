package ru.zenlaro.android.background;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.JobTest;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.activities.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** AdFox banners on the movies of the week, the cinema list, the cinema page and the movie seances. */
@Config(qualifiers = "w360dp-h1000dp") // a phone tall enough for the banner rows to be laid out
public class BannerTest extends JobTest {

    /** The banner that is a row of a list on the screen (dialogs over it aside). */
    static View listBanner(View view) {
        if (view instanceof AdFoxView && view.getParent() instanceof RecyclerView && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = listBanner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the list's banner and returns the address the app opens for it. */
    Uri clickListBanner() {
        listBanner(device.activity().getWindow().getDecorView()).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getData();
    }

    /** "in" (slid in, drawer locked) or "out" (slid out by its height, gone, drawer unlocked). */
    static String slide(FrameLayout layout, DrawerLayout drawer) {
        boolean in = layout.getVisibility() == View.VISIBLE && layout.getTranslationY() == 0
                && drawer.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
        boolean out = layout.getVisibility() == View.GONE && layout.getTranslationY() == layout.getHeight()
                && drawer.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED;
        return in ? "in" : out ? "out" : "half";
    }

    @Test
    public void bannersComeInOnTheListsAndPagesAndAClickOpensTheirUrl() {
        HomeActivity home = (HomeActivity) device.launch().tap("\"Москва\"").activity();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        assertEquals("in", slide(home.getAdFoxLayoutForWeekFragment(), drawer));
        device.tap("closeButton");
        assertEquals("out", slide(home.getAdFoxLayoutForWeekFragment(), drawer));
        assertEquals("movies_top", clickListBanner().getQueryParameter("place"));

        device.drawer("nav_cinemas");
        assertEquals("in", slide(home.getAdFoxLayoutForCinemasFragment(), drawer));
        device.waitMs(AdFoxView.DISPLAY_TIME_MS);
        assertEquals("out", slide(home.getAdFoxLayoutForCinemasFragment(), drawer));
        assertEquals("cinemas_screen", clickListBanner().getQueryParameter("place"));

        device.back().tap("\"Экран Октябрь\"").back(); // the location prompts are declined
        Uri cinemaPage = clickListBanner();
        assertEquals("cinema_page", cinemaPage.getQueryParameter("place"));
        assertEquals("3", cinemaPage.getQueryParameter("puid10"));
        assertEquals("3", cinemaPage.getQueryParameter("puid2")); // the most viewed cinema, kept by Parse

        device.tap("movie_poster_foreground");
        Uri moviePage = clickListBanner();
        assertEquals("movie_screen", moviePage.getQueryParameter("place"));
        assertEquals(String.valueOf(ru.zenlaro.android.client.BundleManager.getMovie(device.activity()).getId()),
                moviePage.getQueryParameter("puid4"));
    }
}
