/*
 * Computes per-column metrics over a dataset through a Spark SQL connection, and each engine run
 * is bound to a single column. setupConnection builds the connection with the configured extra
 * settings and attaches the dataset, plus the partition when one is set, as connection properties.
 * It then stores the connection data and dialect. buildQuery hands the pending computations to a
 * ColumnMetricsQueryBuilder. getAggregates feeds the result rows back to each computation's
 * aggregation object and collects one value per metric.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.cluster.SparkSettings;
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

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkColumnMetricsEngine extends JdbcEngine implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderEngine {

    /**
     * Run descriptor tagged with the SparkColumnMetricsEngine kind; the column it carries decides
     * which runs may be combined.
     */
    public static class SparkColumnMetricsEngineRun extends MetricsEngineRun {
        public final String column;
        public SparkColumnMetricsEngineRun(String column) {
            super(MetricsEngineDesc.SparkColumnMetricsEngine);
            this.column = column;
        }
        public SparkColumnMetricsEngineRun(String column, double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.SparkColumnMetricsEngine, cost, computations, pass);
            this.column = column;
        }

        /**
         * Splits off part of this run while keeping the same column and pass, so the piece still
         * merges only with runs on that column.
         */
        @Override
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            return new SparkColumnMetricsEngineRun(column, cost, computations, pass);
        }

        /**
         * Adds a same-column rule on top of the base checks, so runs on "age" and "price" never
         * merge even when the base allows it. The cast is reached only after the base check
         * returns true.
         */
        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            return  super.canMergeWith(other, pendingComputationCount)
                    && column.equals(((SparkColumnMetricsEngineRun)other).column);
        }
    }

    private final SparkMetricsEngineConfig config;

    @Autowired
    private SparkSQLConnectionPoolService connectionPoolService;

    private final SparkSettings sparkSettings;

    public SparkColumnMetricsEngine(Dataset dataset, Partition partition, SparkMetricsEngineConfig config, SparkSettings sparkSettings) {
        super(dataset, partition);
        this.config = config;
        this.sparkSettings = sparkSettings;
    }

    @Override
    public void setupConnection(AuthCtx authCtx) throws IOException, DKUSecurityException {
        logger.info("Spark metrics engine on dataset : " + dataset.getFullName());

        SparkConnection datasetConnection = SparkConfigurator.configureConnectionForDatabase("default", config.extraConf, connectionPoolService);

        // Value given to the dataset property is the project key and dataset name joined by an
        // underscore: project SALES with dataset orders gives SALES_orders.
        String datasetTableName = dataset.getProjectKey() + "_" + dataset.getName();
        datasetConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("dku.spark.sql.register.dataset." + dataset.getFullName(), datasetTableName, false));

        Partition partition = getPartition();

        if (partition != null) {
            datasetConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("dku.spark.sql.register.partition." + dataset.getFullName(), partition.id(), false));
        }

        // connectionData and dialect are assigned only here, so this method must run before the
        // engine builds or runs a query.
        this.connectionData = datasetConnection.getConnectionData_NT(authCtx, dataset.getProjectKey());
        this.dialect = connectionData.getDialect();
    }

    @Override
    public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
        ColumnMetricsQueryBuilder builder = new ColumnMetricsQueryBuilder();
        // alreadyComputed is not passed on; the builder works from the computations alone.
        return builder.buildQuery(authCtx, this, computations);
    }

    @Override
    public Map<Metric, String> getAggregates(QueryRunResult res, List<MetricComputation> computations)
            throws Exception {
        // handleResult results are OR-ed, so rows keep being read while at least one aggregation
        // wants more. With no rows the loop is skipped, and every aggregation is still asked for
        // its value below.
        for (String[] row : res.rows) {
            // Stop reading rows once no aggregation asks for more
            boolean more = false;
            for (MetricComputation computation : computations) {
                ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation computer = (ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation) computation.computer;
                more |= computer.handleResult(res.columns, row, computation);
            }
            if (!more) {
                break;
            }
        }
        Map<Metric, String> metricsValues = Maps.newHashMap();
        // Values are keyed by metric in a HashMap, so two computations for the same metric keep
        // only the later value.
        for (int i = 0; i < computations.size(); i++) {
            MetricComputation computation = computations.get(i);
            ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation computer = (ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation) computation.computer;
            metricsValues.put(computation.metric, computer.getAggregate(computation));
        }

        return metricsValues;
    }

    @Override
    public ExpressionBuilder getPartitionFilter() {
        return null;
    }

    private static final Logger logger = Logger.getLogger("dku.datasets.metrics.spark.column_metrics");

}
