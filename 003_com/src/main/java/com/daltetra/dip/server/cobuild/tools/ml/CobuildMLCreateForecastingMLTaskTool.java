/*
 * Creates a time-series forecasting ML task for a dataset and returns the IDs of the new analysis
 * and task. The Request record trims and checks its own fields, and execute checks them again
 * before it opens a write transaction. Inside that transaction it checks the project permission,
 * checks the named columns against the dataset schema, creates an analysis and commits. After the
 * commit it asks PredictionService to create and guess the task, then polls the task status every
 * 500 ms under an abort hook until guessing ends. The other overrides build the activity text, the
 * created-object reference and an event from the request and result.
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
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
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
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLCreateForecastingMLTaskTool extends CobuildTool<CobuildMLCreateForecastingMLTaskTool.Request, CobuildMLUtilsService.MLTaskIdResult> {

    public static final String TOOL_NAME = "create_forecasting_ml_task";

    public static record Request(
        @JsonSchemaDoc("Input dataset smart name.")
        @NotBlank String inputDataset,
        @JsonSchemaDoc("Time column")
        @NotBlank String timeVariable,
        @JsonSchemaDoc("Target column to predict.")
        @NotBlank String targetVariable,
        @JsonSchemaDoc("Optional series-identifier columns, e.g. [store, product]. Each distinct combination identifies a time series. Omit or pass an empty list for a single series.")
        @Nullable List<@NotBlank String> timeseriesIdentifiers
    ) {
        // Trims identifiers; blank ones become null so the element constraint rejects them
        public Request {
            // Only a non-null list is rewritten, so a null list stays null. For example, [" store
            // ", "", "product"] becomes ["store", null, "product"], and the null element then
            // fails the @NotBlank element constraint.
            if (timeseriesIdentifiers != null) {
                timeseriesIdentifiers = timeseriesIdentifiers.stream()
                        .map(StringUtils::trimToNull)
                        .collect(Collectors.toList());
            }
        }

        @JsonIgnore
        @AssertTrue(message = "timeseriesIdentifiers must not contain duplicates.")
        public boolean isUniqueTimeseriesIdentifiersValid() {
            // Compares the set size with the list size. For ["store", "store"] the set has 1
            // element and the list has 2, so this returns false. Null elements are values for
            // HashSet too, so two blank entries also count as duplicates.
            return timeseriesIdentifiers == null || new HashSet<>(timeseriesIdentifiers).size() == timeseriesIdentifiers.size();
        }

        @JsonIgnore
        @AssertTrue(message = "timeseriesIdentifiers must not include the time column or the target column.")
        public boolean isTimeseriesIdentifiersRolesValid() {
            // The constructor trims only the identifiers, so the time and target names are trimmed
            // here before comparing. A timeVariable of " date " still matches "date" in the list.
            // The match is case-sensitive because List.contains uses equals.
            return timeseriesIdentifiers == null
                    || (!timeseriesIdentifiers.contains(StringUtils.trimToNull(timeVariable))
                    && !timeseriesIdentifiers.contains(StringUtils.trimToNull(targetVariable)));
        }
    }

    /**
     * Static descriptor the framework reads. buildHandler returns a new handler object on each
     * call.
     */
    public static final CobuildToolMeta<Request, CobuildMLUtilsService.MLTaskIdResult> META = new CobuildToolMeta<Request, CobuildMLUtilsService.MLTaskIdResult>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Creates a new ML forecasting ML task from an input dataset, time variable, target variable and optional time series identifier columns";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // WRITE_CONF is also checked again inside the write transaction in execute.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user's licensed profile must have its mayVisualML flag set.
            return List.of(profile -> profile.mayVisualML);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, CobuildMLUtilsService.MLTaskIdResult> buildHandler() {
            return new CobuildMLCreateForecastingMLTaskTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private PredictionService predictionService;
    @Autowired private CobuildAbortHooks abortHooks;

    @Override
    public Optional<LifecycleActivities<CobuildMLUtilsService.MLTaskIdResult>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The started text uses only the request. The completed text also uses the result's task
        // and analysis IDs. Each message gives a translation key, a fallback text and named
        // parameters, and the dataset link has the form DATASET:projectKey.dataset.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.ML_CREATE_FORECASTING_ML_TASK.STARTED", "**Creating** forecasting ML task for %s on [%s](DATASET:%s.%s)".formatted(request.targetVariable(), request.inputDataset(), context.projectKey(), request.inputDataset()),
                        "target", request.targetVariable(), "dataset", request.inputDataset(), "projectKey", context.projectKey()),
                result -> translate(context, "COBUILD.ACTIVITY.ML_CREATE_FORECASTING_ML_TASK.COMPLETED", "**Created** forecasting ML task %s in analysis %s for %s on [%s](DATASET:%s.%s)".formatted(result.mlTaskId(), result.analysisId(), request.targetVariable(), request.inputDataset(), context.projectKey(), request.inputDataset()),
                        "mlTask", result.mlTaskId(), "analysis", result.analysisId(), "target", request.targetVariable(), "dataset", request.inputDataset(), "projectKey", context.projectKey()));
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, CobuildMLUtilsService.MLTaskIdResult result) {
        // Reports the analysis as the created object, not the ML task, which is created inside
        // that analysis.
        return List.of(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.ANALYSIS, result.analysisId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, CobuildMLUtilsService.MLTaskIdResult result) {
        JsonObject params = new JsonObject();
        // The event carries a hash of the analysis ID under the key "analysish", not the ID
        // itself.
        params.addProperty("analysish", CobuildToolUtils.dkuHashCode(result.analysisId()));
        return new CobuildWt1Event("cobuild-forecasting-mltask-create", params);
    }

    @Override
    public CobuildMLUtilsService.MLTaskIdResult execute(ToolExecutionContext context, Request request) throws Exception {
        // trimToNull maps null and whitespace-only values to null, so each checkArgument fails
        // with IllegalArgumentException when its field is missing or blank.
        String inputDataset = StringUtils.trimToNull(request.inputDataset());
        String timeVariable = StringUtils.trimToNull(request.timeVariable());
        String targetVariable = StringUtils.trimToNull(request.targetVariable());
        Preconditions.checkArgument(inputDataset != null, "Missing inputDataset");
        Preconditions.checkArgument(timeVariable != null, "Missing timeVariable");
        Preconditions.checkArgument(targetVariable != null, "Missing targetVariable");

        // An empty list becomes null, so createAndGuess_NT receives null both when the list is
        // omitted and when it is empty.
        List<String> timeseriesIdentifiers = request.timeseriesIdentifiers();
        if (timeseriesIdentifiers != null && timeseriesIdentifiers.isEmpty()) {
            timeseriesIdentifiers = null;
        }

        // Declared outside the try block because it is needed after the transaction closes.
        AnalysisCoreParams analysisCoreParams = null;
        String analysisName = "Cobuild forecasting model for " + targetVariable + " on " + inputDataset;
        // The permission check, schema checks and analysis creation all run in one write
        // transaction. A check that throws leaves the try block before commit is reached.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Columns are checked in this order: time column, then target column, then each
            // identifier. The first column that is missing throws CobuildToolValidationException.
            Schema schema = datasetAccessService.getMandatoryUnsafe(context.projectKey(), inputDataset).getSchema();
            if (!schema.hasColumn(timeVariable)) {
                throw new CobuildToolValidationException("Invalid time variable '" + timeVariable + "', not present in dataset " + inputDataset);
            }
            if (!schema.hasColumn(targetVariable)) {
                throw new CobuildToolValidationException("Invalid target variable '" + targetVariable + "', not present in dataset " + inputDataset);
            }
            if (timeseriesIdentifiers != null) {
                for (String identifier : timeseriesIdentifiers) {
                    if (!schema.hasColumn(identifier)) {
                        throw new CobuildToolValidationException("Invalid time series identifier column '" + identifier + "', not present in dataset " + inputDataset);
                    }
                }
            }

            // create returns the new analysis ID. The core params are then loaded because the
            // prediction service needs them below.
            String analysisId = analysisCRUDService.create(context.projectKey(), inputDataset, analysisName);
            analysisCoreParams = analysisCRUDService.getCoreMandatory(context.projectKey(), analysisId);

            transaction.commit("created analysis for forecasting task on %s".formatted(inputDataset));
        }

        // Runs after the commit, outside the transaction, so the committed analysis stays even if
        // this call or the polling below throws. The target goes in the single-target slot with no
        // multi-target list, together with the in-memory Python backend, the time-series guess
        // policy and forecast type, the time column and the series identifiers.
        String mlTaskId = predictionService.createAndGuess_NT(context.authCtx(), analysisCoreParams,
                targetVariable,
                null,
                null,
                MLTask.BackendType.PY_MEMORY,
                null,
                PredictionGuessPolicy.TIMESERIES_DEFAULT,
                PredictionMLTask.PredictionType.TIMESERIES_FORECAST,
                timeVariable,
                timeseriesIdentifiers,
                null);
        // Identifies the new task for both the status polling and the abort hook.
        MLTaskLoc loc = new MLTaskLoc(context.projectKey(), analysisCoreParams.id, mlTaskId);
        // Poll until the guess of the new ML task is done
        try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushMLTaskHook(loc)) {
            while (true) {
                PredictionMLTaskStatus status = predictionService.getMLTaskStatus_NT(loc);
                // The loop ends only once guessing is false: a BROKEN guess state throws with its
                // detailed message, and any other state returns. There is no iteration limit.
                if (!status.guessing) {
                    if (status.guessStatus.state == GuessStatus.GuessState.BROKEN) {
                        throw new IllegalStateException("Failed to create forecasting ML task: " + status.guessStatus.error.detailedMessage);
                    }
                    break;
                }
                // An InterruptedException from the sleep leaves the method through its throws
                // clause.
                Thread.sleep(500);
            }
        }

        return new CobuildMLUtilsService.MLTaskIdResult(analysisCoreParams.id, mlTaskId);
    }
}
