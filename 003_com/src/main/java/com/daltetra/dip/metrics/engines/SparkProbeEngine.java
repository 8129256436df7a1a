/*
 * Runs a probe's own query on Spark SQL and turns each column of the first result row into a
 * metric. Runs of this kind never merge, so each run carries a single probe, and buildQuery and
 * getAggregates both read only the first computation. setupConnection must run before a query is
 * built: it registers the dataset and optional partition as connection properties and stores the
 * connection data and dialect. The query text and its variables come from the computation's
 * computer, while metric names and types come from the result columns.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SparkConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.probes.MetricBuilder;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.metrics.probes.ProbeType;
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

public class SparkProbeEngine extends JdbcEngine implements ProbeQueryBuilder.ProbeQueryBuilderEngine {


    /**
     * Run descriptor tagged with the SparkQueryEngine kind.
     */
    public static class SparkProbeEngineRun extends MetricsEngineRun {
        public SparkProbeEngineRun() {
            super(MetricsEngineDesc.SparkQueryEngine);
        }
        public SparkProbeEngineRun(double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.SparkQueryEngine, cost, computations, pass);
        }


        /**
         * Keeps the pass; the run has no other state to copy.
         */
        @Override
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            return new SparkProbeEngineRun(cost, computations, pass);
        }
        /**
         * Always false, which matches buildQuery and getAggregates reading only the first
         * computation of a run.
         */
        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            // Those runs should not be mergable at all
            return false;
        }
    }

    private final SparkMetricsEngineConfig config;

    /**
     * Received at construction and exposed through getDatasetHandler.
     */
    private final DatasetHandler datasetHandler;

    @Autowired
    private SparkSQLConnectionPoolService connectionPoolService;

    private final SparkSettings sparkSettings;

    public SparkProbeEngine(Dataset dataset, DatasetHandler datasetHandler, Partition partition, SparkMetricsEngineConfig config, SparkSettings sparkSettings) {
        super(dataset, partition);
        this.datasetHandler = datasetHandler;
        this.config = config;
        this.sparkSettings = sparkSettings;
    }

    public DatasetHandler getDatasetHandler() {
        return datasetHandler;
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

        // connectionData and dialect are assigned only here, so this must run before buildQuery.
        this.connectionData = datasetConnection.getConnectionData_NT(authCtx, dataset.getProjectKey());
        this.dialect = connectionData.getDialect();
    }

    /**
     * Precondition: computations is non-empty, or get(0) throws. The first computation's computer
     * must be a SparkQueryEngineComputer. It supplies the probe's query and the variables resolved
     * with the caller's auth context and the dataset's project key. alreadyComputed is ignored.
     */
    @Override    public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
        MetricComputation primerComputation = computations.get(0);
        MetricComputer.SparkQueryEngineComputer computer = (MetricComputer.SparkQueryEngineComputer)primerComputation.computer;
        ProbeQueryBuilder builder = new ProbeQueryBuilder();
        return builder.buildQuery(authCtx, this, computer.getQuery(primerComputation.probe), computer.getVariables(primerComputation.probe, authCtx, this.getDataset().getProjectKey()));
    }

    @Override
    public Map<Metric, String> getAggregates(QueryRunResult res, List<MetricComputation> computations)
            throws Exception {
        // Metrics come from the result rather than from the computations list: the probe's type is
        // looked up and cast to MetricBuilder, and one metric is built per result column.
        Probe sqlProbe = computations.get(0).probe;
        MetricBuilder metricBuilder = (MetricBuilder)ProbeType.getProbeType(sqlProbe.getType());
        Map<Metric, String> metricsValues = Maps.newHashMap();
        // Only row 0 is read, and a null or empty row list gives an empty map. For example,
        // columns cnt and avg_x with the row 42, 3.5 yield two metrics whose values are "42" and
        // "3.5".
        if (res.rows != null && res.rows.size() > 0) {
            for (int i = 0; i < res.columns.size(); i++) {
                // Each Hive column definition is converted to a schema column with temporal values
                // read as strings, and the metric takes the converted column's name and type.
                SchemaColumn column = HiveSchemaHandler.dssColumnFromHiveColumnDef(res.columns.get(i).name, res.columns.get(i).type, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING);
                String v = res.rows.get(0)[i];
                Metric metric = metricBuilder.build(column.getName(), column.getType(), sqlProbe);
                metricsValues.put(metric, v);
            }
        }

        return metricsValues;
    }

    @Override
    public ExpressionBuilder getPartitionFilter() {
        return null;
    }

    private static Logger logger = Logger.getLogger("dku.datasets.metrics.spark.probe");

}
