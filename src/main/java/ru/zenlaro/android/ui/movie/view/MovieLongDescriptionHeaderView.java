/*
 * Shows the heading of the long movie description: the title, a genre line with the age rating
 * appended, an optional numeric rating, and a nested RatingOrPremiereDateView that refreshContent
 * updates last. Child views are bound in onFinishInflate, so refreshContent must come after
 * inflation.
 */
package ru.zenlaro.android.ui.movie.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Locale;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

public class MovieLongDescriptionHeaderView extends RelativeLayout {

    private AppCompatTextView mTitleTextView;
    private AppCompatTextView mGenreTextView;
    private RatingOrPremiereDateView mRatingOrPremiereDateView;
    private AppCompatTextView mRatingValueTextView;

    public MovieLongDescriptionHeaderView(Context context) {
        super(context);
    }

    public MovieLongDescriptionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieLongDescriptionHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MovieLongDescriptionHeaderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitleTextView = (AppCompatTextView) findViewById(R.id.movie_title);
        mGenreTextView = (AppCompatTextView) findViewById(R.id.movie_genre);
        mRatingOrPremiereDateView = (RatingOrPremiereDateView) findViewById(R.id.view_rating_or_premiere_date);
        mRatingValueTextView = (AppCompatTextView)findViewById(R.id.rating_value);
    }

    public void refreshContent(MovieInfoResponse movie) {
        String title = movie.getTitle();
        mTitleTextView.setText(title);
        // On API 19 and below the title is forced to the default bold typeface; newer versions
        // keep the typeface given by the layout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            mTitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }

        Locale locale = new Locale("ru", "RU");

        String genres = Tools.getGenresAsString(movie);
        // A null genre string hides the line with INVISIBLE, which keeps its space in the relative
        // layout. The age rating is appended only when genres exist, so "Drama" and "16+" show as
        // "DRAMA, 16+".
        if (genres != null) {
            String ageRestriction = movie.getAgeRestriction();
            if (ageRestriction != null) {
                genres += (", " + ageRestriction);
            }
            mGenreTextView.setText(genres.toUpperCase(locale));
            mGenreTextView.setVisibility(View.VISIBLE);
        } else {
            mGenreTextView.setVisibility(View.INVISIBLE);
        }

        Float rating = Utils.getCorrectRating(movie.getRating());
        // The rating text is written only for a positive rating once the premiere has occurred;
        // otherwise the view keeps its previous text. The Russian locale makes the decimal
        // separator a comma, so 8.46 shows as "8,5".
        if (rating != null && rating > 0 && Utils.isPremiereDateOccurred(movie, null)) {
            mRatingValueTextView.setText(String.format(locale, "%.1f", rating));
        }

        mRatingOrPremiereDateView.refreshContent(movie);
    }
}
