package com.fentetor.tv;

import android.content.Context;

/** The app's own campaigns and videos: the kept copy or nothing; refresh() as Remote.refresh. */
final class ContentRepository {
    private final Remote remote;
    ContentRepository(Context context) { remote = new Remote(context, "content.json"); }
    ContentCatalog load() throws Exception { return remote.load(body -> ContentCatalog.parse(body, remote.base), ContentCatalog.empty()); }
    ContentCatalog refresh() throws Exception { return remote.refresh(body -> ContentCatalog.parse(body, remote.base)); }
}
