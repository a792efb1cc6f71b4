/*
 * Plain stand-in for the Baidu location, map and search SDK (a location device and a map
 * service, which cannot be had here), with only the members the app calls. Fixes come from the
 * framework's LocationManager, addresses from its Geocoder; coordinates are passed through as
 * the device gives them, and CoordinateConverter computes BD-09 from GCJ-02.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }

    /**
     * Nothing is stored: the stand-in passes coordinates through as the device gives them.
     */
    public static void setCoordType(CoordType type) {
    }
}
