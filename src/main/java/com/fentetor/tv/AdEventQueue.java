/*
 * Turns campaign events into tagged usage events kept under the "ad_queue" key of a shared
 * UsageQueue: enqueue adds one, flush hands that key to send, and clear drops it.
 */
package com.fentetor.tv;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Events of the app's own campaigns, queued and sent through UsageQueue's switch and policy. */
final class AdEventQueue {
    private final UsageQueue usage;
    AdEventQueue(Context context, UsageQueue usage) { this.usage = usage; }
    static Map<String, String> tags(ContentCatalog.Campaign campaign) { Map<String, String> tags = new HashMap<>(); tags.put("campaign", campaign.id); tags.put("placement", campaign.placement); return tags; }
    /**
     * If building the JSON fails, the event is silently not queued and the caller gets no sign of
     * it.
     */
    void enqueue(String name, Map<String, String> tags) { try { usage.add("ad_queue", usage.event(name).put("tags", new JSONObject(tags))); } catch (JSONException ignored) {} }
    void flush() { usage.send("ad_queue", "events"); }
    void clear() { usage.drop("ad_queue"); }
}
