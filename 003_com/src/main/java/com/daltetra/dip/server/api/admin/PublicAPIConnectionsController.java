/*
 * Exposes admin HTTP endpoints to list, read, create, update and delete connections and to start
 * HDFS permission synchronisation on one. It also serves a separate route that returns a
 * connection's location info. Read handlers open a read transaction and get the caller from the
 * request. Write handlers open a write transaction for the API and take the caller from that
 * transaction. Every admin route calls checkAdmin before any lookup, and each write handler
 * commits with a message naming the connection, then answers with a ResponseMessage written as
 * JSON.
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
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;

    @Autowired private PasswordEncryptionService cryptoService;

    /**
     * Writes the whole name-to-connection map as one JSON response while the read transaction is
     * still open.
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping(value = "/publicapi/admin/connections", method = RequestMethod.GET)
    public void listConnections(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            Map<String, DSSConnection> ret = connectionsDAO.listUnsafe();
            writeJSON(resp, ret);
        }
    }

    /**
     * Looks up one connection by name, with the ":.+" pattern keeping any dots in the name. The
     * result is written only after the transaction has closed.
     */
    @AuditedCall({"msgType", "connection-get", "connectionName", "${connectionName}"})
    @RequestMapping(value = "/publicapi/admin/connections/{connectionName:.+}", method = RequestMethod.GET)
    public void getConnection(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String connectionName) throws Exception {
        DSSConnection ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // No null check follows, so the failure for an unknown name comes from this lookup
            // itself.
            ret = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
        }
        writeJSON(resp, ret);
    }

    /**
     * Creates a connection from a JSON body. Unlike the other handlers it is marked for inline
     * auditing and emits its own "connection-create" event after the commit.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/admin/connections", method = RequestMethod.POST)
    public void addConnection(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        JsonObject connectionObj = getRequestBodyAs(req, JsonObject.class);
        // name, type and params are checked on the raw JSON before it is bound to DSSConnection,
        // so a body missing any of them is rejected with a configuration error that names the
        // field.
        ConfValidators.checkNotJsonNull(connectionObj.get("name"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, "'name'");
        ConfValidators.checkNotJsonNull(connectionObj.get("type"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, "'type'");
        ConfValidators.checkNotJsonNull(connectionObj.get("params"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG, "'params'");

        // The validated object is serialized back to text and parsed again as a typed
        // DSSConnection.
        DSSConnection connection = JSON.parse(JSON.json(connectionObj), DSSConnection.class);

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());

            // A duplicate name is rejected as a malformed request, and the existence check and the
            // save share one write transaction.
            if (connectionsDAO.getConnection(t.getUser(), connection.name) != null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connection.name + " already exists.");
            }

            // Creation passes true as the third argument, while updateConnection passes false for
            // an existing connection.
            connectionsService.save(t.getUser(), connection, true);
            t.commit("Created connection " + connection.name);
        }

        // Runs only when the transaction block finished without throwing, so rejected or failed
        // creations emit no create event.
        auditTrailService.generic("connection-create")
                .with("connectionName", connection.name)
                .with("type", connection.getType())
                .emit();

        ResponseMessage ret = new ResponseMessage("Created connection " + connection.name);
        writeJSON(resp, ret);
    }

    /**
     * Replaces an existing connection. The name in the body must equal the one in the URL, so this
     * route cannot rename a connection.
     */
    @AuditedCall({"msgType", "connection-save", "connectionName", "${connectionName}"})
    @RequestMapping(value = "/publicapi/admin/connections/{connectionName:.+}", method = RequestMethod.PUT)
    public void updateConnection(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String connectionName) throws Exception {
        DSSConnection connection = getRequestBodyAs(req, DSSConnection.class);
        // StringUtils.equals treats a missing name in the body as a mismatch: with URL name "pg",
        // a body name of null or "pg2" is rejected before any transaction opens.
        if (!StringUtils.equals(connectionName, connection.name)) {
            throw new DKUControllerBase.MalformedRequestException("Connection name does not match requested URL");
        }

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());

            // Fails if the connection does not exist
            connectionsDAO.getMandatoryConnection(t.getUser(), connection.name);

            connectionsService.save(t.getUser(), connection, false);
            t.commit("Updated connection " + connection.name);
        }
        ResponseMessage ret = new ResponseMessage("Updated connection " + connection.name);
        writeJSON(resp, ret);
    }

    /**
     * Deletes a connection by name, and an unknown name is reported as a malformed request rather
     * than as not found.
     */
    @AuditedCall({"msgType", "connection-delete", "connectionName", "${connectionName}"})
    @RequestMapping(value = "/publicapi/admin/connections/{connectionName:.+}", method = RequestMethod.DELETE)
    public void deleteConnection(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String connectionName) throws Exception {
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
     * Starts HDFS permission synchronisation on one existing connection and writes whatever the
     * synchronizer returns as JSON.
     */
    @AuditedCall({"msgType", "connection-sync-acls", "connectionName", "${connectionName}",
                            "root", "${root}"})
    @RequestMapping(value = "/publicapi/admin/connections/{connectionName}/sync", method = RequestMethod.POST)
    public void syncAcls(HttpServletRequest req, HttpServletResponse resp,
                         @PathVariable String connectionName,
                         @RequestParam(required = false, defaultValue = "false") boolean root) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
            if (connection == null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connectionName + " does not exist");
            }

            HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
            // root defaults to false, so a plain POST to .../sync targets the connection's
            // datasets; only ?root=true targets the connection root.
            if (root) {
                writeJSON(resp, sync.startSetPermissionsOnConnectionRoot(authCtx, connectionName));
            } else {
                writeJSON(resp, sync.startSetPermissionsOnConnectionDatasets(authCtx, connectionName));
            }
        }
    }

    /**
     * Returns location info for a connection, computed by the helper from the caller's auth
     * context, the name, the password encryption service and the optional project key, which is
     * null when the parameter is absent.
     */
    @AuditedCall({"msgType", "connection-get-info", "connectionName", "${connectionName}"})
    @RequestMapping(value = "/publicapi/connections/{connectionName:.+}/info", method = RequestMethod.GET)
    public @ResponseBody CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo getConnectionInfo(HttpServletRequest req,
                                                                  @PathVariable String connectionName,
                                                                  @RequestParam(required = false) String contextualProjectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            return CodeBasedRecipeDatasetInfoHelper.getConnectionInfo(authCtx, connectionName, cryptoService, contextualProjectKey);
        }
    }
}
