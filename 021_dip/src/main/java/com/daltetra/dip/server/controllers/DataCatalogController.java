/*
 * Exposes the data catalog search endpoints as JSON APIs. Each handler follows the same order: it
 * opens a read transaction only long enough to resolve the requesting user, closes it, and then
 * calls the catalog or external catalog service outside that transaction. Search handlers parse
 * the facets parameter as JSON and pass the resulting map and the user to the service. They write
 * the Elasticsearch response as a JSON string. When the search services report that the index is
 * not built yet, they reply 503 instead.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.elasticsearch.action.search.SearchResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DataCatalogController extends DIPInternalControllerBase {
    
    @Autowired private IInternalDataCatalogService catalogService;
    @Autowired private ExternalDataCatalogService externalDataCatalogService;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    
    @AuditedCall({"msgType","catalog-search", "query","${query}", "facets","${facets}", "type","${type}"})
    @RequestMapping(value="/api/catalog/search")
    public void search(HttpServletRequest req, HttpServletResponse resp, @RequestParam String query, @RequestParam String facets) throws Exception {
        AuthCtx user;
        // The transaction covers only the user lookup; the search below runs after it has been
        // closed.
        try(Transaction transaction = transactionService.beginRead()) {
            user = this.authService.getMandatoryUser(req);
        }

        // facets must be a JSON object mapping facet names to value lists, for example
        // {"scope":["dss"]}; the parsed map is modified below and handed on to the service.
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String,List<String>>>(){});

        // Have a default scope of daltetra catalog
        if (!facetMap.containsKey("scope")) {
            // The default is written into facetMap itself, so the service receives the scope facet
            // as well.
            facetMap.put("scope",Lists.newArrayList("dss"));
        }
        // The TreeSet sorts and de-duplicates the scopes, so ["dss","dss"] gives "dss" and the
        // order sent by the client cannot change the key.
        Set<String> scopes = new TreeSet<>(facetMap.get("scope"));  //needs to be a stable order
        // Several scopes join into one key, for example ["external","dss"] becomes "dss+external".
        // No case matches such a key, so it falls to the default branch and throws. An empty scope
        // list gives "", which throws the same way.
        String type = Joiner.on("+").join(scopes);

        try {
            SearchResponse results;
            switch (type) {
            case "all":
                results = catalogService.search(query, facetMap, user);
                break;
            case "dss":
                // The fourth argument is passed as null.
                results = catalogService.searchInternal(query, facetMap, user, null);
                break;
            case "meanings":
                results = catalogService.searchMeaning(query, facetMap, user);
                break;
            case "dss-column":
                results = catalogService.searchColumn(query, facetMap, user);
                break;
            case "external":
                results = externalDataCatalogService.searchExternal(query, facetMap, user);
                break;
            default:
                throw new IllegalArgumentException("Invalid search type: " + type);
            }
            
            writeJSONString(resp, results.toString());
        } catch (IndexNotBuiltException ex) {
            // The client gets 503 with code NotReady while the index is being built; other
            // exceptions propagate unchanged.
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        }
    }
    
    @AuditedCall({"msgType","catalog-search", "query","${query}", "facets","${facets}"})
    @RequestMapping(value="/api/catalog/search-meanings")
    public void searchMeanings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String query, @RequestParam String facets) throws Exception {
        AuthCtx user;
        try(Transaction transaction = transactionService.beginRead()) {
            user = this.authService.getMandatoryUser(req);
        }
        
        // Unlike search, no default scope is added here; the facets go to the service exactly as
        // parsed.
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String,List<String>>>(){});
        try {
            SearchResponse results = catalogService.searchMeaning(query, facetMap, user);
            writeJSONString(resp, results.toString());
        } catch (IndexNotBuiltException ex) {
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        }
    }
    
    @AuditedCall({"msgType","catalog-search", "query","${query}", "facets","${facets}"})
    @RequestMapping(value="/api/catalog/search-external")
    public void searchExternal(HttpServletRequest req, HttpServletResponse resp, @RequestParam String query, @RequestParam String facets) throws Exception {
        AuthCtx user;
        try(Transaction transaction = transactionService.beginRead()) {
            user = this.authService.getMandatoryUser(req);
        }
        
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String,List<String>>>(){});
        try {
            SearchResponse results = externalDataCatalogService.searchExternal(query, facetMap, user);
            writeJSONString(resp, results.toString());
        } catch (IndexNotBuiltException ex) {
            sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        }
    }
    
    @AuditedCall({"msgType","catalog-search-meaning", "meaningId","${meaningId}"})
    @RequestMapping(value="/api/catalog/get-columns-with-meaning")
    public void columnsWithMeaning(HttpServletRequest req, HttpServletResponse resp, @RequestParam String meaningId) throws Exception {
        AuthCtx user;
        try(Transaction transaction = transactionService.beginRead()) {
            user = this.authService.getMandatoryUser(req);
        }
        
        SearchResponse results = catalogService.columnsWithMeaning(meaningId, user);
        
        writeJSONString(resp, results.toString());
    }
    
    @AuditedCall({"msgType","catalog-flush"})
    @RequestMapping(value="/api/catalog/flush")
    public void flush(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The user is resolved only to require a logged-in caller; the result is discarded.
        try(Transaction transaction = transactionService.beginRead()) {
            this.authService.getMandatoryUser(req);
        }
        
        // Nothing is written to the response body after the flush.
        this.catalogService.flush();
    }
    
    
    
    @AuditedCall({"msgType","catalog-list-dashboards"})
    @RequestMapping(value="/api/catalog/list-dashboards")
    public void listDashboards(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx user;
        try(Transaction transaction = transactionService.beginRead()) {
            user = this.authService.getMandatoryUser(req);
        }
        
        // Only the user is passed here; the endpoint takes no query or facets.
        SearchResponse results = catalogService.getListedNonEmptyDashboards(user);
        
        writeJSONString(resp, results.toString());
    }
}
