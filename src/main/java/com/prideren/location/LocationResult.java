/*
 * Carries an address and a latitude/longitude pair between screens as a Parcelable. It can also
 * produce a copy whose coordinates have been run through a BDCoordinateConverter. The parcel
 * constructor reads the fields in the order writeToParcel writes them, and CREATOR uses that
 * constructor to rebuild instances.
 */
package com.prideren.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;

/**
 * A place as the page receives it.
 */
public class LocationResult implements Parcelable {

    public String address;
    public double latitude;
    public double longitude;

    public LocationResult() {
    }

    /**
     * A copy whose coordinates, taken as Gaode (GCJ-02), are converted to Baidu (BD-09).
     */
    public LocationResult corvertToBaidu(BDCoordinateConverter converter) {
        LatLng baidu = converter.convertGaode(latitude, longitude);
        // The result is a new object, so this instance keeps its original coordinates and only the
        // copy carries the converted ones.
        LocationResult result = new LocationResult();
        result.address = address;
        result.latitude = baidu.latitude;
        result.longitude = baidu.longitude;
        return result;
    }

    /**
     * The read order must match writeToParcel: address, then latitude, then longitude. Reordering
     * either side would misread the string or swap the coordinates.
     */
    protected LocationResult(Parcel in) {
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LocationResult> CREATOR = new Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel(Parcel in) {
            return new LocationResult(in);
        }

        @Override
        public LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };
}
