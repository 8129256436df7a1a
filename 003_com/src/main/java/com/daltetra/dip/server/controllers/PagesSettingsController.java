/*
 * Serves the global search bar: the query string is stripped of its type:, navigation:, user:,
 * tag: and project: tokens, the rest becomes the search term and the tokens become facet maps.
 * Depending on the tokens, the data catalog search, the page-settings search or both run on a
 * shared thread pool, each limited to the requested count. Hits whose name equals the term come
 * first, the list is cut to the limit when both ran, and the catalog service post-processes the
 * JSON that is written.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.PageSettingsCatalogService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * DSS Search & Filter Bar - REST Controller
 */
@Controller
@RequestMapping("/api/search")
public class PagesSettingsController extends DIPInternalControllerBase {

    @Autowired
    private PageSettingsCatalogService pageSettingsCatalogService;

    @Autowired
    private IInternalDataCatalogService internalDataCatalogService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectService;

    /**
     * Cached pool built once per controller and shared by all requests; it lets the two searches
     * of one request run at the same time.
     */
    private Executor executor;

    private static Logger logger = Logger.getLogger(PagesSettingsController.class);

    public PagesSettingsController() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Query prefixes; each is put verbatim into a regular expression, and a matched token with its
     * value is removed from the query.
     */
    private final static String TOKEN_TAG = "tag:";
    private final static String TOKEN_NAVIGATION = "navigation:";
    private final static String TOKEN_USER = "user:";
    private final static String TOKEN_PROJECT = "project:";

    private final static String TOKEN_TYPE = "type:";

    @AuditedCall({"msgType", "global-finder-search"})
    @RequestMapping(value="/", method = RequestMethod.POST)
    public void search(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String query,
            @RequestParam(required = false, defaultValue = "10") final int limit,
            @RequestParam(required = false, defaultValue = "") final String contextualProjectKey,
            @Nullable String explainDocId,
            @Nullable String explainDocType)
                throws Exception {

        // Results come back in finishing order, not submission order.
        final ExecutorCompletionService<LuceneResponseWrapper> service = new ExecutorCompletionService<LuceneResponseWrapper>(executor);

        // Every extraction deletes its tokens from this builder, so what remains is the search
        // term; "sales type:dataset tag:q1" trims to "sales".
        final StringBuilder builder = new StringBuilder(query);
        final List<String> types = extractTypes(builder);
        final List<String> navigations = extractTokenValue(builder, TOKEN_NAVIGATION, Collections.emptyList());
        final List<String> users = extractTokenValue(builder, TOKEN_USER, Collections.emptyList());
        final List<String> tags = extractTokenValue(builder, TOKEN_TAG, Collections.emptyList());
        final List<String> projectKeys = extractTokenValue(builder, TOKEN_PROJECT, Collections.emptyList());
        final List<Future<LuceneResponseWrapper>> futures = new ArrayList<>(2);

        List<LuceneResponseWrapper.Hit> searchHits = new ArrayList<>();
        LinkedHashMap<String, LuceneResponseWrapper.Aggregation> aggregations = new LinkedHashMap<>();

        final String trimmedQuery = builder.toString().trim();

        // Project tokens do not count as filters. No filter runs both searches; any type, user or
        // tag token runs only the catalog search; navigation tokens alone run only the page
        // search.
        final boolean noFilter = types.isEmpty() && users.isEmpty() && tags.isEmpty() && navigations.isEmpty();
        final boolean searchCatalog = noFilter || !types.isEmpty() || !users.isEmpty() || !tags.isEmpty();
        final boolean searchNavigation = noFilter || !searchCatalog;
        final AuthCtx authCtx;
        List<String> projectKeysWithAccess = new ArrayList<>();

        boolean shouldDisplayProjectFacets = false;

        // Permissions are resolved in a read transaction; the search tasks run after it closes and
        // reuse the resolved authCtx.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            try {
                // Project facets need a contextual key, some access to that project and a non
                // business-app type; if the lookup or check throws either caught exception they
                // stay off and the key is logged.
                if (StringUtils.isNotBlank(contextualProjectKey)) {
                    SerializedProject contextualProject = projectService.getMandatoryUnsafe(contextualProjectKey);
                    shouldDisplayProjectFacets = permissionsService.hasAnyProjectAccess(authCtx, contextualProject) &&
                            contextualProject.projectType != SerializedProject.ProjectType.BUSINESS_APP;
                }
            } catch  (DKUSecurityException | IOException e) {
                shouldDisplayProjectFacets = false;
                logger.error("Used non-existing contextual project key " + contextualProjectKey, e);
            }


            GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            // Keeps non-blank keys the user can access or that are visible under general settings;
            // a key whose check throws is logged and skipped. "all" empties the list and stops the
            // loop, and buildFacets adds no project facet for an empty list.
            for (String projectKey : projectKeys) {
                if ("all".equals(projectKey)) {
                    projectKeysWithAccess = Collections.emptyList();
                    break;
                } else {
                    try {
                        if (StringUtils.isNotBlank(projectKey) && (permissionsService.hasAnyProjectAccess(authCtx, projectKey)
                                || projectService.isVisible(projectKey, generalSettings))) {
                            projectKeysWithAccess.add(projectKey);
                        }
                    } catch (DKUSecurityException e) {
                        logger.error("Used non-existing project filter token " + projectKey, e);
                    }
                }
            }
        }

        if (searchCatalog) {
            final IInternalDataCatalogService.Options options = new IInternalDataCatalogService.Options(limit, true, false, false);
            final Map<String, List<String>> facets = buildFacets(types, tags, users, projectKeysWithAccess);

            futures.add(service.submit(new Callable<LuceneResponseWrapper>() {
                public LuceneResponseWrapper call() throws Exception {
                    return internalDataCatalogService.searchInternal(trimmedQuery, facets, authCtx,
                            options.withGrouping(true)
                                    .withExplainDocId(explainDocId)
                                    .withExplainDocType(explainDocType));
                }
            }));
        }

        if (searchNavigation) {
            final Map<String, List<String>> navigationFacets = buildNavigationFacets(contextualProjectKey,
                    navigations, shouldDisplayProjectFacets);
            final PageSettingsCatalogService.Options pagesOptions = new PageSettingsCatalogService.Options(limit,
                    contextualProjectKey, false);

            futures.add(service.submit(new Callable<LuceneResponseWrapper>() {
                public LuceneResponseWrapper call() throws Exception {
                    return pageSettingsCatalogService.search(trimmedQuery, navigationFacets, authCtx, true, pagesOptions);
                }
            }));
        }

        List<LuceneResponseWrapper.Hit> fullMatches = new ArrayList<>(); // hits with same name as search
        List<LuceneResponseWrapper.Hit> others = new ArrayList<>();
        int fullMatchesIndex = 0; // cursor to insert elements at the correct position to have full match first
        int othersIndex = 0;

        // One pass per submitted search; take blocks until the next one finishes, and get rethrows
        // a failed search as ExecutionException, failing the request.
        for (int i = 0; i < futures.size(); i++) {
            LuceneResponseWrapper response = service.take().get();
            if (response != null) {
                for (LuceneResponseWrapper.Hit hit : response.hits) {
                    Map<String, Object> source = hit._source;
                    // Falls back to objectName, then to an empty string, when a key is absent or
                    // null.
                    String nameTrimmed = Objects.toString(source.get("name"), Objects.toString(source.get("objectName"), "")).trim();
                    boolean isPage = IndexableType.PAGE.index().equals(hit._type);

                    List<LuceneResponseWrapper.Hit> list;
                    int index;
                    // Case-insensitive exact match on trimmed names: for query "Sales", a hit
                    // named " sales " is a full match and "Sales report" is not.
                    if (Objects.equals(nameTrimmed.toLowerCase(), trimmedQuery.toLowerCase())) {
                        list = fullMatches;
                        index = fullMatchesIndex++;
                    } else {
                        list = others;
                        index = othersIndex++;
                    }
                    list.add(isPage ? index : list.size(), hit);
                }
            }
        }
        searchHits.addAll(fullMatches);
        searchHits.addAll(others);

        // Each search was limited on its own, so with both the merge can hold twice the limit;
        // only then is it cut, keeping full matches first, and subList keeps a view of the merged
        // list.
        if (searchCatalog && searchNavigation && searchHits.size() > limit) {
            searchHits = searchHits.subList(0, limit);
        }

        String jsonOutput = LuceneResponseWrapper.serializeHits(searchHits, null, aggregations, Boolean.TRUE);
        // The lambda tells the post-treatment where the hit array sits in the serialized JSON.
        jsonOutput = internalDataCatalogService.searchResultPostTreatment(authCtx, searchHits, jsonOutput, base ->
                        base.getAsJsonArray("hits"),
                trimmedQuery);
        writeJSONString(resp, jsonOutput);
    }

    /**
     * Builds the single "scope" facet for the page search, copying the input because the caller
     * may pass an immutable empty list. An empty list or just "all" expands to instance, user and
     * project; the first "all" is removed, and project is dropped unless a contextual key with
     * displayable facets exists. navigation:all with no contextual key gives [instance, user].
     */
    private Map<String, List<String>> buildNavigationFacets(String contextualProjectKey, final List<String> origin, boolean shouldDisplayProjectFacets) {
        final List<String> navigations = new ArrayList<>(origin);
        final Map<String, List<String>> navigationFacets = new HashMap<>();

        if (navigations.isEmpty() || (navigations.size() == 1 && "all".equals(navigations.get(0)))) {
            navigations.add("instance");
            navigations.add("user");
            navigations.add("project");
        }
        navigations.remove("all");

        if (StringUtils.isBlank(contextualProjectKey) || !shouldDisplayProjectFacets) {
            navigations.remove("project");
        }
        navigationFacets.put("scope", navigations);
        return navigationFacets;
    }

    /**
     * Extract type filters from the user query.
     */
    private List<String> extractTypes(StringBuilder query) {
        // Maps each name to its index name; a name that forName rejects with
        // IllegalArgumentException becomes IndexableType.ALL instead of failing the request.
        ArrayList<String> types = new ArrayList<>();
        List<String> rawTypes = extractTokenValue(query, TOKEN_TYPE, Collections.emptyList());

        for (String rawType : rawTypes) {
            IndexableType type;
            try {
                type = IndexableType.forName(rawType);
            } catch (IllegalArgumentException e) {
                type = IndexableType.ALL;
                logger.info(e);
            }
            types.add(type.index());
        }

        return types;
    }

    /**
     * _type is always set, defaulting to "all"; projectKey.raw is set only for a non-empty list;
     * tag and user facets are skipped when empty or when their first value is "all", so
     * "tag:all,finance" adds no tag facet.
     */
    private Map<String, List<String>> buildFacets(List<String> types, List<String> tags, List<String> users, List<String> projectKeys) {
        final Map<String, List<String>> facets = new HashMap<>();
        if (!projectKeys.isEmpty()) {
            facets.put("projectKey.raw", projectKeys);
        }
        facets.put("_type", types.isEmpty() ? Collections.singletonList("all") : types);
        if (!tags.isEmpty() && !"all".equals(tags.get(0))) {
            facets.put("tag.raw", tags);
        }
        if (!users.isEmpty() && !"all".equals(users.get(0))) {
            facets.put("user", users);
        }
        return facets;
    }

    /**
     * Matches the first tokenType followed by a double-quoted run without inner quotes or by
     * non-space characters, returns the value without surrounding quotes and deletes the token
     * from the query; tag:"q1 report" gives q1 report. With no match the query is unchanged and
     * defaultValue is returned; tag:"" gives an empty string.
     */
    private String extractTokenValue(StringBuilder query, String tokenType, String defaultValue) {
        String value = defaultValue;

        final Pattern pattern = Pattern.compile(String.format("(%s(\"[^\"]+\"|[^ ]+))", tokenType));
        Matcher matcher = pattern.matcher(query);
        if (matcher.find()) {
            value = matcher.group(2);
            if (value.startsWith("\"")) {
                value = value.substring(1);
            }
            if (value.endsWith("\"")) {
                value = value.substring(0, value.length() - 1);
            }
            final String group = matcher.group(0);
            final int startIndex = query.indexOf(group);
            query.replace(startIndex, startIndex + group.length(), "");
        }

        return value;
    }

    private List<String> extractTokenValue(StringBuilder query, String tokenType, List<String> defaultValue) {
        // Extracts as many tokens as the prefix occurs, splitting values on commas:
        // "type:dataset,notebook type:recipe" gives [dataset, notebook, recipe]. A failed match,
        // as for a prefix followed by a space, or an empty value returns defaultValue and discards
        // values already collected.
        final int count = org.springframework.util.StringUtils.countOccurrencesOf(query.toString(), tokenType);
        final List<String> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            final String value = extractTokenValue(query, tokenType, "");
            if (value.isEmpty()) return defaultValue;
            if (value.indexOf(',') != -1) {
                list.addAll(Arrays.asList(value.split(",")));
            } else {
                list.add(value);
            }
        }
        return list;
    }
}
