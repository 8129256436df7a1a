/*
 * Creates an unlisted table insight for a named dataset on behalf of the calling user. `execute`
 * first checks that the user may read the dataset, then builds the insight in memory. Unless
 * reader authorizations are turned off, it asks the authorization service about the missing ones
 * and may stop before saving. Otherwise it saves the insight in a write transaction. The returned
 * `Result` is either a created insight id or an authorization decision. The lifecycle text, the
 * updated-objects list and the telemetry event all branch on which of the two it holds.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.dataset.DatasetTableInsightParams;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildDashboardInsightAuthorizationService;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

// region Tool Definition

public class CobuildCreateInsightDatasetTool extends CobuildTool<CobuildCreateInsightDatasetTool.Request, CobuildCreateInsightDatasetTool.Result> {
    // region Tool Doc

    public static final String TOOL_NAME = "create_insight_for_dataset";

    // endregion

    // region Models

    public record Request(
            @JsonSchemaDoc("Dataset to publish as a table insight.")
            @NotBlank
            String datasetName,
            @JsonSchemaDoc(
                    "Use true by default. Never reuse false from conversation history. " +
                    "Set to false only when the immediately previous tool result explicitly told you to retry this same insight creation once without reader authorizations."
            )
            @Nullable
            Boolean askForReadAuthorizations) {
        @NotBlank
        public String datasetName() {
            return datasetName;
        }
    }

    /**
     * Holds exactly one of two shapes: `success` sets only `insightId`, and
     * `authorizationDecision` sets only the status and message. `hasCreatedInsight` tells them
     * apart by the id alone.
     */
    public static final class Result {
        @Nullable
        private final String insightId;
        /**
         * Marked `transient`, so Java serialization and Gson's default field serialization skip
         * the status while still writing the message. The status is read only in-process, through
         * `shouldRetryWithoutReaderAuthorizations`.
         */
        @Nullable
        private final transient CobuildDashboardInsightAuthorizationService.AuthorizationDecisionStatus authorizationDecisionStatus;
        @Nullable
        private final String authorizationDecisionMessage;

        private Result(
                @Nullable String insightId,
                @Nullable CobuildDashboardInsightAuthorizationService.AuthorizationDecisionStatus authorizationDecisionStatus,
                @Nullable String authorizationDecisionMessage) {
            this.insightId = insightId;
            this.authorizationDecisionStatus = authorizationDecisionStatus;
            this.authorizationDecisionMessage = authorizationDecisionMessage;
        }

        public static Result success(String insightId) {
            return new Result(insightId, null, null);
        }

        /**
         * Leaves `insightId` null, so every hook that checks `hasCreatedInsight` treats this
         * result as "nothing created".
         */
        public static Result authorizationDecision(
                CobuildDashboardInsightAuthorizationService.AuthorizationDecision decision) {
            return new Result(null, decision.status(), decision.message());
        }

        public boolean hasCreatedInsight() {
            return insightId != null;
        }

        /**
         * True only for the `RETRY_WITHOUT_READER_AUTHORIZATIONS` status. Any other non-authorized
         * status falls through to the "Skipped" description instead.
         */
        public boolean shouldRetryWithoutReaderAuthorizations() {
            return authorizationDecisionStatus ==
                   CobuildDashboardInsightAuthorizationService.AuthorizationDecisionStatus.RETRY_WITHOUT_READER_AUTHORIZATIONS;
        }

        @Nullable
        public String insightId() {
            return insightId;
        }

        @Nullable
        public String authorizationDecisionMessage() {
            return authorizationDecisionMessage;
        }
    }
    // endregion
    public static CobuildToolMeta<Request, Result> META =
            new CobuildToolMeta<>() {
                @Override
                public String toolName() {
                    return TOOL_NAME;
                }

                @Override
                public String description() {
                    return "Create a table insight from a dataset.";
                }

                @Override
                public Class<Request> requestClass() {
                    return Request.class;
                }

                @Override
                public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
                    return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
                }

                @Override
                public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
                    // Both capabilities are checked inside one predicate, so a profile that can
                    // read project content but cannot write dashboards fails the requirement.
                    return List.of(profile -> profile.mayReadProjectContent &&
                                              profile.mayWriteDashboards);
                }

                @Override
                public CobuildToolPermissionDefinition getToolPermissionDefinition(
                        @Nullable Request request) {
                    // The request is ignored, so every call maps to the same `edit_project`
                    // permission group, even when the request is null.
                    return CobuildPermissionGroups.definitionForGroup("edit_project");
                }

                @Override
                public CobuildTool<Request, Result> buildHandler() {
                    return new CobuildCreateInsightDatasetTool();
                }
            };

    // region Dependencies

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private InsightsService insightsService;

    @Autowired
    private CobuildDashboardInsightAuthorizationService cobuildDashboardInsightAuthorizationService;

    @Autowired
    private ProjectsService projectsService;

    // endregion

    // region Behavior

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context,
            Request request) throws Exception {
        // The started text links the dataset as `DATASET:projectKey.datasetName`. The completion
        // text is computed later from the `Result`, so it can report creation, a retry or a skip.
        return createDescriptionLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.CREATING_DATASET_INSIGHT.STARTED",
                        "**Creating** a table insight from dataset [%s](DATASET:%s.%s)".formatted(
                                request.datasetName(), context.projectKey(), request.datasetName()),
                        "dataset", request.datasetName(),
                        "projectKey", context.projectKey()),
                result -> buildLifecycleCompletedDescription(context, request, result));
    }

    /**
     * Checks creation first, then the retry status, and falls back to "Skipped". A success result
     * has a null status, so it can never reach the retry branch.
     */
    private String buildLifecycleCompletedDescription(
            ToolExecutionContext context,
            Request request,
            Result result) {
        if (result.hasCreatedInsight()) {
            return translate(
                    context,
                    "COBUILD.ACTIVITY.CREATING_DATASET_INSIGHT.COMPLETED",
                    "**Created** a table insight from dataset [%s](DATASET:%s.%s)".formatted(
                            request.datasetName(), context.projectKey(), request.datasetName()),
                    "dataset", request.datasetName(),
                    "projectKey", context.projectKey());
        }
        if (result.shouldRetryWithoutReaderAuthorizations()) {
            return translate(
                    context,
                    "COBUILD.ACTIVITY.CREATING_DATASET_INSIGHT.RETRY_WITHOUT_AUTHORIZATIONS",
                    "**Retrying** table insight creation from dataset [%s](DATASET:%s.%s) without reader authorizations".formatted(
                            request.datasetName(), context.projectKey(), request.datasetName()),
                    "dataset", request.datasetName(),
                    "projectKey", context.projectKey());
        }
        return translate(
                context,
                "COBUILD.ACTIVITY.CREATING_DATASET_INSIGHT.SKIPPED",
                "**Skipped** table insight creation from dataset [%s](DATASET:%s.%s)".formatted(
                        request.datasetName(), context.projectKey(), request.datasetName()),
                "dataset", request.datasetName(),
                "projectKey", context.projectKey());
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Dataset access is checked before any insight is built, in a read transaction that closes
        // before the authorization step and the write.
        try (Transaction _ignored = transactionService.beginRead()) {
            projectsService.failIfNoDatasetReadUseAccess(
                    context.authCtx(),
                    AnyLoc.resolveSmart(context.projectKey(), request.datasetName()),
                    context.projectKey());
        }

        Insight insight = new Insight();
        insight.projectKey = context.projectKey();
        insight.name = request.datasetName();
        // The `dataset_table` type goes with the `DatasetTableInsightParams` set below. With
        // `listed` false, the insight is created unlisted.
        insight.type = "dataset_table";
        insight.listed = false;

        DatasetTableInsightParams params = new DatasetTableInsightParams();
        params.datasetSmartName = request.datasetName();
        insight.params = params;

        // Null counts as true, which matches the schema's "true by default". For example, a
        // request with null or `TRUE` runs the authorization check, and only an explicit `FALSE`
        // goes straight to saving.
        if (request.askForReadAuthorizations() == null || request.askForReadAuthorizations()) {
            List<SerializedProject.ReaderAuthorization> missingReaderAuthorizations;
            try (Transaction _ignored = transactionService.beginRead()) {
                // The missing reader authorizations are computed from the unsaved insight inside a
                // short read transaction. The decision call below runs after that transaction has
                // closed.
                missingReaderAuthorizations = insightsService.getMissingReaderAuthorizations(insight);
            }

            CobuildDashboardInsightAuthorizationService.AuthorizationDecision authorizationDecision =
                    cobuildDashboardInsightAuthorizationService.ensureReaderAuthorizations(
                            context,
                            insight,
                            missingReaderAuthorizations);
            // A refusal returns before any write transaction opens, so nothing is persisted and
            // the result carries no id.
            if (!authorizationDecision.isAuthorized()) {
                return Result.authorizationDecision(authorizationDecision);
            }
        }

        // The write runs as the logged-in user. The id and owner are set on the insight before
        // `save`, and `commit` follows `save`. If either call throws, the try-with-resources block
        // closes the transaction without reaching `commit`.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            insightsService.setIdAndOwnerOnNewInsight(insight, context.authCtx());
            insightsService.save(insight, true, null);
            t.commit("created table insight from dataset %s".formatted(request.datasetName()));
        }
        // Reads `insight.id` after the transaction has closed; the id was filled in on this same
        // object during the write.
        return Result.success(insight.id);
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // A result without an insight reports no changes. Otherwise exactly one created `INSIGHT`
        // reference is reported, under the context's project key.
        if (!result.hasCreatedInsight()) {
            return List.of();
        }
        return List.of(CobuildTaggableObjectChange.created(
                new TaggableObjectsService.TaggableObjectRef(
                        context.projectKey(),
                        ITaggingService.TaggableType.INSIGHT,
                        result.insightId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        if (!result.hasCreatedInsight()) {
            return CobuildWt1Event.NO_EVENT;
        }
        JsonObject _params = new JsonObject();
        // The dataset name is sent only as a hash under `dataseth`, and an event is emitted only
        // when an insight was created.
        _params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        return new CobuildWt1Event("cobuild-chart-insights-create", _params);
    }

    // endregion
}
// endregion
