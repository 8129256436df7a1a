/*
 * Evaluates a SQL probe against the dataset's SQL connection and turns the first result row into
 * metrics. Runs of this engine never merge, so each run keeps its own computations. buildQuery
 * takes the query text and its variables from the first computation's probe and hands them to
 * ProbeQueryBuilder. getAggregates then builds one metric per result column using the builder
 * registered for that probe's type. setupConnection must run first so the connection and dialect
 * exist.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.DKUSecurityException;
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

public class SQLProbeEngine extends JdbcEngine implements ProbeQueryBuilder.ProbeQueryBuilderEngine {

    /**
     * The run reports the SQLQueryEngine descriptor rather than a probe-specific one.
     */
    public static class SQLProbeEngineRun extends MetricsEngineRun {

        public SQLProbeEngineRun() {
            super(MetricsEngineDesc.SQLQueryEngine);
        }

        public SQLProbeEngineRun(double cost, List<MetricComputation> computations, int pass) {
            super(MetricsEngineDesc.SQLQueryEngine, cost, computations, pass);
        }

        protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
            return new SQLProbeEngineRun(cost, computations, this.pass);
        }

        /**
         * Always false, and the two-argument override delegates here, so no two probe runs are
         * ever combined.
         */
        public boolean canMergeWith(MetricsEngineRun other) {
            return false;
        }

        @Override
        public boolean canMergeWith(MetricsEngineRun other, int pendingCount) {
            return canMergeWith(other);
        }
    }

    private final DatasetHandler datasetHandler;

    public SQLProbeEngine(Dataset dataset, DatasetHandler datasetHandler, Partition partition, SQLMetricsEngineConfig config) {
        super(dataset, partition);
        this.datasetHandler = datasetHandler;
    }

    public DatasetHandler getDatasetHandler() {
        return datasetHandler;
    }

    @Override
    public void setupConnection(AuthCtx authCtx) throws IOException, SQLException, DKUSecurityException {
        connectionData = DatasetInspector.getSQLConnectionForSQLAbleDatasetOrHive(authCtx, dataset);
        dialect = connectionData.getDialect();
    }

    @Override
    public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String, String> alreadyComputed) throws Exception {
        // Only the first computation's computer and probe shape the query; the other computations
        // in the list do not affect it.
        MetricComputation primerComputation = computations.get(0);
        MetricComputer.SQLQueryEngineComputer computer = (MetricComputer.SQLQueryEngineComputer) primerComputation.computer;

        ProbeQueryBuilder builder = new ProbeQueryBuilder();
        // The variables are resolved from the probe, the caller's auth context and the dataset's
        // project key.
        return builder.buildQuery(authCtx, this, computer.getQuery(primerComputation.probe), computer.getVariables(primerComputation.probe, authCtx, dataset.getProjectKey()));
    }

    @Override
    public Map<Metric, String> getAggregates(QueryRunResult res, List<MetricComputation> computations) throws Exception {
        Probe sqlProbe = computations.get(0).probe;
        // The cast requires the probe's registered type to also be a MetricBuilder.
        MetricBuilder metricBuilder = (MetricBuilder) ProbeType.getProbeType(sqlProbe.getType());

        Map<Metric, String> metricsValues = Maps.newHashMap();
        // A null or empty result yields an empty map. Only row 0 is read, and any further rows are
        // ignored.
        if (res.rows != null && res.rows.size() > 0) {
            for (int i = 0; i < res.columns.size(); i++) {
                QueryRunResult.ScriptRunResultColumn column = res.columns.get(i);
                String v = res.rows.get(0)[i];
                // For example, result columns "a" and "b" with first row ["1","2"] give two
                // metrics built from "a" and "b", mapped to "1" and "2".
                Metric metric = metricBuilder.build(column.name, column.dssType, sqlProbe);
                metricsValues.put(metric, v);
            }
        }

        return metricsValues;
    }
}
