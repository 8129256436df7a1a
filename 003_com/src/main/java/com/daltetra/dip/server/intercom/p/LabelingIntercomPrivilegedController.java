/*
 * A single endpoint makes sure a labeling task's metadata dataset is loaded into the internal
 * database, for the user named by authCtxIdentifier. It writes the resulting
 * MetadataDatasetLoadStatus as JSON. The task and its metadata dataset are resolved inside one
 * read transaction, and the load runs after that transaction has closed.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.labeling.LabelingInternalDBService;
import com.daltetra.dip.labeling.LabelingService;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class LabelingIntercomPrivilegedController extends DIPInternalControllerBase {
    @Autowired private SharedSecretAuthService authService;
    @Autowired private LabelingInternalDBService labelingInternalDBService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private LabelingService labelingService;
    @Autowired private TransactionService transactionService;

    @AuditNotNeeded
    @RequestMapping(value="/api/pintercom/labeling/load-metadata-if-needed")
    public void loadDataIfNeeded(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String labelingTaskId,
                              @RequestParam String authCtxIdentifier) throws Exception {
        // Declared before the try so both values stay usable after the read transaction ends.
        LabelingTask labelingTask;
        Dataset metadataDataset;
        try (Transaction t = transactionService.beginRead()) {
            // The check sits inside the transaction; if it throws, try-with-resources still closes
            // the transaction.
            authService.failIfNoSharedSecret(req);
            labelingTask = labelingService.getLabelingTask(projectKey, labelingTaskId);
            // The metadata dataset is found from the task just loaded, so an unknown task id fails
            // before any load is tried.
            metadataDataset = labelingService.getMetadataDataset(labelingTask);
        }
        // Built after the read transaction has closed, from the identifier the caller supplied.
        AuthCtx counterpartAuthCtx = authCtxCreationService.create_autoTxn(authCtxIdentifier);
        // Runs with no transaction open and under the caller's context, not the shared-secret
        // holder's. The returned status tells whether a load happened.
        LabelingInternalDBService.MetadataDatasetLoadStatus metadataDatasetLoadStatus = labelingInternalDBService.loadMetadataToInternalDbIfNeeded_NT(counterpartAuthCtx, labelingTask, metadataDataset);
        // writeJSON comes from DIPInternalControllerBase and writes the status object as the
        // response body.
        writeJSON(resp, metadataDatasetLoadStatus);
    }
}
