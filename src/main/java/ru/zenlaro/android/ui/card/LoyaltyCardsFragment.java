/*
 * Shows the user's loyalty cards in a list fetched through RestClient.getLoyalties. onViewCreated
 * wires the views, onStart calls loadData (or only redraws the rows), and loadData sets the
 * authorization layout and, for two brand types, starts updateData. Results reach
 * LoyaltiesObserver, which calls loadingSucceeded (filter the cards, size the mask, refill the
 * adapter) or showErrorMessage and loadingFailed. Each static nested listener holds the fragment
 * through a WeakReference and checks isAdded before touching views. mResponseSubscription is
 * shared by updateData, RetrySubscription and onStop.
 */
package ru.zenlaro.android.ui.card;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.models.response.LoyaltyResponse;
import ru.zenlaro.android.restapi.models.response.UserBindResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.activities.HomeActivity;
import ru.zenlaro.android.ui.dialogs.error.CantLoadLoyaltiesErrorModalDialog;
import ru.zenlaro.android.ui.main.DefaultMenuControllable;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public class LoyaltyCardsFragment extends DefaultMenuControllable {
    private static final SimpleLogger LOGGER = new SimpleLogger(LoyaltyCardsFragment.class.getName());
    /**
     * Overlay drawn over the card rows while the user is not authorized; setBlindMaskLayoutParams
     * sizes it to cover every row.
     */
    public LinearLayoutCompat mBlindMask;
    private RelativeLayout mBlindView;
    /**
     * Set by updateData and replaced by RetrySubscription whenever the request helper reports a
     * new subscription, so onStop cancels the current one.
     */
    private Subscription mResponseSubscription;
    private LinearLayoutCompat mViewLoyaltyCards;
    /**
     * Last state applied by changeAuthorizationVisibilityState; loadingSucceeded reads it to
     * decide whether to show the enter prompt again.
     */
    private boolean mIsAuthorization;
    private RecyclerView mLoyaltyCardsRecyclerView;
    private LoyaltyCardsRecyclerAdapter mAdapter;
    /**
     * Null until the first successful load and again after onDestroyView; showErrorMessage treats
     * null as "nothing loaded yet".
     */
    private ArrayList<LoyaltyResponse> mLoyaltyList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AppCompatTextView mErrorText;
    private RelativeLayout mLoyaltyCardView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loyalty_cards, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipeRefreshLayout = view.findViewById(R.id.refresh);
        mViewLoyaltyCards = view.findViewById(R.id.view_loyalty_cards);
        AppCompatButton socialNetworkEnterButton = view.findViewById(R.id.social_network_enter);

        // The listeners are static and hold weak references, so a pending callback does not keep
        // the fragment reachable after it is gone.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayoutOnRefreshListener(this));
        socialNetworkEnterButton.setOnClickListener(new SocialNetworkEnterButtonClickListener(this));

        mLoyaltyCardsRecyclerView = view.findViewById(R.id.cards_bonus);
        mLoyaltyCardsRecyclerView.setHasFixedSize(true);
        mBlindView = view.findViewById(R.id.blindView);
        mErrorText = view.findViewById(R.id.errorText);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mLoyaltyCardsRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new LoyaltyCardsRecyclerAdapter();
        mLoyaltyCardsRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        mLoyaltyCardsRecyclerView.setAdapter(mAdapter);

        mLoyaltyCardView = view.findViewById(R.id.loyalty_card_view);
        mBlindMask = view.findViewById(R.id.ll_card_transparent);
    }

    /**
     * On pull, hides the error text and requests again; updateData clears the refreshing indicator
     * right after it is set, so the indicator does not stay on until the response arrives.
     */
    private static class SwipeRefreshLayoutOnRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        private WeakReference<LoyaltyCardsFragment> mWeakThis;

        SwipeRefreshLayoutOnRefreshListener(LoyaltyCardsFragment thiz) {
            this.mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onRefresh() {
            LoyaltyCardsFragment thiz = mWeakThis.get();

            if (thiz != null && thiz.isAdded()) {
                thiz.mSwipeRefreshLayout.setRefreshing(true);
                thiz.mErrorText.setVisibility(View.GONE);
                thiz.updateData();
            }
        }
    }

    /**
     * Sends an analytics event and asks the host to show the "loyalty" dialog; the cast throws
     * ClassCastException if the host activity is not a HomeActivity.
     */
    private static class SocialNetworkEnterButtonClickListener implements View.OnClickListener {
        private WeakReference<LoyaltyCardsFragment> mWeakThis;

        SocialNetworkEnterButtonClickListener(LoyaltyCardsFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(View v) {
            LoyaltyCardsFragment thiz = mWeakThis.get();

            if (thiz != null && thiz.isAdded()) {
                GoogleAnalyticsUtils.sendGALoyaltyEnterEvent(thiz.getContext(), thiz.mTracker);
                HomeActivity homeActivity = (HomeActivity) thiz.getActivity();
                //noinspection ConstantConditions
                homeActivity.showDialog(thiz.getContext(), "loyalty");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // getLoadingStatus comes from the superclass; when it returns true, the existing rows are
        // only rebound and no new request is made.
        if (!getLoadingStatus()) {
            loadData();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void loadData() {
        super.loadData();

        // Screen views are tracked only when the analytics_enabled resource flag is true.
        if (getResources().getBoolean(R.bool.analytics_enabled)) {
            mTracker.setScreenName(getString(R.string.ga_cards_view));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        String token = PreferencesManager.restoreUserTokenFromPreferences(getActivity());
        int brandType = Config.getBrandType();
        int brandTypeFormulaKINO = getResources().getInteger(R.integer.brand_type_formula_kino);
        int brandTypeOriginal = getResources().getInteger(R.integer.brand_type_original);
        // The user counts as authorized with a stored token, or with the brand_type_formula_kino
        // brand even without a token.
        changedAuthorization(token != null || brandType == brandTypeFormulaKINO);

        // Only the original and formula_kino brand types fetch cards; for any other brand the
        // authorization layout is set but no request is made and the loading blind stays hidden.
        if (brandType == brandTypeOriginal || brandType == brandTypeFormulaKINO) {
            mBlindView.setVisibility(View.VISIBLE);
            updateData();
        }
    }

    @Override
    public void onStop() {
        // Cancels the in-flight request so no callback runs while the fragment is stopped.
        if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(null);
        }

        // Clearing the list means that, after a new view is created, a failed load shows the error
        // text again.
        mLoyaltyList = null;
        super.onDestroyView();
    }

    @Override
    public void changedAuthorization(boolean isAuthorization) {
        if (isAdded()) {
            changeAuthorizationVisibilityState(isAuthorization);
            // Setting the same adapter again makes the RecyclerView rebind every row, and the
            // adapter rereads the token, which decides whether rows are clickable.
            mLoyaltyCardsRecyclerView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onUserBoundSuccess(UserBindResponse response, boolean isAuthorization) {
        super.onUserBoundSuccess(response, isAuthorization);

        // Only the authorized case is handled here; onUserBoundFailure resets the layout when
        // binding fails.
        if (isAuthorization) {
            changeAuthorizationVisibilityState(true);
        }
    }

    /**
     * Authorized: pull-to-refresh on, enter prompt and mask hidden, list_top_margin top padding
     * added. Otherwise the reverse with zero padding. It uses views assigned in onViewCreated, so
     * it must not run before that.
     */
    public void changeAuthorizationVisibilityState(boolean isAuthorization) {
        this.mIsAuthorization = isAuthorization;
        if (isAuthorization) {
            mSwipeRefreshLayout.setEnabled(true);
            mViewLoyaltyCards.setVisibility(View.GONE);
            mBlindMask.setVisibility(View.GONE);
            int padding = (int) getResources().getDimension(R.dimen.list_top_margin);
            mLoyaltyCardView.setPadding(0, padding, 0, 0);
        } else {
            mSwipeRefreshLayout.setEnabled(false);
            mViewLoyaltyCards.setVisibility(View.VISIBLE);
            mBlindMask.setVisibility(View.VISIBLE);
            mLoyaltyCardView.setPadding(0, 0, 0, 0);
        }

    }

    @Override
    protected void onUserBoundFailure(Exception exception, boolean isAuthorization) {
        super.onUserBoundFailure(exception, isAuthorization);
        // Every bind failure is reported through the loyalty error dialog, with checkRegistration
        // set to true.
        loadingFailed(exception, true);

        if (isAuthorization) {
            changeAuthorizationVisibilityState(false);
        }
    }

    /**
     * Passes this fragment's context and its error dialog class to the superclass handler.
     */
    private void loadingFailed(Exception e, boolean checkRegistration) {
        super.loadingFailed(getContext(), e, checkRegistration, CantLoadLoyaltiesErrorModalDialog.class);
    }

    @SuppressWarnings("ConstantConditions")
    private void showErrorMessage() {
        // Hides the loading blind that loadData made visible.
        if (mBlindView.getVisibility() == View.VISIBLE) {
            mBlindView.setVisibility(View.GONE);
        }

        // The error text replaces the enter prompt only when no list was loaded before; an older
        // list stays on screen after a failed refresh.
        if (mLoyaltyList == null) {
            mViewLoyaltyCards.setVisibility(View.GONE);
            mErrorText.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void loadingSucceeded(LoyaltyResponse[] response) {
        super.loadingSucceeded();

        if (mBlindView.getVisibility() == View.VISIBLE) {
            mBlindView.setVisibility(View.GONE);
        }

        // Without authorization, the enter prompt is shown again above the list, which the mask
        // covers.
        if (!mIsAuthorization) {
            mViewLoyaltyCards.setVisibility(View.VISIBLE);
        }

        mLoyaltyList = new ArrayList<>();

        // Keeps cards that have a mask, plus the card whose alias equals
        // R.string.loyalty_vtb24_alias_name; all other cards are dropped.
        for (LoyaltyResponse loyaltyResponse : response) {
            String loyaltyVTB24Name = getString(R.string.loyalty_vtb24_alias_name);

            if (loyaltyResponse.getMask() != null || loyaltyResponse.getAlias().equals(loyaltyVTB24Name)) {
                mLoyaltyList.add(loyaltyResponse);
            }
        }

        // This must come after the filtered list is built, because the mask height depends on its
        // size.
        setBlindMaskLayoutParams();
        mAdapter.refill(mLoyaltyList);
    }

    private void setBlindMaskLayoutParams() {
        // Height is one row plus one divider per card, e.g. a 72px row, a 1px divider and 3 cards
        // give (72 + 1) * 3 = 219px; an empty list gives 0.
        int size = mLoyaltyList.size();
        int height = (int) getResources().getDimension(R.dimen.loyalty_short_info_layout_height);
        int divider = (int) getResources().getDimension(R.dimen.divider_height);

        RelativeLayout.LayoutParams params;
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (height + divider) * size);
        mBlindMask.setLayoutParams(params);
    }

    @Override
    protected void updateData() {
        LOGGER.d(getClass().getName() + " updateData");


        // The refresh indicator is cleared as soon as the request starts.
        if (mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        mErrorText.setVisibility(View.GONE);
        Observable<LoyaltyResponse[]> observable = RestClient.getLoyalties();
        // subscribeWithRetry reports each new subscription to RetrySubscription; the return value
        // is stored here first, so onStop can cancel the request even before any retry happens.
        mResponseSubscription = RequestHelper.subscribeWithRetry(observable
                , new LoyaltiesObserver(this)
                , new RetrySubscription(this));
    }

    /**
     * Relays the response to the fragment only while it is still added; onCompleted does nothing.
     */
    private static class LoyaltiesObserver implements Observer<LoyaltyResponse[]> {
        private WeakReference<LoyaltyCardsFragment> mWeakThis;

        LoyaltiesObserver(LoyaltyCardsFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            LoyaltyCardsFragment thiz = mWeakThis.get();

            if (thiz != null && thiz.isAdded()) {
                // The cast throws ClassCastException for a Throwable that is not an Exception,
                // such as an Error.
                Exception exception = (Exception) e;

                // On a registration failure the inline error text is skipped, but loadingFailed
                // still runs with checkRegistration true.
                if (!Utils.isRegistrationFailed(exception)) {
                    thiz.showErrorMessage();
                }

                thiz.loadingFailed(exception, true);
                LOGGER.i("Loyalty cards request fail");
            }
        }

        @Override
        public void onNext(LoyaltyResponse[] response) {
            LoyaltyCardsFragment thiz = mWeakThis.get();

            if (thiz != null && thiz.isAdded()) {
                thiz.loadingSucceeded(response);
                LOGGER.i("Loyalty cards request succeeded");
            }
        }
    }

    /**
     * Keeps mResponseSubscription pointing at the current retry's subscription so that onStop can
     * cancel it.
     */
    private static class RetrySubscription implements SubscriptionObserver {
        private WeakReference<LoyaltyCardsFragment> mWeakThis;

        RetrySubscription(LoyaltyCardsFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onSubscription(Subscription subscription) {
            LoyaltyCardsFragment thiz = mWeakThis.get();

            if (thiz != null && thiz.isAdded()) {
                thiz.mResponseSubscription = subscription;
            }
        }
    }
}
