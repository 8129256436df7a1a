/*
 * Exposes internal usage statistics and job history as a read-only dataset. The view set in the
 * params picks one of five row sources. Each source is wrapped in an input split whose push
 * streams rows from one of two autowired internal-database services into the processor output.
 * Partition, sample and filter requests all resolve to that split over one partition with a null
 * identifier. Write and structure calls either throw or only log a warning, and the static
 * getSchema maps each view to its column list.
 */
package com.daltetra.dip.datasets.statsdb;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.activity.DSSUsageStatsInternalDB;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class StatsDBDatasetHandler implements RowOrientedDatasetHandler {

	/**
	 * Serves the cluster-task and commit views, while jobsDatabaseAccessService serves jobs,
	 * scenario runs and flow actions; both stay null until the constructor's autowire call fills
	 * them.
	 */
	@Autowired private DSSUsageStatsInternalDB statsDbService;
	@Autowired protected ReadOnlyJobsInternalDB jobsDatabaseAccessService;
	
	private final StatsDBDatasetParams params;
	private final Dataset dataset;
	/**
	 * One shared meta instance, returned by getMeta for every handler.
	 */
	public static final StatsDBDatasetMeta META = new StatsDBDatasetMeta();
	
	public StatsDBDatasetHandler(@Unmodified Dataset dataset) {
		this.dataset = dataset;
		this.params = dataset.getParamsAs(StatsDBDatasetParams.class);
		// Injects the two @Autowired service fields; the splits' push methods read them, so
		// without this step every push would hit a null field.
		SpringUtils.getInstance().autowire(this);
	}
	

	@Override
	public Dataset getDataset() {
		return dataset;
	}

	@Override
	public boolean isManaged() {
		return true;
	}

	@Override
	public void close() {
		
	}

	@Override
	public DatasetHandler.DatasetMeta<?, ?> getMeta() {
		return META;
	}

	@Override
	public DatasetTestHandler buildTestHandler() throws IOException {
		return new StatsDBDatasetTestHandler(this);
	}

	@Override
	public void checkConfiguration() throws IllegalArgumentException, IOException {
		
	}

	/**
	 * Maps the view to a fixed table name, for example JOBS gives "dss_jobs"; it returns null when
	 * no view is configured.
	 */
	@Override
	public String suggestName() {
		if (params.view == null) {
			return null;
		}
		switch (params.view) {
		case CLUSTER_TASKS: return "dss_cluster_tasks"; 
		case COMMITS: return "dss_commits"; 
		case JOBS: return "dss_jobs"; 
		case SCENARIO_RUNS: return "dss_scenario_runs"; 
		case FLOW_ACTIONS: return "dss_flow_actions";
		}
		// Java needs a terminating statement after an enum switch without a default; this is
		// reached only if View gains a constant not listed above.
		throw new Error("unreachable");
	}

	@Override
	public List<Partition> listPartitions() throws Exception {		
		// One partition with a null identifier stands for the whole dataset, which is why
		// partitionExists answers true for any argument.
		return Lists.newArrayList(new Partition(null));
	}

	@Override
	public boolean partitionExists(Partition partition) throws Exception {
		return true;
	}

	@Override
	public boolean isParallelWritable() throws Exception {
		return false;
	}

	@Override
	public boolean executeFastPostCreateOperations() throws Exception {
		return false;
	}

	@Override
	public boolean executeSlowPostCreateOperations_NT() {
		return false;
	}

	@Override
	public void executePreRenameOperations() {

	}

	/**
	 * Creation is rejected outright, unlike the clear operations below, which only log a warning
	 * and return normally without touching any data.
	 */
	@Override
	public void createManaged() throws Exception {
		throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot manage a Stats dataset");
	}

	@Override
	public void clearAllData() throws Exception {
		logger.warn("Cannot manage a Stats dataset");
	}

	@Override
	public void clearPartitions(List<Partition> partitions) throws Exception {
		logger.warn("Cannot manage a Stats dataset");
	}

	@Override
	public void clearAllDataAndStructure() throws Exception {
		logger.warn("Cannot manage a Stats dataset");
	}

	/**
	 * Writing is rejected here, so no Output is ever built for this dataset.
	 */
	@Override
	public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
		throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot write on a Stats dataset");
	}

	@Override
	public boolean outputHandlesClear() {
		return true;
	}

	/**
	 * Delegates to getRecords, which throws NotImplementedException, so no partition can report a
	 * row count.
	 */
	@Override
	public long getPartitionRecords(Partition partition) throws Exception {
		return getRecords();
	}
	
	/**
	 * Reported as ready for any partition without consulting the session.
	 */
	@Override
	public DatasetReadiness getReadiness(Partition partition, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
		return DatasetReadiness.ready(null);
	}	

	@Override
	public RowsInputSplit getSampleSplit() throws Exception {
		return getSingleSplit();
	}
	
	@Override
	public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
		// The filter argument is not examined; the result always holds the null partition and the
		// full single split.
		return new FilterResultWithSplits().withMatchingPartition(new Partition(null)).withSplit(getSingleSplit());
	}

	@Override
	public InputSplit getPartitionSplit(Partition partition) throws Exception {
		return getSingleSplit();
	}

	/**
	 * Builds a new split on each call, chosen by the view; a null or unlisted view throws
	 * IllegalArgumentException. The splits are inner classes, so they read this handler's params
	 * and services when push runs.
	 */
	@Override
	public RowsInputSplit getSingleSplit() throws Exception {
		if (params.view == StatsDBDatasetParams.View.CLUSTER_TASKS) {
			return new ClusterTasksSplit();
		} else if (params.view == StatsDBDatasetParams.View.COMMITS) {
			return new CommitsTasksSplit();
		} else if (params.view == StatsDBDatasetParams.View.JOBS) {
			return new JobsSplit();
		} else if (params.view == StatsDBDatasetParams.View.SCENARIO_RUNS) {
			return new ScenarioRunsSplit();
		} else if (params.view == StatsDBDatasetParams.View.FLOW_ACTIONS) {
			return new FlowActionsSplit();
		} else {
			throw new IllegalArgumentException("Unknown view type for the jobs db"+params.view);
		}
	}

	@Override
	public long getRecords() throws Exception {
		throw new NotImplementedException();
	}
	
	/**
	 * Builds a column list from the services' static column arrays for the given view; a null or
	 * unlisted view throws NotImplementedException. Unlike getSingleSplit, it needs no handler
	 * instance or injected service.
	 */
	public static Schema getSchema(StatsDBDatasetParams.View view) {
		List<SchemaColumn> columns = Lists.newArrayList();
		if (view == StatsDBDatasetParams.View.CLUSTER_TASKS) {
			columns.addAll(Arrays.asList(DSSUsageStatsInternalDB.getConnectionTasksColumnsForInternalStatsDataset()));
		} else if (view == StatsDBDatasetParams.View.COMMITS) {
			columns.addAll(Arrays.asList(DSSUsageStatsInternalDB.getCommitStatsColumnsForInternalStatsDataset()));
		} else if (view == StatsDBDatasetParams.View.JOBS) {
			columns.addAll(Arrays.asList(ReadOnlyJobsInternalDB.getJobsViewColumnsForInternalStatsDataset()));
		} else if (view == StatsDBDatasetParams.View.SCENARIO_RUNS) {
			columns.addAll(Arrays.asList(ReadOnlyJobsInternalDB.getScenarioRunsViewColumnsForInternalStatsDataset()));
		} else if (view == StatsDBDatasetParams.View.FLOW_ACTIONS) {
			columns.addAll(Arrays.asList(ReadOnlyJobsInternalDB.getFlowActionsViewColumnsForInternalStatsDataset()));
		} else {
			throw new NotImplementedException();
		}
		return new Schema(columns, false);
	}

	/**
	 * Passes the limit, plus the project key and connection from params.clusterTasks, to the stats
	 * service and returns that call's count; the listener and warnings context go unused.
	 * params.clusterTasks must be non-null when this view is selected.
	 */
	class ClusterTasksSplit extends RowsInputSplit {
		@Override
		public long push(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf, final @Nullable ExtractionLimit limit,
				final InputSplitProgressListener listener, final WarningsContext warningsContext) throws Exception {
			return statsDbService.pushLastConnectionTasks(out, cf, rf, limit, params.clusterTasks.projectKey, params.clusterTasks.connection);
		}
		
		@Override
		public String getDesc() {
			return "StatsDB_clusterTasks";
		}		
	}
	
	/**
	 * Same pattern as the cluster-task split but keyed only by params.commits.projectKey; the
	 * progress listener is not forwarded.
	 */
	class CommitsTasksSplit extends RowsInputSplit {
		@Override
		public long push(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf, final @Nullable ExtractionLimit limit,
				final InputSplitProgressListener listener, final WarningsContext warningsContext) throws Exception {
			return statsDbService.pushCommits(out, cf, rf, limit, params.commits.projectKey);
		}
		
		@Override
		public String getDesc() {
			return "StatsDB_commits";
		}		
	}
	
	/**
	 * Unlike the two stats-service splits, this one forwards the progress listener to the jobs
	 * service, together with params.jobs.projectKey.
	 */
	class JobsSplit extends RowsInputSplit {
		@Override
		public long push(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf, final @Nullable ExtractionLimit limit,
				final InputSplitProgressListener listener, final WarningsContext warningsContext) throws Exception {
			return jobsDatabaseAccessService.pushJobs(out, cf, rf, limit, listener, params.jobs.projectKey);
		}
		
		@Override
		public String getDesc() {
			return "StatsDB_jobs";
		}		
	}
	
	/**
	 * Reads params.scenarioRuns.projectKey, which must be non-null when this view is selected.
	 */
	class ScenarioRunsSplit extends RowsInputSplit {
		@Override
		public long push(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf, final @Nullable ExtractionLimit limit,
				final InputSplitProgressListener listener, final WarningsContext warningsContext) throws Exception {
			return jobsDatabaseAccessService.pushScenarioRuns(out, cf, rf, limit, listener, params.scenarioRuns.projectKey);
		}
		
		@Override
		public String getDesc() {
			return "StatsDB_scenarioruns";
		}		
	}
	
	/**
	 * The only split that passes an ordering flag, params.orderByDate, in addition to the project
	 * key.
	 */
	class FlowActionsSplit extends RowsInputSplit {
		@Override
		public long push(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf, final @Nullable ExtractionLimit limit,
				final InputSplitProgressListener listener, final WarningsContext warningsContext) throws Exception {
			return jobsDatabaseAccessService.pushFlowActions(out, cf, rf, limit, listener, params.flowActions.projectKey, params.orderByDate);
		}
		
		@Override
		public String getDesc() {
			return "StatsDB_flowactions";
		}		
	}
	
	
	/**
	 * Used by the clear operations to log that they do nothing.
	 */
	private static final Logger logger = Logger.getLogger("dku.datasets.statsdb");
}
