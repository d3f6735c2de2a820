/*
 * Holds the parsed channel list. parse reads the server JSON into categories and channels, and
 * each channel keeps its sources in the server's order. The constructor copies both lists and
 * indexes channels by id. A channel with no sources is skipped during parsing, and the whole list
 * is refused when no channel remains.
 */
package com.fentetor.tv;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The channel list from the server: channels in the server's order, their categories and sources. */
final class Catalog {
    /**
     * byId keeps insertion order. When two channels share an id, the later one replaces the
     * earlier in byId, while both stay in channels.
     */
    final List<Channel> channels = new ArrayList<>(); final Map<String, Channel> byId = new LinkedHashMap<>(); final List<Category> categories = new ArrayList<>();
    final String support; final boolean usageEnabled;
    Catalog(List<Category> categories, List<Channel> channels, String support, boolean usageEnabled) { this.categories.addAll(categories); this.channels.addAll(channels); for (Channel c : channels) byId.put(c.id, c); this.support = support; this.usageEnabled = usageEnabled; }
    /**
     * Scans in list order and returns the first channel with that number, or null. A duplicate
     * number hides the later channels.
     */
    Channel numbered(int number) { for (Channel c : channels) if (c.number == number) return c; return null; }
    /** Relative addresses are read against base; a list without channels is refused. */
    static Catalog parse(String body, String base) throws Exception {
        JSONObject json = new JSONObject(body); List<Category> categories = new ArrayList<>(); List<Channel> channels = new ArrayList<>();
        // Each category needs both id and name, and a missing one throws and fails the whole
        // parse.
        JSONArray c = json.getJSONArray("categories"); for (int i = 0; i < c.length(); i++) categories.add(new Category(c.getJSONObject(i).getString("id"), c.getJSONObject(i).getString("name")));
        JSONArray list = json.getJSONArray("channels");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i); JSONArray s = o.getJSONArray("sources"); List<Source> sources = new ArrayList<>();
            // Headers are optional, and a missing network or type falls back to "internet" and
            // "hls". A missing url throws and fails the whole parse, not just this channel.
            for (int j = 0; j < s.length(); j++) { JSONObject v = s.getJSONObject(j); Map<String, String> headers = new LinkedHashMap<>(); JSONObject h = v.optJSONObject("headers"); if (h != null) for (Iterator<String> k = h.keys(); k.hasNext();) { String key = k.next(); headers.put(key, h.getString(key)); } sources.add(new Source(Remote.resolve(base, v.getString("url")), v.optString("network", "internet"), v.optString("type", "hls"), headers)); }
            // An empty sources array skips the channel instead of failing. number is required,
            // while category may be absent.
            if (!sources.isEmpty()) channels.add(new Channel(o.getString("id"), o.getString("name"), o.optString("category"), Remote.resolve(base, o.optString("logo")), o.getInt("number"), sources));
        }
        if (channels.isEmpty()) throw new IllegalArgumentException("no channels");
        JSONObject usage = json.optJSONObject("usage");
        // usageEnabled is true when the usage object or its enabled flag is absent, so only an
        // explicit false turns it off.
        return new Catalog(categories, channels, json.optString("support"), usage == null || usage.optBoolean("enabled", true));
    }
    static final class Category { final String id, name; Category(String id, String name) { this.id = id; this.name = name; } }
    static final class Channel {
        final String id, name, categoryId, logoUrl; final int number; final List<Source> sources;
        Channel(String id, String name, String categoryId, String logoUrl, int number, List<Source> sources) { this.id = id; this.name = name; this.categoryId = categoryId; this.logoUrl = logoUrl; this.number = number; this.sources = Collections.unmodifiableList(new ArrayList<>(sources)); }
        /**
         * Sources without a network count here too, because parse gives them "internet".
         */
        boolean hasInternet() { for (Source s : sources) if ("internet".equals(s.network)) return true; return false; }
    }
    static final class Source {
        final String url, network, type; final Map<String, String> headers;
        Source(String url, String network, String type, Map<String, String> headers) { this.url = url; this.network = network; this.type = type; this.headers = headers; }
        /**
         * This shorter form always sets the type to "hls".
         */
        Source(String url, String network, Map<String, String> headers) { this(url, network, "hls", headers); }
    }
}
