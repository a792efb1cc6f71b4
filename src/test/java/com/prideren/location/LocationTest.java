/*
 * Exercises the one-off and continuous location beans, LocationResult and the map screen against
 * Robolectric's location manager and geocoder. setUp resets both beans' static state, enables GPS
 * and gives the geocoder one Beijing address, so each reverse lookup answers with that address.
 * TestUtil.fix feeds positions to the device. The tests cover counted one-off answers, continuous
 * tracking and stopping, Gaode-to-Baidu conversion, and the map screen's pick and show modes.
 */
package com.prideren.location;

import static com.prideren.testing.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.prideren.hybridtemplate.R;
import com.prideren.testing.TestUtil;
import static com.prideren.testing.TestUtil.fix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The location classes as Location uses them, with a place and an address set on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private Application app;
    /**
     * The shadow of the device's location manager, through which GPS is enabled.
     */
    private ShadowLocationManager device;

    @Before
    public void setUp() {
        // Each bean's singleton and client fields are cleared, so every test builds a fresh
        // instance that is not already started.
        TestUtil.newProcess(MapBeanBaiDu.class, "instance");
        TestUtil.newProcess(ContinuityMapBeanBaiDu.class, "instance", "locationClient", "hasStartLocation");
        app = RuntimeEnvironment.getApplication();
        device = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // GPS is enabled before any bean starts listening.
        device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "1 Chang'an Avenue");
        address.setAdminArea("Beijing");
        address.setLocality("Beijing");
        address.setThoroughfare("Chang'an Avenue");
        address.setSubThoroughfare("1");
        // The geocoder returned by LocationClient.deviceGeocoder is given the single address.
        // Street, number and address in the answers below all come from it.
        ShadowGeocoder geocoder = shadowOf(com.baidu.location.LocationClient.deviceGeocoder(app));
        geocoder.setFromLocation(Collections.singletonList(address));
    }

    /**
     * Asked for 2 fixes, the bean stays silent on the first fix and answers on the second with the
     * second fix's position. A third fix must add nothing, because the client has stopped. The
     * longitude prints as 116.4 because the double's string form drops the trailing zero.
     */
    @Test
    public void oneOffLocationAnswersAfterTheAskedNumberOfFixes() {
        List<String> answers = new ArrayList<>();
        MapBeanBaiDu.getInstance(app).locationOnce((lng, lat, address, province, city, county, street, number) ->
                answers.add(lat + "," + lng + " " + address + " " + street + " " + number), 2);
        fix(39.90, 116.39);
        assertEquals(0, answers.size());
        fix(39.91, 116.40);
        assertEquals("[39.91,116.4 1 Chang'an Avenue Chang'an Avenue 1]", answers.toString());
        fix(39.92, 116.41);
        assertEquals("the client stopped after its fixes", 1, answers.size());
    }

    @Test
    public void continuousLocationIsStartedReadAndStopped() {
        // Starting the tracker makes each later fix replace its current LocationResult.
        // stopLocation(true) then leaves it null.
        ContinuityMapBeanBaiDu tracker = ContinuityMapBeanBaiDu.getInstance(app);
        tracker.startContinuityLocation();
        fix(39.93, 116.42);
        LocationResult info = tracker.getLocationInfo();
        assertEquals(39.93, info.latitude, 1e-9);
        assertEquals("1 Chang'an Avenue", info.address);
        fix(39.94, 116.43);
        assertEquals(39.94, tracker.getLocationInfo().latitude, 1e-9);
        tracker.stopLocation(true);
        assertNull(tracker.getLocationInfo());

        List<LocationResult> found = new ArrayList<>();
        // The reverse lookup answers through a callback, so the test waits for it. The result
        // carries the asked coordinates with the geocoder's address.
        tracker.getLocationAddress(39.95, 116.44, found::add);
        waitFor(() -> found.size() == 1);
        assertEquals("1 Chang'an Avenue", found.get(0).address);
        assertEquals(116.44, found.get(0).longitude, 1e-9);
    }

    @Test
    public void gaodeCoordinatesAreConvertedToBaidu() {
        // The Gaode point 39.908656, 116.397627 must convert to about 39.915, 116.404, within
        // 2e-5. The address is copied across unchanged.
        LocationResult gaode = new LocationResult();
        gaode.address = "Tiananmen";
        gaode.latitude = 39.908656;
        gaode.longitude = 116.397627;
        LocationResult baidu = gaode.corvertToBaidu(new BDCoordinateConverter());
        assertEquals(39.915, baidu.latitude, 2e-5);
        assertEquals(116.404, baidu.longitude, 2e-5);
        assertEquals("Tiananmen", baidu.address);
    }

    @Test
    public void mapScreenPicksAPointOrShowsOne() {
        // Pick mode: the pin is moved down, yet the point under its centre is the fix, so the
        // map's centre is offset to match.
        fix(39.96, 116.45);
        // the pin a quarter of the map below its centre: the fix is shown under it
        Intent pick = new Intent(app, LocationBaiDuActivity.class).putExtra("CHANGE_LOCATION_EXTRA", 1);
        LocationBaiDuActivity picker = Robolectric.buildActivity(LocationBaiDuActivity.class, pick).setup().get();
        // Idling the main looper runs posted work, so the pin and the map are placed before they
        // are measured.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        com.baidu.mapapi.map.MapView map = picker.findViewById(R.id.map_view);
        View pin = picker.findViewById(R.id.iv_pin);
        // The centre of the pin in the map's screen coordinates.
        LatLng underPin = map.fromScreenLocation(pin.getX() + pin.getWidth() / 2f, pin.getY() + pin.getHeight() / 2f);
        assertTrue(pin.getTranslationY() > 0);
        assertEquals(39.96, underPin.latitude, 1e-9);
        // Confirm answers RESULT_OK with the point under the pin as LOCATION_RESULT, addressed by
        // the geocoder.
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        LocationResult picked = shadowOf(picker).getResultIntent().getParcelableExtra("LOCATION_RESULT");
        assertEquals(39.96, picked.latitude, 1e-9);
        assertEquals(116.45, picked.longitude, 1e-9);
        assertEquals("1 Chang'an Avenue", picked.address);

        // A second picker built from the same intent shows that back answers RESULT_CANCELED.
        LocationBaiDuActivity back = Robolectric.buildActivity(LocationBaiDuActivity.class, pick).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

        // Show mode: the ORIGIN extras put the given address in the label and centre the map on
        // the point, and the confirm button is hidden.
        Intent show = new Intent(app, LocationBaiDuActivity.class).putExtra("ORIGIN_LATITUDE", 31.2)
                .putExtra("ORIGIN_LONGITUDE", 121.5).putExtra("ORIGIN_ADDRESS", "The Bund");
        LocationBaiDuActivity shown = Robolectric.buildActivity(LocationBaiDuActivity.class, show).setup().get();
        assertEquals("The Bund", ((TextView) shown.findViewById(R.id.tv_address)).getText().toString());
        assertEquals(121.5, ((com.baidu.mapapi.map.MapView) shown.findViewById(R.id.map_view)).getCenter().longitude, 1e-9);
        assertEquals(View.GONE, shown.findViewById(R.id.btn_confirm).getVisibility());
    }
}
