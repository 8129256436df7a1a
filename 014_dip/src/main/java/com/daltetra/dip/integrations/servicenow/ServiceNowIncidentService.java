/*
 * Creates ServiceNow incidents and tests ServiceNow connections over the incident Table API.
 * createIncident first calls resolveConnection, which validates the channel and loads the named
 * connection as the caller inside a read transaction. It then builds a RawClientServiceNow, posts
 * the field map as JSON, and accepts only HTTP 201 with a sys_id in the response. testConnection
 * uses the same client for a one-record GET that must return 200. The client resolves its
 * Authorization header once, at construction. Each execute checks for cancellation, checks the URI
 * against the IP blacklist and reads at most 1 MiB. Callers close the client with
 * try-with-resources after each call.
 */
package com.daltetra.dip.integrations.servicenow;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.ServiceNowConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Creates ServiceNow incidents through one bounded JSON client shared by delivery and connection tests. */
@Service
public class ServiceNowIncidentService {
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private TransactionService transactionService;

    /**
     * Only sysId is required by createIncident, so number may be null.
     */
    public record CreatedIncident(String number, String sysId) {}

    /**
     * Gson target for a body shaped like {"result":{"number":...,"sys_id":...}}; missing keys stay
     * null.
     */
    private static final class IncidentResponse {
        @Nullable Incident result;
    }

    private static final class Incident {
        @Nullable String number;
        @SerializedName("sys_id") @Nullable String sysId;
    }

    /**
     * Extends IOException so resolution, HTTP and parsing failures all pass through the same
     * throws IOException signatures; its constructors are private, so only this class creates it.
     */
    public static final class ServiceNowException extends IOException {
        private static final long serialVersionUID = 1L;
        private ServiceNowException(String message) { super(message); }
        private ServiceNowException(String message, Throwable cause) { super(message, cause); }
    }

    /** Resolves and revalidates the connection for the delivery AuthCtx. */
    public ServiceNowConnection resolveConnection(ServiceNowChannelConfiguration channel, AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Validating first means a malformed channel fails before any connection lookup.
        channel.validate();
        // The read transaction covers only loading and checking the connection, not the HTTP call
        // made later.
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            ServiceNowConnection connection = connectionsDAO.getMandatoryConnectionAs(authCtx, channel.connectionName, ServiceNowConnection.class);
            connection.checkConfiguration();
            // The connection must be usable by this AuthCtx; loading it is not enough.
            if (!connection.isFreelyUsableBy(authCtx)) throw new ServiceNowException("ServiceNow connection is not usable by the notification user");
            return connection;
        }
    }

    public CreatedIncident createIncident(ServiceNowChannelConfiguration channel, AuthCtx authCtx, Map<String,String> fields) throws IOException {
        ServiceNowConnection connection;
        try {
            connection = resolveConnection(channel, authCtx);
        } catch (DKUSecurityException e) {
            // Wraps the security failure so createIncident declares only IOException.
            throw new ServiceNowException("ServiceNow connection could not be resolved", e);
        }
        ProxySettings proxySettings = connection.getProxySettings();
        try (RawClientServiceNow client = buildClient(connection, proxySettings, authCtx)) {
            // Checked again after client construction, which may have spent time fetching OAuth
            // credentials.
            if (FutureAborter.isAborted()) throw new InterruptedIOException("ServiceNow delivery cancelled");
            // sysparm_fields trims the response to sys_id and number, the only fields Incident
            // maps.
            HttpPost request = new HttpPost(connection.baseUrl() + "/api/now/table/incident?sysparm_fields=sys_id,number");
            request.setEntity(new StringEntity(JSON.json(fields), ContentType.APPLICATION_JSON));
            HttpResult response = client.execute(request);
            // Only 201 Created counts as success; the response body is not logged, only the
            // status.
            if (response.statusCode != 201) {
                String message = "ServiceNow incident creation failed (HTTP " + response.statusCode + ")";
                logger.warn(message);
                throw new ServiceNowException(message);
            }
            IncidentResponse result = responseObject(response.body, IncidentResponse.class, "incident creation");
            if (result.result == null) {
                String message = "ServiceNow incident creation returned no result";
                logger.warn(message);
                throw new ServiceNowException(message);
            }
            Incident incident = result.result;
            // A missing sys_id fails delivery, while a missing number is returned as null.
            if (incident.sysId == null || incident.sysId.isBlank()) {
                String message = "ServiceNow incident creation returned no sys_id";
                logger.warn(message);
                throw new ServiceNowException(message);
            }
            return new CreatedIncident(incident.number, incident.sysId);
        }
    }

    /** Checks that the connection can read the incident table; failures report only the HTTP status. */
    public void testConnection(ServiceNowConnection connection, AuthCtx authCtx) throws IOException {
        // Takes the connection directly, so no channel validation or transaction is involved, only
        // the configuration and usability checks.
        connection.checkConfiguration();
        if (!connection.isFreelyUsableBy(authCtx)) throw new ServiceNowException("ServiceNow connection is not usable by the test user");
        ProxySettings proxySettings = connection.getProxySettings();
        try (RawClientServiceNow client = buildClient(connection, proxySettings, authCtx)) {
            // sysparm_limit=1 keeps the check to at most one record, enough to prove read access
            // to the incident table.
            HttpGet request = new HttpGet(connection.baseUrl() + "/api/now/table/incident?sysparm_limit=1&sysparm_fields=sys_id");
            HttpResult response = client.execute(request);
            // The body is discarded; the message carries only the status.
            if (response.statusCode != 200) throw new ServiceNowException("ServiceNow connection test failed (HTTP " + response.statusCode + ")");
        }
    }

    /**
     * A package-private instance method, so a subclass in this package can supply a different
     * client.
     */
    RawClientServiceNow buildClient(ServiceNowConnection connection, ProxySettings proxySettings, AuthCtx authCtx) throws IOException {
        return new RawClientServiceNow(connection, proxySettings, authCtx);
    }

    /**
     * A null parse result becomes an "empty response" error and a RuntimeException becomes
     * "invalid JSON"; neither message includes the body.
     */
    private static <T> T responseObject(String body, Class<T> responseType, String operation)
            throws ServiceNowException {
        try {
            T response = JSON.parseSilent(body, responseType);
            if (response != null) {
                return response;
            }
        } catch (RuntimeException e) {
            String message = "ServiceNow " + operation + " returned invalid JSON";
            logger.warn(message);
            throw new ServiceNowException(message, e);
        }
        String message = "ServiceNow " + operation + " returned an empty response";
        logger.warn(message);
        throw new ServiceNowException(message);
    }

    record HttpResult(int statusCode, String body) {}

    /** JSON client without retries, redirects or cookies, with bounded timeouts and response size. */
    /* package */ static class RawClientServiceNow extends ExternalJSONAPIClient {
        /**
         * Kept so execute can check each request URI against the blacklist with the same proxy
         * settings.
         */
        private final ProxySettings proxySettings;

        /* package */ RawClientServiceNow(ServiceNowConnection connection, ProxySettings proxySettings, AuthCtx authCtx) throws IOException {
            // Retries, redirects and cookies are disabled, so a 3xx comes back as a plain status
            // and fails the status checks above. Connect, socket-read and connection-lease waits
            // are each limited to 20000 ms, that is 20 seconds.
            super(connection.baseUrl(), null, connection.params.trustAnySSLCertificate, proxySettings, builder -> builder
                    .disableAutomaticRetries()
                    .disableRedirectHandling()
                    .disableCookieManagement()
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setConnectTimeout(20000)
                            .setSocketTimeout(20000)
                            .setConnectionRequestTimeout(20000)
                            .build()));
            this.proxySettings = proxySettings;
            // If header setup fails, the caller never receives the object for try-with-resources,
            // so the constructor closes it itself before rethrowing.
            try {
                addHeader("Authorization", resolveAuthorization(connection, authCtx));
                addHeader("Accept", "application/json");
            } catch (IOException | RuntimeException e) {
                close();
                throw e;
            }
        }

        /**
         * Called once per client, so one client holds one token for all its requests.
         */
        private static String resolveAuthorization(ServiceNowConnection connection, AuthCtx authCtx)
                throws IOException {
            if (FutureAborter.isAborted()) {
                throw new InterruptedIOException("ServiceNow delivery cancelled");
            }
            var ctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
            // Basic credentials are used when the connection has them; otherwise an OAuth2 access
            // token is used.
            if (connection.actuallyHasBasicCredential()) {
                try {
                    var credential = connection.getFullyResolvedCredentials_fsLike(
                            ctx, ICredentialsService.BasicCredential.class);
                    // For user "a" and password "b", the UTF-8 bytes of "a:b" encode to "Basic
                    // YTpi".
                    return "Basic " + Base64.getEncoder().encodeToString(
                            (credential.user + ":" + credential.password).getBytes(StandardCharsets.UTF_8));
                } catch (DKUSecurityException e) {
                    throw new ServiceNowException("ServiceNow Basic credentials could not be resolved", e);
                }
            } else {
                try {
                    var credential = connection.getResolvedOAuth2Credential(ctx);
                    return "Bearer " + credential.accessToken;
                } catch (RuntimeException e) {
                    // The message omits the cause's text, which stays attached as the cause.
                    String message = "ServiceNow OAuth token request failed";
                    logger.warn(message);
                    throw new ServiceNowException(message, e);
                }
            }
        }

        /* package */ HttpResult execute(HttpRequestBase request) throws IOException {
            if (FutureAborter.isAborted()) throw new InterruptedIOException("ServiceNow delivery cancelled");
            // Runs on every request, including the connection test, before any headers or network
            // use.
            IPBlacklistVerifier.validateUriNotBlacklisted(request.getURI().toString(), proxySettings);
            setAdditionalHeadersInRequest(request);
            // Registers request::abort so a cancellation during the call interrupts it; the hook
            // is removed when this block exits.
            try (var cancellation = FutureAborter.pushAutoCloseableHook(request::abort)) {
                // Rechecked after registration to cover a cancellation that lands between the
                // first check and the hook push.
                if (FutureAborter.isAborted()) throw new InterruptedIOException("ServiceNow delivery cancelled");
                return execute(request, response -> {
                    try {
                        byte[] bytes = response.getEntity() == null
                                ? new byte[0]
                                : response.getEntity().getContent().readNBytes(1024 * 1024 + 1);
                        if (bytes.length > 1024 * 1024) {
                            String message = "ServiceNow response exceeded the size limit";
                            logger.warn(message);
                            throw new ServiceNowException(message);
                        }
                        return new HttpResult(response.getStatusLine().getStatusCode(), new String(bytes, StandardCharsets.UTF_8));
                    } catch (IOException | RuntimeException e) {
                        // On any failure the request is aborted and the entity detached, so the
                        // rest of an oversized or broken body is left unread before the exception
                        // propagates.
                        request.abort();
                        response.setEntity(null);
                        throw e;
                    }
                });
            } finally {
                // Runs in finally, so the pooled connection is released on success, failure and
                // cancellation alike.
                request.releaseConnection();
            }
        }
    }

    /**
     * Every warning logged in this class is a fixed message or an HTTP status, never a response
     * body or credential.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.integrations.servicenow");
}
