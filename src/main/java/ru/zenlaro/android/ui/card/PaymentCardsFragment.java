/*
 * Shows the user's saved payment cards in a list with a trailing secure-message row, and refills
 * it from an asynchronous card restore. A recreated view reuses the cached lists when both are
 * non-empty; otherwise a restore runs. onStart also reruns the restore when preferences report
 * that a card was added or removed. The result callback then rebuilds the display items and the
 * adapter, and shows a snackbar for that change. A blind view covers the list while a restore
 * runs, and the floating button opens the card screen with the current card list.
 */
package ru.zenlaro.android.ui.card;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.crypting.CardInfo;
import ru.zenlaro.android.crypting.CardRestoreAsyncTask;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.UiUtil;

public class PaymentCardsFragment extends BaseFragment {

    private PaymentCardsRecyclerAdapter mAdapter;
    /**
     * Display rows built from mCardInfoList in the same order, so row n matches card n; the
     * secure-message row is appended after them.
     */
    private ArrayList<PaymentCardItem> mPaymentCardsList = new ArrayList<>();
    private RecyclerView mCardsRecycleView;
    /**
     * Replaced by the restore result list in onResponseReceived; the adapter and the button
     * listener read whatever list this field holds at that moment.
     */
    private List<CardInfo> mCardInfoList = new ArrayList<>();
    /**
     * Overlay shown during a restore; it is found in onViewCreated, so showProgressBar must not
     * run before the view exists.
     */
    private View mBlindView;

    public PaymentCardsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cards, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        mBlindView = view.findViewById(R.id.cardsBlindView);
        Assert.assertNotNull(fab);
        fab.setOnClickListener(new FabOnClickListener());
        mCardsRecycleView =
                (RecyclerView) view.findViewById(R.id.recyclerView);
        mCardsRecycleView.setHasFixedSize(true);
        mCardsRecycleView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Both lists live as long as the fragment instance, so a recreated view reuses them
        // without another restore; if either is empty a restore runs with both flags false, so no
        // snackbar follows it.
        if(mPaymentCardsList.size() != 0 && mCardInfoList.size() != 0) {
            mAdapter = new PaymentCardsRecyclerAdapter(mPaymentCardsList, mCardInfoList);
            mCardsRecycleView.setAdapter(mAdapter);
        } else {
            getListItems(false, false);
        }
    }

    private void showProgressBar(boolean visible) {
        mBlindView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The flags go to the task so its callback can pick the snackbar text; the overlay goes up
     * before execute and comes down in onResponseReceived.
     */
    private void getListItems(boolean isCardAdded, boolean isCardRemoved) {
        final CardRestoreAsyncTask cardRestoreAsyncTask = new RestoreCards(isCardAdded, isCardRemoved);
        showProgressBar(true);
        cardRestoreAsyncTask.execute(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    /**
     * Runs on every start, but a restore happens only when preferences report an added or removed
     * card, and both flags are passed through to choose the snackbar.
     */
    @Override
    public void loadData() {
        super.loadData();
        final boolean isCardAdded = PreferencesManager.isPaymentCardAdded(getContext());
        final boolean isCardRemoved = PreferencesManager.isPaymentCardRemoved(getContext());
        if(isCardAdded || isCardRemoved) {
            getListItems(isCardAdded, isCardRemoved);
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onOptionsItemSelected(MenuItem getMenuItem) {
        // Home is sent to onBackPressed, yet the call still falls through to the superclass
        // result.
        switch (getMenuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(getMenuItem);
    }

    /**
     * Restore task whose callback rebuilds the lists and the adapter; mAdded and mRemoved choose
     * the snackbar shown afterwards.
     */
    private class RestoreCards extends CardRestoreAsyncTask {

        private boolean mAdded;
        private boolean mRemoved;

        RestoreCards(boolean added, boolean removed) {
            super();
            mAdded = added;
            mRemoved = removed;
        }

        @Override
        public void onResponseReceived(Object responseObject) {
            // The callback can arrive after the fragment detaches; getString, getContext and the
            // views need it attached, so nothing is done then.
            if(isAdded()) {
                mCardInfoList.clear();
                if (responseObject != null) {

                    // Unchecked cast that takes the response to be a list of CardInfo; the field
                    // now points at this list, not the cleared old one.
                    mCardInfoList = (List<CardInfo>) responseObject;

                    mPaymentCardsList.clear();
                    for (CardInfo card : mCardInfoList) {
                        final String textCardNumber = card.getCardNumber();
                        // Month and year are joined with a slash, so 7 and 25 give "7/25", which
                        // is then put into the payment_valid_thru1 format string.
                        final String textCardValidThru =
                                String.format(getString(R.string.payment_valid_thru1),
                                        card.getExpMonth() + "/" + card.getExpYear());

                        final PaymentCardItem paymentCardItem = new PaymentCardItem();
                        paymentCardItem.setTextCardNumber(textCardNumber);
                        paymentCardItem.setTextValidThru(textCardValidThru);
                        final Drawable cardIcon = UiUtil.getCardIcon(getContext(), textCardNumber);
                        paymentCardItem.setCardIcon(cardIcon);

                        mPaymentCardsList.add(paymentCardItem);
                    }
                } else {
                    mPaymentCardsList.clear();
                }

                // A fresh adapter over the rebuilt lists; a null response leaves both lists empty,
                // so only the secure row shows.
                mAdapter = new PaymentCardsRecyclerAdapter(mPaymentCardsList, mCardInfoList);

                // This row has no card number, which the adapter uses to draw it without a number,
                // divider, info icon or click handling.
                final PaymentCardItem securePaymentCardItem = new PaymentCardItem();
                securePaymentCardItem.setSecureMessage(getString(R.string.payment_card_secure_message));
                mAdapter.insert(securePaymentCardItem);

                mCardsRecycleView.setAdapter(mAdapter);
                showProgressBar(false);
                // Snackbar.make needs a view to attach to; without one the list is still updated
                // but no message is shown.
                if (getView() == null) {
                    return;
                }
                // When both flags are set, only the saved message shows.
                if (mAdded) {
                    final Snackbar snackbar = Snackbar.make(getView(),
                            getString(R.string.payment_card_saved), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else if (mRemoved) {
                    final Snackbar snackbar = Snackbar.make(getView(),
                            getString(R.string.payment_card_deleted), Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
            }
        }
    }

    private class FabOnClickListener implements View.OnClickListener {

        FabOnClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Hands over the current card list without a position, whereas a row click in the
            // adapter also passes the row index.
            CardsInfoList cardsInfoList = new CardsInfoList();
            cardsInfoList.setCardInfoList(mCardInfoList);

            ActivityHelper.startPaymentCardActivity(getContext(), cardsInfoList);
        }
    }
}
