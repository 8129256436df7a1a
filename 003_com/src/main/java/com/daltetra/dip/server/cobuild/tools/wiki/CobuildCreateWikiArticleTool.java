/*
 * Creates a wiki article in the context's project inside a write transaction opened as the
 * logged-in user. The article can be nested under a parent and filled with initial markdown. The
 * static META descriptor declares the tool name, the request type, the WRITE_CONF privilege and
 * the wiki-write profile capability, and it builds the handler instances whose injected services
 * execute uses. The Result returned by execute is then passed to the other hooks. The completion
 * message links to the new article by project key and id, getUpdatedObjects reports the article as
 * created, and the usage event carries only a hash of the new id.
 */
package com.daltetra.dip.server.cobuild.tools.wiki;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.WikisService;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/** Create a new wiki article, optionally nested under an existing parent article. */
public class CobuildCreateWikiArticleTool extends CobuildTool<CobuildCreateWikiArticleTool.Request, CobuildCreateWikiArticleTool.Result> {

    private static final String TOOL_NAME = "create_wiki_article";

    /**
     * Only name is required and must be non-blank; parentId and content may be omitted or null.
     */
    public record Request(
            @JsonSchemaDoc("Name of the wiki article to create.")
            @NotBlank String name,

            @Nullable
            @JsonSchemaDoc("Id of the parent article. Omit or null to create a root-level article.")
            String parentId,

            @Nullable
            @JsonSchemaDoc("Initial markdown content for the article. Can be omitted for an empty article. To link to another wiki article by id, use the syntax: [Link text](article:<id>) — e.g. [My Article](article:42).")
            String content
    ) {
        /**
         * Puts the NotBlank constraint on the accessor as well as on the record component.
         */
        @NotBlank
        public String name() { return name; }
    }

    /**
     * Both values are read from the created Article, not from the request, so they reflect what
     * createArticle stored.
     */
    public record Result(String articleId, String name) {}

    /**
     * Static descriptor shared by all uses of the tool; buildHandler returns a new instance each
     * time.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() { return TOOL_NAME; }

        @Override
        public String description() {
            return "Create a new wiki article. Optionally provide a parentId to nest it under an existing article and content with the initial markdown text. Always provide a link to the created article in your reply.";
        }

        @Override
        public Class<Request> requestClass() { return Request.class; }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayWriteWiki);
        }

        // Returns the fixed "edit_project" group whatever the request is, so a null request is
        // acceptable here.
        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        // The returned instance relies on @Autowired for wikisService and transactionService, so
        // it must be injected by Spring before execute runs.
        @Override
        public CobuildTool<Request, Result> buildHandler() { return new CobuildCreateWikiArticleTool(); }
    };

    public CobuildCreateWikiArticleTool() {}

    @Autowired private WikisService wikisService;
    @Autowired private TransactionService transactionService;
    
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context,
            Request request) {
        // The start message can only use the requested name; the completion message uses the
        // stored name and id to build an ARTICLE:projectKey.articleId link.
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.CREATE_WIKI_ARTICLE.STARTED",
                        "**Creating** wiki article %s".formatted(request.name()),
                        "name", request.name()),
                result -> translate(context,
                        "COBUILD.ACTIVITY.CREATE_WIKI_ARTICLE.COMPLETED",
                        "**Created** wiki article [%s](ARTICLE:%s.%s)".formatted(result.name(), context.projectKey(), result.articleId()),
                        "name", result.name(), "id", result.articleId(), "projectKey", context.projectKey()));
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Exactly one change is reported, the new article, identified by project key, ARTICLE type
        // and the id returned by execute.
        return List.of(CobuildTaggableObjectChange.created(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.ARTICLE, result.articleId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Only a hash of the article id goes into the event; the name and content are not sent.
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(result.articleId()));
        return new CobuildWt1Event("cobuild-wiki-article-create", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        // A blank or whitespace-only parentId becomes null, for example "  " becomes null, and
        // null creates a root-level article.
        String parentId = StringUtils.trimToNull(request.parentId());
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // The article is created with no content first; content is written by a separate call
            // only if it was supplied.
            Article article = wikisService.createArticle(projectKey, request.name(), parentId, null);
            // Null, empty or whitespace-only content is skipped, leaving the article as
            // createArticle made it.
            if (StringUtils.isNotBlank(request.content())) {
                wikisService.saveArticle(article, request.content());
            }
            // Commit comes after both writes, so creation and content are committed together; if
            // saveArticle throws, commit is never reached.
            t.commit("created wiki article %s".formatted(request.name()));
            return new Result(article.id, article.name);
        } catch (CobuildToolValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }
}
