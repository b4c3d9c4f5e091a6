/*
 * Shows either a star rating or a premiere date label for a movie, never both. onFinishInflate
 * binds the rating bar and the text view from the inflated layout, and refreshContent then decides
 * for each movie which one is visible.
 */
package ru.zenlaro.android.ui.movie.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.widget.RatingBar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

/**
 * Флаг "Рейтинг или дата премьеры".
 *
 * Если премьера уже состоялась, выводим рейтинг (если он больше нуля),
 * иначе выводим дату премьеры.
 */
public class RatingOrPremiereDateView extends LinearLayoutCompat {

    private RatingBar mRatingBar;
    private AppCompatTextView mMoviePremiereDateTextView;

    public RatingOrPremiereDateView(Context context) {
        super(context);
    }

    public RatingOrPremiereDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatingOrPremiereDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mRatingBar = (RatingBar) findViewById(R.id.movie_rating);
        mMoviePremiereDateTextView = (AppCompatTextView) findViewById(R.id.movie_premiere_date);
    }

    /**
     * Each branch sets the visibility of both children, so a reused view keeps no state from the
     * previous movie. For a released movie the rating is shown only if the corrected rating is
     * non-null and above zero; 0 or null hides the bar. For an upcoming movie the bar is hidden
     * and the date is shown if it is known.
     */
    public void refreshContent(MovieInfoResponse movie) {
        // ============== Рейтинг или дата премьеры ===================================================
        final Float rating = Utils.getCorrectRating(movie.getRating());
        final Locale locale = new Locale("ru","RU");

        if (Utils.isPremiereDateOccurred(movie, null) ) { // премьера уже состоялась
            mMoviePremiereDateTextView.setVisibility(GONE);
            if (rating != null && rating > 0) {
                mRatingBar.setRating(rating);
                mRatingBar.setVisibility(VISIBLE);
            } else {
                mRatingBar.setVisibility(GONE);
            }
        } else { // премьера ещё не состоялась
            mRatingBar.setVisibility(GONE);

            final Calendar premiereDate = movie.getPremiereDateRussia();
            if (premiereDate != null) {
                // The pattern comes from resources and the locale is fixed to Russian, so month
                // names come out in Russian whatever the device language. The result is prefixed
                // with the premiere_date string and a space.
                SimpleDateFormat premiereFormat = new SimpleDateFormat(getResources().getString(R.string.premiere_date_format), locale);
                String date = premiereFormat.format(premiereDate.getTime());
                date = getResources().getString(R.string.premiere_date) + " " + date;

                mMoviePremiereDateTextView.setText(date);
                mMoviePremiereDateTextView.setVisibility(VISIBLE);
            } else {
                // With no known date both children stay hidden.
                mMoviePremiereDateTextView.setVisibility(GONE);
            }
        }
        // ============== /Рейтинг или дата премьеры ==================================================
    }
}
