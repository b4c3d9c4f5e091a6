/*
 * Shows the week's movies for the stored city and optional genre, fetched together with that
 * city's cinemas, and runs two ad banners around the list. onStart calls loadData unless loading
 * is under way; updateData zips the movies and cinemas requests and subscribes through a retry
 * helper. CombinedObserver passes the results to initializeTimerTask and loadingSucceeded, or to
 * showErrorMessage and loadingFailed. A periodic timer task posts HandlerRunnable to the main
 * thread, which rebuilds the full-screen banner and loads or reuses the top banner for the list
 * adapter. Every callback object except the zip function holds the fragment weakly and acts only
 * while it is added.
 */
package ru.zenlaro.android.ui.movie;

import android.animation.Animator;
import android.graphics.Point;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.AdfoxManager;
import ru.zenlaro.android.App;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.enums.SortMoviesBy;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.dialogs.error.CantLoadMoviesErrorModalDialog;
import ru.zenlaro.android.ui.main.DefaultMenuControllable;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func2;

public class MoviesWeekFragment extends DefaultMenuControllable {

  private static final SimpleLogger LOGGER = new SimpleLogger(MoviesWeekFragment.class.getName());
  /**
   * One Timer shared by every BannerTimerTask this fragment schedules; onDestroy cancels it, and a
   * cancelled Timer accepts no further tasks.
   */
  private final Timer mBannerTimer = new Timer();
  /**
   * The periodic task currently scheduled on mBannerTimer; initializeTimerTask cancels it before
   * scheduling its replacement, so only one runs at a time.
   */
  private TimerTask mBannerTimerTask;
  private RelativeLayout mBlindView;
  private RecyclerView mMoviesRecyclerView;
  private FrameLayout mAdFoxLayout;
  private AppCompatButton mCloseButton;
  private AppCompatTextView mErrorText;
  private AdFoxView mTopAdFoxView;
  private AdFoxView mFullScreenAdFoxView;
  /**
   * The latest subscription for the zipped request; RetrySubscription may overwrite it with a
   * newer one, so onStop cancels whichever was stored last.
   */
  private Subscription mResponseSubscription;
  private MoviesRecyclerAdapter mMoviesRecyclerAdapter;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  /**
   * Bound to the main looper so BannerTimerTask, which runs on the Timer thread, can hand view
   * work to the UI thread.
   */
  private Handler mHandler;
  /**
   * True between onResume and onPause; the full-screen banner is only displayed if its image
   * finishes loading while this is true.
   */
  private boolean mIsPageActive;
  /**
   * Set once the full-screen banner is displayed; while true, initializeTimerTask does nothing,
   * and each BannerTimerTask run clears it so a new banner gets built.
   */
  private boolean mIsFullScreenBannerShown;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    // Created here rather than in a view callback so it exists before any timer task can post;
    // onDestroy removes its pending messages.
    mHandler = new Handler(getActivity().getMainLooper());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_movies_list, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    mBlindView = (RelativeLayout) view.findViewById(R.id.blindView);

    mMoviesRecyclerView = (RecyclerView) view.findViewById(R.id.moviesRecyclerView);

    // The banner overlay is taken from HomeActivity rather than from this fragment's view, so the
    // cast fails with ClassCastException under any other activity.
    mAdFoxLayout = ((HomeActivity) getActivity()).getAdFoxLayoutForWeekFragment();
    mFullScreenAdFoxView = (AdFoxView) mAdFoxLayout.findViewById(R.id.fullScreenAdFoxView);
    mCloseButton = (AppCompatButton) mAdFoxLayout.findViewById(R.id.closeButton);
    mCloseButton.setOnClickListener(new CloseButtonClickListener(this));

    mErrorText = (AppCompatTextView) view.findViewById(R.id.errorText);

    mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutOnRefreshListener(this));
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);

    // Created only after onViewCreated has found mMoviesRecyclerView, since both lifecycle steps
    // run in that order.
    mMoviesRecyclerAdapter = new MoviesRecyclerAdapter(true, false, null, "movie");
    mMoviesRecyclerView.setAdapter(mMoviesRecyclerAdapter);
    mMoviesRecyclerView.setHasFixedSize(true);
    mMoviesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
  }

  @Override
  public void onStart() {

    super.onStart();
    // Loading is skipped when getLoadingStatus reports a load already in progress, so a restart
    // does not start a second request.
    boolean isMoviesLoading = getLoadingStatus();
    if (!isMoviesLoading) {
      loadData();
    }
  }

  @Override
  public void onResume() {

    super.onResume();
    mIsPageActive = true;
  }

  @Override
  public void onPause() {

    // Cleared before super.onPause so a full-screen banner image that arrives afterwards is loaded
    // but not shown.
    mIsPageActive = false;
    super.onPause();
  }

  @Override
  public void onStop() {
    UiUtil.hideKeyboard(getView());

    // The overlay belongs to the activity, so it is slid out here instead of being left over the
    // next screen.
    if (mFullScreenAdFoxView != null && mFullScreenAdFoxView.isShown()) {
      hideFullScreenBanner();
    }

    LOGGER.d("-> onStop");
    // Unsubscribing stops CombinedObserver from receiving results while the fragment is stopped;
    // the adapter's image loads are dropped the same way below.
    if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
      mResponseSubscription.unsubscribe();
    }

    if (mMoviesRecyclerAdapter != null) {
      mMoviesRecyclerAdapter.unsubscribeBitmap();
    }

    super.onStop();
  }

  @Override
  public void onDestroyView() {

    // The full-screen banner view lives in the activity's layout and outlives this view hierarchy,
    // so its listeners are detached here; HandlerRunnable may have replaced it several times, and
    // only the latest instance is cleared.
    if (mFullScreenAdFoxView != null) {
      mFullScreenAdFoxView.setOnBannerClickListener(null);
      mFullScreenAdFoxView.setOnImageLoadedListener(null);
      mFullScreenAdFoxView.setOnTimeOutListener(null);
    }

    if (mCloseButton != null) {
      mCloseButton.setOnClickListener(null);
      mCloseButton = null;
    }

    mErrorText = null;
    mResponseSubscription = null;

    if (mMoviesRecyclerView != null) {
      // Detaching the adapter and layout manager releases the recycler view's references before
      // the fields are nulled.
      mMoviesRecyclerView.setAdapter(null);
      mMoviesRecyclerView.setLayoutManager(null);
      mMoviesRecyclerView = null;
    }

    mMoviesRecyclerAdapter = null;

    if (mSwipeRefreshLayout != null) {
      mSwipeRefreshLayout.setOnRefreshListener(null);
      mSwipeRefreshLayout = null;
    }

    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    if (mHandler != null) {
      // Drops any HandlerRunnable still queued from the timer thread, and the timer is then
      // cancelled for good, so this instance never loads banners again.
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }
    mBannerTimer.cancel();
    super.onDestroy();
  }

  @Override
  public void loadData() {

    super.loadData();

    // The screen view is reported only when the analytics flag resource is true; mTracker comes
    // from the superclass.
    if (getResources().getBoolean(R.bool.analytics_enabled)) {
      mTracker.setScreenName(getString(R.string.ga_movies_list_view));
      mTracker.send((new HitBuilders.ScreenViewBuilder()).build());
    }

    // The blind view covers the list during loading; showErrorMessage or loadingSucceeded hides it
    // again.
    mBlindView.setVisibility(View.VISIBLE);
    updateData();
  }

  private void showFullScreenBanner() {

    // Passes 0f where hideFullScreenBanner passes the layout height; the start callback of the
    // listener disables search and locks the drawer.
    AdfoxManager.animatFullScreenBanner(mAdFoxLayout,
        new ShowFullScreenBannerAnimatorListener(this), 0f);
  }

  private void hideFullScreenBanner() {

    AdfoxManager.animatFullScreenBanner(mAdFoxLayout,
        new HideFullScreenBannerAnimatorListener(this),
        mAdFoxLayout.getHeight());
  }

  /**
   * Builds both banner URLs from the service URL plus parameters derived from the cinemas list,
   * then either reuses a top banner whose data is already loaded or schedules a fresh periodic
   * load.
   */
  public void initializeTimerTask(ArrayList<CinemaInfoResponse> cinemasResponse) {

    String bannerUrlFullScreen = Config.getAdFoxServiceUrl() + AdfoxManager
        .additionalParameters(
            getActivity(), getString(R.string.fullscreen_banner),
            cinemasResponse);

    String bannerUrlTop =
        Config.getAdFoxServiceUrl() + AdfoxManager.additionalParameters(
            getActivity(),
            getString(
                R.string.movies_top_banner), cinemasResponse);

    // While the full-screen banner is on screen the existing task keeps running untouched,
    // including its older URLs.
    if (!mIsFullScreenBannerShown) {

      // Проверка закэширован ли контент данного баннера
      if (mTopAdFoxView != null && mTopAdFoxView.getAdFoxData() != null) {

        // With a loaded top banner the timer is left as it is, so the full-screen banner is not
        // reloaded by this call.
        mMoviesRecyclerAdapter.setAdFoxView(mTopAdFoxView);

      } else {

        // Cancelling first keeps a single periodic task on the shared timer; each replacement
        // captures the URLs built from the latest cinemas list.
        if (mBannerTimerTask != null) {
          mBannerTimerTask.cancel();
        }
        mBannerTimerTask =
            new BannerTimerTask(bannerUrlFullScreen, bannerUrlTop, this);
        // Runs the first task at once on the Timer's own thread, then every 900000 ms (15
        // minutes). Every call that reaches this branch replaces the task scheduled before.
        mBannerTimer.scheduleAtFixedRate(mBannerTimerTask, 0,
            900000); // Every 15 minutes
      }
    }
  }

  /**
   * Delegates to the superclass with the error dialog class used by this screen; checkRegistration
   * is passed through unchanged.
   */
  private void loadingFailed(Exception failException, boolean checkRegistration) {
    super
        .loadingFailed(getContext(), failException, checkRegistration, CantLoadMoviesErrorModalDialog.class);
  }

  /**
   * Clears both loading indicators, then chooses what stays visible: the error text replaces the
   * list only when the adapter has nothing to show, otherwise the previous movies remain on
   * screen.
   */
  private void showErrorMessage() {
    mBlindView.setVisibility(View.GONE);

    if (mSwipeRefreshLayout.isRefreshing()) {
      mSwipeRefreshLayout.setRefreshing(false);
    }

    if (mMoviesRecyclerAdapter.isEmpty()) {
      mErrorText.setVisibility(View.VISIBLE);
      mMoviesRecyclerView.setVisibility(View.GONE);
    } else {
      mErrorText.setVisibility(View.GONE);
    }
  }

  private void loadingSucceeded(ArrayList<MovieInfoResponse> moviesWeekArray) {

    super.loadingSucceeded();

    // Undoes the blind view set in loadData and the hiding of the list that showErrorMessage may
    // have done.
    mBlindView.setVisibility(View.GONE);
    mMoviesRecyclerView.setVisibility(View.VISIBLE);

    // A top banner already loaded is attached before refill, so it is in place when the new rows
    // are bound.
    if (mTopAdFoxView != null && mTopAdFoxView.getAdFoxData() != null) {
      mMoviesRecyclerAdapter.setAdFoxView(mTopAdFoxView);
    }

    mMoviesRecyclerAdapter.refill(moviesWeekArray);
  }

  @Override
  protected void updateData() {

    LOGGER.d(getClass().getName() + " updateData");

    // Also reached from the swipe refresh listener; returns when the fragment is detached because
    // getActivity and views would be unusable.
    if (!isAdded()) {
      return;
    }

    // Any pull-to-refresh spinner is stopped at once, before the request completes.
    if (mSwipeRefreshLayout.isRefreshing()) {
      mSwipeRefreshLayout.setRefreshing(false);
    }

    mErrorText.setVisibility(View.GONE);

    IdParameters cityKey = PreferencesManager.getCity(getActivity());
    // Throws AssertionFailedError when no city has been stored, so the request is never sent
    // without a city id.
    Assert.assertNotNull(cityKey);

    Integer genreId = BundleManager.getGenre(getActivity());

    // Formats the day, month and four-digit year with no separators, always eight digits, with US
    // locale so the digits are ASCII.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy", Locale.US);

    // Получение текущей даты
    Calendar calendar = Utils
        .getRollingDate(Calendar.getInstance(new Locale("RU_ru")));

    Date time = calendar.getTime();
    String date = simpleDateFormat.format(time);

    // Получение ответа сервера и вывод на экран фильмов на неделю
    int cityKeyId = cityKey.getId();
    // Movies are requested sorted by show count and filtered by city, date and genre; genreId may
    // be null when no genre is stored.
    Observable<MovieInfoResponse[]> moviesObservable = RestClient
        .getMovies(SortMoviesBy.ShowCount.getValue(), null, cityKeyId, date,
            null, null, genreId);
    Observable<CinemaInfoResponse[]> cinemasObservable = RestClient
        .getCinemas(null,
            cityKeyId, null);

    // zip emits a single Combined once both arrays have arrived; an error from either request goes
    // to onError instead.
    Observable<Combined> responseObservable =
        Observable.zip(moviesObservable, cinemasObservable, new CombinedFunc2());

    // The retry helper receives RetrySubscription so it can report any later subscription it
    // creates.
    mResponseSubscription =
        RequestHelper.subscribeWithRetry(responseObservable, new CombinedObserver(this),
            new RetrySubscription(this));
  }

  private static class HideFullScreenBannerAnimatorListener implements Animator.AnimatorListener {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    HideFullScreenBannerAnimatorListener(MoviesWeekFragment fragment) {
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      // The overlay is hidden only when the slide-out animation ends; a cancelled animation leaves
      // it visible.
      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {
        // Restores the keyboard only if search had opened it, then re-enables search and unlocks
        // the drawer with the current search state.
        if (fragment.isKeyboardOpenedFromSearch()) {
          fragment.showKeyboard(true);
        }
        fragment.setSearchMenuItemEnabled(true);
        fragment.mAdFoxLayout.setVisibility(View.GONE);
        HomeActivity activity = (HomeActivity) fragment.getActivity();
        activity.drawerLayoutUnlocked(fragment.getIsSearchOpen());
      }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
  }

  private static class ShowFullScreenBannerAnimatorListener implements Animator.AnimatorListener {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    ShowFullScreenBannerAnimatorListener(MoviesWeekFragment fragment) {
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public void onAnimationStart(Animator animation) {
      // Disables search, hides the keyboard and locks the drawer while the banner slides in, so
      // they cannot be used under the overlay.
      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {
        fragment.setSearchMenuItemEnabled(false);
        fragment.showKeyboard(false);

        HomeActivity activity = (HomeActivity) fragment.getActivity();
        activity.drawerLayoutLocked(fragment.getIsSearchOpen());
      }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {
        // Redraws the banner once it has reached its final position.
        fragment.mFullScreenAdFoxView.invalidate();
      }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
  }

  private static class CloseButtonClickListener implements View.OnClickListener {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    CloseButtonClickListener(MoviesWeekFragment fragment) {
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public void onClick(View v) {
      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {
        // Slides the overlay out; the hide listener then restores search, keyboard and drawer.
        fragment.hideFullScreenBanner();
      }
    }
  }

  private static class SwipeRefreshLayoutOnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    SwipeRefreshLayoutOnRefreshListener(MoviesWeekFragment fragment) {
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public void onRefresh() {
      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {
        // updateData stops this spinner straight away, since it clears any refreshing state before
        // sending the request.
        fragment.mSwipeRefreshLayout.setRefreshing(true);
        fragment.mErrorText.setVisibility(View.GONE);
        fragment.updateData();
      }
    }
  }

  private static class CombinedObserver implements Observer<Combined> {

    private WeakReference<MoviesWeekFragment> mWeakMain;

    CombinedObserver(MoviesWeekFragment fragment) {
      mWeakMain = new WeakReference<>(fragment);
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {

      MoviesWeekFragment fragment = mWeakMain.get();

      if (fragment != null && fragment.isAdded()) {
        Exception ex = (Exception) e;
        // A registration failure skips the inline error message, but loadingFailed is still called
        // with checkRegistration true in every case.
        if (!Utils.isRegistrationFailed(ex)) {
          fragment.showErrorMessage();
        }

        fragment.loadingFailed(ex, true);
      }
    }

    @Override
    public void onNext(Combined combined) {

      MoviesWeekFragment fragment = mWeakMain.get();

      if (fragment != null && fragment.isAdded()) {

        MovieInfoResponse[] moviesWeek = combined.movieInfoResponses;
        // The arrays are copied into new ArrayLists so the adapter and banner code receive mutable
        // lists.
        ArrayList<MovieInfoResponse> moviesWeekArray =
            new ArrayList<>(Arrays.asList(moviesWeek));

        CinemaInfoResponse[] cinemasResponse = combined.cinemaInfoResponses;
        ArrayList<CinemaInfoResponse> cinemasResponseArray =
            new ArrayList<>(Arrays.asList(cinemasResponse));

        // Banner URLs are built from the cinemas list before the movie list is refilled.
        fragment.initializeTimerTask(cinemasResponseArray);

        fragment.loadingSucceeded(moviesWeekArray);
      }
    }
  }

  /**
   * Zip function that pairs the two response arrays into one Combined value without changing
   * either array.
   */
  private static class CombinedFunc2 implements Func2<MovieInfoResponse[], CinemaInfoResponse[], Combined> {

    @Override
    public Combined call(MovieInfoResponse[] movieInfoResponses,
        CinemaInfoResponse[] cinemaInfoResponses) {

      Combined combined = new Combined();

      combined.cinemaInfoResponses = cinemaInfoResponses;
      combined.movieInfoResponses = movieInfoResponses;

      return combined;
    }
  }

  /**
   * Plain holder for both responses of one zipped emission.
   */
  private static class Combined {
    MovieInfoResponse[] movieInfoResponses;
    CinemaInfoResponse[] cinemaInfoResponses;
  }

  private static class RetrySubscription implements SubscriptionObserver {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    RetrySubscription(MoviesWeekFragment fragment) {
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public void onSubscription(Subscription subscription) {

      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {
        // Storing the subscription the helper reports lets onStop cancel a retry still in flight.
        fragment.mResponseSubscription = subscription;
      }
    }
  }

  private static class BannerTimerTask extends TimerTask {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    private String mBannerUrlFullScreen;
    private String mBannerUrlTop;

    BannerTimerTask(String bannerUrlFullScreen, String bannerUrlTop,
        MoviesWeekFragment fragment) {

      mBannerUrlFullScreen = bannerUrlFullScreen;
      mBannerUrlTop = bannerUrlTop;
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public void run() {

      // Runs on the Timer thread; only the flag is written here and all view work is posted to the
      // main thread.
      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {

        // Clearing the flag makes HandlerRunnable rebuild the full-screen banner on this run.
        fragment.mIsFullScreenBannerShown = false;
        fragment.mHandler.post(
            new HandlerRunnable(mBannerUrlFullScreen, mBannerUrlTop, fragment));

      }
    }
  }

  private static class HandlerRunnable implements Runnable {

    private WeakReference<MoviesWeekFragment> mWeakThis;
    private String mBannerUrlFullScreen;
    private String mBannerUrlTop;

    HandlerRunnable(String bannerUrlFullScreen, String bannerUrlTop,
        MoviesWeekFragment fragment) {

      mWeakThis = new WeakReference<>(fragment);
      mBannerUrlFullScreen = bannerUrlFullScreen;
      mBannerUrlTop = bannerUrlTop;
    }

    @Override
    public void run() {

      MoviesWeekFragment fragment = mWeakThis.get();

      // The getView check also skips the run when the view hierarchy has been destroyed while the
      // fragment stays added.
      if (fragment != null && fragment.isAdded() && fragment.getView() != null) {

        Point size = new Point();
        fragment.getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        if (!fragment.mIsFullScreenBannerShown) {

          // The previous full-screen banner view is replaced by a new one on every run; the close
          // button is brought to the front so the new view does not cover it.
          fragment.mAdFoxLayout.removeView(fragment.mFullScreenAdFoxView);
          fragment.mFullScreenAdFoxView = new AdFoxView(fragment.getContext());
          fragment.mAdFoxLayout.addView(fragment.mFullScreenAdFoxView);
          fragment.mCloseButton.bringToFront();

          fragment.mFullScreenAdFoxView.setBannerUrl(mBannerUrlFullScreen);

          fragment.mFullScreenAdFoxView
              .setBannerSize(size.x, size.y - Utils.getStatusBarHeight(fragment
                  .getContext()));
          // Listeners are attached after loading starts, so they must be set before the load
          // result is delivered.
          fragment.mFullScreenAdFoxView.loadBannerData();
          fragment.mFullScreenAdFoxView.setOnImageLoadedListener(
              new FullScreenAdFoxViewOnImageLoadedListener(fragment));

          fragment.mFullScreenAdFoxView.setOnBannerClickListener(
              new OnBannerClickListener(fragment));

          fragment.mFullScreenAdFoxView.setOnTimeOutListener(
              new FullScreenAdFoxViewOnTimeOutListener(fragment));
        }

        // Проверка закэширован ли контент данного баннера
        if (fragment.mTopAdFoxView != null &&
            fragment.mTopAdFoxView.getAdFoxData() != null) {

          fragment.mMoviesRecyclerAdapter.setAdFoxView(fragment.mTopAdFoxView);

        } else {

          // The top banner keeps a 640 by 200 ratio at full screen width, using integer division:
          // width 1080 gives 1080 * 200 / 640 = 337 pixels high.
          fragment.mTopAdFoxView =
              new AdFoxView(App.getAppContext(), mBannerUrlTop, size.x,
                  size.x * 200 / 640, false);

          fragment.mTopAdFoxView.setOnImageLoadedListener(
              new TopAdFoxViewOnImageLoadedListener(fragment));
          fragment.mTopAdFoxView.loadBannerData();

          fragment.mTopAdFoxView.setOnBannerClickListener(
              new OnBannerClickListener(fragment));
        }
      }
    }
  }

  private static class OnBannerClickListener implements AdFoxView.OnBannerClickListener {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    OnBannerClickListener(MoviesWeekFragment fragment) {
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public boolean onBannerClick(AdFoxView adFoxView) {

      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {
        // Returns true when the fragment opened the banner link, false when it was gone and did
        // nothing.
        AdfoxManager.openUrlForAdfox(adFoxView, fragment.getActivity());
        return true;
      } else {
        return false;
      }
    }
  }

  private static class FullScreenAdFoxViewOnImageLoadedListener implements AdFoxView.OnImageLoadedListener {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    FullScreenAdFoxViewOnImageLoadedListener(MoviesWeekFragment fragment) {
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public boolean onImageLoaded(AdFoxView adFoxView) {

      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {

        // When the page is not resumed the image stays loaded but hidden, and the flag stays false
        // so the next timer run builds a fresh banner.
        if (fragment.mIsPageActive) {

          fragment.mFullScreenAdFoxView.showBanner();
          fragment.mIsFullScreenBannerShown = true;
          fragment.mAdFoxLayout.setVisibility(View.VISIBLE);
          fragment.showFullScreenBanner();
        }

        return true;
      } else {
        return false;
      }
    }
  }

  private static class TopAdFoxViewOnImageLoadedListener implements AdFoxView.OnImageLoadedListener {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    TopAdFoxViewOnImageLoadedListener(MoviesWeekFragment fragment) {
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public boolean onImageLoaded(AdFoxView adFoxView) {

      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {

        // Shows the top banner and hands it to the adapter, which makes it available to the
        // recycler view.
        adFoxView.showBanner();
        fragment.mMoviesRecyclerAdapter.setAdFoxView(adFoxView);
        return true;
      } else {
        return false;
      }
    }
  }

  private static class FullScreenAdFoxViewOnTimeOutListener implements AdFoxView.OnTimeOutListener {

    private WeakReference<MoviesWeekFragment> mWeakThis;

    FullScreenAdFoxViewOnTimeOutListener(MoviesWeekFragment fragment) {
      mWeakThis = new WeakReference<>(fragment);
    }

    @Override
    public boolean onTimeOut(AdFoxView adFoxView) {

      MoviesWeekFragment fragment = mWeakThis.get();

      if (fragment != null && fragment.isAdded()) {

        // Slides the overlay out when the full-screen banner times out, the same as pressing the
        // close button.
        fragment.hideFullScreenBanner();
        return true;
      } else {
        return false;
      }
    }
  }
}
