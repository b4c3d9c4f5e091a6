/*
 * Shows the seances of one cinema in a CinemaSeancesFragment, under a toolbar that appears only
 * when BundleManager can supply the cinema. onCreate first checks the launching intent against the
 * cinema URI scheme, finishing on bad data and copying a given cinema id into the intent. The
 * menu's favorite icon records the cinema's favorite status. On back, the activity compares that
 * status with the saved favorites and tells its caller whether it changed. A tip overlay fades out
 * when tapped.
 */
package ru.zenlaro.android.ui.cinema;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.ui.activities.BaseActivity;

public class CinemaSeancesActivity extends BaseActivity implements View.OnClickListener {

    private static final String CINEMA_INFO_LIST_FRAGMENT_TAG = "cinema_info_list_fragment";
    /**
     * Kept so onDestroy can detach its listener and cancel it.
     */
    private AlphaAnimation mBlackTipAnimation;
    private SimpleLogger mLogger = new SimpleLogger(getClass().getName());
    private View mCinemaInfoBlackTip;
    /**
     * Favorite status seen when the menu was built; onBackPressed compares it with the preferences
     * to detect a change.
     */
    private boolean mIsCinemaFavorite;
    private FrameLayout mAdFoxLayout;

    public final static int CINEMAS_RESULT_CODE = 2;
    public final static int SEARCH_RESULT_CODE = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity sends the user to the home activity and finishes.
        if (savedInstanceState != null) {
            ActivityHelper.startOrBackHomeActivity(this);
            finish();
        }

        CinemaSeancesUriSchemes cinemaSeancesUriSchemes = new CinemaSeancesUriSchemes(getIntent());

        // Bad URI data ends the activity before any layout is set.
        if (cinemaSeancesUriSchemes.shouldFinishApplication()) {
            mLogger.e("URI: Incorrect data received!");
            finish();
        } else {
            if (cinemaSeancesUriSchemes.isSpecified()) {
                Integer cinemaId = cinemaSeancesUriSchemes.getCinemaId();
                // The URI's cinema id goes into the launching intent before the fragment and
                // toolbar below are set up.
                BundleManager.toBundle(getIntent(), cinemaId);
            }

            setContentView(R.layout.activity_cinema_info);

            mCinemaInfoBlackTip = findViewById(R.id.cinema_showtimes_info_blacktip);
            // The tip overlay starts hidden; it is clickable with this activity as its listener,
            // so a tap fades it out.
            mCinemaInfoBlackTip.setVisibility(View.GONE);
            mCinemaInfoBlackTip.setClickable(true);
            mCinemaInfoBlackTip.setOnClickListener(this);

            CinemaSeancesFragment cinemaSeancesFragment =
                    (CinemaSeancesFragment) getSupportFragmentManager()
                            .findFragmentByTag(CINEMA_INFO_LIST_FRAGMENT_TAG);

            // Reuses the fragment the manager already holds under the tag and adds a new one only
            // when none is found.
            if(cinemaSeancesFragment == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                cinemaSeancesFragment = new CinemaSeancesFragment();

                ft.add(R.id.cinema_showtimes_info_list_fragment,
                        cinemaSeancesFragment, CINEMA_INFO_LIST_FRAGMENT_TAG);
                ft.commit();
            }

            setupToolbar();

            mAdFoxLayout = (FrameLayout) findViewById(R.id.adFoxView);
            // From KitKat on, the frame is pushed down by whatever Utils.getStatusBarHeight
            // returns for this activity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mAdFoxLayout.getLayoutParams();
                mlp.topMargin = Utils.getStatusBarHeight(this);
                mAdFoxLayout.setLayoutParams(mlp);
            }
        }
    }

    public FrameLayout getAdFoxLayout() {
        return mAdFoxLayout;
    }

    public void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final CinemaInfoResponse cinemaInfoResponse = BundleManager.getCinema(this);
        // Without a cinema the toolbar is hidden and no action bar is set up.
        if(cinemaInfoResponse == null) {
            toolbar.setVisibility(View.GONE);
        } else {
            toolbar.setVisibility(View.VISIBLE);
            Utils.setToolbar(this, toolbar);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.cinema_seances);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Fades the tip from fully opaque to transparent over 700 ms, then sets it to GONE so it
        // no longer takes taps.
        if(v.getId() == mCinemaInfoBlackTip.getId()) {
            mBlackTipAnimation = new AlphaAnimation(1.0f, 0.0f);
            mBlackTipAnimation.setDuration(700);
            mBlackTipAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCinemaInfoBlackTip.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mCinemaInfoBlackTip.startAnimation(mBlackTipAnimation);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_favorite_cinema, menu);

        final MenuItem favCinemaItem = menu.findItem(R.id.menu_favorite_cinema_item);
        final CinemaInfoResponse cinemaInfoResponse = BundleManager.getCinema(this);
        // mIsCinemaFavorite is set only when a cinema exists; otherwise it keeps its earlier
        // value, false by default.
        if(cinemaInfoResponse != null) {
            if(Utils.isCinemaFavorite(this, cinemaInfoResponse)) {
                favCinemaItem.setIcon(R.drawable.ic_favorite_white_24dp);
                mIsCinemaFavorite = true;
            } else {
                final Drawable favoriteBorderIcon = ContextCompat.getDrawable(this,
                        R.drawable.ic_favorite_border_black_24dp);
                // The border icon is tinted white, while the filled icon is used as it is.
                favoriteBorderIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                favCinemaItem.setIcon(favoriteBorderIcon);
                mIsCinemaFavorite = false;
            }
        }

        return true;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // As task root there is no earlier screen in the task, so the user is sent to the home
        // activity instead.
        if(isTaskRoot()) {
            ActivityHelper.startOrBackHomeActivity(this);
            finish();
        } else {
            final CinemaInfoResponse cinema = BundleManager.getCinema(this);
            if (cinema == null) {
                super.onBackPressed();
                return;
            }
            final Intent returnIntent = new Intent();
            // Saved favorites hold ids as strings, so the id is converted first; if the menu saw
            // cinema 15 as a favorite and the user then removed it, the set no longer contains
            // "15" and isFavStatusChanged is true.
            final boolean isCurrentCinemaFavorite = PreferencesManager.getSavedFavoriteCinemasId(this)
                    .contains(String.valueOf(cinema.getId()));
            final boolean isChangedFavStatus = mIsCinemaFavorite != isCurrentCinemaFavorite;
            returnIntent.putExtra("cinemaId", cinema.getId());
            returnIntent.putExtra("isFavStatusChanged", isChangedFavStatus);
            // The result is set before super.onBackPressed finishes the activity, so the caller
            // receives it.
            setResult(RESULT_OK, returnIntent);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLogger = null;
        mCinemaInfoBlackTip = null;
        // The listener is detached and the animation cancelled, so onAnimationEnd cannot run
        // against the now-null tip view.
        if(mBlackTipAnimation != null) {
            mBlackTipAnimation.setAnimationListener(null);
            mBlackTipAnimation.cancel();
        }
        mBlackTipAnimation = null;
    }
}
