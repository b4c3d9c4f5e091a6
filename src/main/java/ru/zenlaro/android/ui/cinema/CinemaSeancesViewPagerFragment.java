/*
 * Shows one day's seances for a single cinema inside a pager page, plus an ad banner. On start,
 * updateData decides whether night mode applies and makeRequest zips the cinema schedule, the
 * city's movie list, the city's cinemas and subway stations (and in night mode the previous day's
 * schedule) into one Combined value. CombinedObserver then filters the cinema's schedules down to
 * seances that have not started yet and either fills the recycler adapter or shows an unavailable
 * message. Nothing is requested until setSeancesDate has supplied a date. Every listener class
 * holds the fragment weakly and acts only while it is still added.
 */
package ru.zenlaro.android.ui.cinema;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import junit.framework.Assert;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.AdfoxManager;
import ru.zenlaro.android.App;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.notification.ScheduleClient;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.enums.SortMoviesBy;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.SeancesResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.dialogs.error.ErrorModalDialog;
import ru.zenlaro.android.ui.movie.SeancesRecyclerAdapter;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func4;
import rx.functions.Func5;

public class CinemaSeancesViewPagerFragment extends BaseFragment {

    /**
     * Supplied by setSeancesNetworkFailObserver; the error dialog's retry calls its reloadData
     * rather than reloading this page alone.
     */
    private CinemaSeancesFragment.CinemaSeancesNetworkFailObserver mCinemaSeancesNetworkFailObserver;

    private RecyclerView mCinemaSeancesRecyclerView;
    private SeancesRecyclerAdapter mSeancesRecyclerAdapter;

    private ScheduleClient mScheduleClient;

    /**
     * Day this page shows; while it is null updateData does nothing, so no request is made.
     */
    private Calendar mSeancesDate;
    /**
     * Previous day when night mode applies, otherwise null; a non-null value selects the
     * five-source zip in makeRequest and the night branch in onNext.
     */
    private Calendar mNightSeancesDate;

    /**
     * Rebuilt empty at the start of each onNext and appended to by checkSeancesAvailability.
     */
    private List<Seances> mSeancesInCinema;
    private HashMap<Integer, SubwayStationResponse> mSubwayStations;

    private ProgressBar mProgressBar;
    private AppCompatButton mNoSeancesRetryButton;
    private LinearLayoutCompat mNoSeancesShortHeaderRetryLayout;
    private AppCompatTextView mUnavailableSeancesTitle;
    private AdFoxView mAdFoxView;

    /**
     * Latest request subscription; retry attempts overwrite it through
     * CombinedResponseRetrySubscription, so onStop cancels whichever attempt is current.
     */
    private Subscription mCombinedResponseSubscription;

    /**
     * Holds the fragment weakly so the button does not keep a detached fragment alive, and reloads
     * only this page while it is still added.
     */
    private static class OnRetryButtonClickListener implements View.OnClickListener {

        private WeakReference<CinemaSeancesViewPagerFragment> mWeakThis;

        OnRetryButtonClickListener(CinemaSeancesViewPagerFragment aThis) {
            mWeakThis = new WeakReference<>(aThis);
        }

        @Override
        public void onClick(View v) {
            CinemaSeancesViewPagerFragment aThis = mWeakThis.get();
            if (aThis != null && aThis.isAdded()) {
                aThis.updateData();
            }
        }
    }

    /**
     * The retry delegates to the parent observer's reloadData; cancel leaves the screen as it is.
     */
    private static class ErrorModalDialogListener implements ErrorModalDialog.Listener {

        private WeakReference<CinemaSeancesViewPagerFragment> mWeakThis;

        ErrorModalDialogListener(CinemaSeancesViewPagerFragment aThis) {
            mWeakThis = new WeakReference<>(aThis);
        }

        @Override
        public void onRetry() {
            CinemaSeancesViewPagerFragment aThis = mWeakThis.get();
            if (aThis != null && aThis.isAdded()) {
                aThis.getSeancesNetworkFailObserver().reloadData();
            }
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Receives the Subscription of each retry attempt from RequestHelper so that onStop can
     * unsubscribe the attempt that is actually running.
     */
    private static class CombinedResponseRetrySubscription implements SubscriptionObserver {

        private WeakReference<CinemaSeancesViewPagerFragment> mWeakThis;

        CombinedResponseRetrySubscription(CinemaSeancesViewPagerFragment aThis) {
            mWeakThis = new WeakReference<>(aThis);
        }

        @Override
        public void onSubscription(Subscription s) {
            CinemaSeancesViewPagerFragment aThis = mWeakThis.get();
            if (aThis != null && aThis.isAdded()) {
                aThis.mCombinedResponseSubscription = s;
            }
        }
    }

    /**
     * Consumes the single zipped result; onCompleted has nothing to do because all work happens in
     * onNext or onError.
     */
    private static class CombinedObserver implements Observer<Combined> {

        private WeakReference<CinemaSeancesViewPagerFragment> mWeakThis;

        CombinedObserver(CinemaSeancesViewPagerFragment aThis) {
            mWeakThis = new WeakReference<>(aThis);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            CinemaSeancesViewPagerFragment aThis = mWeakThis.get();
            if (aThis != null && aThis.isAdded()) {
                // The retry header is shown for every failure except a failed registration, while
                // loadingFailed runs in both cases with registration checking on.
                Exception ex = (Exception) e;
                if (!Utils.isRegistrationFailed(ex)) {
                    aThis.showErrorMessage();
                }
                aThis.loadingFailed(ex, true);
            }
        }

        @Override
        public void onNext(Combined response) {
            CinemaSeancesViewPagerFragment aThis = mWeakThis.get();
            if (aThis != null && aThis.isAdded()) {
                SeancesResponse[] seancesResponse = response.seancesResponses;
                MovieInfoResponse[] movieInfoResponse = response.movieInfoResponses;
                CinemaInfoResponse[] cinemaInfoResponse = response.cinemaResponses;
                SubwayStationResponse[] subwayStationsResponse = response.subwayStationResponses;

                // Copied into an ArrayList because initializeAdFox takes that type.
                ArrayList<CinemaInfoResponse> cinemas = new ArrayList<>(Arrays.asList(cinemaInfoResponse));

                aThis.initializeAdFox(cinemas);

                // Reset before any check, since checkSeancesAvailability appends to this list and
                // would otherwise mix in results from an earlier load.
                aThis.mSeancesInCinema = new ArrayList<>();
                aThis.mSubwayStations = Tools.toHashMap(subwayStationsResponse);

                // Key from the shown day's year and day of year; for example, the 2nd of February
                // gives day of year 33. The night branch replaces it with the previous day's
                // values.
                String keyToSetMovies = String.format(aThis.getString(R.string.movie_key_formatter),
                        aThis.mSeancesDate.get(Calendar.YEAR), aThis.mSeancesDate.get(Calendar.DAY_OF_YEAR));

                // Night mode tries the previous day first; if any of its seances remain, that day
                // is shown and the regular day is not checked at all.
                if (aThis.mNightSeancesDate != null) {
                    SeancesResponse[] nightSeancesResponse = response.nightSeancesResponses;
                    boolean areSeancesAvailable = aThis.checkSeancesAvailability(nightSeancesResponse, movieInfoResponse, aThis.mNightSeancesDate);
                    if (areSeancesAvailable) {
                        keyToSetMovies = String.format(aThis.getString(R.string.movie_key_formatter),
                                aThis.mNightSeancesDate.get(Calendar.YEAR), aThis.mNightSeancesDate.get(Calendar.DAY_OF_YEAR));
                        // The adapter receives the night date, so the schedules it shows are dated
                        // to the previous day.
                        loadingSucceeded(aThis, aThis.mNightSeancesDate, true, keyToSetMovies);
                        return;
                    }
                }

                // Reached when night mode is off or found nothing. The list is still empty here,
                // because the night check returns false only when it added nothing.
                boolean areSeancesAvailable = aThis.checkSeancesAvailability(seancesResponse, movieInfoResponse, aThis.mSeancesDate);
                loadingSucceeded(aThis, aThis.mSeancesDate, areSeancesAvailable, keyToSetMovies);
            }
        }

        /**
         * Switches between the filled list and the unavailable title, and hides the progress bar
         * in both cases.
         */
        private void loadingSucceeded(CinemaSeancesViewPagerFragment aThis, Calendar currentDate,
                                      boolean areSeancesAvailable, String keyToSetMovies) {
            if (areSeancesAvailable) {
                aThis.mUnavailableSeancesTitle.setVisibility(View.GONE);
                aThis.mSeancesRecyclerAdapter.refill(aThis.mSeancesInCinema, aThis.mSubwayStations);
                aThis.mSeancesRecyclerAdapter.setCurrentDate(currentDate);
                aThis.mProgressBar.setVisibility(View.GONE);
                aThis.mCinemaSeancesRecyclerView.setVisibility(View.VISIBLE);
            } else {
                aThis.mUnavailableSeancesTitle.setText(aThis.getString(R.string.schedule_is_temporarily_unavailable));
                aThis.mCinemaSeancesRecyclerView.setVisibility(View.GONE);
                aThis.mUnavailableSeancesTitle.setVisibility(View.VISIBLE);
                aThis.mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cinema_seances_view_pager, container, false);
    }

    /**
     * Binds the views; the layout manager set here is replaced in onActivityCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mCinemaSeancesRecyclerView = (RecyclerView) view.findViewById(R.id.cinema_seances_recycler_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar_in_pager);

        mCinemaSeancesRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mCinemaSeancesRecyclerView.setLayoutManager(layoutManager);

        mUnavailableSeancesTitle = (AppCompatTextView) view.findViewById(R.id.no_seances_title);
        mNoSeancesRetryButton = (AppCompatButton) view.findViewById(R.id.no_Seances_retry_button);
        mNoSeancesRetryButton.setOnClickListener(new OnRetryButtonClickListener(this));

        mNoSeancesShortHeaderRetryLayout = (LinearLayoutCompat) view.findViewById(R.id.no_seances_short_header_retry_layout);
    }

    /**
     * Binds the schedule service and creates the adapter for the cinema taken from the activity's
     * bundle. The date passed here may still be null and is set again in loadingSucceeded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mScheduleClient = new ScheduleClient(getActivity());
        mScheduleClient.doBindService();

        CinemaInfoResponse cinema = BundleManager.getCinema(getActivity());

        mSeancesRecyclerAdapter = new SeancesRecyclerAdapter(true, true, cinema, "cinema");

        mSeancesRecyclerAdapter.setCurrentDate(mSeancesDate);

        mCinemaSeancesRecyclerView.setAdapter(mSeancesRecyclerAdapter);

        mCinemaSeancesRecyclerView.setHasFixedSize(true);

        // A fresh layout manager replaces the one set in onViewCreated.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mCinemaSeancesRecyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Loads on every start, pairing with onStop, which cancels the request.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    /**
     * Unbinds the schedule service, cancels the request in flight and stops the adapter's bitmap
     * loading before the fragment stops.
     */
    @Override
    public void onStop() {
        if (mScheduleClient != null) {
            mScheduleClient.doUnbindService();
        }
        if (mCombinedResponseSubscription != null &&
                !mCombinedResponseSubscription.isUnsubscribed()) {
            mCombinedResponseSubscription.unsubscribe();
        }
        if (mSeancesRecyclerAdapter != null) {
            mSeancesRecyclerAdapter.unsubscribeBitmap();
        }
        super.onStop();
    }

    /**
     * Drops view references and the button listener. Because mSeancesDate is also cleared, any
     * later updateData call is a no-op until a date is set again.
     */
    @Override
    public void onDestroy() {
        mScheduleClient = null;
        if (mNoSeancesRetryButton != null) {
            mNoSeancesRetryButton.setOnClickListener(null);
        }
        mNoSeancesRetryButton = null;
        mNoSeancesShortHeaderRetryLayout = null;
        mCinemaSeancesRecyclerView = null;
        mAdFoxView = null;
        mSeancesRecyclerAdapter = null;
        mSeancesDate = null;
        mProgressBar = null;
        mUnavailableSeancesTitle = null;
        super.onDestroy();
    }

    /**
     * Resets the visible state to loading, works out night mode from the current hour, then fires
     * makeRequest.
     */
    @Override
    protected void updateData() {
        super.updateData();
        if (mSeancesDate != null) {
            mUnavailableSeancesTitle.setVisibility(View.GONE);
            mNoSeancesShortHeaderRetryLayout.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            // The locale only affects the calendar's conventions; the current time is read in the
            // device's default time zone.
            Calendar calendar = Calendar.getInstance(new Locale("ru", "RU"));
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

            // Hours 0 to 5, so night mode runs until 05:59. For example, at 03:15 the hour is 3
            // and this is true, while at 06:00 it is false.
            boolean seancesAtNight = (currentHour <= 5);

            // Night mode also needs the shown page to fall on today (year and day of year); other
            // pages never query the previous day.
            seancesAtNight = seancesAtNight && mSeancesDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
                    && mSeancesDate.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);

            // Early in the morning the previous day's late seances are still running
            if (seancesAtNight) {
                // Cloned so that moving back a day leaves mSeancesDate untouched. Adding -1 to
                // DAY_OF_MONTH rolls over the month, so the 1st of March becomes the last day of
                // February.
                mNightSeancesDate = (Calendar) mSeancesDate.clone();
                mNightSeancesDate.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                mNightSeancesDate = null;
            }
            makeRequest();
        }
    }

    /**
     * Goes through the base class load and then the same path as a manual retry.
     */
    @Override
    public void loadData() {
        super.loadData();
        updateData();
    }

    /**
     * Stores the given Calendar as is; it must be set before onStart for any request to be made.
     */
    public void setSeancesDate(Calendar seancesDate) {
        mSeancesDate = seancesDate;
    }

    private CinemaSeancesFragment.CinemaSeancesNetworkFailObserver getSeancesNetworkFailObserver() {
        return mCinemaSeancesNetworkFailObserver;
    }

    public void setSeancesNetworkFailObserver(CinemaSeancesFragment.CinemaSeancesNetworkFailObserver observer) {
        mCinemaSeancesNetworkFailObserver = observer;
    }

    /**
     * Shows the short retry header instead of the list; the unavailable title keeps whatever
     * visibility it had.
     */
    private void showErrorMessage() {
        mProgressBar.setVisibility(View.GONE);
        mCinemaSeancesRecyclerView.setVisibility(View.GONE);
        mNoSeancesShortHeaderRetryLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hands the failure to BaseFragment along with a dialog listener whose retry reloads through
     * the parent observer.
     */
    private void loadingFailed(Exception failException, boolean checkRegistration) {
        super.loadingFailed(getContext(), failException, checkRegistration, null,
                new ErrorModalDialogListener(this));
    }

    /**
     * Holder for one zipped emission; nightSeancesResponses is null when night mode is off.
     */
    private static class Combined {
        CinemaInfoResponse[] cinemaResponses;
        SeancesResponse[] seancesResponses;
        SeancesResponse[] nightSeancesResponses;
        MovieInfoResponse[] movieInfoResponses;
        SubwayStationResponse[] subwayStationResponses;
    }

    /**
     * Joins the four day-mode sources in zip order and leaves the night slot null.
     */
    private static class CombinedFunc4 implements Func4<SeancesResponse[], MovieInfoResponse[], CinemaInfoResponse[], SubwayStationResponse[], Combined> {
        @Override
        public Combined call(SeancesResponse[] seancesResponse, MovieInfoResponse[] movieInfoResponse,
                             CinemaInfoResponse[] cinemaInfoResponse, SubwayStationResponse[] subwayStationsResponse) {
            Combined combined = new Combined();
            combined.nightSeancesResponses = null;
            combined.movieInfoResponses = movieInfoResponse;
            combined.seancesResponses = seancesResponse;
            combined.cinemaResponses = cinemaInfoResponse;
            combined.subwayStationResponses = subwayStationsResponse;
            return combined;
        }
    }

    /**
     * The argument order matches the zip call in makeRequest: day schedules, movies, night
     * schedules, cinemas, subway stations.
     */
    private static class CombinedFunc5 implements Func5<SeancesResponse[], MovieInfoResponse[], SeancesResponse[], CinemaInfoResponse[], SubwayStationResponse[], Combined> {
        @Override
        public Combined call(SeancesResponse[] seancesResponse, MovieInfoResponse[] movieInfoResponse,
                             SeancesResponse[] cinemaNightSchedules, CinemaInfoResponse[] cinemaInfoResponse, SubwayStationResponse[] subwayStationsResponse) {
            Combined combined = new Combined();
            combined.nightSeancesResponses = cinemaNightSchedules;
            combined.movieInfoResponses = movieInfoResponse;
            combined.seancesResponses = seancesResponse;
            combined.cinemaResponses = cinemaInfoResponse;
            combined.subwayStationResponses = subwayStationsResponse;
            return combined;
        }
    }

    /**
     * Builds one observable per source and zips them, so the observer gets a single Combined only
     * after every source has emitted. An error from any source fails the whole request.
     */
    private void makeRequest() {
        IdParameters cityId = PreferencesManager.getCity(getActivity());
        // With no city selected, the JUnit assertion throws instead of sending requests without a
        // city.
        Assert.assertNotNull(cityId);
        CinemaInfoResponse cinema = BundleManager.getCinema(getActivity());
        // Day, month, then four-digit year with no separators; the 5th of March gives "0503"
        // followed by the year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.US);
        String date = simpleDateFormat.format(mSeancesDate.getTime());
        Integer idGenre = BundleManager.getGenre(getActivity());
        Observable<SeancesResponse[]> cinemaSchedulesObservable = RestClient.getCinemaSchedules(cinema.getId(), date);
        // Movies for the city, date and genre, sorted by show count; checkSeancesAvailability
        // later uses this list to decide which movies may appear.
        Observable<MovieInfoResponse[]> movieWeekObservable = RestClient.getMovies(SortMoviesBy.ShowCount.getValue(),
                null, cityId.getId(), date, null, null, idGenre);
        Observable<CinemaInfoResponse[]> cinemasObservable = RestClient.getCinemas(null, cityId.getId(), null);
        Observable<SubwayStationResponse[]> subwaysObservable = RestClient.getCitySubwayStations(cityId.getId());
        Observable<Combined> responseObservable;
        // Night mode adds a fifth request for the same cinema, dated to the previous day.
        if (mNightSeancesDate != null) {
            date = simpleDateFormat.format(mNightSeancesDate.getTime());
            Observable<SeancesResponse[]> cinemaNightSchedulesObservable = RestClient.getCinemaSchedules(cinema.getId(), date);
            responseObservable = Observable.zip(cinemaSchedulesObservable, movieWeekObservable,
                    cinemaNightSchedulesObservable, cinemasObservable, subwaysObservable, new CombinedFunc5());
        } else {
            responseObservable = Observable.zip(cinemaSchedulesObservable, movieWeekObservable,
                    cinemasObservable, subwaysObservable, new CombinedFunc4());
        }
        // subscribeWithRetry returns the first subscription, and later attempts are reported
        // through the retry callback.
        mCombinedResponseSubscription = RequestHelper.subscribeWithRetry(responseObservable,
                new CombinedObserver(this), new CombinedResponseRetrySubscription(this));
    }

    /**
     * Creates a banner only when the cinema is known and no banner exists or the current one is
     * not shown, so repeated loads do not replace a visible banner. The size is the screen width
     * with a 640:200 ratio; for example, a width of 1080 gives a height of 200 * 1080 / 640 = 337
     * after integer division.
     */
    public void initializeAdFox(ArrayList<CinemaInfoResponse> cinemas) {
        Point point = new Point();

        getActivity().getWindowManager()
                .getDefaultDisplay()
                .getSize(point);

        CinemaInfoResponse cinema = BundleManager.getCinema(getActivity());

        if (cinema != null && (mAdFoxView == null || !mAdFoxView.isShown())) {
            String adFoxServiceUrl = Config.getAdFoxServiceUrl()
                    + AdfoxManager.additionalParametersWithCinema(getActivity(),
                    getString(R.string.cinema_page_banner), cinemas, String.valueOf(cinema.getId()));

            // Created with the application context, not the activity.
            mAdFoxView = new AdFoxView(App.getAppContext(), adFoxServiceUrl, point.x, 200 * point.x / 640, false);

            mAdFoxView.loadBannerData();

            mAdFoxView.setOnImageLoadedListener(new AdFoxViewOnImageLoadedListener(this));
            mAdFoxView.setOnBannerClickListener(new AdFoxViewOnBannerClickListener(this));
        }
    }

    /**
     * Once the image loads, shows the banner only if it has ad data, hands it to the adapter and
     * refreshes the whole list. It returns true only when it handled the event.
     */
    private static class AdFoxViewOnImageLoadedListener implements AdFoxView.OnImageLoadedListener {

        private WeakReference<CinemaSeancesViewPagerFragment> mWeakThis;

        AdFoxViewOnImageLoadedListener(CinemaSeancesViewPagerFragment aThis) {
            mWeakThis = new WeakReference<>(aThis);
        }

        @Override
        public boolean onImageLoaded(AdFoxView adFoxView) {
            CinemaSeancesViewPagerFragment aThis = mWeakThis.get();
            boolean result;
            if (aThis != null && aThis.isAdded()
                    && aThis.mAdFoxView.getAdFoxData() != null) {
                aThis.mAdFoxView.showBanner();
                aThis.mSeancesRecyclerAdapter.setAdFoxView(aThis.mAdFoxView);
                aThis.mSeancesRecyclerAdapter.notifyDataSetChanged();
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    /**
     * Opens the banner's target through AdfoxManager while the fragment is attached; it returns
     * false when there is no activity to use.
     */
    private static class AdFoxViewOnBannerClickListener implements AdFoxView.OnBannerClickListener {

        private WeakReference<CinemaSeancesViewPagerFragment> mWeakThis;

        AdFoxViewOnBannerClickListener(CinemaSeancesViewPagerFragment aThis) {
            mWeakThis = new WeakReference<>(aThis);
        }

        @Override
        public boolean onBannerClick(AdFoxView adFoxView) {
            CinemaSeancesViewPagerFragment aThis = mWeakThis.get();
            boolean result;
            if (aThis != null && aThis.isAdded()) {
                AdfoxManager.openUrlForAdfox(adFoxView, aThis.getActivity());
                result = true;
            } else {
                result = false;
            }
            return result;
        }
    }

    /**
     * Adds to mSeancesInCinema every schedule entry for this cinema whose movie is in the movie
     * list and which still has a seance left. It returns whether the whole list is non-empty, not
     * only whether this call added anything.
     */
    private boolean checkSeancesAvailability(SeancesResponse[] seancesResponse,
                                             MovieInfoResponse[] movieInfoResponse, Calendar seancesDate) {
        // Current time, taken once so that every schedule is compared against the same moment.
        Calendar currentCalendar = Calendar.getInstance(new Locale("ru", "RU"));
        CinemaInfoResponse cinema = BundleManager.getCinema(getActivity());

        // A missing cinema or a missing response counts as no seances, leaving the list unchanged.
        if (cinema == null || movieInfoResponse == null || seancesResponse == null) {
            return false;
        }
        Set<Integer> movies = new HashSet<Integer>();
        for (MovieInfoResponse movieInfo : movieInfoResponse) {
            movies.add(movieInfo.getId());
        }
        for (SeancesResponse seances : seancesResponse) {
            if (seances.getCinema().getId() == cinema.getId()
                    && movies.contains(seances.getMovie().getId())) {
                boolean isAvailableSeances = false;
                // Starts the entry without the incoming schedules; only the remaining ones are
                // added below.
                Seances seancesToAdd = new Seances(seances.getMovie(), seances.getCinema(), seances.getDate());
                for (SeancesResponse.ScheduleInfoShort schedule : seances.getSchedules()) {
                    // Keeps a schedule whose start is at or after the current moment; sessions
                    // that have already started are dropped. An unparseable start counts as now.
                    Date startTime;
                    try {
                        startTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(schedule.getStartTime());
                    } catch (ParseException e) {
                        // This fallback is created after currentCalendar, so it is never earlier
                        // than the reference time and such a schedule always passes the check.
                        startTime = new Date();
                    }
                    // For example, at 19:30 a 19:00 start is dropped, while 19:30 and 21:00 starts
                    // are kept.
                    if (!currentCalendar.getTime().after(startTime)) {
                        seancesToAdd.getSchedules().add(schedule);
                        isAvailableSeances = true;
                    }
                }
                // Movies whose seances have all started are left out entirely rather than added
                // with an empty schedule.
                if (isAvailableSeances) {
                    mSeancesInCinema.add(seancesToAdd);
                }
            }
        }
        return !mSeancesInCinema.isEmpty();
    }
}
