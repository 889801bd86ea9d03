// Stand-in for the style server, the app's backend (not in this repository). It runs in the same JVM as the app,
// so that it shares the database stand-in, and listens where the JVM's http.proxyHost and http.proxyPort point,
// so that the app's requests for its server address come here. It keeps the uploaded photo as the result, unstyled.
package styleserver;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StyleServer {
    private static HttpServer server;

    public static void start() throws IOException {
        final File results = Files.createTempDirectory("results").toFile();
        server = HttpServer.create(new InetSocketAddress(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort")), 0);

        // POST /upload?uid=<UID>&style=<n>: the photo's bytes become a result, recorded in the user's downloads
        server.createContext("/upload", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getQuery().split("&")) {
                query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            String name = query.get("uid") + "_" + System.currentTimeMillis() + ".jpg";
            Files.copy(exchange.getRequestBody(), new File(results, name).toPath());

            Map<String, Object> download = new HashMap<>();
            download.put("name", name);
            download.put("styleNum", Long.valueOf(query.get("style")));
            download.put("time", String.valueOf(System.currentTimeMillis() * 10)); // seconds and four more digits
            FirebaseDatabase.getInstance().getReference("test").child(query.get("uid")).child("download").push().setValue(download);
            answer(exchange, 200, name.getBytes());
        });

        // GET /results/<name>: the result's file
        server.createContext("/results/", exchange -> {
            File file = new File(results, exchange.getRequestURI().getPath().substring("/results/".length()));
            if (file.isFile()) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                answer(exchange, 404, "Not found".getBytes());
            }
        });
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
