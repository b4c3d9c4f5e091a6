/*
 * Shows a list of cities grouped into sections and hands the tapped city to the abstract
 * onCityClick, which subclasses implement. The constructor only stores the city array, the mode
 * flag and the current city. onCreate inflates the layout, builds the sections with
 * getSectionedCities, gives them to a CityAdapter and scrolls to the current city if it was found.
 * In change-city mode the title is left-aligned with a margin; otherwise the dialog cannot be
 * cancelled. A tracker made in onCreate sends a screen view in each onStart when the analytics
 * flag resource is true.
 */
package ru.zenlaro.android.ui.city;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.Gravity;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.client.tools.Tools;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.ui.activities.SplashActivity;

/**
 * this class manages city dialog, which is displayed after location detection and when change city
 */
public abstract class CityListDialog extends Dialog {
    private HeaderListView mCityList;
    /**
     * Kept from the constructor because onBackPressed casts it to SplashActivity, and resources
     * and unit conversion are read through it.
     */
    private Context mContext;
    private CityInfoResponse[] mDubbedCities;
    /**
     * True when the user changes an already chosen city; false for the first choice after location
     * detection.
     */
    private boolean mChangeCity;
    /**
     * fillDialog replaces this when it is given a non-null city.
     */
    private IdParameters mCurrentCity;
    private CityAdapter mAdapter;
    /**
     * Created in onCreate and used in onStart, which the dialog lifecycle runs afterwards.
     */
    private Tracker mTracker;

    /**
     * Only stores its arguments; no views exist until onCreate.
     */
    public CityListDialog(Context context, CityInfoResponse[] dubbedCities, boolean changeCity, IdParameters currentCity, int themeResId) {
        super(context, themeResId);
        init(dubbedCities, changeCity, currentCity, context);
    }

    private void init(CityInfoResponse[] dubbedCities, boolean changeCity, IdParameters currentCity, Context context) {
        mDubbedCities = dubbedCities;
        mChangeCity = changeCity;
        mCurrentCity = currentCity;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_city_list);
        mCityList = (HeaderListView) findViewById(R.id.city_list);
        fillDialog(mDubbedCities, mChangeCity, mCurrentCity);
        final AppCompatTextView message = (AppCompatTextView) findViewById(R.id.dialog_message);
        // Only on API 19 through 24 is the root layout padded by the status bar height, so the
        // list starts below the status bar.
        if ((Build.VERSION.SDK_INT) >= 19 && (Build.VERSION.SDK_INT <= 24)) {
            final int statusBarHeight = Utils.getStatusBarHeight(mContext);
            final LinearLayoutCompat dialogCityList = (LinearLayoutCompat) findViewById(R.id.dialog_city_list);
            dialogCityList.setPadding(0, statusBarHeight, 0, 0);
        }

        if (mChangeCity) {
            message.setText(R.string.dialog_city_list_change_city_title);
            message.setGravity(Gravity.LEFT);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) message.getLayoutParams();
            // 29 is in sp units, converted to pixels for the current screen.
            lp.leftMargin = (int) Utils.convertSpToPixels(29, mContext);
        } else {
            // Cancel can no longer dismiss the dialog, so it closes only through a city tap or the
            // activity's back handling.
            setCancelable(false);
            message.setText(R.string.dialog_city_list_title);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) message.getLayoutParams();
            lp.leftMargin = 0;
        }

        // Get tracker.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
        mTracker = analytics.newTracker(mContext.getResources().getString(R.string.ga_trackingId));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, but only when the analytics_enabled resource is true.
        if (mContext.getResources().getBoolean(R.bool.analytics_enabled)) {
            // Set screen name.
            mTracker.setScreenName(mContext.getResources().getString(R.string.ga_cities_list_view));
            // Send a screen view.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Forwards back presses to the host activity instead of closing the dialog. The constructor's
     * context must be a SplashActivity, or this cast throws ClassCastException.
     */
    @Override
    public void onBackPressed() {
        ((SplashActivity)mContext).onBackPressed();
    }

    /**
     * Each call builds a new adapter that replaces the old one. It uses mCityList, so it must run
     * after onCreate has found that view.
     */
    public void fillDialog(CityInfoResponse[] dubbedCityList, boolean changeCity, IdParameters currentCity) {
        // -1 means no current city. It stays -1 when currentCity is null, and selectLocatedCity
        // then does nothing.
        int index = -1;
        ArrayList<TreeSet<CityInfoResponse>> dubbedCityListSorted = getSectionedCities(dubbedCityList);
        // initial city location detected
        if (currentCity != null) {
            mCurrentCity = currentCity;
            index = Tools.indexOf(dubbedCityListSorted, currentCity);
        }
        mAdapter = new CityAdapter(getContext(), dubbedCityListSorted, index, changeCity) {
            @Override
            protected void onItemClick(CityInfoResponse city) {
                // Dismisses first, so onCityClick runs with the dialog already closed.
                CityListDialog.this.dismiss();
                CityListDialog.this.onCityClick(city);
            }
        };

        mCityList.setAdapter(mAdapter);
        mCityList.getList().setDivider(null);
        selectLocatedCity(dubbedCityList, index);
    }

    /**
     * Keys in the TreeMap are sorted in natural String order, and the sections come out in that
     * order. With more than two cities, the first city gets a one-item section under msk if it is
     * Moscow or SPb, and the second gets one under spb if it is SPb. The loop then also puts every
     * city, these included, into a name-sorted section for its first character.
     */
    private ArrayList<TreeSet<CityInfoResponse>> getSectionedCities(CityInfoResponse[] dubbedCityList) {
        Map<String, TreeSet<CityInfoResponse>> cityNameMap = new TreeMap<>();
        // Next code is highly sensitive to real city list order which has several exceptions (Russian only ofc)
        if (dubbedCityList.length > 2) {
            // Moscow
            if (dubbedCityList[0].isMoscow() || dubbedCityList[0].isSPb()) {
                TreeSet<CityInfoResponse> treeSet = new TreeSet<>(new CityInfoResponseComparator());
                treeSet.add(dubbedCityList[0]);
                cityNameMap.put("msk", treeSet);
            }
            // SPb
            if (dubbedCityList[1].isSPb()) {
                TreeSet<CityInfoResponse> treeSet = new TreeSet<>(new CityInfoResponseComparator());
                treeSet.add(dubbedCityList[1]);
                cityNameMap.put("spb", treeSet);
            }
        }
        for (int i = 0; i < dubbedCityList.length; i++) {
            // Keys use the exact first character, so upper and lower case start different
            // sections. An empty name makes charAt(0) throw StringIndexOutOfBoundsException.
            String nameFirtsLetter = String.valueOf(dubbedCityList[i].getName().charAt(0));
            if (!cityNameMap.containsKey(nameFirtsLetter)) {
                // Cities whose names compare equal count as duplicates here, so only the first one
                // is kept in its section.
                TreeSet<CityInfoResponse> treeSet = new TreeSet<>(new CityInfoResponseComparatorByName());
                cityNameMap.put(nameFirtsLetter, treeSet);
            }
            TreeSet<CityInfoResponse> treeSet = cityNameMap.get(nameFirtsLetter);
            treeSet.add(dubbedCityList[i]);
        }
        // Example: names Abc, Bcd and Acd with neither flag set give sections A holding Abc and
        // Acd, then B holding Bcd.
        return new ArrayList<>(cityNameMap.values());
    }

    private void selectLocatedCity(CityInfoResponse[] dubbedCityList, int index) {
        if (index != -1) {
            // The row is the adapter's getSection value for this index, plus the index, minus one;
            // how the adapter counts header rows decides the result.
            mCityList.getList().setSelection(mAdapter.getSection(index) + index - 1);
        }
    }

    protected abstract void onCityClick(CityInfoResponse city);

    /**
     * Orders cities by name with String.compareTo.
     */
    private static class CityInfoResponseComparatorByName implements Comparator<CityInfoResponse> {
        @Override
        public int compare(CityInfoResponse lhs, CityInfoResponse rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * Treats every pair as equal, so a TreeSet using it keeps only the first city added; the msk
     * and spb sections therefore hold one city each.
     */
    private static class CityInfoResponseComparator implements Comparator<CityInfoResponse> {
        @Override
        public int compare(CityInfoResponse lhs, CityInfoResponse rhs) {
            return 0;
        }
    }
}
