/*
 * Bundles the caches kept for one context; a single FacetCache is built first and handed to both
 * the basic-stats and axis caches, while columnMapper is left null here.
 */
package com.daltetra.dip.pivot.backend.sql.cache;

import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;

public class CacheContext {
    public FacetCache facetCache = new FacetCache(15);
    public AxisCache axisCache;
    public ColumnMapper columnMapper;
    public BasicStatsCache basicStatsCache;
    public PivotResponseCache pivotResponseCache;
    public ColumnStatsCache columnsStatsCache;

    public CacheContext() {
        this.pivotResponseCache = new PivotResponseCache(15);
        // This and the axis cache share one facetCache instance.
        this.basicStatsCache = new BasicStatsCache(30, facetCache);
        this.columnsStatsCache = new ColumnStatsCache(30);
        this.axisCache = new AxisCache(facetCache, 15);
    }
}
