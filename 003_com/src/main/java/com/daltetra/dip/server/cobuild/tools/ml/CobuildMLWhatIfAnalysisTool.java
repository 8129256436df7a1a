/*
 * Scores one hand-built record against a model and returns its prediction, plus an explanation
 * when a method is requested. execute rejects empty feature values, parses the model ID and checks
 * access by model type, and refuses multi-target prediction models. It then builds explanation
 * parameters and submits the record as a single-row interactive computation. While waiting for the
 * asynchronous result, it registers an abort hook on the job so the computation can be aborted
 * with the tool. The "score" and "explanation" fields are read from the serialized first result
 * and returned, each null when absent.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelParams;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelResponse;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelService;
import com.daltetra.dip.analysis.ml.prediction.flow.IndividualExplanationParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionCoreParams;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLWhatIfAnalysisTool extends CobuildTool<CobuildMLWhatIfAnalysisTool.Request, CobuildMLWhatIfAnalysisTool.Result> {

    public static final String TOOL_NAME = "what_if_ml_model";
    /**
     * Used only when the request leaves nExplanations null.
     */
    private static final int DEFAULT_N_EXPLANATIONS = 10;

    public static final CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Runs a single-record what-if analysis for a model and returns both the prediction and its explanation";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayVisualML);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLWhatIfAnalysisTool();
        }
    };

    /**
     * explanationMethod is copied as-is into the computation parameters, null included;
     * nExplanations may be null and then falls back to the default.
     */
    public record Request(
            @JsonSchemaDoc("Full model id, either a MLTask model id or a saved model id") @NotBlank String fullModelId,
            @JsonSchemaDoc("Feature values for a single record to score") @NotNull Map<String, Object> featureValues,
            @JsonSchemaDoc("Maximum number of explanations to return. Defaults to 10.") @Nullable Integer nExplanations,
            @JsonSchemaDoc("Optional: explanation method (ICE or SHAP). If not provided, explanations are not computed.") IndividualExplanationParams.@Nullable ExplanationsMethod explanationMethod
    ) {
    }

    /**
     * Either field is null when the serialized computation result lacks the matching key.
     */
    public record Result(
            @Nullable JsonElement prediction,
            @Nullable JsonElement explanation
    ) {
    }

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private InteractiveModelService interactiveModelService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private CobuildAbortHooks abortHooks;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Gives both a start and a completion message; the completion message ignores the result
        // and repeats only the model ID.
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.ML_WHAT_IF_ANALYSIS.STARTED",
                        "**Running** what-if analysis for model %s".formatted(request.fullModelId()),
                        "model", request.fullModelId()),
                result -> translate(context,
                        "COBUILD.ACTIVITY.ML_WHAT_IF_ANALYSIS.COMPLETED",
                        "**Ran** what-if analysis for model %s".formatted(request.fullModelId()),
                        "model", request.fullModelId()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The model ID is sent only as a hash, under "fullModelh".
        params.addProperty("fullModelh", CobuildToolUtils.dkuHashCode(request.fullModelId()));
        return new CobuildWt1Event("cobuild-analysis-whatif", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // A null or empty map is rejected before the model ID is parsed or any permission is
        // checked.
        if (request.featureValues() == null || request.featureValues().isEmpty()) {
            throw new IllegalArgumentException("featureValues must contain at least one feature");
        }
        // The feature map becomes the one JSON record that is scored.
        JsonObject record = JSON.toJsonElement(request.featureValues()).getAsJsonObject();
        FullModelId fullModelId = authorizeAndParseModelId(context, request.fullModelId());
        // This check runs after authorization, so a caller without access gets the permission
        // failure rather than this message.
        if (fullModelId.getResolvedCoreParams() instanceof ResolvedMultiTargetPredictionCoreParams) {
            throw new IllegalArgumentException("What-if analysis is not supported for multi-target regression models");
        }
        InteractiveModelParams.ExplanationsParams params = new InteractiveModelParams.ExplanationsParams();
        // Always set, so the preparation script is applied to the submitted record.
        params.applyPreparationScript = true;
        // null gives 10, 3 gives 3; no other bounds are applied here, so zero or negative values
        // are passed through.
        params.nExplanations = request.nExplanations() == null ? DEFAULT_N_EXPLANATIONS : request.nExplanations();
        params.explanationMethod = request.explanationMethod();
        InteractiveModelResponse.InteractiveModelResult result = computeSingleRecord(context, fullModelId, params, record);
        // The typed result is serialized so its fields can be picked by name without depending on
        // its Java accessors.
        JsonObject resultJson = JSON.toJsonElement(result).getAsJsonObject();
        return new Result(
                resultJson.has("score") ? resultJson.get("score") : null,
                resultJson.has("explanation") ? resultJson.get("explanation") : null
        );
    }

    /**
     * Parses the ID first, so a malformed ID fails before any transaction opens, then checks
     * access inside a read transaction and returns the parsed ID for reuse.
     */
    private FullModelId authorizeAndParseModelId(ToolExecutionContext context, String fullModelId) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        try (Transaction ignored = transactionService.beginRead()) {
            // Analysis models need READ_CONF on the project encoded in the id. Any other type is
            // treated as a saved model, checked for dashboard read access from the project
            // encoded in the id.
            if (fmi.getType().equals(FullModelId.Type.ANALYSIS)) {
                projectsService.checkPerm(context.authCtx(), fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            } else {
                // Any non-analysis ID is treated as a saved model, named by the ID part of the
                // full model ID and checked against the project key it carries.
                SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, fmi.getId());
                projectsService.failIfNoDashboardReadPermission(context.authCtx(), smartObjectRef, fmi.getProjectKey());
            }
        }
        return fmi;
    }

    /**
     * Submits a single-record computation and blocks until its final response, returning the first
     * and only result.
     */
    private InteractiveModelResponse.InteractiveModelResult computeSingleRecord(ToolExecutionContext context,
                                                                                FullModelId fullModelId,
                                                                                InteractiveModelParams.ComputationParams params,
                                                                                JsonObject record) throws Exception {
        FutureResponse<InteractiveModelResponse.InteractiveModelResult[]> future = interactiveModelService.compute_NT(context.authCtx(), fullModelId, params, List.of(record), false);
        // The abort hook is tied to the job ID only while waiting; closing it on exit, normal or
        // exceptional, removes it.
        try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushFutureJobHook(future.jobId)) {
            // The final response replaces the initial future, whose result may not be filled yet.
            future = futureService.waitForFinalResponse(future);
        }
        // A null array, an empty array or a null first entry all mean no prediction came back;
        // only index 0 is used because exactly one record was sent.
        if (future.result == null || future.result.length == 0 || future.result[0] == null) {
            throw new IllegalStateException("Interactive model computation returned no result");
        }
        return future.result[0];
    }
}
