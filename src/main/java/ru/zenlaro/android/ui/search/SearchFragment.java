/*
 * Searches the current city's cinemas and its week and upcoming movies for a query, and lists the
 * matches. On start it fetches subway stations, cinemas and two movie lists in parallel, zips them
 * into one Combined value, and turns that value into matcher lists held in fields. showResult then
 * runs every matcher against the stored query and passes the matches, with the cinemas sorted, to
 * the list adapter. A location change fetches everything again and refreshes the list without the
 * progress overlay. Callbacks hold the fragment through weak references and do nothing once it is
 * no longer added.
 */
package ru.zenlaro.android.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import junit.framework.Assert;

import ru.zenlaro.android.App;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.search.CinemaSearchMatcher;
import ru.zenlaro.android.client.search.MovieSearchMatcher;
import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.comparators.SortByAdv;
import ru.zenlaro.android.comparators.SortById;
import ru.zenlaro.android.comparators.SortByLocation;
import ru.zenlaro.android.comparators.SortByName;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.enums.SortCinemasBy;
import ru.zenlaro.android.restapi.enums.SortMoviesBy;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.movie.FoundMovies;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func4;

public class SearchFragment extends BaseFragment {
    /**
     * Argument key for the query that onActivityCreated reads.
     */
    public static final String SEARCH_TEXT = "search_text";
    private ProgressBar mProgressBar;
    private SearchRecycleAdapter mSearchRecycleAdapter;
    private RecyclerView mSearchRecycleView;
    /**
     * Subscription of the latest request. onStop unsubscribes it, and RetrySubscription can
     * replace it.
     */
    private Subscription mResponseSubscription;
    private String mSearchText;
    private List<MovieSearchMatcher> mMovieMatchers;
    private List<CinemaSearchMatcher> mCinemaMatchers;
    private View mBlindView;
    /**
     * Subway stations by key, null until the first response arrives. The adapter is built with
     * this value in onViewCreated and receives the fresh map on each refill.
     */
    private HashMap<Integer, SubwayStationResponse> mSubwayStationsList;
    private IdParameters mCityKey;
    private Observer mLocationObserver;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * assignMatchers sets both lists, but mCinemaMatchers can still be null when
     * matchersForCinemas returns null.
     */
    private boolean checkMatchers() {
        return mCinemaMatchers != null && mMovieMatchers != null;
    }

    /**
     * Builds one matcher per cinema whose city equals the saved city, in input order. If
     * CinemaSearchMatcher.forCinema returns null for any of those cinemas, the whole result is
     * null. That leaves showResult inactive and makes searchForCinemas() return empty until the
     * next load.
     */
    public List<CinemaSearchMatcher> matchersForCinemas(
            CinemaInfoResponse[] allCinemas,
            HashMap<Integer, SubwayStationResponse> subwayStationsList) {
        List<CinemaSearchMatcher> cinemaSearchMatcherList = new ArrayList<>();
        mCityKey = PreferencesManager.getCity(getContext());
        assert (mCityKey != null);
        int cityId = mCityKey.getId();
        for (CinemaInfoResponse cinema : allCinemas) {
            if (cityId == cinema.getCity()) {
                CinemaSearchMatcher cinemaSearchMatcher = CinemaSearchMatcher
                        .forCinema(cinema, subwayStationsList);
                if (cinemaSearchMatcher == null) {
                    return null;
                }
                cinemaSearchMatcherList.add(cinemaSearchMatcher);
            }
        }
        return cinemaSearchMatcherList;
    }


    /**
     * Keys matchers by movie id in a LinkedHashMap, so a later duplicate replaces the earlier
     * matcher but keeps the first one's position. For example, ids 1, 2, 1 give two matchers in
     * the order 1, 2, and the second id-1 matcher is the one kept. Movies for which forMovie
     * returns null are skipped.
     */
    public List<MovieSearchMatcher> matchersForMovies(List<MovieInfoResponse> allMovies) {
        // filter duplicated movies (sometimes movie can be in soon AND week lists)
        LinkedHashMap<Integer, MovieSearchMatcher> matchers = new LinkedHashMap<>();
        for (MovieInfoResponse movieInfoResponse : allMovies) {
            MovieSearchMatcher movieSearchMatcher = MovieSearchMatcher.forMovie(movieInfoResponse);
            if (movieSearchMatcher != null) {
                matchers.put(movieSearchMatcher.getMovie().getId(), movieSearchMatcher);
            }
        }
        return new ArrayList<>(matchers.values());
    }

    /**
     * onViewCreated has already run at this point, so onQueryTextChange can clear the list. Here
     * the query is only stored; the search itself waits for showResult.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle searchBundle = getArguments();
        if (searchBundle != null) {
            onQueryTextChange(searchBundle.getString(SEARCH_TEXT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchRecycleView =
                (RecyclerView) view.findViewById(R.id.search_recycle_view);
        // mSubwayStationsList is normally still null here; refillAdapter supplies the loaded map
        // later.
        mSearchRecycleAdapter = new SearchRecycleAdapter(getActivity(), mSubwayStationsList);
        mSearchRecycleView.setAdapter(mSearchRecycleAdapter);
        mSearchRecycleView.setHasFixedSize(true);
        mSearchRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));

        Drawable divider = ContextCompat.getDrawable(getContext(), R.drawable.line_divider);
        mSearchRecycleView.addItemDecoration(new SearchItemDivider(divider));

        mBlindView = view.findViewById(R.id.blindView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mLocationObserver = new LocationObserver(this);
    }

    /**
     * While loading, the list is hidden and the blind view covers its area behind the progress
     * bar. Passing false reverses all three changes.
     */
    private void showProgressBar(boolean showProgressBar) {
        if (showProgressBar) {
            mSearchRecycleView.setVisibility(View.GONE);
            mBlindView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mBlindView.setVisibility(View.GONE);
            mSearchRecycleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns empty while no cinema matchers exist; otherwise returns the cinemas matching the
     * stored query.
     */
    public List<CinemaInfoResponse> searchForCinemas() {
        return mCinemaMatchers == null ? Collections.<CinemaInfoResponse>emptyList()
                : searchForCinemas(mCinemaMatchers, mSearchText);
    }

    /**
     * Returns only the matched movies, in matcher order, without how each one matched.
     */
    public List<MovieInfoResponse> searchForMovies() {
        return mMovieMatchers == null ? Collections.<MovieInfoResponse>emptyList()
                : new ArrayList<>(searchForMovies(mMovieMatchers, mSearchText).mMatched.keySet());
    }

    public List<CinemaInfoResponse> searchForCinemas(List<CinemaSearchMatcher> matchers,
                                                     String searchQuery) {
        List<CinemaInfoResponse> matched = new ArrayList<>();
        for (CinemaSearchMatcher csm : matchers) {
            // match must run before matches(), which reports on the query last given to that
            // matcher.
            csm.match(searchQuery);
            if (csm.matches()) {
                matched.add(csm.getCinema());
            }
        }
        return matched;
    }

    /**
     * A movie whose title matches is recorded as Title even if its original title also matches. A
     * movie matching neither way is left out. For example, a query matching only the original
     * title of movie X gives {X: OriginalTitle}.
     */
    private FoundMovies searchForMovies(List<MovieSearchMatcher> matchers,
                                        String searchQuery) {
        LinkedHashMap<MovieInfoResponse, FoundMovies.MatchType> matched = new LinkedHashMap<>();
        for (MovieSearchMatcher m : matchers) {
            m.match(searchQuery);
            if (m.titleMatches()) {
                matched.put(m.getMovie(), FoundMovies.MatchType.Title);
            } else if (m.originalTitleMatches()) {
                matched.put(m.getMovie(), FoundMovies.MatchType.OriginalTitle);
            }
        }
        return new FoundMovies(matched);
    }

    /**
     * Only records the query and clears the shown rows. Results appear only after showResult.
     */
    public void onQueryTextChange(String newText) {
        mSearchText = newText;
        mSearchRecycleView.removeAllViews();
    }


    /**
     * Does nothing until both matcher lists and a query exist. Then it hides the blind view,
     * searches both lists, refills the adapter and jumps back to the first row if any rows exist.
     */
    public void showResult() {
        if (checkMatchers() && mSearchText != null) {
            mBlindView.setVisibility(View.GONE);
            List<CinemaInfoResponse> foundCinemas = searchForCinemas(mCinemaMatchers,
                    mSearchText);
            LinkedHashMap<MovieInfoResponse, FoundMovies.MatchType> foundMovies =
                    searchForMovies(mMovieMatchers, mSearchText).mMatched;
            refillAdapter(foundMovies, foundCinemas);
            if (mSearchRecycleAdapter.getItemCount() > 0) {
                mSearchRecycleView.getLayoutManager().scrollToPosition(0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request code 3 with RESULT_OK, and only when the returned extras report a
        // change in favorite status. It then re-sorts the list and shows the cinema at its new
        // place.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            int cinemaId = data.getIntExtra("cinemaId", -1);
            boolean isFavStatusChanged = data.getBooleanExtra("isFavStatusChanged", false);
            if (isFavStatusChanged) {
                scrollToCinemaPosition(cinemaId);
            }
        }
    }

    /**
     * Sorts foundCinemas in place before handing it over, so a caller holding the list sees the
     * same order as the adapter.
     */
    private void refillAdapter(LinkedHashMap<MovieInfoResponse, FoundMovies.MatchType> foundMovies,
                               List<CinemaInfoResponse> foundCinemas) {
        sortFoundCinemas(foundCinemas);
        mSearchRecycleAdapter.refill(foundMovies, foundCinemas,
                mSubwayStationsList);
    }

    /**
     * Runs both searches again and refills the adapter so the favorites are re-sorted, then finds
     * the cinema's index in that sorted list. The row number adds the count of found movies, which
     * treats the adapter as listing movies first. For example, 3 movies with the cinema at index 2
     * scroll to row 5 with no offset. A cinema missing from the results leaves the scroll
     * unchanged.
     */
    private void scrollToCinemaPosition(int cinemaId) {
        if (cinemaId != 0) {
            LinkedHashMap<MovieInfoResponse, FoundMovies.MatchType> foundMovies =
                    searchForMovies(mMovieMatchers, mSearchText).mMatched;
            List<CinemaInfoResponse> foundCinemas = searchForCinemas(mCinemaMatchers,
                    mSearchText);
            refillAdapter(foundMovies, foundCinemas);
            for (int i = 0; i < foundCinemas.size(); i++) {
                if (foundCinemas.get(i).getId() == cinemaId) {
                    LinearLayoutManager linearLayoutManager =
                            (LinearLayoutManager) mSearchRecycleView.getLayoutManager();
                    int pos = foundMovies.size() + i;
                    linearLayoutManager.scrollToPositionWithOffset(pos, 0);
                    return;
                }
            }
        }
    }

    /**
     * Runs only while the fragment is added. Collections.sort is stable, so each later sort sets
     * the order and the earlier ones only settle its ties. The SortById order over saved favorites
     * wins first, then SortByAdv, then SortByLocation with the current location or SortByName when
     * no location is known.
     */
    private void sortFoundCinemas(List<CinemaInfoResponse> foundCinemas) {
        if (isAdded()) {
            Location location = AppLocationManager.getSharedInstance()
                    .getLocation();
            if (location == null) {
                Collections.sort(foundCinemas, new SortByName());
            } else {
                Collections.sort(foundCinemas, new SortByLocation(location));
            }

            // ADV support
            Collections.sort(foundCinemas, new SortByAdv(getContext()));

            List<String> favCinemas =
                    PreferencesManager.getSavedFavoriteCinemasId(getContext());
            /*Do sorting only if favorites are saved - if not, do nothing*/
            if (favCinemas != null) {
                Collections.sort(foundCinemas, new SortById(favCinemas));
            }
        }
    }

    /**
     * Shows the blind view over the list. Making it clickable lets it take taps instead of the
     * views beneath it.
     */
    public void showEmptyResult() {
        mBlindView.setVisibility(View.VISIBLE);
        mBlindView.setClickable(true);
    }

    /**
     * Applies the stored query again, which clears old rows, then removes the loading overlay.
     */
    @Override
    protected void loadingSucceeded() {
        super.loadingSucceeded();
        onQueryTextChange(mSearchText);
        showProgressBar(false);
    }


    /**
     * Passing null makes requestData use the default CombinedObserver.
     */
    @Override
    public void updateData() {
        requestData(null);
    }

    /**
     * Fetches four sources for the saved city and zips them, so the observer receives one Combined
     * only after each source has emitted. Week movies are requested for the date from
     * Utils.getRollingDate, formatted as ddMMyyyy; Locale.US keeps the digits ASCII. Cinemas carry
     * the distance sort value only when a location is known, and a null sort otherwise. Nothing is
     * requested while the fragment is detached.
     */
    private void requestData(rx.Observer<Combined> combinedObserver) {
        if (isAdded()) {
            mCityKey = PreferencesManager.getCity(App.getAppContext());
            Assert.assertNotNull(mCityKey);
            Integer genreId = BundleManager.getGenre(getActivity());
            DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy", Locale.US);
            String date = dateFormat
                    .format(Utils.getRollingDate(Calendar
                            .getInstance(new Locale("RU_ru"))).getTime());
            Observable<SubwayStationResponse[]> subwaysObservable =
                    RestClient.getCitySubwayStations(mCityKey.getId());
            Location location = AppLocationManager.getSharedInstance()
                    .getLocation();
            String sortBy = null;
            if (location != null) {
                sortBy = SortCinemasBy.Distance.getValue();
            }
            Observable<CinemaInfoResponse[]> cinemasObservable =
                    RestClient.getCinemas(sortBy, mCityKey.getId(), location);
            Observable<MovieInfoResponse[]> moviesSoonObservable =
                    RestClient.getMovies(SortMoviesBy.ShowCount.getValue(), "soon",
                            mCityKey.getId(), null, null, null, genreId);
            Observable<MovieInfoResponse[]> moviesWeekObservable =
                    RestClient.getMovies(SortMoviesBy.ShowCount.getValue(),
                            null, mCityKey.getId(), date, null, null, genreId);
            Observable<Combined> responseObservable =
                    Observable.zip(subwaysObservable, cinemasObservable,
                            moviesSoonObservable, moviesWeekObservable, new CombinedFunc4());

            // RetrySubscription may later overwrite this field with a retry's subscription, so
            // onStop cancels whichever one was reported last.
            mResponseSubscription =
                    RequestHelper.subscribeWithRetry(responseObservable,
                            combinedObserver == null ? new CombinedObserver(this) : combinedObserver,
                            new RetrySubscription(this));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Location listening starts here and ends in onStop. Data loads here only when
        // getLoadingStatus reports false.
        AppLocationManager.getSharedInstance().addObserver(mLocationObserver);
        if (!getLoadingStatus()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // The overlay shows first, then updateData starts the request; loadingSucceeded hides the
        // overlay again.
        showProgressBar(true);
        updateData();
    }

    @Override
    public void onStop() {
        // Cancelling here keeps a late response from being handled after the fragment stops. The
        // adapter's bitmap work is released too, and the overlay is hidden.
        if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }

        if (mSearchRecycleAdapter != null) {
            mSearchRecycleAdapter.unsubscribeBitmap();
        }

        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        showProgressBar(false);
        super.onStop();
    }

    /**
     * Errors are passed on with registration checking enabled.
     */
    private void loadingFailed(final @NonNull Exception failException,
                               boolean checkRegistration) {
        super.loadingFailed(getContext(), failException,
                checkRegistration, null);
    }

    /**
     * Rebuilds the subway map and both matcher lists from one response. Upcoming movies are
     * appended after the week's movies unless the brand type equals the brand_type_kino_yug
     * resource. When a movie is in both lists, it keeps its week position.
     */
    private void assignMatchers(Combined combined) {
        mMovieMatchers = new ArrayList<>();
        List<MovieInfoResponse> moviesWeek =
                new ArrayList<>(Arrays.asList(combined.movieWeekResponse));
        List<MovieInfoResponse> moviesSoon
                = new ArrayList<>(Arrays.asList(combined.movieSoonResponse));
        CinemaInfoResponse[] cinemas = combined.cinemaInfoResponse;
        SubwayStationResponse[] subways = combined.subwayStationResponse;
        mSubwayStationsList = Tools.toHashMap(subways);
        mCinemaMatchers = matchersForCinemas(cinemas, mSubwayStationsList);
        int brandType = Config.getBrandType();
        int kinoYug = getResources()
                .getInteger(R.integer.brand_type_kino_yug);
        if (brandType != kinoYug) {
            moviesWeek.addAll(moviesSoon);
        }
        mMovieMatchers.addAll(matchersForMovies(moviesWeek));

    }

    /**
     * Packs the four zipped results into one Combined. The parameter order matches the order of
     * the sources passed to Observable.zip.
     */
    private static class CombinedFunc4 implements
            Func4<SubwayStationResponse[], CinemaInfoResponse[],
                    MovieInfoResponse[], MovieInfoResponse[], Combined> {

        @Override
        public Combined call(SubwayStationResponse[] subwayStationResponses,
                             CinemaInfoResponse[] cinemaInfoResponses,
                             MovieInfoResponse[] movieSoonResponses,
                             MovieInfoResponse[] movieWeekResponses) {
            Combined combined = new Combined();
            combined.cinemaInfoResponse = cinemaInfoResponses;
            combined.subwayStationResponse = subwayStationResponses;
            combined.movieSoonResponse = movieSoonResponses;
            combined.movieWeekResponse = movieWeekResponses;
            return combined;
        }
    }

    /**
     * One response from all four requests. Arrays are stored as received.
     */
    private static class Combined {
        CinemaInfoResponse[] cinemaInfoResponse;
        SubwayStationResponse[] subwayStationResponse;
        MovieInfoResponse[] movieSoonResponse;
        MovieInfoResponse[] movieWeekResponse;
    }

    /**
     * Stores each subscription that RequestHelper reports, but only while the fragment is added.
     * The weak reference lets a discarded fragment be collected while a request is pending.
     */
    private static class RetrySubscription implements SubscriptionObserver {
        private WeakReference<SearchFragment> mWeakThis;

        RetrySubscription(SearchFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            SearchFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mResponseSubscription = subscription;
            }
        }
    }

    /**
     * Default response handler. On data it builds the matchers and then calls loadingSucceeded; on
     * error it calls loadingFailed with registration checking enabled.
     */
    private static class CombinedObserver implements rx.Observer<Combined> {
        private WeakReference<SearchFragment> mWeakThis;

        CombinedObserver(SearchFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
            //Nothing to do
        }

        @Override
        public void onError(Throwable e) {
            SearchFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.loadingFailed((Exception) e, true);
            }
        }

        @Override
        public void onNext(final Combined combined) {
            SearchFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.assignMatchers(combined);
                thiz.loadingSucceeded();
            }
        }
    }

    /**
     * Response handler for reloads caused by a location change. It rebuilds the matchers and
     * refills the adapter using the stored query. Unlike CombinedObserver it never calls
     * loadingSucceeded, so it neither touches the overlay nor scrolls.
     */
    private static class CombinedObserverLocationChange implements rx.Observer<Combined> {
        private WeakReference<SearchFragment> mWeakThis;

        CombinedObserverLocationChange(SearchFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
            //Nothing to do
        }

        @Override
        public void onError(Throwable e) {
            SearchFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.loadingFailed((Exception) e, true);
            }
        }

        @Override
        public void onNext(final Combined combined) {
            SearchFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.assignMatchers(combined);
                LinkedHashMap<MovieInfoResponse, FoundMovies.MatchType> foundMovies
                        = thiz.searchForMovies(thiz.mMovieMatchers,
                        thiz.mSearchText).mMatched;
                List<CinemaInfoResponse> foundCinemas = thiz.searchForCinemas();
                thiz.refillAdapter(foundMovies, foundCinemas);
            }
        }
    }

    /**
     * Registered with AppLocationManager between onStart and onStop. Each update starts a full
     * reload, which CombinedObserverLocationChange handles.
     */
    private static class LocationObserver implements Observer {
        private WeakReference<SearchFragment> mWeakThis;

        LocationObserver(SearchFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void update(java.util.Observable observable, Object data) {
            SearchFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.requestData(new CombinedObserverLocationChange(thiz));
            }
        }
    }

    /**
     * Draws over the rows after they are drawn. Each divider is a full-width strip starting at a
     * visible row's bottom edge, as tall as the drawable's intrinsic height.
     */
    private static class SearchItemDivider extends RecyclerView.ItemDecoration {

        private Drawable mDivider;

        SearchItemDivider(Drawable divider) {
            mDivider = divider;
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = 0;
            int right = parent.getWidth();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                int top = child.getBottom();
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }
}
