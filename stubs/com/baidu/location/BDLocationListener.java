/*
 * Plain stand-in for the Baidu location, map and search SDK (a location device and a map
 * service, which cannot be had here), with only the members the app calls. Fixes come from the
 * framework's LocationManager, addresses from its Geocoder; coordinates are passed through as
 * the device gives them, and CoordinateConverter computes BD-09 from GCJ-02.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
