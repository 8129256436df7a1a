/*
 * Runs the training recipe for classical prediction models. setPayload parses the payload into
 * desc, and init autowires the resource gatherer. performChecksBeforeRun runs the inherited checks
 * and then forces the single split mode for Keras. createUnpartitionedRunner switches on
 * desc.backendType. PY_MEMORY and KERAS go to a Python subrunner. H2O and MLLIB get a Spark-based
 * runner that expands the preparation script, gathers its resources and launches a Spark class job
 * writing into the model folder. resolveCoreParams adds environment, managed folder and Spark
 * settings to a copy of the core params.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ClassicalPredictionTrainingRecipeRunner extends TabularPredictionTrainingRecipeRunner {

    /**
     * Provides the project variables used to expand the preparation script before a Spark run.
     */
    @Autowired
    private VariablesService variablesSevice;

    private ClassicalPredictionTrainingRecipePayloadParams desc;

    /**
     * Shared state for the Spark path: run fills it through gatherAndCompute, and the job builder
     * then reads its resource files. It must be autowired in init before that happens.
     */
    private final ResourcesGatherer gatherer = new ResourcesGatherer();

    public ClassicalPredictionTrainingRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    protected void checkBackendAndPredictionType() {
        // Only DEEP_HUB is rejected at this stage. Backends not handled by the switch in
        // createUnpartitionedRunner fail there instead.
        if (desc.backendType == MLTask.BackendType.DEEP_HUB) {
            throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
        }
    }

    /**
     * Tests predDesc.core.backendType, which is the core params' backend, not desc.backendType.
     * The cast throws if desc is not a classical payload.
     */
    private void forceKerasOperationMode(AbstractPredictionTrainingRecipePayloadParams desc) {
        ClassicalPredictionTrainingRecipePayloadParams predDesc = (ClassicalPredictionTrainingRecipePayloadParams) desc;

        // Example: a Keras core with a different operation mode is logged and switched to
        // TRAIN_SPLITTED_ONLY. A Keras core already in that mode is left alone, with no log line.
        if (predDesc.core.backendType == MLTask.BackendType.KERAS) {
            if (predDesc.operationMode != AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_SPLITTED_ONLY) {
                logger.info("Enforce operation mode to 'TRAIN_SPLITTED_ONLY' for models built with Keras, was set to '"
                        + predDesc.operationMode + "'");
                predDesc.operationMode = AbstractPredictionTrainingRecipePayloadParams.OperationMode.TRAIN_SPLITTED_ONLY;
            }
        }
    }

    @Override
    protected void performChecksBeforeRun(AbstractPredictionTrainingRecipePayloadParams desc) throws Exception {
        // The inherited checks run first, so they see the operation mode as it came in, before the
        // Keras override applies.
        super.performChecksBeforeRun(desc);
        forceKerasOperationMode(desc);
    }
    
    @Override
    protected ClassicalPredictionTrainingRecipePayloadParams getDesc() {
        return desc;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getRemoteExecutionType() {
        return RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_TRAIN_PYTHON;
    }

    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, ClassicalPredictionTrainingRecipePayloadParams.class);
    }

    @Override
    public void init() {
        // Without autowiring, the gatherer used in the Spark run would lack its injected
        // dependencies.
        SpringUtils.getInstance().autowire(gatherer);
    }

    @Override
    protected String getCommand() {
        return "daltetra.doctor.prediction.reg_train_recipe";
    }

    @Override
    protected InitializableAbortableRecipeRunner createUnpartitionedRunner(FullModelId fmi, File outModelFolder, ContainerExecRuntimeConfig containerConfig, ContainerExecSelection containerSelection) throws Exception {
        switch (desc.backendType) {
            case PY_MEMORY:
            case KERAS:
                return createPythonPredictionTrainingSubrunner(fmi, outModelFolder, containerConfig);
            case H2O:
            case MLLIB:
                // Read ACLs on the model folder are granted to the current auth context before any
                // Spark work is set up.
                FilesystemACLUtils.grantFSReadACLs(authCtxService.getAuthCtx(), fmi.getProjectKey(), fmi.getFolderEnsuringSecurity());
                // Records SPARK as the engine in the current activity summary, for both H2O and
                // MLLIB.
                JobContext.getCurrentActivitySummary().engineType = "SPARK";
                // An explicit container choice is logged and ignored, because the Spark ML path
                // never uses containerSelection further.
                if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
                    logger.warn("Ignoring container configuration " + containerSelection.containerConf + ", not compatible with Spark ML engine");
                }
                // Resolved once, outside the anonymous runner, and captured by the context
                // override conf below.
                String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
                return new AbstractSparkBasedRecipeRunner(activity) {
                    @Override
                    public void run() throws Exception {
                        // Order matters here. Variables are expanded first, and resources are
                        // gathered from the expanded steps, so the mapping written below matches
                        // script.json.
                        SerializedShakerScript expandedScript = desc.script.expandedDeepCopy(variablesSevice.getForProject(projectKey));
                        gatherer.gatherAndCompute(authCtxService.getAuthCtx(), projectKey, expandedScript.steps);

                        // Both files go into outModelFolder. That folder's absolute path is also a
                        // job argument, the single extra recursive folder and the single writable
                        // path.
                        JSON.prettyToFile(expandedScript, new File(outModelFolder, "script.json"));
                        JSON.prettyToFile(gatherer.getResourceMapping(), new File(outModelFolder, "resource_mapping.json"));

                        runSpark("prediction", desc.sparkParams.sparkExecutionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {

                            @Override
                            public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                                // Job arguments: a name built from the activity id, the effective
                                // conf, the gathered resource files, a flag that is true only for
                                // H2O, the MLLib main class, the project key and the model folder
                                // path.
                                return helper.makeClassJobWithNonSecretGlobalFiles("DSS (train): " + activity.id(),
                                        effectiveConf,
                                        gatherer.getResourceFiles(),
                                        desc.backendType == MLTask.BackendType.H2O, mainClass(), recipe.getProjectKey(), outModelFolder.getAbsolutePath());
                            }

                            @Override
                            public String mainClass() {
                                return "com.daltetra.dip.spark.MLLibPredictionTrainingJob";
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
                                // Four context keys are passed. The Hive database falls back to an
                                // empty string when it is null or blank, and the two non-string
                                // settings are converted to text.
                                return CollectionUtils.appendableSSMap()
                                        .put("spark.dku.ml.preparedDF.storageLevel", desc.sparkParams.sparkPreparedDFStorageLevel)
                                        .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(desc.sparkParams.sparkRepartitionNonHDFS))
                                        .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(desc.sparkParams.sparkUseGlobalMetastore))
                                        .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, "")).get();
                            }

                            @Override
                            public List<File> getExtraRecursiveFolders() {
                                return Lists.newArrayList(outModelFolder);
                            }

                            @Override
                            public List<String> getWritablePaths() {
                                return Lists.newArrayList(outModelFolder.getAbsolutePath());
                            }

                        }, new SparkJobHelper.SparkJobPostProcessor() {

                            @Override
                            public void postProcess(SparkJobHelper.SparkJobContext context) throws Exception {
                                // If the driver ran locally, nothing happens here. If it ran
                                // remotely, the trainedModel entry is extracted into
                                // outModelFolder.
                                if (context.driverRunsRemotely()) {
                                    ZipUnzipDir.extractFolder(new File(outModelFolder, "trainedModel"), outModelFolder);
                                }
                            }

                        }, null);
                    }

                    @Override
                    public void init() throws Exception {

                    }
                };

            default:
                // Any backend other than PY_MEMORY, KERAS, H2O or MLLIB ends up here.
                throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
        }
    }

    @Override
    protected ResolvedClassicalPredictionCoreParams resolveCoreParams(ContainerExecSelection containerSelection) {
        // The env parameters are added first. managedFolderSmartId may be null, going by the
        // helper's name. The sparkParams assignment makes res refer to the same object as
        // desc.sparkParams.
        ResolvedClassicalPredictionCoreParams res = JSON.deepCopy(desc.core);
        addEnvParameters(desc, res, containerSelection);
        res.managedFolderSmartId = PredictionRecipesUtils.getManagedFolderSmartNameOrNull(recipe);
        res.executionParams.sparkParams = desc.sparkParams;

        return res;
    }
}
