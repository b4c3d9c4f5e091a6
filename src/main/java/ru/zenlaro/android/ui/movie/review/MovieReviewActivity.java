/*
 * Hosts the movie review screen. It reads the movie notification through BundleManager, and if
 * there is none it goes to or back to home and finishes. Otherwise it adds the review fragment
 * once, sets the toolbar with an up button and title, and on KitKat and later pulls the fragment
 * container up by the status bar height. Back and up presses are reported to analytics, and back
 * is first offered to the fragment.
 */
package ru.zenlaro.android.ui.movie.review;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.ui.activities.BaseActivity;

public class MovieReviewActivity extends BaseActivity {
	/**
	 * onCreate adds the fragment under this tag and onBackPressed finds it by the same tag, so
	 * both must use this value.
	 */
	private static final String MOVIE_REVIEW_FRAGMENT_TAG = "movie_review_fragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_review);
		MovieInfoResponse movieInfoResponse = BundleManager.getMoviesNotification(this);
		if (movieInfoResponse == null) {
			ActivityHelper.startOrBackHomeActivity(this);
			finish();
		} else {
			// This runs only on first creation, because after recreation the fragment manager
			// restores the fragment itself and adding it again would stack a second copy.
			if (savedInstanceState == null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				MovieReviewFragment movieReviewFragment = new MovieReviewFragment();
				fragmentTransaction.add(R.id.movie_review_fragment, movieReviewFragment, MOVIE_REVIEW_FRAGMENT_TAG);
				fragmentTransaction.commit();
			}
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			Utils.setToolbar(this, toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			getSupportActionBar().setTitle(getResources().getString(R.string.movie_review_title));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				int statusBarHeight = Utils.getStatusBarHeight(this);
				View view = findViewById(R.id.movie_review_fragment);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				// The margin is negative so the container moves up by the bar height; a 24 px bar
				// gives a topMargin of -24.
				mlp.topMargin = -statusBarHeight;
				view.setLayoutParams(mlp);
			}

		}
	}

	@Override
	public void onBackPressed() {
		// This stays true unless the fragment handles the press. The analytics event is sent
		// whenever the fragment exists, whether or not it handles the press.
		boolean toBack = true;
		MovieReviewFragment fragment = (MovieReviewFragment) getSupportFragmentManager().findFragmentByTag(MOVIE_REVIEW_FRAGMENT_TAG);
		if (fragment != null) {
			GoogleAnalyticsUtils.sendGAMovieReviewBackEvent(this, mTracker, Utils.getAuthorizationAnalyticsLabel(this));
			if (fragment.onBackPressed()) {
				toBack = false;
			}
		}
		if (toBack) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				GoogleAnalyticsUtils.sendGAMovieReviewUpEvent(this, mTracker, Utils.getAuthorizationAnalyticsLabel(this));
				break;
			default:
				break;
		}
		// Every item goes on to the base handling, home included, so logging does not change
		// navigation.
		return super.onOptionsItemSelected(item);
	}
}
