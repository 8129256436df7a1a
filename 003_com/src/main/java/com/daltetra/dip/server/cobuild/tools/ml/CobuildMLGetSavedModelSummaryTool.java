/*
 * Summarizes a project's saved model as one JSON object per version, plus the analysis model it
 * was last exported from. execute checks READ_CONF and loads the saved model inside a read
 * transaction. After that transaction closes, it fetches the version list from the prediction or
 * clustering service, chosen by the saved model's task type. Each version header becomes a
 * simplified snippet with versionId and active added. lastExportedFrom is parsed into analysis id,
 * ML task id and full model id, and any task type other than prediction or clustering, or any
 * reference that is not an analysis model, throws IllegalArgumentException.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.ModelSnippetData;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLGetSavedModelSummaryTool extends CobuildTool<CobuildMLGetSavedModelSummaryTool.Request, CobuildMLGetSavedModelSummaryTool.Result> {

    public static final String TOOL_NAME = "get_saved_model_summary";

    /**
     * The id is looked up in the tool context's project, so the request carries no project key.
     */
    public record Request(@JsonSchemaDoc("Flow saved model id.") @NotBlank String savedModelId) {
        @NotBlank
        @Override
        public String savedModelId() {
            return savedModelId;
        }
    }

    /**
     * versions keeps the order returned by the management service, and lastExportedFrom is null
     * when the saved model records none.
     */
    public record Result(
        List<JsonObject> versions,
        @Nullable LastExportedFrom lastExportedFrom
    ) { }

    /**
     * All three fields come from one parsed analysis-model id.
     */
    public record LastExportedFrom(
        String analysisId,
        String mlTaskId,
        String fullModelId
    ) { }

    /**
     * Requires READ_CONF and a licensed profile with mayVisualML, and each buildHandler call
     * returns a new handler.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                    Returns the versions of a Flow saved model and the last analysis model it was exported from.
                    For each version, it returns various information, notably performance information summary.
                    """;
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
            return List.of(licensedProfile -> licensedProfile.mayVisualML);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLGetSavedModelSummaryTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;

    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;

    /**
     * The fallback text embeds a SAVED_MODEL link built from the project key and saved model id.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(final ToolExecutionContext context, final Request request) {
        return createTransientLifecycle(
            translate(context,
                "COBUILD.ACTIVITY.ML_GET_SAVED_MODEL_SUMMARY.STARTED",
                "**Reading** summary for saved model [%s](SAVED_MODEL:%s.%s)".formatted(request.savedModelId(), context.projectKey(), request.savedModelId()),
                "savedModel", request.savedModelId(),
                "projectKey", context.projectKey())
        );
    }

    /**
     * The event carries a hash of the saved model id, not the raw id.
     */
    @Override
    public CobuildWt1Event getWt1Event(final ToolExecutionContext context, final Request request, final Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("smh", CobuildToolUtils.dkuHashCode(request.savedModelId()));
        return new CobuildWt1Event("cobuild-model-read", params);
    }

    @Override
    public Result execute(final ToolExecutionContext context, final Request request) throws Exception {
        // The variable is declared outside the try block so that the loaded model stays usable
        // after the transaction closes.
        final SavedModel savedModel;
        try (Transaction ignored = transactionService.beginRead()) {
            // The permission check runs inside the same transaction and before the model is
            // fetched.
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            savedModel = savedModelsDAO.getMandatory(context.projectKey(), request.savedModelId());
        }

        // Only PREDICTION and CLUSTERING saved models have a status source here, and both calls
        // run outside the read transaction.
        final List<? extends SMVersionHeader<? extends ModelSnippetData>> versions =
            switch (savedModel.miniTask.taskType) {
                case PREDICTION -> predictionSMMgmtService.getStatus_NT(savedModel).versions;
                case CLUSTERING -> clusteringSMMgmtService.getStatus_NT(savedModel).versions;
                default -> throw new IllegalArgumentException("Unsupported ML task type for saved model summary: " + savedModel.miniTask.taskType);
            };

        List<JsonObject> summaries = versions.stream()
            .map(CobuildMLGetSavedModelSummaryTool::toVersionSummary)
            .toList();
        return new Result(summaries, toLastExportedFrom(savedModel.lastExportedFrom));
    }

    /**
     * Starts from the simplified snippet JSON and then adds versionId and active; addProperty
     * replaces any snippet key that has the same name.
     */
    private static JsonObject toVersionSummary(SMVersionHeader<? extends ModelSnippetData> versionHeader) {
        JsonObject version = CobuildMLUtils.simplifySnippet(versionHeader.snippet);
        version.addProperty("versionId", versionHeader.versionId);
        version.addProperty("active", versionHeader.active);
        return version;
    }

    /**
     * A null input gives null; otherwise the id must parse as an ANALYSIS model id, or the call
     * throws.
     */
    private static @Nullable LastExportedFrom toLastExportedFrom(@Nullable String lastExportedFrom) {
        if (lastExportedFrom == null) {
            return null;
        }
        FullModelId fullModelId = FullModelId.parse(lastExportedFrom);
        if (fullModelId.type != FullModelId.Type.ANALYSIS) {
            throw new IllegalArgumentException("Saved model lastExportedFrom must reference an analysis model: " + lastExportedFrom);
        }
        return new LastExportedFrom(fullModelId.getTaskLoc().analysisId, fullModelId.getTaskLoc().mlTaskId, fullModelId.toString());
    }
}
