/*
 * Drives a ticket payment page inside a WebView and finishes a completed purchase on the device.
 * Loading fetches the user's orders, and while no close URL is known the newest order's id goes
 * into the payment URL loaded in the main WebView. PurchaseClient reports the close URL once. A
 * success URL triggers a second orders fetch whose result posts HandlerRunnable to save the
 * cinema, add a calendar event, show the ticket page and schedule a review alarm, while a failure
 * URL only loads the close URL. Two reverse address lookups decide whether UberDiscountView is
 * shown, and every async callback reaches the fragment through a WeakReference and acts only while
 * it is added.
 */
package ru.zenlaro.android.ui.purchase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import ru.zenlaro.android.App;
import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.MovieNotification;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.SeancesParameters;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.client.tools.CalendarUtils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.notification.ScheduleClient;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.Utils;
import ru.zenlaro.android.restapi.models.response.AddressComponentsResponse;
import ru.zenlaro.android.restapi.models.response.AddressListResponse;
import ru.zenlaro.android.restapi.models.response.AddressResultResponse;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.models.response.ScheduleInfoResponse;
import ru.zenlaro.android.restapi.models.response.UserCinemasFavResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.UberDiscountView;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.WebClient;
import ru.zenlaro.android.ui.dialogs.error.CabinetErrorModalDialog;
import ru.melrano.securepayments.NetworkUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func2;

/**
 * Фрагмент оплаты. Реализован при помощи WebView.
 */
public class PurchaseFragment extends BaseFragment {
    private static final SimpleLogger LOGGER = new SimpleLogger(PurchaseFragment.class.getName());

    /**
     * Finishes a successful purchase on the thread that owns mHandler. mIsInsertedInCalendar makes
     * the work run at most once per fragment instance, even if the orders fetch delivers again.
     */
    private static class HandlerRunnable implements Runnable {
        private WeakReference<PurchaseFragment> mWeakThis;

        HandlerRunnable(PurchaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void run() {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                if (!thiz.mIsInsertedInCalendar) {
                    thiz.mIsInsertedInCalendar = true;

                    // Uses the orders from the latest fetch. The result is null when any order
                    // lacks a creation time or the list is empty; then nothing below runs, but the
                    // flag stays set.
                    final OrderResponse lastOrder = thiz.findLastOrder(thiz.mOrdersList);

                    if (lastOrder != null && lastOrder.getSchedule() != null) {
                        final MovieInfoResponse movie = lastOrder.getSchedule().getMovie();

                        // Precondition: the schedule carries both a movie and a cinema, since both
                        // are dereferenced directly.
                        final CinemaInfoResponse cinema = lastOrder.getSchedule().getCinema();
                        final int cinemaId = cinema.getId();

                        // The cinema goes into the local favourites, and to the server when a
                        // token is stored, before ParseApi records it as the last purchase.
                        thiz.saveFavCinemaId(thiz.getContext(), cinemaId);

                        ParseApi.changeLastBuyCinemaAndMovie(cinemaId, cinema.getShortTitle(),
                                movie.getId(), movie.getTitle());

                        GoogleAnalyticsUtils.sendAppsFlyerPurchaseSuccessEvent(App.getAppContext());

                        ((PurchaseActivity) thiz.getActivity())
                                .showCabinetButton(true);

                        // The calendar event comes first. Then the main WebView moves to the close
                        // URL with the same request headers the payment page used.
                        thiz.insertOrderInCalendar(lastOrder);
                        thiz.mWebView.loadUrl(thiz.mCloseUrl, NetworkUtils.getRequestHeader());

                        // The ticket page address is a resource template whose single argument is
                        // the order's barcode token.
                        String ticketInfoUrl = MessageFormat.format(thiz.getString(R.string.ticket_info_address),
                                lastOrder.getBarcodeToken());
                        thiz.mTicketInfoWebView.loadUrl(ticketInfoUrl);

                        // In this class the stored order key is cleared only on this success path,
                        // together with saving the order's email.
                        ParseApi.changeLastOrderKey(null);
                        ParseApi.changeOrderEmail(lastOrder.getEmail());

                        final int brandTypeOriginal = thiz.getResources().getInteger(R.integer.brand_type_original);
                        final int brandTypeBeelineKino = thiz.getResources().getInteger(R.integer.brand_type_beeline_kino);
                        final int brandType = Config.getBrandType();
                        // The review alarm is scheduled only for the two brand types read from
                        // resources; other brands skip it.
                        if (brandType == brandTypeOriginal || brandType == brandTypeBeelineKino) {
                            MovieNotification movieNotification = thiz.setMovieAlarmNotificationDate(lastOrder);
                            if (movieNotification != null) {
                                // The scheduled alarm is also persisted in preferences as a
                                // bundle.
                                PreferencesManager.saveMovieAlarm(thiz.getActivity(),
                                        movieNotification.toBundle());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the subscription RequestHelper reports for the orders request, so onStop cancels
     * whichever one is current.
     */
    private static class RetrySubscription implements SubscriptionObserver {
        private WeakReference<PurchaseFragment> mWeakThis;

        RetrySubscription(PurchaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mResponseSubscription = subscription;
            }
        }
    }

    /**
     * Same pattern for the favourites update, but mFavSubscription is cancelled only in onDestroy,
     * so that request can outlive onStop.
     */
    private static class FavRetrySubscription implements SubscriptionObserver {
        private WeakReference<PurchaseFragment> mWeakThis;

        FavRetrySubscription(PurchaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mFavSubscription = subscription;
            }
        }
    }

    /**
     * Swaps the main WebView and the blind overlay as page progress changes.
     */
    private static class WebViewChromeClient extends WebChromeClient {
        private WeakReference<PurchaseFragment> mWeakThis;

        WebViewChromeClient(PurchaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Below 100 the page is hidden and the blind shown. The visibility check stops
                // repeated progress events from toggling the views again.
                if (newProgress < FULL_LOADING_PROGRESS) {
                    if (thiz.mBlindView.getVisibility() == View.GONE
                            || thiz.mBlindView.getVisibility() == View.INVISIBLE) {
                        view.setVisibility(View.GONE);
                        thiz.mBlindView.setVisibility(View.VISIBLE);
                    }
                }
                // At exactly 100 the WebView returns and any earlier error text is hidden. For
                // example, progress 10, 60, 100 hides the page once and shows it once.
                if (newProgress == FULL_LOADING_PROGRESS) {
                    if (view.getVisibility() == View.GONE
                            || view.getVisibility() == View.INVISIBLE) {
                        thiz.mBlindView.setVisibility(View.GONE);
                        thiz.mPurchaseErrorText.setVisibility(View.GONE);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Sends page console output to the debug logger; returning true marks the message as
            // handled.
            LOGGER.d(consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
            return true;
        }
    }

    /**
     * Gives the WebView focus on touch-down so its inputs can take keyboard input, and fires
     * performClick only on an up that follows a down. Returning false leaves the touch to the
     * WebView's own handling.
     */
    private static class WebViewTouchListener implements View.OnTouchListener {
        private boolean mDownTouch = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                    mDownTouch = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mDownTouch) {
                        mDownTouch = false;
                        v.performClick();
                    }
            }
            return false;
        }
    }

    private static class TicketWebViewChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LOGGER.d(consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
            return true;
        }

        @Override
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the requested space each time the app cache fills; 3 MB needed asks
            // for a 6 MB quota.
            quotaUpdater.updateQuota(2 * spaceNeeded);
        }
    }

    /**
     * Ignores every outcome of the favourites update, because the local preferences are already
     * saved before the request starts.
     */
    private static class FavoriteObserver implements Observer<UserCinemasFavResponse> {

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onNext(UserCinemasFavResponse userCinemasFavResponse) {

        }
    }

    /**
     * Passes events from the payment page's web client back to the fragment.
     */
    private static class PurchaseClient extends PurchaseWebClient {
        private WeakReference<PurchaseFragment> mWeakThis;

        PurchaseClient(PurchaseFragment thiz, UberDiscountView uberDiscountView,
                       WebView webView, Tracker tracker) {
            super(uberDiscountView, webView, tracker);
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void requestOrders(String url) {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Only the first close URL counts. Once mCloseUrl is non-empty, later reports are
                // ignored.
                if (!thiz.isCloseURLExist()) {
                    thiz.mCloseUrl = url;
                    // On success the orders are fetched again, so OrderObserver sees the close URL
                    // and posts HandlerRunnable; the promo check starts alongside.
                    if (thiz.isCloseURLSuccess()) {
                        thiz.checkUserAndCityRegionToShowUberPromo();
                        thiz.updateData();
                    } else {
                        thiz.handleFailureUrl();
                    }
                }
            }
        }

        @Override
        public void updateMenu(boolean update) {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Lets the page toggle the card options menu, which onViewCreated starts hidden.
                thiz.setHasOptionsMenu(update);
            }
        }
    }

    private static class OrderObserver implements Observer<OrderResponse[]> {
        private WeakReference<PurchaseFragment> mWeakThis;

        OrderObserver(PurchaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                final Exception ex = (Exception) e;
                // A registration failure skips the error text, but loadingFailed runs in both
                // cases with registration checking on.
                if (!ru.zenlaro.android.Utils.isRegistrationFailed(ex)) {
                    thiz.showErrorMessage();
                }
                thiz.loadingFailed(ex, true);
            }
        }

        @Override
        public void onNext(OrderResponse[] orderResponses) {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Only the else branch uses these parameters, and it asserts that they were passed
                // to the activity.
                final SeancesParameters seancesKey = BundleManager.getSeances(thiz.getActivity());
                thiz.mOrdersList = orderResponses;
                // The finish work is posted through mHandler, so onDestroyView can still drop it
                // if the view goes away first.
                if (thiz.isCloseURLExist() && thiz.isCloseURLSuccess()) {
                    thiz.mHandler.post(new HandlerRunnable(thiz));
                } else {
                    Assert.assertNotNull(seancesKey);
                    // Without a cinema key the payment page is not loaded at all.
                    if (null != seancesKey.getCinemaKey()) {
                        thiz.loadingSucceeded();
                    }
                }
            }
        }
    }

    /**
     * Stores the current subscription of the zipped address lookups for onStop to cancel.
     */
    private static class AddressRetrySubscription implements SubscriptionObserver {
        private WeakReference<PurchaseFragment> mWeakThis;

        AddressRetrySubscription(PurchaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mAddressSubscription = subscription;
            }
        }
    }

    /**
     * Holds the activity strongly; onDestroyView clears the listener that holds it.
     */
    private static class OnMoreInUberClickListener implements View.OnClickListener {

        private Activity mActivity;
        private int mCity;

        OnMoreInUberClickListener(Activity activity, int city) {
            mActivity = activity;
            mCity = city;
        }

        @Override
        public void onClick(View v) {
            // The promo code text depends on the City ordinal passed in, 0 or 1.
            final String code = ru.zenlaro.android.Utils.getUberPromoCodeText(mActivity, mCity);
            UiUtil.openUberAppPromo(mActivity, code, v);
        }
    }

    /**
     * Pairs the two lookup results. The region field holds the lookup for the device location, and
     * the address field holds the lookup for the saved city coordinates.
     */
    private static class Combined {
        AddressResultResponse fetchRegionObservableResponse;
        AddressResultResponse fetchAddressObservableResponse;
    }

    /**
     * Only the ordinals are used: MoscowOrSp is 0 and Cities is 1, matching
     * checkRegionSatisfaction's results, which use -1 for neither.
     */
    private enum City {
        MoscowOrSp, Cities;
    }

    /**
     * zip calls this once per pair. The first argument comes from the device-location lookup and
     * the second from the saved-city lookup.
     */
    private static class CombinedFunc2 implements Func2<AddressResultResponse, AddressResultResponse, Combined> {

        @Override
        public Combined call(AddressResultResponse fetchRegionObservable,
                             AddressResultResponse fetchAddressObservable) {
            final Combined combined = new Combined();
            combined.fetchAddressObservableResponse = fetchAddressObservable;
            combined.fetchRegionObservableResponse = fetchRegionObservable;

            return combined;
        }
    }

    private static class CombinedAddressObserver implements Observer<Combined> {
        private WeakReference<PurchaseFragment> mWeakThis;

        CombinedAddressObserver(PurchaseFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {

        }

        /**
         * Lookup failures are swallowed, so this path shows no promo.
         */
        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onNext(Combined response) {
            PurchaseFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                AddressResultResponse regionResponse = response.fetchRegionObservableResponse;
                AddressResultResponse addressResponse = response.fetchAddressObservableResponse;
                // mIsCityInRegion comes from the device location and mIsUserInRegion from the
                // saved city. showUberPromo needs both equal, so which field holds which result
                // does not change the outcome.
                thiz.mIsCityInRegion = thiz.checkRegionSatisfaction(regionResponse);
                thiz.mIsUserInRegion = thiz.checkRegionSatisfaction(addressResponse);
                thiz.showUberPromo();
            }
        }
    }

    /**
     * Progress value the WebChromeClient reports for a fully loaded page.
     */
    private static final int FULL_LOADING_PROGRESS = 100;

    /**
     * Bound to the looper of the thread that creates the fragment; it runs HandlerRunnable.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set once by PurchaseClient.requestOrders; its content decides the result of
     * isCloseURLSuccess.
     */
    private String mCloseUrl;
    private WebView mWebView;
    /**
     * Latest orders from the server. findLastOrder reads them before the URL is built or the
     * purchase is finished.
     */
    private OrderResponse[] mOrdersList;
    private ScheduleClient mScheduleClient;
    private PurchaseWebClient mPurchaseWebClient;
    private AppCompatTextView mPurchaseErrorText;
    private WebView mTicketInfoWebView;
    private RelativeLayout mBlindView;
    private boolean mIsInsertedInCalendar;
    private Subscription mResponseSubscription;
    private Subscription mFavSubscription;
    private Subscription mAddressSubscription;
    private UberDiscountView mUberDiscountView;
    private AppCompatTextView mUberCodeLinkTextView;
    /**
     * Each field holds a City ordinal, or -1, as returned by checkRegionSatisfaction.
     */
    private int mIsCityInRegion;
    private int mIsUserInRegion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_purchase, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views bound here are used by onActivityCreated, which runs later and wires the web
        // clients.
        mWebView = (WebView) view.findViewById(R.id.purchase_widget);
        mTicketInfoWebView = (WebView) view.findViewById(R.id.ticket_info_widget);
        // The ticket WebView is configured here but loaded only by HandlerRunnable.
        setTicketInfoWebViewData();

        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setOnTouchListener(new WebViewTouchListener());
        mWebView.setWebChromeClient(new WebViewChromeClient(this));

        mUberDiscountView = (UberDiscountView) view.findViewById(R.id.bought_ticket_uber_layout);
        mUberCodeLinkTextView = (AppCompatTextView) mUberDiscountView.findViewById(R.id.uber_code_link);

        mPurchaseErrorText = (AppCompatTextView) view.findViewById(R.id.purchase_error_text);

        mBlindView = (RelativeLayout) view.findViewById(R.id.blindView);

        // The card menu stays hidden until the payment page asks for it through updateMenu.
        setHasOptionsMenu(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.purchase_options_menu, menu);

        final MenuItem cardCleanItem = menu.findItem(R.id.menu_card_clean_item);
        final MenuItem cardPickItem = menu.findItem(R.id.menu_card_pick_item);

        // Each title gets a span covering its full length, so the item text takes its own colour
        // resource.
        SpannableString title = new SpannableString(getString(R.string.purchase_card_clean_menu_item_title));
        int color = ContextCompat.getColor(getContext(), R.color.CardDeleteMenuItem);
        title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
        cardCleanItem.setTitle(title);

        title = new SpannableString(getString(R.string.purchase_card_pick_menu_item_title));
        color = ContextCompat.getColor(getContext(), R.color.CardEditMenuItem);
        title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
        cardPickItem.setTitle(title);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.menu_card_pick_item) {
            // Both actions go to the web client that talks to the page; the return value still
            // comes from super.
            mPurchaseWebClient.showDialog();
        } else if (menuItemId == R.id.menu_card_clean_item) {
            mPurchaseWebClient.cleanFields();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Dropping the listener releases the Activity held by OnMoreInUberClickListener. Clearing
        // mHandler cancels a HandlerRunnable that has not yet run, which leaves
        // mIsInsertedInCalendar false.
        if (mUberCodeLinkTextView != null)
            mUberCodeLinkTextView.setOnClickListener(null);
        mHandler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    private void setTicketInfoWebViewData() {
        final WebSettings webSettings = mTicketInfoWebView.getSettings();
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setDomStorageEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes of app cache, kept under the application cache
        // directory.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);

        webSettings.setAllowFileAccess(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The cache mode is chosen once, here. If the device is offline at setup, the ticket page
        // comes from cache only.
        if (Utils.isNetworkAvailable(getActivity())) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }

        mTicketInfoWebView.setWebChromeClient(new TicketWebViewChromeClient());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs mUberDiscountView and mWebView from onViewCreated, plus the inherited mTracker.
        mPurchaseWebClient = new PurchaseClient(this, mUberDiscountView, mWebView, mTracker);
        PurchaseWebInterface webInterface = new PurchaseWebInterface(mPurchaseWebClient);

        mWebView.setWebViewClient(mPurchaseWebClient); // for catching urls
        mWebView.addJavascriptInterface(webInterface, "PurchaseInterface"); // for JS interaction
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);

        WebClient webClient = new WebClient(getActivity());
        mTicketInfoWebView.setWebViewClient(webClient);

        // Bound here and unbound in onDestroy; setMovieAlarmNotificationDate schedules through it.
        mScheduleClient = new ScheduleClient(getActivity());
        mScheduleClient.doBindService();
    }

    /**
     * Starts the promo check only when a device location is known and the brand is not the one
     * excluded by the resource check.
     */
    private void checkUserAndCityRegionToShowUberPromo() {
        final AppLocationManager locationManager = AppLocationManager.getSharedInstance();
        final Location location = locationManager.getLocation();
        int brandType = Config.getBrandType();
        int beelineKino = getResources().getInteger(R.integer.brand_type_beeline_kino);
        if (null == location || brandType == beelineKino) {
            return;
        }

        Observable<AddressResultResponse> fetchRegionObservable =
                RestClient.fetchAddressRequest(location.getLatitude(), location.getLongitude());

        // Without a saved city location no request is subscribed at all.
        Set<String> currentCityLocation = PreferencesManager.getCityLocation(getContext());
        if (currentCityLocation != null) {
            double latitude = 0;
            double longitude = 0;

            // Each entry is a key and a number separated by a space. A latitude key sets latitude
            // and any other key sets longitude, so "latitude 55.7" gives 55.7. Coordinates with no
            // entry stay 0.
            for (String coordinate : currentCityLocation) {
                String[] output = coordinate.split(" ");
                if (output[0].equals("latitude")) {
                    latitude = Double.parseDouble(output[1]);
                } else {
                    longitude = Double.parseDouble(output[1]);
                }
            }
            Observable<AddressResultResponse> fetchAddressObservable =
                    RestClient.fetchAddressRequest(latitude, longitude);

            // zip emits one Combined once both lookups have produced a result; an error from
            // either lookup ends the zip.
            Observable<Combined> responseObservable =
                    Observable.zip(fetchRegionObservable, fetchAddressObservable, new CombinedFunc2());

            mAddressSubscription =
                    RequestHelper.subscribeWithRetry(responseObservable, new CombinedAddressObserver(this),
                            new AddressRetrySubscription(this));
        }
    }

    /**
     * Shows the promo only when both lookups land in the same group. For example, 0 and 0 gives
     * code 0, while 0 and 1, or any -1, shows nothing.
     */
    private void showUberPromo() {
        boolean isMoscowOrSp = mIsUserInRegion == City.MoscowOrSp.ordinal() &&
                mIsCityInRegion == City.MoscowOrSp.ordinal();
        boolean isCities = mIsUserInRegion == City.Cities.ordinal() &&
                mIsCityInRegion == City.Cities.ordinal();
        int currentCitiy = 0;
        if (isMoscowOrSp) {
            currentCitiy = City.MoscowOrSp.ordinal();
        }
        if (isCities) {
            currentCitiy = City.Cities.ordinal();
        }
        if (isMoscowOrSp || isCities) {
            mUberDiscountView.setUberPromoCode(currentCitiy);
            mUberDiscountView.setVisibility(View.VISIBLE);
            mUberCodeLinkTextView.setOnClickListener(new OnMoreInUberClickListener(getActivity(), currentCitiy));
        }
    }

    /**
     * Walks the results in order and each component's long name, checking citiesWithRegions before
     * cities. The first match wins, so a name found in both lists counts as MoscowOrSp.
     */
    private int checkRegionSatisfaction(AddressResultResponse addressListResponse) {
        String[] cities = getResources().getStringArray(R.array.cities);
        String[] citiesWithRegions = getResources().getStringArray(R.array.citiesWithRegions);

        AddressListResponse[] addressListResponses = addressListResponse.getResults();

        for (AddressListResponse address : addressListResponses) {
            for (AddressComponentsResponse components : address.getAddressComponents()) {
                String region = components.getLongName();

                for (String regions : citiesWithRegions) {
                    if (region.equals(regions)) {
                        return City.MoscowOrSp.ordinal();
                    }
                }

                for (String city : cities) {
                    if (region.equals(city)) {
                        return City.Cities.ordinal();
                    }
                }
            }
        }

        return -1;
    }

    /**
     * The activity runs the work on the UI thread, so the WebView and activity calls happen there
     * whatever thread reported the URL. Nothing runs when the fragment has no activity.
     */
    private void handleFailureUrl() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GoogleAnalyticsUtils.sendAppsFlyerPurchaseFailedEvent(App.getAppContext());
                    ((PurchaseActivity) getActivity()).showCabinetButton(false);
                    mWebView.loadUrl(mCloseUrl, NetworkUtils.getRequestHeader());
                }
            });
        }
    }

    /**
     * Picks the order with the largest creation time, and ties keep the earlier one; times 5, 9, 9
     * give the second order. Any order without a time makes the result null, as does an empty
     * array, and the array itself must be non-null.
     */
    private OrderResponse findLastOrder(OrderResponse[] ordersList) {
        long ctime = 0;
        OrderResponse resOrder = null;

        for (OrderResponse order : ordersList) {
            if (order.getCTime() == null) {
                resOrder = null;
                break;
            }
            if (order.getCTime().getTimeInMillis() > ctime) {
                ctime = order.getCTime().getTimeInMillis();
                resOrder = order;
            }
        }

        return resOrder;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the WebView had history to go back through.
        boolean hasBackStack = false;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            hasBackStack = true;
        }

        return hasBackStack;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getLoadingStatus comes from BaseFragment, and a false value triggers loadData.
        if (!getLoadingStatus()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // A WebView with no URL has never loaded, so the orders are fetched. Otherwise the page is
        // kept and only the blind is hidden.
        if (mWebView.getUrl() == null) {
            updateData();
        } else {
            mBlindView.setVisibility(View.GONE);
        }

        // A screen view is sent only when the analytics flag resource is true.
        if (getResources().getBoolean(R.bool.analytics_enabled)) {
            mTracker.setScreenName(getActivity().getApplicationContext().getResources()
                    .getString(R.string.ga_purchase_view));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Fills the configured purchase URL template with the widget URL, stored email, client API
     * key, device id as partner id, last order id, user token and seance id, in that argument
     * order.
     */
    public String buildPurchaseUrl(Context context, OrderResponse lastOrder) {
        String partnerId = Config.getDeviceId();
        int seanceId = BundleManager.getSeanceId(getActivity());
        String purchaseUrl = Config.getPurchaseUrl();
        String userToken = PreferencesManager.restoreUserTokenFromPreferences(context);
        // The order id and token arrive with their leading "=", so a missing value still leaves a
        // bare "="; order 42 gives "=42".
        purchaseUrl = MessageFormat.format(purchaseUrl,
                Config.getWidgetURL(),
                PreferencesManager.restoreUserEmailFromPreferences(context),
                Config.getApiKeyClient(),
                partnerId,
                lastOrder != null ? "=" + String.valueOf(lastOrder.getId()) : "=",
                userToken != PreferencesManager.USER_TOKEN_DEFAULT ? "=" + userToken : "=",
                seanceId);
        // Strips every whitespace run from the formatted result.
        purchaseUrl = purchaseUrl.replaceAll("\\s+", "");
        return purchaseUrl;
    }

    private void loadParsedUrl() {
        // Depends on mOrdersList, so it runs only after OrderObserver has stored the orders.
        String purchaseUrl = buildPurchaseUrl(getActivity(), findLastOrder(mOrdersList));
        mWebView.loadUrl(purchaseUrl, NetworkUtils.getRequestHeader());
    }

    @Override
    protected void loadingSucceeded() {
        super.loadingSucceeded();
        loadParsedUrl();
    }

    private void loadingFailed(Exception failException, boolean checkRegistration) {
        // Failures are shown through BaseFragment with CabinetErrorModalDialog as the dialog
        // class.
        super.loadingFailed(getContext(), failException, checkRegistration, CabinetErrorModalDialog.class);
    }

    public boolean isCloseURLExist() {
        return mCloseUrl != null && !mCloseUrl.isEmpty();
    }

    /**
     * True only when the close URL contains the success marker; a URL with the failure marker, or
     * with neither, gives false.
     */
    public boolean isCloseURLSuccess() {
        boolean isSuccess = false;

        if (isCloseURLExist()) {
            if (mCloseUrl.contains(Config.getPurchaseDateSuccess())) {
                isSuccess = true;
            } else if (mCloseUrl.contains(Config.getPurchaseUrlFailure())) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    private void insertOrderInCalendar(OrderResponse order) {
        // The calendar insert goes through an intent, and only where the calendar API is
        // supported.
        final boolean isCalendarApiSupported = CalendarUtils.isCalendarApiSupported();
        LOGGER.d("insertOrderInCalendar isCalendarApiSupported = " + isCalendarApiSupported);
        if (isCalendarApiSupported && order != null) {
            CalendarUtils.insertEventInCalendarViaIntent(getActivity(), order);
        }
    }

    @Override
    public void onStop() {
        // The order request and address lookups are cancelled when the fragment stops. A later
        // onStart loads again if the loading status is false.
        if (null != mResponseSubscription && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }

        if (null != mAddressSubscription && !mAddressSubscription.isUnsubscribed()) {
            mAddressSubscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mScheduleClient != null) {
            mScheduleClient.doUnbindService();
        }
        // The favourites update is cancelled only here, not in onStop.
        if (null != mFavSubscription && !mFavSubscription.isUnsubscribed()) {
            mFavSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Builds a REVIEW notification timed at the movie's end and schedules it through
     * mScheduleClient. Returns null when there is no schedule or no movie.
     */
    private MovieNotification setMovieAlarmNotificationDate(OrderResponse lastOrder) {
        final ScheduleInfoResponse schedule = lastOrder.getSchedule();
        if (schedule != null) {
            final MovieInfoResponse movie = schedule.getMovie();
            if (movie != null) {
                // default duration of an hour and a half when the movie has none
                long movieEndTime = 5400000L;
                final Double movieDuration = movie.getDuration();
                if (movieDuration != null) {
                    // Duration is in minutes, so 120.0 gives start + 7,200,000 ms.
                    movieEndTime = (long) (schedule.getStartTime().getTimeInMillis() +
                            movie.getDuration() * 60.0 * 1000.0);
                } else {
                    movieEndTime += schedule.getStartTime().getTimeInMillis();
                }
                final MovieNotification notification = new MovieNotification(movie, movieEndTime,
                        MovieNotification.NotificationType.REVIEW, lastOrder);
                mScheduleClient.setAlarmForNotification(notification, false);

                return notification;
            }
        }

        return null;
    }

    /**
     * Adds the cinema only when it is in neither the favourites list nor the purchase-added set,
     * so a repeat purchase changes nothing. For example, favourites [5], set {} and cinema 7 give
     * [5, 7] and {7}, and the server receives [5, 7].
     */
    private void saveFavCinemaId(Context context, int cinemaId) {
        final String cinemaIdStr = String.valueOf(cinemaId);

        final List<String> savedFavCinemasId = PreferencesManager.getSavedFavoriteCinemasId(context);
        final HashSet<String> savePurchaseFavCinemaId =
                PreferencesManager.getPurchaseSavedFavCinemasId(context);
        if (!savedFavCinemasId.contains(cinemaIdStr) && !savePurchaseFavCinemaId.contains(cinemaIdStr)) {
            savedFavCinemasId.add(cinemaIdStr);
            savePurchaseFavCinemaId.add(cinemaIdStr);
            PreferencesManager.saveFavoriteCinemasId(context, savedFavCinemasId);
            List<String> favList = new ArrayList<>(savePurchaseFavCinemaId);
            PreferencesManager.savePurchaseSavedFavCinemasId(context, favList);

            // The server update runs only with a non-null stored token, and it sends the whole
            // favourites list.
            final String userToken = PreferencesManager.restoreUserTokenFromPreferences(context);
            if (userToken != null) {
                final int[] savedFavCinemasIdInt = ru.zenlaro.android.Utils.convertToIntArray(savedFavCinemasId);
                final Observable<UserCinemasFavResponse> favObservable =
                        RestClient.updateFavorites(savedFavCinemasIdInt);
                mFavSubscription =
                        RequestHelper.subscribeWithRetry(favObservable, new FavoriteObserver(), new FavRetrySubscription(this));
            }
        }
    }

    @Override
    protected void updateData() {
        // Clears any earlier error before refetching.
        mPurchaseErrorText.setVisibility(View.GONE);

        Observable<OrderResponse[]> orderObservable = RestClient.getOrders();
        // RetrySubscription keeps mResponseSubscription pointing at the current request for
        // onStop.
        mResponseSubscription = RequestHelper.subscribeWithRetry(orderObservable, new OrderObserver(this),
                new RetrySubscription(this));
    }

    private void showErrorMessage() {
        // With a successful close URL, the error path also runs handleFailureUrl, which reports
        // failure and loads the close URL.
        if (isCloseURLExist() && isCloseURLSuccess()) {
            handleFailureUrl();
        }
        mBlindView.setVisibility(View.GONE);
        mPurchaseErrorText.setVisibility(View.VISIBLE);
    }
}
