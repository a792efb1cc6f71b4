/*
 * Starts each media screen the way MediaPicker or a caller does and checks the result it answers
 * with. setUp grants the permissions, uses a bare AppCompatActivity as the caller, and fills a
 * FakeMediaStore with two 40x30 PNGs and two videos of 4500 and 120000 ms. The started helper pops
 * the caller's next for-result intent, checks its target and request code, and builds that screen.
 * Where one screen starts another, the test hands the result back with receiveResult itself.
 */
package com.prideren.mediapicker;

import static com.prideren.testing.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.prideren.android.pdfviewer.PdfViewActivity;
import com.prideren.cameraview.activity.CustomCameraActivity;
import com.prideren.hybridtemplate.R;
import com.prideren.mediapicker.bean.ImagePickerResult;
import com.prideren.mediapicker.ui.VideoPlayActivity;
import com.prideren.qrcode.activity.CommonCaptureActivity;
import com.prideren.testing.FakeMediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import localserver.ModuleServer;

/**
 * The picture, video, camera, capture and PDF screens, each as its caller starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The calling activity passed to each MediaPicker method; its started intents are read from
     * its shadow.
     */
    private AppCompatActivity host;
    private FakeMediaStore store;

    @Before
    public void setUp() throws Exception {
        // Granted to the application before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        store = FakeMediaStore.install(folder.newFolder("media"));
        // The width and height given match the 40x30 bitmaps; the last argument is 0 for still
        // images.
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture("a.png", Color.RED), "image/png", 40, 30, 0);
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture("b.png", Color.BLUE), "image/png", 40, 30, 0);
        File clip = folder.newFile("clip.mp4");
        Files.write(clip.toPath(), new byte[2048]);
        // The clip is 2048 zero bytes; only its recorded duration of 4500 ms matters to the tests.
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4", 640, 480, 4500);
        File longClip = folder.newFile("long.mp4");
        Files.write(longClip.toPath(), new byte[2048]);
        // At 120000 ms this clip is longer than the 60000 ms limit used for gallery videos, so it
        // must be filtered out.
        store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, longClip, "video/mp4", 640, 480, 120_000);
    }

    @After
    public void tearDown() {
        // The capture test clears this property itself; clearing it again here covers a failed
        // run, so it cannot leak into later tests.
        System.clearProperty("cameraview.frame");
    }

    /**
     * Writes a solid-colour 40x30 PNG into the temporary folder and returns the file.
     */
    private File picture(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The screen the host started for a result, built and resumed. */
    private <T extends Activity> T started(Activity from, Class<T> type, int requestCode) {
        // Taking the next started intent consumes it, so each call reads the following screen the
        // caller started.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * Gets each cell's view from the adapter with no view to recycle and clicks it as a CheckBox,
     * checking those items.
     */
    private void check(Activity picker, int... positions) {
        GridView grid = picker.findViewById(R.id.gridView);
        for (int position : positions) {
            ((CheckBox) grid.getAdapter().getView(position, null, grid)).performClick();
        }
    }

    /**
     * Asked for one picture, the picker is given two checked items. It must answer with code 1004
     * and a single item: a non-empty JPEG copy whose origin is the PNG.
     */
    @Test
    public void galleryPicturesAreAnsweredWithTheirCompressedCopies() {
        MediaPicker.getPictureFromGallery(host, 10007, 1, false, true, 10 * 1024 * 1024);
        Activity picker = started(host, com.prideren.mediapicker.ui.MediaPickerActivity.class, 10007);
        check(picker, 0, 1);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(1004, shadowOf(picker).getResultCode());
        ImagePickerResult result = (ImagePickerResult) shadowOf(picker).getResultIntent().getSerializableExtra("extra_result_media_items");
        assertEquals("only the count may be chosen", 1, result.compressFiles.size());
        assertEquals("image/jpeg", result.compressFiles.get(0).get("type"));
        assertTrue(new File(result.compressFiles.get(0).get("path")).length() > 0);
        assertTrue(result.originFiles.get(0).get("path").endsWith(".png"));
    }

    /**
     * The 60000 ms limit leaves one item in the grid. The 4500 ms clip is reported with duration
     * "5", plus a first-frame path.
     */
    @Test
    public void galleryVideosKeepToTheDurationLimit() {
        MediaPicker.getVideosFromGallery(host, 10003, 60_000L, 10_485_760L);
        Activity picker = started(host, com.prideren.mediapicker.ui.MediaPickerActivity.class, 10003);
        assertEquals(1, ((GridView) picker.findViewById(R.id.gridView)).getAdapter().getCount());
        check(picker, 0);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(1004, shadowOf(picker).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, String>> videos = (ArrayList<HashMap<String, String>>)
                shadowOf(picker).getResultIntent().getSerializableExtra("extra_result_video_items");
        assertEquals("clip.mp4", videos.get(0).get("name"));
        assertEquals("5", videos.get(0).get("duration"));
        assertTrue(videos.get(0).containsKey("firstFramePath"));
    }

    /**
     * The picture path runs caller, picker, camera. The camera's result is handed to the picker,
     * which answers 1004 with a JPEG. The video path goes through EmptyTakeVideoActivity, which
     * passes the 15000 ms limit to the camera as VIDEO_MAX_DURATION.
     */
    @Test
    public void cameraTakesAPictureAndAVideo() {
        MediaPicker.getPictureFromCamera(host, 10006, true);
        Activity picker = started(host, com.prideren.mediapicker.ui.MediaPickerActivity.class, 10006);
        Intent cameraIntent = shadowOf(picker).getNextStartedActivityForResult().intent;
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, cameraIntent).setup().get();
        camera.findViewById(com.prideren.cameraview.R.id.cameraActionButton).performClick();
        waitFor(() -> camera.findViewById(com.prideren.cameraview.R.id.okImageView).isShown());
        camera.findViewById(com.prideren.cameraview.R.id.okImageView).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        shadowOf(picker).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        assertEquals(1004, shadowOf(picker).getResultCode());
        ImagePickerResult result = (ImagePickerResult) shadowOf(picker).getResultIntent().getSerializableExtra("extra_result_media_items");
        assertEquals("image/jpeg", result.compressFiles.get(0).get("type"));

        MediaPicker.getVideosFromCamera(host, 10003, 15_000);
        Activity empty = started(host, com.prideren.mediapicker.ui.EmptyTakeVideoActivity.class, 10003);
        Intent videoIntent = shadowOf(empty).getNextStartedActivityForResult().intent;
        assertEquals(15_000, videoIntent.getIntExtra("VIDEO_MAX_DURATION", 0));
        CustomCameraActivity recorder = Robolectric.buildActivity(CustomCameraActivity.class, videoIntent).setup().get();
        recorder.findViewById(com.prideren.cameraview.R.id.cameraActionButton).performClick();
        // the recording stops by itself at the limit
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(14_900));
        assertFalse(recorder.findViewById(com.prideren.cameraview.R.id.okImageView).isShown());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(recorder.findViewById(com.prideren.cameraview.R.id.okImageView).isShown());
        // The recording is looked for in the cache's videos directory first, then in the external
        // files' videos directory.
        File[] recorded = new File(recorder.getCacheDir(), "videos").listFiles((dir, name) -> name.endsWith(".mp4"));
        if (recorded == null || recorded.length == 0) {
            recorded = new File(recorder.getExternalFilesDir(null), "videos").listFiles((dir, name) -> name.endsWith(".mp4"));
        }
        // Registers 2600 ms as the recording's duration for the metadata retriever; the answer
        // reports it as "3".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(recorded[0].getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2600");
        recorder.findViewById(com.prideren.cameraview.R.id.okImageView).performClick();
        shadowOf(empty).receiveResult(videoIntent, Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        assertEquals(1004, shadowOf(empty).getResultCode());
        @SuppressWarnings("unchecked")
        ArrayList<HashMap<String, String>> videos = (ArrayList<HashMap<String, String>>)
                shadowOf(empty).getResultIntent().getSerializableExtra("extra_result_video_items");
        assertEquals("3", videos.get(0).get("duration"));
    }

    /**
     * With cameraview.frame pointing at a QR image of "route:42", the scanner finishes with that
     * text. With manual_input set to 1, the typed text comes back trimmed, so "  B-17 " becomes
     * "B-17". Back cancels.
     */
    @Test
    public void captureDecodesAQrCodeTakesManualInputAndBackCancels() throws Exception {
        File file = com.prideren.testing.TestUtil.qrImage(folder.newFile("qr.png"), "route:42");
        System.setProperty("cameraview.frame", file.getPath());
        Intent intent = new Intent(host, CommonCaptureActivity.class).putExtra("title_extra", "Scan").putExtra("manual_input", 0);
        CommonCaptureActivity scanner = Robolectric.buildActivity(CommonCaptureActivity.class, intent).setup().get();
        waitFor(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("route:42", shadowOf(scanner).getResultIntent().getStringExtra("result"));

        // Cleared so that the manual screen has no frame to decode.
        System.clearProperty("cameraview.frame");
        CommonCaptureActivity manual = Robolectric.buildActivity(CommonCaptureActivity.class, intent.putExtra("manual_input", 1)).setup().get();
        ((EditText) manual.findViewById(R.id.et_input)).setText("  B-17 ");
        manual.findViewById(R.id.btn_confirm).performClick();
        assertEquals("B-17", shadowOf(manual).getResultIntent().getStringExtra("result"));

        // putExtra changed the same intent, so this screen also starts with manual_input set to 1.
        CommonCaptureActivity back = Robolectric.buildActivity(CommonCaptureActivity.class, intent).setup().get();
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    /**
     * The server serves a minimal PDF whose page tree declares two pages, and a plain text file.
     * The PDF screen shows a "1 / 2" page toast for the PDF and the open_pdf_failed toast for the
     * text file.
     */
    @Test
    public void pdfScreenDownloadsAndShowsThePagesOrFails() throws Exception {
        File root = folder.newFolder("server");
        // ISO_8859_1 writes each character of the PDF text as exactly one byte.
        Files.write(new File(root, "doc.pdf").toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Count 2 >> endobj\n"
                + "2 0 obj << /Type /Page >> endobj\n3 0 obj << /Type /Page >> endobj\n%%EOF").getBytes(StandardCharsets.ISO_8859_1));
        Files.write(new File(root, "note.txt").toPath(), "plain text".getBytes(StandardCharsets.UTF_8));
        ModuleServer server = new ModuleServer(root, "key");
        try {
            Intent intent = new Intent(host, PdfViewActivity.class).putExtra(PdfViewActivity.INTENT_EXTRA_PDF_VIEW_TYPE, "pdf")
                    .putExtra(PdfViewActivity.INTENT_EXTRA_PDF_VIEW_URL, ModuleServer.url("/files/doc.pdf"));
            Robolectric.buildActivity(PdfViewActivity.class, intent).setup();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("1 / 2", ((android.widget.TextView) ShadowToast.getLatestToast().getView()
                    .findViewById(com.prideren.android.pdfviewer.R.id.TextViewInfo)).getText().toString());

            // Resetting the toasts means the wait below sees only the second screen's toast.
            ShadowToast.reset();
            // The same intent is reused with only its URL replaced by the text file's.
            Robolectric.buildActivity(PdfViewActivity.class, intent.putExtra(PdfViewActivity.INTENT_EXTRA_PDF_VIEW_URL,
                    ModuleServer.url("/files/note.txt"))).setup();
            String failed = RuntimeEnvironment.getApplication().getString(com.prideren.android.pdfviewer.R.string.open_pdf_failed);
            waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop();
        }
    }

    /**
     * Video: the player's prepared and completion callbacks are fired by hand, giving start then
     * end and finishing the screen. Audio: the first call starts, a second call while playing
     * fails with PLAY_ERROR_IS_PLAYING, and after stopping an empty URL fails with
     * PLAY_ERROR_EMPTY_URL.
     */
    @Test
    public void videoScreenAndAudioReportTheirEnd() throws Exception {
        List<String> events = new ArrayList<>();
        // The same path as the clip created in setUp, with 1000 ms of media registered under that
        // path.
        File clip = new File(folder.getRoot(), "clip.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPicker.playVideo(host, clip.getPath(), "", new VideoPlayListener() {
            @Override
            public void onStart(String url) {
                events.add("video start");
            }

            @Override
            public void onError(String url) {
                events.add("video error");
            }

            @Override
            public void onComplete(String url) {
                events.add("video end");
            }
        });
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        VideoPlayActivity screen = Robolectric.buildActivity(VideoPlayActivity.class, intent).setup().get();
        // the device's player prepares the video, then plays it to its end
        android.view.ViewGroup player = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The VideoView is taken as the last child of the player layout.
        android.widget.VideoView video = (android.widget.VideoView) player.getChildAt(player.getChildCount() - 1);
        // The listeners are invoked directly with no player, as the device would after preparing
        // and at the end.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertEquals("[video start, video end]", events.toString());
        assertTrue(screen.isFinishing());

        File sound = new File(folder.getRoot(), "ring.wav");
        Files.write(sound.toPath(), new byte[64]);
        // The sound's 500 ms info is registered under its file Uri with the application context,
        // not under a plain path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                android.net.Uri.fromFile(sound), null), new ShadowMediaPlayer.MediaInfo(500, 0));
        AudioPlayListener audio = new AudioPlayListener() {
            @Override
            public void onStart(String url) {
                events.add("audio start");
            }

            @Override
            public void onError(String url, int errorCode) {
                events.add("audio error " + errorCode);
            }

            @Override
            public void onComplete(String url) {
                events.add("audio end");
            }
        };
        MediaPicker.playAudio(host, sound.getPath(), audio);
        // Start is reported asynchronously, so the test waits before calling again while the sound
        // plays.
        waitFor(() -> events.contains("audio start"));
        MediaPicker.playAudio(host, sound.getPath(), audio);
        assertTrue(events.contains("audio error " + AudioPlayListener.PLAY_ERROR_IS_PLAYING));
        MediaPicker.stopAudioPlay();
        MediaPicker.playAudio(host, "", audio);
        assertTrue(events.contains("audio error " + AudioPlayListener.PLAY_ERROR_EMPTY_URL));
        assertNotNull(events);
    }
}
