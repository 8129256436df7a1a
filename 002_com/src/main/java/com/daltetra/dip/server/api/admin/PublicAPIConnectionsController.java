/*
 * Serves REST endpoints for data connections: admin list, get, create, update, delete and HDFS ACL
 * sync under /publicapi/admin/connections, plus location info, name listing and a connection test
 * under /publicapi/connections. Every admin endpoint calls checkAdmin first. The other three
 * resolve the caller without checkAdmin, and getConnectionTest instead requires that the caller
 * could save the connection. Each write opens a write transaction for the API request, checks
 * admin on the transaction's user, saves or deletes through ConnectionsService, commits, and then
 * replies with a ResponseMessage as JSON. Create also validates the required JSON fields and may
 * add a BigQuery default before the body becomes a DSSConnection.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsSynchronizer;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIConnectionsController extends PublicAPIControllerBase {

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private ConnectionsTestService connectionsTestService;

    /**
     * Admin only. The map is read inside the transaction and serialized to the response only after
     * the transaction has closed.
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping(value="/publicapi/admin/connections", method=RequestMethod.GET)
    public void listConnections(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        Map<String, DSSConnection> ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            ret = connectionsDAO.listUnsafe();
        }
        writeJSON(resp, ret);
    }

    /**
     * The ":.+" pattern keeps dots in connection names. A name that cannot be found is handled by
     * getMandatoryConnection rather than in this method.
     */
    @AuditedCall({"msgType", "connection-get", "connectionName", "${connectionName}"})
    @RequestMapping(value="/publicapi/admin/connections/{connectionName:.+}", method=RequestMethod.GET)
    public void getConnection(HttpServletRequest req, HttpServletResponse resp, @PathVariable String connectionName) throws Exception {
        DSSConnection ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            ret = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
        }
        writeJSON(resp, ret);
    }

    /**
     * Audited inline. The connection-create event is emitted only after the transaction has
     * committed and closed, so a create that fails emits no event from this method.
     */
    @AuditInline
    @RequestMapping(value="/publicapi/admin/connections", method=RequestMethod.POST)
    public void addConnection(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is read as a raw JsonObject first so its fields can be checked and edited
        // before it is turned into a typed DSSConnection.
        JsonObject connectionObj = (JsonObject)getRequestBodyAs(req, JsonObject.class);
        // Each of name, type and params is rejected with ERR_CONNECTION_API_BAD_CONFIG when it is
        // missing or set to JSON null.
        ConfValidators.checkNotJsonNull(connectionObj.get("name"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, "'name'");
        ConfValidators.checkNotJsonNull(connectionObj.get("type"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, "'type'");
        ConfValidators.checkNotJsonNull(connectionObj.get("params"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, "'params'");
        // This must run before the typed parse below, because it edits the raw JSON that the parse
        // reads.
        enforceBigQueryPartitionConsistencyIfNull(connectionObj);
        // Serializing and parsing again turns the possibly edited JsonObject into a DSSConnection.
        DSSConnection connection = JSON.parse(JSON.json(connectionObj), DSSConnection.class);
        // Read before saving: writeList clears the saved connection's name, its map key.
        String connectionName = connection.name;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // A duplicate name is rejected as a malformed request before anything is saved.
            if (connectionsDAO.getConnection(t.getUser(), connection.name) != null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connection.name + " already exists.");
            }
            // This call passes true as its last argument, while updateConnection passes false for
            // the same parameter.
            connectionsService.save(t.getUser(), connection, true);
            t.commit("Created connection " + connectionName);
        }
        auditTrailService.generic("connection-create")
                         .with("connectionName", connectionName)
                         .with("type", connection.getType())
                         .emit();
        ResponseMessage ret = new ResponseMessage("Created connection " + connectionName);
        writeJSON(resp, ret);
    }

    // For BigQuery connections that don't set "forbidPartitionsWriteToNonPartitionedTable", force it to true
    private static void enforceBigQueryPartitionConsistencyIfNull(final JsonObject connectionObj) {
        // Any exception in this block is logged at info level and swallowed, so the request goes
        // on with the JSON unchanged. This happens, for example, when params is not an object or
        // type is not a string.
        try {
            final JsonObject params = connectionObj.get("params").getAsJsonObject();
            // The type comparison is an exact, case-sensitive match on "BigQuery".
            if (Objects.equals(connectionObj.get("type").getAsString(), "BigQuery") && !params.has("forbidPartitionsWriteToNonPartitionedTable")) {
                params.addProperty("forbidPartitionsWriteToNonPartitionedTable", true);
            }
        } catch (Exception e) {
            logger.info("Failed to enforce BigQuery Partition Consistency");
        }
    }

    /**
     * The name in the body must equal the name in the URL. A mismatch is rejected before any
     * transaction is opened.
     */
    @AuditedCall({"msgType", "connection-save", "connectionName", "${connectionName}"})
    @RequestMapping(value="/publicapi/admin/connections/{connectionName:.+}", method=RequestMethod.PUT)
    public void updateConnection(HttpServletRequest req, HttpServletResponse resp, @PathVariable String connectionName) throws Exception {
        DSSConnection connection = getRequestBodyAs(req, DSSConnection.class);
        if (!StringUtils.equals(connectionName, connection.name)) {
            throw new DKUControllerBase.MalformedRequestException("Connection name does not match requested URL");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // Called for its existence check, so only an existing connection can be updated
            // through this endpoint.
            connectionsDAO.getMandatoryConnection(t.getUser(), connection.name);
            connectionsService.save(t.getUser(), connection, false);
            t.commit("Updated connection " + connectionName);
        }
        ResponseMessage ret = new ResponseMessage("Updated connection " + connectionName);
        writeJSON(resp, ret);
    }

    /**
     * An unknown name is reported as a malformed request, not as a not-found error.
     */
    @AuditedCall({"msgType", "connection-delete", "connectionName", "${connectionName}"})
    @RequestMapping(value="/publicapi/admin/connections/{connectionName:.+}", method=RequestMethod.DELETE)
    public void deleteConnection(HttpServletRequest req, HttpServletResponse resp, @PathVariable String connectionName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            if (connectionsDAO.getConnection(t.getUser(), connectionName) == null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connectionName + " does not exist");
            }
            connectionsService.delete(connectionName, t.getUser());
            t.commit("Deleted connection " + connectionName);
        }
        ResponseMessage ret = new ResponseMessage("Deleted connection " + connectionName);
        writeJSON(resp, ret);
    }

    /**
     * With root=true, permissions are set on the connection root. Otherwise they are set on the
     * connection's datasets. In both cases the result of the start call is written back as JSON.
     */
    @AuditedCall({"msgType", "connection-sync-acls",  "connectionName",  "${connectionName}", "root", "${root}"})
    @RequestMapping(value="/publicapi/admin/connections/{connectionName}/sync", method=RequestMethod.POST)
    public void syncAcls(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String connectionName,
            @RequestParam(required=false,defaultValue="false") boolean root) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            if (connectionsDAO.getConnection(authCtx, connectionName) == null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connectionName + " does not exist");
            }
    
            // The chosen start call runs and its response is written while the read transaction is
            // still open.
            HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
            if (root) {
                writeJSON(resp, sync.startSetPermissionsOnConnectionRoot(authCtx, connectionName));
            } else {
                writeJSON(resp, sync.startSetPermissionsOnConnectionDatasets(authCtx, connectionName));
            }
        }
    }

    /**
     * Returns the location information for a connection.
     */
    @AuditedCall({"msgType", "connection-get-info",  "connectionName",  "${connectionName}"})
    @RequestMapping(value="/publicapi/connections/{connectionName:.+}/info", method=RequestMethod.GET)
    @ResponseBody
    public CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo getConnectionInfo(HttpServletRequest req, @PathVariable String connectionName,
            @RequestParam(required=false) String contextualProjectKey) throws Exception {
        // The read transaction is held only long enough to resolve the auth context.
        // getConnectionInfo_NT is then called outside it.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // contextualProjectKey is optional and reaches the helper as null when the request leaves
        // it out.
        CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo info = new CodeBasedRecipeDatasetInfoHelper().getConnectionInfo_NT(authCtx, connectionName, contextualProjectKey);
        return info;
    }

    /**
     * Returns the names of the connections available to the caller for the given type
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping(value="/publicapi/connections/get-names", method=RequestMethod.GET)
    public void listNames(HttpServletRequest req, HttpServletResponse resp,
            String type,
            @RequestParam(defaultValue = "false", required = false) boolean checkAllowManagedFolders) throws Exception {

        // type has no annotation, so Spring binds it as an optional request parameter, and it is
        // null when absent. checkAllowManagedFolders defaults to false, and both values go
        // straight to getConnectionNames.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            List<String> ret = connectionsDAO.getConnectionNames(type, authCtx, checkAllowManagedFolders);
            writeJSON(resp, ret);
        }
    }

    /**
     * Test a connection
     */
    @AuditedCall({"msgType", "connection-test",  "connectionName",  "${connectionName}"})
    @RequestMapping(value="/publicapi/connections/{connectionName:.+}/test", method=RequestMethod.GET)
    @ResponseBody
    public ConnectionsTestService.ConnectionTestResult getConnectionTest(HttpServletRequest req, @PathVariable String connectionName) throws Exception {
        AuthCtx authCtx;
        DSSConnection dssConnection;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            dssConnection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
            // Instead of checkAdmin, this endpoint requires that the caller could save the
            // connection, and it fails here otherwise.
            connectionsService.failIfCannotSaveConnection(authCtx, dssConnection);
        }

        // The test runs after the read transaction has closed, using the connection and auth
        // context loaded inside it.
        return connectionsTestService.test(authCtx, dssConnection);
    }
}
