/*
 * Exercises the page's HTTP, media, player, PDF and QR calls against a local file server and a
 * fake media store, working the native screens that each call opens through Driver. Setup writes a
 * 23-byte text file and a three-page PDF into the server root, and adds one 40x30 PNG and one
 * video to the media store. It also gives every MediaPlayer a 500 ms duration before the page
 * opens. Calls that need a screen worked first use host.call plus an explicit wait; the others go
 * through the call helper, and answers are compared as exact strings. Tear-down stops the server,
 * clears the camera-frame property and resets the host process.
 */
package com.prideren.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.prideren.hybridtemplate.BuildConfig;
import com.prideren.mediapicker.ui.VideoPlayActivity;
import com.prideren.testing.Driver;
import com.prideren.testing.FakeMediaStore;
import com.prideren.testing.Host;
import com.prideren.testing.PageShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import localserver.ModuleServer;

/**
 * http.*, media.*, player.*, pdf.openDocument and qrcode.scanQrCode from the page, with the
 * local server, and pictures and a video in the device's media store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class PageDevicesTest {

    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so the server files
     * and media never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Driver driver = new Driver();
    private ModuleServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        File root = folder.newFolder("server");
        Files.write(new File(root, "notes.txt").toPath(), "Line 3 every 10 minutes".getBytes(StandardCharsets.UTF_8));
        // ISO-8859-1 keeps one byte per character; the three Page objects are what the viewer
        // reports as "1 / 3".
        Files.write(new File(root, "timetable.pdf").toPath(), ("%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n"
                + "2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n%%EOF").getBytes(StandardCharsets.ISO_8859_1));
        server = new ModuleServer(root, BuildConfig.appKey);
        FakeMediaStore store = FakeMediaStore.install(folder.newFolder("media"));
        // A solid red 40x30 PNG; the picker is expected to return a JPEG copy of it, not the PNG
        // itself.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File picture = folder.newFile("bus.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/png", 40, 30, 0);
        File video = folder.newFile("trip.mp4");
        // 2048 zero bytes, not a playable clip; playback in these tests comes from the MediaPlayer
        // shadow, not from this content.
        Files.write(video.toPath(), new byte[2048]);
        // The 12_000 passed here comes back from chooseVideo as duration "12", so the answer
        // reports whole seconds.
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "video/mp4", 640, 480, 12_000);
        // Every source gets a duration of 500 and no preparation delay, which lets playAudio
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        host = Host.open(driver, "com.example.demo", "1.0.0", "<html></html>");
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared here as well, in case the QR test fails between setting and clearing the
        // property.
        System.clearProperty("cameraview.frame");
        Host.newProcess();
    }

    /** Ticks the first item of the picker's grid. */
    private void pickFirst() {
        // The adapter can be set after the grid view appears, so the wait covers both.
        driver.waitUntil(() -> driver.find("gridView") != null && ((android.widget.GridView) driver.find("gridView")).getAdapter() != null);
        android.widget.GridView grid = (android.widget.GridView) driver.find("gridView");
        // getView with a null convertView builds a fresh item view, and clicking it works only if
        // the adapter attaches the click handling in getView.
        grid.getAdapter().getView(0, null, grid).performClick();
    }

    private List<String> call(String method, String data, int answers) {
        host.call(method, data);
        driver.waitUntil(() -> host.answers().size() >= answers);
        return host.answers();
    }

    @Test
    public void httpRequestsDownloadsAndUploads() throws Exception {
        // The k/v params become the query string, and the echo route reports it back as "line=3"
        // inside responseData.
        JSONObject get = new JSONObject(call("http.httpRequest", "{\"url\":\"" + ModuleServer.url("/echo")
                + "\",\"method\":\"get\",\"taskId\":\"t1\",\"params\":[{\"k\":\"line\",\"v\":\"3\"}]}", 1).get(0)).getJSONObject("data");
        assertEquals(200, get.getInt("statusCode"));
        assertEquals("line=3", new JSONObject(get.getString("responseData")).getString("query"));
        // A missing file is still a normal answer, with statusCode 404 in its data rather than an
        // error code.
        assertEquals(404, new JSONObject(call("http.httpRequest", "{\"url\":\"" + ModuleServer.url("/files/none")
                + "\",\"taskId\":\"t2\"}", 1).get(0)).getJSONObject("data").getInt("statusCode"));
        // A non-HTTP scheme is refused before any request is made.
        assertEquals("{\"code\":1,\"data\":\"error param\"}", call("http.httpRequest", "{\"url\":\"ftp://x\"}", 1).get(0));

        // Waits for two answers: the first is code 3 and the last carries savedPath, which keeps
        // the .txt suffix and the 23 bytes.
        List<String> download = call("http.downloadFile", "{\"url\":\"" + ModuleServer.url("/files/notes.txt") + "\",\"taskId\":\"d1\"}", 2);
        assertTrue(download.get(0).startsWith("{\"code\":3"));
        String saved = new JSONObject(download.get(download.size() - 1)).getJSONObject("data").getString("savedPath");
        assertTrue(saved.endsWith(".txt"));
        assertEquals(23, new File(saved).length());

        List<String> upload = call("http.uploadFile", "{\"url\":\"" + ModuleServer.url("/upload") + "\",\"taskId\":\"u1\","
                + "\"files\":[{\"path\":\"file://" + saved + "\",\"name\":\"notes.txt\"}]}", 2);
        JSONObject done = new JSONObject(upload.get(upload.size() - 1));
        assertEquals(0, done.getInt("code"));
        assertEquals(23, done.getJSONObject("data").getJSONObject("data").getJSONObject("data").getJSONArray("files").getJSONObject(0).getInt("size"));
    }

    @Test
    public void picturesFromTheAlbumAndTheCamera() throws Exception {
        // A count of 0 is refused with error param.
        call("media.chooseImage", "{\"count\":0}", 1);
        assertEquals("{\"code\":1,\"data\":\"error param\"}", host.answers().get(0));

        host.call("media.pickPictures", "{\"limit\":1,\"needBase64\":1}");
        pickFirst();
        driver.find("btn_ok").performClick();
        driver.waitUntil(() -> !host.answers().isEmpty());
        JSONObject picked = new JSONObject(host.answers().get(0));
        assertEquals("jpeg", picked.getJSONObject("extras").getJSONArray("suffix").getString(0));
        // "/9j/" is the Base64 form of the JPEG start marker, so the data is a JPEG even though
        // the album held a PNG.
        assertTrue("base64 of the JPEG copy", picked.getJSONArray("data").getString(0).startsWith("/9j/"));

        host.call("media.takePhoto", "{}");
        driver.waitUntil(() -> driver.find("cameraActionButton") != null);
        driver.find("cameraActionButton").performClick();
        driver.waitUntil(() -> driver.find("okImageView").isShown());
        driver.find("okImageView").performClick();
        driver.waitUntil(() -> !host.answers().isEmpty());
        // needBase64 from the earlier call must not carry over, so this answer is a .jpg path.
        assertTrue("a path, not Base64 of the earlier call", new JSONObject(host.answers().get(0)).getJSONArray("data").getString(0).endsWith(".jpg"));

        host.call("media.chooseImage", "{\"count\":1,\"sourceType\":[\"album\"]}");
        driver.waitUntil(() -> driver.find("btn_ok") != null);
        // Backing out of the picker answers {"code":1,"data":1}.
        driver.current().onBackPressed();
        driver.waitUntil(() -> !host.answers().isEmpty());
        assertEquals("cancel answers failed", "{\"code\":1,\"data\":1}", host.answers().get(0));
    }

    @Test
    public void videoFromTheAlbumPreviewAndSaving() throws Exception {
        // maxDuration 30 admits the 12-second video from setUp.
        host.call("media.chooseVideo", "{\"sourceType\":\"album\",\"maxDuration\":30}");
        pickFirst();
        driver.find("btn_ok").performClick();
        driver.waitUntil(() -> !host.answers().isEmpty());
        JSONObject video = new JSONObject(host.answers().get(0)).getJSONObject("data");
        assertEquals("trip.mp4", video.getString("name"));
        assertEquals("12", video.getString("duration"));

        assertEquals("{\"code\":0,\"data\":\"ok\"}", call("media.previewImage", "{\"index\":0,\"urls\":[\"/a.png\",\"/b.png\"]}", 1).get(0));
        // Index 0 of two URLs shows the title "1 / 2".
        driver.waitUntil(() -> "1 / 2".contentEquals(driver.current().getTitle()));
        // Index 2 with a single URL is out of range and gets error param.
        assertEquals("{\"code\":1,\"data\":\"error param\"}", call("media.previewImage", "{\"index\":2,\"urls\":[\"/a.png\"]}", 1).get(0));

        String saved = new JSONObject(call("media.saveImageToPhotoAlbum", "{\"url\":\"" + ModuleServer.url("/files/notes.txt") + "\"}", 1).get(0)).getString("data");
        assertTrue(saved, saved.startsWith("content://media/external/images/media/"));
        // A path that doesn't exist answers code 1 with "3" as its data.
        assertEquals("{\"code\":1,\"data\":\"3\"}", call("media.saveImageToPhotoAlbum", "{\"url\":\"/no/file.png\"}", 1).get(0));
        // A file in the app's private storage is refused even though it exists.
        File prefs = com.prideren.testing.TestUtil.privateFile(host.activity);
        assertEquals("the app's private data stays out of the gallery", "{\"code\":1,\"data\":\"error param\"}",
                call("media.saveImageToPhotoAlbum", "{\"url\":\"" + prefs.getPath() + "\"}", 1).get(0));
        // The same file that setUp registered as video.
        File clip = new File(folder.getRoot(), "trip.mp4");
        assertTrue(call("media.saveVideoToPhotoAlbum", "{\"filePath\":\"" + clip.getPath() + "\"}", 1).get(0)
                .contains("content://media/external/video/media/"));
    }

    @Test
    public void playersPdfAndQrCode() throws Exception {
        File clip = new File(folder.getRoot(), "trip.mp4");
        host.call("player.playVideo", "{\"url\":\"" + clip.getPath() + "\"}");
        driver.waitUntil(() -> driver.current() instanceof VideoPlayActivity);
        // The VideoView is taken as the last child of the first view under content, so a change in
        // that layout breaks this lookup.
        ViewGroup player = (ViewGroup) ((ViewGroup) driver.current().findViewById(android.R.id.content)).getChildAt(0);
        VideoView screen = (VideoView) player.getChildAt(player.getChildCount() - 1);
        // The shadow doesn't play anything, so the prepared and completion callbacks are fired by
        // hand, and the answer is awaited only after both.
        shadowOf(screen).getOnPreparedListener().onPrepared(null);
        shadowOf(screen).getOnCompletionListener().onCompletion(null);
        driver.waitUntil(() -> !host.answers().isEmpty());
        assertEquals("{\"code\":0,\"data\":\"ok\"}", host.answers().get(0));
        // An empty url is refused with error param.
        assertEquals("{\"code\":1,\"data\":\"error param\"}", call("player.playVideo", "{\"url\":\"\"}", 1).get(0));

        assertEquals("{\"code\":0,\"data\":\"ok\"}", call("player.playAudio", "{\"url\":\"" + clip.getPath() + "\"}", 1).get(0));
        assertEquals("{\"code\":0,\"data\":\"ok\"}", call("player.stopAudio", "{}", 1).get(0));

        assertEquals("{\"code\":0}", call("pdf.openDocument", "{\"url\":\"" + ModuleServer.url("/files/timetable.pdf") + "\"}", 1).get(0));
        // "1 / 3" comes from the three Page objects in timetable.pdf.
        driver.waitUntil(() -> driver.log.contains("toast 1 / 3"));
        // the viewer goes to the background once before it is closed
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(driver.current(), new android.os.Bundle());
        driver.find("closePdf").performClick();
        driver.waitUntil(() -> driver.log.contains("closed PdfViewActivity"));
        // A text file served as a document ends with the cannot-open toast, and its screen is then
        // closed by hand.
        call("pdf.openDocument", "{\"url\":\"" + ModuleServer.url("/files/notes.txt") + "\"}", 1);
        driver.waitUntil(() -> driver.log.contains("toast 文档无法打开"));
        driver.current().finish();

        // a screen recreated while its download is still under way downloads again
        java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch arrived = new java.util.concurrent.CountDownLatch(1);
        // The test waits on arrived before saving the screen's state, so the save happens
        // mid-download; release is counted down in finally, so the held request ends before the
        // server stops.
        com.sun.net.httpserver.HttpServer slow = com.prideren.testing.TestUtil.heldServer("/slow.pdf", arrived, release);
        try {
            call("pdf.openDocument", "{\"url\":\"http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.pdf\"}", 1);
            driver.waitUntil(() -> arrived.getCount() == 0);
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(driver.current(), new android.os.Bundle());
            // No file name has been stored for an unfinished download, so a recreated viewer has
            // nothing to reopen and downloads again.
            assertEquals("", com.prideren.android.utils.SPUtils.getInstance("pdf_viewer").getString("FILE_NAME"));
            driver.current().finish();
        } finally {
            release.countDown();
            slow.stop(0);
        }

        File image = com.prideren.testing.TestUtil.qrImage(folder.newFile("qr.png"), "ticket:1024");
        // The camera takes this image as its frame, so the scan decodes "ticket:1024" without any
        // user action.
        System.setProperty("cameraview.frame", image.getPath());
        assertEquals("{\"code\":0,\"data\":\"ticket:1024\"}", call("qrcode.scanQrCode", "{\"title\":\"Scan\"}", 1).get(0));
        System.clearProperty("cameraview.frame");
        // manualInput 1 shows the text field, and the typed "T-7" is returned as the result.
        host.call("qrcode.scanQrCode", "{\"manualInput\":1}");
        driver.waitUntil(() -> driver.find("et_input") != null && driver.find("et_input").isShown());
        ((TextView) driver.find("et_input")).setText("T-7");
        driver.find("btn_confirm").performClick();
        driver.waitUntil(() -> !host.answers().isEmpty());
        assertEquals("{\"code\":0,\"data\":\"T-7\"}", host.answers().get(0));
        host.call("qrcode.scanQrCode", "{}");
        driver.waitUntil(() -> driver.find("et_input") != null);
        // Backing out of the scanner answers {"code":1,"data":1}, just as cancelling the picker
        // does.
        driver.current().onBackPressed();
        driver.waitUntil(() -> !host.answers().isEmpty());
        assertEquals("back answers failed", "{\"code\":1,\"data\":1}", host.answers().get(0));
    }
}
