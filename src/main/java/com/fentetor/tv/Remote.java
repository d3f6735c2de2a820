package com.fentetor.tv;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * One file on the app maker's server (server_url) and the last good copy of it in the app's
 * storage. Every repository reads through this; the queues, support and the updater use get/post.
 */
final class Remote {
    interface Parse<T> { T from(String body) throws Exception; }
    final String base; private final String path; private final File file;
    Remote(Context context, String path) { base = context.getString(R.string.server_url); this.path = path; file = new File(context.getFilesDir(), "kept_" + path.replace('/', '_')); }
    static String resolve(String base, String url) { return url == null || url.isEmpty() ? "" : URI.create(base).resolve(url).toString(); }
    String cached() { try { return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null; } catch (IOException e) { return null; } }
    /** The kept copy; without one, the fallback, or (no fallback) the server's copy now. */
    <T> T load(Parse<T> parse, T fallback) throws Exception { String kept = cached(); if (kept != null) try { return parse.from(kept); } catch (Exception ignored) {} if (fallback != null) return fallback; return keep(get(resolve(base, path)), parse); }
    /** The server's copy, or null when it equals the kept one; throws when unreachable or unreadable. */
    <T> T refresh(Parse<T> parse) throws Exception { String body = get(resolve(base, path)); return body.equals(cached()) ? null : keep(body, parse); }
    <T> T keep(String body, Parse<T> parse) throws Exception { T value = parse.from(body); File part = new File(file.getPath() + ".part"); Files.write(part.toPath(), body.getBytes(StandardCharsets.UTF_8)); Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING); return value; }
    static HttpURLConnection open(String url) throws IOException { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(8000); c.setReadTimeout(15000); return c; }
    static String get(String url) throws IOException { return read(open(url)); }
    static String post(String url, String json) throws IOException { HttpURLConnection c = open(url); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); } return read(c); }
    private static String read(HttpURLConnection c) throws IOException {
        try { int code = c.getResponseCode(); if (code / 100 != 2) throw new IOException("HTTP " + code);
            try (InputStream in = c.getInputStream()) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n); return out.toString("UTF-8"); }
        } finally { c.disconnect(); }
    }
}
