/*
 * Exposes a read-only public API endpoint that lists feature groups. The caller's auth context is
 * resolved from the request inside a read transaction and passed, together with two optional
 * parameters, to the feature store service, whose result becomes the response body.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.featurestore.FeatureStoreService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/feature-store")
public class PublicAPIFeatureStoreController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private FeatureStoreService featureStoreService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DatasetSaveService datasetSaveService;


    /**
     * Spring binds explainDocId and explainDocType from request parameters of the same names, and
     * each is null when absent. The result is returned from inside the try-with-resources block,
     * so the transaction stays open until the service call completes.
     */
    @AuditedCall({"msgType", "list-feature-groups", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/feature-groups", method = RequestMethod.GET)
    public List<FeatureStoreService.FeatureGroupId> list(HttpServletRequest req, @Nullable String explainDocId, @Nullable String explainDocType) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            return featureStoreService.getFeatureGroups(authCtx, explainDocId, explainDocType);
        }
    }
}
