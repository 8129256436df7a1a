/*
 * Sends authenticated JSON requests to regional Vertex AI endpoints for one deployment connection.
 * The constructor reads the connection in a short read transaction and resolves its Google
 * credentials, adding the cloud-platform scope when the credentials need one. It bridges them to
 * the shadelibgcpmira auth types and builds a transport that honours the connection's proxy and
 * certificate settings. request is the only path to the network and returns the status and body
 * instead of throwing on HTTP errors; deleteReasoningEngine and getOperation build resource URLs
 * on top of it and turn the reply into an Operation. Neither construction nor a request may run
 * while a transaction is attached, and the owner must close the client to shut the transport down.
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
import com.daltetra.dss.shadelibgcpmira.com.google.api.client.http.HttpContent;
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
    private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

    private final HttpTransport transport;
    private final HttpRequestFactory requestFactory;

    /**
     * Plain result of one call: success follows the client library's 2xx check on statusCode, and
     * body is the decoded text, or empty when the response had no content.
     */
    static class Response {
        public int statusCode;
        public boolean success;
        public String body;
    }

    /**
     * Long-running operation as parsed from JSON; done is a Boolean, so it stays null when the
     * field is absent, and error is null unless the reply carries one.
     */
    static class Operation {
        public String name;
        public Boolean done;
        public JsonObject error;
    }

    private static class JsonHttpContent extends AbstractHttpContent {
        private final String data;

        /**
         * Serializes once at construction, so writeTo emits the same UTF-8 bytes however often it
         * is called.
         */
        private JsonHttpContent(Object data) {
            super("application/json; charset=UTF-8");
            this.data = JSON.json(data);
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    VertexHttpClient(AuthCtx authCtx, String connectionName) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        VertexAIModelDeploymentConnection connection;
        // The connection is read inside a read transaction that try-with-resources closes before
        // the credentials are resolved and before any network use begins.
        try (Transaction ignored = SpringUtils.getBean(TransactionService.class).beginRead()) {
            connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                connectionName, VertexAIModelDeploymentConnection.class);
        }
        ConnectionWithBasicCredential.CredentialResolutionContext ctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
        ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials credentials =
            connection.getFullyResolvedCredentials_fsLike(ctx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
        GoogleCredentials rawCredentials = credentials.toGoogleCredentials(ctx, connection);
        // Credentials that report needing scopes get the cloud-platform scope; others are passed
        // on unchanged.
        if (rawCredentials.createScopedRequired()) {
            rawCredentials = rawCredentials.createScoped(new String[]{CLOUD_PLATFORM_SCOPE});
        }
        HttpCredentialsAdapter adapter = new HttpCredentialsAdapter(VertexGoogleCredentialsBridge.createRefreshableMiraCredentials(rawCredentials));
        transport = createNetHttpTransport(connection.getProxySettings(), connection.params.trustAnySSLCertificate);
        requestFactory = transport.createRequestFactory(adapter);
    }

    @Nullable Operation deleteReasoningEngine(String region, String resourceName) throws IOException {
        String url = String.format("https://%s-aiplatform.googleapis.com/v1/%s", region, resourceName);
        // The force flag goes on the query string as force=true; a 404 reply is taken to mean the
        // engine is already gone and yields null instead of an Operation.
        Response response = request("DELETE", url, Map.of("force", true), null);
        if (response.statusCode == 404)
            return null;
        return parseOperation(response, "delete Vertex reasoning engine " + resourceName);
    }

    /**
     * operationName is appended as it is after v1/, in the same regional URL form as the delete
     * call.
     */
    Operation getOperation(String region, String operationName) throws IOException {
        String url = String.format("https://%s-aiplatform.googleapis.com/v1/%s", region, operationName);
        return parseOperation(request("GET", url, Map.of(), null), "read Vertex operation " + operationName);
    }

    /**
     * A non-2xx reply throws with the status and at most 1000 characters of the body, with
     * abbreviate placing its ellipsis within that length; a 2xx reply that has no operation name
     * also throws.
     */
    private Operation parseOperation(Response response, String action) throws IOException {
        if (!response.success)
            throw new IOException("Failed to " + action + ": HTTP " + response.statusCode
                + " body=" + StringUtils.abbreviate(response.body, 1000));
        Operation operation = JSON.parse(response.body, Operation.class);
        if (operation == null || StringUtils.isBlank(operation.name))
            throw new IOException("Missing Vertex operation in response to " + action);
        return operation;
    }

    Response request(String method, String url, Map<String, ?> parameters, @Nullable Object body) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        GenericUrl requestUrl = new GenericUrl(url);
        requestUrl.putAll(parameters);
        // A null body sends no content; otherwise the object is serialized to JSON, and each entry
        // of parameters is added to the query string.
        HttpRequest request = requestFactory.buildRequest(method, requestUrl, body == null ? null : new JsonHttpContent(body));
        request.setConnectTimeout(DeployerUtils.getUnifiedMonitoringConnectTimeout());
        request.setReadTimeout(DeployerUtils.getUnifiedMonitoringSocketTimeout());
        // With execute errors switched off, non-2xx statuses come back as a Response for callers
        // to inspect, while transport failures still surface as an IOException.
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
            // disconnect runs even when reading the body fails, which releases the connection.
            response.disconnect();
        }
    }

    private static NetHttpTransport createNetHttpTransport(final ProxySettings proxySettings, boolean trustAllSSLCertificates) throws GeneralSecurityException {
        NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
        if (trustAllSSLCertificates) {
            // When the connection asks to trust any certificate, certificate validation is
            // switched off for every HTTPS call on this transport.
            builder.doNotValidateCertificate();
        }
        // Null settings, or settings without a proxy, leave the transport connecting directly.
        if (proxySettings != null && proxySettings.hasProxy()) {
            if (proxySettings.hasAuthentication()) {
                // With proxy credentials, every connection gets the authenticator, since setProxy
                // alone carries no credentials.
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
                builder.setConnectionFactory(url -> {
                    // Each connection is opened through the configured proxy and given its own
                    // authenticator, which leaves the JVM-wide default authenticator untouched.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxySettings.getProxy());
                    connection.setAuthenticator(proxyAuthenticator);
                    return connection;
                });
            } else {
                // Without proxy credentials, the proxy is set on the builder directly.
                builder.setProxy(proxySettings.getProxy());
            }
        }
        return builder.build();
    }

    @Override
    public void close() throws IOException {
        // Shuts down the transport, which this client creates in its constructor and does not
        // expose.
        transport.shutdown();
    }
}
