/*
 * Trains a new version of a clustering saved model from a flow recipe. run takes the target saved
 * model and names the new version after the current millisecond clock. It creates the version
 * folder and a "split" subfolder, extracts a sample of the main input into that subfolder and
 * prepares the model folder. It then builds and starts an engine-specific runner: a Python process
 * run locally, in Docker or in Kubernetes for PY_MEMORY, or a Spark job for H2O and MLLIB.
 * Afterwards it reads train_info.json, writes user_meta.json, records origin info and publishes
 * the version id. setPayload must come before run, and init before the Spark path uses the
 * gatherer.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.ml.AbstractTrainingRecipeRunner;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.clustering.ClusteringNamer;
import com.daltetra.dip.analysis.ml.clustering.extract.ForcedSampleExtractor;
import com.daltetra.dip.analysis.ml.prediction.split.ForcedSplitGenerator;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringCoreParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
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
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ClusteringTrainingRecipeRunner extends AbstractTrainingRecipeRunner {
    @Autowired private DatasetAccessService datasetAccessService;
    /**
     * Used only by the Spark runner: it collects resources for the preparation steps and supplies
     * both resource_mapping.json and the files shipped with the job. It is built with new, so its
     * dependencies are injected in init.
     */
    private final ResourcesGatherer gatherer = new ResourcesGatherer();

    /**
     * Parsed from the payload and read by run, createRunner and the overridden getters; the
     * container paths also serialize the whole object as the job payload.
     */
    private ClusteringTrainingRecipePayloadParams desc;

    public ClusteringTrainingRecipeRunner(JobActivity activity) {
        super(activity);
    }

    private Dataset getInputDataset(String role) throws IOException {
        // Resolves the recipe's single input for the given role to a location in the recipe's
        // project, then loads it through getMandatory.
        return datasetAccessService.getMandatory(recipe.getModel().getSingleInput(role).getLoc(recipe.getProjectKey()));
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, ClusteringTrainingRecipePayloadParams.class);
    }

    @Override
    public void init() {
        // The field initializer bypasses Spring, so autowiring is done here; init has to run
        // before run for the gatherer to work.
        SpringUtils.getInstance().autowire(gatherer);
    }

    @Override
    public void run() throws Exception {
        // Only the first target is used, and the cast throws ClassCastException if it is not a
        // saved model.
        FlowSavedModel fsm = (FlowSavedModel) activity.getSubgraph().getTargets().get(0);
        sm = fsm.getSavedModel();
        // The version id is the clock in milliseconds as text; a reading of 1234567 gives the id
        // "1234567". The same id names the folder and the reported version.
        newVersionId = "" + System.currentTimeMillis();

        FullModelId newFMI = new FullModelId(sm.projectKey, sm.id, newVersionId);

        File outModelFolder = MLPaths.savedModelVersionFolder(sm, newVersionId);
        // The parent saved-model folder is created and permission-restricted before the version
        // folder beneath it is made.
        MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(sm);

        DKUFileUtils.mkdirs(outModelFolder);

        ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
        // Resolves the ML container config for the project, selection and backend; in the Python
        // path a null result means the module runs locally.
        ContainerExecRuntimeConfig clusterContainerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), containerSelection, desc.backendType);
        // The sample extractor writes the split here, and the same folder is passed on to
        // prepareModelFolder.
        File splitFolder = new File(outModelFolder, "split");
        DKUFileUtils.mkdirs(splitFolder);

        // compatibility for old flows
        if (desc.script == null) {
            desc.script = new SerializedShakerScript();
        }
        // With no expected schema, the recipe is treated as migrated with an empty script, so the
        // preparation output is taken to equal the schema of the first source dataset. The assert
        // states that empty-script assumption and is checked only when assertions are enabled.
        if (desc.expectedPreparationOutputSchema == null) {
            logger.info("1.4-migrated recipe, inferring preparation output schema");
            assert desc.script.steps.size() == 0;
            FlowDataset inputFDS = (FlowDataset) activity.getSubgraph().getSourceDatasets().get(0);
            Dataset inputDataset = inputFDS.getMandatory(datasetsDAO);
            desc.expectedPreparationOutputSchema = inputDataset.getSchema();
        }

        List<FlowDataset> inputFDS = activity.getSubgraph().getSourceDatasets();
        // An empty source list stops training before any sampling or engine work starts.
        if (inputFDS.size() == 0) {
            throw ErrorContext.iae("Missing input dataset in training recipe");
        }

        // The main input is looked up by role in the recipe model, separately from the subgraph's
        // source list checked above.
        Dataset inputDataset = getInputDataset("main");

        // The extractor samples the input as desc.sampling says, applies the script against the
        // expected schema and writes into splitFolder. compute returns the split description,
        // whose params later feed the user metadata.
        ForcedSplitGenerator fsg = new ForcedSampleExtractor(authCtxService.getAuthCtx(), inputDataset, desc.sampling, desc.script, desc.expectedPreparationOutputSchema, splitFolder);
        SplitDesc splitDesc = fsg.compute();

        // The split description and container choices are handed to the inherited preparation step
        // before any engine starts.
        prepareModelFolder(outModelFolder, containerSelection, clusterContainerConfig, splitFolder, splitDesc);

        // createRunner only picks and builds the engine; the training work happens inside
        // startRunner.
        InitializableAbortableRecipeRunner runner = createRunner(containerSelection, clusterContainerConfig, newFMI, outModelFolder);

        startRunner(runner);

        // The first predecessor's full name is stored in the metadata as the default input
        // dataset.
        String defaultInputDataset = ((FlowDataset) recipe.getPredecessors().get(0)).getFullName();

        // Read only after startRunner returns; the training run is expected to have written this
        // file into the version folder.
        ModelTrainInfo mti = JSON.parseFile(new File(outModelFolder, "train_info.json"), ModelTrainInfo.class);
        ModelUserMeta mum = createUserMeta(splitDesc.params, mti, desc.modelVersionNamePrefix, desc.modeling.generateName(), desc.modeling.algorithm.name(), defaultInputDataset);
        // Naming derived from the preprocessing and modeling params is added on top of the
        // metadata built above.
        ClusteringNamer.fill(mum, desc.preprocessing, desc.modeling);

        //trying to copy cluster metadata from previous version
        if (sm.activeVersion != null) {
            File previousVersionFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
            if (previousVersionFolder != null && previousVersionFolder.exists()) {
                try {
                    ModelUserMeta oldMUM = JSON.parseFile(new File(previousVersionFolder, "user_meta.json"), ModelUserMeta.class);
                    mum.clusterMetas = oldMUM.clusterMetas;
                } catch (Exception e) {
                    logger.warn("Failed to copy user meta", e);
                }
            }
        }

        // Diagnostics of the new version are merged into the activity's warnings before the
        // metadata is written.
        MLDiagnostics.mergeIntoWarnings(new FullModelId(recipe.getProjectKey(), sm.id, newVersionId), activity.warnContext);
        JSON.prettyToFile(mum, new File(outModelFolder, "user_meta.json"));


        // Records that the version came from desc.generatingModelId alongside the model files.
        saveSavedModelOriginInfo(outModelFolder, desc.generatingModelId);

        // Publishing the version id is the last step, so it happens only if every file write above
        // succeeded without exception.
        activity.getTargetStatus(fsm.getFullId()).modelVersionId = newVersionId;
    }

    private InitializableAbortableRecipeRunner createRunner(ContainerExecSelection containerSelection, ContainerExecRuntimeConfig clusterContainerConfig, final FullModelId fmi, final File outModelFolder) throws Exception {
        // PY_MEMORY yields a Python runner, H2O and MLLIB share one Spark runner, and any other
        // backend throws NotImplementedException. Each case returns, so nothing falls through from
        // PY_MEMORY into the Spark cases.
        switch (desc.backendType) {
            case PY_MEMORY:
                // Both log locations are made when the runner is created and captured by it.
                // Kubernetes uses the additional-logs folder, while Docker and Kubernetes both use
                // the main log file.
                File additionalLogsDir = FlowJobUtils.getJobMadeDir("clustering-recipe", "additional-logs");
                File mainLogFile = FlowJobUtils.getJobTouchedFile("clustering-recipe", "python.log");
                JobContext.getCurrentActivitySummary().engineType = "DSS";
                return new AbstractPythonRecipeRunner(activity) {
                    @Override
                    public void init() throws Exception {}

                    @Override
                    public void run() throws Exception {
                        // The model folder gets read ACLs and the version folder full ACLs for the
                        // job's auth context before the Python process starts.
                        FilesystemACLUtils.grantFSReadACLs(authCtxService.getAuthCtx(), projectKey, fmi.getFolderEnsuringSecurity());
                        FilesystemACLUtils.grantFSFullACLs(authCtxService.getAuthCtx(), projectKey, outModelFolder);
                        // The script is written unexpanded here, whereas the Spark path
                        // substitutes project variables first.
                        JSON.prettyToFile(desc.script, new File(outModelFolder, "script.json"));

                        String envName = desc.envName;
                        CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
                        // A blank env name is reported as "built-in" in the log.
                        ClusteringTrainingRecipeRunner.logger.info("Run training in code env " + StringUtils.defaultIfBlank(envName, "built-in") + " (set at deploy-time)");
                        // The temporary output folder is closed together with the try block once
                        // execution finishes.
                        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("clustering-train-recipe", "pyrun")) {
                            if (clusterContainerConfig == null) {
                                // Local execution passes the version folder's absolute path as the
                                // module's only argument.
                                executeModule(envName, outputTmpDir, "daltetra.doctor.clustering.reg_train_recipe", new String[]{outModelFolder.getAbsolutePath()});
                            } else {
                                ContainerExecImageBuildConfig clusteringBuildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(clusterContainerConfig);
                                // The version folder and the temp folder are given to the
                                // container both as readable and as writable paths.
                                List<String> readableAndWritablePaths = Arrays.asList(outModelFolder.getAbsolutePath(), outputTmpDir.getAbsolutePath());
                                switch (clusterContainerConfig.type) {
                                    case DOCKER:
                                        // The serialized desc is the job payload, with no extra
                                        // environment entries.
                                        executeDockerCodeRecipe(codeEnvRef, clusterContainerConfig, clusteringBuildConfig, outModelFolder, mainLogFile, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_CLUSTERING_TRAIN_PYTHON, JSON.json(desc), Collections.emptyMap(), readableAndWritablePaths, readableAndWritablePaths);
                                        break;
                                    case KUBERNETES:
                                        // The failure-code provider maps a container killed for
                                        // lack of memory to the ML training OOM code.
                                        executeKubernetesCodeRecipe(codeEnvRef, clusterContainerConfig, clusteringBuildConfig, outModelFolder, mainLogFile, additionalLogsDir, outputTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_CLUSTERING_TRAIN_PYTHON, JSON.json(desc), Collections.emptyMap(), readableAndWritablePaths, readableAndWritablePaths, new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                                            @Override
                                            public InfoMessage.MessageCode codeForOOMKilled() {
                                                return RecipeCodes.ERR_RECIPE_ML_TRAINING_K8S_OOM;
                                            }
                                        });
                                        break;
                                }
                            }
                        }
                    }
                };
            case H2O:
            case MLLIB:
                JobContext.getCurrentActivitySummary().engineType = "SPARK";
                // An explicit container choice is only warned about; the Spark job runs without
                // it.
                if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
                    logger.warn("Ignoring container configuration " + containerSelection.containerConf + ", not compatible with Spark ML engine");
                }
                // Resolved once when the runner is created; a null or blank value becomes an empty
                // string in the context conf below.
                final String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
                return new AbstractSparkBasedRecipeRunner(activity) {

                    @Override
                    public void init() throws Exception {}

                    @Override
                    public void run() throws Exception {
                        // Project variables are expanded into a deep copy, so desc.script is left
                        // unchanged. Resources are then computed from the expanded steps, and both
                        // the script and the resource mapping are written for the job to read.
                        SerializedShakerScript expandedScript = desc.script.expandedDeepCopy(variablesService.getForProject(projectKey));
                        gatherer.gatherAndCompute(authCtxService.getAuthCtx(), projectKey, expandedScript.steps);
                        JSON.prettyToFile(expandedScript, new File(outModelFolder, "script.json"));
                        JSON.prettyToFile(gatherer.getResourceMapping(), new File(outModelFolder, "resource_mapping.json"));

                        runSpark("clustering", desc.sparkParams.sparkExecutionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
                            @Override
                            public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                                // The job gets the gathered resource files, an H2O flag that is
                                // true only for the H2O backend, and the project key and version
                                // folder path as arguments.
                                return helper.makeClassJobWithNonSecretGlobalFiles("DSS (train): " + activity.id(), effectiveConf, gatherer.getResourceFiles(), desc.backendType == MLTask.BackendType.H2O, mainClass(), recipe.getProjectKey(), outModelFolder.getAbsolutePath());
                            }

                            @Override
                            public String mainClass() {
                                return "com.daltetra.dip.spark.MLLibClusteringTrainingJob";
                            }

                            @Override
                            public boolean isMLLib() {
                                return true;
                            }

                            @Override
                            public SparkOverrideConfig getRecipeOverrideConf() {
                                return desc.sparkParams.sparkConf;
                            }

                            @Override
                            public Map<String, String> getContextOverrideConf() {
                                // Storage level, non-HDFS repartitioning, global-metastore use and
                                // the Hive database reach the job as spark.dku.ml.* settings.
                                return CollectionUtils.appendableSSMap()
                                    .put("spark.dku.ml.preparedDF.storageLevel", desc.sparkParams.sparkPreparedDFStorageLevel)
                                    .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(desc.sparkParams.sparkRepartitionNonHDFS))
                                    .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(desc.sparkParams.sparkUseGlobalMetastore))
                                    .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                                    .get();
                            }

                            @Override
                            public List<File> getExtraRecursiveFolders() {
                                // The version folder is listed both as an extra recursive folder
                                // and as the only writable path.
                                return Lists.newArrayList(outModelFolder);
                            }

                            @Override
                            public List<String> getWritablePaths() {
                                return Lists.newArrayList(outModelFolder.getAbsolutePath());
                            }
                        }, new SparkJobHelper.SparkJobPostProcessor() {
                            @Override
                            public void postProcess(SparkJobHelper.SparkJobContext context) throws Exception {
                                // Runs only when the driver ran remotely; a local driver is not
                                // handled in this post-processor, and its output is left as it is.
                                if (context.driverRunsRemotely()) {
                                    // Copy back trained model from remote to local cluster node
                                    ZipUnzipDir.extractFolder(new File(outModelFolder, "trainedModel"), outModelFolder);
                                }
                            }
                        }, null);
                    }
                };
            default:
                // Reached for any backend other than PY_MEMORY, H2O or MLLIB, before any engine
                // work starts.
                throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
        }
    }

    @Override
    protected ResolvedPreprocessingParams getPreprocessing() {
        return desc.preprocessing;
    }

    @Override
    protected PreTrainModelingParams getModeling() {
        return desc.modeling;
    }

    @Override
    protected ResolvedCoreParams resolveCoreParams(ContainerExecSelection containerSelection) {
        // Combines the env selection, env name and the caller's container selection with the
        // backend type and diagnostics settings from the payload.
        ResolvedClusteringCoreParams coreParams = new ResolvedClusteringCoreParams();
        TrainExecutionParams executionParams = new TrainExecutionParams();
        executionParams.envSelection = desc.envSelection;
        executionParams.envName = desc.envName;
        executionParams.containerSelection = containerSelection;
        coreParams.executionParams = executionParams;
        coreParams.backendType = desc.backendType;
        coreParams.diagnosticsSettings = desc.diagnosticsSettings;
        return coreParams;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.clustering");
}
