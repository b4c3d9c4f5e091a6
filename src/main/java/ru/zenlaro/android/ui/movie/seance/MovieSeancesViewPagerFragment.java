/*
 * Shows, for one movie and one selected day, the cinemas that still have upcoming showtimes, or an
 * empty panel when there are none. Each start, retry or location change runs makeRequests. It zips
 * the cinemas, schedule, subway-station and language requests into one Combined value; between
 * 00:00 and 05:59 on today's date it also adds the previous day's schedule. CombinedObserver
 * groups the schedules by cinema into mShownSeances, and loadingSucceeded then sorts them, refills
 * the adapter and picks the visible panel. The empty panel can set or clear a reminder for the day
 * before the premiere through the bound ScheduleClient. setTag must be called before
 * onActivityCreated.
 */
package ru.zenlaro.android.ui.movie.seance;

import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import junit.framework.Assert;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.AdfoxManager;
import ru.zenlaro.android.App;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.MovieNotification;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.comparators.SortByAdv;
import ru.zenlaro.android.comparators.SortById;
import ru.zenlaro.android.comparators.SortByLocation;
import ru.zenlaro.android.comparators.SortByName;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.notification.ScheduleClient;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.enums.SortCinemasBy;
import ru.zenlaro.android.restapi.models.LanguageInfo;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.SeancesResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func4;
import rx.functions.Func5;

/**
 * Listens for clicks on two targets, the retry button and the alarm area of the empty panel;
 * onClick tells them apart by view id.
 */
public class MovieSeancesViewPagerFragment extends BaseFragment implements View.OnClickListener {
    private static final Locale LOCALE = new Locale("ru", "RU");
    /**
     * Built when the class loads and shared by every instance, so the app context must already
     * exist at that point; it formats the dates in the empty-panel titles with the short
     * date-selector pattern in the Russian locale.
     */
    private static SimpleDateFormat sFormat = new SimpleDateFormat(App.getAppContext().getString(R.string.date_selector_format_short),LOCALE);
    private MovieSeancesAdapter mAdapter;
    private RecyclerView mCinemaWithTimetableRecyclerView;
    private Calendar mSeancesDate;
    private String mTag;
    /**
     * Null while a request is in flight, since makeRequests clears it first; processResponses then
     * replaces it with a fresh list. The sort and title code checks for null before use.
     */
    private volatile ArrayList<Seances> mShownSeances;
    /**
     * Map built by Tools.toHashMap from the subway response on each processed response, and handed
     * to the adapter on every refill.
     */
    private HashMap<Integer, SubwayStationResponse> mSubwayStations;
    private RecyclerView.LayoutManager mLayoutManager;
    private ProgressBar mProgressBar;
    private AppCompatTextView mNoSeancesTitle;
    private LinearLayoutCompat mNoSeancesLayout;
    private AppCompatButton mNoSeancesRetryButton;
    private LinearLayoutCompat mNoSeancesShortHeaderRetryLayout;
    private AppCompatTextView mNoSeancesClosestTitleTextView;
    private AppCompatTextView mNoSeancesClosestDateTextView;
    private AppCompatTextView mNoSeancesWeWillTellYouTextView;
    private LinearLayoutCompat mNoSeancesAlarmIconWithText;
    private AppCompatImageView mNoSeancesAlarmIcon;
    private AppCompatTextView mNoSeancesAlarmText;
    private Observer mLocationObserver;
    /**
     * When true, updateNoSeancesTitle skips the today and tomorrow wordings and always prints the
     * formatted date.
     */
    private boolean mIsDateSettedFromCalendar;
    private ScheduleClient mScheduleClient;
    /**
     * The day before mSeancesDate, set only when makeRequests runs in the night window for today's
     * date; onNext reads it to decide whether the previous day's schedule is shown first.
     */
    private Calendar mNightSeancesDate;
    private AlarmButtonClickListener mAlarmButtonClickListener;
    /**
     * Latest subscription for the combined request; RetrySubscription may overwrite it, and onStop
     * unsubscribes whatever it holds at that moment.
     */
    private Subscription mResponseSubscription;
    private AdFoxView mAdFoxViewTop;

    /**
     * Holds the fragment weakly, so a banner that finishes loading late neither keeps the fragment
     * alive nor touches views of a detached one; it reports false in that case.
     */
    private static class AdFoxImageViewLoadListener implements AdFoxView.OnImageLoadedListener {
        private WeakReference<MovieSeancesViewPagerFragment> mWeakThis;

        AdFoxImageViewLoadListener(MovieSeancesViewPagerFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public boolean onImageLoaded(AdFoxView adFoxView) {
            MovieSeancesViewPagerFragment thiz = mWeakThis.get();
            boolean handled = false;
            if (thiz != null && thiz.isAdded()) {
                // The adapter receives the banner view only after its image has loaded, and
                // notifyDataSetChanged redraws the list so the banner appears.
                thiz.mAdapter.setAdFoxView(thiz.mAdFoxViewTop);
                thiz.mAdFoxViewTop.showBanner();
                thiz.mAdapter.notifyDataSetChanged();
                handled = true;
            }
            return handled;
        }
    }

    /**
     * Uses the same weak-reference guard; a click counts as handled only when the fragment is
     * attached and AdfoxManager can open the banner's link from its activity.
     */
    private static class OnAdFoxBannerClickListener implements AdFoxView.OnBannerClickListener {
        private WeakReference<MovieSeancesViewPagerFragment> mWeakThis;

        OnAdFoxBannerClickListener(MovieSeancesViewPagerFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public boolean onBannerClick(AdFoxView adFoxView) {
            MovieSeancesViewPagerFragment thiz = mWeakThis.get();
            boolean handled = false;
            if (thiz != null && thiz.isAdded()) {
                AdfoxManager.openUrlForAdfox(adFoxView, thiz.getActivity());
                handled = true;
            }
            return handled;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movie_seances_view_pager, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        mCinemaWithTimetableRecyclerView = (RecyclerView) root.findViewById(R.id.cinema_with_timetable_recycler_view);
        mCinemaWithTimetableRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mCinemaWithTimetableRecyclerView.setLayoutManager(mLayoutManager);

        mProgressBar = (ProgressBar) root.findViewById(R.id.progress_bar_in_pager);
        mNoSeancesTitle = (AppCompatTextView) root.findViewById(R.id.no_seances_title);
        mNoSeancesLayout = (LinearLayoutCompat) root.findViewById(R.id.no_seances_layout);
        mNoSeancesClosestTitleTextView = (AppCompatTextView) root.findViewById(R.id.no_showtimes_closest_title);
        mNoSeancesClosestDateTextView = (AppCompatTextView) root.findViewById(R.id.no_showtimes_closest_date);
        mNoSeancesWeWillTellYouTextView = (AppCompatTextView) root.findViewById(R.id.no_showtimes_we_will_tell_you);
        mNoSeancesAlarmIconWithText = (LinearLayoutCompat) root.findViewById(R.id.no_seances_alarm_icon_with_text);
        // Both clickable targets route to this fragment's onClick; onDestroy detaches both
        // listeners again.
        mNoSeancesAlarmIconWithText.setOnClickListener(this);
        mNoSeancesAlarmIcon = (AppCompatImageView) root.findViewById(R.id.no_seances_alarm_icon);
        mNoSeancesAlarmText = (AppCompatTextView) root.findViewById(R.id.no_seances_alarm_text);
        mNoSeancesRetryButton = (AppCompatButton) root.findViewById(R.id.no_Seances_retry_button);
        mNoSeancesRetryButton.setOnClickListener(this);
        mNoSeancesShortHeaderRetryLayout = (LinearLayoutCompat) root.findViewById(R.id.no_seances_short_header_retry_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bound here and unbound in onStop; setAlarmNotificationDate and onClick use it to
        // schedule and clear reminders.
        mScheduleClient = new ScheduleClient(getActivity());
        mScheduleClient.doBindService();
        mLocationObserver = new MovieSeancesViewPagerFragment.LocationObserver(this);
        // The adapter gets the list, stations, date and tag as they stand now; mShownSeances is
        // still null before the first response, and later data reaches the adapter through refill.
        mAdapter = new MovieSeancesAdapter(getActivity(), mShownSeances, mSubwayStations, mSeancesDate, mTag);

        mCinemaWithTimetableRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before loadData lets a location fix that arrives while loading trigger
        // makeRequests(true). That reload asks for distance order but builds no new banner.
        AppLocationManager.getSharedInstance().addObserver(mLocationObserver);
        loadData();
    }

    @Override
    public void onStop() {
        if (mScheduleClient != null) {
            mScheduleClient.doUnbindService();
        }
        // Unsubscribing keeps a pending combined request from delivering into a stopped fragment;
        // removing the observer stops location changes from causing reloads.
        if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are cleared first, and then every view, data and client field is nulled, so
        // the destroyed instance keeps no references to them.
        if (mNoSeancesAlarmIconWithText != null) {
            mNoSeancesAlarmIconWithText.setOnClickListener(null);
        }
        if (mNoSeancesRetryButton != null) {
            mNoSeancesRetryButton.setOnClickListener(null);
        }
        mAdapter = null;
        mCinemaWithTimetableRecyclerView = null;
        mNoSeancesTitle = null;
        mNoSeancesRetryButton = null;
        mNoSeancesShortHeaderRetryLayout = null;
        mNoSeancesLayout = null;
        mNoSeancesClosestTitleTextView = null;
        mNoSeancesClosestDateTextView = null;
        mNoSeancesWeWillTellYouTextView = null;
        mNoSeancesAlarmIconWithText = null;
        mNoSeancesAlarmIcon = null;
        mNoSeancesAlarmText = null;

        mLayoutManager = null;
        mSeancesDate = null;
        mShownSeances = null;
        mSubwayStations = null;
        mScheduleClient = null;
        mLocationObserver = null;
        mProgressBar = null;
        mAdFoxViewTop = null;
    }

    @Override
    public void loadData() {
        super.loadData();
        // The progress bar hides the other three panels until onNext or onError chooses a new one.
        showProgressBar();
        updateData();
    }

    @Override
    protected void updateData() {
        // A plain reload passes false, so a banner is built when the response arrives;
        // LocationObserver is the only caller that passes true.
        makeRequests(false);
    }

    /**
     * Read by makeRequests on the next load; if it is never set, makeRequests fills it from
     * Utils.getRollingDate.
     */
    public void setSeancesDate(Calendar seancesDate) {
        mSeancesDate = seancesDate;
    }

    /**
     * Handed to the adapter only in onActivityCreated, so a tag set after that point is not seen
     * by the adapter.
     */
    public void setTag(String tag) {
        mTag = tag;
    }

    public void setIsDatePickedFromCalendar(boolean isDateSettedFromCalendar) {
        mIsDateSettedFromCalendar = isDateSettedFromCalendar;
    }

    /**
     * Only unregisters the location observer and returns true; no other back handling happens
     * here.
     */
    @Override
    public boolean onBackPressed() {
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        return true;
    }

    /**
     * Schedules a reminder for the day before the premiere at 14:00:00 and returns the
     * notification, or returns null when the premiere date is null. Example: a premiere at any
     * time on the 20th gives an alarm on the 19th at 14:00:00, in the time zone of
     * Calendar.getInstance.
     */
    private MovieNotification setAlarmNotificationDate(Calendar premiereDate) {
        MovieNotification movieNotification = null;
        if (premiereDate != null) {
            Calendar calendar = Calendar.getInstance();
            // Copying the milliseconds into a new Calendar keeps the movie's own premiere Calendar
            // unchanged by the add and set calls below.
            calendar.setTimeInMillis(premiereDate.getTimeInMillis());
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            final int NOTIFICATION_HOUR_OF_DAY = 14;
            final int NOTIFICATION_MINUTES = 0;
            final int NOTIFICATION_SECONDS = 0;
            calendar.set(Calendar.HOUR_OF_DAY, NOTIFICATION_HOUR_OF_DAY);
            calendar.set(Calendar.MINUTE, NOTIFICATION_MINUTES);
            calendar.set(Calendar.SECOND, NOTIFICATION_SECONDS);
            MovieInfoResponse movie = BundleManager.getMovie(getActivity());
            // The movie comes from the activity's bundle; if it is missing, the assertion fails
            // before anything is scheduled.
            Assert.assertNotNull(movie);
            movieNotification = new MovieNotification(movie, calendar.getTimeInMillis());
            // Passes false as the second argument here, while onClick passes true with a zero-time
            // notification when the reminder is switched off.
            mScheduleClient.setAlarmForNotification(movieNotification, false);
        }
        return movieNotification;
    }

    /**
     * Empty-panel form for a movie whose premiere is still ahead. The title names the premiere
     * date, the closest-date lines are hidden, and the alarm area reflects whether a reminder is
     * saved for this movie id.
     */
    private void showAlarm(int movieId, Calendar premiereDate) {
        Date date = premiereDate.getTime();
        String text = getString(R.string.no_showtimes_since);
        mNoSeancesTitle.setText(String.format(text, sFormat.format(date)));

        mNoSeancesClosestTitleTextView.setVisibility(View.GONE);
        mNoSeancesClosestDateTextView.setVisibility(View.GONE);
        mNoSeancesWeWillTellYouTextView.setVisibility(View.VISIBLE);
        mNoSeancesAlarmIconWithText.setVisibility(View.VISIBLE);
        if (PreferencesManager.isMovieAlarmRecall(getActivity(), movieId)) {
            setAlarmActivated();
        } else {
            setAlarmDeactivated();
        }
    }

    private void updateNoSeancesTitle(Date date) {
        // The today and tomorrow titles need a non-null empty list and a date that was not picked
        // from the calendar. Every other case, including a null list, falls back to the formatted
        // date.
        if(mShownSeances != null && mShownSeances.size() == 0 && Utils.isToday(date) && !mIsDateSettedFromCalendar) {
            mNoSeancesTitle.setText(R.string.no_seances_title_today);
        } else if (mShownSeances != null && mShownSeances.size() == 0 && Utils.isTomorrow(date) && !mIsDateSettedFromCalendar) {
            mNoSeancesTitle.setText(R.string.no_seances_title_tomorrow );
        } else {
            String text = getString(R.string.no_seances_title_format);

            mNoSeancesTitle.setText(String.format(text, sFormat.format(date)));
        }
    }

    /**
     * Hides every optional line of the empty panel, so only the title set by updateNoSeancesTitle
     * remains.
     */
    private void noShowTimes() {
        mNoSeancesClosestTitleTextView.setVisibility(View.GONE);
        mNoSeancesClosestDateTextView.setVisibility(View.GONE);
        mNoSeancesWeWillTellYouTextView.setVisibility(View.GONE);
        mNoSeancesAlarmIconWithText.setVisibility(View.GONE);
    }

    /**
     * Collections.sort is stable, so each later sort decides the order and earlier orders only
     * break its ties. The result puts the SortById favourite order first, then the SortByAdv
     * order, then distance or name. Nothing happens when the list is null.
     */
    private void sortSeances(Calendar seancesDate) {
        if (mShownSeances != null) {
            AppLocationManager locationManager = AppLocationManager.getSharedInstance();

            // Distance ordering needs a current fix; without one, cinemas are ordered by name
            // instead.
            Location location = locationManager.getLocation();
            if (location != null) {
                sortSeancesByLocation(location);
            } else {
                sortSeancesByCinemaName();
            }
            Collections.sort(mShownSeances, new SortByAdv(getContext()));
            sortFavoriteCinemas();
            mAdapter.refill(mShownSeances, seancesDate, mSubwayStations);
        }
    }

    private void sortFavoriteCinemas() {
        // With no saved favourites list the favourite sort is skipped, and the previous order
        // stands.
        List<String> favoriteCinemasList = PreferencesManager.getSavedFavoriteCinemasId(getContext());
        if (favoriteCinemasList != null) {
            Collections.sort(mShownSeances, new SortById(favoriteCinemasList));
        }
    }

    private void sortSeancesByCinemaName() {
        // Callers check for null before calling; the assertion restates that precondition.
        Assert.assertNotNull(mShownSeances);
        Collections.sort(mShownSeances, new SortByName());
    }

    private void sortSeancesByLocation(Location location) {
        Assert.assertNotNull(mShownSeances);
        Collections.sort(mShownSeances, new SortByLocation(location));
    }

    private void showErrorMessage() {
        // A load error shows only the short header with its retry; the other three panels are
        // hidden.
        showNoSeancesShortHeaderRetryLayout();
    }

    private void loadingFailed(Exception failException,
            boolean checkRegistration) {
        // Passes null as the last argument to the base handler; onError, the only caller, always
        // passes true for checkRegistration.
        super.loadingFailed(getContext(), failException, checkRegistration, null);
    }

    private void loadingSucceeded(MovieInfoResponse movie, Calendar seancesDate) {
        // If the list, date or station map is missing, nothing is refilled and the panel shown
        // before stays as it was.
        if(mShownSeances != null && seancesDate != null && mSubwayStations != null) {
            sortSeances(seancesDate);
            mAdapter.refill(mShownSeances, seancesDate, mSubwayStations);
            showCinemaWithTimetableRecyclerView();
            // The recycler view is made visible first, and handleEmptySeances then swaps to the
            // empty panel when no seances remain.
            handleEmptySeances(movie, seancesDate);
        }
    }

    /**
     * Chooses between the non-empty view and two empty-panel forms. Example: premiere on day of
     * year 200, not yet occurred, selected day 190, gives the alarm form. A selected day of 200, a
     * premiere already passed, or no premiere date gives the generic title with the optional lines
     * hidden.
     */
    private void handleEmptySeances(MovieInfoResponse movie, Calendar seancesDate) {
        if (mShownSeances.isEmpty()) {
            boolean isPremiereDateOccurred = Utils.isPremiereDateOccurred(movie, seancesDate);
            Calendar premiereDateRussia = movie.getPremiereDateRussia();
            showNoSeancesLayout();
            if (premiereDateRussia != null) {
                // Only days of year are compared, not years, so a premiere with the same day
                // number as the selected day counts as that day.
                int selectedDayOfYear = seancesDate.get(Calendar.DAY_OF_YEAR);
                int premiereDayOfYear = premiereDateRussia.get(Calendar.DAY_OF_YEAR);
                if (!isPremiereDateOccurred && premiereDayOfYear != selectedDayOfYear) {
                    showAlarm(movie.getId(), premiereDateRussia);
                    return;
                }
            }
            noShowTimes();
            updateNoSeancesTitle(seancesDate.getTime());
        } else {
            // With seances present the empty panel is hidden explicitly, leaving the recycler view
            // as the only visible panel.
            mNoSeancesLayout.setVisibility(View.GONE);
        }
    }

    private void showCinemaWithTimetableRecyclerView() {
        showView(true, false, false, false);
    }

    private void showNoSeancesShortHeaderRetryLayout() {
        showView(false, true, false, false);
    }

    private void showNoSeancesLayout() {
        showView(false, false, true, false);
    }

    private void showProgressBar() {
        showView(false, false, false, true);
    }

    /**
     * Sets all four panels at once, so only those passed true are visible; each of the four
     * callers passes exactly one true flag, which keeps the panels exclusive.
     */
    private void showView(boolean showCinemaWithTimetableRecyclerView, boolean showNoSeancesShortHeaderRetryLayout,
            boolean showNoSeancesLayout, boolean showProgressBar) {
        mCinemaWithTimetableRecyclerView.setVisibility(showCinemaWithTimetableRecyclerView ? View.VISIBLE : View.GONE);
        mNoSeancesShortHeaderRetryLayout.setVisibility(showNoSeancesShortHeaderRetryLayout ? View.VISIBLE : View.GONE);
        mNoSeancesLayout.setVisibility(showNoSeancesLayout ? View.VISIBLE : View.GONE);
        mProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
    }

    private void makeRequests(boolean locationObserverCalled) {
        // Clearing the list first means the title and sort code sees null until the new response
        // has been processed.
        mShownSeances = null;
        if (mSeancesDate == null) {
            // Default date used when the pager never called setSeancesDate.
            mSeancesDate = Utils.getRollingDate(Calendar.getInstance(new Locale("RU_ru")));
        }

        // Up to 5 a.m. the previous day's schedule is requested as well
        Calendar now = Calendar.getInstance(new Locale("ru", "RU"));
        // HOUR_OF_DAY <= 5 covers 00:00 to 05:59. Year and day of year are compared.
        // Example: at 01:30 on the 10th with the 10th selected, the 9th is requested too.
        boolean requestedAtNight = now.get(Calendar.HOUR_OF_DAY) <= 5 && mSeancesDate.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && mSeancesDate.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        // Cloning keeps mSeancesDate unchanged while the copy is moved back one day.
        if (requestedAtNight) {
            mNightSeancesDate = (Calendar) mSeancesDate.clone();
            mNightSeancesDate.add(Calendar.DATE, -1);
        } else {
            mNightSeancesDate = null;
        }

        // Movie and city come from the activity bundle and the preferences; the assertions stop
        // the request when either one is missing.
        MovieInfoResponse movie = BundleManager.getMovie(getActivity());
        Assert.assertNotNull(movie);
        IdParameters cityKey = PreferencesManager.getCity(getActivity());
        Assert.assertNotNull(cityKey);
        Assert.assertNotNull(mSeancesDate);
        int cityKeyId = cityKey.getId();
        int movieId = movie.getId();
        // The API date key has day, month and a four-digit year with no separators; for example,
        // day 7 of month 3 becomes "0703" followed by the year. Locale.US keeps the digits ASCII.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.US);
        String date = simpleDateFormat.format(mSeancesDate.getTime());
        Observable<SeancesResponse[]> movieSchedulesObservable = RestClient.getMovieSchedules(movieId, cityKeyId, date);
        Location location = AppLocationManager.getSharedInstance().getLocation();
        // With a location the cinemas request asks for distance order; without one, both sortBy
        // and the location passed are null.
        String sortBy = null;
        if(location != null) {
            sortBy = SortCinemasBy.Distance.getValue();
        }
        Observable<CinemaInfoResponse[]> cinemasObservable = RestClient.getCinemas(sortBy, cityKeyId, location);

        Observable<SubwayStationResponse[]> subwaysObservable = RestClient.getCitySubwayStations(cityKeyId);
        Observable<LanguageInfo[]> languageObservable = RestClient.getLanguages();

        Observable<Combined> responseObservable;
        // zip waits for one item from every source and fails if any source fails, so the fifth
        // source is added only in the night window. Both functions build the same Combined;
        // CombinedFunc4 leaves the night field null.
        if (mNightSeancesDate != null) {
            date = simpleDateFormat.format(mNightSeancesDate.getTime());
            Observable<SeancesResponse[]> movieNightSchedulesObservable = RestClient.getMovieSchedules(movieId, cityKeyId, date);
            responseObservable = Observable.zip(cinemasObservable, movieSchedulesObservable, subwaysObservable, languageObservable, movieNightSchedulesObservable, new MovieSeancesViewPagerFragment.CombinedFunc5());
        } else {
            responseObservable = Observable.zip(cinemasObservable, movieSchedulesObservable, subwaysObservable, languageObservable, new MovieSeancesViewPagerFragment.CombinedFunc4());
        }
        // The display width sizes the banner that initializeAdfox builds once the response has
        // arrived.
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        // The returned subscription is stored here, and RetrySubscription may later replace it
        // with any subscription the helper reports.
        mResponseSubscription = RequestHelper.subscribeWithRetry(responseObservable,
                new MovieSeancesViewPagerFragment.CombinedObserver(this, movie, size, locationObserverCalled),
                new MovieSeancesViewPagerFragment.RetrySubscription(this));
    }

    /**
     * Compares view ids against the two registered targets; a click from any other view does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == mNoSeancesRetryButton.getId()) {
            loadData();
        } else if(v.getId() == mNoSeancesAlarmIconWithText.getId()) {
            MovieInfoResponse movie = BundleManager.getMovie(getActivity());
            Assert.assertNotNull(movie);
            // Raises the priority of the movie's first genre on every alarm tap, in both
            // directions; getGenres must return at least one element.
            ParseApi.changePriorityGenre(App.getAppContext(), movie.getGenres()[0]);
            // The saved preference decides the direction of the toggle: a saved reminder is
            // removed and cleared, and otherwise a new one is scheduled and saved.
            if (PreferencesManager.isMovieAlarmRecall(getActivity(), movie.getId())) {
                PreferencesManager.removeMovieArarm(getActivity(), movie.getId());
                setAlarmDeactivated();
                if(mAlarmButtonClickListener != null) {
                    mAlarmButtonClickListener.updateAlarmButton(false);
                }
                // The cleared reminder is passed with a zero time and true as the second argument,
                // unlike the false used in setAlarmNotificationDate.
                mScheduleClient.setAlarmForNotification(new MovieNotification(movie, 0L), true);
            } else {
                Calendar premiereDate = movie.getPremiereDateRussia();
                // Without a premiere date nothing else changes, so the tap only updates the genre
                // priority.
                if (premiereDate != null) {
                    MovieNotification movieNotification = setAlarmNotificationDate(premiereDate);
                    if (movieNotification != null) {
                        setAlarmActivated();
                        if(mAlarmButtonClickListener != null) {
                            mAlarmButtonClickListener.updateAlarmButton(true);
                        }
                        // The reminder is saved as a bundle only after it has been scheduled, so
                        // the saved flag that showAlarm reads matches what was scheduled.
                        PreferencesManager.saveMovieAlarm(getActivity(), movieNotification.toBundle());
                    }
                }
            }
        }
    }

    /**
     * isAdded guards getContext and getString, which need an attached fragment; otherwise the call
     * does nothing.
     */
    public void setAlarmActivated() {
        if (isAdded()) {
            int blue = ContextCompat.getColor(getContext(), R.color.alarm_recall_title);
            mNoSeancesAlarmText.setTextColor(blue);
            mNoSeancesAlarmText.setText(getString(R.string.no_seances_alarm_recall));
            mNoSeancesAlarmIcon.setImageResource(R.drawable.ic_alarm_recall);
        }
    }

    public void setAlarmDeactivated() {
        if (isAdded()) {
            int remindTextColor = ContextCompat.getColor(getContext(), R.color.primary);
            // The icon is tinted with the primary colour through SRC_IN only when the configured
            // brand type equals this integer resource; other brands use the icon as it is.
            int brandType = Config.getBrandType();
            int beelineKinoType = getResources().getInteger(R.integer.brand_type_beeline_kino);
            mNoSeancesAlarmText.setTextColor(remindTextColor);
            mNoSeancesAlarmText.setText(getString(R.string.no_showtimes_alarm_remind));
            if (brandType == beelineKinoType) {
                Drawable alarmRemindDrawable = ContextCompat.getDrawable(getContext(), R.mipmap.ic_alarm_remind);
                alarmRemindDrawable.setColorFilter(remindTextColor, PorterDuff.Mode.SRC_IN);
                mNoSeancesAlarmIcon.setImageDrawable(alarmRemindDrawable);
            } else {
                mNoSeancesAlarmIcon.setImageResource(R.mipmap.ic_alarm_remind);
            }
        }
    }

    /**
     * Implemented by the host so that its own alarm button mirrors toggles made from the empty
     * panel; true means a reminder is now set.
     */
    public interface AlarmButtonClickListener {
        void updateAlarmButton(boolean isAlarmSet);
    }

    public void setAlarmButtonClickListener(AlarmButtonClickListener alarmButtonClickListener) {
        mAlarmButtonClickListener = alarmButtonClickListener;
    }

    /**
     * Builds the Combined in night mode; the argument order follows the five-source zip call, with
     * the previous day's schedules last.
     */
    private static class CombinedFunc5 implements Func5<CinemaInfoResponse[], SeancesResponse[], SubwayStationResponse[], LanguageInfo[], SeancesResponse[], Combined> {
        @Override
        public Combined call(CinemaInfoResponse[] cinemaInfoResponse,
                             SeancesResponse[] seancesResponse,
                             SubwayStationResponse[] subwayStationsResponse,
                             LanguageInfo[] languageInfo,
                             SeancesResponse[] nightSeancesResponse) {
            Combined combined = new Combined();
            combined.cinemaInfoResponse = cinemaInfoResponse;
            combined.seancesResponse = seancesResponse;
            combined.subwayStationsResponse = subwayStationsResponse;
            combined.languageInfo = languageInfo;
            combined.nightSeancesResponse = nightSeancesResponse;
            return combined;
        }
    }

    private static class CombinedFunc4 implements Func4<CinemaInfoResponse[], SeancesResponse[], SubwayStationResponse[], LanguageInfo[], Combined> {
        @Override
        public Combined call(CinemaInfoResponse[] cinemaInfoResponse, SeancesResponse[] seancesResponse, SubwayStationResponse[] subwayStationsResponse, LanguageInfo[] languageInfo) {
            Combined combined = new Combined();
            combined.cinemaInfoResponse = cinemaInfoResponse;
            combined.seancesResponse = seancesResponse;
            combined.subwayStationsResponse = subwayStationsResponse;
            combined.languageInfo = languageInfo;
            combined.nightSeancesResponse = null;
            return combined;
        }
    }

    /**
     * Holds one zipped response; nightSeancesResponse is null unless the five-source zip ran.
     */
    private static class Combined {
        CinemaInfoResponse[] cinemaInfoResponse;
        SeancesResponse[] seancesResponse;
        SubwayStationResponse[] subwayStationsResponse;
        LanguageInfo[] languageInfo;
        SeancesResponse[] nightSeancesResponse;
    }

    /**
     * Receives the zipped response for a weakly held fragment and does nothing once the fragment
     * is gone or detached. The cinema read from the bundle at construction turns on filtering:
     * only that cinema's seances are kept, and that object stands for the cinema.
     */
    private static class CombinedObserver implements rx.Observer<Combined> {

        private WeakReference<MovieSeancesViewPagerFragment> mWeakReference;
        private MovieInfoResponse mMovie;
        private Point mSize;
        private boolean mLocationObserverCalled;
        private CinemaInfoResponse mCinemaItemFromCinemaPage;
        private boolean mFilterSeancesByCinema;

        CombinedObserver(MovieSeancesViewPagerFragment thiz,
                         MovieInfoResponse movie, Point size, boolean locationObserverCalled) {
            mWeakReference = new WeakReference<>(thiz);
            mMovie = movie;
            mSize = size;
            mLocationObserverCalled = locationObserverCalled;
            // Read once here, so a cinema put into the bundle later does not affect this request.
            mCinemaItemFromCinemaPage = BundleManager.getCinema(thiz.getActivity());
            mFilterSeancesByCinema = mCinemaItemFromCinemaPage != null;
        }

        @Override
        public void onCompleted() {

        }

        /**
         * Every fragment access is guarded; a registration failure skips the retry header and
         * leaves its handling to the base loadingFailed.
         */
        @Override
        public void onError(Throwable error) {

            MovieSeancesViewPagerFragment thiz = mWeakReference.get();
            if (thiz != null && thiz.isAdded()) {
                Exception ex = (Exception) error;
                if (!Utils.isRegistrationFailed(ex)) {
                    thiz.showErrorMessage();
                }
                thiz.loadingFailed(ex, true);
            }
        }

        /**
         * Processes the night response first when a night date is set. If any of its seances are
         * still upcoming, they are shown with the night date, and today's schedule is left
         * unprocessed.
         */
        @Override
        public void onNext(Combined combined) {
            MovieSeancesViewPagerFragment thiz = mWeakReference.get();
            if (thiz != null && thiz.isAdded()) {
                CinemaInfoResponse[] cinemasResponse = combined.cinemaInfoResponse;
                SeancesResponse[] seancesResponse = combined.seancesResponse;
                SubwayStationResponse[] subwayStationsResponse = combined.subwayStationsResponse;
                LanguageInfo[] languageInfo = combined.languageInfo;
                if (thiz.mNightSeancesDate != null) {
                    SeancesResponse[] nightSeancesResponse = combined.nightSeancesResponse;
                    processResponses(languageInfo, nightSeancesResponse, cinemasResponse, subwayStationsResponse, thiz.mNightSeancesDate);
                    if (!thiz.mShownSeances.isEmpty()) {
                        thiz.loadingSucceeded(mMovie, thiz.mNightSeancesDate);
                        thiz.initializeAdfox(mLocationObserverCalled, cinemasResponse, mSize);
                        return;
                    } else {
                        // Clearing the night date here is what lets the next makeRequests zip only
                        // four sources again. Otherwise mNightSeancesDate stays set until a
                        // request is made outside the night window.
                        thiz.mNightSeancesDate = null;
                    }
                }
                // Reached in normal mode or after an empty night result; today's schedule is
                // processed against mSeancesDate.
                processResponses(languageInfo, seancesResponse, cinemasResponse, subwayStationsResponse, thiz.mSeancesDate);
                thiz.loadingSucceeded(mMovie, thiz.mSeancesDate);
                thiz.initializeAdfox(mLocationObserverCalled, cinemasResponse, mSize);
            }
        }

        /**
         * Rebuilds mSubwayStations, then groups schedules into one Seances per cinema. A schedule
         * is kept only when it is for this movie, at the filter cinema if one is set, on the
         * requested calendar day, and not yet started. The LinkedHashMap keeps cinemas in the
         * order their first kept schedule appears.
         */
        private void processResponses(LanguageInfo[] languageInfoResponseList,
                                      SeancesResponse[] seancesResponse,
                                      CinemaInfoResponse[] cinemasResponse,
                                      SubwayStationResponse[] subwayInfoListResponse,
                                      Calendar requestedSeancesDate) {
            MovieSeancesViewPagerFragment thiz = mWeakReference.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mSubwayStations = Tools.toHashMap(subwayInfoListResponse);
                LinkedHashMap<Integer, Seances> seancesByCinema = new LinkedHashMap<Integer, Seances>();
                // A single copy is shared by every Seances built in this call, so later changes to
                // the requested date do not reach them.
                Calendar rentDate = (Calendar) requestedSeancesDate.clone();
                // now is taken once, so every start time is compared against the same instant.
                Calendar now = Calendar.getInstance(new Locale("ru", "RU"));
                for (SeancesResponse seance: seancesResponse) {
                    for (SeancesResponse.ScheduleInfoShort scheduleInfoShort : seance.getSchedules()) {
                        // Only entries for this fragment's movie count, and the check runs for
                        // each schedule of the entry.
                        if (seance.getMovie().getId() == mMovie.getId()) {
                            int cinemaId = seance.getCinema().getId();
                            if (!mFilterSeancesByCinema || mCinemaItemFromCinemaPage.getId() == cinemaId) {
                                Calendar seanceDate = seance.getDate();
                                // Matching year, month and day of month drops entries returned for
                                // another day; in night mode the previous day's response is
                                // matched against mNightSeancesDate.
                                if (rentDate.get(Calendar.YEAR) == seanceDate.get(Calendar.YEAR) &&
                                        rentDate.get(Calendar.MONTH) == seanceDate.get(Calendar.MONTH) &&
                                        rentDate.get(Calendar.DAY_OF_MONTH) == seanceDate.get(Calendar.DAY_OF_MONTH)) {
                                    // The pattern expects an RFC 822 zone offset such as +0300
                                    // right after the seconds.
                                    SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                                    Date date;
                                    try {
                                        date = form.parse(scheduleInfoShort.getStartTime());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        // An unparsable start time becomes the current moment,
                                        // which is later than now, so that schedule is kept.
                                        date = new Date();
                                    }
                                    // A seance that starts exactly at now is kept; only seances
                                    // strictly in the past are dropped.
                                    if (!now.getTime().after(date)) {
                                        Seances cinemaSeances = seancesByCinema.get(cinemaId);
                                        if (cinemaSeances == null) {
                                            // Without a cinema filter, the cinema is looked up by
                                            // id in the cinemas response; if no entry matches,
                                            // cinema stays null and is passed on as null.
                                            CinemaInfoResponse cinema = null;
                                            if (!mFilterSeancesByCinema) {
                                                for (CinemaInfoResponse cinemaInfoResponse: cinemasResponse) {
                                                    if (cinemaInfoResponse.getId() == cinemaId) {
                                                        cinema = cinemaInfoResponse;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                cinema = mCinemaItemFromCinemaPage;
                                            }
                                            Assert.assertNotNull(seance);
                                            cinemaSeances = new Seances(mMovie, cinema, rentDate);

                                            // The language comes from the first kept schedule of
                                            // each cinema, and later schedules do not change it.
                                            // If the schedule has no language or no id matches, no
                                            // language is set.
                                            if (languageInfoResponseList != null) {
                                                for (LanguageInfo language : languageInfoResponseList) {
                                                    if (scheduleInfoShort.getLanguage() != null && language.getId() == scheduleInfoShort.getLanguage().getId()) {
                                                        cinemaSeances.setLanguage(language);
                                                        break;
                                                    }
                                                }
                                            }
                                            seancesByCinema.put(cinemaId, cinemaSeances);
                                        }

                                        ArrayList<SeancesResponse.ScheduleInfoShort> cinemaScheduleList = cinemaSeances.getSchedules();
                                        cinemaScheduleList.add(scheduleInfoShort);
                                    }
                                }
                            }
                        }
                    }
                }
                // The field is replaced in one assignment, holding one Seances per cinema in
                // first-seen order.
                thiz.mShownSeances = new ArrayList<Seances>(seancesByCinema.values());
            }
        }
    }

    /**
     * Points mResponseSubscription at each subscription the retry helper reports while the
     * fragment is attached, so that onStop cancels the current one.
     */
    private static class RetrySubscription implements SubscriptionObserver {

        private WeakReference<MovieSeancesViewPagerFragment> mWeakThis;

        RetrySubscription(MovieSeancesViewPagerFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }
        @Override
        public void onSubscription(Subscription subscription) {
            MovieSeancesViewPagerFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mResponseSubscription = subscription;
            }
        }
    }

    /**
     * Reloads with locationObserverCalled set to true on each AppLocationManager update, without
     * showing the progress bar first; it does nothing once the fragment is collected or detached.
     */
    private static class LocationObserver implements Observer {

        private WeakReference<MovieSeancesViewPagerFragment> mWeakThis;

        LocationObserver(MovieSeancesViewPagerFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }
        @Override
        public void update(java.util.Observable observable, Object data) {
            MovieSeancesViewPagerFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.makeRequests(true);
            }
        }
    }

    private void initializeAdfox(boolean isLocationObserverCall, CinemaInfoResponse[] cinemasResponse,
            Point size) {
        // The banner is built only on loads that no location update triggered, so a location
        // change does not create a second banner. The height keeps a 640:200 ratio; for example, a
        // width of 1080 gives 1080 * 200 / 640 = 337 after integer division.
        if (!isLocationObserverCall) {
            String bannerUrl = Config.getAdFoxServiceUrl() + AdfoxManager
                    .additionalParameters(getActivity(), getString(R.string.movie_screen_banner),
                            new ArrayList<>(Arrays.asList(cinemasResponse)));
            mAdFoxViewTop = new AdFoxView(App.getAppContext(), bannerUrl, size.x, size.x * 200 / 640, false);
            mAdFoxViewTop.loadBannerData();
            // The banner stays out of the list until its image loads, when
            // AdFoxImageViewLoadListener hands it to the adapter.
            mAdFoxViewTop.setOnImageLoadedListener(new AdFoxImageViewLoadListener(this));
            mAdFoxViewTop.setOnBannerClickListener(new OnAdFoxBannerClickListener(this));
        }
    }
}
