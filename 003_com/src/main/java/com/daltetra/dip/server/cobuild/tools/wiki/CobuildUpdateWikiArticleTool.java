/*
 * Updates an existing wiki article's content, name, tags and position in the taxonomy from a text
 * patch, an RFC 6902 metadata patch, or both. execute reads the article, its payload and the wiki
 * taxonomy in a read transaction. It applies the metadata patch to an ArticleDefinition copy,
 * writes name and tags back, and uses getParentId to decide whether the parent changed. It then
 * applies the text patch and saves and re-parents the article in one write transaction.
 * getUpdatedObjects and getWt1Event identify the article by the result's id, and the text
 * patcher's parsing warnings are returned to the caller.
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
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.codepatch.PatchResult;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;
import com.daltetra.dip.server.cobuild.utils.validation.JsonArrayNode;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.Wiki;
import com.daltetra.dip.wikis.WikisService;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildUpdateWikiArticleTool extends CobuildTool<CobuildUpdateWikiArticleTool.Request, CobuildUpdateWikiArticleTool.Result> {

    private static final String TOOL_NAME = "update_wiki_article";

    /**
     * At least one of contentPatch and metadataPatch must be non-null; execute enforces this, not
     * the annotations.
     */
    public record Request(
            // Required
            @JsonSchemaDoc("Id of the wiki article to update.")
            @NotBlank String id,

            // Optional
            @JsonSchemaDoc("Textual patch to apply to the article's content (omit to leave the content unchanged). "
                    + "Refer to the text patching skill for the patch format. "
                    + "To link to another wiki article by id, use the syntax: [Link text](article:<id>) — e.g. [My Article](article:42). Do not use backticks (`) inside link text.")
            @Nullable String contentPatch,

            @JsonSchemaDoc("RFC 6902 JSON Patch array. Each element has 'op' (add/remove/replace/move/copy/test), 'path' (JSON Pointer, e.g. '/name'), and optionally 'value' or 'from'. Applied to article metadata (name, tags, parentId). Omit to leave metadata unchanged.")
            @JsonArrayNode @Nullable ArrayNode metadataPatch
    ) {}

    public record Result(
            boolean success,
            String articleId,
            List<String> warnings
    ) {}

    /**
     * The JSON shape that metadata patch paths such as /name, /tags and /parentId address. update
     * writes back only name and tags; an id change is dropped, and parentId is handled separately
     * by execute.
     */
    public static class ArticleDefinition {
        public String id;
        public String name;
        public String parentId;
        public List<String> tags;

        ArticleDefinition(Article article, String parentId) {
            this.id = article.id;
            this.name = article.name;
            // Tags are copied so that patching never touches the article's own list, and a null
            // list becomes an empty array so that patch operations on /tags find an array.
            this.tags = article.tags != null ? new ArrayList<>(article.tags) : new ArrayList<>();
            this.parentId = parentId;
        }

        /**
         * Overwrites the loaded article's name and tags with the patched values; a patch that
         * removes /name leaves the name null.
         */
        void update(Article article) {
            article.name = this.name;
            article.tags = this.tags;
        }
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Update an existing wiki article. Provide content to replace the full markdown, "
                    + "metadata_patch (RFC 6902 JSON Patch) to update metadata fields (title, tags, parentId), "
                    + "At least one must be provided. Provide a link to the updated article in your reply if no recent reference to it can be found in the chat.";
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
            return new CobuildUpdateWikiArticleTool();
        }
    };

    @Autowired
    private WikisService wikisService;
    @Autowired
    private ArticlesDAO articlesDAO;
    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.UPDATE_WIKI_ARTICLE.STARTED",
                        "**Updating** wiki article [%s](ARTICLE:%s.%s)".formatted(
                                request.id(),
                                context.projectKey(),
                                request.id()),
                        "id", request.id(),
                        "projectKey", context.projectKey()),
                result -> translate(context,
                        "COBUILD.ACTIVITY.UPDATE_WIKI_ARTICLE.COMPLETED",
                        "**Updated** wiki article [%s](ARTICLE:%s.%s)".formatted(
                                result.articleId(),
                                context.projectKey(),
                                result.articleId()),
                        "id", result.articleId(),
                        "projectKey", context.projectKey()));
    }

    /**
     * Reports exactly one updated taggable object: the ARTICLE with the result's id in the
     * context's project.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.updated(
                new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.ARTICLE, result.articleId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(result.articleId()));
        return new CobuildWt1Event("cobuild-wiki-article-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Rejects the request before any read when neither patch is given.
        if (request.contentPatch() == null && request.metadataPatch() == null) {
            throw new CobuildToolValidationException("At least one of content or metadata_patch is required.");
        }

        String projectKey = context.projectKey();
        String articleId = request.id();

        Article article;
        String currentPayload;
        Wiki wiki;

        // Every read happens here, before any patch is applied, so a malformed patch fails without
        // a write transaction being opened.
        try (Transaction ignored = transactionService.beginRead()) {
            article = articlesDAO.getOrNull(projectKey, articleId);
            if (article == null) {
                throw new CobuildToolValidationException("Wiki article '" + articleId + "' not found.");
            }
            // projectKey and id are set explicitly on the loaded object because this same object
            // is later passed to saveArticle.
            article.projectKey = projectKey;
            article.id = articleId;
            currentPayload = wikisService.getArticlePayloadOrNull(projectKey, articleId);
            wiki = wikisService.getWikiUnsafe(projectKey);
        }

        String newParentId = null;

        if (request.metadataPatch() != null) {
            // Apply metadata patch
            JsonArray patch = JSON.parse(request.metadataPatch().toString(), JsonArray.class);
            // Gives "ROOT" for a top-level article, the parent's id for a nested one, and null
            // when the article is absent from the taxonomy.
            String currentParentId = getParentId(article.id, wiki);
            ArticleDefinition object = new ArticleDefinition(article, currentParentId);
            ArticleDefinition patched = JSONPatchUtils.applyJsonPatch(object, patch, ArticleDefinition.class);
            patched.update(article);

            // A blank or removed parentId means root, and the comparison ignores case. Example: if
            // the current parent is "ROOT", setting parentId to "" changes nothing, while "42"
            // moves the article under 42. If the current parent is null, any value triggers a
            // move, including root.
            String patchedParentId = StringUtils.isBlank(patched.parentId) ? "ROOT" : patched.parentId;
            if (!patchedParentId.equalsIgnoreCase(currentParentId)) {
                newParentId = patchedParentId;
            }
        }

        // Apply content patch
        PatchResult patchResult = SimpleTextPatcher.parseAndApplyPatch(articleId, currentPayload, request.contentPatch());

        // Saving and re-parenting share one write transaction run as the logged-in user, and they
        // are committed together.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            wikisService.saveArticle(article, patchResult.patchedContent());

            if (newParentId != null) {
                // The "ROOT" marker is turned back into null for changeArticleParent.
                wikisService.changeArticleParent(projectKey, articleId,
                        newParentId.equalsIgnoreCase("ROOT") ? null : newParentId);
            }

            t.commit("updated wiki article %s".formatted(articleId));
        } catch (IllegalArgumentException e) {
            throw new CobuildToolValidationException(e.getMessage());
        }

        return new Result(true, articleId, patchResult.parsingWarnings());
    }

    /**
     * Checks each root node first, then searches depth-first below it, and the first match wins. A
     * null wiki or taxonomy yields null.
     */
    private static String getParentId(String articleId, Wiki wiki) {
        if (wiki != null && wiki.taxonomy != null) {
            for (Wiki.WikiTaxonomyNode rootNode : wiki.taxonomy) {
                if (rootNode.id.equals(articleId)) {
                    return "ROOT";
                }
                var parentId = getParentId(articleId, rootNode);
                if (parentId != null) {
                    return parentId;
                }
            }
        }
        return null;
    }

    /**
     * Returns the direct parent of the first depth-first match. Example: root A has child B, which
     * has child C; looking up C gives "B", and looking up A through the method above gives "ROOT".
     */
    private static String getParentId(String articleId, Wiki.WikiTaxonomyNode node) {
        for (Wiki.WikiTaxonomyNode child : node.children) {
            if (child.id.equals(articleId)) {
                return node.id;
            }
            var parentId = getParentId(articleId, child);
            if (parentId != null) {
                return parentId;
            }
        }
        return null;
    }

}
