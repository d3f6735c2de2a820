package com.fentetor.tv;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Random;
import java.util.function.BiConsumer;

/**
 * The section campaign shown before a section opens: only while ads are on, as often as
 * probabilityPercent says, and not again within GAP of the last one (kept in the preferences).
 */
final class SectionAds {
    static final long GAP = 10L * 60L * 1000L;
    private final Activity activity; private final PreRoll layer; private final SharedPreferences kept; private final Random random = new Random();
    private ExperienceConfig.Ads ads = ExperienceConfig.defaults().ads;
    SectionAds(Activity activity, boolean tv, MediaImages images, SharedPreferences kept) { this.activity = activity; this.kept = kept; layer = new PreRoll(activity, images); }
    void configure(ExperienceConfig.Ads ads, BiConsumer<String, Map<String, String>> sink) { this.ads = ads; layer.events(sink); }
    void enter(ContentCatalog content, Runnable open) {
        long now = System.currentTimeMillis(); ContentCatalog.Campaign campaign = content.activeCampaign("section", now);
        if (campaign == null || !ads.enabled || random.nextInt(100) >= ads.probabilityPercent || now - kept.getLong("section_ad_at", 0) < GAP) { open.run(); return; }
        kept.edit().putLong("section_ad_at", now).apply(); layer.show(activity.findViewById(android.R.id.content), campaign, open);
    }
    boolean active() { return layer.active(); }
    /** Back: true when a campaign was on screen and took the key. */
    boolean skip() { if (!layer.active()) return false; layer.skip(); return true; }
    void cancel() { layer.cancel(); }
}
