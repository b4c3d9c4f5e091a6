/*
 * Feeds a RecyclerView with one combined search result list: movie rows first, then cinema rows,
 * then an optional footer row with a help button. refill stores the movie map, a list of its keys
 * and the cinema list, then redraws everything. getItemCount and getItemViewType both work out row
 * positions from those two lists, and onBindViewHolder turns a position back into a list index.
 * Each movie row's image subscription is kept per holder so it can be cancelled when the holder is
 * reused or when unsubscribeBitmap is called. Clicking a movie or cinema row reports its title to
 * Google Analytics and opens the matching details screen.
 */
package ru.zenlaro.android.ui.search;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.MovieInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.ui.cinema.CinemaView;
import ru.zenlaro.android.ui.movie.FoundMovies;
import ru.zenlaro.android.ui.movie.view.MovieView;

import rx.Subscription;

public class SearchRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keyed by the holder object, so a recycled holder has one entry, which is replaced on every
     * bind.
     */
    private HashMap<RecyclerView.ViewHolder, Subscription> mSubscriptions = new HashMap<>();
    private HashMap<Integer, SubwayStationResponse> mSubwayStationsList;
    private List<CinemaInfoResponse> mCinemas;
    private Context mContext;
    private ArrayList<MovieInfoResponse> mMovieList;
    /**
     * Records which field matched for each found movie; binding reads it to decide whether the
     * original title is shown.
     */
    private Map<MovieInfoResponse, FoundMovies.MatchType> mMovieMap;

    /**
     * The context must be a FragmentActivity, because the cinema click listener casts it to one.
     * Both lists stay null until refill, so before that getItemCount counts only the footer, if it
     * is shown.
     */
    SearchRecycleAdapter(Context context,
                         HashMap<Integer, SubwayStationResponse> subwayStationsList) {
        super();
        mContext = context;
        mSubwayStationsList = subwayStationsList;
    }

    private enum RecycleViewCellType {
        MOVIE,
        CINEMA,
        FOOTER
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // viewType is the ordinal returned by getItemViewType; any value other than MOVIE or
        // FOOTER falls through to the cinema layout.
        if (viewType == RecycleViewCellType.MOVIE.ordinal()) {

            View contactView = inflater.inflate(R.layout.view_movie, parent, false);
            holder = new ViewHolderMovie(contactView);

        } else if (viewType == RecycleViewCellType.FOOTER.ordinal()) {

            View contactView = inflater.inflate(R.layout.cinemas_list_footer, parent, false);
            holder = new ViewHolderFooter(contactView);

        } else {
            // RecycleViewCellType.CINEMA
            View contactView = inflater.inflate(R.layout.view_cinema_with_paddings, parent, false);
            holder = new ViewHolderCinemas(contactView);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ViewHolderMovie) {

            // A reused holder may still have an image subscription running for the movie it showed
            // before. It is cancelled first so that earlier load does not keep running for this
            // view.
            if (mSubscriptions.containsKey(holder)) {

                Subscription subscription = mSubscriptions.get(holder);
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
            MovieView viewHolderMovie = (MovieView) holder.itemView;
            // Movie rows take positions 0 to size-1, so the position is the movie index directly.
            MovieInfoResponse movie = mMovieList.get(position);

            assert movie != null;
            Subscription bitmapSubscription = viewHolderMovie.refreshContent(movie);
            mSubscriptions.put(holder, bitmapSubscription);

            // Only an OriginalTitle match shows the original title; a movie missing from the map
            // yields null and hides it.
            if (mMovieMap.get(movie) == FoundMovies.MatchType.OriginalTitle) {
                viewHolderMovie.setShowOriginalTitle(true);
            } else {
                viewHolderMovie.setShowOriginalTitle(false);
            }

            View moviePosterForeground = viewHolderMovie.findViewById(R.id.movie_poster_foreground);
            moviePosterForeground.setOnClickListener(new OnMovieItemClickListener(movie));

        } else if (holder instanceof ViewHolderFooter) {

            RelativeLayout cinemaViewFooter = (RelativeLayout) holder.itemView;
            AppCompatButton cinemaHelp =
                    (AppCompatButton) cinemaViewFooter.findViewById(R.id.cinemas_help_span);
            // The footer's button opens the add-cinema screen.
            cinemaHelp.setOnClickListener(new OnFooterItemClickListener());

        } else if (holder instanceof ViewHolderCinemas) {

            CinemaView viewHolderCinemas = (CinemaView) holder.itemView;

            boolean moviesExist = mMovieList != null && mMovieList.size() > 0;
            // Cinema rows follow the movies, so the movie count is subtracted. With 2 movies,
            // position 4 reads cinema index 2.
            int i = moviesExist ? position - mMovieList.size() : position;

            CinemaInfoResponse cinema = mCinemas.get(i);
            viewHolderCinemas.refreshContent(cinema, mSubwayStationsList);
            viewHolderCinemas.setOnClickListener(new OnCinemasItemClickListener(cinema));

            View view = holder.itemView;
            CinemaView cinemaView = (CinemaView) view.findViewById(R.id.view_cinema_include);
            // The advertising flag is set again on every bind, so a recycled cinema view does not
            // keep the setting of the cinema it showed before.
            boolean shouldEnableKaroAdvertising = Utils.checkKaroCinemaForAdvertising(
                    cinema, mContext
            );
            cinemaView.enableKaroAdvertising(shouldEnableKaroAdvertising);
        }
    }

    /**
     * Cancels every image subscription that is still running. Entries stay in the map, and a later
     * bind skips them because they are already unsubscribed.
     */
    void unsubscribeBitmap() {

        for (Subscription subscription : mSubscriptions.values()) {

            if (!subscription.isUnsubscribed()) {

                subscription.unsubscribe();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {

        boolean moviesExist = mMovieList != null && mMovieList.size() > 0;
        boolean cinemasExist = mCinemas != null && mCinemas.size() > 0;
        int itemViewType;

        // With 2 movies, 3 cinemas and the footer shown there are 6 rows: positions 0-1 are MOVIE,
        // 2-4 CINEMA and 5 FOOTER. With no movies, positions 0-2 are CINEMA and 3 is FOOTER.
        if (moviesExist && position >= 0 && position < mMovieList.size()) {

            itemViewType = RecycleViewCellType.MOVIE.ordinal();

        } else if (!cinemasExist) {
            itemViewType = RecycleViewCellType.FOOTER.ordinal();

        } else {
            if (moviesExist && mMovieList.size() <= position &&
                    position < mCinemas.size() + mMovieList.size()) {
                return RecycleViewCellType.CINEMA.ordinal();

            } else if (position >= 0 && position < mCinemas.size()) {
                return RecycleViewCellType.CINEMA.ordinal();
            }

            itemViewType = RecycleViewCellType.FOOTER.ordinal();
        }

        return itemViewType;
    }

    @Override
    public int getItemCount() {

        // Total rows = movies + cinemas + one footer when the brand allows it; a null list counts
        // as zero.
        int count = 0;

        if (mMovieList != null) {
            count = mMovieList.size();
        }

        if (mCinemas != null) {

            count += mCinemas.size();
        }

        if (showFooterInCinemaList()) {
            count++;
        }

        return count;
    }

    /**
     * movieMap must not be null. Its key set is copied into a list, so movie order follows the
     * map's iteration order. notifyDataSetChanged redraws all rows, because the cinema and footer
     * positions shift with the movie count.
     */
    public void refill(Map<MovieInfoResponse, FoundMovies.MatchType> movieMap,
                       List<CinemaInfoResponse> cinemas,
                       HashMap<Integer, SubwayStationResponse> subwayStationsList) {

        mMovieMap = movieMap;
        mMovieList = new ArrayList<>(movieMap.keySet());
        mCinemas = cinemas;
        mSubwayStationsList = subwayStationsList;
        notifyDataSetChanged();
    }

    /**
     * The footer exists only when Config reports the brand type stored in the brand_type_original
     * integer resource.
     */
    private boolean showFooterInCinemaList() {

        int brandType = Config.getBrandType();
        return brandType == mContext.getResources().getInteger(R.integer.brand_type_original);
    }

    private static class ViewHolderFooter extends RecyclerView.ViewHolder {

        public ViewHolderFooter(View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderCinemas extends RecyclerView.ViewHolder {

        public ViewHolderCinemas(View itemView) {
            super(itemView);

        }
    }

    private static class ViewHolderMovie extends RecyclerView.ViewHolder {

        public ViewHolderMovie(View itemView) {
            super(itemView);

        }
    }

    private class OnCinemasItemClickListener implements View.OnClickListener {

        CinemaInfoResponse mItem;

        OnCinemasItemClickListener(CinemaInfoResponse item) {
            this.mItem = item;
        }

        /**
         * Sends the cinema title as a search-result event, then opens cinema details with the
         * subway station map; mContext is cast to FragmentActivity here.
         */
        @Override
        public void onClick(View v) {

            Tracker tracker = GoogleAnalyticsUtils.getGATracker(mContext);
            GoogleAnalyticsUtils.sendSearchResultEvent(mContext, tracker, this.mItem.getTitle());

            ActivityHelper.startCinemaInfoActivity(
                    (FragmentActivity) mContext,
                    this.mItem,
                    mSubwayStationsList,
                    3
            );
        }
    }

    private class OnFooterItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            ActivityHelper.startAddCinemaActivity(mContext);
        }
    }

    private class OnMovieItemClickListener implements View.OnClickListener {

        MovieInfoResponse mItem;

        OnMovieItemClickListener(MovieInfoResponse item) {
            this.mItem = item;
        }

        /**
         * Sends the same search-result analytics event as for cinemas, then opens the movie
         * details screen.
         */
        @Override
        public void onClick(View v) {

            Tracker tracker = GoogleAnalyticsUtils.getGATracker(mContext);
            GoogleAnalyticsUtils.sendSearchResultEvent(mContext, tracker, this.mItem.getTitle());

            ActivityHelper.startMovieInfoActivity(mContext, mItem);
        }
    }
}
