/*
 * Serves a project's Jupyter notebooks over the public REST API: listing, reading, creating,
 * updating and deleting notebooks, plus listing and unloading their running sessions. Every
 * handler resolves the caller from the request and runs checkPermAndCanCreateWebContent inside a
 * transaction, with READ_CONF for the two listing handlers and WRITE_CONF for the rest, including
 * the single-notebook read. Changes happen in write transactions that commit with a message naming
 * the notebook. Get, update and create answer with the notebook re-read through
 * getMandatoryNotebook in a fresh read transaction. Session data is merged into notebook entries
 * by addActiveSessions, which is asked for personal sessions only when the caller is not an admin.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.JupyterUtils.DisplayKernelSpec;
import com.daltetra.dip.server.services.JupyterUtils.JupyterNotebookListEntry;
import com.daltetra.dip.server.services.JupyterUtils.NotebookSafeForWritingNew;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/jupyter-notebooks")
public class PublicAPIJupyterNotebooksController extends PublicAPIControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private IJupyterService jupyterService;
    @Autowired private TaggingService taggingService;
    @Autowired private PubSubService pubSub;

    /**
     * JSON shape returned by the list endpoint; it copies only these six fields from the service
     * entry, so the entry's activeSessions and anything else it holds are not serialized.
     */
    public static class PublicAPIJupyterNotebookListItem {
        public final String projectKey;
        public final String name;
        public final List<String> tags;
        public final long lastModifiedOn;
        public final String language;
        public final DisplayKernelSpec kernelSpec;

        public PublicAPIJupyterNotebookListItem(JupyterNotebookListEntry entry) {
            this.projectKey = entry.projectKey;
            this.name = entry.name;
            // The list reference is assigned, not copied, so this item and the entry share one
            // tags list.
            this.tags = entry.tags;
            this.lastModifiedOn = entry.lastModifiedOn;
            this.language = entry.language;
            this.kernelSpec = entry.displayKernelSpec;
        }
    }

    @AuditedCall({"msgType", "jupyter-notebooks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void listJupyterNotebooks(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(value = "active", required = false, defaultValue = "false") boolean active)
            throws IOException, DKUSecurityException {

        // Declared outside the try so both values survive the read transaction; session merging
        // and filtering run after it has closed.
        List<JupyterNotebookListEntry> result;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            result = jupyterService.list(authCtx, projectKey);
        }

        // Admins get every session on each notebook; anyone else asks for their own sessions only,
        // which also decides what the active filter below sees.
        boolean onlyPersonalSessions = !authCtx.isAdmin();
        jupyterService.addActiveSessions(authCtx, result, onlyPersonalSessions);

        // With active=false (the default) every entry passes; with active=true only entries that
        // have at least one session visible to this caller are kept. Example: three notebooks, one
        // with a running session, gives a list of one when active=true and three otherwise.
        List<PublicAPIJupyterNotebookListItem> listItems = result.stream()
                .filter(entry -> (!active) || (!entry.activeSessions.isEmpty()))
                .map( entry -> new PublicAPIJupyterNotebookListItem(entry)).collect(Collectors.toList());
        writeJSON(resp, listItems);
    }

    @AuditedCall({"msgType", "jupyter-notebooks-get", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}", method = RequestMethod.GET)
    public void getJupyterNotebook(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String notebookName)
            throws IOException, DKUSecurityException {
        // The lookup opens its own read transaction and checks WRITE_CONF, not READ_CONF, before
        // reading the stored notebook.
        NotebookSafeForWritingNew notebook = getMandatoryNotebook(req, projectKey, notebookName);
        writeJSON(resp, notebook);
    }

    @AuditedCall({"msgType", "jupyter-notebooks-update", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}", method = RequestMethod.PUT)
    @ResponseStatus(HttpStatus.OK)
    public void updateJupyterNotebook(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                  @PathVariable String notebookName, @RequestBody NotebookSafeForWritingNew newNotebook)
            throws IOException, DKUSecurityException {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The caller comes from the write transaction itself; the WRITE_CONF check happens a
            // step later, inside getMandatoryNotebookFile, which finds this transaction through
            // TransactionContext.
            AuthCtx authCtx = t.getUser();
            authCtx.failIfNoSafeCode("update a Jupyter notebook");

            // Must run while the write transaction is open, since the helper reads the current
            // transaction to test that the file exists; a missing notebook ends the update here
            // with NotFoundException and nothing is written.
            RelFile notebookFile = getMandatoryNotebookFile(req, projectKey, notebookName);

            // Stamped before the write so the stored object carries the caller's identifier.
            jupyterService.setModifiedBy(newNotebook, authCtx.getIdentifier());
            // The body replaces the stored notebook file whole; there is no merge with the
            // previous content.
            t.writeObject(notebookFile, newNotebook);
            // The change event goes through publishAfterTransaction rather than straight out, so
            // it is tied to this transaction ending.
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.JUPYTER_NOTEBOOK, projectKey,
                    notebookName, authCtx, TaggableObjectChangedEvent.ActionType.JUPYTER_NOTEBOOK_EDIT));
            taggingService.onObjectSaved(projectKey, jupyterService.getTags(projectKey, notebookName));

            t.commit("Updated Jupyter notebook '" + notebookName + "'");
        }
        // Runs after the try block has closed the write transaction, so the response is a new read
        // of the notebook rather than the request body.
        writeJSON(resp, getMandatoryNotebook(req, projectKey, notebookName));
    }

    /**
     * Reads metadata.kernelspec.language from the notebook. Example: kernelspec {"language":
     * "python"} gives "python"; no kernelspec object, or one without a language key, gives null.
     */
    private String getLanguageForNotebook(NotebookSafeForWritingNew newNotebook) {
        JsonObject kernelSpec = JupyterUtils.safeGetMetadataJsonObject(newNotebook, "kernelspec");
        if (kernelSpec != null && kernelSpec.has("language")) {
            return kernelSpec.get("language").getAsString();
        }
        return null;
    }

    @AuditedCall({"msgType", "jupyter-notebooks-create", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void createJupyterNotebook(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                  @PathVariable String notebookName, @RequestBody NotebookSafeForWritingNew newNotebook)
            throws IOException, DKUSecurityException {
        // Checked before any transaction opens, so a body whose kernelspec lacks a language fails
        // fast with IllegalArgumentException; a blank string counts as missing.
        String language = getLanguageForNotebook(newNotebook);
        if (StringUtils.isBlank(language)) {
            throw new IllegalArgumentException("Couldn't create notebook, missing language information in kernelspec");
        }

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx.failIfNoSafeCode("create a Jupyter notebook");
            // The licence is checked per language, which is why the language has to be extracted
            // from the body first.
            jupyterService.checkLicenceForLanguage(authCtx, language);

            // Runs inside the write transaction so the commit below covers what it writes.
            jupyterService.installNotebookFromFile(authCtx, projectKey, notebookName, null, newNotebook);
            t.commit("Created Jupyter notebook '" + notebookName + "'");
        }

        // The response is read back in a fresh read transaction after the commit, so it shows the
        // notebook as stored.
        writeJSON(resp, getMandatoryNotebook(req, projectKey, notebookName));
    }

    @AuditedCall({"msgType", "jupyter-notebooks-delete", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}", method = RequestMethod.DELETE)
    public void deleteJupyterNotebook(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String projectKey, @PathVariable String notebookName)
            throws IOException, DKUSecurityException, CodedException {
        // Built up front because the same text is both the commit message and the response body.
        String commitMessage = "Deleted Jupyter notebook '" + notebookName + "'";
        AuthCtx authCtx;
        // Only the privilege check happens in this read transaction; it is closed before sessions
        // are unloaded.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // Runs after the permission check and before the delete, between the two transactions, so
        // no transaction is open while sessions are unloaded.
        jupyterService.unloadNotebookSessionsBeforeDeletion(authCtx, projectKey, notebookName);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The user comes from the write transaction, while the permission check used the
            // request's ticket or key.
            jupyterService.delete(projectKey, notebookName, t.getUser());
            t.commit(commitMessage);
        }

        writeMessage(resp, commitMessage);
    }

    @AuditedCall({"msgType", "jupyter-notebook-sessions", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{notebookName}/sessions", method = RequestMethod.GET)
    public void getJupyterNotebookActiveSessions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String notebookName) throws DKUSecurityException, IOException {
        AuthCtx authCtx;
        boolean onlyPersonalSessions;
        JupyterNotebookListEntry notebook;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Fixed inside the transaction together with the caller, then used after it closes to
            // merge sessions.
            onlyPersonalSessions = !authCtx.isAdmin();
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            notebook = jupyterService.getMandatoryUnsafe(projectKey, notebookName, false);
        }

        // The lone entry is wrapped in a list because addActiveSessions works on lists; it fills
        // notebook.activeSessions in place, and only that list is returned.
        jupyterService.addActiveSessions(authCtx, Collections.singletonList(notebook), onlyPersonalSessions);
        writeJSON(resp, notebook.activeSessions);
    }

    @AuditedCall({"msgType", "jupyter-notebooks-unload", "projectKey", "${projectKey}", "notebookName", "${notebookName}"})
    @RequestMapping(value = "/{notebookName}/sessions/{sessionId:.+}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void unloadJupyterNotebook(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                      @PathVariable String notebookName, @PathVariable String sessionId) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // Sessions are merged with the same visibility rule as the listing, so a non-admin can
            // only name one of their own sessions here.
            final JupyterNotebookListEntry notebook = jupyterService.getMandatoryUnsafe(projectKey, notebookName, false);
            jupyterService.addActiveSessions(authCtx, Collections.singletonList(notebook), !authCtx.isAdmin());
            // The id must match a session of this very notebook in this project, otherwise
            // NotFoundException is raised and nothing is unloaded.
            if (!notebook.activeSessions.stream().anyMatch(session -> sessionId.equals(session.sessionId))) {
                throw new NotFoundException("Session '" + sessionId + "' does not match any active session for notebook '" + notebookName + "' in project " + projectKey);
            }
        }
        // The unload itself runs after the read transaction has closed, and its result is returned
        // as JSON.
        writeJSON(resp, jupyterService.unloadSession(sessionId));
    }

    // Must be called from within an open transaction
    private RelFile getMandatoryNotebookFile(HttpServletRequest req, String projectKey, String notebookName)
            throws DKUSecurityException, IOException {
        // Takes the transaction already bound to the current context instead of opening one, which
        // is why callers must hold an open transaction.
        TransactionRef t = TransactionContext.retrieveRead();
        AuthCtx authCtx = authService.getTicketOrKey(req);
        // Every path that resolves a notebook file, reads included, requires WRITE_CONF on the
        // project.
        projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

        RelFile notebookFile = jupyterService.getNotebookFile(projectKey, notebookName);
        // Existence is tested through the current transaction, so a file written earlier in the
        // same write transaction is judged by that transaction's view.
        if (!t.exists(notebookFile)) {
            throw new NotFoundException("Notebook '" + notebookName + "' doesn't exist in " + projectKey);
        }
        return notebookFile;
    }

    private NotebookSafeForWritingNew getMandatoryNotebook(HttpServletRequest req, String projectKey, String notebookName)
            throws DKUSecurityException, IOException {
        // Opens its own read transaction, so it can run after a write transaction has committed;
        // the try-with-resources closes it once the object is returned.
        try (Transaction t = transactionService.beginRead()) {
            RelFile notebookFile = getMandatoryNotebookFile(req, projectKey, notebookName);
            NotebookSafeForWritingNew notebook = t.readObjectUnsafe(notebookFile, NotebookSafeForWritingNew.class);
            return notebook;
        }
    }
}
