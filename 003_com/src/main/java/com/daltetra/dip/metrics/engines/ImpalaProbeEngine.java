/*
 * Computes metrics for one probe by running a single Impala query against the dataset's Hive
 * database. setupConnection takes the database from the dataset's resolved Hive table reference
 * and fills in the connection data and dialect that JdbcEngine.compute later uses. buildQuery asks
 * the first computation's computer for a query template and variables and hands both, with this
 * engine, to ProbeQueryBuilder. getAggregates turns the first result row into one metric per
 * returned column.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.impala.ImpalaConfigurator;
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
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements the builder's engine interface so that buildQuery can pass this instance to
 * ProbeQueryBuilder.
 */
public class ImpalaProbeEngine extends JdbcEngine implements ProbeQueryBuilder.ProbeQueryBuilderEngine {
    private final DatasetHandler datasetHandler;

    /**
     * A run tagged with the Impala query engine; subset keeps the pass number of the run it is cut
     * from.
     */
    public static class ImpalaProbeEngineRun extends MetricsEngineRun {
        public ImpalaProbeEngineRun() {
            super(MetricsEngineDesc.ImpalaQueryEngine);
        }

        public ImpalaProbeEngineRun(double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.ImpalaQueryEngine, cost, computations, pass);
        }

        @Override
        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            return new ImpalaProbeEngineRun(cost, computations, pass);
        }

        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
            // No merge
            return false;
        }
    }

    public ImpalaProbeEngine(Dataset dataset, DatasetHandler datasetHandler, Partition partition, ImpalaMetricsEngineConfig config) {
        super(dataset, partition);
        this.datasetHandler = datasetHandler;
    }

    public DatasetHandler getDatasetHandler() {
        return datasetHandler;
    }

    @Override
    public void setupConnection(AuthCtx authCtx) throws IOException, DKUSecurityException, SQLException {
        String database = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset).getSchemaNullIfBlank();
        logger.info("Impala probe engine on database : " + database);
        // A blank schema comes back as null and is passed here as an empty string instead.
        ImpalaConnection datasetConnection = ImpalaConfigurator.configureConnectionForDatabase(authCtx, (database == null ? "" : database));
        // Both fields must be set before compute builds and runs the query: the partition filter
        // reads the dialect and the query runtime reads the connection data.
        connectionData = datasetConnection.getConnectionData_NT(authCtx, dataset.getProjectKey());
        dialect = connectionData.getDialect();
    }

    @Override
    public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String, String> alreadyComputed)
            throws Exception {
        // Only the first computation drives the query; the list must be non-empty or get(0)
        // throws.
        MetricComputation primerComputation = computations.get(0);

        // The cast throws ClassCastException if the first computation's computer is not an Impala
        // query engine computer.
        MetricComputer.ImpalaQueryEngineComputer computer = (MetricComputer.ImpalaQueryEngineComputer) primerComputation.computer;

        ProbeQueryBuilder builder = new ProbeQueryBuilder();

        return builder.buildQuery(
                authCtx,
                this,
                computer.getQuery(primerComputation.probe),
                computer.getVariables(primerComputation.probe, authCtx, dataset.getProjectKey())
        );
    }

    @Override
    public Map<Metric, String> getAggregates(QueryRunResult res, List<MetricComputation> computations) throws Exception {
        Probe sqlProbe = computations.get(0).probe;
        // The probe type registered for this probe's type must be a MetricBuilder, or the cast
        // throws.
        MetricBuilder metricBuilder = (MetricBuilder) ProbeType.getProbeType(sqlProbe.getType());

        Map<Metric, String> metricsValues = Maps.newHashMap();

        // With no rows an empty map is returned; otherwise only row 0 is read, one metric per
        // column, so a result with columns a and b yields two metrics built from those names, each
        // mapped to the row's string value.
        if (res.rows != null && res.rows.size() > 0) {
            for (int i = 0; i < res.columns.size(); i++) {
                // Converts each result column's Hive name and type into a schema column, reading
                // temporal types as strings; the metric is built from the converted name and type.
                SchemaColumn column = HiveSchemaHandler.dssColumnFromHiveColumnDef(res.columns.get(i).name, res.columns.get(i).type, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING);
                String value = res.rows.get(0)[i];
                Metric metric = metricBuilder.build(column.getName(), column.getType(), sqlProbe);
                metricsValues.put(metric, value);
            }
        }
        return metricsValues;
    }

    private static Logger logger = Logger.getLogger("dku.datasets.metrics.impala.probe");
}
