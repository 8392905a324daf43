/*
 * Stand-in for the radio medium's own server, which can't be had here. It listens on 127.0.0.1 at
 * the port that the app's appConfigURL* settings name and serves the medium's data from the files
 * in stubs/data (config JSON, recordings JSON, logo, legal and section pages). Its mail endpoint
 * does the real work: it checks each posted contact message, keeps the valid ones in memory and
 * answers "OK" or a short error text. Tests change what it serves through serve() and fail().
 */
package stubs;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediumServer {

    public static final int PORT = 18080;
    private static final String[] MAIL_FIELDS = {"tipo", "id", "name", "email", "country", "message"};

    private final HttpServer server;
    private final Path data;
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();

    private MediumServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1:PORT with the files of the given folder. */
    public static MediumServer start(Path data) throws IOException {
        return new MediumServer(data);
    }

    /** Starts it with stubs/data under the current folder (the project's). */
    public static MediumServer start() throws IOException {
        return start(Paths.get("stubs", "data"));
    }

    public void stop() {
        server.stop(0);
    }

    /** Serves body at path instead of the file, until reset. */
    public void serve(String path, String body) {
        served.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers 500 at path, until reset. */
    public void fail(String path) {
        failing.add(path);
    }

    public void reset() {
        served.clear();
        failing.clear();
        messages.clear();
    }

    /** The contact messages accepted so far, field by field. */
    public List<Map<String, String>> messages() {
        return messages;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (failing.contains(path)) {
                exchange.sendResponseHeaders(500, -1);
            } else if (path.equals("/mail") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer(exchange, 200, "text/plain", mail(body).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] content = served.get(path);
                Path file = data.resolve(path.substring(1)).normalize();
                if (content == null && file.startsWith(data) && Files.isRegularFile(file))
                    content = Files.readAllBytes(file);
                if (content == null)
                    answer(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else
                    answer(exchange, 200, type(path), content);
            }
        } finally {
            exchange.close();
        }
    }

    /** Checks one posted message and keeps it when valid. */
    private String mail(String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        for (String name : MAIL_FIELDS) {
            String value = fields.get(name);
            if (value == null || value.trim().isEmpty()) return "ERROR: falta " + name;
        }
        if (!fields.get("id").equals(medio())) return "ERROR: medio desconocido";
        messages.add(fields);
        return "OK";
    }

    /** The medio of the config currently served. */
    private String medio() throws IOException {
        byte[] config = served.get("/config.json");
        if (config == null) config = Files.readAllBytes(data.resolve("config.json"));
        return JsonParser.parseString(new String(config, StandardCharsets.UTF_8))
                .getAsJsonArray().get(0).getAsJsonObject().get("medio").getAsString();
    }

    private static String type(String path) {
        if (path.endsWith(".json")) return "application/json; charset=utf-8";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
