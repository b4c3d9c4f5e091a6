/*
 * Shows one ticket as a web page inside a WebViewFragment tagged ticket_info_fragment. onCreate
 * parses the launch intent into TicketInfoActivityUriSchemes and finishes at once if its data is
 * rejected; otherwise it sets up the toolbar. onStart then adds the fragment in one of two ways:
 * directly from a barcode token in the URI, or, on a fresh start, after fetching the order named
 * in the bundle. mResponseSubscription holds the running order request so onStop can cancel it.
 * Back presses go to the fragment before the activity.
 */
package ru.zenlaro.android.ui.ticket;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.text.MessageFormat;

import junit.framework.Assert;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.activities.BaseActivity;
import ru.zenlaro.android.ui.cinema.WebViewFragment;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class TicketInfoActivity extends BaseActivity {

    private static final String TICKET_INFO_FRAGMENT_TAG = "ticket_info_fragment";

    private final SimpleLogger mLogger = new SimpleLogger(getClass().getName());
    private Bundle mSavedInstanceState;
    private Subscription mResponseSubscription;
    private TicketInfoActivityUriSchemes mUriSchemes;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Kept so onStart can tell a fresh launch from a recreated one; when state is being
        // restored, the order is not fetched again.
        mSavedInstanceState = savedInstanceState;
        mUriSchemes = new TicketInfoActivityUriSchemes(getIntent());

        // On this path no layout or toolbar is set.
        if (mUriSchemes.shouldFinishApplication()) {

            mLogger.e("URI: Incorrect data received!");
            finish();

        } else {

            setContentView(R.layout.activity_order_info);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            Utils.setToolbar(this, toolbar);

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {

                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.my_tickets_title);
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // The ticket fragment is already shown; it keeps its page across stop and start.
        if (getSupportFragmentManager().findFragmentByTag(TICKET_INFO_FRAGMENT_TAG) != null) {
            return;
        }

        // A barcode token from the URI takes priority over the stored order and needs no network
        // call.
        if (mUriSchemes.isSpecified()) {

            showTicket(mUriSchemes.getBarcodeToken());

        } else if (mSavedInstanceState == null) {

            // The order id comes from BundleManager and must be present, or the assertion throws
            // here.
            IdParameters orderKey = BundleManager.getOrder(this);
            Assert.assertNotNull(orderKey);

            Observable<OrderResponse> orderObservable = RestClient.getOrder(orderKey.getId());
            // The first subscription is stored here. RetrySubscription overwrites it with any
            // later subscription RequestHelper reports, so onStop cancels the current one.
            mResponseSubscription =
                    RequestHelper.subscribeWithRetry(orderObservable,
                            new OrderObserver(),
                            new RetrySubscription());
        }
    }

    @Override
    protected void onStop() {

        if (mResponseSubscription != null) {

            if (!mResponseSubscription.isUnsubscribed()) {
                mResponseSubscription.unsubscribe();
            }
        }

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Routes Up through onBackPressed so the fragment gets the first chance to handle it.
        if (item.getItemId() == android.R.id.home) {

            // This ID represents the Home or Up button.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        WebViewFragment webViewFragment = (WebViewFragment)
                getSupportFragmentManager().findFragmentByTag(TICKET_INFO_FRAGMENT_TAG);

        // The activity handles Back only when no ticket fragment exists or the fragment's
        // onBackPressed returns false.
        if (webViewFragment == null || !webViewFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * Fills the ticket_info_address pattern with the token as MessageFormat argument 0. It passes
     * that URL and a cache flag as fragment arguments, then adds the fragment under the tag that
     * onStart checks, so a later onStart finds it and skips loading.
     */
    private void showTicket(String barcodeToken) {

        WebViewFragment webViewFragment = new WebViewFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.ticket_info_fragment, webViewFragment, TICKET_INFO_FRAGMENT_TAG);

        Bundle bundle = new Bundle();
        String url = MessageFormat.format(
                getString(R.string.ticket_info_address),
                barcodeToken
        );
        bundle.putString("web_view_url", url);
        bundle.putBoolean("web_view_cache", true);
        // The arguments are attached before commit, so the fragment has them once it starts.
        webViewFragment.setArguments(bundle);
        ft.commit();
    }

    /**
     * It listen for response with order or server side error
     */
    private class OrderObserver implements Observer<OrderResponse> {

        @Override
        public void onCompleted() {
            // Not used
        }

        @Override
        public void onError(Throwable e) {
            // no need to react
        }

        @Override
        public void onNext(OrderResponse orderResponse) {

            // The fetched order's barcode token opens the same page as a token from the URI; if
            // the request fails, no fragment is added and the screen stays without a ticket.
            showTicket(orderResponse.getBarcodeToken());
        }
    }

    /**
     * It get subscription and can unsubscribe if needed
     */
    private class RetrySubscription implements SubscriptionObserver {

        /**
         * Stores each subscription reported by RequestHelper so onStop cancels the latest request.
         */
        @Override
        public void onSubscription(Subscription s) {
            mResponseSubscription = s;
        }
    }
}
