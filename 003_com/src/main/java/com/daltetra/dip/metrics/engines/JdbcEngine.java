/*
 * Base for metrics engines that compute aggregates with one SQL query over a JDBC connection.
 * compute drives the sequence: the subclass sets the connection data and dialect in
 * setupConnection, then builds a query bunch from the computations. Partition dimension
 * placeholders are then substituted into every query, the query runs, and the first page of
 * results goes to the subclass's getAggregates. The nested config classes carry per-engine
 * activation flags and, for Spark and Hive, extra key-value settings.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;

public abstract class JdbcEngine implements MetricsEngine {

    static public class SQLMetricsEngineConfig {
        public boolean active = true;
    }

    static public class ImpalaMetricsEngineConfig {
        public boolean active = true;
    }

    static public class SparkMetricsEngineConfig {
        public boolean active = true;
        public List<SimpleKeyValue> extraConf = Lists.newArrayList();
    }

    static public class HiveMetricsEngineConfig {
        public boolean active = true;
        public List<SimpleKeyValue> extraConf = Lists.newArrayList();
    }

    /**
     * Must assign connectionData and dialect; compute calls it before buildQuery and before the
     * query runtime is created.
     */
    abstract public void setupConnection(AuthCtx authCtx) throws IOException, DKUSecurityException, SQLException;

    /**
     * A bunch with selectedItemsCount of 0 makes compute skip execution and return an empty map; a
     * negative count turns off the column count check.
     */
    abstract public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String, String> alreadyComputed)
            throws Exception;

    /**
     * Called only for successful results that have a result set.
     */
    abstract public Map<Metric, String> getAggregates(QueryRunResult res, List<MetricComputation> computations) throws Exception;

    protected final Dataset dataset;
    protected final Partition partition;
    /**
     * Null until setupConnection runs; getPartitionFilter passes it to the filter builder.
     */
    protected SQLDialect dialect;

    protected SQLConnectionProvider.SQLConnectionData connectionData;

    public JdbcEngine(Dataset dataset, Partition partition) {
        this.dataset = dataset;
        this.partition = partition;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public Partition getPartition() {
        return partition;
    }

    public SQLDialect getDialect() {
        return dialect;
    }

    /**
     * Returns null when the metrics cover the full dataset, so callers must treat null as no
     * filter; otherwise builds a filter for the single current partition in the current dialect.
     */
    public ExpressionBuilder getPartitionFilter() {
        if (!MetricsComputationService.isFullDataset(dataset, partition)) {
            ExpressionBuilder builder = ExpressionUtils.getPartitionFilterClause(dataset.getPartitioningSchema(), dataset, Lists.newArrayList(partition),
                    dialect);
            return builder;
        } else {
            return null;
        }
    }

    public Map<Metric, String> compute(List<MetricComputation> computations, MetricsComputationService.MetricsEngineRunReport report,
            FutureService futureService, AuthCtx authCtx, Map<String, String> alreadyComputed) throws Exception {
        // Attaches a metrics usage context for this dataset to the current thread through
        // setInCurrentThreadIfNull before any connection is set up.
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forMetrics(authCtx, dataset.getProjectKey(), dataset.getName());
        CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(cruContext);
        setupConnection(authCtx);

        QueryBunch queryBunch = buildQuery(authCtx, computations, alreadyComputed);
        // The logged queries still contain their unsubstituted placeholders.
        logger.info("aggregate using jdbc with query : " + queryBunch.query);

        if (queryBunch.preQueries.size() > 0) {
            logger.info("pre-queries : " + Joiner.on("\n").join(queryBunch.preQueries));
        }
        if (queryBunch.postQueries.size() > 0) {
            logger.info("post-queries : " + Joiner.on("\n").join(queryBunch.postQueries));
        }

        // Placeholders use StrSubstitutor's default ${name} syntax, keyed by dimension name: with
        // dimension country at value fr, ${country} becomes fr, and unknown placeholders are left
        // as written. The substitutor reads the map when replace runs, so filling it after
        // construction still takes effect.
        Map<String, String> variables = Maps.newHashMap();
        StrSubstitutor substitutor = new StrSubstitutor(variables);

        // A null or unpartitioned partition adds no variables, so every placeholder stays
        // untouched.
        if (partition != null && !partition.isNP()) {
            for (Map.Entry<String, DimensionValue> dimensionValue : partition.getDimensionValues().entrySet()) {
                variables.put(dimensionValue.getKey(), dimensionValue.getValue().id());
            }
        }

        // Pre-queries, the main query and post-queries are all rewritten in place on the bunch,
        // before the selectedItemsCount check.
        for (int i = 0; i < queryBunch.preQueries.size(); i++) {
            queryBunch.preQueries.set(i, substitutor.replace(queryBunch.preQueries.get(i)));
        }

        queryBunch.query = substitutor.replace(queryBunch.query);

        for (int i = 0; i < queryBunch.postQueries.size(); i++) {
            queryBunch.postQueries.set(i, substitutor.replace(queryBunch.postQueries.get(i)));
        }

        // Returns without running any query, although the connection has already been set up.
        if (queryBunch.selectedItemsCount == 0) {
            return Maps.newHashMap();
        }

        Map<Metric, String> metricsValues = Maps.newHashMap();

        final SQLQueryRuntime queryRuntime = new SQLQueryRuntime(queryBunch, connectionData, authCtx, dataset.getProjectKey());
        try {
            queryRuntime.init(1000);

            // While the query runs, an abort of the surrounding future cancels it;
            // try-with-resources removes the hook on exit, and a failing cancel is only logged.
            try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                @Override
                public void run() {
                    try {
                        queryRuntime.cancel();
                    } catch (SQLException e) {
                        logger.error("Failed to cancel SQL query", e);
                    }
                }
            })) {
                // Only this one page is read; getAggregates sees nothing beyond it.
                QueryRunResult result = queryRuntime.getPage(0, 1000, null);

                if (!result.success) {
                    throw new Exception("Query failed: " + result.errorMessage);
                }
                if (result.hasResultset) {
                    // Example: a bunch that selected 3 items but a result with 4 columns throws
                    // here, as when a comma inside a custom aggregate splits one item into two
                    // columns.
                    if (queryBunch.selectedItemsCount >= 0 && queryBunch.selectedItemsCount != result.columns.size()) {
                        throw new Exception(
                                "Incorrect number of columns in the query result (may be caused by a custom aggregate containing a comma)");
                    }

                    // A result without a result set adds nothing, leaving the returned map empty.
                    metricsValues.putAll(getAggregates(result, computations));
                }
            }
        } finally {
            // Runs on success, query failure and abort alike, so the runtime is closed once it has
            // been constructed.
            queryRuntime.close(false, false);
        }

        return metricsValues;
    }

    private static Logger logger = Logger.getLogger("dku.datasets.metrics.sql.base");
}
