/*
 * Reads one wiki article inside a read transaction. It returns the article's metadata, a window of
 * its content lines annotated by SimpleTextPatcher, an MD5 of that window, and its parent id,
 * found by searching the wiki taxonomy tree. fromLine and maxLineCount pick the window, and the
 * article's total line count is always returned, so callers can page through long articles. With
 * includeContent=false the content is left null but totalLineCount is still computed. META
 * requires READ_CONF and the read-project-content capability, and the Result is marked as
 * containing customer data.
 */
package com.daltetra.dip.server.cobuild.tools.wiki;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.cobuild.utils.codepatch.SimpleTextPatcher;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.Wiki;
import com.daltetra.dip.wikis.WikisDAO;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/** Get a wiki article's metadata and content, with optional pagination. */
public class CobuildGetWikiArticleTool extends CobuildTool<CobuildGetWikiArticleTool.Request, CobuildGetWikiArticleTool.Result> {

    private static final String TOOL_NAME = "get_wiki_article";
    /**
     * Page size used when maxLineCount is omitted.
     */
    private static final int DEFAULT_MAX_LINE_COUNT = 500;

    public record Request(
            @JsonSchemaDoc("Id of the wiki article.")
            @NotBlank String id,

            @Nullable
            @JsonSchemaDoc("First line to include (0-based). Default: 0.")
            @Min(0) Integer fromLine,

            @Nullable
            @JsonSchemaDoc("Maximum number of content lines to return. Default: 500.")
            @Min(1) Integer maxLineCount,

            @Nullable
            @JsonSchemaDoc("Whether to include the article content. Default: true.")
            Boolean includeContent
    ) {
        @NotBlank
        public String id() { return id; }

        /**
         * Repeats the Min constraints on the accessors, matching the record components.
         */
        @Min(0)
        public @Nullable Integer fromLine() { return fromLine; }

        @Min(1)
        public @Nullable Integer maxLineCount() { return maxLineCount; }
    }

    /**
     * content is null when includeContent is false; parentId is "ROOT" when no taxonomy node lists
     * the article as a child; contentMd5 is computed on the unannotated window.
     */
    @ContainsCustomerData
    public record Result(String id, String name, String parentId, List<String> tags, int totalLineCount, @Nullable String content, String contentMd5) {}

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() { return TOOL_NAME; }

        @Override
        public String description() {
            return "Get a wiki article's metadata and content (annotated with line hash prefixes, refer to the text patching skill to understand this concept). Use fromLine and maxLineCount to paginate large articles. Set includeContent=false to retrieve only metadata and totalLineCount.";
        }

        @Override
        public Class<Request> requestClass() { return Request.class; }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() { return new CobuildGetWikiArticleTool(); }
    };

    public CobuildGetWikiArticleTool() {}

    @Autowired private WikisDAO wikisDAO;
    @Autowired private ArticlesDAO articlesDAO;
    @Autowired private TransactionService transactionService;
    
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context,
            Request request) {
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.GET_WIKI_ARTICLE.STARTED",
                        "**Reading** wiki article [%s](ARTICLE:%s.%s)".formatted(request.id(), context.projectKey(), request.id()),
                        "id", request.id(), "projectKey", context.projectKey()),
                result -> translate(context,
                        "COBUILD.ACTIVITY.GET_WIKI_ARTICLE.COMPLETED",
                        "**Read** wiki article [%s](ARTICLE:%s.%s)".formatted(result.name(), context.projectKey(), result.id()),
                        "name", result.name(), "id", result.id(), "projectKey", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Hashes the requested id; it matches the result id because execute fails when the article
        // is missing.
        params.addProperty("objecth", CobuildToolUtils.dkuHashCode(request.id()));
        return new CobuildWt1Event("cobuild-wiki-article-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        // These defaults apply only when a field is null; the Min constraints cover the non-null
        // values, so fromLine >= 0 and maxLines >= 1.
        int fromLine = request.fromLine() != null ? request.fromLine() : 0;
        int maxLines = request.maxLineCount() != null ? request.maxLineCount() : DEFAULT_MAX_LINE_COUNT;
        // A missing includeContent counts as true.
        boolean includeContent = request.includeContent() == null || request.includeContent();

        try (Transaction t = transactionService.beginRead()) {
            Article article = articlesDAO.getOrNullUnsafe(projectKey, request.id());
            // An unknown id is reported as a validation error that names the id.
            if (article == null) {
                throw new CobuildToolValidationException("Wiki article '" + request.id() + "' not found.");
            }
            String payload = articlesDAO.getPayloadOrNull(projectKey, request.id());
            // A missing payload is treated as an empty article.
            String effectivePayload = payload != null ? payload : "";
            // An empty payload gives zero lines instead of split's single empty string; limit -1
            // keeps trailing empty strings, so "a\nb\n" gives ["a","b",""], which is 3 lines.
            String[] lines = effectivePayload.isEmpty() ? new String[0] : effectivePayload.split("\n", -1);
            int totalLineCount = lines.length;
            String content = null;
            if (includeContent) {
                int start = Math.min(fromLine, totalLineCount);
                int end = start + Math.min(maxLines, totalLineCount - start);
                // Rejoining with "\n" restores the separators that split removed within the
                // window.
                content = String.join("\n", Arrays.copyOfRange(lines, start, end));
            }

            Wiki wiki = wikisDAO.get(projectKey);
            // Top-level articles are not a child of any node, so the search returns null for them
            // and they are reported as "ROOT".
            String parentId = findParentId(wiki.taxonomy, request.id());
            if (parentId == null) parentId = "ROOT";
            // Null tags become an empty list so the Result always carries a list.
            return new Result(article.id, article.name, parentId, article.tags != null ? article.tags : List.of(), totalLineCount,
                    SimpleTextPatcher.annotateOriginalContent(content), SimpleTextPatcher.md5sum(content));
        }
    }

    /** Returns the id of the node whose direct children contain targetId, or null if none does. */
    private @Nullable String findParentId(@Nullable List<Wiki.WikiTaxonomyNode> nodes, String targetId) {
        // A null list, meaning no taxonomy or no children, ends that branch.
        if (nodes == null) return null;
        for (Wiki.WikiTaxonomyNode node : nodes) {
            if (node.children != null) {
                // The direct children of a node are checked before descending into them, and the
                // first match in list order wins.
                for (Wiki.WikiTaxonomyNode child : node.children) {
                    if (targetId.equals(child.id)) return node.id;
                }
                // Descends only into nodes that have children; a match found deeper returns at
                // once and stops the search.
                String found = findParentId(node.children, targetId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
