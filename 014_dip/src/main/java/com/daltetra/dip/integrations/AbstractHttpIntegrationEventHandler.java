/*
 * Gives integration handlers helpers to POST JSON or form-encoded bodies to remote endpoints and
 * return status, reason and body as a RequestResponse. Both post helpers build an HttpPost and
 * hand it to sendRequest. sendRequest chooses proxy settings and checks the target URI against the
 * IP blacklist. It then installs a blacklist-aware redirect strategy and sets timeouts before
 * executing on a fresh client. Each request gets its own connection manager, shut down when the
 * call ends, and the response entity is consumed even on failure. HTTP error statuses do not
 * throw; callers inspect isSuccess.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.security.DefaultRedirectStrategyWithIPBlacklist;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.RedirectStrategy;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.BasicClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpParams;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jspecify.annotations.Nullable;

/**
 * Base class to send HTTP requests to remote APIs, via proxy or not
 */
public abstract class AbstractHttpIntegrationEventHandler extends AbstractIntegrationEventHandler {

    /**
     * Whether to get the proxy configured on DSS side or not, used for
     * integration sending requests on remote APIs
     */
    public static class HTTPChannelConfiguration implements IntegrationChannelParams {

        /**
         * Defaults to using the configured proxy; handlers pass this value as the useProxy
         * argument of the post helpers.
         */
        public boolean useProxy = true;
    }

    /**
     * Pass as the authorization argument to send no Authorization header.
     */
    protected static final String NO_AUTH = null;

    /**
     * POST specified json
     *
     * @param url            - URL to post to
     * @param useProxy       - If true and proxy configuration is defined, use this
     *                       proxy
     * @param json           - json body to send
     * @param authorization? - value of the Authorization header
     * @throws IOException
     */
    protected RequestResponse postJsonRequest(String url, boolean useProxy, String json, @Nullable String authorization)
            throws IOException {
        // URI.create throws IllegalArgumentException for a malformed string, not IOException.
        return postJsonRequest(URI.create(url), useProxy, json, authorization);
    }

    /**
     * see postJsonRequest above
     */
    protected RequestResponse postJsonRequest(URI uri, boolean useProxy, String json, @Nullable String authorization)
            throws IOException {

        HttpPost request = new HttpPost(uri);
        request.setHeader("Content-Type", "application/json");
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));

        // The value is sent verbatim, for example the output of basicAccessAuthHeader.
        if (authorization != null) {
            request.setHeader("Authorization", authorization);
        }
        return sendRequest(request, useProxy);
    }

    /**
     * POST url-form-encoded data
     *
     * @param url             - URL to post to
     * @param useProxy        - If true and proxy configuration is defined, use this
     *                        proxy
     * @param postParameters? - url form encoded parameters
     * @param authorization?  - value of the Authorization header
     * @throws IOException
     */
    protected RequestResponse postRequest(String url, boolean useProxy, List<NameValuePair> postParameters,
            @Nullable String authorization) throws IOException {

        HttpPost request = new HttpPost(url);
        // Form parameters are encoded as UTF-8. The String constructor above also throws
        // IllegalArgumentException on a malformed URL.
        request.setEntity(new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8));

        if (authorization != null) {
            request.setHeader("Authorization", authorization);
        }
        return sendRequest(request, useProxy);
    }

    protected RequestResponse sendRequest(HttpPost request, boolean useProxy) throws IOException {
        // When useProxy is false, a freshly constructed ProxySettings goes to the blacklist check
        // and redirect strategy instead of the application-wide settings.
        ProxySettings proxySettings = new ProxySettings();
        if (useProxy) {
            proxySettings = ApplicationConfigurator.getProxySettings();
        }
        // Runs before any client is created for this request.
        IPBlacklistVerifier.validateUriNotBlacklisted(request.getURI().toString(), proxySettings);
        RedirectStrategy redirectStrategy = new DefaultRedirectStrategyWithIPBlacklist(proxySettings);

        HttpParams httpParams = request.getParams();
        // Both the connect and the socket read timeouts are 20,000 ms, set on this request's own
        // parameters.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);

        RequestResponse response;
        // Certificate validation is left on here. Leaving the try shuts down this request's
        // connection manager.
        try (AutoCloseableClient client = getClient(useProxy, redirectStrategy, false)) {
            HttpResponse httpResponse = null;
            try {

                httpResponse = client.execute(request);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                String statusReason = httpResponse.getStatusLine().getReasonPhrase();

                // Any status, including 4xx and 5xx, becomes a RequestResponse. The body is read
                // fully before the finally block releases the entity.
                response = new RequestResponse(statusCode, statusReason, getResponseAsText(httpResponse));

            } finally {
                // The null check covers execute throwing before a response exists. consumeQuietly
                // still releases the entity if reading the status or body fails.
                if (httpResponse != null)
                    EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
        return response;
    }

    /**
     * Builds a new connection manager on every call. The flag selects ConnectionUtils'
     * non-validating scheme registry. Proxy settings are re-read from the application
     * configuration rather than taken from sendRequest's local copy.
     */
    protected AutoCloseableClient getClient(boolean useProxy, RedirectStrategy redirectStrategy,
            boolean trustAnySSLCertificate) {
        BasicClientConnectionManager connectionManager;
        if (trustAnySSLCertificate) {
            connectionManager = new BasicClientConnectionManager(ConnectionUtils.getNonValidatingSchemeRegistry());
        } else {
            connectionManager = new BasicClientConnectionManager();
        }

        DefaultHttpClient client = new DefaultHttpClient(connectionManager);

        if (useProxy) {
            ProxyUtils.applyProxySettings(ApplicationConfigurator.getProxySettings(), client);
        }

        if (redirectStrategy != null) {
            client.setRedirectStrategy(redirectStrategy);
        }

        return new AutoCloseableClient(connectionManager, client);
    }

    /**
     * Pairs the client with its connection manager so that closing shuts the manager down. The
     * constructor attaches the performance-marking request interceptor.
     */
    public static class AutoCloseableClient implements AutoCloseable {

        private final BasicClientConnectionManager connectionManager;
        private final DefaultHttpClient client;

        AutoCloseableClient(BasicClientConnectionManager connectionManager, DefaultHttpClient client) {
            this.connectionManager = connectionManager;
            client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
            this.client = client;
        }

        public HttpResponse execute(HttpUriRequest req) throws IOException {
            return client.execute(req);
        }

        @Override
        public void close() {
            connectionManager.shutdown();
        }
    }

    public static class RequestResponse extends Exception {

        public final int statusCode;
        public final String statusReason;
        public final String content;

        public RequestResponse(int statusCode, String statusReason, String content) {
            this.statusCode = statusCode;
            this.statusReason = statusReason;
            this.content = content;
        }

        /**
         * Only 200 and 202 count as success, so 201 or 204 are reported as failures.
         */
        public boolean isSuccess() {
            return statusCode == 200 || statusCode == 202;
        }
    }

    /**
     * Get the auth header part used for basic access authentication
     */
    protected static String basicAccessAuthHeader(String id, String password) {
        // Id "u" and password "p" encode "u:p" in UTF-8, giving "Basic dTpw".
        return "Basic " + Base64.encodeBase64String((id + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    protected static String getResponseAsText(HttpResponse response) throws IOException {
        // An absent entity yields "". The body is decoded as UTF-8 whatever charset the response
        // declares.
        return response.getEntity() != null
                ? IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8)
                : "";
    }

    /**
     * Behaves like the three-argument getClient with certificate validation left on.
     */
    protected AutoCloseableClient getClient(boolean useProxy, RedirectStrategy strategy) {
        BasicClientConnectionManager connectionManager = new BasicClientConnectionManager();
        DefaultHttpClient client = new DefaultHttpClient(connectionManager);
        if (useProxy)
            ProxyUtils.applyProxySettings(ApplicationConfigurator.getProxySettings(), client);
        if (strategy != null)
            client.setRedirectStrategy(strategy);

        return new AutoCloseableClient(connectionManager, client);
    }
}
