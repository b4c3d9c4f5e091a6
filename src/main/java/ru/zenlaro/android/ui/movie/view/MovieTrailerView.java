/*
 * Shows the fixed header of a movie page: a poster with its bottom gradient hidden, a top gradient
 * sized around the status bar, and a trailer button. onFinishInflate binds the child views after
 * the layout XML is inflated, so refreshContent must only be called after that. refreshContent
 * loads the poster through the poster view and wires the trailer button to analytics and the video
 * player.
 */
package ru.zenlaro.android.ui.movie.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

import rx.Subscription;

/**
 * Страница фильма (фиксированная часть) с постером и кнопкой для воспроизведения трейлера.
 *
 * @see MoviePosterView
 */
public class MovieTrailerView extends RelativeLayout {

    /**
     * Found by id in onFinishInflate; null until then.
     */
    private MoviePosterView mMoviePosterView;
    private AppCompatImageView mMovieTrailer;

    public MovieTrailerView(Context context) {
        super(context);
    }

    public MovieTrailerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieTrailerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MovieTrailerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mMoviePosterView = (MoviePosterView) findViewById(R.id.view_movie_poster);
        mMovieTrailer = (AppCompatImageView) findViewById(R.id.movie_trailer);
        // The poster's own bottom gradient is not used in this header.
        mMoviePosterView.getGradientView().setVisibility(View.GONE);

        // From KitKat on, the top gradient is made taller by the status bar height; for example a
        // 24 px bar plus a 48 px dimension gives a 72 px gradient.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View moviePosterTopGradientView = findViewById(R.id.movie_poster_top_gradient);
            int gradientViewHeight = Utils.getStatusBarHeight(getContext()) + (int) getContext().getResources().getDimension(R.dimen.movie_poster_top_gradient);
            // Fresh params replace the ones from XML, so any RelativeLayout rules set there on
            // this view are dropped; only full width and the computed height remain.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gradientViewHeight);
            moviePosterTopGradientView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns the poster loading subscription so the caller can unsubscribe when the page goes
     * away. Without a trailer file the button is hidden; otherwise a click first sends the
     * play-trailer analytics event and then opens the video player for this movie.
     */
    public Subscription refreshContent(final MovieInfoResponse movie) {
        final MovieInfoResponse.ImageWithBGResponse poster = Utils.getPoster(movie);
        Subscription bitmapSubscription = mMoviePosterView.refreshContent(poster);

        if (Utils.getTrailerFilename(movie) == null) {
            mMovieTrailer.setVisibility(GONE);
        } else {
            mMovieTrailer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GoogleAnalyticsUtils.sendGAMoviePlayTrailerEvent(getContext(), GoogleAnalyticsUtils.getGATracker(getContext()), movie);
                    ActivityHelper.startVideoPlayerActivity(getContext(), movie);
                }
            });
        }

        return bitmapSubscription;
    }
}
