/*
 * Lets a logged-in user read or replace the dataset-level permissions attached to a webapp's API
 * key within a project. Privilege decisions and storage are left to PublicAPIKeysService, which
 * receives the caller's AuthCtx, the project key and the key id. The read writes the permissions
 * object to the response as JSON inside a read transaction. The write parses the JSON payload
 * first, then applies it in a UI write transaction and commits.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIKeysWebAppsController extends DIPInternalControllerBase {

    private static Logger logger;

    @Autowired
    private UIAuthService authService;
    @Autowired
    private PublicAPIKeysService apiKeyService;
    @Autowired
    private TransactionService transactionService;

    @RequestMapping("/api/webapps/get-apikey-dataset-privileges")
    @AuditedCall({"msgType", "project-apikey-get-privileges-for-webapp"})
    public void getList(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String keyId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The handler itself only requires a logged-in user; that user context is handed to
            // the service together with the project and key.
            AuthCtx liu = authService.getMandatoryUser(req);

            PublicAPIKeysService.WebAppDatasetLevelPermissions permissions = apiKeyService.getDatasetLevelPermissions(liu, projectKey, keyId);
            writeJSON(resp, permissions);
        }
    }

    @RequestMapping("/api/webapps/set-apikey-dataset-privileges")
    @AuditedCall({"msgType", "project-apikey-set-privileges-for-webapp"})
    public void setList(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String keyId, @RequestParam String data) throws Exception {
        // Parsing happens before the write transaction opens, so malformed JSON in data fails
        // without a transaction being started.
        PublicAPIKeysService.WebAppDatasetLevelPermissions perms = JSON.parse(data, PublicAPIKeysService.WebAppDatasetLevelPermissions.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx liu = authService.getMandatoryUser(req);

            apiKeyService.setDatasetLevelPermissions(liu, projectKey, keyId, perms);
            // The commit message names the project but not the key id.
            t.commit("Updated dataset-level permissions for webapp API key in project " + projectKey);
        }
    }

    static {
        logger = Logger.getLogger("dip.controllers.queries");
    }
}
