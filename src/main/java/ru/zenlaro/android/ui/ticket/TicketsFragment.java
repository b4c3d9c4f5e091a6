/*
 * Lists ticket orders in a RecyclerView with pull-to-refresh. updateData cancels any running
 * request and calls RestClient.getOrders through RequestHelper's retry helper. OrderObserver hands
 * the resulting array to loadingSucceeded, which puts upcoming seances first in ascending start
 * order and past ones after them in descending order. Errors go to showErrorMessage and the base
 * class's failure handling. mBlindView is shown while loading and hidden when orders or an error
 * message arrive. The observer, retry and refresh listeners hold the fragment weakly and act only
 * while it is added.
 */
package ru.zenlaro.android.ui.ticket;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import junit.framework.Assert;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.adapters.TicketsRecyclerAdapter;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.dialogs.error.CantLoadTicketsErrorModalDialog;
import ru.zenlaro.android.ui.main.DefaultMenuControllable;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class TicketsFragment extends DefaultMenuControllable {

    private static final SimpleLogger LOGGER = new SimpleLogger(TicketsFragment.class.getName());
    private RelativeLayout mBlindView;
    private AppCompatTextView mErrorText;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AppCompatTextView mNoTickets;
    private RecyclerView mOrdersListView;

    private Subscription mResponseSubscription;

    private TicketsRecyclerAdapter mTicketsRecyclerAdapter;

    /**
     * Runs after onViewCreated, so mOrdersListView is already bound here. Row dates use the
     * premiere_date_format pattern with a fixed ru-RU locale rather than the device locale.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        Locale locale = new Locale("ru", "RU");
        SimpleDateFormat dateFormat =
                new SimpleDateFormat(getResources().getString(R.string.premiere_date_format), locale);

        mTicketsRecyclerAdapter = new TicketsRecyclerAdapter(dateFormat);

        mOrdersListView.setAdapter(mTicketsRecyclerAdapter);
        mOrdersListView.setHasFixedSize(true);
        mOrdersListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_tickets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));
        mBlindView = (RelativeLayout)view.findViewById(R.id.blindView);
        mOrdersListView = (RecyclerView) view.findViewById(R.id.ticket_orders);
        mNoTickets = (AppCompatTextView)view.findViewById(R.id.no_tickets);
        mErrorText = (AppCompatTextView) view.findViewById(R.id.errorText);
    }

    @Override
    public void onStart() {

        super.onStart();

        // A full load runs only while getLoadingStatus is false; onResume re-requests the orders
        // only while it is true.
        if (!getLoadingStatus()) {
            loadData();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (getLoadingStatus()) {
            updateData();
        }
    }

    @Override
    public void loadData() {

        super.loadData();

        // The screen-view hit is sent only when the analytics_enabled flag resource is true;
        // mTracker comes from the base class.
        if (getResources().getBoolean(R.bool.analytics_enabled)) {
            mTracker.setScreenName(getActivity().getApplicationContext().getResources().getString(R.string.my_tickets_title));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Covers the list until loadingSucceeded or showErrorMessage hides it.
        mBlindView.setVisibility(View.VISIBLE);
        updateData();
    }

    /**
     * Refresh layout
     *
     */
    @Override
    public void changedAuthorization(boolean successfully) {

        // Reloads whether or not the authorization change succeeded, but only while the fragment
        // is added, since it touches its views.
        if (isAdded()) {
            mBlindView.setVisibility(View.VISIBLE);
            mNoTickets.setVisibility(View.GONE);
            updateData();
        }
    }

    /**
     * Fill adapter with data
     *
     * @param orderResponses array of orders received from server
     */
    private void loadingSucceeded(OrderResponse[] orderResponses) {

        super.loadingSucceeded();

        if (mBlindView.getVisibility() == View.VISIBLE) {
            mBlindView.setVisibility(View.GONE);
        }

        ArrayList<OrderResponse> comingSeances = new ArrayList<>();
        ArrayList<OrderResponse> pastSeances = new ArrayList<>();

        // Each start time is compared with the current time, read once per order; a start equal to
        // now counts as past. Example: tomorrow 12:00, last week, tomorrow 18:00 and yesterday end
        // up as [tomorrow 12:00, tomorrow 18:00, yesterday, last week].
        for (OrderResponse order : orderResponses) {

            if (order.getSchedule().getStartTime().getTimeInMillis() >
                    Calendar.getInstance().getTimeInMillis()) {

                comingSeances.add(order);

            } else {
                pastSeances.add(order);
            }
        }

        // Lists of zero or one order need no sorting.
        if (comingSeances.size() > 1) {
            sortOrdersByDate(comingSeances, true);
        }
        if (pastSeances.size() > 1) {
            sortOrdersByDate(pastSeances, false);
        }

        // orderList is the comingSeances list itself, so past orders are appended after the
        // upcoming ones rather than copied into a new list.
        ArrayList<OrderResponse> orderList = comingSeances;
        orderList.addAll(pastSeances);
        mTicketsRecyclerAdapter.refill(orderList);

        // An empty response leaves the adapter empty and shows the no-tickets label.
        if (mTicketsRecyclerAdapter.getItemCount() == 0) {
            mNoTickets.setVisibility(View.VISIBLE);

        } else {
            mNoTickets.setVisibility(View.GONE);
        }
    }

    private void loadingFailed(Exception failException, boolean hasErrors) {

        // Hands the failure to the base class along with CantLoadTicketsErrorModalDialog as the
        // dialog class to use.
        super.loadingFailed(
                getContext(),
                failException,
                hasErrors,
                CantLoadTicketsErrorModalDialog.class
        );
    }

    /**
     * Show message about problem in loading
     */
    private void showErrorMessage() {

        if (mBlindView.getVisibility() == View.VISIBLE) {
            mBlindView.setVisibility(View.GONE);
        }

        // The error label appears only when there is nothing to show, so a failed refresh keeps
        // the earlier list visible instead.
        if (mTicketsRecyclerAdapter.isEmpty() || mTicketsRecyclerAdapter.getItemCount() == 0) {
            mErrorText.setVisibility(View.VISIBLE);

        } else {
            mErrorText.setVisibility(View.GONE);
        }
    }

    /**
     * Request the order list from the server
     */
    @Override
    protected void updateData() {

        LOGGER.d(getClass().getName() + " updateData");
        // Before each request the swipe indicator is stopped and the error label is hidden.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mErrorText.setVisibility(View.GONE);

        // Cancels the previous request so only the newest response fills the list.
        if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }

        // RetrySubscription may later replace the stored subscription with one RequestHelper
        // reports, so cancelling always targets the current request.
        Observable<OrderResponse[]> orderObservable = RestClient.getOrders();
        mResponseSubscription =
                RequestHelper.subscribeWithRetry(orderObservable,
                        new OrderObserver(this),
                        new RetrySubscription(this));
    }

    @Override
    public void onStop() {

        if (mResponseSubscription != null) {

            if (!mResponseSubscription.isUnsubscribed()) {
                mResponseSubscription.unsubscribe();
            }
        }

        // The adapter is null if the fragment stops before onActivityCreated has run; otherwise
        // its unsubscribeBitmap is called.
        if (mTicketsRecyclerAdapter != null) {

            mTicketsRecyclerAdapter.unsubscribeBitmap();
        }

        super.onStop();
    }

    /**
     * Sort order list by date
     *  @param responseArrayList list to sort
     * @param isSeanceComing sort ascending for seances in futur and descending for past one
     */
    private void sortOrdersByDate(ArrayList<OrderResponse> responseArrayList, boolean isSeanceComing) {

        // Sorts the given list in place.
        Assert.assertNotNull(responseArrayList);
        Collections.sort(responseArrayList, new OrderResponseComparator(isSeanceComing));
    }

    /**
     * It listen for response with orders or server side error
     */
    private static class OrderObserver implements Observer<OrderResponse[]> {

        private WeakReference<TicketsFragment> mWeakThis;

        OrderObserver(TicketsFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
            // Not used
        }

        @Override
        public void onError(Throwable e) {

            // Registration failures skip the error label, but like every other error they still go
            // to loadingFailed with hasErrors true.
            TicketsFragment thiz = mWeakThis.get();

            if (thiz != null && thiz.isAdded()) {

                Exception ex = (Exception)e;

                if (!Utils.isRegistrationFailed(ex)) {
                    thiz.showErrorMessage();
                }

                thiz.loadingFailed(ex, true);
            }
        }

        @Override
        public void onNext(OrderResponse[] orderResponses) {

            TicketsFragment thiz = mWeakThis.get();

            // A response that arrives after the fragment is detached or garbage-collected is
            // dropped.
            if (thiz != null && thiz.isAdded()) {
                thiz.loadingSucceeded(orderResponses);
            }
        }
    }

    /**
     * It get subscription and can unsubscribe if needed
     */
    private static class RetrySubscription implements SubscriptionObserver {

        private WeakReference<TicketsFragment> mWeakThis;

        RetrySubscription(TicketsFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        /**
         * The subscription is recorded only while the fragment is added; the weak reference keeps
         * a pending request from holding the fragment in memory.
         */
        @Override
        public void onSubscription(Subscription subscription) {

            TicketsFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mResponseSubscription = subscription;
            }
        }
    }

    private static class OrderResponseComparator implements Comparator<OrderResponse> {

        private final boolean mIsSeanceComing;

        OrderResponseComparator(boolean isSeanceComing) {
            mIsSeanceComing = isSeanceComing;
        }

        @Override
        public int compare(OrderResponse lhs, OrderResponse rhs) {

            Calendar seanceStartDateLhs =
                    lhs.getSchedule().getStartTime();
            Calendar seanceStartDateRhs =
                    rhs.getSchedule().getStartTime();
            // For upcoming seances the earlier start comes first; for past ones the arguments are
            // swapped, so the most recent comes first. Example: starts at 10:00 and 14:00 sort as
            // 10:00, 14:00 when coming and 14:00, 10:00 when past.
            return mIsSeanceComing
                    ? seanceStartDateLhs.compareTo(seanceStartDateRhs)
                    : seanceStartDateRhs.compareTo(seanceStartDateLhs);
        }
    }

    private static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        private WeakReference<TicketsFragment> mWeakThis;

        RefreshListener(TicketsFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onRefresh() {

            // While the fragment is added, turns on the refresh indicator, hides the error label
            // and calls updateData.
            TicketsFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.mSwipeRefreshLayout.setRefreshing(true);
                thiz.mErrorText.setVisibility(View.GONE);
                thiz.updateData();
            }
        }
    }
}
