/*
 * Calls Vertex AI REST endpoints for a stored Vertex AI model-deployment connection. The
 * constructor loads that connection inside a short read transaction, turns its resolved Google
 * credentials into an authenticating request factory, and builds a transport from the connection's
 * proxy and certificate settings. request is the single path to the network and returns status and
 * body without throwing on HTTP errors. deleteReasoningEngine and getOperation build
 * region-specific URLs on top of request and pass the reply through parseOperation. No database
 * transaction may be attached to the thread when the constructor or request runs, and close shuts
 * the transport down.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.AbstractHttpContent;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.GenericUrl;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpRequest;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpTransport;
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelibgcpmira.com.google.auth.http.HttpCredentialsAdapter;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

final class VertexHttpClient implements AutoCloseable {

    /**
     * Raw outcome of one call: success mirrors the HTTP library's 2xx check, and body is the
     * decoded reply text, empty when the response has no content.
     */
    static class Response {
        public int statusCode;
        public boolean success;
        public String body;
    }

    /**
     * Fields read from a long-running operation reply; done is a boxed Boolean and so can be null,
     * and error holds the JSON error object when present.
     */
    static class Operation {
        public String name;
        public Boolean done;
        public JsonObject error;
    }

    private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

    /**
     * Owned by this client and shut down in close; the request factory below opens its connections
     * through it.
     */
    private final HttpTransport transport;
    /**
     * Created with the credentials adapter, so every request built from it is initialized with
     * Google authorization headers before it is sent.
     */
    private final HttpRequestFactory requestFactory;
    /**
     * Applied to each request in request rather than to the transport; readTimeoutMillis is used
     * the same way.
     */
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    /**
     * Uses the deployer-wide monitoring connect and socket timeouts as the per-request connect and
     * read timeouts.
     */
    VertexHttpClient(final AuthCtx authCtx, final String connectionName) throws Exception {
        this(
                authCtx,
                connectionName,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout()
        );
    }

    VertexHttpClient(final AuthCtx authCtx, final String connectionName, int connectTimeoutMillis, int readTimeoutMillis) throws Exception {
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;

        // The connection lookup opens its own read transaction, so none may already be attached to
        // the thread; that transaction is closed before credentials are resolved and before any
        // network call.
        TransactionContext.assertNoAttachedTransaction();
        final VertexAIModelDeploymentConnection connection;
        try (Transaction ignored = SpringUtils.getBean(TransactionService.class).beginRead()) {
            connection = ConnectionsDAO.get().getMandatoryConnectionAs(
                    authCtx,
                    connectionName,
                    VertexAIModelDeploymentConnection.class
            );
        }

        // Credentials are resolved with only the caller's auth context, in their serializable
        // Google form, and then converted into library credentials for this connection.
        final ConnectionWithBasicCredential.CredentialResolutionContext ctx =
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
        final ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials credentials =
                connection.getFullyResolvedCredentials_fsLike(
                        ctx,
                        ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class
                );
        final GoogleCredentials rawCredentials = credentials.toGoogleCredentials(ctx, connection);

        // Credentials that demand an explicit scope get the cloud-platform scope; others are used
        // as they are.
        GoogleCredentials scopedCredentials = rawCredentials.createScopedRequired()
                ? rawCredentials.createScoped(new String[]{CLOUD_PLATFORM_SCOPE})
                : rawCredentials;
        // The scoped credentials pass through the project bridge before being wrapped in the
        // adapter that authorizes requests.
        HttpCredentialsAdapter adapter = new HttpCredentialsAdapter(
                VertexGoogleCredentialsBridge.createRefreshableMiraCredentials(scopedCredentials)
        );

        // The transport uses the connection's proxy and skips certificate validation when the
        // connection's trustAnySSLCertificate flag is set.
        this.transport = createNetHttpTransport(
                connection.getProxySettings(),
                connection.params.trustAnySSLCertificate
        );
        this.requestFactory = transport.createRequestFactory(adapter);
    }

    /**
     * Returns null when the engine is already gone (HTTP 404); otherwise returns the delete
     * operation, which may still be running. The force parameter is sent as true. The host is the
     * region followed by "-aiplatform", and resourceName is appended after /v1/ unchanged, so it
     * needs to be the full resource path.
     */
    @Nullable
    Operation deleteReasoningEngine(String region, String resourceName) throws IOException {
        String url = String.format(
                "https://%s-aiplatform.googleapis.com/v1/%s",
                region,
                resourceName
        );
        Response response = request("DELETE", url, Map.of("force", true), null);
        if (response.statusCode == 404) {
            // Already absent
            return null;
        }
        return parseOperation(response, "delete Vertex reasoning engine " + resourceName);
    }

    /**
     * Reads the current state of an operation, such as one returned by deleteReasoningEngine; any
     * non-2xx status, including 404, becomes an IOException.
     */
    Operation getOperation(String region, String operationName) throws IOException {
        String url = String.format(
                "https://%s-aiplatform.googleapis.com/v1/%s",
                region,
                operationName
        );
        return parseOperation(request("GET", url, Map.of(), null), "read Vertex operation " + operationName);
    }

    /**
     * Turns a non-2xx reply into an IOException that names the action, the status and at most 1000
     * characters of the body. It also rejects a 2xx reply whose parsed operation is missing or has
     * a blank name, so callers get either a named operation or an exception.
     */
    private Operation parseOperation(Response response, String action) throws IOException {
        if (!response.success) {
            throw new IOException(
                    "Failed to " + action + ": HTTP " + response.statusCode + " body=" + StringUtils.abbreviate(response.body, 1000)
            );
        }
        Operation operation = JSON.parse(response.body, Operation.class);
        if (operation == null || StringUtils.isBlank(operation.name)) {
            throw new IOException("Missing Vertex operation in response to " + action);
        }
        return operation;
    }

    Response request(String method, String url, Map<String, ?> parameters, @Nullable Object body) throws IOException {
        // Checked again here because request can be called directly, so a network call never runs
        // while a transaction is attached to the thread.
        TransactionContext.assertNoAttachedTransaction();
        GenericUrl requestUrl = new GenericUrl(url);
        // Each map entry becomes a query parameter, for example force=true for a delete.
        requestUrl.putAll(parameters);

        // A null body sends no content; any other object is serialized to JSON once, when its
        // content object is created.
        HttpRequest request = requestFactory.buildRequest(
                method,
                requestUrl,
                body == null ? null : new JsonHttpContent(body)
        );
        request.setConnectTimeout(connectTimeoutMillis);
        request.setReadTimeout(readTimeoutMillis);
        // Without this, the library would throw on non-2xx statuses; keeping the status in
        // Response lets deleteReasoningEngine treat 404 as already deleted.
        request.setThrowExceptionOnExecuteError(false);

        HttpResponse response = request.execute();
        try {
            Response result = new Response();
            result.statusCode = response.getStatusCode();
            result.success = response.isSuccessStatusCode();
            InputStream content = response.getContent();
            // The whole body is read into memory and decoded as UTF-8.
            result.body = content == null ? "" : new String(content.readAllBytes(), StandardCharsets.UTF_8);
            return result;
        } finally {
            // Runs even when reading the body fails, so the underlying connection is always
            // released.
            response.disconnect();
        }
    }

    /**
     * With an authenticated proxy, each connection is opened through the proxy with an
     * authenticator holding its credentials. A proxy without authentication is set directly on
     * the builder.
     */
    private static NetHttpTransport createNetHttpTransport(ProxySettings proxySettings, boolean trustAllSSLCertificates)
            throws GeneralSecurityException {
        NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
        if (trustAllSSLCertificates) {
            builder.doNotValidateCertificate();
        }
        if (proxySettings != null && proxySettings.hasProxy()) {
            if (proxySettings.hasAuthentication()) {
                // The credentials answer only the proxy's own challenge, on the tunnel's CONNECT
                // request in the schemes that the JVM allows for tunnels, and are never sent to the
                // remote host inside the tunnel.
                final Authenticator proxyAuthenticator = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY
                                ? new PasswordAuthentication(proxySettings.username, proxySettings.password.toCharArray())
                                : null;
                    }
                };
                // Each connection is opened through the proxy with its own authenticator, so the
                // proxy credentials stay per connection and the JVM-wide default authenticator is
                // left unchanged.
                builder.setConnectionFactory(url -> {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxySettings.getProxy());
                    connection.setAuthenticator(proxyAuthenticator);
                    return connection;
                });
            } else {
                builder.setProxy(proxySettings.getProxy());
            }
        }
        return builder.build();
    }

    @Override
    public void close() throws IOException {
        transport.shutdown();
    }

    /**
     * Request body whose JSON text is computed at construction, so each call to writeTo writes the
     * same UTF-8 bytes.
     */
    private static class JsonHttpContent extends AbstractHttpContent {
        private final String data;

        private JsonHttpContent(Object data) {
            super("application/json; charset=UTF-8");
            this.data = JSON.json(data);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }
}
