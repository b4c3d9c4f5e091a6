/*
 * Shows the cinemas of the user's saved city by fetching cinemas, subway stations and cities in
 * parallel and zipping the three responses into one Combined value. Loads start from onStart, from
 * swipe-to-refresh and from location-manager updates. The results reach loadingSucceeded or
 * loadingFailed through observers that hold weak references and act only while the fragment is
 * added. The list is re-sorted whenever data arrives, the page resumes or a detail screen reports
 * a favorite change. A Timer task rebuilds a top list banner and a full-screen banner on the main
 * thread every 15 minutes, and the lifecycle callbacks undo the registrations made earlier.
 */
package ru.zenlaro.android.ui.cinema;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.AdfoxManager;
import ru.zenlaro.android.App;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.parse.Const;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.comparators.SortByAdv;
import ru.zenlaro.android.comparators.SortById;
import ru.zenlaro.android.comparators.SortByLocation;
import ru.zenlaro.android.comparators.SortByName;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.enums.SortCinemasBy;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.restapi.models.response.UserCinemasFavResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.dialogs.GPSCheckableDialog;
import ru.zenlaro.android.ui.dialogs.error.CantLoadCinemasErrorModalDialog;
import ru.zenlaro.android.ui.main.DefaultMenuControllable;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func3;

public class CinemasFragment extends DefaultMenuControllable {

    private final static SimpleLogger LOGGER =
            new SimpleLogger(CinemasFragment.class.getName());

    /**
     * Registered with the shared AppLocationManager in onStart and removed in onStop, so location
     * updates only trigger reloads while the fragment is started.
     */
    private Observer mLocationObserver;
    /**
     * Bound to the main looper so that BannerTimerTask, which runs on the Timer's background
     * thread, can hand banner view work back to the UI thread.
     */
    private Handler mHandler;

    /**
     * Container that comes from HomeActivity rather than from this fragment's view. It holds the
     * full-screen banner and its close button and is made visible only while that banner is shown.
     */
    private FrameLayout mAdFoxLayout;
    /**
     * Top banner shown inside the list. HandlerRunnable replaces it on every timer tick, and it is
     * handed to the adapter only once getAdFoxData returns non-null.
     */
    private AdFoxView mAdFoxView;
    private AdFoxView mFullScreenAdFoxView;
    private AppCompatButton mCloseButton;
    /**
     * A single timer for the fragment's whole life. It is cancelled in onDestroy, after which it
     * accepts no further tasks.
     */
    private final Timer mBannerTimer = new Timer();
    private TimerTask mBannerTimerTask;
    /**
     * Set when the full-screen banner image is displayed and cleared by each timer tick. While it
     * is true, initializeTimerTask does nothing and HandlerRunnable keeps the current full-screen
     * view.
     */
    private boolean mIsFullScreenBannerShown;
    /**
     * True between onResume and onPause. A full-screen banner whose image finishes loading outside
     * that window is not shown.
     */
    private boolean mIsPageActive;

    /**
     * Null until the first successful load and null again after onDestroy. Many methods use null
     * here to mean that no data has been loaded yet.
     */
    private volatile ArrayList<CinemaInfoResponse> mCinemasList;
    private HashMap<Integer, SubwayStationResponse> mSubwayStationsList;
    private CityInfoResponse mCurrentCity;
    private RecyclerView mCinemasRecycleView;
    private CinemasRecycleAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout mBlindView;
    private AppCompatTextView mErrorText;
    private GPSCheckableDialog mGPSErrorDialog;

    private LinearLayoutManager mLayoutManager;

    /**
     * The latest zipped request, or its retried replacement. It is unsubscribed before each new
     * request and in onStop.
     */
    private Subscription mResponseSubscription;

    /**
     * Plain holder for the three arrays emitted together by Observable.zip, filled in by
     * CombinedFunc3.
     */
    private static final class Combined {
        public CinemaInfoResponse[] cinemaInfoResponses;
        public SubwayStationResponse[] subwayStationResponses;
        public CityInfoResponse[] cityInfoResponses;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler needs a looper, and the main looper is taken from the activity, so this runs
        // in onCreate, where the fragment already has its activity.
        mHandler = new Handler(getActivity().getMainLooper());
        mLocationObserver = new LocationObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false for attachToRoot leaves attaching the inflated view to the fragment
        // manager.
        return inflater.inflate(R.layout.fragment_cinemas_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBlindView = (RelativeLayout) view.findViewById(R.id.blindView);
        mErrorText = (AppCompatTextView) view.findViewById(R.id.errorText);
        mCinemasRecycleView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // SimpleDividerItemDecoration supplies the lines drawn between list rows.
        mCinemasRecycleView.addItemDecoration(new SimpleDividerItemDecoration());
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new OnRefreshListener(this));

        // The cast requires the host activity to be HomeActivity. The full-screen banner and close
        // button are looked up in the activity's layout, not in the fragment view.
        mAdFoxLayout = ((HomeActivity) getActivity()).getAdFoxLayoutForCinemasFragment();
        mFullScreenAdFoxView = (AdFoxView) mAdFoxLayout.findViewById(R.id.fullScreenAdFoxView);

        mCloseButton = (AppCompatButton) mAdFoxLayout.findViewById(R.id.closeButton);
        mCloseButton.setOnClickListener(new CloseButtonClickListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts empty and is filled by refill once data arrives. The layout manager
        // is kept in a field because scrollToCinemaPosition uses it.
        mAdapter = new CinemasRecycleAdapter(getActivity());
        mCinemasRecycleView.setAdapter(mAdapter);
        mCinemasRecycleView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mCinemasRecycleView.setLayoutManager(mLayoutManager);
        // The location dialogs are checked once per activity creation, not on every start.
        checkGPSPermission();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with deleteObserver in onStop.
        AppLocationManager.getSharedInstance().addObserver(mLocationObserver);
        // Screen-view analytics are sent only when the boolean resource enables them.
        if (getResources().getBoolean(R.bool.analytics_enabled)) {
            mTracker.setScreenName(getString(R.string.ga_cinemas_list_view));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // A full load starts only when the base class reports that data has not been loaded yet.
        // Otherwise the existing list is kept and onResume re-sorts it.
        if (!getLoadingStatus()) {
            loadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPageActive = true;
        // Re-sorting on resume picks up favorites or location changed while the page was hidden,
        // and it reaches the adapter through refill.
        if (getLoadingStatus()) {
            sortCinemasByFavorite();
        }
    }

    @Override
    public void onPause() {
        mIsPageActive = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        // Hides the keyboard before the fragment stops.
        UiUtil.hideKeyboard(getView());

        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);
        // A visible full-screen banner is animated out so it does not remain over the activity
        // after the fragment stops.
        if (mFullScreenAdFoxView != null && mFullScreenAdFoxView.isShown()) {
            hideFullScreenBanner();
        }

        LOGGER.d("-> onStop");
        // Cancelling both subscriptions keeps late responses from updating a stopped fragment.
        // Retried subscriptions also end up in these fields through the SubscriptionObserver
        // callbacks.
        if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }
        if (mSavedFavoriteSubscription != null && !mSavedFavoriteSubscription.isUnsubscribed()) {
            mSavedFavoriteSubscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The full-screen view lives in the activity's layout and outlives this fragment's view,
        // so its listeners are removed here. Nulling mCloseButton also stops HandlerRunnable from
        // rebuilding the full-screen banner.
        if (mFullScreenAdFoxView != null) {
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
        // Cancelling the timer stops future banner ticks. Removing all pending messages drops
        // HandlerRunnables already posted but not yet run.
        mBannerTimer.cancel();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mLocationObserver != null) {
            mLocationObserver = null;
        }
        mCinemasList = null;
        // Any visible location dialog is dismissed so it is not left on screen without its
        // fragment.
        if (mGPSErrorDialog != null) {
            mGPSErrorDialog.dismissIfShowing();
            mGPSErrorDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With RESULT_OK, data is read without a null check. A default id of -1 matches no cinema,
        // so scrollToCinemaPosition then uses its not-found position.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            int cinemaId = data.getIntExtra("cinemaId", -1);
            boolean isFavStatusChanged = data.getBooleanExtra("isFavStatusChanged", false);
            if (isFavStatusChanged) {
                // The list is sorted before scrolling, so the position is looked up in the new
                // order.
                sortCinemasByFavorite();
                scrollToCinemaPosition(cinemaId);
            }
        }
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The blind view covers the list until loadingSucceeded or showErrorMessage hides it.
        mBlindView.setVisibility(View.VISIBLE);
        updateData();
    }

    /**
     * bLocationObserverCalled is true for reloads started by a location update. Those reloads
     * refresh the list but leave the banner timer and the adapter's banner as they are.
     */
    private void loadingSucceeded(Combined combined, boolean bLocationObserverCalled) {
        super.loadingSucceeded();
        if (mBlindView.getVisibility() == View.VISIBLE) {
            mBlindView.setVisibility(View.GONE);
        }
        mCinemasRecycleView.setVisibility(View.VISIBLE);

        IdParameters cityKey = PreferencesManager.getCity(getContext());
        // JUnit's Assert throws AssertionFailedError when no city is saved, so a saved city is a
        // precondition of every load.
        Assert.assertNotNull(cityKey);

        CinemaInfoResponse[] cinemasResponse = combined.cinemaInfoResponses;
        SubwayStationResponse[] subwayStationsResponse = combined.subwayStationResponses;
        CityInfoResponse[] cities = combined.cityInfoResponses;

        // The list is rebuilt from scratch on each success. Only cinemas whose city equals the
        // saved city id are kept, so an empty or unmatched response leaves an empty, non-null
        // list.
        mCinemasList = new ArrayList<>();
        for (CinemaInfoResponse cinema : cinemasResponse) {
            if (cinema.getCity() == cityKey.getId()) {
                mCinemasList.add(cinema);
            }
        }
        mSubwayStationsList = Tools.toHashMap(subwayStationsResponse);
        // mCurrentCity stays null when the cities response has no entry with the saved id, and
        // refill receives that null.
        mCurrentCity = null;
        for (CityInfoResponse city : cities) {
            if (city.getId() == cityKey.getId()) {
                mCurrentCity = city;
                break;
            }
        }

        // mCinemasList is always non-null at this point, so in practice only the subway map
        // decides whether the list is filled.
        if (mSubwayStationsList != null && mCinemasList != null) {
            sortCinemasByFavorite();
            // sortCinemasByFavorite has already called refill. This second call repeats it with
            // the same list.
            mAdapter.refill(mCinemasList, mSubwayStationsList, mCurrentCity);

            if (!bLocationObserverCalled) {
                // A banner that already has data is passed to the adapter at once instead of
                // waiting for the next timer tick.
                if (mAdFoxView != null && mAdFoxView.getAdFoxData() != null) {
                    mAdapter.setAdFoxView(mAdFoxView);
                }
                initializeTimerTask(mCinemasList);
            }
        }
    }

    private void loadingFailed(Exception failException, boolean checkRegistration) {
        // Passes the dialog class the base class uses for this screen's load errors, with
        // checkRegistration forwarded unchanged.
        super.loadingFailed(getContext(), failException, checkRegistration, CantLoadCinemasErrorModalDialog.class);
    }

    private void scrollToCinemaPosition(int cinemaId) {
        // An id of 0 is treated as "nothing to scroll to".
        if (cinemaId != 0) {
            int count = mCinemasList.size();
            // When the cinema is not found, the position points past the last cinema
            int position = count;
            for (int i = 0; i < count; i++) {
                if (mCinemasList.get(i).getId() == cinemaId) {
                    position = i;
                    break;
                }
            }
            // The adapter position differs from the list index by one or two rows depending on
            // whether the banner has data. Example: with the banner loaded, index 3 scrolls to 5
            // and index 0 stays at 0. Without it, index 3 scrolls to 4. If no cinema matches in a
            // list of 10, the scroll goes to 12 or 11.
            if (mAdFoxView != null && mAdFoxView.getAdFoxData() != null) {
                mLayoutManager.scrollToPositionWithOffset(position + (position == 0 ? 0 : 2), 0);
            } else {
                mLayoutManager.scrollToPositionWithOffset(position + 1, 0);
            }
        }
    }
    
    /**
     * Without a known location, alphabetical order is used as the base order instead of distance.
     */
    private void sortCinemasByLocation() {
        if (mCinemasList != null) {
            Location location = AppLocationManager.getSharedInstance().getLocation();
            if (location == null) {
                sortCinemasByName();
            } else {
                Collections.sort(mCinemasList, new SortByLocation(location));
            }
        }
    }

    /**
     * Collections.sort is stable, so each later pass becomes the main key and earlier orders
     * survive among equal elements. The saved-favorites pass decides first, then SortByAdv, then
     * distance or name. The resulting first cinema is passed to
     * ParseApi.changePriorityNearestCinema before the adapter is refilled and redrawn.
     */
    public void sortCinemasByFavorite() {
        if (mCinemasList != null) {
            sortCinemasByLocation();
            
            List<String> favCinemas = PreferencesManager.getSavedFavoriteCinemasId(getContext());
            Collections.sort(mCinemasList, new SortByAdv(getContext()));
            Collections.sort(mCinemasList, new SortById(favCinemas));

            if (!mCinemasList.isEmpty()) {
                ParseApi.changePriorityNearestCinema(App.getAppContext(), mCinemasList.get(0));
            }

            mAdapter.refill(mCinemasList, mSubwayStationsList, mCurrentCity);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called only from sortCinemasByLocation after its null check, so the assertion holds on that
     * path.
     */
    private void sortCinemasByName() {
        Assert.assertNotNull(mCinemasList);
        Collections.sort(mCinemasList, new SortByName());
    }

    /**
     * Zip callback that packs one emission of each of the three responses into a Combined holder.
     */
    private static class CombinedFunc3 implements Func3<CinemaInfoResponse[], SubwayStationResponse[], CityInfoResponse[], Combined> {

        @Override
        public Combined call(CinemaInfoResponse[] cinemaInfoResponses, SubwayStationResponse[] subwayStationResponses, CityInfoResponse[] cityInfoResponses) {
            Combined combined = new Combined();
            combined.cinemaInfoResponses = cinemaInfoResponses;
            combined.cityInfoResponses = cityInfoResponses;
            combined.subwayStationResponses = subwayStationResponses;
            return combined;
        }
    }

    /**
     * The error text replaces the list only when nothing has loaded yet. After a failed refresh, a
     * previously loaded list stays visible.
     */
    private void showErrorMessage() {
        if (mBlindView.getVisibility() == View.VISIBLE) {
            mBlindView.setVisibility(View.GONE);
        }
        if (mCinemasList == null) {
            mCinemasRecycleView.setVisibility(View.GONE);
            mErrorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the favorites request started by swipe-to-refresh, or its retried replacement, so
     * onStop can cancel it.
     */
    private Subscription mSavedFavoriteSubscription;

    /**
     * Nothing is shown once the stored dialog-checked flag is true. Otherwise the permissions
     * dialog opens when the permission helper returns true, and the location-settings check runs
     * when it returns false.
     */
    private void checkGPSPermission() {
        boolean isChecked = PreferencesManager.getGPSErrorDialogCheckedStatus(getActivity());
        if (!isChecked) {
            if (Utils.checkFineLocationPermissionForMAndHigher(getContext())) {
                openPermissionDialog();
            } else {
                checkGPSProvider();
            }
        }
    }

    private void openPermissionDialog() {
        String path = getString(R.string.permissions_path);
        createAndShowGPSDialog(path);
    }

    private void checkGPSProvider() {
        // The location-settings dialog appears only when location is disabled.
        if (AppLocationManager.isLocationDisabled()) {
            String path = getString(R.string.location_path);
            createAndShowGPSDialog(path);
        }
    }

    /**
     * A previous dialog is dismissed before the field is replaced, so at most one dialog from this
     * fragment is on screen.
     */
    private void createAndShowGPSDialog(String path) {
        if (mGPSErrorDialog != null) {
            mGPSErrorDialog.dismissIfShowing();
        }
        String message = getString(R.string.dialog_location_disabled_message);
        mGPSErrorDialog = new GPSErrorDialog(this, message, path);
        mGPSErrorDialog.show();
    }

    /**
     * Shared by full loads, refreshes and location reloads. The observer passed in decides which
     * kind of success handling follows.
     */
    private void requestData(rx.Observer<Combined> observer) {
        LOGGER.d(getClass().getName() + " requestData");
        // Stops the pull-to-refresh spinner started by OnRefreshListener once the request is under
        // way.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mErrorText.setVisibility(View.GONE);

        IdParameters cityKey = PreferencesManager.getCity(getActivity());
        Assert.assertNotNull(cityKey);
        Location location = AppLocationManager.getSharedInstance().getLocation();
        // The server is asked to sort by distance only when a location is known. Otherwise sortBy
        // stays null.
        String sortBy = null;
        if (location != null) {
            sortBy = SortCinemasBy.Distance.getValue();
        }

        int cityKeyId = cityKey.getId();
        Observable<CinemaInfoResponse[]> cinemasObservable =
                RestClient.getCinemas(sortBy, cityKeyId, location);
        Observable<SubwayStationResponse[]> subwaysObservable =
                RestClient.getCitySubwayStations(cityKeyId);
        Observable<CityInfoResponse[]> citiesObservable =
                RestClient.getCities(null, null);

        // zip emits a single Combined once each of the three requests has emitted, and it fails as
        // soon as any of them fails.
        Observable<Combined> responseObservable =
                Observable.zip(cinemasObservable, subwaysObservable, citiesObservable,
                        new CombinedFunc3());

        // The earlier request is cancelled first, so an older response cannot arrive after this
        // one and overwrite its list.
        if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }
        mResponseSubscription = RequestHelper.subscribeWithRetry(
                responseObservable, observer, new RetrySubscription(this));
    }

    /**
     * Receives the new Subscription each time RequestHelper retries, keeping mResponseSubscription
     * pointed at the live attempt.
     */
    private static class RetrySubscription implements SubscriptionObserver {

        private WeakReference<CinemasFragment> mWeakThis;

        public RetrySubscription(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            final CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                // Retried subscriptions are stored in mResponseSubscription, which onStop
                // unsubscribes.
                main.mResponseSubscription = subscription;
            }
        }
    }

    /**
     * Observer for regular loads. Its success path passes false, so the banner timer is started or
     * restarted.
     */
    private static class CombinedObserver implements rx.Observer<Combined> {

        private WeakReference<CinemasFragment> mWeakThis;

        public CombinedObserver(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            final CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                LOGGER.i("Cinemas request fail");
                Exception ex = (Exception) e;
                // When the failure is a registration failure, the on-screen error text is skipped
                // and only the base class's failure handling runs.
                if (!Utils.isRegistrationFailed(ex)) {
                    main.showErrorMessage();
                }
                main.loadingFailed(ex, true);
            }
        }

        @Override
        public void onNext(Combined combined) {
            final CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                LOGGER.i("Cinemas request succeeded");
                main.loadingSucceeded(combined, false);
            }
        }
    }

    /**
     * Saves the favorite ids returned by the server into preferences. The next
     * sortCinemasByFavorite call reads them from there, and errors are ignored.
     */
    private static class SavedFavoriteObserver implements rx.Observer<UserCinemasFavResponse> {

        private WeakReference<CinemasFragment> mWeakThis;

        public SavedFavoriteObserver(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(UserCinemasFavResponse userCinemasFavResponse) {
            final CinemasFragment main = mWeakThis.get();
            if (main == null || !main.isAdded()) {
                return;
            }
            int[] favCinemasId = Utils.getFavoriteCinemas(userCinemasFavResponse);
            PreferencesManager.saveFavoriteCinemasId(main.getContext(),
                    Utils.convertIntegerToStringList(favCinemasId));
        }
    }

    /**
     * Keeps mSavedFavoriteSubscription pointed at the current retry of the favorites request.
     */
    private static class SavedFavoriteRetrySubscription implements SubscriptionObserver {

        private WeakReference<CinemasFragment> mWeakThis;

        public SavedFavoriteRetrySubscription(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            final CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                main.mSavedFavoriteSubscription = subscription;
            }
        }
    }

    private static class OnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private WeakReference<CinemasFragment> mWeakThis;

        public OnRefreshListener(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onRefresh() {
            final CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                // The spinner is set explicitly and later cleared by requestData.
                main.mSwipeRefreshLayout.setRefreshing(true);
                main.mErrorText.setVisibility(View.GONE);
                String userToken = PreferencesManager.restoreUserTokenFromPreferences(main.getContext());
                // The favorites request is sent only when a user token is stored. It is sent with
                // an empty integer array and runs alongside updateData, so either response may
                // arrive first.
                if (userToken != null) {
                    Observable<UserCinemasFavResponse> saveFavoritesObservable =
                            RestClient.updateFavorites(Const.INTEGERS_EMPTY_ARRAY);

                    main.mSavedFavoriteSubscription = RequestHelper.subscribeWithRetry(
                            saveFavoritesObservable,
                            new SavedFavoriteObserver(main),
                            new SavedFavoriteRetrySubscription(main));
                }
                main.updateData();
            }
        }
    }

    /**
     * Called by AppLocationManager as a java.util.Observable whenever it notifies. It reloads the
     * list with CombinedObserverForLocation so the banners are left alone.
     */
    private static class LocationObserver implements Observer {
        private WeakReference<CinemasFragment> mWeakThis;

        public LocationObserver(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        public void update(java.util.Observable objectObservable, Object data) {
            final CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                AppLocationManager locationManager = (AppLocationManager)objectObservable;
                boolean isEnabled = locationManager.isGPSProviderEnabled(main.getContext());
                // Turning GPS on removes any open location dialog before the reload.
                if (isEnabled) {
                    if (main.mGPSErrorDialog != null) {
                        main.mGPSErrorDialog.dismissIfShowing();
                    }
                }
                main.requestData(new CombinedObserverForLocation(main));
            }
        }
    }

    /**
     * Same as CombinedObserver except that success passes true, so location-driven reloads do not
     * reschedule the banner timer.
     */
    private static class CombinedObserverForLocation implements rx.Observer<Combined> {

        private WeakReference<CinemasFragment> mWeakThis;

        public CombinedObserverForLocation(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            final CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                LOGGER.i("Cinemas request fail");
                Exception ex = (Exception) e;
                if (!Utils.isRegistrationFailed(ex)) {
                    main.showErrorMessage();
                }
                main.loadingFailed(ex, true);
            }
        }

        @Override
        public void onNext(Combined combined) {
            final CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                LOGGER.i("Cinemas request succeeded");
                main.loadingSucceeded(combined, true);
            }
        }
    }

    /**
     * Location dialog that keeps only a weak reference to the fragment. After the permissions
     * dialog's positive button, it goes on to the location-settings check while the stored flag is
     * still false.
     */
    private static class GPSErrorDialog extends GPSCheckableDialog {

        private WeakReference<CinemasFragment> mWeakMain;

        public GPSErrorDialog(CinemasFragment main, String message, String path) {
            super(main.getContext(), message, path);
            mWeakMain = new WeakReference<>(main);
        }

        @Override
        protected void onPermissionDialogPositiveButtonClick() {
            CinemasFragment main = mWeakMain.get();
            if (main != null && main.isAdded()) {
                boolean isChecked = PreferencesManager.getGPSErrorDialogCheckedStatus(main.getActivity());
                if (!isChecked) {
                    main.checkGPSProvider();
                }
            }
        }
    }

    private static class AdFoxViewOnImageLoadedListener implements AdFoxView.OnImageLoadedListener {
        private WeakReference<CinemasFragment> mWeakThis;

        public AdFoxViewOnImageLoadedListener(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        /**
         * Runs when the top banner image arrives. It shows the banner and hands it to the adapter.
         * It returns true only when the fragment could act on the event.
         */
        @Override
        public boolean onImageLoaded(AdFoxView adFoxView) {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                main.mAdFoxView.showBanner();
                main.mAdapter.setAdFoxView(main.mAdFoxView);
                main.mAdapter.notifyDataSetChanged();
                return true;
            }
            return false;
        }
    }

    private static class AdFoxViewOnBannerClickListener implements AdFoxView.OnBannerClickListener {
        private WeakReference<CinemasFragment> mWeakThis;

        public AdFoxViewOnBannerClickListener(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        /**
         * Opens the top banner's link through AdfoxManager using the fragment's activity.
         */
        @Override
        public boolean onBannerClick(AdFoxView adFoxView) {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                AdfoxManager.openUrlForAdfox(adFoxView, main.getActivity());
                return true;
            }
            return false;
        }
    }

    /**
     * Regular reload used by loadData and by swipe-to-refresh.
     */
    @Override
    protected void updateData() {
        requestData(new CombinedObserver(this));
    }

    private static class FullScreenAdFoxViewOnTimeOutListener implements AdFoxView.OnTimeOutListener {
        private WeakReference<CinemasFragment> mWeakThis;

        public FullScreenAdFoxViewOnTimeOutListener(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        /**
         * When the full-screen banner times out, it is animated away just as if the close button
         * had been pressed.
         */
        @Override
        public boolean onTimeOut(AdFoxView adFoxView) {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                main.hideFullScreenBanner();
                return true;
            }
            return false;
        }
    }

    private static class OnBannerClickListener implements AdFoxView.OnBannerClickListener {
        private WeakReference<CinemasFragment> mWeakThis;

        public OnBannerClickListener(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        /**
         * Click handler for the full-screen banner. It opens the banner's link in the same way as
         * the top banner handler.
         */
        @Override
        public boolean onBannerClick(AdFoxView adFoxView) {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                AdfoxManager.openUrlForAdfox(adFoxView, main.getActivity());
                return true;
            }
            return false;
        }
    }

    private static class FullScreenAdFoxViewOnImageLoadedListener implements AdFoxView.OnImageLoadedListener {
        private WeakReference<CinemasFragment> mWeakThis;

        public FullScreenAdFoxViewOnImageLoadedListener(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public boolean onImageLoaded(AdFoxView adFoxView) {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                // Loading still counts as handled when the page is inactive, but the banner is not
                // shown. The flag is set before the layout appears, so initializeTimerTask and
                // later ticks leave this banner in place.
                if (main.mIsPageActive) {
                    main.mFullScreenAdFoxView.showBanner();
                    main.mIsFullScreenBannerShown = true;
                    main.mAdFoxLayout.setVisibility(View.VISIBLE);
                    main.showFullScreenBanner();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Close button handler for the full-screen banner. It animates the banner out through
     * hideFullScreenBanner.
     */
    private static class CloseButtonClickListener implements View.OnClickListener {
        private WeakReference<CinemasFragment> mWeakThis;

        public CloseButtonClickListener(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onClick(View view) {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                main.hideFullScreenBanner();
            }
        }
    }

    /**
     * Runs on the main thread for each timer tick and rebuilds the banner views. It holds the two
     * URLs the tick was created with.
     */
    private static class HandlerRunnable implements Runnable {
        private WeakReference<CinemasFragment> mWeakThis;
        private String mBannerUrlFullScreen;
        private String mBannerUrlTop;

        public HandlerRunnable(String bannerUrlFullScreen, String bannerUrlTop, CinemasFragment main) {
            mBannerUrlFullScreen = bannerUrlFullScreen;
            mBannerUrlTop = bannerUrlTop;
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void run() {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                // The outgoing banner, if it has data, is given to the adapter once more before
                // the field is replaced with a new view.
                if (main.mAdFoxView != null && main.mAdFoxView.getAdFoxData() != null) {
                    main.mAdapter.setAdFoxView(main.mAdFoxView);
                    main.mAdapter.notifyDataSetChanged();
                }
                Point size = new Point();

                main.getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                // The top banner spans the display width and keeps a 640:200 proportion. For
                // example, a width of 1080 gives 1080 * 200 / 640 = 337 after integer division.
                main.mAdFoxView = new AdFoxView(App.getAppContext(), mBannerUrlTop, size.x, size.x * 200 / 640, false);

                main.mAdFoxView.loadBannerData();
                main.mAdFoxView.setOnImageLoadedListener(new AdFoxViewOnImageLoadedListener(main));
                main.mAdFoxView.setOnBannerClickListener(new AdFoxViewOnBannerClickListener(main));

                // Skipped while a full-screen banner is on screen, or after onDestroyView has
                // cleared the close button.
                if (!main.mIsFullScreenBannerShown && main.mCloseButton != null) {
                    // Чтобы удалить старый фуллскрин баннер, если таковой есть
                    main.mAdFoxLayout.removeView(main.mFullScreenAdFoxView);
                    main.mFullScreenAdFoxView = new AdFoxView(main.getContext());
                    main.mAdFoxLayout.addView(main.mFullScreenAdFoxView);
                    // The new banner view is added last, so the close button is brought back above
                    // it.
                    main.mCloseButton.bringToFront();

                    main.mFullScreenAdFoxView.setBannerUrl(mBannerUrlFullScreen);
                    main.mFullScreenAdFoxView.loadBannerData();
                    // The full-screen banner fills the display minus the status bar height.
                    main.mFullScreenAdFoxView.setBannerSize(size.x, size.y - Utils.getStatusBarHeight(main.getContext()));

                    main.mFullScreenAdFoxView.setOnImageLoadedListener(new FullScreenAdFoxViewOnImageLoadedListener(main));
                    main.mFullScreenAdFoxView.setOnBannerClickListener(new OnBannerClickListener(main));
                    main.mFullScreenAdFoxView.setOnTimeOutListener(new FullScreenAdFoxViewOnTimeOutListener(main));

                }
            }
        }
    }

    /**
     * Runs on the Timer's own thread. It resets the full-screen flag so the next HandlerRunnable
     * may rebuild that banner, then posts the view work to the main-thread Handler.
     */
    private static class BannerTimerTask extends TimerTask {

        private String mBannerUrlFullScreen;
        private String mBannerUrlTop;
        private WeakReference<CinemasFragment> mWeakThis;

        public BannerTimerTask(String bannerUrlFullScreen, String bannerUrlTop, CinemasFragment main) {
            mBannerUrlFullScreen = bannerUrlFullScreen;
            mBannerUrlTop = bannerUrlTop;
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void run() {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                main.mIsFullScreenBannerShown = false;
                main.mHandler.post(new HandlerRunnable(mBannerUrlFullScreen, mBannerUrlTop, main));
            }
        }
    }

    /**
     * Builds both banner URLs from the service base URL plus parameters derived from a banner
     * resource string and the current cinema list. Nothing is scheduled while a full-screen banner
     * is shown.
     */
    public void initializeTimerTask(ArrayList<CinemaInfoResponse> cinemasResponse) {
        String bannerUrlFullScreen = Config.getAdFoxServiceUrl() + AdfoxManager.additionalParameters(getActivity(), getString(R.string.cinemas_fullscreen_banner), cinemasResponse);
        String bannerUrl = Config.getAdFoxServiceUrl() + AdfoxManager.additionalParameters(getActivity(), getString(R.string.cinemas_screen_banner), cinemasResponse);

        if (!mIsFullScreenBannerShown) {
            if (mAdFoxView != null && mAdFoxView.getAdFoxData() != null) {
                mAdapter.setAdFoxView(mAdFoxView);
                mAdapter.notifyDataSetChanged();
            }
            if (mBannerTimerTask != null) {
                mBannerTimerTask.cancel();
            }
            mBannerTimerTask = new BannerTimerTask(bannerUrlFullScreen, bannerUrl, this);
            // The first run is immediate, then one every 60 * 1000 * 15 = 900000 ms, which is 15
            // minutes. Each call replaces the previous task on the same timer. loadingSucceeded calls
            // this only for loads not triggered by a location update.
            mBannerTimer.scheduleAtFixedRate(mBannerTimerTask, 0, (long) (60 * 1000 * 15));
        }
    }

    private void showFullScreenBanner() {
        AdfoxManager.animatFullScreenBanner(mAdFoxLayout,
                new ShowFullScreenBannerAnimatorListener(this), 0);
    }

    /**
     * The hide animation is given the layout's current height where the show animation is given 0.
     * The layout becomes GONE only when the hide animation ends.
     */
    private void hideFullScreenBanner() {
        AdfoxManager.animatFullScreenBanner(mAdFoxLayout,
                new HideFullScreenBannerAnimatorListener(this),
                mAdFoxLayout.getHeight());
    }

    private static class ShowFullScreenBannerAnimatorListener implements Animator.AnimatorListener {
        private WeakReference<CinemasFragment> mWeakThis;

        public ShowFullScreenBannerAnimatorListener(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        /**
         * While the banner slides in, the search menu item is disabled, the keyboard is hidden and
         * the activity locks its drawer according to the search state.
         */
        @Override
        public void onAnimationStart(Animator animation) {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                main.setSearchMenuItemEnabled(false);
                main.showKeyboard(false);
                HomeActivity activity = (HomeActivity) main.getActivity();
                activity.drawerLayoutLocked(main.getIsSearchOpen());
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                // Redraws the full-screen view once the show animation has finished.
                main.mFullScreenAdFoxView.invalidate();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    private static class HideFullScreenBannerAnimatorListener implements Animator.AnimatorListener {
        private WeakReference<CinemasFragment> mWeakThis;

        public HideFullScreenBannerAnimatorListener(CinemasFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        /**
         * Undoes what the show animation started: it reopens the keyboard if search had it open,
         * re-enables search, hides the layout and unlocks the drawer.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            CinemasFragment main = mWeakThis.get();
            if (main != null && main.isAdded()) {
                if (main.isKeyboardOpenedFromSearch()) {
                    main.showKeyboard(true);
                }
                main.setSearchMenuItemEnabled(true);
                main.mAdFoxLayout.setVisibility(View.GONE);
                HomeActivity activity = (HomeActivity) main.getActivity();
                activity.drawerLayoutUnlocked(main.getIsSearchOpen());
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }
}
