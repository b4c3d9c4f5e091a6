/*
 * Shows the summary row of a ticket order: the movie title, the number of seats with a label that
 * depends on the count, and the session start time. refreshContent walks from the order to its
 * schedule and movie, asserting each is non-null, and places the seat count to the left of the
 * start time. Child views must first be bound by onFinishInflate.
 */
package ru.zenlaro.android.ui.movie.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import junit.framework.Assert;

import ru.zenlaro.android.client.tools.Language;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.models.response.ScheduleInfoResponse;

public class MovieShortWithSeatsView extends RelativeLayout {

    private AppCompatTextView mMovieTitleTextView;
    private AppCompatTextView mOrderSeatsCountTextView;
    private AppCompatTextView mMovieScheduleStartTimeTextView;

    private boolean mShowOriginalTitle;

    public MovieShortWithSeatsView(Context context) {
        super(context);
    }

    public MovieShortWithSeatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MovieShortWithSeatsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MovieShortWithSeatsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mMovieTitleTextView = (AppCompatTextView) findViewById(R.id.movie_title);
        mOrderSeatsCountTextView = (AppCompatTextView) findViewById(R.id.movie_seats_count);
        mMovieScheduleStartTimeTextView = (AppCompatTextView) findViewById(R.id.movie_schedule_start_time);
    }

    public void refreshContent(OrderResponse order) {
        // junit's Assert throws AssertionFailedError on a null order, schedule or movie, so bad
        // input fails here rather than further into the method.
        Assert.assertNotNull(order);
        ScheduleInfoResponse schedule = order.getSchedule();
        Assert.assertNotNull(schedule);
        MovieInfoResponse movie = schedule.getMovie();
        Assert.assertNotNull(movie);

        String title;
        // Uses the original title only when the flag is set and that title exists; otherwise it
        // uses the localized title, and if both are null the view is hidden.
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

        Integer tickets = order.getPlaceCount();
        // A null count leaves the seat text as it was. Otherwise Language.ticketsLabelForNumber
        // picks a label for the number, and the text is the number, a space and that label, so 3
        // gives "3 " followed by the label.
        if (tickets != null) {
            mOrderSeatsCountTextView.setText(tickets + " " + Language.ticketsLabelForNumber(getContext(), tickets));
        }

        // The seat count is anchored to the left of the start-time view with a 15-pixel right
        // margin between the two texts.
        RelativeLayout.LayoutParams params = (LayoutParams) mOrderSeatsCountTextView.getLayoutParams();
        params.addRule(RelativeLayout.LEFT_OF,  mMovieScheduleStartTimeTextView.getId());
        params.rightMargin = 15;

        Locale locale = new Locale("ru", "RU");
        // The start time is formatted with the order_date_format pattern in the Russian locale and
        // upper-cased with the same locale.
        SimpleDateFormat dateToGoFormat = new SimpleDateFormat(getContext().getResources().getString(R.string.order_date_format), locale);
        Calendar dateToGo = schedule.getStartTime();
        mMovieScheduleStartTimeTextView.setText(dateToGoFormat.format(dateToGo.getTime()).toUpperCase(locale));
    }
}
