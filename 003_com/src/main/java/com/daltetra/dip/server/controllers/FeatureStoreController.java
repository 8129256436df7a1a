/*
 * HTTP endpoints for the feature store: marking a dataset as a feature group, searching feature
 * groups and features through a Lucene-backed index, and returning one feature group's details.
 * Permission checks and model reads run inside a read transaction, and changes are saved in a
 * separate write transaction that commits with a message. Searches run after the read transaction
 * has closed, using the resolved user, and answer 503 when the index is not built yet or indexing
 * is disabled.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.featurestore.FeatureGroupDetails;
import com.daltetra.dip.featurestore.FeatureStoreService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/feature-store")
public class FeatureStoreController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetSaveService datasetSaveService;
    @Autowired
    private FeatureStoreService featureStoreService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private NavigatorService navigatorService;
    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * Requires both WRITE_CONF on the project and the user-level mayManageFeatureStore permission.
     * The dataset model is loaded under the read transaction, then flagged and saved under a write
     * transaction whose commit message names the dataset and the new value.
     */
    @AuditedCall({"msgType", "set-as-feature-group", "projectKey", "${projectKey}", "name", "${name}", "isFeatureGroup", "${isFeatureGroup}"})
    @RequestMapping(value = "/feature-groups/set", method = RequestMethod.POST)
    public void setAsFeatureGroup(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String name,
            @RequestParam boolean isFeatureGroup
            ) throws Exception {

        SerializedDataset sds;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!user.getPermissions().mayManageFeatureStore()) {
                throw new SecurityException("You may not (un)set a dataset as a feature group");
            }
            sds = datasetAccessService.getMandatory(projectKey, name).getModel();
        }
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            sds.featureGroup = isFeatureGroup;
            datasetSaveService.save(sds.projectKey, sds.name, sds,  t.getUser());
            t.commit("Changed featureGroup state for dataset "+sds.getFullName()+" to "+isFeatureGroup);
        }
    }


    /**
     * Parses facets as a map from facet name to a list of values. The optional explainDocId is
     * passed through unchanged to the search.
     */
    @AuditedCall({"msgType", "list-feature-groups", "query", "${query}", "facets", "${facets}"})
    @RequestMapping(value = "/feature-groups/search", method = RequestMethod.POST)
    public void searchFeatureGroups(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String query, @RequestParam String facets, @Nullable String explainDocId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);

        }
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>() {});
        // scope defaults to ["dss"] only when the client sent none. _type is always overwritten,
        // so a client cannot widen the search beyond feature groups.
        if (!facetMap.containsKey("scope")) {
            facetMap.put("scope", Lists.newArrayList("dss"));
        }
        facetMap.put("_type", Lists.newArrayList("feature_group"));

        try {
            LuceneResponseWrapper resultsLucene = featureStoreService.searchFeatureGroups(query, facetMap, user, explainDocId);
            writeJSONString(resp, resultsLucene.serializeHits());
        } catch (IndexNotBuiltException inbe) {
            sendErrorExplicit(503, "NotReady", "Feature store is not ready yet (indexing)", resp);
        } catch (IndexingDisabledException cde) {
            sendErrorExplicit(503, "Disabled", "Indexing is disabled", resp);
        }
    }

    /**
     * Same flow as the feature group search, except that _type is forced to feature and the query
     * goes to searchFeatures.
     */
    @AuditedCall({"msgType", "list-features", "query", "${query}", "facets", "${facets}"})
    @RequestMapping(value = "/features/search", method = RequestMethod.POST)
    public void searchFeatures(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String query, @RequestParam String facets, @Nullable String explainDocId) throws Exception {

        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        Map<String, List<String>> facetMap = JSON.parse(facets, new TypeToken<Map<String, List<String>>>() {});
        if (!facetMap.containsKey("scope")) {
            facetMap.put("scope", Lists.newArrayList("dss"));
        }
        facetMap.put("_type", Lists.newArrayList("feature"));
        try {
            LuceneResponseWrapper resultsLucene = featureStoreService.searchFeatures(query, facetMap, user, explainDocId);
            writeJSONString(resp, resultsLucene.serializeHits());
        } catch (IndexNotBuiltException inbe) {
            sendErrorExplicit(503, "NotReady", "Feature store is not ready yet (indexing)", resp);
        } catch (IndexingDisabledException cde) {
            sendErrorExplicit(503, "Disabled", "Indexing is disabled", resp);
        }
    }

    /**
     * Checks read access to the dataset regardless of the current context. It then loads the
     * feature group details, the stored dataset model and the navigator info, all in one read
     * transaction.
     */
    @AuditedCall({"msgType", "get-feature-group-details", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/feature-groups/details", method = RequestMethod.GET)
    public void getDetails(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String projectKey, @RequestParam String datasetName
            ) throws Exception {

        AuthCtx user;
        FeatureGroupDetails details;
        SerializedDataset sd;
        NavigatorService.DatasetFullInfo info;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            AnyLoc loc = new AnyLoc(projectKey, datasetName);
            projectsService.checkDatasetReadAccessRegardlessOfContext(user, loc);
            details = featureStoreService.getDetails(user, projectKey, datasetName);
            // The unchecked getMandatoryUnsafe lookup runs only after the access check above has
            // passed for the same location.
            sd = datasetsDAO.getMandatoryUnsafe(loc);
            info = navigatorService.getDatasetFullInfo(loc, projectKey, user, sd);
        }
        // These _NT calls run after the transaction has closed and add more fields to the same
        // info object. That object is then attached to details before the response is written.
        navigatorService.addDatasetInfo_NT(info, sd);
        navigatorService.addInfo_NT(info, user);

        details.setDatasetFullInfo(info);
        writeJSON(resp, details);
    }
}
