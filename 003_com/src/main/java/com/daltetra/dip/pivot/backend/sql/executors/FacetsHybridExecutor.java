/*
 * Builds the facets for the request's filters. Aggregation filters and filters using the minimal
 * UI are skipped, and all of the work is reported under one progress state. Each remaining filter
 * gets a FacetHybridExecutor with the three shared futures and its list of other active filters.
 * That executor is called inline when ctx.singleThreadExecution is set, and submitted to
 * ctx.threadPool otherwise. Pooled futures are awaited in submission order, so in both modes the
 * returned list follows the order of the request's filters.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class FacetsHybridExecutor implements Callable<List<FilterFacet>> {
    private final Future<ColumnMapper> colMappingFuture;
    private final ExecutionContext ctx;
    private final Future<BasicStatsBuilder.BasicStats> basicStatsFuture;
    private final Future<BasicStatsBuilder.BasicStats> globalStatsFuture;

    public FacetsHybridExecutor(ExecutionContext ctx, Future<ColumnMapper> colMappingFuture, Future<BasicStatsBuilder.BasicStats> basicStatsFuture, Future<BasicStatsBuilder.BasicStats> globalStatsFuture) {
        this.colMappingFuture = colMappingFuture;
        this.basicStatsFuture = basicStatsFuture;
        this.globalStatsFuture = globalStatsFuture;
        this.ctx = ctx;
    }

    @Override
    public List<FilterFacet> call() throws Exception {
        logger.debug("Starting task: Facets");
        // The progress total is ctx.req.filters.size(), which counts every filter, including those
        // skipped below.
        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Building facet(s)...",
                ctx.req.filters.size(), FutureProgressState.StateUnit.NONE)) {
            List<Future<FilterFacet>> futures = new ArrayList<>();
            List<FilterFacet> facetFilters = new ArrayList<>();
            for (int facetIdx = 0; facetIdx < ctx.req.filters.size(); facetIdx++) {
                RowFilter rf = ctx.req.filters.get(facetIdx);
                if (!rf.isAggregationFilter() && !rf.useMinimalUi) {
                    List<RowFilter> otherFilters = new ArrayList<>();
                    for (RowFilter orf : ctx.req.filters) {
                        // The comparison is by identity, so rf itself is excluded; inactive
                        // filters are excluded too. Each facet is therefore computed under every
                        // other active filter but not its own.
                        if (orf != rf && orf.active) {
                            otherFilters.add(orf);
                        }
                    }
                    // In this branch, call runs on the current thread, so an exception from one
                    // facet stops the loop before later facets start.
                    if (ctx.singleThreadExecution) {
                        FacetHybridExecutor executor = new FacetHybridExecutor(ctx, colMappingFuture, basicStatsFuture, globalStatsFuture, rf, otherFilters, facetIdx, state);
                        facetFilters.add(executor.call());
                    } else {
                        FacetHybridExecutor executor = new FacetHybridExecutor(ctx, colMappingFuture, basicStatsFuture, globalStatsFuture, rf, otherFilters, facetIdx, state);
                        Future<FilterFacet> futureFacet = ctx.threadPool.submit(executor);
                        futures.add(futureFacet);
                    }
                }
            }
            if (!ctx.singleThreadExecution) {
                for (Future<FilterFacet> future : futures) {
                    // get blocks until each task finishes; a failed task surfaces as an
                    // ExecutionException, and the remaining futures are then not collected.
                    facetFilters.add(future.get());
                }
            }
            return facetFilters;
        } finally {
            logger.debug("Done task: Facets");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.charts.sql.facets");
}
