/*
 * Produces the filter facet for one row filter by trying three sources in order. First it checks
 * the facet cache. If the filter qualifies, it checks the cache again after basic statistics have
 * finished. Finally it runs a FacetSQLExecutor query and stores the result in the cache. Each run
 * reports RUNNING and then DONE for its index to the context listener, and advances the shared
 * progress state by one whether it succeeds or fails. Facets taken from the cache are deep-copied
 * before the index and global ranges are set on them.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.SQLPivotListener;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.queries.BasicStatsToSQL;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FacetHybridExecutor implements Callable<FilterFacet> {
	private static final DKULogger logger = DKULogger.getLogger("dku.charts.sql.facets");
	
	private final Future<BasicStatsBuilder.BasicStats> globalStatsFuture;
	private final ExecutionContext ctx;
	private final Future<ColumnMapper> colMappingFuture;
	private final List<RowFilter> filters;
	private final int index;
	private final RowFilter rf;
	private final Future<BasicStatsBuilder.BasicStats> basicStatsFuture;
	private final FutureProgressState futureState;
	public FacetHybridExecutor(
			ExecutionContext ctx, 
			Future<ColumnMapper> colMappingFuture, 
			Future<BasicStatsBuilder.BasicStats> basicStatsFuture,
			Future<BasicStatsBuilder.BasicStats> globalStatsFuture,
			RowFilter rf, List<RowFilter> filters, int index,
			FutureProgressState futureState) {
		this.ctx = ctx;
		this.colMappingFuture = colMappingFuture;
		this.basicStatsFuture = basicStatsFuture;
		this.globalStatsFuture = globalStatsFuture;
		this.rf = rf;
		this.filters = filters;
		this.index = index;
		this.futureState = futureState;
	}
	
	
	/**
	 * The deep copy leaves the cached facet unchanged while filterIdx is set to this task's index.
	 * Global min, max and approximate count are copied from the column's stats only for
	 * non-alphanumeric facets, and only when stats exist for that column. Passing null leaves them
	 * as cached.
	 */
	public FilterFacet copyAndSetIndex(FilterFacet facet, BasicStatsBuilder.BasicStats basicStats) {
		FilterFacet ff = (FilterFacet) JSON.deepCopy(facet);
		
	 	ff.filterIdx = this.index;
	 	if (basicStats != null && ff.type != FilterRequest.FilterType.ALPHANUM_FACET)  {
	 		BasicStatsBuilder.ColStats colStats = basicStats.columnStats.get(ff.column);
	 		if (colStats != null) {
	 			ff.globalMaxValue = colStats.maxValue;
	 			ff.globalMinValue = colStats.minValue;
	 			ff.count = colStats.approxCount;
	 		}
		}
	 	return ff;
	 	
	}

	@Override
	public FilterFacet call() throws Exception {
		logger.debug("Starting task: Facet " + index);
		try {
			ctx.listener.facetProgress(index, SQLPivotListener.FacetStatus.RUNNING);
			return exec();
		} finally {
			futureState.increment(1);
			ctx.listener.facetProgress(index, SQLPivotListener.FacetStatus.DONE);
			logger.debug("Done task: Facet " + index);
		}
	}
	
	private FilterFacet exec() throws Exception {
		// First fetch from cache
        FilterFacet facet = ctx.cache.facetCache.get(filters, rf);
        
        // A cache hit returns at once without waiting for any future; its facet gets the index but
        // keeps its cached global ranges.
        if (facet != null) {
        	logger.info("Fetched facet #" + (index+1) + " from cache");
        	
        	return copyAndSetIndex(facet, null);
        }
        
        // Names of the columns covered by the basic-stats query, used below to decide whether that
        // query can supply this facet.
        List<String> bsCols = new ArrayList<String>();
        for (AxisDef def : BasicStatsToSQL.determineDependentColumns(ctx.req)) {
        	bsCols.add(def.column);
        }	
        
        BasicStatsBuilder.BasicStats globalStats = null;
        // Global stats are awaited only for non-alphanumeric filters and only when a future was
        // supplied; otherwise globalStats stays null.
        if (globalStatsFuture != null && rf.columnType != AxisDef.Type.ALPHANUM) {
        	// Wait for global stats
        	globalStats = globalStatsFuture.get();
        }
        
        // Example: a numerical filter on one of the request's dependent columns, whose filter list
        // is equivalent to the request filters, waits for basic stats and then retries the cache.
        // Any other filter, or a second cache miss, goes on to SQL.
        if (rf.columnType == AxisDef.Type.NUMERICAL && bsCols.contains(rf.column) && FilterUtils.isEquivalent(ctx.req.filters, filters)) {
	        // If we're asking for a filter on a numerical with no filtering on it's column
            // We compute Basic Stats which give us this for free
	        	
	        basicStatsFuture.get();
            facet = ctx.cache.facetCache.get(filters, rf);
            if (facet != null) {
                logger.info("Built facet #" + (index+1) + " from basic stats");
                return copyAndSetIndex(facet, globalStats);
            }
        }
        // Compute it        
        FacetSQLExecutor sqlExecutor = new FacetSQLExecutor(ctx, colMappingFuture, rf, filters, index, globalStats);
        facet = sqlExecutor.call();

		// Put into cache
	 	ctx.cache.facetCache.put(filters, rf, facet);
	    // A facet computed here is returned as built, without the copy that cache hits receive.
	    return facet;
	}
}
