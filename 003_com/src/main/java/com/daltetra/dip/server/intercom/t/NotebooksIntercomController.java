/*
 * Serves internal endpoints that return one SQL notebook's configuration or the list of notebooks
 * for a project, written as JSON to the response. Each call rejects empty arguments, then holds a
 * mandatory ticket usage and a read transaction while reading from SQLNotebooksService. The ticket
 * is acquired before the transaction, and they close in reverse order. These mappings set no HTTP
 * method, so they match any method.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class NotebooksIntercomController extends DIPInternalControllerBase {


    @Autowired
    private SQLNotebooksService sqlNotebooksService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private TicketAuthService authService;

    @AuditedCall({"msgType", "sql-notebooks-get", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/tintercom/sql-notebooks/read-config/")
    public void readNotebookConfig(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String notebookId) throws Exception {
        // Validate.notEmpty throws IllegalArgumentException for null or empty strings, so bad
        // arguments are rejected before any authentication or transaction.
        Validate.notEmpty(projectKey);
        Validate.notEmpty(notebookId);
        try (
                APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req);
                Transaction t = transactionService.beginRead();
        ) {
            SQLNotebook nb = sqlNotebooksService.getOrNull(projectKey, notebookId);
            // getOrNull signals a missing notebook with null. It is turned into
            // IllegalArgumentException naming both keys, e.g. "Notebook not found (P . nb1)".
            if (nb == null) {
                throw new IllegalArgumentException("Notebook not found (" + projectKey + " . " + notebookId + ")");
            }

            writeJSON(resp, nb);
        }
    }

    @AuditedCall({"msgType", "sql-notebooks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/api/tintercom/sql-notebooks/list/")
    public void listNotebooks(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        Validate.notEmpty(projectKey);
        try (
                APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req);
                Transaction t = transactionService.beginRead();
        ) {
            // listWithoutTimeline produces the list, and it is written as JSON while the ticket
            // and transaction are still open.
            writeJSON(resp, sqlNotebooksService.listWithoutTimeline(projectKey));
        }
    }

}
