/*
 * Shows one cinema's schedule as a tabbed pager of seven daily pages and a calendar tab, which
 * adds or swaps one extra page for a picked date, together with the cinema card, an Uber fare
 * estimate and a timed full-screen banner. The cinema and subway map come from the activity's
 * bundle; without a cinema, updateData fetches the city's cinemas and stations together, picks the
 * one matching the URI-scheme id and then runs the same setup. Location updates from the shared
 * AppLocationManager request a new fare once the user has moved 200 m and a minute has passed.
 * Each nested callback that reaches the fragment holds it through a WeakReference and acts only
 * while it is added. All four subscriptions end in onStop, and listeners, timer and handler are
 * released in onDestroyView and onDestroy.
 */
package ru.zenlaro.android.ui.cinema;

import android.animation.Animator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.AdfoxManager;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.restapi.models.response.UserCinemasFavResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberPriceResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberPricesResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.dialogs.GPSCheckableDialog;
import ru.zenlaro.android.ui.dialogs.GPSDialog;
import ru.zenlaro.android.ui.dialogs.UberAlertDialog;
import ru.zenlaro.android.ui.dialogs.error.SchedulesErrorModalDialog;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func2;

/**
 * Фрагмент отображает расписание кинотеатра
 */
public class CinemaSeancesFragment extends BaseFragment {

    private static final SimpleLogger LOGGER = new SimpleLogger(CinemaSeancesFragment.class.getName());

    /**
     * Number of fixed day pages. It also serves as the first item id of the picked-date page, the
     * page count above which the adapter holds a picked page, and the offset openCalendar adds to
     * today's day to focus the picker.
     */
    private static final int WEEK_DAY_COUNT = 7;

    /**
     * One Timer per fragment; BannerTimerTask runs on its thread, not the main thread. It is
     * cancelled in onDestroy, and a cancelled java.util.Timer refuses new tasks, so
     * initializeTimerTask has to run before that.
     */
    private final Timer mBannerTimer = new Timer();

    /**
     * Replaced by a new AdFoxView each time HandlerRunnable runs, after the previous one is
     * removed from mAdFoxLayout, so the listeners detached in onDestroyView belong to the latest
     * view.
     */
    private AdFoxView mFullScreenAdFoxView;

    private CinemaView mCinemaView;

    /**
     * Covering layout with a progress bar, shown while requestCinema is in flight and hidden by
     * CombinedObserver once the cinema is known.
     */
    private RelativeLayout mBlindView;

    private TabLayout mTabLayout;

    /**
     * openCalendar builds a new dialog on each opening; the one made in onViewCreated only gives
     * its isShowing check an object.
     */
    private DatePickerDialog mDatePickerDialog;

    /**
     * Static, so the 15-minute gap between banners holds across fragment instances. Set when a
     * banner image is shown and reset to 0 when the timer fires; 0 means the next timer starts
     * without delay.
     */
    private static long sFullScreenBannerShownLastTime = 0;

    /**
     * Index of the last selected day page. The tab listener reselects it after the calendar tab is
     * tapped, so the calendar tab never stays selected.
     */
    private int mBeforeSelectedTabIndex;

    /**
     * Null until read from the bundle or found by CombinedObserver; while null, updateData fetches
     * cinemas instead of fares and continueInitializing does nothing.
     */
    private CinemaInfoResponse mCinema;

    private ViewPager mViewPager;

    private AppCompatTextView mUberText;

    private AppCompatTextView mUberTextCurrency;

    private ProgressBar mUberProgressBar;

    private RelativeLayout mUberLayout;

    /**
     * Added to AppLocationManager in onStart, removed in onStop and in onBackPressed, where it is
     * also set to null.
     */
    private Observer mLocationObserver;

    /**
     * Start time of the last fare request; with mLastLocation it feeds updateUber's one-minute
     * gate.
     */
    private long mLastTime;

    private TimerTask mBannerTimerTask;

    private Handler mHandler;

    /**
     * Start point of the last fare request, also passed to UberAlertDialog when the fare is
     * tapped.
     */
    private Location mLastLocation;

    /**
     * Date last chosen in the calendar; mSelectedMonth and mSelectedYear complete it, and
     * openCalendar reopens the dialog on it.
     */
    private int mSelectedDay;

    private int mSelectedMonth;

    private int mSelectedYear;

    /**
     * Earliest selectable day and month recorded by openCalendar; onDateSet clamps to them on API
     * 21 and up.
     */
    private int mMinDay;

    private int mMinMonth;

    /**
     * Latest selectable day and month, three months ahead of mMinMonth, also used by onDateSet's
     * clamp.
     */
    private int mMaxDay;

    private int mMaxMonth;

    /**
     * Set on the first date chosen in the calendar and never cleared; from then on openCalendar
     * restores that date and setDate builds a page for each choice.
     */
    private boolean mIsDateSettedFromCalendar;

    /**
     * True between onStart and onStop; a banner image that loads outside that window is not shown.
     */
    private boolean mIsPageActive;

    /**
     * Station map passed to CinemaView; while null, requestCinema also fetches the city's subway
     * stations.
     */
    private HashMap<Integer, SubwayStationResponse> mSubwayStationsList;

    /**
     * At most one GPS dialog is kept; createAndShowUberGPSDialog dismisses the previous one before
     * replacing it.
     */
    private GPSDialog mUberGPSErrorDialog;

    private AppCompatButton mCloseButton;

    /**
     * Layout owned by CinemaSeancesActivity that holds the full-screen banner and its close
     * button; its visibility is toggled around the show and hide animations.
     */
    private FrameLayout mAdFoxLayout;

    /**
     * Each subscription field is rewritten by its retry observer whenever RequestHelper subscribes
     * again, so onStop always cancels the attempt in progress.
     */
    private Subscription mUberPriceResponseSubscription;

    private Subscription mCombinedResponseSubscription;

    private Subscription mSavedFavoriteSubscription;

    private Subscription mDeletedFavoriteSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper so BannerTimerTask, which runs on the Timer thread, can post
        // view work back to the UI thread.
        mHandler = new Handler(getActivity().getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cinema_seances, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: the blind view and bundle data come first, the banner views are looked up
        // in the activity's layout, and continueInitializing builds the pager only when the bundle
        // already holds a cinema.
        mCinemaView = (CinemaView) view.findViewById(R.id.view_cinema);
        mBlindView = (RelativeLayout) view.findViewById(R.id.blindView);
        setBlindViewTopPadding();
        mCinema = BundleManager.getCinema(getActivity());
        mSubwayStationsList = BundleManager.getSubwayStationMap(getActivity());
        mCinemaView.refreshContent(mCinema, mSubwayStationsList);
        mUberText = (AppCompatTextView) view.findViewById(R.id.uber_text);
        mUberProgressBar = (ProgressBar) view.findViewById(R.id.uber_progress_bar);
        mUberTextCurrency = (AppCompatTextView) view.findViewById(R.id.uber_text_currency);
        mUberLayout = (RelativeLayout) view.findViewById(R.id.uber_text_layout);
        if (Utils.shouldShowUber()) {
            mUberLayout.setVisibility(View.VISIBLE);
            mUberLayout.setOnClickListener(new OnUberClickListener(this));
        }
        mUberTextCurrency.setTypeface(Utils.createRoubleFont(getContext()));
        mLocationObserver = new LocationObserver(this);
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Requires the host to be CinemaSeancesActivity, whose layout supplies the banner
        // container.
        mAdFoxLayout = ((CinemaSeancesActivity) getActivity()).getAdFoxLayout();
        mFullScreenAdFoxView = (AdFoxView) mAdFoxLayout.findViewById(R.id.fullScreenAdFoxView);
        mCloseButton = (AppCompatButton) mAdFoxLayout.findViewById(R.id.closeButton);
        mCloseButton.setOnClickListener(new CloseButtonClickListener(this));
        // Built with year, month and day 0 only so openCalendar's isShowing check has a dialog to
        // ask.
        mDatePickerDialog = new DatePickerDialog(getContext(),
                new DatePickerDialogOnDateSetListener(this), 0, 0, 0);
        continueInitializing();
        // Without a bundled cinema, the banner timer and GPS check wait until
        // CombinedObserver.onNext finds the cinema.
        if (mCinema != null) {
            // The banner URL is built from a one-cinema list here; after a fetch, CombinedObserver
            // passes the whole city list instead.
            initializeTimerTask(new ArrayList<>(Collections.singleton(mCinema)));
            checkLocationAndShowGPSDialogIfNeed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Marks the page active before observing location, so a banner image that loads from now
        // on may be shown.
        mIsPageActive = true;
        AppLocationManager.getSharedInstance().addObserver(mLocationObserver);
        // Either starts the cinema fetch or, with a cinema known, a fare request on every return
        // to the screen.
        updateData();
    }

    @Override
    public void onStop() {
        mIsPageActive = false;
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        // Slides away a banner left on screen so it is not visible when the user comes back.
        if (mFullScreenAdFoxView != null && mFullScreenAdFoxView.isShown()) {
            hideFullScreenBanner();
        }
        // Unsubscribing stops results from reaching views while the page is hidden; onStart sends
        // a new fare request.
        if (mUberPriceResponseSubscription != null && !mUberPriceResponseSubscription.isUnsubscribed()) {
            mUberPriceResponseSubscription.unsubscribe();
        }
        if (mCombinedResponseSubscription != null && !mCombinedResponseSubscription.isUnsubscribed()) {
            mCombinedResponseSubscription.unsubscribe();
        }
        if (mSavedFavoriteSubscription != null && !mSavedFavoriteSubscription.isUnsubscribed()){
            mSavedFavoriteSubscription.unsubscribe();
        }
        if (mDeletedFavoriteSubscription != null && !mDeletedFavoriteSubscription.isUnsubscribed()) {
            mDeletedFavoriteSubscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Stops future banner runs while the Timer itself stays alive until onDestroy.
        if (mBannerTimerTask != null) {
            mBannerTimerTask.cancel();
            mBannerTimerTask = null;
        }
        if (mFullScreenAdFoxView != null) {
            // Detaches listeners so the current AdFoxView no longer calls back into this fragment.
            mFullScreenAdFoxView.setOnBannerClickListener(null);
            mFullScreenAdFoxView.setOnImageLoadedListener(null);
            mFullScreenAdFoxView.setOnTimeOutListener(null);
        }
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(null);
            mCloseButton = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mLocationObserver != null) {
            mLocationObserver = null;
        }
        UberAlertDialog.dismissIfShown();
        if (mHandler != null) {
            // Drops any HandlerRunnable posted by the banner task but not yet run.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mTabLayout != null) {
            // Unlinks the tabs from the pager before both references are dropped.
            mTabLayout.setupWithViewPager(null);
            mTabLayout = null;
        }
        if (mUberLayout != null) {
            mUberLayout.setOnClickListener(null);
            mUberLayout = null;
        }
        mDatePickerDialog = null;
        mViewPager = null;
        if (mSubwayStationsList != null) {
            mSubwayStationsList.clear();
        }
        mSubwayStationsList = null;
        if (mCinemaView != null) {
            mCinemaView.removeAllViews();
        }
        mCinemaView = null;
        mCinema = null;
        if (mUberGPSErrorDialog != null) {
            mUberGPSErrorDialog.dismissIfShowing();
            mUberGPSErrorDialog = null;
        }
        // Ends the Timer thread; after this no banner task can be scheduled on it.
        mBannerTimer.cancel();
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Stops location updates as soon as back is pressed and nulls the observer, so onStop's
        // removal finds nothing.
        if (mLocationObserver != null) {
            AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
            mLocationObserver = null;
        }
        UberAlertDialog.dismissIfShown();
        return super.onBackPressed();
    }

    /**
     * Called when a day page reports a network failure. The adapter is only set by
     * continueInitializing, so this needs a cinema to be known; because getItemPosition returns
     * POSITION_NONE, notifyDataSetChanged makes the pager rebuild every page before the data
     * refresh.
     */
    @Override
    public void loadData() {
        super.loadData();
        ViewPagerAdapter adapter = (ViewPagerAdapter) mViewPager.getAdapter();
        adapter.notifyDataSetChanged();
        updateData();
    }

    @Override
    protected void updateData() {
        // A null cinema means setup never ran, so the covering view stays up until
        // CombinedObserver hides it.
        if (mCinema == null) {
            showBlindView(true);
            requestCinema();
        } else {
            startUberRequest();
        }
    }

    /**
     * Toggles the favourite state of the bundled cinema: the icon turns to a white outline on
     * removal or a filled heart on saving, and the cinema card is updated. The cinema is read from
     * the bundle, which CombinedObserver also writes after a fetch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context context;
        CinemaInfoResponse cinema;
        int itemId = item.getItemId();
        cinema = BundleManager.getCinema(getActivity());
        context = getContext();
        if (itemId == R.id.menu_favorite_cinema_item) {
            if (Utils.isCinemaFavorite(context, cinema)) {
                deleteFavoriteCinemasId(context, cinema);
                Drawable drawable = ContextCompat.getDrawable(getContext(),
                        R.drawable.ic_favorite_border_black_24dp);
                drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                item.setIcon(drawable);
            } else {
                saveFavoriteCinemasId(context, cinema);
                item.setIcon(R.drawable.ic_favorite_white_24dp);
            }
            mCinemaView.setFavoriteCinema(context, cinema);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setBlindViewTopPadding() {
        // On API 19 and up the progress bar is moved down by the status bar height.
        if (VERSION.SDK_INT >= VERSION_CODES.KITKAT) {
            int statusBarHeight = Utils.getStatusBarHeight(getContext());
            RelativeLayout splashView = (RelativeLayout) mBlindView.findViewById(R.id.splashView);
            ProgressBar progressBar = (ProgressBar) splashView.findViewById(R.id.progress);
            progressBar.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    private void showBlindView(boolean show) {
        if (show) {
            mBlindView.setVisibility(View.VISIBLE);
        } else {
            mBlindView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only once a cinema is known, from onViewCreated or after a fetch. The asserts throw
     * AssertionFailedError when the activity or its fragment manager is missing. The calendar tab
     * is added after setupWithViewPager, so the tab count is always the page count plus one.
     */
    private void continueInitializing() {
        if (mCinema != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            Assert.assertNotNull(activity);
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            Assert.assertNotNull(fragmentManager);
            setupViewPager(mViewPager, fragmentManager);
            mTabLayout.setupWithViewPager(mViewPager);
            addTab();
            setHasOptionsMenu(true);
        }
    }

    /**
     * Local lists change first and are written whether or not the user is signed in; with a user
     * token, the whole saved list goes to the server. Example: saving id 42 appends "42" to the
     * saved list, removes it from pending deletions and sends every saved id.
     */
    private void saveFavoriteCinemasId(Context context, CinemaInfoResponse cinema) {
        String cinemaId = String.valueOf(cinema.getId());
        List<String> saveList = PreferencesManager.getSavedFavoriteCinemasId(context);
        saveList.add(cinemaId);
        List<String> deleteList = PreferencesManager.getDeletedFavoriteCinemasId(context);
        if (deleteList.size() != 0) {
            deleteList.remove(cinemaId);
        }
        PreferencesManager.saveFavoriteCinemasId(context, saveList);
        PreferencesManager.saveDeletedFavoriteCinemasId(context, deleteList);
        final String userToken = PreferencesManager.restoreUserTokenFromPreferences(context);
        // Without a token nothing is sent; both lists stay in preferences only.
        if (userToken != null) {
            int[] array = Utils.convertToIntArray(saveList);
            Observable<UserCinemasFavResponse> saveFavoritesObservable = RestClient.updateFavorites(array);
            // FavoriteObserver ignores the outcome; the retry observer keeps
            // mSavedFavoriteSubscription on the current attempt.
            mSavedFavoriteSubscription = RequestHelper.subscribeWithRetry(
                    saveFavoritesObservable, new FavoriteObserver(),
                    new SavedFavoriteRetrySubscription(this));
        }
    }

    /**
     * Mirror of saveFavoriteCinemasId: the id leaves the saved list and joins the deleted list,
     * and with a token the whole deleted list is sent, not only this id.
     */
    private void deleteFavoriteCinemasId(Context context, CinemaInfoResponse cinema) {
        String cinemaId = String.valueOf(cinema.getId());
        List<String> saveList = PreferencesManager.getSavedFavoriteCinemasId(context);
        saveList.remove(cinemaId);
        List<String> deleteList = PreferencesManager.getDeletedFavoriteCinemasId(context);
        deleteList.add(cinemaId);
        PreferencesManager.saveDeletedFavoriteCinemasId(context, deleteList);
        PreferencesManager.saveFavoriteCinemasId(context, saveList);
        final String userToken = PreferencesManager.restoreUserTokenFromPreferences(context);
        if (userToken != null) {
            int[] array = Utils.convertToIntArray(deleteList);
            Observable<UserCinemasFavResponse> deletedFavoritesObservable = RestClient.deleteFavorites(array);
            mDeletedFavoriteSubscription =
                    RequestHelper.subscribeWithRetry(
                            deletedFavoritesObservable,
                            new FavoriteObserver(),
                            new DeletedFavoriteRetrySubscription(this));
        }
    }

    /**
     * Appends the calendar tab after the page tabs and registers a TabSelectedListener on each
     * call; setDate calls this again after rebuilding the tabs.
     */
    private void addTab() {
        TabLayout.Tab tab = mTabLayout.newTab();
        mTabLayout.addTab(tab.setText(R.string.date_selector_calendar));
        mTabLayout.addOnTabSelectedListener(new TabSelectedListener(this));
    }

    private void setupViewPager(ViewPager viewPager, FragmentManager fragmentManager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(fragmentManager);
        Locale locale = new Locale("ru", "RU");
        // Seven pages starting today in the Russian locale. They are titled "today", then
        // "tomorrow, weekday", then "day month, weekday".
        for (int dayIndex = 0; dayIndex < WEEK_DAY_COUNT; dayIndex++) {
            // A new calendar on each pass, moved dayIndex days from now; adding rolls over month
            // ends, so index 3 on 30 January gives day 2 with the short February name.
            Calendar calendar = Calendar.getInstance(locale);
            calendar.add(Calendar.DAY_OF_MONTH, dayIndex);
            CinemaSeancesViewPagerFragment fragment = new CinemaSeancesViewPagerFragment();
            // Each page reports network failures back here, where loadData rebuilds all pages.
            fragment.setSeancesNetworkFailObserver(
                    new CinemaSeancesViewPagerNetworkFailObserver(this));
            fragment.setSeancesDate(calendar);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
            String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
            if (dayIndex == 0) {
                adapter.addFragment(fragment, getString(R.string.date_selector_today));
            } else if (dayIndex == 1) {
                adapter.addFragment(fragment,
                        getString(R.string.date_selector_tomorrow) + ", " + dayOfWeek);
            } else {
                adapter.addFragment(fragment, day + " " + month + ", " + dayOfWeek);
            }
        }
        // The pager gets exactly seven pages here; a picked date can add an eighth in setDate.
        viewPager.setAdapter(adapter);
    }

    /**
     * Same error path as loadingFailed below, but with no registration check and no dialog class.
     */
    private void loadingUberFailed(Exception failException) {
        super.loadingFailed(getContext(), failException, false, null);
    }

    /**
     * Limits the picker to a range from today, or tomorrow before 06:00, to three months later.
     * Example: at 03:00 on 10 March, mMinDay becomes 11, mMinMonth 2, and the maximum is 11 June
     * (mMaxMonth 5, mMaxDay 11). At 14:00 on 30 November, month 13 rolls into the next year as
     * February 30, which leniency turns into 2 March (1 March in a leap year), so mMaxMonth is 2
     * and mMaxDay 2.
     */
    public void openCalendar() {
        if (!mDatePickerDialog.isShowing()) {
            Calendar calendar = Calendar.getInstance();
            mMinMonth = calendar.get(Calendar.MONTH);
            mMinDay = calendar.get(Calendar.DAY_OF_MONTH);
            // The dialog opens a week after today, computed before the early-hour shift of
            // mMinDay.
            int focusedDay = mMinDay + WEEK_DAY_COUNT;
            int years = calendar.get(Calendar.YEAR);
            mDatePickerDialog = new DatePickerDialog(getActivity(),
                    new DatePickerDialogOnDateSetListener(this), years, mMinMonth, focusedDay);
            // From hour 0 to 5 of the day the earliest selectable day moves one day forward.
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            if (hours <= 5) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                mMinDay = calendar.get(Calendar.DAY_OF_MONTH);
            }
            mDatePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            // Month indices past 11 roll over into the next year because Calendar is lenient by
            // default.
            calendar.set(Calendar.MONTH, mMinMonth + 3);
            mMaxDay = calendar.get(Calendar.DAY_OF_MONTH);
            mMaxMonth = calendar.get(Calendar.MONTH);
            mDatePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            // After the first calendar pick, reopening shows that date rather than the default
            // one.
            if (mIsDateSettedFromCalendar) {
                mDatePickerDialog.updateDate(mSelectedYear, mSelectedMonth, mSelectedDay);
            }
            mDatePickerDialog.setTitle(null);
            mDatePickerDialog.show();
        }
    }

    private void startUberRequest() {
        // Skipped when the fragment is detached, since it touches views and resources.
        if (isAdded()) {
            Location location = AppLocationManager.getSharedInstance().getLocation();
            // Without a location only the spinner is hidden; the text keeps whatever it showed
            // before.
            if (location == null) {
                mUberProgressBar.setVisibility(View.GONE);
            } else {
                mUberProgressBar.setVisibility(View.VISIBLE);
                mUberTextCurrency.setVisibility(View.GONE);
                mUberText.setText(R.string.waiting_for_uber);
                requestUber(location);
            }
        }
    }

    /**
     * With no location yet, offers the permission or location dialog unless the user has ticked
     * its checkbox before, and hides the fare spinner.
     */
    private void checkLocationAndShowGPSDialogIfNeed() {
        Location location = AppLocationManager.getSharedInstance().getLocation();
        if (location == null) {
            boolean isChecked = PreferencesManager.getGPSErrorDialogCheckedStatus(getActivity());
            if (!isChecked) {
                pickAndShowIfNeed(true);
            }
            if (mUberProgressBar != null) {
                mUberProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the permission utility returns true, the dialog points to the permissions path;
     * otherwise, only when location is disabled, to the location path; otherwise nothing opens.
     * withCheckBox picks the variant that lets the user turn the prompt off.
     */
    private void pickAndShowIfNeed(boolean withCheckBox) {
        if (Utils.checkFineLocationPermissionForMAndHigher(getContext())) {
            openPermissionDialog(withCheckBox);
        } else if (AppLocationManager.isLocationDisabled()) {
            openGPSErrorDialog(withCheckBox);
        }
    }

    private void openPermissionDialog(boolean withCheckBox) {
        String path = getString(R.string.permissions_path);
        createAndShowUberGPSDialog(path, withCheckBox);
    }

    private void openGPSErrorDialog(boolean withCheckBox) {
        String path = getString(R.string.location_path);
        createAndShowUberGPSDialog(path, withCheckBox);
    }

    /**
     * The previous dialog is dismissed first so only one stays on screen; the checkbox variant is
     * CheckableGPSDialog, the other comes from UberAlertDialog.
     */
    private void createAndShowUberGPSDialog(String path, boolean withCheckBox) {
        if (mUberGPSErrorDialog != null) {
            mUberGPSErrorDialog.dismissIfShowing();
        }
        if (withCheckBox) {
            String message = getString(R.string.uber_dialog_location_disabled_message);
            mUberGPSErrorDialog = new CheckableGPSDialog(this, message, path);
        } else {
            mUberGPSErrorDialog = UberAlertDialog.createGPSErrorDialog(getContext(), path);
        }
        mUberGPSErrorDialog.show();
    }


    /**
     * Puts the fare area into its unavailable state: text set, amount and spinner hidden.
     */
    private void showErrorMessage() {
        mUberText.setText(R.string.uber_text_unavailable);
        mUberTextCurrency.setVisibility(View.GONE);
        mUberProgressBar.setVisibility(View.GONE);
    }

    /**
     * Called on each location notification. A new fare is asked for only when both positions are
     * known, the user is at least 200 m from the last request point and 60 s have passed: 250 m
     * after 90 s triggers one, 150 m or 30 s does not. With no amount shown the full
     * startUberRequest path shows the spinner; with one shown, requestUber refreshes it quietly.
     */
    private void updateUber() {
        if (Utils.shouldShowUber()) {
            Location location = AppLocationManager.getSharedInstance().getLocation();
            float[] f = new float[1];
            long now = System.currentTimeMillis();
            if (mLastLocation != null && location != null) {
                Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                        location.getLatitude(), location.getLongitude(), f);
                if (f[0] >= 200.0f && (now - mLastTime) >= 60 * 1000) {
                        if (mUberTextCurrency.getVisibility() == View.GONE) {
                            startUberRequest();
                        } else {
                            requestUber(location);
                        }
                }
            } else {
                startUberRequest();
            }
        }
    }


    /**
     * Registration-aware failure that shows SchedulesErrorModalDialog, used when the cinema fetch
     * fails.
     */
    private void loadingFailed(Exception failException, boolean checkRegistration) {
        super.loadingFailed(getContext(), failException, checkRegistration,
                SchedulesErrorModalDialog.class);
    }


    /**
     * Fetches the city's cinemas and, when no station map exists, its subway stations, joined by
     * zip into one Combined. The city must be stored in preferences, or the assert throws.
     */
    private void requestCinema() {
        IdParameters cityKey = PreferencesManager.getCity(getActivity());
        Assert.assertNotNull(cityKey);
        Observable<CinemaInfoResponse[]> cinemasObservable;
        // Emits one null so zip still emits once when the station map is already known; onNext
        // then keeps the existing map.
        Observable<SubwayStationResponse[]> subwaysObservable =
                Observable.<SubwayStationResponse[]>just(null);
        cinemasObservable = RestClient.getCinemas(null, cityKey.getId(), null);
        if (mSubwayStationsList == null) {
            subwaysObservable = RestClient.getCitySubwayStations(cityKey.getId());
        }
        Observable<Combined> responseObservable =
                Observable.zip(cinemasObservable, subwaysObservable, new CombinedFunc2());
        mCombinedResponseSubscription =
                RequestHelper.subscribeWithRetry(responseObservable, new CombinedObserver(this),
                        new CombinedRetrySubscription(this));
    }

    /**
     * Pairs the two responses of requestCinema's zip into one value for CombinedObserver.
     */
    private static class CombinedFunc2
            implements Func2<CinemaInfoResponse[], SubwayStationResponse[], Combined> {
        @Override
        public Combined call(CinemaInfoResponse[] cinemaInfoResponses,
                             SubwayStationResponse[] subwayStationResponses) {
            Combined combined = new Combined();
            combined.cinemaInfoResponse = cinemaInfoResponses;
            combined.subwayStationResponse = subwayStationResponses;
            return combined;
        }
    }

    /**
     * Holder for one zip result; the station array is null when stations were not fetched.
     */
    private static class Combined {

        CinemaInfoResponse[] cinemaInfoResponse;

        SubwayStationResponse[] subwayStationResponse;

    }

    /**
     * RequestHelper reports every new subscription, retries included, so
     * mCombinedResponseSubscription always points at the live one; nothing is stored once the
     * fragment is gone.
     */
    private static class CombinedRetrySubscription implements SubscriptionObserver {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        CombinedRetrySubscription(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mCombinedResponseSubscription = subscription;
            }
        }
    }

    /**
     * Receives the zipped cinema and station lists and completes the setup that onViewCreated
     * skipped for lack of a cinema.
     */
    private static class CombinedObserver implements rx.Observer<Combined> {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        CombinedObserver(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() { }

        @Override
        public void onError(Throwable e) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Goes through the registration-aware error path with the schedules error dialog.
                thiz.loadingFailed((Exception) e, true);
            }
        }

        /**
         * Without a URI-scheme id in the activity, returns and leaves the covering view up. With
         * no cinema matching it, opens the splash screen. Otherwise it writes the cinema into the
         * activity's intent, builds the pager, starts the banner timer with the whole city list,
         * starts a fare request, stores any fetched stations, refreshes the card, hides the
         * covering view, sets up the toolbar and checks location.
         */
        @Override
        public void onNext(Combined combined) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                CinemaSeancesActivity activity = (CinemaSeancesActivity) thiz.getActivity();
                CinemaInfoResponse[] cinemasListResponse = combined.cinemaInfoResponse;
                Integer uriSchemesCinemaId = BundleManager.getUriSchemeId(activity);
                if (uriSchemesCinemaId == null) {
                    return;
                }
                for (CinemaInfoResponse cinema : cinemasListResponse) {
                    // The Integer is unboxed here, so ids compare by value.
                    if (uriSchemesCinemaId == cinema.getId()) {
                        thiz.mCinema = cinema;
                        Intent intent = activity.getIntent();
                        // Stored in the intent so later BundleManager.getCinema reads, such as the
                        // favourite menu's, find this cinema.
                        BundleManager.toBundle(intent, cinema);
                        break;
                    }
                }
                if (thiz.mCinema == null) {
                    ActivityHelper.startSplashActivity(activity);
                    return;
                }
                thiz.continueInitializing();
                thiz.initializeTimerTask(new ArrayList<>(Arrays.asList(cinemasListResponse)));
                // mCinema is now set, so updateData starts a fare request instead of refetching.
                thiz.updateData();
                SubwayStationResponse[] subwayStationResponse = combined.subwayStationResponse;
                if (subwayStationResponse != null) {
                    thiz.mSubwayStationsList = Tools.toHashMap(subwayStationResponse);
                }
                thiz.mCinemaView.refreshContent(thiz.mCinema, thiz.mSubwayStationsList);
                thiz.showBlindView(false);
                activity.setupToolbar();
                thiz.checkLocationAndShowGPSDialogIfNeed();
            }
        }
    }

    /**
     * Records position and time before sending, so updateUber's 200 m and 60 s gate measure from
     * this request. Needs mCinema and its location, which give the fare's end point.
     */
    private void requestUber(Location location) {
        long now = System.currentTimeMillis();
        mLastLocation = location;
        mLastTime = now;
        double startLatitude = location.getLatitude();
        double startLongitude = location.getLongitude();
        double endLatitude = mCinema.getLocation().getLatitude();
        double endLongitude = mCinema.getLocation().getLongitude();
        Observable<UberPricesResponse> uberPriceObservable =
                RestClient.uberPriceRequest(startLatitude, startLongitude, endLatitude, endLongitude);
        mUberPriceResponseSubscription =
                RequestHelper.subscribeWithRetry(uberPriceObservable, new UberPriceObserver(this),
                        new UberPriceRetrySubscription(this));
        LOGGER.d("UBER\nUser's Location = " + startLatitude + ", " + startLongitude + "\nCinema's Location = " + endLatitude + ", " + endLongitude);
    }

    private static class UberPriceRetrySubscription implements SubscriptionObserver {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        UberPriceRetrySubscription(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mUberPriceResponseSubscription = subscription;
            }
        }
    }

    /**
     * Ignores every result; the favourite lists in preferences were updated before the request was
     * sent.
     */
    private static class FavoriteObserver implements rx.Observer<UserCinemasFavResponse> {
        @Override
        public void onCompleted() { }

        @Override
        public void onError(Throwable e) { }

        @Override
        public void onNext(UserCinemasFavResponse userCinemasFavResponse) { }
    }

    private static class SavedFavoriteRetrySubscription implements SubscriptionObserver {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        SavedFavoriteRetrySubscription(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mSavedFavoriteSubscription = subscription;
            }
        }
    }

    private static class DeletedFavoriteRetrySubscription implements SubscriptionObserver {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        DeletedFavoriteRetrySubscription(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mDeletedFavoriteSubscription = subscription;
            }
        }
    }

    /**
     * Delivers fare results or errors to the fare area while the fragment is added.
     */
    private static class UberPriceObserver implements rx.Observer<UberPricesResponse> {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        UberPriceObserver(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() { }

        @Override
        public void onError(Throwable e) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                Exception ex = (Exception) e;
                // A registration failure skips the unavailable text, but every error still goes to
                // the shared error handler.
                if (!Utils.isRegistrationFailed(ex)) {
                    thiz.showErrorMessage();
                }
                thiz.loadingUberFailed((Exception) e);
            }
        }

        @Override
        public void onNext(UberPricesResponse response) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.setUberData(response.getPrices());
            }
        }
    }

    /**
     * An empty list shows the unavailable text and hides the spinner; otherwise the amount text is
     * filled in and made visible.
     */
    private void setUberData(ArrayList<UberPriceResponse> prices) {
        if (prices.size() == 0) {
            mUberProgressBar.setVisibility(View.GONE);
            mUberText.setText(getString(R.string.uber_text_unavailable));
        } else {
            String currencyText = getCurrencyText(prices);
            mUberText.setText(getString(R.string.uber_text_take_uber));
            mUberTextCurrency.setText(currencyText);
            mUberProgressBar.setVisibility(View.GONE);
            mUberTextCurrency.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses at most the first two fare entries. Durations are whole minutes by integer division of
     * seconds; with two entries the shorter duration, lower low and higher high are kept. Example:
     * 300 s at 200–250 and 420 s at 180–300 give 5 minutes at 180–300.
     */
    private String getCurrencyText(ArrayList<UberPriceResponse> prices) {
        UberPriceResponse firstPriceResponse = prices.get(0);
        UberPriceResponse secondPriceResponse = null;
        if (prices.size() > 1) {
            secondPriceResponse = prices.get(1);
        }
        int firstDuration = firstPriceResponse.getDuration() / 60;
        int firstLowEstimate = firstPriceResponse.getLowEstimate();
        int firstHighEstimate = firstPriceResponse.getHighEstimate();
        log("FIRST", firstDuration, firstLowEstimate, firstHighEstimate);
        String uberCurrency;
        if (secondPriceResponse == null) {
            uberCurrency = getUberCurrency(firstDuration, firstLowEstimate, firstHighEstimate);
        } else {
            int secondDuration = secondPriceResponse.getDuration() / 60;
            int secondLowEstimate = secondPriceResponse.getLowEstimate();
            int secondHighEstimate = secondPriceResponse.getHighEstimate();
            int duration = Math.min(firstDuration, secondDuration);
            int lowEstimate = Math.min(firstLowEstimate, secondLowEstimate);
            int highEstimate = Math.max(firstHighEstimate, secondHighEstimate);
            log("SECOND", secondDuration, secondLowEstimate, secondHighEstimate);
            uberCurrency = getUberCurrency(duration, lowEstimate, highEstimate);
        }
        return uberCurrency;
    }

    private void log(String title, int duration, int lowEstimate, int highEstimate) {
        LOGGER.d("UBER\n" + title + " PRICE RESPONSE\nDuration: User -> Cinema = "
                + duration + "\nLow Estimate = " + lowEstimate + "\nHigh Estimate = "
                + highEstimate);
    }

    /**
     * Equal estimates use the single-price string, so 200–200 reads as one price instead of a
     * range.
     */
    private String getUberCurrency(int duration, int lowEstimate, int highEstimate) {
        String uberCurrency;
        if (lowEstimate == highEstimate) {
            uberCurrency = getString(R.string.uber_text_same_price, duration, lowEstimate);
        } else {
            uberCurrency = getString(R.string.uber_text_currency, duration, lowEstimate, highEstimate);
        }
        return uberCurrency;
    }

    /**
     * Schedules the full-screen banner every 15 minutes. The first run waits out what is left of
     * the 15 minutes since the last shown banner: shown 10 minutes ago, diff is 600000 ms and the
     * delay 300000 ms. Never shown, or shown at least 15 minutes ago, runs at once. Needs mCinema
     * for the banner URL.
     */
    public void initializeTimerTask(ArrayList<CinemaInfoResponse> cinemasResponse) {
        final String bannerUrlFullScreen = Config.getAdFoxServiceUrl()
                + AdfoxManager.additionalParametersWithCinema(getActivity(),
                getString(R.string.cinema_fullscreen_banner), cinemasResponse,
                String.valueOf(mCinema.getId()));
        long timer = 0;
        if (sFullScreenBannerShownLastTime != 0) {
            Long nowTime = Calendar.getInstance().getTimeInMillis();
            long diff = nowTime - sFullScreenBannerShownLastTime;
            if (diff < android.text.format.DateUtils.MINUTE_IN_MILLIS * 15) {
                timer = android.text.format.DateUtils.MINUTE_IN_MILLIS * 15 - diff;
            }
        }
        mBannerTimerTask = new BannerTimerTask(bannerUrlFullScreen, this);
        mBannerTimer.scheduleAtFixedRate(mBannerTimerTask, timer, android.text.format.DateUtils.MINUTE_IN_MILLIS * 15);
    }

    /**
     * Runs on the Timer thread, so it only posts HandlerRunnable to the main handler and touches
     * no views.
     */
    private static class BannerTimerTask extends TimerTask {

        private String mBannerUrlFullScreen;

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        BannerTimerTask(String bannerUrlFullScreen, CinemaSeancesFragment thiz) {
            mBannerUrlFullScreen = bannerUrlFullScreen;
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void run() {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Until onImageLoaded sets it again, a new instance's initializeTimerTask sees 0
                // and starts without delay.
                sFullScreenBannerShownLastTime = 0;
                thiz.mHandler.post(new HandlerRunnable(mBannerUrlFullScreen, thiz));
            }
        }
    }

    /**
     * Rebuilds the banner on the UI thread: a new AdFoxView replaces the old one in the layout,
     * the close button is kept above it, and the size is the screen minus the status bar. The
     * banner only becomes visible in the image-loaded listener.
     */
    private static class HandlerRunnable implements Runnable {

        private String mBannerUrlFullScreen;

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        HandlerRunnable(String bannerUrlFullScreen, CinemaSeancesFragment thiz) {
            mBannerUrlFullScreen = bannerUrlFullScreen;
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void run() {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mAdFoxLayout.removeView(thiz.mFullScreenAdFoxView);
                thiz.mFullScreenAdFoxView = new AdFoxView(thiz.getContext());
                thiz.mAdFoxLayout.addView(thiz.mFullScreenAdFoxView);
                thiz.mCloseButton.bringToFront();
                Point size = new Point();
                thiz.getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                thiz.mFullScreenAdFoxView.setBannerUrl(mBannerUrlFullScreen);
                thiz.mFullScreenAdFoxView.setBannerSize(size.x, size.y - Utils.getStatusBarHeight(thiz.getContext()));
                thiz.mFullScreenAdFoxView.loadBannerData();
                thiz.mFullScreenAdFoxView.setOnImageLoadedListener(
                        new FullScreenAdFoxViewOnImageLoadedListener(thiz));
                thiz.mFullScreenAdFoxView.setOnBannerClickListener(
                        new OnBannerClickListener(thiz));
                thiz.mFullScreenAdFoxView.setOnTimeOutListener(
                        new FullScreenAdFoxViewOnTimeOutListener(thiz));
            }
        }
    }

    /**
     * Slides the banner away when loading times out; returns true only when the fragment was
     * present to do so.
     */
    private static class FullScreenAdFoxViewOnTimeOutListener
            implements AdFoxView.OnTimeOutListener {
        private WeakReference<CinemaSeancesFragment> mWeakThis;

        FullScreenAdFoxViewOnTimeOutListener(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public boolean onTimeOut(AdFoxView adFoxView) {
            boolean isHandled = false;
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.hideFullScreenBanner();
                isHandled = true;
            }
            return isHandled;
        }
    }

    /**
     * Opens the banner's target through AdfoxManager; returns false when the fragment is gone.
     */
    private static class OnBannerClickListener implements AdFoxView.OnBannerClickListener {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        OnBannerClickListener(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public boolean onBannerClick(AdFoxView adFoxView) {
            boolean isHandled = false;
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                AdfoxManager.openUrlForAdfox(adFoxView, thiz.getActivity());
                isHandled = true;
            }
            return isHandled;
        }
    }

    /**
     * Shows the banner only while the page is active, and records when it was shown, which drives
     * the delay in initializeTimerTask. A load while hidden is still reported as handled, so that
     * banner is not shown.
     */
    private static class FullScreenAdFoxViewOnImageLoadedListener
            implements AdFoxView.OnImageLoadedListener {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        FullScreenAdFoxViewOnImageLoadedListener(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public boolean onImageLoaded(AdFoxView adFoxView) {
            boolean isHandled = false;
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                if (thiz.mIsPageActive) {
                    thiz.mFullScreenAdFoxView.showBanner();
                    sFullScreenBannerShownLastTime = System.currentTimeMillis();
                    thiz.mAdFoxLayout.setVisibility(View.VISIBLE);
                    thiz.showFullScreenBanner();
                }
                isHandled = true;
            }
            return isHandled;
        }
    }

    /**
     * Slides the banner away when its close button is tapped.
     */
    private static class CloseButtonClickListener implements View.OnClickListener {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        CloseButtonClickListener(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(View v) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.hideFullScreenBanner();
            }
        }
    }

    /**
     * Animates the banner layout with 0 as its last argument; hideFullScreenBanner passes the
     * layout height instead.
     */
    private void showFullScreenBanner() {
        AdfoxManager.animatFullScreenBanner(mAdFoxLayout,
                new ShowFullScreenBannerAnimatorListener(this), 0);

    }

    /**
     * Redraws the banner view once the show animation ends.
     */
    private static class ShowFullScreenBannerAnimatorListener implements Animator.AnimatorListener {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        ShowFullScreenBannerAnimatorListener(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mFullScreenAdFoxView.invalidate();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Animates the layout with its height as the last argument; the listener hides it once the
     * animation ends.
     */
    private void hideFullScreenBanner() {
        AdfoxManager.animatFullScreenBanner(mAdFoxLayout,
                new HideFullScreenBannerAnimatorListener(this), mAdFoxLayout.getHeight());
    }

    /**
     * Sets the banner layout to GONE at the end of the hide animation so it takes no room or
     * touches.
     */
    private static class HideFullScreenBannerAnimatorListener implements Animator.AnimatorListener {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        HideFullScreenBannerAnimatorListener(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mAdFoxLayout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * The calendar tab sits at the position equal to the page count. Example: with seven pages,
     * tabs 0 to 6 are days and tab 7 opens the calendar; with a picked page, tab 8 does.
     */
    private static class TabSelectedListener implements TabLayout.OnTabSelectedListener {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        TabSelectedListener(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                int pos = tab.getPosition();
                if (pos == thiz.mViewPager.getAdapter().getCount()) {
                    thiz.openCalendar();
                    // Reselecting the earlier tab calls onTabSelected again with that position,
                    // which keeps the index and moves the pager there.
                    thiz.mTabLayout.getTabAt(thiz.mBeforeSelectedTabIndex).select();
                } else {
                    thiz.mBeforeSelectedTabIndex = pos;
                }
                thiz.mViewPager.setCurrentItem(thiz.mBeforeSelectedTabIndex);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    /**
     * Implemented for the day pages so they can ask this fragment to reload after a network
     * failure.
     */
    public interface CinemaSeancesNetworkFailObserver {
        void reloadData();
    }

    /**
     * Turns a date chosen in the calendar into a pager page through setDate.
     */
    private static class DatePickerDialogOnDateSetListener
            implements DatePickerDialog.OnDateSetListener {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        DatePickerDialogOnDateSetListener(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mSelectedDay = dayOfMonth;
                thiz.mSelectedMonth = monthOfYear;
                thiz.mSelectedYear = year;
                thiz.mIsDateSettedFromCalendar = true;
                Calendar calendar = Calendar.getInstance();
                // On API 21 and up the choice is clamped: a day before mMinDay in mMinMonth
                // becomes mMinDay, and a day after mMaxDay in mMaxMonth becomes mMaxDay. Below API
                // 21 the date is used as given, and only when the picker view is shown or on API
                // 15.
                if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                    if (dayOfMonth < thiz.mMinDay && monthOfYear == thiz.mMinMonth) {
                        calendar.set(year, monthOfYear, thiz.mMinDay);
                        thiz.mSelectedDay = thiz.mMinDay;
                    } else if (dayOfMonth > thiz.mMaxDay && monthOfYear == thiz.mMaxMonth) {
                        calendar.set(year, monthOfYear, thiz.mMaxDay);
                        thiz.mSelectedMonth = thiz.mMaxMonth;
                        thiz.mSelectedDay = thiz.mMaxDay;
                    } else {
                        calendar.set(year, monthOfYear, dayOfMonth);
                    }
                    setDate(thiz, calendar);
                } else if (view.isShown() || VERSION.SDK_INT == VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    calendar.set(year, monthOfYear, dayOfMonth);
                    setDate(thiz, calendar);
                }
            }
        }

        /**
         * Shows a page for the chosen date, appended after the week or in place of the one picked
         * before. When no date came from the calendar, only the calendar tab is re-added.
         */
        public void setDate(CinemaSeancesFragment thiz, Calendar calendar) {
            // The title comes from the utility for the chosen calendar, not the Russian-locale
            // format used for the week pages.
            String selectedDate = Utils.getTitleFromSelectedTab(calendar);
            ViewPagerAdapter adapter = (ViewPagerAdapter) thiz.mViewPager.getAdapter();
            if (thiz.mIsDateSettedFromCalendar) {
                CinemaSeancesViewPagerFragment fragment = new CinemaSeancesViewPagerFragment();
                fragment.setSeancesNetworkFailObserver(
                        new CinemaSeancesViewPagerNetworkFailObserver(thiz));
                fragment.setSeancesDate(calendar);
                // More than seven pages means a picked page already exists, so it is swapped out
                // rather than a ninth added.
                if (adapter.getCount() > WEEK_DAY_COUNT) {
                    adapter.replaceLastFragment(fragment, selectedDate);
                } else {
                    adapter.addFragment(fragment, selectedDate);
                }
                adapter.notifyDataSetChanged();
                // The picked page is last, one before the calendar tab. With eight pages the
                // calendar tab is 8, so page 7 is shown.
                thiz.mViewPager.setCurrentItem(adapter.getCount() - 1);
                // Rebuilding the tabs drops the calendar tab, which addTab below puts back.
                thiz.mTabLayout.setupWithViewPager(thiz.mViewPager);
            }
            thiz.addTab();
        }
    }

    private static class CinemaSeancesViewPagerNetworkFailObserver
            implements CinemaSeancesNetworkFailObserver {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        CinemaSeancesViewPagerNetworkFailObserver(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void reloadData() {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.loadData();
            }
        }
    }

    /**
     * Keeps pages and titles in two parallel lists. FragmentPagerAdapter tags fragments in the
     * manager by item id, so getItemId gives the week pages their index and the picked page
     * mPickedPageId, which starts at 7 and grows with each replacement; each newly picked date
     * then gets its own tag.
     */
    private static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final ArrayList<CinemaSeancesViewPagerFragment> mFragmentList = new ArrayList<>();

        private final List<String> mFragmentTitleList = new ArrayList<>();
        private long mPickedPageId = WEEK_DAY_COUNT;

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Replaces the last page and title and bumps its item id, for example from 7 to 8, so the
         * pager does not reuse the fragment of the previous date.
         */
        void replaceLastFragment(CinemaSeancesViewPagerFragment fragment, String title) {
            int last = mFragmentList.size() - 1;
            mFragmentList.set(last, fragment);
            mFragmentTitleList.set(last, title);
            mPickedPageId++;
        }

        @Override
        public long getItemId(int position) {
            return position < WEEK_DAY_COUNT ? position : mPickedPageId;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(CinemaSeancesViewPagerFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Every notifyDataSetChanged treats all pages as moved, so the pager asks for them again.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * GPS dialog with a checkbox. Its positive button on the permission prompt chains into the
     * location dialog when location is still disabled and the checkbox status is not set.
     */
    private static class CheckableGPSDialog extends GPSCheckableDialog {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        CheckableGPSDialog(CinemaSeancesFragment thiz, String message, String path) {
            super(thiz.getContext(), message, path);
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        protected void onPermissionDialogPositiveButtonClick() {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                Activity activity = thiz.getActivity();
                boolean isChecked = PreferencesManager.getGPSErrorDialogCheckedStatus(activity);
                if (!isChecked && AppLocationManager.isLocationDisabled()) {
                    thiz.openGPSErrorDialog(true);
                }
            }
        }
    }

    /**
     * On each location notification with a known cinema, checks whether a new fare is due,
     * refreshes the cinema card and, once GPS is on, dismisses the GPS dialog. The notifier must
     * be AppLocationManager for the cast to hold.
     */
    private static class LocationObserver implements Observer {

        private WeakReference<CinemaSeancesFragment> mWeakFragment;

        LocationObserver(CinemaSeancesFragment fragment) {
            mWeakFragment = new WeakReference<>(fragment);
        }

        @Override
        public void update(java.util.Observable observable, Object o) {
            CinemaSeancesFragment fragment = mWeakFragment.get();
            if (fragment != null && fragment.isAdded() && fragment.mCinema != null) {
                fragment.updateUber();
                fragment.mCinemaView.refreshContent(fragment.mCinema, fragment.mSubwayStationsList);
                boolean isEnabled = ((AppLocationManager) observable).
                        isGPSProviderEnabled(fragment.getContext());
                if (isEnabled) {
                    if (fragment.mUberGPSErrorDialog != null) {
                        fragment.mUberGPSErrorDialog.dismissIfShowing();
                    }
                }
            }
        }
    }

    /**
     * With an amount shown, tapping opens the fare dialog for the last request point; with none, a
     * missing location opens the GPS dialog without a checkbox, and a known one starts a fare
     * request.
     */
    private static class OnUberClickListener implements View.OnClickListener {

        private WeakReference<CinemaSeancesFragment> mWeakThis;

        OnUberClickListener(CinemaSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(View view) {
            CinemaSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                Location location;
                if (thiz.mUberTextCurrency.getVisibility() == View.VISIBLE) {
                    UberAlertDialog.createAndShow(thiz.getActivity(), thiz.mCinema, thiz.mLastLocation, view);
                } else {
                    location = AppLocationManager.getSharedInstance().getLocation();
                    if (location == null) {
                        thiz.pickAndShowIfNeed(false);
                    } else {
                        thiz.startUberRequest();
                    }
                }
            }
        }
    }
}
