/*
 * Form for adding a payment card: the user types a card number and expiry date, and the form
 * revalidates on every text or focus change. It shows field errors and swaps between an active and
 * a disabled save button. On save, the new card is appended to the list read from BundleManager,
 * after a duplicate check, and the whole list goes to a card store task. When that task responds,
 * payment card preferences are updated and the home activity is restored. Each listener is a
 * static class holding a weak reference, and it does nothing once the fragment is gone or
 * detached.
 */
package ru.zenlaro.android.ui.card;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.crypting.CardInfo;
import ru.zenlaro.android.crypting.CardStoreAsyncTask;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.customview.CardNumberMaskedEditText;
import ru.zenlaro.android.ui.customview.MaskedDigitsEditText;

public class AddPaymentCardFragment extends BaseFragment {

    private AppCompatButton mCardSaveButton;
    /**
     * Shown in place of the save button whenever the card is invalid; the two visibilities are
     * always opposite.
     */
    private AppCompatButton mCardSaveButtonDisabled;
    private TextInputLayout mInputLayoutNumber;
    private TextInputLayout mInputLayoutDate;
    /**
     * Shown while a save is in progress; it is hidden again when the card turns out to be a
     * duplicate.
     */
    private View mBlindView;

    /**
     * Re-entry guard for updateFieldsStates.
     */
    private boolean mIsUpdating;
    private CardNumberMaskedEditText mPaymentCardNumber;
    private DateInputEditText mPaymentCardDate;
    /**
     * Cards already stored; null until a list is loaded or addCard creates one.
     */
    private List<CardInfo> mCardInfoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // When no list is available, mCardInfoList stays null and addCard starts an empty list.
        final CardsInfoList cardsInfoList = BundleManager.getCardsList(getActivity());
        if (cardsInfoList != null) {
            mCardInfoList = cardsInfoList.getCardInfoList();
        }

        return inflater.inflate(R.layout.fragment_payment_card_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initialize(view);

        // Runs once after the views are bound, so the initial button and error state matches the
        // empty fields.
        updateFieldsStates();
    }

    private void initialize(View view) {
        mCardSaveButton = (AppCompatButton) view.findViewById(R.id.card_save_button);
        mCardSaveButtonDisabled = (AppCompatButton) view.findViewById(R.id.card_save_button_disabled);
        mCardSaveButton.setOnClickListener(new CardSaveButtonClickListener(this));

        mInputLayoutNumber = (TextInputLayout) view.findViewById(R.id.input_layout_number);
        mInputLayoutDate = (TextInputLayout) view.findViewById(R.id.input_layout_date);
        mBlindView = view.findViewById(R.id.cardBlindView);

        mPaymentCardNumber = (CardNumberMaskedEditText) view.findViewById(R.id.payment_card_number);
        // With TYPE_NULL the soft keyboard does not open by itself; the focus listener shows it
        // explicitly while the field is editable.
        mPaymentCardNumber.setInputType(InputType.TYPE_NULL);
        mPaymentCardDate = (DateInputEditText) view.findViewById(R.id.payment_card_date);
        mPaymentCardDate.setInputType(InputType.TYPE_NULL);

        mPaymentCardNumber.setOnFocusChangeListener(new OnPaymentCardFocusChangeListener(this));
        mPaymentCardNumber.setOnChangedListener(new MaskedDigitsTextChangedListener(this));
        mPaymentCardDate.setOnFocusChangeListener(new PaymentCardDateFocusChangeListener(this));
        mPaymentCardDate.setOnChangedListener(new DateInputTextChangeListener(this));
    }

    private void updateSaveButtonState() {
        // Both checks must pass; for example, a valid number with an expired date shows the
        // disabled button.
        boolean isCardValid = isCardNumberValid() && !mPaymentCardDate.isExpired();
        mCardSaveButton.setVisibility(isCardValid ? View.VISIBLE : View.GONE);
        mCardSaveButtonDisabled.setVisibility(!isCardValid ? View.VISIBLE : View.GONE);
    }

    private void updateFieldsStates() {
        // Listeners fired by the state changes below call back here; skip those nested calls
        if (mIsUpdating) {
            return;
        }

        mIsUpdating = true;

        boolean needToShowErrorCardNumber;

        // Errors appear only for a complete number, so partial input never shows an error.
        needToShowErrorCardNumber = mPaymentCardNumber.isComplete() && !isCardNumberValid();

        // Every pass re-enables both fields and their layouts and clears read-only.
        mPaymentCardNumber.setEnabled(true);
        mPaymentCardNumber.setFocusable(true);
        mPaymentCardNumber.setReadOnly(false);
        mPaymentCardNumber.setFocusableInTouchMode(true);
        mInputLayoutNumber.setEnabled(true);
        mInputLayoutNumber.setFocusable(true);

        mPaymentCardDate.setEnabled(true);
        mPaymentCardDate.setFocusable(true);
        mPaymentCardDate.setReadOnly(false);
        mPaymentCardDate.setFocusableInTouchMode(true);
        mInputLayoutDate.setEnabled(true);
        mInputLayoutDate.setFocusable(true);

        // Button state is refreshed before errors are set, using the same validity checks.
        updateSaveButtonState();

        if (needToShowErrorCardNumber) {
            mInputLayoutNumber.setError(getString(R.string.card_error_number_message));
            GoogleAnalyticsUtils.sendGAInputCardNumberErrorEvent(getActivity(), mTracker);
        } else {
            mInputLayoutNumber.setError(null);
        }

        boolean needToShowErrorCardDate;
        // Same rule as the number: an error is shown only once the date is fully entered.
        needToShowErrorCardDate = mPaymentCardDate.isComplete() && mPaymentCardDate.isExpired();

        if (needToShowErrorCardDate) {
            showDateErrorMassage();
            GoogleAnalyticsUtils.sendGAInputCardNumberErrorEvent(getActivity(), mTracker);
        } else {
            mInputLayoutDate.setError(null);
        }

        // Nested calls return early without touching the flag, so it must still be true here.
        if (!mIsUpdating) {
            throw new RuntimeException("Invalid state in updateFieldsStates: mIsUpdating should be 'true'");
        }

        mIsUpdating = false;
    }

    @Override
    public void onPause() {
        UiUtil.hideKeyboard(getView());
        super.onPause();
    }

    private void showDateErrorMassage() {
        // A wrong date gets its own message; otherwise the complete date is reported as expired.
        if (mPaymentCardDate.isWrongDate()) {
            mInputLayoutDate.setError(getString(R.string.card_error_date_message));
        } else {
            mInputLayoutDate.setError(getString(R.string.card_error_expired_date_message));
        }
    }

    /**
     * Builds one CardInfo from the current field values: digits, selected month and selected year.
     */
    private CardInfo createCardInfoList() {
        final CardInfo cardInfo = new CardInfo();

        cardInfo.setCardNumber(mPaymentCardNumber.getDigits());
        cardInfo.setExpMonth(mPaymentCardDate.getSelectedMonth());
        cardInfo.setExpYear(mPaymentCardDate.getSelectedYear());

        return cardInfo;
    }

    public boolean isCardNumberValid() {
        // A read-only number counts as valid without checking its digits.
        return mPaymentCardNumber.isReadOnly() || mPaymentCardNumber.isValid();
    }

    private void showBlindView(boolean isShowBlindView) {
        mBlindView.setVisibility(isShowBlindView ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onDrawerOpen() {
        UiUtil.hideKeyboard(getView());
        return false;
    }

    private void addCard(AddCardAsyncTask asyncTask) {

        // A list is created lazily when none was loaded, so the first card can still be stored.
        if (mCardInfoList == null) {
            mCardInfoList = new ArrayList<>();
        }

        CardInfo cardInfo = createCardInfoList();

        // Compares the entered digits with each stored number; a match hides the blind view, shows
        // an error, and stores nothing.
        for (int i = 0; i < mCardInfoList.size(); i++) {
            String existingCardNumber = mCardInfoList.get(i).getCardNumber();
            String addedCardNumber = cardInfo.getCardNumber();

            if (addedCardNumber.equals(existingCardNumber)) {
                showBlindView(false);
                mInputLayoutNumber.setError(getString(R.string.card_exists_error_message));
                return;
            }
        }
        // The list is mutated before the task runs, and the task receives every card including the
        // new one.
        mCardInfoList.add(cardInfo);
        asyncTask.execute(getActivity(), mCardInfoList);
    }

    private static class CardSaveButtonClickListener implements View.OnClickListener {
        private WeakReference<AddPaymentCardFragment> mWeakMain;

        CardSaveButtonClickListener(AddPaymentCardFragment main) {
            mWeakMain = new WeakReference<>(main);
        }

        @Override
        public void onClick(View v) {
            final AddPaymentCardFragment main = mWeakMain.get();
            if (main == null || !main.isAdded()) {
                return;
            }
            UiUtil.hideKeyboard(main.getView());

            final String cardNumber = main.mPaymentCardNumber.getDigits();
            // When the card is unsupported, nothing more happens in this listener.
            boolean isSupportebCard = UiUtil.isCardSupported(main.getView(), cardNumber);

            if (isSupportebCard) {
                // The blind view covers the form before the save starts; addCard hides it again on
                // a duplicate.
                main.showBlindView(true);
                main.addCard(new AddPaymentCardFragment.AddCardAsyncTask(main));
                GoogleAnalyticsUtils.sendGASaveCardEvent(main.getActivity(), main.mTracker);
                // The card type comes from a freshly built CardInfo holding the same digits.
                ParseApi.changeLoyalityCardStatus(true,
                        UiUtil.getCardType(main.createCardInfoList().getCardNumber()));
            }
        }
    }

    private static class MaskedDigitsTextChangedListener implements MaskedDigitsEditText.OnChangedListener {
        private WeakReference<AddPaymentCardFragment> mWeakThis;

        MaskedDigitsTextChangedListener(AddPaymentCardFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void changed() {
            final AddPaymentCardFragment main = mWeakThis.get();
            if (main == null || !main.isAdded()) {
                return;
            }

            // Every edit of the number revalidates the whole form.
            main.updateFieldsStates();
        }

        @Override
        public void emptied() {

        }

        @Override
        public void completed() {
            final AddPaymentCardFragment main = mWeakThis.get();
            if (main == null || !main.isAdded()) {
                return;
            }

            // A complete, valid number moves focus on to the date field; an invalid one keeps
            // focus for correction.
            if (main.isCardNumberValid()) {
                main.mPaymentCardDate.requestFocus();
                main.mPaymentCardNumber.clearFocus();
            }

        }
    }

    private static class OnPaymentCardFocusChangeListener implements View.OnFocusChangeListener {
        private WeakReference<AddPaymentCardFragment> mWeakThis;

        OnPaymentCardFocusChangeListener(AddPaymentCardFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            final AddPaymentCardFragment main = mWeakThis.get();
            if (main == null || !main.isAdded()) {
                return;
            }

            main.updateFieldsStates();

            // The keyboard is shown only when the field gains focus and is editable.
            if (hasFocus && !main.mPaymentCardNumber.isReadOnly()) {
                UiUtil.showKeyboard(view);
            }
        }
    }

    private static class PaymentCardDateFocusChangeListener implements View.OnFocusChangeListener {
        private WeakReference<AddPaymentCardFragment> mWeakThis;

        PaymentCardDateFocusChangeListener(AddPaymentCardFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            final AddPaymentCardFragment main = mWeakThis.get();
            if (main == null || !main.isAdded()) {
                return;
            }

            main.updateFieldsStates();
        }
    }

    private static class DateInputTextChangeListener implements DateInputEditText.OnChangedListener {
        private WeakReference<AddPaymentCardFragment> mWeakThis;

        DateInputTextChangeListener(AddPaymentCardFragment main) {
            mWeakThis = new WeakReference<>(main);
        }

        @Override
        public void changed() {
            final AddPaymentCardFragment main = mWeakThis.get();
            if (main == null || !main.isAdded()) {
                return;
            }

            main.updateFieldsStates();
        }

        @Override
        public void emptied() {

        }

        @Override
        public void completed() {

        }
    }

    private static class AddCardAsyncTask extends CardStoreAsyncTask {
        private WeakReference<AddPaymentCardFragment> mWeakMain;

        AddCardAsyncTask(AddPaymentCardFragment main) {
            mWeakMain = new WeakReference<>(main);
        }

        @Override
        public void onResponseReceived(Object result) {

            final AddPaymentCardFragment main = mWeakMain.get();
            if (main == null || !main.isAdded()) {
                return;
            }
            // A result arriving after the fragment is gone is ignored; otherwise the preferences
            // are updated and the user is returned home.
            PreferencesManager.toPaymentCardPreferences(main.getContext(), true, false);
            ActivityHelper.restoreHomeActivity(main.getActivity());
        }
    }
}
