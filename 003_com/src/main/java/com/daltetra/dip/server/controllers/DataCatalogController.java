/*
 * Serves the data catalog HTTP API. Each handler first resolves the calling user inside a short
 * read transaction and closes it. It then queries the internal or external catalog service and
 * writes the response as JSON. The main search endpoint turns the "scope" list in the facet JSON
 * into one search type, dispatches to one of five catalog queries, and post-processes the hits for
 * the user before writing them. Endpoints that catch IndexNotBuiltException answer 503 "NotReady"
 * instead of failing while the index is being built. The dataset-details endpoint also checks the
 * caller's READ permission on the dataset.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.elasticsearch.action.search.SearchResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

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

    @Autowired
    private ProjectsService projectsService;

    @AuditedCall({ "msgType", "catalog-search",
        "query", "${query}",
        "facets", "${facets}",
        "type", "${type}"})
    @RequestMapping(value = "/api/catalog/search")
    public void search(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String query,
                       @RequestParam String facets) throws Exception {
        // Declared outside the try so the user resolved under the read transaction stays usable
        // after that transaction is closed; only authentication happens inside it.
        AuthCtx user;

        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // facets must be a JSON object whose values are string lists, for example
        // {"scope":["dss"]}; the whole map, scope included, is passed to whichever catalog query
        // is chosen.
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>() {});
        // A request without a scope key is handled as a plain internal search, exactly as if scope
        // were ["dss"].
        if (!facetMap.containsKey("scope")) {
            facetMap.put("scope", Lists.newArrayList("dss"));
        }
        // The TreeSet drops duplicate scopes and sorts the rest, so the joined type does not
        // depend on input order: ["dss","dss"] gives "dss", and ["external","dss"] gives
        // "dss+external".
        Set<String> scopes = new TreeSet<>(facetMap.get("scope"));

        String type = Joiner.on("+").join(scopes);
        try {
            SearchResponse results = null;
            // Only a single scope matches a case. A combined type such as "dss+external", or the
            // empty string produced by an empty scope list, falls to default and fails with
            // IllegalArgumentException.
            switch (type) {
                case "all":
                    results = catalogService.search(query, facetMap, user);
                    break;
                case "dss":
                    // The internal search takes a fourth argument, which is left null here.
                    results = catalogService.searchInternal(query, facetMap, user, null);
                    break;
                case "dss-column":
                    results = catalogService.searchColumn(query, facetMap, user);
                    break;
                case "meanings":
                    results = catalogService.searchMeaning(query, facetMap, user);
                    break;
                case "external":
                    results = externalDataCatalogService.searchExternal(query, facetMap, user);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid search type: " + type);
            }

            // Every branch shares this post-treatment. It receives the hit list, the raw response
            // text and a function that locates the hits.hits array in the parsed JSON, and it
            // returns the JSON text that is written out.
            final String jsonOutput = catalogService.searchResultPostTreatment(user, Arrays.asList(results.getHits().hits()), results.toString(),
                    base -> base.getAsJsonObject("hits").getAsJsonArray("hits"));

            writeJSONString(resp, jsonOutput);
        } catch (IndexNotBuiltException e) {
            sendErrorExplicit(503, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        }

    }

    @AuditedCall({ "msgType", "catalog-search",
            "query", "${query}",
            "facets", "${facets}"})
    @RequestMapping(value = "/api/catalog/search-meanings")
    public void searchMeanings(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String query,
                               @RequestParam String facets) throws Exception {
        AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>() {});
        // Unlike search, this applies no scope default or dispatch: the facet map goes straight to
        // the meaning query, and the raw response is written without post-treatment.
        try {
            SearchResponse results = catalogService.searchMeaning(query, facetMap, user);
            writeJSONString(resp, results.toString());
        } catch (IndexNotBuiltException e) {
            sendErrorExplicit(503, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        }

    }

    @AuditedCall({ "msgType", "catalog-search",
            "query", "${query}",
            "facets", "${facets}"})
    @RequestMapping(value = "/api/catalog/search-external")
    public void searchExternal(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String query,
                               @RequestParam String facets) throws Exception {
        AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>() {});
        try {
            // Same shape as searchMeanings, but the query goes to the external catalog service,
            // and the raw response is written without post-treatment.
            SearchResponse results = externalDataCatalogService.searchExternal(query, facetMap, user);
            writeJSONString(resp, results.toString());
        } catch (IndexNotBuiltException e) {
            sendErrorExplicit(503, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        }

    }

    @AuditedCall({ "msgType", "catalog-search-meaning",
            "meaningId", "${meaningId}"})
    @RequestMapping(value = "/api/catalog/get-columns-with-meaning")
    public void columnsWithMeaning(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String meaningId) throws Exception {
        AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // This endpoint has no IndexNotBuiltException handler, so any exception from the query
        // propagates out of the handler.
        SearchResponse results = catalogService.columnsWithMeaning(meaningId, user);
        writeJSONString(resp, results.toString());
    }

    @AuditedCall({"msgType", "catalog-flush"})
    @RequestMapping(value = "/api/catalog/flush")
    public void flush(HttpServletRequest req, HttpServletResponse resp
    ) throws Exception {
        // The user is resolved only to require an authenticated caller; the result is discarded,
        // and the handler writes nothing to the response.
        try(Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        catalogService.flush();
    }

    @AuditedCall({ "msgType", "catalog-list-dashboards" })
    @RequestMapping(value = "/api/catalog/list-dashboards")
    public void listDashboards(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        SearchResponse results = catalogService.getListedNonEmptyDashboards(user);
        writeJSONString(resp, results.toString());
    }

    @AuditedCall({ "msgType", "catalog-get-data-source-dataset-details" })
    @RequestMapping(value = "/api/catalog/get-data-source-dataset-details")
    public void getDataSourcesDatasetDetails(HttpServletRequest req, HttpServletResponse resp,
                                             @RequestParam String projectKey, @RequestParam String id) throws Exception {
        AuthCtx user;
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Runs inside the same read transaction, right after authentication and before any
            // catalog read. It checks the given dataset id in READ mode within projectKey.
            projectsService.checkPermissionRegardlessOfContext(user, projectKey, ITaggingService.TaggableType.DATASET, id, SerializedProject.ReaderAuthorization.Mode.READ);
        }

        // Runs after the transaction has closed. writeJSON serializes the returned object, whereas
        // the other handlers write JSON text they already hold.
        writeJSON(resp, catalogService.getReadableDatasetItemDetails_NT(user, projectKey, id));
    }
}
