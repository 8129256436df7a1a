/*
 * Serves the connection admin endpoints of the public API, plus one route for connection location
 * info outside the admin prefix. Read handlers open a read transaction, resolve the caller with
 * MetaAuthService and require admin through the permissions service. Write handlers open a write
 * transaction from the request and take the caller from it. Listing and reading go straight to
 * ConnectionsDAO, while create, update and delete go through ConnectionsService and commit with a
 * message naming the connection. Write handlers answer with a ResponseMessage, and ACL sync
 * returns what a new HDFSPermissionsSynchronizer's start method gives back.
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
import com.daltetra.dip.security.SymetricCryptoService;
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

/**
 * Each method carries its full path because the class has no shared mapping, which lets
 * getConnectionInfo sit under /publicapi/connections instead of the admin prefix.
 */
@Controller
public class PublicAPIConnectionsController extends PublicAPIControllerBase {
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private SymetricCryptoService cryptoService;

    @RequestMapping(value = "/publicapi/admin/connections", method = RequestMethod.GET)
    @AuditedCall({"msgType", "connections-list"})
    public void listConnections(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // The DAO map is written whole, with no per-connection filtering, so the admin check
            // above is the only gate.
            Map<String, DSSConnection> ret = connectionsDAO.listUnsafe();

            writeJSON(resp, ret);
        }
    }

    @RequestMapping(value = "/publicapi/admin/connections/{connectionName:.+}", method = RequestMethod.GET)
    @AuditedCall({"msgType", "connection-get", "connectionName", "${connectionName}"})
    public void getConnection(HttpServletRequest req, HttpServletResponse resp, @PathVariable String connectionName)
            throws Exception {
        DSSConnection ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // The connection is fetched inside the transaction and written only after the
            // transaction closes.
            ret = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
        }

        writeJSON(resp, ret);
    }

    @RequestMapping(value = "/publicapi/admin/connections", method = RequestMethod.POST)
    @AuditInline
    public void addConnection(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is first read as a raw JsonObject so that name, type and params can each be
        // checked for presence with ERR_CONNECTION_API_BAD_CONFIG before any typed parsing.
        JsonObject connectionObj = getRequestBodyAs(req, JsonObject.class);

        ConfValidators.checkNotJsonNull(connectionObj.get("name"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG,
                "'name'");
        ConfValidators.checkNotJsonNull(connectionObj.get("type"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG,
                "'type'");
        ConfValidators.checkNotJsonNull(connectionObj.get("params"), ConnectionCodes.ERR_CONNECTION_API_BAD_CONFIG,
                "'params'");
        // The checked object is turned back into JSON text and parsed as DSSConnection, the typed
        // form that the DAO and service take.
        DSSConnection connection = JSON.parse(JSON.json(connectionObj), DSSConnection.class);

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // The duplicate check and the save share one write transaction; an existing name is
            // refused as a malformed request, not overwritten.
            if (connectionsDAO.getConnection(t.getUser(), connection.name) != null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connection.name + " already exists.");
            }

            // Create passes true as the last save argument, where update passes false.
            connectionsService.save(t.getUser(), connection, true);
            t.commit("Created connection " + connection.name);
        }

        // The audit event goes out only after the commit, so a failed create emits no event from
        // this method.
        auditTrailService.generic("connection-create").with("connectionName", connection.name)
                .with("type", connection.getType()).emit();
        ResponseMessage ret = new ResponseMessage("Created connection " + connection.name);
        writeJSON(resp, ret);
    }

    @RequestMapping(value = "/publicapi/admin/connections/{connectionName:.+}", method = RequestMethod.PUT)
    @AuditedCall({"msgType", "connection-save", "connectionName", "${connectionName}"})
    public void updateConnection(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String connectionName) throws Exception {
        DSSConnection connection = getRequestBodyAs(req, DSSConnection.class);
        // StringUtils.equals is null-safe, so a body with no name mismatches the path and is
        // refused; the body can never rename a connection.
        if (!StringUtils.equals(connectionName, connection.name)) {
            throw new DKUControllerBase.MalformedRequestException("Connection name does not match requested URL");
        }

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // The result is discarded; the lookup is made only against the name before the save.
            connectionsDAO.getMandatoryConnection(t.getUser(), connection.name);

            connectionsService.save(t.getUser(), connection, false);
            t.commit("Updated connection " + connection.name);
        }

        ResponseMessage ret = new ResponseMessage("Updated connection " + connection.name);
        writeJSON(resp, ret);
    }

    @RequestMapping(value = "/publicapi/admin/connections/{connectionName:.+}", method = RequestMethod.DELETE)
    @AuditedCall({"msgType", "connection-delete", "connectionName", "${connectionName}"})
    public void deleteConnection(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String connectionName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkAdmin(t.getUser());
            // A missing connection is refused as a malformed request before delete is called,
            // mirroring the duplicate check on create.
            if (connectionsDAO.getConnection(t.getUser(), connectionName) == null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connectionName + " does not exist");
            }

            connectionsService.delete(connectionName, t.getUser());
            t.commit("Deleted connection " + connectionName);
        }

        ResponseMessage ret = new ResponseMessage("Deleted connection " + connectionName);
        writeJSON(resp, ret);
    }

    @RequestMapping(value = "/publicapi/admin/connections/{connectionName}/sync", method = RequestMethod.POST)
    @AuditedCall({"msgType", "connection-sync-acls", "connectionName", "${connectionName}", "root", "${root}"})
    public void syncAcls(HttpServletRequest req, HttpServletResponse resp, @PathVariable String connectionName,
            @RequestParam(required = false, defaultValue = "false") boolean root) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            if (connectionsDAO.getConnection(authCtx, connectionName) == null) {
                throw new DKUControllerBase.MalformedRequestException("Connection " + connectionName + " does not exist");
            }

            // A fresh synchronizer is built for each call, and the result of its start method is
            // written while the read transaction is still open.
            HDFSPermissionsSynchronizer sync = new HDFSPermissionsSynchronizer();
            // root defaults to false, so without the query parameter the dataset-level sync runs;
            // with root=true the connection root is the target instead.
            if (root) {
                writeJSON(resp, sync.startSetPermissionsOnConnectionRoot(authCtx, connectionName));
            } else {
                writeJSON(resp, sync.startSetPermissionsOnConnectionDatasets(authCtx, connectionName));
            }
        }
    }

    @RequestMapping(value = "/publicapi/connections/{connectionName:.+}/info", method = RequestMethod.GET)
    @AuditedCall({"msgType", "connection-get-info", "connectionName", "${connectionName}"})
    public void getConnectionInfo(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String connectionName) throws Exception {
        CodeBasedRecipeDatasetInfoHelper.ConnectionLocationInfo ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // No checkAdmin call is made on this route; the helper receives the caller and the
            // crypto service, and any access rule is left to it.
            ret = CodeBasedRecipeDatasetInfoHelper.getConnectionInfo(authCtx, connectionName, cryptoService);
        }

        writeJSON(resp, ret);
    }
}
