/*
 * Stand-in for the app maker's server, for runs and tests on this machine (not the real server).
 * GET serves the files under the data folder; in .json and .xml files each ${now-Nh} becomes the
 * time N hours before now (ISO 8601 in .xml, epoch ms in .json), so feeds stay inside their windows.
 * POST records the path and body and answers {"ok":true,"id":N}; GET /posted lists what was posted.
 * Run: java stubs/StubServer.java [port] [data folder]   (defaults 8085, stubs/data)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern TIME = Pattern.compile("\\$\\{now-(\\d+)h}");
    private static final List<String> posted = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8085, Path.of(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("stand-in server on http://127.0.0.1:" + (args.length > 0 ? args[0] : "8085") + "/");
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        server.createContext("/", exchange -> { try { answer(exchange, data); } finally { exchange.close(); } });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int id;
            synchronized (posted) { posted.add("{\"path\":\"" + path + "\",\"body\":" + body + "}"); id = posted.size(); }
            send(exchange, 200, "application/json", ("{\"ok\":true,\"id\":" + id + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("posted")) { synchronized (posted) { send(exchange, 200, "application/json", ("[" + String.join(",", posted) + "]").getBytes(StandardCharsets.UTF_8)); } return; }
        Path file = data.resolve(path).normalize();
        if (!file.startsWith(data.normalize()) || !Files.isRegularFile(file)) { send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
        byte[] bytes = Files.readAllBytes(file);
        if (path.endsWith(".json") || path.endsWith(".xml")) bytes = times(new String(bytes, StandardCharsets.UTF_8), path.endsWith(".xml")).getBytes(StandardCharsets.UTF_8);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), bytes.length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            byte[] rest = new byte[bytes.length - from]; System.arraycopy(bytes, from, rest, 0, rest.length);
            send(exchange, 206, type(path), rest);
        } else send(exchange, 200, type(path), bytes);
    }

    private static String times(String text, boolean iso) {
        Matcher m = TIME.matcher(text); StringBuilder out = new StringBuilder(); long now = System.currentTimeMillis();
        while (m.find()) { long at = now - Long.parseLong(m.group(1)) * 3_600_000L; m.appendReplacement(out, iso ? Instant.ofEpochMilli(at).toString() : String.valueOf(at)); }
        return m.appendTail(out).toString();
    }

    private static String type(String path) {
        return path.endsWith(".json") ? "application/json" : path.endsWith(".xml") ? "application/atom+xml" : path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
            : path.endsWith(".ts") ? "video/mp2t" : path.endsWith(".mp4") ? "video/mp4" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
