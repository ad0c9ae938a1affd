/*
 * Stand-in for the maker's report and configuration server, which is not part of this source.
 * It listens on 127.0.0.1 only. It keeps each message the SDK posts to the store URL as a file in
 * messages/ (it cannot decrypt them) and answers {"status":100,"length":<bytes stored>}, plus
 * "config" and "taskdef": the ids of the newest configuration (configs/<id>.cfg) and task file
 * (tasks/<id>.task) that its folder holds. It serves those files at the URLs the SDK's loader asks
 * for. Start it on its own with:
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

public class ReportServer {

    private final HttpServer server;
    private final File folder;
    private int received;

    public ReportServer(int port, File folder) throws IOException {
        this.folder = folder;
        new File(folder, "messages").mkdirs();
        new File(folder, "configs").mkdirs();
        new File(folder, "tasks").mkdirs();
        received = countFiles("messages");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Services/StoreMessage/PostPlain", this::store);
        server.createContext("/mobile_clients/configs/android/", exchange -> serve(exchange, "configs"));
        server.createContext("/mobile_clients/tasks/android/", exchange -> serve(exchange, "tasks"));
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
