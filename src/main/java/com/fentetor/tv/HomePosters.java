/*
 * Shows the home_banner campaigns active at construction in one focusable frame and rotates them
 * on the main looper. events() installs the reporting sink and shows the first poster; until then
 * nothing appears and nothing is reported. foreground() starts or stops the rotation, and close()
 * stops it and removes any open preview. A press lays a full-screen preview over the activity's
 * content view, which closePreview() removes, returning focus to the strip.
 */
package com.fentetor.tv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * The strip of home_banner posters on the live home, turning every TURN ms while in front. A press
 * opens the poster large over the screen. Reports ad_shown (once a poster) and ad_opened.
 */
final class HomePosters {
    static final long TURN = 8000L;
    private final Activity activity; private final boolean tv; private final MediaImages images; private final List<ContentCatalog.Campaign> posters;
    /**
     * shown holds campaign ids already reported as ad_shown, so each id is reported once per
     * instance however often the rotation returns to it.
     */
    private final FrameLayout frame; private final ImageView art; private final Handler main = new Handler(Looper.getMainLooper()); private final Set<String> shown = new HashSet<>();
    /**
     * sink starts as a no-op. index is the poster on screen, and preview is non-null only while
     * the large view is open.
     */
    private BiConsumer<String, Map<String, String>> sink = (name, tags) -> {}; private int index; private boolean turning; private FrameLayout preview;
    HomePosters(Activity activity, boolean tv, MediaImages images, ContentCatalog content) {
        // The poster list is fixed here, so campaigns whose window opens or closes later are not
        // picked up until a new instance is built.
        this.activity = activity; this.tv = tv; this.images = images; posters = content.activeCampaigns("home_banner", System.currentTimeMillis());
        frame = new FrameLayout(activity); frame.setFocusable(true); frame.setBackground(Ui.focus(activity)); int p = Ui.dp(activity, 4); frame.setPadding(p, p, p, p); frame.setContentDescription("প্রচার");
        art = new ImageView(activity); art.setScaleType(ImageView.ScaleType.CENTER_CROP); frame.addView(art, new FrameLayout.LayoutParams(MATCH_PARENT, Ui.dp(activity, tv ? 120 : 90))); frame.setOnClickListener(v -> open());
    }
    void events(BiConsumer<String, Map<String, String>> sink) { this.sink = sink; show(0); }
    View view() { return frame; }
    /**
     * Wraps by modulo, so with 3 posters show(3) shows index 0. The picture loads asynchronously,
     * while ad_shown is sent at once.
     */
    private void show(int i) { if (posters.isEmpty()) return; index = i % posters.size(); ContentCatalog.Campaign c = posters.get(index); images.load(art, c.imageUrl, null); if (shown.add(c.id)) sink.accept("ad_shown", AdEventQueue.tags(c)); }
    /**
     * Re-posts itself every TURN ms while turning is set. Checking turning first lets a run that
     * was already queued end quietly.
     */
    private final Runnable turn = new Runnable() { public void run() { if (!turning) return; show(index + 1); main.postDelayed(this, TURN); } };
    /**
     * Rotation runs only with two or more posters. Removing pending callbacks first keeps repeated
     * calls from stacking timers.
     */
    void foreground(boolean on) { turning = on && posters.size() > 1; main.removeCallbacks(turn); if (turning) main.postDelayed(turn, TURN); }
    private void open() {
        // Does nothing while a preview is open, so repeated presses add only one overlay.
        // ad_opened is sent on every opening.
        if (posters.isEmpty() || preview != null) return; ContentCatalog.Campaign c = posters.get(index); sink.accept("ad_opened", AdEventQueue.tags(c));
        preview = new FrameLayout(activity); preview.setBackgroundColor(Color.argb(235, 0, 0, 0)); preview.setClickable(true); preview.setFocusable(true);
        ImageView big = new ImageView(activity); big.setScaleType(ImageView.ScaleType.FIT_CENTER); images.load(big, c.imageUrl, null); preview.addView(big, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        preview.addView(Ui.text(activity, "Back চাপলে বন্ধ হবে", tv ? 16 : 13, Ui.MUTED, false), new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(preview, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)); preview.requestFocus();
    }
    /** True when a large poster was open. */
    boolean closePreview() { if (preview == null) return false; ((ViewGroup) preview.getParent()).removeView(preview); preview = null; frame.requestFocus(); return true; }
    /**
     * Clearing turning also stops a run that is already dispatched from re-posting itself.
     */
    void close() { turning = false; main.removeCallbacks(turn); closePreview(); }
}
