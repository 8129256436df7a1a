/*
 * Runs a clustering recipe that assigns clusters to the rows of its input dataset and writes them
 * to the output dataset. The expected call order is setPayload, then init, then run. run resolves
 * the output, container settings and input dataset, extracts a forced sample into a temporary
 * folder, and writes the split description, preprocessing and modeling parameters there.
 * createRunner then picks a runner by backend type: in-memory Python (local, Docker or Kubernetes)
 * or Spark for H2O and MLlib. startRunner wires, initializes, records and runs that inner runner,
 * and notifyBeforeAborting forwards to it once it is recorded.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.ml.clustering.extract.ForcedSampleExtractor;
import com.daltetra.dip.analysis.ml.prediction.split.ForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ClusteringClusterRecipeRunner implements InitializableAbortableRecipeRunner, RecipeRunnerWithPayload {
	// The job can be either using the spark or the in-memory python engine

	@Autowired
	private DatasetsDAO datasetsDAO;

	@Autowired
	private JobAuthCtxService authCtxService;

	@Autowired
	protected VariablesService variablesService;
	
	@Autowired
	protected APITicketService apiTicketService;

	/**
	 * Stays null until startRunner has initialized an inner runner, so an abort arriving earlier
	 * is not forwarded.
	 */
	private InitializableAbortableRecipeRunner abortableRunner = null;

	private ClusteringClusterRecipePayloadParams desc;

	/**
	 * Wired in init; in the Spark path it gathers the resource files used by script steps and maps
	 * them for the Spark job.
	 */
	private final ResourcesGatherer gatherer = new ResourcesGatherer();

	private AuthCtx authCtx;

	private final JobActivity activity;

	private final FlowRecipe recipe;

	private final String projectKey;

	private static DKULogger logger;

	static {
        // Runs once when the class is first loaded, before any instance parses a payload.
        DKUMLUtils.loadClasses();
        ScriptStep.loadClass();
	}

	static {
		logger = DKULogger.getLogger("dku.recipes.clustering");
	}

	public ClusteringClusterRecipeRunner(JobActivity activity) {
		this.activity = activity;
		// The cast assumes the activity's subgraph is a recipe subgraph; any other subgraph type
		// fails here with a ClassCastException.
		this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
		this.projectKey = recipe.getProjectKey();
		this.activity.initStatus();
	}

	@Override
	public void setPayload(String payload) {
		desc = JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);
	}

	@Override
	public void init() {
		SpringUtils.getInstance().autowire(gatherer);
		this.authCtx = authCtxService.getAuthCtx();
	}

	private InitializableAbortableRecipeRunner createRunner(AutoDelete tmpFolder, DatasetLocUtils.DatasetLoc outputLoc,
			ContainerExecSelection containerSelection, ContainerExecRuntimeConfig clusteringContainerConfig) throws IOException {
		// Each case returns an anonymous runner whose run does the work; the engine type is
		// recorded on the activity summary at selection time.
		switch (desc.backendType) {
			case PY_MEMORY:
				// These job-relative log locations are resolved now, but only the container
				// branches use them.
				File additionalLogsDir = FlowJobUtils.getJobMadeDir("clustering-recipe", "additional-logs");
				File mainLogFile = FlowJobUtils.getJobTouchedFile("clustering-recipe", "python.log");
				JobContext.getCurrentActivitySummary().engineType = "DSS";

				return new AbstractPythonRecipeRunner(activity) {
					@Override
					public void init() throws Exception {
					}

					@Override
					public void run() throws Exception {
						FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, tmpFolder);
						
						String envName = desc.envName;
						logger.info("Run clustering in code env " + StringUtils.defaultIfBlank(envName, "built-in") + " (set at deploy-time)");
						
						// Without a container config, the module runs locally with three
						// arguments: the temp folder path, the output smart name, and the kept
						// columns as JSON, or an empty string when filtering is off or the list is
						// null.
						if (clusteringContainerConfig == null) {
							executeModule(envName, tmpFolder, "daltetra.doctor.clustering.reg_cluster_recipe", new String[]{
								tmpFolder.getAbsolutePath(),
								outputLoc.getSmartName(recipe.getProjectKey()),
								desc.filterInputColumns && desc.keptInputColumns != null ? JSON.json(desc.keptInputColumns) : ""
							});
						} else {
							ContainerExecImageBuildConfig clusteringBuildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(clusteringContainerConfig);
							List<String> readableAndWritablePaths = Collections.singletonList(tmpFolder.getAbsolutePath());
							CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
							
							// Containers get the same settings as one JSON string, where a missing
							// column filter is sent as an explicit JSON null instead of an empty
							// string.
							JsonObject params = new JsonObject();
							params.addProperty("outputDatasetSmartName", outputLoc.getSmartName(recipe.getProjectKey()));
							if (desc.filterInputColumns && desc.keptInputColumns != null) {
								params.add("keptInputColumns", JSON.toJsonArray(desc.keptInputColumns));
							} else {
								params.addProperty("keptInputColumns", (String)null);
							}

							// The temp folder is both the readable and writable path, so the
							// container sees the split, the parameter files and its own outputs
							// there.
							switch (clusteringContainerConfig.type) {
								case DOCKER:
									executeDockerCodeRecipe(
										codeEnvRef,
										clusteringContainerConfig,
										clusteringBuildConfig,
										tmpFolder,
										mainLogFile,
										tmpFolder,
										RemoteRunsRegistry.ExecutionType.RECIPE_CLUSTERING_CLUSTER_PYTHON,
										params.toString(),
										Collections.emptyMap(),
										readableAndWritablePaths,
										readableAndWritablePaths
									);
									break;
								case KUBERNETES:
									// Unlike Docker, the Kubernetes run also collects an
									// additional logs folder and reports an out-of-memory kill
									// with the ML training OOM code.
									executeKubernetesCodeRecipe(
										codeEnvRef,
										clusteringContainerConfig,
										clusteringBuildConfig,
										tmpFolder,
										mainLogFile,
										additionalLogsDir,
										tmpFolder,
										RemoteRunsRegistry.ExecutionType.RECIPE_CLUSTERING_CLUSTER_PYTHON,
										params.toString(),
										Collections.emptyMap(),
										readableAndWritablePaths,
										readableAndWritablePaths,
										new KubernetesExecUtils.KubernetesFailureCodeProvider() {
											@Override
											public InfoMessage.MessageCode codeForOOMKilled() {
												return RecipeCodes.ERR_RECIPE_ML_TRAINING_K8S_OOM;
											}
										});
									break;
							}
						}
					}
				};

			// H2O and MLlib share the Spark path; an explicit container selection is only logged
			// and then ignored here.
			case H2O:
			case MLLIB:
				JobContext.getCurrentActivitySummary().engineType = "SPARK";

				if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER)
					logger.warn("Ignoring container configuration " + containerSelection.containerConf + ", not compatible with Spark ML engine");
		
				// The Hive database is resolved once when the runner is created and later passed
				// as context configuration, with a blank value sent as "".
				String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
		
				return new AbstractSparkBasedRecipeRunner(activity) {
					@Override
					public void init() throws Exception {
					}

					@Override
					public void run() throws Exception {
						// Project variables are substituted into a copy of the script before
						// resources are gathered, so the gathered resources and script.json match
						// the resolved steps.
						SerializedShakerScript expandedScript = desc.script.expandedDeepCopy(variablesService.getForProject(projectKey));

						gatherer.gatherAndCompute(authCtx, projectKey, expandedScript.steps);
						JSON.prettyToFile(expandedScript, new File(tmpFolder, "script.json"));
						JSON.prettyToFile(gatherer.getResourceMapping(), new File(tmpFolder, "resource_mapping.json"));
						
						runSpark("clustering", desc.sparkParams.sparkExecutionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
							@Override
							public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings,
									List<SimpleKeyValue> effectiveConf) throws Exception {
								// The H2O flag is true only for the H2O backend, while both
								// backends use the same main class; the job arguments are the
								// project key, the temp folder path and the output smart name.
								return helper.makeClassJobWithNonSecretGlobalFiles("DSS (cluster): " + activity.id(), effectiveConf, gatherer.getResourceFiles(),
										desc.backendType == MLTask.BackendType.H2O, mainClass(), recipe.getProjectKey(), tmpFolder.getAbsolutePath(),
										outputLoc.getSmartName(recipe.getProjectKey()));
							}

							@Override
							public String mainClass() {
								return "com.daltetra.dip.spark.MLLibClusteringClusterJob";
							}

							@Override
							public boolean isMLLib() {
								// Returns true for both Spark backends, H2O included.
								return true;
							}

							@Override
							public SparkOverrideConfig getRecipeOverrideConf() {
								return desc.sparkParams.sparkConf;
							}

							@Override
							public Map<String, String> getContextOverrideConf() {
								return CollectionUtils.appendableSSMap()
										.put("spark.dku.ml.preparedDF.storageLevel", desc.sparkParams.sparkPreparedDFStorageLevel)
										.put("spark.dku.ml.repartitionNonHDFS", String.valueOf(desc.sparkParams.sparkRepartitionNonHDFS))
										.put("spark.dku.ml.useGlobalMetastore", Boolean.toString(desc.sparkParams.sparkUseGlobalMetastore))
										.put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
										.get();
							}

							@Override
							public List<File> getExtraRecursiveFolders() {
								// The whole temp folder, with split, parameters, script and
								// resource mapping, is shipped with the Spark job.
								return Lists.newArrayList(tmpFolder);
							}
						}, null);
					}
				};

			default:
				// Any other backend type fails before a runner is started.
				throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
		}
	}

	@Override
	public void run() throws Exception {
		// Everything the backends read is staged under this folder; the split subfolder must exist
		// before the extractor writes into it.
		AutoDelete tmpFolder = FlowJobUtils.getTmpFolder("clustering-recipe", "spec");
		File splitFolder = new File(tmpFolder, "split");
		DKUFileUtils.mkdirs(splitFolder);

		DatasetLocUtils.DatasetLoc outputLoc = DatasetLocUtils.resolveFull(activity.getSubgraph().getSingleTargetDataset().getFullName());
		// The container selection comes from the recipe's own parameters and is then resolved into
		// a runtime config, which may be null and so means a local run.
		ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();

		// Resolve container configuration
		ContainerExecRuntimeConfig clusteringContainerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, projectKey, containerSelection, desc.backendType);

		FlowDataset inputFDS = ((RecipeRunnableSubgraph) activity.getSubgraph()).getSingleSourceDatasetForRole("main");
		Dataset inputDataset = inputFDS.getMandatory(datasetsDAO);

		// Payloads without an expected preparation schema fall back to the input dataset's schema;
		// the assert that the script is empty only runs when assertions are enabled.
		if (desc.expectedPreparationOutputSchema == null) {
			logger.info("1.4-migrated recipe, inferring preparation output schema");
			assert (desc.script.steps.size() == 0);
			desc.expectedPreparationOutputSchema = inputDataset.getSchema();
		}

		// The sample is taken with the recipe's stored sampling, script and expected schema, and
		// split.json records the result beside the extracted data.
		ForcedSplitGenerator fsg = new ForcedSampleExtractor(authCtx, inputDataset, desc.sampling, desc.script, desc.expectedPreparationOutputSchema, splitFolder);
		SplitDesc splitDesc = fsg.compute();
		JSON.prettyToFile(splitDesc, DKUFileUtils.getWithin(tmpFolder, "split", "split.json"));

		// Preprocessing and modeling settings are written next to the split so that every backend,
		// which receives the temp folder path, finds them in one place.
		JSON.prettyToFile(desc.preprocessing, DKUFileUtils.getWithin(tmpFolder, "rpreprocessing_params.json"));
		JSON.prettyToFile(desc.modeling, DKUFileUtils.getWithin(tmpFolder, "rmodeling_params.json"));

		// The runner is created only after all files are staged, since every backend reads them
		// from the temp folder.
		InitializableAbortableRecipeRunner runner = createRunner(tmpFolder, outputLoc, containerSelection, clusteringContainerConfig);
		startRunner(runner);
	}

	@Override
	public void notifyBeforeAborting() {
		// Before startRunner has recorded a runner, an abort notice is dropped because there is
		// nothing to stop yet.
		if (abortableRunner != null)
			abortableRunner.notifyBeforeAborting();
	}

	private void startRunner(InitializableAbortableRecipeRunner runner) throws Exception {
		// The inner runner is built with new, so wiring here fills its injected fields; it is
		// recorded only after init succeeds, so aborts reach only an initialized runner.
		SpringUtils.getInstance().autowire(runner);
		runner.init();
		abortableRunner = runner;
		runner.run();
	}
}
