/*
 * Runs an application as a recipe of a flow job by creating a temporary instance project of the
 * app, wiring the host recipe's inputs and outputs into it, building it and bringing the results
 * back to the host. run() drives the sequence: instantiate, snapshot host and instance settings,
 * sort each output into copy, swap or sync, expose inputs to the instance and repoint its recipes,
 * run the configured scenario or replay its build steps as direct jobs, copy outputs, then push
 * schemas back. Remote work goes through the client field against public REST paths built by the
 * static helpers, while host objects are read through the DAOs. A finally block collects logs and,
 * unless the instance is kept, restores swapped objects, deletes the instance and removes
 * exposition rules.
 */
package com.daltetra.dip.recipes.fromapp;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.AppManifest.AppUseAsRecipeSettings;
import com.daltetra.dip.coremodel.AppManifest.AppUseAsRecipeSettings.OptimizationLevel;
import com.daltetra.dip.coremodel.CreationJobDef;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.SerializedRecipeAndPayload;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.kernel.slave.JobKernelAPIClient;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderInspector;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.projects.apps.AppsService.AppInstantiationRequest;
import com.daltetra.dip.projects.apps.AppsService.AppInstantiationResult;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.merge_folder.MergeFolderRecipeMeta;
import com.daltetra.dip.scheduler.reports.ReportItem.Outcome;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner.StepBasedScenarioParams;
import com.daltetra.dip.scheduler.steps.BuildFlowItemStepRunner;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DiagConfigRedactionUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.datasets.DatasetRenameService;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance serves one job activity: init() and then run() are called on it, and its mutable
 * fields gather per-run state (scenario run id, direct job ids, exposed projects, host-config
 * maps) that the finally block of run() reads for log collection and cleanup. The volatile aborted
 * flag, set by notifyBeforeAborting, is what stops the polling loops.
 */
public class AppRecipeRunner implements RecipeRunner, FlowRunnable, AbortableRecipeRunner {

    /**
     * The instance project's display name is this prefix followed by the host recipe's full id.
     */
    public static final String APP_AS_RECIPE_INSTANCE_NAME_PREFIX = "Execute recipe ";
    /**
     * Appended to "<hostProjectKey>_<hostObjectId>" when naming the sync dataset or merge folder
     * created in the instance, so a host output "sales" in project "P" gives "P_sales_bis".
     */
    private static final String NEW_NAME_SUFFIX = "_bis";
    /**
     * Recipes created in the instance are named with this prefix plus their output's name, so the
     * sync recipe for "P_sales_bis" is "compute_P_sales_bis".
     */
    private static final String COMPUTE_PREFIX = "compute_";
    /**
     * These keys are used to build the outputDatasetSettings object sent with recipe creation;
     * NO_PARTITION is the partition option value passed for every created output, in line with
     * checkNoPartition rejecting partitioned items.
     */
    private static final String CONNECTION_ID = "connectionId";
    private static final String PARTITION_OPTION_ID = "partitionOptionId";
    private static final String OUTPUT_DATASET_SETTINGS = "outputDatasetSettings";
    private static final String NO_PARTITION = "NP";
    /**
     * Dataset type given to the empty placeholder datasets that createEmptySerializedDataset makes
     * for sync outputs.
     */
    private static final String FILESYSTEM = "Filesystem";

    /**
     * Root of every project REST path built below: the helpers append the project key and then a
     * segment, so buildJobPublicAPI("P", "j1") yields this prefix followed by "P/jobs/j1/". The
     * dataset and managed folder paths end with a slash so callers append the object id directly.
     */
    protected static final String PROJECTS_PUBLIC_API = "/dip/publicapi/projects/";

    private static String buildProjectPublicApiPrefix(String projectKey) {
        return PROJECTS_PUBLIC_API + projectKey;
    }

    private static String buildJobPublicAPI(String projectKey) {
        return buildProjectPublicApiPrefix(projectKey) + "/jobs/";
    }

    @VisibleForTesting
    protected static String buildJobPublicAPI(String projectKey, String jobId) {
        // Path of one job, with a trailing slash; runDirectJobForStep polls it for the job status.
        return buildJobPublicAPI(projectKey) + jobId + "/";
    }

    private static String buildRecipesPublicAPI(String projectKey) {
        return buildProjectPublicApiPrefix(projectKey) + "/recipes/";
    }

    @VisibleForTesting
    protected static String buildRecipePublicAPI(String projectKey, SerializedRecipe recipe) {
        // Uses the recipe's name, not its full id, as the last segment;
        // swapInputsOutputsInTargetProject GETs and PUTs the recipe with its payload here.
        return buildRecipesPublicAPI(projectKey) + recipe.name;
    }

    @VisibleForTesting
    protected static String buildScenarioPublicAPI(String projectKey, String scenarioId) {
        // No trailing slash: callers append "/run", "/get-run-for-trigger" or "/<runId>/"
        // themselves.
        return buildProjectPublicApiPrefix(projectKey) + "/scenarios/" + scenarioId;
    }

    @VisibleForTesting
    protected static String buildVariablePublicAPI(String projectKey) {
        return buildProjectPublicApiPrefix(projectKey) + "/variables";
    }

    @VisibleForTesting
    protected static String buildDatasetPublicAPI(String projectKey) {
        return buildProjectPublicApiPrefix(projectKey) + "/datasets/";
    }

    @VisibleForTesting
    protected static String buildManagedFolderPublicAPI(String projectKey) {
        return buildProjectPublicApiPrefix(projectKey) + "/managedfolders/";
    }

    /**
     * One shared instance is thrown by runScenario and waitForFuture when the runner is aborted;
     * since Java records the stack trace at construction, its trace points to class initialisation
     * rather than to the abort site.
     */
    private static final Exception SCENARIO_ABORTED_EXCEPTION = new Exception("Aborted");

    @VisibleForTesting
    protected static CreationJobDef buildCreationJobDef(BuildFlowItemStepRunner.BuildFlowItemStepParams buildFlowItemStepParams) {
        CreationJobDef creationJobDef = new CreationJobDef();
        for (FlowComputableSpecification build : buildFlowItemStepParams.builds) {
            CreationJobDef.Output output = new CreationJobDef.Output();
            output.projectKey = build.projectKey;
            output.partition = build.partitionsSpec;
            output.type = build.type;
            output.id = build.itemId;
            creationJobDef.outputs.add(output);
        }
        creationJobDef.type = buildFlowItemStepParams.jobType;
        creationJobDef.stopAtFlowZoneBoundary = buildFlowItemStepParams.stopAtFlowZoneBoundary;
        creationJobDef.refreshHiveMetastore = buildFlowItemStepParams.refreshHiveMetastore;
        creationJobDef.autoUpdateSchemaBeforeEachRecipeRun = buildFlowItemStepParams.autoUpdateSchemaBeforeEachRecipeRun;
        return creationJobDef;
    }

    @Autowired
    private APITicketService apiTicketService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @VisibleForTesting
    protected final AppRecipeMeta meta;
    private final JobActivity activity;
    @VisibleForTesting
    protected final RunnableSubgraph subgraph;
    /**
     * The host recipe being executed: its params, flat outputs (for append mode) and project key
     * are read throughout the run.
     */
    @VisibleForTesting
    protected final FlowRecipe applicationAsRecipe;
    /**
     * Set by notifyBeforeAborting and tested between sleeps in runScenario and waitForFuture;
     * volatile so the write is seen by the thread running those loops.
     */
    private volatile boolean aborted = false;

    @VisibleForTesting
    protected JobKernelAPIClient client;

    /**
     * Set as soon as the scenario run is found; the finally block in run() downloads the run
     * diagnosis only when it is non-null.
     */
    private String scenarioRunId;
    /**
     * Ids of direct jobs that reached a finished state, in the order they ran; used only for log
     * collection.
     */
    private final List<String> directJobsIds = new ArrayList<>();
    /**
     * Source projects that received exposition rules, added one at a time as each PUT succeeds, so
     * cleanup can remove rules even when run() fails before addExpositionRulesToSourceProjects
     * returns its set.
     */
    private final Set<String> exposedSourceProjects = Sets.newHashSet();

    @VisibleForTesting
    protected AppInstanceInitialConfig appInstanceInitialConfigs;
    @VisibleForTesting
    protected HostInitialConfig hostInitialConfigs;

    /**
     * Snapshot of the instance project's datasets and managed folders as the app created them,
     * taken before any swap or sync. It is used to compare connections, to keep the instance's
     * names, schemas and checks when host settings are copied in, and to restore those objects
     * before the instance is deleted; objects created later by createEmpty* are added to it as
     * well.
     */
    protected static class AppInstanceInitialConfig {
        Map<AnyLoc, SerializedDataset> serializedDatasets = new HashMap<>();
        Map<AnyLoc, ManagedFolder> managedFolders = new HashMap<>();

        /**
         * Static, so it takes the runner to reach its API listing methods; datasets are keyed by
         * (projectKey, name) and folders by (projectKey, id), and a duplicate key keeps the last
         * entry listed.
         */
        public AppInstanceInitialConfig(AppRecipeRunner runner, String appInstanceProjectKey) {
            for (SerializedDataset sd : runner.listSerializedDatasetFromApi(appInstanceProjectKey)) {
                serializedDatasets.put(new AnyLoc(sd.projectKey, sd.name), sd);
            }
            for (ManagedFolder mf : runner.listManagedFolderFromApi(appInstanceProjectKey)) {
                managedFolders.put(new AnyLoc(mf.projectKey, mf.id), mf);
            }
        }

        /**
         * Throws a RuntimeException naming the location when it is absent, so callers rely on the
         * location having come from the listing or from createEmpty*.
         */
        protected SerializedDataset getDatasetMandatoryUnsafe(AnyLoc loc) {
            SerializedDataset serializedDataset = serializedDatasets.get(loc);
            if (serializedDataset == null) {
                throw new RuntimeException("Failed to get initial config for " + loc.getFullName());
            }
            return serializedDataset;
        }

        protected ManagedFolder getFolderMandatoryUnsafe(AnyLoc loc) {
            ManagedFolder folder = managedFolders.get(loc);
            if (folder == null) {
                throw new RuntimeException("Failed to get initial config for " + loc.getFullName());
            }
            return folder;
        }

        /**
         * Used by createEmpty* to avoid reusing a name or id that already exists in the instance.
         */
        public boolean datasetExists(AnyLoc loc) {
            return serializedDatasets.containsKey(loc);
        }

        public boolean folderExists(AnyLoc loc) {
            return managedFolders.containsKey(loc);
        }
    }

    /**
     * Settings of the host's input and output objects, read through the DAOs rather than the REST
     * API. It is an inner class because putInMap needs the runner's DAOs; inputs and outputs share
     * one pair of maps, so an object that is both is stored once.
     */
    public class HostInitialConfig {
        Map<AnyLoc, SerializedDataset> serializedDatasets = new HashMap<>();
        Map<AnyLoc, ManagedFolder> managedFolders = new HashMap<>();

        public HostInitialConfig(Map<String, FlowComputable> inputs, Map<String, FlowComputable> outputs) throws IOException {
            putInMap(inputs);
            putInMap(outputs);
        }

        private void putInMap(Map<String, FlowComputable> flowComputables) throws IOException {
            for (Map.Entry<String, FlowComputable> entry : flowComputables.entrySet()) {
                final FlowComputable flowComputable = entry.getValue();
                final AnyLoc loc = AnyLoc.resolveFull(flowComputable.getFullId());

                // Only datasets and managed folders are recorded; other types are skipped here, so
                // lookups for them later throw.
                switch (flowComputable.getType()) {
                    case DATASET:
                        SerializedDataset sd = datasetsDAO.getMandatoryUnsafe(loc);
                        serializedDatasets.put(loc, sd);
                        break;
                    case MANAGED_FOLDER:
                        ManagedFolder mf = managedFolderDAO.getMandatoryUnsafe(loc);
                        managedFolders.put(loc, mf);
                        break;
                    default:
                        break;
                }
            }
        }

        protected SerializedDataset getDatasetMandatoryUnsafe(AnyLoc loc) {
            SerializedDataset serializedDataset = serializedDatasets.get(loc);
            if (serializedDataset == null) {
                throw new RuntimeException("Failed to get initial config for " + loc.getFullName());
            }
            return serializedDataset;
        }

        protected ManagedFolder getFolderMandatoryUnsafe(AnyLoc loc) {
            ManagedFolder folder = managedFolders.get(loc);
            if (folder == null) {
                throw new RuntimeException("Failed to get initial config for " + loc.getFullName());
            }
            return folder;
        }

        /**
         * Throws on the first partitioned dataset, and only then checks folders; run() calls it
         * inside its try block, so a partitioned item aborts before the instance's flow is changed
         * but cleanup still runs.
         */
        protected void checkNoPartition() throws UnsupportedOperationException {
            for (Map.Entry<AnyLoc, SerializedDataset> entry: serializedDatasets.entrySet()) {
                if (entry.getValue().isPartitioned()) {
                    throw new UnsupportedOperationException("Dataset " + entry.getKey().getFullName() +
                    " is partitioned. App-as-recipe does not support partitions.");
                }
            }
            for (Map.Entry<AnyLoc, ManagedFolder> entry: managedFolders.entrySet()) {
                if (entry.getValue().isPartitioned()) {
                    throw new UnsupportedOperationException("Managed folder " + entry.getKey().getFullName() +
                    " is partitioned. App-as-recipe does not support partitions.");
                }
            }
        }
    }

    @VisibleForTesting
    protected static class OutputMaps {
        Map<String, FlowComputable> outputsToCopy = new HashMap<>();
        Map<String, FlowComputable> outputsToSwap = new HashMap<>();
        Map<String, FlowComputable> outputsToSync = new HashMap<>();
    }

    /**
     * One swapped input dataset: its location in the instance and the host location that replaces
     * it, later applied to the recipe payload by rewriteRuntimeInputDatasetReferences.
     */
    private record DatasetReplacement(DatasetLocUtils.DatasetLoc oldLoc, DatasetLocUtils.DatasetLoc newLoc) {
    }

    /**
     * Maps an instance dataset location to the host location whose settings were copied into it;
     * read by updateHostOutputSchemas and resetAppInstanceOutputsWithInitialConfigs.
     */
    private final Map<AnyLoc, AnyLoc> datasetsWithHostConfig = new HashMap<>();
    /**
     * Same mapping for managed folders; only the reset before cleanup reads it, since folders have
     * no schema to push back.
     */
    private final Map<AnyLoc, AnyLoc> foldersWithHostConfig = new HashMap<>();


    public AppRecipeRunner(JobActivity activity) {
        // The subgraph must be a RecipeRunnableSubgraph and the registered meta an AppRecipeMeta,
        // or the casts below throw ClassCastException.
        this.activity = activity;
        this.subgraph = activity.getSubgraph();
        this.applicationAsRecipe = ((RecipeRunnableSubgraph) subgraph).getRecipe();
        this.meta = (AppRecipeMeta) RecipeRegistry.getMeta(activity);
        activity.initStatus();
    }

    @Override
    public void run() throws Exception {
        activity.setStatusMessage("Creating instance");
        AppManifest.AppUseAsRecipeSettings useAsRecipeSettings = meta.getManifest().useAsRecipeSettings;
        AppRecipeParams params = applicationAsRecipe.getModel().getParamsAs(AppRecipeParams.class);

        String scenarioId = useAsRecipeSettings.runScenarioTile.scenarioId;
        // Checked before instantiation, so a missing scenario fails without creating an instance
        // project.
        if (StringUtils.isBlank(scenarioId)) {
            throw ErrorContext.iaef("No scenario defined for application-as-recipe. Defined one for app %s", meta.getAppId());
        }

        // Must exist before instantiateApplication, which makes the first REST call.
        client = new JobKernelAPIClient(apiTicketService);

        // Instantiation happens outside the try block, so if it throws, the finally block with log
        // collection and cleanup does not run; sourceProjects is declared before the try because
        // that block reads it.
        String appInstanceProjectKey = instantiateApplication();

        Set<String> sourceProjects = Sets.newHashSet();

        try {
            activity.setStatusMessage("Executing application-as-recipe");

            AppUseAsRecipeSettings.OptimizationLevel optimizationLevelToUse = resolveOptimizationLevel(useAsRecipeSettings.optimizationLevel);

            // usage tracking
            JsonObject trackingData = new JsonObject();
            // Records the requested level next to the one actually applied, which differ only when
            // the settings say DEFAULT.
            trackingData.addProperty("optimizationLevel", useAsRecipeSettings.optimizationLevel.name());
            trackingData.addProperty("optimizationLevelApplied", optimizationLevelToUse.name());
            client.emitRecipeWt1Event(applicationAsRecipe.getProjectKey(), applicationAsRecipe.getName(), "app-as-recipe-start", trackingData);

            // Both maps are keyed by the role's object name inside the instance project, with the
            // host FlowComputable as value; populateOutputMaps and
            // swapInputsOutputsInTargetProject rely on that orientation.
            Map<String, FlowComputable> inputs = new FlowComputableForRoleMappingsBuilder.InputFlowComputableForRoleMappingsBuilder(applicationAsRecipe, subgraph).build(useAsRecipeSettings);
            Map<String, FlowComputable> outputs = new FlowComputableForRoleMappingsBuilder.OutputFlowComputableForRoleMappingsBuilder(applicationAsRecipe, subgraph).build(useAsRecipeSettings);

            // Host config
            setHostInitialConfigs(inputs, outputs);
            // partitioned inputs/outputs are not supported
            hostInitialConfigs.checkNoPartition();

            // Instance config
            if (optimizationLevelToUse != AppUseAsRecipeSettings.OptimizationLevel.NONE) {
                // Taken after the partition check and before any swap or sync writes to the
                // instance, so it holds the app's own settings for comparison and later restore.
                appInstanceInitialConfigs = new AppInstanceInitialConfig(this, appInstanceProjectKey);
            }

            // Output maps
            OutputMaps outputMaps = populateOutputMaps(appInstanceProjectKey, outputs, optimizationLevelToUse);

            // Exposure comes first so that the instance recipes repointed in the next step
            // reference host objects the instance project has already been given access to.
            logger.info("Sharing inputs to application instance...");
            sourceProjects.addAll(addExpositionRulesToSourceProjects(appInstanceProjectKey, inputs));

            logger.info("Performing input/output replacements...");
            // Repoints instance recipe inputs to host objects and, for outputs on the same
            // connection, writes host storage settings into the instance's output objects.
            swapInputsOutputsInTargetProject(appInstanceProjectKey, inputs, outputMaps.outputsToSwap);

            enrichTargetProjectVariables(appInstanceProjectKey, params);

            // Scenario work
            Scenario scenario = client.get(buildScenarioPublicAPI(appInstanceProjectKey, scenarioId), Scenario.class);
            // The scenario is read after the swaps; checkCanRunJobsDirectly decides whether its
            // steps can be replayed as plain jobs instead of running the scenario.
            boolean canRunDirectJobs = checkCanRunJobsDirectly(scenario);

            // The sync step is appended before anything runs. The scenario is saved to the
            // instance only when it will run there as a scenario or the instance is kept, so with
            // canRunDirectJobs true and keepInstance false nothing is written back.
            syncOutputs(appInstanceProjectKey, outputMaps.outputsToSync, scenario, !canRunDirectJobs || params.keepInstance);

            if (canRunDirectJobs) {
                // perform some direct job building
                logger.info("Running direct job(s)...");
                runDirectJobsFromScenario(appInstanceProjectKey, scenario);
                logger.info("Direct job(s) ran.");
            } else {
                logger.info("Running scenario...");
                runScenario(scenarioId, appInstanceProjectKey);
                logger.info("Scenario ran.");
            }

            // Copying comes after the build because it reads the built instance objects; swapped
            // and synced outputs have already been written to host storage.
            copyOutputs(appInstanceProjectKey, outputMaps.outputsToCopy);

            // Reached only when everything above succeeded, so schemas are never pushed from a
            // failed build.
            updateHostOutputSchemas();
        } catch (Exception e) {
            logger.error("Failed to execute the app-as-recipe", e);
            throw e;
        } finally {
            logger.info("Done with app instance build.");
            // Log collection comes before cleanUp because the scenario diagnosis and direct job
            // logs belong to the instance project that cleanUp deletes.
            if (scenarioRunId != null) {
                collectScenarioLogs(scenarioId, appInstanceProjectKey, scenarioRunId);
            }

            if (!directJobsIds.isEmpty()) {
                collectDirectJobsLogs(appInstanceProjectKey, directJobsIds);
            }

            // With keepInstance the instance, its exposition rules and the host settings copied
            // into its outputs are all left in place.
            if (!params.keepInstance) {
                // sourceProjects holds the returned set only if exposure finished;
                // exposedSourceProjects also covers projects exposed before a failure.
                sourceProjects.addAll(exposedSourceProjects);
                cleanUp(appInstanceProjectKey, sourceProjects);
            }
        }

        // Runs only after a successful run; any exception has already left the method through the
        // finally block.
        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }

    // try to resolve the optimization level required in the settings against tech configs.
    @VisibleForTesting
    protected static OptimizationLevel resolveOptimizationLevel(OptimizationLevel levelFromSettings) {
        // Any explicit level is used as it is. For DEFAULT, the property value is used if it names
        // a level other than DEFAULT; a blank, invalid or DEFAULT value falls back to
        // INLINE_OR_SYNC_INPUT_OUTPUT. So DEFAULT with the property set to "NONE" resolves to
        // NONE, and DEFAULT with "bogus" logs an error and resolves to
        // INLINE_OR_SYNC_INPUT_OUTPUT.
        if (levelFromSettings != OptimizationLevel.DEFAULT) {
            logger.info("Using App recipe optimization mode: " + levelFromSettings);
            return levelFromSettings;
        }

        // get default app-as-recipe runtime config
        String s = ApplicationConfigurator.getProperty("dku.appAsRecipe.defaultOptimizationLevel", "");
        AppUseAsRecipeSettings.OptimizationLevel resolvedValue = null;
        if (StringUtils.isNotBlank(s)) {
            try {
                resolvedValue = OptimizationLevel.valueOf(s);
            } catch (IllegalArgumentException e) {
                logger.error("Invalid dku.appAsRecipe.defaultOptimizationLevel property: " + s);
            }
        }
        if (resolvedValue == null || resolvedValue == OptimizationLevel.DEFAULT) {
            resolvedValue = OptimizationLevel.INLINE_OR_SYNC_INPUT_OUTPUT;
        }

        logger.info("Using App recipe optimization mode: " + levelFromSettings + " -> " + resolvedValue);
        return resolvedValue;
    }

    // set the host's initial configs, facilitates testing
    @VisibleForTesting
    protected void setHostInitialConfigs(Map<String, FlowComputable> inputs, Map<String, FlowComputable> outputs) throws IOException {
        hostInitialConfigs = new HostInitialConfig(inputs, outputs);
    }

    @VisibleForTesting
    protected static Outcome updateStatusWithStepOutcome(Outcome currentOutcome, Step step, Outcome stepOutcome) {
        if (step.resetsScenarioStatus()) {
            currentOutcome = Outcome.SUCCESS;
        }
        switch (stepOutcome) {
            case WARNING:
                if (currentOutcome != Outcome.ABORTED && currentOutcome != Outcome.FAILED) {
                    currentOutcome = Outcome.WARNING;
                }
                break;
            case FAILED:
                if (currentOutcome != Outcome.ABORTED) {
                    currentOutcome = Outcome.FAILED;
                }
                break;
            case ABORTED:
                currentOutcome = Outcome.ABORTED;
                break;
        }
        return currentOutcome;
    }

    @VisibleForTesting
    protected static boolean checkCanRunJobsDirectly(Scenario scenario) {
        if (!StepBasedScenarioRunner.META.getType().equals(scenario.getType())) {
            return false;
        }

        StepBasedScenarioParams stepBasedScenarioParams = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
        if (stepBasedScenarioParams == null) {
            return false;
        }

        for (Step step : stepBasedScenarioParams.steps) {
            if (!step.enabled) {
                continue;
            }
            if (!(step.params instanceof BuildFlowItemStepRunner.BuildFlowItemStepParams)) {
                return false;
            }
            BuildFlowItemStepRunner.BuildFlowItemStepParams buildFlowItemStepParams = (BuildFlowItemStepRunner.BuildFlowItemStepParams) step.params;
            if (step.maxRetriesOnFail > 0) {
                return false;
            }
            if (buildFlowItemStepParams.handleWarningsAs != Outcome.WARNING) {
                return false;
            }
            switch (step.runConditionType) {
                case RUN_CONDITIONALLY:
                    return false;
                case RUN_IF_STATUS_MATCH:
                    // A status-match step passes only if it would run after a success and not
                    // after a failure, so statuses {SUCCESS, WARNING} are accepted while {WARNING}
                    // or {SUCCESS, FAILED} are rejected.
                    if (!step.runConditionStatuses.contains(Outcome.SUCCESS) || step.runConditionStatuses.contains(Outcome.FAILED)) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Replays the scenario's enabled build steps one after another as jobs, keeping a running
     * outcome that status-match steps are tested against. A step whose job throws counts as FAILED
     * and the loop goes on; only after every step has been considered does the method throw when
     * the final outcome is FAILED or ABORTED.
     */
    private void runDirectJobsFromScenario(String appInstanceProjectKey, Scenario scenario) throws Exception {

        StepBasedScenarioParams stepBasedScenarioParams = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);

        Outcome currentOutcome = Outcome.SUCCESS;

        for (Step step : stepBasedScenarioParams.steps) {
            if (!step.enabled) {
                continue;
            }
            if (Step.RunConditionType.DISABLED.equals(step.runConditionType)) {
                continue;
            }
            if (Step.RunConditionType.RUN_IF_STATUS_MATCH.equals(step.runConditionType) && !step.runConditionStatuses.contains(currentOutcome)) {
                continue;
            }

            if (!(step.params instanceof BuildFlowItemStepRunner.BuildFlowItemStepParams)) {
                continue;
            }
            BuildFlowItemStepRunner.BuildFlowItemStepParams buildFlowItemStepParams = (BuildFlowItemStepRunner.BuildFlowItemStepParams) step.params;
            // run the job
            Outcome stepOutcome;
            try {
                logger.info("runDirectJobForStep: " + step.id + " '" + step.name + "'...");
                stepOutcome = runDirectJobForStep(appInstanceProjectKey, buildFlowItemStepParams);
            } catch (Exception e) {
                logger.error("Failed to run direct job for step: " + step.id, e);
                stepOutcome = Outcome.FAILED;
            }
            currentOutcome = updateStatusWithStepOutcome(currentOutcome, step, stepOutcome);
        }

        if (Outcome.FAILED == currentOutcome || Outcome.ABORTED == currentOutcome) {
            throw new Exception("Job " + currentOutcome);
        }
    }

    /**
     * Creates one job from the step, polls it every second until its state is finished, then maps
     * the state to an outcome: DONE gives WARNING if any activity reported warnings and SUCCESS
     * otherwise, ABORTED gives ABORTED, and FAILED gives WARNING when the step proceeds on
     * failure, else FAILED.
     */
    private Outcome runDirectJobForStep(String projectKey, BuildFlowItemStepRunner.BuildFlowItemStepParams buildFlowItemStepParams) throws IOException, InterruptedException {
        // build step
        CreationJobDef creationJobDef = buildCreationJobDef(buildFlowItemStepParams);
        JobDef jobDef = client.postObject(buildJobPublicAPI(projectKey), JobDef.class, creationJobDef);
        String jobId = jobDef.id;
        EnhancedSerializedJobStatus enhancedJobStatus = null;

        // wait for building
        while (enhancedJobStatus == null || !enhancedJobStatus.baseStatus.state.isFinished()) {
            Thread.sleep(1000);
            enhancedJobStatus = client.get(buildJobPublicAPI(projectKey, jobId), EnhancedSerializedJobStatus.class);
        }

        // Only jobs that reached a finished state are recorded, so a job whose polling threw is
        // not part of log collection.
        directJobsIds.add(jobId);

        Outcome outcome;
        switch (enhancedJobStatus.baseStatus.state) {
            case DONE:
                outcome = enhancedJobStatus.baseStatus.activities.values().stream().anyMatch(status -> status.getWarningsTotalCount() > 0) ? Outcome.WARNING : Outcome.SUCCESS;
                break;
            case ABORTED:
                outcome = Outcome.ABORTED;
                break;
            case FAILED:
                outcome = buildFlowItemStepParams.shouldProceedOnFailure() ? Outcome.WARNING : Outcome.FAILED;
                break;
            default:
                // This is unreachable
                throw new IllegalStateException("unreachable");
        }
        return outcome;
    }

    private void cleanUp(String appInstanceProjectKey, Set<String> sourceProjects) throws IOException {
        // A separate client, closed by try-with-resources, is used because notifyBeforeAborting
        // may have closed and cleared the main one. Outputs are restored first, then the project
        // is deleted with its managed data, then exposition rules are removed; an exception at any
        // step skips the rest and, being thrown from run()'s finally block, replaces any exception
        // from the try.
        try (JobKernelAPIClient clientForCleanUp = new JobKernelAPIClient(apiTicketService)) {
            resetAppInstanceOutputsWithInitialConfigs(clientForCleanUp);

            logger.info("Deleting app instance used to run the recipe");
            clientForCleanUp.delete(
                    buildProjectPublicApiPrefix(appInstanceProjectKey),
                    Void.class,
                    "clearManagedDatasets", true,
                    "clearOutputManagedFolders", true,
                    "clearManagedKnowledgeBanks", true
            );

            // remove exposition rules
            logger.info("Cleanup exposition rules on " + JSON.log(sourceProjects));
            for (String sourceProjectKey : sourceProjects) {
                // Each source project is sent a single-element list holding the instance project
                // key.
                clientForCleanUp.putObject(buildProjectPublicApiPrefix(sourceProjectKey) + "/unexpose-to-projects", Void.class, Lists.newArrayList(appInstanceProjectKey));
            }
        }
    }

    private ScenarioRun runScenario(String scenarioId, String appInstanceProjectKey) throws Exception {
        // Starts the scenario with the host job context as run params and gets back a trigger
        // fire, whose trigger id and run id are the only handle on the run until it appears.
        TriggerFire scenarioTriggerFire = client.postObject(buildScenarioPublicAPI(appInstanceProjectKey, scenarioId) + "/run", TriggerFire.class, buildScenarioRunParams());
        ScenarioRun scenarioRun = null;
        // Wait for scenario run
        while (scenarioRun == null && !aborted) {
            Thread.sleep(1000);
            ScenariosService.ScenarioRunDetails scenarioRunDetails = client.getForm(buildScenarioPublicAPI(appInstanceProjectKey, scenarioId) + "/get-run-for-trigger", ScenariosService.ScenarioRunDetails.class,
                    "triggerId", scenarioTriggerFire.getTrigger().getId(), "triggerRunId", scenarioTriggerFire.getRunId());
            if (scenarioRunDetails.scenarioRun != null) {
                scenarioRun = scenarioRunDetails.scenarioRun;
                scenarioRunId = scenarioRun.getRunId();
            }
        }
        if (aborted) {
            throw SCENARIO_ABORTED_EXCEPTION;
        }

        // Wait for scenario end
        while (scenarioRun != null && (scenarioRun.getResult() == null || scenarioRun.getResult().getOutcome() == null) && !aborted) {
            Thread.sleep(5000);
            ScenariosService.ScenarioRunDetails scenarioRunDetails = client.get(buildScenarioPublicAPI(appInstanceProjectKey, scenarioId) + "/" + scenarioRun.getRunId() + "/", ScenariosService.ScenarioRunDetails.class);
            scenarioRun = scenarioRunDetails.scenarioRun;
        }
        if (aborted) {
            throw SCENARIO_ABORTED_EXCEPTION;
        }

        // Only SUCCESS and WARNING outcomes return normally; any other outcome becomes an
        // Exception naming it, while a missing run, result or outcome becomes an
        // IllegalStateException.
        if (scenarioRun == null) {
            throw new IllegalStateException("Unable to find scenario run");
        }
        if (scenarioRun.getResult() == null) {
            throw new IllegalStateException("Scenario didn't finish");
        } else if (scenarioRun.getResult().getOutcome() == null) {
            throw new IllegalStateException("Scenario outcome unavailable");
        } else if (scenarioRun.getResult().getOutcome() != Outcome.SUCCESS && scenarioRun.getResult().getOutcome() != Outcome.WARNING) {
            throw new Exception("Scenario " + scenarioRun.getResult().getOutcome());
        }
        return scenarioRun;
    }

    private void collectScenarioLogs(String scenarioId, String appInstanceProjectKey, String scenarioRunId) {
        // Downloads the scenario run diagnosis into the current job folder as
        // "<activity>_diag.zip". Any failure is only logged, so cleanup in run()'s finally block
        // still happens.
        activity.setStatusMessage("Collecting scenario logs");

        try {
            // Grab the diagnosis as a stream
            HttpEntity entity = client.postFormToStream("/dip/api/tintercom/scenarios/download-run-diagnosis", "projectKey", appInstanceProjectKey, "scenarioId", scenarioId, "runId", scenarioRunId);
            File jobFolder = FlowJobUtils.getCurrentJobFolder();
            File diagFile = new File(jobFolder, JobContext.getCurrentJobContext().activity + "_diag.zip");
            try (InputStream is = entity.getContent(); OutputStream os = new FileOutputStream(diagFile)) {
                IOUtils.copy(is, os);
            }
        } catch (Exception e) {
            logger.warn("Unable to grab the scenario logs in the temp instance", e);
        }
    }

    private void collectDirectJobsLogs(String appInstanceProjectKey, List<String> jobIds) {
        // Builds one zip per direct job in the current job folder, named
        // "<instanceKey>_<jobId>_diag.zip", from the instance job folder found through
        // LogsService; jobs without a folder are skipped and a failure on one job is logged
        // without stopping the others.
        activity.setStatusMessage("Collecting logs for direct jobs");

        RWTransactionRef t = TransactionContext.retrieveWrite();

        File jobFolder = FlowJobUtils.getCurrentJobFolder();

        for (String jobId : jobIds) {
            try {
                File jobDir = LogsService.getJobFolder(appInstanceProjectKey, jobId);
                String id = "dss-job-diag-" + appInstanceProjectKey + "-" + jobId;
                // The id becomes a directory name inside the zip, so it is passed through
                // RelFile.ensureValidName first.
                id = RelFile.ensureValidName(id);
                if (jobDir.exists()) {
                    File diagFile = new File(jobFolder, appInstanceProjectKey + "_" + jobId + "_diag.zip");
                    try (ZipWriteFS zipDiag = new ZipWriteFS(new FileOutputStream(diagFile), 1)) {
                        zipDiag.makeDirectory(id);
                        // The diagnosis is built under the user of the current write transaction,
                        // which is passed to the redaction helper.
                        DiagConfigRedactionUtils.buildJobDiag(jobDir, zipDiag.directoryView(id), t.getUser());
                    }
                }
            } catch (Exception e) {
                logger.warn("Unable to grab the logs for job " + jobId + " in the temp instance", e);
            }
        }
    }

    private void copyOutputs(String appInstanceProjectKey, Map<String, FlowComputable> outputsToCopy) throws Exception {
        // An empty map makes no calls, which is always the case when every output was swapped or
        // synced.
        if (outputsToCopy.isEmpty()) return;

        logger.info("Copying outputs...");

        for (Map.Entry<String, FlowComputable> targetOutput : outputsToCopy.entrySet()) {
            performCopyToTargetOutput(appInstanceProjectKey, targetOutput);
        }
    }

    private void performCopyToTargetOutput(String appInstanceProjectKey, Map.Entry<String, FlowComputable> targetOutput)
            throws Exception {
        String objectId = targetOutput.getKey();
        FlowComputable target = targetOutput.getValue();
        AnyLoc targetLoc = AnyLoc.resolveFull(target.getFullId());
        JsonObject copyRequest = new JsonObject();
        copyRequest.addProperty("targetProjectKey", targetLoc.getProjectKey());
        Output.WriteMode writeMode = Output.WriteMode.OVERWRITE;
        for (SerializedRecipe.RecipeOutput recipeOutput : applicationAsRecipe.getModel().getFlatOutputs()) {
            if (targetLoc.equals(recipeOutput.getLoc(applicationAsRecipe.getProjectKey()))) {
                writeMode = recipeOutput.appendMode ? Output.WriteMode.APPEND : Output.WriteMode.OVERWRITE;
            }
        }
        copyRequest.addProperty("writeMode", writeMode.name());
        logger.infoV("Copy '%s' to '%s' (%s)", objectId, target.getFullId(), writeMode.name());

        FutureResponse<List<FSPath>> copyFuture;
        FutureResponse<WarningsContext> copyDatasetAction;
        // Datasets are copied with schema sync and folders by folder id, each awaited through
        // waitForFuture; an unsupported type is only logged here, whereas syncOutputs throws for
        // one.
        switch (target.getType()) {
            case DATASET:
                copyRequest.addProperty("syncSchema", true);
                copyRequest.addProperty("targetDatasetName", targetLoc.getId());
                copyDatasetAction = client.postObject(buildDatasetPublicAPI(appInstanceProjectKey) + objectId + "/actions/copyTo", new TypeToken<FutureResponse<WarningsContext>>() {}, copyRequest);
                copyDatasetAction = waitForFuture(copyDatasetAction, new TypeToken<FutureResponse<WarningsContext>>() {});
                logger.info("Copy done: " + JSON.prettyLog(copyDatasetAction.result));
                break;
            case MANAGED_FOLDER:
                copyRequest.addProperty("targetFolderId", targetLoc.getId());
                copyFuture = client.postObject(buildManagedFolderPublicAPI(appInstanceProjectKey) + objectId + "/actions/copyTo", new TypeToken<FutureResponse<List<FSPath>>>() {}, copyRequest);
                copyFuture = waitForFuture(copyFuture, new TypeToken<FutureResponse<List<FSPath>>>() {});
                logger.info("Copy done: " + JSON.prettyLog(copyFuture.result));
                break;
            default:
                logger.warnV("Unsupported output type %s", target.getType());
        }
    }

    private void syncOutputs(String appInstanceProjectKey, Map<String, FlowComputable> outputsToSync, Scenario scenario, boolean mustSaveScenario) throws Exception {
        // Appends one final step to the scenario that force-builds, non-recursively and with
        // schema update, every sync dataset and merge folder created below; each map key is the
        // instance output name that becomes the input of the new recipe.
        if (outputsToSync.isEmpty()) return;

        logger.info("Adding output sync...");

        // add the sync steps in a new step at the end
        Step newStep = new Step();
        // For scenario "s1" the step id is "build_s1_final_items".
        newStep.id = "build_" + scenario.id + "_final_items";
        newStep.name = "Final items for Sync optimization";
        newStep.withType(BuildFlowItemStepRunner.META.getType());
        BuildFlowItemStepRunner.BuildFlowItemStepParams newStepParams = new BuildFlowItemStepRunner.BuildFlowItemStepParams();
        newStepParams.jobType = JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
        newStepParams.autoUpdateSchemaBeforeEachRecipeRun = true;
        newStep.withParams(newStepParams);

        for (Map.Entry<String, FlowComputable> output : outputsToSync.entrySet()) {
            final FlowComputable hostOutput = output.getValue();
            final String appInstanceOutput = output.getKey();
            switch (hostOutput.getType()) {
                case DATASET:
                    addSyncForOutputDataset(appInstanceProjectKey, appInstanceOutput, hostOutput, newStepParams);
                    break;
                case MANAGED_FOLDER:
                    addMergeFolderForOutputManagedFolder(appInstanceProjectKey, appInstanceOutput, hostOutput, newStepParams);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported output type " + hostOutput.getType());
            }
        }

        StepBasedScenarioParams stepBasedScenarioParams = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class);
        stepBasedScenarioParams.addSteps(newStep);

        if (mustSaveScenario) {
            // save scenario
            client.putObject(buildScenarioPublicAPI(appInstanceProjectKey, scenario.id), Void.class, scenario);
        }
    }

    private boolean isAppendModeRecipeOutput(AnyLoc targetLoc) {
        // The first host recipe output at the location decides; false when none matches.
        for (SerializedRecipe.RecipeOutput recipeOutput : applicationAsRecipe.getModel().getFlatOutputs()) {
            if (targetLoc.equals(recipeOutput.getLoc(applicationAsRecipe.getProjectKey()))) {
                return recipeOutput.appendMode;
            }
        }
        return false;
    }

    private void addSyncForOutputDataset(String appInstanceProjectKey, String appInstanceOutput, FlowComputable hostOutput,
                                         BuildFlowItemStepRunner.BuildFlowItemStepParams stepParams) throws Exception {
        // create sync result output
        AnyLoc hostOutputLoc = AnyLoc.resolveFull(hostOutput.getFullId());
        // createEmptySerializedDataset registers the dataset in the instance snapshot, which
        // updateDatasetWithHostConfig requires to find it.
        SerializedDataset syncOutput = createEmptySerializedDataset(appInstanceProjectKey, hostOutputLoc.getProjectKey() + "_" + hostOutputLoc.getId() + NEW_NAME_SUFFIX);
        AnyLoc syncOutputLoc = AnyLoc.resolveSmart(appInstanceProjectKey, syncOutput.getFullName());
        final SerializedDataset syncOutputUpdated = updateDatasetWithHostConfig(hostOutputLoc, syncOutputLoc);

        // The append mode follows the host recipe output, and the recipe's connection is read from
        // the updated dataset, so it is the host's connection.
        addSyncRecipeToProject(appInstanceProjectKey, appInstanceOutput, syncOutputUpdated, isAppendModeRecipeOutput(hostOutputLoc));
        FlowComputableSpecification spec = new FlowComputableSpecification();
        spec.type = FCType.DATASET;
        spec.itemId = syncOutput.name;
        spec.projectKey = appInstanceProjectKey;
        stepParams.builds.add(spec);
    }

    private void addMergeFolderForOutputManagedFolder(String appInstanceProjectKey, String appInstanceOutput, FlowComputable hostOutput,
                                                      BuildFlowItemStepRunner.BuildFlowItemStepParams stepParams) throws Exception {
        // create merge folder result output
        AnyLoc hostOutputLoc = AnyLoc.resolveFull(hostOutput.getFullId());
        ManagedFolder hostManagedFolderInitial = managedFolderDAO.getMandatoryUnsafe(hostOutputLoc);
        ManagedFolder mergeOutput = createEmptyManagedFolder(appInstanceProjectKey, hostOutputLoc.getId(),
                hostOutputLoc.getProjectKey() + "_" + hostOutputLoc.getId() + NEW_NAME_SUFFIX, hostManagedFolderInitial.type,
                getConnectionOrThrow(hostManagedFolderInitial));
        AnyLoc mergeOutputLoc = AnyLoc.resolveSmart(appInstanceProjectKey, mergeOutput.getFullName());
        ManagedFolder mergeOutputUpdated = updateManagedFolderWithHostConfig(hostOutputLoc, mergeOutputLoc);

        addMergeFolderRecipeToProject(appInstanceProjectKey, appInstanceOutput, mergeOutputUpdated);
        FlowComputableSpecification spec = new FlowComputableSpecification();
        spec.type = FCType.MANAGED_FOLDER;
        spec.itemId = mergeOutput.id;
        spec.projectKey = appInstanceProjectKey;
        stepParams.builds.add(spec);
    }

    /**
     * Returns the connection of the params, or throws when the object or its params are null.
     */
    private String getConnectionOrThrow(SerializedDataset serializedDataset) {
        if (serializedDataset != null &&  serializedDataset.getParams() != null) {
            return serializedDataset.getParams().getConnection();
        }
        throw new IllegalStateException("Failed to get connection");
    }

    private String getConnectionOrThrow(ManagedFolder managedFolder) {
        if (managedFolder != null && managedFolder.getParams() != null) {
            return managedFolder.getParams().getConnection();
        }
        throw new IllegalStateException("Failed to get connection");
    }

    /**
     * JSON body for recipe creation: the recipe to create plus creation settings.
     */
    public static class RecipeCreationInfo {
        public SerializedRecipe recipePrototype;
        public JsonObject creationSettings = new JsonObject();
    }

    /**
     * Response of recipe creation; only the created name is read, for logging.
     */
    public static class RecipeCreated {
        public final String name;

        RecipeCreated(String name) {
            this.name = name;
        }
    }

    private void addMergeFolderRecipeToProject(String appInstanceProjectKey, String inputName, ManagedFolder outputManagedFolder) throws IOException {
        // The folder already exists, so the creation settings turn off folder creation and pass
        // its connection with the non-partitioned option.
        SerializedRecipe serializedRecipe = new SerializedRecipe();
        serializedRecipe.name = COMPUTE_PREFIX + outputManagedFolder.id;
        serializedRecipe.type = MergeFolderRecipeMeta.META.getType();
        serializedRecipe.projectKey = appInstanceProjectKey;
        serializedRecipe.addInput("main", inputName);
        serializedRecipe.addOutput("main", outputManagedFolder.id, false);
        RecipeCreationInfo recipeCreationInfo = new RecipeCreationInfo();
        recipeCreationInfo.recipePrototype = serializedRecipe;

        recipeCreationInfo.creationSettings.addProperty("createOutputFolder", false);
        JsonObject outputDatasetSettings = new JsonObject();
        outputDatasetSettings.addProperty(CONNECTION_ID, getConnectionOrThrow(outputManagedFolder));
        outputDatasetSettings.addProperty(PARTITION_OPTION_ID, NO_PARTITION);
        recipeCreationInfo.creationSettings.add(OUTPUT_DATASET_SETTINGS, outputDatasetSettings);

        RecipeCreated recipeCreated = client.postObject(buildRecipesPublicAPI(appInstanceProjectKey), RecipeCreated.class, recipeCreationInfo);
        logger.info("Merge folder recipe added: " + recipeCreated.name);
    }

    private void addSyncRecipeToProject(String appInstanceProjectKey, String inputName, SerializedDataset outputSerializedDataset, boolean appendMode) throws IOException {
        // The output dataset already exists, so dataset and streaming endpoint creation are turned
        // off; appendMode is set on the recipe output.
        SerializedRecipe serializedRecipe = new SerializedRecipe();
        serializedRecipe.name = COMPUTE_PREFIX + outputSerializedDataset.name;
        serializedRecipe.type = SyncRecipeMeta.META.getType();
        serializedRecipe.projectKey = appInstanceProjectKey;
        serializedRecipe.addInput("main", inputName);
        serializedRecipe.addOutput("main", outputSerializedDataset.name, appendMode);
        RecipeCreationInfo recipeCreationInfo = new RecipeCreationInfo();
        recipeCreationInfo.recipePrototype = serializedRecipe;

        recipeCreationInfo.creationSettings.addProperty("createOutputDataset", false);
        recipeCreationInfo.creationSettings.addProperty("createOutputStreamingEndpoint", false);
        JsonObject outputDatasetSettings = new JsonObject();
        outputDatasetSettings.addProperty(CONNECTION_ID, getConnectionOrThrow(outputSerializedDataset));
        outputDatasetSettings.addProperty(PARTITION_OPTION_ID, NO_PARTITION);
        recipeCreationInfo.creationSettings.add(OUTPUT_DATASET_SETTINGS, outputDatasetSettings);

        RecipeCreated recipeCreated = client.postObject(buildRecipesPublicAPI(appInstanceProjectKey), RecipeCreated.class, recipeCreationInfo);
        logger.info("Sync recipe added: " + recipeCreated.name);
    }

    private JsonObject buildScenarioRunParams() {
        // Ties the scenario run to the host project, job id and activity taken from the current
        // job context.
        JobContext currentJobContext = JobContext.getCurrentJobContext();
        JsonObject scenarioRunParams = new JsonObject();
        scenarioRunParams.addProperty("projectKey", applicationAsRecipe.getProjectKey());
        scenarioRunParams.addProperty("jobId", currentJobContext.jobId);
        scenarioRunParams.addProperty("activityId", currentJobContext.activity);
        return scenarioRunParams;
    }


    private void enrichTargetProjectVariables(String appInstanceProjectKey, AppRecipeParams params) throws IOException {
        // Null or empty variables make no calls. Otherwise each recipe variable is added to the
        // instance's standard variables, where Gson's JsonObject.add replaces an entry with the
        // same key, and the whole set is PUT back.
        if (params.variables != null && params.variables.size() > 0) {
            // enrich the variables
            logger.info("Setting project variables");
            VariablesService.ProjectVariables projectVariables = client.get(buildVariablePublicAPI(appInstanceProjectKey), VariablesService.ProjectVariables.class);
            for (Map.Entry<String, JsonElement> kv : params.variables.entrySet()) {
                projectVariables.standard.add(kv.getKey(), kv.getValue());
            }
            client.putObject(buildVariablePublicAPI(appInstanceProjectKey), Void.class, projectVariables);
        }
    }

    private Set<String> addExpositionRulesToSourceProjects(String appInstanceProjectKey, Map<String, FlowComputable> inputs) throws IOException {
        // add some expositions rules to the source projects
        ListMultimap<String, ExposedObject> exposedObjects = buildExposedObjectsPerSourceProject(appInstanceProjectKey, inputs);
        logger.infoV("Will add the following rules: %s", JSON.prettyLog(exposedObjects));
        Set<String> sourceProjects = exposedObjects.keySet();
        for (String sourceProjectKey : sourceProjects) {
            List<ExposedObject> toExpose = exposedObjects.get(sourceProjectKey);
            logger.infoV("Adding rules to project '%s' in to expose: %s", sourceProjectKey, JSON.log(toExpose));
            client.putObject(PROJECTS_PUBLIC_API + sourceProjectKey + "/expose", Void.class, toExpose);
            exposedSourceProjects.add(sourceProjectKey);
        }
        return sourceProjects;
    }

    private ListMultimap<String, ExposedObject> buildExposedObjectsPerSourceProject(String appInstanceProjectKey, Map<String, FlowComputable> inputs) {
        // Groups the inputs by source project key, so two inputs from project P give one list of
        // two objects for P.
        ListMultimap<String, ExposedObject> exposedObjects = ArrayListMultimap.create();
        addExposedObjects(appInstanceProjectKey, inputs, exposedObjects);
        return exposedObjects;
    }


    private void addExposedObjects(String appInstanceProjectKey, Map<String, FlowComputable> sources, ListMultimap<String, ExposedObject> exposedObjects) {
        // Each input yields one ExposedObject with a single rule targeting the instance project; a
        // null multimap adds nothing.
        if (exposedObjects != null) {
            for (FlowComputable source : sources.values()) {
                AnyLoc sourceLoc = AnyLoc.resolveFull(source.getFullId());
                String sourceProjectKey = sourceLoc.getProjectKey();
                ExposedObject.Rule rule = new ExposedObject.Rule();
                rule.targetProject = appInstanceProjectKey;
                ExposedObject exposed = new ExposedObject(source.getType().toTaggableType(), sourceLoc.getId(), false);
                exposed.rules.add(rule);
                exposedObjects.put(sourceProjectKey, exposed);
            }
        }
    }

    private String instantiateApplication() throws Exception {
        // Creates the instance through the apps endpoint and waits on the returned future. A null
        // result fails, and a result whose project key differs from the requested one fails too,
        // since run() and cleanup address the instance by that key.
        AppInstantiationRequest appInstantiationRequest = buildAppInstantiationRequest(applicationAsRecipe.getModel());
        logger.infoV("Create instance to run the recipe: %s", JSON.log(appInstantiationRequest));

        try {
            FutureResponse<AppsService.AppInstantiationResult> fr = client.postObject("/dip/publicapi/apps/" + meta.getAppId() + "/instances", new TypeToken<FutureResponse<AppInstantiationResult>>() {}, appInstantiationRequest);

            fr = waitForFuture(fr, new TypeToken<FutureResponse<AppInstantiationResult>>() {});
            AppInstantiationResult instantiationResult = ((AppInstantiationResult) fr.result);

            if (instantiationResult == null) {
                throw ErrorContext.iaef("Unable to instantiate app %s to run app-as-recipe", meta.getAppId());
            }
            if (!Objects.equals(appInstantiationRequest.targetProjectKey, instantiationResult.targetProjectKey)) {
                throw ErrorContext.icef("Expecting app instance with project key %s but got %s", appInstantiationRequest.targetProjectKey, instantiationResult.targetProjectKey);
            }

            // return the project key of the newly created instance
            return instantiationResult.targetProjectKey;
        } catch (APIError.SerializedErrorException e) {
            // The backend error is logged before rethrowing so its detail ends up in the job log.
            logger.error("Failed to instantiate app, backend-side: " + e.error.getLoggable());
            throw e;
        }
    }

    private AppInstantiationRequest buildAppInstantiationRequest(SerializedRecipe serializedRecipe) {
        // The project key is "RUN_", the recipe id with every run of non-alphanumeric characters
        // turned into "_", then "_" and 8 random characters; "my-recipe.v2" gives
        // "RUN_my_recipe_v2_<random>". The same random value is passed as the projectRandomKey
        // variable, and the instance is marked temporary.
        String randomness = SecretKeyGenerator.generate(8);
        JsonObject variables = new JsonObject();
        variables.addProperty("projectRandomKey", randomness);

        AppInstantiationRequest appInstantiationRequest = new AppInstantiationRequest();
        appInstantiationRequest.targetProjectKey = String.format("RUN_%s_%s", serializedRecipe.getId().replaceAll("[^a-zA-Z0-9]+", "_"), randomness);
        appInstantiationRequest.targetProjectName = AppRecipeRunner.APP_AS_RECIPE_INSTANCE_NAME_PREFIX + serializedRecipe.getFullId();
        appInstantiationRequest.appInstanceCreatorFullId = serializedRecipe.getFullId();
        appInstantiationRequest.variables = variables;
        appInstantiationRequest.isTemporaryAppInstance = true;

        return appInstantiationRequest;
    }

    // update the output with host config
    private void updateOutputWithHostConfig(FCType type, AnyLoc hostOutputLoc, AnyLoc appInstanceOutputLoc) throws Exception {
        // Dispatches to the dataset or folder variant; other types throw.
        switch (type) {
            case DATASET:
                updateDatasetWithHostConfig(hostOutputLoc, appInstanceOutputLoc);
                break;
            case MANAGED_FOLDER:
                updateManagedFolderWithHostConfig(hostOutputLoc, appInstanceOutputLoc);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported output type " + type);
        }
    }

    /**
     * Makes an instance output use the host object's storage: the host definition's settings are
     * taken, then the instance's name, project key, metrics and data quality rules are put back
     * from the snapshot. The schema is the instance's if known, otherwise empty; the result is
     * saved through the API and the pair is recorded for the schema push and the reset.
     */
    private SerializedDataset updateDatasetWithHostConfig(AnyLoc hostOutputLoc, AnyLoc appInstanceOutputLoc) throws Exception {
        logger.infoV("Updating dataset '%s' with config from host '%s'...", appInstanceOutputLoc.getId(),
                hostOutputLoc.getFullName());
        SerializedDataset newSerializedDataset = datasetsDAO.getMandatory(hostOutputLoc);

        SerializedDataset appInstanceSerializedDatasetInitial = appInstanceInitialConfigs.getDatasetMandatoryUnsafe(appInstanceOutputLoc);
        // keep app instance name and project key
        newSerializedDataset.name = appInstanceSerializedDatasetInitial.name;
        newSerializedDataset.projectKey = appInstanceSerializedDatasetInitial.projectKey;
        // keep the schema of the dataset if known
        if (appInstanceSerializedDatasetInitial.getSchema() != null) {
            newSerializedDataset.setSchema(appInstanceSerializedDatasetInitial.getSchema());
        } else {
            // remove schema: will be inferred after recipe execution
            newSerializedDataset.setSchema(new Schema());
        }
        // keep project's metric and checks of the dataset
        newSerializedDataset.setMetrics(appInstanceSerializedDatasetInitial.getMetrics());
        newSerializedDataset.setDataQualityRuleSet(appInstanceSerializedDatasetInitial.getDataQualityRuleSet());

        // replace variables values
        DatasetHandler.DatasetParams expandedParams = VariablesUtils.expandAllObjectFieldsAllowUnresolved(hostOutputLoc.getProjectKey(), newSerializedDataset.getParams());
        newSerializedDataset.setParams(expandedParams);
        updateSerializedDatasetViaApi(client, newSerializedDataset);

        datasetsWithHostConfig.put(appInstanceOutputLoc, hostOutputLoc);

        return newSerializedDataset;
    }

    /**
     * Same as the dataset variant for folders, keeping the instance's id, name, project key,
     * metrics and checks, with params expanded against the host project's variables context.
     */
    private ManagedFolder updateManagedFolderWithHostConfig(AnyLoc hostOutputLoc, AnyLoc appInstanceOutputLoc) throws Exception {
        logger.infoV("Updating managed folder '%s' with config from host '%s'...", appInstanceOutputLoc.getId(),
                hostOutputLoc.getFullName());
        final ManagedFolder newManagedFolder = managedFolderDAO.getMandatory(hostOutputLoc);
        final ManagedFolder appInstanceManagedFolderInitial = appInstanceInitialConfigs.getFolderMandatoryUnsafe(appInstanceOutputLoc);

        // make sure the odbId variable can be resolved, defaulting to the host folder id
        final VariablesService vs = SpringUtils.getBean(VariablesService.class);
        final VariablesContext vc = vs.getForProject(hostOutputLoc.getProjectKey());

        final String odbId = "odbId";
        // If that context has no odbId variable, it is set to the host folder's id before
        // expansion, so a reference to it in the params resolves to the host folder.
        if (!vc.has(odbId)) {
            vc.add(odbId, newManagedFolder.id);
        }

        // keep app instance name and project key
        newManagedFolder.id = appInstanceManagedFolderInitial.id;
        newManagedFolder.name = appInstanceManagedFolderInitial.name;
        newManagedFolder.projectKey = appInstanceManagedFolderInitial.projectKey;
        // keep project's metrics and checks of the folder
        newManagedFolder.metrics = appInstanceManagedFolderInitial.metrics;
        newManagedFolder.checks = appInstanceManagedFolderInitial.checks;
        // replace variables values
        AbstractFSDatasetHandler.AbstractFSConfig expandedParams = VariablesUtils.expandAllObjectFieldsAllowUnresolved(vc, newManagedFolder.getParams());
        newManagedFolder.setParams(expandedParams);
        updateManagedFolderViaApi(client, newManagedFolder);

        foldersWithHostConfig.put(appInstanceOutputLoc, hostOutputLoc);

        return newManagedFolder;
    }

    /**
     * Each API helper below wraps any failure in a RuntimeException that names the location or
     * project.
     */
    private SerializedDataset getSerializedDatasetFromApi(AnyLoc loc) {
        try {
            return client.get(buildDatasetPublicAPI(loc.getProjectKey()) + loc.getId(), SerializedDataset.class);
        } catch (Exception e) {
            throw new RuntimeException("Failed to get dataset from API for " + loc.getFullName(), e);
        }
    }

    private List<SerializedDataset> listSerializedDatasetFromApi(String projectKey) {
        try {
            return client.get(buildDatasetPublicAPI(projectKey), new TypeToken<List<SerializedDataset>>() {});
        } catch (Exception e) {
            throw new RuntimeException("Failed to get dataset from API for " + projectKey, e);
        }
    }

    /**
     * Static and given a client, because cleanup passes its own client rather than the field.
     */
    private static void updateSerializedDatasetViaApi(JobKernelAPIClient client, SerializedDataset sd) {
        try {
            PublicAPIControllerBase.ResponseMessage response = client.putObject(buildDatasetPublicAPI(sd.projectKey) + sd.name, PublicAPIControllerBase.ResponseMessage.class, sd);
            logger.info(response.msg);
        } catch (Exception e) {
            throw new RuntimeException("Failed to update dataset via API for " + sd.projectKey + "." + sd.name, e);
        }
    }

    private List<ManagedFolder> listManagedFolderFromApi(String projectKey) {
        try {
            return client.get(buildManagedFolderPublicAPI(projectKey), new TypeToken<List<ManagedFolder>>() {});
        } catch (Exception e) {
            throw new RuntimeException("Failed to list managed folder from API for " + projectKey, e);
        }
    }

    private static void updateManagedFolderViaApi(JobKernelAPIClient client, ManagedFolder mf) {
        try {
            PublicAPIControllerBase.ResponseMessage response = client.putObject(buildManagedFolderPublicAPI(mf.projectKey) + mf.id, PublicAPIControllerBase.ResponseMessage.class, mf);
            logger.info(response.msg);
        } catch (Exception e) {
            throw new RuntimeException("Failed to update managed folder via API for " + mf.projectKey + "." + mf.id, e);
        }
    }

    private void updateHostOutputSchemas() {
        // For each dataset that received host settings, reads the instance and host definitions
        // through the API; if the instance schema is known and differs from the host's, the host
        // dataset is saved with the instance schema. A null instance schema or an equal one leaves
        // the host untouched.
        if (datasetsWithHostConfig.isEmpty()) {
            return;
        }
        logger.info("Updating host output schemas...");
        for (Map.Entry<AnyLoc, AnyLoc> entry : datasetsWithHostConfig.entrySet()) {
            final AnyLoc appInstanceLoc = entry.getKey();
            final AnyLoc hostLoc = entry.getValue();

            final SerializedDataset appInstanceSerializedDataset = getSerializedDatasetFromApi(appInstanceLoc);
            final SerializedDataset hostSerializedDatasetInitial = getSerializedDatasetFromApi(hostLoc);

            Schema appInstanceSchema = appInstanceSerializedDataset.getSchema();
            if (appInstanceSchema != null && !appInstanceSchema.isEqual(hostSerializedDatasetInitial.getSchema())) {
                logger.infoV("Updating the schema of '%s'...", hostSerializedDatasetInitial.getFullName());
                hostSerializedDatasetInitial.setSchema(appInstanceSchema);
                updateSerializedDatasetViaApi(client, hostSerializedDatasetInitial);
            }
        }
    }

    private void resetAppInstanceOutputsWithInitialConfigs(JobKernelAPIClient clientForCleanUp) {
        // Runs before the instance project is deleted with clearManagedDatasets and
        // clearOutputManagedFolders, so that deletion sees each swapped or synced object with its
        // snapshot settings rather than the host settings copied into it.
        if (datasetsWithHostConfig.isEmpty() && foldersWithHostConfig.isEmpty()) {
            return;
        }

        logger.info("Resetting app-as-recipe outputs...");

        for (Map.Entry<AnyLoc, AnyLoc> entry : datasetsWithHostConfig.entrySet()) {
            final AnyLoc appInstanceLoc = entry.getKey();

            final SerializedDataset appInstanceSerializedDatasetInitial = appInstanceInitialConfigs.getDatasetMandatoryUnsafe(appInstanceLoc);
            updateSerializedDatasetViaApi(clientForCleanUp, appInstanceSerializedDatasetInitial);
        }

        for (Map.Entry<AnyLoc, AnyLoc> entry : foldersWithHostConfig.entrySet()) {
            final AnyLoc appInstanceLoc = entry.getKey();

            final ManagedFolder appInstanceManagedFolderInitial = appInstanceInitialConfigs.getFolderMandatoryUnsafe(appInstanceLoc);
            updateManagedFolderViaApi(clientForCleanUp, appInstanceManagedFolderInitial);
        }
    }


    /**
     * Picks a free name: if the name exists in the snapshot, an 8-character random suffix is
     * appended and checked again; when the base name and two suffixed names are all taken, the
     * method throws. The dataset is a filesystem dataset with default params.
     */
    private SerializedDataset createEmptySerializedDataset(String projectKey, String name) throws IOException {
        AnyLoc newLoc = new AnyLoc(projectKey, name);
        int nbAttempts = 3;
        while (nbAttempts > 0 && appInstanceInitialConfigs.datasetExists(newLoc)) {
            newLoc = new AnyLoc(projectKey, name + SecretKeyGenerator.generate(8));
            if (--nbAttempts == 0) {
                throw new RuntimeException("Failed to create new dataset");
            }
        }
        SerializedDataset serializedDataset = new SerializedDataset(FILESYSTEM);
        serializedDataset.name = newLoc.getId();
        serializedDataset.projectKey = projectKey;
        serializedDataset.setParams(new FilesystemDatasetConfig());
        // Registered in the snapshot before the POST so updateDatasetWithHostConfig and the reset
        // at cleanup can find it.
        appInstanceInitialConfigs.serializedDatasets.put(newLoc, serializedDataset);

        PublicAPIControllerBase.ResponseMessage response = client.postObject(buildDatasetPublicAPI(projectKey), PublicAPIControllerBase.ResponseMessage.class, serializedDataset);
        logger.info(response.msg);
        return serializedDataset;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private ManagedFolder createEmptyManagedFolder(String projectKey, String id, String name, String type, String connection) throws Exception {
        AnyLoc newLoc = new AnyLoc(projectKey, id);
        int nbAttempts = 3;
        while (nbAttempts > 0 && appInstanceInitialConfigs.folderExists(newLoc)) {
            id = SecretKeyGenerator.generate(8);
            newLoc = new AnyLoc(projectKey, id);
            if (--nbAttempts == 0) {
                throw new RuntimeException("Failed to create new managed folder");
            }
        }
        ManagedFolder managedFolder = new ManagedFolder(projectKey, id);
        managedFolder.name = name;
        managedFolder.type = type;
        AbstractFSDatasetHandler.AbstractFSConfig params = new AbstractFSDatasetHandler.AbstractFSConfig();
        params.connection = connection;
        params.path = projectKey + "/" + id;
        managedFolder.setParams(params);
        appInstanceInitialConfigs.managedFolders.put(newLoc, managedFolder);

        PublicAPIControllerBase.ResponseMessage response = client.postObject(buildManagedFolderPublicAPI(projectKey), PublicAPIControllerBase.ResponseMessage.class, managedFolder);
        logger.info(response.msg);
        return managedFolder;
    }

    /**
     * Compares the instance snapshot object with the host object; a location missing from either
     * snapshot throws.
     */
    private boolean sameConnection(FlowComputable.FCType type, AnyLoc appInstanceLoc, AnyLoc hostLoc) throws IOException {
        switch (type) {
            case DATASET:
                final SerializedDataset appInstanceDataset = appInstanceInitialConfigs.getDatasetMandatoryUnsafe(appInstanceLoc);
                final SerializedDataset hostDataset = hostInitialConfigs.getDatasetMandatoryUnsafe(hostLoc);
                return DatasetInspector.sameConnection(appInstanceDataset, hostDataset);
            case MANAGED_FOLDER:
                final ManagedFolder appInstanceFolder = appInstanceInitialConfigs.getFolderMandatoryUnsafe(appInstanceLoc);
                final ManagedFolder hostFolder = hostInitialConfigs.getFolderMandatoryUnsafe(hostLoc);
                return ManagedFolderInspector.sameConnection(appInstanceFolder, hostFolder);
            default:
                throw new UnsupportedOperationException("Unsupported output type " + type);
        }
    }

    @VisibleForTesting
    protected OutputMaps populateOutputMaps(String appInstanceProjectKey, Map<String, FlowComputable> outputs, OptimizationLevel level) throws IOException {
        logger.infoV("Deciding output handling for %d output(s):", outputs.size());
        OutputMaps outputMaps = new OutputMaps();
        for (Map.Entry<String, FlowComputable> entry : outputs.entrySet()) {
            final FlowComputable flowComputable = entry.getValue();
            final AnyLoc appInstanceLoc = AnyLoc.resolveSmart(appInstanceProjectKey, entry.getKey());
            final AnyLoc hostLoc = AnyLoc.resolveFull(flowComputable.getFullId());
            switch (level) {
                case NONE:
                    // All outputs to copy
                    outputMaps.outputsToCopy.put(entry.getKey(), flowComputable);
                    logger.infoV("\t'%s' to copy", entry.getKey());
                    break;
                case INLINE_INPUT_OUTPUT:
                    if (sameConnection(flowComputable.getType(), appInstanceLoc, hostLoc)) {
                        // Outputs to swap
                        outputMaps.outputsToSwap.put(entry.getKey(), flowComputable);
                        logger.infoV("\t'%s' to swap", entry.getKey());
                    } else {
                        // Outputs to copy
                        outputMaps.outputsToCopy.put(entry.getKey(), flowComputable);
                        logger.infoV("\t'%s' to copy", entry.getKey());
                    }
                    break;
                case INLINE_OR_SYNC_INPUT_OUTPUT:
                    if (sameConnection(flowComputable.getType(), appInstanceLoc, hostLoc)) {
                        // Outputs to swap
                        outputMaps.outputsToSwap.put(entry.getKey(), flowComputable);
                        logger.infoV("\t'%s' to swap", entry.getKey());
                    } else {
                        // Outputs to sync
                        outputMaps.outputsToSync.put(entry.getKey(), flowComputable);
                        logger.infoV("\t'%s' to sync", entry.getKey());
                    }
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported optimization level " + level);
            }
        }
        return outputMaps;
    }

    /**
     * For each instance recipe: inputs found in the inputs map are repointed to the host object's
     * full id, datasets also renamed inside the recipe and recorded for the payload. Outputs found
     * in the swap map receive host settings and take the append mode of the host recipe output.
     */
    private void swapInputsOutputsInTargetProject(String appInstanceProjectKey, Map<String, FlowComputable> inputs, Map<String, FlowComputable> outputsToSwap) throws Exception {
        List<SerializedRecipe> recipesInTargetProject = client.get(buildRecipesPublicAPI(appInstanceProjectKey), new TypeToken<List<SerializedRecipe>>() {});
        for (SerializedRecipe recipeInTargetProject : recipesInTargetProject) {
            List<DatasetReplacement> datasetReplacements = new ArrayList<>();
            int numberOfChangedInput = 0;
            for (SerializedRecipe.RecipeInput recipeInput : recipeInTargetProject.getFlatInputs()) {
                FlowComputable replacement = inputs.get(recipeInput.ref);
                if (replacement != null) {
                    logger.infoV("Replacing input '%s' of recipe '%s' by '%s'", recipeInput.ref, recipeInTargetProject.getId(), replacement.getFullId());
                    // update the recipe's references if the replacement is a dataset
                    if (FlowComputable.FCType.DATASET.equals(replacement.getType())) {
                        // The old location is resolved in the instance project and the new one
                        // from the host full id.
                        DatasetLocUtils.DatasetLoc
                                oldDatasetLoc = DatasetLocUtils.resolveSmart(appInstanceProjectKey, recipeInput.ref),
                                newDatasetLoc = DatasetLocUtils.resolveFull(replacement.getFullId());

                        DatasetRenameService.performDatasetRenamingForRecipeInplace(oldDatasetLoc, newDatasetLoc, recipeInTargetProject, appInstanceProjectKey, false);

                        datasetReplacements.add(new DatasetReplacement(oldDatasetLoc, newDatasetLoc));
                    }

                    // The ref is set after the in-place rename, so the final value is always the
                    // host full id.
                    recipeInput.ref = replacement.getFullId();
                    numberOfChangedInput++;
                }
            }

            int numberOfChangedOutput = 0;
            if (!outputsToSwap.isEmpty()) {
                for (SerializedRecipe.RecipeOutput recipeOutput : recipeInTargetProject.getFlatOutputs()) {
                    FlowComputable source = outputsToSwap.get(recipeOutput.ref);
                    if (source != null) {
                        final AnyLoc hostLoc = AnyLoc.resolveSmart(appInstanceProjectKey, source.getFullId());
                        final AnyLoc appInstanceLoc = AnyLoc.resolveSmart(appInstanceProjectKey, recipeOutput.ref);
                        // This writes host settings to the instance object through the API at
                        // once, whether or not the recipe itself is later saved; an object output
                        // of several recipes is updated once per recipe.
                        updateOutputWithHostConfig(source.getType(), hostLoc, appInstanceLoc);
                        boolean appendMode = isAppendModeRecipeOutput(hostLoc);
                        // Only a change of append mode counts as an output change.
                        if (appendMode != recipeOutput.appendMode) {
                            recipeOutput.appendMode = appendMode;
                            numberOfChangedOutput++;
                        }
                    }
                }
            }

            // Unchanged recipes are not written. A changed one is fetched with its payload, which
            // gets the dataset renames, and saved with the modified recipe object.
            if (numberOfChangedInput > 0 || numberOfChangedOutput > 0) {
                String recipePublicAPI = buildRecipePublicAPI(appInstanceProjectKey, recipeInTargetProject);
                SerializedRecipe.SerializedRecipeAndPayload recipeAndPayload = client.get(recipePublicAPI, SerializedRecipeAndPayload.class);
                recipeAndPayload.payload = rewriteRuntimeInputDatasetReferences(appInstanceProjectKey, recipeInTargetProject, recipeAndPayload.payload, datasetReplacements);
                recipeAndPayload.recipe = recipeInTargetProject;
                client.putObject(recipePublicAPI, Void.class, recipeAndPayload);
                logger.infoV("Changed %s input(s) and %s output(s) in recipe '%s'", numberOfChangedInput, numberOfChangedOutput,
                        recipeInTargetProject.getId());
            }
        }
    }

    /**
     * Applies each dataset replacement in order to the recipe payload under the current
     * transaction's user, without SQL handling or a replacement header; with no replacements the
     * payload is returned unchanged.
     */
    private static String rewriteRuntimeInputDatasetReferences(String appInstanceProjectKey, SerializedRecipe recipe,
                                                               String payload, List<DatasetReplacement> datasetReplacements) {
        if (datasetReplacements.isEmpty()) {
            return payload;
        }
        AuthCtx authCtx = TransactionContext.retrieveWrite().getUser();
        boolean withSQL = false;
        boolean includeReplacementHeader = false;

        for (DatasetReplacement replacement : datasetReplacements) {
            payload = DatasetRenameService.renameDatasetInRecipePayload(
                    recipe,
                    appInstanceProjectKey,
                    payload,
                    replacement.oldLoc(),
                    replacement.newLoc(),
                    withSQL,
                    authCtx,
                    includeReplacementHeader
            );
        }
        return payload;
    }

    /**
     * Polls the future every five seconds until it has a result, the future itself was aborted, or
     * this runner was aborted. Only the runner's abort throws; a future aborted on its side is
     * returned as it stands, so callers must check its result.
     */
    private <T> FutureResponse<T> waitForFuture(FutureResponse<T> fr, TypeToken<FutureResponse<T>> clazz) throws Exception {
        // poll the future until it has a result or is aborted
        while (!fr.hasResult && !fr.aborted && !aborted) {
            logger.info("Wait some more for the instantiation to finish on future " + fr.jobId);
            Thread.sleep(5000);
            fr = client.get("/dip/publicapi/futures/" + fr.jobId, clazz);
        }
        if (aborted) {
            throw SCENARIO_ABORTED_EXCEPTION;
        }
        return fr;
    }

    @Override
    public void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
    }

    @Override
    public void notifyBeforeAborting() {
        aborted = true;
        if (client != null) {
            client.close();
            client = null;
        }
    }


    /**
     * Static so that the static helpers such as resolveOptimizationLevel and the API update
     * methods can log.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.flow.app");
}
