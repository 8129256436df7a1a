/*
 * Runs one probe's custom Hive query and turns the first row of its result into metrics, one per
 * result column. setupConnection resolves the dataset's Hive database and runtime configuration
 * the same way the Hive metrics engine does. buildQuery takes the query text and its variables
 * from the first computation's HiveQueryEngineComputer and passes them to ProbeQueryBuilder.
 * getAggregates builds each metric through the probe type's MetricBuilder. canMergeWith always
 * returns false, so runs are never combined and each query serves a single probe.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveConfigurator;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.HiveServer2ConnectionPoolService;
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
import com.daltetra.dip.recipes.code.hive.HiveConfHelper;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveProbeEngine extends JdbcEngine implements ProbeQueryBuilder.ProbeQueryBuilderEngine{
		
	/**
	 * Exposed through getDatasetHandler; none of this class's own methods read it.
	 */
	private final DatasetHandler datasetHandler;
	
	@Autowired
	private HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService;
	/**
	 * Used here only for its extraConf, which is merged into the resolved Hive runtime
	 * configuration.
	 */
	private final HiveMetricsEngineConfig config;
	
	public static class HiveProbeEngineRun extends MetricsEngineRun {
		
		public HiveProbeEngineRun() {
			// Uses the HiveQueryEngine descriptor, unlike the Hive metrics run.
			super(MetricsEngineDesc.HiveQueryEngine);
		}
		
		public HiveProbeEngineRun(double cost, List<MetricComputation> computations, int pass) {
			super(MetricsEngineDesc.HiveQueryEngine, cost, computations, pass);
		}
		
		@Override
		protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
			return new HiveProbeEngineRun(cost, computations, pass);
		}
		
		@Override
		public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
			// Returns false regardless of the other run or the pending count, so the probe run is
			// never combined with another run.
			return false;
		}
	}
	
	public HiveProbeEngine(Dataset dataset, DatasetHandler datasetHandler, Partition partition, HiveMetricsEngineConfig config) {
		super(dataset, partition);
		this.datasetHandler = datasetHandler;
		this.config = config;
	}
	
	public DatasetHandler getDatasetHandler() {
		return datasetHandler;
	}
	
	@Override
	public void setupConnection(AuthCtx authCtx) throws IOException, DKUSecurityException {
		String database = HiveSchemaHandler.getResolvedHiveDatabaseFromDataset(dataset);				
		logger.info("Hive probe engine on database : "+database);

		List<SimpleKeyValue> hiveconf = new HiveConfHelper().getResolvedHiveRuntimeConf(authCtx, dataset.getProjectKey(), config.extraConf);
		// When no database resolves, an empty string is passed instead of null.
		HiveConnection datasetConnection = HiveConfigurator.configureConnectionForDatabase(authCtx, (database != null) ? database : "", hiveconf, hiveServer2ConnectionPoolService);		
		this.connectionData = datasetConnection.getConnectionData_NT(authCtx, dataset.getProjectKey());
		this.dialect = connectionData.getDialect();
	}
	
	@Override
	public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String,String> alreadyComputed) throws Exception {
		// Only the first computation drives the query; any later computations in the list add
		// nothing to it, and an empty list throws IndexOutOfBoundsException.
		MetricComputation primerComputation = computations.get(0);
		MetricComputer.HiveQueryEngineComputer computer = (MetricComputer.HiveQueryEngineComputer) primerComputation.computer;
		
		ProbeQueryBuilder builder = new ProbeQueryBuilder();
		// Variables are resolved against the caller's auth context and the dataset's project key
		// before they are substituted into the query.
		return builder.buildQuery(authCtx, this, computer.getQuery(primerComputation.probe),
				computer.getVariables(primerComputation.probe,authCtx,dataset.getProjectKey()));
	}
	
	@Override
	public Map<Metric, String> getAggregates(QueryRunResult res, List<MetricComputation> computations) throws Exception {
		// The probe again comes from the first computation, and its type must be registered as a
		// MetricBuilder or the cast throws.
		Probe sqlProbe = computations.get(0).probe;
		MetricBuilder metricBuilder = (MetricBuilder) ProbeType.getProbeType(sqlProbe.getType());

		Map<Metric, String> metricsValues = Maps.newHashMap();
		// A null or empty result gives an empty map. Only row 0 is read, and any further rows are
		// ignored.
		if(res.rows != null && res.rows.size() > 0) {
			for (int i = 0; i < res.columns.size(); i++) {
				// Both temporal read modes are AS_STRING, so date-like Hive columns are given a
				// string-oriented schema type before the metric is built.
				SchemaColumn column = HiveSchemaHandler.dssColumnFromHiveColumnDef(res.columns.get(i).name, res.columns.get(i).type, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING, AbstractSQLDatasetHandler.ReadTemporalMode.AS_STRING);
				String v = res.rows.get(0)[i];
				// One metric per result column, with the raw cell string as its value. For
				// example, columns (n int, label string) with a first row of ["3", "x"] give two
				// metrics valued "3" and "x".
				Metric metric = metricBuilder.build(column.getName(), column.getType(), sqlProbe);
				metricsValues.put(metric, v);			
			}
		}
		return metricsValues;
	}

	private static Logger logger = Logger.getLogger("dku.datasets.metrics.hive.probe");

}
