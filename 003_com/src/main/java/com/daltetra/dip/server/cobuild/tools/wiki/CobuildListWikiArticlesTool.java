/*
 * Lists the project's wiki articles as a depth-limited tree built from the wiki taxonomy, inside
 * one read transaction. The tree starts either at the top level or at the children of a given
 * article. All articles are loaded once into a map keyed by id to supply names, while each listed
 * node's line count comes from reading that article's payload. The result also carries the wiki's
 * home article id, which may be null.
 */
package com.daltetra.dip.server.cobuild.tools.wiki;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.wikis.Article;
import com.daltetra.dip.wikis.ArticlesDAO;
import com.daltetra.dip.wikis.Wiki;
import com.daltetra.dip.wikis.WikisDAO;

import jakarta.validation.constraints.Min;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/** List wiki articles in the current project as a hierarchy up to a given depth. */
public class CobuildListWikiArticlesTool extends CobuildTool<CobuildListWikiArticlesTool.Request, CobuildListWikiArticlesTool.Result> {

    private static final String TOOL_NAME = "list_wiki_articles";
    /**
     * A depth of 2 returns the starting nodes and their direct children.
     */
    private static final int DEFAULT_MAX_DEPTH = 2;

    public record Request(
            @Nullable
            @JsonSchemaDoc("Id of the article whose children to list. \"ROOT\" or null to list all root-level articles.")
            String parentId,

            @Nullable
            @JsonSchemaDoc("Maximum depth to recurse into the article hierarchy. Default: 2.")
            @Min(1) Integer maxDepth
    ) {
        @Min(1)
        public @Nullable Integer maxDepth() { return maxDepth; }
    }

    public record Result(List<ArticleNode> articles, @Nullable String homeArticleId) {}

    /**
     * Mutable node filled in by buildNodes. hasChildren comes from the taxonomy even when depth
     * stops recursion, while children stays null if the node has no children or the depth is used
     * up.
     */
    public static class ArticleNode {
        public String id;
        public String name;
        /**
         * Set to "ROOT" for nodes listed from the top level.
         */
        public String parentId;
        public int lineCount;
        public boolean hasChildren;
        public @Nullable List<ArticleNode> children;
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() { return TOOL_NAME; }

        @Override
        public String description() {
            return "List wiki articles in the current project as a hierarchy. Returns article ids, names, and line counts. Use parentId to explore a subtree and maxDepth to control recursion depth (default 2). hasChildren is true even if children are not returned due to the depth limit. homeArticleId identifies the wiki home article (the entry point for the wiki), if one is set.";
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
        public CobuildTool<Request, Result> buildHandler() { return new CobuildListWikiArticlesTool(); }
    };

    public CobuildListWikiArticlesTool() {}

    @Autowired private WikisDAO wikisDAO;
    @Autowired private ArticlesDAO articlesDAO;
    @Autowired private TransactionService transactionService;
    
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context,
            Request request) {
        // Transient lifecycle: only a start message, with no completion text built from the
        // result.
        return createTransientLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.LIST_WIKI_ARTICLES.STARTED",
                        "**Listing** wiki articles"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        int depth = request.maxDepth() != null ? request.maxDepth() : DEFAULT_MAX_DEPTH;
        // A blank parentId becomes null and is handled like "ROOT".
        String parentId = StringUtils.trimToNull(request.parentId());

        try (Transaction t = transactionService.beginRead()) {
            Wiki wiki = wikisDAO.get(projectKey);
            // Collectors.toMap throws IllegalStateException if two articles share an id.
            Map<String, Article> articleById = articlesDAO.listUnsafe(projectKey).stream()
                    .collect(Collectors.toMap(a -> a.id, a -> a));

            List<Wiki.WikiTaxonomyNode> startNodes;
            // "ROOT" is matched ignoring case, so "root" also lists from the top; any other id
            // must exist somewhere in the taxonomy.
            if (parentId != null && ! "ROOT".equalsIgnoreCase(parentId)) {
                Wiki.WikiTaxonomyNode parentNode = findNode(wiki.taxonomy, parentId);
                if (parentNode == null) {
                    throw new CobuildToolValidationException("Article '" + parentId + "' not found in the wiki.");
                }
                // A parent that exists but has no children yields an empty list rather than an
                // error.
                startNodes = parentNode.children != null ? parentNode.children : List.of();
            } else {
                startNodes = wiki.taxonomy != null ? wiki.taxonomy : List.of();
                // Normalised to "ROOT" so top-level nodes carry it as their parentId.
                parentId = "ROOT";
            }

            String homeArticleId = wiki.homeArticleId;

            return new Result(buildNodes(projectKey, parentId, startNodes, articleById, depth), homeArticleId);
        }
    }

    /**
     * remainingDepth counts the current level: with 1, only taxNodes are returned; with 2, their
     * children are added too. Each node costs one payload read for its line count.
     */
    private List<ArticleNode> buildNodes(String projectKey, String parentId, List<Wiki.WikiTaxonomyNode> taxNodes,
                                         Map<String, Article> articleById, int remainingDepth) throws IOException {
        List<ArticleNode> result = new ArrayList<>();
        for (Wiki.WikiTaxonomyNode taxNode : taxNodes) {
            ArticleNode node = new ArticleNode();
            node.parentId = parentId;
            node.id = taxNode.id;
            Article article = articleById.get(taxNode.id);
            // A taxonomy entry with no matching article falls back to its id as the name.
            node.name = article != null ? article.name : taxNode.id;
            node.hasChildren = taxNode.children != null && ! taxNode.children.isEmpty();
            node.lineCount = computeLineCount(projectKey, taxNode.id);
            // Recurses only while levels remain and the node has children; the child level
            // receives remainingDepth - 1.
            if (remainingDepth > 1 && node.hasChildren) {
                node.children = buildNodes(projectKey, taxNode.id, taxNode.children, articleById, remainingDepth - 1);
            }
            result.add(node);
        }
        return result;
    }

    private int computeLineCount(String projectKey, String articleId) throws IOException {
        String payload = articlesDAO.getPayloadOrNull(projectKey, articleId);
        // Counts lines the same way get_wiki_article does: 0 for a null or empty payload,
        // otherwise the newline count plus one, so "a\nb\n" gives 3.
        if (payload == null || payload.isEmpty()) return 0;
        int count = 1;
        for (int i = 0; i < payload.length(); i++) {
            if (payload.charAt(i) == '\n') count++;
        }
        return count;
    }

    /**
     * Depth-first search that checks each node before its subtree and returns the first match in
     * list order, or null if nothing matches or the list is null.
     */
    private Wiki.@Nullable WikiTaxonomyNode findNode(@Nullable List<Wiki.WikiTaxonomyNode> nodes, String id) {
        if (nodes == null) return null;
        for (Wiki.WikiTaxonomyNode node : nodes) {
            if (id.equals(node.id)) return node;
            Wiki.WikiTaxonomyNode found = findNode(node.children, id);
            if (found != null) return found;
        }
        return null;
    }
}
