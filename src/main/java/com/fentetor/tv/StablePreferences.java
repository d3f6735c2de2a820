package com.fentetor.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The viewer's choices, kept by channel id so they survive a reordered or renumbered catalog. */
final class StablePreferences {
    static final int RECENT_MAX = 20;
    final SharedPreferences raw;
    StablePreferences(Context context) { raw = context.getSharedPreferences("preferences", Context.MODE_PRIVATE); }
    boolean lowData() { return raw.getBoolean("low_ram_safe_mode", false); }
    boolean autoPlay() { return raw.getBoolean("auto_play_last", false); }
    String last() { return raw.getString("last_id", ""); }
    boolean favorite(String id) { return ids("favorite_ids").contains(id); }
    /** Returns whether the channel is a favourite afterwards. */
    boolean toggleFavorite(String id) { List<String> ids = ids("favorite_ids"); boolean now = !ids.remove(id); if (now) ids.add(id); put("favorite_ids", ids); return now; }
    List<String> ids(String key) { String value = raw.getString(key, ""); return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(","))); }
    /** Newest first, each id once, at most RECENT_MAX; also the last channel. */
    void watched(String id) { List<String> ids = ids("recent_ids"); ids.remove(id); ids.add(0, id); put("recent_ids", ids.subList(0, Math.min(RECENT_MAX, ids.size()))); raw.edit().putString("last_id", id).apply(); }
    /** Favourites once kept by channel number ("favorites") move to the ids of this catalog. */
    void migrate(Catalog catalog) {
        String old = raw.getString("favorites", null); if (old == null) return; List<String> ids = ids("favorite_ids");
        for (String number : old.split(",")) { try { Catalog.Channel c = catalog.numbered(Integer.parseInt(number.trim())); if (c != null && !ids.contains(c.id)) ids.add(c.id); } catch (NumberFormatException ignored) {} }
        put("favorite_ids", ids); raw.edit().remove("favorites").apply();
    }
    private void put(String key, List<String> ids) { raw.edit().putString(key, TextUtils.join(",", ids)).apply(); }
}
