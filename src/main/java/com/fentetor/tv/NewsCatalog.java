/*
 * Models providers with their video items and the time the list was assembled. feed() reads one
 * provider's Atom feed into items. json() writes the whole catalog and parse() reads that same
 * shape back, so the two must stay in step. Staleness is tracked twice: a per-provider flag set
 * when its feed failed, and stale(), which compares updatedAtMillis with a given time. Item lists
 * returned by the queries are sorted newest first.
 */
package com.fentetor.tv;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** News or movie providers with the items of their official video feeds, as last received. */
final class NewsCatalog {
    /** A list older than this reads as kept rather than fresh. */
    static final long STALE_AFTER = 60L * 60L * 1000L;
    final List<Provider> providers; final long updatedAtMillis; final boolean sourceLimited;
    NewsCatalog(List<Provider> providers, long updatedAtMillis, boolean sourceLimited) { this.providers = providers; this.updatedAtMillis = updatedAtMillis; this.sourceLimited = sourceLimited; }
    static NewsCatalog empty() { return new NewsCatalog(Collections.emptyList(), 0, false); }
    /**
     * An updatedAtMillis of 0, as in empty(), is never stale. A list updated 61 minutes ago gives
     * 3,660,000 > 3,600,000, so it is stale.
     */
    boolean stale(long now) { return updatedAtMillis != 0 && now - updatedAtMillis > STALE_AFTER; }
    /**
     * Long.MAX_VALUE as the window lets every item through, so all providers' items are merged and
     * then sorted newest first.
     */
    List<Item> allMovies(long now) { List<Item> all = new ArrayList<>(); for (Provider p : providers) all.addAll(p.recentItems(now, Long.MAX_VALUE)); return newestFirst(all); }
    /**
     * Sorts in place and returns the same list.
     */
    private static List<Item> newestFirst(List<Item> items) { items.sort((a, b) -> Long.compare(b.publishedAtMillis, a.publishedAtMillis)); return items; }

    static final class Provider {
        final String id, name; final boolean stale; final List<Item> items;
        Provider(String id, String name, boolean stale, List<Item> items) { this.id = id; this.name = name; this.stale = stale; this.items = items; }
        /**
         * The default window is 24 hours. The test is strict, so an item exactly 24 hours old is
         * left out, while an item dated in the future always passes.
         */
        List<Item> recentItems(long now) { return recentItems(now, 24L * 60L * 60L * 1000L); }
        List<Item> recentItems(long now, long window) { List<Item> out = new ArrayList<>(); for (Item i : items) if (now - i.publishedAtMillis < window) out.add(i); return newestFirst(out); }
    }
    static final class Item {
        final String videoId, title, thumbnailUrl; final long publishedAtMillis;
        Item(String videoId, String title, String thumbnailUrl, long publishedAtMillis) { this.videoId = videoId; this.title = title; this.thumbnailUrl = thumbnailUrl; this.publishedAtMillis = publishedAtMillis; }
    }

    /** Entries of an Atom video feed in YouTube's channel-feed shape. */
    static List<Item> feed(String xml, String base) throws Exception {
        // The current entry's fields live in plain locals that are reset at each entry start.
        XmlPullParser x = Xml.newPullParser(); x.setInput(new StringReader(xml)); List<Item> out = new ArrayList<>(); String id = "", title = "", thumb = "", published = ""; boolean entry = false;
        for (int e = x.getEventType(); e != XmlPullParser.END_DOCUMENT; e = x.next()) {
            // Strips any namespace prefix by keeping the text after the first colon, so yt:videoId
            // and media:thumbnail match as videoId and thumbnail.
            String n = x.getName() == null ? "" : x.getName().substring(x.getName().indexOf(':') + 1);
            // Inside an entry, the video id, the first title, the published time and the
            // thumbnail's url attribute are taken. At the entry's end an item is added only if it
            // had a video id. A missing or malformed published value makes OffsetDateTime.parse
            // throw, failing the whole feed.
            if (e == XmlPullParser.START_TAG && n.equals("entry")) { entry = true; id = title = thumb = published = ""; }
            else if (e == XmlPullParser.START_TAG && entry) { if (n.equals("videoId")) id = x.nextText(); else if (n.equals("title") && title.isEmpty()) title = x.nextText(); else if (n.equals("published")) published = x.nextText(); else if (n.equals("thumbnail")) thumb = x.getAttributeValue(null, "url"); }
            else if (e == XmlPullParser.END_TAG && n.equals("entry")) { entry = false; if (!id.isEmpty()) out.add(new Item(id, title, Remote.resolve(base, thumb), OffsetDateTime.parse(published).toInstant().toEpochMilli())); }
        }
        return out;
    }
    String json() throws Exception {
        JSONArray list = new JSONArray();
        // The published time is written as epoch milliseconds, which parse reads back with
        // getLong.
        for (Provider p : providers) { JSONArray items = new JSONArray(); for (Item i : p.items) items.put(new JSONObject().put("videoId", i.videoId).put("title", i.title).put("thumbnailUrl", i.thumbnailUrl).put("published", i.publishedAtMillis)); list.put(new JSONObject().put("id", p.id).put("name", p.name).put("stale", p.stale).put("items", items)); }
        return new JSONObject().put("updatedAt", updatedAtMillis).put("sourceLimited", sourceLimited).put("providers", list).toString();
    }
    static NewsCatalog parse(String body) throws Exception {
        JSONObject json = new JSONObject(body); JSONArray list = json.getJSONArray("providers"); List<Provider> providers = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) { JSONObject p = list.getJSONObject(i); JSONArray a = p.getJSONArray("items"); List<Item> items = new ArrayList<>(); for (int j = 0; j < a.length(); j++) { JSONObject o = a.getJSONObject(j); items.add(new Item(o.getString("videoId"), o.getString("title"), o.getString("thumbnailUrl"), o.getLong("published"))); } providers.add(new Provider(p.getString("id"), p.getString("name"), p.getBoolean("stale"), items)); }
        // Every field is required here, so text not written by json() is likely to throw.
        return new NewsCatalog(providers, json.getLong("updatedAt"), json.getBoolean("sourceLimited"));
    }
}
