/*
 * Converts a latitude/longitude pair from the COMMON coordinate type to Baidu's system in one
 * call, setting this converter's source and input each time.
 */
package com.prideren.location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

public class BDCoordinateConverter extends CoordinateConverter {

    public LatLng convertGaode(double latitude, double longitude) {
        //转成百度系，所以from的是高德坐标系
        from(CoordType.COMMON);
        LatLng sourceLatLng = new LatLng(latitude, longitude);
        coord(sourceLatLng);
        return convert();
    }
}
