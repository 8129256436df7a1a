/*
 * Serves the data catalog HTTP endpoints: search across several scopes, index flush, listing of
 * dashboards and dataset details. Each endpoint first resolves the caller with authService inside
 * a short read transaction, and that transaction is closed before the catalog services run. search
 * turns the JSON facet map into a scope key and sends the query to the matching internal or
 * external catalog service. It then passes the hits through catalogService's post-treatment and
 * writes the result as JSON. If the search index is still being built or indexing is disabled,
 * search answers with HTTP 503 rather than letting the exception propagate.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.internal.IInternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DataCatalogController extends DIPInternalControllerBase {

    /**
     * Handles every search scope except "external". It also does result post-treatment, flushing,
     * dashboard listing and dataset details.
     */
    @Autowired private IInternalDataCatalogService catalogService;
    @Autowired private ExternalDataCatalogService externalDataCatalogService;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;

    @AuditedCall({
            "msgType", "catalog-search",
            "query", "${query}",
            "facets", "${facets}",
            "type", "${type}"
    })
    @RequestMapping(value = {"/api/catalog/search"})
    public void search(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String query, @RequestParam String facets, @Nullable Boolean useCountAccuracy,
            @Nullable String explainDocId, @Nullable String explainDocType) throws Exception {
        // The user is resolved in its own read transaction, so that transaction is already closed
        // before any search call starts. The AuthCtx is then passed to each search method.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        if (useCountAccuracy == null) {
            useCountAccuracy = false;
        }
        // The facets parameter must be a JSON object that maps facet names to string lists, e.g.
        // {"scope":["dss"],"tag":["x"]}. This same map, plus any default scope added below, is
        // handed unchanged to whichever search method is chosen.
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>(){});

        // Default to the "dss" scope when none is given
        if (!facetMap.containsKey("scope")) {
            facetMap.put("scope", Lists.newArrayList("dss"));
        }

        // Sorting and de-duplicating the scopes gives a stable key. For example, ["dss","dss"]
        // becomes "dss". ["dss","all"] becomes "all+dss", which matches no case and is rejected.
        // An empty scope list gives "", which is rejected as well.
        Set<String> scopes = new TreeSet<>(facetMap.get("scope"));
        String type = Joiner.on("+").join(scopes);

        try {
            LuceneResponseWrapper resultsLucene;
            // Each case maps one single-scope key to a search method. Only "all" and "dss" take
            // the count-accuracy and explain-type options; the other scopes receive explainDocId
            // alone.
            switch (type) {
                case ("all"):
                    resultsLucene = catalogService.search(query, facetMap, user,
                            IInternalDataCatalogService.Options.getDefaultOptions()
                                    .withAccurateTotalHits(useCountAccuracy)
                                    .withExplainDocId(explainDocId)
                                    .withExplainDocType(explainDocType));
                    break;
                case ("dss"):
                    resultsLucene = catalogService.searchInternal(query, facetMap, user,
                            IInternalDataCatalogService.Options.getDefaultOptions()
                                    .withAccurateTotalHits(useCountAccuracy)
                                    .withExplainDocId(explainDocId)
                                    .withExplainDocType(explainDocType),
                            null);
                    break;
                case ("dss-column"):
                    resultsLucene = catalogService.searchColumn(query, facetMap, user, explainDocId);
                    break;
                case ("meanings"):
                    resultsLucene = catalogService.searchMeaning(query, facetMap, user, true, explainDocId);
                    break;
                case ("external"):
                    resultsLucene = externalDataCatalogService.searchExternal(query, facetMap, user, true, explainDocId);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid search type: " + type);
            }
            // Every branch ends in the same post-treatment. The lambda tells it where the hit
            // array sits inside the serialized response, namely under hits.hits.
            String jsonOutput = catalogService.searchResultPostTreatment(
                    user,
                    resultsLucene.hits,
                    resultsLucene.serializeHits(),
                    base -> base.getAsJsonObject("hits").getAsJsonArray("hits"));
            writeJSONString(resp, jsonOutput);
        } catch (IndexNotBuiltException e) {
            sendErrorExplicit(503, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        } catch (IndexingDisabledException e) {
            sendErrorExplicit(503, "Disabled", "Indexing is disabled", resp);
        }
    }

    @AuditedCall({
            "msgType", "catalog-flush"
    })
    @RequestMapping(value = {"/api/catalog/flush"})
    public void flush(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // This only checks that a user is logged in. No further permission is required before the
        // flush.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        catalogService.flush();
    }

    @AuditedCall({
            "msgType", "catalog-list-dashboards"
    })
    @RequestMapping(value = {"/api/catalog/list-dashboards"})
    public void listDashboards(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        LuceneResponseWrapper resultsLucene =
                catalogService.getListedNonEmptyDashboards(user);
        // Unlike search, the dashboard hits are written exactly as serialized, with no
        // post-treatment step.
        writeJSONString(resp, resultsLucene.serializeHits());
    }

    @AuditedCall({
            "msgType", "catalog-get-data-source-dataset-details"
    })
    @RequestMapping(value = {"/api/catalog/get-data-source-dataset-details"})
    public void getDataSourcesDatasetDetails(HttpServletRequest req,
                                             HttpServletResponse resp,
                                             @RequestParam String projectKey,
                                             @RequestParam String id) throws Exception
    {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // The permission check runs in the same transaction that resolved the user. The
            // dataset details are fetched only after it returns and the transaction has closed.
            projectsService.checkPermissionRegardlessOfContext(user, projectKey, ITaggingService.TaggableType.DATASET, id,
                    SerializedProject.ReaderAuthorization.Mode.READ);
        }
        writeJSON(resp, catalogService.getReadableDatasetItemDetails_NT(user, projectKey, id));
    }
}
