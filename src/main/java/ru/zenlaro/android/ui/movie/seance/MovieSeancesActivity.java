/*
 * Hosts MovieSeancesFragment for a movie given either in the launching Intent's bundle or by a URI
 * parsed through MovieSeancesUriSchemes. onCreate finishes on a bad URI, writes a parsed movie id
 * into the Intent through BundleManager, and adds the fragment only on a fresh start; a recreated
 * instance sends the user home instead. The options menu carries a share action whose text is
 * built from the movie title and id. Back navigation and the Up button both return to the home
 * activity when this activity is the root of its task.
 */
package ru.zenlaro.android.ui.movie.seance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.ui.activities.BaseActivity;

/**
 * Активити отображает список сеансов на текущую дату для выбранного пользователем фильма.
 */
public class MovieSeancesActivity extends BaseActivity {

    /** Фрагмент, отображающий перечень сеансов по кинотеатрам, которые показывают данный фильм. */
    private static final String MOVIE_INFO_LIST_FRAGMENT_TAG = "movie_info_list_fragment";
    /**
     * Stays null when the share item yields no provider, which is why setShareIntent checks it
     * first.
     */
    private ShareActionProvider mShareActionProvider;

    private SimpleLogger mLogger = new SimpleLogger(getClass().getName());

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_movie_seances, menu);

        MenuItem item = menu.findItem(R.id.menu_item_share);
        // The provider comes from the share item's action-provider declaration in the inflated
        // menu resource.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Create a share intent
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        // Either a movie object or a URI movie id is enough to stay; with only the id no share
        // intent is set, and with neither the activity goes home.
        MovieInfoResponse movieInfo = BundleManager.getMovie(this);
        Integer         f_movie_id = BundleManager.getUriSchemeId(this);

        if (movieInfo != null) {
            String title = movieInfo.getTitle();
            String shareBody = String.format("«%s» — http://movies.example/movie/%s/", title, movieInfo.getId());
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            setShareIntent(sharingIntent);
        } else if (f_movie_id == null) {
            ActivityHelper.startOrBackHomeActivity(this);
            finish();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The URI is checked before setContentView, so a bad link finishes the activity without
        // inflating its layout.
        MovieSeancesUriSchemes uriSchemes = new MovieSeancesUriSchemes(getIntent());
        if (uriSchemes.shouldFinishApplication()) {
            mLogger.e("URI: Incorrect data received!");
            finish();
        } else {
            setContentView(R.layout.activity_movie_seances);

            if (uriSchemes.isSpecified()) {
                Integer movieId = uriSchemes.getMovieId();
                // Writes the parsed id into the launching Intent through BundleManager, so later
                // reads of that Intent can find it.
                BundleManager.toBundle(getIntent(), movieId);
            }

            // A non-null state means the system recreated the activity; the fragment is added only
            // on a fresh start, and a recreated instance goes home and finishes.
            if (savedInstanceState == null) {
                /// Ставим фраклмент для отображения
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                MovieSeancesFragment fragment = new MovieSeancesFragment();
                fragmentTransaction.add(R.id.movie_seances_fragment, fragment, MOVIE_INFO_LIST_FRAGMENT_TAG);
                fragmentTransaction.commit();
            } else {
                ActivityHelper.startOrBackHomeActivity(this);
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the references once the activity is destroyed.
        mLogger = null;
        mShareActionProvider = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();
        switch(id) {

            /// Виджет для перехода на "домашнюю" форму
            case android.R.id.home: {
                // Up is routed through onBackPressed so it shares the task-root handling below.
                onBackPressed();
                result = true;
                break;
            }

            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // When this activity is alone in its task, for example when opened from a link, there is
        // no screen beneath it, so the home activity is started in its place.
        if (isTaskRoot()) {
            ActivityHelper.startOrBackHomeActivity(this);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
