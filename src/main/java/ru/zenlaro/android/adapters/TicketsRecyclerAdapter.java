/*
 * Binds a list of ticket orders to RecyclerView rows. Each row shows the movie summary and poster,
 * the cinema title, a line with weekday, date, seance type and time, and a pluralised ticket
 * count, plus a countdown when the seance is still ahead. refill supplies the list and triggers a
 * full rebind. onCreateViewHolder must run before onBindViewHolder, because it captures the
 * Context that every bind and click uses. Poster loads are Rx subscriptions kept per holder in
 * mSubscriptions, so a rebind cancels that holder's previous load and unsubscribeBitmap cancels
 * all of them. Past seances get a grayscale poster and an inactive ticket-count color.
 */
package ru.zenlaro.android.adapters;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import junit.framework.Assert;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.OrderResponse;
import ru.zenlaro.android.restapi.models.response.ScheduleInfoResponse;
import ru.zenlaro.android.ui.movie.view.MoviePosterView;
import ru.zenlaro.android.ui.movie.view.MovieShortWithRatingView;

import rx.Subscription;

public class TicketsRecyclerAdapter extends RecyclerView.Adapter<TicketsRecyclerAdapter.ViewHolder> {

    private ArrayList<OrderResponse> mOrderList;
    private SimpleDateFormat mDateFormat;
    /**
     * Taken from the parent in onCreateViewHolder and used for resources, colors and starting the
     * ticket screen; it is null until the first holder is created.
     */
    private Context mContext;
    /**
     * Holds one poster-load subscription per holder; an entry is replaced on each bind that finds
     * a picture and removed on a bind that finds none.
     */
    private final HashMap<RecyclerView.ViewHolder, Subscription> mSubscriptions = new HashMap<>();

    public TicketsRecyclerAdapter(SimpleDateFormat dateFormat) {
        mDateFormat = dateFormat;
    }

    /**
     * True only while no list has been set; an empty list passed to refill makes this false even
     * though getItemCount returns 0.
     */
    public boolean isEmpty() {
        return mOrderList == null;
    }

    @Override
    public TicketsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View ticketView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_tickets, parent, false);
        return new ViewHolder(ticketView);
    }

    private static class OnItemClickListener implements View.OnClickListener {

        /**
         * Held weakly so a listener left on a view does not keep the adapter reachable; once the
         * reference is cleared, a click does nothing.
         */
        private WeakReference<TicketsRecyclerAdapter> mWeakThiz;
        /**
         * The position is captured at bind time, and onClick reads the list at this index, so it
         * opens whatever order sits there when the click happens.
         */
        private int mPosition;

        OnItemClickListener(TicketsRecyclerAdapter thiz, int position) {
            mWeakThiz = new WeakReference<>(thiz);
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            TicketsRecyclerAdapter thiz = mWeakThiz.get();
            // The size check covers a list that refill replaced with a shorter one before the
            // click; a null list also skips the click.
            if(thiz != null
                    && thiz.mOrderList != null
                    && mPosition < thiz.mOrderList.size()) {
                OrderResponse item = thiz.mOrderList.get(mPosition);
                ActivityHelper.startTicketInfoActivity(thiz.mContext, item);
            }
        }
    }

    @Override
    public void onBindViewHolder(TicketsRecyclerAdapter.ViewHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 while mOrderList is null, so
        // the list is set whenever this runs.
        OrderResponse order = mOrderList.get(position);
        // Each assertNotNull throws junit's AssertionFailedError, which stops the bind when the
        // order, schedule, movie or cinema is missing.
        Assert.assertNotNull(order);

        ScheduleInfoResponse schedule = order.getSchedule();
        Assert.assertNotNull(schedule);

        MovieInfoResponse movie = schedule.getMovie();
        Assert.assertNotNull(movie);

        // Display short movie description with rating
        holder.mMovieShortWithRating.refreshContent(movie);

        // Check and update movie poster if not null
        updateMoviePoster(holder, movie);

        // Handle ticket view click
        holder.mTicketView.setOnClickListener(new OnItemClickListener(this, position));

        // Display cinema that schedule belongs to
        CinemaInfoResponse cinema = schedule.getCinema();
        Assert.assertNotNull(cinema);
        holder.mCinemaTitle.setText(cinema.getTitle());

        // Display day of week, seance date(day, month), type of seance and seance time
        Locale oLocale = new Locale("ru", "RU");
        Calendar seanceDate = schedule.getStartTime();
        String dayOfWeek = seanceDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, oLocale);
        // Uppercases only the first character of the Russian weekday name and keeps the rest as
        // returned.
        String seanceDayOfWeek = dayOfWeek.substring(0, 1).toUpperCase() + dayOfWeek.substring(1);
        String dateAndMonth = mDateFormat.format(seanceDate.getTime());
        String scheduleType = schedule.scheduleType().getName();
        String time = schedule.getTimeString();
        // Joins the weekday, the date in the constructor's format, the seance type name and the
        // time string, separated by commas.
        holder.mSeanceDate.setText(seanceDayOfWeek + ", " + dateAndMonth + ", " + scheduleType + ", " + time);

        // Determine how tickets buy, display then number of them in language of certain country
        int placeCount = order.getPlaceCount();
        String tickets;
        // placeCount 1 gives one_ticket and 3 gives two_four_tickets; 0, negative values and
        // anything above 4, including 21 or 22, fall to five_and_more_tickets.
        if(placeCount == 1) {
            tickets = mContext.getResources().getString(R.string.one_ticket);
        } else if(placeCount > 1 && placeCount <= 4) {
            tickets = mContext.getResources().getString(R.string.two_four_tickets);
        } else {
            tickets = mContext.getResources().getString(R.string.five_and_more_tickets);
        }
        String numberOfTickets = String.valueOf(placeCount);
        holder.mNumberOfTickets.setText(numberOfTickets + " " + tickets);

        // If seance hadn't already taken place then number of tickets has ColorPrimary color
        // otherwise ColorAccentLight color
        int primaryColor = ContextCompat.getColor(mContext, R.color.ColorPrimary);
        // Reset on every bind so a holder reused from a past seance does not keep the inactive
        // color; the else branch below overrides it for past seances.
        holder.mNumberOfTickets.setTextColor(primaryColor);

        // Calculate left time before seance
        // If time (seance time - current time) > 0
        if(seanceDate.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()) {
            Calendar currentDate = Calendar.getInstance();
            // Example: a diff of 93,784,000 ms gives 93,784 s, 1,563 min, 26 h and 1 day; the
            // subtractions below leave 4 s, 3 min and 2 h, and the text becomes 1 day, 2 hours, 3
            // minutes, with the seconds dropped.
            long diff = seanceDate.getTimeInMillis() - currentDate.getTimeInMillis();
            long seconds = diff / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            long days = hours / 24;

            // Each unit keeps only its remainder within the next larger unit; days are not
            // reduced, so they carry the whole count.
            seconds = seconds - minutes * 60;
            minutes = minutes - hours * 60;

            hours = hours - days * 24;

            String dayString = "";
            String hourString = "";
            String minuteString = "";
            String secondString = "";

            if(days > 0) {
                // Values ending in 1, except 11, take the singular string (1, 21, 31), and endings
                // 2 to 4, except 12 to 14, take the two-four string (2, 23). Everything else,
                // including 11 to 14 and endings 0 or 5 to 9, takes the five-and-more string. The
                // same rule repeats for hours, minutes and seconds.
                if((days % 10 == 1) && (days != 11)) {
                    dayString = mContext.getResources().getString(R.string.one_day_left);
                } else if((days % 10 > 1) && (days % 10 < 5) && (days != 12) && (days != 13) && (days != 14)) {
                    dayString = mContext.getResources().getString(R.string.two_four_days_left);
                } else {
                    dayString = mContext.getResources().getString(R.string.five_and_more_days_left);
                }
            }
            if(hours > 0) {
                if((hours % 10 == 1) && (hours != 11)) {
                    hourString = mContext.getResources().getString(R.string.one_hour_left);
                } else if((hours % 10 > 1) && (hours % 10 < 5) && (hours != 12) && (hours != 13) && (hours != 14)) {
                    hourString = mContext.getResources().getString(R.string.two_four_hours_left);
                } else {
                    hourString = mContext.getResources().getString(R.string.five_and_more_hours_left);
                }
            }
            if(minutes > 0) {
                if((minutes % 10 == 1) && (minutes != 11)) {
                    minuteString = mContext.getResources().getString(R.string.one_minute_left);
                } else if((minutes % 10 > 1) && (minutes % 10 < 5) && (minutes != 12) && (minutes != 13) && (minutes != 14)) {
                    minuteString = mContext.getResources().getString(R.string.two_four_minutes_left);
                } else {
                    minuteString = mContext.getResources().getString(R.string.five_and_more_minutes_left);
                }
            }
            if(seconds > 0) {
                if((seconds % 10 == 1) && (seconds != 11)) {
                    secondString = mContext.getString(R.string.one_second_left);
                } else if((seconds % 10 > 1) && (seconds % 10 < 5) && (seconds != 12) && (seconds != 13) && (seconds != 14)) {
                    secondString = mContext.getString(R.string.two_four_seconds_left);
                } else {
                    secondString = mContext.getString(R.string.five_and_more_seconds_left);
                }
            }

            String timeString = "";
            if(days != 0) {
                timeString += String.valueOf(days) + " " + dayString + " ";
            }
            if(hours != 0) {
                timeString += String.valueOf(hours) + " " + hourString + " ";
            }
            if(minutes != 0) {
                timeString += String.valueOf(minutes) + " " + minuteString + " ";
            }
            // Seconds appear only when days, hours and minutes are all zero, so 45 s left shows
            // just the seconds; with under one second left the text is the label alone.
            if(seconds != 0 && timeString.equals("")) {
                timeString += String.valueOf(seconds) + " " + secondString + " ";
            }

            // timeString keeps a trailing space after its last unit.
            String seanceStartsIn = mContext.getString(R.string.seance_starts_in) + " " + timeString;
            holder.mSeanceStartsIn.setText(seanceStartsIn);
            // Past seances clear the text in the else branch instead of changing this visibility.
            holder.mSeanceStartsIn.setVisibility(View.VISIBLE);
        } else { //seance date <= current date
            // Seance has already taken place: show poster in grayscale
            // and number of tickets in ColorAccentLight color
            ColorMatrix matrix = new ColorMatrix(
                    new float[]{
                            0.330f, 0.330f, 0.330f, 0, 0,
                            0.330f, 0.330f, 0.330f, 0, 0,
                            0.330f, 0.330f, 0.330f, 0, 0,
                            0     , 0     , 0     , 1, 0
                    });
            // Each of red, green and blue becomes 0.33 times the sum of the source red, green and
            // blue, and alpha passes through unchanged, so the poster turns gray. This runs after
            // updateMoviePoster has cleared the filter, so it is the filter that stays.
            holder.mMoviePoster.setColorFilter(new ColorMatrixColorFilter(matrix));
            int colorInactive = ContextCompat.getColor(mContext, R.color.ColorAccentLight);
            holder.mNumberOfTickets.setTextColor(colorInactive);
            // Clearing the text keeps a reused holder from showing the countdown of its previous
            // order.
            holder.mSeanceStartsIn.setText("");
        }
    }

    /**
     * Falls back to the first entry of the movie's images and returns null when that array is null
     * or empty.
     */
    private @Nullable MovieInfoResponse.ImageWithBGResponse tryGetImageFromImages(@NonNull MovieInfoResponse movie) {
        MovieInfoResponse.ImageWithBGResponse imageWithoutBg = null;
        MovieInfoResponse.ImageWithBGResponse[] images = movie.getImages();
        if(images != null && images.length > 0) {
            imageWithoutBg = images[0];
        }
        return imageWithoutBg;
    }

    /**
     * Keeps the passed list itself rather than a copy, and rebinds every row; passing null makes
     * the adapter empty again.
     */
    public void refill(ArrayList<OrderResponse> movieList) {
        mOrderList = movieList;
        notifyDataSetChanged();
    }

    /**
     * Returns false when neither the poster nor images give a picture. The holder's earlier load
     * is then cancelled and the poster view hidden.
     */
    private boolean updateMoviePoster(@NonNull TicketsRecyclerAdapter.ViewHolder holder,
                                      @NonNull MovieInfoResponse movie) {
        boolean isUpdated;

        // The poster is tried first, then the first image; only when both are absent does the else
        // branch hide the view.
        MovieInfoResponse.ImageWithBGResponse poster = movie.getPoster();
        if(poster == null) {
            poster = tryGetImageFromImages(movie);
        }
        if(poster != null) {
            //unsubscribe current subscription
            if(mSubscriptions.containsKey(holder)) {
                // Cancelling the previous load stops a late result for this holder's old order
                // from landing in the reused view.
                Subscription s = mSubscriptions.get(holder);
                if(!s.isUnsubscribed()) {
                    s.unsubscribe();
                }
            }
            // Clear the BW color filter a recycled holder may still have
            holder.mMoviePoster.setColorFilter(null);
            // Undoes an INVISIBLE state set by an earlier bind that found no picture.
            holder.mMoviePoster.setVisibility(View.VISIBLE);
            //subscribe
            Subscription newSubscription = holder.mMoviePoster.refreshContent(poster);
            // put replaces the previous entry, so the map holds at most one subscription per
            // holder.
            mSubscriptions.put(holder, newSubscription);

            isUpdated = true;
        } else {
            Subscription s = mSubscriptions.remove(holder);
            if(s != null && !s.isUnsubscribed()) {
                s.unsubscribe();
            }
            holder.mMoviePoster.setVisibility(View.INVISIBLE);
            isUpdated = false;
        }

        return isUpdated;
    }

    /**
     * Cancels every stored poster load that is still active; the map entries stay and are replaced
     * or removed by later binds.
     */
    public void unsubscribeBitmap() {
        for(Subscription s : mSubscriptions.values()) {
            if(!s.isUnsubscribed()) {
                s.unsubscribe();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mOrderList == null ? 0 : mOrderList.size();
    }


    /**
     * Looks up the row's child views once, so each bind only sets their content.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private MoviePosterView mMoviePoster;
        private MovieShortWithRatingView mMovieShortWithRating;
        private AppCompatTextView mNumberOfTickets;
        private AppCompatTextView mCinemaTitle;
        private AppCompatTextView mSeanceDate;
        private AppCompatTextView mSeanceStartsIn;
        private RelativeLayout mTicketView;

        public ViewHolder(View itemView) {
            super(itemView);

            mMoviePoster = (MoviePosterView) itemView.findViewById(R.id.movie_poster);
            mMovieShortWithRating = (MovieShortWithRatingView) itemView.findViewById(R.id.movie_short_description);
            mNumberOfTickets = (AppCompatTextView) itemView.findViewById(R.id.number_of_tickets);
            mCinemaTitle = (AppCompatTextView) itemView.findViewById(R.id.cinema_title);
            mSeanceDate = (AppCompatTextView) itemView.findViewById(R.id.seance_date);
            mSeanceStartsIn = (AppCompatTextView) itemView.findViewById(R.id.seance_starts_in);
            mTicketView = (RelativeLayout) itemView.findViewById(R.id.ticket_view);
        }
    }
}
