/*
 * Implements the raw transport on top of the JSON API client. The constructor adapts that client:
 * it wires in the retry strategies and an optional interceptor, and sets the "standard" cookie
 * spec on every GET, POST, PUT and DELETE request, plus a JSON content type on POST. It then adds
 * the configured common headers to the client. Each transport method passes its call straight to
 * the client, and only the header-taking post and postStream use the configured query timeout.
 * resolveHeaders expands the configured custom headers through the variables service for each
 * request, and close releases the underlying client.
 */
package com.daltetra.dip.llm.online.rawllmclient;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequestInterceptor;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ExternalJSONRawLLMTransport implements RawLLMTransport {
    /**
     * Holds the fixed settings for one transport; the custom headers, project key, connection and
     * auth context are read only by resolveHeaders, while the rest shape the HTTP client.
     */
    public record TransportConfig(String endpointBase,
                                  Map<String, String> commonHeaders,
                                  List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders,
                                  AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
                                  ProxySettings proxySettings,
                                  @Nullable String projectKey,
                                  DSSConnection connection,
                                  AuthCtx authCtx) { }
    /**
     * Created once in the constructor and shared by every call until close.
     */
    private final ExternalJSONAPIClient client;
    private final TransportConfig config;

    /**
     * Same as the full constructor, with no request interceptor.
     */
    public ExternalJSONRawLLMTransport(TransportConfig config, boolean trustAllSSLCertificates, boolean forceContentLength) {
        this(config, trustAllSSLCertificates, forceContentLength, null);
    }

    /**
     * A null interceptor is skipped. The trust flag goes directly to the client, and the
     * content-length flag is applied after the client is built.
     */
    public ExternalJSONRawLLMTransport(TransportConfig config,
                                       boolean trustAllSSLCertificates,
                                       boolean forceContentLength,
                                       @Nullable HttpRequestInterceptor requestInterceptor) {
        // The second argument is passed as null, and the lambda runs against the client's builder
        // so that 429 handling and the interceptor are set up before the client exists.
        client = new ExternalJSONAPIClient(
                config.endpointBase,
                null,
                trustAllSSLCertificates,
                config.proxySettings,
                OnlineLLMUtils.getLLMResponseRetryStrategy(config.networkSettings),
                builder -> {
                    OnlineLLMUtils.add429RetryStrategy(builder, config.networkSettings);
                    // The interceptor is added first, ahead of any interceptors already on the
                    // builder.
                    if (requestInterceptor != null) builder.addInterceptorFirst(requestInterceptor);
                }
        ) {
            // Each request factory calls the parent first and then adjusts the request, so the
            // parent's defaults are kept.
            @Override protected HttpPost newPost(String path) throws Exception {
                HttpPost post = super.newPost(path);
                post.addHeader("Content-Type", "application/json");
                applyCookieSpec(post);
                return post;
            }

            @Override protected HttpGet newGet(String path) {
                HttpGet get = super.newGet(path);
                applyCookieSpec(get);
                return get;
            }

            @Override protected HttpPut newPut(String path) {
                HttpPut put = super.newPut(path);
                applyCookieSpec(put);
                return put;
            }

            @Override protected HttpDelete newDelete(String path) {
                HttpDelete del = super.newDelete(path);
                applyCookieSpec(del);
                return del;
            }

            // Copies any existing request config instead of replacing it, so settings the parent
            // already made, such as timeouts, survive and only the cookie spec changes.
            private void applyCookieSpec(HttpRequestBase req) {
                RequestConfig current = req.getConfig();
                RequestConfig.Builder b = current != null ? RequestConfig.copy(current) : RequestConfig.custom();
                req.setConfig(b.setCookieSpec("standard").build());
            }
        };
        // Map.copyOf rejects null keys or values, so a null in the common headers fails here at
        // construction and not during a request.
        var copiedCommonHeaders = Map.copyOf(config.commonHeaders);
        copiedCommonHeaders.forEach(client::addHeader);
        // The flag is only ever set to true here, so passing false leaves the client's own default
        // untouched.
        if (forceContentLength) {
            client.forceContentLength = true;
        }
        this.config = config;
    }


    @Override
    public <T> T get(String endpoint, Class<T> responseClass, Object... queryParams) throws IOException {
        return client.getToJSON(endpoint, responseClass, queryParams);
    }

    /**
     * Sends the per-request headers and the configured query timeout along with the payload.
     */
    @Override
    public <T> T post(String endpoint, Map<String, String> additionalHeaders, Class<T> responseClass, Object payload) throws IOException {
        return client.postObjectToJSON(endpoint, additionalHeaders, config.networkSettings().queryTimeoutMS, responseClass, payload);
    }

    /**
     * Passes no extra headers and no timeout, so the client's defaults apply.
     */
    @Override
    public <T> T post(String endpoint, Class<T> responseClass, Object payload) throws IOException {
        return client.postObjectToJSON(endpoint, responseClass, payload);
    }

    @Override
    public <T> T delete(String endpoint, Class<T> responseClass, Object... queryParams) throws IOException {
        return client.delete(endpoint, responseClass, queryParams);
    }

    @Override
    public <T> T postMultipart(String endpoint, Class<T> responseClass, File file, String filename, Object... formFields) throws IOException {
        return client.postFormAndFileToJSON(endpoint, responseClass, file, filename, formFields);
    }

    /**
     * The caller owns the returned stream and must close it, because closing is what aborts the
     * request.
     */
    @Override
    public InputStream postStream(String endpoint, Map<String, String> additionalHeaders, Object payload) throws IOException {
        var response = client.postJSONToStreamAndRequest(endpoint, additionalHeaders, config.networkSettings().queryTimeoutMS, payload);
        return new FilterInputStream(response.entity.getContent()) {
            @Override
            public void close() throws IOException {
                // Abort the request so the connection is closed without reading the rest of the response.
                try {
                    response.request.abort();
                } finally {
                    // This runs in finally, so the stream is closed even when the abort throws.
                    super.close();
                }
            }
        };
    }

    /**
     * Returns a new mutable map on each call, and the caller sends it as extra headers on one
     * request.
     */
    @Override
    public Map<String, String> resolveHeaders(@Nullable JsonObject context) {
        var headers = new HashMap<String, String>();
        // If no custom headers are configured, the method returns before the Spring bean lookup,
        // so no variables service is needed.
        if (config.customHeaders.isEmpty()) return headers;
        var variablesService = SpringUtils.getBean(VariablesService.class);
        final HierarchicalVariablesContext variablesContext;
        // With no project key, variables come from the connection and user; with a key, the
        // project level is added as well.
        if (StringUtils.isEmpty(config.projectKey)) {
            variablesContext = (HierarchicalVariablesContext) variablesService.getForConnectionAndUser(config.connection, config.authCtx);
        } else {
            variablesContext = (HierarchicalVariablesContext) variablesService.getForConnectionAndProjectAndUser(config.connection, config.authCtx, config.projectKey);
        }
        // Each top-level entry of the context is stored under a "context." prefix, so a key "user"
        // is passed as "context.user". Header templates can then refer to request context values.
        if (context != null) {
            var contextLevel = new JsonObject();
            for (var prop : context.entrySet()) {
                JsonUtils.flattenNestedObjectToDotNotation(contextLevel, "context." + prop.getKey(), prop.getValue());
            }
            variablesContext.addLevelAtBottom(contextLevel);
        }
        // Both name and value are expanded, and unresolved references are allowed. If two headers
        // expand to the same name, the later one in the list overwrites the earlier.
        for (AbstractSQLConnection.CustomDatabaseProperty customHeader : config.customHeaders) {
            headers.put(variablesContext.expandAllowUnresolved(customHeader.name), variablesContext.expandAllowUnresolved(customHeader.value));
        }
        return headers;
    }

    @Override
    public void close() {
        this.client.close();
    }
}
