/*
 * Shows the list of cities fetched from the REST API, with the user's saved city highlighted by
 * the adapter and scrolled into view. onStart starts a load unless getLoadingStatus() reports one
 * already; updateData subscribes with retry, and the retry helper hands each new Subscription back
 * through RetrySubscription so that onStop can cancel the live one. CitiesObserver routes a result
 * to loadingSucceeded, which builds the row order, or an error to showErrorMessage and
 * loadingFailed. Pull-to-refresh reruns updateData but keeps the scroll position. Every callback
 * holds the fragment weakly and acts only while it is still added.
 */
package ru.zenlaro.android.ui.city;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import junit.framework.Assert;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.dialogs.error.CantLoadCitiesErrorModalDialog;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class CitiesFragment extends BaseFragment {

    private static final SimpleLogger LOGGER = new SimpleLogger(CitiesFragment.class.getName());

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RelativeLayout mBlindView;

    private RecyclerView mCityRecyclerView;

    private AppCompatTextView mErrorText;

    private Subscription mResponseSubscription;

    /**
     * Last list shown. It stays null until a load succeeds, and showErrorMessage uses that null to
     * decide whether to swap the list for the error text, so a failed refresh leaves an earlier
     * list visible.
     */
    private ArrayList<CityInfoResponse> mSortedCities = null;

    /**
     * Set by pull-to-refresh so the next successful load keeps the user's scroll position instead
     * of jumping to the current city; cleared after each success.
     */
    private boolean isRefreshList = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_city, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new RefreshListener(this));
        mBlindView = (RelativeLayout) view.findViewById(R.id.blindView);

        mCityRecyclerView = (RecyclerView) view.findViewById(R.id.city_list);
        mCityRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        mCityRecyclerView.setLayoutManager(manager);

        mErrorText = (AppCompatTextView) view.findViewById(R.id.errorText);

        setHasOptionsMenu(false);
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
        // The blind view covers the list only during this explicit load; success and error both
        // hide it again.
        mBlindView.setVisibility(View.VISIBLE);
        updateData();
    }

    @Override
    public void onStop() {
        // Cancelling here stops retries and callbacks after the fragment stops; the callbacks'
        // isAdded check covers anything already queued.
        if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    protected void updateData() {
        LOGGER.d(getClass().getName() + " updateData");
        // RefreshListener turns the spinner on just before calling this method, so it is cleared
        // again at once rather than tracking the request.
        if(mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mErrorText.setVisibility(View.GONE);
        Observable<CityInfoResponse[]> citiesObservable = RestClient.getCities(null, null);
        // RetrySubscription may later replace this value with a retry's subscription, so the field
        // always names the one onStop must cancel.
        mResponseSubscription = RequestHelper.subscribeWithRetry(
                citiesObservable, new CitiesObserver(this), new RetrySubscription(this));
    }

    @Override
    public void onDestroy() {
        mSortedCities = null;
        super.onDestroy();
    }

    /**
     * Matches by id in iteration order and returns the first hit, or -1 when the id is 0 or
     * absent; with Moscow pinned, a current Moscow id yields 0, not its place among the sorted
     * names.
     */
    private int indexOf(Collection<CityInfoResponse> list, IdParameters t) {
        int index = 0;
        if (t.getId() != 0) {
            for (CityInfoResponse target : list) {
                if (target.getId() == t.getId()) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    private void loadingFailed(Exception failException, boolean checkRegistration) {
        super.loadingFailed(getContext(), failException, checkRegistration, CantLoadCitiesErrorModalDialog.class);
    }

    private void showErrorMessage() {
        if (mBlindView.getVisibility() == View.VISIBLE){
            mBlindView.setVisibility(View.GONE);
        }
        if (mSortedCities == null) {
            mErrorText.setVisibility(View.VISIBLE);
            mCityRecyclerView.setVisibility(View.GONE);
        }
    }

    private void loadingSucceeded(CityInfoResponse[] cityInfoResponse) {
        super.loadingSucceeded();

        if (mBlindView.getVisibility() == View.VISIBLE) {
            mBlindView.setVisibility(View.GONE);
        }
        mCityRecyclerView.setVisibility(View.VISIBLE);

        // The comparator compares names only, so two cities with the same name collapse into one
        // entry in the set.
        TreeSet<CityInfoResponse> treeSet = new TreeSet<>(new ComparatorCityInfoResponse());
        ArrayList<CityInfoResponse> citiesArray = new ArrayList<>(Arrays.asList(cityInfoResponse));
        treeSet.addAll(citiesArray);

        IdParameters currentCity = PreferencesManager.getCity(getActivity());
        CityInfoResponse moscow = Tools.getCityByAlias(cityInfoResponse, "msk");
        CityInfoResponse sp = Tools.getCityByAlias(cityInfoResponse, "spb");
        ArrayList<CityInfoResponse> sortedCities = new ArrayList<CityInfoResponse>();
        // Moscow and Petersburg are pinned only when the response has more than one city, and they
        // still appear again in the sorted part; for example a response of three cities including
        // both gives five rows.
        if(citiesArray.size() > 1) {
            if (moscow != null) {
                sortedCities.add(moscow);
            }
            if (sp != null) {
                sortedCities.add(sp);
            }
        }
        sortedCities.addAll(treeSet);
        // junit's assertNotNull throws AssertionFailedError here if no city is stored, before any
        // adapter is set.
        Assert.assertNotNull(currentCity);

        CityRecyclerAdapter adapter = new CityRecyclerAdapter(sortedCities, currentCity.getId());
        mCityRecyclerView.setAdapter(adapter);
        int indexOfCurrentCity = indexOf(sortedCities, currentCity);
        if (!isRefreshList) {
            mCityRecyclerView.scrollToPosition(indexOfCurrentCity);
        }
        isRefreshList = false;

        mSortedCities = sortedCities;
    }

    private static class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        private WeakReference<CitiesFragment> mWeakThis;

        RefreshListener(CitiesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onRefresh() {
            CitiesFragment thiz = mWeakThis.get();
            // A refresh gesture after the fragment is detached is ignored, since its views may no
            // longer be attached.
            if (thiz != null && thiz.isAdded()) {
                thiz.isRefreshList = true;
                thiz.mSwipeRefreshLayout.setRefreshing(true);
                thiz.mErrorText.setVisibility(View.GONE);
                thiz.updateData();
            }
        }
    }

    private static class CitiesObserver implements Observer <CityInfoResponse[]> {
        private WeakReference<CitiesFragment> mWeakThis;

        CitiesObserver(CitiesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
            // do nothing
        }

        @Override
        public void onError(Throwable e) {
            CitiesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                LOGGER.i("Cities request fail");
                Exception ex = (Exception)e;
                // Registration failures skip the inline error and are left to loadingFailed, which
                // is told to check registration.
                if (!Utils.isRegistrationFailed(ex)) {
                    thiz.showErrorMessage();
                }
                thiz.loadingFailed(ex, true);
            }
        }

        @Override
        public void onNext(CityInfoResponse[] cityInfoResponse) {
            CitiesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                LOGGER.i("Cities request succeeded");
                thiz.loadingSucceeded(cityInfoResponse);
            }
        }
    }

    private static class RetrySubscription implements SubscriptionObserver {

        private WeakReference<CitiesFragment> mWeakThis;

        RetrySubscription(CitiesFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            CitiesFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Each retry attempt reports its new subscription here, replacing the one
                // updateData stored.
                thiz.mResponseSubscription = subscription;
            }
        }

    }

    private static class ComparatorCityInfoResponse implements Comparator<CityInfoResponse> {
        @Override
        public int compare(CityInfoResponse lhs, CityInfoResponse rhs) {
            // String.compareTo orders by UTF-16 code units, so it is case-sensitive: any name
            // starting with an uppercase Latin letter sorts before one starting with a lowercase
            // Latin letter.
            return lhs.getName().compareTo(rhs.getName());
        }
    }
}
