package com.fentetor.tv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the news or movie provider list from the server and each provider's official video feed.
 * The assembled list is kept; a provider whose feed fails keeps its kept items and is marked stale.
 */
final class NewsRepository {
    private final Remote remote; private final String path;
    NewsRepository(Context context, boolean movies) { path = movies ? "movies.json" : "news.json"; remote = new Remote(context, path); }
    NewsCatalog load() throws Exception { return remote.load(NewsCatalog::parse, NewsCatalog.empty()); }
    /** Throws when the provider list can't be had. */
    NewsCatalog refresh() throws Exception {
        JSONObject list = new JSONObject(Remote.get(Remote.resolve(remote.base, path))); JSONArray p = list.getJSONArray("providers"); NewsCatalog kept = load(); List<NewsCatalog.Provider> providers = new ArrayList<>();
        for (int i = 0; i < p.length(); i++) {
            JSONObject o = p.getJSONObject(i); String id = o.getString("id");
            try { String feed = Remote.resolve(remote.base, o.getString("feed")); providers.add(new NewsCatalog.Provider(id, o.getString("name"), false, NewsCatalog.feed(Remote.get(feed), feed))); }
            catch (Exception failed) { List<NewsCatalog.Item> items = new ArrayList<>(); for (NewsCatalog.Provider old : kept.providers) if (old.id.equals(id)) items = old.items; providers.add(new NewsCatalog.Provider(id, o.getString("name"), true, items)); }
        }
        NewsCatalog next = new NewsCatalog(providers, System.currentTimeMillis(), list.optBoolean("sourceLimited")); return remote.keep(next.json(), NewsCatalog::parse);
    }
}
