/*
 * Computes aggregate dataset metrics over Hive through a JDBC engine. setupConnection resolves the
 * dataset's Hive database and runtime configuration and stores the connection data and dialect.
 * buildQuery hands SQL generation to MetricsQueryBuilder together with the run's filter, and
 * getAggregates reads one value per computation from the result. The nested run type decides which
 * scheduled runs may be combined into one query: filters must match, neither run may be flagged
 * never-mergeable, and the combined computation count must stay within a configurable limit. The
 * engine copies its filter from the run at construction, so withFilter must be called on the run
 * before the engine is built.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.DKUApp;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveMetricsEngine extends JdbcEngine implements MetricsQueryBuilder.MetricsQueryBuilderEngine{
	
	/**
	 * Filled by Spring field injection and passed to HiveConfigurator when the connection is set
	 * up.
	 */
	@Autowired
	private HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService;
	
	private final HiveMetricsEngineConfig config;
	/**
	 * Copied from the run at construction and passed unchanged to MetricsQueryBuilder on every
	 * buildQuery call.
	 */
	private final String filter;
	
	public static class HiveMetricsEngineRun extends MetricsEngineRun {
		/**
		 * Compared with StringUtils.equals when merging, so two runs with null filters count as
		 * having the same filter.
		 */
		public String filter;
		
		/**
		 * Once set through neverMergeable() it cannot be cleared; subset copies the filter but not
		 * this flag.
		 */
		private boolean neverMergeable = false;
		
		public HiveMetricsEngineRun() {
			super(MetricsEngineDesc.HiveMetricsEngine);
		}
		
		public HiveMetricsEngineRun(double cost, List<MetricComputation> computations, int pass) {
			super(MetricsEngineDesc.HiveMetricsEngine, cost, computations, pass);
		}
		
		/**
		 * Returns this so the call can be chained after a constructor, as subset does.
		 */
		public HiveMetricsEngineRun withFilter(String filter) {
			this.filter = filter;
			return this;
		}
		
		public HiveMetricsEngineRun neverMergeable() {
			this.neverMergeable = true;
			return this;
		}
		
		@Override
		protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
			// The piece keeps the same pass and filter, so it still queries the same filtered rows
			// as the run it came from.
			return new HiveMetricsEngineRun(cost, computations, pass).withFilter(filter);
		}

		@Override
		public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
			// Read from the application parameters on every call, with 500 as the default.
			int maxComputationCount = DKUApp.getParams().getIntParam("dku.metricsEngine.hive.maxMetricsPerRun", 500);
			// instanceof is checked before the casts, and && short-circuits, so a run of another
			// type is rejected before any cast. The remaining budget is the limit minus the
			// pending count: with the default 500 and 120 pending, countAfterMergeStaysBelow
			// receives 380.
			return super.canMergeWith(other, pendingComputationCount) && !neverMergeable
					&& (other instanceof HiveMetricsEngineRun) 
					&& StringUtils.equals(filter, ((HiveMetricsEngineRun)other).filter)
					&& !((HiveMetricsEngineRun)other).neverMergeable
					&& countAfterMergeStaysBelow(other, maxComputationCount - pendingComputationCount);	
		}
	}
	
	public HiveMetricsEngine(MetricsEngineRun engineRun, Dataset dataset, Partition partition, HiveMetricsEngineConfig config) {
		super(dataset, partition);
		this.config = config;
		// The run passed in must be a HiveMetricsEngineRun, otherwise this cast throws
		// ClassCastException.
		this.filter = ((HiveMetricsEngineRun)engineRun).filter;
	}
	
	@Override
	public void setupConnection(AuthCtx authCtx) throws IOException, DKUSecurityException {
		String database = HiveSchemaHandler.getResolvedHiveDatabaseFromDataset(dataset);				
		logger.info("Hive metrics engine on database : "+database);
		
		List<SimpleKeyValue> hiveconf = new HiveConfHelper().getResolvedHiveRuntimeConf(authCtx, dataset.getProjectKey(), config.extraConf);
		// When no database resolves, an empty string is passed instead of null.
		HiveConnection datasetConnection = HiveConfigurator.configureConnectionForDatabase(authCtx, (database != null) ? database : "", hiveconf, hiveServer2ConnectionPoolService);		
		this.connectionData = datasetConnection.getConnectionData_NT(authCtx, dataset.getProjectKey());
		// The dialect is taken from the same connection data, so query generation matches the
		// connection just resolved.
		this.dialect = connectionData.getDialect();
	}

	@Override
	public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String,String> alreadyComputed) throws Exception {				
		MetricsQueryBuilder builder = new MetricsQueryBuilder();
		return builder.buildQuery(authCtx, this, computations, alreadyComputed, filter);
	}

	@Override
	public Map<Metric, String> getAggregates(QueryRunResult rs, List<MetricComputation> computations) throws Exception {
		// Keyed by metric, so if two computations share a metric, the later one's value replaces
		// the earlier one.
		Map<Metric, String> metricsValues = Maps.newHashMap();
		for (int i = 0; i < computations.size(); ++i) {
			MetricComputation computation = computations.get(i);
			// Each computation's computer must be a MetricsQueryBuilderAggregation, otherwise the
			// cast throws.
			MetricsQueryBuilder.MetricsQueryBuilderAggregation computer = (MetricsQueryBuilder.MetricsQueryBuilderAggregation) computation.computer;
			metricsValues.put(computation.metric, computer.getAggregate(rs, computation));
		}
		return metricsValues;
	}	

	private static Logger logger = Logger.getLogger("dku.datasets.metrics.hive.metrics");

}
