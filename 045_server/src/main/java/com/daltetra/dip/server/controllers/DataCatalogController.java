/*
 * Serves the data catalog HTTP endpoints: a scoped search, a flush, and four item-detail lookups.
 * Every handler first resolves the caller inside a short read transaction. The detail handlers
 * also check project read permission inside that transaction, then call the catalog service after
 * it has closed. For the "all" scope with parallel calls enabled, search fetches hits first, then
 * runs internal and external aggregation queries concurrently on a bounded pool owned by the
 * controller and merges their aggregations into the hit response.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.server.services.catalog.LuceneIndexException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.ParseException;
import com.daltetra.dss.shadelib.org.apache.lucene.queryparser.classic.QueryParser;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PreDestroy;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Each controller instance owns one executor for search aggregation tasks, and shutdownExecutor
 * tears it down when the bean is destroyed.
 */
@Controller
public class DataCatalogController extends DIPInternalControllerBase {

    @Autowired
    private IInternalDataCatalogService catalogService;
    @Autowired
    private ExternalDataCatalogService externalDataCatalogService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;

    /**
     * Read once at class load from application parameters; the default is 32 threads.
     */
    private static final int parallelCallsThreadPoolSize = DKUApp.getParams().getIntParam("dku.catalog.search.parallelCallsThreadPoolSize", 32);
    /**
     * Default queue capacity is 64 pending aggregation tasks.
     */
    private static final int parallelCallsThreadPoolQueueSize = DKUApp.getParams().getIntParam("dku.catalog.search.parallelCallsThreadPoolQueueSize", 64);
    /**
     * Read once at class load with a default of true; when false, "all" searches go through a
     * single catalogService.search call.
     */
    public static final boolean useParallelCalls = DKUApp.getParams().getBoolParam("dku.catalog.search.useParallelCalls", true);
    /**
     * Core and maximum sizes are equal, so the pool is fixed at parallelCallsThreadPoolSize
     * threads and the zero keep-alive has no effect. When the bounded queue is full,
     * CallerRunsPolicy runs the task on the submitting request thread, so a busy pool slows
     * requests down instead of rejecting them.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(parallelCallsThreadPoolSize, parallelCallsThreadPoolSize,
            0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(parallelCallsThreadPoolQueueSize),
            new ThreadFactoryBuilder().setNameFormat("data-catalog-search-all-%d").build(),
            new ThreadPoolExecutor.CallerRunsPolicy());

    @PreDestroy
    public void shutdownExecutor() {
        // shutdownNow interrupts aggregation tasks still running and drops queued ones.
        executor.shutdownNow();
    }

    @AuditedCall({"msgType", "catalog-search", "query", "${query}", "facets", "${facets}", "type", "${type}"})
    @RequestMapping("/api/catalog/search")
    public void search(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam String query, @RequestParam String facets, @Nullable Boolean useCountAccuracy,
                        @Nullable String explainDocId, @Nullable String explainDocType,
                        @RequestParam(required = false, defaultValue = "-1") int maxSize) throws Exception {
        // The caller is resolved inside a read transaction, which is closed before any search
        // runs.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // A missing useCountAccuracy parameter is treated as false, so clients may omit it.
        if (null == useCountAccuracy) {
            useCountAccuracy = false;
        }

        // facets must be a JSON object mapping names to string lists, for example
        // {"scope":["dss"],"_type":["dataset"]}.
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>(){});
        // When no scope facet is sent, the search defaults to the internal "dss" scope.
        if (!facetMap.containsKey("scope")) {
            facetMap.put("scope", Lists.newArrayList("dss"));
        }

        LuceneResponseWrapper resultsLucene;
        // The TreeSet sorts and removes duplicate scopes, so the joined type does not depend on
        // their order. For example, ["external","dss","dss"] becomes "dss+external". No case
        // matches that value, so it goes to the default branch and throws; only the single scope
        // "all" combines both sources.
        Set<String> scopes = new TreeSet<>(facetMap.get("scope"));
        String type = Joiner.on("+").join(scopes);
        try {
            switch (type) {
                
                case "all":
                    // The timing metric covers both the parallel and the sequential path of the
                    // "all" scope.
                    try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx("catalog.search.controller.all")) {
                        if (useParallelCalls) {
                            // If parallel calls are being used for the search with scope == "all", then
                            // 1) execute the Search query only (without any aggregations)
                            // 2) on the same query, run in parallel 2 aggregations (internal and external) and merge the response aggregations
                            final IInternalDataCatalogService.Options options = IInternalDataCatalogService.Options
                                    .getDefaultOptions()
                                    .withGrouping(true)
                                    .withAccurateTotalHits(useCountAccuracy)
                                    .withExplainDocId(explainDocId)
                                    .withExplainDocType(explainDocType)
                                    .withMaxSize(maxSize)
                                    .withAggregations(false);
                            // Aggregations are off here because searchWithParallelCalls fetches
                            // them separately and merges them into this result.
                            resultsLucene = searchWithParallelCalls(options, query, facetMap, user);
                        } else {
                            resultsLucene = catalogService.search(query, facetMap, user, IInternalDataCatalogService.Options
                                    .getDefaultOptions()
                                    .withGrouping(true)
                                    .withAccurateTotalHits(useCountAccuracy)
                                    .withExplainDocId(explainDocId)
                                    .withExplainDocType(explainDocType)
                                    .withMaxSize(maxSize));
                        }
                    }
                    break;
                    
                case "dss":
                    // The internal scope groups results and passes "_type" as the only
                    // own-filtered facet.
                    resultsLucene = catalogService.searchInternal(query, facetMap, user, IInternalDataCatalogService.Options
                            .getDefaultOptions()
                            .withGrouping(true)
                            .withAccurateTotalHits(useCountAccuracy)
                            .withExplainDocId(explainDocId)
                            .withExplainDocType(explainDocType)
                            .withMaxSize(maxSize)
                            .withOwnFilteredFacets(Set.of("_type")), null);
                    break;
                    
                case "dss-column":
                    // Column and meaning searches take only the explain document id, not the size,
                    // grouping or accuracy options.
                    resultsLucene = catalogService.searchColumn(query, facetMap, user, explainDocId);
                    break;
                    
                case "meanings":
                    resultsLucene = catalogService.searchMeaning(query, facetMap, user, true, explainDocId);
                    break;
                    
                case "external":
                    // The external search receives only the explain document id and maxSize;
                    // grouping and count accuracy do not apply to it.
                    resultsLucene = externalDataCatalogService.searchExternal(query, facetMap, user, ExternalDataCatalogService.Options
                            .getDefaultOptions()
                            .withExplainDocId(explainDocId)
                            .withMaxSize(maxSize));
                    break;
                    
                default:
                    throw new IllegalArgumentException("Invalid search type: " + type);
            }
            // Every scope's result goes through the same post-treatment. It receives the hit list,
            // the serialized response, a function locating the hits array at hits.hits in that
            // serialized JSON, and the original query. The returned string is written as the
            // response body.
            String jsonOutput = catalogService.searchResultPostTreatment(user, resultsLucene.hits, resultsLucene.serializeHits(), base -> {
                return base.getAsJsonObject("hits").getAsJsonArray("hits");
            }, query);
            writeJSONString(resp, jsonOutput);
        } catch (IndexNotBuiltException e) {
            // Both index conditions are reported as 503 Service Unavailable with distinct codes,
            // so clients can tell "indexing in progress" from "indexing disabled".
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        } catch (IndexingDisabledException e) {
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Disabled", "Indexing is disabled", resp);
        }
    }

    /**
     * Runs the hit search on the request thread, then the two aggregation searches on the
     * executor, and returns the hit response carrying the merged aggregations. An exception from
     * either aggregation task surfaces here as ExecutionException and aborts the whole search.
     */
    private LuceneResponseWrapper searchWithParallelCalls(
            final IInternalDataCatalogService.Options options,
            final String query,
            final Map<String, List<String>> facetMap,
            final AuthCtx user)
            throws ParseException, IOException, DKUSecurityException, LuceneIndexException, InterruptedException, ExecutionException {
        // This first call uses the caller's options, which have aggregations turned off, so it
        // returns hits only.
        final LuceneResponseWrapper resultsLuceneHits = catalogService.search(query, facetMap, user, options);
        // resultsLucene is a LuceneResponseWrapper containing both the hits and the aggregations
        final LuceneResponseWrapper resultsLucene = resultsLuceneHits;
        // If there are no hits, we can return at this point, the aggregations would also be empty
        if (resultsLuceneHits.hits.isEmpty()) {
            // An empty hit list is returned as is, with no aggregation tasks submitted.
            return resultsLucene;
        }

        // Change options to fetch aggregations only
        options.withAggregations(true).withHits(false);
        // If the options report that the query was retried in escaped form, both aggregation
        // queries use QueryParser.escape(query); otherwise they use the raw query.
        final String aggQuery = options.retriedWithEscapedQueryString() ? QueryParser.escape(query) : query;

        // The completion service hands back futures in the order they finish, not the order they
        // were submitted.
        final ExecutorCompletionService<LuceneResponseWrapper> service = new ExecutorCompletionService<>(executor);
        final List<Future<LuceneResponseWrapper>> futures = new ArrayList<>(2);
        // Submits internal search (DSS items)
        final Future<LuceneResponseWrapper> futureLuceneAggsInternal = service.submit(() ->
                catalogService.searchInternal(aggQuery, facetMap, user, options));
        futures.add(futureLuceneAggsInternal);
        // Submits external search (external items)
        final Future<LuceneResponseWrapper> futureLuceneAggsExternal = service.submit(() -> {
            // External options are built fresh. They copy only maxSize and the escape flag from
            // the internal options and turn hits off, so the external task returns aggregations
            // only.
            final ExternalDataCatalogService.Options extOptions = ExternalDataCatalogService.Options
                    .getDefaultOptions()
                    .withMaxSize(options.getMaxSize())
                    .withHits(false)
                    .withRetriedWithEscapedQueryString(options.retriedWithEscapedQueryString());
            return externalDataCatalogService.searchExternal(aggQuery, facetMap, user, extOptions);
        });
        futures.add(futureLuceneAggsExternal);

        // Empty wrappers stand in for any task that returns null, so the merge below still works
        // with one side missing.
        LuceneResponseWrapper resultsLuceneAggsInternal = new LuceneResponseWrapper();
        LuceneResponseWrapper resultsLuceneAggsExternal = new LuceneResponseWrapper();

        // Wait for all futures to complete and store each response in the variable matching the completed future.
        for (int i = 0; i < futures.size(); i++) {
            // take blocks until the next task finishes; the loop runs once per submitted future,
            // here twice.
            final Future<LuceneResponseWrapper> completedFuture = service.take();
            final LuceneResponseWrapper response = completedFuture.get();
            if (response != null) {
                // The finished future is matched by identity against the two submitted ones to
                // decide which slot receives its response.
                if (completedFuture == futureLuceneAggsInternal) {
                    resultsLuceneAggsInternal = response;
                } else if (completedFuture == futureLuceneAggsExternal) {
                    resultsLuceneAggsExternal = response;
                }
            }
        }
        // The merged map starts from a copy of the internal aggregations. External keys already
        // present are combined with Aggregation::merge, and new external keys are appended after
        // the internal ones, preserving insertion order.
        final LinkedHashMap<String, LuceneResponseWrapper.Aggregation> aggregations = new LinkedHashMap<>(resultsLuceneAggsInternal.aggregations);
        // Merge internal aggregations of resultsLuceneAggsInternal with aggregations of resultsLuceneAggsExternal
        resultsLuceneAggsExternal.aggregations.forEach(
                (key, aggregation) -> aggregations.merge(key, aggregation, LuceneResponseWrapper.Aggregation::merge));
        // Replace aggregations of original response by merged ones
        resultsLucene.aggregations = aggregations;
        // This is the same wrapper the hit search returned: its hits are unchanged and only its
        // aggregations have been replaced.
        return resultsLucene;
    }

    @AuditedCall({"msgType", "catalog-flush"})
    @RequestMapping("/api/catalog/flush")
    public void flush(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The caller is authenticated, but there is no permission check beyond that. The flush
        // runs after the transaction closes and writes nothing to the response body.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        catalogService.flush();
    }

    @AuditedCall({"msgType", "catalog-get-data-source-dataset-details"})
    @RequestMapping("/api/catalog/get-data-source-dataset-details")
    public void getDataSourcesDatasetDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                @RequestParam String id) throws Exception {
        // Each detail handler follows the same sequence: authenticate, check READ permission on
        // the item within the project, close the transaction, then fetch details through the _NT
        // service call.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // The permission check runs inside the transaction, so the details lookup on the next
            // lines only happens if it passes.
            projectsService.checkPermissionRegardlessOfContext(user, projectKey,
                    ITaggingService.TaggableType.DATASET, id, SerializedProject.ReaderAuthorization.Mode.READ);
        }
        writeJSON(resp, (catalogService.getReadableDatasetItemDetails_NT(user, projectKey, id)));
    }

    @AuditedCall({"msgType", "catalog-get-data-source-saved-model-details"})
    @RequestMapping("/api/catalog/get-data-source-saved-model-details")
    public void getDataSourcesSavedModelDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                @RequestParam String id) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            // Same sequence as the dataset handler, but the permission check targets a saved
            // model.
            user = authService.getMandatoryUser(req);
            projectsService.checkPermissionRegardlessOfContext(user, projectKey,
                    ITaggingService.TaggableType.SAVED_MODEL, id, SerializedProject.ReaderAuthorization.Mode.READ);
        }
        writeJSON(resp, (catalogService.getReadableSavedModelItemDetails_NT(user, projectKey, id)));
    }

    @AuditedCall({"msgType", "catalog-get-data-source-agent-tool-details"})
    @RequestMapping("/api/catalog/get-data-source-agent-tool-details")
    public void getDataSourcesAgentToolDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                @RequestParam String id) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            // Same sequence as the dataset handler, but the permission check targets an agent
            // tool.
            user = authService.getMandatoryUser(req);
            projectsService.checkPermissionRegardlessOfContext(user, projectKey,
                    ITaggingService.TaggableType.AGENT_TOOL, id, SerializedProject.ReaderAuthorization.Mode.READ);
        }
        writeJSON(resp, (catalogService.getReadableAgentToolItemDetails_NT(user, projectKey, id)));
    }


    @AuditedCall({"msgType", "catalog-get-data-source-semantic-model-details"})
    @RequestMapping("/api/catalog/get-data-source-semantic-model-details")
    public void getDataSourcesSemanticModelDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                @RequestParam String id) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            // Same sequence as the dataset handler, but the permission check targets a semantic
            // model.
            user = authService.getMandatoryUser(req);
            projectsService.checkPermissionRegardlessOfContext(user, projectKey,
                    ITaggingService.TaggableType.SEMANTIC_MODEL, id, SerializedProject.ReaderAuthorization.Mode.READ);
        }
        writeJSON(resp, (catalogService.getReadableSemanticModelItemDetails_NT(user, projectKey, id)));
    }
}
