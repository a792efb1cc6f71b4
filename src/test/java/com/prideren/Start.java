/*
 * Drives the app end to end from a text script inside Robolectric and prints a transcript to
 * standard output. start prepares the server folder and the device, launches the app, and then
 * hands each script line to run. run performs one action and then lets the app settle for 600 ms.
 * On each pass, settle reports a newly loaded page URL together with its title, registers recorded
 * videos, plays an open player, and prints the new driver log entries and page scripts. The logged
 * and scripts counters track what has already been printed.
 */
package com.prideren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prideren.hybridtemplate.BuildConfig;
import com.prideren.hybridtemplate.HybridWebViewImplActivity;
import com.prideren.hybridtemplate.SplashActivity;
import com.prideren.testing.Driver;
import com.prideren.testing.FakeMediaStore;
import com.prideren.testing.Host;
import com.prideren.testing.PageShadow;
import com.prideren.testing.TestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.ModuleServer;
import localserver.PushServer;

/**
 * The start (see README): the host's part. It starts the local servers, lays out a device (a
 * picture and a video in the media store, a location and its address), starts the app from its
 * launcher, then plays the page from a script (the file named by -Dstart.script, else standard
 * input) and prints what comes back. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class Start {

    /**
     * Non-greedy and DOTALL, so it finds the first title even when that title spans lines.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);

    /**
     * One Driver serves the whole run: run and settle read its current activity, dialog and log,
     * and set its allowPermissions.
     */
    private final Driver driver = new Driver();
    /**
     * Counts how many entries of driver.log are already printed; print advances it so that each
     * entry appears only once.
     */
    private int logged;
    /**
     * Counts how many PageShadow.SCRIPTS entries are already printed, in the same way.
     */
    private int scripts;
    /**
     * Holds the last page URL reported to the page; settle compares against it so that each
     * navigation is reported once, and start waits for it to become non-null.
     */
    private String pageUrl;

    @Test
    public void start() throws Exception {
        // Defaults to target/start-data; serverFolder leaves the folder untouched if a modules
        // folder already exists there, so later runs reuse the same data.
        File data = new File(System.getProperty("start.data", "target/start-data"));
        serverFolder(data);
        // Both servers start before the device is laid out and stop in the finally block, whatever
        // the script does.
        ModuleServer modules = new ModuleServer(data, BuildConfig.appKey);
        PushServer push = new PushServer(BuildConfig.appKey, 30);
        device(new File(data, "device"));
        // the device plays any sound or video it is given: three seconds long
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        // A -Dstart.script file takes priority; otherwise the script is read from standard input
        // as UTF-8, whereas FileReader would use the platform charset.
        try (Reader in = System.getProperty("start.script") != null
                ? new FileReader(System.getProperty("start.script")) : new InputStreamReader(System.in, StandardCharsets.UTF_8);
             BufferedReader script = new BufferedReader(in)) {
            String line = next(script);
            // deny and allow lines before any other line answer the launch's own requests
            for (; "deny".equals(line) || "allow".equals(line); line = next(script)) {
                System.out.println("> " + line);
                // Only the last of these lines counts: for example, deny followed by allow leaves
                // permissions allowed at launch.
                driver.allowPermissions = line.equals("allow");
            }
            System.out.println("> launch");
            driver.launch(SplashActivity.class);
            // Waits up to 20 seconds. If the web screen is current, it waits until a page URL has
            // been reported; otherwise it waits until a dialog is showing.
            settle(() -> driver.current(HybridWebViewImplActivity.class) != null ? pageUrl != null : driver.dialog() != null, 20_000);
            // The line that ended the deny/allow prefix runs first, so the loop starts from the
            // current line instead of reading a new one.
            for (; line != null; line = next(script)) {
                System.out.println("> " + line);
                run(line, push);
            }
        } finally {
            modules.stop();
            push.stop();
        }
    }

    /**
     * The script's next line, trimmed, past blank lines and comments; null at its end.
     */
    private static String next(BufferedReader script) throws java.io.IOException {
        String line;
        while ((line = script.readLine()) != null) {
            line = line.trim();
            // A line counts as a comment only when # is its first non-blank character; a # later
            // in the line is kept.
            if (!line.isEmpty() && !line.startsWith("#")) return line;
        }
        return null;
    }

    /**
     * Unknown command words become a synchronous call on the page host, with the rest of the line
     * as its JSON data. Every command except wait, and except back when no screen is left, ends
     * with a 600 ms settle.
     */
    private void run(String line, PushServer push) throws Exception {
        // The limit of 2 keeps spaces inside the rest: tap "Buy now" splits into tap and "Buy
        // now".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "deny":
                driver.allowPermissions = false;
                break;
            case "allow":
                driver.allowPermissions = true;
                break;
            case "wait":
                // The condition never holds, so the app simply runs for the given number of
                // milliseconds; returning here skips the trailing 600 ms settle.
                settle(() -> false, Long.parseLong(rest));
                return;
            case "answer":
                // The answer stays on PageShadow until a later answer line replaces it.
                PageShadow.answer = rest;
                break;
            case "tap":
                // A quoted argument has its first and last characters removed and is matched
                // against visible text, searching the dialog first; any other argument goes to
                // driver.find.
                View view = rest.startsWith("\"") ? byText(rest.substring(1, rest.length() - 1)) : driver.find(rest);
                if (view == null) System.out.println("no such view");
                else view.performClick();
                break;
            case "type": {
                // The first word names the view, and everything after it, spaces included, becomes
                // its text; if nothing follows, the text is empty.
                String[] parts = rest.split("\\s+", 2);
                ((TextView) driver.find(parts[0])).setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "back":
                Activity activity = driver.current();
                if (activity == null) {
                    System.out.println("no screen is left");
                    return;
                }
                // Both a down and an up event are sent, as a real key press would produce, so
                // handlers that react to either one see it.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "notification": {
                android.app.NotificationManager manager = (android.app.NotificationManager)
                        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
                // Sends the content intent of the last notification in the manager's list, as a
                // user tapping it would.
                java.util.List<android.app.Notification> shown = shadowOf(manager).getAllNotifications();
                if (shown.isEmpty()) System.out.println("no notification");
                else shown.get(shown.size() - 1).contentIntent.send();
                break;
            }
            case "fix": {
                // Latitude and longitude may be separated by a comma, by spaces or by both:
                // 39.9,116.4 and 39.9 116.4 both parse.
                String[] parts = rest.split("[,\\s]+");
                TestUtil.fix(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                break;
            }
            case "network": {
                // the device's connectivity changes, then the framework announces it
                ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean off = rest.equals("off");
                boolean wifi = rest.equals("wifi");
                // off clears the active network, wifi sets a connected Wi-Fi network, and any
                // other word sets a connected LTE mobile network.
                shadowOf(connectivity).setActiveNetworkInfo(off ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                        wifi ? 0 : TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
                // EXTRA_NO_CONNECTIVITY is true only for off, so it matches the network state that
                // was just set.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                        .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, off));
                break;
            }
            case "screen": {
                boolean on = rest.equals("on");
                // Any word other than on turns the screen off; interactivity is set before the
                // broadcast, so receivers that query PowerManager see the new state.
                shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
                break;
            }
            case "gps": {
                // the provider's state; the framework updates the settings that list the allowed providers
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                        .setProviderEnabled(LocationManager.GPS_PROVIDER, rest.equals("on"));
                break;
            }
            case "push": {
                // Splits title|content|biz on the bar character, and the -1 limit keeps empty
                // trailing fields; missing fields become empty strings. For example, Bus|Soon
                // sends title Bus, content Soon and an empty biz.
                String[] parts = rest.split("\\|", -1);
                // The message goes through the push server's HTTPS /push endpoint once for each
                // client id the server knows, and each answer is printed.
                for (String clientId : push.clientIds()) {
                    String query = "clientId=" + enc(clientId) + "&title=" + enc(parts[0].trim())
                            + "&content=" + enc(parts.length > 1 ? parts[1].trim() : "") + "&biz=" + enc(parts.length > 2 ? parts[2].trim() : "");
                    try (java.io.InputStream answer = new URL("https://apitest.vendor.example:" + PushServer.HTTPS_PORT + "/push?" + query).openStream()) {
                        System.out.println("pushed to " + clientId + ": " + new String(readAll(answer), StandardCharsets.UTF_8));
                    }
                }
                break;
            }
            default: {
                HybridWebViewImplActivity host = driver.current(HybridWebViewImplActivity.class);
                // An empty rest becomes {}, so a bare command word still sends a JSON object.
                String data = rest.isEmpty() ? "{}" : rest;
                System.out.println("sync: " + new Host(host).call(words[0], data));
            }
        }
        settle(() -> false, 600);
    }

    /**
     * Runs the app for a while (or until the condition holds), playing the page's loading as a
     * renderer would, and prints what a user would see.
     */
    private void settle(java.util.function.BooleanSupplier condition, long millis) {
        // Each pass reports navigation, updates media and prints output before testing the
        // condition, so output from the pass that ends the wait is not lost.
        driver.pump(() -> {
            HybridWebViewImplActivity host = driver.current(HybridWebViewImplActivity.class);
            if (host != null) {
                Host page = new Host(host);
                String url = page.webView.getUrl();
                // Only a change of URL counts as a new page, so pageLoaded runs once per
                // navigation with the title read from the local file.
                if (url != null && !url.equals(pageUrl)) {
                    pageUrl = url;
                    page.pageLoaded(title(url));
                    System.out.println("page " + url);
                }
            }
            // Registration runs on every pass so that videos recorded since the previous pass are
            // picked up.
            recordedVideos();
            playVideos();
            print();
            return condition.getAsBoolean();
        }, millis);
        // A final print catches output from the last pass; then the texts of the top screen and of
        // any dialog are printed.
        print();
        Activity current = driver.current();
        if (current != null) {
            System.out.println("screen " + current.getClass().getSimpleName() + ": "
                    + Driver.texts(((ViewGroup) current.findViewById(android.R.id.content))));
        }
        android.app.Dialog dialog = driver.dialog();
        if (dialog != null) System.out.println("dialog on top: " + Driver.texts(dialog.getWindow().getDecorView()));
    }

    /**
     * Records the players already driven; each VideoView is prepared and completed only the first
     * time it is seen, not on every pass.
     */
    private final java.util.Set<android.widget.VideoView> played = new java.util.HashSet<>();

    /**
     * The device plays the video of the player screen on top to its end.
     */
    private void playVideos() {
        Activity current = driver.current();
        if (!(current instanceof com.prideren.mediapicker.ui.VideoPlayActivity)) return;
        // Expects the content root's first child to be a ViewGroup whose last child is the
        // VideoView.
        ViewGroup player = (ViewGroup) ((ViewGroup) current.findViewById(android.R.id.content)).getChildAt(0);
        android.widget.VideoView video = (android.widget.VideoView) player.getChildAt(player.getChildCount() - 1);
        if (played.add(video)) {
            // Calls the listeners the activity registered, passing a null player: first prepared,
            // then completion, so the video ends immediately.
            shadowOf(video).getOnPreparedListener().onPrepared(null);
            shadowOf(video).getOnCompletionListener().onCompletion(null);
        }
    }

    /**
     * The device's media framework reads each video the camera recorded: 3 seconds long.
     */
    private static void recordedVideos() {
        Context app = RuntimeEnvironment.getApplication();
        // Scans both the cache folder and the external files folder named videos, each for names
        // ending in .mp4.
        for (File dir : new File[]{new File(app.getCacheDir(), "videos"), new File(app.getExternalFilesDir(null), "videos")}) {
            File[] videos = dir.listFiles((folder, name) -> name.endsWith(".mp4"));
            // listFiles returns null when the folder does not exist, and such folders are skipped.
            if (videos == null) continue;
            for (File video : videos) {
                // The 3000 ms duration matches the three seconds the media player was given in
                // start.
                org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                        org.robolectric.shadows.util.DataSource.toDataSource(video.getPath()),
                        android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            }
        }
    }

    private void print() {
        // Prints only the entries added since the last call, which leaves logged equal to the list
        // size.
        for (; logged < driver.log.size(); logged++) System.out.println(driver.log.get(logged));
        for (; scripts < PageShadow.SCRIPTS.size(); scripts++) {
            String script = PageShadow.SCRIPTS.get(scripts);
            // Scripts of the form window["name"](decodeURIComponent("...")) are printed as a
            // callback name and its URL-decoded argument; any other script is printed raw.
            Matcher matcher = Pattern.compile("window\\[\"(.*?)\"\\]\\(decodeURIComponent\\(\"(.*?)\"\\)\\)").matcher(script);
            if (matcher.find()) {
                try {
                    System.out.println("callback " + matcher.group(1) + ": " + java.net.URLDecoder.decode(matcher.group(2), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    // UTF-8 is a charset that every Java platform supports, so this branch is not
                    // expected to run.
                    throw new AssertionError(e);
                }
            } else {
                System.out.println("script " + script);
            }
        }
    }

    /**
     * Searches the dialog first, if one is showing, and then the current activity's window, so a
     * match in the dialog wins over the screen beneath it.
     */
    private View byText(String text) {
        android.app.Dialog dialog = driver.dialog();
        View found = dialog != null ? byText(dialog.getWindow().getDecorView(), text) : null;
        return found != null ? found : byText(driver.current().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first, and the first match wins; a view that is not VISIBLE hides its whole subtree,
     * and the text must match exactly.
     */
    private static View byText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Reads the file at the URL's path directly from disk; any failure, and a page without a title
     * tag, both give an empty string.
     */
    private static String title(String url) {
        try {
            String html = new String(Files.readAllBytes(new File(new URL(url).getPath()).toPath()), StandardCharsets.UTF_8);
            Matcher matcher = TITLE.matcher(html);
            return matcher.find() ? matcher.group(1).trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The servers' folder: a second module, an app update, and files for the page.
     */
    private static void serverFolder(File data) throws Exception {
        // An existing modules folder means the data was laid out before, so the whole folder is
        // kept as it is.
        if (new File(data, "modules").isDirectory()) return;
        TestUtil.moduleZip(new File(data, "modules/shop.zip"), "com.example.shop", "1.0.0", 1,
                "<html><head><title>Shop</title></head><body>Tickets</body></html>");
        new File(data, "upgrade").mkdirs();
        Files.write(new File(data, "upgrade/version.json").toPath(),
                "{\"buildNo\":101,\"version\":\"1.0.1\",\"releaseNote\":\"Faster trips\",\"forceUpdate\":false}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(data, "upgrade/app.apk").toPath(), new byte[40_000]);
        // The PDF text is encoded as ISO-8859-1, so each character becomes exactly one byte.
        Files.write(new File(data, "timetable.pdf").toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Count 2 >> endobj\n"
                + "2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n%%EOF").getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(data, "notes.txt").toPath(), "Line 3 runs every 10 minutes.".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The device: every permission declared (granted when the user allows), a picture and a
     * video in the media store, GPS on with a fix, and an address for it.
     */
    private void device(File folder) throws Exception {
        folder.mkdirs();
        Context app = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install(new File(folder, "media"));
        // A 64 by 48 solid-colour bitmap is saved as JPEG at quality 90, and its media store entry
        // records the same 64 by 48 size.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x1E, 0x88, 0xE5));
        File picture = new File(folder, "bus.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 64, 48, 0);
        File video = new File(folder, "trip.mp4");
        Files.write(video.toPath(), new byte[4096]);
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4", 640, 480, 12_000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "1 Chang'an Avenue, Beijing");
        // The geocoder that LocationClient uses is told to answer lookups with this single
        // address.
        shadowOf(com.baidu.location.LocationClient.deviceGeocoder(app)).setFromLocation(Collections.singletonList(address));
        // Sets the starting fix; the fix script command can replace it later.
        TestUtil.fix(39.9087, 116.3975);
    }

    private static String enc(String value) throws Exception {
        // Form-encodes the value, which turns spaces into plus signs.
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Reads to the end of the stream in 4096-byte chunks; the caller closes the stream.
     */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
