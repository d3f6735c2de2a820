/*
 * Shows a campaign overlay and runs a continuation once it is gone. show() builds a black
 * full-screen layer holding the clip or the picture and a corner countdown, attaches it to the
 * given root and starts the once-a-second tick on the main looper. Every exit (the tick reaching
 * the campaign's length, skip, continueWithoutSkip, cancel) goes through end(). end() stops the
 * tick, detaches the layer, consumes the continuation and runs it unless cancelled. A non-null
 * layer is the single "on screen" state that each entry point checks.
 */
package com.fentetor.tv;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Map;
import java.util.function.BiConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * One of the app's own campaigns laid over the screen (its clip, else its picture) with a
 * countdown; then runs when it ends. Reports ad_shown, ad_skipped and ad_completed to the sink.
 */
final class PreRoll {
    /**
     * The tick is posted to and removed from this main-looper handler, so countdown text changes
     * happen on the UI thread.
     */
    private final Activity activity; private final MediaImages images; private final Handler main = new Handler(Looper.getMainLooper());
    private BiConsumer<String, Map<String, String>> sink = (name, tags) -> {};
    /**
     * Set by show() and cleared by end(); campaign and startedAt stay stale after end, which is
     * harmless because every reader first checks layer.
     */
    private FrameLayout layer; private TextView count; private ContentCatalog.Campaign campaign; private Runnable then; private long startedAt;
    PreRoll(Activity activity, MediaImages images) { this.activity = activity; this.images = images; }
    void events(BiConsumer<String, Map<String, String>> sink) { this.sink = sink; }
    void show(ViewGroup root, ContentCatalog.Campaign campaign, Runnable then) {
        // cancel() first drops an earlier overlay with no event and without running its
        // continuation. Uptime is used so a change of the wall clock cannot shorten or stretch the
        // countdown.
        cancel(); this.campaign = campaign; this.then = then; startedAt = SystemClock.uptimeMillis();
        // Clickable and focusable so touches and remote keys stop here instead of reaching the
        // views underneath.
        layer = new FrameLayout(activity); layer.setBackgroundColor(Color.BLACK); layer.setClickable(true); layer.setFocusable(true);
        // An empty videoUrl selects the picture branch below.
        if (!campaign.videoUrl.isEmpty()) { VideoView clip = new VideoView(activity); clip.setVideoURI(Uri.parse(campaign.videoUrl)); clip.start(); layer.addView(clip, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER)); }
        else { ImageView art = new ImageView(activity); art.setScaleType(ImageView.ScaleType.FIT_CENTER); images.load(art, campaign.imageUrl, null); layer.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); }
        count = Ui.text(activity, "", 18, Ui.WHITE, true); count.setBackground(Ui.shape(activity, Ui.PANEL, Ui.GOLD)); int p = Ui.dp(activity, 12); count.setPadding(p, p, p, p);
        FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT); corner.setMargins(p * 2, p * 2, p * 2, 0); layer.addView(count, corner);
        // Running tick once right away fills the badge immediately instead of leaving it blank for
        // the first second.
        root.addView(layer, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)); layer.requestFocus(); sink.accept("ad_shown", AdEventQueue.tags(campaign)); tick.run();
    }
    /**
     * Whole seconds, truncated: 2,999 ms since start counts as 2.
     */
    private int passed() { return (int) ((SystemClock.uptimeMillis() - startedAt) / 1000); }
    private final Runnable tick = new Runnable() { public void run() {
        // With seconds = 15 the overlay ends itself as ad_completed on the tick where 15 whole
        // seconds have passed.
        if (layer == null) return; int passed = passed(); if (passed >= campaign.seconds) { end("ad_completed", true); return; }
        // With seconds 15, skipAfter 5 and 2 seconds passed, the badge shows 13 left and 3 until
        // skipping. Once wait reaches 0 or less, it shows the Back hint instead.
        int wait = campaign.skipAfter - passed; count.setText("প্রচার • " + (campaign.seconds - passed) + (wait > 0 ? "  •  " + wait + " সেকেন্ড পর এড়ানো যাবে" : "  •  Back চাপলে এড়িয়ে যান")); main.postDelayed(this, 1000);
    } };
    boolean active() { return layer != null; }
    /** Ends it early, once its skip-after seconds have passed. */
    void skip() { if (layer != null && passed() >= campaign.skipAfter) end("ad_skipped", true); }
    /**
     * Ends with no event reported but still runs the continuation.
     */
    void continueWithoutSkip() { if (layer != null) end(null, true); }
    /**
     * Ends with no event and never runs the continuation.
     */
    void cancel() { if (layer != null) end(null, false); }
    private void end(String event, boolean run) {
        if (event != null) sink.accept(event, AdEventQueue.tags(campaign)); main.removeCallbacks(tick);
        // layer and then are cleared before next runs, so active() is already false inside it. A
        // show() called from next also keeps its own new continuation.
        if (layer.getParent() != null) ((ViewGroup) layer.getParent()).removeView(layer); layer = null; Runnable next = then; then = null; if (run && next != null) next.run();
    }
}
