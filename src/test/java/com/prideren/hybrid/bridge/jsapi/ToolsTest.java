/*
 * Calls the tool.* and nav.* bridge methods and presses the back key on a host screen that setUp
 * opens for com.example.demo after granting permissions. Most checks go through answer, which
 * idles the main looper and returns the newest callback answer. Device effects are read back
 * through Robolectric shadows: started intents, the vibrator, toasts, window flags and process
 * kills. A Contacts provider records inserted rows, and a ModuleServer serves the update check.
 * Scripts that the host runs in the page are read from PageShadow.SCRIPTS.
 */
package com.prideren.hybrid.bridge.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.prideren.hybrid.R;
import com.prideren.hybridtemplate.BuildConfig;
import com.prideren.testing.Host;
import com.prideren.testing.PageShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import localserver.ModuleServer;

/**
 * tool.*, nav.* and the back key, as the page calls them on the host screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ToolsTest {

    /** The device's contacts, as rows handed to the contacts provider. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the rows can be read from the test after the provider instance has handled
         * the insert. Rows accumulate in insert order.
         */
        static final List<ContentValues> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each inserted row's URI ends with the running count. For example, the first insert
            // returns the given URI with "/1" appended.
            ROWS.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(ROWS.size()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    @Before
    public void setUp() throws Exception {
        // Granted on the application before the host screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        // Every test starts from a loaded page titled "Demo" in module com.example.demo 1.0.0.
        host = Host.open("com.example.demo", "1.0.0", "<html></html>");
        host.pageLoaded("Demo");
    }

    @After
    public void tearDown() {
        Host.newProcess();
    }

    /**
     * Makes the call, then idles the main looper so answers delivered by posted messages have
     * arrived. Returns the last answer, or null if there is none.
     */
    private String answer(String method, String data) {
        host.call(method, data);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> answers = host.answers();
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    /**
     * Parses the answer and returns its "data" object. It throws if there was no answer or if
     * "data" is not an object.
     */
    private JSONObject data(String method, String data) throws Exception {
        return new JSONObject(answer(method, data)).getJSONObject("data");
    }

    @Test
    public void answersFromTheHostTheAppAndTheDevice() throws Exception {
        assertEquals("{\"code\":0,\"data\":{\"uid\":\"123456\",\"userName\":\"testName\"}}", answer("tool.getUser", "{}"));
        assertEquals("{\"code\":0,\"data\":\"testToken_1234567890\"}", answer("tool.getToken", "{}"));
        assertEquals("{\"code\":0}", answer("tool.logout", "{}"));
        // The user agent carries the package name followed by the exact text "1.0.0(100)".
        assertTrue(answer("tool.ytUserAgent", "{}").contains(RuntimeEnvironment.getApplication().getPackageName() + "/1.0.0(100)"));
        JSONObject info = data("tool.systemInfo", "{}");
        assertEquals("com.example.demo", info.getString("identifier"));
        assertEquals("1.0.0", info.getString("widgetVersion"));
        assertEquals(BuildConfig.appKey, info.getString("appKey"));
        assertEquals("Android", info.getString("systemName"));
        // "en" is the language of Robolectric's default locale.
        assertEquals("en", data("tool.systemLanguage", "{}").getString("language"));
        assertEquals("{\"code\":0,\"data\":\"2\"}", answer("tool.getNetworkType", "{}"));

        // The encrypted answer is checked by a round trip. It is Base64-decoded, then decrypted
        // with DES/CBC/PKCS5Padding, using a key made from the app key's bytes (DESKeySpec takes
        // the first 8) and an IV of bytes 1 to 8. The result must give back "secret".
        String encrypted = new JSONObject(answer("tool.encryptPassword", "{\"password\":\"secret\"}")).getString("data");
        Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(BuildConfig.appKey.getBytes())),
                new IvParameterSpec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        assertEquals("secret", new String(des.doFinal(android.util.Base64.decode(encrypted, android.util.Base64.DEFAULT)), StandardCharsets.UTF_8));

        // A session key that is set is answered unchanged by getUserSessionKey.
        assertEquals("{\"code\":0}", answer("tool.setUserSessionKey", "{\"sessionKey\":\"s-1\"}"));
        assertEquals("{\"code\":0,\"data\":\"s-1\"}", answer("tool.getUserSessionKey", "{}"));
        assertEquals("{\"code\":0}", answer("tool.setUserTags", "{\"tags\":\"vip\"}"));

        Vibrator vibrator = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("{\"code\":0}", answer("tool.vibrate", "{\"vibrateType\":1}"));
        assertTrue(shadowOf(vibrator).isVibrating());
        // A missing vibrateType is answered with "param error". The other tools use "error param".
        assertEquals("{\"code\":1,\"data\":\"param error\"}", answer("tool.vibrate", "{}"));
    }

    @Test
    public void phoneSmsContactsAndTheInstaller() throws Exception {
        // The recording provider is registered under the contacts authority, so addPhoneContact's
        // inserts land in ROWS.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        assertEquals("{\"code\":0}", answer("tool.callPhone", "{\"phone\":\"10086\"}"));
        Intent dial = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // Digits alone pass, while "100-86" is refused. A valid number opens the dialer with
        // ACTION_DIAL and does not place a call.
        assertEquals("{\"code\":1,\"data\":\"error param\"}", answer("tool.callPhone", "{\"phone\":\"100-86\"}"));
        assertEquals("{\"code\":0}", answer("tool.sendSms", "{\"phone\":\"10086\",\"body\":\"hello\"}"));
        Intent sms = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        // The Sync variants return their result from the call itself: data 0 for a valid number, 1
        // for an empty phone.
        assertEquals("{\"code\":0,\"data\":0}", host.call("tool.callPhoneSync", "{\"phone\":\"10010\"}"));
        assertEquals("{\"code\":0,\"data\":1}", host.call("tool.sendSmsSync", "{\"phone\":\"\"}"));

        assertEquals("{\"code\":0,\"data\":\"ok\"}", answer("tool.addPhoneContact", "{\"firstName\":\"Li\",\"lastName\":\"Wang\",\"phone\":\"13800000000\"}"));
        // The stored name is the last name followed directly by the first name, "WangLi", stored
        // together with the number.
        assertTrue(Contacts.ROWS.toString(), Contacts.ROWS.toString().contains("WangLi") && Contacts.ROWS.toString().contains("13800000000"));
        // Without a first and last name, the contact is refused.
        assertEquals("{\"code\":1,\"data\":\"error param\"}", answer("tool.addPhoneContact", "{\"phone\":\"13800000000\"}"));

        File apk = new File(host.activity.getFilesDir(), "download/update.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[100]);
        // Allowing package installs on the shadow package manager lets installApp go on to start
        // the installer. The loop then skips any other started activities until it reaches an
        // ACTION_VIEW intent.
        shadowOf(host.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("{\"code\":0,\"data\":\"ok\"}", answer("tool.installApp", "{\"appPath\":\"" + apk.getPath() + "\"}"));
        Intent install;
        do {
            install = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        } while (install != null && !Intent.ACTION_VIEW.equals(install.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void pickDateAnswersTheChosenDayWithinItsBounds() throws Exception {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2022, Calendar.APRIL, 15);
        // A selectDate inside the given bounds comes back unchanged, as the string of its
        // milliseconds, once OK is pressed.
        host.call("tool.pickDate", "{\"minDate\":1600000000000,\"maxDate\":1700000000000,\"selectDate\":" + day.getTimeInMillis() + "}");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("{\"code\":0,\"data\":\"" + day.getTimeInMillis() + "\"}", host.answers().get(0));

        // Empty parameters still open the dialog. Pressing cancel answers code 1 with "canceled"
        // once the looper has run.
        host.call("tool.pickDate", "{}");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("{\"code\":1,\"data\":\"canceled\"}", host.answers().get(0));

        // A minDate greater than maxDate is refused with "error param".
        assertEquals("{\"code\":1,\"data\":\"error param\"}", answer("tool.pickDate", "{\"minDate\":2,\"maxDate\":1}"));
    }

    @Test
    public void networkAndScreenChangesCallThePageFunctions() {
        // Once monitoring is on, a connectivity broadcast makes the host run window.netChanged(2)
        // in the page. After stopMonitorNetwork, the script count no longer grows on the same
        // broadcast.
        answer("tool.startMonitorNetwork", "{\"networkChangeFunc\":\"netChanged\"}");
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(PageShadow.SCRIPTS.toString(), PageShadow.SCRIPTS.contains("window.netChanged(2);"));
        answer("tool.stopMonitorNetwork", "{}");
        int scripts = PageShadow.SCRIPTS.size();
        host.activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(scripts, PageShadow.SCRIPTS.size());

        // A screen-off and screen-on pair leads to a script that names the page's "locked"
        // function.
        assertEquals("{\"code\":0}", answer("tool.monitorScreenLock", "{\"screenLockFunction\":\"locked\"}"));
        host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(PageShadow.SCRIPTS.toString(), PageShadow.SCRIPTS.toString().contains("locked"));

        // portrait 0 requests SCREEN_ORIENTATION_PORTRAIT. Without the key, the call is refused.
        assertEquals("{\"code\":0}", answer("tool.screenOrientation", "{\"portrait\":0}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
        assertEquals("{\"code\":1,\"data\":\"error param\"}", answer("tool.screenOrientation", "{}"));
    }

    @Test
    public void navigationBarFollowsThePage() throws Exception {
        TextView title = host.container.findViewById(R.id.titleTextView);
        assertEquals("{\"code\":0}", answer("nav.changeTitle", "{\"title\":\"Hello\"}"));
        assertEquals("Hello", title.getText().toString());
        answer("nav.hideNav", "{}");
        assertEquals(View.GONE, host.container.findViewById(R.id.toolbarContainer).getVisibility());
        answer("nav.showNav", "{}");
        assertEquals(View.VISIBLE, host.container.findViewById(R.id.toolbarContainer).getVisibility());
        answer("nav.changeTitleColor", "{\"color\":{\"r\":255,\"g\":0,\"b\":0}}");
        answer("nav.changeNavigationColor", "{\"color\":{\"r\":0,\"g\":0,\"b\":255}}");
        answer("nav.changeStatusBarColor", "{\"color\":{\"r\":0,\"g\":255,\"b\":0}}");
        // type 1 sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the decor view, and type 0 clears it.
        answer("nav.changeStatusBarTitleColor", "{\"type\":1}");
        assertTrue((host.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        answer("nav.changeStatusBarTitleColor", "{\"type\":0}");
        assertEquals(0, host.activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // An 8 by 8 PNG is encoded with NO_WRAP, so the Base64 text has no line breaks and can sit
        // inside a JSON string.
        android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        icon.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String base64 = android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP);
        // Icon types 0 to 3 are accepted. Type 3 carries the Base64 image, and without an icon it
        // is refused.
        assertEquals("{\"code\":0}", answer("nav.changeLeftButtonIcon", "{\"type\":0}"));
        assertEquals("{\"code\":0}", answer("nav.changeLeftButtonIcon", "{\"type\":1}"));
        assertEquals("{\"code\":0}", answer("nav.changeLeftButtonIcon", "{\"type\":2,\"icon\":\"http://127.0.0.1/back.png\"}"));
        assertEquals("{\"code\":0}", answer("nav.changeLeftButtonIcon", "{\"type\":3,\"icon\":\"" + base64 + "\"}"));
        assertEquals("{\"code\":1,\"data\":\"error param\"}", answer("nav.changeLeftButtonIcon", "{\"type\":3}"));

        TextView menu = host.container.findViewById(R.id.rightMenuTextView);
        // With clickable 0, the title is still shown. A later call with clickable 1 and
        // rightFunction makes a tap run window.onShare(); in the page.
        assertEquals("{\"code\":0}", answer("nav.changeRightMenu", "{\"title\":\"Share\",\"clickable\":0}"));
        assertEquals("a title without a function is kept", "Share", menu.getText().toString());
        answer("nav.changeRightMenu", "{\"clickable\":1,\"rightFunction\":\"onShare\"}");
        menu.performClick();
        assertTrue(PageShadow.SCRIPTS.toString(), PageShadow.SCRIPTS.contains("window.onShare();"));
    }

    @Test
    public void backKeyAsksThePageThenLeavesTheEntryModuleOnASecondPress() {
        // needProcess 1 hands the back key to window.onBack(). PageShadow.answer "1" is the page's
        // reply, after which the activity keeps running.
        answer("tool.needProcessBackPressed", "{\"needProcess\":1,\"processFunc\":\"onBack\"}");
        PageShadow.answer = "1";
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(PageShadow.SCRIPTS.contains("window.onBack();"));
        assertTrue("the page kept it", !host.activity.isFinishing());

        // With processing off, the first press shows the "click again to exit" toast and the
        // second press kills the process.
        answer("tool.needProcessBackPressed", "{\"needProcess\":0}");
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(host.activity.getString(R.string.webview_h5_click_again_exit), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("a second press leaves the app", org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The toolbar's back image closes the screen when the page has no history.
        host.container.findViewById(R.id.backImageView).performClick();
        assertTrue("no history: the screen closes", host.activity.isFinishing());
    }

    @Test
    public void pageControlsOfTheHostScreen() {
        assertEquals("{\"code\":0}", answer("tool.reloadWebview", "{}"));
        assertEquals("{\"code\":1,\"data\":\"error param\"}", answer("tool.goBack", "{\"back\":1}"));
        assertEquals("the about and password pages are the host's; the page's call is answered", "{\"code\":0}", answer("tool.showAboutPage", "{\"versionUrl\":\"x\"}"));
        assertEquals("{\"code\":0}", answer("tool.showModifyPwdPage", "{}"));
        assertEquals("{\"code\":0}", answer("tool.goBack", "{\"back\":-1}"));
        assertTrue("no history: the screen closes", host.activity.isFinishing());
    }

    @Test
    public void finishPageClosesTheScreen() {
        assertEquals("{\"code\":0}", answer("tool.finishPage", "{}"));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void checkUpdateAndClose() throws Exception {
        // This server gets its own root, with a version.json whose buildNo is 101. The answer
        // nests the server's envelope, so the number is read at data.data.buildNo.
        File root = folder.newFolder("server");
        new File(root, "upgrade").mkdirs();
        Files.write(new File(root, "upgrade/version.json").toPath(), "{\"buildNo\":101,\"version\":\"1.0.1\"}".getBytes(StandardCharsets.UTF_8));
        ModuleServer server = new ModuleServer(root, BuildConfig.appKey);
        try {
            host.call("tool.checkUpdate", "{}");
            com.prideren.testing.TestUtil.waitFor(() -> !host.answers().isEmpty());
            assertEquals(101, new JSONObject(host.answers().get(0)).getJSONObject("data").getJSONObject("data").getInt("buildNo"));
        } finally {
            server.stop();
        }
        // tool.close finishes the activity without the looper being idled.
        host.call("tool.close", "{}");
        assertTrue(host.activity.isFinishing());
    }
}
