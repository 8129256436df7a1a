/*
 * Launches metric computations and check runs on datasets, managed folders, saved models and model
 * evaluation stores, either as background futures handed to FutureService or as Callables returned
 * to the job runner. The activity and job hooks resolve each build target by name against the
 * stores in a fixed order and wrap each match in an ObjectInActivityDone item. The saving,
 * checking and waiting are deferred to the Callable they return. The public launch methods each
 * build one private inner thread class per kind of work. Each thread delegates the real
 * computation to MetricsComputationService and carries a FuturePayload made by the static
 * buildFuturePayload overloads. onActivityStarted registers an activity with the LLM usage
 * collector, and saveRecipeRunMetrics later consumes whatever usage was collected for that same
 * job and activity.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.SerializedJobActivity.Target;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FuturePayload.FuturePayloadTarget;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.online.BackendJobActivityLLMUsageCollector;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsCheckReportsAndPartitions;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsComputationEnvironment;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsComputationReport;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsComputationReports;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsComputationReportsAndPartitions;
import com.daltetra.dip.metrics.MetricsEngineDesc.MetricsEngineContext;
import com.daltetra.dip.metrics.MetricsService.MetricPartitionsList;
import com.daltetra.dip.metrics.probes.AdvancedStatsDatasetProbeType.AdvancedStatsDatasetProbeConfiguration;
import com.daltetra.dip.metrics.probes.RecipeProbeType.RecipeMetric;
import com.daltetra.dip.metrics.probes.RecipeProbeType.RecipeMetricType;
import com.daltetra.dip.metrics.probes.ReportingProbeType.ReportingMetric;
import com.daltetra.dip.metrics.probes.ReportingProbeType.ReportingMetrics;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport.MetricsCheckReport;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.shaker.model.SerializedShakerScript.FullSampleStatisticsConfig;
import com.daltetra.dip.shaker.server.DataService.FullSampleColumnDetailedAnalysis;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service holding no mutable state of its own beyond injected collaborators, so the same
 * instance serves every job hook and every launch call concurrently; per-call state lives in local
 * variables, in the returned Callables and in the inner thread objects.
 */
@Service
public class MetricsLaunchService {

    /**
     * The four stores below are each queried by the same project key and name; the code treats a
     * null result as "the target is not this kind of object", which is how a single build target
     * name is classified.
     */
    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    /**
     * Every launch method submits its inner thread through this service, and the synchronous job
     * hooks also use it to block on each future's final response.
     */
    @Autowired
    private FutureService futureService;

    /**
     * Performs all actual metric computation, metric saving and check evaluation; this class only
     * chooses targets, partitions and probe sets and schedules the work.
     */
    @Autowired
    private MetricsComputationService metricsComputationService;

    @Autowired
    private MetricsService metricsService;

    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;

    @Autowired
    private DataQualityRulesLaunchService dataQualityRulesLaunchService;

    /**
     * Receives activity registrations in onActivityStarted and is drained by consume in
     * saveRecipeRunMetrics, keyed by job id and activity id.
     */
    @Autowired
    private BackendJobActivityLLMUsageCollector backendJobActivityLLMUsageCollector;

    /**
     * One build target resolved to a concrete object plus the partition it was built on. object
     * always references the same instance as whichever of dataset, folder, model or mes matched,
     * and objectType says which; the other three keep the raw lookup results, which may be null or
     * may hold a lower-priority match that was not chosen. Being a non-static inner class, each
     * instance also holds a reference to the enclosing service.
     */
    private class ObjectInActivityDone {
        Object object;
        MetricTargetType objectType;
        Partition partition;

        Dataset dataset;
        ManagedFolder folder;
        SavedModel model;

        // Set only for items on the ALL partition, to list their partitions later
        DatasetHandler datasetHandler;
        ManagedFolderHandler folderHandler;

        ModelEvaluationStore mes;

        /**
         * Handlers are not part of the constructor: startRunChecksForActivitySynchronously sets
         * them afterwards, and only for dataset or folder items whose partition is ALL.
         */
        ObjectInActivityDone(Object object, MetricTargetType objectType, Partition partition, Dataset dataset, ManagedFolder folder, SavedModel model, ModelEvaluationStore mes) {
            super();
            this.object = object;
            this.objectType = objectType;
            this.partition = partition;
            this.dataset = dataset;
            this.folder = folder;
            this.model = model;
            this.mes = mes;
        }

        /**
         * Produces a per-partition copy of this item. The handlers are deliberately not copied, so
         * the derived items have null handlers and are treated as plain items when the Callable
         * walks the expanded list, which keeps expansion to one level.
         */
        public ObjectInActivityDone withPartition(Partition p) {
            return new ObjectInActivityDone(object, objectType, p, dataset, folder, model, mes);
        }
    }

    /**
     * Pairs the partition a recipe target was built on with that target's partitioning scheme, so
     * getRecipeRunMetricsPartition can compare schemes between targets before trusting the
     * partition ids.
     */
    private static final class ResolvedRecipeRunTargetPartition {
        private final Partition partition;
        private final PartitioningScheme partitioningScheme;

        private ResolvedRecipeRunTargetPartition(Partition partition, PartitioningScheme partitioningScheme) {
            this.partition = partition;
            this.partitioningScheme = partitioningScheme;
        }

        /**
         * A null scheme counts as unpartitioned, so targets whose store returns no scheme are
         * ignored when choosing the recipe run partition.
         */
        private boolean isPartitioned() {
            return partitioningScheme != null && partitioningScheme.isPartitioned();
        }
    }


    /**
     * Called when an activity starts. At most one recipe is resolved (see
     * resolveRecipesForActivityRunMetrics), and the activity is registered for LLM usage
     * collection only if the catalog enables LLM metrics recording for that recipe; otherwise
     * nothing is collected for it and the later consume finds no registration of its own.
     */
    public void onActivityStarted(String jobProjectKey, String jobId, SerializedJobActivityStatus sja) throws IOException {
        for (SerializedRecipe recipe : resolveRecipesForActivityRunMetrics(jobProjectKey, sja)) {
            if (RecipeRunMetricsCatalog.isLLMMetricsRecordingEnabled(recipe)) {
                backendJobActivityLLMUsageCollector.registerActivity(jobId, sja.activityId);
            }
        }
    }

    /**
     * Resolves targets and the recipe now, while the activity status is at hand, and returns a
     * Callable that performs the saves later. The recipe run partition is also computed eagerly,
     * so storage lookups in this method happen on the calling thread while only saves happen when
     * the Callable runs.
     */
    public Callable<String> onActivityDone(final AuthCtx authCtx, String jobProjectKey, String jobId, final SerializedJobActivityStatus sja) throws Exception {
        List<ObjectInActivityDone> done = Lists.newArrayList();
        List<SerializedRecipe> recipesDone = resolveRecipesForActivityRunMetrics(jobProjectKey, sja);
        Partition recipeRunMetricsPartition = getRecipeRunMetricsPartition(sja);
        // Marks the environment as build-started and copies the reporting server settings from
        // general settings; each returned Callable reuses this single environment for every save
        // it makes.
        MetricsComputationEnvironment environment = new MetricsComputationEnvironment();
        environment.startedFromBuild = true;
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettings();
        environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
        environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
        // Targets are classified in a fixed priority order: dataset, then managed folder, then
        // saved model, then model evaluation store. All four lookups run for every target, but
        // each later branch only applies while object is still null, so a name found as a dataset
        // is never treated as a folder.
        for (Target target : sja.def.targets) {
            Object object = null;
            MetricTargetType objectType = null;
            Partition partition = null;
            Dataset dataset = datasetAccessService.getOrNull(target.projectKey, target.datasetName);
            if (dataset != null) {
                // The target's partition id is interpreted against the dataset's own partitioning
                // scheme, so the same id string can yield different Partition values for
                // differently partitioned objects.
                partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), target.partitionId);
                object = dataset;
                objectType = MetricTargetType.DATASET;
            }
            ManagedFolder folder = managedFolderDAO.getOrNull(target.projectKey, target.datasetName);
            if (object == null && folder != null) {
                partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), target.partitionId);
                object = folder;
                objectType = MetricTargetType.MANAGED_FOLDER;
            }
            SavedModel model = savedModelsDAO.getOrNull(target.projectKey, target.datasetName);
            if (object == null && model != null) {
                // Saved models have no real partitions; the built model version becomes a fake
                // partition instead, taken from the first entry of sja.targets rather than from
                // this def target, so that list must hold at least one entry when a saved model is
                // matched.
                object = model;
                objectType = MetricTargetType.SAVED_MODEL;
                partition = MetricsComputationService.fakeSMVersionPartition(sja.targets.get(0).modelVersionId);
            }
            ModelEvaluationStore mes = modelEvaluationStoresDAO.getOrNull(target.projectKey, target.datasetName);
            if (object == null && mes != null) {
                object = mes;
                objectType = MetricTargetType.MODEL_EVALUATION_STORE;

                // Uses the evaluation id of the first status target typed as a model evaluation
                // store; if the status lists none, the IllegalArgumentException escapes this
                // method before any Callable is returned.
                SerializedJobActivityStatus.SerializedTargetDS targetMES = sja.targets.stream()
                                                                                      .filter(t -> FlowComputable.FCType.MODEL_EVALUATION_STORE == t.type)
                                                                                      .findFirst()
                                                                                      .orElseThrow(() -> new IllegalArgumentException("No target is a Model Evaluation Store"));
                partition = MetricsComputationService.fakeMEVersionPartition(targetMES.evaluationId);
            }

            // A target that matched none of the four stores produces no item and therefore no
            // reporting metrics.
            if (objectType == null) continue;

            ObjectInActivityDone item = new ObjectInActivityDone(object, objectType, partition, dataset, folder, model, mes);

            done.add(item);
        }
        // Runs later, possibly on another thread; it reads sja at call time, so its timing, state
        // and warning fields should be final by then.
        return new Callable<String>() {

            @Override
            public String call() throws Exception {
                for (ObjectInActivityDone item : done) {
                    Map<Metric, String> metricsValues = Maps.newHashMap();
                    // Four reporting metrics are saved per target. Example: state DONE, 3
                    // warnings, start 1000 and end 4500 ms gives WARNING_COUNT "3", BUILD_SUCCESS
                    // "true", BUILD_DURATION "3500", and BUILD_START_DATE as the formatted start
                    // time; any state other than DONE gives BUILD_SUCCESS "false".
                    metricsValues.put(new ReportingMetric(ReportingMetrics.WARNING_COUNT), Long.toString(sja.getWarningsTotalCount()));
                    metricsValues.put(new ReportingMetric(ReportingMetrics.BUILD_SUCCESS), Boolean.toString(sja.state == ActivityState.DONE));
                    metricsValues.put(new ReportingMetric(ReportingMetrics.BUILD_DURATION), Long.toString(sja.endTime - sja.startTime));
                    metricsValues.put(new ReportingMetric(ReportingMetrics.BUILD_START_DATE), DKUtils.isoFormatReadableByDateFormat(sja.startTime));

                    // Re-collects the same entries into a second map keyed by Metric before the
                    // save; keys and values pass through unchanged.
                    Map<Metric, String> expandedMetricsValues = Maps.newHashMap();
                    for (Entry<Metric, String> metricValue : metricsValues.entrySet()) {
                        Metric metric = metricValue.getKey();
                        expandedMetricsValues.put(metric, metricValue.getValue());
                    }

                    // Each item is stamped with the time of its own save, so items saved in one
                    // call can carry slightly different timestamps.
                    metricsComputationService.saveMetricsValues(authCtx, item.object, item.objectType, item.partition, DateTime.now(), expandedMetricsValues, environment);
                }
                // Recipe run metrics are saved after all target metrics; an exception from any
                // target save skips them.
                saveRecipeRunMetrics(authCtx, jobId, recipesDone, sja, recipeRunMetricsPartition, environment);

                return "done";
            }
        };
    }

    /**
     * Returns an empty list or a single recipe. It returns empty when the activity type is null,
     * when the activity is a pipeline, when the definition references more than one recipe, or
     * when no recipe name can be found, so every caller's loop simply does nothing in those cases.
     */
    private List<SerializedRecipe> resolveRecipesForActivityRunMetrics(String jobProjectKey, SerializedJobActivityStatus sja) throws IOException {
        if (sja.activityType == null) {
            return Lists.newArrayList();
        }
        if (sja.activityType.isPipeline()) {
            logger.infoV("Skipping recipe run metrics for pipeline activity {} because execution details are only available at pipeline level", sja.activityId);
            return Lists.newArrayList();
        }
        if (sja.def != null && sja.def.recipes != null && sja.def.recipes.size() > 1) {
            logger.infoV("Skipping recipe run metrics for activity {} because it references {} recipes", sja.activityId, sja.def.recipes.size());
            return Lists.newArrayList();
        }

        String projectKey = sja.recipeProjectKey;
        String name = sja.recipeName;
        String type = sja.recipeType;
        // The status's own recipe fields take precedence; when its name is blank, all three fields
        // are taken from the definition together, so a project key or type from one source is
        // never mixed with a name from the other.
        if (StringUtils.isBlank(name) && sja.def != null) {
            projectKey = sja.def.recipeProjectKey;
            name = sja.def.recipeName;
            type = sja.def.recipeType;
        }
        if (StringUtils.isBlank(name)) {
            logger.warnV("Skipping recipe run metrics for activity {} because no canonical recipe identity is available", sja.activityId);
            return Lists.newArrayList();
        }

        // A blank recipe project key falls back to the job's project key. Example: recipe name
        // "r", blank project key, job project "P" looks up P/r.
        String resolvedProjectKey = StringUtils.isBlank(projectKey) ? jobProjectKey : projectKey;
        SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(resolvedProjectKey, name);
        if (recipe != null) {
            // The loaded recipe's project key and name are overwritten with the resolved values,
            // so saved metrics are keyed exactly as the activity identified the recipe.
            recipe.projectKey = resolvedProjectKey;
            recipe.name = name;
            return Lists.newArrayList(recipe);
        }

        // When no stored recipe is found, metrics are still recorded against a stub carrying only
        // identity and type.
        return Lists.newArrayList(buildRecipeRunMetricsRecipeStub(resolvedProjectKey, name, type));
    }

    /**
     * The stub has only project key, name and type set; the catalog methods receive it like any
     * loaded recipe.
     */
    private SerializedRecipe buildRecipeRunMetricsRecipeStub(String projectKey, String name, String type) {
        SerializedRecipe recipe = new SerializedRecipe();
        recipe.projectKey = projectKey;
        recipe.name = name;
        recipe.type = type;
        return recipe;
    }

    /**
     * Saves one set of recipe run metrics per resolved recipe on the partition picked by
     * getRecipeRunMetricsPartition.
     */
    private void saveRecipeRunMetrics(AuthCtx authCtx, String jobId, List<SerializedRecipe> recipes, SerializedJobActivityStatus sja,
                                      Partition recipePartition, MetricsComputationEnvironment environment) throws Exception {
        // Consumes the collected LLM usage before any early return, so usage gathered for this
        // activity is taken from the collector even when no recipe metrics end up being saved.
        LLMClient.TotalUsage llmUsage = backendJobActivityLLMUsageCollector.consume(jobId, sja.activityId);
        // Metrics are written only for finished, non-skipped activities with a resolved recipe.
        if (recipes.isEmpty() || !sja.state.isFinished() || sja.state == ActivityState.SKIPPED) {
            return;
        }
        // A null partition means the targets disagreed on scheme or partition id, and the recipe
        // metrics are dropped rather than attributed to one of them.
        if (recipePartition == null) {
            return;
        }
        // Uses the activity end time as the metric timestamp when it is positive, so late saves
        // still land at the moment the run ended; otherwise the current time is used.
        DateTime computedOn = sja.endTime > 0 ? new DateTime(sja.endTime) : DateTime.now();
        for (SerializedRecipe recipe : recipes) {
            // The copy yields a Map keyed by Metric, the key type saveMetricsValues receives
            // elsewhere in this class, while LinkedHashMap keeps the entry order built by
            // buildRecipeRunMetricsValues.
            Map<Metric, String> metricsValues = new LinkedHashMap<>(buildRecipeRunMetricsValues(recipe, sja, llmUsage));
            metricsComputationService.saveMetricsValues(authCtx, recipe, MetricTargetType.RECIPE, recipePartition, computedOn, metricsValues, environment);
        }
    }

    /**
     * Chooses a single partition for recipe metrics from the activity's targets. Only partitioned
     * dataset or folder targets take part, and they must share one scheme and one partition id.
     * Example: target A resolves to "p1", target B is unpartitioned and ignored, target C has the
     * same scheme and "p1", so the result is p1. If C resolved to "p2", or used another scheme,
     * the result is null. With no partitioned targets the result is the not-partitioned partition.
     */
    private @Nullable Partition getRecipeRunMetricsPartition(SerializedJobActivityStatus sja) throws Exception {
        if (sja.def == null || sja.def.targets == null || sja.def.targets.isEmpty()) return Partition.newNP();

        Partition recipePartition = null;
        PartitioningScheme recipePartitioningScheme = null;
        for (Target target : sja.def.targets) {
            ResolvedRecipeRunTargetPartition resolvedTarget = resolveRecipeRunTargetPartition(target);
            // Targets that are neither datasets nor folders resolve to null here, and
            // unpartitioned ones are skipped, so they never cause a conflict.
            if (resolvedTarget == null || !resolvedTarget.isPartitioned()) continue;
            Partition targetPartition = resolvedTarget.partition;
            // Scheme equality is checked before partition ids, so two targets with the same id
            // string under different schemes still count as a conflict.
            if (recipePartitioningScheme != null && !recipePartitioningScheme.isEqual(resolvedTarget.partitioningScheme)) {
                logger.warnV("Skipping recipe run metrics for activity {} because targets use incompatible partitioning schemes", sja.activityId);
                return null;
            }
            if (recipePartition != null && !StringUtils.equals(recipePartition.id(), targetPartition.id())) {
                logger.warnV(
                        "Skipping recipe run metrics for activity {} because targets resolve to multiple concrete partitions",
                        sja.activityId
                );
                return null;
            }
            recipePartition = targetPartition;
            recipePartitioningScheme = resolvedTarget.partitioningScheme;
        }
        return recipePartition != null ? recipePartition : Partition.newNP();
    }

    /**
     * Same dataset-then-folder priority as the target classification in onActivityDone; returns
     * null for names found in neither store, including saved models and evaluation stores.
     */
    private @Nullable ResolvedRecipeRunTargetPartition resolveRecipeRunTargetPartition(Target target) throws Exception {
        Dataset dataset = datasetAccessService.getOrNull(target.projectKey, target.datasetName);
        if (dataset != null) {
            PartitioningScheme scheme = dataset.getPartitioningSchema();
            return new ResolvedRecipeRunTargetPartition(MetricsComputationService.makePartitionFromId(scheme, target.partitionId), scheme);
        }
        ManagedFolder folder = managedFolderDAO.getOrNull(target.projectKey, target.datasetName);
        if (folder != null) {
            PartitioningScheme scheme = folder.getPartitioningSchema();
            return new ResolvedRecipeRunTargetPartition(MetricsComputationService.makePartitionFromId(scheme, target.partitionId), scheme);
        }
        return null;
    }

    /**
     * Builds recipe run metrics in a fixed order: run time, outcome, warning count, then each LLM
     * usage metric the catalog exposes for the recipe. Static and independent of injected
     * services, so it can be called with any status and usage.
     */
    static Map<RecipeMetric, String> buildRecipeRunMetricsValues(
            SerializedRecipe recipe,
            SerializedJobActivityStatus sja,
            LLMClient.TotalUsage llmUsage) {
        Map<RecipeMetric, String> metricsValues = new LinkedHashMap<>();

        // Duration
        Long duration = null;
        // Uses the wall-clock span when timestamps look valid, meaning a positive start and an end
        // not before it; otherwise it falls back to the recorded total time. Example: start 1000
        // and end 4000 give 3000, while start 0 uses totalTime.
        if (sja.endTime >= sja.startTime && sja.startTime > 0) {
            duration = sja.endTime - sja.startTime;
        } else {
            duration = sja.totalTime;
        }
        if (duration != null) {
            metricsValues.put(new RecipeMetric(RecipeMetricType.RUN_TIME_MS), Long.toString(duration));
        }

        // Activity state
        String result = "";
        // A successful activity is split by warnings: DONE with 2 warnings records "WARNING", DONE
        // with 0 records "SUCCESS"; every other state records its own toString.
        if (sja.state == ActivityState.DONE) {
            result = sja.getWarningsTotalCount() > 0 ? "WARNING" : "SUCCESS";
        } else {
            result = sja.state.toString();
        }
        metricsValues.put(new RecipeMetric(RecipeMetricType.OUTCOME), result);

        // Warning count
        metricsValues.put(new RecipeMetric(RecipeMetricType.WARNING_COUNT), Long.toString(sja.getWarningsTotalCount()));

        // LLM usage metrics exposed by the recipe
        for (RecipeMetric recipeMetric : RecipeRunMetricsCatalog.getExposedMetrics(recipe)) {
            // Only LLM usage metrics are filled here; any other exposed metric is skipped by this
            // loop.
            if (!recipeMetric.isLLMUsageMetric()) {
                continue;
            }
            Number value = getLLMUsageMetricValue(recipeMetric, llmUsage);
            // Exposed LLM metrics are always written, with "0" when no usage value is available,
            // so each run has a value for every exposed metric.
            metricsValues.put(recipeMetric, value != null ? value.toString() : "0");
        }
        return metricsValues;
    }

    /**
     * Returns null for non-LLM metrics. When usage exists and the metric names a span type, the
     * value is read from that span's details instead of the totals; the metric type's
     * getUsageValue still receives null usage when none was collected.
     */
    private static Number getLLMUsageMetricValue(RecipeMetric recipeMetric, LLMClient.TotalUsage llmUsage) {
        if (!recipeMetric.isLLMUsageMetric()) {
            return null;
        }

        LLMClient.TotalUsage effectiveUsage = llmUsage;
        if (effectiveUsage != null && recipeMetric.getTotalUsageSpanType() != null) {
            effectiveUsage = effectiveUsage.getDetails(recipeMetric.getTotalUsageSpanType());
        }
        return recipeMetric.getMetricType().getUsageValue(effectiveUsage);
    }

    /**
     * Classifies targets like onActivityDone and returns a Callable that computes and checks each
     * one, waiting for every future in turn. Saved-model and evaluation-store targets built by
     * code recipes are skipped, and dataset or folder targets on ALL get a handler so the Callable
     * can expand them to every partition.
     */
    public Callable<List<AbstractCheckReport>> startRunChecksForActivitySynchronously(final AuthCtx authCtx, String jobProjectKey, String jobId,
                                                                                      final SerializedJobActivityStatus sja) throws Exception {

        List<ObjectInActivityDone> done = Lists.newArrayList();

        // List objects participating in the activity
        MetricsComputationEnvironment environment = new MetricsComputationEnvironment();
        environment.startedFromBuild = true;
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettings();
        environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
        environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
        for (Target target : sja.def.targets) {

            Object object = null;
            MetricTargetType objectType = null;
            Partition partition = null;
            Dataset dataset = datasetAccessService.getOrNull(target.projectKey, target.datasetName);
            if (dataset != null) {
                partition = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), target.partitionId);
                object = dataset;
                objectType = MetricTargetType.DATASET;
            }

            ManagedFolder folder = managedFolderDAO.getOrNull(target.projectKey, target.datasetName);
            if (object == null && folder != null) {
                partition = MetricsComputationService.makePartitionFromId(folder.getPartitioningSchema(), target.partitionId);
                object = folder;
                objectType = MetricTargetType.MANAGED_FOLDER;
            }

            SavedModel model = savedModelsDAO.getOrNull(target.projectKey, target.datasetName);
            if (object == null && model != null) {
                object = model;
                objectType = MetricTargetType.SAVED_MODEL;
                // Code recipes are skipped
                if (StringUtils.equals(sja.recipeType, "python") || StringUtils.startsWith(sja.recipeType, "CustomCode_"))
                    continue;
                partition = MetricsComputationService.fakeSMVersionPartition(sja.targets.get(0).modelVersionId);
            }

            ModelEvaluationStore mes = modelEvaluationStoresDAO.getOrNull(target.projectKey, target.datasetName);
            if (object == null && mes != null) {
                object = mes;
                objectType = MetricTargetType.MODEL_EVALUATION_STORE;
                // Code recipes are skipped
                if (StringUtils.equals(sja.recipeType, "python") || StringUtils.startsWith(sja.recipeType, "CustomCode_")) continue;
                SerializedJobActivityStatus.SerializedTargetDS targetMES = sja.targets.stream()
                                                                                      .filter(t -> FlowComputable.FCType.MODEL_EVALUATION_STORE == t.type)
                                                                                      .findFirst()
                                                                                      .orElseThrow(() -> new IllegalArgumentException("No target is a Model Evaluation Store"));
                partition = MetricsComputationService.fakeMEVersionPartition(targetMES.evaluationId);
            }

            if (objectType == null) continue;

            ObjectInActivityDone item = new ObjectInActivityDone(object, objectType, partition, dataset, folder, model, mes);

            // Handlers are opened here, before the Callable runs, only for ALL partitions. If
            // building a handler fails, the error is logged and the target is left out of the
            // checks instead of failing the whole activity.
            if (objectType == MetricTargetType.DATASET && dataset != null && partition != null && partition.isAll()) {
                try {
                    item.datasetHandler = DatasetHandlerFactory.build(authCtx, dataset);
                    done.add(item);
                } catch (Exception ex) {
                    logger.error("Failed build handler of " + dataset.getFullName(), ex);
                }
            } else if (objectType == MetricTargetType.MANAGED_FOLDER && folder != null && partition != null && partition.isAll()) {
                try {
                    item.folderHandler = (ManagedFolderHandler) folder.buildHandler(authCtx);
                    done.add(item);
                } catch (Exception ex) {
                    logger.error("Failed build handler of " + folder.getFullName(), ex);
                }
            } else {
                done.add(item);
            }
        }

        return new Callable<List<AbstractCheckReport>>() {

            @Override
            public List<AbstractCheckReport> call() throws Exception {
                // Expands each ALL item into one item per listed partition followed by the ALL
                // item itself. Example: a folder with partitions p1 and p2 becomes p1, p2, ALL. If
                // listing fails, the item contributes nothing, and the handler is closed in
                // finally either way.
                List<ObjectInActivityDone> expanded = Lists.newArrayList();
                for (ObjectInActivityDone item : done) {
                    if (item.datasetHandler != null) {
                        try {
                            for (Partition p : item.datasetHandler.listPartitions()) {
                                expanded.add(item.withPartition(p));
                            }
                            expanded.add(item);
                        } catch (Exception ex) {
                            logger.error("Failed to list partitions of " + item.dataset.getFullName(), ex);
                        } finally {
                            item.datasetHandler.close();
                        }
                    } else if (item.folderHandler != null) {
                        try {
                            for (Partition p : item.folderHandler.listPartitions()) {
                                expanded.add(item.withPartition(p));
                            }
                            expanded.add(item);
                        } catch (Exception ex) {
                            logger.error("Failed to list partitions of " + item.folder.getFullName(), ex);
                        } finally {
                            item.folderHandler.close();
                        }
                    } else {
                        expanded.add(item);
                    }
                }

                // Compute checks partition by partition
                List<AbstractCheckReport> reports = Lists.newArrayList();
                // Objects are processed one at a time, in expanded order, and the returned reports
                // follow that same order.
                for (ObjectInActivityDone item : expanded) {
                    Map<Metric, String> metricsValues = Maps.newHashMap();
                    // Only saved models and evaluation stores have metrics gathered directly into
                    // the map here; for datasets and folders the map stays empty, so the save
                    // below is skipped for them.
                    if (item.objectType == MetricTargetType.SAVED_MODEL) {
                        metricsComputationService.scoopSavedModelMetrics(item.model, item.partition, metricsValues);
                    } else if (item.objectType == MetricTargetType.MODEL_EVALUATION_STORE) {
                        metricsComputationService.scoopMESMetrics(item.mes, item.partition, metricsValues);
                    }
                    Map<Metric, String> expandedMetricsValues = Maps.newHashMap();
                    for (Entry<Metric, String> metricValue : metricsValues.entrySet()) {
                        Metric metric = metricValue.getKey();
                        expandedMetricsValues.put(metric, metricValue.getValue());
                    }
                    // Skipping an empty map avoids writing an empty metrics entry for objects that
                    // gathered nothing.
                    if (expandedMetricsValues.size() > 0) {
                        metricsComputationService.saveMetricsValues(authCtx, item.object, item.objectType, item.partition, DateTime.now(), expandedMetricsValues, environment);
                    }
                    MetricsEngineContext context = new MetricsEngineContext(authCtx);

                    FutureResponse<? extends AbstractCheckReport> fr = null;
                    DataQualityRunOrigin runOrigin = new DataQualityRunOrigin.Build(jobProjectKey, jobId);
                    // Datasets go through data quality rules rather than this class's
                    // compute-and-check threads; folders, saved models and evaluation stores go
                    // through launchComputeMetricsAndRunChecks; project targets produce no future.
                    switch (item.objectType) {
                        case DATASET:
                            List<DataQualityRule> rules = item.dataset.getModel().getDataQualityRuleSet().getAutoRunRules();
                            // Only auto-run rules are evaluated, on the item's own partition id,
                            // which is the ALL id for the trailing ALL item of an expanded
                            // dataset.
                            fr = dataQualityRulesLaunchService.computeRulesOnSinglePartition(authCtx, item.dataset, rules, item.partition.id(), DataQualityRulesLaunchService.RunOptions.fromBuildJob(jobProjectKey, jobId));
                            break;
                        case MANAGED_FOLDER:
                            fr = launchComputeMetricsAndRunChecks(authCtx, item.folder, item.partition, context, environment, runOrigin);
                            break;
                        case SAVED_MODEL:
                            // For saved models and evaluation stores the fake version partition's
                            // id is passed back, and the launcher rebuilds the fake partition from
                            // it.
                            fr = launchComputeMetricsAndRunChecks(authCtx, item.model, item.partition.id(), context, environment, runOrigin);
                            break;
                        case MODEL_EVALUATION_STORE:
                            fr = launchComputeMetricsAndRunChecks(authCtx, item.mes, item.partition.id(), context, environment, runOrigin);
                            break;
                        case PROJECT:
                            // Ignored
                            break;
                        default:
                            throw new NotImplementedException();
                    }

                    if (fr != null) {
                        // Blocks until the future finishes, so the Callable takes as long as all
                        // computations together; the report in the final response is kept as the
                        // object's result.
                        fr = futureService.waitForFinalResponse(fr);
                        reports.add((AbstractCheckReport) fr.result);
                    }
                }
                return reports;
            }
        };
    }

    /**
     * Runs checks at the level of whole partitioned objects once a job has finished. Names are
     * resolved now; the returned Callable evaluates each partitioned dataset's auto-run rules on
     * the full dataset and runs each partitioned folder's metrics and checks on its ALL partition.
     */
    public Callable<List<AbstractCheckReport>> onJobDone(final AuthCtx user, final Set<String> datasetsFullName, String jobProjectKey, String jobId)
            throws Exception {

        MetricsComputationEnvironment environment = new MetricsComputationEnvironment();
        GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettings();
        environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
        environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
        environment.startedFromBuild = true;

        List<Partitionable> partitioneds = Lists.newArrayList();
        for (String datasetFullName : datasetsFullName) {
            // A name resolves to a dataset first and to a folder only when no dataset exists;
            // names found in neither store are dropped silently.
            Dataset dataset = datasetAccessService.getOrNull(DatasetLoc.resolveFull(datasetFullName));
            if (dataset != null) {
                partitioneds.add(dataset);
            } else {
                ManagedFolder folder = managedFolderDAO.getOrNull(DatasetLoc.resolveFull(datasetFullName));
                if (folder != null) {
                    partitioneds.add(folder);
                }
            }
        }

        return new Callable<List<AbstractCheckReport>>() {

            @Override
            public List<AbstractCheckReport> call() throws Exception {

                List<AbstractCheckReport> reports = Lists.newArrayList();
                for (Partitionable partitioned : partitioneds) {
                    PartitioningScheme partitioningScheme = partitioned.getPartitioningSchema();
                    // Unpartitioned objects are skipped here, as are objects whose scheme is null.
                    if (partitioningScheme == null || !partitioningScheme.isPartitioned()) {
                        // Only for partitioned objects
                        continue;
                    }

                    MetricsEngineContext context = new MetricsEngineContext(user);
                    FutureResponse<? extends AbstractCheckReport> fr = null;
                    DataQualityRunOrigin runOrigin = new DataQualityRunOrigin.Build(jobProjectKey, jobId);
                    if (partitioned instanceof Dataset) {
                        List<DataQualityRule> rules = ((Dataset) partitioned).getModel().getDataQualityRuleSet().getAutoRunRules();
                        fr = dataQualityRulesLaunchService.computeRulesOnFullDataset(user, (Dataset) partitioned, rules, DataQualityRulesLaunchService.RunOptions.fromBuildJob(jobProjectKey, jobId));
                    } else if (partitioned instanceof ManagedFolder) {
                        // The ALL partition is built from the scheme just read, which is the same
                        // scheme used for the partitioned test above.
                        fr = launchComputeMetricsAndRunChecks(user, (ManagedFolder) partitioned, Partition.newALL(partitioningScheme), context, environment, runOrigin);
                    } else {
                        // Ignored
                        continue;
                    }
                    if (fr != null) {
                        fr = futureService.waitForFinalResponse(fr);
                        reports.add((AbstractCheckReport) fr.result);
                    }
                }
                return reports;
            }
        };
    }

    /**
     * Computes column statistics for one dataset column or for all columns. Must be called with no
     * transaction attached, since the first step asserts that. It picks a partition and a probe
     * subset and launches a metrics future; when refresh is not forced, it requests only the
     * statistics that are missing or stale.
     */
    public FutureResponse<MetricsComputationReport> computeDetailedColumnMetrics_NT(String columnName, String partitionId, boolean forceRefresh, Dataset dataset, final AuthCtx user, MetricsComputationEnvironment metricsEnvironment,
                                                                                    FullSampleStatisticsConfig statisticsConfig) throws Exception {

        TransactionContext.assertNoAttachedTransaction();

        PartitioningScheme partitioningScheme = dataset.getPartitioningSchema();

        Partition partition;
        // Unpartitioned datasets always use the not-partitioned partition, whatever id is passed.
        // Partitioned datasets use the given id, or ALL when the id is blank. Example: id "p1" on
        // a partitioned dataset targets p1, while "" targets ALL.
        if (partitioningScheme == null || !partitioningScheme.isPartitioned()) {
            partition = Partition.newNP();
        } else {
            if (StringUtils.isNotBlank(partitionId)) {
                partition = MetricsComputationService.makePartitionFromId(partitioningScheme, partitionId);
            } else {
                partition = Partition.newALL(partitioningScheme);
            }
        }

        ProbesSet metrics;
        // With forceRefresh or a blank column name, the statistics config is used as given, for
        // one column or for every column.
        if (forceRefresh || StringUtils.isBlank(columnName)) {
            if (StringUtils.isNotBlank(columnName)) {
                metrics = metricsService.subsetProbesForColumn(dataset, columnName, statisticsConfig);
            } else {
                metrics = metricsService.subsetProbesForAllColumns(dataset, statisticsConfig);
            }
        } else {
            // Otherwise the stored analysis for this column and partition is read, and a statistic
            // counts as needed when it is absent or not marked current.
            FullSampleColumnDetailedAnalysis detailedMetrics = metricsService.getDetailedColumnMetrics_NT(dataset, columnName, partition, user);
            boolean needsMin = detailedMetrics.categorical.min == null || !detailedMetrics.categorical.min.current;
            boolean needsMax = detailedMetrics.categorical.max == null || !detailedMetrics.categorical.max.current;
            boolean needsCount = detailedMetrics.categorical.count == null || !detailedMetrics.categorical.count.current;
            boolean needsCountDistinct = detailedMetrics.categorical.countDistinct == null || !detailedMetrics.categorical.countDistinct.current;
            boolean needsCountMissing = detailedMetrics.categorical.countMissing == null || !detailedMetrics.categorical.countMissing.current;
            boolean needsCountInvalid = detailedMetrics.categorical.countInvalid == null || !detailedMetrics.categorical.countInvalid.current;
            boolean needsMode = detailedMetrics.categorical.mode == null || !detailedMetrics.categorical.mode.current;
            boolean needsTopk = detailedMetrics.categorical.top10 == null || !detailedMetrics.categorical.top10.current;
            // Numeric statistics count as needed only when the analysis holds a numeric section at
            // all; a non-numeric column never requests them.
            boolean needsMean = detailedMetrics.numeric != null && (detailedMetrics.numeric.mean == null || !detailedMetrics.numeric.mean.current);
            boolean needsSum = detailedMetrics.numeric != null && (detailedMetrics.numeric.sum == null || !detailedMetrics.numeric.sum.current);
            boolean needsStddev = detailedMetrics.numeric != null && (detailedMetrics.numeric.stddev == null || !detailedMetrics.numeric.stddev.current);
            // Top values are requested when the configured count differs from the default probe
            // configuration's count, even if stored mode or top values are current.
            boolean needsTopValue = !new AdvancedStatsDatasetProbeConfiguration().numberTopValues.equals(statisticsConfig.numberTopValues);


            // The flags can only be switched off by &=, never on, and the caller's
            // statisticsConfig object is changed in place. Example: basic=true with min, max,
            // count, missing, mean, stddev and sum all current makes basic false, so no basic
            // probe is computed.
            statisticsConfig.basic &= (needsMin || needsMax || needsCount || needsCountMissing || needsMean || needsStddev || needsSum);
            statisticsConfig.countDistinct &= needsCountDistinct;
            statisticsConfig.advanced &= (needsMode || needsTopk || needsTopValue);
            statisticsConfig.validity &= (needsCountInvalid);


            metrics = metricsService.subsetProbesForColumn(dataset, columnName, statisticsConfig);
        }


        // The partition chosen above is used both to read the stored analysis and to compute, so
        // the two always refer to the same partition.
        return launchComputeMetrics(user, dataset, partition, metrics, new MetricsEngineContext(user), metricsEnvironment);
    }

    /**
     * Convenience overload using the probe set stored on the dataset's model.
     */
    public FutureResponse<MetricsComputationReport> launchComputeMetrics(AuthCtx user, Dataset dataset, Partition partition,
                                                                         MetricsEngineContext context, MetricsComputationEnvironment environment) throws Exception {
        ProbesSet metrics = dataset.getModel().getMetrics();
        return launchComputeMetrics(user, dataset, partition, metrics, context, environment);
    }

    public FutureResponse<MetricsComputationReport> launchComputeMetrics(AuthCtx user, Dataset dataset, Partition partition, ProbesSet metrics,
                                                                         MetricsEngineContext context, MetricsComputationEnvironment environment) throws Exception {

        // The AuthCtx must be a DSSAuthCtx; any other implementation fails here with
        // ClassCastException before anything is scheduled.
        ComputeMetricsThread ft = new ComputeMetricsThread((DSSAuthCtx) user, dataset, MetricTargetType.DATASET, partition, metrics, context, environment);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsComputationReport>>() {
        });
    }

    public FutureResponse<MetricsComputationReport> launchComputeMetrics(AuthCtx user, ManagedFolder folder, Partition partition, MetricsEngineContext context, MetricsComputationEnvironment environment)
            throws Exception {
        // Uses the probe set stored on the folder itself.
        ProbesSet metrics = folder.metrics;
        return launchComputeMetrics(user, folder, partition, metrics, context, environment);
    }

    public FutureResponse<MetricsComputationReport> launchComputeMetrics(AuthCtx user, ManagedFolder folder, Partition partition, ProbesSet metrics,
                                                                         MetricsEngineContext context, MetricsComputationEnvironment environment) throws Exception {
        ComputeMetricsThread ft = new ComputeMetricsThread((DSSAuthCtx) user, folder, MetricTargetType.MANAGED_FOLDER, partition, metrics, context, environment);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsComputationReport>>() {
        });
    }

    /**
     * Same pattern for evaluation stores; the caller supplies the partition, normally a fake run
     * partition.
     */
    public FutureResponse<MetricsComputationReport> launchComputeMetrics(
            AuthCtx user, ModelEvaluationStore mes, Partition partition, ProbesSet metrics, MetricsEngineContext context,
            MetricsComputationEnvironment environment
    ) throws Exception {
        ComputeMetricsThread ft = new ComputeMetricsThread((DSSAuthCtx) user, mes, MetricTargetType.MODEL_EVALUATION_STORE, partition, metrics, context, environment);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsComputationReport>>() {});
    }

    public FutureResponse<MetricsComputationReport> launchComputeMetrics(AuthCtx user, ModelEvaluationStore mes, Partition partition,
                                                                         MetricsEngineContext context,
                                                                         MetricsComputationEnvironment environment
    ) throws Exception {
        // Uses the probe set stored on the evaluation store.
        ProbesSet metrics = mes.metrics;
        return launchComputeMetrics(user, mes, partition, metrics, context, environment);
    }

    /**
     * Uses the probe set stored on the saved model.
     */
    public FutureResponse<MetricsComputationReport> launchComputeMetrics(AuthCtx user, SavedModel model, MetricsEngineContext context, MetricsComputationEnvironment environment) throws Exception {
        ProbesSet metrics = model.metrics;
        return launchComputeMetrics(user, model, metrics, context, environment);
    }

    public FutureResponse<MetricsComputationReport> launchComputeMetrics(AuthCtx user, SavedModel model, ProbesSet metrics, MetricsEngineContext context,
                                                                         MetricsComputationEnvironment environment) throws Exception {
        // Saved models are computed with a null partition here, unlike the compute-and-check path,
        // which passes a fake version partition.
        ComputeMetricsThread ft = new ComputeMetricsThread((DSSAuthCtx) user, model, MetricTargetType.SAVED_MODEL, null, metrics, context, environment);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsComputationReport>>() {
        });
    }

    public FutureResponse<MetricsCheckReport> launchRunChecks(AuthCtx user, ManagedFolder folder, Partition partition, MetricsComputationEnvironment environment,
                                                              DataQualityRunOrigin runOrigin) throws Exception {
        // Uses the check set stored on the folder.
        ChecksSet checks = folder.checks;
        return launchRunChecks(user, folder, partition, checks, environment, runOrigin);
    }

    public FutureResponse<MetricsCheckReport> launchRunChecks(AuthCtx user, ManagedFolder folder, Partition partition, ChecksSet checks, MetricsComputationEnvironment environment,
                                                              DataQualityRunOrigin runOrigin) throws Exception {
        RunMFChecksThread ft = new RunMFChecksThread(user, folder, partition, checks, environment, runOrigin);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsCheckReport>>() {
        });
    }

    public FutureResponse<MetricsCheckReport> launchRunChecksOnSMVersion(AuthCtx user, SavedModel sm, String version, MetricsComputationEnvironment environment,
                                                                         DataQualityRunOrigin runOrigin) throws Exception {
        // Uses the saved model's stored metric checks; the version id is passed through to the
        // check thread.
        RunSMVersionChecksThread ft = new RunSMVersionChecksThread(user, sm, version, sm.metricsChecks, environment, runOrigin);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsCheckReport>>() {
        });
    }


    public FutureResponse<MetricsCheckReport> launchRunChecksOnSMVersion(AuthCtx user, SavedModel sm, String version, ChecksSet checks, MetricsComputationEnvironment environment,
                                                                         DataQualityRunOrigin runOrigin) throws Exception {
        RunSMVersionChecksThread ft = new RunSMVersionChecksThread(user, sm, version, checks, environment, runOrigin);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsCheckReport>>() {
        });
    }

    public FutureResponse<MetricsCheckReport> launchRunChecks(AuthCtx user, ModelEvaluationStore mes, String evaluationId, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) throws Exception {
        // Uses the evaluation store's stored metric checks for one evaluation id.
        ChecksSet checks = mes.metricsChecks;
        return launchRunChecks(user, mes, evaluationId, checks, environment, runOrigin);
    }

    public FutureResponse<MetricsCheckReport> launchRunChecks(AuthCtx user, ModelEvaluationStore mes, String evaluationId, ChecksSet checks, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) throws Exception {
        RunMEChecksThread ft = new RunMEChecksThread(user, mes, evaluationId, checks, environment, runOrigin);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsCheckReport>>() {
        });
    }



    /**
     * Uses the folder's stored check set, evaluated on every partition the folder lists at run
     * time.
     */
    public FutureResponse<MetricsCheckReportsAndPartitions> launchRunChecksOnAllPartitions(AuthCtx user, ManagedFolder folder, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin)
            throws Exception {
        return launchRunChecksOnAllPartitions(user, folder, folder.checks, environment, runOrigin);
    }

    public FutureResponse<MetricsCheckReportsAndPartitions> launchRunChecksOnAllPartitions(AuthCtx user, ManagedFolder folder, ChecksSet checksSet, MetricsComputationEnvironment environment,
                                                                                           DataQualityRunOrigin runOrigin) throws Exception {
        ComputeCheckValuesOnAllPartitionsThread ft = new ComputeCheckValuesOnAllPartitionsThread(user, folder, checksSet, environment, runOrigin);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsCheckReportsAndPartitions>>() {
        });
    }

    public FutureResponse<MetricsCheckReportsAndPartitions> launchRunChecksOnAllPartitions(AuthCtx user, ModelEvaluationStore mes, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) throws Exception {
        return launchRunChecksOnAllPartitions(user, mes, mes.metricsChecks, environment, runOrigin);
    }

    /**
     * Run ids are listed now, at launch time, and turned into fake evaluation partitions, so runs
     * added after this call are not checked by this future.
     */
    public FutureResponse<MetricsCheckReportsAndPartitions> launchRunChecksOnAllPartitions(AuthCtx user, ModelEvaluationStore mes, ChecksSet checksSet, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) throws Exception {

        List<String> runIds = modelEvaluationStoresCRUDService.listRunIds(mes);
        List<Partition> partitions = runIds.stream()
                                           .map(MetricsComputationService::fakeMEVersionPartition)
                                           .collect(Collectors.toList());

        ComputeCheckValuesOnAllPartitionsThread ft = new ComputeCheckValuesOnAllPartitionsThread(user, mes, partitions, checksSet, environment, runOrigin);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsCheckReportsAndPartitions>>() {
        });
    }

    /**
     * Computes the model's metrics and then its checks for one version, in one future, through a
     * fake version partition.
     */
    private FutureResponse<MetricsCheckReport> launchComputeMetricsAndRunChecks(AuthCtx user, SavedModel savedModel, String version, MetricsEngineContext context,
                                                                                MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) throws Exception {
        ProbesSet metrics = savedModel.metrics;
        ChecksSet checks = savedModel.metricsChecks;

        ComputeMetricsAndRunChecksOnAnyObjectThread ft = new ComputeMetricsAndRunChecksOnAnyObjectThread((DSSAuthCtx) user, savedModel, // The object
                MetricsComputationService.fakeSMVersionPartition(version), metrics, checks, context, environment, runOrigin);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsCheckReport>>() {
        });
    }

    /**
     * Same as above for one evaluation of an evaluation store.
     */
    private FutureResponse<MetricsCheckReport> launchComputeMetricsAndRunChecks(
            AuthCtx user, ModelEvaluationStore modelEvaluationStore, String evaluationId, MetricsEngineContext context,
            MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin
    ) throws Exception {
        ProbesSet metrics = modelEvaluationStore.metrics;
        ChecksSet checks = modelEvaluationStore.metricsChecks;

        ComputeMetricsAndRunChecksOnAnyObjectThread ft = new ComputeMetricsAndRunChecksOnAnyObjectThread((DSSAuthCtx) user,
                modelEvaluationStore,
                MetricsComputationService.fakeMEVersionPartition(evaluationId),
                metrics, checks, context, environment, runOrigin
        );
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsCheckReport>>() {});
    }

    /**
     * Same for a folder partition, which may be ALL.
     */
    private FutureResponse<MetricsCheckReport> launchComputeMetricsAndRunChecks(AuthCtx user, ManagedFolder folder, Partition partition, MetricsEngineContext context,
                                                                                MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) throws Exception {
        ProbesSet metrics = folder.metrics;
        ChecksSet checks = folder.checks;

        ComputeMetricsAndRunChecksOnAnyObjectThread ft = new ComputeMetricsAndRunChecksOnAnyObjectThread((DSSAuthCtx) user, folder, // The object
                partition, metrics, checks, context, environment, runOrigin);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsCheckReport>>() {
        });
    }

    /**
     * Computes the dataset's stored probes on ALL and then on every partition; the final true flag
     * selects the ALL step.
     */
    public FutureResponse<MetricsComputationReportsAndPartitions> launchComputeMetricsOnAllAndAllPartitions(AuthCtx user, Dataset dataset, MetricsComputationEnvironment environment) throws Exception {
        return launchComputeMetricsOnAllAndAllPartitions(user, dataset, dataset.getModel().getMetrics(), environment);
    }

    public FutureResponse<MetricsComputationReportsAndPartitions> launchComputeMetricsOnAllAndAllPartitions(AuthCtx user, Dataset dataset, ProbesSet probesSet, MetricsComputationEnvironment environment)
            throws Exception {
        // The thread constructor opens a dataset handler immediately, on the calling thread,
        // before the future is submitted.
        ComputeMetricValuesOnAllAndAllPartitionsThread ft = new ComputeMetricValuesOnAllAndAllPartitionsThread(user, MetricTargetType.DATASET, dataset, probesSet, environment, true);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsComputationReportsAndPartitions>>() {
        });
    }

    public FutureResponse<MetricsComputationReportsAndPartitions> launchComputeMetricsOnAllAndAllPartitions(AuthCtx user, ManagedFolder folder, MetricsComputationEnvironment environment) throws Exception {
        return launchComputeMetricsOnAllAndAllPartitions(user, folder, folder.metrics, environment);
    }

    public FutureResponse<MetricsComputationReportsAndPartitions> launchComputeMetricsOnAllAndAllPartitions(AuthCtx user, ManagedFolder folder, ProbesSet probesSet, MetricsComputationEnvironment environment)
            throws Exception {
        // Same for folders, with a folder handler opened at construction.
        ComputeMetricValuesOnAllAndAllPartitionsThread ft = new ComputeMetricValuesOnAllAndAllPartitionsThread(user, MetricTargetType.MANAGED_FOLDER, folder, probesSet, environment, true);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsComputationReportsAndPartitions>>() {
        });
    }

    /**
     * Like the ALL-and-partitions variant but the false flag skips the ALL computation, leaving
     * only the per-partition reports.
     */
    public FutureResponse<MetricsComputationReportsAndPartitions> launchComputeMetricsOnAllPartitions(AuthCtx user, Dataset dataset, MetricsComputationEnvironment environment) throws Exception {
        return launchComputeMetricsOnAllPartitions(user, dataset, dataset.getModel().getMetrics(), environment);
    }

    public FutureResponse<MetricsComputationReportsAndPartitions> launchComputeMetricsOnAllPartitions(AuthCtx user, Dataset dataset, ProbesSet probesSet, MetricsComputationEnvironment environment)
            throws Exception {
        ComputeMetricValuesOnAllAndAllPartitionsThread ft = new ComputeMetricValuesOnAllAndAllPartitionsThread(user, MetricTargetType.DATASET, dataset, probesSet, environment, false);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsComputationReportsAndPartitions>>() {
        });
    }

    public FutureResponse<MetricsComputationReportsAndPartitions> launchComputeMetricsOnAllPartitions(AuthCtx user, ManagedFolder folder, MetricsComputationEnvironment environment) throws Exception {
        return launchComputeMetricsOnAllPartitions(user, folder, folder.metrics, environment);
    }

    public FutureResponse<MetricsComputationReportsAndPartitions> launchComputeMetricsOnAllPartitions(AuthCtx user, ManagedFolder folder, ProbesSet probesSet,
                                                                                                      MetricsComputationEnvironment environment) throws Exception {
        ComputeMetricValuesOnAllAndAllPartitionsThread ft = new ComputeMetricValuesOnAllAndAllPartitionsThread(user, MetricTargetType.MANAGED_FOLDER, folder, probesSet, environment, false);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsComputationReportsAndPartitions>>() {
        });
    }

    /**
     * Computes on exactly the given partitions. The list must be non-null and must not contain the
     * "ALL" id; otherwise Validate throws IllegalArgumentException before anything is scheduled.
     * Example: ["p1","ALL"] is rejected and ["p1","p2"] yields two reports.
     */
    public FutureResponse<MetricsComputationReports> launchComputeMetricsWithExplicitPartitions(AuthCtx user, Partitionable dataStore, List<Partition> partitions, ProbesSet probesSet,
                                                                                                  MetricsComputationEnvironment environment) throws Exception {
        Validate.notNull(partitions);
        for (Partition p : partitions) {
            Validate.isTrue(!p.id().equals("ALL"));
        }
        ComputeMetricValuesOnExplicitPartitionsThread ft = new ComputeMetricValuesOnExplicitPartitionsThread(user, dataStore, partitions, probesSet, environment);
        return futureService.runFuture(ft, 10, new TypeToken<FutureResponse<MetricsComputationReports>>() {
        });
    }

    /**
     * Each id is parsed against the data store's own partitioning scheme, then the delegate's
     * checks apply, so passing the id "ALL" is rejected there.
     */
    public FutureResponse<MetricsComputationReports> launchComputeMetricsWithExplicitPartitionIds(AuthCtx user, Partitionable dataStore, List<String> partitionIds, ProbesSet probesSet,
                                                                                                  MetricsComputationEnvironment environment) throws Exception {
        Validate.notNull(partitionIds);
        List<Partition> partitions = new ArrayList<>();
        for (String partitionId : partitionIds){
            partitions.add(PartitionFactory.fromIdentifier(dataStore.getPartitioningSchema(), partitionId));
        }
        return launchComputeMetricsWithExplicitPartitions(user, dataStore, partitions, probesSet, environment);
    }

    /**
     * Future that computes metrics for one object and partition. execute stores the report in
     * computed, which getResult returns; before execute completes it returns null.
     */
    private class ComputeMetricsThread extends FutureThread<MetricsComputationReport> {
        private ProbesSet metrics;
        private Partition partition;
        private Object object;
        private MetricTargetType objectType;
        private MetricsComputationReport computed;
        private MetricsEngineContext context;
        private MetricsComputationEnvironment environment;
        private final FuturePayload futurePayload;
        private final String objectInfoForStartDoneMessage;

        public ComputeMetricsThread(DSSAuthCtx user, Object object, MetricTargetType objectType, Partition partition, ProbesSet probesSet, MetricsEngineContext context, MetricsComputationEnvironment env) {
            super(user);
            this.object = object;
            this.objectType = objectType;
            this.partition = partition;
            this.metrics = probesSet;
            this.context = context;
            this.environment = env;
            // The payload and start/done message are chosen by target type and fixed at
            // construction; any type outside the four handled here throws Error immediately.
            switch (objectType) {
            case DATASET:
                this.futurePayload = buildFuturePayload((Dataset) object, true, false, false);
                this.objectInfoForStartDoneMessage = "dataset:" + ((Dataset) object).getFullName();
                break;
            case MANAGED_FOLDER:
                this.futurePayload = buildFuturePayload((ManagedFolder) object, true, false, false);
                this.objectInfoForStartDoneMessage = "managed_folder:" + ((ManagedFolder) object).getFullId();
                break;
            case SAVED_MODEL:
                this.futurePayload = buildFuturePayload((SavedModel) object, true, false);
                this.objectInfoForStartDoneMessage = "saved_model:" + ((SavedModel) object).getFullId();
                break;
            case MODEL_EVALUATION_STORE:
                this.futurePayload = buildFuturePayload((ModelEvaluationStore) object, true, false, false);
                this.objectInfoForStartDoneMessage = "mes:" + ((ModelEvaluationStore) object).getFullId();
                break;
            default:
                throw new Error("unreachable");
            }
        }

        /**
         * Text such as "dataset:<full name>" or "mes:<full id>" identifying the target in start
         * and done messages.
         */
        public String getPayloadForStartDoneMessage() {
            return objectInfoForStartDoneMessage;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public MetricsComputationReport getResult() {
            return computed;
        }

        /**
         * owner is the user the thread was built with; failures are logged and rethrown so the
         * future reports them.
         */
        public void execute() throws Exception {
            try {
                computed = metricsComputationService.computeMetrics(owner, object, objectType, partition, metrics, context, environment);
            } catch (Exception ex) {
                logger.error("Failed to compute metrics", ex);
                throw ex;
            }
        }
    }

    /**
     * Future that lists an object's partitions and computes metrics on each, optionally starting
     * with ALL. Only datasets and folders are accepted. The handler is opened in the constructor
     * and closed in compute's finally, so it stays open from launch until computation ends.
     */
    private class ComputeMetricValuesOnAllAndAllPartitionsThread extends SimpleFutureThread<MetricsComputationReportsAndPartitions> {
        private final ProbesSet probesSet;
        private final MetricTargetType objectType;
        private final Partitionable object;
        private final DatasetHandler datasetHandler;
        private final ManagedFolderHandler folderHandler;
        private final MetricsComputationEnvironment environment;
        private final FuturePayload futurePayload;
        private final boolean computeForPartitionAll;
        private final PartitioningScheme partitioningScheme;

        public ComputeMetricValuesOnAllAndAllPartitionsThread(AuthCtx user, MetricTargetType type, Object object, ProbesSet probesSet, MetricsComputationEnvironment environment, boolean computeForPartitionAll) {
            super(user);
            this.objectType = type;
            this.computeForPartitionAll = computeForPartitionAll;
            this.object = (Partitionable) object;
            if (type == MetricTargetType.DATASET) {
                Dataset dataset = (Dataset) object;
                this.datasetHandler = DatasetHandlerFactory.build(user, dataset);
                this.futurePayload = buildFuturePayload(dataset, true, false, true);
                this.folderHandler = null;
                this.partitioningScheme = dataset.getPartitioningSchema();
            } else if (type == MetricTargetType.MANAGED_FOLDER) {
                ManagedFolder f = (ManagedFolder) object;
                this.folderHandler = (ManagedFolderHandler) f.buildHandler(user);
                this.futurePayload = buildFuturePayload(f, true, false, true);
                this.datasetHandler = null;
                this.partitioningScheme = f.getPartitioningSchema();
            } else {
                throw new NotImplementedException("Only dataset and folder can have partitions");
            }
            this.probesSet = probesSet;
            this.environment = environment;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public MetricsComputationReportsAndPartitions compute() throws Exception {
            MetricsComputationReportsAndPartitions ret = new MetricsComputationReportsAndPartitions();
            try {
                // Obtain partitions
                MetricsEngineContext context = new MetricsEngineContext(owner);
                // Partitions are listed once and stored on the shared context, which every
                // computeMetrics call in this run receives.
                context.partitions = objectType == MetricTargetType.DATASET ? datasetHandler.listPartitions() : folderHandler.listPartitions();

                // First compute on the 'ALL' partition
                if (computeForPartitionAll) {
                    try (AutocloseableFutureProgressState afp = FutureProgress.pushAutoCloseableState("Updating global status")) {
                        MetricsComputationReport report = metricsComputationService.computeMetrics(owner, object, objectType, Partition.newALL(partitioningScheme), probesSet, context, environment);
                        // Report descriptions use the "dataset:" prefix for both datasets and
                        // folders.
                        report.description = String.format("dataset:%s partition:ALL", object.getFullName());
                        ret.reports.add(report);
                    }
                }

                // Then for each partition
                try (AutocloseableFutureProgressState afp = FutureProgress.pushAutoCloseableState("Updating partitions", context.partitions.size(), StateUnit.NONE)) {
                    for (Partition partition : context.partitions) {
                        MetricsComputationReport report = metricsComputationService.computeMetrics(owner, object, objectType, partition, probesSet, context, environment);
                        report.description = String.format("dataset:%s partition:%s", object.getFullName(), partition.id());
                        ret.reports.add(report);
                        afp.increment(1);
                    }
                }

                // The returned partition list holds only the listed partitions, never ALL, with
                // the object's scheme.
                List<String> partitionIds = context.partitions.stream().map(Partition::id).collect(Collectors.toList());
                ret.partitionsList = new MetricPartitionsList(object.getPartitioningSchema(), partitionIds);
                return ret;
            } catch (Exception ex) {
                logger.error("Failed to compute metrics", ex);
                throw ex;
            } finally {
                if (datasetHandler != null) {
                    datasetHandler.close();
                }
                if (folderHandler != null) {
                    folderHandler.close();
                }
            }

        }

    }

    /**
     * Future that runs checks on every partition of a folder or every run of an evaluation store.
     * The field named dataset holds the folder or the store; a folder handler is opened in the
     * folder constructor, while store runs are supplied as a ready list.
     */
    private class ComputeCheckValuesOnAllPartitionsThread extends SimpleFutureThread<MetricsCheckReportsAndPartitions> {
        private ChecksSet checksSet;
        private MetricTargetType objectType;
        private Partitionable dataset;
        private ManagedFolderHandler folderHandler;
        private List<Partition> mesPartitions;
        private MetricsComputationEnvironment environment;
        private final FuturePayload futurePayload;
        private final DataQualityRunOrigin runOrigin;

        public ComputeCheckValuesOnAllPartitionsThread(AuthCtx user, ManagedFolder folder, ChecksSet checksSet, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) {
            super(user);
            this.objectType = MetricTargetType.MANAGED_FOLDER;
            this.dataset = folder;
            this.folderHandler = (ManagedFolderHandler) folder.buildHandler(user);
            this.checksSet = checksSet;
            this.environment = environment;
            this.mesPartitions = null;
            this.futurePayload = buildFuturePayload(folder, false, true, true);
            this.runOrigin = runOrigin;
        }

        public ComputeCheckValuesOnAllPartitionsThread(AuthCtx user, ModelEvaluationStore mes, List<Partition> partitions, ChecksSet checksSet, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) {
            super(user);
            this.objectType = MetricTargetType.MODEL_EVALUATION_STORE;
            this.dataset = mes;
            this.folderHandler = null;
            this.checksSet = checksSet;
            this.environment = environment;
            this.mesPartitions = partitions;
            this.futurePayload = buildFuturePayload(mes, false, true, true);
            this.runOrigin = runOrigin;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public MetricsCheckReportsAndPartitions compute() throws Exception {
            MetricsCheckReportsAndPartitions ret = new MetricsCheckReportsAndPartitions();
            try {
                // Obtain partitions
                MetricsEngineContext context = new MetricsEngineContext(owner);

                // Fills context.partitions from the folder handler or from the precomputed run
                // list before the loop; other types throw NotImplementedException.
                initPartitions(context);

                // Compute reports for each partition
                try (AutocloseableFutureProgressState afp = FutureProgress.pushAutoCloseableState("Updating partitions", context.partitions.size(), StateUnit.NONE)) {
                    for (Partition partition : context.partitions) {
                        MetricsCheckReport report;
                        switch (objectType) {
                        case MANAGED_FOLDER:
                                report = metricsComputationService.checkManagedFolder(owner, (ManagedFolder) dataset, partition, checksSet, environment, runOrigin);
                                report.description = String.format("dataset:%s partition:%s", dataset.getFullName(), partition.id());
                            break;
                        case MODEL_EVALUATION_STORE:
                            report = metricsComputationService.checkModelEvaluation(owner, (ModelEvaluationStore) dataset, partition.id(), checksSet, environment, runOrigin);
                            // Store reports are described as store and run, since their partitions
                            // are evaluation runs.
                            report.description = String.format("store:%s run:%s", dataset.getFullName(), partition.id());
                            break;
                        default:
                            throw new NotImplementedException("Only dataset, folder and model evaluations can have partitions (or runs)");
                        }

                        ret.reports.add(report);
                        afp.increment(1);
                    }
                }

                // Ids are collected into a set, so the result has no order and duplicate ids
                // collapse.
                ret.partitionIds = context.partitions.stream().map(Partition::id).collect(Collectors.toSet());
                return ret;
            } catch (Exception ex) {
                logger.error("Failed to compute metrics", ex);
                throw ex;
            } finally {
                // Only the folder variant owns a handler; the store variant has none to close.
                if (folderHandler != null) {
                    folderHandler.close();
                }
            }
        }

        private void initPartitions(MetricsEngineContext context) throws Exception {
            switch (objectType) {
                case MANAGED_FOLDER:
                    context.partitions = folderHandler.listPartitions();
                    break;
                case MODEL_EVALUATION_STORE:
                    context.partitions = mesPartitions;
                    break;
                default:
                    throw new NotImplementedException("Only dataset, folder and model evaluations can have partitions (or runs)");
            }
        }

    }

    /**
     * Future that computes metrics on a caller-given partition list without opening any handler.
     * The target type is derived from the data store itself, and reports follow the list order.
     */
    private class ComputeMetricValuesOnExplicitPartitionsThread extends SimpleFutureThread<MetricsComputationReports>{
        private ProbesSet probesSet;
        private Partitionable dataStore;
        private MetricsComputationEnvironment environment;
        private List<Partition> partitions;
        private FuturePayload futurePayload;

        public ComputeMetricValuesOnExplicitPartitionsThread(AuthCtx user, Partitionable dataStore, List<Partition> partitions, ProbesSet probesSet, MetricsComputationEnvironment environment){
            super(user);
            Validate.notNull(partitions);
            this.dataStore= dataStore;
            this.partitions = partitions;
            this.probesSet = probesSet;
            this.environment = environment;
            // The payload is marked metrics-only and not "all", matching that only explicit
            // partitions are computed.
            futurePayload = buildFuturePayload(dataStore, true, false, false);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public MetricsComputationReports compute() throws Exception {
            MetricsComputationReports ret = new MetricsComputationReports();
            try {
                // Use the explicitly given partitions
                MetricsEngineContext context = new MetricsEngineContext(owner);
                context.partitions = partitions;

                // Then for each partition
                try (AutocloseableFutureProgressState afp = FutureProgress.pushAutoCloseableState("Updating partitions", context.partitions.size(), StateUnit.NONE)) {
                    for (Partition partition : context.partitions) {
                        MetricsComputationReport report = metricsComputationService.computeMetrics(owner, dataStore, MetricTargetType.getMetricTargetType(dataStore) , partition, probesSet, context, environment);
                        report.description = String.format("data store:%s partition:%s", dataStore.getFullName(), partition.id());
                        ret.reports.add(report);
                        afp.increment(1);
                    }
                }
                return ret;
            } catch (Exception ex) {
                logger.error("Failed to compute metrics", ex);
                throw ex;
            }
        }
    }

    /**
     * Future that runs a folder's checks on one partition, without computing metrics first.
     */
    private class RunMFChecksThread extends SimpleFutureThread<MetricsCheckReport> {
        private ChecksSet checks;
        private ManagedFolder mf;
        private Partition partition;
        private MetricsComputationEnvironment environment;
        private FuturePayload futurePayload;
        private DataQualityRunOrigin runOrigin;

        public RunMFChecksThread(AuthCtx user, ManagedFolder mf, Partition partition, ChecksSet checks, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) {
            super(user);
            this.mf = mf;
            this.partition = partition;
            this.checks = checks;
            this.environment = environment;
            this.futurePayload = buildFuturePayload(mf, false, true, false);
            this.runOrigin = runOrigin;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public MetricsCheckReport compute() throws Exception {
            try {
                return metricsComputationService.checkManagedFolder(owner, mf, partition, checks, environment, runOrigin);
            } catch (Exception ex) {
                logger.error("Failed to run checks", ex);
                throw ex;
            }
        }

    }

    /**
     * Future that runs checks on one saved model version; the constructor parameter named metrics
     * is the check set stored in checks.
     */
    private class RunSMVersionChecksThread extends SimpleFutureThread<MetricsCheckReport> {
        private ChecksSet checks;
        private String version;
        private SavedModel sm;
        private MetricsComputationEnvironment environment;
        private FuturePayload futurePayload;
        private final DataQualityRunOrigin runOrigin;

        public RunSMVersionChecksThread(AuthCtx user, SavedModel sm, String version, ChecksSet metrics, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) {
            super(user);
            this.sm = sm;
            this.version = version;
            this.checks = metrics;
            this.environment = environment;
            // Saved model payloads take no "all" flag; the model overload always records it as
            // false.
            this.futurePayload = buildFuturePayload(sm, false, true);
            this.runOrigin = runOrigin;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public MetricsCheckReport compute() throws Exception {
            try {
                return metricsComputationService.checkSavedModelVersion(owner, sm, version, checks, environment, runOrigin);
            } catch (Exception ex) {
                logger.error("Failed to run checks", ex);
                throw ex;
            }
        }

    }

    /**
     * Future that runs checks on one evaluation of an evaluation store; the constructor parameter
     * named metrics is the check set.
     */
    private class RunMEChecksThread extends SimpleFutureThread<MetricsCheckReport> {
        private ChecksSet checks;
        private ModelEvaluationStore mes;
        private String evaluationId;
        private MetricsComputationEnvironment environment;
        private FuturePayload futurePayload;
        private final DataQualityRunOrigin runOrigin;

        public RunMEChecksThread(AuthCtx user, ModelEvaluationStore mes, String evaluationId, ChecksSet metrics, MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) {
            super(user);
            this.mes = mes;
            this.evaluationId = evaluationId;
            this.checks = metrics;
            this.environment = environment;
            this.futurePayload = buildFuturePayload(mes, false, true, false);
            this.runOrigin = runOrigin;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public MetricsCheckReport compute() throws Exception {
            try {
                return metricsComputationService.checkModelEvaluation(owner, mes, evaluationId, checks, environment, runOrigin);
            } catch (Exception ex) {
                logger.error("Failed to run checks", ex);
                throw ex;
            }
        }
    }

    /**
     * Future that computes metrics and then runs checks on one folder partition, saved model
     * version or evaluation run. The private constructor sets shared fields, and each public one
     * adds the target type, object and payload. Only the check report is kept as the result; the
     * metrics report is not returned.
     */
    private class ComputeMetricsAndRunChecksOnAnyObjectThread extends FutureThread<MetricsCheckReport> {
        private ChecksSet checks;
        private ProbesSet metrics;
        private Partition partition;
        private Object object;
        private MetricTargetType type;
        private MetricsCheckReport checkResults;
        private MetricsEngineContext context;
        private MetricsComputationEnvironment environment;
        private FuturePayload futurePayload;
        private final DataQualityRunOrigin runOrigin;

        private ComputeMetricsAndRunChecksOnAnyObjectThread(DSSAuthCtx user, Partition partition, ProbesSet metrics, ChecksSet checks, MetricsEngineContext context,
                MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) {
            super(user);
            this.partition = partition;
            this.metrics = metrics;
            this.checks = checks;
            this.context = context;
            this.environment = environment;
            this.runOrigin = runOrigin;
        }

        public ComputeMetricsAndRunChecksOnAnyObjectThread(DSSAuthCtx user, ManagedFolder managedFolder, Partition partition, ProbesSet metrics, ChecksSet checks, MetricsEngineContext context,
                MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) {
            this(user, partition, metrics, checks, context, environment, runOrigin);
            this.type = MetricTargetType.MANAGED_FOLDER;
            this.object = managedFolder;
            this.futurePayload = buildFuturePayload(managedFolder, true, true, false);
        }

        public ComputeMetricsAndRunChecksOnAnyObjectThread(DSSAuthCtx user, SavedModel savedModel, Partition partition, ProbesSet metrics, ChecksSet checks, MetricsEngineContext context,
                MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin) {
            this(user, partition, metrics, checks, context, environment, runOrigin);
            this.type = MetricTargetType.SAVED_MODEL;
            this.object = savedModel;
            this.futurePayload = buildFuturePayload(savedModel, true, true);
        }

        public ComputeMetricsAndRunChecksOnAnyObjectThread(
                DSSAuthCtx user, ModelEvaluationStore modelEvaluationStore, Partition partition,
                ProbesSet metrics, ChecksSet checks, MetricsEngineContext context,
                MetricsComputationEnvironment environment, DataQualityRunOrigin runOrigin
        ) {
            this(user, partition, metrics, checks, context, environment, runOrigin);
            this.type = MetricTargetType.MODEL_EVALUATION_STORE;
            this.object = modelEvaluationStore;
            this.futurePayload = buildFuturePayload(modelEvaluationStore, true, true, false);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public MetricsCheckReport getResult() {
            return checkResults;
        }

        /**
         * If metric computation throws, checks are never run and the future fails with that
         * exception.
         */
        public void execute() throws Exception {
            // Compute metrics
            try {
                metricsComputationService.computeMetrics(owner, object, type, partition, metrics, context, environment);
            } catch (Exception ex) {
                logger.error("Failed to compute metrics", ex);
                throw ex;
            }

            // Check metrics
            try {
                // Saved models and evaluation stores pass the fake partition's id as version or
                // evaluation id. A PROJECT type throws NotImplementedException, and any type not
                // listed leaves checkResults null.
                switch (type) {
                    case MANAGED_FOLDER:
                        checkResults = metricsComputationService.checkManagedFolder(owner, (ManagedFolder) object, partition, checks, environment, runOrigin);
                        break;
                    case SAVED_MODEL:
                        checkResults = metricsComputationService.checkSavedModelVersion(owner, (SavedModel) object, partition.id(), checks, environment, runOrigin);
                        break;
                    case MODEL_EVALUATION_STORE:
                        checkResults = metricsComputationService.checkModelEvaluation(owner, (ModelEvaluationStore) object, partition.id(), checks, environment, runOrigin);
                        break;
                    case PROJECT:
                        throw new NotImplementedException();
                }
            } catch (Exception ex) {
                logger.error("Failed to run checks", ex);
                throw ex;
            }
        }
    }

    /**
     * Build the payload of a future operating on the given object.
     *
     * @param all
     *            true if operating on all partitions of the object
     */
    public static FuturePayload buildFuturePayload(Partitionable dataStore, boolean metrics, boolean checks, boolean all) {
        // Dispatches on runtime type to the typed overloads. Saved models ignore all, and any
        // other Partitionable type throws IllegalArgumentException.
        if (dataStore instanceof Dataset) {
            return buildFuturePayload((Dataset) dataStore, metrics, checks, all);
        }
        if (dataStore instanceof ManagedFolder) {
            return buildFuturePayload((ManagedFolder) dataStore, metrics, checks, all);
        }
        if (dataStore instanceof SavedModel) {
            return buildFuturePayload((SavedModel) dataStore, metrics, checks);
        }
        if (dataStore instanceof ModelEvaluationStore) {
            return buildFuturePayload((ModelEvaluationStore) dataStore, metrics, checks, all);
        }
        throw new IllegalArgumentException("Unexpected type: " + dataStore.getClass());
    }

    /**
     * Build the payload of a future operating on the given dataset.
     *
     * @param all
     *            true if operating on all partitions of the {@code dataset}
     */
    public static FuturePayload buildFuturePayload(Dataset dataset, boolean metrics, boolean checks, boolean all) {
        // Datasets use the dataset-specific target helper, while the other types go through the
        // taggable-object helper.
        return buildFuturePayload(DSSFuturePayloadUtils.forDataset(dataset), "dataset", metrics, checks, all);
    }

    /**
     * Build the payload of a future operating on the given folder.
     *
     * @param all
     *            true if operating on all partitions of the {@code folder}
     */
    public static FuturePayload buildFuturePayload(ManagedFolder folder, boolean metrics, boolean checks, boolean all) {
        return buildFuturePayload(DSSFuturePayloadUtils.forTaggableObject(folder), "folder", metrics, checks, all);
    }

    /**
     * Build the payload of a future operating on the given model.
     */
    public static FuturePayload buildFuturePayload(SavedModel model, boolean metrics, boolean checks) {
        // The all extra is always false for saved models.
        return buildFuturePayload(DSSFuturePayloadUtils.forTaggableObject(model), "model", metrics, checks, false);
    }

    /**
     * Build the payload of a future operating on the given model evaluation store.
     *
     * @param all
     *            true if operating on all runs of the {@code mse}
     */
    public static FuturePayload buildFuturePayload(ModelEvaluationStore mse, boolean metrics, boolean checks, boolean all) {
        // Evaluation stores are shown with the display type "model".
        return buildFuturePayload(DSSFuturePayloadUtils.forTaggableObject(mse), "model", metrics, checks, all);
    }

    /**
     * The action is built from the two flags. Example: metrics and checks give
     * "metrics_checks_computation", metrics only gives "metrics_computation", and checks only
     * gives "checks_computation". The display name follows the same flags; a folder F in project P
     * with metrics only and all set reads "Compute all metrics on folder F (P)". With neither flag
     * the else branch produces the checks wording.
     */
    public static FuturePayload buildFuturePayload(FuturePayloadTarget object, String displayType, boolean metrics, boolean checks, boolean all) {
        FuturePayload fp = new FuturePayload();
        fp.action = (metrics ? "metrics_" : "") + (checks ? "checks_" : "") + "computation";
        // withExtra's return value is reassigned to fp, so the extras are kept on whatever payload
        // it returns.
        fp = fp.withExtra("all", all).withExtra("metrics", metrics).withExtra("checks", checks);
        fp.targets.add(object);

        String name = object.name;
        String projectKey = object.projectKey;
        if (metrics && checks) {
            fp.displayName = (all ? "Compute all metrics and checks on " : "Compute metrics and checks on ") + displayType + " " + name + " (" + projectKey + ")";
        } else if (metrics) {
            fp.displayName = (all ? "Compute all metrics on " : "Compute metrics on ") + displayType + " " + name + " (" + projectKey + ")";
        } else {
            fp.displayName = (all ? "Compute all checks on " : "Compute checks on ") + displayType + " " + name + " (" + projectKey + ")";
        }
        return fp;
    }

    /**
     * Static logger shared by the service and every inner thread class for start, failure and skip
     * messages.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.metrics.launch");

}
