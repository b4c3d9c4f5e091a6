/*
 * Binds a list of per-cinema Seances into a RecyclerView and can insert one AdFox banner at
 * adapter position 1. When mAdFoxView is set, getItemCount adds a row, getItemViewType marks
 * position 1 as the ad, and onBindViewHolder shifts later positions back by one to index mSeances.
 * Each seance row is a MovieSeancesView refreshed with the seances, the subway-station map and the
 * tag. Its cinema header gets its advertising flag from Utils.checkKaroCinemaForAdvertising.
 * refill swaps the data and redraws the whole list.
 */
package ru.zenlaro.android.ui.movie.seance;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import junit.framework.Assert;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.Seances;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.ui.cinema.CinemaView;

public class MovieSeancesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Ordinals serve as RecyclerView view-type codes: Movie is 0 and Adfox is 1.
     */
    enum ViewType {
        Movie,
        Adfox
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(MovieSeancesView mw) {
            super(mw);
        }
    }

    public static class ViewHolderAdfox extends  RecyclerView.ViewHolder {
        public ViewHolderAdfox(View item) {
            super(item);
        }
    }

    private ArrayList<Seances> mSeances;
    /**
     * One banner view shared by every ad holder; null means no ad row. Setting it through
     * setAdFoxView does not notify the RecyclerView.
     */
    public AdFoxView mAdFoxView;
    HashMap<Integer, SubwayStationResponse> mSubwayStationsList;
    private Calendar mSeancesDate;
    private String   mTag;


    public MovieSeancesAdapter(Context context, ArrayList<Seances> seances, HashMap<Integer, SubwayStationResponse> subwayStationsList,
                               Calendar showtimesDate, String tag) {
        mSeances = seances;
        mSubwayStationsList = subwayStationsList;
        mSeancesDate = showtimesDate;
        mTag = tag;
    }

    public void setAdFoxView(AdFoxView adFoxView) {
        this.mAdFoxView = adFoxView;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if(viewType == ViewType.Movie.ordinal()) {

            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            assert inflater != null;
            MovieSeancesView p = (MovieSeancesView) inflater.inflate(R.layout.view_movie_seances, parent, false);
            vh = new ViewHolder(p);
        } else {
            // A view can have only one parent, so the banner is detached from any earlier holder's
            // parent before it is wrapped in a new holder.
            if (mAdFoxView.getParent() != null) {
                ((ViewGroup) mAdFoxView.getParent()).removeView(mAdFoxView);
            }
            vh = new ViewHolderAdfox(mAdFoxView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Ad holders need no binding; the banner view is used as is.
        if(holder instanceof ViewHolder) {
            int adapterPositionDiff = 0;

            // The ad occupies position 1, so items after it are shifted by one.
            if (mAdFoxView != null) {
                // Example with three seances and an ad: positions 0, 2 and 3 read indexes 0, 1 and
                // 2, while position 1 is the ad and never reaches this branch.
                if (position <= 1) {
                    adapterPositionDiff = 0;
                } else {
                    adapterPositionDiff = 1;
                }
            }

            Seances seances  = mSeances.get(position - adapterPositionDiff);
            Assert.assertNotNull(seances);

            // Set up group view.
            final MovieSeancesView item         = (MovieSeancesView) holder.itemView;
            item.refreshContent(seances, mSubwayStationsList, mTag);

            final CinemaView cinemaView    = (CinemaView) item.findViewById(R.id.view_cinema);
            final boolean karoAdvertisingEnabled = Utils.checkKaroCinemaForAdvertising(seances.getCinema(), cinemaView.getContext());
            cinemaView.enableKaroAdvertising(karoAdvertisingEnabled);
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<Seances> seance = (mSeances != null) ? mSeances : null;
        int itemCount = 0;
        // An empty or null list yields zero rows, so the ad is never shown without seances.
        if(seance != null && seance.size() > 0) {
            itemCount = (mAdFoxView != null) ? seance.size() + 1 : seance.size();
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = ViewType.Movie.ordinal();
        if(mAdFoxView != null) {
            // With a single seance the count is 2, so the ad becomes the last row.
            if (position == 1) {
                viewType = ViewType.Adfox.ordinal();
            }
        }
        return viewType;
    }

    /**
     * Заполнение списка сеансов
     *
     * @param seances   список сеансов
     * @param date      дата, на которую скачаны сеансы
     * @param subwayStationsList
     */
    public void refill(ArrayList<Seances> seances, Calendar date, HashMap<Integer, SubwayStationResponse> subwayStationsList) {
        // The caller's list is kept by reference rather than copied.
        mSeances = seances;
        mSeancesDate = date;
        mSubwayStationsList = subwayStationsList;
        notifyDataSetChanged();
    }

}
