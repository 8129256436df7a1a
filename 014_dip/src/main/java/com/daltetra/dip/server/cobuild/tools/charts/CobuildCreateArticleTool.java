/*
 * Publishes an existing wiki article as an unlisted dashboard insight of type "article". `execute`
 * reads the article and builds the insight in memory. Unless the request turns it off, it asks the
 * authorization service to settle any missing reader authorizations and returns that decision
 * early when not authorized. Otherwise a write transaction assigns the ID and owner, optionally
 * links a dashboard, saves and commits. The `Result` carries either the new insight ID or the
 * decision, and the lifecycle messages, updated objects and tracking event all branch on which.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.article.ArticleInsightParams;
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
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateArticleTool extends CobuildTool<CobuildCreateArticleTool.Request, CobuildCreateArticleTool.Result> {

    public static final String TOOL_NAME = "create_article";

    /**
     * `askForReadAuthorizations` is a nullable `Boolean`; `execute` treats null the same as true.
     */
    public record Request(@JsonSchemaDoc("ID of the existing wiki article to publish as a dashboard insight.")
                          @NotBlank String articleId,
                          @JsonSchemaDoc("Dashboard ID. When the user asks to create this insight for a specific dashboard, set this field to that dashboard's ID. When the user asks to create an insight without mentioning a dashboard, set this field to null.")
                          @Nullable String dashboardCreationId,
                          @JsonSchemaDoc("Use true by default. Never reuse false from conversation history. Set to false only when the immediately previous tool result explicitly told you to retry this same insight creation once without reader authorizations.")
                          @Nullable Boolean askForReadAuthorizations) {

        @NotBlank
        public String articleId() {
            return articleId;
        }
    }

    /**
     * Holds exactly one outcome: built by `success` it has only `insightId`, built by
     * `authorizationDecision` it has only the decision status and message.
     */
    public static final class Result {
        @Nullable
        private final String insightId;
        @Nullable
        private final transient CobuildDashboardInsightAuthorizationService.AuthorizationDecisionStatus authorizationDecisionStatus;
        @Nullable
        private final String authorizationDecisionMessage;

        private Result(@Nullable String insightId,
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
         * `insightId` stays null here, so `hasCreatedInsight` is false for every decision result.
         */
        public static Result authorizationDecision(CobuildDashboardInsightAuthorizationService.AuthorizationDecision decision) {
            return new Result(null, decision.status(), decision.message());
        }

        public boolean hasCreatedInsight() {
            return insightId != null;
        }

        /**
         * True only for the retry status. Any other non-authorized status leads to the "skipped"
         * activity message instead.
         */
        public boolean shouldRetryWithoutReaderAuthorizations() {
            return authorizationDecisionStatus == CobuildDashboardInsightAuthorizationService.AuthorizationDecisionStatus.RETRY_WITHOUT_READER_AUTHORIZATIONS;
        }

        @Nullable
        public String insightId() {
            return insightId;
        }
    }

    /**
     * Registration data for the tool. It declares the `READ_CONF` and `WRITE_DASHBOARDS` project
     * privileges and a single profile predicate. The "edit_project" permission group is returned
     * whatever the request, and a new handler is built on each call.
     */
    public static final CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Create a dashboard insight from an existing wiki article.";
        }

        @Override public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(
                    Privileges.ProjectLevelPrivilegeType.READ_CONF,
                    Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // One predicate that needs both flags; a profile that may read content but not write
            // dashboards fails.
            return List.of(profile -> profile.mayReadProjectContent && profile.mayWriteDashboards);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateArticleTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private InsightsService insightsService;
    @Autowired private DashboardsService dashboardsService;
    @Autowired private WikisService wikisService;
    @Autowired private CobuildDashboardInsightAuthorizationService dashboardInsightAuthorizationService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The started message uses only the article ID, since no insight exists yet. The
        // completion branch is chosen from the `Result`: created, retry, or skipped.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.CREATE_ARTICLE_INSIGHT.STARTED",
                        "**Creating** insight from wiki article %s".formatted(request.articleId()),
                        "article", request.articleId(),
                        "projectKey", context.projectKey()),
                result -> {
                    if (result.hasCreatedInsight()) {
                        return translate(context, "COBUILD.ACTIVITY.CREATE_ARTICLE_INSIGHT.COMPLETED",
                                "**Created** article insight [%s](INSIGHT:%s.%s)".formatted(
                                        result.insightId(), context.projectKey(), result.insightId()),
                                "insight", result.insightId(),
                                "projectKey", context.projectKey());
                    }
                    if (result.shouldRetryWithoutReaderAuthorizations()) {
                        return translate(context, "COBUILD.ACTIVITY.CREATE_ARTICLE_INSIGHT.RETRY_WITHOUT_AUTHORIZATIONS",
                                "**Retrying** article insight creation without reader authorizations",
                                "article", request.articleId());
                    }
                    return translate(context, "COBUILD.ACTIVITY.CREATE_ARTICLE_INSIGHT.SKIPPED",
                            "**Skipped** article insight creation",
                            "article", request.articleId());
                });
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String articleId = request.articleId();

        Article article;
        // The article is loaded in its own read transaction, which closes before the insight is
        // built; `article.name` and `article.id` feed the insight.
        try (Transaction ignored = transactionService.beginRead()) {
            article = wikisService.getArticleMandatory(context.projectKey(), articleId);
        }

        Insight insight = new Insight();
        insight.projectKey = context.projectKey();
        insight.name = article.name;
        insight.type = "article";
        // `listed` is false, so the insight is created unlisted.
        insight.listed = false;

        ArticleInsightParams params = new ArticleInsightParams();
        params.articleId = article.id;
        insight.params = params;

        // Only an explicit false skips the authorization step; null and true both run it.
        if (request.askForReadAuthorizations() == null || request.askForReadAuthorizations()) {
            List<SerializedProject.ReaderAuthorization> missingReaderAuthorizations;
            try (Transaction ignored = transactionService.beginRead()) {
                // Missing reader authorizations are computed from the unsaved in-memory insight,
                // inside a short read transaction.
                missingReaderAuthorizations = insightsService.getMissingReaderAuthorizations(insight);
            }
            CobuildDashboardInsightAuthorizationService.AuthorizationDecision decision =
                    dashboardInsightAuthorizationService.ensureReaderAuthorizations(context, insight, missingReaderAuthorizations);
            // On a non-authorized decision the method returns before any write transaction opens,
            // so nothing is saved.
            if (!decision.isAuthorized()) {
                return Result.authorizationDecision(decision);
            }
        }

        // ID and owner are assigned inside the write transaction, so `insight.id` is unset until
        // this block runs.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            insightsService.setIdAndOwnerOnNewInsight(insight, context.authCtx());
            String dashboardCreationId = request.dashboardCreationId();
            if (dashboardCreationId != null) {
                // The dashboard is looked up in the same project before its ID is recorded on the
                // insight.
                dashboardsService.getMandatory(context.projectKey(), dashboardCreationId);
                insight.dashboardCreationId = dashboardCreationId;
            }
            insightsService.save(insight, true, null);
            // The commit message records the source article ID.
            transaction.commit("created article insight from article " + articleId);
        }

        // `insight.id` was filled by `setIdAndOwnerOnNewInsight` within the committed transaction.
        return Result.success(insight.id);
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Only a created insight is reported as a changed taggable object; decision results report
        // an empty list.
        return result.hasCreatedInsight()
                ? List.of(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.INSIGHT, result.insightId())))
                : List.of();
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // A decision result sends no tracking event.
        if (!result.hasCreatedInsight()) {
            return CobuildWt1Event.NO_EVENT;
        }
        JsonObject params = new JsonObject();
        // The event carries a hash of the article ID rather than the ID itself.
        params.addProperty("articleh", CobuildToolUtils.dkuHashCode(request.articleId()));
        return new CobuildWt1Event("cobuild-article-insight-create", params);
    }
}
