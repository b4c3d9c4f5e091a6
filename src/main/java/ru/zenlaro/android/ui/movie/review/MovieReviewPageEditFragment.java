/*
 * Lets the user write a rating and text for a movie and hands them to an OnSendListener supplied
 * by the owner. Every text edit and rating change calls validate, which swaps a live send button
 * for a disabled twin. mIsSendEnabled lets the owner block sending while a request runs, through
 * setMovieReviewPageEditSendState. The publish checkbox depends on the social login type saved in
 * preferences: it is hidden for Facebook and when no type is stored, and a Facebook login also
 * forces publishing off when the review is built.
 */
package ru.zenlaro.android.ui.movie.review;

import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import java.lang.ref.WeakReference;

import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.data.UserBindSocialData;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.authorization.SocialLoginManager;

/**
 * Редактирование отзыва к фильму.
 */
public class MovieReviewPageEditFragment extends BaseFragment implements TextWatcher, View.OnClickListener, RatingBar.OnRatingBarChangeListener {

    private AppCompatCheckBox mPublishCheckBox;
    private AppCompatEditText mEditText;
    private AppCompatRatingBar mRatingBar;
    /**
     * Two buttons share one slot: validate shows exactly one of them, and only this one has a
     * click listener.
     */
    private AppCompatButton mEditSendButton;
    private AppCompatButton mEditDisabledSendButton;
    private ProgressBar mProgressBar;

    private OnSendListener mOnSendListener;

    /**
     * Cleared while a send is in progress, so validate keeps the disabled button showing whatever
     * the input is.
     */
    private boolean mIsSendEnabled = true;

    /**
     * Runs after onViewCreated, so mPublishCheckBox has already been looked up here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String autorizationType = PreferencesManager.restoreUserBindDataSocialTypeFromPreferences(getActivity());

        // Any stored type other than Facebook leaves the checkbox visible; Vkontakte also gets its
        // own label.
        if (autorizationType != null) {
            mPublishCheckBox.setVisibility(View.VISIBLE);
            if (autorizationType.equals(UserBindSocialData.Type.Vkontakte.getName())) {
                mPublishCheckBox.setText(R.string.review_share_via_vkontakte);

            } else if (autorizationType.equals(UserBindSocialData.Type.Facebook.getName())) {
                mPublishCheckBox.setText(R.string.review_share_via_facebook);
                // Убираем возможность размещения отзывов через facebook
                mPublishCheckBox.setVisibility(View.GONE);
            }
        } else {
            mPublishCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEditSendButton = (AppCompatButton) view.findViewById(R.id.button_review_edit_send);
        mEditDisabledSendButton = (AppCompatButton) view.findViewById(R.id.card_save_button_disabled);

        mRatingBar = (AppCompatRatingBar) view.findViewById(R.id.review_rating_bar);
        mEditText = (AppCompatEditText) view.findViewById(R.id.review_editText);
        mEditText.addTextChangedListener(this);

        mPublishCheckBox = (AppCompatCheckBox) view.findViewById(R.id.review_publish);
        // This listener only reports analytics; the checked state itself is read when the review
        // is sent.
        mPublishCheckBox.setOnClickListener(new PublishCheckBoxOnClickListener(this));

        mEditSendButton.setOnClickListener(this);

        mRatingBar.setOnRatingBarChangeListener(this);

        mProgressBar = (ProgressBar) view.findViewById(R.id.review_editProgressBar);

        // Sizes the rating bar to the empty-star bitmap height, as the read-only page does.
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.mipmap.ic_review_empty);

        mRatingBar.getLayoutParams().height = bd.getBitmap().getHeight();

        // Sets the starting button state from the initial text and rating.
        validate();

        int colorPrimary = ContextCompat.getColor(getContext(), R.color.ColorPrimary);

        mEditText.getBackground().setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movie_review_page_edit, container, false);
    }

    @Override
    public void onClick(View v) {
        // The checkbox is read on every click, but only a click on the send button uses the value.
        Boolean socialPublishChecked = mPublishCheckBox.isChecked();

        // A Facebook login always sends publish as false, whatever the checkbox state.
        String autorizationType = PreferencesManager.restoreUserBindDataSocialTypeFromPreferences(getActivity());
        if (autorizationType != null) {
            if (autorizationType.equals(UserBindSocialData.Type.Facebook.getName())) {
                socialPublishChecked = false;
            }
        }

        if (v.getId() == mEditSendButton.getId()) {
            // The float rating is truncated, so 3.5 stars would be sent as 3.
            int rating = (int) mRatingBar.getRating();
            String message = mEditText.getText().toString();
            SocialLoginManager.Review rewview = new SocialLoginManager.Review(rating, message, socialPublishChecked);

            // Blocks further sends and shows the progress bar; only
            // setMovieReviewPageEditSendState(false) restores the button.
            setMovieReviewPageEditSendState(true);

            // Without a listener nothing is sent and no analytics event is logged.
            if (mOnSendListener != null) {
                mOnSendListener.onSend(this, rewview);
                GoogleAnalyticsUtils.sendGAMovieReviewSendEvent(getActivity(), mTracker, Utils.getAuthorizationAnalyticsLabel(getActivity()));
            }
        }
    }

    public void setOnSend(OnSendListener onSend) {
        this.mOnSendListener = onSend;
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        validate();
    }

    /**
     * Any change to the gate re-runs validate so the buttons update at once.
     */
    private void setSendButtonEnabled(boolean enabled) {
        mIsSendEnabled = enabled;

        validate();
    }

    private void setProgressBarVisibility(int visibility) {
        mProgressBar.setVisibility(visibility);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        validate();
    }

    /**
     * Sending is allowed only when it is not blocked, the rating is at least 1, and the text is
     * either empty or 4 to 255 characters. Because && binds tighter than ||, a length of 0 passes,
     * 3 fails, 4 passes and 256 fails.
     */
    void validate() {
        if (!mIsSendEnabled ||
                !(mEditText.getText().length() == 0 || mEditText.getText().length() >= 4 && mEditText.getText().length() < 128 * 2)
                || !(mRatingBar.getRating() >= 1)) {
            mEditSendButton.setVisibility(View.GONE);
            mEditDisabledSendButton.setVisibility(View.VISIBLE);

        } else {
            mEditSendButton.setVisibility(View.VISIBLE);
            mEditDisabledSendButton.setVisibility(View.GONE);
        }
    }

    /**
     * true means a send has started, so sending is blocked and the progress bar is shown; false
     * reverses both.
     */
    public void setMovieReviewPageEditSendState(boolean isEnable) {
        if (isEnable) {
            setSendButtonEnabled(false);
            setProgressBarVisibility(View.VISIBLE);

        } else {
            setSendButtonEnabled(true);
            setProgressBarVisibility(View.GONE);
        }
    }

    /**
     * Holds the fragment weakly so the checkbox listener does not keep a destroyed fragment
     * reachable.
     */
    private static class PublishCheckBoxOnClickListener implements View.OnClickListener {

        private WeakReference<MovieReviewPageEditFragment> mWeakMain;

        PublishCheckBoxOnClickListener(MovieReviewPageEditFragment thiz) {
            this.mWeakMain = new WeakReference<>(thiz);
        }

        @Override
        public void onClick(View view) {
            MovieReviewPageEditFragment thiz = mWeakMain.get();
            // Skips the event once the fragment is gone or detached, when getActivity would return
            // null.
            if (thiz != null && thiz.isAdded()) {
                // The click has already toggled the box, so unchecked here means the user has just
                // turned publishing off.
                if (!thiz.mPublishCheckBox.isChecked()) {
                    GoogleAnalyticsUtils.sendGAMovieReviewPublishTurnOffEvent(thiz.getActivity(),
                            thiz.mTracker, Utils.getAuthorizationAnalyticsLabel(thiz.getActivity()));
                }
            }
        }
    }

    /**
     * Implemented by the owner to submit the review; it receives the fragment so it can call
     * setMovieReviewPageEditSendState when the send ends.
     */
    public interface OnSendListener {
        void onSend(@NonNull MovieReviewPageEditFragment fragment,
                    SocialLoginManager.Review review);
    }
}
