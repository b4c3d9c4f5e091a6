/*
 * Lets the user view, enter, check, save and delete the card number for one loyalty program, which
 * is read from BundleManager. onViewCreated wires up the masked input, the two save buttons and
 * the listeners. Each onStart runs loadData and then showLoyaltyCardNumber. That fills an empty
 * field from PreferencesManager and, when a number is stored, switches to read-only mode with an
 * options menu. Saving goes from the save button through checkCard to a server check with retry.
 * When the brand type matches the kino formula the number is stored locally at once; otherwise it
 * is first sent to the user profile. Deleting starts from a confirmation dialog and branches on
 * the same brand test. Both saving and deleting finish the activity. The nested listeners and
 * observers hold the fragment through a WeakReference and act only while it is added. The two
 * subscription fields are replaced by retry callbacks and unsubscribed in onStop.
 */
package ru.zenlaro.android.ui.card;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

import ru.zenlaro.android.client.BundleManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.client.tools.Network;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.SimpleLogger;
import ru.zenlaro.android.restapi.data.LoyaltyCardCheckData;
import ru.zenlaro.android.restapi.data.UserProfileLoyaltyData;
import ru.zenlaro.android.restapi.models.response.LoyaltyCardCheckResponse;
import ru.zenlaro.android.restapi.models.response.LoyaltyResponse;
import ru.zenlaro.android.restapi.models.response.UserProfileLoyaltyResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.UiUtil;
import ru.zenlaro.android.ui.customview.MaskedDigitsEditText;
import ru.zenlaro.android.ui.dialogs.error.ErrorModalDialog;
import ru.zenlaro.android.ui.dialogs.error.NoInternetConnectionErrorModalDialog;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

/**
 * The hosting activity must supply a LoyaltyResponse through BundleManager, because mLoyalty is
 * used without a null check from onViewCreated onward.
 */
public class LoyaltyCardFragment extends BaseFragment {

    /**
     * Used only by the two user-profile observers to log error messages before they show a toast.
     */
    private static final SimpleLogger LOGGER =
            new SimpleLogger(LoyaltyCardFragment.class.getName());
    private MaskedDigitsEditText mLoyaltyCardNumber;
    private AppCompatTextView mLoyaltyCardMessageTextView;
    /**
     * Loaded once in onViewCreated. Its id, alias, comment and mask drive both the requests and
     * the layout.
     */
    private LoyaltyResponse mLoyalty;
    /**
     * This clickable button and mCardSaveButtonDisabled take turns in the same place. The change
     * listener keeps at most one of them visible, depending on whether the masked input is
     * complete.
     */
    private AppCompatButton mCardSaveButton;
    private AppCompatButton mCardSaveButtonDisabled;
    /**
     * Captured before any tint or transparent background is applied, so clearEditTextColorFilter
     * can put back the original drawable after setReadOnlyMode has replaced it with a plain color.
     */
    private Drawable mLoyaltyCardNumberBackground;
    private MenuItem mCardDeleteMenuItem;
    private MenuItem mCardEditMenuItem;
    private TextInputLayout mInputLayoutName;
    /**
     * Holds the latest card-check subscription. LoyaltyCardCheckRetrySubscription overwrites it on
     * each retry, so onStop cancels the attempt that is currently running.
     */
    private Subscription mLoyaltyCardCheckResponseSubscription;
    private Subscription mUserProfileLoyaltyResponseSubscription;
    /**
     * Set just before a check request is sent. After a successful check this value, not the live
     * field text, is saved or sent to the profile, so edits made while the request runs are
     * ignored.
     */
    private String mCheckedLoyaltyCardNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loyalty_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must be read before the alias comparison below, which calls getAlias on it directly.
        mLoyalty = BundleManager.getLoyalty(getActivity());
        mLoyaltyCardNumber = (MaskedDigitsEditText) view.findViewById(R.id.loyalty_card_number);
        // Taken from the untouched view, before setReadOnlyMode or a focus tint can change it.
        mLoyaltyCardNumberBackground = mLoyaltyCardNumber.getBackground();
        mLoyaltyCardMessageTextView = (AppCompatTextView) view.findViewById(R.id.loyalty_card_message);
        mCardSaveButton = (AppCompatButton) view.findViewById(R.id.card_save_button);
        // Hidden at start; the change listener or the edit menu action decides later whether it is
        // shown.
        mCardSaveButton.setVisibility(View.GONE);
        mCardSaveButton.setOnClickListener(new CardSaveButtonClickListener(this));
        mCardSaveButtonDisabled = (AppCompatButton) view.findViewById(R.id.card_save_button_disabled);
        mInputLayoutName = (TextInputLayout) view.findViewById(R.id.input_layout_number);
        String loyaltyVTB24Name = getString(R.string.loyalty_vtb24_alias_name);
        // For the alias held in R.string.loyalty_vtb24_alias_name the whole number input is hidden
        // and a separate panel appears instead. Its ready button only sets a preference flag and
        // finishes the activity, and no card check is made.
        if (mLoyalty.getAlias().equals(loyaltyVTB24Name)) {
            RelativeLayout vtb24Content = (RelativeLayout) view.findViewById(R.id.vtb_content);
            AppCompatButton vtb24ReadyButton = (AppCompatButton) view.findViewById(R.id.vtb_ready_button);
            vtb24Content.setVisibility(View.VISIBLE);
            vtb24ReadyButton.setOnClickListener(new OnVTBReadyButtonClickListener(this));
            mLoyaltyCardNumber.setVisibility(View.GONE);
            mLoyaltyCardMessageTextView.setVisibility(View.GONE);
            mCardSaveButtonDisabled.setVisibility(View.GONE);
            mInputLayoutName.setVisibility(View.GONE);
        }

        // Runs on each edit of the digits. It clears any server error left by
        // LoyaltyCardCheckObserver and swaps the save buttons.
        mLoyaltyCardNumber.setOnChangedListener(new MaskedDigitsEditText.OnChangedListener() {
            @Override
            public void changed() {
                // ok, when number was changing, error on input layout should disappear
                mInputLayoutName.setError(null);
                // restore the primary color of the bottom line
                int colorPrimary = ContextCompat.getColor(getContext(), R.color.ColorPrimary);
                // SRC_IN tints the whole bottom line with the primary color, replacing any
                // transparent or error tint from before.
                mLoyaltyCardNumber.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                // An incomplete number shows only the disabled button, so checkCard cannot start
                // from the save button until every mask slot is filled.
                if (!mLoyaltyCardNumber.isComplete()) {
                    mCardSaveButton.setVisibility(View.GONE);
                    mCardSaveButtonDisabled.setVisibility(View.VISIBLE);
                } else {
                    mCardSaveButtonDisabled.setVisibility(View.GONE);
                    mCardSaveButton.setVisibility(View.VISIBLE);
                }
            }

            // Left empty; button visibility is handled entirely in changed.
            @Override
            public void emptied() {
            }

            @Override
            public void completed() {
            }
        });

        // The focus listener shows the keyboard and tints the line only while the field is
        // editable.
        mLoyaltyCardNumber.setOnFocusChangeListener(new LoyaltyCardNumberFocusChangeListener(this));
    }

    @Nullable
    String getLoyaltyCardNumberFromPreferences() {
        LoyaltyResponse loyalty = BundleManager.getLoyalty(getActivity());
        Assert.assertNotNull(loyalty);
        return PreferencesManager.loadLoyaltyCardNumber(getActivity(), loyalty.getId());
    }

    /**
     * Undone only by the edit menu action, which restores editing, focus and the original
     * background through clearEditTextColorFilter.
     */
    void setReadOnlyMode() {
        final int colorTextSecondary = ContextCompat.getColor(getContext(), R.color.TextColorSecondary);
        final int colorTransparent = ContextCompat.getColor(getContext(), R.color.Transparent);
        mLoyaltyCardNumber.setReadOnly(true);
        mCardSaveButton.setVisibility(View.GONE);
        mCardSaveButtonDisabled.setVisibility(View.GONE);
        mLoyaltyCardNumber.setEnabled(false);
        // gray text color, when card is stored in memory
        mLoyaltyCardNumber.setTextColor(colorTextSecondary);
        // make background transparent
        mLoyaltyCardNumber.setBackgroundColor(colorTransparent);
        // Both focus flags are cleared so a touch cannot focus the field. That keeps the keyboard
        // from opening over a stored number.
        mLoyaltyCardNumber.setFocusable(false);
        mLoyaltyCardNumber.setFocusableInTouchMode(false);
        // like background, lets make bottom line transparent too
        mLoyaltyCardNumber.getBackground().setColorFilter(colorTransparent, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, but showLoyaltyCardNumber acts only when the field is empty, so
        // digits typed before a stop/start survive.
        loadData();
    }

    @Override
    public void loadData() {
        super.loadData();
        showLoyaltyCardNumber();
    }

    @Override
    public void onStop() {
        // Cancelling here stops the observers from receiving results after the fragment stops. The
        // isUnsubscribed check skips subscriptions that are already finished.
        if (mLoyaltyCardCheckResponseSubscription != null &&  !mLoyaltyCardCheckResponseSubscription.isUnsubscribed()) {
            mLoyaltyCardCheckResponseSubscription.unsubscribe();
        }
        if (mUserProfileLoyaltyResponseSubscription != null &&  !mUserProfileLoyaltyResponseSubscription.isUnsubscribed()) {
            mUserProfileLoyaltyResponseSubscription.unsubscribe();
        }
        // Both subscriptions are cancelled before the superclass stop runs.
        super.onStop();
    }

    void showLoyaltyCardNumber() {
        String loyaltyCardNumber = getLoyaltyCardNumberFromPreferences();
        // A non-empty field means the user or an earlier pass already filled it, so nothing is
        // reloaded.
        if (mLoyaltyCardNumber.getText().toString().isEmpty()) {
            if (loyaltyCardNumber != null) {
                // when mask was set field gets sync.text with it
                mLoyaltyCardNumber.setMask(loyaltyCardNumber);
                // but a delta is in '-' symbols
                // let us to erase and set digits with setDigits()
                mLoyaltyCardNumber.setDigits(loyaltyCardNumber);
                setReadOnlyMode();
                // The delete/edit menu appears only when a stored number exists.
                setHasOptionsMenu(true);
            } else {
                // so, loyalty card was not stored
                mLoyaltyCardNumber.setReadOnly(false);
                mLoyaltyCardNumber.setEnabled(true);
                setHasOptionsMenu(false);
            }
            // ask system to re-create menu items
            getActivity().invalidateOptionsMenu();
            Assert.assertNotNull(mLoyalty);
            mLoyaltyCardMessageTextView.setText(mLoyalty.getComment());
            String loyaltyCardMask = mLoyalty.getMask();
            if (loyaltyCardMask != null) {
                // The program's mask uses 'X' for a digit slot, and '-' is the slot symbol here,
                // as in the default mask below. So "XXXX XXXX" becomes "---- ----". Setting a mask
                // resets the text, so the stored digits are set again next; that call passes null
                // when nothing is stored.
                mLoyaltyCardNumber.setMask(loyaltyCardMask.replace('X', '-'));
                // restore digits
                mLoyaltyCardNumber.setDigits(getLoyaltyCardNumberFromPreferences());
            } else {
                // Default of two groups of four digit slots when the program gives no mask.
                mLoyaltyCardNumber.setMask("---- ----");
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both items get their title recolored by a ForegroundColorSpan that covers the whole
        // string.
        inflater.inflate(R.menu.menu_card, menu);
        mCardDeleteMenuItem = menu.findItem(R.id.menu_card_delete_item);
        SpannableString deleteTitle = new SpannableString(getString(R.string.action_bar_delete_card_title));
        final int deleteColor = ContextCompat.getColor(getContext(), R.color.CardDeleteMenuItem);
        deleteTitle.setSpan(new ForegroundColorSpan(deleteColor), 0, deleteTitle.length(), 0);
        mCardDeleteMenuItem.setTitle(deleteTitle);
        mCardEditMenuItem = menu.findItem(R.id.menu_card_edit_item);
        SpannableString editTitle = new SpannableString(getString(R.string.action_bar_edit_card_title));
        final int editColor = ContextCompat.getColor(getContext(), R.color.CardEditMenuItem);
        editTitle.setSpan(new ForegroundColorSpan(editColor), 0, editTitle.length(), 0);
        mCardEditMenuItem.setTitle(editTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        final int id = item.getItemId();
        // Opens a confirmation dialog that cannot be cancelled by back or outside touch. Only the
        // positive button leads to deleteNumber.
        if (id == R.id.menu_card_delete_item) {
            String message = getString(R.string.dialog_delete_loyalty_card_title);
            String btnPosTitle = getString(R.string.dialog_delete_btn_positive);
            String btnNegTitle = getString(R.string.dialog_delete_btn_negative);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle(null)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(btnPosTitle, new PositiveButtonClickListener(this))
                    .setNegativeButton(btnNegTitle, new NegativButtonClickListener(this));
            AlertDialog alertDialog = alertDialogBuilder.create();
            // getButton returns the dialog's buttons only after show, so the text colors are set
            // after this call.
            alertDialog.show();
            //Getting the Buttons from the Buttonbar
            final int colorPrimary = ContextCompat.getColor(getContext(), R.color.ColorPrimary);
            Button btnPos = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnPos.setTextColor(colorPrimary);
            Button btnNeg = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            btnNeg.setTextColor(colorPrimary);
            result = true;
        } else if (id == R.id.menu_card_edit_item) {
            // allow to edit text field
            mLoyaltyCardNumber.setReadOnly(false);
            // and show clickable button
            mCardSaveButton.setVisibility(View.VISIBLE);
            mLoyaltyCardNumber.setFocusable(true);
            mLoyaltyCardNumber.setFocusableInTouchMode(true);
            // if it is a customer's desire to edit the card,
            // we will remove 'grayed out' color filter from the bottom of EditText
            clearEditTextColorFilter();
            // get focus for EditText fields to let user to make changes ASAP
            mLoyaltyCardNumber.requestFocus();
            // Both items are made visible, then setHasOptionsMenu(false) and the invalidate remove
            // the menu while the user edits.
            mCardDeleteMenuItem.setVisible(true);
            mCardEditMenuItem.setVisible(true);
            // ask system to re-create menu items
            setHasOptionsMenu(false);
            getActivity().invalidateOptionsMenu();
            // The edit branch passes the item on to the superclass, while the delete branch
            // consumes it by returning true.
            result = super.onOptionsItemSelected(item);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    //-------------------------- API functionality
    public void checkCard() {
        // Called from the save button and from the retry of the no-connection dialog. In both
        // cases it sends the field's current digits.
        loyaltyCheckCard(mLoyalty, mLoyaltyCardNumber.getDigits());
    }

    private void loyaltyCheckCard(@NonNull LoyaltyResponse loyalty, @Nullable String number) {
        LoyaltyCardCheckData data = new LoyaltyCardCheckData();
        // Remembered so the success path saves exactly the number that was checked.
        mCheckedLoyaltyCardNumber = number;
        data.setCardnumber(number);
        data.setLoyaltyId(loyalty.getId());
        Observable<LoyaltyCardCheckResponse> loyaltyCardCheckObservable = RestClient.loyaltyCardCheck(data);
        // subscribeWithRetry returns the first subscription. Later retries report theirs through
        // LoyaltyCardCheckRetrySubscription, which replaces this field.
        mLoyaltyCardCheckResponseSubscription =
                RequestHelper.subscribeWithRetry(loyaltyCardCheckObservable,
                                                 new LoyaltyCardCheckObserver(this),
                                                 new LoyaltyCardCheckRetrySubscription(this));
    }

    /**
     * A null number is used by the delete path to clear the card on the profile; the save path
     * passes the checked number.
     */
    public void userProfileLoyalty(LoyaltyResponse loyalty, String number, Observer<UserProfileLoyaltyResponse> observer) {
        UserProfileLoyaltyData data = new UserProfileLoyaltyData(loyalty.getId(), number);
        Observable<UserProfileLoyaltyResponse> userProfileLoyaltyObservable = RestClient.userProfileLoyalty(data);
        mUserProfileLoyaltyResponseSubscription =
                RequestHelper.subscribeWithRetry(userProfileLoyaltyObservable,
                                                 observer,
                                                 new UserProfileLoyaltyRetrySubscription(this));
    }

    private void loadingFailed() {
        // A no-connection dialog appears only when the device is offline. Other check errors leave
        // the screen unchanged with no message.
        if (!Network.isConnectedToNetwork(getContext())) {
            ErrorModalDialog.createAndShow(NoInternetConnectionErrorModalDialog.class, getActivity(),
                                           new ErrorModalDialogListener(this));
        }
    }

    //--------------------------------------- delete
    public void deleteNumber() {
        // When the brand type equals the kino formula the number is deleted locally only.
        // Otherwise the profile is cleared on the server first, and the local delete waits for
        // that to succeed.
        int brandType = Config.getBrandType();
        int formula = getResources().getInteger(R.integer.brand_type_formula_kino);
        if (brandType == formula) {
            deleteLoyaltyCardNumber();
        } else {
            deleteLoyaltyCardNumber(getContext());
        }
    }

    public void deleteLoyaltyCardNumber(Context context) {
        // The local number is removed only in the observer's onNext. An error shows a toast and
        // keeps the stored number.
        userProfileLoyalty(mLoyalty, null, new UserProfileLoyaltyResponseForDeleteObserver(this));
    }

    private void deleteLoyaltyCardNumber() {
        // Removes the stored number and reports status false with the alias. Finishing the
        // activity then ends this screen.
        PreferencesManager.deleteLoyaltyCardNumber(getActivity(), mLoyalty);
        ParseApi.changeLoyalityCardStatus(false, mLoyalty.getAlias());
        hideKeyboardAndFinishSelf();
    }
    //--------------------------------------- save
    private void saveLoyaltyCardNumber() {
        // Saves mCheckedLoyaltyCardNumber, the value that passed the check, and reports status
        // true for the alias.
        PreferencesManager.saveLoyaltyCardNumber(getActivity(), mLoyalty, mCheckedLoyaltyCardNumber);
        ParseApi.changeLoyalityCardStatus(true, mLoyalty.getAlias());
        hideKeyboardAndFinishSelf();
    }

    private void hideKeyboardAndFinishSelf() {
        // The keyboard is hidden while the view still exists, before the activity finishes.
        UiUtil.hideKeyboard(getView());
        getActivity().finish();
    }

    @Override
    public void onPause() {
        UiUtil.hideKeyboard(getView());
        super.onPause();
    }

    private void clearEditTextColorFilter() {
        mLoyaltyCardNumber.setEnabled(true);
        // Puts back the drawable captured in onViewCreated, undoing setBackgroundColor from
        // setReadOnlyMode, and then clears any tint on it.
        mLoyaltyCardNumber.setBackgroundDrawable(mLoyaltyCardNumberBackground);
        mLoyaltyCardNumber.getBackground().clearColorFilter();
    }

    @Override
    public void onDestroyView() {
        // Clears the view's references to the listener objects. The null checks cover a view that
        // was never fully bound.
        if (mLoyaltyCardNumber != null) {
            mLoyaltyCardNumber.setOnChangedListener(null);
            mLoyaltyCardNumber.setOnFocusChangeListener(null);
        }
        if (mCardSaveButton != null) {
            mCardSaveButton.setOnClickListener(null);
        }
        super.onDestroyView();
    }

    private static class OnVTBReadyButtonClickListener implements View.OnClickListener {

        private WeakReference<LoyaltyCardFragment> mWeakThis;

        OnVTBReadyButtonClickListener(LoyaltyCardFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(View v) {
            LoyaltyCardFragment thiz = mWeakThis.get();
            // Acts only when the fragment is still alive and attached, so a late click after
            // detaching does nothing.
            if (thiz != null && thiz.isAdded()) {
                PreferencesManager.setVTB24Activated(thiz.getContext(), true);
                thiz.getActivity().finish();
            }
        }
    }

    private static class CardSaveButtonClickListener implements View.OnClickListener {

        private WeakReference<LoyaltyCardFragment> mWeakThis;

        CardSaveButtonClickListener(LoyaltyCardFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(View v) {
            LoyaltyCardFragment thiz = mWeakThis.get();
            // Starts the server check. The result arrives in LoyaltyCardCheckObserver.
            if (thiz != null && thiz.isAdded()) {
                thiz.checkCard();
            }
        }
    }

    private static class ErrorModalDialogListener implements ErrorModalDialog.Listener {

        private WeakReference<LoyaltyCardFragment> mWeakThis;

        ErrorModalDialogListener(LoyaltyCardFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onRetry() {
            LoyaltyCardFragment thiz = mWeakThis.get();
            // Retry repeats the check with the field's current digits, not with
            // mCheckedLoyaltyCardNumber.
            if (thiz != null && thiz.isAdded()) {
                thiz.checkCard();
            }
        }

        @Override
        public void onCancel() {
            // nothing to do
        }
    }

    private static class UserProfileLoyaltyResponseForDeleteObserver implements Observer<UserProfileLoyaltyResponse> {
        private WeakReference<LoyaltyCardFragment> mWeakThis;

        UserProfileLoyaltyResponseForDeleteObserver(LoyaltyCardFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(Throwable e) {
            LoyaltyCardFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Logs the message and tells the user that removal failed; the stored number
                // stays.
                LOGGER.w(e.getMessage());
                Toast.makeText(thiz.getActivity(), R.string.user_profile_remove_loyalty_error_message, Toast.LENGTH_LONG).
                        show();
            }
        }

        @Override
        public void onNext(UserProfileLoyaltyResponse userProfileLoyaltyResponse) {
            LoyaltyCardFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // The server accepted the removal, so the local number is deleted and the activity
                // finishes.
                thiz.deleteLoyaltyCardNumber();
            }
        }
    }

    private static class UserProfileLoyaltyObserver implements Observer<UserProfileLoyaltyResponse> {

        private WeakReference<LoyaltyCardFragment> mWeakThis;

        UserProfileLoyaltyObserver(LoyaltyCardFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            LoyaltyCardFragment thiz = mWeakThis.get();
            // Save errors are logged and shown as a toast; nothing is stored locally.
            if (thiz != null && thiz.isAdded()) {
                LOGGER.w(e.getMessage());
                Toast.makeText(thiz.getActivity(), R.string.user_profile_save_loyalty_error_message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onNext(UserProfileLoyaltyResponse loyaltyResponse) {
            LoyaltyCardFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // The profile accepted the number, so it is also stored locally and the activity
                // finishes.
                thiz.saveLoyaltyCardNumber();
            }
        }
    }

    private static class LoyaltyCardCheckObserver implements Observer<LoyaltyCardCheckResponse> {

        private WeakReference<LoyaltyCardFragment> mWeakThis;

        LoyaltyCardCheckObserver(LoyaltyCardFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // Every check error goes to loadingFailed, which reacts only when the device is
            // offline.
            LoyaltyCardFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                thiz.loadingFailed();
            }
        }

        @Override
        public void onNext(LoyaltyCardCheckResponse loyaltyCardCheckResponse) {
            LoyaltyCardFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // A result of 0 rejects the number and shows an error on the input layout, which
                // the change listener clears on the next edit. Any other value accepts it.
                if (loyaltyCardCheckResponse.getResult() == 0) {
                    thiz.mInputLayoutName.setError(thiz.getString(R.string.card_error_number_message));
                } else {
                    int brandType = Config.getBrandType();
                    int formula = thiz.getResources().getInteger(R.integer.brand_type_formula_kino);
                    // The same brand test as deleteNumber: the kino brand saves only locally, and
                    // others send the checked number to the user profile first.
                    if (brandType == formula) {
                        thiz.saveLoyaltyCardNumber();
                    } else {
                        thiz.userProfileLoyalty(thiz.mLoyalty, thiz.mCheckedLoyaltyCardNumber, new UserProfileLoyaltyObserver(thiz));
                    }
                }
            }
        }
    }

    private static class UserProfileLoyaltyRetrySubscription implements SubscriptionObserver {
        private WeakReference<LoyaltyCardFragment> mWeakThis;

        UserProfileLoyaltyRetrySubscription(LoyaltyCardFragment object) {
            mWeakThis = new WeakReference<>(object);
        }

        @Override
        public void onSubscription(Subscription s) {
            LoyaltyCardFragment object = mWeakThis.get();
            if (object != null && object.isAdded()) {
                // Each retry delivers a new subscription. It is stored only while the fragment is
                // added, so onStop can cancel the newest one.
                object.mUserProfileLoyaltyResponseSubscription = s;
            }
        }
    }

    private static class LoyaltyCardCheckRetrySubscription implements SubscriptionObserver {
        private WeakReference<LoyaltyCardFragment> mWeakThis;

        LoyaltyCardCheckRetrySubscription(LoyaltyCardFragment object) {
            mWeakThis = new WeakReference<>(object);
        }

        @Override
        public void onSubscription(Subscription s) {
            LoyaltyCardFragment object = mWeakThis.get();
            if (object != null && object.isAdded()) {
                // Same as above for the card-check request.
                object.mLoyaltyCardCheckResponseSubscription = s;
            }
        }
    }

    private static class LoyaltyCardNumberFocusChangeListener implements View.OnFocusChangeListener {
        private final WeakReference<LoyaltyCardFragment> mWeakThis;

        LoyaltyCardNumberFocusChangeListener(LoyaltyCardFragment object) {
            mWeakThis = new WeakReference<>(object);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            LoyaltyCardFragment object = mWeakThis.get();
            if (object != null && object.isAdded()) {
                // A read-only field gets no keyboard or tint. After the edit action makes the
                // field editable, focus opens the keyboard and tints the line in the primary
                // color.
                if (hasFocus && !object.mLoyaltyCardNumber.isReadOnly()) {
                    //when card number field is not blocked, we show a keyboard so that a client would enter a number by hand.
                    UiUtil.showKeyboard(v.getRootView());
                    //also we should remove a color filter from bottom of EditText Field.
                    object.clearEditTextColorFilter();
                    //fill color to our CardNumberField so that user get what he should do
                    int colorPrimary = ContextCompat.getColor(object.getContext(), R.color.ColorPrimary);
                    object.mLoyaltyCardNumber.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private static class NegativButtonClickListener implements DialogInterface.OnClickListener {

        private final WeakReference<LoyaltyCardFragment> mWeakThis;

        NegativButtonClickListener(LoyaltyCardFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            LoyaltyCardFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Only closes the dialog; the stored number is kept.
                dialog.cancel();
            }
        }
    }

    private static class PositiveButtonClickListener implements DialogInterface.OnClickListener {
        private final WeakReference<LoyaltyCardFragment> mWeakThis;

        PositiveButtonClickListener(LoyaltyCardFragment thiz) {
            mWeakThis = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            LoyaltyCardFragment thiz = mWeakThis.get();
            if (thiz != null && thiz.isAdded()) {
                // Confirmation leads to deleteNumber, which branches on brand type.
                thiz.deleteNumber();
            }
        }
    }
}
