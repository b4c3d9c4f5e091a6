/*
 * Shows one movie's description, trailer and a tabbed pager of seance pages, one per day for seven
 * days from today, followed by a calendar tab that opens a date picker; a picked date adds an
 * eighth page or replaces it. The movie comes from the activity's bundle; when it is missing but a
 * URI scheme movie id is present, updateData fetches two movie lists in parallel, searches them
 * for that id and then fills the views, or falls back to the splash activity. onViewCreated must
 * run before onStart, because onStart leads through loadData to updateData, which reads the views.
 * mBeforeSelectedTabIndex is shared state: the tab listener writes it, and both the calendar tab
 * and the alarm listener read it to find the real page. Every listener holds the fragment weakly
 * and acts only while the fragment is added.
 */
package ru.zenlaro.android.ui.movie.seance;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import junit.framework.Assert;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.enums.SortMoviesBy;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.activities.SplashActivity;
import ru.zenlaro.android.ui.movie.view.MovieLongDescriptionView;
import ru.zenlaro.android.ui.movie.view.MovieTrailerView;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func2;

public class MovieSeancesFragment extends BaseFragment {
    private static final SimpleLogger LOGGER = new SimpleLogger(MovieSeancesFragment.class.getName());
    /**
     * Number of day pages built by setupViewPager; it is also the index of the extra date page and
     * the first page id the adapter gives that page.
     */
    private static final int WEEK_DAY_COUNT = 7;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private MovieLongDescriptionView mMovieLongDescriptionView;
    private MovieTrailerView mMovieTrailerView;
    /**
     * Assigned in updateData and reassigned by RetrySubscription on each subscription it reports,
     * so onStop cancels the request that is live at that moment.
     */
    private Subscription mResponseSubscription;
    /**
     * Returned by the trailer view's refreshContent in setMovieInfo and cancelled only in
     * onDestroy.
     */
    private Subscription mBitmapSubscription;
    // BlindView is splashView
    private RelativeLayout mBlindView;
    private AppBarLayout appBarLayout;
    /**
     * mSelectedDay, mSelectedMonth and mSelectedYear hold the last date accepted in the dialog,
     * with the month 0-based as Calendar uses it; openCalendar restores them into a new dialog
     * once mIsDateSettedFromCalendar is true.
     */
    private int mSelectedDay;
    private int mSelectedMonth;
    private int mSelectedYear;
    /**
     * Set by onDateSet before it calls setDate; without it, setDate ignores dates that do not come
     * from setupViewPager.
     */
    private boolean mIsDateSettedFromCalendar;
    /**
     * The dialog built in onViewCreated holds no real date; it exists so that openCalendar's
     * isShowing check has an object, and openCalendar replaces it each time.
     */
    private DatePickerDialog mDatePickerDialog;
    /**
     * mMinDay, mMaxDay, mMinMonth and mMaxMonth are the bounds recorded by openCalendar; on API 21
     * and later, onDateSet clamps out-of-range picks to them.
     */
    private int mMinDay;
    private int mMaxDay;
    private int mMinMonth;
    private int mMaxMonth;
    /**
     * Index of the last tab that is backed by a page; it is never the calendar tab's position.
     */
    private int mBeforeSelectedTabIndex;

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mMovieLongDescriptionView != null)
            mMovieLongDescriptionView.setOnGroupCollapseListener(null);
        mMovieLongDescriptionView = null;
        if (mTabLayout != null) {
            mTabLayout.setupWithViewPager(null);
        }
        mTabLayout = null;
        mViewPager = null;
        mMovieLongDescriptionView = null;
        if (mDatePickerDialog != null) {
            mDatePickerDialog.dismiss();
        }
        if (mBitmapSubscription != null && !mBitmapSubscription.isUnsubscribed()) {
            mBitmapSubscription.unsubscribe();
        }
        mDatePickerDialog = null;
        mMovieTrailerView = null;
    }

    @Override
    public void onStop() {
        // The response subscription is dropped here and recreated by loadData in onStart, so
        // requests run only while the fragment is started.
        if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    public void loadData() {
        super.loadData();
        updateData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movie_seances, container, false);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        junit.framework.Assert.assertNotNull(activity);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        Utils.setToolbar(activity, toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(null);
        }

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        mMovieLongDescriptionView = (MovieLongDescriptionView) rootView.findViewById(R.id.view_movie_long_description);
        mMovieTrailerView = (MovieTrailerView) rootView.findViewById(R.id.view_movie_trailer);
        mBlindView = (RelativeLayout) rootView.findViewById(R.id.splashView);

        MovieInfoResponse movie = BundleManager.getMovie(getActivity());
        if (movie != null) {
            setMovieInfo(movie);
        } else {
            showBlindView(true);
        }
        // Date values 0, 0, 0 are passed only to build an object; openCalendar sets the real range
        // and date.
        mDatePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialogOnDateSetListener(this), 0, 0, 0);
    }

    /**
     * Set expandableList and viewPager
     *
     * @param movie
     */
    void setMovieInfo(final MovieInfoResponse movie) {
        mMovieLongDescriptionView.init(movie);
        MovieLongDescriptionAdapter adapter = (MovieLongDescriptionAdapter) mMovieLongDescriptionView.getExpandableListAdapter();
        adapter.setOnChildExpandListener(new ChildExpandListener(this, appBarLayout));
        mMovieLongDescriptionView.setOnGroupCollapseListener(new GroupCollapseListener(this));

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Assert.assertNotNull(activity);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Assert.assertNotNull(fragmentManager);
        setupViewPager(mViewPager, fragmentManager);
        mTabLayout.setupWithViewPager(mViewPager);
        addTab();

        mBitmapSubscription = mMovieTrailerView.refreshContent(movie);
    }

    /**
     * Set ViewPager
     *
     * @param viewPager
     * @param fragmentManager
     */
    private void setupViewPager(final ViewPager viewPager, final FragmentManager fragmentManager) {
        // One Russian locale is used for both the day calendars and the short month and weekday
        // names in the titles.
        Locale locale = new Locale("ru", "RU");
        ViewPagerAdapter adapter = new ViewPagerAdapter(fragmentManager);
        Calendar selectedCalendar = BundleManager.getSelectedTab(getActivity());
        int hour = selectedCalendar.get(Calendar.HOUR_OF_DAY);
        int selectedDate = selectedCalendar.get(Calendar.DAY_OF_YEAR);
        Calendar nowCalendar = Calendar.getInstance(locale);
        int currentDay = nowCalendar.get(Calendar.DAY_OF_YEAR);
        // A selected day earlier than today moves one day forward when its hour of day is 0 to 5.
        if (selectedDate < currentDay && hour <= 5) selectedDate = selectedDate + 1;

        // SelectedTabIndex and CalendarTabIndex
        int mSelectedTab = WEEK_DAY_COUNT;

        for (int i = 0; i < WEEK_DAY_COUNT; i++) {
            // Each pass starts from the current time and adds i days, so page i is today plus i;
            // days are compared by day of year only.
            Calendar calendar = Calendar.getInstance(locale);
            calendar.add(Calendar.DATE, i);
            int currentDate = calendar.get(Calendar.DAY_OF_YEAR);
            if (currentDate == selectedDate) mSelectedTab = i;
            MovieSeancesViewPagerFragment fragment = new MovieSeancesViewPagerFragment();
            fragment.setSeancesDate(calendar);
            fragment.setTag(BundleManager.getGATag(getActivity()));
            fragment.setIsDatePickedFromCalendar(false);
            fragment.setAlarmButtonClickListener(new AlarmButtonClickListener(this));

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            String month = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
            String dayOfWeek = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
            // Titles: page 0 is the "today" string, page 1 is the "tomorrow" string plus the short
            // weekday, and later pages are day number, short month and short weekday, for example
            // day 14 as "14 <month>, <weekday>".
            if (i == 0) {
                adapter.addFragment(fragment, getString(R.string.date_selector_today));
            } else if (i == 1) {
                adapter.addFragment(fragment, getString(R.string.date_selector_tomorrow) + ", " + dayOfWeek);
            } else {
                adapter.addFragment(fragment, day + " " + month + ", " + dayOfWeek);
            }
        }
        viewPager.setAdapter(adapter);
        // No match among the seven days, so the stored date gets its own page after them and
        // becomes the current item.
        boolean isTodayMovies = (mSelectedTab >= WEEK_DAY_COUNT); // In this case, we must show calendar tab
        if (isTodayMovies) {
            setDate(selectedCalendar, true);
        } else {
            // A matched day becomes both the current page and the tab that the calendar tab
            // returns to.
            viewPager.setCurrentItem(mSelectedTab);
            mBeforeSelectedTabIndex = mSelectedTab;
        }
    }

    /**
     * Adds a page for the given date after the seven day pages, or replaces that page when it
     * already exists (more than seven pages). Only the dialog path (mIsDateSettedFromCalendar) and
     * the startup path (isDateSettedFromSeancesPage) change anything; with neither flag set the
     * call does nothing.
     */
    private void setDate(Calendar calendar, boolean isDateSettedFromSeancesPage) {
        String selectedDateTitle = Utils.getTitleFromSelectedTab(calendar);
        // setupViewPager sets the adapter before any path reaches here.
        ViewPagerAdapter adapter = (ViewPagerAdapter) mViewPager.getAdapter(); // not null

        if (mIsDateSettedFromCalendar || isDateSettedFromSeancesPage) {
            MovieSeancesViewPagerFragment fragment = new MovieSeancesViewPagerFragment();
            fragment.setSeancesDate(calendar);
            fragment.setTag(BundleManager.getGATag(getActivity()));
            fragment.setIsDatePickedFromCalendar(true);
            fragment.setAlarmButtonClickListener(new AlarmButtonClickListener(this));
            if (adapter.getCount() > WEEK_DAY_COUNT) {
                adapter.replaceLastFragment(fragment, selectedDateTitle);
            } else {
                adapter.addFragment(fragment, selectedDateTitle);
            }
            // Together with the adapter's getItemPosition and getItemId, this makes the pager drop
            // the replaced page and build the new one.
            adapter.notifyDataSetChanged();

            // After update data, ViewPager selected always 0 pos, but we need last item
            mViewPager.setCurrentItem(adapter.getCount() - 1);
            // setupWithViewPager rebuilds the tabs from the adapter's page titles, which drops the
            // calendar tab, so addTab below must run again after it. The current item set just
            // above is the last page, the one that was just added or replaced.
            mTabLayout.setupWithViewPager(mViewPager);

            // Only the startup path records the date page as the return tab here; a pick from the
            // dialog leaves the index unchanged.
            if (isDateSettedFromSeancesPage) mBeforeSelectedTabIndex = WEEK_DAY_COUNT;
            // Add calendar tab
            addTab();
        }
    }

    /**
     * Add calendar tab
     */
    private void addTab() {
        TabLayout.Tab tab = mTabLayout.newTab();
        mTabLayout.addTab(tab.setText(R.string.date_selector_calendar));

        mTabLayout.addOnTabSelectedListener(new TabSelectedListener(this));
    }

    @Override
    protected void updateData() {
        if (!isAdded()) return;
        LOGGER.i("updateData called");
        Integer urlSchemesMovieId = BundleManager.getUriSchemeId(getActivity());
        MovieInfoResponse movie = BundleManager.getMovie(getActivity());
        if (urlSchemesMovieId != null && movie == null) {
            IdParameters cityKey = PreferencesManager.getCity(getActivity());
            // Without a saved city no list can be requested, so the user is sent to the splash
            // screen and this activity finishes.
            if (cityKey == null) {
                Intent activityIntent = new Intent(getContext(), SplashActivity.class);
                startActivity(activityIntent);
                getActivity().finish();
            } else {
                Assert.assertNotNull(cityKey);

                Integer genreId = BundleManager.getGenre(getActivity());
                // Formats the event date as two-digit day, two-digit month and four-digit year
                // with no separators, using fixed US digits.
                final SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy", Locale.US);
                Calendar tempCalendar = Utils.getRollingDate(Calendar.getInstance(new Locale("RU_ru")));
                String eventDate = sdf.format(tempCalendar.getTime());
                // The week list is filtered by the event date; the "soon" list is requested with
                // no date, both sorted by show count and filtered by city and genre.
                Observable<MovieInfoResponse[]> moviesWeek =
                        RestClient.getMovies(SortMoviesBy.ShowCount.getValue(),
                                null, cityKey.getId(), eventDate, null, null, genreId);
                Observable<MovieInfoResponse[]> moviesSoon =
                        RestClient.getMovies(SortMoviesBy.ShowCount.getValue(),
                                "soon", cityKey.getId(), null, null, null, genreId);
                // zip emits once both requests have emitted, pairing their first arrays in a
                // Combined for CombinedObserver.
                Observable<Combined> response = Observable.zip(moviesWeek, moviesSoon, new CombinedFunc2());
                mResponseSubscription = RequestHelper.subscribeWithRetry(response, new CombinedObserver(this), new RetrySubscription(this));
            }
        }
    }

    /**
     * Show blindView before movie is not loaded
     *
     * @param show
     */
    private void showBlindView(final boolean show) {
        if (show) {
            if (Build.VERSION.SDK_INT >= 19) {
                ProgressBar mProgressBar = (ProgressBar) mBlindView.findViewById(R.id.progress);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mProgressBar.getLayoutParams();
                int progressBarMargin = (int) getResources().getDimension(R.dimen.splash_progress_bar_top_margin);
                mlp.topMargin = Utils.getStatusBarHeight(getContext()) + progressBarMargin;
                mProgressBar.setLayoutParams(mlp);
            }
            mBlindView.setVisibility(View.VISIBLE);
        } else {
            mBlindView.setVisibility(View.GONE);
        }
    }

    /**
     * Open Calendar dialog
     */
    void openCalendar() {
        if (mDatePickerDialog.isShowing()) return;
        Calendar calendar = Calendar.getInstance();
        mMinMonth = calendar.get(Calendar.MONTH);
        mMinDay = calendar.get(Calendar.DAY_OF_MONTH);
        int focusedDay = calendar.get(Calendar.DAY_OF_MONTH) + WEEK_DAY_COUNT;
        int years = calendar.get(Calendar.YEAR);
        mDatePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialogOnDateSetListener(this), years, mMinMonth, focusedDay);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Between 00:00 and 05:59 the earliest selectable day is tomorrow, and mMinDay follows it;
        // mMinMonth stays the month read earlier.
        if (hour <= 5) {
            calendar.add(Calendar.DATE, 1);
            mMinDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        mDatePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        // Calendar normalises the month, so minimum month 10 (0-based) plus 3 becomes month 1 of
        // the next year; day overflow also rolls forward, and mMaxDay and mMaxMonth store the
        // normalised values.
        calendar.set(Calendar.MONTH, mMinMonth + 3); //add 3months
        mMaxDay = calendar.get(Calendar.DAY_OF_MONTH);
        mMaxMonth = calendar.get(Calendar.MONTH);
        mDatePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        // After a date has been picked once, the dialog opens on it rather than on the default
        // day.
        if (mIsDateSettedFromCalendar) {
            mDatePickerDialog.updateDate(mSelectedYear, mSelectedMonth, mSelectedDay);
        }
        mDatePickerDialog.setTitle(null);
        mDatePickerDialog.show();
    }

    // =============================================================================================
    // Inner classes for ViewPager
    // =============================================================================================
    private static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<MovieSeancesViewPagerFragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        /**
         * Id given to the date page; it starts at WEEK_DAY_COUNT and grows with each replacement.
         */
        private long mPickedPageId = WEEK_DAY_COUNT;
        /**
         * Last fragment taken out by replaceLastFragment; getItemPosition reports only this one as
         * gone.
         */
        private Object mReplacedFragment;

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Needs at least one page, since the last index is size minus one. The old fragment is
         * kept for getItemPosition, and the id is increased so that the pager, which looks up
         * fragments by item id, builds the new page instead of reusing the old one.
         */
        void replaceLastFragment(MovieSeancesViewPagerFragment fragment, String title) {
            int last = mFragmentList.size() - 1;
            mReplacedFragment = mFragmentList.set(last, fragment);
            mFragmentTitleList.set(last, title);
            mPickedPageId++;
        }

        @Override
        public long getItemId(int position) {
            // Example: first date page id 7; after one replacement 8, after two 9; day pages keep
            // ids 0 to 6.
            return position < WEEK_DAY_COUNT ? position : mPickedPageId;
        }

        @Override
        public int getItemPosition(Object object) {
            return object == mReplacedFragment ? POSITION_NONE : POSITION_UNCHANGED;
        }

        MovieSeancesViewPagerFragment getFragment(int pos) {
            return mFragmentList.get(pos);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(MovieSeancesViewPagerFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    // =============================================================================================
    // Inner classes for Subscription
    // =============================================================================================
    private static class RetrySubscription implements SubscriptionObserver {
        private WeakReference<MovieSeancesFragment> mWeakThis;

        RetrySubscription(MovieSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            MovieSeancesFragment thiz = mWeakThis.get();
            if(thiz != null && thiz.isAdded()) {
                thiz.mResponseSubscription = subscription;
            }
        }
    }

    /**
     * Handles the zipped result of the two list requests for a screen opened by a URI scheme id.
     */
    private static class CombinedObserver implements Observer<Combined> {
        private WeakReference<MovieSeancesFragment> mWeakThis;

        CombinedObserver(MovieSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            MovieSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                LOGGER.i("Movies request fail");
                // Failure handling is left to the base fragment's loadingFailed.
                thiz.loadingFailed(thiz.getContext(), (Exception) e, true, null);
            }
        }

        @Override
        public void onNext(Combined combined) {
            MovieSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                MovieInfoResponse[] moviesWeek = combined.moviesWeek;
                MovieInfoResponse[] moviesSoon = combined.moviesSoon;
                ArrayList<MovieInfoResponse> moviesWeekArray = new ArrayList<>(Arrays.asList(moviesWeek));
                ArrayList<MovieInfoResponse> moviesSoonArray = new ArrayList<>(Arrays.asList(moviesSoon));
                LOGGER.i("Movies request success");
                Integer urlSchemesMovieId = BundleManager.getUriSchemeId(thiz.getActivity());
                if (urlSchemesMovieId != null) {
                    moviesWeekArray.addAll(moviesSoonArray);
                    for (MovieInfoResponse movie : moviesWeekArray) {
                        if (movie.getId() == urlSchemesMovieId.intValue()) {
                            Intent intent = thiz.getActivity().getIntent();
                            BundleManager.toBundle(intent, movie);
                            thiz.getActivity().invalidateOptionsMenu();
                            thiz.setMovieInfo(movie);
                            thiz.showBlindView(false);
                            return;
                        }
                    }
                    ActivityHelper.startSplashActivity(thiz.getActivity());
                }
            } else {
                LOGGER.i("Fragment not added to activity");
            }
        }
    }

    /**
     * Combiner for Observable.zip; it only pairs the two arrays without changing them.
     */
    private static class CombinedFunc2 implements Func2<MovieInfoResponse[], MovieInfoResponse[], Combined> {

        @Override
        public Combined call(MovieInfoResponse[] moviesWeekObservable, MovieInfoResponse[] moviesSoonObservable) {
            Combined combined = new Combined();
            combined.moviesWeek = moviesWeekObservable;
            combined.moviesSoon = moviesSoonObservable;
            return combined;
        }
    }

    private static class Combined {
        MovieInfoResponse[] moviesWeek;
        MovieInfoResponse[] moviesSoon;
    }

    // =============================================================================================
    // Inner classes for DataPickerDialog
    // =============================================================================================
    private static class DatePickerDialogOnDateSetListener implements DatePickerDialog.OnDateSetListener {
        private WeakReference<MovieSeancesFragment> mWeakThis;

        DatePickerDialogOnDateSetListener(MovieSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            MovieSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mSelectedDay = dayOfMonth;
                thiz.mSelectedMonth = monthOfYear;
                thiz.mSelectedYear = year;
                thiz.mIsDateSettedFromCalendar = true;
                Calendar calendar = Calendar.getInstance();
                if (Build.VERSION.SDK_INT >= 21) {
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
                    thiz.setDate(calendar, false);
                    // After picking the date in the calendar APIs 19- 20,
                    // the onDataSet is called twice -
                    // when you get up from the calendar on the device OS 19-20
                } else {
                    // The isShown check drops the extra call described above; API 15 devices are
                    // let through without it.
                    if (view.isShown() || Build.VERSION.SDK_INT == 15) { // used for device with api 15
                        calendar.set(year, monthOfYear, dayOfMonth);
                        thiz.setDate(calendar, false);
                    }
                }
            }
        }
    }

    // =============================================================================================
    // Inner classes for AlarmButtonClick
    // =============================================================================================
    private static class AlarmButtonClickListener implements MovieSeancesViewPagerFragment.AlarmButtonClickListener {
        private WeakReference<MovieSeancesFragment> mWeakThis;

        AlarmButtonClickListener(MovieSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void updateAlarmButton(boolean activate) {
            MovieSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                ViewPagerAdapter adapter = (ViewPagerAdapter) thiz.mViewPager.getAdapter(); // here can't be null
                // buttons where alarm was activated are custom buttons
                int fragmentIndex;
                // Example: with seven pages and tab 6 selected, page 6 itself is used as the
                // "next" page and page 5 as the previous one; with tab 2 selected, pages 3 and 1
                // are used.
                if (adapter.getCount() == (thiz.mBeforeSelectedTabIndex + 1)) {
                    // skip calendar tab
                    fragmentIndex = thiz.mBeforeSelectedTabIndex;
                } else {
                    fragmentIndex = thiz.mBeforeSelectedTabIndex + 1;
                }
                MovieSeancesViewPagerFragment nextFragment = adapter.getFragment(fragmentIndex);
                switch (thiz.mBeforeSelectedTabIndex) {
                    // Tab 0 has no previous page, so only the next page is updated.
                    case 0:
                        if (activate) {
                            activateAlarm(nextFragment);
                        } else {
                            deActivateAlarm(nextFragment);
                        }
                        break;
                    default:
                        MovieSeancesViewPagerFragment previousFragment = adapter.getFragment(thiz.mBeforeSelectedTabIndex - 1);
                        if (activate) {
                            activateAlarm(previousFragment);
                            activateAlarm(nextFragment);
                        } else {
                            deActivateAlarm(nextFragment);
                            deActivateAlarm(previousFragment);
                        }
                        break;
                }
            }
        }

        private void activateAlarm(MovieSeancesViewPagerFragment fragment) {
            fragment.setAlarmActivated();
        }

        private void deActivateAlarm(MovieSeancesViewPagerFragment fragment) {
            fragment.setAlarmDeactivated();
        }
    }


    // =============================================================================================
    // Inner classes for Tab
    // =============================================================================================
    private static class TabSelectedListener implements TabLayout.OnTabSelectedListener {
        private WeakReference<MovieSeancesFragment> mWeakThis;

        TabSelectedListener(MovieSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            MovieSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                int tabIndex = tab.getPosition();
                // The calendar tab has no page behind it. Selecting it opens the dialog and then
                // selects the previous tab again, so the calendar tab never stays selected.
                if (tabIndex == thiz.mViewPager.getAdapter().getCount()) {
                    thiz.openCalendar();
                    final TabLayout.Tab beforeSelectedTab = thiz.mTabLayout.getTabAt(thiz.mBeforeSelectedTabIndex);
                    Assert.assertNotNull(beforeSelectedTab);
                    // Posted, because the pager's own tab listener runs after this one: it asks the
                    // pager for the calendar index, which moves the pager, and with it the selected
                    // tab, to the last page.
                    thiz.mTabLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            beforeSelectedTab.select();
                        }
                    });
                } else {
                    // A page tab becomes the new return target, and the pager follows it.
                    thiz.mBeforeSelectedTabIndex = tabIndex;
                    thiz.mViewPager.setCurrentItem(thiz.mBeforeSelectedTabIndex);
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    }

    // =============================================================================================
    // Inner classes for ExpandableList
    // =============================================================================================
    private static class GroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
        private WeakReference<MovieSeancesFragment> mWeakThis;

        GroupCollapseListener(MovieSeancesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onGroupCollapse(int groupPosition) {
            MovieSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mTabLayout.setVisibility(View.VISIBLE);
                thiz.mViewPager.setVisibility(View.VISIBLE);
            }
        }
    }

    // =============================================================================================
    // Inner classes for MovieLongDescriptionView
    // =============================================================================================
    private static class ChildExpandListener implements MovieLongDescriptionAdapter.OnChildExpandedListener {
        private AppBarLayout appBarLayout;
        private WeakReference<MovieSeancesFragment> mWeakThis;

        ChildExpandListener(MovieSeancesFragment thiz, AppBarLayout appBarLayout) {
            mWeakThis = new WeakReference<>(thiz);
            this.appBarLayout = appBarLayout;
        }

        @Override
        public void onChildExpand(int expandableViewHeight) {
            MovieSeancesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                int windowHeight = thiz.getResources().getDisplayMetrics().heightPixels;
                int trailerHeight = thiz.mMovieTrailerView.getMeasuredHeight();
                int tabsAndViewPagerVisibleHeight = windowHeight - trailerHeight - expandableViewHeight;
                // Hides the tabs and pager when less than a third of the window is left for them.
                // Example: window 1800, trailer 600 and text 700 leave 500, which is below 600, so
                // they hide; text 500 leaves 700 and they stay. Hiding also collapses the app bar
                // with animation; nothing is shown again here, since GroupCollapseListener does
                // that.
                if (tabsAndViewPagerVisibleHeight < (windowHeight / 3)) {
                    thiz.mTabLayout.setVisibility(View.GONE);
                    thiz.mViewPager.setVisibility(View.GONE);
                    if (appBarLayout != null) {
                        appBarLayout.setExpanded(false, true);
                    }
                }
            }
        }
    }
}
