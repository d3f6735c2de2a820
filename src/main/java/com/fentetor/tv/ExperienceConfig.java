/*
 * Parses the server's experience JSON into the campaign switch with its percent, a list of timed
 * notices, and support contacts as label/value pairs. Every section is optional, and absent ones
 * fall back to the same values defaults() uses. activeNotices filters notices with the same window
 * rule as campaigns.
 */
package com.fentetor.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The server's switches for the campaigns, its notices and the support contacts. */
final class ExperienceConfig {
    /**
     * Each contact array holds the label at index 0 and the value at index 1.
     */
    final Ads ads; final List<Notice> notices; final List<String[]> contacts;
    ExperienceConfig(Ads ads, List<Notice> notices, List<String[]> contacts) { this.ads = ads; this.notices = notices; this.contacts = contacts; }
    /** Before the server has answered: campaigns off, no notice, no contact. */
    static ExperienceConfig defaults() { return new ExperienceConfig(new Ads(false, 0), Collections.emptyList(), Collections.emptyList()); }
    List<Notice> activeNotices(long now) { List<Notice> out = new ArrayList<>(); for (Notice n : notices) if (ContentCatalog.within(n.start, n.end, now)) out.add(n); return out; }
    static ExperienceConfig parse(String body) throws Exception {
        JSONObject json = new JSONObject(body), a = json.optJSONObject("ads"); List<Notice> notices = new ArrayList<>(); List<String[]> contacts = new ArrayList<>();
        // Notices need title and message. level defaults to "info", and a missing start or end is
        // 0, leaving that side open.
        JSONArray n = json.optJSONArray("notices"); for (int i = 0; n != null && i < n.length(); i++) { JSONObject o = n.getJSONObject(i); notices.add(new Notice(o.getString("title"), o.getString("message"), o.optString("level", "info"), o.optLong("start"), o.optLong("end"))); }
        // A contact missing its label or value throws and fails the whole parse, not just that
        // entry.
        JSONArray s = json.optJSONArray("support"); for (int i = 0; s != null && i < s.length(); i++) contacts.add(new String[]{s.getJSONObject(i).getString("label"), s.getJSONObject(i).getString("value")});
        // Without an ads object, campaigns stay off at 0 percent. With one, a missing enabled
        // reads false and a missing percent reads 0.
        return new ExperienceConfig(a == null ? new Ads(false, 0) : new Ads(a.optBoolean("enabled"), a.optInt("probabilityPercent")), notices, contacts);
    }
    static final class Ads { final boolean enabled; final int probabilityPercent; Ads(boolean enabled, int probabilityPercent) { this.enabled = enabled; this.probabilityPercent = probabilityPercent; } }
    static final class Notice {
        final String title, message, level; final long start, end;
        Notice(String title, String message, String level, long start, long end) { this.title = title; this.message = message; this.level = level; this.start = start; this.end = end; }
    }
}
