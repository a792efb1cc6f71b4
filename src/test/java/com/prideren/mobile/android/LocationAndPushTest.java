/*
 * Drives the page's location, GPS-settings and push calls through a Host worked by a Driver, and
 * checks the JSON answers and the scripts sent back to the page. Before each test, GPS is on, the
 * device has a fixed position and the geocoder returns a single address line. The call and data
 * helpers block until enough answers have arrived. Later steps in a test build on the state that
 * earlier steps leave, such as a started continuous location or an initialised push. Tear-down
 * resets the host process and passes the named fields of both location bean classes to
 * TestUtil.newProcess, so a client started in one test does not reach the next.
 */
package com.prideren.mobile.android;

import static com.prideren.testing.TestUtil.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.LocationManager;
import android.provider.Settings;

import com.baidu.location.LocationClient;
import com.prideren.hybridtemplate.BuildConfig;
import com.prideren.location.ContinuityMapBeanBaiDu;
import com.prideren.location.MapBeanBaiDu;
import com.prideren.testing.Driver;
import com.prideren.testing.Host;
import com.prideren.testing.PageShadow;
import com.prideren.testing.TestUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import localserver.PushServer;

/**
 * location.*, robobus.gotoOpenGps and push.* from the page, with a place set on the device and
 * the local push server running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class LocationAndPushTest {

    /**
     * JUnit builds a new instance for each test, so the Driver, with its log and found views,
     * never carries over between tests.
     */
    private final Driver driver = new Driver();
    private Application app;
    private Host host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // GPS has to be on before the page opens, because the one-off location answers "GPS not
        // open" when the provider is off.
        gps(true);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "1 Chang'an Avenue");
        // Every reverse lookup in these tests gets back this one line, so each address assertion
        // expects the same text whatever coordinates were asked for.
        shadowOf(LocationClient.deviceGeocoder(app)).setFromLocation(Collections.singletonList(address));
        // The first test reads this fix back as its latitude of 39.9087.
        fix(39.9087, 116.3975);
        host = Host.open(driver, "com.example.demo", "1.0.0", "<html></html>");
    }

    @After
    public void tearDown() {
        // Resets the host before the location beans, so no page is left holding the state that the
        // next two calls clear.
        Host.newProcess();
        TestUtil.newProcess(MapBeanBaiDu.class, "instance");
        TestUtil.newProcess(ContinuityMapBeanBaiDu.class, "instance", "locationClient", "hasStartLocation");
    }

    /**
     * Enabling the provider alone only changes what a query of LocationManager returns; the change
     * notification on the providers-allowed setting is what lets observers of that setting, such
     * as the GPS monitor, react.
     */
    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        app.getContentResolver().notifyChange(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), null);
    }

    /**
     * Tests read get(0) right after each call, so they rely on answers() holding only the replies
     * to the latest call.
     */
    private List<String> call(String method, String data, int answers) {
        host.call(method, data);
        driver.waitUntil(() -> host.answers().size() >= answers);
        return host.answers();
    }

    /**
     * Unwraps the data object of the first answer; an error answer whose data is a string makes
     * getJSONObject throw.
     */
    private JSONObject data(String method, String data) throws Exception {
        return new JSONObject(call(method, data, 1).get(0)).getJSONObject("data");
    }

    @Test
    public void oneOffLocationWithAndWithoutTheAddress() throws Exception {
        // With needAddressInfo set to 1, the geocoded line is added beside the coordinates.
        JSONObject place = data("location.locationWithoutMap", "{\"locationTimes\":1,\"needAddressInfo\":1}");
        assertEquals("1 Chang'an Avenue", place.getString("address"));
        assertEquals(39.9087, place.getDouble("latitude"), 1e-9);

        // The answer carries the second fix, 39.91, so the call is issued before the fix moves;
        // the call helper can't be used here because it would block before the move.
        host.call("location.locationWithoutMap", "{\"locationTimes\":2,\"needAddressInfo\":0}");
        fix(39.91, 116.40);
        driver.waitUntil(() -> !host.answers().isEmpty());
        JSONObject second = new JSONObject(host.answers().get(0)).getJSONObject("data");
        assertEquals(39.91, second.getDouble("latitude"), 1e-9);
        assertTrue(!second.has("address"));
        // needAddressInfo accepts 0 and 1 here, and 2 is answered with error param.
        assertEquals("{\"code\":1,\"data\":\"error param\"}", call("location.locationWithoutMap", "{\"locationTimes\":1,\"needAddressInfo\":2}", 1).get(0));

        gps(false);
        assertEquals("{\"code\":1,\"data\":\"GPS not open\"}", call("location.locationWithoutMap", "{\"locationTimes\":1,\"needAddressInfo\":1}", 1).get(0));
        // The only visible effect of gotoOpenGps is the location-settings action turning up in the
        // driver's log, so that is what the test waits for.
        call("robobus.gotoOpenGps", "{}", 1);
        driver.waitUntil(() -> driver.log.toString().contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Test
    public void mapScreenAnswersTheConfirmedPointConvertedForGaode() throws Exception {
        // The expected latitude is the fix plus 0.006, that is 39.9147, within 0.002, which is the
        // shift named in the message.
        assertEquals("{\"code\":0}", call("location.setLocationType", "{\"type\":1}", 1).get(0));
        host.call("location.locationWithMap", "{\"move\":0}");
        driver.waitUntil(() -> driver.find("btn_confirm") != null);
        driver.find("btn_confirm").performClick();
        driver.waitUntil(() -> !host.answers().isEmpty());
        JSONObject point = new JSONObject(host.answers().get(0)).getJSONObject("data");
        assertEquals("converted from GCJ-02 to BD-09", 39.9087 + 0.006, point.getDouble("latitude"), 0.002);
        assertEquals("1 Chang'an Avenue", point.getString("address"));

        call("location.setLocationType", "{\"type\":0}", 1);
        host.call("location.locationWithMap", "{\"move\":1}");
        driver.waitUntil(() -> driver.find("btn_confirm") != null);
        // Leaving the map with back, instead of confirming, makes the answer start with code 1.
        driver.current().onBackPressed();
        driver.waitUntil(() -> !host.answers().isEmpty());
        assertTrue(host.answers().get(0).startsWith("{\"code\":1"));

        assertEquals("{\"code\":0}", call("location.showLocation", "{\"lat\":31.2,\"lng\":121.5,\"address\":\"The Bund\"}", 1).get(0));
        driver.waitUntil(() -> driver.log.contains("opened LocationBaiDuActivity"));
        assertTrue(Driver.texts(driver.current().findViewById(android.R.id.content)).contains("The Bund"));
    }

    @Test
    public void continuousLocationAddressAndGpsMonitor() throws Exception {
        // Asking for continuity info before startContinuityLocation gets an error answer rather
        // than a stale fix.
        assertEquals("{\"code\":1,\"data\":\"请先开启持续定位\"}", call("location.getContinuityLocationInfo", "{}", 1).get(0));
        call("location.startContinuityLocation", "{}", 1);
        fix(39.92, 116.41);
        assertEquals(39.92, data("location.getContinuityLocationInfo", "{}").getDouble("latitude"), 1e-9);
        gps(false);
        // GPS is turned back on right after this, because the address lookup and the later steps
        // need it on.
        assertEquals("stops with GPS off too", "{\"code\":0}", call("location.stopContinuityLocation", "{}", 1).get(0));
        gps(true);
        assertEquals("1 Chang'an Avenue", data("location.getLocationAddress", "{\"latitude\":39.9,\"longitude\":116.4}").getString("address"));
        // another call made while the address is looked up does not take its answer
        host.call("location.getLocationAddress", "{\"latitude\":39.9,\"longitude\":116.4}");
        // lastStub is the callback name the host used for the pending lookup; a script aimed at
        // that window entry shows that the lookup answered, and the count staying at one shows
        // that the call in between kept its own reply.
        String asked = host.lastStub;
        call("location.locationWithoutMap", "{\"locationTimes\":1,\"needAddressInfo\":2}", 1);
        driver.waitUntil(() -> PageShadow.SCRIPTS.toString().contains("window[\"" + asked + "\"]"));
        assertEquals(1, host.answers().size());

        // The page function named here is called with 0 when GPS goes off and 1 when it comes back
        // on.
        assertEquals("{\"code\":0}", call("location.monitorGps", "{\"gpsMonitorFunction\":\"gpsChanged\"}", 1).get(0));
        gps(false);
        driver.waitUntil(() -> PageShadow.SCRIPTS.toString().contains("[\"gpsChanged\"](0)"));
        gps(true);
        driver.waitUntil(() -> PageShadow.SCRIPTS.toString().contains("[\"gpsChanged\"](1)"));

        host.activity.finish();
        driver.waitUntil(host.activity::isDestroyed);
        // The scripts are cleared only after the activity is destroyed, so any gpsChanged text
        // seen over the next 1500 ms can only come from the closed page.
        PageShadow.SCRIPTS.clear();
        gps(false);
        driver.pump(() -> false, 1500);
        assertFalse("the closed page is no longer told", PageShadow.SCRIPTS.toString().contains("gpsChanged"));
    }

    @Test
    public void aDeniedPermissionIsAnswered() {
        // The permission is refused both by the system shadow and by the driver's prompt handling,
        // so no grant can get through and the start answers "no permission".
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        driver.allowPermissions = false;
        assertEquals("{\"code\":1,\"data\":\"no permission\"}", call("location.startContinuityLocation", "{}", 1).get(0));
    }

    @Test
    public void pushOpensReceivesTapsAndCloses() throws Exception {
        PushServer server = new PushServer(BuildConfig.appKey, 30);
        try {
            // openPush before push.init answers code 1.
            assertTrue(call("push.openPush", "{}", 1).get(0).startsWith("{\"code\":1"));
            assertEquals("{\"code\":0}", call("push.init", "{\"isDebug\":true,\"showNotification\":true}", 1).get(0));
            // The client id comes back as the data string, and the server must have registered it
            // for the push below to reach this device.
            String clientId = new JSONObject(call("push.openPush", "{\"onMessageReceived\":\"onMsg\",\"onMessageClicked\":\"onTap\"}", 1).get(0)).getString("data");
            assertTrue(clientId, server.clientIds().contains(clientId));

            // Message id 9 reaches the page as the string "9" in the JSON handed to onMsg.
            server.push(clientId, 9, "Bus 3", "Arriving in 2 minutes", "arrival", Collections.emptyMap());
            driver.waitUntil(() -> PageShadow.SCRIPTS.toString().contains("onMsg"));
            assertTrue(PageShadow.SCRIPTS.toString(), PageShadow.SCRIPTS.toString().contains(
                    "{\"id\":\"9\",\"title\":\"Bus 3\",\"text\":\"Arriving in 2 minutes\",\"biz\":\"arrival\"}"));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            driver.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            // Sending the notification's content intent stands in for a tap, and a tap reaches the
            // page through onTap.
            notification.contentIntent.send();
            driver.waitUntil(() -> PageShadow.SCRIPTS.toString().contains("onTap"));

            assertEquals("{\"code\":0}", call("push.closePush", "{}", 1).get(0));
            // The open is issued and then closed at once; pumping 2500 ms gives a delayed open
            // time to run, and its callback must still never be called.
            host.call("push.openPush", "{}");
            String opened = host.lastStub;
            host.call("push.closePush", "{}");
            driver.pump(() -> false, 2500);
            assertFalse("closed before the delayed open: it stays closed", PageShadow.SCRIPTS.toString().contains("window[\"" + opened + "\"]"));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running
            // into later tests.
            server.stop();
        }
    }
}
