/*
 * Renders one cinema row: title, distance, address or mall, nearby subway stations with a tinted
 * line icon, favorite marker, advertising label, combo and sale markers, and a map button.
 * onFinishInflate looks up the child views, so every other method relies on it having run first.
 * The adapter calls enableKaroAdvertising and then refreshContent. Both go through checkToShowAdv,
 * which reads the shared AppLocationManager location, so the label and the mileage color follow
 * whatever location is current at that moment. refreshContent resets the subway views before
 * filling them, because a row is reused for different cinemas.
 */
package ru.zenlaro.android.ui.cinema;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import ru.zenlaro.android.ActivityHelper;
import ru.zenlaro.android.GoogleAnalyticsUtils;
import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.Config;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.SubwayStationResponse;
import ru.zenlaro.android.ui.UiUtil;

public class CinemaView extends LinearLayoutCompat {

    private AppCompatTextView  mTitle;
    private AppCompatTextView mAddress;
    private AppCompatTextView mSubwayStation;
    private ImageView mSubwayIcon;
    private AppCompatTextView mMileage;
    private AppCompatImageView mShowOnMap;
    private AppCompatImageView mFavCinemaIcon;
    private AppCompatTextView mKaroAdvertisingView;
    private AppCompatTextView mSale;
    private AppCompatImageView mCombo;

    /**
     * Set only through enableKaroAdvertising; checkToShowAdv shows the advertising label only when
     * this is true and a location is known.
     */
    private boolean mIsKaroAdvertisingEnabled;

    public CinemaView(final Context context) {
        super(context);
    }

    public CinemaView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CinemaView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each id must exist in the inflated layout; a missing one leaves its field null, and the
        // first refreshContent call would then throw a NullPointerException.
        mTitle = (AppCompatTextView) findViewById(R.id.cinema);
        mAddress = (AppCompatTextView) findViewById(R.id.address);
        mSubwayStation = (AppCompatTextView) findViewById(R.id.subway_station);
        mSubwayIcon = (ImageView) findViewById(R.id.subway_icon);
        mMileage = (AppCompatTextView) findViewById(R.id.mileage);
        mShowOnMap = (AppCompatImageView) findViewById(R.id.map_indicator);
        mFavCinemaIcon = (AppCompatImageView) findViewById(R.id.fav_cinema_icon);
        mSale = (AppCompatTextView) findViewById(R.id.sale_text);
        mCombo = (AppCompatImageView) findViewById(R.id.combo);
        mKaroAdvertisingView = (AppCompatTextView) findViewById(R.id.karoAdvertising);
    }

    /**
     * Stores the flag and re-applies it at once, so a row already on screen updates without a full
     * refresh.
     */
    public void enableKaroAdvertising(final boolean enable) {
        mIsKaroAdvertisingEnabled = enable;
        checkToShowAdv();
    }

    /**
     * The sale text and the combo image are always shown or hidden together.
     */
    private void showCombo(final boolean show) {
        mSale.setVisibility(show ? VISIBLE : GONE);
        mCombo.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * The icon is re-tinted each time it is shown and hidden otherwise, so a recycled row never
     * keeps a stale favorite marker.
     */
    public void setFavoriteCinema(final Context context, final CinemaInfoResponse cinema) {
        if (Utils.isCinemaFavorite(context, cinema)) {
            final int color = ContextCompat.getColor(getContext(), R.color.FavCinemaIcon);
            mFavCinemaIcon.setColorFilter(color);
            mFavCinemaIcon.setVisibility(VISIBLE);
        } else {
            mFavCinemaIcon.setVisibility(GONE);
        }
    }

    /**
     * With advertising enabled and a known location, the label is shown and the distance takes the
     * advertising color. In every other case, including a missing location, the label is hidden
     * and the distance falls back to the primary color.
     */
    private void checkToShowAdv() {
        final Location location = AppLocationManager.getSharedInstance().getLocation();

        if (mIsKaroAdvertisingEnabled && location != null) {
            final int color = ContextCompat.getColor(getContext(), R.color.AdvMileage);
            mKaroAdvertisingView.setVisibility(VISIBLE);
            mMileage.setTextColor(color);
        } else {
            final int color = ContextCompat.getColor(getContext(), R.color.ColorPrimary);
            mKaroAdvertisingView.setVisibility(GONE);
            mMileage.setTextColor(color);
        }
    }

    /**
     * Static, so it holds no reference to the enclosing view, only the cinema it was created for.
     */
    private static class MapOnClickListener implements OnClickListener {

        private CinemaInfoResponse mCinemaResponse;

        MapOnClickListener(final CinemaInfoResponse cinema) {
            mCinemaResponse = cinema;
        }

        @Override
        public void onClick(final View v) {
            // The screen name is set on the tracker before the screen view hit, so the show-on-map
            // event sent afterwards carries the same screen name; only then is the map activity
            // started.
            Tracker tracker = GoogleAnalyticsUtils.getGATracker(v.getContext());
            tracker.setScreenName(v.getContext().getApplicationContext().getResources().getString(R.string.ga_cinema_info_view));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            
            GoogleAnalyticsUtils.sendGACinemaShowOnMapEvent(v.getContext(), tracker, mCinemaResponse);
            ActivityHelper.startMapActivity(v.getContext(), mCinemaResponse);
        }
    }

    /**
     * Pairs of cinema id and city id. A cinema gets the combo marker only when both its id and its
     * city match the same pair: cinema 394 in city 1 matches, but cinema 394 in city 2 does not.
     */
    private enum CinemaType {
        FORMULA_KINO_CITY(394, 1),
        FORMULA_KINO_GALERY(195, 2);

        private final int CINEMA_ID;
        private final int CITY_ID;

        CinemaType(final int cinemaId, final int cityId) {
            CINEMA_ID = cinemaId;
            CITY_ID = cityId;
        }

        public int getCinemaId() {
            return CINEMA_ID;
        }

        public int getCityId() {
            return CITY_ID;
        }
    }

    /**
     * Does nothing when cinema is null, leaving whatever the view showed before. Otherwise it
     * re-evaluates the advertising label, map-icon tint, favorite marker and combo, then fills the
     * title, distance, address and subway line. It ends with a layout request because text lengths
     * and visibilities may have changed.
     */
    public void refreshContent(final CinemaInfoResponse cinema, final HashMap<Integer, SubwayStationResponse> subwayStationsList) {
        if (null != cinema) {
            checkToShowAdv();

            int brandType = Config.getBrandType();
            // Only the original brand tints the map icon; other brands leave its color filter as
            // it was.
            if (brandType == getResources().getInteger(R.integer.brand_type_original)) {
                int color = ContextCompat.getColor(getContext(), R.color.ColorPrimary);
                mShowOnMap.setColorFilter(color);
            }

            setFavoriteCinema(getContext(), cinema);

            int cinemaId = cinema.getId();
            int cityId = cinema.getCity();

            boolean shouldShowCombo = false;

            // Setting combo for 2 possibilities
            if ((cinemaId == CinemaType.FORMULA_KINO_CITY.getCinemaId() && 
                    cityId == CinemaType.FORMULA_KINO_CITY.getCityId()) || 
                (cinemaId == CinemaType.FORMULA_KINO_GALERY.getCinemaId() && 
                 cityId == CinemaType.FORMULA_KINO_GALERY.getCityId())) {
                shouldShowCombo = true;
            }

            showCombo(shouldShowCombo);

            // A new listener on each refresh, so the map button always opens the cinema currently
            // bound.
            mShowOnMap.setOnClickListener(new MapOnClickListener(cinema));

            Set<IdParameters> stations = UiUtil.getClosestSubwayStations(cinema.getSubwayStations());

            mTitle.setText(cinema.getShortTitle());
            // The Russian locale prints a comma as the decimal separator: 1260 m becomes 1.26 km
            // and is shown as "1,3" followed by the distance title.
            final Locale locale = new Locale("ru", "RU");

            final Location location = AppLocationManager.getSharedInstance().getLocation();

            if (location != null) {
                // distanceTo returns meters, so dividing by 1000 gives kilometers.
                final float distanceInKm = location.distanceTo(Utils.toAndroidLocation(cinema.getLocation())) / 1000;
                final String distance = String.format(locale, "%.1f", distanceInKm) + " " + getContext().getString(R.string.cinema_distance_title);
                mMileage.setText(distance);
            } else {
                // Without a location the distance is cleared rather than left over from a previous
                // cinema.
                mMileage.setText("");
            }

            final String mall = cinema.getMall();
            final String address = cinema.getAddress();
            // The address wins, except that the mall replaces it when there are no closest
            // stations to show. With no address the mall is used, and with neither the text is
            // cleared.
            if (null != address) {
                mAddress.setText(address);
                if (null != mall && (null == stations || stations.size() == 0)) {
                    mAddress.setText(mall);
                }
            }
            else if (null != mall) {
                mAddress.setText(mall);
            }
            else {
                mAddress.setText("");
            }

            final String metroString;

            // Hidden as INVISIBLE rather than GONE, so they keep their space; they become visible
            // only when a station name or a valid color is found below.
            mSubwayStation.setText("");
            mSubwayStation.setVisibility(INVISIBLE);
            mSubwayIcon.setVisibility(INVISIBLE);

            if (null != stations && null != subwayStationsList) {
                String subwayStationTitle;

                final ArrayList<String> subwayStationNameCollection = new ArrayList<>(stations.size());

                for (IdParameters station : stations) {
                    if (null != station) {
                        // Stations are looked up by id in the map passed in; ids missing from it
                        // are skipped.
                        SubwayStationResponse subwayStationResponse = subwayStationsList.get(station.getId());

                        if (null != subwayStationResponse) {
                            String subwayStationName = subwayStationResponse.getName();

                            //List of station names
                            if (subwayStationName != null && !subwayStationNameCollection.contains(subwayStationName)) {
                                subwayStationNameCollection.add(subwayStationName);
                            }

                            //Color of subway icon
                            if (subwayStationResponse.getColor() != null && !subwayStationResponse.getColor().isEmpty()) {
                                // The color is stored without a leading "#", so one is prepended.
                                // A value Color.parseColor rejects is ignored and the icon keeps
                                // its previous state. When several stations carry a color, the
                                // last valid one tints the icon.
                                try {
                                    mSubwayIcon.setColorFilter(Color.parseColor("#" + subwayStationResponse.getColor()), PorterDuff.Mode.SRC_ATOP);
                                    mSubwayIcon.setVisibility(VISIBLE);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }

                subwayStationTitle = UiUtil.collectionToDelimitedString(subwayStationNameCollection, ", ");
                metroString = getResources().getString(R.string.metro) + " " + subwayStationTitle;

                // The metro line is shown only when the joined name string is non-null.
                if (null != subwayStationTitle) {
                    mSubwayStation.setText(metroString);
                    mSubwayStation.setVisibility(View.VISIBLE);
                }
            }

            requestLayout();
        }
    }
}
