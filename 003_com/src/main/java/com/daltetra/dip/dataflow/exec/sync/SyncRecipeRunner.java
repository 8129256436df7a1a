/*
 * Runs a sync recipe that copies one source into one target, which is either a dataset or a
 * streaming endpoint. The constructor captures the activity, recipe and parameters. init()
 * validates the graph, propagates the schema, resolves the input and output, then selects and
 * initializes an executor. run() and the observer, abort and runnable callbacks all delegate to
 * that executor, which is assigned only in init(), so init() must be called before them. After the
 * executor finishes, run() waits for the activity's other threads and records the source and
 * target sizes.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.cde.ContainerizedDSSEngineAble;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.ISISORecipeExecutor;
import com.daltetra.dip.dataflow.exec.PeriodicObserver;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.WithAdditionalRunnables;
import com.daltetra.dip.dataflow.exec.sampling.FSToAnySamplingExecutor;
import com.daltetra.dip.dataflow.exec.sampling.HiveSamplingExecutor;
import com.daltetra.dip.dataflow.exec.sampling.ImpalaSamplingExecutor;
import com.daltetra.dip.dataflow.exec.sampling.SQLSamplingExecutor;
import com.daltetra.dip.dataflow.exec.sampling.SingleThreadAnyToAnySamplingExecutor;
import com.daltetra.dip.dataflow.exec.sampling.SingleThreadAnyToKafkaSamplingExecutor;
import com.daltetra.dip.dataflow.exec.sampling.SingleThreadAnyToSESamplingExecutor;
import com.daltetra.dip.dataflow.exec.sampling.SparkSamplingExecutor;
import com.daltetra.dip.dataflow.exec.sql.SQLGenerator;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowPartitionable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.utils.GraphUtils;
import com.daltetra.dip.dataflow.jobrunner.ActivityRunnableThreadsHolder;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.SamplingRecipeService;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adapts one job activity to the flow runner contracts, and delegates the actual copy to whichever
 * executor init() selects.
 */
public class SyncRecipeRunner
		implements FlowRunnable, RecipeRunner, WithAdditionalRunnables, PeriodicObserver, ContainerizedDSSEngineAble,
		AbortableRecipeRunner {

	/**
	 * Injected by Spring after construction, so the constructor cannot use these services; init()
	 * and the executor selection are the first code that does.
	 */
	@Autowired
	private JobAuthCtxService authCtxService;
	@Autowired
	private DatasetsDAO datasetsDAO;
	@Autowired
	private SamplingRecipeService service;
	@Autowired
	private CDECompatibilityCheckerService cdeCompatibilityCheckerService;

	private final JobActivity activity;
	private final FlowRecipe recipe;
	private final SyncRecipeParams params;
	/**
	 * Null until init(); every later lifecycle call goes through it.
	 */
	private ISISORecipeExecutor executor;
	private Output.WriteMode writeMode;
	/**
	 * At most one of outputDS and outputSE is set, depending on the target type;
	 * selectStreamExecutor reads a null outputDS with a non-null outputSE as "target is a
	 * streaming endpoint".
	 */
	private Dataset inputDS;
	private Dataset outputDS;
	private StreamingEndpoint outputSE;
	/**
	 * Set only through setIsRunningInContainer and passed to the container config lookup, which
	 * decides whether a containerized executor is used.
	 */
	private boolean isRunningInContainer;

	public SyncRecipeRunner(JobActivity activity) {
		RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
		this.activity = activity;
		this.recipe = subgraph.getRecipe();
		// Status is initialized here, before init() later sets status messages and sizes on the
		// activity.
		this.activity.initStatus();
		this.params = RecipeRegistry.getParamsAs(activity, SyncRecipeParams.class);
	}

	@Override
	public void setIsRunningInContainer() {
		this.isRunningInContainer = true;
	}

	@Override
	public void init() throws Exception {
		// These checks make the single-source and single-target lookups below well defined; any
		// other count fails before anything is loaded.
		recipe.validateExactly1Source();
		recipe.validateExactly1Target();
		// Schema propagation runs before the datasets are loaded below.
		new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();

		FlowDataset inputFD = GraphUtils.getSingleSource(recipe);
		FlowComputable outputFC = GraphUtils.getSingleTargetAnyComputable(recipe);
		this.inputDS = inputFD.getMandatory(datasetsDAO);
		// If the target is neither a dataset nor a streaming endpoint, both outputDS and outputSE
		// stay null.
		if (outputFC.getType() == FlowComputable.FCType.DATASET) {
			this.outputDS = ((FlowDataset) outputFC).getMandatory(datasetsDAO);
		} else if (outputFC.getType() == FlowComputable.FCType.STREAMING_ENDPOINT) {
			this.outputSE = ((FlowStreamingEndpoint) outputFC).getStreamingEndpoint();
		}

		// The write mode comes from the recipe's "main" output role and is passed to the
		// executor's init.
		SerializedRecipe.RecipeOutput recipeOutput = recipe.getModel().getSingleOutput("main");
		this.writeMode = recipeOutput.getWriteMode();
		// Must follow the assignments above, because selectStreamExecutor reads inputDS, outputDS
		// and outputSE.
		this.executor = getExecutor();
		logger.info("Using executor: " + executor.getClass().getName());
		this.executor.init(activity, writeMode);
		activity.fillSourceTotalSizes(datasetsDAO);
		activity.setStatusMessage("Initializing");
	}

	private ISISORecipeExecutor getExecutor() throws Exception {
		// The status computer is built up front but is only used on the engine-selection path
		// below.
		SyncRecipeStatusComputer computer = new SyncRecipeStatusComputer(recipe.getModel(), null);
		// When all target partitions are built, the engine choice is skipped. The target must be
		// partitionable and have a partitioned scheme, otherwise an IllegalStateException is
		// thrown. A containerized executor is used when a container config is returned.
		if (activity.getSubgraph().isAllTargetPartitions()) {

			FlowComputable outputFC = GraphUtils.getSingleTargetAnyComputable(recipe);
			if (!(outputFC instanceof FlowPartitionable))
				throw new IllegalStateException("Cannot redispatch to non-partitionable");

			PartitioningScheme scheme = ((FlowPartitionable) outputFC).getPartitioned(datasetsDAO)
					.getPartitioningSchema();
			if (scheme == null || !scheme.isPartitioned())
				throw new IllegalStateException("Cannot redispatch to non-partitioned");

			ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(this.isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), null);
			if (containerConfig != null) {
				logger.info("Run in container");
				return new ContainerizedSyncExecutor(recipe, activity, containerConfig);
			}
			return new RepartitioningSingleThreadAnyToAny();
		}

		AuthCtx authCtx = authCtxService.getAuthCtx();
		List<RecipeEngineStatus> statusList = computer.getEnginesStatus(authCtx, params);
		RecipeEngineStatus engine = computer.selectEngine(authCtx, activity, params.engineType, statusList);
		logger.info("Selected engine type: " + engine.label);
		// The Spark fallback applies only when no engine was forced in the params and the
		// automatic choice was Spark.
		if (params.engineType == null && engine.type.equals("SPARK")) {
			engine = ServiceUtils.fallbackSparkEngineIfNeeded(authCtx, activity, recipe.getProjectKey(),
					recipe.getType(), statusList, engine);
		}
		// The engine type is recorded in the job summary before the selectability check, so even a
		// rejected engine shows up there.
		JobContext.getCurrentActivitySummary().engineType = engine.type;
		if (!engine.isSelectable)
			throw ErrorContext.iae("Cannot run the recipe with this engine");
		// SQL generation is deferred until the executor supplies a dialect; only the SQL, Spark,
		// Impala and Hive executors receive this generator.
		SQLGenerator sqlGenerator = (dialect) -> service.generateSQL(activity, dialect, params.engineParams);

		// Maps the engine type string to an executor, and any unlisted type throws
		// NotImplementedException. The unload engines get a default UnloadToCloudParams when none
		// is configured; for example, "SNOWFLAKE_TO_S3" with null unloadToCloudParams gets a fresh
		// default instance.
		switch (engine.type) {
		case "TDCH":
			return new TeradataHadoop(params.engineParams.tdchParams);
		case "S3_TO_REDSHIFT":
			return new S3ToRedshift();
		case "REDSHIFT_TO_S3":
			return new RedshiftToS3(params.engineParams.redshiftParams);
		case "S3_TO_SNOWFLAKE":
			return new S3ToSnowflake();
		case "SNOWFLAKE_TO_S3":
			return new SnowflakeToS3(params.engineParams.unloadToCloudParams == null
					? new SyncRecipeParams.UnloadToCloudParams() : params.engineParams.unloadToCloudParams);
		case "AZURE_TO_SQLSERVER":
		case "AZURE_TO_FABRIC":
			return new AzureBlobToSynapse(params.engineParams.synapseParams);
		case "SNOWFLAKE_TO_WASB":
			return new SnowflakeToWASB(params.engineParams.unloadToCloudParams == null
					? new SyncRecipeParams.UnloadToCloudParams() : params.engineParams.unloadToCloudParams);
		case "WASB_TO_SNOWFLAKE":
			return new WASBToSnowflake();
		case "GCS_TO_SNOWFLAKE":
			return new GcsToSnowflake();
		case "SNOWFLAKE_TO_GCS":
			return new SnowflakeToGcs(params.engineParams.unloadToCloudParams == null
					? new SyncRecipeParams.UnloadToCloudParams() : params.engineParams.unloadToCloudParams);
		case "GCS_TO_BIGQUERY":
			return new GCSToBigQuery();
		case "BIGQUERY_TO_GCS":
			return new BigQueryToGCS();
		case "AZURE_TO_DATABRICKS":
			return new AzureBlobToDatabricks();
		case "DATABRICKS_TO_AZURE":
			return new DatabricksToAzureBlob();
		case "S3_TO_DATABRICKS":
			return new S3ToDatabricks();
		case "DATABRICKS_TO_S3":
			return new DatabricksToS3();
		case "DBVOLUME_TO_DATABRICKS":
			return new DatabricksVolumeToDatabricks();
		case "S3_TO_TRINO":
			return new S3ToTrino();
		case "TRINO_TO_S3":
			return new TrinoToS3();
		case "AZURE_TO_TRINO":
			return new AzureToTrino();
		case "TRINO_TO_AZURE":
			return new TrinoToAzure();
		case "GCS_TO_TRINO":
			return new GcsToTrino();
		case "TRINO_TO_GCS":
			return new TrinoToGcs();
		case "SQL":
			return new SQLSamplingExecutor(sqlGenerator);
		case "SPARK":
			return new SparkSamplingExecutor(sqlGenerator, params.engineParams.sparkSQL);
		case "IMPALA":
			return new ImpalaSamplingExecutor(sqlGenerator, params.engineParams.impala);
		case "HIVE":
			return new HiveSamplingExecutor(sqlGenerator, params.engineParams.hive);
		// The built-in engine picks a streaming executor based on the actual input and output
		// types.
		case "DSS":
			return selectStreamExecutor();
		default:
			throw new NotImplementedException("Unknown engine type: " + engine.type);
		}
	}

	private ISISORecipeExecutor selectStreamExecutor() throws Exception {
		// A streaming endpoint target is handled before any container check, so endpoint outputs
		// never go through the containerized executor. A "kafka" type gets its own executor, and
		// every other endpoint type shares one.
		if (outputDS == null && outputSE != null) {
			if ("kafka".equals(outputSE.getType()))
				return new SingleThreadAnyToKafkaSamplingExecutor(); // TODO check maxthreads
			else
				return new SingleThreadAnyToSESamplingExecutor(); // TODO check maxthreads
		}
		ContainerExecRuntimeConfig containerConfig = cdeCompatibilityCheckerService.getContainerConfig(this.isRunningInContainer, authCtxService.getAuthCtx(), activity.warnContext, params.engineParams.containerSelection, recipe.getModel(), null);
		if (containerConfig != null) {
			logger.info("Run in container");
			return new ContainerizedSyncExecutor(recipe, activity, containerConfig);
		}
		// Both handles are opened only to query parallel read and write capability and are closed
		// on return; the chosen executor does not receive them.
		try (DatasetHandler inputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), inputDS);
				DatasetHandler outputDatasetHandler = DatasetHandlerFactory.build(authCtxService.getAuthCtx(),
						outputDS)) {
			DatasetHandler.DatasetMeta<?, ?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
			DatasetHandler.DatasetMeta<?, ?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);
			// Setting the dataset property "write_using_copy.disabled" to true turns off the
			// Vertica-specific executors below.
			boolean dontUseCopy = outputDS.getDkuPropertiesAsParams().getBoolParam("write_using_copy.disabled", false);

			if (inputMeta.isFS()) {
				// An input counts as repeating only when its params are a filesystem config with
				// the variables expansion loop enabled.
				boolean inputIsRepeating = inputDS
						.getParams() instanceof AbstractFSDatasetHandler.AbstractFSConfig
						&& inputDS.getParamsAs(AbstractFSDatasetHandler.AbstractFSConfig.class).variablesExpansionLoopConfig
								.isEnabled();
				logger.info("Input is repeating: " + inputIsRepeating);

				// Vertica with copy allowed comes first. Otherwise a non-repeating input with a
				// parallel-readable source and a parallel-writable target gets the multi-threaded
				// executor, capped by maxThreads, and every other case falls back to the
				// single-threaded one.
				if (outputMeta == BuiltinSQLDatasets.VERTICA_META && !dontUseCopy) {
					return new FSToVertica(params);
				} else if (!inputIsRepeating && inputDatasetHandler.isParallelReadable()
						&& outputDatasetHandler.isParallelWritable()) {
					return new FSToAnySamplingExecutor(params.engineParams.maxThreads);
				} else {
					return new SingleThreadAnyToAnySamplingExecutor(); // TODO check maxthreads : 1 vs max
				}
			} else {
				// Non-filesystem inputs never get the parallel executor; only the Vertica copy
				// path differs.
				if (outputMeta == BuiltinSQLDatasets.VERTICA_META && !dontUseCopy) {
					return new SingleThreadAnyToVertica(params);
				} else {
					return new SingleThreadAnyToAnySamplingExecutor(); // TODO check maxthreads : 1 vs max
				}
			}
		}
	}

	@Override
	public void run() throws Exception {
		activity.setStatusMessage("Syncing");
		this.executor.run();
		try {
			// An interrupt during the wait only restores the thread's interrupt flag; the method
			// still goes on to mark sources as read and record the written sizes.
			ActivityRunnableThreadsHolder.joinOthers();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		activity.setAllSourcesCompletelyRead();
		activity.fillTargetWrittenSizes(datasetsDAO);
		activity.setStatusMessage("Done");
	}

	/**
	 * Forwarded only when the executor observes periods itself; otherwise this is a no-op.
	 */
	@Override
	public void onInterval() throws IOException {
		if (executor instanceof PeriodicObserver)
			((PeriodicObserver) executor).onInterval();
	}

	@Override
	public void onEnd(boolean isSuccess) throws IOException {
		if (executor instanceof PeriodicObserver)
			((PeriodicObserver) executor).onEnd(isSuccess);
	}

	@Override
	public List<FlowRunnable> getRunnables() {
		return this.executor.getRunnables();
	}

	@Override
	public void notifyBeforeAborting() {
		if (executor instanceof AbortableRecipeRunner)
			((AbortableRecipeRunner) executor).notifyBeforeAborting();
	}

	private static final Logger logger = Logger.getLogger("dku.flow.sync");
}
