/*
 * Creates a multi-target regression ML task on a dataset and returns the new analysis and task
 * IDs. execute trims the target list, rejects blank entries, removes duplicates, sorts the rest
 * and requires at least two targets. In one write transaction it then checks the permission and
 * the target columns, creates an analysis and commits. After that it has PredictionService create
 * and guess the task with the target list and polls every 500 ms under an abort hook until
 * guessing ends.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTaskStatus;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.futures.FutureAborter;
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
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLCreateMultiTargetPredictionMLTaskTool
        extends CobuildTool<CobuildMLCreateMultiTargetPredictionMLTaskTool.Request, CobuildMLUtilsService.MLTaskIdResult> {

    public static final String TOOL_NAME = "create_multi_target_prediction_ml_task";

    public static record Request(
        @JsonSchemaDoc("Input dataset smart name.")
        @NotBlank String inputDataset,
        @JsonSchemaDoc("Target columns to predict. At least 2 distinct numerical columns are required.")
        @NotEmpty List<String> multiTargetVariables
    ) {
    }

    /**
     * Same privilege, profile and permission-group rules as the forecasting tool. buildHandler
     * returns a new handler on each call.
     */
    public static final CobuildToolMeta<Request, CobuildMLUtilsService.MLTaskIdResult> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Creates a new multi-target prediction ML task, predicting at least 2 target variables of an input dataset with a single model, using default Visual ML settings. Currently only numerical targets are supported: the created task performs multi-target regression.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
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

        @Override
        public CobuildTool<Request, CobuildMLUtilsService.MLTaskIdResult> buildHandler() {
            return new CobuildMLCreateMultiTargetPredictionMLTaskTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private PredictionService predictionService;
    @Autowired private CobuildAbortHooks abortHooks;

    @Override
    public Optional<LifecycleActivities<CobuildMLUtilsService.MLTaskIdResult>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // Joins the targets as the request gives them, untrimmed and unsorted. For example, ["b",
        // "a"] shows as "b, a" even though execute uses ["a", "b"].
        String targets = String.join(", ", request.multiTargetVariables());
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.ML_CREATE_MULTI_TARGET_PREDICTION_ML_TASK.STARTED", "**Creating** multi-target regression ML task for %s on %s".formatted(targets, request.inputDataset()),
                        "targets", targets, "dataset", request.inputDataset()),
                result -> translate(context, "COBUILD.ACTIVITY.ML_CREATE_MULTI_TARGET_PREDICTION_ML_TASK.COMPLETED", "**Created** multi-target regression ML task for %s on %s".formatted(targets, request.inputDataset()),
                        "targets", targets, "dataset", request.inputDataset()));
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, CobuildMLUtilsService.MLTaskIdResult result) {
        // The created object reported is the analysis that holds the new task.
        return List.of(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.ANALYSIS, result.analysisId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, CobuildMLUtilsService.MLTaskIdResult result) {
        JsonObject params = new JsonObject();
        params.addProperty("analysish", CobuildToolUtils.dkuHashCode(result.analysisId()));
        return new CobuildWt1Event("cobuild-multitarget-prediction-mltask-create", params);
    }

    @Override
    public CobuildMLUtilsService.MLTaskIdResult execute(ToolExecutionContext context, Request request) throws Exception {
        String inputDataset = StringUtils.trimToNull(request.inputDataset());
        // A null list becomes an empty list rather than causing a NullPointerException. The blank
        // check passes on an empty list, because allMatch is true for empty input, and the size
        // check then rejects it.
        List<String> targetVariables = request.multiTargetVariables() == null
                ? new ArrayList<>()
                : request.multiTargetVariables().stream()
                        .map(StringUtils::trimToNull)
                        .collect(Collectors.toCollection(ArrayList::new));
        Preconditions.checkArgument(inputDataset != null, "Missing inputDataset");
        // trimToNull has already turned whitespace-only entries into null, and isNotBlank(null) is
        // false, so any blank entry fails here.
        Preconditions.checkArgument(targetVariables.stream().allMatch(StringUtils::isNotBlank), "Blank target variable");
        // Duplicates are removed after trimming, then the list is sorted. For example, [" y", "x",
        // "y"] becomes ["y", "x", "y"], then ["x", "y"], and passes with size 2. ["a", "a "]
        // collapses to ["a"] and fails. Sorting makes the analysis name and the target order the
        // same whatever order the input had.
        targetVariables = targetVariables.stream().distinct().sorted().collect(Collectors.toCollection(ArrayList::new));
        Preconditions.checkArgument(targetVariables.size() >= 2,
                "At least 2 distinct target variables must be provided for a multi-target regression");

        AnalysisCoreParams analysisCoreParams = null;
        String analysisName = "Cobuild multi-target regression model for " + String.join(", ", targetVariables) + " on " + inputDataset;
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Each target is looked up by exact name. A missing column throws
            // IllegalArgumentException before any analysis is created.
            Dataset dataset = datasetAccessService.getMandatoryUnsafe(context.projectKey(), inputDataset);
            for (String targetVariable : targetVariables) {
                if (dataset.getSchema().getColumn(targetVariable) == null) {
                    throw new IllegalArgumentException("Invalid target variable '" + targetVariable + "', not present in dataset " + inputDataset);
                }
            }

            // The analysis is committed before the ML task exists, so a failure in the guess steps
            // below leaves it in place.
            String analysisId = analysisCRUDService.create(context.projectKey(), inputDataset, analysisName);
            analysisCoreParams = analysisCRUDService.getCoreMandatory(context.projectKey(), analysisId);

            transaction.commit("created analysis for multi-target regression task on " + inputDataset);
        }

        // No single target is given here; the sorted list goes in the multi-target slot, with the
        // in-memory Python backend, the multi-target guess policy and regression type, and no time
        // column or series identifiers.
        String mlTaskId = predictionService.createAndGuess_NT(context.authCtx(), analysisCoreParams,
                null,
                targetVariables,
                null,
                MLTask.BackendType.PY_MEMORY,
                null,
                PredictionGuessPolicy.MULTI_TARGET_DEFAULT,
                PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION,
                null,
                null,
                null);
        MLTaskLoc loc = new MLTaskLoc(context.projectKey(), analysisCoreParams.id, mlTaskId);
        // Poll until the guess of the new ML task is done
        try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushMLTaskHook(loc)) {
            while (true) {
                PredictionMLTaskStatus status = predictionService.getMLTaskStatus_NT(loc);
                // A BROKEN guess throws with the detailed error message. Any other finished state
                // leaves the loop, and there is no limit on the number of polls.
                if (!status.guessing) {
                    if (status.guessStatus.state == GuessStatus.GuessState.BROKEN) {
                        throw new IllegalStateException("Failed to create multi-target regression ML task: " + status.guessStatus.error.detailedMessage);
                    }
                    break;
                }
                Thread.sleep(500);
            }
        }

        // The analysis ID comes from the core params loaded inside the transaction.
        return new CobuildMLUtilsService.MLTaskIdResult(analysisCoreParams.id, mlTaskId);
    }
}
