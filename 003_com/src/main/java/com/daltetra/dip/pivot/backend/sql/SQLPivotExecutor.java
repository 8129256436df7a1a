/*
 * Runs pivot requests inside the database. It first rejects inputs whose dialect lacks in-database
 * chart support and any unsupported request kind, then opens an ExecutionContext and submits
 * dependent tasks to its thread pool. Column mapping is submitted first, and global stats, basic
 * stats, facets and the main pivot each receive the futures they need, so the order of submission
 * follows those needs. Filter requests stop after the facets; other requests also wait for the
 * main pivot, then get record counts, facets and the SQL engine set on the response.
 */
package com.daltetra.dip.pivot.backend.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.common.aggregationfilters.AggregationFilterRequestHelper;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.SimpleAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableFiltersRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableFiltersResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterRequest;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.cache.CacheContext;
import com.daltetra.dip.pivot.backend.sql.executors.BasicStatsHybridExecutor;
import com.daltetra.dip.pivot.backend.sql.executors.ColumnMappingHybridExecutor;
import com.daltetra.dip.pivot.backend.sql.executors.ExecutionContext;
import com.daltetra.dip.pivot.backend.sql.executors.FacetsHybridExecutor;
import com.daltetra.dip.pivot.backend.sql.executors.GlobalStatsHybridExecutor;
import com.daltetra.dip.pivot.backend.sql.executors.MainPivotHybridExecutor;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class SQLPivotExecutor {

    /**
     * Cache handed to every ExecutionContext this executor creates.
     */
    private CacheContext cache;
    private static Logger logger = Logger.getLogger(SQLPivotExecutor.class);

    public SQLPivotExecutor(CacheContext cache) {
        this.cache = cache;
    }

    /**
     * Both checks run before any context or thread exists, so an unsupported input or request
     * fails fast with UnsupportedOperation.
     */
    public PivotTableResponse computePivotTableResponse(InputTable input, PivotTableRequest req, SQLPivotListener listener, AuthCtx authCtx) throws Exception {
        if (!canHandleInput(input)) {
            throw new UnsupportedOperation("Cannot use in-database engine: this database is incompatible. Please switch engine.");
        }
        if (!canHandlePivotRequest(req)) {
            throw new UnsupportedOperation("Cannot use in-database engine: unsupported request kind. Please switch engine.");
        }
        // Resources close in reverse order, so the abort hook is closed before the context; while
        // both are open, an abort calls ctx.cancel().
        try (ExecutionContext ctx = new ExecutionContext(cache, input, req, listener, authCtx);
             FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(() -> {
                 logger.info("Stop pivot computation threads");
                 ctx.cancel();
             })) {
            if (req instanceof PivotTableFiltersRequest) {
                return computePivotTableFiltersRequest(ctx);
            } else {
                // The after-filter count is taken from the stats, except for scatter or when aggregation filters are set
                boolean hasAggregationFilters = !AggregationFilterRequestHelper.getAggregationFilters(ctx.req).isEmpty();
                // For example, a scatter request with no aggregation filters passes false, so
                // afterFilterRecords keeps whatever value the main pivot task set.
                return computePivotTableTensorRequest(ctx, !isScatter(req) && !hasAggregationFilters);
            }
        } catch (ExecutionException e) {
            logger.error("Error when executing SQL chart", e);
            Throwable t = e;
            // Unwrap ExecutionException
            while (t instanceof ExecutionException) {
                t = t.getCause();
            }
            // If the cause is an Error, or the chain ends in a null cause, this check fails and
            // the original ExecutionException is rethrown.
            if (t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw e;
            }
        }
    }

    /**
     * A null input always counts as unsupported; otherwise the input's dialect decides.
     */
    public static boolean canHandleInput(InputTable input) {
        if (input != null) {
			SQLDialect dialect = input.dialect;
			return dialect.supportsInDatabaseCharts();
        } else
            return false;
    }
    /**
     * The dialect of a SQL connection takes precedence over the passed dialect; otherwise the
     * passed dialect decides, and a null dialect means unsupported.
     */
    public static boolean canHandleInput(DSSConnection connection, SQLDialect dialect) {
        if (connection instanceof AbstractSQLConnection) {
            return ((AbstractSQLConnection)connection).getDialect().supportsInDatabaseCharts();
        }
        return dialect != null && dialect.supportsInDatabaseCharts();
    }

    public static boolean isScatter(PivotTableRequest request) {
        return request instanceof PTScatterMultiplePairsRequest || request instanceof PTScatterRequest;
    }

    /**
     * Tensor requests are checked first and are accepted unless hexbin is set, so a tensor request
     * with hexbin true returns false. Any other request is accepted only if it is a filters,
     * simple aggregated or scatter request.
     */
    public static boolean canHandlePivotRequest(PivotTableRequest req) {
        if (req instanceof PivotTableTensorRequest) {
			PivotTableTensorRequest treq = (PivotTableTensorRequest) req;
			return !treq.hexbin;
        } else {
            return req instanceof PivotTableFiltersRequest || req instanceof SimpleAggregatedRequest || isScatter(req);
        }
    }

    /**
     * Each task receives the futures it depends on. Only the main pivot, the facets and the basic
     * stats are awaited here, and column mapping and global stats are reached only through them.
     */
    private static PivotTableResponse computePivotTableTensorRequest(ExecutionContext ctx, boolean overwriteAfterFilterRecordsFromStats) throws ExecutionException, InterruptedException {
        final Future<ColumnMapper> colMappingFuture = ctx.threadPool.submit(new ColumnMappingHybridExecutor(ctx));
        final Future<BasicStatsBuilder.BasicStats> globalStatsFuture = ctx.threadPool.submit(new GlobalStatsHybridExecutor(ctx, colMappingFuture));
        final Future<BasicStatsBuilder.BasicStats> basicStatsFuture = ctx.threadPool.submit(new BasicStatsHybridExecutor(ctx, colMappingFuture, globalStatsFuture));
        final Future<List<FilterFacet>> filterFacetsFuture = ctx.threadPool.submit(new FacetsHybridExecutor(ctx, colMappingFuture, basicStatsFuture, globalStatsFuture));
		Future<PivotTableResponse> mainPivotFuture = ctx.threadPool.submit(new MainPivotHybridExecutor(ctx, colMappingFuture, basicStatsFuture, globalStatsFuture));

        // The main pivot is awaited first; a failure in any task surfaces as an
        // ExecutionException, which the caller unwraps.
        final PivotTableResponse response = mainPivotFuture.get();
        final List<FilterFacet> filterFacets = filterFacetsFuture.get();
        final BasicStatsBuilder.BasicStats stats = basicStatsFuture.get();
        logger.debug("All subtasks complete");

        // beforeFilterRecords always comes from the basic stats; afterFilterRecords is replaced
        // only when the caller's flag is true.
        response.beforeFilterRecords = stats.totalBeforeFiltering;
        if (overwriteAfterFilterRecordsFromStats) {
            response.afterFilterRecords = stats.totalAfterFiltering;
        }
        response.filterFacets = filterFacets;
        response.engine = PivotTableResponse.PivotEngine.SQL;
        return response;
    }

    /**
     * Submits the same first four tasks as the tensor path but no main pivot, awaits only the
     * facets, and returns a new response that carries just the facets and the engine.
     */
    private static PivotTableFiltersResponse computePivotTableFiltersRequest(ExecutionContext ctx) throws ExecutionException, InterruptedException {
		final Future<ColumnMapper> colMappingFuture = ctx.threadPool.submit(new ColumnMappingHybridExecutor(ctx));
        final Future<BasicStatsBuilder.BasicStats> globalStatsFuture = ctx.threadPool.submit(new GlobalStatsHybridExecutor(ctx, colMappingFuture));
        final Future<BasicStatsBuilder.BasicStats> basicStatsFuture = ctx.threadPool.submit(new BasicStatsHybridExecutor(ctx, colMappingFuture, globalStatsFuture));
        final Future<List<FilterFacet>> filterFacetsFuture = ctx.threadPool.submit(new FacetsHybridExecutor(ctx, colMappingFuture, basicStatsFuture, globalStatsFuture));
        final List<FilterFacet> filterFacets = filterFacetsFuture.get();
        logger.debug("All subtasks complete");

        PivotTableFiltersResponse response = new PivotTableFiltersResponse();
        response.filterFacets = filterFacets;
        response.engine = PivotTableResponse.PivotEngine.SQL;
        return response;
    }

}
