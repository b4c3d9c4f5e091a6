/*
 * Shows the cinemas of the user's selected city as markers on a Google map, centring on the user's
 * location or else on that city. onCreate asks for the map asynchronously; onStart registers a
 * location observer and fetches cinemas and cities together, and onStop undoes both. The map and
 * the fetched data may arrive in either order, so every path (map ready, fetch result, location
 * change, button tap) calls mapInit, which redraws from the stored fields and does nothing until a
 * map exists. The nested listener classes are static and reach the activity through weak
 * references, so pending callbacks do not keep it alive.
 */
package ru.zenlaro.android.ui.cinema;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observer;

import junit.framework.Assert;

import ru.zenlaro.android.Utils;
import ru.zenlaro.android.client.AppLocationManager;
import ru.zenlaro.android.client.PreferencesManager;
import ru.zenlaro.android.client.parameters.IdParameters;
import ru.zenlaro.android.core.R;
import ru.zenlaro.android.restapi.RestClient;
import ru.zenlaro.android.restapi.models.response.CinemaInfoResponse;
import ru.zenlaro.android.restapi.models.response.CityInfoResponse;
import ru.zenlaro.android.restapi.requestWithRetry.RequestHelper;
import ru.zenlaro.android.restapi.requestWithRetry.SubscriptionObserver;
import ru.zenlaro.android.ui.activities.BaseActivity;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func2;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Written by CombinedObserver.onNext and read by mapInit; it stays null until the first fetch
     * succeeds, and mapInit then draws no markers.
     */
    private volatile ArrayList<CinemaInfoResponse> mCinemasList;
    private CityInfoResponse mCurrentCity;
    private GoogleMap mGoogleMap;
    /**
     * Kept in a field so onStop can pass the same instance to deleteObserver that onStart passed
     * to addObserver.
     */
    private Observer mLocationObserver;
    /**
     * Cancelled in onStop; RetrySubscription may replace it while a request is being retried.
     */
    private Subscription mResponseSubscription;

    private AppCompatButton mMyLocationButton;
    private FrameLayout mMyLocationLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        //noinspection ThisEscapedInObjectConstruction
        mLocationObserver = new LocationObserver(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The callback may come after the data has loaded, so the data is kept in fields rather
        // than drawn straight away.
        mapFragment.getMapAsync(this);
        mMyLocationButton = (AppCompatButton) findViewById(R.id.my_location);
        mMyLocationLayout = (FrameLayout) findViewById(R.id.my_location_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(null);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both views are looked up in onCreate, so a layout without these ids fails here rather
        // than on a later tap.
        Assert.assertNotNull(mMyLocationButton);
        Assert.assertNotNull(mMyLocationLayout);
        // This is re-checked on every resume, so changing the location setting while the screen is
        // hidden takes effect on return; below Lollipop the button is always shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && AppLocationManager.isLocationDisabled()) {
            mMyLocationLayout.setVisibility(View.GONE);
        } else {
            mMyLocationLayout.setVisibility(View.VISIBLE);
            mMyLocationButton.setOnClickListener(new MyLocationButtonClickListener(this));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLocationManager.getSharedInstance().addObserver(mLocationObserver);

        // Fetching in onStart refreshes the markers whenever the screen becomes visible again, for
        // example after the city was changed elsewhere.
        getCinemas();
    }

    @Override
    protected void onStop() {
        AppLocationManager.getSharedInstance().deleteObserver(mLocationObserver);

        // The unsubscribe happens before super.onStop so that no result reaches a stopped
        // activity.
        if (mResponseSubscription != null && !mResponseSubscription.isUnsubscribed()) {
            mResponseSubscription.unsubscribe();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mMyLocationButton.setOnClickListener(null);
        if (mLocationObserver != null) {
            mLocationObserver = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mapInit(googleMap);
    }

    private void getCinemas() {
        // A selected city must already be stored; the assertion fails otherwise.
        final IdParameters idParameters = PreferencesManager.getCity(this);
        Assert.assertNotNull(idParameters);
        // The cinema request is narrowed to the selected city id; the city list is fetched in full
        // and searched in onNext.
        Observable<CinemaInfoResponse[]> cinema = RestClient.getCinemas(null, idParameters.getId(), null);
        Observable<CityInfoResponse[]> cities = RestClient.getCities(null, null);

        final WeakReference<MapsActivity> thisWeak = new WeakReference<>(this);
        // zip emits one Combined only once both requests have produced a value, so onNext always
        // sees the cinemas and cities together.
        Observable<Combined> combined = Observable.zip(cinema, cities, new CombinedFunc2());

        // RetrySubscription writes each subscription it is given into the same field, so onStop
        // cancels whichever attempt is current.
        mResponseSubscription = RequestHelper.subscribeWithRetry(combined, new CombinedObserver(this),
                new RetrySubscription(this));
    }

    private static class Combined {
        CinemaInfoResponse[] cinemaInfoResponses;
        CityInfoResponse[] cityInfoResponses;
    }

    private static class CombinedFunc2 implements Func2<CinemaInfoResponse[], CityInfoResponse[], Combined> {
        @Override
        public Combined call(final CinemaInfoResponse[] cinemaInfoResponses, final CityInfoResponse[] cityInfoResponses) {
            final Combined combined = new Combined();
            combined.cinemaInfoResponses = cinemaInfoResponses;
            combined.cityInfoResponses = cityInfoResponses;
            return combined;
        }
    }

    private static class CombinedObserver implements rx.Observer<Combined> {
        private WeakReference<MapsActivity> mWeakThis;

        CombinedObserver(final MapsActivity mapsActivity) {
            mWeakThis = new WeakReference<>(mapsActivity);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(final Throwable e) {
        }

        @Override
        public void onNext(final Combined combined) {
            MapsActivity thiz = mWeakThis.get();
            if (thiz != null) {
                final IdParameters idParameters = PreferencesManager.getCity(thiz);
                Assert.assertNotNull(idParameters);
                CinemaInfoResponse[] cinemaInfoResponses = combined.cinemaInfoResponses;
                CityInfoResponse[] cityInfoResponses = combined.cityInfoResponses;
                thiz.mCinemasList = new ArrayList<>();
                for (final CinemaInfoResponse cinemaInfoResponse : cinemaInfoResponses) {
                    // The list is filtered again by city id. Only matches are kept, so the list
                    // may be empty, and then no markers are drawn.
                    if (cinemaInfoResponse.getCity() == idParameters.getId()) {
                        thiz.mCinemasList.add(cinemaInfoResponse);
                    }
                }

                // Reset first, so a city from an earlier fetch is not kept when the new list no
                // longer contains the selected id.
                thiz.mCurrentCity = null;
                for (final CityInfoResponse cityInfoResponse : cityInfoResponses) {
                    if (cityInfoResponse.getId() == idParameters.getId()) {
                        thiz.mCurrentCity = cityInfoResponse;
                        break;
                    }
                }
                // Before onMapReady this does nothing, because mGoogleMap is still null; the later
                // onMapReady draws the stored data.
                thiz.mapInit(thiz.mGoogleMap);
            }
        }
    }

    private static class RetrySubscription implements SubscriptionObserver {
        private WeakReference<MapsActivity> mWeakThis;

        RetrySubscription(final MapsActivity mapsActivity) {
            mWeakThis = new WeakReference<>(mapsActivity);
        }

        @Override
        public void onSubscription(final Subscription subscription) {
            MapsActivity thiz = mWeakThis.get();
            if (thiz != null) {
                thiz.mResponseSubscription = subscription;
            }
        }
    }

    private static class LocationObserver implements Observer {
        private WeakReference<MapsActivity> mWeakThis;

        LocationObserver(final MapsActivity mapsActivity) {
            mWeakThis = new WeakReference<>(mapsActivity);
        }

        @Override
        public void update(final java.util.Observable observable, final Object data) {
            MapsActivity thiz = mWeakThis.get();
            // Location changes before the map is ready are ignored; onMapReady will draw from the
            // current state.
            if (thiz != null && thiz.mGoogleMap != null) {
                thiz.mapInit(thiz.mGoogleMap);
            }
        }
    }

    private void mapInit(final GoogleMap googleMap) {
        if (googleMap != null) {
            final String myLocation = getString(R.string.my_location);
            mGoogleMap = googleMap;
            // Each call rebuilds the map from scratch, so clearing first stops repeated redraws
            // from stacking duplicate markers.
            googleMap.clear();
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(false);

            // The map falls back to the selected city only when updateMyLocation reports false,
            // and only once the city has been found in the fetched list.
            if (!Utils.updateMyLocation(this, googleMap)) {
                if (mCurrentCity != null) {
                    Utils.goToCurrentCity(googleMap, mCurrentCity);
                }
            }

            // The info-window listener is set only once cinema data exists, together with one
            // marker per cinema.
            if (mCinemasList != null) {
                Utils.setMapInfoWindowClickListener(googleMap, myLocation);
                for (final CinemaInfoResponse cinemaInfoResponse : mCinemasList) {
                    Utils.setMarker(googleMap, cinemaInfoResponse);
                }
            }
        }
    }

    private static class MyLocationButtonClickListener implements View.OnClickListener {
        private WeakReference<MapsActivity> mWeakThis;

        MyLocationButtonClickListener(final MapsActivity mapsActivity) {
            mWeakThis = new WeakReference<>(mapsActivity);
        }

        @Override
        public void onClick(final View v) {
            MapsActivity thiz = mWeakThis.get();
            // A tap redraws the whole map through mapInit, which also tries to recentre on the
            // user's location.
            if (thiz != null && thiz.mGoogleMap != null) {
                thiz.mapInit(thiz.mGoogleMap);
            }
        }
    }
}
