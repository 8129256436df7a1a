/*
 * Serves three deprecated REST endpoints under a project's notebooks path: one lists the notebooks
 * that have active sessions, one fetches a single notebook, and one unloads one of a notebook's
 * sessions. Each handler resolves the caller and checks a project privilege inside a short read
 * transaction. Listing and fetching need READ_CONF, while unloading needs ADMIN. The Jupyter
 * enrichment calls and the unload itself run after that transaction has closed, and the result is
 * written as JSON straight to the servlet response. ActiveNotebook is the response shape, built
 * from a JupyterNotebookListEntry once that entry has been enriched.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.resourceusage.JupyterLocalKernelsMonitoringService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping(value="/publicapi/projects/{projectKey}/notebooks")
public class PublicAPINotebooksController extends PublicAPIControllerBase {
    
    @Autowired private TransactionService  transactionService;
    @Autowired private MetaAuthService     authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private IJupyterService             jupyterService;
    @Autowired private JupyterLocalKernelsMonitoringService jupyterLocalKernelsMonitoringService;

    /**
     * Immutable snapshot of a notebook entry, used as the JSON body of the list and get endpoints.
     * Every field is assigned once, in the constructor, from the entry.
     */
    public static class ActiveNotebook {
        public final String               name;
        public final String               projectKey;
        public final List<String> tags;
        public final String               creator;
        public final String               language;
        public final String               associatedRecipe;
        public final String               analyzedDataset;
        public final long                 lastModifiedOn;

        public final List<JupyterUtils.ActiveSession> activeSessions;

        /**
         * The tags are copied into a fresh list, so this object does not share the entry's tag
         * list. activeSessions, by contrast, is the very same list object as the entry's, so
         * anything attached to those sessions before construction shows up in the response.
         */
        ActiveNotebook(JupyterUtils.JupyterNotebookListEntry notebook) {
            this.name            = notebook.getId();
            this.projectKey      = notebook.getProjectKey();
            this.tags            = Lists.newArrayList(notebook.tags);
            this.creator         = notebook.creator;
            this.language        = notebook.language;
            this.associatedRecipe = notebook.associatedRecipe;
            this.analyzedDataset = notebook.analyzedDataset;
            this.lastModifiedOn  = notebook.lastModifiedOn;
            this.activeSessions  = notebook.activeSessions;
        }
    }

    /**
     * Returns only notebooks with at least one active session. For example, three entries holding
     * 0, 2 and 1 sessions produce a response of two notebooks and three monitoring calls.
     */
    @Deprecated
    @AuditedCall({"msgType", "notebooks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/active", method = RequestMethod.GET)
    public void listNotebooks(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws DKUSecurityException, IOException {
        AuthCtx authCtx;
        List<JupyterUtils.JupyterNotebookListEntry> notebookEntries;
        // authCtx and the entries are declared outside the try so they stay usable after the
        // transaction closes. The transaction covers authentication, the privilege check and the
        // listing.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            notebookEntries = jupyterService.list(authCtx, projectKey);
        }
        // Both enrichment calls run outside the read transaction and receive the same entry list.
        // The loop below then reads activeSessions from those entries, so these calls must come
        // first.
        jupyterService.addActiveSessions(authCtx, notebookEntries);

        jupyterService.addKernelSpecInfo(authCtx, notebookEntries);

        List<ActiveNotebook> notebooks = Lists.newArrayList();
        for (JupyterUtils.JupyterNotebookListEntry notebook : notebookEntries) {
            if (!notebook.activeSessions.isEmpty()) {
                // Each session is handed to the monitoring service before its notebook is wrapped.
                // Because ActiveNotebook keeps the same session list, whatever that call attaches
                // to the sessions ends up serialized.
                notebook.activeSessions.forEach(session -> jupyterLocalKernelsMonitoringService.addMonitoringInfo(session));
                notebooks.add(new ActiveNotebook(notebook));
            }
        }

        // When no notebook has an active session, an empty list is written.
        writeJSON(resp, notebooks);
    }

    /**
     * Returns one notebook whether or not it has active sessions. Unlike the list endpoint, it
     * does not call addActiveSessions, only the kernel spec enrichment.
     */
    @Deprecated
    @AuditedCall({"msgType", "notebooks-get", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                    @RequestParam String notebookName) throws DKUSecurityException, IOException {
        AuthCtx authCtx;
        JupyterUtils.JupyterNotebookListEntry notebook;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            notebook = jupyterService.getOrNullUnsafe(projectKey, notebookName);
            if(notebook == null) {
                // Throwing inside the try still closes the read transaction before the exception
                // leaves the method.
                throw new NotFoundException("Notebook '" + notebookName + "' in '" + projectKey + "' doesn't exist");
            }
        }
        // addKernelSpecInfo takes a list, so the single entry is wrapped in a one-element list.
        // The entry inside it is the same object that is then wrapped in ActiveNotebook.
        jupyterService.addKernelSpecInfo(authCtx, Lists.newArrayList(notebook));

        writeJSON(resp, new ActiveNotebook(notebook));
    }

    /**
     * Requires ADMIN on the project, and unloads a session only if it is currently listed as
     * active for the named notebook.
     */
    @Deprecated
    @AuditedCall({"msgType", "notebooks-unload", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/", method = RequestMethod.DELETE)
    public void unload(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                       @RequestParam String notebookName, @RequestParam String sessionId) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            JupyterUtils.JupyterNotebookListEntry notebook = jupyterService.getOrNullUnsafe(projectKey, notebookName);
            if (notebook == null) {
                throw new NotFoundException("Notebook '" + notebookName + "' in '" + projectKey + "' doesn't exist");
            }
            // Sessions are loaded for this one notebook only, and inside the transaction, so the
            // membership check below has data to test.
            jupyterService.addActiveSessions(authCtx, Lists.newArrayList(notebook), false);
            // If the notebook has sessions s1 and s2 and the request names s3, this throws and
            // nothing is unloaded.
            if (notebook.activeSessions.stream().noneMatch(session -> sessionId.equals(session.sessionId))) {
                throw new NotFoundException("Session '" + sessionId + "' is not an active session of notebook '" + notebookName + "' in '" + projectKey + "'");
            }
        }

        // The unload runs after the read transaction has closed, and its return value is written
        // as JSON.
        writeJSON(resp, jupyterService.unloadSession(sessionId));
    }

}
