/*
 * Manages experiments, runs, logged models, metrics, params and tags for a project: most public
 * methods check their arguments and then delegate to ExperimentTrackingInternalDB. Methods that
 * return a Run also post-process it: createRun first appends git branch, commit and message tags,
 * and runs returned by createRun, getRun, setRunStatusEndTime, setRunLifecycle and searchRuns_NT
 * get managedFolderName filled from the folder named in their artifact URI. Garbage collection
 * first collects the artifact paths of soft-deleted experiments, runs and logged models, groups
 * them per managed folder and sends one deletion request per folder, and only then purges DB rows.
 * The service also turns visual analysis models into finished runs with metrics, builds deployment
 * info from a run's model artifact location, and reads export files, adding a missing "type" field
 * to legacy run params and tags.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.docgen.helpers.ModelDetailsBaseUtil;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.KerasModelTrainingInfo;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.MetricMapProvider;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MLflowOrigin;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.experimenttracking.mlflowfilter.MLflowSearchLoggedModelsTranslator;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.HumanReadableIdGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.eclipse.jetty.util.StringUtil;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExperimentTrackingService {

    /**
     * URI scheme prefix for artifact locations stored in a managed folder. Garbage collection and
     * folder-name mapping only parse locations that start with it; any other location is logged
     * and skipped.
     */
    public static final String DSS_MANAGED_FOLDER_URI_PREFIX = "dss-managed-folder://";

    private static final DKULogger logger = DKULogger.getLogger("dku.experimenttracking.service");

    /**
     * Messages passed to Preconditions.checkArgument, so a failed check throws
     * IllegalArgumentException carrying this text before anything is written.
     */
    public static final String RUN_ID_REQUIRED = "Run ID is required.";
    public static final String PROJECT_REQUIRED = "Project is required.";
    public static final String KEY_REQUIRED = "Key is required.";
    public static final String MODEL_ID_REQUIRED = "Model ID is required.";
    public static final String STATUS_REQUIRED = "Status is required.";
    /**
     * Backing store for nearly every public method; this service adds validation, enrichment and
     * file cleanup around it.
     */
    @Autowired
    private ExperimentTrackingInternalDB experimentTrackingInternalDB;

    /**
     * Used by getManagedFolder to look up folders, both for display names and before deletion
     * requests.
     */
    @Autowired
    private ManagedFoldersService managedFoldersService;
    @Autowired
    private TransactionService transactionService;
    /**
     * Receives the per-folder deletion requests issued during garbage collection.
     */
    @Autowired
    private KernelsManagedFolderService kernelsManagedFolderService;
    /**
     * Used to block on a deletion job when the deletion request does not return its result at
     * once.
     */
    @Autowired
    private FutureService futureService;
    /**
     * Read by addGitTags to stamp new runs with the current branch and latest commit.
     */
    @Autowired
    private ProjectsJGitService projectsGitService;

    /**
     * Pure pass-through; artifactsRoot and artifactLocation reach the store unchanged and the
     * returned identifier comes from it.
     */
    public String createExperiment(String artifactsRoot, String projectKey, String name, String artifactLocation, List<ExperimentTag> tags) throws SQLException, NotFoundException {
        return experimentTrackingInternalDB.createExperiment(artifactsRoot, projectKey, name, artifactLocation, tags);
    }

    public Experiment getExperiment(String projectKey, String experimentId) throws SQLException, NotFoundException {
        return experimentTrackingInternalDB.getExperiment(projectKey, experimentId);
    }

    public Experiment getExperimentByName(String projectKey, String experimentName) throws SQLException, NotFoundException {
        return experimentTrackingInternalDB.getExperimentByName(projectKey, experimentName);
    }

    public List<Experiment> listExperiments(String projectKey, long maxResults, ViewType viewType, boolean retrieveExtensions) throws SQLException {
        return experimentTrackingInternalDB.listExperiments(projectKey, maxResults, viewType, retrieveExtensions);
    }

    public int countAllExperiments() throws SQLException {
        return experimentTrackingInternalDB.countAllExperiments();
    }

    /**
     * Soft delete: only the lifecycle changes, so folders and rows stay until garbageCollect_NT,
     * which lists DELETED_ONLY experiments.
     */
    public void deleteExperiment(String projectKey, String experimentId) throws SQLException {
        experimentTrackingInternalDB.updateExperimentLifecycleSetDeleted(projectKey, experimentId);
    }

    /**
     * Reverses the soft delete of deleteExperiment by setting the lifecycle back to active.
     */
    public void restoreExperiment(String projectKey, String experimentId) throws SQLException, NotFoundException {
        experimentTrackingInternalDB.updateExperimentLifecycleSetActive(projectKey, experimentId);
    }

    public void setExperimentName(String projectKey, String experimentId, String newName) throws SQLException {
        experimentTrackingInternalDB.updateExperimentSetName(projectKey, experimentId, newName);
    }

    public void setExperimentTag(String projectKey, String experimentId, String key, String value) throws SQLException, NotFoundException {
        experimentTrackingInternalDB.setExperimentTag(projectKey, experimentId, key, value);
    }

    public void deleteExperimentTag(String projectKey, String experimentId, String key) throws SQLException {
        experimentTrackingInternalDB.deleteExperimentTag(projectKey, experimentId, key);
    }

    /**
     * The caller's tags list is appended to before the insert, so it must be mutable (a fixed-size
     * list from Arrays.asList or List.of would throw), and it holds the three git tags after this
     * returns.
     */
    public Run createRun(String artifactsRoot, String projectKey, String experimentId, String userId, long startTime, List<RunTag> tags) throws SQLException, NotFoundException {
        addGitTags(projectKey, tags);
        Run run = experimentTrackingInternalDB.createRun(artifactsRoot, projectKey, experimentId, userId, startTime, tags);
        // Wrapped in a one-element list so the single run goes through the same folder-name lookup
        // as search results.
        mapManagedFolderName(projectKey, Arrays.asList(run));
        return run;
    }

    /**
     * Each of the three values falls back to "none" on its own. Any Throwable from the git service
     * is logged and swallowed, so git problems never stop run creation.
     */
    private void addGitTags(String projectKey, List<RunTag> tags) {
        String DEFAULT_VALUE = "none";
        String branch = DEFAULT_VALUE;
        String commit = DEFAULT_VALUE;
        String message = DEFAULT_VALUE;
        try {
            branch = projectsGitService.getCurrentBranch_NT(projectKey);
        } catch (Throwable t) {
            logger.warnV(t, "Could not retrieve current git branch for project %s.", projectKey);
        }
        try {
            TaggableObjectsService.TaggableObjectRef projectRef = new TaggableObjectsService.TaggableObjectRef(projectKey, ITaggingService.TaggableType.PROJECT, projectKey);
            // Asks for at most one log entry with no bounds, which is the newest commit of the
            // project; an empty log leaves commit and message at "none".
            DSSGitModel.ObjectLog objectLog = projectsGitService.getObjectLogSince(projectRef, null, null, 1);
            if (!CollectionUtils.isEmpty(objectLog.logEntries)) {
                GitModel.DKULogEntry dkuLogEntry = objectLog.logEntries.get(0);
                commit = dkuLogEntry.commitId;
                message = dkuLogEntry.message;
            }
        } catch (Throwable t) {
            logger.warnV(t, "Could not retrieve latest commit of project %s.", projectKey);
        }

        // Appended without conditions, so every run created through createRun carries all three
        // keys, with "none" standing for values that could not be read.
        tags.add(new RunTag("dku-ext.git.branch", branch));
        tags.add(new RunTag("dku-ext.git.commit", commit));
        tags.add(new RunTag("dku-ext.git.message", message));

    }

    /**
     * Returns the updated run with its managedFolderName filled, unlike deleteRun and restoreRun,
     * which return nothing.
     */
    public Run setRunStatusEndTime(String projectKey, String runId, String status, long endTime) throws SQLException, NotFoundException {
        Run run = experimentTrackingInternalDB.updateRunStatusEndTime(projectKey, runId, status, endTime);
        mapManagedFolderName(projectKey, Arrays.asList(run));
        return run;
    }

    /**
     * Same store call as deleteRun and restoreRun, but any lifecycle string is accepted and the
     * refreshed run is returned.
     */
    public Run setRunLifecycle(String projectKey, String runId, String lifecycleStage) throws SQLException, NotFoundException {
        Run run = experimentTrackingInternalDB.updateRunLifecycle(projectKey, runId, lifecycleStage);
        mapManagedFolderName(projectKey, Arrays.asList(run));
        return run;
    }

    /**
     * Both runUUID and runId are passed through unchanged; the store decides how each is used.
     */
    public void setRunTag(String projectKey, String runUUID, String runId, String key, String value) throws SQLException, NotFoundException {
        experimentTrackingInternalDB.setRunTag(projectKey, runUUID, runId, key, value);
    }

    public void deleteRunTag(String projectKey, String runId, String key) throws SQLException {
        experimentTrackingInternalDB.deleteRunTag(projectKey, runId, key);
    }

    /**
     * The store is always asked with true, whatever includeModels says; models come from a
     * separate query keyed by run.info.runId.
     */
    public Run getRun(String projectKey, String runId, boolean includeModels) throws SQLException, NotFoundException {
        Run run = experimentTrackingInternalDB.getRun(projectKey, runId, true);
        if (includeModels) {
            HashMap<String, List<Model>> runsModels = experimentTrackingInternalDB.listRunsModels(projectKey, Collections.singletonList(run.info.runId));
            // The lookup uses the caller's runId; when it has no entry an empty list is set, so
            // data.models is never null when includeModels is true.
            run.data.models = runsModels.containsKey(runId) ? runsModels.get(runId) : new ArrayList<>();
        }
        mapManagedFolderName(projectKey, Arrays.asList(run));
        return run;
    }

    /**
     * Soft delete only; artifact files are removed later by garbageCollect_NT, which searches
     * DELETED_ONLY runs.
     */
    public void deleteRun(String projectKey, String runId) throws SQLException, NotFoundException {
        experimentTrackingInternalDB.updateRunLifecycle(projectKey, runId, "deleted");
    }

    public void restoreRun(String projectKey, String runId) throws SQLException, NotFoundException {
        experimentTrackingInternalDB.updateRunLifecycle(projectKey, runId, "active");
    }

    /**
     * Models for all returned runs are fetched in one batched call instead of one call per run.
     */
    public List<Run> searchRuns_NT(String projectKey, List<String> experimentIds, ViewType runViewType, String filter, long maxResults, List<String> orderBy, boolean includeModels) throws SQLException {
        List<Run> runs = experimentTrackingInternalDB.searchRuns_NT(projectKey, experimentIds, runViewType, filter, maxResults, orderBy);
        if (includeModels) {
            List<String> runIds = runs.stream().map(run -> run.info.runId).toList();
            Map<String, List<Model>> runsModels = experimentTrackingInternalDB.listRunsModels(projectKey, runIds);
            for (Run run : runs) {
                List<Model> runModels = runsModels.get(run.info.runId);
                // Runs with no model entry keep whatever data.models the search returned, unlike
                // getRun, which sets an empty list.
                if (runModels != null) {
                    run.data.models = runModels;
                }
            }
        }
        mapManagedFolderName(projectKey, runs);
        return runs;
    }

    public List<Experiment> searchExperiments_NT(String projectKey, ViewType viewType, String filter, long maxResults, List<String> orderBy) throws SQLException {
        return experimentTrackingInternalDB.searchExperiments_NT(projectKey, viewType, filter, maxResults, orderBy);
    }

    public void insertParameter(String projectKey, String runUUID, String runId, String key, String value) throws SQLException {
        experimentTrackingInternalDB.insertParameter(projectKey, runUUID, runId, key, value);
    }

    /**
     * metric must be non-null, since its fields are read in the checks; blank project, run id or
     * key throw IllegalArgumentException.
     */
    public void insertUpdateMetric(String projectKey, DSSMLflowMetric metric) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(metric.run_id), RUN_ID_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(metric.key), KEY_REQUIRED);

        experimentTrackingInternalDB.insertUpdateMetric(projectKey, metric);
    }

    public List<DSSMLflowMetric> getMetricHistory(String projectKey, String runId, String metricKey) throws SQLException {
        return experimentTrackingInternalDB.getMetricHistory(projectKey, runId, metricKey);
    }

    /**
     * Every key is checked before the single store call, so one blank key rejects the whole batch
     * and nothing is written. Empty lists pass; null lists fail in the loops.
     */
    public void logBatch(String projectKey, String runId, List<DSSMLflowMetric> metrics, List<RunParam> params, List<RunTag> tags) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(runId), RUN_ID_REQUIRED);
        for (DSSMLflowMetric metric : metrics) {
            Preconditions.checkArgument(StringUtils.isNotBlank(metric.key), KEY_REQUIRED);
        }
        for (RunParam param : params) {
            Preconditions.checkArgument(StringUtils.isNotBlank(param.key), KEY_REQUIRED);
        }
        for (RunTag tag : tags) {
            Preconditions.checkArgument(StringUtils.isNotBlank(tag.key), KEY_REQUIRED);
        }

        experimentTrackingInternalDB.logBatch(projectKey, runId, metrics, params, tags);
    }

    /**
     * Legacy models only need a project and a run id here; other fields are left to the store.
     */
    public void logModel(String projectKey, LegacyModel model) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(model.runId), RUN_ID_REQUIRED);

        experimentTrackingInternalDB.logModel(projectKey, model);
    }

    /**
     * Fills in server-side fields, writes the model and returns it as read back from the store,
     * with status LOGGED_MODEL_PENDING until finalizeLoggedModel changes it.
     */
    public LoggedModel logLoggedModel(String projectKey, LoggedModel model) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(model.runId), RUN_ID_REQUIRED);

        // getExperiment throws NotFoundException for an unknown experiment, and a deleted
        // experiment is refused, so models are only created under active ones.
        Experiment experiment = getExperiment(projectKey, model.experimentId);
        if (!Objects.equals(experiment.lifecycleStage, "active")) {
            throw new IllegalArgumentException("Could not create model under non-active experiment with ID " + experiment.id + ".");
        }

        // emptyIfNull lets callers omit tags or params; each present entry needs a non-blank key
        // and must pass the shared size check.
        for (ModelTag tag : CollectionUtils.emptyIfNull(model.modelTags)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(tag.key), KEY_REQUIRED);
            ExperimentTrackingInternalDBNoCreate.checkParameterSize(tag.key, tag.value);
        }

        for (ModelParam param : CollectionUtils.emptyIfNull(model.modelParams)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(param.key), KEY_REQUIRED);
            ExperimentTrackingInternalDBNoCreate.checkParameterSize(param.key, param.value);
        }

        // A missing artifact path gets a generated readable name that does not clash with the
        // project's existing logged model names.
        if (StringUtils.isEmpty(model.artifactPath)) {
            List<String> ids = getLoggedModelNames(projectKey);
            model.artifactPath = new Id(HumanReadableIdGenerator.generateIdNoDuplicate(ids)).id;
        }
        // The id is "m-" plus the 32 hex digits of a random UUID:
        // 123e4567-e89b-12d3-a456-426614174000 becomes "m-123e4567e89b12d3a456426614174000".
        model.modelId = "m-" + UUID.randomUUID().toString().replace("-", "");
        model.lifecycleStage = "active";
        // Two separate clock reads, so creation and last-update times may differ by a millisecond.
        model.creationTimestamp = System.currentTimeMillis();
        model.lastUpdatedTimestamp = System.currentTimeMillis();
        model.status = LoggedModelStatus.LOGGED_MODEL_PENDING;
        // Must run after modelId is set: when no artifactLocation is given, the location is built
        // from the experiment location and the modelId. The run must exist, because this overload
        // loads it first.
        model.artifactLocation = getModelArtifactUri(projectKey, model);

        experimentTrackingInternalDB.logLoggedModel(projectKey, model);

        // Re-reads by run and artifact path so the caller gets the stored row; anything other than
        // a LoggedModel there ends in IllegalStateException.
        Model modelFound = experimentTrackingInternalDB.getModelByRunAndArtifactPath(projectKey, model);
        if (modelFound instanceof LoggedModel loggedModelFound) {
            return loggedModelFound;
        }
        else {
            throw new IllegalStateException(String.format("Something went wrong while getting the created logged model '%s'. Expected a LoggedModel, but found type: '%s'.", model.artifactPath, modelFound.getClass().getSimpleName()));
        }
    }

    /**
     * isEnrichable is passed through to the store unchanged.
     */
    public LoggedModel getLoggedModel(String projectKey, String modelId, boolean isEnrichable) throws SQLException, NotFoundException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(modelId), MODEL_ID_REQUIRED);

        return experimentTrackingInternalDB.getLoggedModel(projectKey, modelId, isEnrichable);
    }

    public List<String> getLoggedModelNames(String projectKey) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        return experimentTrackingInternalDB.getLoggedModelNames(projectKey);
    }

    /**
     * Stamps the update time, writes the whole model object, then re-reads it without enrichment
     * so the caller sees what was stored.
     */
    public LoggedModel updateLoggedModel(String projectKey, LoggedModel model) throws SQLException, NotFoundException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(model.modelId), MODEL_ID_REQUIRED);

        model.lastUpdatedTimestamp = System.currentTimeMillis();
        experimentTrackingInternalDB.updateLoggedModel(projectKey, model);

        return getLoggedModel(projectKey, model.modelId, false);
    }

    /**
     * The status string is converted first; the model is then loaded, given the new status and
     * written through updateLoggedModel, which also refreshes lastUpdatedTimestamp.
     */
    public LoggedModel finalizeLoggedModel(String projectKey, String modelId, String status) throws SQLException, NotFoundException {
        Preconditions.checkArgument(StringUtils.isNotBlank(status), STATUS_REQUIRED);
        LoggedModelStatus loggedModelStatus = LoggedModelStatus.fromMLflowStatus(status);

        LoggedModel model = getLoggedModel(projectKey, modelId, false);
        model.status = loggedModelStatus;

        return updateLoggedModel(projectKey, model);
    }

    public List<LoggedModel> searchLoggedModels_NT(String projectKey,
                                                   List<String> experimentIds, String filter, long maxResults,
                                                   List<MLflowSearchLoggedModelsTranslator.OrderBy> orderBy, ViewType viewType) throws SQLException {
        return experimentTrackingInternalDB.searchLoggedModels_NT(projectKey, experimentIds, filter, maxResults, orderBy, viewType);
    }

    /**
     * Soft delete through the lifecycle field; the files go later, when garbage collection
     * searches DELETED_ONLY logged models.
     */
    public void deleteLoggedModel(String projectKey, String modelId) throws SQLException, NotFoundException {
        LoggedModel model = getLoggedModel(projectKey, modelId, false);
        model.lifecycleStage = "deleted";
        updateLoggedModel(projectKey, model);
    }

    /**
     * Loads the run without models only to have the fallback URI, so the run must exist even when
     * the model carries its own location.
     */
    public String getModelArtifactUri(String projectKey, Model model) throws SQLException, NotFoundException {
        Run run = getRun(projectKey, model.runId, false);
        return getModelArtifactUri(projectKey, model, run);
    }

    public String getModelArtifactUri(String projectKey, Model model, Run run) throws SQLException, NotFoundException {
        if (model instanceof LoggedModel loggedModel) {
            if (StringUtils.isNotBlank(loggedModel.artifactLocation)) {
                return loggedModel.artifactLocation;
            }
            else {
                Experiment experiment = getExperiment(projectKey, loggedModel.experimentId);
                return experiment.artifactLocation + "/models/" + loggedModel.modelId + "/artifacts";
            }
        }
        return run.info.artifactUri;
    }

    /**
     * With a name, returns the first model whose artifactPath matches it. Without one, the run
     * must hold exactly one model. Null or empty model lists throw NotFoundException.
     */
    public Model resolveModel(Run run, String requestedModelName) throws NotFoundException {
        List<Model> models = run.data.models;
        if (models == null || models.isEmpty()) {
            throw new NotFoundException("No models found for run " + run.info.runId);
        }

        if (StringUtils.isNotBlank(requestedModelName)) {
            return models.stream()
                .filter(m -> requestedModelName.equals(m.artifactPath))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Model with name '" + requestedModelName + "' not found in run."));
        } else {
            if (models.size() != 1) {
                throw new IllegalArgumentException("Unexpected multiple model folders in managed folder.");
            }
            return models.get(0);
        }
    }

    /**
     * A null or empty list is a no-op once the ids are checked; otherwise every param is checked
     * before the single insert, so one bad entry writes nothing.
     */
    public void logModelParams(String projectKey, String modelId, List<ModelParam> modelParams) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(modelId), MODEL_ID_REQUIRED);
        if (CollectionUtils.isEmpty(modelParams)) {
            return;
        }
        for (ModelParam param : modelParams) {
            Preconditions.checkArgument(StringUtils.isNotBlank(param.key), KEY_REQUIRED);
            ExperimentTrackingInternalDBNoCreate.checkParameterSize(param.key, param.value);
        }

        experimentTrackingInternalDB.insertModelParameters(projectKey, modelId, modelParams);
    }

    /**
     * Model metrics are keyed by model_id, not run_id, so only the model id and key are required.
     */
    public void insertMissingModelMetric(String projectKey, DSSMLflowMetric metric) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(metric.model_id), MODEL_ID_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(metric.key), KEY_REQUIRED);

        experimentTrackingInternalDB.insertMissingModelMetric(projectKey, metric);
    }

    /**
     * Same checks as logModelTags' params counterpart, but written as an upsert, so existing keys
     * are overwritten.
     */
    public void logModelTags(String projectKey, String modelId, List<ModelTag> modelTags) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(modelId), MODEL_ID_REQUIRED);
        if (CollectionUtils.isEmpty(modelTags)) {
            return;
        }
        for (ModelTag tag : modelTags) {
            Preconditions.checkArgument(StringUtils.isNotBlank(tag.key), KEY_REQUIRED);
            ExperimentTrackingInternalDBNoCreate.checkParameterSize(tag.key, tag.value);
        }
        experimentTrackingInternalDB.upsertModelTags(projectKey, modelId, modelTags);
    }

    public void deleteModelTag(String projectKey, String modelId, String TagKey) throws SQLException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), PROJECT_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(modelId), MODEL_ID_REQUIRED);
        Preconditions.checkArgument(StringUtils.isNotBlank(TagKey), KEY_REQUIRED);
        experimentTrackingInternalDB.deleteModelTag(projectKey, modelId, TagKey);
    }

    /**
     * Returns a new empty list when the store has no entry for the run.
     */
    public List<Model> listRunModels(String projectKey, String runId) throws SQLException, NotFoundException {
        HashMap<String, List<Model>> runsModels = experimentTrackingInternalDB.listRunsModels(projectKey, Collections.singletonList(runId));
        return runsModels.getOrDefault(runId, new ArrayList<>());
    }

    public void cleanProject(String projectKey) throws SQLException {
        experimentTrackingInternalDB.cleanProject(projectKey);
    }

    public ExperimentTrackingExportData getExportData(String projectKey) throws SQLException {
        return experimentTrackingInternalDB.getExportData(projectKey);
    }

    public void insertExportData(String projectKey, ExperimentTrackingExportData data) throws SQLException {
        experimentTrackingInternalDB.insertExportData(projectKey, data);
    }

    /**
     * Must be called with no transaction attached, or the assertion throws. Files go first because
     * the folder pass finds its paths by reading deleted experiments, runs and models from the DB,
     * which the DB purge then removes.
     */
    public ExperimentTrackingGarbageCollectionReport garbageCollect_NT(AuthCtx authCtx, String projectKey) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        // First delete experiment folder of deleted experiments/run.
        garbageCollectManagedFolders(authCtx, projectKey);

        // Delete remaining DB entries
        return experimentTrackingInternalDB.garbageCollectDB(projectKey);
    }

    /**
     * Collects every path to delete, grouped by managed folder full id, then sends one deletion
     * request per folder.
     */
    private void garbageCollectManagedFolders(AuthCtx authCtx, String projectKey) throws Exception {
        logger.debugV("Garbage collecting experiment files of project %s", projectKey);

        // Listing is capped at 100000 entries per pass, for experiments, runs and logged models
        // alike.
        List<Experiment> experimentsToDelete = listExperiments(projectKey, 100000, ViewType.DELETED_ONLY, false);
        Set<String> experimentIdsToDelete = experimentsToDelete.stream().map(ex -> ex.id).collect(Collectors.toSet());
        // Deleted runs of deleted experiments are left out here, because those experiments' own
        // paths are already planned for deletion.
        Set<Run> runToDeleteFromMF = searchRuns_NT(projectKey, null, ViewType.DELETED_ONLY, null, 100000, null, false)
                .stream()
                // Keep run that will not be deleted from their experiment
                .filter(run -> !experimentIdsToDelete.contains(run.info.experimentId))
                .collect(Collectors.toSet());
        // These ids are used to also collect logged models that belong to the runs being removed.
        Set<String> runIdsToDelete = runToDeleteFromMF.stream().map(run -> run.info.runId).collect(Collectors.toSet());

        // Group paths per managed folder so that each folder gets a single deletion request
        Map<String, List<String>> pathsToDeleteByManagedFolders = Stream.of(
                        getExperimentPathsToDelete(projectKey, experimentsToDelete),
                        getRunPathsToDelete(projectKey, runToDeleteFromMF),
                        getLoggedModelPathsToDelete(projectKey, runIdsToDelete)
            )
            .flatMap(Collection::stream)
            .collect(Collectors.groupingBy(ManagedFolderPath::managedFolderFullId, Collectors.mapping(ManagedFolderPath::path, Collectors.toList())));

        // One request per folder, in map order; an exception from one request stops the loop and
        // the caller before the DB purge.
        for (var pathsToDeleteByManagedFolder : pathsToDeleteByManagedFolders.entrySet()) {
            deletePathsByManagedFolder(authCtx, projectKey, pathsToDeleteByManagedFolder);
        }

        logger.debugV("Garbage collecting experiment DB of project %s", projectKey);
    }

    /**
     * A folder that no longer exists is skipped; getManagedFolder has already logged a warning.
     */
    private void deletePathsByManagedFolder(AuthCtx authCtx, String projectKey, Map.Entry<String, List<String>> pathsToDeleteByManagedFolder) throws Exception {
        String managedFolderFullId = pathsToDeleteByManagedFolder.getKey();
        String[] paths = pathsToDeleteByManagedFolder.getValue().toArray(new String[0]);

        logger.debugV("Requesting removal of paths from managed folder %s", managedFolderFullId);
        SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderFullId);
        Optional<ManagedFolder> managedFolder = getManagedFolder(projectKey, smartObjectRef);
        if (managedFolder.isEmpty()) {
            return;
        }

        // The request may finish at once; otherwise it returns a job id and waitForCompletion
        // blocks until that job ends.
        FutureResponse<KernelsManagedFolderService.FSDeleteResult> deletionResponse = kernelsManagedFolderService.handleDeleteItemsRequest(smartObjectRef.getProjectKey(projectKey),
                smartObjectRef.objectId,
                paths, authCtx);
        if (!deletionResponse.hasResult) {
            deletionResponse = futureService.waitForCompletion(deletionResponse.jobId);
        }
        // Log lines are joined with newlines into one info message.
        if (deletionResponse.log != null) {
            logger.infoV("Garbage collecting - Deletion from managed folder %s completed with logs: %s", managedFolderFullId, Joiner.on("\n").join(deletionResponse.log.lines));
        }
        else {
            logger.infoV("Garbage collecting - Deletion from managed folder %s completed with no logs", managedFolderFullId);
        }
    }

    /**
     * One planned deletion: the folder full id used as the grouping key, and a path inside that
     * folder.
     */
    private record ManagedFolderPath(String managedFolderFullId, String path) {}
    /**
     * Turns each deleted run's artifact URI into a folder and path pair; runs whose URI fails to
     * parse are skipped.
     */
    private List<ManagedFolderPath> getRunPathsToDelete(String projectKey, Set<Run> runToDeleteFromMF) {
        List<ManagedFolderPath> managedFolderPaths = new ArrayList<>();
        for (Run run : runToDeleteFromMF) {
            logger.debugV("Garbage collecting files of run %s of experiment %s of project %s", run.info.runId, run.info.experimentId, projectKey);

            String[] splitLocation = splitRunLocation(run);
            // splitRunLocation already logged why such a URI was rejected; this guard keeps the
            // index reads below in bounds.
            if (splitLocation.length < 6 || StringUtils.isEmpty(splitLocation[2])) {
                continue;
            }

            // Expected format dss-managed-folder://${managedFolderId}/experiments/${experimentId}/runs/${runId}/artifacts
            String managedFolderSmartId = splitLocation[2];

            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderSmartId);
            // The current project key fills in the project of the smart id, giving the full id
            // used as the grouping key.
            String managedFolderFullId = smartObjectRef.getFullId(projectKey);
            // Note that path should start with /
            String runPath = "/" + splitLocation[3] + "/" + splitLocation[4];

            // The path joins the segments at indexes 3 and 4 with a leading slash.
            managedFolderPaths.add(new ManagedFolderPath(managedFolderFullId, runPath));

            logger.debugV("Planning deletion of path %s in managed folder %s for run %s", runPath, managedFolderFullId, run.info.runId);
        }

        return managedFolderPaths;
    }

    /**
     * Turns each deleted experiment's artifact location into a folder and path pair; locations
     * without the prefix or with fewer than four segments are logged and skipped.
     */
    private List<ManagedFolderPath> getExperimentPathsToDelete(String projectKey, List<Experiment> experimentsToDelete) {
        List<ManagedFolderPath> managedFolderPaths = new ArrayList<>();
        for (Experiment e : experimentsToDelete) {
            logger.debugV("Garbage collecting files of experiment %s of project %s", e.id, projectKey);
            if (!StringUtils.startsWith(e.artifactLocation, DSS_MANAGED_FOLDER_URI_PREFIX)) {
                logger.warnV("Experiment %s has an artifact location not pointing to ta DSS Managed Folder %s. Ignoring.", e.id, e.artifactLocation);
                continue;
            }

            // Expected format dss-managed-folder://${managedFolderId}/experiments/${experimentId}
            String[] splitLocation = e.artifactLocation.split("/");
            // At least four segments are needed, since index 3 is read below and the folder id is
            // at index 2.
            if (splitLocation.length < 4) {
                logger.warnV("Invalid artifact location %s for experiment %s", e.artifactLocation, e.id);
                continue;
            }
            // Index 2 follows the empty segment left between the two slashes of the scheme.
            String managedFolderSmartId = splitLocation[2];
            // Note that path should start with /
            String experimentPath = "/" + splitLocation[3];

            SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderSmartId);
            String managedFolderFullId = smartObjectRef.getFullId(projectKey);

            managedFolderPaths.add(new ManagedFolderPath(managedFolderFullId, experimentPath));
            logger.debugV("Planning deletion of path %s in managed folder %s for experiment %s", experimentPath, managedFolderFullId, e.id);
        }
        return managedFolderPaths;
    }

    /**
     * Covers logged models that are deleted themselves plus every model of a run being deleted,
     * whatever that model's own lifecycle.
     */
    private List<ManagedFolderPath> getLoggedModelPathsToDelete(String projectKey, Set<String> runIdsToDelete) throws SQLException {

        List<LoggedModel> modelToDeleteWithStatusDeleted = searchLoggedModels_NT(projectKey, null, null,
            100000, null, ViewType.DELETED_ONLY);
        // Collected into a set so the second search below can be added to the first.
        Set<LoggedModel> modelToDeleteFromMF = new HashSet<>(modelToDeleteWithStatusDeleted);

        // Also get all models of deleted runs
        if (CollectionUtils.isNotEmpty(runIdsToDelete)) {
            // Builds one OR filter over all run ids, e.g. ids R1 and R2 give "source_run_id='R1'
            // OR source_run_id='R2'".
            String filter = runIdsToDelete.stream().map(runId -> "source_run_id='" + runId + "'").collect(Collectors.joining(" OR "));
            // ViewType.ALL, because models of deleted runs must go even if they are still active.
            List<LoggedModel> modelToDeleteFromDeletedRun = searchLoggedModels_NT(projectKey, null, filter, 100000, null, ViewType.ALL);
            modelToDeleteFromMF.addAll(modelToDeleteFromDeletedRun);
        }

        List<ManagedFolderPath> managedFolderPaths = new ArrayList<>();
        for (LoggedModel model : modelToDeleteFromMF) {
            logger.debugV("Garbage collecting files of model %s of experiment %s of project %s", model.modelId, model.experimentId, projectKey);
            try {
                String uri = model.artifactLocation;

                // Only locations with the managed-folder prefix that end in "artifacts" are
                // accepted.
                if (StringUtils.startsWith(uri, DSS_MANAGED_FOLDER_URI_PREFIX) && StringUtils.endsWith(uri, "artifacts")) {
                    // remove prefix and appendix
                    uri = StringUtils.removeStart(uri, DSS_MANAGED_FOLDER_URI_PREFIX);
                    uri = StringUtils.removeEnd(uri, "artifacts");
                }
                else {
                    logger.warnV("Invalid artifact location %s not pointing to a DSS Managed Folder for model %s.", uri, model.modelId);
                    continue;
                }

                // Limit 2 keeps the rest of the slashes in the path: the example gives "F" and
                // "experiments/E/models/m-1/".
                String[] uriChunks = uri.split("/", 2);

                // Both a folder id and a path are required; for example a bare "F/" gives an empty
                // path and is only logged.
                if (uriChunks.length == 2 && !StringUtils.isBlank(uriChunks[0]) && !StringUtils.isBlank(uriChunks[1])) {
                    String managedFolderSmartId = uriChunks[0];

                    SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderSmartId);
                    String managedFolderFullId = smartObjectRef.getFullId(projectKey);

                    managedFolderPaths.add(new ManagedFolderPath(managedFolderFullId, uriChunks[1]));
                    logger.debugV("Planning deletion of path %s in managed folder %s for model %s", uriChunks[1], managedFolderFullId, model.modelId);
                }
                else {
                    logger.warnV("Invalid parsing artifact location %s for model %s.", model.artifactLocation, model.modelId);
                }
            } catch (Exception e) {
                logger.warnV(e, "Could not parse artifact location %s for model %s.", model.artifactLocation, model.modelId);
            }
        }
        return managedFolderPaths;
    }

    /**
     * Lookup runs inside a read transaction that is closed before returning; a missing folder
     * gives an empty Optional plus a warning.
     */
    private Optional<ManagedFolder> getManagedFolder(String projectKey, SmartObjectRef smartObjectRef) throws IOException {
        ManagedFolder mf;
        try (Transaction t = transactionService.beginRead()) {
            mf = managedFoldersService.getOrNullUnsafe(smartObjectRef.getProjectKey(projectKey), smartObjectRef.objectId);
            if (null == mf) {
                logger.warnV("Managed Folder %s not found", smartObjectRef.getFullId(projectKey));
            }
        }
        return Optional.ofNullable(mf);
    }

    /**
     * Returns an empty array when the prefix is missing, otherwise the raw split even when it
     * fails the checks, so callers must re-check length and index 2 themselves.
     */
    private String[] splitRunLocation(Run run) {
        String[] splitLocation = new String[0];
        if (!StringUtils.startsWith(run.info.artifactUri, DSS_MANAGED_FOLDER_URI_PREFIX)) {
            logger.warnV("Run %s has an artifact location not pointing to ta DSS Managed Folder %s. Ignoring.", run.info.runId, run.info.artifactUri);
        }
        else {
            // Expected format dss-managed-folder://${managedFolderId}/experiments/${experimentId}/runs/${runId}/artifacts
            splitLocation = run.info.artifactUri.split("/");

            // Six segments are the least that still give index 2 and the later indexes read by
            // getRunPathsToDelete.
            if (splitLocation.length < 6) {
                logger.warnV("Invalid artifact URI %s for run %s", run.info.artifactUri, run.info.runId);
            }
            else {
                String managedFolderSmartId = splitLocation[2];
                if (StringUtils.isEmpty(managedFolderSmartId)) {
                    logger.warnV("Invalid artifact URI %s for run %s", run.info.artifactUri, run.info.runId);
                }
            }
        }
        return splitLocation;
    }

    /**
     * Display names are cached per smart id for this call only, so runs that share a folder cost
     * one lookup; a missing folder is cached as null.
     */
    private void mapManagedFolderName(String projectKey, List<Run> runs) {
        Map<String, String> managedFolderNamesMap = new HashMap<>();

        for (Run run : runs) {
            String[] splitLocation = splitRunLocation(run);
            if (splitLocation.length < 6 || StringUtils.isEmpty(splitLocation[2])) {
                continue;
            }

            // Expected format dss-managed-folder://${managedFolderId}/experiments/${experimentId}/runs/${runId}/artifacts
            String managedFolderSmartId = splitLocation[2];

            if (!managedFolderNamesMap.containsKey(managedFolderSmartId)) {
                SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, managedFolderSmartId);

                try {
                    // On IOException nothing is cached, so a later run in the same folder tries
                    // again, and this run's managedFolderName is left as it was.
                    Optional<ManagedFolder> mf = getManagedFolder(projectKey, smartObjectRef);
                    managedFolderNamesMap.put(managedFolderSmartId, mf.map(ManagedFolder::getDisplayName).orElse(null));
                } catch (IOException e) {
                    logger.warnV("A problem occurred while accessing the Managed Folder %s.\n\t%s",
                        smartObjectRef.getFullId(projectKey), e.toString());
                    continue;
                }
            }
            // Overwrites the field, which is set to null when the folder was not found.
            run.managedFolderName = managedFolderNamesMap.get(managedFolderSmartId);

        }
    }

    /**
     * All ids are checked before any run is created, so one bad id rejects the whole batch; a
     * failure while creating a later run leaves earlier runs in place.
     */
    public void createRunsFromAnalyses(AuthCtx user, String projectKey, List<FullModelId> fullModelIds, String experimentId) throws IOException, SQLException {
        for (FullModelId fmi : fullModelIds) {
            if (!fmi.exists()) {
                throw new IllegalArgumentException("Could not find model: " + fmi + ". Please make sure this model exists.");
            }
            if (!FullModelId.Type.ANALYSIS.equals(fmi.getType())) {
                throw new IllegalArgumentException("Invalid model type " + "\"" + fmi.getType() + "\"" + " for model " + "\"" + fmi + "\". Please make sure this model " +
                    "is from a Visual ML analysis.");
            }
        }

        for (FullModelId analysisFmi : fullModelIds) {
            createRunFromAnalysis(user, projectKey, analysisFmi, experimentId);
        }
    }

    /**
     * Builds tags from the analysis model, creates the run, logs its metrics and tags, then marks
     * it FINISHED at the model's training end time.
     */
    private void createRunFromAnalysis(AuthCtx user, String projectKey, FullModelId analysisFmi, String experimentId) throws IOException, SQLException {
        MLTask mlTask = analysisFmi.getHeadMLTask();
        ModelDetailsBase modelDetails = ModelDetailsBaseUtil.getModel(mlTask, analysisFmi);

        List<RunTag> tags = new ArrayList<>();
        // Each tag goes through addTagIfValueNotNull, so optional fields such as the display name
        // simply drop out when null.
        addTagIfValueNotNull(tags, new RunTag("dku-ext.dssUser", user.getIdentifier()));
        addTagIfValueNotNull(tags, new RunTag("dku-ext.origin", "analysis"));
        addTagIfValueNotNull(tags, new RunTag("dku-ext.displayName", analysisFmi.getUserMeta().name));
        addTagIfValueNotNull(tags, new RunTag("dku-ext.fullModelId", analysisFmi.toString()));
        addTagIfValueNotNull(tags, new RunTag("dku-ext.analysisId", analysisFmi.getTaskLoc().analysisId));
        addTagIfValueNotNull(tags, new RunTag("dku-ext.mlTaskType", mlTask.taskType.toString()));
        // Prediction-only tags; targetClasses is added for binary and multiclass tasks only.
        if (mlTask.taskType == MLTask.MLTaskType.PREDICTION) {
            addTagIfValueNotNull(tags, new RunTag("dku-ext.predictionType", analysisFmi.getPredictionType().toString()));
            if (analysisFmi.getPredictionType() == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION
                || analysisFmi.getPredictionType() == PredictionMLTask.PredictionType.MULTICLASS) {
                // Stored as a JSON string array, the form retrieveInferenceInfo parses back into
                // class labels.
                addTagIfValueNotNull(tags, new RunTag("dku-ext.targetClasses", JSON.json(analysisFmi.getClasses())));
            }
            addTagIfValueNotNull(tags, new RunTag("dku-ext.target", analysisFmi.getResolvedClassicalPredictionPreprocessingParams().getTarget()));
        }
        addTagIfValueNotNull(tags, new RunTag("dku-ext.codeEnv", mlTask.getCodeEnvSelection().envName));

        // Empty artifacts root and the training start time; createRun also adds the git tags to
        // this same tags list.
        Run run = createRun("", projectKey, experimentId, user.getIdentifier(), modelDetails.trainInfo.startTime, tags);

        // Prediction model details are cast to ClassicalPredictionModelDetails; clustering tasks
        // get null params.
        MetricParams predictionMetricParams = (mlTask.taskType == MLTask.MLTaskType.PREDICTION)
            ? ((ClassicalPredictionModelDetails) modelDetails).modeling.metrics : null;
        Optional<? extends MetricMapProvider> metricMapProvider = (mlTask.taskType == MLTask.MLTaskType.PREDICTION)
            ? analysisFmi.getClassicalPredictionPerf() : analysisFmi.getClusteringPerf();
        // Standard-deviation metrics are only asked for when a prediction task uses k-fold
        // splitting.
        boolean needsStdMetrics = (mlTask instanceof PredictionMLTask predictionMLTask && predictionMLTask.splitParams != null)
            && predictionMLTask.splitParams.kfold;
        // With no performance data the run gets no single-value metrics.
        List<DSSMLflowMetric> metrics = metricMapProvider
            .map(provider ->
                createRunMetricsFromMetricMapWithoutStep(provider, modelDetails.trainInfo.endTime, predictionMetricParams, needsStdMetrics))
            .orElse(Collections.emptyList());

        // Keras models also get per-epoch metrics, and the single-value metric with the same name
        // is dropped so it is not logged twice.
        if (analysisFmi.getKerasModelTrainingInfoFile().exists()) {
            KerasModelTrainingInfo mti = analysisFmi.parseKerasModelTrainingInfoFile();
            List<DSSMLflowMetric> stepMetrics = getStepMetricsForKerasModels(mti, predictionMetricParams);
            String metricName = getPerfMetricName(mti.metric, predictionMetricParams);
            metrics = metrics.stream().filter(m -> !m.key.equals(metricName)).collect(Collectors.toList());
            String bestEpochIndex = Integer.toString(mti.keptModelEpoch);
            addTagIfValueNotNull(tags, new RunTag("dku-ext.keptEpoch", bestEpochIndex));
            addTagIfValueNotNull(tags, new RunTag("Best Epoch", bestEpochIndex));
            // Time of the kept epoch from the first epoch's time: epoch times 10, 20, 30 ms with
            // keptModelEpoch 1 give 10 + 20 - 10 = 20 ms; one epoch or none gives 0.
            long relativeTimeStampMs = (mti.epochs.size() <= 1) ? 0 : mti.epochs.stream().limit(mti.keptModelEpoch + 1).mapToLong(it -> it.time).sum() - mti.epochs.get(0).time;
            addTagIfValueNotNull(tags, new RunTag("dku-ext.keptEpochTimestamp", Long.toString(relativeTimeStampMs)));
            double relativeTimeStampS = relativeTimeStampMs / 1000.0d;
            // 20 ms becomes 0.02 and is written as "0.02s".
            addTagIfValueNotNull(tags, new RunTag("Best Epoch relative time", String.format("%.2f", relativeTimeStampS) + "s"));
            // Step metrics are logged with the tags, including the epoch tags just added.
            logBatch(projectKey, run.info.runId, stepMetrics, Collections.emptyList(), tags);
        }
        logBatch(projectKey, run.info.runId, metrics, Collections.emptyList(), tags);
        // Run ends as FINISHED at the model's training end time, which is also the timestamp given
        // to the single-value metrics.
        setRunStatusEndTime(projectKey, run.info.runId, RunStatus.FINISHED.toString(), modelDetails.trainInfo.endTime);
    }

    /**
     * Null values are dropped so RunTag values in the list are never null.
     */
    private static void addTagIfValueNotNull(List<RunTag> tags, RunTag tagToAdd) {
        if (tagToAdd.value != null) {
            tags.add(tagToAdd);
        }
    }

    // Single run metrics will not have steps
    private static List<DSSMLflowMetric> createRunMetricsFromMetricMapWithoutStep(MetricMapProvider metricMapProvider, long timestamp, MetricParams metricParams, boolean withStdMetrics) {
        // Entries with null values are dropped; each remaining entry becomes a metric at step 0
        // with the same timestamp.
        return metricMapProvider.getMetricMap(withStdMetrics).entrySet().stream()
            .filter(e -> e.getValue() != null)
            .map(e -> new DSSMLflowMetric(e.getKey(), e.getValue(), 0, timestamp))
            .collect(Collectors.toList());
    }

    /**
     * Maps a training metric name to the name used for logged metrics, e.g. "ROC_AUC" gives "auc"
     * and any unlisted name is lowercased, so "RMSE" gives "rmse". CUSTOM reads metricParams,
     * which must then be non-null.
     */
    private String getPerfMetricName(String metric, MetricParams metricParams) {
        switch (metric) {
            case "COST_MATRIX":
                return "costMatrix";
            case "LOG_LOSS":
                return "logLoss";
            case "ROC_AUC":
                return "auc";
            case "CUMULATIVE_LIFT":
                return "lift";
            case "CUSTOM":
                return metricParams.customEvaluationMetricName;
            default:
                return metric.toLowerCase();
        }
    }

    /**
     * Names of evaluation metrics where lower is better, plus CUSTOM when the custom metric is not
     * greater-is-better.
     */
    private static List<String> getLowerBetterMetrics(boolean customEvaluationMetricGIB) {
        return Arrays.stream(MetricParams.EvaluationMetric.values())
            .filter(metric -> (metric.isLowerIsBetter() || ((metric == MetricParams.EvaluationMetric.CUSTOM) && (!customEvaluationMetricGIB))))
            .map(Enum::name)
            .collect(Collectors.toList());
    }

    /**
     * One metric per epoch, with step equal to the epoch index and time accumulated from
     * startedAt: startedAt 1000 with epoch times 5 and 7 gives 1005 and 1012.
     */
    public List<DSSMLflowMetric> getStepMetricsForKerasModels(KerasModelTrainingInfo mti, MetricParams predictionMetricParams) {
        List<DSSMLflowMetric> stepMetrics = new ArrayList<>();
        long stepTime = mti.startedAt;
        String metricName = getPerfMetricName(mti.metric, predictionMetricParams);

        for (int step = 0; step < mti.epochs.size(); step++) {
            KerasModelTrainingInfo.EpochScore epochScore = mti.epochs.get(step);

            stepTime += epochScore.time;

            // predictionMetricParams is dereferenced here, so it must be non-null whenever there
            // is at least one epoch.
            boolean customScoreGib = (predictionMetricParams.evaluationMetric != MetricParams.EvaluationMetric.CUSTOM)
                || (predictionMetricParams.getCustomEvaluationMetric().greaterIsBetter);

            // Negate the score of metrics where lower is better
            double stepMetricValue = (getLowerBetterMetrics(customScoreGib).stream().anyMatch(x -> x.equals(mti.metric)))
                ? -epochScore.testScore
                : epochScore.testScore;

            // Matching uses the raw mti.metric name, while the metric is logged under the mapped
            // name from getPerfMetricName.
            DSSMLflowMetric metric = new DSSMLflowMetric(metricName, stepMetricValue, step, stepTime);
            stepMetrics.add(metric);
        }
        return stepMetrics;
    }

    //For inference-related information in external models
    private void retrieveInferenceInfo(Run run, MLFlowModelVersionInfo modelVersionInfo) {
        // Reads inference settings back from run tags; if several tags share a key, findAny may
        // return any one of them.
        RunTag predictionTypeRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.predictionType")).findAny().orElse(null);
        PredictionMLTask.PredictionType predictionType = null;
        // "OTHER" and an absent tag both leave the prediction type null.
        if (predictionTypeRT != null && !"OTHER".equals(predictionTypeRT.value)) {
            try {
                predictionType = PredictionMLTask.PredictionType.valueOf(predictionTypeRT.value);
            } catch (IllegalArgumentException e) {
                // An unknown enum name is rethrown with the list of accepted values.
                throw new IllegalArgumentException(predictionTypeRT.value + " is not a valid prediction type. " +
                    "Use \"REGRESSION\", \"BINARY_CLASSIFICATION\", \"MULTICLASS\" or \"OTHER\"");
            }
        }
        // A known type that does not support MLflow and external models is rejected with the same
        // guidance.
        if (predictionType != null && !predictionType.supportsMLflowAndExternal()) {
            throw new IllegalArgumentException(predictionTypeRT.value + " prediction type is not supported for MLflow or External models. " +
                "Use \"REGRESSION\", \"BINARY_CLASSIFICATION\", \"MULTICLASS\" or \"OTHER\"");
        }
        // Assigned even when null, so an earlier predictionType on modelVersionInfo is cleared.
        modelVersionInfo.predictionType = predictionType;

        RunTag codeEnvRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.codeEnv")).findAny().orElse(null);
        if (codeEnvRT != null) {
            modelVersionInfo.pythonCodeEnvName = codeEnvRT.value;
        }

        RunTag targetRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.target")).findAny().orElse(null);
        if (targetRT != null) {
            modelVersionInfo.targetColumnName = targetRT.value;
        }

        RunTag classesRT = run.data.runTags.stream().filter(tag -> tag.key.equals("dku-ext.targetClasses")).findAny().orElse(null);
        if (classesRT != null) {
            List<MLFlowModelVersionInfo.ClassLabel> classLabels = new ArrayList<>();
            // Expects the JSON string array written by createRunFromAnalysis; each entry becomes
            // one ClassLabel.
            List<String> classes = JSON.parse(classesRT.value, new TypeToken<ArrayList<String>>() {});
            for (String aClass : classes) {
                MLFlowModelVersionInfo.ClassLabel label = new MLFlowModelVersionInfo.ClassLabel();
                label.label = aClass;
                classLabels.add(label);
            }
            modelVersionInfo.classLabels = classLabels;
        }
    }

    /**
     * Loads the run with models, picks the requested model, and splits its artifact URI into
     * folder id and path for deployment.
     */
    public @NonNull RunDeploymentInfo getRunDeploymentInfo(String projectKey, String runId, MLFlowModelVersionInfo modelVersionInfo, String modelName,
                                                           boolean useInferenceInfo) throws SQLException, NotFoundException {

        Run run = getRun(projectKey, runId, true);
        com.daltetra.dip.experimenttracking.Model model = resolveModel(run, modelName);
        String artifactURI = getModelArtifactUri(projectKey, model, run);
        ArtifactUriParts artifactURIParts = parseArtifactUri(artifactURI);
        String folderId = artifactURIParts.folderId;
        String path = artifactURIParts.path;

        // modelVersionInfo is only changed when inference info is requested.
        if (useInferenceInfo) {
            retrieveInferenceInfo(run, modelVersionInfo);
        }

        // Logged models keep artifactPath as the model name and the path as is.
        String modelSubfolder = null;
        modelName = model.artifactPath;
        if (model instanceof LegacyModel) {
            modelSubfolder = model.artifactPath;
            modelName = "";
            // A legacy model's artifact path becomes a subfolder: path
            // "experiments/E/runs/R/artifacts" with "model" gives ".../artifacts/model", and the
            // model name becomes empty.
            path = StringUtil.isNotBlank(modelSubfolder) ? (path + "/" + modelSubfolder) : path;
        }

        MLflowOrigin origin = new MLflowOrigin(run.info.experimentId, runId, artifactURI, modelSubfolder, modelName);

        return new RunDeploymentInfo(folderId, path, origin);
    }

    /**
     * Folder id, path inside that folder, and the origin record of the deployed model.
     */
    public record RunDeploymentInfo(String folderId, String path, MLflowOrigin origin) {}

    private ArtifactUriParts parseArtifactUri(String artifactURI) {
        // split on dss-managed-folder://
        String uriWithoutPrefix = artifactURI.split("//", 2)[1];
        // split on first "/"
        String[] parts = uriWithoutPrefix.split("/", 2);
        String folderId = parts[0];
        // A URI naming only the folder gives an empty path.
        String path = parts.length > 1 ? parts[1] : "";
        return new ArtifactUriParts(folderId, path);
    }

    /**
     * Folder id and path within it, as split by parseArtifactUri.
     */
    private record ArtifactUriParts(String folderId, String path) {}

    /**
     * Tries a strict parse first; on a parse error the file is read again as raw JSON and patched,
     * and only if something was patched is it turned back into text and parsed again, otherwise
     * the original error is rethrown.
     */
    public ExperimentTrackingExportData parseExperimentTrackingExportDataWithLegacySupport(File file) throws IOException {
        try {
            return JSON.parseFile(file, ExperimentTrackingExportData.class);
        } catch (JsonParseException e) {
            JsonObject rawData = JSON.parseFile(file, JsonObject.class);
            boolean normalized = normalizeLegacyExperimentTrackingTypes(rawData);
            if (!normalized) {
                throw e;
            }
            logger.info("Detected legacy experiment-tracking export format.");
            return JSON.parse(JSON.json(rawData), ExperimentTrackingExportData.class);
        }
    }

    /**
     * Walks runs[].data and skips non-object entries; returns true when at least one param or tag
     * was given a type.
     */
    private boolean normalizeLegacyExperimentTrackingTypes(JsonObject root) {
        if (root == null || !root.has("runs") || !root.get("runs").isJsonArray()) {
            return false;
        }
        boolean normalized = false;
        JsonArray runs = root.getAsJsonArray("runs");
        for (JsonElement runElement : runs) {
            if (!runElement.isJsonObject()) {
                continue;
            }
            JsonObject run = runElement.getAsJsonObject();
            if (!run.has("data") || !run.get("data").isJsonObject()) {
                continue;
            }
            JsonObject runData = run.getAsJsonObject("data");
            // |= does not short-circuit, so both arrays are processed for every run even after one
            // is patched.
            normalized |= ensurePolymorphicType(runData, "runParams", "run_param");
            normalized |= ensurePolymorphicType(runData, "runTags", "run_tag");
        }
        return normalized;
    }

    /**
     * Adds the expected "type" to each object entry that has none; entries that already carry any
     * type are left alone.
     */
    private boolean ensurePolymorphicType(JsonObject parent, String arrayField, String expectedType) {
        if (!parent.has(arrayField) || !parent.get(arrayField).isJsonArray()) {
            return false;
        }
        boolean normalized = false;
        JsonArray entries = parent.getAsJsonArray(arrayField);
        for (JsonElement entryElement : entries) {
            if (!entryElement.isJsonObject()) {
                continue;
            }
            JsonObject entry = entryElement.getAsJsonObject();
            if (!entry.has("type")) {
                entry.addProperty("type", expectedType);
                normalized = true;
            }
        }
        return normalized;
    }
}
