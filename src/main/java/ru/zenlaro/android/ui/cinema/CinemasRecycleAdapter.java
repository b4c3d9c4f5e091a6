/*
 * Feeds a RecyclerView with a map header, one CinemaView row per cinema, an optional ad banner and
 * an optional footer. getItemCount, getItemViewType and onBindViewHolder share one position
 * scheme. Position 0 is the map. The ad takes position 2 when there are cinemas and position 1
 * when there are none. For the original brand, the last slot holds the add-cinema footer, or the
 * no-cinema footer when the list is empty. refill supplies the cinemas, subway stations and city
 * and triggers a full rebind; the map callback reads the same fields once the map is ready.
 */
package ru.zenlaro.android.ui.cinema;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import ru.adfox.android.AdFoxView;
import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;

public class CinemasRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CinemaInfoResponse> mCinemas;
    private HashMap<Integer, SubwayStationResponse> mSubwayStationsList;
    /**
     * Set when the footer is bound, and compared with the clicked view in OnFooterClickListener.
     */
    private AppCompatButton mCinemaHelp;
    private CityInfoResponse mCurrentCity;
    private Context mContext;
    /**
     * A single shared banner view. When non-null it adds one position to the list and shifts every
     * cinema after the first by one.
     */
    private AdFoxView mAdFoxView;

    public CinemasRecycleAdapter(final Context context) {
        mContext = context;
    }

    /**
     * getItemCount and the position mapping read this field on each call, so changing it after the
     * list is shown needs a data-set notification to keep positions consistent.
     */
    public void setAdFoxView(final AdFoxView adFoxView) {
        mAdFoxView = adFoxView;
    }

    /**
     * The ordinals of these constants serve as the view type values returned by getItemViewType
     * and tested in onCreateViewHolder.
     */
    enum RecycleViewCellType{
        HEADER, CELL, FOOTER, ADFOX, NO_CINEMA_FOOTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RecyclerView.ViewHolder vh;
        final View view;

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        if (viewType == RecycleViewCellType.HEADER.ordinal()) {
            view = layoutInflater.inflate(R.layout.map_view, parent, false);

            // When Play services are not reported as available, the header gets 16 dp of padding
            // on every side, converted to pixels with the display density; at density 2 that is 32
            // px.
            int googleMapsStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);

            if (googleMapsStatus != ConnectionResult.SUCCESS) {//Google map is not available
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mContext.getResources().getDisplayMetrics());

                view.setPadding(padding, padding, padding, padding);
            }

            vh = new ViewHolderHeader(view);
        }
        else if (viewType == RecycleViewCellType.FOOTER.ordinal()) {
            view = layoutInflater.inflate(R.layout.cinemas_list_footer, parent, false);
            vh = new ViewHolderFooter(view);
        }
        else if (viewType == RecycleViewCellType.ADFOX.ordinal()) {
            // A View can have only one parent, so the shared banner is detached from any earlier
            // holder before being wrapped in a new one; attaching it again while still parented
            // would throw.
            ViewParent parentBanner = mAdFoxView.getParent();

            if (null != parentBanner) {
                ((ViewGroup)parentBanner).removeView(mAdFoxView);
            }

            vh = new ViewHolderAdfox(mAdFoxView);
        }
        else if (viewType == RecycleViewCellType.NO_CINEMA_FOOTER.ordinal()) {
            view = layoutInflater.inflate(R.layout.no_cinema_footer, parent, false);
            vh = new ViewHolderNoCinemaFooter(view);
        }
        else {
            // Any type not matched above, CELL included, gets a cinema row.
            view = layoutInflater.inflate(R.layout.view_cinema_with_paddings, parent, false);
            vh = new ViewHolderCell(view);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final View view = holder.itemView;

        if (holder instanceof ViewHolderCell) {
            final CinemaView cinemaView = (CinemaView) view;

            final CinemaInfoResponse cinema;

            // Maps an adapter position to a cinema index. Position 1 is always the first cinema.
            // Without an ad, position p is cinema p-1. With the ad at position 2, later positions
            // shift by two, so position 3 is cinema 1 and position 4 is cinema 2.
            if (position == 1 || mAdFoxView == null) {
                cinema = mCinemas.get(position - 1);
            } else {
                cinema = mCinemas.get(position - 2);
            }

            // The flag is set before refreshContent, which checks it again together with the
            // current location.
            boolean shouldEnableKaroAdvertising = Utils.checkKaroCinemaForAdvertising(cinema, mContext);
            cinemaView.enableKaroAdvertising(shouldEnableKaroAdvertising);

            cinemaView.refreshContent(cinema, mSubwayStationsList);
            cinemaView.setOnClickListener(new OnCinemaItemClickListener(cinema));
        } else if (holder instanceof ViewHolderHeader) {
            MapView mapView = (MapView) view.findViewById(R.id.mapView);
            // The MapView gets its create call here, with no saved state, before the map is
            // requested asynchronously.
            mapView.onCreate(null);
            mapView.getMapAsync(new OnMapViewReadyCallback(mContext));
        }
        else if (holder instanceof ViewHolderFooter) {
            // The bound button is kept so the click listener can match it by id.
            mCinemaHelp = (android.support.v7.widget.AppCompatButton) view.findViewById(R.id.cinemas_help_span);
            mCinemaHelp.setOnClickListener(new OnFooterClickListener());
        }
    }

    /**
     * An inner class, so it reads mCinemas and mCurrentCity when the map becomes ready, which
     * reflects the latest refill rather than the data at bind time. The context is held weakly so
     * a pending callback does not keep it reachable.
     */
    private class OnMapViewReadyCallback implements OnMapReadyCallback {

        private WeakReference<Context> mWeakMain;

        OnMapViewReadyCallback(final Context context) {
            mWeakMain = new WeakReference<>(context);
        }
        @Override
        public void onMapReady(final GoogleMap googleMap) {
            Context context = mWeakMain.get();

            if(context != null && googleMap != null) {
                // Removes markers from an earlier binding before the current ones are added.
                googleMap.clear();

                if(!Utils.updateMyLocation(context, googleMap)) { //Center map on my location
                    //If we don't know our location, we center on current city
                    if (mCurrentCity != null) {
                        Utils.goToCurrentCity(googleMap, mCurrentCity);
                    }
                }

                //Add cinema markers on the map
                if(mCinemas != null) {
                    String myLocaText = context.getString(R.string.my_location);
                    Utils.setMapInfoWindowClickListener(googleMap, myLocaText);

                    for (CinemaInfoResponse cinemaResponseItem : mCinemas) {
                        Utils.setMarker(googleMap, cinemaResponseItem);
                    }

                    // The click listener also holds the context only weakly, and opens the maps
                    // screen only if the context still exists when the map is tapped.
                    final WeakReference<Context> weakContext = new WeakReference<Context>(context);

                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            Context strongContext = weakContext.get();

                            if (strongContext != null) {
                                ActivityHelper.startMapsActivity(strongContext);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Checked on every call; the footer exists only for the original brand.
     */
    private boolean showFooterInCinemaList() {
        int brandType = Config.getBrandType();
        return brandType == mContext.getResources().getInteger(R.integer.brand_type_original);
    }

    @Override
    public int getItemViewType(final int position) {
        // With 3 cinemas, an ad and the footer, the count is 6, giving header, cell, ad, cell,
        // cell, footer. With no cinemas, an ad and the footer, the count is 3, giving header, ad,
        // no-cinema footer.
        if (position == 0) {
            return RecycleViewCellType.HEADER.ordinal();
        } else if (mCinemas != null && mCinemas.size() > 0) {
            if(position == getItemCount() - 1 && showFooterInCinemaList()) {
                return RecycleViewCellType.FOOTER.ordinal();
            }
            else if (position == 2 && mAdFoxView != null) {
                return RecycleViewCellType.ADFOX.ordinal();
            }
            else {
                return RecycleViewCellType.CELL.ordinal();
            }
        }
        else if (null != mAdFoxView && position == 1) {
            return RecycleViewCellType.ADFOX.ordinal();
        }

        return RecycleViewCellType.NO_CINEMA_FOOTER.ordinal();
    }

    @Override
    public int getItemCount() {
        // One slot for the header, one more for the ad, one for the footer when shown, plus one
        // per cinema; a null list counts as zero cinemas.
        int offset = 1;

        if (mAdFoxView != null) {
            ++offset;
        }

        int showOffset = (showFooterInCinemaList()) ? 1 : 0;

        return (mCinemas == null) ? offset + showOffset : offset + mCinemas.size() + showOffset;
    }

    private static class ViewHolderHeader extends RecyclerView.ViewHolder {
        public ViewHolderHeader(final View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderCell extends RecyclerView.ViewHolder {
        public ViewHolderCell(final View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderFooter extends RecyclerView.ViewHolder {
        public ViewHolderFooter(final View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderAdfox extends RecyclerView.ViewHolder {
        public ViewHolderAdfox(final View itemView) {
            super(itemView);
        }
    }

    private static class ViewHolderNoCinemaFooter extends RecyclerView.ViewHolder {
        public ViewHolderNoCinemaFooter(final View itemView) {
            super(itemView);
        }
    }

    /**
     * Replaces all three data sources and rebinds every position; the map header redraws its
     * markers from the new list when its callback runs.
     */
    public void refill(final List<CinemaInfoResponse> objects, final HashMap<Integer, SubwayStationResponse> subwayStationsList, final CityInfoResponse currentCity) {
        mCinemas = objects;
        mSubwayStationsList = subwayStationsList;
        mCurrentCity = currentCity;

        notifyDataSetChanged();
    }

    private class OnCinemaItemClickListener implements View.OnClickListener {
        CinemaInfoResponse mItem;

        public OnCinemaItemClickListener(final CinemaInfoResponse item) {
            this.mItem = item;
        }

        @Override
        public void onClick(final View view) {
            // Records the cinema through ParseApi before opening its info screen. The cast
            // requires the row's context to be a FragmentActivity.
            ParseApi.changeTopViewingCinemaKey(mContext, mItem);
            ActivityHelper.startCinemaInfoActivity((FragmentActivity)view.getContext(), mItem, mSubwayStationsList, 2);
        }
    }

    private class OnFooterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the stored help button opens the add-cinema screen; other views using this
            // listener are ignored.
            if(v.getId() == mCinemaHelp.getId()) {
                ActivityHelper.startAddCinemaActivity(mContext);
            }
        }
    }
}
