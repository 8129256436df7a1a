/*
 * Creates a prediction ML task for one target column of a dataset in the context project and
 * returns the ids of the new analysis and ML task. execute first trims and checks the request,
 * then opens a write transaction. Inside it, execute checks WRITE_CONF, confirms the target is a
 * schema column, creates an analysis and reads its core params, then commits. Outside the
 * transaction it asks PredictionService to create the task and guess its settings, then polls the
 * task status every 500 ms until guessing stops. The lifecycle messages, updated-object list and
 * tracking event are all built from the returned ids.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTaskStatus;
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

public class CobuildMLCreatePredictionMLTaskTool extends CobuildTool<CobuildMLCreatePredictionMLTaskTool.Request, CobuildMLUtilsService.MLTaskIdResult> {

    public static final String TOOL_NAME = "create_prediction_ml_task";
    /**
     * Tool metadata: the only privilege required is WRITE_CONF, the user profile must allow Visual
     * ML, and the permission group is "edit_project". buildHandler returns a fresh tool instance
     * on each call.
     */
    public static final CobuildToolMeta<Request,CobuildMLUtilsService.MLTaskIdResult> META = new CobuildToolMeta<Request,CobuildMLUtilsService.MLTaskIdResult>() {

        @Override public String toolName() { return TOOL_NAME; }

        @Override public String description() { return "Creates a new prediction ML task from an input dataset and target variable using default Visual ML settings."; }

        @Override public Class<Request> requestClass() { return Request.class; }

        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayVisualML);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The group is the same for every request, so the request may be null here.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override public CobuildTool<Request,CobuildMLUtilsService.MLTaskIdResult> buildHandler() {
            return new CobuildMLCreatePredictionMLTaskTool();
        }
    };

    public record Request(
        @JsonSchemaDoc("Input dataset smart name.")
        @NotBlank String inputDataset,

        @JsonSchemaDoc("Target column to predict.")
        @NotBlank String targetVariable
    ) { }

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private PredictionService predictionService;
    @Autowired private CobuildAbortHooks abortHooks;

    /**
     * The dataset links are written as DATASET:projectKey.inputDataset, which assumes the dataset
     * is in the context project. That matches execute, which looks the dataset up only there.
     */
    @Override public Optional<LifecycleActivities<CobuildMLUtilsService.MLTaskIdResult>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.ML_CREATE_PREDICTION_ML_TASK.STARTED",
                "**Creating** prediction ML task for %s on [%s](DATASET:%s.%s)".formatted(
                    request.targetVariable(),
                    request.inputDataset(),
                    context.projectKey(),
                    request.inputDataset()
                ),
                "target", request.targetVariable(),
                "dataset", request.inputDataset(),
                "projectKey", context.projectKey()
            ),
            result -> translate(context, "COBUILD.ACTIVITY.ML_CREATE_PREDICTION_ML_TASK.COMPLETED",
                "**Created** prediction ML task %s in analysis %s for %s on [%s](DATASET:%s.%s)".formatted(
                    result.mlTaskId(),
                    result.analysisId(),
                    request.targetVariable(),
                    request.inputDataset(),
                    context.projectKey(),
                    request.inputDataset()
                ),
                "mlTask", result.mlTaskId(),
                "analysis", result.analysisId(),
                "target", request.targetVariable(),
                "dataset", request.inputDataset(),
                "projectKey", context.projectKey()
            )
        );
    }

    /**
     * Only the analysis is reported as created; the ML task lives inside it and is not listed as a
     * separate object.
     */
    @Override public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, CobuildMLUtilsService.MLTaskIdResult result) {
        return List.of(
            CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.ANALYSIS, result.analysisId()))
        );
    }

    @Override public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, CobuildMLUtilsService.MLTaskIdResult result) {
        var params = new JsonObject();
        // The event carries a hash of the analysis id, not the id itself.
        params.addProperty("analysish", CobuildToolUtils.dkuHashCode(result.analysisId()));
        return new CobuildWt1Event("cobuild-prediction-mltask-create", params);
    }

    @Override public CobuildMLUtilsService.MLTaskIdResult execute(ToolExecutionContext context, Request request) throws Exception {
        // trimToNull maps whitespace-only input to null so the checks below reject it; for example
        // "  price " becomes "price".
        var inputDataset = StringUtils.trimToNull(request.inputDataset());
        var targetVariable = StringUtils.trimToNull(request.targetVariable());
        Preconditions.checkArgument(inputDataset != null, "Missing inputDataset");
        Preconditions.checkArgument(targetVariable != null, "Missing targetVariable");

        // Declared outside the try block so the committed core params are still available to
        // createAndGuess_NT and MLTaskLoc after the transaction closes.
        AnalysisCoreParams analysisCoreParams = null;
        var analysisName = "Cobuild prediction model for " + targetVariable + " on " + inputDataset;
        try (var transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The dataset name is resolved in the context project only; a PROJECT.NAME form is not
            // parsed here.
            var dataset = datasetAccessService.getMandatoryUnsafe(context.projectKey(), inputDataset);
            // The target is validated before the analysis is created, so a missing column throws
            // without creating an analysis.
            if (dataset.getSchema().getColumn(targetVariable) == null) {
                throw new IllegalArgumentException("Invalid target variable '" + targetVariable + "', not present in dataset " + inputDataset);
            }

            var analysisId = analysisCRUDService.create(context.projectKey(), inputDataset, analysisName);
            analysisCoreParams = analysisCRUDService.getCoreMandatory(context.projectKey(), analysisId);
            // The commit comes before the _NT call below, which runs outside this transaction and
            // works from the analysis params read above.
            transaction.commit("created analysis for prediction task on " + inputDataset);
        }

        // Builds the task with the PY_MEMORY backend and the DEFAULT guess policy and returns its
        // id. The loop below then waits for the settings guess to finish.
        var mlTaskId = predictionService.createAndGuess_NT(
            context.authCtx(),
            analysisCoreParams,
            targetVariable,
            null,
            null,
            MLTask.BackendType.PY_MEMORY,
            null,
            PredictionGuessPolicy.DEFAULT,
            null,
            null,
            null,
            null
        );

        var loc = new MLTaskLoc(context.projectKey(), analysisCoreParams.id, mlTaskId);
        // The abort hook for this task location stays pushed for the whole polling loop and is
        // closed when the loop returns or throws.
        try (var ignored = abortHooks.pushMLTaskHook(loc)) {
            // Poll until the settings guess is done
            while (true) {
                PredictionMLTaskStatus status = predictionService.getMLTaskStatus_NT(loc);
                // guessing=false means the guess has finished. A BROKEN state is turned into an
                // exception carrying the guess error's detailed message, and any other state
                // returns the ids.
                if (!status.guessing) {
                    if (status.guessStatus.state == GuessStatus.GuessState.BROKEN) {
                        throw new IllegalStateException("Failed to create prediction ML task: " + status.guessStatus.error.detailedMessage);
                    }
                    return new CobuildMLUtilsService.MLTaskIdResult(analysisCoreParams.id, mlTaskId);
                }
                // The loop has no timeout. It ends only when guessing stops, or when an exception
                // is raised, including an interrupt during the sleep.
                Thread.sleep(500L);
            }
        }
    }
}
