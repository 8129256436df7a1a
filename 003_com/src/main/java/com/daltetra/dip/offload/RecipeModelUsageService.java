/*
 * Works out which saved-model versions recipes use, in two forms that callers test with a
 * FullModelId. Configured usage scans the given projects' evaluation recipes and keeps each
 * version pinned by a non-blank payload override. Running usage walks running jobs and takes the
 * recipes of their running or waiting activities. For each recipe with a single model input it
 * records an exact version if it is a pinned evaluation recipe, and the whole model otherwise.
 * Running snapshots are cached under a lock for a configured time, and failures to list jobs, read
 * a job status or read a recipe abort with IOException.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ActivityState;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobStatus;
import com.daltetra.dip.dataflow.kernel.master.BuildService;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves recipe-owned model usage for offload protection.
 * <p>
 * The service does not load full recipes/payloads in bulk into long-lived memory.
 */
@Service
public class RecipeModelUsageService {
    private static final DKULogger logger = DKULogger.getLogger("dku.maint.model-offload");

    private final RecipesDAO recipesDAO;
    private final VariablesService variablesService;
    private final FlowExecutionService2 flowExecutionService;
    private final BuildService buildService;
    private final Clock clock;
    /**
     * Guards cachedRunningUsage and is held while a new snapshot is built, so concurrent callers
     * wait for that snapshot instead of building their own.
     */
    private final Object runningUsageCacheLock = new Object();
    private CachedRunningUsage cachedRunningUsage;

    @Autowired
    public RecipeModelUsageService(RecipesDAO recipesDAO,
                                   VariablesService variablesService,
                                   FlowExecutionService2 flowExecutionService,
                                   BuildService buildService) {
        this(recipesDAO, variablesService, flowExecutionService, buildService, Clock.systemUTC());
    }

    /**
     * Takes the clock so cache age and the recent-job cutoff follow a given time source; the
     * public constructor passes the UTC system clock.
     */
    RecipeModelUsageService(RecipesDAO recipesDAO,
                            VariablesService variablesService,
                            FlowExecutionService2 flowExecutionService,
                            BuildService buildService,
                            Clock clock) {
        this.recipesDAO = recipesDAO;
        this.variablesService = variablesService;
        this.flowExecutionService = flowExecutionService;
        this.buildService = buildService;
        this.clock = clock;
    }

    /**
     * Only evaluation recipes with exactly one model input and a non-blank expanded version
     * override add an entry. Unlike the running path, an evaluation recipe without an override
     * adds nothing here. A project whose recipe list is null is skipped.
     */
    public RecipeConfiguredUsage getConfiguredUsage(List<String> projectKeys) throws IOException {
        var configuredVersions = new HashSet<ModelVersionKey>();
        for (String projectKey : projectKeys) {
            List<SerializedRecipe> recipes = recipesDAO.listUnsafe(projectKey);
            if (recipes == null) {
                continue;
            }
            for (var recipe : recipes) {
                if (!isEvaluationRecipe(recipe)) {
                    continue;
                }
                var modelKey = resolveModelKey(recipe);
                if (modelKey == null) {
                    continue;
                }
                var optionalVersionOverride = getEvaluationRecipeVersionIdOverride(recipe);
                if (!StringUtils.isBlank(optionalVersionOverride)) {
                    configuredVersions.add(new ModelVersionKey(modelKey, optionalVersionOverride));
                }
            }
        }
        return new RecipeConfiguredUsage(Set.copyOf(configuredVersions));
    }

    /**
     * Returns proven in-flight usage in a compact normalized form:
     * exact versions cover resolved evaluation recipes and model-wide fallbacks cover any other active reference.
     */
    public RecipeRunningUsageSnapshot getRunningUsage() throws IOException {
        var cacheTtl = OffloadUsageProtection.runningUsageCacheTtl();
        // A zero TTL turns caching off: each call builds a fresh snapshot without taking the lock.
        if (cacheTtl.isZero()) {
            return createRunningUsageSnapshot(clock.millis());
        }
        synchronized (runningUsageCacheLock) {
            var now = clock.millis();
            // The cache is reused only while 0 <= age < TTL. With a 30 s TTL and a snapshot taken
            // at 1000 ms, a call at 20000 reuses it, a call at 31000 rebuilds, and a call at 500
            // (clock moved back) rebuilds too.
            if (cachedRunningUsage != null
                    && now >= cachedRunningUsage.snapshotStartedAtMillis()
                    && now - cachedRunningUsage.snapshotStartedAtMillis() < cacheTtl.toMillis()) {
                logger.debugV("Cached running recipe model usage snapshot: %s", cachedRunningUsage.usage());
                return cachedRunningUsage.usage();
            }
            var usage = createRunningUsageSnapshot(now);
            // The stored time is the one read before building, so the age counts from when the
            // snapshot began.
            cachedRunningUsage = new CachedRunningUsage(now, usage);
            return usage;
        }
    }

    private RecipeRunningUsageSnapshot createRunningUsageSnapshot(long snapshotStartedAtMillis) throws IOException {
        var exactVersions = new HashSet<ModelVersionKey>();
        var modelWideFallbacks = new HashSet<ModelKey>();
        var protectionWindow = OffloadUsageProtection.recentUsageProtectionWindow();
        // With a 10 minute window, a job started 5 minutes before the snapshot is at or after the
        // cutoff and is skipped, while one started 20 minutes earlier is inspected. The isZero
        // check below keeps a zero window from skipping any job.
        var recentUsageCutoffMillis = snapshotStartedAtMillis - protectionWindow.toMillis();
        var jobs = listAllRunningJobs();
        if (jobs != null && !jobs.isEmpty()) {
            for (var job : jobs) {
                if (!protectionWindow.isZero() && job.startTime >= recentUsageCutoffMillis) {
                    logger.debugV("Ignoring job started recently within the protection usage window while finding model usage: %s", job.def);
                    continue;
                }
                var jobStatus = getJobStatus(job);
                if (jobStatus == null || jobStatus.activities == null) {
                    continue;
                }
                for (var activityStatus : jobStatus.activities.values()) {
                    // Only RUNNING or WAITING activities count; null or other activities add no
                    // usage.
                    if (!isRunningOrWaiting(activityStatus)) {
                        continue;
                    }
                    for (var recipeKey : getRecipeKeys(activityStatus)) {
                        addRunningRecipeUsage(recipeKey, exactVersions, modelWideFallbacks);
                    }
                }
            }
        }
        var recipeRunningUsageSnapshot = new RecipeRunningUsageSnapshot(Set.copyOf(exactVersions), Set.copyOf(modelWideFallbacks));
        logger.debugV("New running recipe model usage snapshot: %s", recipeRunningUsageSnapshot);
        return recipeRunningUsageSnapshot;
    }

    private List<FlowExecutionService2.JobSummary> listAllRunningJobs() throws IOException {
        try {
            return flowExecutionService.listAllRunningJobs();
        } catch (Exception e) {
            // Any failure becomes an IOException, so the whole snapshot fails instead of returning
            // partial usage.
            throw new IOException("Could not list running jobs while finding model usage", e);
        }
    }

    private SerializedJobStatus getJobStatus(FlowExecutionService2.JobSummary job) throws IOException {
        try {
            // A missing job or definition gives no key to look up, so it returns null and the
            // caller skips the job.
            if (job == null || job.def == null) {
                return null;
            }
            return buildService.getStatusOrNull(job.def.projectKey, job.def.id);
        } catch (Exception e) {
            throw new IOException("Could not read status for running job " + job.def.projectKey + "/" + job.def.id, e);
        }
    }

    private boolean isRunningOrWaiting(SerializedJobActivityStatus activityStatus) {
        return activityStatus != null
                && (activityStatus.state == ActivityState.RUNNING || activityStatus.state == ActivityState.WAITING);
    }

    /**
     * Sources are tried in order and only the first present one is used: the activity definition's
     * recipes, then the pipeline recipes, then the activity's own recipe key when both parts are
     * non-blank. If none is present the list is empty.
     */
    private List<RecipeKey> getRecipeKeys(SerializedJobActivityStatus activityStatus) {
        var recipeKeys = new ArrayList<RecipeKey>();
        if (activityStatus.def != null && activityStatus.def.recipes != null && !activityStatus.def.recipes.isEmpty()) {
            for (var recipe : activityStatus.def.recipes) {
                recipeKeys.add(new RecipeKey(recipe.projectKey, recipe.name));
            }
        } else if (activityStatus.pipelineRecipes != null && !activityStatus.pipelineRecipes.isEmpty()) {
            for (var recipe : activityStatus.pipelineRecipes) {
                recipeKeys.add(new RecipeKey(recipe.recipeProjectKey, recipe.recipeName));
            }
        } else if (StringUtils.isNotBlank(activityStatus.recipeProjectKey) && StringUtils.isNotBlank(activityStatus.recipeName)) {
            recipeKeys.add(new RecipeKey(activityStatus.recipeProjectKey, activityStatus.recipeName));
        }
        return recipeKeys;
    }

    /**
     * Missing recipes, and recipes without exactly one model input, add nothing. A pinned
     * evaluation recipe protects one version; an unpinned evaluation recipe, or a recipe of any
     * other type, protects every version of its model.
     */
    private void addRunningRecipeUsage(RecipeKey recipeKey,
                                       Set<ModelVersionKey> exactVersions,
                                       Set<ModelKey> modelWideFallbacks) throws IOException {
        try {
            var recipe = recipesDAO.getOrNullUnsafe(recipeKey.projectKey, recipeKey.name);
            if (recipe == null) {
                return;
            }
            var modelKey = resolveModelKey(recipe);
            if (modelKey == null) {
                return;
            }
            if (isEvaluationRecipe(recipe)) {
                var optionalVersionId = getEvaluationRecipeVersionIdOverride(recipe);
                if (!StringUtils.isBlank(optionalVersionId)) {
                    exactVersions.add(new ModelVersionKey(modelKey, optionalVersionId));
                } else {
                    modelWideFallbacks.add(modelKey);
                }
                return;
            }
            modelWideFallbacks.add(modelKey);
        } catch (Exception e) {
            throw new IOException("Could not inspect running recipe " + recipeKey.projectKey + "." + recipeKey.name, e);
        }
    }

    /**
     * Any failure while reading or parsing the payload or expanding variables is logged and
     * returns null, which callers treat as no override. On the running path, that widens
     * protection to the whole model.
     */
    private String getEvaluationRecipeVersionIdOverride(SerializedRecipe recipe) {
        try {
            var payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            var params = JSON.parse(payload, EvaluationRecipePayloadParams.class);
            if (params == null) {
                return null;
            }
            return resolveVersionIdOverrideEvaluationRecipe(recipe.projectKey, params);
        } catch (Exception e) {
            logger.warn("Could not resolve configured model version for evaluation recipe " + recipe.projectKey + "." + recipe.name, e);
            return null;
        }
    }

    private static boolean isEvaluationRecipe(SerializedRecipe recipe) {
        return StringUtils.equals(recipe.type, PredictionRecipesMeta.EVALUATION_META.getType());
    }

    /**
     * Requires exactly one input in the model role; with zero or several the recipe is skipped.
     * The reference is resolved against the recipe's own project, and resolution errors are logged
     * and return null.
     */
    private ModelKey resolveModelKey(SerializedRecipe recipe) {
        if (recipe.getInputsForRole("model").size() != 1) {
            return null;
        }
        try {
            return ModelKey.from(AnyLoc.resolveSmart(recipe.projectKey, recipe.getSingleInput("model").ref));
        } catch (Exception e) {
            logger.warn("Could not resolve model input for recipe " + recipe.projectKey + "." + recipe.name, e);
            return null;
        }
    }

    private String resolveVersionIdOverrideEvaluationRecipe(String projectKey, EvaluationRecipePayloadParams desc) {
        var vc = variablesService.getForProject(projectKey);
        // A blank version id becomes an empty string before project variables are expanded;
        // callers then test the expanded result for blankness.
        return vc.expand(StringUtils.defaultIfBlank(desc.modelVersionId, ""));
    }

    /**
     * Records compare by value, so set lookups match on project key and saved model id alone.
     */
    private record ModelKey(String projectKey, String savedModelId) {
        static ModelKey from(FullModelId fmi) {
            // Uses the saved model's project key rather than the FullModelId's project key.
            return new ModelKey(fmi.getSavedModelProjectKey(), fmi.getSavedModelID());
        }

        static ModelKey from(AnyLoc modelLoc) {
            return new ModelKey(modelLoc.getProjectKey(), modelLoc.getId());
        }
    }

    private record ModelVersionKey(ModelKey model, String versionId) {
        static ModelVersionKey from(FullModelId fmi) {
            return new ModelVersionKey(ModelKey.from(fmi), fmi.getSavedModelVersionID());
        }
    }

    private record RecipeKey(String projectKey, String name) {
    }

    private record CachedRunningUsage(long snapshotStartedAtMillis, RecipeRunningUsageSnapshot usage) {
    }

    public record RecipeConfiguredUsage(Set<ModelVersionKey> configuredVersions) {
        /**
         * Matches only the exact project, model and version; configured usage holds no whole-model
         * entries.
         */
        public boolean isUsed(FullModelId fmi) {
            return configuredVersions.contains(ModelVersionKey.from(fmi));
        }
    }

    public record RecipeRunningUsageSnapshot(Set<ModelVersionKey> exactVersions, Set<ModelKey> modelWideFallbacks) {
        /**
         * With exactVersions holding (P, M, v2) and modelWideFallbacks holding (P, N), version v3
         * of M is not in use, while any version of N is.
         */
        public boolean isInUse(FullModelId fmi) {
            var key = ModelVersionKey.from(fmi);
            return exactVersions.contains(key) || modelWideFallbacks.contains(key.model());
        }
    }
}
