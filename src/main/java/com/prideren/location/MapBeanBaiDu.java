/*
 * Obtains a position once through the Baidu location SDK. locationOnce builds a high-accuracy,
 * GPS-enabled client that reports bd09ll coordinates with an address, and counts the fixes it
 * receives. After the requested number of fixes it stops the client, unregisters its listener and
 * passes the last fix's fields to the callback. getInstance keeps one shared instance, bound to
 * the first Application passed in.
 */
package com.prideren.location;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * One-off location: takes the given number of fixes (at least one) and answers the last, with
 * its address, on the main thread.
 */
public class MapBeanBaiDu {

    public interface LocationOnceCallBack {
        void onResult(double longitude, double latitude, String address, String provincename, String city,
                      String county, String street, String streetnumber);
    }

    /**
     * Created lazily under the class lock; later calls return it and ignore their Application
     * argument.
     */
    private static MapBeanBaiDu instance;

    private final Application application;

    private MapBeanBaiDu(Application application) {
        this.application = application;
    }

    public static synchronized MapBeanBaiDu getInstance(Application application) {
        if (instance == null) instance = new MapBeanBaiDu(application);
        return instance;
    }

    public void locationOnce(LocationOnceCallBack callBack, int times) {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // A scan span of 1000 ms makes the client deliver repeated fixes, which is what allows
        // times above 1 to wait for later ones.
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        // Each call builds its own client, so overlapping calls do not share a listener or a fix
        // count.
        LocationClient client = new LocationClient(application);
        client.setLocOption(option);
        client.registerLocationListener(new BDLocationListener() {
            private int fixes;

            @Override
            public void onReceiveLocation(BDLocation location) {
                // The count is pre-incremented: with times 3, the first two fixes return early and
                // the third is answered. Zero or negative times are treated as 1.
                if (++fixes < Math.max(times, 1)) return;
                // Stopping and unregistering before the callback keeps later fixes from reaching
                // this listener a second time.
                client.stop();
                client.unRegisterLocationListener(this);
                callBack.onResult(location.getLongitude(), location.getLatitude(), location.getAddrStr(), location.getProvince(),
                        location.getCity(), location.getDistrict(), location.getStreet(), location.getStreetNumber());
            }
        });
        client.start();
        client.requestLocation();
    }
}
