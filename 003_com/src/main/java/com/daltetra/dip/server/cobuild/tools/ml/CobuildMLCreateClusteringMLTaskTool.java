/*
 * Creates a clustering ML task for the agent on a dataset of the current project. In one write
 * transaction it checks permission, verifies the dataset, creates a new analysis and commits.
 * Outside the transaction it asks the clustering service to create a task with the in-memory
 * Python backend and the KMEANS guess policy. It then polls the task status until guessing ends,
 * with an abort hook registered meanwhile. The analysis and task ids are returned; the analysis is
 * reported as a created object, and its hashed id is sent in the analytics event.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLCreateClusteringMLTaskTool extends CobuildTool<CobuildMLCreateClusteringMLTaskTool.Request, CobuildMLUtilsService.MLTaskIdResult> {

    public static final String TOOL_NAME = "create_clustering_ml_task";

    public record Request(
            @JsonSchemaDoc("Input dataset ref")
            @NotBlank String inputDataset
    ) {}

    /**
     * Requires WRITE_CONF and a Visual ML-capable profile. The permission group is "edit_project"
     * whatever the request contains.
     */
    public static final CobuildToolMeta<Request, CobuildMLUtilsService.MLTaskIdResult> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() {
            return "Creates a new clustering ML task from an input dataset using default Visual ML settings.";
        }

        @Override public Class<Request> requestClass() { return Request.class; }

        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayVisualML);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override public CobuildTool<Request, CobuildMLUtilsService.MLTaskIdResult> buildHandler() {
            return new CobuildMLCreateClusteringMLTaskTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private ClusteringService clusteringService;
    @Autowired private CobuildAbortHooks abortHooks;

    /**
     * The link target combines the project key and the dataset name, for example
     * "DATASET:PROJ.orders". The completion message also names the new task and analysis ids.
     */
    @Override
    public Optional<LifecycleActivities<CobuildMLUtilsService.MLTaskIdResult>> getLifecycleActivities(ToolExecutionContext ctx, Request request) {
        return createDescriptionLifecycle(
                translate(ctx, "COBUILD.ACTIVITY.ML_CREATE_CLUSTERING_ML_TASK.STARTED",
                          "**Creating** clustering ML task on [%s](DATASET:%s.%s)".formatted(request.inputDataset(), ctx.projectKey(), request.inputDataset()),
                          "dataset", request.inputDataset(),
                          "projectKey", ctx.projectKey()),
                result -> translate(ctx, "COBUILD.ACTIVITY.ML_CREATE_CLUSTERING_ML_TASK.COMPLETED",
                                    "**Created** clustering ML task %s in analysis %s on [%s](DATASET:%s.%s)".formatted(result.mlTaskId(), result.analysisId(), request.inputDataset(), ctx.projectKey(), request.inputDataset()),
                                    "mlTask", result.mlTaskId(),
                                    "analysis", result.analysisId(),
                                    "dataset", request.inputDataset(),
                                    "projectKey", ctx.projectKey()));
    }

    /**
     * Only the analysis is reported as a created taggable object; the ML task inside it is not
     * listed separately.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext ctx, CobuildMLUtilsService.MLTaskIdResult result) {
        return List.of(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(ctx.projectKey(), ITaggingService.TaggableType.ANALYSIS, result.analysisId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request request, CobuildMLUtilsService.MLTaskIdResult result) {
        // The analysis id goes through `CobuildToolUtils.dkuHashCode` before being attached, so
        // the event carries a hash rather than the raw id.
        var params = new JsonObject();
        params.addProperty("analysish", CobuildToolUtils.dkuHashCode(result.analysisId()));
        return new CobuildWt1Event("cobuild-clustering-mltask-create", params);
    }

    @Override
    public CobuildMLUtilsService.MLTaskIdResult execute(ToolExecutionContext ctx, Request request) throws Exception {
        String inputDatasetName;
        AnalysisCoreParams analysisCoreParams = null;

        // `trimToNull` turns an all-whitespace name into null, so the precondition below rejects
        // it with an `IllegalArgumentException`. Surrounding spaces are stripped from a valid
        // name.
        inputDatasetName = StringUtils.trimToNull(request.inputDataset());

        Preconditions.checkArgument(inputDatasetName != null, "Missing inputDataset");
        // For input "orders" this gives "Cobuild clustering model on orders".
        String analysisName = "Cobuild clustering model on " + inputDatasetName;

        // Create the analysis in a transaction
        try (var transaction = transactionService.beginWriteAsLoggedInUser(ctx.authCtx())) {
            projectsService.checkPerm(ctx.authCtx(), ctx.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Validate dataset exists
            Dataset dataset = datasetAccessService.getMandatoryUnsafe(ctx.projectKey(), inputDatasetName);
            Preconditions.checkArgument(dataset != null, "Dataset '%s' not found", inputDatasetName);

            // Create a new analysis
            final var analysisId = analysisCRUDService.create(ctx.projectKey(), inputDatasetName, analysisName);
            // The core params are read back inside the transaction. Their id is what the task
            // creation and the returned result use after the transaction is closed.
            analysisCoreParams = analysisCRUDService.getCoreMandatory(ctx.projectKey(), analysisId);
            // Commit must happen before the transaction closes. Otherwise the analysis the
            // following task creation refers to would not be persisted.
            transaction.commit("created analysis for clustering task on %s".formatted(inputDatasetName));

        }

        // Task creation runs outside the write transaction. Passing null for the fourth argument
        // leaves that parameter to the clustering service.
        String mlTaskId = clusteringService.createAndGuess_NT(ctx.authCtx(), analysisCoreParams, MLTask.BackendType.PY_MEMORY, null, ClusteringGuessPolicy.KMEANS);
        MLTaskLoc loc = new MLTaskLoc(ctx.projectKey(), analysisCoreParams.id, mlTaskId);

        // The hook is registered with the task location for exactly as long as polling runs, and
        // is released by try-with-resources even when polling throws.
        try (var ignored = this.abortHooks.pushMLTaskHook(loc)) {
            // Polls every 500 ms with no deadline of its own. The loop ends when guessing stops,
            // when a BROKEN guess state raises an exception, or when an interrupt during the sleep
            // propagates.
            while (true) {
                var status = this.clusteringService.getMLTaskStatus_NT(loc);
                if (!status.guessing) {
                    // A null guess status or any non-BROKEN state counts as success.
                    if (status.guessStatus != null && status.guessStatus.state == GuessStatus.GuessState.BROKEN) {
                        throw new IllegalStateException("Failed to create clustering ML task: " + status.guessStatus.error.detailedMessage);
                    }
                    break;
                }
                Thread.sleep(500);
            }
        }
        return new CobuildMLUtilsService.MLTaskIdResult(analysisCoreParams.id, mlTaskId);
    }
}
