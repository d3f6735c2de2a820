package com.fentetor.tv;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Anonymous usage counts: event name, time, app version and a random install id, nothing about the
 * person or what is watched. Queued across restarts, posted on flush; the viewer's switch and the
 * server's policy must both be on.
 */
final class UsageQueue {
    private final SharedPreferences kept; private final String base, version;
    UsageQueue(Context context) {
        kept = context.getSharedPreferences("usage", Context.MODE_PRIVATE); base = context.getString(R.string.server_url); String name;
        try { name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; } catch (Exception e) { name = ""; } version = name;
        if (!kept.contains("install")) kept.edit().putString("install", UUID.randomUUID().toString()).apply();
    }
    boolean enabled() { return kept.getBoolean("enabled", true); }
    /** Off also drops what is queued. */
    void setEnabled(boolean on) { SharedPreferences.Editor e = kept.edit().putBoolean("enabled", on); if (!on) e.remove("queue"); e.apply(); }
    void policy(Catalog catalog) { kept.edit().putBoolean("server", catalog.usageEnabled).apply(); }
    void enqueue(String name) { try { add("queue", event(name)); } catch (JSONException ignored) {} }
    void flush() { send("queue", "usage"); }
    private boolean counting() { return enabled() && kept.getBoolean("server", true); }
    JSONObject event(String name) throws JSONException { return new JSONObject().put("name", name).put("time", System.currentTimeMillis()).put("version", version).put("install", kept.getString("install", "")); }
    private JSONArray queue(String key) { try { return new JSONArray(kept.getString(key, "[]")); } catch (JSONException e) { return new JSONArray(); } }
    synchronized void add(String key, JSONObject event) { if (!counting()) return; kept.edit().putString(key, queue(key).put(event).toString()).apply(); }
    /** Posts the queue under key to path; what the server took is dropped, the rest waits for the next flush. */
    synchronized void send(String key, String path) {
        JSONArray queue = queue(key); if (!counting() || queue.length() == 0) return;
        try { Remote.post(Remote.resolve(base, path), new JSONObject().put("events", queue).toString()); drop(key); } catch (Exception keptForLater) {}
    }
    synchronized void drop(String key) { kept.edit().remove(key).apply(); }
}
