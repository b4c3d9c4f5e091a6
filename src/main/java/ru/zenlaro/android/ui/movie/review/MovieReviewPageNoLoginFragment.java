/*
 * Asks the user to sign in with Vkontakte or Facebook before writing a review. A click on either
 * login text is forwarded to the OnLoginListener set by the owner. Login progress is shown through
 * changeAuthorizationState, which only toggles the progress bar against the two login options.
 */
package ru.zenlaro.android.ui.movie.review;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ru.zenlaro.android.core.R;
import ru.zenlaro.android.ui.authorization.SocialLoginManager;

/**
 * Запрос авторизации для отправки отзыва к фильму.
 */
public class MovieReviewPageNoLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Login stages that drive the view: a spinner while a login runs, nothing once it is complete,
     * and the login options again after a failure or at the start.
     */
    public enum Authorization {
        INPROGRESS,
        COMPLETE,
        FAILED,
        INITIAL,
    }

    private AppCompatTextView mLoginViaVkontakte;
    private AppCompatTextView mLoginViaFacebook;

    private OnLoginListener mOnLoginListener;

    private ProgressBar mProgressBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_movie_review_page_no_login, container, false);

        mLoginViaVkontakte = (AppCompatTextView) root.findViewById(R.id.login_via_vkontakte);
        mLoginViaFacebook = (AppCompatTextView) root.findViewById(R.id.login_via_facebook);
        mProgressBar = (ProgressBar) root.findViewById(R.id.review_no_login_progressBar);

        mLoginViaVkontakte.setOnClickListener(this);
        mLoginViaFacebook.setOnClickListener(this);

        // Starts with both login options visible and the progress bar hidden.
        changeAuthorizationState(Authorization.INITIAL);

        return root;
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by view id; with no listener set they are ignored.
        if (v.getId() == mLoginViaVkontakte.getId()) {
            if (mOnLoginListener != null) {
                mOnLoginListener.onLogin(SocialLoginManager.Service.VKONTAKTE);
            }
        } else if (v.getId() == mLoginViaFacebook.getId()) {
            if (mOnLoginListener != null) {
                mOnLoginListener.onLogin(SocialLoginManager.Service.FACEBOOK);
            }
        }
    }

    /**
     * Uses the views found in onCreateView, so it must not be called before the view has been
     * created.
     */
    public void changeAuthorizationState(Authorization state) {
        switch (state) {
            case INPROGRESS: {
                mProgressBar.setVisibility(View.VISIBLE);
                mLoginViaVkontakte.setVisibility(View.GONE);
                mLoginViaFacebook.setVisibility(View.GONE);
            }
            break;

            case COMPLETE: {
                mProgressBar.setVisibility(View.GONE);
                mLoginViaVkontakte.setVisibility(View.GONE);
                mLoginViaFacebook.setVisibility(View.GONE);
            }
            break;

            // A failed login returns to the initial layout so the user can pick a network again.
            case FAILED:
            case INITIAL: {
                mProgressBar.setVisibility(View.GONE);
                mLoginViaVkontakte.setVisibility(View.VISIBLE);
                mLoginViaFacebook.setVisibility(View.VISIBLE);

            }
            break;
        }
    }

    public void setOnLoginListener(OnLoginListener onLoginListener) {
        this.mOnLoginListener = onLoginListener;
    }

    public interface OnLoginListener {
        public void onLogin(SocialLoginManager.Service service);
    }
}
