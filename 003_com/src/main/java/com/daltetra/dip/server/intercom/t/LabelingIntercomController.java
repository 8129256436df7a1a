/*
 * Loads a labeling task's metadata dataset into the internal database when needed, after checking
 * that the caller may read the task. Ticket authentication, the task and dataset lookups and the
 * READ permission check share one read transaction. The load runs only after that transaction and
 * the ticket usage are closed, carrying just the auth context. The load status is then written
 * back as JSON.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.labeling.LabelingInternalDBService;
import com.daltetra.dip.labeling.LabelingPermissionsService;
import com.daltetra.dip.labeling.LabelingService;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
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
public class LabelingIntercomController extends DIPInternalControllerBase {
    @Autowired
    private TicketAuthService authService;
    @Autowired
    private LabelingInternalDBService labelingInternalDBService;
    @Autowired
    private LabelingService labelingService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private LabelingPermissionsService labelingPermissionsService;

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/labeling/load-metadata-if-needed")
    public void loadDataIfNeeded(HttpServletRequest req,
                                       HttpServletResponse resp,
                                       @RequestParam String projectKey,
                                       @RequestParam String labelingTaskId) throws Exception {
        // Declared before the try so the values read inside the transaction are still available to
        // the load step after it closes.
        AuthCtx authCtx;
        LabelingTask labelingTask;
        Dataset metadataDataset;
        // Both resources share one try-with-resources, so they are closed in reverse order: the
        // transaction first, then the ticket usage.
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req);
             Transaction t = transactionService.beginRead()) {
            authCtx = tu.getAuthCtx();
            labelingTask = labelingService.getLabelingTask(projectKey, labelingTaskId);
            metadataDataset = labelingService.getMetadataDataset(labelingTask);

            // The permission check comes after the lookups; if it throws, nothing is loaded and no
            // status is written.
            labelingPermissionsService.checkPerm(authCtx, labelingTask, Privileges.LabelingLevelPrivilegeType.READ);
        }

        // at this stage the user has read access, we can go forth
        LabelingInternalDBService.MetadataDatasetLoadStatus metadataDatasetLoadStatus = labelingInternalDBService.loadMetadataToInternalDbIfNeeded_NT(
                authCtx, labelingTask, metadataDataset);
        writeJSON(resp, metadataDatasetLoadStatus);
    }
}
