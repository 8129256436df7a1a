/*
 * Serves the SQL assistant for a single SQL notebook cell, addressed by project key, notebook id
 * and cell id. It handles three requests: asking for an answer to a user message, reading the
 * stored conversation, and deleting it. Each handler authenticates the caller, checks a project
 * privilege and whether the SQL assistant may be used, all inside a read transaction. It then
 * calls SQLAssistantService after that transaction has closed. Answering and deleting require
 * WRITE_CONF and a connection the user can freely use, while reading needs only READ_CONF. The
 * answer is returned as a FutureResponse.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.aigenerations.SQLAssistantService;
import com.daltetra.dip.aigenerations.SqlAssistantConversation;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class SQLNotebooksAssistantController extends DIPInternalControllerBase {

    @Autowired private UIAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private SQLAssistantService sqlAssistantService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;

    @AuditedCall({
            "msgType", "sql-assistant-answer",
            "projectKey", "${projectKey}",
            "notebookId", "${notebookId}"
    })
    @RequestMapping(value = "/api/sql-notebooks/sql-assistant/conversation/{projectKey}/{notebookId}/{cellId}/answer", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<SQLAssistantService.SQLAssistantAnswer> sqlAssistantAnswer(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String notebookId,
            @PathVariable String cellId, @RequestParam String userMessage, @RequestParam String connectionName,
            @RequestParam(required = false) String currentQuery,
            @RequestParam(required = false) SQLAssistantService.SQLErrorContext currentSqlErrorContext,
            @RequestParam(required = false) String conversationId,
            @RequestParam(required = false) List<SqlAssistantConversation.ContextTable> selectedTables,
            @RequestParam(required = false) List<SqlAssistantConversation.ContextTable> extractedTables,
            @RequestParam(required = false) SqlAssistantConversation.TableListingMode tableListingMode
            ) throws Exception {

        // These three values are filled inside the read transaction and used after it closes, when
        // computeAnswer runs.
        AuthCtx liu;
        AbstractSQLConnection sqlConnection;
        List<SerializedDataset> datasets;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            // The privilege check is made against the request, not against liu, before any
            // connection lookup.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The connection is looked up by the name the client sent, on behalf of this user,
            // before its usability is checked.
            DSSConnection conn = connectionsDAO.getMandatoryConnection(liu, connectionName);
            // Finding the connection is not enough; it must also be freely usable by the user, or
            // the request fails with a SecurityException that names the connection.
            if (!conn.isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not use the SQL Assistant on connection " + connectionName);
            }

            // The assistant availability check comes after the connection checks, so a forbidden
            // connection is reported first.
            sqlAssistantService.checkUserCanUseSQLAssistant();
            // The SQL connection object is created inside the transaction but only used later by
            // computeAnswer.
            sqlConnection = SQLConnectionProvider.getDSSConnection(liu, connectionName);

            // The project's datasets are loaded now so that computeAnswer receives them without
            // reading the DAO itself.
            datasets = datasetsDAO.list(projectKey);
        }

        // The origin is fixed to SQL_NOTEBOOK. Every optional request parameter (query, error
        // context, conversation id, tables, listing mode) is passed through as is and may be null.
        return sqlAssistantService.computeAnswer(liu, userMessage, currentQuery, currentSqlErrorContext, sqlConnection,
                SQLAssistantService.RequestOrigin.SQL_NOTEBOOK, projectKey, notebookId, cellId, conversationId, datasets,
                selectedTables, extractedTables, tableListingMode);
    }

    // Get previous conversation on sql notebooks
    @AuditedCall({
            "msgType", "sql-assistant-get-conversation",
            "projectKey", "${projectKey}",
            "notebookId", "${notebookId}"
    })
    @RequestMapping(value = "/api/sql-notebooks/sql-assistant/conversation/{projectKey}/{notebookId}/{cellId}", method = RequestMethod.GET)
    public @ResponseBody SqlAssistantConversation.QueryConversation getSqlAssistantConversation(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String notebookId,
            @PathVariable String cellId) throws Exception {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Reading a conversation needs only READ_CONF and, unlike answering and deleting,
            // performs no connection check.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sqlAssistantService.checkUserCanUseSQLAssistant();
        }

        // The conversation is looked up by project, notebook, cell and the caller's auth context.
        return sqlAssistantService.getConversation(projectKey, notebookId, cellId, authCtx);
    }

    // Delete previous conversation on sql notebooks
    @AuditedCall({
            "msgType", "sql-assistant-delete-conversation",
            "projectKey", "${projectKey}",
            "notebookId", "${notebookId}"
    })
    @RequestMapping(value = "/api/sql-notebooks/sql-assistant/conversation/{projectKey}/{notebookId}/{cellId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.OK)
    public void deleteSqlAssistantConversation(HttpServletRequest req, @PathVariable String projectKey,
            @PathVariable String notebookId, @PathVariable String cellId) throws Exception {

        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            sqlAssistantService.checkUserCanUseSQLAssistant();

            // Here the connection name comes from the stored notebook rather than from a request
            // parameter, so a missing notebook fails before any connection check.
            SQLNotebook notebook = sqlNotebooksDAO.getMandatory(projectKey, notebookId);
            DSSConnection conn = connectionsDAO.getMandatoryConnection(authCtx, notebook.connection);
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new SecurityException("You may not use the SQL Assistant on connection " + notebook.connection);
            }
        }

        // Deletion happens after the read transaction has closed, and only once every check above
        // has passed.
        sqlAssistantService.deleteConversation(projectKey, notebookId, cellId, authCtx);
    }
}
