/*
 * Pairs a query's view provider with a cache context created alongside it, so both live and expire
 * together as one entry.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

public class SQLNotebookQueryContext {

    private final CacheContext cachedData = new CacheContext();
    private final ViewProvider viewProvider;

    public SQLNotebookQueryContext(ViewProvider viewProvider) {
        this.viewProvider = viewProvider;
    }

    public CacheContext getCachedData() {
        return cachedData;
    }

    public ViewProvider getViewProvider() {
        return viewProvider;
    }
}
