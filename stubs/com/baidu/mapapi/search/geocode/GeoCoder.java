/*
 * Plain stand-in for the Baidu location, map and search SDK (a location device and a map
 * service, which cannot be had here), with only the members the app calls. Fixes come from the
 * framework's LocationManager, addresses from its Geocoder; coordinates are passed through as
 * the device gives them, and CoordinateConverter computes BD-09 from GCJ-02.
 */
package com.baidu.mapapi.search.geocode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * Reverse geocodes on a worker thread and answers on the main thread; null when no address is
 * found.
 */
public class GeoCoder {

    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        Handler main = new Handler(Looper.getMainLooper());
        Geocoder geocoder = com.baidu.location.LocationClient.deviceGeocoder(com.blankj.utilcode.util.Utils.getApp());
        new Thread(() -> {
            ReverseGeoCodeResult result = null;
            try {
                List<Address> found = geocoder.getFromLocation(option.location.latitude, option.location.longitude, 1);
                if (found != null && !found.isEmpty()) result = new ReverseGeoCodeResult(found.get(0).getAddressLine(0), option.location);
            } catch (Exception ignore) {
            }
            ReverseGeoCodeResult answer = result;
            main.post(() -> listener.onGetReverseGeoCodeResult(answer));
        }).start();
        return true;
    }
}
