/*
 * Exposes single-record what-if scoring of a machine learning model as a cobuild tool. META
 * describes the tool (name, description, request type, READ_CONF privilege, mayVisualML profile
 * capability) and builds a new handler for each use. In execute, the feature map is validated and
 * turned into one JSON record, then authorizeAndParseModelId checks the caller's rights. An
 * explanations parameter set is built, and computeSingleRecord submits an asynchronous interactive
 * computation and waits for it under an abort hook. The "score" and "explanation" keys are then
 * read out of the serialized result.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelParams;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelResponse;
import com.daltetra.dip.analysis.ml.interactivemodel.InteractiveModelService;
import com.daltetra.dip.analysis.ml.prediction.flow.IndividualExplanationParams;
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

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLWhatIfAnalysisTool extends CobuildTool<CobuildMLWhatIfAnalysisTool.Request, CobuildMLWhatIfAnalysisTool.Result> {
    public static final String TOOL_NAME = "what_if_ml_model";
    /**
     * Used only when the request leaves nExplanations null; an explicit value, even 0 or negative,
     * is passed through unchanged.
     */
    private static final int DEFAULT_N_EXPLANATIONS = 10;
    /**
     * Static descriptor of the tool; each buildHandler call returns a separate handler instance,
     * so no handler state is shared through META.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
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

        // Each predicate is tested against the caller's licensed profile; the single one here
        // requires the mayVisualML flag.
        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(
                profile -> profile.mayVisualML
            );
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLWhatIfAnalysisTool();
        }
    };

    /**
     * Spring-injected collaborators: the first two are used by authorizeAndParseModelId, the other
     * three by computeSingleRecord.
     */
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

    /**
     * Incoming tool arguments; the annotations feed both the JSON schema shown to callers and bean
     * validation, and only the last two fields may be null.
     */
    public record Request(
        @JsonSchemaDoc("Full model id, either a MLTask model id or a saved model id")
        @NotBlank
        String fullModelId,

        @JsonSchemaDoc("Feature values for a single record to score")
        @NotNull
        Map<String, Object> featureValues,

        @JsonSchemaDoc("Maximum number of explanations to return. Defaults to 10.")
        @Nullable
        Integer nExplanations,

        @JsonSchemaDoc("Optional: explanation method (ICE or SHAP). If not provided, explanations are not computed.")
        @Nullable
        IndividualExplanationParams.ExplanationsMethod explanationMethod) {

    }

    /**
     * Each part is null when the serialized computation result has no key of that name.
     */
    public record Result(@Nullable JsonElement prediction, @Nullable JsonElement explanation) {}


    /**
     * Both the start and the completion message name the requested model id; the completion
     * callback ignores the result.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.ML_WHAT_IF_ANALYSIS.STARTED", "**Running** what-if analysis for model %s".formatted(request.fullModelId), "model", request.fullModelId),
            result -> translate(context, "COBUILD.ACTIVITY.ML_WHAT_IF_ANALYSIS.COMPLETED", "**Ran** what-if analysis for model %s".formatted(request.fullModelId), "model", request.fullModelId)
        );
    }

    /**
     * The event carries only a hash of the model id, never the id itself or any feature values.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("fullModelh", CobuildToolUtils.dkuHashCode(request.fullModelId));
        return new CobuildWt1Event("cobuild-analysis-whatif", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The null check still guards callers that skip bean validation, and an empty map is
        // rejected because @NotNull alone would let it through.
        if (request.featureValues == null || request.featureValues.isEmpty()) {
            throw new IllegalArgumentException("featureValues must contain at least one feature");
        }

        // The map becomes a JSON object with one property per feature: the single row that will be
        // scored.
        JsonObject record = JSON.toJsonElement(request.featureValues).getAsJsonObject();
        // Parsing and permission checks finish before any computation is submitted, so a caller
        // without rights never starts a job.
        FullModelId fullModelId = authorizeAndParseModelId(context, request.fullModelId);

        InteractiveModelParams.ExplanationsParams params = new InteractiveModelParams.ExplanationsParams();
        params.applyPreparationScript = true;
        // For example, a null request value gives 10 explanations and a value of 3 gives 3.
        params.nExplanations = request.nExplanations == null ? DEFAULT_N_EXPLANATIONS : request.nExplanations;
        params.explanationMethod = request.explanationMethod;

        // The explanations parameters are passed where general computation parameters are
        // expected.
        InteractiveModelResponse.InteractiveModelResult result = computeSingleRecord(context, fullModelId, params, record);
        // The result is read back through its JSON form, so only the serialized "score" and
        // "explanation" keys matter here.
        JsonObject resultJson = JSON.toJsonElement(result).getAsJsonObject();
        return new Result(resultJson.has("score") ? resultJson.get("score") : null,
            resultJson.has("explanation") ? resultJson.get("explanation") : null);
    }

    /**
     * Analysis (ML task) models need READ_CONF on the project named in the id. Any other id is
     * treated as a saved model and checked with dashboard read permission, resolved against the
     * project named in the id. A malformed id fails in parse, before the transaction opens.
     */
    private FullModelId authorizeAndParseModelId(ToolExecutionContext context, String fullModelId) throws Exception {
        FullModelId fmi = FullModelId.parse(fullModelId);
        // The read transaction is held only for the permission checks and is closed before the
        // parsed id is returned, even if a check throws.
        try (Transaction t = transactionService.beginRead()) {
            if (fmi.getType().equals(FullModelId.Type.ANALYSIS)) {
                projectsService.checkPerm(context.authCtx(), fmi.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            } else {
                // For a saved model, the id part of the full id is resolved as a smart name of
                // saved-model type.
                SmartObjectRef smartObjectRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.SAVED_MODEL, fmi.getId());
                projectsService.failIfNoDashboardReadPermission(context.authCtx(), smartObjectRef, fmi.getProjectKey());
            }
        }
        return fmi;
    }

    private InteractiveModelResponse.InteractiveModelResult computeSingleRecord(ToolExecutionContext context,
                                                                                FullModelId fullModelId,
                                                                                InteractiveModelParams.ComputationParams params,
                                                                                JsonObject record) throws Exception {
        // Returns a future for a job rather than a finished result; a list of exactly one record
        // is sent.
        FutureResponse<InteractiveModelResponse.InteractiveModelResult[]> future =
            interactiveModelService.compute_NT(context.authCtx(), fullModelId, params, List.of(record), false);

        // Ties the job id to the run's abort handling only for the duration of the wait;
        // try-with-resources removes the hook afterwards, including when waiting throws.
        try (FutureAborter.AutoCloseableAbortHook ignored = abortHooks.pushFutureJobHook(future.jobId)) {
            // The future is replaced by its final response, whose result array holds one entry per
            // submitted record.
            future = futureService.waitForFinalResponse(future);
        }

        // Only the first entry is used, since one record was sent; a missing array, an empty array
        // or a null first entry all end in this exception.
        if (future.result == null || future.result.length == 0 || future.result[0] == null) {
            throw new IllegalStateException("Interactive model computation returned no result");
        }
        return future.result[0];
    }
}
