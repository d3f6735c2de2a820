package com.fentetor.tv;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads pictures off the main thread into views, with a small memory cache. */
class MediaImages {
    private final ExecutorService pool = Executors.newFixedThreadPool(2); private final Handler main = new Handler(Looper.getMainLooper()); private final LruCache<String, Bitmap> cache;
    MediaImages(Context context) { cache = new LruCache<String, Bitmap>(((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 64) { @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); } }; }
    /**
     * The view remembers the address it was last asked for, so a reused view never gets an older
     * picture. loaded (may be null) runs on the main thread once the picture shows.
     */
    void load(ImageView view, String url, Runnable loaded) {
        view.setTag(url); if (url == null || url.isEmpty()) return;
        Bitmap hit = cache.get(url); if (hit != null) { view.setImageBitmap(hit); if (loaded != null) loaded.run(); return; }
        pool.execute(() -> {
            Bitmap bitmap = null; try { HttpURLConnection c = Remote.open(url); try (InputStream in = c.getInputStream()) { bitmap = BitmapFactory.decodeStream(in); } finally { c.disconnect(); } } catch (Exception ignored) {}
            Bitmap result = bitmap; if (result != null) main.post(() -> { cache.put(url, result); if (!url.equals(view.getTag())) return; view.setImageBitmap(result); if (loaded != null) loaded.run(); });
        });
    }
    void close() { pool.shutdownNow(); }
}
