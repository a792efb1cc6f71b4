/*
 * Drives the app from its splash screen to the hybrid web host through a Driver, while a
 * ModuleServer serves modules and upgrade files from a temporary folder. Tests place zips or
 * upgrade files under the served root before launching. The launch helper waits until the host's
 * web view reports a URL, which marks the entry module as shown. tearDown stops the server and
 * resets per-process state so that the next test starts as a fresh process.
 */
package com.prideren.hybridtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.prideren.hybrid.appmodule.util.AppModuleBean;
import com.prideren.hybridtemplate.util.UpdateDialog;
import com.prideren.testing.Driver;
import com.prideren.testing.Host;
import com.prideren.testing.PageShadow;
import com.prideren.testing.TestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.ModuleServer;

/**
 * From the app's launch to the entry module's screen, against the local module server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class LaunchTest {

    /**
     * The entry module; 1.0.7 is the version the tests expect bundled with the app, and 1.0.8 is
     * the one they serve as newer.
     */
    private static final String ENTRY = "com.prideren.yuecheTest";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built anew in each setUp over the test's own temporary folder. JUnit makes a new instance
     * per test, so the driver is fresh each time too.
     */
    private ModuleServer server;
    private final Driver driver = new Driver();

    @Before
    public void setUp() throws Exception {
        // Module zips such as modules/entry.zip go into this directory under the served root.
        new File(folder.getRoot(), "modules").mkdirs();
        server = new ModuleServer(folder.getRoot(), BuildConfig.appKey);
    }

    @After
    public void tearDown() {
        // Stopping the server first means nothing is still served while the process-wide state
        // below is reset.
        server.stop();
        Host.newProcess();
        // HAS_CHECK_UPGRADE is cleared by name, so an upgrade check made in one test does not
        // suppress it in the next.
        TestUtil.newProcess(HybridWebViewImplActivity.class, "HAS_CHECK_UPGRADE");
        // This static flag is reset directly, or a dialog shown in one test would stay marked as
        // shown.
        UpdateDialog.isShowUpdateDialog = false;
    }

    /**
     * Starts at SplashActivity and blocks until a HybridWebViewImplActivity is current and its web
     * view has a URL. It returns that host, so callers can read the shown module's path straight
     * away.
     */
    private HybridWebViewImplActivity launch() {
        driver.launch(SplashActivity.class);
        driver.waitUntil(() -> {
            HybridWebViewImplActivity host = driver.current(HybridWebViewImplActivity.class);
            return host != null && hostUrl(host) != null;
        });
        return driver.current(HybridWebViewImplActivity.class);
    }

    /**
     * Takes the first child of the content view as the WebViewContainer and reads its web view's
     * URL. The URL is null until a page has been loaded, which is why launch waits for it.
     */
    private static String hostUrl(HybridWebViewImplActivity host) {
        return ((com.prideren.hybrid.ui.WebViewContainer) ((android.view.ViewGroup) host.findViewById(android.R.id.content))
                .getChildAt(0)).getYtWebView().getUrl();
    }

    /**
     * The first launch unpacks entry 1.0.7 and closes the splash. The test then overwrites
     * index.html with a marker. A second launch must leave the marker in place, which shows that
     * the module is not unpacked again.
     */
    @Test
    public void launchUnpacksTheBundledEntryModuleOnceAndShowsIt() throws Exception {
        HybridWebViewImplActivity host = launch();
        assertTrue(hostUrl(host), hostUrl(host).endsWith("/h5/www/" + ENTRY + "_1.0.7/index.html"));
        assertTrue(driver.log.toString(), driver.log.contains("closed SplashActivity"));
        File index = new File(AppModuleBean.getModulePath(ENTRY, "1.0.7"), "index.html");
        Files.write(index.toPath(), "changed".getBytes(StandardCharsets.UTF_8));

        // The host is finished so that the second launch goes through the splash again rather than
        // reusing this screen.
        host.finish();
        launch();
        assertEquals("not unpacked again", "changed", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The server lists 1.0.8, but its zip is removed before the app fetches it. The download fails
     * and the failure view appears. Restoring the bytes and pressing retry must then show 1.0.8
     * with the served content.
     */
    @Test
    public void aNewerEntryModuleIsDownloadedAndARetryFollowsAFailedDownload() throws Exception {
        File zip = TestUtil.moduleZip(new File(folder.getRoot(), "modules/entry.zip"), ENTRY, "1.0.8", 8, "<html>new</html>");
        // The zip's bytes are kept so the same archive can be put back for the retry.
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // the list names 1.0.8, but the zip is gone when the app asks for it
        driver.launch(SplashActivity.class);
        // Waiting until the module map holds the entry means the list naming 1.0.8 has already
        // been read, so only the download is left to fail.
        driver.waitUntil(() -> AppModuleBean.appModuleMap.containsKey(ENTRY));
        zip.delete();
        driver.waitUntil(() -> driver.find("downloadFailedContainer") != null
                && driver.find("downloadFailedContainer").getVisibility() == View.VISIBLE);

        // The zip is restored before the click, so the retry finds it.
        Files.write(zip.toPath(), bytes);
        driver.find("reDownloadTextView").performClick();
        HybridWebViewImplActivity host = driver.current(HybridWebViewImplActivity.class);
        driver.waitUntil(() -> hostUrl(host) != null && hostUrl(host).endsWith(ENTRY + "_1.0.8/index.html"));
        assertEquals("<html>new</html>", new String(Files.readAllBytes(
                new File(AppModuleBean.getModulePath(ENTRY, "1.0.8"), "index.html").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * With permissions refused, a dialog appears whose text is need_init_permission. Its positive
     * button opens the app-details settings screen and kills the process.
     */
    @Test
    public void aDeniedPermissionShowsTheDialogWhoseButtonLeavesTheApp() {
        driver.allowPermissions = false;
        driver.launch(SplashActivity.class);
        driver.waitUntil(() -> driver.dialog() != null);
        AlertDialog dialog = (AlertDialog) driver.dialog();
        assertTrue(driver.log.toString(), driver.log.toString().contains(
                RuntimeEnvironment.getApplication().getString(R.string.need_init_permission)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is never true, so the loop runs for the whole 100, letting the click's
        // effects happen.
        driver.pump(() -> false, 100);
        assertTrue(driver.log.toString(), driver.log.toString().contains("android.settings.APPLICATION_DETAILS_SETTINGS"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * deleteUnzipH5 removes unpacked directories under www but keeps the entry module's 1.0.7
     * directory.
     */
    @Test
    public void unpackedModulesAreDeletedButTheExcludedOnes() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        File www = new File(AppModuleBean.AppModuleInstallBasePath, "www");
        new File(www, "com.example.old_1.0.0").mkdirs();
        new File(www, ENTRY + "_1.0.7").mkdirs();
        app.deleteUnzipH5();
        assertFalse(new File(www, "com.example.old_1.0.0").exists());
        assertTrue(new File(www, ENTRY + "_1.0.7").exists());
    }

    /**
     * The server offers build 101 with a 30000-byte APK. After the first page reports it has
     * loaded, the UpdateDialog shows the release note. The first press downloads the APK to
     * appupdate1.0.1.apk and turns the button into the install label. The second press starts an
     * install intent and dismisses the dialog.
     */
    @Test
    public void aNewerBuildOnTheServerOffersTheUpdateAfterTheFirstPage() throws Exception {
        new File(folder.getRoot(), "upgrade").mkdirs();
        Files.write(new File(folder.getRoot(), "upgrade/version.json").toPath(),
                "{\"buildNo\":101,\"version\":\"1.0.1\",\"releaseNote\":\"Faster trips\",\"forceUpdate\":false}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder.getRoot(), "upgrade/app.apk").toPath(), new byte[30_000]);
        HybridWebViewImplActivity host = launch();
        // The update offer is only expected after a page reports it has loaded, hence this call
        // before waiting for the dialog.
        new Host(host).pageLoaded("RoboBus");
        driver.waitUntil(() -> driver.dialog() instanceof UpdateDialog);
        UpdateDialog dialog = (UpdateDialog) driver.dialog();
        assertTrue(driver.log.toString(), driver.log.toString().contains("Faster trips"));
        android.widget.Button button = dialog.findViewById(R.id.btn_update);
        button.performClick();
        String install = RuntimeEnvironment.getApplication().getString(R.string.sign_update_lab_install);
        // The download is finished only when the button shows the install label and is visible
        // again.
        driver.waitUntil(() -> install.contentEquals(button.getText()) && button.getVisibility() == View.VISIBLE);
        // The stored file must be exactly the 30000 bytes served.
        assertEquals(30_000, new File(host.getExternalFilesDir(null), "appupdate1.0.1.apk").length());
        button.performClick();
        driver.waitUntil(() -> driver.log.toString().contains("application/vnd.android.package-archive"));
        assertFalse(dialog.isShowing());
    }

    /**
     * The served buildNo equals the app's own VERSION_CODE, so no update dialog may appear.
     */
    @Test
    public void theSameBuildOffersNoUpdate() throws Exception {
        new File(folder.getRoot(), "upgrade").mkdirs();
        Files.write(new File(folder.getRoot(), "upgrade/version.json").toPath(),
                ("{\"buildNo\":" + BuildConfig.VERSION_CODE + ",\"version\":\"1.0.0\",\"releaseNote\":\"Same\"}").getBytes(StandardCharsets.UTF_8));
        HybridWebViewImplActivity host = launch();
        new Host(host).pageLoaded("RoboBus");
        // Pumps until a dialog shows or the limit of 1500 runs out; the assertion below then
        // requires that none came.
        driver.pump(() -> driver.dialog() != null, 1500);
        assertEquals(null, driver.dialog());
    }
}
