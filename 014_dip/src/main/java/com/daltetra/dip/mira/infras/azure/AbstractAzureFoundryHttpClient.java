/*
 * Builds one pooled Apache HTTP client per instance and runs the requests of subclasses through
 * it. The constructor sets the proxy, a pool of ten connections, fixed timeouts, a bearer-token
 * interceptor fed by the Azure credential, and default headers; every later call shares that
 * client. Subclasses call execRequest either with a TypeToken, to get a parsed 2xx JSON body, or
 * with their own ResponseReader. readResponseBody and buildRequestFailure are the hooks for body
 * and status handling, and close releases the client and then the pool.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.BearerTokenProvider;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicHeader;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.AccessToken;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenRequestContext;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP plumbing shared by the Azure Foundry clients: a pooled client going through the proxy, an
 * OAuth2 bearer token taken from the credential for the given scope on every request, the custom
 * headers of the connection, and JSON answers.
 */
public abstract class AbstractAzureFoundryHttpClient implements Closeable {
    /**
     * Used both as the TCP connect timeout and as the wait for a pooled connection, so when every
     * connection is busy a request can wait up to 10 s before it reaches the server.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 10_000;
    /**
     * Socket timeout: the longest silence allowed between packets while reading, not a limit on
     * the whole exchange, so a slowly streaming answer can run past 30 s.
     */
    private static final int DEFAULT_READ_TIMEOUT_MILLIS = 30_000;

    /**
     * Reads one answer. requestUri is the URI that was called, for messages.
     */
    @FunctionalInterface
    public interface ResponseReader<T> {
        T read(String requestUri, HttpResponse response) throws IOException;
    }

    private final CloseableHttpClient httpClient;
    private final PoolingHttpClientConnectionManager cm;

    protected AbstractAzureFoundryHttpClient(ProxySettings proxySettings, TokenCredential credential, String scope,
                                             Map<String, String> customHeaders, boolean trustAllSSLCertificates) {
        HttpClientBuilder builder = HttpClientBuilder.create();
        ProxyUtils.applyProxySettings(proxySettings, builder);
        // When trustAllSSLCertificates is set, the pool comes from HTTPClientUtils; otherwise a
        // default pool is used. Either way it is kept in a field so that close can shut it down.
        this.cm = trustAllSSLCertificates
                ? HTTPClientUtils.buildPoolingHttpClientConnectionManager(null, true)
                : new PoolingHttpClientConnectionManager();
        // The total and per-route limits are equal, so one Azure host can take all ten
        // connections; an eleventh concurrent request waits for a lease, up to the connection
        // request timeout.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        builder.setConnectionManager(cm);
        builder.setDefaultRequestConfig(RequestConfig.custom()
                .setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS)
                .setConnectionRequestTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS)
                .setSocketTimeout(DEFAULT_READ_TIMEOUT_MILLIS)
                .build());
        // Built once and reused by every token fetch, so each request asks the credential for the
        // same single scope.
        TokenRequestContext tokenRequest = new TokenRequestContext().addScopes(scope);
        BearerTokenProvider tokenProvider = () -> {
            // block() waits on the calling thread for the reactive token result; an empty result
            // gives null instead of an exception.
            AccessToken token = credential.getToken(tokenRequest).block();
            return token == null ? null : token.getToken();
        };
        // addInterceptorFirst puts the token step ahead of the request interceptors that are added
        // to the builder later.
        builder.addInterceptorFirst(tokenProvider.asRequestInterceptor());
        List<BasicHeader> headers = new ArrayList<>();
        // Accept goes in before the custom headers, and all of these default headers are sent with
        // every request.
        headers.add(new BasicHeader("Accept", "application/json"));
        if (customHeaders != null) {
            customHeaders.forEach((name, value) -> headers.add(new BasicHeader(name, value)));
        }
        builder.setDefaultHeaders(headers);
        this.httpClient = builder.build();
    }

    /**
     * Parses a 2xx JSON answer into the given type. Any other status throws the exception built by
     * buildRequestFailure.
     */
    protected <T> T execRequest(HttpUriRequest request, TypeToken<T> typeToken) throws IOException {
        // The body is read before the status check so that the failure message can include what
        // the server returned.
        return execRequest(request, (requestUri, response) -> {
            int statusCode = response.getStatusLine().getStatusCode();
            String body = readResponseBody(response);
            if (statusCode < 200 || statusCode >= 300) {
                throw buildRequestFailure(requestUri, statusCode, body);
            }
            return JSON.parse(body, typeToken);
        });
    }

    protected <T> T execRequest(HttpUriRequest request, ResponseReader<T> reader) throws IOException {
        String requestUri = request.getURI().toString();
        logger.debugV("Azure Foundry request %s %s", request.getMethod(), requestUri);
        // try-with-resources closes the response as soon as the reader returns, so a reader must
        // consume the entity inside read; the stream cannot be used afterwards.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            return reader.read(requestUri, response);
        }
    }

    /**
     * A response without an entity gives an empty string, not null. The body is decoded as UTF-8
     * whatever charset the response declares.
     */
    protected String readResponseBody(HttpResponse response) throws IOException {
        if (response.getEntity() == null) {
            return "";
        }
        return IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
    }

    /**
     * Protected so that subclasses can map status codes to their own exception; the TypeToken path
     * throws whatever this returns.
     */
    protected IOException buildRequestFailure(String requestUri, int statusCode, String body) {
        return new IOException(String.format("Azure request failed for %s with HTTP %d and body %s", requestUri, statusCode, body));
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
        cm.close();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.azure.http");
}
