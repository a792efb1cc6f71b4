/*
 * Stand-in for the app's HTTP servers, which cannot be had here: a small local server on this
 * machine (the URLs in res/raw/third_party_config.json point at it). From its folder it serves
 *   POST /api/widget/list, /api/widget/enter   the module list built from modules/*.zip
 *   POST /api/app/upgrade                      the app version from upgrade/version.json and its APK
 *   GET  /files/<path>                         any file of the folder (404 when missing)
 *   GET|POST /echo                             the request as JSON: method, query, headers, body
 *   POST /upload                               a multipart upload, answered with its fields and files
 * The three API routes check the x-ca-* signature (see src/main/c/chttpsign.c) with the app key.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prideren.android.httpcsign.HttpSignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

public class ModuleServer {

    public static final int PORT = 18765;

    private final File root;
    private final String appKey;
    private final HttpServer server;

    /**
     * @param root   the served folder
     * @param appKey the key the requests are signed with
     */
    public ModuleServer(File root, String appKey) throws IOException {
        this.root = root;
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/files/")) {
                File file = new File(root, path.substring("/files/".length()));
                if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                }
            } else if (path.equals("/echo")) {
                Map<String, Object> echo = new LinkedHashMap<>();
                echo.put("method", exchange.getRequestMethod());
                echo.put("query", exchange.getRequestURI().getRawQuery());
                Map<String, String> headers = new TreeMap<>();
                exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
                echo.put("headers", headers);
                echo.put("body", new String(body, StandardCharsets.UTF_8));
                json(exchange, echo);
            } else if (path.equals("/upload")) {
                json(exchange, envelope(0, "ok", multipart(exchange, body)));
            } else if (path.startsWith("/api/")) {
                Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
                if (!signed(exchange, form, appKey)) {
                    json(exchange, envelope(403, "bad signature", null));
                } else if (path.equals("/api/app/upgrade")) {
                    json(exchange, envelope(0, "ok", versionInfo()));
                } else {
                    json(exchange, envelope(0, "ok", categories()));
                }
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The module list: one category holding every zip of modules/, each described by its
     * CubeModule.json.
     */
    private List<Object> categories() throws Exception {
        List<Object> modules = new ArrayList<>();
        File[] zips = new File(root, "modules").listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips != null) {
            for (File zip : zips) {
                JsonObject cube;
                try (ZipFile zipFile = new ZipFile(zip);
                     InputStream in = zipFile.getInputStream(zipFile.getEntry("CubeModule.json"))) {
                    cube = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
                }
                Map<String, Object> module = new LinkedHashMap<>();
                module.put("identifier", cube.get("identifier").getAsString());
                module.put("name", cube.get("name").getAsString());
                module.put("version", cube.get("version").getAsString());
                module.put("buildNo", cube.has("build") ? cube.get("build").getAsInt() : 1);
                module.put("autoDownload", true);
                module.put("platform", 2);
                module.put("bundleUrl", url("/files/modules/" + zip.getName()));
                module.put("widgetMd5", md5(zip));
                modules.add(module);
            }
        }
        Map<String, Object> category = new LinkedHashMap<>();
        category.put("categoryId", "1");
        category.put("categoryList", modules);
        List<Object> categories = new ArrayList<>();
        categories.add(category);
        return categories;
    }

    /**
     * upgrade/version.json with the URL and md5 of upgrade/app.apk, or null without it.
     */
    private Object versionInfo() throws Exception {
        File version = new File(root, "upgrade/version.json");
        if (!version.isFile()) return null;
        JsonObject info = JsonParser.parseString(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        File apk = new File(root, "upgrade/app.apk");
        info.addProperty("bundleUrl", url("/files/upgrade/app.apk"));
        info.addProperty("bundleMd5", apk.isFile() ? md5(apk) : "");
        info.addProperty("size", apk.length());
        return info;
    }

    /**
     * Checks x-ca-signature against the text that the signer builds, for this request.
     */
    static boolean signed(HttpExchange exchange, Map<String, String> form, String appKey) {
        String signature = exchange.getRequestHeaders().getFirst("x-ca-signature");
        if (signature == null) return false;
        StringBuilder text = new StringBuilder();
        String contentType = exchange.getRequestHeaders().getFirst("content-type");
        text.append(exchange.getRequestMethod().toUpperCase()).append('\n')
                .append(contentType == null ? "" : contentType.toLowerCase().replace("; charset=utf-8", "")).append('\n')
                .append(exchange.getRequestHeaders().getFirst("x-ca-timestamp")).append('\n')
                .append(exchange.getRequestHeaders().getFirst("x-ca-nonce")).append('\n');
        String names = exchange.getRequestHeaders().getFirst("x-ca-signature-headers");
        if (names != null && !names.isEmpty()) {
            for (String name : names.split(",")) {
                String value = exchange.getRequestHeaders().getFirst(name);
                text.append(name).append(':').append(value == null ? "" : value).append('\n');
            }
        }
        Map<String, String> all = new TreeMap<>(params(exchange.getRequestURI().getRawQuery()));
        all.putAll(form);
        text.append(exchange.getRequestURI().getPath());
        char separator = '?';
        for (Map.Entry<String, String> param : all.entrySet()) {
            text.append(separator).append(param.getKey());
            if (!param.getValue().isEmpty()) text.append('=').append(param.getValue());
            separator = '&';
        }
        return signature.equals(HttpSignUtil.signWithKeyAndMsg(appKey, text.toString()));
    }

    /**
     * The parts of a multipart body: form fields by name, and for each file its part name,
     * file name and size.
     */
    private Map<String, Object> multipart(HttpExchange exchange, byte[] body) {
        String contentType = exchange.getRequestHeaders().getFirst("content-type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, String> fields = new TreeMap<>();
        List<Object> files = new ArrayList<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName == null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("name", name);
                file.put("fileName", fileName);
                file.put("size", content.length());
                files.add(file);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("fields", fields);
        result.put("files", files);
        return result;
    }

    private static String attribute(String head, String name) {
        int at = head.indexOf(" " + name + "=\"");
        if (at < 0) at = head.indexOf(";" + name + "=\"");
        if (at < 0) return null;
        int start = at + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    static Map<String, String> params(String encoded) {
        Map<String, String> params = new TreeMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException ignore) {
            }
        }
        return params;
    }

    static Map<String, Object> envelope(int code, String msg, Object data) {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("code", code);
        envelope.put("msg", msg);
        envelope.put("data", data);
        return envelope;
    }

    static void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
