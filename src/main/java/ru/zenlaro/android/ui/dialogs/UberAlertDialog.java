/*
 * Shows at most one dialog at a time that offers up to two ride products for the trip from the
 * user's location to a cinema. requestProducts zips three REST calls into one result: products,
 * pickup times and prices. CombinedObserver then fills the two product rows, and each row loads
 * its own icon through a separate request. The static fields hold the shared state: the current
 * dialog, the latest subscriptions, the waiting spinner and the GPS prompt. The retry hooks keep
 * those subscriptions current, so dismissIfShown cancels whatever request is live. A missing
 * location, a failed request or a tap can instead open a permission, location-settings or
 * network-error prompt, and retrying from there runs requestProducts again.
 */
package ru.zenlaro.android.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Response;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberPriceResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberPricesResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberProductResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberProductsResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberTimeResponse;
import ru.zenlaro.android.restapi.models.response.uber.UberTimesResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.dialogs.error.ErrorModalDialog;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func3;

/**
 * Opens a custom AlertDialog with Uber products
 * and manages its behavior
 *
 */
public class UberAlertDialog {

    private static final SimpleLogger LOGGER = new SimpleLogger(UberAlertDialog.class.getName());

    /**
     * The single dialog instance. It is set before the dialog is shown and reset to null by
     * dismissIfShown. isShowing reads it from callbacks, so it is volatile.
     */
    private volatile static AlertDialog mCurrentInstance;

    /**
     * Subscription to the zipped product/time/price request. It is replaced on every
     * resubscription through RetrySubscription, so it always points at the attempt that is in
     * flight.
     */
    private static Subscription mResponseSubscription;

    /**
     * Holds only the most recently started icon request; each call to setProductInfo replaces it.
     */
    private static Subscription mUberIconResponseSubscription;

    /**
     * Set by initDialogItems. showProgressBar dereferences it, so nothing may toggle the spinner
     * before the dialog views are initialised.
     */
    private static ProgressBar mProgressBar;

    /**
     * Shared by the permission prompt and the location-disabled prompt; each open replaces the
     * reference.
     */
    private static GPSDialog sGPSErrorDialog;

    private UberAlertDialog() {
        // No instances
    }

    /**
     * Cancels both pending requests before dismissing, so their observers no longer touch the
     * dialog's views. Any exception is swallowed. The finally block still clears the instance,
     * which lets a later createAndShow build a new dialog.
     */
    public synchronized static void dismissIfShown() {
        try {
            dismissGPSErrorDialog();
            if (isShowing()) {
                if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
                    mResponseSubscription.unsubscribe();
                }
                if (mUberIconResponseSubscription != null && !mUberIconResponseSubscription.isUnsubscribed()) {
                    mUberIconResponseSubscription.unsubscribe();
                }
                mCurrentInstance.dismiss();
            }
        } catch (Exception e) {
            // Ignored
        } finally {
            mCurrentInstance = null;
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden spinner takes no space in the waiting row.
     */
    private static void showProgressBar(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and displays the Uber dialog
     *
     * @param activity Activity context
     * @param cinema The cinema of {@link CinemaInfoResponse} type which will be the destination
     * @param location The location of {@link Location} type which will be the source
     * @return false if a dialog is already showing, true otherwise
     */
    public synchronized static boolean createAndShow(final Activity activity, final CinemaInfoResponse cinema,
                                                   final Location location, final View parentView) {
        // Only one dialog at a time; a second call changes no state and reports false.
        if (isShowing()) {
            return false;
        } else {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            final View view = inflater.inflate(R.layout.dialog_view, null);
            dialogBuilder.setView(view);

            // Assigned right away on the calling thread. Showing it, and the view setup, happen
            // later on the UI thread.
            mCurrentInstance = dialogBuilder.create();
            mCurrentInstance.setCanceledOnTouchOutside(true);

            // If the activity is already finishing, the runnable does nothing: the dialog is
            // created but never shown, and the method still returns true.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        // The order matters. initDialogItems sets mProgressBar and shows the
                        // spinner. show() has to come before requestProducts because every
                        // observer drops its result while isShowing() is false.
                        initDialogItems(activity, view, cinema, location, parentView);

                        mCurrentInstance.show();

                        requestProducts(view, cinema, location, parentView);
                    }
                }
            });

            return true;
        }
    }

    /**
     * Same GPS dialog as openGPSErrorDialog; only the deep-link path string differs.
     */
    private static void openPermissionDialog(Context context) {
        String path = context.getString(R.string.permissions_path);
        createGPSDialogAndShow(context, path);
    }

    private static void openGPSErrorDialog(Context context) {
        String path = context.getString(R.string.location_path);
        createGPSDialogAndShow(context, path);
    }

    /**
     * Replaces the stored prompt without dismissing the previous one, then shows the new one.
     */
    private synchronized static void createGPSDialogAndShow(Context context, String path) {
        sGPSErrorDialog = createGPSErrorDialog(context, path);
        showGPSErrorDialog();
    }

    /**
     * With no location, nothing is requested. A permission prompt opens if the permission check
     * returns true, otherwise a location-settings prompt opens if location is disabled, and the
     * spinner is hidden either way. With a location, the three calls start from the user's
     * coordinates; only the price call also takes the cinema's coordinates.
     */
    private static void requestProducts(final View view, final CinemaInfoResponse cinema, Location location,
                                        final View parentView) {
        Context context = view.getContext();
        if (location == null) {
            if (Utils.checkFineLocationPermissionForMAndHigher(context)) {
                openPermissionDialog(context);
            } else if (AppLocationManager.isLocationDisabled()) {
                openGPSErrorDialog(context);
            }
            showProgressBar(false);
        } else {
            final double startLatitude = location.getLatitude();
            final double startLongitude = location.getLongitude();
            final double endLatitude = cinema.getLocation().getLatitude();
            final double endLongitude = cinema.getLocation().getLongitude();

            Observable<UberProductsResponse> uberProductObservable = RestClient.uberProductRequest(startLatitude, startLongitude);
            Observable<UberTimesResponse> uberTimeObservable = RestClient.uberTimeRequest(startLatitude, startLongitude);
            Observable<UberPricesResponse> uberPriceObservable = RestClient.uberPriceRequest(startLatitude,
                    startLongitude, endLatitude, endLongitude);

            // zip emits once, after all three calls have each produced a value. If any call fails,
            // only onError is reached, so a row is never filled from partial data.
            Observable<Combined> responseObservable = Observable.zip(uberProductObservable, uberTimeObservable, uberPriceObservable,
                    new Func3<UberProductsResponse, UberTimesResponse, UberPricesResponse, Combined>() {
                        @Override
                        public Combined call(UberProductsResponse uberProductsResponse, UberTimesResponse uberTimesResponse,
                                             UberPricesResponse uberPricesResponse) {
                            Combined combined = new Combined();
                            combined.uberProduct = uberProductsResponse;
                            combined.uberTime = uberTimesResponse;
                            combined.uberPrice = uberPricesResponse;
                            return combined;
                        }
                    });

            // Create the Subscription
            Subscription subscription = RequestHelper.subscribeWithRetry(responseObservable,
                    new CombinedObserver(view, cinema, location, parentView), new RetrySubscription());
            // Stored at once so dismissIfShown can cancel this attempt; RetrySubscription
            // overwrites it if RequestHelper resubscribes.
            mResponseSubscription = subscription;

            LOGGER.d("User's Location = " + startLatitude + ", " + startLongitude + "\n" +
                    "Cinema's Location = " + endLatitude + ", " + endLongitude);
        }
    }

    /**
     * The icon is requested by the product's image URL; the response body is turned into a bitmap
     * in UberBitmapObserver.
     */
    private static void requestProductIcon(final AppCompatImageView imageView, final UberProductResponse uberProductsResponse,
                                           final ProgressBar imageProgressBar) {
        String imageUrl = uberProductsResponse.getImageUrl();
        Observable<Response<ResponseBody>> uberIconObservable = RestClient.uberIconRequest(imageUrl);
        Subscription subscription = RequestHelper.subscribeWithRetry(uberIconObservable,
                new UberBitmapObserver(imageView, imageProgressBar),
                new UberIconRetrySubscription());
        mUberIconResponseSubscription = subscription;
    }

    /**
     * False when no dialog exists, after dismissIfShown, and also between create() and the
     * deferred show().
     */
    private static boolean isShowing() {
        //noinspection SimplifiableIfStatement
        if (mCurrentInstance == null) return false;
        return mCurrentInstance.isShowing();
    }

    /**
     * Fills one product row. Price and estimate are matched to the product by product id, not by
     * position, and a missing match leaves that text view unchanged. The icon arrives
     * asynchronously.
     */
    private static void setProductInfo(LinearLayoutCompat view, UberProductResponse responseObject,
                                       ArrayList<UberPriceResponse> responsePriceObject,
                                       ArrayList<UberTimeResponse> responseTimeObject) {
        final AppCompatTextView priceTextView = (AppCompatTextView) view.findViewById(R.id.uber_product_price);
        final AppCompatTextView estimateTextView = (AppCompatTextView) view.findViewById(R.id.uber_product_estimate);
        final AppCompatTextView titleTextView = (AppCompatTextView) view.findViewById(R.id.uber_product_title);
        final AppCompatImageView imageView = (AppCompatImageView) view.findViewById(R.id.uber_product_icon);
        final ProgressBar imageProgressBar = (ProgressBar) view.findViewById(R.id.uber_image_progress_bar);

        // Parsing uber|car|product title
        UberAlertDialogHelper.setProductTitle(titleTextView, responseObject);

        // Parsing uber|car|price
        UberAlertDialogHelper.setProductPrice(priceTextView, responseObject, responsePriceObject);

        // Parsing uber|car|estimate
        UberAlertDialogHelper.setProductEstimate(estimateTextView, responseObject, responseTimeObject);

        // Parsing uber|car|product|image
        requestProductIcon(imageView, responseObject, imageProgressBar);
    }

    /**
     * Wires the static parts of the dialog: the listeners, the rouble font on both rows' currency
     * labels and the shared spinner. It must run before requestProducts, because that path may
     * hide the spinner.
     */
    private static void initDialogItems(Context context, View dialogView, CinemaInfoResponse cinema,
                                        Location location, final View parentView) {
        // Find product item with id 'uber_dialog_first_item'
        final LinearLayoutCompat firstItem = (LinearLayoutCompat) dialogView.findViewById(R.id.uber_dialog_first_item);
        // Find product item with id 'uber_dialog_second_item'
        final LinearLayoutCompat secondItem = (LinearLayoutCompat) dialogView.findViewById(R.id.uber_dialog_second_item);

        // Find item 'more in uber'
        final RelativeLayout moreInUber = (RelativeLayout) dialogView.findViewById(R.id.lastItem);
        // This listener carries no product id, so the app is opened with an empty one.
        moreInUber.setOnClickListener(new OnMoreInUberClickListener(dialogView, cinema, location, parentView));

        final AppCompatTextView firstItemCurrency = (AppCompatTextView) firstItem.findViewById(R.id.uber_dialog_currency);
        firstItemCurrency.setTypeface(Utils.createRoubleFont(context));

        // Find waitingUberItem with id 'waiting_uber_item'
        final LinearLayoutCompat waitingItem = (LinearLayoutCompat) dialogView.findViewById(R.id.waiting_uber_item);

        // Find progress bar
        mProgressBar = (ProgressBar) waitingItem.findViewById(R.id.uber_dialog_progress_bar);
        // The spinner stays up until a result or an error hides it. Tapping the waiting row, whose
        // listener is set next, shows it again and repeats the request.
        showProgressBar(true);

        // Set onClickListener for loading uberView
        waitingItem.setOnClickListener(new OnDialogWaitingItemClick(dialogView, cinema, location, parentView));

        final AppCompatTextView secondItemCurrency = (AppCompatTextView) secondItem.findViewById(R.id.uber_dialog_currency);
        secondItemCurrency.setTypeface(Utils.createRoubleFont(context));
    }

    /**
     * Always uses the location-disabled message text; only the deep-link path varies with the
     * caller.
     */
    public static synchronized GPSDialog createGPSErrorDialog(final Context context,
                                                                 final String deepLinked) {
        String text = context.getString(R.string.uber_dialog_location_disabled_message);
        return new UberGPSDialog(context, text, deepLinked);
    }

    /**
     * No-op if no GPS prompt has been created yet.
     */
    public static synchronized void dismissGPSErrorDialog() {
        if (sGPSErrorDialog != null) {
            sGPSErrorDialog.dismissIfShowing();
        }
    }

    private synchronized static void showGPSErrorDialog() {
        // Guards against showing the same prompt twice.
        if (sGPSErrorDialog != null && !sGPSErrorDialog.isShowing()) {
            sGPSErrorDialog.show();
        }
    }

    /**
     *Inner Helper Classes
     */

    private static class CombinedObserver implements Observer<Combined> {

        /**
         * Weak, so a request that finishes late does not keep the activity reachable; if the
         * context has been collected, results are dropped.
         */
        private WeakReference<Context> mWeakMain;

        private View mView;

        private View mParentView;

        private CinemaInfoResponse mCinema;

        private Location mLocation;

        CombinedObserver(View view, CinemaInfoResponse cinema,
                             Location location, View parentView) {
            mWeakMain = new WeakReference<>(view.getContext());
            mView = view;
            mParentView = parentView;
            mCinema = cinema;
            mLocation = location;
        }

        /**
         * Debug output only. item indexes the price and time arrays by position, independent of
         * the id matching used for display. Durations print in whole minutes: 900 s becomes 15.
         */
        private static void log (UberProductResponse product, ArrayList<UberPriceResponse> priceArray,
                                 ArrayList<UberTimeResponse> timeArray, String title,
                                 int item) {
            LOGGER.d(title + " PRODUCT RESPONSE"
                    + "\nDisplay Name = " + product.getDisplayName()
                    + "\nImage Url = " + product.getImageUrl());
            if (priceArray.size() > item) {
                UberPriceResponse priceObject = priceArray.get(item);
                LOGGER.d(title + " PRICE RESPONSE"
                        + "\nDuration: User -> Cinema = " + (priceObject.getDuration()/60)
                        + "\nLow Estimate = " + priceObject.getLowEstimate()
                        + "\nHigh Estimate = " + priceObject.getHighEstimate());
            } else {
                // Reached whenever the array has no element at this index, for example an empty
                // price list.
                LOGGER.i(title + " price request has failed or doesn't provided!");
            }
            if (timeArray.size() > item) {
                UberTimeResponse timeObject = timeArray.get(item);
                LOGGER.d(title + " TIME RESPONSE"
                        + "\nEstimate(Duration): Car -> User = " + (timeObject.getEstimate()/60));
            } else {
                LOGGER.i(title + " time response has failed or doesn't provided!");
            }
        }

        @Override
        public void onCompleted() {}

        /**
         * Runs only while the dialog is showing and the context is alive. The checks are network
         * first, then the permission check, then disabled location, and only the first matching
         * prompt opens. The spinner is hidden whichever branch runs.
         */
        @Override
        public void onError(Throwable throwable) {
            Context context = mWeakMain.get();
            if (isShowing() && context != null) {
                if (!Utils.isNetworkEnabled(context)) {
                    UiUtil.openNetworkErrorDialog(context, new ErrorModalDialogListener(mView, mCinema, mLocation,
                            mParentView));
                } else if (Utils.checkFineLocationPermissionForMAndHigher(context)) {
                    openPermissionDialog(context);
                } else if (AppLocationManager.isLocationDisabled()) {
                    openGPSErrorDialog(context);
                }
                showProgressBar(false);
            }
        }

        /**
         * Product 0 fills the first row and replaces the waiting row; product 1 fills the second
         * row. With an empty product list neither row changes, and the waiting row keeps its
         * spinner.
         */
        @Override
        public void onNext(Combined combined) {
            Context context = mWeakMain.get();
            if (isShowing() && context != null) {
                UberProductsResponse uberProductResponse = combined.uberProduct;
                UberTimesResponse uberTimeResponse = combined.uberTime;
                UberPricesResponse uberPriceResponse = combined.uberPrice;

                // Find LinearLayout with id 'uber_dialog_first_item'
                final LinearLayoutCompat firstProductView = (LinearLayoutCompat) mView.findViewById(R.id.uber_dialog_first_item);
                // Find LinearLayout with id 'uber_dialog_second_item'
                final LinearLayoutCompat secondProductView = (LinearLayoutCompat) mView.findViewById(R.id.uber_dialog_second_item);

                final LinearLayoutCompat waitingItem = (LinearLayoutCompat) mView.findViewById(R.id.waiting_uber_item);

                ArrayList<UberProductResponse> productArray = uberProductResponse.getProducts();
                ArrayList<UberPriceResponse> priceArray = uberPriceResponse.getPrices();
                ArrayList<UberTimeResponse> timeArray = uberTimeResponse.getTimes();

                UberProductResponse product;
                if (productArray.size() >= 1) {
                    product = productArray.get(0);
                    setProductInfo(firstProductView, product, priceArray, timeArray);

                    log(product, priceArray, timeArray, "FIRST", 0);

                    // Set onClickListener for first product
                    firstProductView.setOnClickListener(new OnDialogItemClick(mView, mCinema, product.getProductId(),
                            mLocation, mParentView));

                    // The waiting row is hidden only once a first product exists, so a retry tap
                    // remains possible until then.
                    waitingItem.setVisibility(View.GONE);
                    firstProductView.setVisibility(View.VISIBLE);
                } else {
                    LOGGER.d("First product request has failed or doesn't provided");
                }

                if (productArray.size() >= 2) {
                    product = productArray.get(1);
                    setProductInfo(secondProductView, product, priceArray, timeArray);
                    log(product, priceArray, timeArray, "SECOND", 1);
                    secondProductView.setOnClickListener(new OnDialogItemClick(mView, mCinema, product.getProductId(),
                            mLocation, mParentView));

                    secondProductView.setVisibility(View.VISIBLE);
                } else {
                    LOGGER.d("Second product request has failed or doesn't provided");
                }
            }
        }
    }

    /**
     * Value holder for the zip result, one field per REST response.
     */
    private static class Combined {

        UberProductsResponse uberProduct;

        UberTimesResponse uberTime;

        UberPricesResponse uberPrice;
    }

    /**
     * RequestHelper passes each new subscription here when it retries, keeping
     * mResponseSubscription cancellable.
     */
    private static class RetrySubscription implements SubscriptionObserver {
        @Override
        public void onSubscription(Subscription subscription) {
            mResponseSubscription = subscription;
        }
    }

    /**
     * Same role as RetrySubscription, for the icon request.
     */
    private static class UberIconRetrySubscription implements SubscriptionObserver {
        @Override
        public void onSubscription(Subscription subscription) {
            mUberIconResponseSubscription = subscription;
        }
    }

    private static class UberBitmapObserver implements Observer<Response<ResponseBody>> {

        private AppCompatImageView mImageView;

        private ProgressBar mImageProgressBar;

        UberBitmapObserver(final AppCompatImageView imageView, final ProgressBar progressBar) {
            mImageView = imageView;
            mImageProgressBar = progressBar;
        }

        @Override
        public void onCompleted() {}

        @Override
        public void onError(Throwable throwable) {
            // On failure only the row's spinner is hidden; the image view keeps whatever it
            // showed.
            if (isShowing()) {
                mImageProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNext(Response<ResponseBody> uberBitmapResponse) {
            if (isShowing()) {
                // A null response clears the image but leaves the row's spinner and the image
                // visibility as they were.
                if (uberBitmapResponse == null) {
                    mImageView.setImageBitmap(null);
                } else {
                    mImageProgressBar.setVisibility(View.GONE);
                    mImageView.setVisibility(View.VISIBLE);

                    ResponseBody body = uberBitmapResponse.body();
                    // A null body yields a null bitmap, and BitmapFactory returns null for data it
                    // cannot decode, so setImageBitmap may clear the image here too.
                    Bitmap bitmap = body == null ? null : BitmapFactory.decodeStream(body.byteStream());
                    mImageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    private static class OnMoreInUberClickListener implements View.OnClickListener {

        private View mView;

        private View mParentView;

        private CinemaInfoResponse mCinema;

        private Location mLocation;

        OnMoreInUberClickListener(View view, CinemaInfoResponse cinema,
                                  Location location, View parentView) {
            mView = view;
            mParentView = parentView;
            mCinema = cinema;
            mLocation = location;
        }

        @Override
        public void onClick(View v) {
            // Without a network the error dialog opens instead, and its retry repeats the product
            // request.
            if (!Utils.isNetworkEnabled(v.getContext())) {
                UiUtil.openNetworkErrorDialog(v.getContext(), new ErrorModalDialogListener(mView, mCinema, mLocation, mParentView));
            } else {
                UiUtil.openUberApp(v.getContext(), mCinema, "", mParentView);
            }
        }
    }

    /**
     * Opens the app for one specific product, after the same prerequisite checks
     * CombinedObserver.onError makes.
     */
    private static class OnDialogItemClick implements View.OnClickListener {

        private WeakReference<Context> mWeakMain;

        private View mView;

        private View mParentView;

        private CinemaInfoResponse mCinema;

        private String mProductId;

        private Location mLocation;

        OnDialogItemClick(View view, CinemaInfoResponse cinema, String productId,
                          Location location, View parentView) {
            mWeakMain = new WeakReference<>(view.getContext());
            mView = view;
            mParentView = parentView;
            mCinema = cinema;
            mProductId = productId;
            mLocation = location;
        }

        @Override
        public void onClick(View v) {
            // Nothing happens once the weakly held context is gone.
            Context context = mWeakMain.get();
            if (context != null) {
                if (!Utils.isNetworkEnabled(v.getContext())) {
                    UiUtil.openNetworkErrorDialog(v.getContext(), new ErrorModalDialogListener(mView, mCinema, mLocation, mParentView));
                } else if (Utils.checkFineLocationPermissionForMAndHigher(context)) {
                    openPermissionDialog(context);
                } else if (AppLocationManager.isLocationDisabled()) {
                    openGPSErrorDialog(context);
                } else {
                    // Reached only when the network, permission and location checks all pass.
                    UiUtil.openUberApp(v.getContext(), mCinema, mProductId, mParentView);
                }
            }
        }
    }

    private static class OnDialogWaitingItemClick implements View.OnClickListener {

        private View mView;

        private View mParentView;

        private CinemaInfoResponse mCinema;

        private Location mLocation;

        OnDialogWaitingItemClick(View view, CinemaInfoResponse cinema,
                                 Location location, View parentView) {
            mView = view;
            mParentView = parentView;
            mCinema = cinema;
            mLocation = location;
        }

        @Override
        public void onClick(View v) {
            // With a null location, requestProducts hides this spinner again straight away and
            // opens a prompt instead.
            showProgressBar(true);
            requestProducts(mView, mCinema, mLocation, mParentView);
        }
    }

    /**
     * Callback for the network-error dialog: retry repeats the product request, and cancel leaves
     * the dialog as it is.
     */
    private static class ErrorModalDialogListener implements ErrorModalDialog.Listener {

        private View mView;

        private View mParentView;

        private CinemaInfoResponse mCinema;

        private Location mLocation;

        ErrorModalDialogListener(View view, CinemaInfoResponse cinema,
                                 Location location, View parentView) {
            mView = view;
            mParentView = parentView;
            mCinema = cinema;
            mLocation = location;
        }

        @Override
        public void onRetry() {
            showProgressBar(true);
            requestProducts(mView, mCinema, mLocation, mParentView);
        }

        @Override
        public void onCancel() {}
    }

    private static class UberGPSDialog extends GPSDialog {

        private WeakReference<Context> mWeakContext;

        UberGPSDialog(final Context context,
                      final String descriptionText,
                      final String deepLinkedPath) {
            super(context, descriptionText, deepLinkedPath);
            mWeakContext = new WeakReference<>(context);
        }

        /**
         * After the permission prompt's positive button, if location services are still off, the
         * location-settings prompt follows; it replaces sGPSErrorDialog.
         */
        @Override
        protected void onPermissionDialogPositiveButtonClick() {
            Context context = mWeakContext.get();
            if (context != null && AppLocationManager.isLocationDisabled()) {
                openGPSErrorDialog(context);
            }
        }
    }
}
