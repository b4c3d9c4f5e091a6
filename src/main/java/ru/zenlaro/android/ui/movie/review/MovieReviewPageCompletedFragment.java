/*
 * Shows a saved movie review read-only: its rating, its text and, for a published review, which
 * social network it went to. The review arrives through setReview, which stores it in the fragment
 * arguments, and updateContent draws it. Drawing waits for onViewCreated, which sets
 * mIsViewCreated and then draws whatever review is already stored, so setReview may be called
 * either before or after the view exists.
 */
package ru.zenlaro.android.ui.movie.review;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.data.UserBindSocialData;
import ru.zenlaro.android.ui.BaseFragment;
import ru.zenlaro.android.ui.authorization.SocialLoginManager;

/**
 * Просмотр отзыва к фильму.
 */
public class MovieReviewPageCompletedFragment extends BaseFragment {

    /**
     * Arguments key under which setReview stores the serializable review and updateContent reads
     * it back.
     */
    public static final String BUNDLE_REVIEW = "review";

    private AppCompatTextView mPublishedView;
    private RatingBar mRatingView;
    private AppCompatTextView mTextView;

    /**
     * Set once the views have been looked up; until then updateContent leaves the views alone and
     * the review only sits in the arguments.
     */
    private boolean mIsViewCreated;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_movie_review_page_completed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mPublishedView = (AppCompatTextView) view.findViewById(R.id.review_published);
        mRatingView = (RatingBar) view.findViewById(R.id.review_rating_view);
        mTextView = (AppCompatTextView) view.findViewById(R.id.review_text_view);

        // The bar is sized to the height of the empty-star bitmap so its row fits the star images
        // exactly; if the drawable cannot be loaded the height becomes zero.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(getContext(), R.mipmap.ic_review_empty);
        if (bitmapDrawable != null) {
            mRatingView.getLayoutParams().height = bitmapDrawable.getBitmap().getHeight();
        } else {
            mRatingView.getLayoutParams().height = 0;
        }

        mIsViewCreated = true;
        updateContent();
    }

    /**
     * Adds the review to any existing arguments instead of replacing them, so other argument keys
     * are kept, then redraws at once if the view already exists.
     */
    public void setReview(SocialLoginManager.Review review) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putSerializable(MovieReviewPageCompletedFragment.BUNDLE_REVIEW, review);
        setArguments(args);
        updateContent();
    }

    private void updateContent() {
        Bundle args = getArguments();
        // Missing arguments or a missing review leave the views unchanged rather than clearing
        // them.
        SocialLoginManager.Review review = args == null ? null
                : (SocialLoginManager.Review) args.getSerializable(MovieReviewPageCompletedFragment.BUNDLE_REVIEW);
        if (review != null && mIsViewCreated) {
            mRatingView.setRating(review.rating);
            mTextView.setText(review.text);

            // An unpublished review hides the publish line completely.
            if (!review.publish) {
                mPublishedView.setVisibility(View.GONE);

            } else {
                // The network line is only managed for the two brand types compared below; for any
                // other brand its visibility stays as the layout or an earlier call left it.
                int brandType = Config.getBrandType();
                int originalBrandType = getResources().getInteger(R.integer.brand_type_original);
                int beelineBrandType = getResources().getInteger(R.integer.brand_type_beeline_kino);

                // Для оригинального приложения и бренда beeline.Кино показываем, в какую соц. сеть опубликован отзыв
                if (brandType == originalBrandType || brandType == beelineBrandType) {
                    // Соц. сеть, через которую произошла авторизация
                    String autorizationType = PreferencesManager.restoreUserBindDataSocialTypeFromPreferences(getActivity());
                    // With no stored social login type no network can be named, so the line is
                    // hidden.
                    if (autorizationType == null) {
                        mPublishedView.setVisibility(View.GONE);

                    } else {
                        // A stored type other than Vkontakte or Facebook leaves the line visible
                        // with whatever text it already had.
                        mPublishedView.setVisibility(View.VISIBLE);
                        if (autorizationType.equals(UserBindSocialData.Type.Vkontakte.getName())) {
                            mPublishedView.setText(R.string.review_published_via_vkontakte);

                        } else if (autorizationType.equals(UserBindSocialData.Type.Facebook.getName())) {
                            mPublishedView.setText(R.string.review_published_via_facebook);
                        }
                    }
                }
            }
        }
    }
}
