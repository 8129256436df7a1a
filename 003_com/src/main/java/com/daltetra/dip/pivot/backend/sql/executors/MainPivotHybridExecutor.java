/*
 * Runs a pivot chart request against a SQL database and builds the chart response from the query
 * results. call() builds the main request and then every side request through buildResponse. For
 * tensor requests with aggregation filters, buildResponse either applies the filters inline as
 * HAVING conditions or uses two steps: it evaluates the filters, stores the kept cells in a
 * temporary table, and reruns the request masked by a join on that table. executeRequest sends
 * each request by type to a 1D, matrix, non-binned or scatter builder. The binned builders first
 * materialize axis values, from the axis cache, temporary tables or direct queries, and then run
 * the main query. All SQL shares one lazily acquired pooled connection, and cleanup statements
 * queued during the run execute in order before that connection is released.
 */
package com.daltetra.dip.pivot.backend.sql.executors;

import com.daltetra.dip.PivotAllFilteredOutException;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.pivot.backend.common.PivotPostprocessor;
import com.daltetra.dip.pivot.backend.common.ResponseValidator;
import com.daltetra.dip.pivot.backend.common.aggregationfilters.AggregationFilterEvaluator;
import com.daltetra.dip.pivot.backend.common.aggregationfilters.AggregationFilterRequestHelper;
import com.daltetra.dip.pivot.backend.common.automaticbin.SqlEngineAutomaticRequestHandler;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.common.scatter.ScatterClusterBuckets;
import com.daltetra.dip.pivot.backend.common.scatter.ScatterProgressivePolicy;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisDefPair;
import com.daltetra.dip.pivot.backend.model.NumericalAxisParams;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.model.SideResponseKey;
import com.daltetra.dip.pivot.backend.model.SimpleAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.backend.model.scatter.AbstractPTScatterRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTCommonScatterResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterMultiplePairsResponse;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterResponse;
import com.daltetra.dip.pivot.backend.sql.SQLPivotListener;
import com.daltetra.dip.pivot.backend.sql.builders.BasicStatsBuilder;
import com.daltetra.dip.pivot.backend.sql.builders.InMemoryResultSet;
import com.daltetra.dip.pivot.backend.sql.builders.NonBinnedBuilder;
import com.daltetra.dip.pivot.backend.sql.builders.SimplePivotBuilder;
import com.daltetra.dip.pivot.backend.sql.builders.TensorPivotBuilder;
import com.daltetra.dip.pivot.backend.sql.builders.UnaggregatedBuilder;
import com.daltetra.dip.pivot.backend.sql.cache.AxisCache;
import com.daltetra.dip.pivot.backend.sql.queries.AggregationFilterHavingHelper;
import com.daltetra.dip.pivot.backend.sql.queries.AggregationFilterMaskJoinHelper;
import com.daltetra.dip.pivot.backend.sql.queries.AxisMaterializerToSQL;
import com.daltetra.dip.pivot.backend.sql.queries.BasicStatsToSQL;
import com.daltetra.dip.pivot.backend.sql.queries.ColumnMapper;
import com.daltetra.dip.pivot.backend.sql.queries.FilterToSQL;
import com.daltetra.dip.pivot.backend.sql.queries.SimpleAxisToSQL;
import com.daltetra.dip.pivot.backend.sql.queries.TensorToSQL;
import com.daltetra.dip.pivot.backend.sql.utils.AxisUtils;
import com.daltetra.dip.pivot.backend.sql.utils.ConnectionPool;
import com.daltetra.dip.pivot.backend.sql.utils.ConnectionsUtils;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.pivot.backend.sql.utils.NullableDoubleArrayList;
import com.daltetra.dip.pivot.backend.sql.utils.NullableLongArrayList;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.PrestoSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A Callable producing one pivot response per run. Column mapping and the two stats results arrive
 * as futures and are awaited only on the paths that need them, so a request that needs no min/max
 * never blocks on stats. Instance fields carry per-run state (the mask join context, the inline
 * HAVING filters, the connection and the cleanup queue), and call() resets or clears them around
 * each run.
 */
public class MainPivotHybridExecutor implements Callable<PivotTableResponse> {

    /**
     * Progress label shared by the 1D and non-binned paths.
     */
    private static final String CREATING_CHART = "Creating chart...";

    private final Future<ColumnMapper> colMappingFuture;
    private final ExecutionContext ctx;
    /**
     * Stats awaited through waitForStatsIfNecessary, and unconditionally on the aggregation-filter
     * paths of buildResponse and buildTensorWithAggregationFilters.
     */
    private final Future<BasicStatsBuilder.BasicStats> basicStatsFuture;
    /**
     * Stats awaited only when a tensor request has an axis or row filter needing min/max (see
     * waitForGlobalStatsIfNecessary).
     */
    private final Future<BasicStatsBuilder.BasicStats> globalStatsFuture;
    /**
     * Set by buildTensorWithAggregationFilters after the kept-tuples table exists. It is passed to
     * every query builder created afterwards, and for simple aggregated requests its inherited
     * filters also join the axis-cache key.
     */
    private AggregationFilterMaskJoinHelper.AggregationFilterMaskJoinContext aggregationFilterMaskJoinContext;
    /**
     * Non-null only while a tensor request runs with needsHavingClause true. buildTensorResponse
     * sets it and buildResponse clears it in a finally block, so later requests do not inherit
     * these filters.
     */
    private List<RowFilter> listInlineHavingAggregationFilters;

    /**
     * Acquired on first use by getConnection and closed by releaseConnection at the end of call().
     */
    private ConnectionPool.PooledConnection connection;
    /**
     * Copied from ctx.input.dialect at construction and used for all SQL generation and
     * dialect-specific branching.
     */
    private final SQLDialect dialect;

    /**
     * Result of one executeRequest. mainData and axesData keep the raw in-memory results next to
     * the built response because buildTensorWithAggregationFilters passes them to
     * createKeptTuplesTable.
     */
    static class PivotExecutionData {
        PivotTableResponse response;
        InMemoryResultSet mainData;
        List<InMemoryResultSet> axesData;
    }

    /**
     * Queue of cleanup SQL (truncate/drop of axis temp tables). Entries are appended by addCleanup
     * and drained in insertion order by executeCleanupQueries.
     */
    private final List<String> dropTables = new ArrayList<>();

    public MainPivotHybridExecutor(ExecutionContext ctx, Future<ColumnMapper> colMappingFuture, Future<BasicStatsBuilder.BasicStats> basicStatsFuture,
            Future<BasicStatsBuilder.BasicStats> globalStatsFuture) {
        this.ctx = ctx;
        this.colMappingFuture = colMappingFuture;
        this.basicStatsFuture = basicStatsFuture;
        this.globalStatsFuture = globalStatsFuture;
        this.dialect = ctx.input.dialect;
    }

    /**
     * Creates an index on each materialized axis temp table that the main query will join, when
     * the dialect supports indexes on temporary tables. axesData must be index-aligned with
     * axes.axes, as executeMaterialization produces it. A single-axis context is checked with the
     * 1D join rule and a multi-axis context with the tensor rule. Index creation runs sequentially
     * on the shared connection.
     */
    private void buildIndexesOnTempTable(AxisMaterializerToSQL.MaterializedAxesContext axes, List<InMemoryResultSet> axesData) throws SQLException, InterruptedException {
        if (ctx.input.dialect.supportsIndexingOnTemporaryTables()) {
            boolean requireJoin;
            for (int i = 0; i < axes.axes.size(); i++) { // no parallelism
                AxisMaterializerToSQL.MaterializedAxis axis = axes.axes.get(i);
                // One axis means the 1D (SimpleAxisToSQL) query will be used; several axes mean
                // the tensor query, and each has its own join rule.
                if (axes.axes.size() == 1) {
                    requireJoin = SimpleAxisToSQL.requireJoin(axis, axesData.get(i));
                } else {
                    requireJoin = TensorToSQL.requireJoin(axis.axis.def, axesData.get(i));
                }
                if (requireJoin) {
                    try (ConnectionPool.ManagedStatement stmt = getConnection().getStatement();
                         FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
                        logger.info("Running SQL query for indexing axis table:\n" + axis.createIndexQuery);
                        // A failed index statement is logged and skipped, so the pivot still runs
                        // against the unindexed temp table.
                        try {
                            SqlExecutionHelper.execute(connection, stmt, axis.createIndexQuery, false);
                        } catch (SQLException e) {
                            logger.warn("Failed to create axis temp-table index, continuing without it: " + axis.createIndexQuery, e);
                        }
                    }
                }
            }

        }
    }

    /**
     * Rebuilds an axis temp table from a cached in-memory axis so the main query can join on it
     * again. The column type comes from the Java type of the cached values: either numeric list
     * type (double or long) gives a DOUBLE column, anything else a STRING column with max length
     * 1999. The table is created empty with one column named axisName and then filled by one of
     * the two insert helpers.
     */
    private void recreateAxisTableFromCache(AxisCache.CachedAxis axis, SQLUtils.SQLTable table, String axisName)
            throws SQLException, InterruptedException {
        String sqlType;
        Object values = axis.imrs.axes[0];
        // Long-valued axes are also stored in a DOUBLE column; only the list type decides, not the
        // axis definition.
        if (values instanceof NullableDoubleArrayList || values instanceof NullableLongArrayList) {
            sqlType = dialect.getSQLType(new SchemaColumn("", Type.DOUBLE), null).sqlDecl;
        } else {
            sqlType = dialect.getSQLType(new SchemaColumn("", Type.STRING).withMaxLength(1999), null).sqlDecl;
        }
        String createTableQuery = dialect.createTemporaryTable(table, dialect.quoteIdentifier(axisName) + " " + sqlType);
        try (ConnectionPool.ManagedStatement stmt = getConnection().getStatement();
             FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
            logger.info("Running SQL query for creating axis table:\n" + createTableQuery);
            stmt.executeCTAS(createTableQuery);
            logger.debug("Statement done");
        }

        // The BigQuery dialect gets one multi-row INSERT with inline literals. Every other dialect
        // goes through a batched prepared statement with one bound parameter per row.
        if (dialect instanceof BigQuerySQLDialect) {
            insertAxisValuesAsSingleBulkStatement(table, axisName, values);
        } else {
            insertAxisValues(table, axisName, values);
        }
    }

    /**
     * Fills the axis table with a prepared INSERT that binds one value per batch entry, then
     * executes the whole batch once. values must be a NullableDoubleArrayList, a
     * NullableLongArrayList or a List of strings; any other type fails the unchecked cast on first
     * use.
     */
    private void insertAxisValues(SQLUtils.SQLTable table, String axisName, Object values) throws SQLException, InterruptedException {
        int i;
        final String insertQuery = "INSERT INTO " + dialect.getQuotedTableFullName(table) + " (" + dialect.quoteIdentifier(axisName) + ") VALUES( ? )";
        try (ConnectionPool.ManagedPreparedStatement stmt = getConnection().getPreparedStatement(insertQuery);
             FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
            logger.info("About to run SQL query for populating axis table from cache:" + insertQuery);
            // counts records how many rows were batched, so an empty axis skips executeBatch
            // entirely and leaves the table empty.
            int counts = 0;
            PreparedStatement ps = stmt.get();
            if (values instanceof NullableDoubleArrayList) {
                NullableDoubleArrayList list = (NullableDoubleArrayList) values;
                logger.info("Inserting " + list.size() + " double values");
                counts = list.size();
                for (i = 0; i < list.size(); i++) {
                    double v = list.get(i);
                    ps.setDouble(1, v);
                    ps.addBatch();
                }
            } else if (values instanceof NullableLongArrayList) {
                NullableLongArrayList list = (NullableLongArrayList) values;
                logger.info("Inserting " + list.size() + " long values");
                counts = list.size();
                for (i = 0; i < list.size(); i++) {
                    long v = list.get(i);
                    ps.setLong(1, v);
                    ps.addBatch();
                }
            } else {
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>) values;
                logger.info("Inserting " + list.size() + " string values");
                counts = list.size();
                for (String s : list) {
                    ps.setString(1, s);
                    ps.addBatch();
                }
            }
            // Execution happens only when at least one row was added; calling executeBatch on an
            // empty batch is avoided.
            if (counts > 0) {
                final int[] updates = ps.executeBatch();
                // The tally below is for logging only and is computed only when info logging is
                // on.
                if (logger.isInfoEnabled()) {
                    int ok = 0, nok = 0;
                    // Per JDBC, entries equal to EXECUTE_FAILED count as failures; anything else,
                    // including SUCCESS_NO_INFO, counts as inserted.
                    for (int update : updates) {
                        if (update == Statement.EXECUTE_FAILED) {
                            nok++;
                        } else {
                            ok++;
                        }
                    }
                    logger.infoV("{%d} to insert, {%d} rows inserted, {%d} rows failures", counts, ok, nok);
                }
            }
            logger.info("Axis table populated");
        }
    }

    /**
     * Builds and runs a single INSERT whose VALUES list inlines every value as a literal. Numbers
     * are appended with Java's default StringBuilder formatting and strings go through
     * dialect.quoteString. For example, a double list [1.5, 2.0] gives "VALUES (1.5),(2.0)".
     */
    private void insertAxisValuesAsSingleBulkStatement(SQLUtils.SQLTable table, String axisName, Object values)
            throws SQLException, InterruptedException {
        int i;
        String insertQuery = "INSERT INTO " + dialect.getQuotedTableFullName(table) + " (" + dialect.quoteIdentifier(axisName) + ") VALUES ";
        try (ConnectionPool.ManagedStatement stmt = getConnection().getStatement();
             FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
            final StringBuilder sbValues = new StringBuilder();
            if (values instanceof NullableDoubleArrayList) {
                NullableDoubleArrayList list = (NullableDoubleArrayList) values;
                logger.info("Inserting " + list.size() + " double values");
                for (i = 0; i < list.size(); i++) {
                    // A comma goes before every tuple except the first, so n values give n tuples
                    // separated by n-1 commas.
                    if (i > 0)
                        sbValues.append(',');
                    double v = list.get(i);
                    sbValues.append('(').append(v).append(')');
                }
            } else if (values instanceof NullableLongArrayList) {
                NullableLongArrayList list = (NullableLongArrayList) values;
                logger.info("Inserting " + list.size() + " long values");
                for (i = 0; i < list.size(); i++) {
                    if (i > 0)
                        sbValues.append(',');
                    long v = list.get(i);
                    sbValues.append('(').append(v).append(')');
                }
            } else {
                @SuppressWarnings("unchecked")
                List<String> list = (List<String>) values;
                int listSize = list.size();
                logger.info("Inserting " + listSize + " string values");
                for (i = 0; i < listSize; i++) {
                    String s = list.get(i);
                    if (i > 0)
                        sbValues.append(',');
                    sbValues.append("(").append(dialect.quoteString(s)).append(")");
                }
            }
            // The statement is run only after the whole VALUES list is built, so its size grows
            // with the number of cached values.
            insertQuery += sbValues.toString();
            logger.info("Running SQL query for populating axis table from cache: " + insertQuery);
            SqlExecutionHelper.execute(connection, stmt, insertQuery, true);
            logger.debug("Statement done");
        }
    }

    /**
     * Produces the in-memory values of every materialized axis, in the same order as axes.axes, so
     * callers can index axesData by axis position. For each axis that requires materialization,
     * the data comes from the axis cache, from reading back a freshly created temp table (axes the
     * main query may join), or from a direct SELECT (axes used only in memory). Axes that do not
     * require materialization contribute a null entry. Newly computed data is written back to the
     * cache under the same key shape used for the lookup.
     */
    private List<InMemoryResultSet> executeMaterialization(AxisMaterializerToSQL.MaterializedAxesContext axes, PivotTableAggregatedRequest req)
            throws SQLException, InterruptedException, BinsAndTensorsSafetyChecks.MemoryLimitExceededException {

        // Both the cache key filters and the aggregation-filter context are computed once and
        // reused for every axis lookup and write in this loop.
        List<RowFilter> filtersForCache = getFiltersForAxisCache(req);
        FilterUtils.AggregationFilterAxisContext aggregationFilterAxisContext = getAxisCacheAggregationFilterAxisContext(req);
        List<InMemoryResultSet> axesData = new ArrayList<>();
        // axes are processed in order, so that axesData matches the order of the axes
        for (AxisMaterializerToSQL.MaterializedAxis axis : axes.axes) {
            InMemoryResultSet materializedAxisData = null;
            AxisCache.CachedAxis cachedAxis = null;
            // Only flagged axes are looked up or computed; unflagged axes skip straight to adding
            // null.
            if (axis.requireMaterialization) {
                // The key pairs the row filters with a copy of the axis definition that has
                // grouping disabled, together with the request aggregations. The put below builds
                // the same key shape, so a later lookup for the same axis matches.
                cachedAxis = ctx.cache.axisCache.get(
                        filtersForCache,
                        new AxisUtils.ExtendedAxisDef(AxisUtils.copyWithGroupingDisabled(axis.axis.def), req.aggregations),
                        axis.axis.computedWithAggregates,
                        aggregationFilterAxisContext
                );
                if (cachedAxis == null) {
                    logger.info("Cache miss for axis \"" + axis.axis.def.column + "\"");
                } else {
                    logger.info("Fetched axis \"" + axis.axis.def.column + "\" from cache");
                }
                // These axes need their values in a database table the main query can join, not
                // only in memory.
                if (axis.mayRequireJoin) {
                    // After this reset, the axis takes the create-table path below, and the cache
                    // entry is rewritten at the end of the loop because cachedAxis is null again.
                    if (cachedAxis != null && (dialect instanceof SparkSQLDialect || dialect instanceof PrestoSQLDialect)) {
                        logger.info("Cached Axis may require join, but " + dialect.getId() + " cannot efficiently insert back, ignoring cached axis");
                        cachedAxis = null; // can not efficiently reinsert the data in cache on these dialects
                    }
                    if (cachedAxis == null) {
                        // The same pooled connection is used for creating and then reading the
                        // table, which keeps the temporary table reachable in the same session.
                        ConnectionPool.PooledConnection pooledConnection = getConnection();
                        try (ConnectionPool.ManagedStatement stmt = pooledConnection.getStatement();
                             FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
                            // createTableQuery can hold several statements; they run in list order
                            // and the first failure aborts the rest.
                            for (String query : axis.createTableQuery) {
                                logger.info("Running SQL query for creating axis table:\n" + query);
                                try {
                                    stmt.executeCTAS(query);
                                }
                                catch (SQLException e) {
                                    if (e.getErrorCode() == 90105) { // Snowflake: check that the session has a database
                                        logger.error("Unable to create temporary table", e);
                                        ConnectionsUtils.ensureSnowflakeDbNotNull(pooledConnection);
                                    }
                                    throw e;
                                }
                                logger.debug("Statement done");
                            }
                        }
                        // Cleanup is registered only after the table was created. The truncate is
                        // queued before the drop, so FIFO draining runs it first.
                        if (dialect.needsTruncateBeforeDropTemporaryTable()) {
                            addCleanup(axis.truncateTableQuery);
                        }
                        addCleanup(axis.dropTableQuery);
                        try (ConnectionPool.ManagedStatement stmt = pooledConnection.getStatement();
                             FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
                            // Reads the new table back so the axis values are also available in
                            // memory for response building and for the cache write below.
                            logger.info("Running SQL query for reading axis table:\n" + axis.selectTableQuery);
                            SqlExecutionHelper.execute(pooledConnection, stmt, axis.selectTableQuery, true);
                            try(ResultSet rs = stmt.get().getResultSet()) {
                                materializedAxisData = InMemoryResultSet.parseResultSet(rs, new AxisDef[]{axis.axis.def}, axis.axis.mapping, ctx.input, dialect);
                            }
                            logger.debug("Statement done");
                        }
                    } else {
                        // On a cache hit the temp table is rebuilt only when the join is needed
                        // for these cached values; otherwise the in-memory values are enough and
                        // no table or cleanup is created.
                        if (TensorToSQL.requireJoin(axis.axis.def, cachedAxis.imrs)) {
                            recreateAxisTableFromCache(cachedAxis, axis.tempTableTable, axis.axis.mapping.axisRefs.get(0).name);
                            if (dialect.needsTruncateBeforeDropTemporaryTable()) {
                                addCleanup(axis.truncateTableQuery);
                            }
                            addCleanup(axis.dropTableQuery);
                        }
                        materializedAxisData = cachedAxis.imrs;
                    }
                } else {
                    // Axes that never need a join are computed by a plain SELECT and kept only in
                    // memory.
                    if (cachedAxis == null) {
                        ConnectionPool.PooledConnection pooledConnection = getConnection();
                        try (ConnectionPool.ManagedStatement stmt = pooledConnection.getStatement();
                             FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
                            String sql = axis.axis.query.toSQL();
                            logger.info("Running SQL query for computing axis values:\n" + sql);
                            SqlExecutionHelper.execute(pooledConnection, stmt, sql, true);
                            try(ResultSet rs = stmt.get().getResultSet()) {
                                materializedAxisData = InMemoryResultSet.parseResultSet(rs, new AxisDef[]{axis.axis.def}, axis.axis.mapping, ctx.input, dialect);
                            }
                            logger.debug("Statement done");
                        }
                    } else {
                        materializedAxisData = cachedAxis.imrs;
                    }
                }
            }
            // The write-back covers both a true miss and a hit discarded above for dialects that
            // cannot reinsert. A hit that was used is not written again.
            if (cachedAxis == null && materializedAxisData != null) {
                ctx.cache.axisCache.put(
                        filtersForCache,
                        new AxisUtils.ExtendedAxisDef(AxisUtils.copyWithGroupingDisabled(axis.axis.def), req.aggregations),
                        materializedAxisData, aggregationFilterAxisContext
                );
                logger.info("Wrote axis \"" + axis.axis.def.column + "\" in cache");
            }
            axesData.add(materializedAxisData);
        }
        return axesData;
    }

    /**
     * Builds the filter list used in axis-cache keys: the request's own row filters, with null
     * treated as empty. For a simple aggregated request running under a mask join, the inherited
     * aggregation filters are appended, so results computed under a mask get a different key from
     * unmasked ones.
     */
    private List<RowFilter> getFiltersForAxisCache(PivotTableAggregatedRequest request) {
        List<RowFilter> filtersForCache = new ArrayList<>();
        if (request.filters != null) {
            filtersForCache.addAll(request.filters);
        }
        if (request instanceof SimpleAggregatedRequest && aggregationFilterMaskJoinContext != null && aggregationFilterMaskJoinContext.inheritedFilters() != null) {
            filtersForCache.addAll(aggregationFilterMaskJoinContext.inheritedFilters());
        }
        return filtersForCache;
    }

    /**
     * Extra axis-cache key component. Tensor requests always get a context built from their own
     * axes. Simple aggregated requests get one built from the mask-join axes, but only when the
     * mask carries at least one inherited filter. Every other case returns null.
     */
    private FilterUtils.AggregationFilterAxisContext getAxisCacheAggregationFilterAxisContext(PivotTableAggregatedRequest request) {
        if (request instanceof PivotTableTensorRequest tensorRequest) {
            return FilterUtils.buildAggregationFilterAxisContext(tensorRequest.axes);
        }
        if (request instanceof SimpleAggregatedRequest && aggregationFilterMaskJoinContext != null &&
                aggregationFilterMaskJoinContext.inheritedFilters() != null && !aggregationFilterMaskJoinContext.inheritedFilters().isEmpty()) {
            return FilterUtils.buildAggregationFilterAxisContext(aggregationFilterMaskJoinContext.axes().toArray(AxisDef[]::new));
        }
        return null;
    }

    /**
     * Blocks on the global stats future only when a tensor request has an axis or a row filter
     * that needs min/max. The first match returns immediately. Non-tensor requests and tensor
     * requests without such needs get null without waiting.
     */
    private BasicStatsBuilder.BasicStats waitForGlobalStatsIfNecessary(PivotTableRequest req) throws InterruptedException, ExecutionException {
        if (req instanceof PivotTableTensorRequest) {
            PivotTableTensorRequest treq = (PivotTableTensorRequest) req;
            for (AxisDef axisDef : treq.axes) {
                if (BasicStatsToSQL.axisRequireMinmax(axisDef)) {
                    return globalStatsFuture.get();
                }
            }
            for (RowFilter rowFilter : treq.filters) {
                if (BasicStatsToSQL.filterRequireMinmax(rowFilter)) {
                    return globalStatsFuture.get();
                }
            }
        }
        return null;
    }

    /**
     * Same pattern as the global variant but checks only axes and waits on basicStatsFuture; row
     * filters never trigger this wait.
     */
    private BasicStatsBuilder.BasicStats waitForStatsIfNecessary(PivotTableRequest req) throws InterruptedException, ExecutionException {
        if (req instanceof PivotTableTensorRequest) {
            PivotTableTensorRequest treq = (PivotTableTensorRequest) req;
            for (AxisDef axisDef : treq.axes) {
                if (BasicStatsToSQL.axisRequireMinmax(axisDef)) {
                    return basicStatsFuture.get();
                }
            }
        }
        return null;
    }

    /**
     * Builds a 1D response from already-available rows (used on the cache-hit path), awaiting
     * stats only if an axis needs min/max.
     */
    private PivotTableTensorResponse buildSimpleFromResultSet(PivotTableTensorRequest sreq, InMemoryResultSet imrs)
            throws InterruptedException, ExecutionException, BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        BasicStatsBuilder.BasicStats stats = waitForStatsIfNecessary(sreq);
        SimplePivotBuilder simpleResponseBuilder = new SimplePivotBuilder(sreq, stats);
        return simpleResponseBuilder.parseResponse(imrs);
    }

    private PivotTableTensorResponse buildNonBinnedFromResultSet(InMemoryResultSet imrs)
    {
        NonBinnedBuilder simpleResponseBuilder = new NonBinnedBuilder();
        return simpleResponseBuilder.parseResponse(imrs);
    }


    /**
     * Computes a non-binned aggregated table as one query built by SimpleAxisToSQL over the first
     * materialized axis. A cache hit returns the cached rows with an empty axesData. A miss runs
     * the query, parses the rows without axis definitions, and caches them. The listener is told
     * DONE in the finally block whether the method returns or throws.
     */
    private PivotExecutionData buildNonBinned(SimpleAggregatedRequest sreq, BasicStatsBuilder.BasicStats globalStats)
            throws InterruptedException, ExecutionException, SQLException, BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState(CREATING_CHART, 4, FutureProgressState.StateUnit.NONE)) {
                ctx.listener.pivotProgress(SQLPivotListener.PivotStatus.RUNNING_PIVOT);
                List<RowFilter> filtersForCache = getFiltersForAxisCache(sreq);
                FilterUtils.AggregationFilterAxisContext aggregationFilterAxisContext = getAxisCacheAggregationFilterAxisContext(sreq);
                // Lookup uses a null axis definition with computedWithAggregates true, so the key
                // depends only on filters, aggregations and the aggregation-filter context.
                AxisCache.CachedAxis ca = ctx.cache.axisCache.get(filtersForCache, new AxisUtils.ExtendedAxisDef(null, sreq.aggregations), true, aggregationFilterAxisContext);
                if (ca != null) {
                    logger.info("Fetched Non Binned Result from cache");
                    PivotExecutionData executionData = new PivotExecutionData();
                    executionData.response = buildNonBinnedFromResultSet(ca.imrs);
                    executionData.mainData = ca.imrs;
                    executionData.axesData = new ArrayList<>();
                    return executionData;
                }

                // The materialized axes context only supplies the first axis to the query builder
                // below; none of its create or select table queries are executed on this path.
                AxisMaterializerToSQL materializer = new AxisMaterializerToSQL(ctx.input, sreq, null, globalStats, colMappingFuture.get(), aggregationFilterMaskJoinContext);
                AxisMaterializerToSQL.MaterializedAxesContext axes = materializer.build();
                // A simple query that doesn't bin data is a 1-dimensional tensor, so we can reuse SimpleAxisToSQL
                SimpleAxisToSQL builder = new SimpleAxisToSQL(ctx.input,sreq, null, null, colMappingFuture.get(), aggregationFilterMaskJoinContext);
                SimpleAxisToSQL.AxisQueryContext axisCtx = builder.buildAxis(axes.axes.get(0), null , globalStats);
                InMemoryResultSet data;
                try (ConnectionPool.ManagedStatement stmt = getConnection().getStatement();
                     FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
                    String sql = axisCtx.query.toSQL();
                    logger.info("Running SQL query for computing non binned table:\n" + sql);
                    SqlExecutionHelper.execute(connection, stmt, sql,true);
                    try(ResultSet rs = stmt.get().getResultSet()) {
                        state.increment(1);
                        data = InMemoryResultSet.parseResultSet(rs, null, axisCtx.mapping, ctx.input, dialect);
                    }
                    logger.debug("Statement done");
                    // The write uses axisCtx.def from the built query as the axis part of the key.
                    ctx.cache.axisCache.put(filtersForCache, new AxisUtils.ExtendedAxisDef(axisCtx.def, sreq.aggregations), data, aggregationFilterAxisContext);
                }

                PivotExecutionData execution = new PivotExecutionData();
                execution.response = new NonBinnedBuilder().parseResponse(data);
                execution.mainData = data;
                execution.axesData = new ArrayList<>();
                return execution;
            } finally {
                ctx.listener.pivotProgress(SQLPivotListener.PivotStatus.DONE);
            }
    }

    /**
     * Computes a one-axis binned pivot. It first tries the full 1D result in the axis cache. On a
     * miss it materializes the axis, indexes its temp table, and runs the 1D aggregation query
     * only when the materialized rows cannot serve as the result. Progress advances per phase, and
     * the listener gets DONE in the finally block.
     */
    private PivotExecutionData buildSimple(PivotTableTensorRequest sreq, BasicStatsBuilder.BasicStats stats, BasicStatsBuilder.BasicStats globalStats)
            throws InterruptedException, ExecutionException, SQLException, BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState(CREATING_CHART, 4, FutureProgressState.StateUnit.NONE)) {
            ctx.listener.pivotProgress(SQLPivotListener.PivotStatus.RUNNING_PIVOT);
            // A request with null axes proceeds with a null axis definition in both the cache key
            // and the query builder.
            AxisDef axisDef = sreq.axes == null ? null : sreq.axes[0];
            List<RowFilter> filtersForCache = getFiltersForAxisCache(sreq);
            FilterUtils.AggregationFilterAxisContext aggregationFilterAxisContext = getAxisCacheAggregationFilterAxisContext(sreq);
            AxisCache.CachedAxis ca = ctx.cache.axisCache.get(filtersForCache, new AxisUtils.ExtendedAxisDef(axisDef, sreq.aggregations), true, aggregationFilterAxisContext);
            if (ca != null) {
                logger.info("Fetched 1D pivot from cache");
                PivotExecutionData executionData = new PivotExecutionData();
                executionData.response = buildSimpleFromResultSet(sreq, ca.imrs);
                executionData.mainData = ca.imrs;
                executionData.axesData = new ArrayList<>();
                // A single null entry keeps axesData at one entry per axis, matching the shape of
                // the miss path.
                executionData.axesData.add(null);
                return executionData;
            }

            AxisMaterializerToSQL materializer = new AxisMaterializerToSQL(ctx.input, sreq, stats, globalStats,
                    colMappingFuture.get(), aggregationFilterMaskJoinContext, listInlineHavingAggregationFilters);
            AxisMaterializerToSQL.MaterializedAxesContext axes = materializer.build();
            // Runs axis materialization, the cache-or-SQL step, which may also create temp tables
            // and register their cleanup.
            List<InMemoryResultSet> axesData = executeMaterialization(axes, sreq);
            state.increment(1);
            buildIndexesOnTempTable(axes, axesData);

            state.increment(1);
            InMemoryResultSet data = axesData.get(0);
            SimpleAxisToSQL builder = new SimpleAxisToSQL(ctx.input, sreq, axisDef, stats, colMappingFuture.get(),
                    aggregationFilterMaskJoinContext, listInlineHavingAggregationFilters);
            SimpleAxisToSQL.AxisQueryContext axisCtx = builder.buildAxis(axes.axes.get(0), data, globalStats);
            // The 1D query is skipped only when the axis was materialized in memory with counts
            // and no join is needed. In that case the materialized rows are already the per-bin
            // result.
            if (SimpleAxisToSQL.requireJoin(axes.axes.get(0), data) ||
                // no materialized data: compute the 1D query
                data == null ||
                // materialized data without counts: recompute them at 1D level
                (data != null && data.counts == null)) {
                try (ConnectionPool.ManagedStatement stmt = getConnection().getStatement();
                     FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
                    String sql = axisCtx.query.toSQL();
                    logger.info("Running SQL query for computing 1D pivot table:\n" + sql);
                    SqlExecutionHelper.execute(getConnection(), stmt, sql, true);
                    try(ResultSet rs = stmt.get().getResultSet()) {
                        state.increment(1);
                        data = InMemoryResultSet.parseResultSet(rs, sreq.axes, axisCtx.mapping, ctx.input, dialect);
                    }
                    logger.debug("Statement done");
                    // The full 1D result is cached under axisCtx.def with the same filters and
                    // context as the lookup above.
                    ctx.cache.axisCache.put(filtersForCache, new AxisUtils.ExtendedAxisDef(axisCtx.def, sreq.aggregations), data, aggregationFilterAxisContext);
                }
            }

            PivotExecutionData execution = new PivotExecutionData();
            // The response is built from whichever rows are current: the materialized axis rows,
            // or the 1D query result if the query ran.
            execution.response = new SimplePivotBuilder(sreq, stats).parseResponse(data);
            execution.mainData = data;
            execution.axesData = axesData;
            return execution;
        } finally {
            ctx.listener.pivotProgress(SQLPivotListener.PivotStatus.DONE);
        }
    }

    /**
     * Computes a multi-axis (tensor) pivot in two progress phases. The first materializes and
     * indexes every axis and builds the tensor query from the axis data. The second runs that
     * query and parses it with TensorPivotBuilder, which also receives axesData to lay out the
     * cells. Unlike the 1D path, the full tensor result is not cached here.
     */
    private PivotExecutionData buildMatrix(PivotTableTensorRequest mreq, BasicStatsBuilder.BasicStats stats, BasicStatsBuilder.BasicStats globalStats)
            throws InterruptedException, ExecutionException, SQLException, BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        PivotExecutionData data;
        try {
            // materialize axes
            TensorToSQL.MatrixQueryContext queryCtx;
            List<InMemoryResultSet> axesData;
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Creating axes...", 3, FutureProgressState.StateUnit.NONE)) {
                ctx.listener.pivotProgress(SQLPivotListener.PivotStatus.RUNNING_AXES);
                AxisMaterializerToSQL materializer = new AxisMaterializerToSQL(ctx.input, mreq, stats, globalStats, colMappingFuture.get(), aggregationFilterMaskJoinContext, listInlineHavingAggregationFilters);
                AxisMaterializerToSQL.MaterializedAxesContext axes = materializer.build();
                axesData = executeMaterialization(axes, mreq);
                state.increment(1);
                buildIndexesOnTempTable(axes, axesData);
                state.increment(1);
                TensorToSQL tensorToSQL;
                tensorToSQL = new TensorToSQL(ctx.input, mreq, stats, colMappingFuture.get(), aggregationFilterMaskJoinContext, listInlineHavingAggregationFilters);
                // The tensor query is built only after indexing, so its joins run against indexed
                // axis tables where the dialect allows.
                queryCtx = tensorToSQL.build(axes, axesData);
            }
            // build tensor
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Creating chart...", 2, FutureProgressState.StateUnit.NONE)) {
                ctx.listener.pivotProgress(SQLPivotListener.PivotStatus.RUNNING_PIVOT);
                InMemoryResultSet imrs;
                try (ConnectionPool.ManagedStatement stmt = getConnection().getStatement(); FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
                    String sql = queryCtx.query.toSQL(dialect);
                    logger.info("Running SQL query for computing 2D pivot table:\n" + sql);
                    SqlExecutionHelper.execute(getConnection(), stmt, sql, true);
                    try(ResultSet rs = stmt.get().getResultSet()) {
                        state.increment(1);
                        imrs = InMemoryResultSet.parseResultSet(rs, mreq.axes, queryCtx.mapping, ctx.input, dialect);
                    }
                    logger.debug("Statement done");
                }
                TensorPivotBuilder builder = new TensorPivotBuilder(mreq, stats);
                data = new PivotExecutionData();
                // Response cells are resolved against the materialized axes, so axesData must
                // still be in axis order here.
                data.response = builder.parseResponse(imrs, axesData);
                data.mainData = imrs;
                data.axesData = axesData;
            }
        } finally {
            ctx.listener.pivotProgress(SQLPivotListener.PivotStatus.DONE);
        }
        return data;
    }

    /**
     * Entry point of the task. Per-run fields are cleared first, then the main response and each
     * side-request list are built on the same connection and cleanup queue. Cleanup runs once in
     * the inner finally, after all requests and before the connection is released in the outer
     * finally. Any exception is logged and rethrown unchanged.
     */
    @Override
    public PivotTableResponse call() throws Exception {
        try {
            logger.debug("Starting task: Main pivot");
            // Clears any mask or HAVING state left from a previous run on this instance before the
            // main request.
            aggregationFilterMaskJoinContext = null;
            listInlineHavingAggregationFilters = null;
            PivotTableResponse response;
            try {
                response = buildResponse(ctx.req);
                // Side responses are stored under their key in the main response's sideResponses
                // map; each list preserves the order of its requests.
                for (Map.Entry<SideResponseKey, List<PivotTableRequest>> entry : ctx.req.sideRequests.entrySet()) {
                    logger.info("Building side request: " + entry.getKey());

                    ArrayList<PivotTableResponse> responses = new ArrayList<>();
                    for (PivotTableRequest req : entry.getValue()) {
                        responses.add(buildResponse(req));
                    }
                    response.sideResponses.put(entry.getKey(), responses);
                }
            } finally {
                // Runs even when building fails, so temp tables created before the failure are
                // still truncated or dropped.
                executeCleanupQueries();
            }
            return response;
        } catch (Exception e) {
            logger.warn("Failure in SQL chart executor", e);
            throw e;
        } finally {
            releaseConnection();
            logger.debug("Done task: Main pivot");
        }
    }

    /**
     * Shortcut for requests that do not use inline HAVING aggregation filters.
     */
    PivotExecutionData executeRequest(PivotTableRequest request) throws Exception {
        return executeRequest(request, false);
    }

    /**
     * Dispatches by runtime type: tensor requests to the 1D/matrix builder, simple aggregated
     * requests to the non-binned builder, scatter requests to the unaggregated builder. The tensor
     * check comes first, and any other type throws.
     */
    PivotExecutionData executeRequest(PivotTableRequest request, boolean needsHavingClause) throws Exception {
        if (request instanceof PivotTableTensorRequest tensorRequest) {
            return buildTensorResponse(tensorRequest, needsHavingClause);
        } else if (request instanceof SimpleAggregatedRequest simpleRequest) {
            return buildSimpleAggregatedResponse(simpleRequest);
        } else if (request instanceof AbstractPTScatterRequest scatterRequest) {
            return buildUnaggregated(scatterRequest);
        }
        throw new RuntimeException("Unreachable");
    }

    /**
     * Prepares a tensor request and runs it. Stats are awaited only if needed, and automatic
     * aggregation levels are replaced in the request using those stats, which may be null. The 1D
     * path is chosen only when there is exactly one axis, no subtotals and no KEEP_FIRST/KEEP_LAST
     * unaggregated measure; everything else goes through the matrix path. For example, a one-axis
     * request with a KEEP_LAST measure uses buildMatrix. Post-processing then runs on the built
     * response.
     */
    private PivotExecutionData buildTensorResponse(PivotTableTensorRequest request, boolean needsHavingClause)
            throws Exception {
        BasicStatsBuilder.BasicStats stats = waitForStatsIfNecessary(request);
        BasicStatsBuilder.BasicStats globalStats = waitForGlobalStatsIfNecessary(request);

        replaceAutomaticAggregationLevels(request, stats);

        boolean hasFirstLast = request.aggregations.stream()
                .anyMatch( agg -> agg.isUnaggregated &&
                        (agg.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_FIRST ||
                         agg.uaComputeMode == Aggregation.UnaggregatedComputeMode.KEEP_LAST));

        // Builders read this field for inline HAVING filters, so it must be set before choosing
        // the path; a non-HAVING call sets it to null.
        this.listInlineHavingAggregationFilters = needsHavingClause ? new ArrayList<>(AggregationFilterRequestHelper.getAggregationFilters(request)) : null;
        PivotExecutionData execution;
        if (!hasFirstLast && !request.computeSubTotals && request.axes.length == 1) {
            execution = buildSimple(request, stats, globalStats);
        } else {
            execution = buildMatrix(request, stats, globalStats);
        }
        PivotPostprocessor.computeFromSQL(request, execution.response);
        return execution;
    }

    /**
     * Two-step aggregation filtering. An evaluation request derived from the original is executed,
     * and the evaluator decides which cells pass the filters. The kept cells are written to a temp
     * table, and the original request is then executed again with a mask-join context so its
     * builders keep only rows matching that table. A null table means no cell passed, and
     * PivotAllFilteredOutException is thrown.
     */
    private PivotTableResponse buildTensorWithAggregationFilters(PivotTableTensorRequest request)
            throws Exception {
        List<RowFilter> aggregationFilters = AggregationFilterRequestHelper.getAggregationFilters(request);
        PivotTableTensorRequest evalRequest = AggregationFilterRequestHelper
                .buildTensorAggregationFiltersEvaluationRequest(request, false);
        logger.debug("Running SQL query for evaluating aggregation filters");
        PivotExecutionData evalExecution = executeRequest(evalRequest);
        logger.debug("End SQL query for evaluating aggregation filters");
        PivotTableTensorResponse evalResponse = (PivotTableTensorResponse) evalExecution.response;
        AggregationFilterEvaluator.TensorAggregationFiltersOutcome filterOutcome = AggregationFilterEvaluator
                .evaluateTensorFilters(
                        evalRequest,
                        evalResponse,
                        aggregationFilters
                );
        // Stats are awaited here regardless of axis needs because both the kept-tuples table and
        // the mask context take them.
        BasicStatsBuilder.BasicStats stats = basicStatsFuture.get();

        SQLUtils.SQLTable keptTuplesTable = SQLAggregationFilterService.createKeptTuplesTable(
                this,
                ctx.input,
                evalRequest,
                stats,
                evalResponse,
                evalExecution.mainData,
                evalExecution.axesData,
                filterOutcome.keptCells
        );
        if (keptTuplesTable == null) {
            throw new PivotAllFilteredOutException();
        }
        // From here on, every builder created in this run receives the mask context, including
        // those for later requests.
        this.aggregationFilterMaskJoinContext = new AggregationFilterMaskJoinHelper.AggregationFilterMaskJoinContext(
                keptTuplesTable,
                new ArrayList<>(Arrays.asList(evalRequest.axes)),
                stats,
                new ArrayList<>(aggregationFilters)
        );

        // The deep copy lets side requests be cleared without touching the original request, whose
        // sideRequests call() iterates after the main response.
        PivotTableTensorRequest maskedMainRequest = (PivotTableTensorRequest) JSON.deepCopy(request);
        maskedMainRequest.sideRequests.clear();

        logger.debug("Running main pivot request with aggregation filters");
        return executeRequest(maskedMainRequest).response;
    }

    /**
     * Validates aggregation filters, then decides how to apply them. Tensor requests use inline
     * HAVING when the helper allows it, otherwise the two-step mask path, and the result's
     * after-filter record count is then checked against the total before filtering. Other request
     * types with aggregation filters are rejected. Requests without aggregation filters go
     * straight to executeRequest.
     */
    private PivotTableResponse buildResponse(PivotTableRequest request) throws Exception {
        AggregationFilterRequestHelper.validateAggregationFilters(request);
        boolean hasAggregationFilters = !AggregationFilterRequestHelper.getAggregationFilters(request).isEmpty();

        if (request instanceof PivotTableTensorRequest tensorRequest && hasAggregationFilters) {
            PivotTableResponse response = null;

            if (AggregationFilterHavingHelper.canUseHavingClause(tensorRequest)) {
                try {
                    response = executeRequest(tensorRequest, true).response;
                } finally {
                    // Cleared even on failure, so the HAVING filters never leak into side requests
                    // built afterwards.
                    this.listInlineHavingAggregationFilters = null;
                }
            } else {
                response = buildTensorWithAggregationFilters(tensorRequest);
            }
            BasicStatsBuilder.BasicStats stats = basicStatsFuture.get();
            ResponseValidator.validateRecordsCount(stats.totalBeforeFiltering, response.afterFilterRecords);

            return response;
        }

        // Reached only for non-tensor requests, which have no aggregation-filter path here.
        if (hasAggregationFilters) {
            throw ErrorContext.iaef("Aggregation filters are not available for request type %s", request.type);
        }
        return executeRequest(request).response;
    }

    /**
     * Reached only from executeRequest after the tensor check failed, so the global stats wait
     * below returns null for these requests.
     */
    private PivotExecutionData buildSimpleAggregatedResponse(SimpleAggregatedRequest request)
            throws Exception {
        BasicStatsBuilder.BasicStats globalStats = waitForGlobalStatsIfNecessary(request);
        return buildNonBinned(request, globalStats);
    }

    /**
     * Runs the raw scatter SELECT (one row per source row that passes the filters and null checks)
     * and parses it with the given axis definitions. The column mapper is loaded from its future
     * when the caller passed null. Numerical axes are switched to no binning before parsing.
     * Progress advances only when incrementDuringParsing is true; the clustered fallback passes
     * false.
     */
    protected InMemoryResultSet computeSelectQuery(AbstractPTScatterRequest request, List<AxisDef> axisDefs,
                                                 ColumnMapper columnMapper, ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory,
                                                 FutureProgress.AutocloseableFutureProgressState state,
                                                 boolean incrementDuringParsing,
                                                 Integer pairIndex) throws Exception {
        columnMapper = getOrLoadColumnMapper(columnMapper);
        initializeUnaggregatedAxisParams(axisDefs);
        UnaggregatedSourceQuery sourceQuery = buildUnaggregatedSourceQuery(request, axisDefs, columnMapper,
                expressionBuilderFactory, pairIndex);

        try (ConnectionPool.ManagedStatement stmt = getConnection().getStatement(); FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
            String sql = sourceQuery.queryBuilder.toSQL(dialect);
            logger.info("\n\n-- SQL query for computing unaggregated table:\n\n" + sql + "\n");
            SqlExecutionHelper.execute(connection, stmt, sql, true);
            try (ResultSet rs = stmt.get().getResultSet()) {
                InMemoryResultSet parsed = InMemoryResultSet.parseResultSet(rs, axisDefs);
                if (incrementDuringParsing) {
                    state.increment(1);
                }
                return parsed;
            }
        }
    }

    /**
     * Builds the base scatter query. Each axis definition becomes a select expression aliased
     * __s_<index>, with x and y at 0 and 1 and extra columns after them. NOT NULL conditions are
     * added per shouldFilterNullsOnSelectedAxis. Rows come from the input table aliased "main",
     * then active row filters and zoom ranges are added as WHERE conditions. The returned aliases
     * stay aligned with axisDefs, which the clustered query relies on.
     */
    private UnaggregatedSourceQuery buildUnaggregatedSourceQuery(AbstractPTScatterRequest request,
                                                                 List<AxisDef> axisDefs,
                                                                 ColumnMapper columnMapper,
                                                                 ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory,
                                                                 Integer pairIndex) {
        final SelectQueryBuilder selectQueryBuilder = new SelectQueryBuilder();
        final List<String> axisAliases = new ArrayList<>(axisDefs.size());
        for (int axisIndex = 0; axisIndex < axisDefs.size(); axisIndex++) {
            AxisDef axisDef = axisDefs.get(axisIndex);
            String selectedExpr = getUnaggregatedSelectExpr(columnMapper, axisDef);
            // Example: x, y and one extra column give aliases __s_0, __s_1 and __s_2.
            String axisAlias = "__s_" + axisIndex;
            axisAliases.add(axisAlias);
            selectQueryBuilder.select(expressionBuilderFactory.expr(selectedExpr), axisAlias);
            if (shouldFilterNullsOnSelectedAxis(request, axisIndex)) {
                String notNullExpr = getUnaggregatedNotNullExpr(columnMapper, axisDef);
                selectQueryBuilder.where(expressionBuilderFactory.expr(notNullExpr).isnotnull());
            }
        }
        selectQueryBuilder.from(ctx.input.table, "main");
        appendActiveFilters(request, selectQueryBuilder, columnMapper);
        appendScatterZoomRanges(request, selectQueryBuilder, axisDefs, columnMapper, expressionBuilderFactory, pairIndex);
        return new UnaggregatedSourceQuery(selectQueryBuilder, axisAliases);
    }

    /**
     * Turns scatter zoom ranges into WHERE bounds on the same expressions that are selected.
     * Ranges are matched by column name: when two axes share a column, the first axis's expression
     * is used. Ranges with a null column, a column absent from the axes, or a pair index different
     * from the current pair are skipped. Each non-null min adds a >= bound and each non-null max a
     * <= bound.
     */
    private void appendScatterZoomRanges(AbstractPTScatterRequest request, SelectQueryBuilder selectQueryBuilder,
                                         List<AxisDef> axisDefs, ColumnMapper columnMapper,
                                         ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory,
                                         Integer pairIndex) {
        if (request.scatterZoomRanges == null || request.scatterZoomRanges.isEmpty()) {
            return;
        }
        Map<String, String> exprByColumn = new HashMap<>();
        for (AxisDef axisDef : axisDefs) {
            exprByColumn.putIfAbsent(axisDef.column, getUnaggregatedSelectExpr(columnMapper, axisDef));
        }
        for (AbstractPTScatterRequest.ScatterZoomRange range : request.scatterZoomRanges) {
            if (range == null || range.column == null) {
                continue;
            }
            // A range without a pair index applies to every pair. Example: while computing pair 1,
            // a range tagged pairIndex 0 is skipped, but one with a null pairIndex is applied.
            if (pairIndex != null && range.pairIndex != null && range.pairIndex.intValue() != pairIndex.intValue()) {
                continue;
            }
            String expr = exprByColumn.get(range.column);
            if (expr == null) {
                continue;
            }
            if (range.minValue != null) {
                selectQueryBuilder.where(expressionBuilderFactory.expr(expr)
                        .gte(expressionBuilderFactory.cst(range.minValue)));
            }
            if (range.maxValue != null) {
                selectQueryBuilder.where(expressionBuilderFactory.expr(expr)
                        .lte(expressionBuilderFactory.cst(range.maxValue)));
            }
        }
    }

    /**
     * Base scatter query plus the alias of each selected axis, in axisDefs order.
     */
    static class UnaggregatedSourceQuery {
        final SelectQueryBuilder queryBuilder;
        final List<String> axisAliases;

        UnaggregatedSourceQuery(SelectQueryBuilder queryBuilder, List<String> axisAliases) {
            this.queryBuilder = queryBuilder;
            this.axisAliases = axisAliases;
        }
    }

    /**
     * Scatter rows plus the number of source points they represent, which is larger than the row
     * count when points were grouped into buckets.
     */
    static class ClusteredScatterQueryResult {
        final InMemoryResultSet resultSet;
        final long rawPointCount;

        ClusteredScatterQueryResult(InMemoryResultSet resultSet, long rawPointCount) {
            this.resultSet = resultSet;
            this.rawPointCount = rawPointCount;
        }
    }

    /**
     * One computed scatter pair: its axis definitions (x, y, extra columns), its rows and its raw
     * point count.
     */
    static class ScatterPairResult {
        final List<AxisDef> axisDefs;
        final InMemoryResultSet resultSet;
        final long rawPointCount;

        ScatterPairResult(List<AxisDef> axisDefs, InMemoryResultSet resultSet, long rawPointCount) {
            this.axisDefs = axisDefs;
            this.resultSet = resultSet;
            this.rawPointCount = rawPointCount;
        }
    }

    /**
     * Clusters scatter points into an xBuckets by yBuckets grid. Bucket ids come from floor((value
     * - min) / step) on x and y. Each non-empty bucket returns the average of every numerical
     * axis, the minimum of other axes, and its point count. When zoom ranges give the extents they
     * are used directly; otherwise min/max are computed in SQL by cross-joining an aggregate over
     * a copy of the source FROM clause. axisDefs.get(0) and get(1) must be the x and y axes.
     */
    protected ClusteredScatterQueryResult computeClusteredSelectQuery(AbstractPTScatterRequest request,
                                                                      List<AxisDef> axisDefs,
                                                                      ColumnMapper columnMapper,
                                                                      ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory,
                                                                      FutureProgress.AutocloseableFutureProgressState state,
                                                                      Integer pairIndex) throws Exception {
        columnMapper = getOrLoadColumnMapper(columnMapper);
        initializeUnaggregatedAxisParams(axisDefs);

        ScatterClusterBuckets.BucketGrid bucketGrid = ScatterClusterBuckets.computeBucketGrid(request);
        int xBuckets = bucketGrid.xBuckets;
        int yBuckets = bucketGrid.yBuckets;

        UnaggregatedSourceQuery sourceQuery = buildUnaggregatedSourceQuery(
                request,
                axisDefs,
                columnMapper,
                expressionBuilderFactory,
                pairIndex
        );
        SelectQueryBuilder srcQueryBuilder = sourceQuery.queryBuilder;
        List<String> axisAliases = sourceQuery.axisAliases;

        // - extents known from the scatter zoom ranges: compute bucket ids directly from the source.
        // - otherwise: compute extents inline via a cross join in SQL.
        ScatterProgressivePolicy.ScatterAxisExtents extentsFromRequest = ScatterProgressivePolicy.getScatterAxisExtentsFromZoomRanges(
                request,
                pairIndex,
                axisDefs.get(0),
                axisDefs.get(1)
        );
        // Only the request-extents path advances progress here.
        if (extentsFromRequest != null) {
            // Advance one step once extents are resolved.
            state.increment(1);
        }

        ExpressionBuilder xSrcExpr = expressionBuilderFactory.col("src", axisAliases.get(0));
        ExpressionBuilder ySrcExpr = expressionBuilderFactory.col("src", axisAliases.get(1));
        String xBucketAlias = "__x_bucket";
        String yBucketAlias = "__y_bucket";
        SelectQueryBuilder binnedQueryBuilder = new SelectQueryBuilder();

        // The binned subquery repeats every source alias so the outer aggregation can reach all
        // axes, then adds the two bucket ids.
        for (String axisAlias : axisAliases) {
            binnedQueryBuilder.select(expressionBuilderFactory.col("src", axisAlias), axisAlias);
        }
        binnedQueryBuilder.from(srcQueryBuilder, "src");

        if (extentsFromRequest != null) {
            // Example: xMin 0, xMax 100 and 10 buckets give xStep 10, so x = 37 lands in bucket
            // floor(3.7) = 3.
            double xStep = (extentsFromRequest.xMax - extentsFromRequest.xMin) / xBuckets;
            double yStep = (extentsFromRequest.yMax - extentsFromRequest.yMin) / yBuckets;
            // An empty or inverted extent gives a step of zero or less. Those points cannot be
            // bucketed, so the raw SELECT is returned instead and its row count doubles as the raw
            // point count.
            if (xStep <= 0 || yStep <= 0) {
                logger.info("[scatter-overview][sql] clustered mode fallback to raw select: invalid bucket step");
                InMemoryResultSet fallback = computeSelectQuery(
                        request,
                        axisDefs,
                        columnMapper,
                        expressionBuilderFactory,
                        state,
                        false,
                        pairIndex
                );
                return new ClusteredScatterQueryResult(fallback, fallback.count);
            }

            ExpressionBuilder xBucketOnSrcExpr = xSrcExpr.minus(extentsFromRequest.xMin).div(xStep).floor();
            ExpressionBuilder yBucketOnSrcExpr = ySrcExpr.minus(extentsFromRequest.yMin).div(yStep).floor();
            binnedQueryBuilder.select(xBucketOnSrcExpr, xBucketAlias);
            binnedQueryBuilder.select(yBucketOnSrcExpr, yBucketAlias);
        } else {
            // The extents subquery reads a copy of the source FROM clause, so it scans the same
            // rows as the source query.
            SelectQueryBuilder extentsQueryBuilder = new SelectQueryBuilder();
            extentsQueryBuilder.select(expressionBuilderFactory.col("src_extents", axisAliases.get(0)).min(), "x_min");
            extentsQueryBuilder.select(expressionBuilderFactory.col("src_extents", axisAliases.get(0)).max(), "x_max");
            extentsQueryBuilder.select(expressionBuilderFactory.col("src_extents", axisAliases.get(1)).min(), "y_min");
            extentsQueryBuilder.select(expressionBuilderFactory.col("src_extents", axisAliases.get(1)).max(), "y_max");
            // Extents are computed on a copy of the source FROM clause
            extentsQueryBuilder.from(srcQueryBuilder.getFromCopy("src_extents"));

            ExpressionBuilder xMinExpr = expressionBuilderFactory.col("extents", "x_min");
            ExpressionBuilder xMaxExpr = expressionBuilderFactory.col("extents", "x_max");
            ExpressionBuilder yMinExpr = expressionBuilderFactory.col("extents", "y_min");
            ExpressionBuilder yMaxExpr = expressionBuilderFactory.col("extents", "y_max");
            // Steps are computed in SQL per row from the cross-joined extents, and the bucket
            // count is cast to double so the division is not integer division.
            ExpressionBuilder xStepExpr = xMaxExpr.minus(xMinExpr).div((double) xBuckets);
            ExpressionBuilder yStepExpr = yMaxExpr.minus(yMinExpr).div((double) yBuckets);

            ExpressionBuilder xBucketOnSrcExpr = xSrcExpr.minus(xMinExpr).div(xStepExpr).floor();
            ExpressionBuilder yBucketOnSrcExpr = ySrcExpr.minus(yMinExpr).div(yStepExpr).floor();
            binnedQueryBuilder.join(extentsQueryBuilder, QueryAst.JoinType.CROSS, "extents");
            binnedQueryBuilder.select(xBucketOnSrcExpr, xBucketAlias);
            binnedQueryBuilder.select(yBucketOnSrcExpr, yBucketAlias);
        }

        SelectQueryBuilder selectQueryBuilder = new SelectQueryBuilder();
        for (int i = 0; i < axisDefs.size(); i++) {
            AxisDef axisDef = axisDefs.get(i);
            ExpressionBuilder axisExpr = expressionBuilderFactory.col("binned", axisAliases.get(i));
            // Numerical axes become the bucket's average position. Other axes, including dates,
            // which are already numeric seconds here, keep the bucket's minimum value.
            if (axisDef.type == AxisDef.Type.NUMERICAL) {
                selectQueryBuilder.select(axisExpr.avg());
            } else {
                selectQueryBuilder.select(axisExpr.min());
            }
        }
        // The count is selected after all axis columns, and the parser receives that position to
        // read bucket sizes for the raw point count.
        selectQueryBuilder.select(expressionBuilderFactory.cst(1).count());
        selectQueryBuilder.from(binnedQueryBuilder, "binned");
        selectQueryBuilder.group(expressionBuilderFactory.col("binned", xBucketAlias));
        selectQueryBuilder.group(expressionBuilderFactory.col("binned", yBucketAlias));

        try (ConnectionPool.ManagedStatement stmt = getConnection().getStatement(); FutureAborter.AutoCloseableAbortHook ignored = FutureAborter.pushAutoCloseableHook(stmt::cancel)) {
            String sql = selectQueryBuilder.toSQL(dialect);
            logger.info("\n\n-- SQL query for computing clustered unaggregated table:\n\n" + sql + "\n");
            SqlExecutionHelper.execute(connection, stmt, sql, true);
            try (ResultSet rs = stmt.get().getResultSet()) {
                InMemoryResultSet.ScatterBucketCountParseResult parsed = InMemoryResultSet.parseScatterClusteredResultSetWithBucketCounts(
                        rs,
                        axisDefs,
                        axisDefs.size() + 1
                );
                InMemoryResultSet clustered = parsed.resultSet;
                return new ClusteredScatterQueryResult(clustered, parsed.rawPointCount);
            }
        }
    }

    /**
     * Returns the given mapper, or blocks on the column mapping future when the caller passed
     * none.
     */
    private ColumnMapper getOrLoadColumnMapper(ColumnMapper columnMapper) throws ExecutionException, InterruptedException {
        if (columnMapper != null) {
            return columnMapper;
        }
        return colMappingFuture.get();
    }

    /**
     * Returns the SQL expression selected for an axis in unaggregated charts. DATE axes become
     * seconds from epoch cast to DOUBLE, so they can be averaged, bucketed and bounded by numeric
     * zoom ranges like numbers. NUMERICAL and ALPHANUM use the mapper's number and string forms,
     * and any other axis type throws.
     */
    private String getUnaggregatedSelectExpr(ColumnMapper columnMapper, AxisDef axisDef) {
        switch (axisDef.type) {
            case DATE -> {
                // convert the date to a numerical value
                ColumnMapper.TypedExpr dateExpr = columnMapper.getAs(axisDef.column, ColumnMapper.ExprType.DATE);
                return new ExpressionBuilder.ExpressionBuilderFactory().expr(dialect.datePartExpression(dateExpr.expr, DatePart.SECOND_FROM_EPOCH))
                        .cast(Type.DOUBLE).toSQL(dialect);
            }
            case NUMERICAL -> {
                return columnMapper.getAs(axisDef.column, ColumnMapper.ExprType.NUMBER).expr;
            }
            case ALPHANUM -> {
                return columnMapper.getAs(axisDef.column, ColumnMapper.ExprType.STRING).expr;
            }
            default -> {
                throw new IllegalArgumentException("A column of type " + axisDef.type + " can not be used for this kind of chart");
            }
        }
    }

    /**
     * For DATE axes the null test uses the raw date expression rather than its numeric conversion;
     * other types test the selected expression itself.
     */
    private String getUnaggregatedNotNullExpr(ColumnMapper columnMapper, AxisDef axisDef) {
        return switch (axisDef.type) {
            case DATE -> columnMapper.getAs(axisDef.column, ColumnMapper.ExprType.DATE).expr;
            default -> getUnaggregatedSelectExpr(columnMapper, axisDef);
        };
    }

    /**
     * Decides whether a null in the selected axis drops the row. Indexes 0 and 1 (x and y) always
     * do. Index i >= 2 maps to request.columns.get(i - 2), and only columns whose id starts with
     * "tooltip" keep rows with nulls. Example: index 3 checks columns.get(1). A null columns list,
     * an out-of-range index or a null id all filter nulls.
     */
    boolean shouldFilterNullsOnSelectedAxis(AbstractPTScatterRequest request, int axisIndex) {
        // Tooltip columns must not filter out rows.
        if (axisIndex < 2) {
            return true;
        }
        int columnIndex = axisIndex - 2;
        if (request.columns == null || columnIndex >= request.columns.size()) {
            return true;
        }
        String columnId = request.columns.get(columnIndex).id;
        return columnId == null || !columnId.startsWith("tooltip");
    }

    /**
     * Adds one WHERE condition per active row filter; inactive filters are skipped, and nothing is
     * added when the request reports no filtering.
     */
    private void appendActiveFilters(AbstractPTScatterRequest request, SelectQueryBuilder selectQueryBuilder, ColumnMapper columnMapper) {
        if (!request.isFiltered()) {
            return;
        }
        FilterToSQL filterToSQL = new FilterToSQL(dialect, columnMapper);
        for (RowFilter filter : request.filters) {
            if (!filter.active) {
                continue;
            }
            selectQueryBuilder.where(filterToSQL.filterExpr(filter));
        }
    }

    /**
     * Axis definitions for one scatter pair, ordered x, y, then one definition per request column
     * in list order. This order underlies the __s_<index> aliases and the tooltip index offset of
     * 2.
     */
    private List<AxisDef> buildUnaggregatedAxisDefs(AbstractPTScatterRequest request, AxisDef xAxis, AxisDef yAxis) {
        List<AxisDef> axisDefs = new ArrayList<>();
        axisDefs.add(xAxis);
        axisDefs.add(yAxis);
        for (Unaggregated column : request.columns) {
            AxisDef axisDef = new AxisDef();
            axisDef.type = column.type;
            axisDef.column = column.column;
            axisDef.dateMode = column.dateMode;
            axisDefs.add(axisDef);
        }
        return axisDefs;
    }

    /**
     * Sets no-binning numerical params on every numerical axis in place, replacing any existing
     * params. The list holds the request's own x and y AxisDef objects, so those are changed too.
     */
    private void initializeUnaggregatedAxisParams(List<AxisDef> axisDefs) {
        for (AxisDef axisDef : axisDefs) {
            if (axisDef.type == AxisDef.Type.NUMERICAL) {
                axisDef.numParams = new NumericalAxisParams();
                axisDef.numParams.mode = NumericalAxisParams.BinningMode.NONE;
            }
        }
    }

    /**
     * Computes one scatter pair, clustered or raw as the progressive policy decides for these axes
     * and this mode, and logs row count, raw point count and elapsed milliseconds. In raw mode the
     * raw point count equals the returned row count.
     */
    private ScatterPairResult computeScatterPair(AbstractPTScatterRequest request, AxisDef xAxis, AxisDef yAxis,
                                                 int pairIndex,
                                                 PTCommonScatterResponse.ScatterEffectiveMode mode,
                                                 ColumnMapper columnMapper,
                                                 ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory,
                                                 FutureProgress.AutocloseableFutureProgressState state) throws Exception {
        List<AxisDef> axisDefs = buildUnaggregatedAxisDefs(request, xAxis, yAxis);
        long startNs = System.nanoTime();
        InMemoryResultSet resultSet;
        long rawPointCount;
        if (ScatterProgressivePolicy.shouldUseClusteredFirstPass(xAxis, yAxis, mode)) {
            ClusteredScatterQueryResult clustered = computeClusteredSelectQuery(
                    request,
                    axisDefs,
                    columnMapper,
                    expressionBuilderFactory,
                    state,
                    pairIndex
            );
            resultSet = clustered.resultSet;
            rawPointCount = clustered.rawPointCount;
        } else {
            resultSet = computeSelectQuery(
                    request,
                    axisDefs,
                    columnMapper,
                    expressionBuilderFactory,
                    state,
                    true,
                    pairIndex
            );
            rawPointCount = resultSet.count;
        }
        long endNs = System.nanoTime();
        logger.info(String.format(
                "[scatter-overview][sql] pair computed mode=%s rows=%d raw=%d duration=%.3f ms x=%s y=%s",
                mode,
                resultSet.count,
                rawPointCount,
                (endNs - startNs) / 1_000_000.0,
                xAxis.column,
                yAxis.column
        ));
        return new ScatterPairResult(axisDefs, resultSet, rawPointCount);
    }

    /**
     * Computes every pair in axisPairs order and advances progress by one after each. Together
     * with the step taken inside the raw or clustered query, this fills the two steps per pair
     * that buildUnaggregated budgets.
     */
    private List<ScatterPairResult> computeScatterPairsData(AbstractPTScatterRequest request, List<AxisDefPair> axisPairs,
                                                            PTCommonScatterResponse.ScatterEffectiveMode mode,
                                                            ColumnMapper columnMapper,
                                                            ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory,
                                                            FutureProgress.AutocloseableFutureProgressState state) throws Exception {
        List<ScatterPairResult> data = new ArrayList<>();
        for (int pairIndex = 0; pairIndex < axisPairs.size(); pairIndex++) {
            AxisDefPair axisPair = axisPairs.get(pairIndex);
            data.add(computeScatterPair(request, axisPair.xAxis, axisPair.yAxis, pairIndex, mode, columnMapper, expressionBuilderFactory, state));
            state.increment(1);
        }
        return data;
    }

    /**
     * Raw point counts in pair order, one entry per pair.
     */
    private List<Long> extractRawPointCounts(List<ScatterPairResult> data) {
        List<Long> rawCounts = new ArrayList<>(data.size());
        for (ScatterPairResult pairResult : data) {
            rawCounts.add(pairResult.rawPointCount);
        }
        return rawCounts;
    }

    /**
     * Pairs each result's axis definitions with its rows, the shape the unaggregated builder
     * expects, keeping pair order.
     */
    private List<Map.Entry<List<AxisDef>, InMemoryResultSet>> toUnaggregatedBuilderData(List<ScatterPairResult> data) {
        List<Map.Entry<List<AxisDef>, InMemoryResultSet>> converted = new ArrayList<>(data.size());
        for (ScatterPairResult pairResult : data) {
            converted.add(new AbstractMap.SimpleImmutableEntry<>(pairResult.axisDefs, pairResult.resultSet));
        }
        return converted;
    }

    List<AxisDefPair> getAxisPairs(AbstractPTScatterRequest request) {
        if (request instanceof PTScatterRequest scatterRequest) {
            AxisDefPair axisPair = new AxisDefPair();
            axisPair.xAxis = scatterRequest.xAxis;
            axisPair.yAxis = scatterRequest.yAxis;
            return List.of(axisPair);
        } else if (request instanceof PTScatterMultiplePairsRequest multiplePairsRequest) {
            return multiplePairsRequest.axisPairs;
        } else {
            throw new NotImplementedException("Only Scatter and Scatter multi pair are implemented on SQL engine");
        }
    }

    /**
     * Builds scatter responses progressively. The first pass runs in OVERVIEW mode when the
     * request enables it, otherwise DETAIL. If overview is on, a positive threshold is set, and
     * the largest raw point count across pairs is at most that threshold, all pairs are recomputed
     * in DETAIL and the progress target is extended by one more pass. Example: threshold 50000
     * with max raw 12000 triggers the detail pass, while max raw 80000 keeps the overview. The
     * reported effective mode is the mode of the pass actually returned.
     */
    PivotExecutionData buildUnaggregated(AbstractPTScatterRequest request) throws Exception {
        List<AxisDefPair> axisPairs = getAxisPairs(request);
        boolean overviewEnabled = Boolean.TRUE.equals(request.scatterOverviewEnabled);
        // Two progress steps per pair and per pass.
        int stepsPerPass = 2 * axisPairs.size();
        PTCommonScatterResponse.ScatterEffectiveMode initialMode = overviewEnabled
                ? PTCommonScatterResponse.ScatterEffectiveMode.OVERVIEW
                : PTCommonScatterResponse.ScatterEffectiveMode.DETAIL;

        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Creating chart...", stepsPerPass, FutureProgressState.StateUnit.NONE)) {
            ctx.listener.pivotProgress(SQLPivotListener.PivotStatus.RUNNING_PIVOT);
            ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory = new ExpressionBuilder.ExpressionBuilderFactory();
            // The mapper is preloaded only for filtered requests; otherwise the query methods load
            // it from the future when first needed.
            ColumnMapper columnMapper = request.isFiltered() ? colMappingFuture.get() : null;
            // A missing threshold becomes -1, which fails the positive-threshold check below, so
            // the detail pass never runs.
            long detailSwitchThreshold = request.scatterOverviewDetailRawPointThreshold == null
                    ? -1L
                    : request.scatterOverviewDetailRawPointThreshold.longValue();

            PTCommonScatterResponse.ScatterEffectiveMode effectiveMode = initialMode;
            List<ScatterPairResult> firstPassData = computeScatterPairsData(
                    request,
                    axisPairs,
                    initialMode,
                    columnMapper,
                    expressionBuilderFactory,
                    state
            );
            List<Long> rawPointCounts = extractRawPointCounts(firstPassData);
            // Null counts count as 0 and an empty pair list gives 0.
            long maxRawPointCount = rawPointCounts.stream()
                    .mapToLong(v -> v == null ? 0L : v)
                    .max()
                    .orElse(0L);
            List<ScatterPairResult> data;

            if (overviewEnabled && detailSwitchThreshold > 0 && maxRawPointCount <= detailSwitchThreshold) {
                // extend the progress for the second, detailed pass
                state.setTarget((long) (state.target + stepsPerPass));

                effectiveMode = PTCommonScatterResponse.ScatterEffectiveMode.DETAIL;
                logger.info(String.format(
                        "[scatter-overview][sql] rollback to DETAIL from OVERVIEW based on clustered bucket counts maxRaw=%d threshold=%d",
                        maxRawPointCount, detailSwitchThreshold
                ));
                data = computeScatterPairsData(
                        request,
                        axisPairs,
                        PTCommonScatterResponse.ScatterEffectiveMode.DETAIL,
                        columnMapper,
                        expressionBuilderFactory,
                        state
                );
                rawPointCounts = extractRawPointCounts(data);
            } else {
                data = firstPassData;
            }

            List<Map.Entry<List<AxisDef>, InMemoryResultSet>> builderData = toUnaggregatedBuilderData(data);

            if (request instanceof PTScatterRequest scatterRequest) {
                // A single-pair request uses its only pair, with the raw count from the pass that
                // produced the data.
                PTScatterResponse response = UnaggregatedBuilder.parseResponse(scatterRequest, builderData.get(0),
                        rawPointCounts.isEmpty() ? builderData.get(0).getValue().count : rawPointCounts.get(0));
                response.scatterEffectiveMode = effectiveMode;
                PivotExecutionData execution = new PivotExecutionData();
                execution.response = response;
                return execution;
            } else if (request instanceof PTScatterMultiplePairsRequest) {
                // The multi-pair builder receives all pairs and their raw counts, index-aligned in
                // axisPairs order.
                PTScatterMultiplePairsResponse response = UnaggregatedBuilder.parseResponseMulti((PTScatterMultiplePairsRequest) request, builderData, rawPointCounts);
                response.scatterEffectiveMode = effectiveMode;
                PivotExecutionData execution = new PivotExecutionData();
                execution.response = response;
                return execution;
            } else {
                throw new NotImplementedException("Only Scatter and Scatter multi pair are implemented on SQL engine");
            }
        } finally {
            ctx.listener.pivotProgress(SQLPivotListener.PivotStatus.DONE);
        }
    }

    /**
     * Queues a cleanup statement; it runs at the end of call(), after every request of the run.
     */
    void addCleanup(String sql) {
        dropTables.add(sql);
    }

    /**
     * Every statement in this class goes through this one connection, so temporary tables created
     * earlier in the run stay reachable by later queries in the same session.
     */
    ConnectionPool.PooledConnection getConnection() throws SQLException, InterruptedException {
        if (connection == null) {
            connection = ctx.sqlPool.get();
        }
        return connection;
    }

    /**
     * Drains the cleanup queue from the head, so statements run in registration order, such as a
     * truncate before its drop. A failing statement is logged and the loop moves to the next one.
     * Unlike the query paths, it uses executeNoInterruptCheck and pushes no abort hook.
     */
    private void executeCleanupQueries() {
        while (!dropTables.isEmpty()) {
            String sql = dropTables.remove(0); // take elements in order
            try (ConnectionPool.ManagedStatement stmt = getConnection().getStatement()) {
                logger.info("Running Cleanup up query:\n" + sql);
                SqlExecutionHelper.executeNoInterruptCheck(connection, stmt, sql, true);
                logger.debug("Statement done");
            } catch (Exception e) {
                logger.error("Cleanup error", e);
            }
        }
    }

    /**
     * Closes the pooled connection and nulls the field, so a later getConnection acquires a new
     * one.
     */
    void releaseConnection() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * Rewrites automatic aggregation levels in the request in place, using the stats and dialect;
     * stats may be null when no axis needed min/max.
     */
    private void replaceAutomaticAggregationLevels(PivotTableTensorRequest tensorRequest, BasicStatsBuilder.BasicStats stats) throws IOException {
        new SqlEngineAutomaticRequestHandler(tensorRequest, stats, dialect).replaceAutomaticAggregationLevels();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.charts.sql.main_pivot");
}
