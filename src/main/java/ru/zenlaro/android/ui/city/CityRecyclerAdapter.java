package ru.zenlaro.android.ui.city;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parse.ParseApi;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.ui.activities.HomeActivity;

/**
 * This adapter creates list of cities with a radio button to select current movielist city.
 */
public class CityRecyclerAdapter extends RecyclerView.Adapter<CityRecyclerAdapter.ViewHolder> {

    /**
     * The list is held as passed in, and adapter positions index into it directly.
     */
    private ArrayList<CityInfoResponse> mCityList;
    private int mSelectedCityId = 0;

    public CityRecyclerAdapter(ArrayList<CityInfoResponse> cityList,
                               int currentCityId) {

        this.mCityList = cityList;
        this.mSelectedCityId = currentCityId;
    }

    // Usually involves inflating a layout from XML and returning the holder
    @Override
    public CityRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View contactView = inflater.inflate(R.layout.view_city, parent, false);

        // Return a new holder instance
        CityRecyclerAdapter.ViewHolder viewHolder = new ViewHolder(contactView);
        return viewHolder;
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(CityRecyclerAdapter.ViewHolder holder, int position) {
        // Get the data model based on position
        CityInfoResponse cityToBind = mCityList.get(position);

        // Set item views based on your views and data model
        holder.mCity.setText(cityToBind.getName());
        // Only Moscow at position 0 and SPb at position 1 are bold, matching the pinned order of
        // the city list.
        if ((cityToBind.isMoscow() && (position == 0)) ||
                (cityToBind.isSPb() && (position == 1))) {
            holder.mCity.setTypeface(null, Typeface.BOLD);
        } else {
            // Holders are recycled, so both branches reset the typeface, and likewise the radio
            // state below.
            holder.mCity.setTypeface(null);
        }
        if (mSelectedCityId == cityToBind.getId()) {
            holder.mRadioButton.setChecked(true);
        } else {
            holder.mRadioButton.setChecked(false);
        }
        // The listener keeps the position from bind time for the redraw after a click.
        holder.itemView.setOnClickListener(new OnItemClickListener(cityToBind, position));
    }

    private class OnItemClickListener implements View.OnClickListener {
        private CityInfoResponse mCity;
        private int mPosition;

        OnItemClickListener(CityInfoResponse city, int position) {
            mCity = city;
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            if (context != null) {
                // The new city is persisted before the list redraws.
                ParseApi.changeCity(mCity.getId(), mCity.getName());
                PreferencesManager.toCityPreferences(context, mCity);
                int currentIndex = 0;
                // This runs while mSelectedCityId still holds the old id, so previously checked
                // rows redraw unchecked. Moving the assignment above the loop would redraw only
                // the new row.
                for (CityInfoResponse city : mCityList) {
                    if (city.getId() == mSelectedCityId) {
                        notifyItemChanged(currentIndex);
                    }
                    currentIndex++;
                }
                mSelectedCityId = mCity.getId();
                //Update subscription
                Utils.changeCitySubscription(context, mSelectedCityId);
                // The host must be a HomeActivity or this cast throws ClassCastException.
                final HomeActivity activity = (HomeActivity) context;
                //Notify search fragment to fully change data
                activity.getSearchFragment().updateData();
                notifyItemChanged(mPosition);

                String userToken = PreferencesManager.restoreUserTokenFromPreferences(context);
                // Favorite cinemas are synchronized only when a user token is stored.
                if (userToken != null) {
                    //Logged user change corresponding city
                    activity.synchronizeFavCinemas();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mCityList.size();
    }

    // Provide a direct reference to each of the views within a data item
    // Used to cache the views within the item layout for fast access
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView mCity;
        private AppCompatRadioButton mRadioButton;

        public ViewHolder(View itemView) {
            // Stores the itemView in a public final member variable that can be used
            // to access the context from any ViewHolder instance.
            super(itemView);

            mCity = (AppCompatTextView) itemView.findViewById(R.id.city);
            mRadioButton = (AppCompatRadioButton) itemView.findViewById(R.id.radioButton);
        }
    }
}
