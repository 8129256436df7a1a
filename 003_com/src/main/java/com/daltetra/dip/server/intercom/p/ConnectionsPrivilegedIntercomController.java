/*
 * Serves connection credential requests from other processes of the platform, adding its own rules
 * on how a caller is authenticated and on whose behalf it acts, while the credential work itself
 * is done by the inherited base methods. The X-DKU-CallOrigin header sorts callers into event
 * server, backend or other; event server and backend callers must hold the shared secret, and each
 * names the user it acts for in its own proxy-user header. Each endpoint is a thin override that
 * adds an audit annotation and a request path, then delegates with its arguments unchanged.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.auth.SimpleAuthCtxUsage;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.intercom.common.ConnectionsIntercomControllerBase;
import com.daltetra.dip.spark.SparkJobExecEnv;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ConnectionsPrivilegedIntercomController extends ConnectionsIntercomControllerBase {

    @Autowired private SharedSecretAuthService sharedSecretAuthService;
    @Autowired private AuthCtxCreationService authCtxCreationService;


    /**
     * Both origin checks compare the header to a process type name; a missing header yields null,
     * which matches neither, so such a request counts as coming from neither process.
     */
    private boolean comesFromEventServer(HttpServletRequest req) {
        String origin = req.getHeader("X-DKU-CallOrigin");
        return MainLoggingConfigurator.ProcessType.EVENTSERVER.name().equals(origin);
    }
    private boolean comesFromBackend(HttpServletRequest req) {
        String origin = req.getHeader("X-DKU-CallOrigin");
        return MainLoggingConfigurator.ProcessType.BACKEND.name().equals(origin);
    }


    /**
     * Event server and backend callers are accepted only with a valid shared secret; any other
     * caller is also accepted when the Spark job environment allows access to the connection
     * without it. Example: origin BACKEND without the secret returns false even if that Spark
     * setting is on, while a request with no origin header and no secret returns true only under
     * that setting.
     */
    @Override
    protected boolean isAuthenticationValid(AuthCtx authCtx, DSSConnection conn, HttpServletRequest req) throws IOException {
        if (comesFromEventServer(req)) {
            // Secured via a global secret
            return sharedSecretAuthService.hasValidSharedSecret(req);
        }
        if (comesFromBackend(req)) {
            return sharedSecretAuthService.hasValidSharedSecret(req);
        }
        return sharedSecretAuthService.hasValidSharedSecret(req)
                || SparkJobExecEnv.allowInsecureAccessToConnection();
    }


    @Override
    protected AuthCtxUsage getAuthCtxUsage(HttpServletRequest req) throws IOException, DKUSecurityException {
        // An API ticket, resolved through the inherited authService, wins over any proxy-user
        // header; when one is found the origin is never looked at.
        APITicketService.TicketUsage tu = authService.getAndUseTicket(req);
        if (tu != null) {
            return tu;
        }
        // Each origin reads only its own header, so a backend call carrying
        // X-DKU-EventServerProxyUser gets no user from it and ends at the exception below.
        if (comesFromEventServer(req)) {
            // Eventserver sends the user it acts on behalf of
            String proxyUser = req.getHeader("X-DKU-EventServerProxyUser");
            if (StringUtils.isNotBlank(proxyUser)) {
                // The header value is trimmed before it becomes an auth context; a blank or
                // missing value falls through instead.
                AuthCtx authCtx = authCtxCreationService.create_autoTxn(proxyUser.trim());
                return new SimpleAuthCtxUsage(authCtx);
            }

        }
        if (comesFromBackend(req)) {
            // Backend sends the user it acts on behalf of
            String proxyUser = req.getHeader("X-DKU-BackendProxyUser");
            if (StringUtils.isNotBlank(proxyUser)) {
                AuthCtx authCtx = authCtxCreationService.create_autoTxn(proxyUser.trim());
                return new SimpleAuthCtxUsage(authCtx);
            }

        }
        // Reached when no ticket was found and no matching proxy-user header gave a user, for
        // instance a call with no origin header and no ticket.
        throw new SecurityException("Ticket not given or unrecognized");
    }


    /**
     * All five overrides record the same connection-get-credentials message type with the
     * connection name, so audit entries do not tell which of these endpoints was called.
     */
    @Override
    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @RequestMapping("/api/pintercom/connections/get-fully-resolved-credentials")
    public void getFullyResolvedCredentials(HttpServletRequest req, HttpServletResponse resp, @RequestParam String name, @RequestParam String projectKey, @RequestParam(required = false, defaultValue="true") boolean useTokenCache, @RequestParam(required = false, defaultValue="HIDDEN") DKUSecretAccessCtx.SecretVisibility secretVisibility) throws Exception {
        super.getFullyResolvedCredentials(req, resp, name, projectKey, useTokenCache, secretVisibility);
    }

    @Override
    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @RequestMapping("/api/pintercom/connections/refresh-google-default-credential-access-token")
    public void refreshGoogleDefaultCredentialAccessToken(HttpServletRequest req, HttpServletResponse resp, @RequestParam String name) throws Exception {
        super.refreshGoogleDefaultCredentialAccessToken(req, resp, name);
    }

    @Override
    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @RequestMapping("/api/pintercom/connections/refresh-access-token-for-iceberg")
    public void refreshAccessTokenForIceberg(HttpServletRequest req, HttpServletResponse resp, @RequestParam String name, @RequestParam String projectKey, @RequestParam(required = false, defaultValue="true") boolean useTokenCache, @RequestParam(required = false, defaultValue="HIDDEN") DKUSecretAccessCtx.SecretVisibility secretVisibility, @RequestParam(required = false) String onBehalf) throws Exception {
        super.refreshAccessTokenForIceberg(req, resp, name, projectKey, useTokenCache, secretVisibility, onBehalf);
    }

    @Override
    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @RequestMapping("/api/pintercom/connections/refresh-azure-default-credential-access-token")
    public void refreshAzureDefaultCredentialAccessToken(HttpServletRequest req, HttpServletResponse resp, @RequestParam String name, @RequestParam String claims, @RequestParam List<String> scopes, @RequestParam String tenantId) throws Exception {
        super.refreshAzureDefaultCredentialAccessToken(req, resp, name, claims, scopes, tenantId);
    }

    @Override
    @AuditedCall({"msgType", "connection-get-credentials", "connectionName", "${name}"})
    @RequestMapping("/api/pintercom/connections/get-private-key-last-modified")
    public void getPrivateKeyLastModified(HttpServletRequest req, HttpServletResponse resp, @RequestParam String name) throws Exception {
        super.getPrivateKeyLastModified(req, resp, name);
    }
}
