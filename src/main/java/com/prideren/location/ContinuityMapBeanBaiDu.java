/*
 * Runs continuous location updates through one shared Baidu LocationClient and reverse-geocodes
 * coordinates into addresses. startContinuityLocation registers a listener; on every fix, that
 * listener overwrites one LocationResult and broadcasts it inside the app's own package.
 * getLocationInfo returns that same object while updates are running. The client lives in a static
 * field, is built lazily by init and is set to null by stopLocation, so the next start or
 * getLocationClient call builds a new one. Reverse geocoding is separate: each request uses a
 * fresh GeoCoder and reports to the most recently supplied listener.
 */
package com.prideren.location;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.prideren.android.utils.LogUtils;

public class ContinuityMapBeanBaiDu {
    public interface LocationListener {
        public void onLocationResult(LocationResult locationResult);
    }

    /**
     * The first Application passed to getInstance is kept, and later arguments are ignored.
     */
    private static ContinuityMapBeanBaiDu instance;

    /**
     * Static, so it is shared by the instance and getLocationClient. It is null until init runs
     * and again after any stopLocation.
     */
    private static LocationClient locationClient;

    /**
     * Replaced on each start and then changed in place by the location listener; broadcasts and
     * getLocationInfo hand out this same object.
     */
    private LocationResult locationInfo;

    /**
     * Extra key under which each broadcast carries the LocationResult.
     */
    public static final String CONTINIUTY_MAP_LOCATION_EXTRA = "CONTINIUTY_MAP_LOCATION_EXTRA";
    /**
     * Action of the in-app location broadcast, which receivers filter on.
     */
    public static final String LOCATION_BROADCAST = "com.prideren.jsbridge.continiutymap.location.broadcast";
    private Application context;

    private GeoCoder geoCoder;

    /**
     * Static flag for whether updates are running; it decides what stopLocation(false) and
     * getLocationInfo do.
     */
    private static boolean hasStartLocation = false;

    public static ContinuityMapBeanBaiDu getInstance(Application context) {
        if (instance == null) {
            synchronized (ContinuityMapBeanBaiDu.class) {
                if (instance == null) {
                    instance = new ContinuityMapBeanBaiDu(context);
                }
            }
        }
        return instance;
    }

    /**
     * Builds the client only when none exists. The options ask for high-accuracy bd09ll fixes
     * every 1000 ms, with address, location description and POI list, a 10000 ms timeout and no
     * cache. Being static synchronized, two concurrent callers cannot both build a client.
     */
    private static synchronized void init(Application context) {
        if (locationClient == null) {
            SDKInitializer.initialize(context);
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            option.setIsNeedLocationDescribe(true);
            option.setNeedDeviceDirect(false);
            option.setLocationNotify(true);
            option.setIgnoreKillProcess(true);
            option.setIsNeedLocationPoiList(true);
            option.SetIgnoreCacheException(false);
            option.disableCache(true);
            option.setTimeOut(10000);
            option.setIsNeedAltitude(false);

            locationClient = new LocationClient(context);
            locationClient.setLocOption(option);
        }
    }

    private ContinuityMapBeanBaiDu(Application context) {
        this.context = context;
        init(context);
    }

    public void startContinuityLocation() {
        // A restart fully tears down the old client, because stopLocation(true) sets it to null,
        // so init below builds a fresh one.
        if (hasStartLocation) {
            stopLocation(true);
        }
        // A new result object for each start, so anyone holding the previous object stops seeing
        // updates.
        this.locationInfo = new LocationResult();
        hasStartLocation = true;
        init(context);
        //注册监听函数
        locationClient.registerLocationListener(this.mLOnceListener);
        // start and an immediate requestLocation happen only when the client is not already
        // running; otherwise the listener joins the running updates.
        if (!locationClient.isStarted()) {
            locationClient.start();
            locationClient.requestLocation();
        }
    }

    public void stopLocation(boolean isConfigChange) {
        // true always stops and clears the running flag. false acts only when nothing is marked
        // running, so stopLocation(false) during active updates does nothing.
        if (isConfigChange) {
            try {
                LocationClientOption option = new LocationClientOption();
                option.setCoorType("bd09ll");
                option.setOpenGps(false);
                if (locationClient != null)
                    locationClient.setLocOption(option);
                if (locationClient != null) {
                    locationClient.stop();
                    locationClient.unRegisterLocationListener(this.mLOnceListener);
                }
                hasStartLocation = false;
            } catch (Throwable e) {
                LogUtils.e("ContinuityMapBeanBaiDu", e.getMessage());
            } finally {
                // Set to null even if stopping threw, so the next init always builds a new client.
                locationClient = null;
            }
        } else if (!hasStartLocation) {
            try {
                LocationClientOption option = new LocationClientOption();
                option.setCoorType("bd09ll");
                option.setOpenGps(false);
                if (locationClient != null)
                    locationClient.setLocOption(option);
                if (locationClient != null) {
                    locationClient.stop();
                    locationClient.unRegisterLocationListener(this.mLOnceListener);
                }
            } catch (Throwable e) {
                LogUtils.e("ContinuityMapBeanBaiDu", e.getMessage());
            } finally {
                locationClient = null;
            }
        }
    }

    public void getLocationAddress(double latitude, double longitude, final LocationListener locationListener) {

        // One field serves all requests, so a second call made before the first result arrives
        // sends both results to the newer listener.
        this.locationListener = locationListener;
        geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(getGeoCoderResultListener);
        LatLng latLng = new LatLng(latitude, longitude);
        try {
            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
        } catch (Exception e) {
            // If the request throws, the listener gets null at once instead of waiting for a
            // callback.
            if (locationListener != null) {
                locationListener.onLocationResult(null);
            }
        }
    }

    private LocationListener locationListener;

    OnGetGeoCoderResultListener getGeoCoderResultListener = new OnGetGeoCoderResultListener() {
        @Override
        public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        }

        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {

            // A non-empty address is required, and a null result or empty address yields null. The
            // coordinates reported come from the geocode result, not from the request.
            if (null != reverseGeoCodeResult && !TextUtils.isEmpty(reverseGeoCodeResult.getAddress())) {
                String address = reverseGeoCodeResult.getAddress();
                if (locationListener != null) {
                    LocationResult locationResult = new LocationResult();
                    locationResult.address = address;
                    locationResult.latitude = reverseGeoCodeResult.getLocation().latitude;
                    locationResult.longitude = reverseGeoCodeResult.getLocation().longitude;
                    locationListener.onLocationResult(locationResult);
                }
            } else {
                if (locationListener != null) {
                    locationListener.onLocationResult(null);
                }
            }
        }
    };


    public LocationResult getLocationInfo() {

        // Returns the live object the listener updates, not a snapshot, and null whenever updates
        // are not marked running.
        if (hasStartLocation) {
            return locationInfo;
        } else {
            return null;
        }
    }

    private BDLocationListener mLOnceListener = new BDLocationListener() {
        public void onReceiveLocation(BDLocation location) {
            LogUtils.d("onReceiveLocation", "onReceiveLocation");
            // A null fix still broadcasts, with latitude and longitude 0 and an empty address, so
            // receivers see 0,0 when there is no fix.
            if (location != null) {
                try {
                    String address = location.getLongitude() + "," + location.getLatitude();
                    LogUtils.d("BDLocationListener", "location: " + address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                synchronized (ContinuityMapBeanBaiDu.this) {
                    ContinuityMapBeanBaiDu.this.locationInfo.latitude = location.getLatitude();
                    ContinuityMapBeanBaiDu.this.locationInfo.longitude = location.getLongitude();
                    ContinuityMapBeanBaiDu.this.locationInfo.address = location.getAddrStr();
                    sendLocationBroadCast();
                }
            } else {
                synchronized (ContinuityMapBeanBaiDu.this) {
                    ContinuityMapBeanBaiDu.this.locationInfo.latitude = 0;
                    ContinuityMapBeanBaiDu.this.locationInfo.longitude = 0;
                    ContinuityMapBeanBaiDu.this.locationInfo.address = "";
                    sendLocationBroadCast();
                }
            }
        }
    };


    public void sendLocationBroadCast() {
        Intent locationIntent = new Intent();
        locationIntent.setAction(LOCATION_BROADCAST);
        // setPackage limits delivery to receivers in this app's package.
        locationIntent.setPackage(context.getPackageName());
        Bundle locationBundle = new Bundle();
        // The stored object itself goes into the bundle, which requires LocationResult to be
        // Parcelable.
        locationBundle.putParcelable(CONTINIUTY_MAP_LOCATION_EXTRA, ContinuityMapBeanBaiDu.this.locationInfo);
        locationIntent.putExtras(locationBundle);
        context.sendBroadcast(locationIntent);
    }

    /**
     * 返回一个初始化后的locationClient
     *
     * @param application
     * @return
     */
    public static LocationClient getLocationClient(Application application) {
        // Rebuilds the client if stopLocation set it to null, so callers get a configured client;
        // it is not started here.
        init(application);
        return locationClient;
    }
}
