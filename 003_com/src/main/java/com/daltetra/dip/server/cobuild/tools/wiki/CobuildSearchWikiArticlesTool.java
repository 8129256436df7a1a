/*
 * Runs a full-text catalog search limited to the wiki articles of the caller's project and turns
 * the raw hits into scored results with short snippets. META declares the tool, its READ_CONF
 * privilege and its read-content profile check, and builds a fresh handler whose catalog service
 * is field-injected. execute builds the facets and calls the search with the requested or default
 * limit. It then divides each score by the highest score in the response and maps every hit
 * through toSearchHit, which takes its snippet from extractSnippet.
 */
package com.daltetra.dip.server.cobuild.tools.wiki;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildSearchWikiArticlesTool extends CobuildTool<CobuildSearchWikiArticlesTool.Request, CobuildSearchWikiArticlesTool.Result> {

    private static final String TOOL_NAME = "search_wiki_articles";

    private static final int DEFAULT_TOP_K = 5;
    /**
     * Caps only the description fallback; highlight fragments are returned at whatever length the
     * search produced.
     */
    private static final int MAX_SNIPPET_LENGTH = 200;

    public record Request(
            @JsonSchemaDoc("Search query string.")
            @NotBlank String query,
            @JsonSchemaDoc("Maximum number of results to return. Default: 5.")
            @Min(1) @Nullable Integer topK
    ) {}

    public record Result(
            List<SearchHit> results,
            int totalResults
    ) {}

    /**
     * score is the hit's score divided by the best score in the same response, so the top hit gets
     * 1.0 and a hit scoring half as much gets 0.5.
     */
    public static class SearchHit {
        public String id;
        public String title;
        public @Nullable String snippet;
        public double score;
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Search wiki articles in the current project using full-text search. Returns scored results with snippets.";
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
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildSearchWikiArticlesTool();
        }
    };

    @Autowired
    private IInternalDataCatalogService internalDataCatalogService;

    /**
     * Transient activity shown while searching; the query goes into the fallback text and is also
     * passed as the "query" translation parameter.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.SEARCH_WIKI_ARTICLES.STARTED",
                        "**Searching** wiki articles for: %s".formatted(request.query()),
                        "query", request.query()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return new CobuildWt1Event("cobuild-wiki-search");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        int limit = request.topK() != null ? request.topK() : DEFAULT_TOP_K;

        // These facets keep only documents of type article whose raw project key equals the
        // context's project, so articles from other projects never appear.
        Map<String, List<String>> facets = Map.of(
                "_type", List.of("article"),
                "projectKey.raw", List.of(projectKey)
        );

        // limit caps the hits returned; the three boolean flags are passed as false.
        var options = new IInternalDataCatalogService.Options(limit, false, false, false);
        LuceneResponseWrapper results = internalDataCatalogService.search(
                request.query(), facets, context.authCtx(), options);

        // Normalize scores: Lucene _score is unbounded, divide by max score
        float maxScore = results.hits.stream()
                .map(h -> h._score)
                .max(Float::compare)
                .orElse(1f);
        // An empty hit list already yields 1 through orElse; a maximum of 0 would make every score
        // NaN, so it is replaced by 1. Example: scores 4.0 and 2.0 normalise to 1.0 and 0.5.
        if (maxScore == 0) maxScore = 1f;
        // The lambda below needs an effectively final copy of the possibly reassigned maxScore.
        final float normalizer = maxScore;

        List<SearchHit> hits = results.hits.stream()
                .map(hit -> toSearchHit(hit, normalizer))
                .toList();

        // totalResults is the number of hits returned here, not an index-wide match count.
        return new Result(hits, hits.size());
    }

    private SearchHit toSearchHit(LuceneResponseWrapper.Hit hit, float normalizer) {
        SearchHit result = new SearchHit();
        result.id = (String) hit._source.get("id");
        result.title = (String) hit._source.get("name");
        // A negative normalizer, which only arises when every hit scored below zero, gives a score
        // of 0 instead of flipping the sign.
        result.score = normalizer > 0 ? hit._score / normalizer : 0;
        result.snippet = extractSnippet(hit);
        return result;
    }

    private @Nullable String extractSnippet(LuceneResponseWrapper.Hit hit) {
        // Prefer highlight if available
        if (hit.highlight != null) {
            // Returns the first non-null leading fragment of the first highlight field that has
            // one, so the map's iteration order decides which field wins.
            for (List<String> fragments : hit.highlight.values()) {
                if (fragments != null && !fragments.isEmpty() && fragments.get(0) != null) {
                    return fragments.get(0);
                }
            }
        }
        // Fallback to description/shortDesc from source
        String fallback = (String) hit._source.get("description");
        if (fallback == null) {
            fallback = (String) hit._source.get("shortDesc");
        }
        // Example: a 250-character description is cut to its first 200 characters, while a
        // shortDesc of 120 characters is returned whole.
        if (fallback != null && fallback.length() > MAX_SNIPPET_LENGTH) {
            return fallback.substring(0, MAX_SNIPPET_LENGTH);
        }
        return fallback;
    }
}
