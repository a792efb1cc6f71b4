package com.prideren.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers shared by the tests: running the main looper until something happens, and module zips.
 */
public final class TestUtil {

    private TestUtil() {
    }

    /**
     * A server on this machine that holds each request to the path until released; arrived is
     * counted down as a request comes in.
     */
    public static com.sun.net.httpserver.HttpServer heldServer(String path, java.util.concurrent.CountDownLatch arrived,
                                                               java.util.concurrent.CountDownLatch release) throws IOException {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            arrived.countDown();
            try {
                release.await();
            } catch (InterruptedException ignore) {
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * A file of the app's private data, beside its files: its preferences.
     */
    public static File privateFile(android.content.Context context) throws IOException {
        File prefs = new File(context.getFilesDir().getParentFile(), "shared_prefs/app.xml");
        prefs.getParentFile().mkdirs();
        java.nio.file.Files.write(prefs.toPath(), "<map/>".getBytes(StandardCharsets.UTF_8));
        return prefs;
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears static fields, as a new process of the app would have them: each test has an
     * Application of its own, while singletons would keep the one of an earlier test.
     */
    public static void newProcess(Class<?> type, String... fields) {
        try {
            for (String name : fields) {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof java.util.Collection) {
                    ((java.util.Collection<?>) value).clear();
                } else if (value instanceof java.util.Map) {
                    ((java.util.Map<?, ?>) value).clear();
                } else {
                    field.set(null, field.getType() == boolean.class ? (Object) false : null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The device reports a GPS fix, a second after the last one (it reports at most one a second).
     */
    public static void fix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager manager = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A PNG of the QR code of the text, as the camera would see it.
     */
    public static File qrImage(File file, String text) throws Exception {
        com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 120, 120);
        android.graphics.Bitmap code = android.graphics.Bitmap.createBitmap(120, 120, android.graphics.Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 120; y++) code.setPixel(x, y, matrix.get(x, y) ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            code.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * A module zip with CubeModule.json and index.html at its root.
     */
    public static File moduleZip(File zip, String identifier, String version, int build, String html) throws IOException {
        return moduleZip(zip, identifier, version, build, html, "\"showNav\":1,\"screenOrientation\":1");
    }

    /**
     * The same, with the screen settings of its CubeModule.json, e.g. {@code "showNav":0}.
     */
    public static File moduleZip(File zip, String identifier, String version, int build, String html, String screen) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("CubeModule.json"));
            out.write(("{\"identifier\":\"" + identifier + "\",\"name\":\"" + identifier + "\",\"version\":\"" + version
                    + "\",\"build\":" + build + "," + screen + "}").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(html.getBytes(StandardCharsets.UTF_8));
        }
        return zip;
    }
}
