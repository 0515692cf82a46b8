/*
 * Stand-in for the update server that MainActivity and OTAActivity ask (update.example and
 * updates.example), which can't be had here: a real HTTP server on 127.0.0.1. It answers the
 * JSON queries NetworkUtil posts to /q2.php from the firmware releases it holds (one folder of
 * images a release, named Amu-<v>.bin, Bmu-<v>.bin, BLE-<v>[-encrypt].bin) and the app version
 * it is given, and serves each release as a zip. The app's https URLs stay as written: a URL
 * handler, installed once per JVM, sends those two host names here and every other host to the
 * JDK's own https handler.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateServer {
    private static final String[] HOSTS = {"update.example", "updates.example"};

    private final HttpServer server;
    private final File releases;
    private final String appVersion;
    private final List<JSONObject> queries = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param releases   a folder holding one folder of images a firmware release
     * @param appVersion the newest app version, such as "1.4.3"
     */
    public UpdateServer(File releases, String appVersion) throws IOException {
        this.releases = releases;
        this.appVersion = appVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        installRedirect();
        for (String host : HOSTS) {
            System.setProperty("standin.server." + host, String.valueOf(server.getAddress().getPort()));
        }
    }

    public void stop() {
        for (String host : HOSTS) System.clearProperty("standin.server." + host);
        server.stop(0);
    }

    /** The queries received, oldest first. */
    public List<JSONObject> getQueries() {
        return new ArrayList<>(queries);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        try {
            if (exchange.getRequestURI().getPath().equals("/q2.php")) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                queries.add(request);
                JSONObject entry = new JSONObject();
                if (request.getString("q").equals("new_app")) {
                    entry.put("ver", appVersion.replace(".", ""));
                } else {
                    File release = newestRelease();
                    byte[] zip = zip(release);
                    entry.put("ver", String.valueOf(version(release)));
                    entry.put("aid", release.getName());
                    entry.put("orgfilename", release.getName() + ".zip");
                    entry.put("md5", md5(zip));
                }
                body = new JSONObject().put("ls", new JSONArray().put(entry)).toString().getBytes(StandardCharsets.UTF_8);
            } else if (query != null && query.startsWith("attach-download-")) {
                body = zip(new File(releases, query.substring("attach-download-".length(), query.length() - ".html".length())));
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File newestRelease() {
        File newest = null;
        for (File release : releases.listFiles(File::isDirectory)) {
            if (newest == null || version(release) > version(newest)) newest = release;
        }
        return newest;
    }

    /** The release's version: the sum of its images' versions, as the app sums its own. */
    private static int version(File release) {
        int sum = 0;
        for (File image : release.listFiles()) {
            sum += Integer.parseInt(image.getName().replaceAll("^[A-Za-z]+-(\\d+).*$", "$1"));
        }
        return sum;
    }

    /** One top-level folder named as the zip, holding the images; stamped with the files' times, so a release always gives the same bytes. */
    private static byte[] zip(File release) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry folder = new ZipEntry(release.getName() + "/");
            folder.setTime(release.lastModified());
            zip.putNextEntry(folder);
            File[] images = release.listFiles();
            Arrays.sort(images);
            for (File image : images) {
                ZipEntry entry = new ZipEntry(release.getName() + "/" + image.getName());
                entry.setTime(image.lastModified());
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(image.toPath()));
            }
        }
        return bytes.toByteArray();
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static synchronized void installRedirect() {
        if (System.getProperty("standin.redirect") != null) return;
        try {
            URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String port = System.getProperty("standin.server." + url.getHost());
                    if (port == null) {
                        // a URL made in the context of one made before the factory keeps the JDK's handler
                        return new URL(jdkHttps, url.toExternalForm()).openConnection();
                    }
                    return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile()).openConnection();
                }
            });
        } catch (IOException | Error e) {
            throw new IllegalStateException("the https redirect could not be installed", e);
        }
        System.setProperty("standin.redirect", "installed");
    }
}
