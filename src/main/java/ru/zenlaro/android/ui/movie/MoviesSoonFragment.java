/*
 * Shows the list of upcoming ("soon") movies for the saved city and genre, with pull-to-refresh
 * and an error text. Views are found in onViewCreated, the adapter is built in onActivityCreated
 * with the "movie" tag, and onStart calls loadData when getLoadingStatus returns false. updateData
 * requests the movies through RequestHelper with retries, and MoviesSoonObserver either refills
 * the adapter or shows the error and hands the failure to the base class. onStop cancels the
 * pending request and all poster loads.
 */
package ru.zenlaro.android.ui.movie;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Arrays;

import junit.framework.Assert;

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
import ru.zenlaro.android.ui.dialogs.error.CantLoadMoviesErrorModalDialog;
import ru.zenlaro.android.ui.main.DefaultMenuControllable;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class MoviesSoonFragment extends DefaultMenuControllable{
    private MoviesRecyclerAdapter mMoviesRecyclerAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mBlindView;
    private RecyclerView mMoviesRecyclerView;
    /**
     * Current request subscription; RetrySubscription overwrites it with each subscription
     * RequestHelper reports, so onStop cancels the latest one.
     */
    private Subscription mResponseSubscription;

    private SimpleLogger mLogger = new SimpleLogger(getClass().getName());
    private AppCompatTextView mErrorText;

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener
            = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner shows here, but updateData turns it off again as soon as it starts the
            // request.
            mSwipeRefreshLayout.setRefreshing(true);
            mErrorText.setVisibility(View.GONE);
            updateData();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // No premiere badges, editorial flag set, no cinema; the "movie" tag makes any ad view
        // take row 0.
        mMoviesRecyclerAdapter = new MoviesRecyclerAdapter(false, true, null, "movie");
        mMoviesRecyclerView.setAdapter(mMoviesRecyclerAdapter);
        mMoviesRecyclerView.setHasFixedSize(true);
        mMoviesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movies_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These lookups must happen here, because onActivityCreated, which runs after
        // onViewCreated, already uses mMoviesRecyclerView.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(mOnRefreshListener);
        mBlindView = view.findViewById(R.id.blindView);
        mMoviesRecyclerView = (RecyclerView) view.findViewById(R.id.moviesRecyclerView);
        mErrorText = (AppCompatTextView) view.findViewById(R.id.errorText);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!getLoadingStatus()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        super.loadData();

        // A screen view is sent only when the analytics_enabled resource is true.
        if (getResources().getBoolean(R.bool.analytics_enabled)) {
            mTracker.setScreenName(getActivity().getApplicationContext().getResources().getString(R.string.ga_movies_novelty_view));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // The blind view covers the list until loadingSucceeded or showErrorMessage hides it.
        mBlindView.setVisibility(View.VISIBLE);

        updateData();
    }

    private void loadingSucceeded(ArrayList<MovieInfoResponse> moviesSoon) {
        super.loadingSucceeded();

        mBlindView.setVisibility(View.GONE);

        mMoviesRecyclerView.setVisibility(View.VISIBLE);

        // refill replaces the list and rebinds every row, turning an empty result into the footer
        // row.
        mMoviesRecyclerAdapter.refill(moviesSoon);
    }

    private void loadingFailed(Exception failException, boolean checkRegistration) {
        // The base class handles the failure, given CantLoadMoviesErrorModalDialog as the dialog
        // class.
        super.loadingFailed(getContext(), failException, checkRegistration,
                CantLoadMoviesErrorModalDialog.class);
    }

    private void showErrorMessage() {
        mBlindView.setVisibility(View.GONE);

        // Stops a spinner left from a pull-to-refresh.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        // isEmpty is true only if no list ever arrived; then the error text replaces the list,
        // otherwise the earlier list stays visible.
        if (mMoviesRecyclerAdapter.isEmpty()) {
            mErrorText.setVisibility(View.VISIBLE);
            mMoviesRecyclerView.setVisibility(View.GONE);

        } else {
            mErrorText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateData() {
        mLogger.d(getClass().getName() + " updateData");

        // Nothing is requested while the fragment is not attached, since getActivity would then
        // return null.
        if (isAdded()) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            mErrorText.setVisibility(View.GONE);

            IdParameters cityKey = PreferencesManager.getCity(getActivity());
            Integer genreId = BundleManager.getGenre(getActivity());

            // Fails with an AssertionFailedError when no city is stored.
            Assert.assertNotNull(cityKey);

            // Upcoming movies sorted by show count for the city key and the genre from
            // BundleManager.
            Observable<MovieInfoResponse[]> moviesSoonObservable = RestClient.
                getMovies(SortMoviesBy.ShowCount.getValue(), "soon", cityKey.getId(), null,
                    null, null, genreId);

            // RetrySubscription stores each subscription that RequestHelper reports to it.
            mResponseSubscription = RequestHelper.subscribeWithRetry(moviesSoonObservable,
                        new MoviesSoonObserver(),
                        new RetrySubscription());
        }
    }

    @Override
    public void onStop() {
        // The request is cancelled before super.onStop so no result arrives for a stopped screen.
        if ((mResponseSubscription != null) && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }

        if (mMoviesRecyclerAdapter != null) {
            mMoviesRecyclerAdapter.unsubscribeBitmap();
        }

        super.onStop();
    }

    private class RetrySubscription implements SubscriptionObserver{
        @Override
        public void onSubscription(Subscription s) {
            mResponseSubscription = s;
        }
    }

    private class MoviesSoonObserver implements Observer<MovieInfoResponse[]> {
        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // Errors arriving after the fragment is detached are ignored.
            if (isAdded()) {
                // Assumes the delivered error is an Exception.
                Exception ex = (Exception) e;

                // Registration failures skip the error text, but loadingFailed still receives them
                // with checkRegistration set.
                if (!Utils.isRegistrationFailed(ex)) {
                    showErrorMessage();
                }

                loadingFailed(ex, true);
            }
        }

        @Override
        public void onNext(MovieInfoResponse[] moviesSoon) {
            // The array is copied into an ArrayList because refill takes one; an empty array
            // yields an empty list and the adapter's footer.
            ArrayList<MovieInfoResponse> moviesSoonArray = new ArrayList<>(Arrays.asList(moviesSoon));
            MoviesSoonFragment.this.loadingSucceeded(moviesSoonArray);
        }
    }
}
