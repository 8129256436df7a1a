/*
 * Shared HTTP layer for vector store REST clients. The constructor builds one pooled client per
 * instance, sized from per-connection-type settings, optionally trusting any SSL certificate, and
 * wrapped with the proxy settings. Subclasses supply the endpoint URL and the error-body parsing,
 * then call rawCall or rawPostWithBody. These check the URL against the IP blacklist, attach the
 * auth header, execute the request and turn any status other than 200 into a ResponseException.
 * Successful responses come back open, so the caller must close them, and close() releases the
 * pooled client.
 */
package com.daltetra.dip.analysis.ml.vectorstore;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpStatus;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.daltetra.dss.shadelib.org.eclipse.jetty.http.HttpHeader;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URIBuilder;
import org.jspecify.annotations.Nullable;

public abstract class VectorStoreConnectionRestClient implements AutoCloseable {
    /**
     * Carries the HTTP status code along with a message that rawReq has already prefixed with
     * "HTTP <code>: ".
     */
    public static class ResponseException extends HttpResponseException {
        public ResponseException(int statusCode, String reasonPhrase) {
            super(statusCode, reasonPhrase);
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.vectorStoreRestClient");

    protected final BasicHeader authHeader;
    private final ProxySettings proxySettings;

    protected final CloseableHttpClient httpClient;

    protected VectorStoreConnectionRestClient(
        String connectionType,
        BasicHeader authHeader,
        ProxySettings proxySettings) {
            this(connectionType, authHeader, proxySettings, false);
    }

    protected VectorStoreConnectionRestClient(
        String connectionType,
        BasicHeader authHeader,
        ProxySettings proxySettings,
        boolean trustAnySSLCertificate
    ) {
        this.authHeader = authHeader;
        this.proxySettings = proxySettings;

        // The setting names embed the lowercased type: "Pinecone" reads
        // "dku.ml.pinecone.httpClientConcurrency". The defaults are 8 connections per route and a
        // 30-second connection lifetime.
        final int concurrentConnections = DKUApp.getParams().getIntParam("dku.ml." + connectionType.toLowerCase() + ".httpClientConcurrency", 8);
        final int connectionsTTL = DKUApp.getParams().getIntParam("dku.ml." + connectionType.toLowerCase() + ".connectionsTimeToLiveInSeconds", 30);

        final HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR)
                .setMaxConnPerRoute(concurrentConnections)
                .setConnectionTimeToLive(connectionsTTL, TimeUnit.SECONDS);
        // When enabled, a connection manager built to accept any certificate replaces the
        // builder's default one.
        if (trustAnySSLCertificate) {
            final PoolingHttpClientConnectionManager connectionManager = HTTPClientUtils.buildPoolingHttpClientConnectionManager(null, true);
            httpClientBuilder.setConnectionManager(connectionManager);
        }
        // Proxy settings are applied after all pool options, and the same settings later drive the
        // blacklist check on each URL.
        httpClient = ProxyUtils.applyProxySettings(this.proxySettings, httpClientBuilder).build();
    }

    protected abstract String getClientEndpointUrl();
    protected abstract String parseErrorResponse(String responseEntityData);

    protected static boolean isURL(String nameOrURL) {
        return nameOrURL.startsWith("http://") || nameOrURL.startsWith("https://");
    }

    // Test API connectivity
    public ConnectionsTestService.VectorStoreConnectionTestResult testAuth() {
        // Probes the subclass's listing endpoint with a plain GET, and only a 200 counts as
        // success.
        final URIBuilder url = new URIBuilder(URI.create(getClientEndpointUrl()));
        try (CloseableHttpResponse resp = rawCall(url.toString())) {
            if(HttpStatus.SC_OK == resp.getStatusLine().getStatusCode()) {
                return ConnectionsTestService.VectorStoreConnectionTestResult.ok();
            }
            return ConnectionsTestService.VectorStoreConnectionTestResult.error("Error when attempting to fetch indexes: " + resp.getStatusLine().getReasonPhrase());
        } catch(Exception e) {
            return ConnectionsTestService.VectorStoreConnectionTestResult.error(e);
        }
    }

    /**
     * Unlike the POST builder, a missing header or header value stops the request here with an
     * IOException. Only the header name is logged, never its value.
     */
    protected HttpRequestBase buildRawGetRequest(String url, @Nullable String body) throws IOException {
        final HttpGet req = new HttpGet(url);
        if (authHeader != null && authHeader.getValue() != null) {
            logger.info(String.format("Setting authorization header '%s'", authHeader.getName()));
            req.setHeader(authHeader);
        } else {
            throw new IOException("Missing authentication header");
        }
        // GET requests carry no body entity, so the body is ignored
        return req;
    }

    /**
     * A missing auth header is allowed here and the request is sent without it. A non-null body
     * goes out as a JSON entity with an explicit Content-Type.
     */
    protected HttpRequestBase buildRawPostRequest(String url, @Nullable String body) throws IOException {
        final HttpPost req = new HttpPost(url);
        if (authHeader != null && authHeader.getValue() != null) {
            logger.info(String.format("Setting authorization header '%s'", authHeader.getName()));
            req.setHeader(authHeader);
        }
        if(body != null) {
            req.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            req.setHeader(HttpHeader.CONTENT_TYPE.asString(), ContentType.APPLICATION_JSON.getMimeType());
        }
        return req;
    }

    /**
     * Executes the request and accepts only status 200. Example: on the Pinecone client, a 404
     * with the JSON body {"error":"Not found"} raises ResponseException(404, "HTTP 404: Not
     * found"). A non-JSON body is quoted raw, and an empty body falls back to the reason phrase.
     */
    private CloseableHttpResponse rawReq(HttpRequestBase req) throws IOException {
        final CloseableHttpResponse resp = httpClient.execute(req);

        final HttpEntity respEntity = resp.getEntity();
        // This is the declared content length, which the HTTP library reports as negative when it
        // is unknown; it is only logged.
        final long length = respEntity != null ? respEntity.getContentLength() : 0L;
        final boolean hasContentType = respEntity != null && respEntity.getContentType() != null && respEntity.getContentType().getValue() != null;
        final boolean isJson = hasContentType && respEntity.getContentType().getValue().startsWith(ContentType.APPLICATION_JSON.getMimeType());
        final int code = resp.getStatusLine().getStatusCode();
        logger.info("HTTP " + code + " (" + length + " bytes)");
        if(code != HttpStatus.SC_OK) {
            try {
                // At most 1 MiB (1048576 bytes) of the error body is read into the message.
                InputStream is = respEntity != null ? ByteStreams.limit(respEntity.getContent(), 1048576L) : null; // do not store too much
                String data = is != null ? IOUtils.toString(is, StandardCharsets.UTF_8) : "";
                if (isJson) {
                    String parsedError = parseErrorResponse(data);
                    throw new ResponseException(code, "HTTP " + code + ": " + parsedError);
                } else if (!Objects.equals(data, "")) {
                    throw new ResponseException(code, "HTTP " + code + ": " + data);
                } else {
                    throw new ResponseException(code, "HTTP " + code + ": " + resp.getStatusLine().getReasonPhrase());
                }
            } finally {
                // The failed response is closed before the exception leaves, so callers only ever
                // hold responses with status 200.
                resp.close();
            }
        }
        // Returned still open with its body unread, and closing it is the caller's duty.
        return resp;
    }

    protected CloseableHttpResponse rawCallWithBody(String url, @Nullable String body) throws IOException {
        // The blacklist check runs before any request is built, so a rejected URL never reaches
        // the network.
        IPBlacklistVerifier.validateUriNotBlacklisted(url, proxySettings);
        logger.info("Fetching: " + url);
        // The body is passed to the GET builder, which drops it.
        final HttpRequestBase req = buildRawGetRequest(url, body);
        return rawReq(req);
    }

    protected CloseableHttpResponse rawCall(String url) throws IOException {
        return rawCallWithBody(url, null);
    }

    protected CloseableHttpResponse rawPostWithBody(String url, @Nullable String body) throws IOException {
        IPBlacklistVerifier.validateUriNotBlacklisted(url, proxySettings);
        logger.info("Posting: " + url);
        final HttpRequestBase req = buildRawPostRequest(url, body);
        return rawReq(req);
    }

    protected CloseableHttpResponse rawPost(String url) throws IOException {
        return rawPostWithBody(url, null);
    }

    @Override
    public void close() throws Exception {
        try {
            // A failure to close is logged rather than rethrown, so close never fails on an
            // IOException.
            httpClient.close();
        } catch (IOException e) {
            logger.error("Error while closing Vector Store Rest client", e);
        }
    }
}
