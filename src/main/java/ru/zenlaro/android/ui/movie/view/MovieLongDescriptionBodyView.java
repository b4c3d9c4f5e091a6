/*
 * Fills a vertical layout of labelled movie facts from a MovieInfoResponse, plus the full
 * annotation text. The child text views are looked up once in onFinishInflate and then written by
 * refreshContent, so refreshContent works only after inflation has finished. formatStyles builds
 * each fact line, giving the title and the value their own styles within one spannable string. A
 * fact with no data hides its line with GONE, so the remaining lines close up. formatPriemiereDate
 * merges the Russian and world premiere dates into one sentence.
 */
package ru.zenlaro.android.ui.movie.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;

public class MovieLongDescriptionBodyView extends LinearLayoutCompat {

    /**
     * One text view per fact line; each stays null until onFinishInflate assigns it from the
     * inflated children.
     */
    private AppCompatTextView mDurationTextView;
    private AppCompatTextView mAgeRestrictionTextView;
    private AppCompatTextView mDirectorsTextView;
    private AppCompatTextView mActorsTextView;
    private AppCompatTextView mProducersTextView;
    private AppCompatTextView mCountriesTextView;
    private AppCompatTextView mPremiereTextView;
    private AppCompatTextView mDescriptionTextView;

    public MovieLongDescriptionBodyView(Context context) {
        super(context);
    }

    public MovieLongDescriptionBodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieLongDescriptionBodyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mDurationTextView = (AppCompatTextView) findViewById(R.id.movie_duration);
        mAgeRestrictionTextView = (AppCompatTextView) findViewById(R.id.movie_age_restriction);
        mDirectorsTextView = (AppCompatTextView) findViewById(R.id.movie_director);
        mActorsTextView = (AppCompatTextView) findViewById(R.id.movie_actors);
        mProducersTextView = (AppCompatTextView) findViewById(R.id.movie_producers);
        mCountriesTextView = (AppCompatTextView) findViewById(R.id.movie_countries);
        mPremiereTextView = (AppCompatTextView) findViewById(R.id.movie_premiere);
        mDescriptionTextView = (AppCompatTextView) findViewById(R.id.movie_description);
    }

    public void refreshContent(MovieInfoResponse movie) {
        // The annotation is set as plain text, and its view is never hidden, unlike the fact lines
        // below.
        mDescriptionTextView.setText(movie.getAnnotationFull());

        // Duration is truncated to whole units by intValue before formatting, so 105.9 becomes
        // 105; a null duration hides the line.
        Double duration = movie.getDuration();
        if (duration == null) {
            mDurationTextView.setVisibility(View.GONE);
        } else {
            SpannableString formattedText = formatStyles(getContext().getString(R.string.movie_info_duration),
                    Utils.getDigitalStringTime(getContext(), duration.intValue()), R.style.MovieInfoTitle, R.style.MovieInfoValue);
            mDurationTextView.setText(formattedText, TextView.BufferType.SPANNABLE);
            mDurationTextView.setVisibility(View.VISIBLE);
        }

        // Only null hides the age line; an empty string still shows the title followed by a space
        // and nothing else.
        String ageRestriction = movie.getAgeRestriction();
        if (ageRestriction == null) {
            mAgeRestrictionTextView.setVisibility(View.GONE);
        } else {
            SpannableString formattedText = formatStyles(getContext().getString(R.string.movie_info_restriction_rating),
                    ageRestriction, R.style.MovieInfoTitle, R.style.MovieInfoValue);
            mAgeRestrictionTextView.setText(formattedText, TextView.BufferType.SPANNABLE);
            mAgeRestrictionTextView.setVisibility(View.VISIBLE);
        }

        // Each list fact is hidden for both a null and a zero-length array; otherwise
        // Utils.getStringFromArray joins the array into one value string.
        String[] directors = movie.getDirectors();
        if (directors == null || directors.length == 0) {
            mDirectorsTextView.setVisibility(View.GONE);
        } else {
            SpannableString formattedText = formatStyles(getContext().getString(R.string.movie_info_director),
                    Utils.getStringFromArray(directors), R.style.MovieInfoTitle, R.style.MovieInfoValue);
            mDirectorsTextView.setText(formattedText, TextView.BufferType.SPANNABLE);
            mDirectorsTextView.setVisibility(View.VISIBLE);
        }

        String[] actors = movie.getActors();
        if (actors == null || actors.length == 0) {
            mActorsTextView.setVisibility(View.GONE);
        } else {
            SpannableString formattedText = formatStyles(getContext().getString(R.string.movie_info_actors),
                    Utils.getStringFromArray(actors), R.style.MovieInfoTitle, R.style.MovieInfoValue);
            mActorsTextView.setText(formattedText, TextView.BufferType.SPANNABLE);
            mActorsTextView.setVisibility(View.VISIBLE);
        }

        String[] producers = movie.getProducers();
        if (producers == null || producers.length == 0) {
            mProducersTextView.setVisibility(View.GONE);
        } else {
            SpannableString formattedText = formatStyles(getContext().getString(R.string.movie_info_producers),
                    Utils.getStringFromArray(producers), R.style.MovieInfoTitle, R.style.MovieInfoValue);
            mProducersTextView.setText(formattedText, TextView.BufferType.SPANNABLE);
            mProducersTextView.setVisibility(View.VISIBLE);
        }

        String[] countries = movie.getCountries();
        if (countries == null || countries.length == 0) {
            mCountriesTextView.setVisibility(View.GONE);
        } else {
            SpannableString formattedText = formatStyles(getContext().getString(R.string.movie_info_country),
                    Utils.getStringFromArray(countries), R.style.MovieInfoTitle, R.style.MovieInfoValue);
            mCountriesTextView.setText(formattedText, TextView.BufferType.SPANNABLE);
            mCountriesTextView.setVisibility(View.VISIBLE);
        }

        // formatPriemiereDate returns null only when both dates are null, and in that case the
        // premiere line is hidden.
        String date = formatPriemiereDate(
                movie.getPremiereDateRussia(),
                movie.getPremiereDateWorld());
        if (date == null) {
            mPremiereTextView.setVisibility(View.GONE);
        } else {
            SpannableString formattedText = formatStyles(getContext().getString(R.string.movie_info_premiere), date, R.style.MovieInfoTitle, R.style.MovieInfoValue);
            mPremiereTextView.setText(formattedText, TextView.BufferType.SPANNABLE);
            mPremiereTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joins title and value with one space and attaches two TextAppearanceSpans: the title style
     * over [0, title.length()) and the value style from title.length() to the end, so the joining
     * space takes the value style. For example, title "Country:" (8 chars) and value "France" give
     * a 15-char string with spans [0,8) and [8,15).
     */
    private SpannableString formatStyles(String title, String value, int titleStyle, int valueStyle) {
        SpannableString styledText = new SpannableString(title + " " + value);
        styledText.setSpan(new TextAppearanceSpan(getContext(), titleStyle), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new TextAppearanceSpan(getContext(), valueStyle), title.length(), styledText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledText;
    }


    /**
     * Returns null when both dates are null; otherwise returns one sentence ending in a period.
     * Each date that is present is formatted and followed by its region label, and ", " joins the
     * two parts only when both exist, giving "<russia date> <russia label>, <world date> <world
     * label>.".
     */
    private String formatPriemiereDate(Calendar premierRussia, Calendar premierWorld) {
        if (premierRussia == null && premierWorld == null) {
            return null;
        }
        StringBuilder date = new StringBuilder();
        // The pattern is read from resources and a new formatter is built on each call with a
        // Russian locale, so any month or day names in the pattern come out in Russian whatever
        // the device locale.
        SimpleDateFormat premiereFormat = new SimpleDateFormat(getContext().getResources().getString(R.string.premiere_date_format), new Locale("ru", "RU"));
        if (premierRussia != null) {
            date.append(premiereFormat.format(premierRussia.getTime()));
            date.append(" ");
            date.append(getContext().getResources().getString(R.string.premiere_russia));
        }
        if (premierRussia != null && premierWorld != null) {
            date.append(", ");
        }
        if (premierWorld != null) {
            date.append(premiereFormat.format(premierWorld.getTime()));
            date.append(" ");
            date.append(getContext().getResources().getString(R.string.premiere_world));
        }

        date.append(".");
        return date.toString();
    }
}
