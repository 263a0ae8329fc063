// Stand-in for the Atlima API, which these machines can't reach: serves the event and briefing
// JSON of the events under DATA_DIR, as the app's AtlimaService asks for them. Not the real service.
// Run: java stubs/atlima/AtlimaStub.java PORT DATA_DIR, then give the app
// -Datlima.baseUrl=http://127.0.0.1:PORT/api

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class AtlimaStub {
    // Each API path names the file that holds its answer in the event's folder.
    private static final Map<String, String> FILES = Map.of(
            "sports-events", "event.json",
            "briefings", "briefing.json");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path data = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", exchange -> {
            // /api/<kind>/<slug>
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String file = parts.length == 4 ? FILES.get(parts[2]) : null;
            Path json = file == null || parts[3].contains("..") ? null : data.resolve(parts[3]).resolve(file);
            boolean found = json != null && Files.isRegularFile(json);
            byte[] body = found ? Files.readAllBytes(json) : "{\"detail\":\"Not found.\"}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Atlima stand-in on http://127.0.0.1:" + port + "/api serving " + data);
    }
}
