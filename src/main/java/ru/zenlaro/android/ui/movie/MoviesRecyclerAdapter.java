/*
 * Feeds a RecyclerView with movie rows, one optional shared ad view and, when the list is empty, a
 * single footer with an info button. The ad takes row 0 when the tag is "movie" and row 1 when it
 * is "cinema", and mAdFoxRow (0 or 1) is subtracted from row positions to reach list indexes. Each
 * bound movie row starts a poster load whose Subscription is kept per holder, so a rebind cancels
 * the earlier load and unsubscribeBitmap cancels all of them. Rows appear only after refill,
 * because a null list yields no rows.
 */
package ru.zenlaro.android.ui.movie;

import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.ui.movie.view.MovieView;

import rx.Subscription;

public class MoviesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @SuppressWarnings("WeakerAccess")
    private enum ViewType{Movie, Adfox, FOOTER}

    /**
     * Null until the first refill, and getItemCount reports zero rows while it is.
     */
    private ArrayList<MovieInfoResponse> mMovies;
    private boolean mShowPremiere;
    private boolean mEditorialPremier;
    private CinemaInfoResponse mCinemaItemFromCinemaPage;
    private String mTag;
    private Calendar mSelectedDate;

    /**
     * Latest poster load per holder; an entry is replaced on each rebind and nothing here removes
     * it.
     */
    private final HashMap<RecyclerView.ViewHolder, Subscription> mSubscriptions = new HashMap<>();

    private AdFoxView mAdFoxView;
    /**
     * Row offset added by the ad: 1 when an ad view is set, otherwise 0.
     */
    private int mAdFoxRow;

    public MoviesRecyclerAdapter(boolean showPremiere, boolean editorialPremier,
                                 CinemaInfoResponse cinema, String tag) {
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
        mAdFoxRow =  (mAdFoxView != null)? 1: 0;
        // The ad changes the row count and the shift of every movie row, so the whole list is
        // rebound.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        RecyclerView.ViewHolder holder;

        // set type of ViewHolder
        if (viewType == ViewType.Movie.ordinal()) {
            View contactView =  inflater.inflate(R.layout.view_movie, parent, false);
            holder = new ViewHolderMovie(contactView);

        } else if (viewType == ViewType.FOOTER.ordinal()) {
            View contactView = inflater.inflate(R.layout.no_movies_footer, parent, false);
            holder = new ViewHolderFooter(contactView);

        } else {
            // detach from old parent
            if (mAdFoxView.getParent() != null) {
                ((ViewGroup)mAdFoxView.getParent()).removeView(mAdFoxView);
            }

            // The same ad view backs every ad holder, so it was first detached from its old
            // parent; Android throws when a view that already has a parent is added to another
            // one.
            holder = new ViewHolderAdfox(mAdFoxView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolderMovie) {
            // get movie item
            MovieInfoResponse movieItem;
            // On the cinema page the ad sits at row 1, so row 0 maps straight to movie 0 and later
            // rows are shifted by one: with an ad, row 2 shows movie 1. On the movie page the ad
            // is row 0, so row 1 shows movie 0.
            if (mTag.equals("cinema") && (mAdFoxView != null)
                    && (position == 0)) {
                movieItem = mMovies.get(position);
            } else {
                movieItem = mMovies.get(position - mAdFoxRow);
            }

            // cancel subscription
            if (mSubscriptions.containsKey(viewHolder)) {
                // Stops a poster load still running for the movie this recycled holder showed
                // before, so it cannot finish into the new row.
                Subscription subscription = mSubscriptions.get(viewHolder);
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }

            // update content
            MovieView movieView = (MovieView) viewHolder.itemView;
            movieView.setMayShowPremiere(mShowPremiere);
            Subscription bitmapSubscription = movieView.refreshContent(movieItem);

            // add new subscription
            mSubscriptions.put(viewHolder, bitmapSubscription);

            // add onClick listener
            View moviePosterForeground = movieView.findViewById(R.id.movie_poster_foreground);
            // The listener captures the row position at bind time and maps it to a movie only when
            // clicked.
            moviePosterForeground.setOnClickListener(new OnMovieItemClickListener(position));

        } else if (viewHolder instanceof ViewHolderFooter){
            ViewHolderFooter viewHolderFooter = (ViewHolderFooter) viewHolder;
            // The footer button opens the email-writing screen through ActivityHelper.
            viewHolderFooter.mInfoButton.setOnClickListener(new OnInfoButtonClickListener());
        }
    }

    /**
     * Cancels every poster load still running; MoviesSoonFragment calls it from onStop.
     */
    public void unsubscribeBitmap() {
        for (Subscription subscription: mSubscriptions.values()) {
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }
    }

    @Override
    public int getItemCount() {
        // With an ad: a null list gives 0 rows, an empty list gives 2 (ad plus footer), and three
        // movies give 4.
        return (mMovies == null)? 0: (mMovies.isEmpty())? mAdFoxRow + 1: mMovies.size() + mAdFoxRow;
    }

    @Override
    public int getItemViewType(int position) {
        // Which row holds the ad depends on the tag: row 1 on the cinema page, row 0 on the movie
        // page; any other tag never gets the ad type.
        boolean adExistInCinemaPage = (position == 1 && mTag.equals("cinema"));
        boolean adExistInMoviePage = (position == 0 && mTag.equals("movie"));

        // Without an ad, or on a non-ad row, an empty list makes the row a footer and a filled
        // list a movie. Empty cinema list with an ad: row 0 is the footer and row 1 the ad.
        return ((mAdFoxView == null) || (!adExistInCinemaPage && !adExistInMoviePage)) ?
                        (mMovies.isEmpty()) ? ViewType.FOOTER.ordinal() : ViewType.Movie.ordinal() :
                                ViewType.Adfox.ordinal();

    }

    public void refill(ArrayList<MovieInfoResponse> movies) {
        mMovies = movies;
        notifyDataSetChanged();
    }

    public boolean isEmpty() {
        // True only before the first refill; an empty list counts as loaded and shows the footer
        // instead.
        return (mMovies == null);
    }

    private static class ViewHolderMovie extends RecyclerView.ViewHolder {
        ViewHolderMovie(View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderAdfox extends RecyclerView.ViewHolder {
        ViewHolderAdfox(View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderFooter extends RecyclerView.ViewHolder {
        private AppCompatButton mInfoButton;
        private AppCompatTextView mInfoText;

        ViewHolderFooter(View itemView) {
            super(itemView);

            // Footer views are looked up once per holder and reused on every bind.
            mInfoButton = (AppCompatButton) itemView.findViewById(R.id.noMoviesInformButton);
            mInfoText = (AppCompatTextView) itemView.findViewById(R.id.noMoviesText);
        }
    }

    private class OnMovieItemClickListener implements View.OnClickListener {
        private int mPosition;
        OnMovieItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (mMovies != null) {
                if (mTag.equals("cinema")) {
                    MovieInfoResponse movieItem;
                    // Same row-to-index mapping as onBindViewHolder uses on the cinema page.
                    if ((mAdFoxView != null) && (mPosition == 0)) {
                        movieItem = mMovies.get(mPosition);
                    } else {
                        movieItem = mMovies.get(mPosition - mAdFoxRow);
                    }
                    ActivityHelper.startMovieInfoActivity(v.getContext(), movieItem, mCinemaItemFromCinemaPage,
                            mEditorialPremier, mTag, mSelectedDate);

                    // Cinema-page clicks also pass the selected date and report the current cinema
                    // through ParseApi.
                    ParseApi.changeTopViewingCinemaKey(v.getContext(), mCinemaItemFromCinemaPage);

                } else {
                    // On any other tag every movie row is shifted by mAdFoxRow alone.
                    MovieInfoResponse movieItem = mMovies.get(mPosition - mAdFoxRow);
                    ActivityHelper.startMovieInfoActivity(v.getContext(), movieItem, mCinemaItemFromCinemaPage,
                            mEditorialPremier, mTag);
                }
            }
        }
    }

    private static class OnInfoButtonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            ActivityHelper.startWriteEmailActivity(view);
        }
    }
}
