/*
 * Keeps the device's current location in a process-wide singleton that observers watch through
 * java.util.Observable. start stores a Context, reads which of the GPS and network providers are
 * on, and registers this object for updates from each enabled one. Updates come at most every 5
 * minutes or 10 meters, and start also seeds the location from the last known fix. stop
 * unregisters the listener and clears the Context. Location and provider callbacks update the
 * stored location and the static provider flags, then notify observers. start and stop must
 * alternate, since calling either twice in a row throws.
 */
package ru.zenlaro.android.client;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Observable;
import java.util.concurrent.TimeUnit;

import ru.zenlaro.android.Utils;

/**
 * Определение геоопозиции на основе:
 * -последней данных от провайдера
 * -данных от провайдера в процессе работы экрана
 */
public class AppLocationManager extends Observable implements LocationListener {

    // The minimum distance to change Updates in meters
    private static final long DISTANCE_CHANGE_FOR_UPDATES_IN_MINS = 10; // 10 meters
    // The minimum time between updates in milliseconds
    private static final long TIME_BW_UPDATES_IN_MINS = TimeUnit.MINUTES.toMillis(5); // 5 minutes

    /**
     * Static and false until start reads the providers, so isLocationDisabled reports true before
     * the first start.
     */
    private static boolean sIsGPSEnabled;
    private static boolean sIsNetworkEnabled;

    // любой поток
    private volatile Location mLocation;

    /**
     * Created eagerly in the static block; the constructor is private, so this is the only
     * instance.
     */
    private static final AppLocationManager sAppLocationManager;

    static {
        sAppLocationManager = new AppLocationManager();
    }

    public static boolean isLocationDisabled() {
        return !sIsGPSEnabled && !sIsNetworkEnabled;
    }

    public static AppLocationManager getSharedInstance() {
        return sAppLocationManager;
    }

    private AppLocationManager() {
    }

    /**
     * mContext doubles as the started flag: it is non-null between start and stop.
     */
    public void start(Context context) {
        if(mContext != null) {
            throw new RuntimeException("AppLocationManager is already started");
        }
        mContext = context;
        _start();
    }

    public void stop() {
        if(mContext == null) {
            throw new RuntimeException("AppLocationManager is already stopped");
        }
        getLocationManager(mContext).removeUpdates(this);
        mContext = null;
    }

    private void _start() {
        try {
            // getting GPS status
            sIsGPSEnabled = isGPSProviderEnabled(mContext);
            // getting network status
            sIsNetworkEnabled = isNetworkProviderEnabled(mContext);

            // Returns without registering when both providers are off or when
            // Utils.checkFineLocationPermissionForMAndHigher returns true.
            if(isLocationDisabled()
                    || Utils.checkFineLocationPermissionForMAndHigher(mContext)) {
                return;
            } else {
                //noinspection ConstantConditions
                if(sIsNetworkEnabled) {
                    requestLocationUpdates(mContext, LocationManager.NETWORK_PROVIDER);
                }
                // if GPS Enabled get lat/long using GPS Services
                //noinspection ConstantConditions
                if(sIsGPSEnabled) {
                    requestLocationUpdates(mContext, LocationManager.GPS_PROVIDER);
                }

                // Seeds a location so getLocation has a value before the first update arrives; the
                // seeded value may be null.
                Location location = getLastKnownLocation(mContext);
                setLocation(location);
            }

        } catch (Exception e) {
            // Any exception while reading providers or registering is printed and swallowed, and
            // start still leaves mContext set.
            e.printStackTrace();
        }
    }

    public synchronized Location getLocation() throws RuntimeException {
        // без синхро так же работает по моему, т.к. в volatile переменную атомарное присваивание,
        // ну и вычитываем тоже 1 раз. я бы рискнул не теря производительность
        return mLocation;
    }

    private synchronized void setLocation(Location location) {
        mLocation = location;
    }

    @Override
    public void onLocationChanged(Location location) {
        // изменяем координаты текущие
        setLocation(location);
        // нотифицируем подписчиков, что координаты обновились
        setChanged();
        // setChanged must come first, otherwise Observable skips the notification.
        notifyObservers();
    }

    @Override
    public void onProviderDisabled(String provider) {
        setChanged();
        notifyObservers();

        // After stop, only the named provider's flag is cleared; while started, both flags are
        // re-read from the system.
        if(mContext == null) {
            if(provider.equals(LocationManager.GPS_PROVIDER)) {
                sIsGPSEnabled = false;
            }
            if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
                sIsNetworkEnabled = false;
            }
            mLocation = null;
        } else {
            sIsGPSEnabled = isGPSProviderEnabled(mContext);
            sIsNetworkEnabled = isNetworkProviderEnabled(mContext);
            mLocation = null;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Re-reads the flags and registers again for every enabled provider before notifying
        // observers.
        _start();
        // нотифицируем подписчиков, что координаты появились
        setChanged();
        notifyObservers();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    private Location getLastKnownLocation(Context context) {
        LocationManager locationManager = getLocationManager(context);

        // A GPS fix is preferred and a network fix is the fallback; the result is null when
        // neither provider has one.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private void requestLocationUpdates(Context context, String provider) {
        LocationManager locationManager = getLocationManager(context);

        locationManager.requestLocationUpdates(
                provider,
                TIME_BW_UPDATES_IN_MINS,
                DISTANCE_CHANGE_FOR_UPDATES_IN_MINS,
                this
        );
    }

    public boolean isGPSProviderEnabled(Context context) {
        LocationManager locationManager = getLocationManager(context);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkProviderEnabled(Context context) {
        LocationManager locationManager = getLocationManager(context);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private Context mContext;
}
