/*
 * Carries a release from the server to Android's installer. check() reads release.json and rejects
 * another package name; it rewrites apk to an absolute URL, so the stored JSON stays usable after
 * a restart. download() streams to files/updates/update.apk while hashing and capping the size,
 * then verify() compares the archive with the installed app, and only then is the release JSON
 * saved as "ready". loadReady() restores that state while it is still newer and the file still
 * exists. cancel() may come from another thread while download() blocks; begin() must reset it
 * before the next attempt. install() needs allowed(), or else requestPermission().
 */
package com.fentetor.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.IntConsumer;

/**
 * Finds a newer release on the server, downloads its APK into the app's own storage, checks size,
 * SHA-256, package, version and signers against the installed app, and hands it to Android's
 * installer. A verified download is remembered across restarts.
 */
final class ReleaseUpdater {
    /**
     * 200 MiB, i.e. 209,715,200 bytes; a release declaring more is refused before any connection.
     */
    static final long LIMIT = 200L * 1024 * 1024;
    private final Context context; private final SharedPreferences kept; private final String base; private final File apk;
    /**
     * Volatile so that a cancel() from another thread is seen by the copying loop, and the open
     * connection can be disconnected from there.
     */
    private volatile boolean cancelled; private volatile HttpURLConnection connection;
    ReleaseUpdater(Context context) { this.context = context; kept = context.getSharedPreferences("updates", Context.MODE_PRIVATE); base = context.getString(R.string.server_url); apk = new File(new File(context.getFilesDir(), "updates"), "update.apk"); }
    /**
     * If the own package cannot be found, Long.MAX_VALUE makes every release look not newer.
     */
    private long installed() { try { return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode(); } catch (PackageManager.NameNotFoundException e) { return Long.MAX_VALUE; } }
    /** A release above this app's version, or null; SecurityException when it names another package. */
    Release check() throws Exception {
        JSONObject json = new JSONObject(Remote.get(Remote.resolve(base, "release.json")));
        if (!context.getPackageName().equals(json.getString("package"))) throw new SecurityException("release names another package");
        // versionCode must be strictly greater: an equal version returns null.
        json.put("apk", Remote.resolve(base, json.getString("apk"))); Release release = new Release(json); return release.version > installed() ? release : null;
    }
    /**
     * A ready entry whose version is no longer above the installed one (for example once the
     * update is in place), or whose file is gone, is removed together with the file.
     */
    Release loadReady() throws Exception { String ready = kept.getString("ready", null); if (ready == null) return null; Release release = new Release(new JSONObject(ready)); if (release.version > installed() && apk.exists()) return release; kept.edit().remove("ready").apply(); apk.delete(); return null; }
    /**
     * Without this reset, an earlier cancel() would stop the next download at its first chunk.
     */
    void begin() { cancelled = false; }
    /**
     * Copying to a local guards against download's finally clearing the field between the check
     * and disconnect(); disconnecting unblocks a pending read.
     */
    void cancel() { cancelled = true; HttpURLConnection c = connection; if (c != null) c.disconnect(); }
    /** Progress in percent while the bytes come, then -1 while Android reads the archive. */
    void download(Release release, IntConsumer progress) throws Exception {
        // Clearing "ready" and the old file first means a failed or cancelled download can never
        // leave a stale verified state behind.
        kept.edit().remove("ready").apply(); apk.getParentFile().mkdirs(); apk.delete();
        try {
            if (release.size > LIMIT) throw new IOException("APK size over the limit");
            HttpURLConnection c = Remote.open(release.url); connection = c; long got = 0; MessageDigest sha = MessageDigest.getInstance("SHA-256");
            try {
                if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
                // An unknown length (-1) passes here; the loop still enforces the declared size.
                if (c.getContentLengthLong() > release.size) throw new IOException("APK size over the release's");
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[65536]; int shown = -1;
                    // Progress is reported only when the whole percent changes: 32 MiB of a 64 MiB
                    // release gives 50. A chunk that pushes the total past the declared size
                    // aborts before it is hashed or written.
                    for (int n; (n = in.read(buffer)) > 0;) { if (cancelled) break; got += n; if (got > release.size) throw new IOException("APK size over the release's"); sha.update(buffer, 0, n); out.write(buffer, 0, n); int percent = (int) (got * 100 / release.size); if (percent != shown) progress.accept(shown = percent); }
                }
            } catch (IOException e) { if (!cancelled) throw e; } finally { connection = null; c.disconnect(); }
            // When cancelled, the IOException raised by disconnecting was swallowed above; it
            // becomes an InterruptedIOException here, and the outer catch deletes the partial
            // file.
            if (cancelled) throw new InterruptedIOException("download cancelled");
            if (got != release.size) throw new IOException("APK size under the release's");
            // Each byte becomes two lowercase hex digits; the comparison below ignores case, so an
            // uppercase sha256 in the release also matches.
            StringBuilder hex = new StringBuilder(); for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equalsIgnoreCase(release.sha256)) throw new IOException("APK checksum mismatch");
            // The -1 goes out before verify() because parsing the archive can take a while.
            // "ready" is written only after every check passes.
            progress.accept(-1); verify(release); kept.edit().putString("ready", release.json.toString()).apply();
        } catch (Exception e) { apk.delete(); throw e; }
    }
    /**
     * Any failure here propagates to download()'s catch, which deletes the file.
     */
    private void verify(Release release) throws IOException {
        PackageManager pm = context.getPackageManager(); PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null) throw new IOException("APK_PARSE");
        if (archive.signingInfo == null) throw new IOException("APK_SIGNATURE_UNAVAILABLE");
        // The archive's version must equal the announced one exactly, not merely exceed the
        // installed one.
        if (!context.getPackageName().equals(archive.packageName) || archive.getLongVersionCode() != release.version) throw new SecurityException("APK is another package or version");
        PackageInfo own; try { own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES); } catch (PackageManager.NameNotFoundException e) { throw new SecurityException("signer mismatch"); }
        // Signers are compared as sets, so order does not matter, but every certificate must match
        // on both sides.
        if (own.signingInfo == null || !new HashSet<>(Arrays.asList(own.signingInfo.getApkContentsSigners())).equals(new HashSet<>(Arrays.asList(archive.signingInfo.getApkContentsSigners())))) throw new SecurityException("signer mismatch");
    }
    boolean allowed() { return context.getPackageManager().canRequestPackageInstalls(); }
    void requestPermission(Activity activity) { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); }
    /**
     * The content URI uses the FileProvider authority package name + ".files", with a read grant
     * for the installer.
     */
    void install(Activity activity) { activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", apk), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); }

    /**
     * The parsed fields plus the source JSON, which download() stores as "ready" and loadReady()
     * rebuilds from. Only notes is optional; any other missing key throws.
     */
    static final class Release {
        final int version; final long size; final String name, notes, url, sha256; final JSONObject json;
        Release(JSONObject json) throws Exception { this.json = json; version = json.getInt("versionCode"); name = json.getString("versionName"); notes = json.optString("notes"); url = json.getString("apk"); size = json.getLong("size"); sha256 = json.getString("sha256"); }
    }
}
