/*
 * Holds the own-content list parsed from server JSON: campaigns with placement, art, timing and a
 * time window, own videos with an active flag, and a version policy. Queries filter by placement
 * and window against a caller-given time and keep the server's order, so activeCampaign is simply
 * the first match. empty() stands for no content, with mode "" and version 0.
 */
package com.fentetor.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The app's own campaigns (placement, art, timing, window), its own videos and the TV version policy. */
final class ContentCatalog {
    final List<Campaign> campaigns; final List<Video> videos; final Policy tvPolicy;
    ContentCatalog(List<Campaign> campaigns, List<Video> videos, Policy tvPolicy) { this.campaigns = campaigns; this.videos = videos; this.tvPolicy = tvPolicy; }
    static ContentCatalog empty() { return new ContentCatalog(Collections.emptyList(), Collections.emptyList(), new Policy("", 0)); }
    /** A start or end of 0 leaves that side of the window open; the end itself is outside. */
    static boolean within(long start, long end, long now) { return (start == 0 || now >= start) && (end == 0 || now < end); }
    List<Campaign> activeCampaigns(String placement, long now) { List<Campaign> out = new ArrayList<>(); for (Campaign c : campaigns) if (c.placement.equals(placement) && within(c.start, c.end, now)) out.add(c); return out; }
    /**
     * Returns null when nothing is active for that placement.
     */
    Campaign activeCampaign(String placement, long now) { List<Campaign> active = activeCampaigns(placement, now); return active.isEmpty() ? null : active.get(0); }
    List<Video> activeVideos() { List<Video> out = new ArrayList<>(); for (Video v : videos) if (v.active) out.add(v); return out; }
    static ContentCatalog parse(String body, String base) throws Exception {
        JSONObject json = new JSONObject(body); List<Campaign> campaigns = new ArrayList<>(); List<Video> videos = new ArrayList<>();
        // Campaigns are optional. id and placement are required. seconds defaults to 5 and
        // skipAfter to 0, and a missing start or end reads as 0, leaving that side of the window
        // open.
        JSONArray c = json.optJSONArray("campaigns"); for (int i = 0; c != null && i < c.length(); i++) { JSONObject o = c.getJSONObject(i); campaigns.add(new Campaign(o.getString("id"), o.getString("placement"), Remote.resolve(base, o.optString("image")), Remote.resolve(base, o.optString("video")), o.optInt("seconds", 5), o.optInt("skipAfter", 0), o.optLong("start"), o.optLong("end"))); }
        // Videos need id, title and url. type defaults to "mp4" and active to true, so only an
        // explicit false hides a video from activeVideos.
        JSONArray v = json.optJSONArray("videos"); for (int i = 0; v != null && i < v.length(); i++) { JSONObject o = v.getJSONObject(i); videos.add(new Video(o.getString("id"), o.getString("title"), Remote.resolve(base, o.getString("url")), o.optString("type", "mp4"), Remote.resolve(base, o.optString("poster")), o.optBoolean("active", true))); }
        JSONObject p = json.optJSONObject("tvPolicy");
        // A missing tvPolicy, or one without these fields, gives mode "" and minVersionCode 0.
        return new ContentCatalog(campaigns, videos, p == null ? new Policy("", 0) : new Policy(p.optString("mode"), p.optInt("minVersionCode")));
    }
    static final class Policy { final String mode; final int minVersionCode; Policy(String mode, int minVersionCode) { this.mode = mode; this.minVersionCode = minVersionCode; } }
    static final class Campaign {
        final String id, placement, imageUrl, videoUrl; final int seconds, skipAfter; final long start, end;
        Campaign(String id, String placement, String imageUrl, String videoUrl, int seconds, int skipAfter, long start, long end) { this.id = id; this.placement = placement; this.imageUrl = imageUrl; this.videoUrl = videoUrl; this.seconds = seconds; this.skipAfter = skipAfter; this.start = start; this.end = end; }
    }
    static final class Video {
        final String id, title, url, type, posterUrl; final boolean active;
        Video(String id, String title, String url, String type, String posterUrl, boolean active) { this.id = id; this.title = title; this.url = url; this.type = type; this.posterUrl = posterUrl; this.active = active; }
    }
}
