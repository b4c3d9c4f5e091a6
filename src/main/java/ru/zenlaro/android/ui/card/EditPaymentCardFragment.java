/*
 * Shows one payment card's number and expiry date so the user can view, edit, save or delete it.
 * The card's index arrives as an intent extra, and the card list comes from BundleManager. With an
 * index, the card opens read-only with edit and delete menu items; without one, an empty editable
 * form is shown. Focus and text listeners on both fields call updateFieldsStates, which recomputes
 * enablement, errors, tint and the save buttons from mReadOnlyMode and the field contents. Saving
 * or deleting builds a fresh copy of the list, hands it to a CardStoreAsyncTask and returns to the
 * home activity.
 */
package ru.zenlaro.android.ui.card;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import ru.zenlaro.android.crypting.CardDeleteAsyncTask;
import ru.zenlaro.android.crypting.CardInfo;
import ru.zenlaro.android.crypting.CardStoreAsyncTask;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.customview.CardNumberMaskedEditText;
import ru.zenlaro.android.ui.customview.MaskedDigitsEditText;

public class EditPaymentCardFragment extends BaseFragment {
    /**
     * Intent extra holding the card's index in the shared list. When it is absent, getIntExtra
     * yields -1, which this class treats as adding a new card.
     */
    public static final String POSITION = "position";
    private CardNumberMaskedEditText mPaymentCardNumber;
    private DateInputEditText mPaymentCardDate;
    private TextInputLayout mInputLayoutNumber, mInputLayoutDate;
    private AppCompatButton mCardSaveButton, mCardSaveButtonDisabled;
    private CardInfo mEditableCard;
    /**
     * Original field backgrounds, captured in initialize. Read-only mode replaces them with a
     * transparent colour, and setPaymentCardNumberBackground must put them back.
     */
    private Drawable mPaymentCardNumberBackground;
    private Drawable mPaymentCardDateBackground;
    /**
     * True while an existing card is only displayed. It decides field enablement, focusability,
     * save buttons and whether the options menu is shown.
     */
    private boolean mReadOnlyMode;
    private boolean mIsUpdating;
    /**
     * -1 for a new card; otherwise the index of mEditableCard in mCardInfoList.
     */
    private int mPosition;
    private List<CardInfo> mCardInfoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before the view exists so that onViewCreated can choose between read-only and
        // new-card mode.
        mPosition = getActivity().getIntent().getIntExtra(POSITION, -1);
        // Save and delete never change this list in place; they build new lists from it.
        CardsInfoList cardsInfoList = BundleManager.getCardsList(getActivity());
        mCardInfoList = cardsInfoList.getCardInfoList();
        return inflater.inflate(R.layout.fragment_payment_card_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: initialize binds the views and listeners the later steps use, and
        // refillFields sets mReadOnlyMode and fills the fields. Only after that can
        // updateFieldsStates and updateOptionsMenu reflect the chosen mode.
        initialize(view);
        refillFields();
        updateFieldsStates();
        updateOptionsMenu();
    }

    @Override
    public void onPause() {
        UiUtil.hideKeyboard(getView());
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_card, menu);

        MenuItem cardDeleteMenuItem = menu.findItem(R.id.menu_card_delete_item);
        MenuItem cardEditMenuItem = menu.findItem(R.id.menu_card_edit_item);

        // Each title is wrapped in a SpannableString with a ForegroundColorSpan over its whole
        // length, so each menu item gets its own colour.
        SpannableString title = new SpannableString(getString(R.string.action_bar_delete_card_title));
        int color = ContextCompat.getColor(getContext(), R.color.CardDeleteMenuItem);
        title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
        cardDeleteMenuItem.setTitle(title);

        SpannableString editTitle = new SpannableString(getString(R.string.action_bar_edit_card_title));
        color = ContextCompat.getColor(getContext(), R.color.CardEditMenuItem);
        editTitle.setSpan(new ForegroundColorSpan(color), 0, editTitle.length(), 0);
        cardEditMenuItem.setTitle(editTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_card_edit_item) {
            // Leaves read-only mode, reloads the stored card into the fields and refreshes their
            // states. startEditing throws if the fragment is already editable, but once editing
            // starts the menu is hidden, so this item cannot be picked again.
            startEditing();
            displayCardInfo();
            updateFieldsStates();
        }
        // Only opens a confirmation dialog; the deletion itself happens in
        // OnDeleteDialogPositiveButtonClick.
        if (itemId == R.id.menu_card_delete_item) {
            createDeleteDialogAndShow();
            GoogleAnalyticsUtils.sendGADeleteCardEvent(getActivity(), mTracker);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onDrawerOpen() {
        UiUtil.hideKeyboard(getView());
        return false;
    }

    private void refillFields() {
        // An existing card opens read-only and is copied into the fields. mCardInfoList.get throws
        // if the index is outside the list.
        if (mPosition != -1) {
            mReadOnlyMode = true;
            mEditableCard = mCardInfoList.get(mPosition);
            displayCardInfo();
        } else {
            // For a new card the fields get their original editable backgrounds back, unless
            // mReadOnlyMode is already set.
            if (!mReadOnlyMode) {
                setPaymentCardNumberBackground();
            }
        }
    }

    private void initialize(View view) {
        mCardSaveButton = (AppCompatButton) view.findViewById(R.id.card_save_button);
        mCardSaveButtonDisabled = (AppCompatButton) view.findViewById(R.id.card_save_button_disabled);
        mCardSaveButton.setOnClickListener(new CardSaveButtonClickListener(this));

        mInputLayoutNumber = (TextInputLayout) view.findViewById(R.id.input_layout_number);
        mInputLayoutDate = (TextInputLayout) view.findViewById(R.id.input_layout_date);

        // Input type 0 keeps the system keyboard from opening on its own; it is shown on focus instead
        mPaymentCardNumber = (CardNumberMaskedEditText) view.findViewById(R.id.payment_card_number);
        mPaymentCardNumber.setInputType(0);
        mPaymentCardNumberBackground = mPaymentCardNumber.getBackground();

        mPaymentCardDate = (DateInputEditText) view.findViewById(R.id.payment_card_date);
        mPaymentCardDate.setInputType(0);
        mPaymentCardDateBackground = mPaymentCardDate.getBackground();

        // Each field gets a focus listener and a change listener, and both end up in
        // updateFieldsStates.
        mPaymentCardNumber.setOnFocusChangeListener(new CardFocusChangeListener(this));
        mPaymentCardNumber.setOnChangedListener(new CardTextChangeListener(this));

        mPaymentCardDate.setOnFocusChangeListener(new DateFocusChangeListener(this));
        mPaymentCardDate.setOnChangedListener(new DateTextChangeListener(this));

    }

    private void startEditing() {
        // Only valid from read-only mode; calling it while the fragment is editable throws.
        if (!mReadOnlyMode) {
            throw new RuntimeException("Start editing is called in edit mode.");
        }
        mReadOnlyMode = false;
        // Restores the backgrounds that showOnReadOnlyMode replaced before the editable styling is
        // applied.
        setPaymentCardNumberBackground();
        updateFieldsStates();
        updateOptionsMenu();
    }

    private void updateOptionsMenu() {
        // The edit and delete menu exists only in read-only mode. invalidateOptionsMenu makes the
        // activity rebuild the menu so the change shows at once.
        setHasOptionsMenu(mReadOnlyMode);
        getActivity().invalidateOptionsMenu();
    }

    private void updateSaveButtonState() {
        // While editing, exactly one of the two buttons is visible. The active one shows when the
        // number passes isCardNumberValid and the date is not expired; otherwise the
        // disabled-looking one, which has no click listener, shows. Neither appears in read-only
        // mode.
        if (mReadOnlyMode) {
            mCardSaveButton.setVisibility(View.GONE);
            mCardSaveButtonDisabled.setVisibility(View.GONE);
        } else {
            boolean isCardValid = isCardNumberValid() && !mPaymentCardDate.isExpired();
            mCardSaveButton.setVisibility(isCardValid ? View.VISIBLE : View.GONE);
            mCardSaveButtonDisabled.setVisibility(isCardValid ? View.GONE : View.VISIBLE);
        }
    }

    private void updateFieldsStates() {
        // Changing field state fires focus/text listeners that call back here; ignore re-entrant calls
        if (mIsUpdating) {
            return;
        }
        mIsUpdating = true;

        int colorTextFocused = ContextCompat.getColor(getContext(), R.color.ColorPrimary);
        int colorPrimaryNormal = ContextCompat.getColor(getContext(), R.color.TextColorPrimary);

        // A number error is shown only once the mask is complete, so a partly typed number is
        // never flagged, and it is never shown in read-only mode.
        boolean needToShowErrorCardNumber = mPaymentCardNumber.isComplete() &&
                !isCardNumberValid() && !mReadOnlyMode;

        mPaymentCardNumber.setEnabled(!mReadOnlyMode);
        mInputLayoutNumber.setEnabled(!mReadOnlyMode);
        mPaymentCardNumber.setReadOnly(mReadOnlyMode);
        mPaymentCardDate.setEnabled(!mReadOnlyMode);
        mInputLayoutDate.setEnabled(!mReadOnlyMode);
        mPaymentCardDate.setReadOnly(mReadOnlyMode);

        updateSaveButtonState();

        if (mReadOnlyMode) {
            showOnReadOnlyMode();
        } else {
            mPaymentCardNumber.setFocusable(true);
            mPaymentCardNumber.setFocusableInTouchMode(true);
            mInputLayoutNumber.setFocusable(true);

            mPaymentCardDate.setFocusable(true);
            mPaymentCardDate.setFocusableInTouchMode(true);
            mInputLayoutDate.setFocusable(true);

            // Every pass through here with the error condition sends an analytics event, so
            // repeated focus or text callbacks can send it several times.
            if (needToShowErrorCardNumber) {
                mInputLayoutNumber.setError(getString(R.string.card_error_number_message));
                GoogleAnalyticsUtils.sendGAInputCardNumberErrorEvent(getActivity(), mTracker);
            } else {
                // Without an error, the underline is tinted ColorPrimary while the field has focus
                // and TextColorPrimary otherwise, using SRC_IN on the background drawable.
                int color = mPaymentCardNumber.isFocused()
                        ? colorTextFocused
                        : colorPrimaryNormal;

                mInputLayoutNumber.setError(null);
                mPaymentCardNumber.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            // Same rule as for the number: only a fully entered date is checked. A complete date
            // reported as expired shows an error, while a half-typed one does not.
            boolean needToShowErrorCardDate = mPaymentCardDate.isComplete() && mPaymentCardDate.isExpired();

            if (needToShowErrorCardDate) {
                showDateErrorMassage();
                GoogleAnalyticsUtils.sendGAInputCardNumberErrorEvent(getActivity(), mTracker);
            } else {
                int color = mPaymentCardDate.isFocused()
                        ? colorTextFocused
                        : colorPrimaryNormal;

                mInputLayoutDate.setError(null);
                mPaymentCardDate.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        // The flag must still be true here. The throw catches any code in between that cleared it,
        // which would otherwise let re-entrant calls through.
        if (mIsUpdating) {
            mIsUpdating = false;
        } else {
            throw new RuntimeException("Invalid state in updateFieldsStates: mIsUpdating should be 'true'");
        }
    }

    private void showDateErrorMassage() {
        // isWrongDate selects the invalid-date message; any other expired date gets the
        // expired-date message.
        if (mPaymentCardDate.isWrongDate()) {
            mInputLayoutDate.setError(getString(R.string.card_error_date_message));
        } else {
            mInputLayoutDate.setError(getString(R.string.card_error_expired_date_message));
        }
    }

    private void showOnReadOnlyMode() {
        int colorTextSecondaryNormal = ContextCompat.getColor(getContext(), R.color.TextColorSecondary);
        int colorTransparent = ContextCompat.getColor(getContext(), R.color.Transparent);

        // Removing focusability keeps the user from entering the fields while the card is only
        // displayed.
        mInputLayoutDate.setFocusable(false);
        mPaymentCardDate.setFocusable(false);
        mPaymentCardDate.setFocusableInTouchMode(false);
        mPaymentCardNumber.setFocusable(false);
        mPaymentCardNumber.setFocusableInTouchMode(false);
        mInputLayoutNumber.setFocusable(false);

        mPaymentCardNumber.setTextColor(colorTextSecondaryNormal);
        // The background drawable is replaced by a transparent colour and cleared with PorterDuff
        // CLEAR, which hides the underline. Later, setPaymentCardNumberBackground restores the
        // original drawables saved in initialize.
        mPaymentCardNumber.setBackgroundColor(colorTransparent);
        mPaymentCardNumber.getBackground().setColorFilter(colorTransparent, PorterDuff.Mode.CLEAR);
        mInputLayoutNumber.setHintAnimationEnabled(false);

        mPaymentCardDate.setTextColor(colorTextSecondaryNormal);
        mPaymentCardDate.setBackgroundColor(colorTransparent);
        mPaymentCardDate.getBackground().setColorFilter(colorTransparent, PorterDuff.Mode.CLEAR);
        mInputLayoutDate.setHintAnimationEnabled(false);
        // An expired stored card still shows its expired message in read-only mode, with hint
        // animation re-enabled for that field only.
        if (mPaymentCardDate.isExpired() && mPaymentCardDate.isComplete()) {
            mInputLayoutDate.setHintAnimationEnabled(true);
            mInputLayoutDate.setError(getString(R.string.card_error_expired_date_message));
        } else {
            mInputLayoutDate.setError(null);
        }
    }

    private CardInfo createCardInfo() {
        // Takes the raw digits and the month and year chosen in the date field; nothing here
        // validates them.
        CardInfo cardInfo = new CardInfo();
        cardInfo.setCardNumber(mPaymentCardNumber.getDigits());
        cardInfo.setExpMonth(mPaymentCardDate.getSelectedMonth());
        cardInfo.setExpYear(mPaymentCardDate.getSelectedYear());
        return cardInfo;
    }

    private void displayCardInfo() {
        // Checks only that the list has entries. The fields are filled from mEditableCard, which
        // refillFields sets when a position was passed.
        if (mCardInfoList == null || mCardInfoList.size() == 0) {
            throw new RuntimeException("Display is called for empty card info.");
        }
        mPaymentCardNumber.setDigits(mEditableCard.getCardNumber());
        mPaymentCardDate.setDateCardInfo(mEditableCard.getExpMonth(), mEditableCard.getExpYear());
    }

    private void setPaymentCardNumberBackground() {
        // The colour filters applied by updateFieldsStates stay on these same drawable instances,
        // so they are cleared to start from the untinted look.
        mPaymentCardNumber.setBackgroundDrawable(mPaymentCardNumberBackground);
        mPaymentCardNumber.getBackground().clearColorFilter();
        mPaymentCardDate.setBackgroundDrawable(mPaymentCardDateBackground);
        mPaymentCardDate.getBackground().clearColorFilter();
    }

    public boolean isCardNumberValid() {
        // A read-only number counts as valid without being checked, so stored cards never show the
        // number error.
        return mPaymentCardNumber.isReadOnly() || mPaymentCardNumber.isValid();
    }

    private void createDeleteDialogAndShow() {
        String message = getString(R.string.dialog_delete_payment_card_title);
        String buttonPosTitle = getString(R.string.dialog_delete_btn_positive);
        String buttonNegTitle = getString(R.string.dialog_delete_btn_negative);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(null).setMessage(message)
                .setPositiveButton(buttonPosTitle, new OnDeleteDialogPositiveButtonClick(this))
                .setNegativeButton(buttonNegTitle, new OnDeleteDialogNegativeButtonClick());

        int colorPrimary = ContextCompat.getColor(getContext(), R.color.ColorPrimary);

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Touching outside cancels the dialog, in which case neither button listener runs.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        // getButton returns the buttons only after show() has created the dialog's views, so the
        // colour is applied afterwards.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(colorPrimary);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorPrimary);
    }

    private static class CardSaveButtonClickListener implements View.OnClickListener {
        /**
         * Held weakly so the listener attached to a view does not keep the fragment alive. Every
         * listener and task below rechecks get() and isAdded() before touching the fragment.
         */
        private WeakReference<EditPaymentCardFragment> mWeakThiz;

        CardSaveButtonClickListener(EditPaymentCardFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(View view) {
            EditPaymentCardFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                UiUtil.hideKeyboard(thiz.getView());
                String cardNumber = thiz.mPaymentCardNumber.getDigits();
                // An unsupported card number stops the save here, and nothing else in this method
                // runs.
                if (UiUtil.isCardSupported(thiz.getView(), cardNumber)) {
                    CardStoreAsyncTask cardStoreAsyncTask = new SaveCardAndStore(thiz);
                    CardInfo cardInfo = thiz.createCardInfo();
                    if (thiz.mCardInfoList == null) {
                        thiz.mCardInfoList = new ArrayList<>();
                    }

                    // Builds a copy of the list with the edited card in place. For example, with
                    // three stored cards and mPosition 1 the result is [first, edited, third].
                    // With mPosition -1 all three are copied and the new card is appended below,
                    // giving four.
                    List<CardInfo> cardInfoList = new ArrayList<>();
                    for (int i = 0; i < thiz.mCardInfoList.size(); i++) {
                        if (i == thiz.mPosition) {
                            cardInfoList.add(cardInfo);
                        } else {
                            cardInfoList.add(thiz.mCardInfoList.get(i));
                        }
                    }
                    // A new card has no position in the list yet
                    if (thiz.mPosition == -1) {
                        cardInfoList.add(cardInfo);
                    }

                    // The store task runs in the background while the activity is sent home right
                    // away, so SaveCardAndStore may find the fragment already detached.
                    cardStoreAsyncTask.execute(thiz.getActivity(), cardInfoList);
                    GoogleAnalyticsUtils.sendGASaveCardEvent(thiz.getActivity(), thiz.mTracker);
                    // createCardInfo is called again only to read the number; it builds a new
                    // object from the same field values.
                    ParseApi.changeLoyalityCardStatus(true, UiUtil.getCardType(thiz.createCardInfo().getCardNumber()));
                    PreferencesManager.toPaymentCardPreferences(thiz.getContext(), true, false);
                    ActivityHelper.restoreHomeActivity(thiz.getActivity());
                }
            }
        }

    }

    /**
     * After storing, switches back to read-only only if the fragment still has its view. It does
     * not refresh the fields or the menu.
     */
    private static class SaveCardAndStore extends CardStoreAsyncTask {
        private WeakReference<EditPaymentCardFragment> mWeakThiz;

        SaveCardAndStore(EditPaymentCardFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onResponseReceived(Object result) {
            EditPaymentCardFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded() && thiz.getView() != null) {
                thiz.mReadOnlyMode = true;
            }
        }
    }

    private static class CardTextChangeListener implements MaskedDigitsEditText.OnChangedListener {
        private WeakReference<EditPaymentCardFragment> mWeakThiz;

        CardTextChangeListener(EditPaymentCardFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void completed() {
            EditPaymentCardFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                if (thiz.isCardNumberValid()) {
                    thiz.mPaymentCardDate.requestFocus();
                    thiz.mPaymentCardNumber.clearFocus();
                }
            }
        }

        @Override
        public void emptied() {

        }

        @Override
        public void changed() {
            EditPaymentCardFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.updateFieldsStates();
            }
        }
    }

    private static class CardFocusChangeListener implements View.OnFocusChangeListener {
        private WeakReference<EditPaymentCardFragment> mWeakThiz;

        CardFocusChangeListener(EditPaymentCardFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditPaymentCardFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.updateFieldsStates();

                // The keyboard is opened explicitly only when the field gains focus in editable
                // mode. In read-only mode the callback just refreshes the field states.
                if (hasFocus && !thiz.mPaymentCardNumber.isReadOnly()) {
                    thiz.mInputLayoutNumber.requestFocus();
                    UiUtil.showKeyboard(thiz.getView());
                }
            }
        }

    }

    private static class DateTextChangeListener implements DateInputEditText.OnChangedListener {
        private WeakReference<EditPaymentCardFragment> mWeakThiz;

        DateTextChangeListener(EditPaymentCardFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void completed() {
        }

        @Override
        public void emptied() {
        }

        @Override
        public void changed() {
            EditPaymentCardFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.updateFieldsStates();
            }
        }
    }

    private static class DateFocusChangeListener implements View.OnFocusChangeListener {
        private WeakReference<EditPaymentCardFragment> mWeakThiz;

        DateFocusChangeListener(EditPaymentCardFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditPaymentCardFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.updateFieldsStates();

                if (hasFocus && !thiz.mPaymentCardDate.isReadOnly()) {
                    UiUtil.showKeyboard(thiz.getView());
                }
            }
        }

    }

    /**
     * The result of the card deletion is ignored.
     */
    private static class DeleteCardAsyncTask extends CardDeleteAsyncTask {

        @Override
        public void onResponseReceived(Object result) {

        }
    }

    private static class OnDeleteDialogPositiveButtonClick implements DialogInterface.OnClickListener {
        private WeakReference<EditPaymentCardFragment> mWeakThiz;

        OnDeleteDialogPositiveButtonClick(EditPaymentCardFragment thiz) {
            mWeakThiz = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            EditPaymentCardFragment thiz = mWeakThiz.get();
            if (thiz != null && thiz.isAdded()) {
                // Uses mEditableCard, so this path requires a card opened by position. The card
                // type is reported before the deletion starts.
                ParseApi.changeLoyalityCardStatus(false, UiUtil.getCardType(thiz.mEditableCard.getCardNumber()));
                CardDeleteAsyncTask cardDeleteAsyncTask = new DeleteCardAsyncTask();
                cardDeleteAsyncTask.execute(thiz.getActivity());
                GoogleAnalyticsUtils.sendGADeleteCardConfirmationEvent(thiz.getActivity(), thiz.mTracker);
                // Copies every card except the one at mPosition. For example, cards [a, b, c] with
                // mPosition 0 give [b, c] to store; with -1 nothing is skipped.
                List<CardInfo> cardInfoList = new ArrayList<>();
                for (int i = 0; i < thiz.mCardInfoList.size(); i++) {
                    if (i != thiz.mPosition) {
                        cardInfoList.add(thiz.mCardInfoList.get(i));
                    }
                }

                // The deletion and the store of the reduced list are started one after the other
                // without waiting, and the home activity is restored right after.
                CardStoreAsyncTask cardStoreAsyncTask = new DeleteCardAndStore();
                cardStoreAsyncTask.execute(thiz.getActivity(), cardInfoList);
                thiz.mReadOnlyMode = false;
                PreferencesManager.toPaymentCardPreferences(thiz.getContext(), false, true);
                ActivityHelper.restoreHomeActivity(thiz.getActivity());
            }
        }

    }

    private static class OnDeleteDialogNegativeButtonClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

    }

    private static class DeleteCardAndStore extends CardStoreAsyncTask {
        @Override
        public void onResponseReceived(Object result) {

        }
    }
}
