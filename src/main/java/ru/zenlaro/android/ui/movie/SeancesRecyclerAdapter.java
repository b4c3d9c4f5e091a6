/*
 * Shows a list of movies with their showtimes, with an optional ad row and a footer shown when
 * there are no showtimes. refill supplies the list and the subway-station map, and setAdFoxView
 * adds or removes the ad row. Both call notifyDataSetChanged. getItemCount and getItemViewType
 * decide the row layout, and onBindViewHolder and OnMovieItemClickListener map adapter positions
 * back to list indexes using the same rules. Each bound movie holder keeps the Subscription
 * returned by MovieView.refreshContent, so a recycled holder can cancel its earlier load, and
 * unsubscribeBitmap can cancel all of them.
 */
package ru.zenlaro.android.ui.movie;

import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.ui.movie.view.MovieView;
import ru.zenlaro.android.ui.seances.view.SeancesView;

import rx.Subscription;

public class SeancesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private enum ViewType {
        Movie, Adfox, FOOTER
    }

    /**
     * Keyed by holder, so each recycled holder has at most one tracked subscription; putting a new
     * one replaces the earlier entry.
     */
    private final HashMap<RecyclerView.ViewHolder, Subscription> mSubscriptions = new HashMap<>();

    private List<Seances> mSeances;
    private HashMap<Integer, SubwayStationResponse> mSubwayStations;
    private boolean mShowPremiere;
    private boolean mEditorialPremier;
    /**
     * Number of ad rows, 1 when an ad view is set and 0 otherwise; positions past the ad are
     * shifted by this amount.
     */
    private int mAdFoxRow;
    private String mTag;
    private CinemaInfoResponse mCinemaItemFromCinemaPage;

    private Calendar mSelectedDate;

    private AdFoxView mAdFoxView;

    public SeancesRecyclerAdapter(final boolean showPremiere, boolean editorialPremier,
                                  @Nullable CinemaInfoResponse cinema, String tag) {
        mShowPremiere = showPremiere;
        mEditorialPremier = editorialPremier;
        mCinemaItemFromCinemaPage = cinema;
        mTag = tag;
    }

    public void setCurrentDate(Calendar calendar) {
        mSelectedDate = calendar;
    }

    public void setAdFoxView(AdFoxView adFoxView) {
        mAdFoxView = adFoxView;
        // The row count and the view types both depend on the ad, so the whole list is refreshed.
        mAdFoxRow = mAdFoxView != null ? 1 : 0;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View contactView;
        if (viewType == ViewType.Movie.ordinal()) {
            contactView = inflater.inflate(R.layout.view_poster_seances, parent, false);
            holder = new ViewHolderMovie(contactView);
        } else if (viewType == ViewType.FOOTER.ordinal()) {
            contactView = inflater.inflate(R.layout.no_movies_footer, parent, false);
            holder = new ViewHolderFooter(contactView);
        } else {
            // A View can have only one parent, and the same AdFoxView is reused for every ad
            // holder, so it is detached from any earlier parent before being wrapped again.
            if (mAdFoxView.getParent() != null) {
                ViewGroup group = ((ViewGroup) mAdFoxView.getParent());
                group.removeView(mAdFoxView);
            }
            holder = new ViewHolderAdfox(mAdFoxView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolderMovie) {
            int index;

            // With the "cinema" tag the ad sits at position 1, so position 0 maps straight to
            // index 0 and later rows shift by one. For example, position 2 gives index 1. With the
            // "movie" tag the ad is at position 0, so position 3 gives index 2.
            if (mTag.equals("cinema") && (mAdFoxView != null) && position == 0) {
                index = position;
            } else {
                index = position - mAdFoxRow;
            }
            MovieInfoResponse movie = mSeances.get(index).getMovie();
            // A recycled holder may still be loading the previous movie's poster; cancelling it
            // first keeps the older result from landing in the reused view.
            if (mSubscriptions.containsKey(viewHolder)) {
                Subscription subscription = mSubscriptions.get(viewHolder);
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }

            View view = viewHolder.itemView;

            MovieView movieView = (MovieView) view.findViewById(R.id.movie_view);
            movieView.setMayShowPremiere(mShowPremiere);
            Subscription bitmapSubscription = movieView.refreshContent(movie);
            mSubscriptions.put(viewHolder, bitmapSubscription);

            View moviePosterForeground = movieView.findViewById(R.id.movie_poster_foreground);
            // Only the position is captured here; the listener turns it into a list index when
            // clicked, using the same ad offset as above.
            moviePosterForeground.setOnClickListener(new OnMovieItemClickListener(position));

            SeancesView seancesView = (SeancesView) view.findViewById(R.id.seances_view);
            seancesView.refreshContent(mSeances.get(index), mTag, mSubwayStations);

        } else if (viewHolder instanceof ViewHolderFooter) {
            ViewHolderFooter viewHolderFooter = (ViewHolderFooter) viewHolder;
            viewHolderFooter.mInfoButton.setOnClickListener(new OnInfoButtonClickListener());
        }
    }

    private class OnMovieItemClickListener implements View.OnClickListener {

        private int mPosition;

        OnMovieItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mSeances != null) {
                MovieInfoResponse movie;

                // Mirrors the index mapping in onBindViewHolder. Only the cinema branch passes the
                // selected date and records the cinema through ParseApi.
                if (mTag.equals("cinema")){
                    if (mAdFoxView != null && mPosition == 0) {
                        movie = mSeances.get(mPosition).getMovie();
                    } else {
                        movie = mSeances.get(mPosition - mAdFoxRow).getMovie();
                    }
                    ActivityHelper.startMovieInfoActivity(v.getContext(), movie, mCinemaItemFromCinemaPage
                            , mEditorialPremier, mTag, mSelectedDate);
                    ParseApi.changeTopViewingCinemaKey(v.getContext(), mCinemaItemFromCinemaPage);
                } else {
                    movie = mSeances.get(mPosition - mAdFoxRow).getMovie();
                    ActivityHelper.startMovieInfoActivity(v.getContext(), movie, mCinemaItemFromCinemaPage
                            , mEditorialPremier, mTag);
                }

            }
        }
    }

    private static class OnInfoButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            ActivityHelper.startWriteEmailActivity(view);
        }

    }

    /**
     * Cancels every tracked poster load that is still active.
     */
    public void unsubscribeBitmap(){
        for (Subscription subscription : mSubscriptions.values()) {
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
    }

    @Override
    public int getItemCount() {
        int count;

        // Null data gives no rows at all. An empty list gives the ad row plus one footer. For
        // example, with an ad set, an empty list counts 2 and five showtimes count 6.
        count = mSeances == null ? 0 : mSeances.isEmpty() ? mAdFoxRow + 1 :
                mSeances.size() + mAdFoxRow;

        return count;
    }

    @Override
    public int getItemViewType(int position) {

        boolean isAdfoxinCinemePage = false;
        boolean isAdfoxInMoviePage = false;

        // The ad position depends on the tag: row 1 on cinema pages and row 0 on movie pages. Any
        // other row is a footer when the list is empty and a movie otherwise. mSeances is non-null
        // here because getItemCount returns 0 while it is null.
        if (position == 1 && mTag.equals("cinema")) {
            isAdfoxinCinemePage = true;
        }
        if (position == 0 && mTag.equals("movie")) {
            isAdfoxInMoviePage = true;
        }

        int type = mAdFoxView != null && (isAdfoxInMoviePage || isAdfoxinCinemePage)
                ? ViewType.Adfox.ordinal()
                : mSeances.isEmpty() ? ViewType.FOOTER.ordinal() : ViewType.Movie.ordinal();

        return type;
    }

    /**
     * @return true if data haven't been loaded yet.
     */

    public boolean isEmpty() {
        return mSeances == null;
    }

    /**
     * Replaces both the list and the station map, then redraws every row; passing a null list
     * returns the adapter to its not-loaded state.
     */
    public void refill(List<Seances> seancesInCinema, HashMap<Integer, SubwayStationResponse> subwayStations) {
        mSeances = seancesInCinema;
        mSubwayStations = subwayStations;
        notifyDataSetChanged();
    }

    private static class ViewHolderMovie extends RecyclerView.ViewHolder {

        ViewHolderMovie(View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderFooter extends RecyclerView.ViewHolder {

        private AppCompatButton mInfoButton;
        private AppCompatTextView mInfoText;

        ViewHolderFooter(final View itemView) {
            super(itemView);

            // Only the button is wired, in onBindViewHolder, where it opens the write-email
            // screen.
            mInfoButton = (AppCompatButton) itemView.findViewById(R.id.noMoviesInformButton);
            mInfoText = (AppCompatTextView) itemView.findViewById(R.id.noMoviesText);

        }
    }

    private static class ViewHolderAdfox extends RecyclerView.ViewHolder {

        ViewHolderAdfox(View itemView) {
            super(itemView);
        }
    }

}
