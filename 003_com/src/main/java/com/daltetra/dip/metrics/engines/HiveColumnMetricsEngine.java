/*
 * Computes column-level metrics by running SQL against Hive through the JDBC engine base.
 * setupConnection must run first: it resolves the dataset's Hive database and runtime
 * configuration and sets the connection data and dialect that query building relies on. buildQuery
 * delegates SQL generation to ColumnMetricsQueryBuilder, and getAggregates feeds each result row
 * to every computation's aggregation before reading back one value per metric. Runs on this engine
 * only merge when they target the same column.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.HiveServer2ConnectionPoolService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveColumnMetricsEngine extends JdbcEngine implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderEngine {

    /**
     * A run bound to one column; the column is carried into every subset so split runs keep
     * targeting it.
     */
    public static class HiveColumnMetricsEngineRun extends MetricsEngineRun {
        public final String column;

        public HiveColumnMetricsEngineRun(String column) {
            super(MetricsEngineDesc.HiveColumnMetricsEngine);
            this.column = column;
        }
        public HiveColumnMetricsEngineRun(String column, double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.HiveColumnMetricsEngine, cost, computations, pass);
            this.column = column;
        }

        @Override
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            return new HiveColumnMetricsEngineRun(column, cost, computations, pass);
        }

        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            // Besides the base check, both runs must be on the same column; the other run is cast,
            // so it must also be a column run.
            return super.canMergeWith(other, pendingComputationCount) &&column.equals(((HiveColumnMetricsEngineRun) other).column);
        }
    }

    /**
     * Injected by Spring; it must be set before setupConnection, which passes it to the connection
     * configuration.
     */
    @Autowired private HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService;

    private final HiveMetricsEngineConfig config;

    public HiveColumnMetricsEngine(Dataset dataset, Partition partition, HiveMetricsEngineConfig config) {
        super(dataset, partition);
        this.config = config;
    }

    @Override
    public void setupConnection(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // The resolved database may be null, in which case an empty name is passed to the
        // connection setup.
        String database = HiveSchemaHandler.getResolvedHiveDatabaseFromDataset(dataset);
        logger.info("Hive metrics engine on database : " + database);
        // Runtime Hive settings are resolved for the user and project, combined with the engine's
        // extra configuration.
        List<SimpleKeyValue> hiveconf = new HiveConfHelper().getResolvedHiveRuntimeConf(authCtx, dataset.getProjectKey(), config.extraConf);
        HiveConnection datasetConnection = HiveConfigurator.configureConnectionForDatabase(authCtx,
                database == null ? "" : database,
                hiveconf, hiveServer2ConnectionPoolService);
        connectionData = datasetConnection.getConnectionData_NT(authCtx, dataset.getProjectKey());
        // The dialect comes from the connection data, so it is only available after this method
        // has run.
        dialect = connectionData.getDialect();
    }

    @Override
    public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
        ColumnMetricsQueryBuilder builder = new ColumnMetricsQueryBuilder();
        return builder.buildQuery(authCtx, this, computations);
    }

    @Override
    public Map<Metric, String> getAggregates(QueryRunResult res, List<MetricComputation> computations) throws Exception {
        // Every row is offered to each computation; reading stops at the first row after which
        // none of them asks for more, e.g. if one returns false and another true, the loop
        // continues.
        for (String[] row: res.rows) {
            boolean more = false;
            for (MetricComputation computation : computations) {
                ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation computer = (ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation) computation.computer;
                // The non-short-circuit |= makes every computation see the row even after one has
                // already returned true.
                more |= computer.handleResult(res.columns, row, computation);
            }
            if (!more) {
                break;
            }
        }
        // Each computation contributes one value keyed by its metric; if two share a metric, the
        // later one wins.
        Map<Metric, String> metricsValues = Maps.newHashMap();
        for (int i = 0; i < computations.size(); i++) {
            MetricComputation computation = computations.get(i);
            ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation computer = (ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation) computation.computer;
            metricsValues.put(computation.metric, computer.getAggregate(computation));
        }
        return metricsValues;
    }

    /**
     * Static logger shared by all instances of this engine.
     */
    private static Logger logger = Logger.getLogger("dku.datasets.metrics.hive.column_metrics");
}
