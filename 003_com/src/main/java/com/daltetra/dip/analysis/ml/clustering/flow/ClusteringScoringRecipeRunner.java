/*
 * Scores a dataset with the active version of a saved clustering model inside a flow job, choosing
 * among an in-database SQL engine, an in-process Java streaming engine, a Spark job (MLLIB or H2O
 * backends) and a Python module run locally or in a Docker or Kubernetes container. setPayload
 * must come first because init, run and every engine read the parsed desc. init prepares the
 * shared gatherer and authCtx that the Spark runner later reaches through the outer instance. run
 * loads the model version folder and its preparation script, works out the prepared-input schema
 * and then either scores directly or builds a runner with createRunner and hands it to
 * startRunner.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.ScoringRecipeUtils;
import com.daltetra.dip.analysis.ml.ScoringSchemaUtils;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.AbstractScoringRecipeRunner;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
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
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.models.AnomalyScorer;
import com.daltetra.scoring.pipelines.AbstractPipeline;
import com.daltetra.scoring.pipelines.ClusteringPipeline;
import com.daltetra.scoring.pipelines.ClusteringResult;
import com.daltetra.scoring.pipelines.Pipeline;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

// Spark or Python or Java scoring recipe runner for Clustering models
public class ClusteringScoringRecipeRunner extends AbstractScoringRecipeRunner {

    /**
     * Used only by getInputDataset and getOutputDataset to load the recipe's "main" input and
     * output datasets.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;

    /**
     * Holds the parsed recipe payload and stays null until setPayload runs. backendType picks the
     * createRunner branch, engineType "SQL" forces the SQL path, and forceOriginalEngine blocks
     * the Java engine. outputModelMetadata adds model metadata output, and sparkParams feeds the
     * Spark job.
     */
    private ClusteringScoringRecipePayloadParams desc;

    public ClusteringScoringRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        // Replaces any previous desc on each call, so the last payload set wins.
        desc = JSON.parse(payload, ClusteringScoringRecipePayloadParams.class);
    }

    @Override
    public void init() throws Exception {
        // The gatherer has to be wired here because the Spark runner calls gatherAndCompute and
        // getResourceFiles on it through the outer instance; authCtx is read the same way by the
        // Spark and Python runners.
        SpringUtils.getInstance().autowire(gatherer);
        authCtx = authCtxService.getAuthCtx();
        restoreModelFilesIfNeeded();
    }

    /**
     * Builds a runner without starting it; run passes the result to startRunner. MLLIB and H2O
     * share one Spark branch and PY_MEMORY gets a Python branch. Any other backend leaves the
     * switch and reaches the NotImplementedException. The engine type is recorded on the activity
     * summary when the runner is created, not when it runs.
     */
    private InitializableAbortableRecipeRunner createRunner(final Schema preparationOSchemaToUse, ContainerExecRuntimeConfig clusteringContainerConfig, final String inputDatasetSmartName, final String outputDatasetSmartName, SerializedShakerScript script, SavedModel sm, FullModelId fmi, final File activeModelFolder, ContainerExecSelection containerSelection) throws Exception {
        switch(desc.backendType){
            case MLLIB:
            case H2O:
                JobContext.getCurrentActivitySummary().engineType = "SPARK";

                // Spark scoring runs without containers, so an explicit container choice only
                // produces a warning and the run goes on.
                if (containerSelection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
                    logger.warnV("Ignoring container configuration %s, not compatible with Spark scoring.", containerSelection.containerConf);
                }

                // Resolved once when the runner is built and captured by the anonymous class; a
                // blank result is sent to Spark as an empty string under spark.dku.ml.hiveDb.
                final String hiveDb = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
                return new AbstractSparkBasedRecipeRunner(activity) {
                    @Override
                    public void run() throws Exception {
                        // The temp folder is released when this try block closes, whether runSpark
                        // returns or throws.
                        try(AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("clustering-recipe", "sparkrun")) {
                            // Project variables are expanded into a deep copy, so the caller's
                            // script object is not changed. The gatherer then computes resources
                            // for the expanded steps, and its mapping is written next to the
                            // script it belongs to.
                            SerializedShakerScript expandedScript = script.expandedDeepCopy(variablesService.getForProject(projectKey));
                            ClusteringScoringRecipeRunner.this.gatherer.gatherAndCompute(ClusteringScoringRecipeRunner.this.authCtx, projectKey, expandedScript.steps);

                            // These four JSON files are the Spark job's inputs: the job gets
                            // outputTmpDir as its last argument, and getExtraRecursiveFolders
                            // ships the folder with it.
                            JSON.prettyToFile(ClusteringScoringRecipeRunner.this.desc, new File(outputTmpDir, "desc.json"));
                            JSON.prettyToFile(expandedScript, new File(outputTmpDir, "script.json"));
                            JSON.prettyToFile(ClusteringScoringRecipeRunner.this.gatherer.getResourceMapping(), new File(outputTmpDir, "resource_mapping.json"));
                            JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));

                            // The execution engine comes from the recipe's Spark params, and the
                            // anonymous builder supplies the job class, its arguments and its
                            // configuration.
                            runSpark("clustering", ClusteringScoringRecipeRunner.this.desc.sparkParams.sparkExecutionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
                                @Override
                                public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                                    // The positional arguments are the model folder, the recipe's
                                    // project key, the input and output smart names, and the temp
                                    // folder. The boolean is true only for the H2O backend, so one
                                    // main class serves both Spark backends.
                                    return helper.makeClassJobWithNonSecretGlobalFiles(
                                            "DSS (score): " + activity.id(),
                                            effectiveConf,
                                            ClusteringScoringRecipeRunner.this.gatherer.getResourceFiles(),
                                            ClusteringScoringRecipeRunner.this.desc.backendType == MLTask.BackendType.H2O,
                                            mainClass(),
                                            activeModelFolder.getAbsolutePath(),
                                            recipe.getProjectKey(),
                                            inputDatasetSmartName,
                                            outputDatasetSmartName,
                                            outputTmpDir.getAbsolutePath()
                                    );
                                }

                                @Override
                                public String mainClass() {
                                    return "com.daltetra.dip.spark.MLLibClusteringScoringJob";
                                }

                                @Override
                                public boolean isMLLib() {
                                    return true;
                                }

                                @Override
                                public SparkOverrideConfig getRecipeOverrideConf() {
                                    // Recipe-level Spark settings from the payload are applied as
                                    // overrides for this job.
                                    return ClusteringScoringRecipeRunner.this.desc.sparkParams.sparkConf;
                                }

                                @Override
                                public Map<String, String> getContextOverrideConf() {
                                    // Passes storage level, repartitioning, metastore and Hive
                                    // database choices to the job as spark.dku.ml.* keys; the
                                    // boolean-valued settings are turned into strings.
                                    return CollectionUtils.appendableSSMap()
                                            .put("spark.dku.ml.preparedDF.storageLevel", ClusteringScoringRecipeRunner.this.desc.sparkParams.sparkPreparedDFStorageLevel)
                                            .put("spark.dku.ml.repartitionNonHDFS", String.valueOf(ClusteringScoringRecipeRunner.this.desc.sparkParams.sparkRepartitionNonHDFS))
                                            .put("spark.dku.ml.useGlobalMetastore", Boolean.toString(ClusteringScoringRecipeRunner.this.desc.sparkParams.sparkUseGlobalMetastore))
                                            .put("spark.dku.ml.hiveDb", StringUtils.defaultIfBlank(hiveDb, ""))
                                            .get();
                                }

                                @Override
                                public List<File> getExtraRecursiveFolders() {
                                    // Both folders go with the job recursively: the model files
                                    // and the JSON inputs written above.
                                    return Lists.newArrayList(activeModelFolder, outputTmpDir);
                                }
                            }, null);
                        }
                    }

                    // Left empty because all preparation is done in run, inside the temp-folder
                    // scope.
                    @Override
                    public void init() throws Exception {
                    }
                };

            case PY_MEMORY:
                // Created when the runner is built. The main log file is passed to both container
                // paths, while the additional-logs folder is used only by the Kubernetes path.
                File additionalLogsDir = FlowJobUtils.getJobMadeDir("clustering-recipe", "additional-logs");
                File mainLogFile = FlowJobUtils.getJobTouchedFile("clustering-recipe", "python.log");
                JobContext.getCurrentActivitySummary().engineType = "DSS";
                return new AbstractPythonRecipeRunner(activity) {
                    @Override
                    public void init() throws Exception {
                    }

                    @Override
                    public void run() throws Exception {
                        // This branch writes the script unexpanded, and it does not run the
                        // gatherer, unlike the Spark branch.
                        try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("clustering-recipe", "pyrun")) {
                            JSON.prettyToFile(ClusteringScoringRecipeRunner.this.desc, new File(outputTmpDir, "desc.json"));
                            JSON.prettyToFile(script, new File(outputTmpDir, "script.json"));
                            JSON.prettyToFile(preparationOSchemaToUse, new File(outputTmpDir, "preparation_output_schema.json"));

                            // Grants read access on the model's folder and full access on the
                            // active version folder and the temp folder before the Python process
                            // touches them.
                            FilesystemACLUtils.grantFSReadACLs(ClusteringScoringRecipeRunner.this.authCtx, projectKey, fmi.getFolderEnsuringSecurity());
                            FilesystemACLUtils.grantFSFullACLs(ClusteringScoringRecipeRunner.this.authCtx, projectKey, activeModelFolder);
                            FilesystemACLUtils.grantFSFullACLs(ClusteringScoringRecipeRunner.this.authCtx, projectKey, outputTmpDir);

                            // Rebuilds the model id from the same project key, id and active
                            // version that run uses, shadowing the captured parameter for the rest
                            // of this method.
                            FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
                            ResolvedCoreParams rcp = fmi.getResolvedCoreParams();

                            // The code env name comes from the version's resolved core params; a
                            // blank name is logged as "built-in".
                            String envName = rcp.executionParams.envName;
                            CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);

                            ClusteringScoringRecipeRunner.logger.info("Run clustering in code env " + StringUtils.defaultIfBlank(envName, "built-in"));

                            // With no container config, the scoring module runs in the code env,
                            // taking model folder, dataset names, the three JSON paths and the
                            // model id as arguments.
                            if (clusteringContainerConfig == null) {
                                executeModule(envName, outputTmpDir, "daltetra.doctor.clustering.reg_scoring_recipe", new String[] {
                                        activeModelFolder.getAbsolutePath(),
                                        inputDatasetSmartName,
                                        outputDatasetSmartName,
                                        new File(outputTmpDir, "desc.json").getAbsolutePath(),
                                        new File(outputTmpDir, "script.json").getAbsolutePath(),
                                        new File(outputTmpDir, "preparation_output_schema.json").getAbsolutePath(),
                                        fmi.toString()});
                            } else {
                                // The image build settings are derived from the chosen container
                                // config and are shared by both container types.
                                final ContainerExecImageBuildConfig clusteringImageBuildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(clusteringContainerConfig);
                                
                                // Only the active model folder is listed as a readable path for
                                // the container.
                                List<String> readablePaths = Collections.singletonList(activeModelFolder.getAbsolutePath());
                                
                                // Dataset names and the model id reach the container as one
                                // serialized JSON string rather than as positional arguments.
                                JsonObject names = new JsonObject();
                                names.addProperty("inputDatasetSmartName", inputDatasetSmartName);
                                names.addProperty("outputDatasetSmartName", outputDatasetSmartName);
                                names.addProperty("inputModel", fmi.toString());

                                switch (clusteringContainerConfig.type) {
                                    case DOCKER:
                                        executeDockerCodeRecipe(codeEnvRef, clusteringContainerConfig,
                                                clusteringImageBuildConfig, activeModelFolder, mainLogFile, outputTmpDir,
                                                RemoteRunsRegistry.ExecutionType.RECIPE_CLUSTERING_SCORE_PYTHON,
                                                names.toString(), Collections.<String, String>emptyMap(),
                                                readablePaths);
                                        break;
                                    case KUBERNETES:
                                        // Maps a Kubernetes out-of-memory kill to the ML scoring
                                        // OOM error code, so the failure is reported as a scoring
                                        // memory problem.
                                        KubernetesExecUtils.KubernetesFailureCodeProvider failureCodeProvider = new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                                            @Override
                                            public InfoMessage.MessageCode codeForOOMKilled() {
                                                return RecipeCodes.ERR_RECIPE_ML_SCORING_K8S_OOM;
                                            }
                                        };
                                        executeKubernetesCodeRecipe(codeEnvRef, clusteringContainerConfig,
                                                clusteringImageBuildConfig, activeModelFolder, mainLogFile, additionalLogsDir, outputTmpDir,
                                                RemoteRunsRegistry.ExecutionType.RECIPE_CLUSTERING_SCORE_PYTHON,
                                                names.toString(), Collections.<String, String>emptyMap(),
                                                readablePaths, failureCodeProvider);
                                        break;
                                    default:
                                        break;
                                }
                            }

                        }
                    }
                };
        }
        // Reached for any backend type other than MLLIB, H2O or PY_MEMORY.
        throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
    }

    /**
     * Steps run in a fixed order: load and check the model, load its script, guard the metadata
     * column, infer the schema, resolve names and containers, then pick an engine. SQL is tried
     * first, then Java, then the backend runner.
     */
    @Override
    public void run() throws Exception {
        getAndCheckInputFDS();
        Dataset inputDataset = getInputDataset("main");
        Dataset outputDataset = getOutputDataset("main");

        FlowSavedModel fsm = activity.getSubgraph().getSourceSavedModel();
        SavedModel sm = fsm.getSavedModel();

        // Checked before the version folder is used, since every later step reads files from it.
        SavedModelVersionValidator.checkActiveVersion(sm);

        File activeModelFolder = MLPaths.savedModelVersionFolder(sm, sm.activeVersion);
        copyModelDetailsForFutureJobDiagnostic(activeModelFolder);
        // The preparation script saved with the model version is reused. Its context project
        // becomes the saved model's project, which may differ from the recipe's project.
        SerializedShakerScript script = JSON.parseFile(new File(activeModelFolder, "script.json"), SerializedShakerScript.class);
        script.contextProjectKey = sm.projectKey;

        // A non-null name means the input already holds a reserved metadata column. That only
        // fails the run when metadata output is requested; otherwise the column passes through.
        String hadMetadataColName = ScoringRecipeUtils.ModelMetadataUtils.schemaIncludesModelMetadata(inputDataset.getSchema());
        if (desc.outputModelMetadata && hadMetadataColName != null) {
            throw new Exception("\"" + hadMetadataColName + "\" is a reserved column name for model metadata output");
        }

        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);


        Schema inferredPreparationOSchema = null;

        // The single write transaction is stashed while the schema is inferred and always
        // unstashed in finally, so it is restored even if inference throws.
        SingleWriteTransactionTransactionService txnService = SpringUtils.getBean(SingleWriteTransactionTransactionService.class);
        txnService.stashTheSingleTransaction();
        try {
            inferredPreparationOSchema = ScoringSchemaUtils.getInferredPreparationOutputSchema_NT(sm.projectKey, inputDataset, script, outputDataset.getType(), authCtx);
        } finally {
            txnService.unstashTheSingleTransaction();
        }

        // Smart names are relative to the recipe's project and are what the Spark and Python
        // runners use to open the datasets.
        String inputDatasetSmartName = AnyLoc.resolveFull(inputDataset.getFullName()).getSmartName(recipe.getProjectKey());
        String outputDatasetSmartName = AnyLoc.resolveFull(outputDataset.getFullName()).getSmartName(recipe.getProjectKey());

        // The resolved config may be null, which in the Python branch means running the module
        // locally instead of in a container.
        ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
        ContainerExecRuntimeConfig clusteringContainerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, recipe.getProjectKey(),
                containerSelection, desc.backendType);


        logger.info("Adapting inferred output schema from training schema to avoid inconsistencies");
        // The details supply SQL and Java compatibility plus the preprocessing and training split
        // schema used to adjust the inferred schema.
        ClusteringModelDetails details = ClusteringResultsReader.makeDetails(new FullModelId(sm.projectKey, sm.getId(), sm.activeVersion));

        // SQL needs both a compatible model and dss_pipeline_meta.json in the version folder. If
        // either is missing the run fails with an IllegalArgumentException instead of falling
        // back, and on success it returns early so no other engine runs.
        if ("SQL".equals(desc.engineType)) {
            CompatibilityWithReason sqlCompat = details.getSQLScoreCompatibility();
            if (!sqlCompat.compatible) {
                throw new IllegalArgumentException("Model cannot be scored with the SQL engine: " + sqlCompat.reason);
            }
            if (!new File(activeModelFolder, "dss_pipeline_meta.json").exists()) {
                throw new IllegalArgumentException("Model was trained before optimized scoring and cannot be scored with the SQL engine");
            }
            logger.info("Scoring clustering model with the in-database SQL engine");
            JobContext.getCurrentActivitySummary().engineType = "SQL";
            startRunner(new SQLClusteringRecipeSubrunner(activity, fmi, desc));
            return;
        }

        // Reconciles the inferred preparation output with the training split schema; the result is
        // passed to every non-SQL engine.
        Schema preparationOSchemaToUse = ScoringSchemaUtils.getSchemaToUseForPreparedScoringInput(details.preprocessing, details.splitDesc.schema,
                inferredPreparationOSchema, false, false, this.activity);

        CompatibilityWithReason javaCompat = details.getJavaScoreCompatibility();
        boolean optimizedArtifactPresent = new File(activeModelFolder, "dss_pipeline_meta.json").exists();

        // Java streaming needs all three conditions. For example, a Java-compatible model whose
        // folder lacks dss_pipeline_meta.json falls to the backend runner, as does any model when
        // forceOriginalEngine is set.
        if (!desc.forceOriginalEngine && javaCompat.compatible && optimizedArtifactPresent) {
            logger.info("Scoring clustering model with the optimized Java engine");
            JobContext.getCurrentActivitySummary().engineType = "DSS";
            runJavaStreaming(details, script, preparationOSchemaToUse, inputDataset, outputDataset, activeModelFolder, fmi);
        } else {
            // The fallback reason is logged only when the user did not force the original engine.
            if (!desc.forceOriginalEngine) {
                if (!javaCompat.compatible) {
                    logger.info("Clustering model not eligible for optimized Java scoring (" + javaCompat.reason + "), using the original engine");
                } else {
                    logger.info("Clustering model is Java-eligible but the optimized artifact (dss_pipeline_meta.json) is absent (model trained before optimized scoring was available); using the original engine");
                }
            }

            InitializableAbortableRecipeRunner runner = createRunner(preparationOSchemaToUse, clusteringContainerConfig, inputDatasetSmartName, outputDatasetSmartName, script,
                    sm, fmi, activeModelFolder, containerSelection);
            startRunner(runner);
        }
    }

    /**
     * Loads a clustering pipeline from the model folder URL and wraps it in a
     * ClusteringScoringOutput. It then resolves the source partitions and target partition from
     * the activity subgraph and streams the input through the script and pipeline into the output.
     */
    private void runJavaStreaming(ClusteringModelDetails details, SerializedShakerScript script, Schema preparationOutputSchema,
                                  Dataset inputDataset, Dataset outputDataset, File activeModelFolder, FullModelId fmi) throws Exception {
        logger.info("Running with a java streaming clustering scoring engine.");
        URL resources = activeModelFolder.getAbsoluteFile().toURI().toURL();
        ClusteringPipeline pipe = Build.clusteringPipeline(resources);

        // A null id tells the scoring output to leave out model metadata columns.
        FullModelId modelMetadataFMI = desc.outputModelMetadata ? fmi : null;

        ScoringOutput<String, ClusteringResult> scoringOutput = new ClusteringScoringOutput(details.preprocessing, desc.backendType,
                preparationOutputSchema, pipe, modelMetadataFMI);

        // The cast is needed because partition lookup by dataset is available only on
        // RecipeRunnableSubgraph.
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        FlowDataset inputFD = subgraph.getSourceDataset(inputDataset.getFullName());
        List<Partition> inputPartitions = subgraph.getSourcePartitions(inputFD);
        FlowDataset outputFD = subgraph.getTargetDataset(outputDataset.getFullName());
        Partition outputPartition = subgraph.getTargetPartition(outputFD);

        scoreDatasetStreaming(activity, inputDataset, inputPartitions, outputDataset, outputPartition, script, scoringOutput);
    }

    /**
     * Declares which computed columns the Java engine adds for a clustering pipeline; the base
     * ScoringOutput handles the rest.
     */
    private static class ClusteringScoringOutput extends ScoringOutput<String, ClusteringResult> {
        private ClusteringScoringOutput(ResolvedClusteringPreprocessingParams rpp, MLTask.BackendType backendType,
                                   Schema preparationOutputSchema, ClusteringPipeline pipe, FullModelId modelMetadataFMI) throws IOException {
            super(rpp, backendType, preparationOutputSchema, pipe, modelMetadataFMI);
        }

        @Override
        protected void registerBaseComputedColumns(Pipeline<String, ClusteringResult> pipe) {
            // cluster_labels is always added. anomaly_score is added only when the pipeline's
            // model is an AnomalyScorer, and the override column only when the pipeline has
            // overrides.
            registerComputedColumn("cluster_labels");
            if (((ClusteringPipeline) pipe).getModel() instanceof AnomalyScorer) {
                registerComputedColumn("anomaly_score");
            }
            if (pipe.hasOverrides()) {
                registerComputedColumn(AbstractPipeline.OverrideColumnComputer.COLUMN_NAME);
            }
        }
    }

    /**
     * Resolves the recipe's single input for the role against the recipe's project before loading
     * it.
     */
    private Dataset getInputDataset(String role) throws IOException {
        return datasetAccessService.getMandatory(recipe.getModel().getSingleInput(role).getLoc(recipe.getProjectKey()));
    }

    private Dataset getOutputDataset(String role) throws IOException {
        return datasetAccessService.getMandatory(recipe.getModel().getSingleOutput(role).getLoc(recipe.getProjectKey()));
    }

    /**
     * Static and shared, and used by the anonymous runners through the outer class name.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.clustering.scoring");
}
