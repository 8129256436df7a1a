/*
 * Serves the public REST endpoints under /publicapi/projects/{projectKey}/sql-notebooks, which
 * list, read, create, update and delete a project's SQL notebooks and read, replace or clear their
 * query history. Each handler resolves the caller with authService.getTicketOrKey inside a
 * transaction, checks a project-level privilege, and then calls SQLNotebooksService. Reads use a
 * read transaction, and notebook changes use a write transaction committed with a message. The
 * history handlers open a read transaction only for the permission check and call the _NT service
 * methods after it closes. Every handler emits its audit event last, so a request that throws
 * earlier leaves no audit record.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The common path prefix carries projectKey. Every handler takes it as a path variable and checks
 * privileges against that key, not against any key in a request body.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/sql-notebooks")
public class PublicAPISQLNotebooksController extends PublicAPIControllerBase {
    /**
     * Supplies the read and write transactions that bracket authentication, permission checks and
     * notebook changes in every handler below.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SQLNotebooksService sqlNotebooksService;

    /**
     * Sends the project's notebooks as summary items rather than full notebooks. READ_CONF on the
     * project is enough.
     */
    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void listSQLNotebooks(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String projectKey) throws DKUSecurityException, IOException {
        final List<SQLNotebook> notebooks;
        // Authentication and the READ_CONF check run before the list call inside the same read
        // transaction. If the caller lacks the privilege, nothing is loaded.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            notebooks = sqlNotebooksService.list(projectKey);
        }
        // The conversion runs after the transaction has closed. Each notebook becomes one
        // SQLNotebookListItem through that class's constructor, so an empty project yields an
        // empty JSON array.
        List<SQLNotebook.SQLNotebookListItem> result = notebooks.stream().map(SQLNotebook.SQLNotebookListItem::new).collect(Collectors.toList());
        writeJSON(resp, result);
        auditTrailService.generic("sql-notebooks-list")
                .with("projectKey", projectKey)
                .emit();

    }

    /**
     * Returns one full notebook as JSON. The caller needs READ_CONF on the project in the path.
     */
    @AuditInline
    @RequestMapping(value = "/{notebookId}", method = RequestMethod.GET)
    public void getSQLNotebook(HttpServletRequest req, HttpServletResponse resp,
                                @PathVariable String projectKey,
                                @PathVariable String notebookId) throws DKUSecurityException, IOException {
        final SQLNotebook notebook;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The lookup runs only after the READ_CONF check has passed in the same read
            // transaction.
            notebook = sqlNotebooksService.getMandatoryUnsafe(projectKey, notebookId);
        }
        writeJSON(resp, notebook);
        auditTrailService.generic("sql-notebook-read")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .emit();
    }

    /**
     * Replaces a notebook with the request body. The body must name the same project and notebook
     * id as the path, and the caller needs WRITE_CONF and must pass the connection check.
     */
    @AuditInline
    @RequestMapping(value = "/{notebookId}", method = RequestMethod.PUT)
    public void updateSQLNotebook(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String projectKey,
                                   @PathVariable String notebookId,
                                   @RequestBody SQLNotebook newNotebook) throws Exception {
        // Both body checks run before any transaction is opened or the caller is authenticated, so
        // a malformed body is rejected without touching stored state.
        checkProjectKey(projectKey, newNotebook);
        // A body with no id fails too. For example, a path id of "abc" with a null newNotebook.id
        // makes equals return false, so the request is rejected.
        if (!notebookId.equals(newNotebook.id)) {
            throw new DKUControllerBase.MalformedRequestException("Field 'id' does not match the notebook id in the URL path");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The connection named in the body is checked for this caller, so an update cannot
            // point a notebook at a connection the caller is not allowed to use.
            connectionsService.checkUserForConnection(authCtx, newNotebook.connection);
            // The notebook returned by save replaces the request object. The JSON response and the
            // audit fields reflect what was saved, not just what was sent.
            newNotebook = sqlNotebooksService.save(newNotebook, false);
            t.commit(String.format("Updated SQL notebook '%s'", notebookId));
        }
        writeJSON(resp, newNotebook);
        auditTrailService.generic("sql-notebook-save")
                .with("projectKey", newNotebook.projectKey)
                .with("notebookId", newNotebook.id)
                .with("connection", newNotebook.connection)
                .emit();
    }

    /**
     * Creates a notebook from the request body. The server assigns the id, so the body must name
     * the path's project and leave id unset.
     */
    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void createSQLNotebook(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String projectKey,
                                   @RequestBody SQLNotebook newNotebook) throws Exception {
        checkProjectKey(projectKey, newNotebook);
        if (newNotebook.id != null) {
            throw new DKUControllerBase.MalformedRequestException("Field 'id' is specified, it must not be specified");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // create produces the new id from the connection, name and analyzed dataset. The id is
            // written into the body, and save then stores the rest of the body's fields under that
            // id.
            newNotebook.id = sqlNotebooksService.create(authCtx, projectKey, newNotebook.connection, newNotebook.name, newNotebook.analyzedDataset);
            newNotebook = sqlNotebooksService.save(newNotebook, false);
            // The commit message uses the id that save returned, which is the id just assigned.
            t.commit(String.format("Created SQL notebook '%s'", newNotebook.id));
        }
        writeJSON(resp, newNotebook);
        auditTrailService.generic("sql-notebook-create")
                .with("projectKey", newNotebook.projectKey)
                .with("notebookId", newNotebook.id)
                .with("connection", newNotebook.connection)
                .emit();
    }

    /**
     * Deletes a notebook after a WRITE_CONF check and replies with a plain message instead of
     * JSON.
     */
    @AuditInline
    @RequestMapping(value = "/{notebookId}", method = RequestMethod.DELETE)
    public void deleteSQLNotebook(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String projectKey,
                               @PathVariable String notebookId) throws Exception {
        // The message is built once so the commit and the response carry the same text. For
        // notebook "abc" both read "Deleted SQL notebook 'abc'".
        String commitMessage = String.format("Deleted SQL notebook '%s'", notebookId);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            sqlNotebooksService.delete(authCtx, projectKey, notebookId);
            t.commit(commitMessage);
        }
        writeMessage(resp, commitMessage);
        auditTrailService.generic("sql-notebook-delete")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .emit();
    }

    /**
     * Returns the notebook's query history as a map of query lists. How much detail is kept
     * depends on whether the caller can write the project's settings.
     */
    @AuditInline
    @RequestMapping(value = "/{notebookId}/history", method = RequestMethod.GET)
    public void getSQLNotebookHistory(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String projectKey,
                                   @PathVariable String notebookId) throws DKUSecurityException, IOException {
        final Map<String, List<SQLNotebookQuery>> notebookQueries;
        final boolean keepFutureIdInResponse;
        try (Transaction t = transactionService.beginRead()) { // only transaction for settings read
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // A WRITE_CONF holder gets keepFutureIdInResponse set to true without any READ_CONF
            // check. Any other caller must pass the READ_CONF check, which throws on failure, and
            // gets false.
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepFutureIdInResponse = true;
            } else {
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                keepFutureIdInResponse = false;
            }
        }
        // The history is read after the transaction has closed, using the flag decided inside it.
        notebookQueries = sqlNotebooksService.getHistory_NT(projectKey, notebookId, keepFutureIdInResponse);
        writeJSON(resp, notebookQueries);
        auditTrailService.generic("sql-notebook-read-history")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .emit();
    }

    /**
     * Replaces the notebook's query history with the request body. There is no response parameter,
     * so nothing is written to the response body.
     */
    @AuditInline
    @RequestMapping(value = "/{notebookId}/history", method = RequestMethod.PUT)
    public void setSQLNotebookHistory(HttpServletRequest req,
                                      @PathVariable String projectKey,
                                      @PathVariable String notebookId,
                                      @RequestBody Map<String, List<SQLNotebookQuery>> history) throws Exception {
        // Declared outside the try so the caller identity obtained inside the read transaction is
        // still available for the history call after the transaction closes.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) { // only transaction for settings read
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // This call runs after the permission transaction has closed, with the already-checked
        // caller identity.
        sqlNotebooksService.setHistory_NT(authCtx, projectKey, notebookId, history);
        auditTrailService.generic("sql-notebook-save-history")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .emit();
    }

    /**
     * Trims one cell's run history, keeping the number of runs given in the body. Only a
     * WRITE_CONF holder may do this.
     */
    @AuditInline
    @RequestMapping(value = "/{notebookId}/history/clear", method = RequestMethod.POST)
    public void clearSQLNotebookHistory(HttpServletRequest req,
                                      @PathVariable String projectKey,
                                      @PathVariable String notebookId,
                                      @RequestBody ClearSQLNotebookHistoryRequest clearSQLNotebookHistoryRequest) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) { // only transaction for settings read
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The cell id and run count are passed to the service as sent, with no check here. The
        // same two values appear in the audit event.
        sqlNotebooksService.clearHistory_NT(authCtx, projectKey, notebookId, clearSQLNotebookHistoryRequest.cellId, clearSQLNotebookHistoryRequest.numRunsToRetain);
        auditTrailService.generic("sql-notebook-clear-history")
                .with("projectKey", projectKey)
                .with("notebookId", notebookId)
                .with("cellId", clearSQLNotebookHistoryRequest.cellId)
                .with("numRunsToRetain", clearSQLNotebookHistoryRequest.numRunsToRetain)
                .emit();
    }

    /**
     * Request body for the clear endpoint. numRunsToRetain is a primitive int, so it is 0 unless
     * the body sets it, and cellId stays null if the body leaves it out.
     */
    public static class ClearSQLNotebookHistoryRequest {
        public String cellId;
        public int numRunsToRetain;
    }

    /**
     * Rejects a body whose projectKey differs from the path's. A null body key also fails, for
     * example path "P1" with body null makes equals return false, because the path variable is the
     * receiver of equals.
     */
    private static void checkProjectKey(String projectKey, SQLNotebook sqlNotebook) {
        if (!projectKey.equals(sqlNotebook.projectKey)) {
            throw new DKUControllerBase.MalformedRequestException("Field 'projectKey' does not match the project key in the URL path");
        }
    }
}
