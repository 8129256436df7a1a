/*
 * Impala counterpart of the Hive aggregate metrics engine. Each run carries a filter, a
 * never-mergeable flag and an optional count-distinct column. setupConnection opens an Impala
 * connection on the schema taken from the dataset's resolved Hive table reference. buildQuery
 * delegates to MetricsQueryBuilder with the engine's filter, and getAggregates reads one value per
 * computation. The run's merge rules are asymmetric: a run without a count-distinct column may
 * absorb one that has a column, and the merged run then uses that column, while a run with a
 * column accepts only runs with no column or the same one.
 */
package com.daltetra.dip.metrics.engines;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ImpalaConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputation;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.QueryBunch;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImpalaMetricsEngine extends JdbcEngine implements MetricsQueryBuilder.MetricsQueryBuilderEngine {
	
	public static class ImpalaMetricsEngineRun extends MetricsEngineRun {
		/**
		 * Blank (null, empty or whitespace) means the run has no count-distinct column; every
		 * check below uses StringUtils blank tests.
		 */
		public final String countDistinctColumn;
		public String filter;
		
		/**
		 * Can only be switched on; subset copies the filter and column but not this flag.
		 */
		private boolean neverMergeable = false;
		
		public ImpalaMetricsEngineRun(String countDistinctColumn) {
			super(MetricsEngineDesc.ImpalaMetricsEngine);
			this.countDistinctColumn = countDistinctColumn;
		}
		
		public ImpalaMetricsEngineRun(String countDistinctColumn, double cost, List<MetricComputation> computations, int pass) {
			super(MetricsEngineDesc.ImpalaMetricsEngine, cost, computations, pass);
			this.countDistinctColumn = countDistinctColumn;
		}
		
		public ImpalaMetricsEngineRun withFilter(String filter) {
			this.filter = filter;
			return this;
		}
		
		public ImpalaMetricsEngineRun neverMergeable() {
			this.neverMergeable = true;
			return this;
		}
		
		@Override
		protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
			// The piece keeps the same count-distinct column, pass and filter.
			return new ImpalaMetricsEngineRun(countDistinctColumn, cost, computations, pass).withFilter(filter);
		}
		
		/**
		 * Shared conditions for canMergeWith and canAdd, with a limit read on every call (default
		 * 500). For example, with 500 as the limit and 450 pending, only 50 computations of budget
		 * remain for the merged run.
		 */
		public boolean baseCanMergeWith(MetricsEngineRun other, int pendingComputationCount) {
			int maxComputationCount = DKUApp.getParams().getIntParam("dku.metricsEngine.impala.maxMetricsPerRun", 500);
			return super.canMergeWith(other, pendingComputationCount) && !neverMergeable
					&& (other instanceof ImpalaMetricsEngineRun) 
					&& StringUtils.equals(filter, ((ImpalaMetricsEngineRun)other).filter)
					&& !((ImpalaMetricsEngineRun)other).neverMergeable
					&& countAfterMergeStaysBelow(other, maxComputationCount - pendingComputationCount);
		}
		
		@Override
		public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {
			String otherCountDistinctColumn = ((ImpalaMetricsEngineRun)other).countDistinctColumn;
			// Example: with this column "user_id", a run with a blank column or "user_id" may
			// merge, but a run with "email" may not.
			if(StringUtils.isNotBlank(countDistinctColumn)) {//we can merge with the other if it has no distinct column or the same one
				return baseCanMergeWith(other, pendingComputationCount) && (StringUtils.isBlank(otherCountDistinctColumn)
						|| StringUtils.equals(countDistinctColumn, otherCountDistinctColumn));
			} else {//we merge with the other even if the other has a countDistinctColumn. If we do the merge, then we use the other countDistinctColumn
				return baseCanMergeWith(other, pendingComputationCount);
			}
		}
		
		@Override
		public boolean canAdd(MetricsEngineRun other, int pendingComputationCount) {
			String otherCountDistinctColumn = ((ImpalaMetricsEngineRun)other).countDistinctColumn;
			return baseCanMergeWith(other, pendingComputationCount) && (StringUtils.isBlank(otherCountDistinctColumn)
					|| StringUtils.equals(countDistinctColumn, otherCountDistinctColumn));
		}
		
		@Override
		public MetricsEngineRun mergeWith(MetricsEngineRun other) {
			String otherCountDistinctColumn = ((ImpalaMetricsEngineRun)other).countDistinctColumn;
			// Only when this run's column is blank and the other's is not does control pass to the
			// other run. Its column is non-blank, so that call goes straight to with and does not
			// bounce back.
			if(StringUtils.isBlank(countDistinctColumn)) {
				if(StringUtils.isNotBlank(otherCountDistinctColumn)) {
					return other.mergeWith(this);//we use the others countDistinctColumn
				}
			}
			// The result keeps this run's count-distinct column and takes the other run's
			// computations.
			return with(other.getComputations());
		}
	}

	public final String filter; 
	
	public ImpalaMetricsEngine(MetricsEngineRun engineRun, Dataset dataset, Partition partition, ImpalaMetricsEngineConfig config) {
		super(dataset, partition);
		// The run passed in must be an ImpalaMetricsEngineRun, otherwise this cast throws
		// ClassCastException.
		this.filter = ((ImpalaMetricsEngineRun) engineRun).filter;
	}
	
	@Override
	public void setupConnection(AuthCtx authCtx) throws IOException, DKUSecurityException, SQLException {
		String database = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset).getSchemaNullIfBlank();				
		logger.info("Impala metrics engine on database : "+database);
		
		// A blank schema becomes null above and an empty string here.
		ImpalaConnection datasetConnection = ImpalaConfigurator.configureConnectionForDatabase(authCtx, (database != null) ? database : "");
		this.connectionData = datasetConnection.getConnectionData_NT(authCtx, dataset.getProjectKey());
		this.dialect = connectionData.getDialect();
	}

	@Override
	public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String,String> alreadyComputed) throws Exception {				
		MetricsQueryBuilder builder = new MetricsQueryBuilder();
		return builder.buildQuery(authCtx, this, computations, alreadyComputed, filter);
	}

	@Override
	public Map<Metric, String> getAggregates(QueryRunResult rs, List<MetricComputation> computations) throws Exception {
		// Keyed by metric, so if two computations share a metric, the later value replaces the
		// earlier one.
		Map<Metric, String> metricsValues = Maps.newHashMap();
		for (int i = 0; i < computations.size(); ++i) {
			MetricComputation computation = computations.get(i);
			// Each computer must be a MetricsQueryBuilderAggregation, otherwise the cast throws.
			MetricsQueryBuilder.MetricsQueryBuilderAggregation computer = (MetricsQueryBuilder.MetricsQueryBuilderAggregation) computation.computer;
			metricsValues.put(computation.metric, computer.getAggregate(rs, computation));
		}
		return metricsValues;
	}	

	private static Logger logger = Logger.getLogger("dku.datasets.metrics.impala.metrics");

}
