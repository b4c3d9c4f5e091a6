/*
 * Pairs a MoviePosterView with a MovieShortWithRatingView and refreshes both from one
 * MovieInfoResponse. Both children are found in onFinishInflate, so setShowOriginalTitle and
 * refreshContent work only after inflation.
 */
package ru.zenlaro.android.ui.movie.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

import rx.Subscription;

public class MoviePosterWithDescriptionView extends RelativeLayout {

    private MoviePosterView mMoviePosterView;
    private MovieShortWithRatingView mMovieShortWithRatingView;

    public MoviePosterWithDescriptionView(Context context) {
        super(context);
    }

    public MoviePosterWithDescriptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MoviePosterWithDescriptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MoviePosterWithDescriptionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setShowOriginalTitle(boolean showOriginalTitle) {
        mMovieShortWithRatingView.setShowOriginalTitle(showOriginalTitle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mMoviePosterView = (MoviePosterView) findViewById(R.id.movie_poster);
        mMovieShortWithRatingView = (MovieShortWithRatingView) findViewById(R.id.movie_short_description);
    }

    /**
     * The text is filled in first, then the poster request starts. The returned Subscription is
     * null when the movie has no poster, so callers must check for null before unsubscribing.
     */
    public Subscription refreshContent(MovieInfoResponse movie) {
        mMovieShortWithRatingView.refreshContent(movie);
        return updateMoviePoster(movie);
    }

    private Subscription updateMoviePoster(MovieInfoResponse movie) {
        // The poster comes from Utils.getPoster; when it is null, no request is made and the
        // poster view keeps whatever it showed before.
        MovieInfoResponse.ImageWithBGResponse poster = Utils.getPoster(movie);
        return poster == null ? null : mMoviePosterView.refreshContent(poster);
    }
}
