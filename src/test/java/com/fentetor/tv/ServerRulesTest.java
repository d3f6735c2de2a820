/*
 * Runs the repositories and the updater under Robolectric against the HTTP server Tv starts on
 * port 8085 over a temporary copy of its data. Each result is provoked by editing or deleting
 * files in that copy or by changing what the package manager reports, and finally blocks put files
 * and the server back for later tests.
 */
package com.fentetor.tv;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The repositories' refresh results and the updater's failure kinds, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest extends Tv {
    /**
     * Only the application context is needed; no activity is launched.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    @Test public void refreshNewUnchangedUnreachable() throws Exception {
        // A first refresh returns a catalog of four channels; an unchanged one returns null.
        CatalogRepository catalog = new CatalogRepository(app); assertEquals(4, catalog.refresh().channels.size()); assertNull(catalog.refresh());
        serverDown();
        // An unreachable server throws IOException while load() keeps the last catalog; finally
        // restarts the server.
        try { catalog.refresh(); fail(); } catch (IOException expected) { assertEquals(4, catalog.load().channels.size()); } finally { serverUp(); }
    }
    @Test public void failedFeedKeepsItsItemsAndIsStale() throws Exception {
        NewsRepository news = new NewsRepository(app, false); news.refresh(); Path feed = data.resolve("feeds/desh.xml"); String kept = Files.readString(feed);
        // Only the provider whose feed is missing is stale, and it keeps its earlier items.
        try { Files.delete(feed); NewsCatalog next = news.refresh(); assertFalse(next.providers.get(0).stale); assertTrue(next.providers.get(1).stale); assertEquals("deshBBBB001", next.providers.get(1).items.get(0).videoId); }
        finally { Files.writeString(feed, kept); }
    }
    private static void fails(ReleaseUpdater updater, ReleaseUpdater.Release release, Class<?> type, String text) {
        // Expects both the exception type and a message fragment; the progress callback is
        // ignored.
        try { updater.begin(); updater.download(release, percent -> {}); fail(); } catch (Exception e) { assertTrue(e.toString(), type.isInstance(e) && e.getMessage().contains(text)); }
    }
    @Test public void updateFailureKinds() throws Exception {
        ReleaseUpdater updater = new ReleaseUpdater(app); ReleaseUpdater.Release release = updater.check(); assertEquals(26, release.version);
        // Copies of the release JSON with a wrong checksum, a size one byte short and a size over
        // LIMIT each fail with their own message.
        fails(updater, new ReleaseUpdater.Release(new JSONObject(release.json.toString()).put("sha256", "00")), IOException.class, "checksum");
        fails(updater, new ReleaseUpdater.Release(new JSONObject(release.json.toString()).put("size", release.size - 1)), IOException.class, "size");
        fails(updater, new ReleaseUpdater.Release(new JSONObject(release.json.toString()).put("size", ReleaseUpdater.LIMIT + 1)), IOException.class, "limit");
        // No archive info has been registered yet, so the downloaded file cannot be parsed.
        fails(updater, release, IOException.class, "APK_PARSE");
        // host() gives the app signer 5a17, then the archive is registered as unsigned.
        host(); archive(26, null); fails(updater, release, IOException.class, "APK_SIGNATURE_UNAVAILABLE");
        // The archive claims version 27 while the release says 26.
        archive(27, "5a17"); fails(updater, release, SecurityException.class, "version");
        // After these failures no ready update is kept.
        archive(26, "0bad"); fails(updater, release, SecurityException.class, "signer mismatch"); assertNull(updater.loadReady());
        // host() registers the matching archive again, so the download succeeds and is kept ready.
        host(); updater.download(release, percent -> {}); assertEquals(26, updater.loadReady().version);
        Path file = data.resolve("release.json"); String kept = Files.readString(file);
        // A release naming another package is rejected by check().
        try { Files.writeString(file, kept.replace("com.fentetor.tv", "com.other.tv")); updater.check(); fail(); } catch (SecurityException expected) {} finally { Files.writeString(file, kept); }
    }
}
