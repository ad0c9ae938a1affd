/*
 * Stand-in for the maker's report and configuration server, which is not part of this source.
 * It listens on 127.0.0.1 only. It keeps each message the SDK posts to the store URL as a file in
 * messages/ (it cannot decrypt them) and answers {"status":100,"length":<bytes stored>}, plus
 * "config" and "taskdef": the ids of the newest configuration (configs/<id>.cfg) and task file
 * (tasks/<id>.task) that its folder holds. It serves those files at the URLs the SDK's loader asks
 * for. For the speed test it serves the files its tasks fetch from /testfolder/ (see speedTestFile)
 * and the web test page /testpage_km/; its configuration and server list is a configs/ file too.
 * At the speed-test feedback URL (/Services/Feedback/s2?<16 hex checksum><Base64 of
 * "lat=..;lon=..;cc=..;">) it answers {"res":1,"fbk":<entries>} with the entries that
 * feedback/<lat>_<lon>.json holds for the request's location (rounded to 0.1 degree), or
 * {"res":0,"fbk":[]} when it holds none. It serves the connection set-up test's /favicon.ico.
 * Start it on its own with:
 *   java stubs/reportserver/ReportServer.java 8089 target/report-server
 */
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ReportServer {

    /**
     * The speed test's transfers go in chunks of this size, at this many bytes a millisecond (about
     * 8 MB/s a connection), as a link would limit them.
     */
    private static final int CHUNK = 8 * 1024;
    private static final long BYTES_PER_MS = 8 * 1024;

    /**
     * The HTTP ping's small file: a 1x1 GIF.
     */
    private static final byte[] SMALL_FILE = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0,
            0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0,
            0, 2, 2, 0x44, 1, 0, 0x3B};

    private final HttpServer server;
    private final ExecutorService connections = Executors.newCachedThreadPool();
    private final File folder;
    private int received;
    private final List<String> speedTestRequests = Collections.synchronizedList(new ArrayList<String>());

    public ReportServer(int port, File folder) throws IOException {
        this.folder = folder;
        new File(folder, "messages").mkdirs();
        new File(folder, "configs").mkdirs();
        new File(folder, "tasks").mkdirs();
        new File(folder, "feedback").mkdirs();
        received = countFiles("messages");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Services/StoreMessage/PostPlain", this::store);
        server.createContext("/mobile_clients/configs/android/", exchange -> serve(exchange, "configs"));
        server.createContext("/mobile_clients/tasks/android/", exchange -> serve(exchange, "tasks"));
        server.createContext("/Services/Feedback/s2", this::feedback);
        // The connection set-up test's URL (core.conntest.url): a small image, as the HTTP ping's.
        server.createContext("/favicon.ico", exchange -> reply(exchange, 200, SMALL_FILE));
        server.createContext("/testfolder/", this::speedTestFile);
        server.createContext("/testpage_km/", this::testPage);
        // The speed test's connections are served side by side.
        server.setExecutor(connections);
    }

    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("report server on 127.0.0.1:" + args[0] + ", folder " + args[1]);
    }

    public ReportServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        connections.shutdownNow();
    }

    public File getFolder() {
        return folder;
    }

    /**
     * The messages received so far, oldest first.
     */
    public synchronized File[] getMessages() {
        File[] messages = new File[received];
        for (int i = 0; i < received; i++) {
            messages[i] = new File(folder, "messages/" + (i + 1) + ".txt");
        }
        return messages;
    }

    private synchronized void store(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new byte[0]);
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        File file = new File(folder, "messages/" + (received + 1) + ".txt");
        Files.write(file.toPath(), body);
        received++;
        StringBuilder answer = new StringBuilder("{\"status\":100,\"length\":").append(file.length());
        long config = newestId("configs");
        if (config >= 0) {
            answer.append(",\"config\":").append(config);
        }
        long taskDef = newestId("tasks");
        if (taskDef >= 0) {
            answer.append(",\"taskdef\":").append(taskDef);
        }
        reply(exchange, 200, answer.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange, String kind) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, kind + "/" + path.substring(path.lastIndexOf('/') + 1));
        if (file.isFile()) {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private void feedback(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String params;
        try {
            params = new String(Base64.getDecoder().decode(query.substring(16)), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        double lat = 0;
        double lon = 0;
        for (String pair : params.split(";")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue[0].equals("lat")) {
                lat = Double.parseDouble(keyValue[1]);
            } else if (keyValue[0].equals("lon")) {
                lon = Double.parseDouble(keyValue[1]);
            }
        }
        File entries = new File(folder, String.format(Locale.ROOT, "feedback/%.1f_%.1f.json", lat, lon));
        String answer = entries.isFile()
                ? "{\"res\":1,\"fbk\":" + new String(Files.readAllBytes(entries.toPath()), StandardCharsets.UTF_8) + "}"
                : "{\"res\":0,\"fbk\":[]}";
        reply(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The speed test's requests so far ("GET /testfolder/smallfile.gif"), oldest first.
     */
    public List<String> getSpeedTestRequests() {
        return speedTestRequests;
    }

    /**
     * GET testvec_<n>.bin: n KiB of data (the download). POST ds3jhgs7_0<1-4>.php: reads what is
     * posted and answers how many bytes came (the upload). GET smallfile.gif: the HTTP ping's file.
     * A client that stops reading or writing ends its transfer.
     */
    private void speedTestFile(HttpExchange exchange) throws IOException {
        speedTestRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        String name = exchange.getRequestURI().getPath().substring("/testfolder/".length());
        byte[] buffer = new byte[CHUNK];
        long start = System.nanoTime();
        try {
            if (name.matches("testvec_\\d+\\.bin")) {
                long size = Long.parseLong(name.substring(8, name.length() - 4)) * 1024L;
                exchange.sendResponseHeaders(200, size);
                try (OutputStream out = exchange.getResponseBody()) {
                    for (long sent = 0; sent < size; sent += CHUNK) {
                        out.write(buffer, 0, (int) Math.min(CHUNK, size - sent));
                        keepRate(sent, start);
                    }
                }
            } else if (name.matches("ds3jhgs7_0[1-4]\\.php") && "POST".equals(exchange.getRequestMethod())) {
                long count = 0;
                try (InputStream in = exchange.getRequestBody()) {
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        count += n;
                        keepRate(count, start);
                    }
                }
                reply(exchange, 200, String.valueOf(count).getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("smallfile.gif")) {
                exchange.getResponseHeaders().set("Content-Type", "image/gif");
                reply(exchange, 200, SMALL_FILE);
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client ended the transfer
        } finally {
            exchange.close();
        }
    }

    /**
     * Waits until the bytes moved since start (System.nanoTime) keep to the link's rate.
     */
    private static void keepRate(long bytes, long start) throws InterruptedException {
        long wait = start + bytes * 1000000L / BYTES_PER_MS - System.nanoTime();
        if (wait > 0) {
            Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
        }
    }

    /**
     * The web test page: a small HTML page with the HTTP ping's image.
     */
    private void testPage(HttpExchange exchange) throws IOException {
        speedTestRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        reply(exchange, 200, ("<!DOCTYPE html><html><head><title>Speed test page</title></head><body>"
                + "<h1>Speed test page</h1><img src=\"/testfolder/smallfile.gif\" alt=\"\"></body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The largest numeric id among the files of the kind, or -1 if there is none.
     */
    private long newestId(String kind) {
        long newest = -1;
        String[] names = new File(folder, kind).list();
        for (String name : names == null ? new String[0] : names) {
            try {
                newest = Math.max(newest, Long.parseLong(name.substring(0, name.indexOf('.'))));
            } catch (RuntimeException e) {
                // not one of the server's files
            }
        }
        return newest;
    }

    private int countFiles(String kind) {
        String[] names = new File(folder, kind).list();
        return names == null ? 0 : names.length;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
