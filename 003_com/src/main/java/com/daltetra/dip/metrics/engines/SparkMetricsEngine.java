/*
 * Computes dataset metrics through a Spark SQL connection, optionally restricted by a filter
 * string carried on the engine run. The run decides which work can be batched. Runs merge only
 * when their filters match, neither side is flagged neverMergeable, and the computation count
 * stays under a configurable cap. The engine copies the run's filter at construction, and
 * setupConnection prepares the connection data and dialect. buildQuery passes the filter and
 * already computed values to MetricsQueryBuilder, and getAggregates lets each computation's
 * aggregation read its value from the whole query result.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SparkConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkConfigurator;
import com.daltetra.dip.spark.SparkSQLConnectionPoolService;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkMetricsEngine extends JdbcEngine implements MetricsQueryBuilder.MetricsQueryBuilderEngine {

    public static class SparkMetricsEngineRun extends MetricsEngineRun {
        /**
         * May stay null; two runs with null filters count as matching.
         */
        public String filter;

        private boolean neverMergeable = false;

        public SparkMetricsEngineRun() {
            super(MetricsEngineDesc.SparkMetricsEngine);
        }
        public SparkMetricsEngineRun(double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.SparkMetricsEngine, cost, computations, pass);
        }

        public SparkMetricsEngineRun withFilter(String filter) {
            this.filter = filter;
            return this;
        }

        /**
         * Once set, canMergeWith refuses this run whether it is the receiver or the other side of
         * a merge.
         */
        public SparkMetricsEngineRun neverMergeable() {
            this.neverMergeable = true;
            return this;
        }

        @Override
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            // Copies the filter onto the split piece. The neverMergeable flag is not copied, so
            // the new run starts with it false.
            return new SparkMetricsEngineRun(cost, computations, pass).withFilter(filter);
        }

        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            // Per-run cap read from the application params, 500 when unset. The bound passed on is
            // the cap minus the computations already pending: 500 with 120 pending leaves 380.
            int maxComputationCount = DKUApp.getParams().getIntParam("dku.metricsEngine.spark.maxMetricsPerRun", 500);
            // The instanceof check comes before the casts, so a run of another kind yields false
            // instead of failing. StringUtils.equals treats two null filters as equal but null and
            // "" as different.
            return super.canMergeWith(other, pendingComputationCount)
                    && !this.neverMergeable
                    && other instanceof SparkMetricsEngineRun
                    && StringUtils.equals(filter, ((SparkMetricsEngineRun)other).filter)
                    && !((SparkMetricsEngineRun)other).neverMergeable
                    && countAfterMergeStaysBelow(other, maxComputationCount - pendingComputationCount);
        }
    }

    private final SparkMetricsEngineConfig config;

    @Autowired
    private SparkSQLConnectionPoolService connectionPoolService;

    private final String filter;



    public SparkMetricsEngine(MetricsEngineRun engineRun, Dataset dataset, Partition partition, SparkMetricsEngineConfig config) {
        super(dataset, partition);
        this.config = config;
        // The run must be a SparkMetricsEngineRun or this cast throws ClassCastException. Its
        // filter is read once and used for every query this engine builds.
        this.filter = ((SparkMetricsEngineRun)engineRun).filter;
    }

    @Override
    public void setupConnection(AuthCtx authCtx) throws IOException, DKUSecurityException {
        logger.info("Spark metrics engine on dataset : " + dataset.getFullName());

        SparkConnection datasetConnection = SparkConfigurator.configureConnectionForDatabase("default", config.extraConf, connectionPoolService);

        // Project key and dataset name joined by an underscore, for example SALES and orders give
        // SALES_orders.
        String datasetTableName = dataset.getProjectKey() + "_" + dataset.getName();
        datasetConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("dku.spark.sql.register.dataset." + dataset.getFullName(), datasetTableName, false));

        Partition partition = getPartition();

        if (partition != null) {
            datasetConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("dku.spark.sql.register.partition." + dataset.getFullName(), partition.id(), false));
        }

        // connectionData and dialect are assigned only here, so this method must run before
        // queries are built.
        this.connectionData = datasetConnection.getConnectionData_NT(authCtx, dataset.getProjectKey());
        this.dialect = connectionData.getDialect();
    }

    @Override
    public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
        MetricsQueryBuilder builder = new MetricsQueryBuilder();
        // Unlike the column engine, this forwards both alreadyComputed and the run's filter to the
        // builder.
        return builder.buildQuery(authCtx, this, computations, alreadyComputed, this.filter);
    }

    @Override
    public Map<Metric, String> getAggregates(QueryRunResult rs, List<MetricComputation> computations)
            throws Exception {
        Map<Metric, String> metricsValues = Maps.newHashMap();
        // No rows are iterated here; each aggregation reads the whole result itself. A duplicate
        // metric keeps the later value in the HashMap.
        for (int i = 0; i < computations.size(); i++) {
            MetricComputation computation = computations.get(i);
            MetricsQueryBuilder.MetricsQueryBuilderAggregation computer = (MetricsQueryBuilder.MetricsQueryBuilderAggregation) computation.computer;
            metricsValues.put(computation.metric, computer.getAggregate(rs, computation));
        }

        return metricsValues;
    }

    @Override
    public ExpressionBuilder getPartitionFilter() {
        return null;
    }

    private static Logger logger = Logger.getLogger("dku.datasets.metrics.spark.metrics");

}
