/*
 * Computes per-column metrics on Impala, where each run is bound to a single column and combines
 * only with runs on the same column. setupConnection takes the schema from the dataset's resolved
 * Hive table reference and opens an Impala connection. buildQuery passes the computations to
 * ColumnMetricsQueryBuilder and does not use alreadyComputed. getAggregates works in two passes:
 * it streams result rows to every computation's handleResult until none of them asks for more,
 * then collects each computation's final aggregate.
 */
package com.daltetra.dip.metrics.engines;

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

import org.apache.log4j.Logger;

public class ImpalaColumnMetricsEngine extends JdbcEngine implements ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderEngine{
	
	public static class ImpalaColumnMetricsEngineRun extends MetricsEngineRun {
		/**
		 * Identifies the run for merging and is carried into every subset.
		 */
		public final String column;
		
		public ImpalaColumnMetricsEngineRun(String column) {
			super(MetricsEngineDesc.ImpalaColumnMetricsEngine);
			this.column = column;
		}
		
		public ImpalaColumnMetricsEngineRun(String column, double cost, List<MetricComputation> computations, int pass) {
			super(MetricsEngineDesc.ImpalaColumnMetricsEngine, cost, computations, pass);
			this.column = column;
		}
		
		@Override
		protected MetricsEngineRun subset(double cost, List<MetricComputation> computations) {
			return new ImpalaColumnMetricsEngineRun(column, cost, computations, pass);
		}
		
		@Override
		public boolean canMergeWith(MetricsEngineRun other, int pendingComputationCount) {			
			// The base merge rules must hold and the other run's column must be equal by equals.
			return super.canMergeWith(other, pendingComputationCount) 
					&& (column.equals(((ImpalaColumnMetricsEngineRun)other).column));
		}
	}
	
	public ImpalaColumnMetricsEngine(Dataset dataset, Partition partition, ImpalaMetricsEngineConfig config) {
		super(dataset, partition);
	}
	
	@Override
	public void setupConnection(AuthCtx authCtx) throws IOException, DKUSecurityException, SQLException {
		// A blank schema becomes null here, and then an empty string when the connection is
		// configured.
		String database = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset).getSchemaNullIfBlank();				
		logger.info("Impala metrics engine on database : "+database);
		
		ImpalaConnection datasetConnection = ImpalaConfigurator.configureConnectionForDatabase(authCtx, (database != null) ? database : "");
		this.connectionData = datasetConnection.getConnectionData_NT(authCtx, dataset.getProjectKey());
		this.dialect = connectionData.getDialect();
	}

	@Override
	public QueryBunch buildQuery(AuthCtx authCtx, List<MetricComputation> computations, Map<String,String> alreadyComputed) throws Exception {				
		ColumnMetricsQueryBuilder builder = new ColumnMetricsQueryBuilder();
		return builder.buildQuery(authCtx, this, computations);
	}

	@Override
	public Map<Metric, String> getAggregates(QueryRunResult res, List<MetricComputation> computations) throws Exception {
		// Every row goes to every computation. The results are ORed, so the scan continues while
		// at least one computation returns true. For example, if after row 5 two computations
		// return false and one returns true, row 6 is still fed to all three; when all return
		// false, the loop stops.
		for (String[] row : res.rows) {
			boolean more = false;
			for (MetricComputation computation : computations) {
				ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation computer = (ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation) computation.computer;				
				more |= computer.handleResult(res.columns, row, computation);				
			}
			if (! more) break;
		}
		// The second pass reads the value each computer has built up from the rows it was fed.
		Map<Metric, String> metricsValues = Maps.newHashMap();
		for (int i = 0; i < computations.size(); ++i) {
			MetricComputation computation = computations.get(i);
			ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation computer = (ColumnMetricsQueryBuilder.ColumnMetricsQueryBuilderAggregation) computation.computer;
			metricsValues.put(computation.metric, computer.getAggregate(computation));
		}
		return metricsValues;
	}	

	private static Logger logger = Logger.getLogger("dku.datasets.metrics.impala.column_metrics");

}
