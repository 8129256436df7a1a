/*
 * Sets a project's wiki home article to an existing article id inside one write transaction. META
 * requires WRITE_CONF, a profile that may write the wiki, and the edit_project permission group.
 * buildHandler returns a fresh instance whose DAOs and transaction service are field-injected.
 * execute checks that the article exists, loads the wiki, stores the id and commits. The lifecycle
 * messages and the analytics event depend only on the requested id and the project key.
 */
package com.daltetra.dip.server.cobuild.tools.wiki;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.Wiki;
import com.daltetra.dip.wikis.WikisDAO;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildSetWikiHomeArticleTool extends CobuildTool<CobuildSetWikiHomeArticleTool.Request, CobuildSetWikiHomeArticleTool.Result> {

    private static final String TOOL_NAME = "set_wiki_home_article";

    public record Request(
            @JsonSchemaDoc("Id of the article to set as the wiki home (entry point).")
            @NotBlank String articleId
    ) {}

    /**
     * execute only ever returns success as true; every failure surfaces as an exception instead.
     */
    public record Result(boolean success) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Set the home article of the wiki (the entry point shown to users when they open the wiki).";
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
            return List.of(profile -> profile.mayWriteWiki);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildSetWikiHomeArticleTool();
        }
    };

    @Autowired
    private WikisDAO wikisDAO;
    @Autowired 
    private ArticlesDAO articlesDAO;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Both the started and the completed messages render the id as a markdown link whose
        // target is ARTICLE:projectKey.articleId.
        return createDescriptionLifecycle(
                translate(context,
                    "COBUILD.ACTIVITY.SET_WIKI_HOME_ARTICLE.STARTED",
                    "**Setting** wiki home article to [%s](ARTICLE:%s.%s)".formatted(
                            request.articleId(),
                            context.projectKey(),
                            request.articleId()),
                    "article", request.articleId(),
                    "projectKey", context.projectKey()),

                result -> translate(context,
                    "COBUILD.ACTIVITY.SET_WIKI_HOME_ARTICLE.COMPLETED",
                    "**Set** wiki home article to [%s](ARTICLE:%s.%s)".formatted(
                            request.articleId(),
                            context.projectKey(),
                            request.articleId()),
                    "article", request.articleId(),
                    "projectKey", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The analytics event carries a hash of the article id rather than the id itself.
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(request.articleId()));
        return new CobuildWt1Event("cobuild-wiki-article-set-home", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        // The write runs as the logged-in user, and try-with-resources closes the transaction. If
        // an exception is thrown before commit, commit is never called.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // The existence check happens inside the same write transaction as the save, so the
            // lookup and the update run under one transaction.
            Article article = articlesDAO.getOrNullUnsafe(projectKey, request.articleId());
            // A missing article becomes a validation error before the wiki is loaded, so the home
            // id is never set to an unknown article.
            if (article == null) {
                throw new CobuildToolValidationException("Wiki article '" + request.articleId() + "' not found.");
            }

            // Only homeArticleId changes; every other field of the loaded wiki is saved back as it
            // was read.
            Wiki wiki = wikisDAO.get(projectKey);
            wiki.homeArticleId = request.articleId();
            wikisDAO.save(wiki);

            // The commit message records the new home article id.
            t.commit("set wiki home article to %s".formatted(request.articleId()));
            return new Result(true);
        }
    }
}
