/*
 * Exposes connection details and credentials over the ticket-authenticated intercom API, each call
 * recorded by an audit annotation naming the connection. getDetails reads the connection in a read
 * transaction and rejects callers who may not read its details. It then decrypts encrypted fields
 * with secrets visible and writes the whole connection as JSON. The credential and token endpoints
 * pass their work to the shared base class, which calls back into the two overridden hooks here
 * for the ticket-based auth context and the access decision.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.intercom.common.ConnectionsIntercomControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ConnectionsIntercomController extends ConnectionsIntercomControllerBase {
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private TicketAuthService authService;

    @Autowired
    private PasswordEncryptionService cryptoService;

    @AuditedCall({"msgType", "connection-get-details", "connectionName", "${connectionName}"})
    @RequestMapping("/api/tintercom/connections/get-details")
    public void getDetails(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String connectionName) throws Exception {

        // Ticket usage and transaction close together in reverse order after the JSON is written.
        try(APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req);
            Transaction t = transactionService.beginRead()) {

            DSSConnection conn = connectionsDAO.getMandatoryConnection(tu.getAuthCtx(), connectionName);

            // The details-readable check runs before any decryption, so a refused caller never
            // causes secrets to be decrypted.
            if (!conn.detailsReadableBy(tu.getAuthCtx())) {
                throw new UnauthorizedException("You may not read details of connection " + connectionName, "connection-details-denied");
            }

            // No project is given to the resolution context, and secrets are marked VISIBLE so
            // decrypted values end up in the serialized connection.
            ConnectionWithBasicCredential.CredentialResolutionContext resolutionCtx = new ConnectionWithBasicCredential.CredentialResolutionContext(tu.getAuthCtx(), null).withSecretVisibility(DKUSecretAccessCtx.SecretVisibility.VISIBLE);


            // Connections without encrypted fields are written as loaded; only
            // ConnectionWithEncryptedFields instances are decrypted in place before serialization.
            if (conn instanceof ConnectionWithEncryptedFields) {
                ((ConnectionWithEncryptedFields)conn).decryptFields(resolutionCtx, cryptoService);
            }

            writeJSON(resp, conn);
        }
    }

    @Override
    protected boolean isAuthenticationValid(AuthCtx authCtx, DSSConnection conn, HttpServletRequest req) {
        return conn.detailsReadableBy(authCtx) || SparkJobExecEnv.allowInsecureAccessToConnection();
    }

    @Override
    protected AuthCtxUsage getAuthCtxUsage(HttpServletRequest req) throws IOException, DKUSecurityException {
        return authService.getAndUseMandTicket(req);
    }

    /**
     * All four credential endpoints share the audit message type "connection-get-credentials" and
     * take the connection name from the "name" parameter.
     */
    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @RequestMapping("/api/tintercom/connections/get-fully-resolved-credentials")
    public void getFullyResolvedCredentials(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String name, @RequestParam String projectKey,
                           @RequestParam(required = false, defaultValue = "true") boolean useTokenCache) throws Exception {
        // useTokenCache defaults to true when omitted, and secrets are requested as VISIBLE for
        // this caller.
        super.getFullyResolvedCredentials(req, resp, name, projectKey, useTokenCache, DKUSecretAccessCtx.SecretVisibility.VISIBLE);
    }

    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @Override
    @RequestMapping("/api/tintercom/connections/refresh-google-default-credential-access-token")
    public void refreshGoogleDefaultCredentialAccessToken(HttpServletRequest req, HttpServletResponse resp, @RequestParam String name) throws Exception {
        super.refreshGoogleDefaultCredentialAccessToken(req, resp, name);
    }

    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @RequestMapping("/api/tintercom/connections/refresh-access-token-for-iceberg")
    public void refreshAccessTokenForIceberg(HttpServletRequest req, HttpServletResponse resp,
                                               @RequestParam String name, @RequestParam String projectKey,
                                             @RequestParam(required = false, defaultValue = "true") boolean useTokenCache,
                                             @RequestParam(required = false) String onBehalf) throws Exception {
        // onBehalf is optional and passed on as null when absent; as with full credentials, the
        // cache defaults to true and secrets are VISIBLE.
        super.refreshAccessTokenForIceberg(req, resp, name, projectKey, useTokenCache, DKUSecretAccessCtx.SecretVisibility.VISIBLE, onBehalf);
    }

    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @Override
    @RequestMapping("/api/tintercom/connections/refresh-azure-default-credential-access-token")
    public void refreshAzureDefaultCredentialAccessToken(HttpServletRequest req, HttpServletResponse resp,
                                                         @RequestParam String name, @RequestParam String claims,
                                                         @RequestParam List<String> scopes, @RequestParam String tenantId) throws Exception {
        // scopes binds as a list from the request parameter; claims and tenantId are required, so
        // a missing one fails binding before the base method runs.
        super.refreshAzureDefaultCredentialAccessToken(req, resp, name, claims, scopes, tenantId);
    }

    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @Override
    @RequestMapping("/api/tintercom/connections/get-private-key-last-modified")
    public void getPrivateKeyLastModified(HttpServletRequest req, HttpServletResponse resp, @RequestParam String name) throws Exception {
        // Only the mapping and the audit record are added here; the last-modified lookup itself is
        // left to the base class.
        super.getPrivateKeyLastModified(req, resp, name);
    }
}
