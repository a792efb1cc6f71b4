/*
 * Plain stand-in for the Baidu location, map and search SDK (a location device and a map
 * service, which cannot be had here), with only the members the app calls. Fixes come from the
 * framework's LocationManager, addresses from its Geocoder; coordinates are passed through as
 * the device gives them, and CoordinateConverter computes BD-09 from GCJ-02.
 */
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
            if (option.scanSpan < 1000) stop();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private static Geocoder geocoder;

    /**
     * The device's geocoder, one for the process.
     */
    public static synchronized Geocoder deviceGeocoder(Context context) {
        if (geocoder == null) geocoder = new Geocoder(context.getApplicationContext());
        return geocoder;
    }

    public LocationClient(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        started = true;
        long interval = Math.max(option.scanSpan, 1000);
        // Each enabled provider, GPS included, is asked whatever setOpenGps said, whereas Baidu's
        // client uses GPS only when the option opens it.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, interval, 0, deviceListener, Looper.getMainLooper());
            }
        }
    }

    /**
     * Delivers the device's last known fix at once, when it has one.
     */
    @SuppressLint("MissingPermission")
    public int requestLocation() {
        if (!started) return 1;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null) {
                deliver(last);
                return 0;
            }
        }
        return 0;
    }

    public void stop() {
        started = false;
        manager.removeUpdates(deviceListener);
    }

    private void deliver(Location location) {
        Address address = null;
        if (option.needAddress) {
            try {
                List<Address> found = deviceGeocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) address = found.get(0);
            } catch (Exception ignore) {
            }
        }
        // Latitude and longitude are the device's own WGS-84 values, because this stub ignores the
        // coordinate type given to setCoorType, whereas Baidu's client returns them in that type.
        BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(), address);
        for (BDLocationListener listener : new ArrayList<>(listeners)) listener.onReceiveLocation(fix);
    }
}
