/*
 * Shows a compact movie summary: a title, a genre line with the age rating appended, and a
 * RatingOrPremiereDateView. Child views are bound in onFinishInflate, and refreshContent fills
 * them. refreshContent shows the original or the localized title according to the flag set by
 * setShowOriginalTitle.
 */
package ru.zenlaro.android.ui.movie.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Locale;

import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

public class MovieShortWithRatingView extends RelativeLayout {

    private AppCompatTextView mMovieTitleTextView;
    private AppCompatTextView mMovieGenreTextView;
    private RatingOrPremiereDateView mRatingOrPremiereDateView;

    /**
     * When true and the movie has an original title, that title is shown instead of the localized
     * one; the flag takes effect at the next refreshContent.
     */
    private boolean mShowOriginalTitle;

    public MovieShortWithRatingView(Context context) {
        super(context);
    }

    public MovieShortWithRatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieShortWithRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MovieShortWithRatingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mMovieTitleTextView = (AppCompatTextView) findViewById(R.id.movie_title);
        mMovieGenreTextView = (AppCompatTextView) findViewById(R.id.movie_genre);
        mRatingOrPremiereDateView = (RatingOrPremiereDateView) findViewById(R.id.view_rating_or_premiere_date);
    }

    public void setShowOriginalTitle(boolean showOriginalTitle) {
        mShowOriginalTitle = showOriginalTitle;
        requestLayout();
    }

    public void refreshContent(MovieInfoResponse movie) {
        String title;
        // Falls back to the localized title when the original is null; if that is null too, the
        // title view is removed with GONE.
        if (mShowOriginalTitle && movie.getOriginalTitle() != null) {
            title = movie.getOriginalTitle();
        } else {
            title = movie.getTitle();
        }

        if (title != null) {
            mMovieTitleTextView.setText(title);
            mMovieTitleTextView.setVisibility(View.VISIBLE);
        } else {
            mMovieTitleTextView.setVisibility(View.GONE);
        }

        String genres = Tools.getGenresAsString(movie);
        // A null genre string hides the line with INVISIBLE rather than GONE, so the line keeps
        // its space in the relative layout. Genres "Drama" with rating "12+" become "DRAMA, 12+".
        if (genres != null) {
            String ageRestriction = movie.getAgeRestriction();
            if (ageRestriction != null) {
                genres += (", " + ageRestriction);
            }

            mMovieGenreTextView.setText(genres.toUpperCase(new Locale("ru", "RU")));
            mMovieGenreTextView.setVisibility(View.VISIBLE);
        } else {
            mMovieGenreTextView.setVisibility(View.INVISIBLE);
        }

        mRatingOrPremiereDateView.refreshContent(movie);
    }
}
