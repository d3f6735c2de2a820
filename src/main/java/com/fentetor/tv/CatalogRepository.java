package com.fentetor.tv;

import android.content.Context;

/** The channel catalog: the kept copy, else the server's now; refresh() as Remote.refresh. */
final class CatalogRepository {
    private final Remote remote;
    CatalogRepository(Context context) { remote = new Remote(context, "catalog.json"); }
    Catalog load() throws Exception { return remote.load(body -> Catalog.parse(body, remote.base), null); }
    Catalog refresh() throws Exception { return remote.refresh(body -> Catalog.parse(body, remote.base)); }
}
