/*
 * Wraps a pooled Apache HTTP client that sends GET, POST, PUT, DELETE, URL-encoded form and
 * multipart requests to paths under baseURI and turns 200 or 201 responses into objects of a
 * requested class through JSON.parse. The newGet/newPost/newJSONPost/newAnyPost family builds each
 * request and copies the client-wide headers onto it; per-call timeouts are layered over
 * defaultRequestConfig. Requests that return a parsed object go through execute, which asks the
 * ResponseRetryStrategy whether to resend after a failed handling and consumes the response entity
 * after each attempt. The stream variants go through executeStream, which leaves a successful
 * entity open for the caller. close marks the shared CloseCallback before closing the pool.
 */
package com.daltetra.common.rpc;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.ResponseHandler;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.ByteArrayBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.InputStreamBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.StringBody;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@RoutinelyUsedInExtensionCode
public class ExternalJSONAPIClient implements AutoCloseable {
    /**
     * Consulted by execute only when the response handler throws an IOException, including
     * JSONAPIClientException for bad status codes; executionCount is 1 on the first attempt, and
     * returning true resends the same request object.
     */
    public static interface ResponseRetryStrategy {
        /** Decide if we should retry this request
         *
         *  Use this strategy to perform some verification of the response headers if needed, and decide if we want to retry
         *  the given request on an error response
         */
        public boolean canRetry(IOException e, HttpResponse resp, int executionCount);
    }
    /** Default retry strategy, which never retries */
    public static class NoOpResponseRetryStrategy implements ResponseRetryStrategy {
        @Override
        public boolean canRetry(IOException e, HttpResponse resp, int executionCount) {
            return false;
        }
    }

    protected String baseURI;
    /**
     * Read only when a request is built, so a header added later does not reach requests already
     * created; a repeated key replaces the earlier value.
     */
    private final Map<String, String> additionalHeaders = new HashMap<>();
    private final CloseableHttpClient httpClient;
    /**
     * Fixed at construction; the shorter constructors pass NoOpResponseRetryStrategy, so their
     * requests are attempted once.
     */
    private final ResponseRetryStrategy responseRetryStrategy;
    /**
     * @deprecated use `forceContentLength`
     */
    @Deprecated(since = "14.2.0", forRemoval = true)
    public boolean allowChunkedEncoding = false;
    /**
     * Chooses between JSON.toStringEntity and JSON.toHttpEntity in getHttpEntity; the constructor
     * seeds it from shouldForceContentLength, and being public it can be changed before building
     * later requests.
     */
    public boolean forceContentLength;

    private static DKULogger logger = DKULogger.getLogger("dku.api.client");

    /**
     * The flag is volatile so a thread polling isClosed sees close() from another thread; it never
     * goes back to false.
     */
    public static class CloseCallback {
        private volatile boolean closed = false;

        public boolean isClosed() {
            return closed;
        }

        public void close() {
            closed = true;
        }
    }
    /**
     * Taken from the builder before build(), so it is the same instance as the one reachable
     * through that builder.
     */
    private final CloseCallback closeCallback;

    /**
     * Base that setTimeout hands to HTTPClientUtils.configureRequest when a request needs its own
     * timeouts.
     */
    private final RequestConfig defaultRequestConfig;

    /**
     * Inner class so it is tied to this client; each builder creates its own CloseCallback when
     * constructed.
     */
    public class CustomHttpClientBuilder extends HttpClientBuilder {
        private final ExternalJSONAPIClient.CloseCallback closeCallback = new ExternalJSONAPIClient.CloseCallback();

        public ExternalJSONAPIClient.CloseCallback getCloseCallback() {
            return closeCallback;
        }

    }

    /**
     * Raised for any status other than 200, 201 or 204; as an IOException it reaches the retry
     * strategy in execute, and httpCode and responseText let callers inspect the failure.
     */
    public static class JSONAPIClientException extends IOException {
        private static final long serialVersionUID = 1L;
        public final int httpCode;
        public final String responseText;
        public JSONAPIClientException(int httpCode, String responseText) {
            super("HTTP code: " + httpCode + ", response: " + responseText);
            this.httpCode = httpCode;
            this.responseText = responseText;
        }
    }

    /**
     * No retries and no builder customization.
     */
    public ExternalJSONAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings) {
        this(baseURI, serverCertPEM, trustAllSSLCertificates, proxySettings, new NoOpResponseRetryStrategy(), null);
    }

    public ExternalJSONAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings, @Nullable Consumer<HttpClientBuilder> customizeBuilderCallback) {
        this(baseURI, serverCertPEM, trustAllSSLCertificates, proxySettings, new NoOpResponseRetryStrategy(), customizeBuilderCallback);
    }

    /**
     * Builder setup order matters: the perf interceptor goes first, then proxy settings, then a
     * pool and default timeouts, and the optional callback runs last so anything it sets overrides
     * these defaults before build().
     */
    public ExternalJSONAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings, ResponseRetryStrategy responseRetryStrategy, @Nullable Consumer<HttpClientBuilder> customizeBuilderCallback) {
        this.baseURI = baseURI;
        CustomHttpClientBuilder builder = new CustomHttpClientBuilder();
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        ProxyUtils.applyProxySettings(proxySettings, builder);
        PoolingHttpClientConnectionManager cm = HTTPClientUtils.buildPoolingHttpClientConnectionManager(serverCertPEM, trustAllSSLCertificates);
        // At most 10 connections overall and per route, so an eleventh concurrent request waits
        // for a pooled connection; open entities from executeStream count against this.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        // getSocketTimeout and getConnectTimeout are overridable and run inside this constructor,
        // so a subclass override runs before that subclass's own fields are initialized.
        defaultRequestConfig = RequestConfig.custom()
            .setSocketTimeout(getSocketTimeout())
            .setConnectTimeout(getConnectTimeout())
        .build();
        builder
                .setConnectionManager(cm)
                .setDefaultRequestConfig(this.defaultRequestConfig);

        if (customizeBuilderCallback != null) {
            customizeBuilderCallback.accept(builder);
        }
        closeCallback = builder.getCloseCallback();
        httpClient = builder.build();
        this.responseRetryStrategy = responseRetryStrategy;
        this.forceContentLength = shouldForceContentLength();
    }

    /**
     * Returns true only when the dip parameter dku.externalJsonAPIClient.allowChunkedEncoding is
     * set, logging a deprecation warning; it defaults to false.
     */
    private boolean shouldForceContentLength() {
        boolean forceContentLength = false;
        if (DKUApp.getParams().getBoolParam("dku.externalJsonAPIClient.allowChunkedEncoding", false)) {
            logger.warn("dku.externalJsonAPIClient.allowChunkedEncoding dip property is deprecated, use dku.connection.llm.forceContentLength connection property instead.");
            forceContentLength = true;
        }
        return forceContentLength;
    }

    /**
     * The flag is set before the pool closes so watchers see the client as closed first; a failure
     * while closing is logged, not thrown.
     */
    @Override
    public void close() {
        try {
            if (closeCallback != null) {
                closeCallback.close();
            }
            httpClient.close();
        } catch (Exception e) {
            logger.warn("Failed to close API client", e);
        }
    }

    /**
     * The path is appended unencoded, so callers must pass any query string already encoded;
     * client-wide headers are copied on now.
     */
    protected HttpGet newGet(String path) {
        HttpGet get = new HttpGet(buildUri(path));
        setAdditionalHeadersInRequest(get);
        return get;
    }

    protected HttpPost newPost(String path) throws Exception {
        HttpPost post = new HttpPost(buildUri(path));
        setAdditionalHeadersInRequest(post);
        return post;
    }

    protected HttpPut newPut(String path) {
        HttpPut put = new HttpPut(buildUri(path));
        setAdditionalHeadersInRequest(put);
        return put;
    }

    protected HttpDelete newDelete(String path) {
        HttpDelete del = new HttpDelete(buildUri(path));
        setAdditionalHeadersInRequest(del);
        return del;
    }

    private String buildUri(String path) {
        return baseURI + "/" + path;
    }

    /**
     * Uses addHeader, so a header already on the request with the same name is kept and a second
     * one is added.
     */
    protected void setAdditionalHeadersInRequest(HttpRequestBase req) {
        for (Map.Entry<String, String> e : additionalHeaders.entrySet()) {
            req.addHeader(e.getKey(), e.getValue());
        }
    }

    public void addHeader(String key, String value) {
        additionalHeaders.put(key, value);
    }

    /**
     * Zero is passed into RequestConfig, where HttpClient treats a zero timeout as no limit;
     * subclasses override to set real defaults in milliseconds.
     */
    protected int getConnectTimeout() {
        return 0;
    }

    protected int getSocketTimeout() {
        return 0;
    }

    /**
     * Sets an explicit application/json Content-Type in addition to the JSON entity built by
     * getHttpEntity.
     */
    protected HttpPost newJSONPost(String method, Object arg) throws Exception {
        HttpPost post = newPost(method);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(getHttpEntity(arg));
        return post;
    }

    /**
     * Uses one value for both connect and socket timeouts, in milliseconds.
     */
    protected HttpPost newJSONPost(String method, int timeout, Object arg) throws Exception {
        return newJSONPost(method, timeout, timeout, arg);
    }

    protected HttpPost newJSONPost(String method, int connectionTimeout, int socketTimeout, Object arg) throws Exception {
        HttpPost post = newPost(method);
        setTimeout(post, connectionTimeout, socketTimeout);
        post.setEntity(getHttpEntity(arg));
        return post;
    }

    /**
     * If either the deprecated allowChunkedEncoding or forceContentLength is true, the body is
     * built with JSON.toStringEntity; only when both are false is JSON.toHttpEntity used.
     */
    private @NonNull HttpEntity getHttpEntity(Object arg) {
        HttpEntity entity;
        if (allowChunkedEncoding || forceContentLength) {
            entity = JSON.toStringEntity(arg);
        } else {
            entity = JSON.toHttpEntity(arg);
        }
        return entity;
    }

    protected HttpPut newJSONPut(String method, Object arg) throws Exception {
        HttpPut put = newPut(method);
        put.setEntity(getHttpEntity(arg));
        return put;
    }

    protected HttpPut newJSONPut(String method, int timeout, Object arg) throws Exception {
        HttpPut post = newPut(method);
        this.setTimeout(post, timeout, timeout);
        post.setEntity(getHttpEntity(arg));
        return post;
    }

    protected HttpPost newAnyPost(String method, HttpEntity entity) throws Exception {
        HttpPost post = newPost(method);
        post.setEntity(entity);
        return post;
    }

    /**
     * Per-request override: both timeouts, in milliseconds, are set on top of
     * defaultRequestConfig, leaving the client-wide config unchanged for other requests.
     */
    private void setTimeout(HttpRequestBase req, int connectTimeout, int socketTimeout) {
        HTTPClientUtils.configureRequest(req, defaultRequestConfig, configBuilder -> {
            configBuilder.setConnectTimeout(connectTimeout);
            configBuilder.setSocketTimeout(socketTimeout);
        });
    }

    /**
     * Public counterpart of newAnyPost that also applies one timeout to both connect and socket
     * phases.
     */
    public HttpPost newAnyPost(String method, int timeout, HttpEntity entity) throws Exception {
        HttpPost post = newPost(method);
        this.setTimeout(post, timeout, timeout);
        post.setEntity(entity);
        return post;
    }

    /**
     * Trailing args alternate name and value: an odd count fails at args[i + 1], a non-String name
     * fails the cast, and a null value becomes "null". Example: ("items", Foo.class, "limit", 10,
     * "q", "a b") requests baseURI/items?limit=10&q=a+b.
     */
    public <T> T getToJSON(String method, Class<T> ofClazz, Object... args) throws IOException {
        final List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
        }

        final HttpGet get;
        try {
            get = newGet(method + (args.length > 0 ? "?" + URLEncodedUtils.format(nvps, StandardCharsets.UTF_8) : ""));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        logger.info("Sending get to " + get.getURI());
        return execute(get, response -> {
            try {
                return handleJSONResp(response, ofClazz);
            } catch (Throwable throwable) {
                // Rethrows whatever handleJSONResp threw, checked or not, unchanged rather than
                // wrapped.
                throw sneakyThrow(throwable);
            }
        });
    }

    /**
     * While execute runs, a Runnable that aborts pm is registered with FutureAborter;
     * try-with-resources removes it afterwards. IOExceptions pass through, other exceptions are
     * wrapped in IOException.
     */
    public <T> T postObjectToJSON(String method, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = this.newJSONPost(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                pm.abort();
            }
        })) {
            return execute(pm, response -> {
                try {
                    return handleJSONResp(response, ofClazz);
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            });
        }catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Same abort-hook handling as postObjectToJSON, but sends the JSON body with PUT.
     */
    public <T> T putObjectToJSON(String method, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPut pm;
        try {
            pm = this.newJSONPut(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                pm.abort();
            }
        })) {
            return execute(pm, response -> {
                try {
                    return handleJSONResp(response, ofClazz);
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            });
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public <T> T postObjectToJSON(String method, int timeout, Class<T> ofClazz, Object arg) throws IOException {
        return postObjectToJSON(method, timeout, timeout, ofClazz, arg);
    }

    /**
     * Applies separate connect and socket timeouts; unlike the overload without timeouts, it
     * registers no abort hook.
     */
    public <T> T postObjectToJSON(String method, int connectionTimeout, int socketTimeout, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = this.newJSONPost(method, connectionTimeout, socketTimeout, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(pm, response -> {
            try {
                return handleJSONResp(response, ofClazz);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        });
    }

    /**
     * Each entry first removes every same-named header, client-wide ones included, so the value
     * given here wins; the map is used only for this request.
     */
    public <T> T postObjectToJSON(String method, Map<String, String> additionalHeaders, int timeout, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = this.newJSONPost(method, timeout, arg);
            // Override or add the given headers on the request
            additionalHeaders.forEach((k, v) -> {
                pm.removeHeaders(k);
                pm.addHeader(k, v);
            });
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(pm, response -> {
            try {
                return handleJSONResp(response, ofClazz);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        });
    }

    /**
     * Retry loop: each pass sends the request and hands the response to the handler; an
     * IOException from the handler goes to the strategy with the current count, and a false answer
     * rethrows it. An exception from httpClient.execute itself is not offered to the strategy. A
     * strategy accepting counts below 3 allows three attempts in total.
     */
    protected <T> T execute(HttpUriRequest httpUriRequest, ResponseHandler<T> responseHandler) throws IOException {
        int executionCount = 1;
        while (true) {
            HttpResponse resp = httpClient.execute(httpUriRequest);
            try {
                return responseHandler.handleResponse(resp);
            } catch (IOException e) {
                if (!responseRetryStrategy.canRetry(e, resp, executionCount)) {
                    throw e;
                }
            } finally {
                // Runs after success and failure alike, releasing the connection to the pool
                // before any resend; by then the handler has already read the body.
                EntityUtils.consume(resp.getEntity());
            }
            executionCount++;
        }
    }

    /**
     * Not retried. 204 yields null after draining, codes other than 200/201 throw
     * JSONAPIClientException with the body read as UTF-8, and on success the entity is returned
     * unread, so the caller must consume it to free the pooled connection.
     */
    protected EntityAndRequest executeStream(HttpRequestBase httpRequest) throws IOException {
        HttpResponse resp = httpClient.execute(httpRequest);

        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            EntityUtils.consume(resp.getEntity());
            return null;
        }
        if (code != 200 && code != 201) {
            try {
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new JSONAPIClientException(code, s);
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        } else {
            return new EntityAndRequest(resp.getEntity(), httpRequest);
        }
    }

    /**
     * Sends the name/value pairs as a UTF-8 URL-encoded form body; pairing rules are the same as
     * in getToJSON.
     */
    public <T> T postFormToJSON(String method, Class<T> ofClazz, Object... args) throws IOException {
        final List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
        }

        final HttpPost post;
        try {
            post = this.newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, response -> {
            try {
                return handleJSONResp(response, ofClazz);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        });
    }

    /**
     * The file goes in a part named "file" with a binary content type and the given file name; the
     * remaining args become text parts.
     */
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, File file, String fileName, Object... args) throws IOException {
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, InputStream file, String fileName, Object... args) throws IOException {
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new InputStreamBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, byte[] file, String fileName, Object... args) throws IOException {
        final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new ByteArrayBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    /**
     * Each name/value pair becomes a text part; the args are also logged at info level, values
     * included.
     */
    private <T> T postFormAndMultipartToJSON(String method, Class<T> ofClazz, MultipartEntityBuilder builder, Object... args) throws IOException, ClientProtocolException {
        logger.info("postFormAndMultiPart");
        logger.info("ARGS " + StringUtils.join(args));
        for (int i = 0; i < args.length; i += 2) {
            builder.addPart((String) args[i], new StringBody(String.valueOf(args[i + 1]), ContentType.MULTIPART_FORM_DATA));
        }
        final HttpPost post;
        try {
            HttpEntity entity = builder.build();
            post = this.newAnyPost(method, entity);
            // Copies the entity's multipart Content-Type, which carries the boundary, onto the
            // request header.
            post.setHeader(entity.getContentType());
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, response -> {
            try {
                return handleJSONResp(response, ofClazz);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        });
    }

    /**
     * Same as the other postFormToJSON but with one timeout used for both connect and socket.
     */
    public <T> T postFormToJSON(String method, int timeout, Class<T> ofClazz, Object... args) throws IOException {
        final List<NameValuePair> nvps = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i + 1])));
        }

        final HttpPost post;
        try {
            post = this.newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return execute(post, response -> {
            try {
                return handleJSONResp(response, ofClazz);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        });
    }

    /**
     * Runs a caller-built request through the retry loop; client-wide headers are added only if it
     * was made with the newGet/newPost family.
     */
    public <T> T executeToJSON(HttpUriRequest method, Class<T> ofClazz) throws IOException {
        return execute(method, response -> {
            try {
                return handleJSONResp(response, ofClazz);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        });
    }

    /**
     * Posts a caller-supplied entity with the timeout, keeping an abort hook registered with
     * FutureAborter while the request runs.
     */
    public <T> T postAnyToJSON(String method, int timeout, Class<T> ofClazz, HttpEntity entity) throws IOException {
        final HttpPost pm;
        try {
            pm = this.newAnyPost(method, timeout, entity);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                pm.abort();
            }
        })) {
            return execute(pm, response -> {
                try {
                    return handleJSONResp(response, ofClazz);
                } catch (Throwable throwable) {
                    throw sneakyThrow(throwable);
                }
            });
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Builds the JSON POST with one timeout and returns executeStream's result; null means a 204
     * response.
     */
    public EntityAndRequest postJSONToStreamAndRequest(String method, int timeout, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = newJSONPost(method, timeout, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return executeStream(pm);
    }

    public EntityAndRequest postJSONToStreamAndRequest(String method, Map<String, String> additionalHeaders, int timeout, Object arg) throws IOException {
        return postJSONToStreamAndRequest(method, additionalHeaders, timeout, timeout, arg);
    }

    /**
     * Header overrides work as in postObjectToJSON with headers; the open entity is returned as
     * described in executeStream.
     */
    public EntityAndRequest postJSONToStreamAndRequest(String method, Map<String, String> additionalHeaders, int connectionTimeout, int socketTimeout, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = this.newJSONPost(method, connectionTimeout, socketTimeout, arg);
            // Override or add the given headers on the request
            additionalHeaders.forEach((k, v) -> {
                pm.removeHeaders(k);
                pm.addHeader(k, v);
            });
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return executeStream(pm);
    }

    /**
     * Takes no query parameters, so any query must already be encoded in the path.
     */
    public EntityAndRequest getToStreamAndRequest(String method, int timeout) throws IOException {
        final HttpGet pm;
        try {
            pm = this.newGet(method);
            this.setTimeout(pm, timeout, timeout);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        return executeStream(pm);
    }

    /**
     * URIBuilder encodes the path and parameters, then newDelete prefixes baseURI. Example:
     * ("items/3", X.class, "force", true) becomes baseURI + "/items/3?force=true".
     */
    public <T> T delete(String method, Class<T> ofClazz, Object... args) throws IOException {
        final URIBuilder builder = new URIBuilder().setPath(method);
        for (int i = 0; i < args.length; i += 2) {
            builder.addParameter((String) args[i], String.valueOf(args[i + 1]));
        }
        String pathAndQuery = builder.toString();
        logger.info("DELETE PATH " + pathAndQuery);

        final HttpDelete pm;
        try {
            pm = this.newDelete(pathAndQuery);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        return execute(pm, response -> {
            try {
                return handleJSONResp(response, ofClazz);
            } catch (Throwable throwable) {
                throw sneakyThrow(throwable);
            }
        });
    }

    /**
     * 204 gives null, 200 or 201 are parsed from the body, and every other code, such as 202,
     * throws with the body text.
     */
    private <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null;
        }
        if (code != 200 && code != 201) {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new JSONAPIClientException(code, s);
        } else {
            return JSON.parse(resp.getEntity().getContent(), ofClazz);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so the original Throwable is thrown without
     * wrapping; the return type only lets callers write "throw sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returned by executeStream on 200 or 201: the entity is still open, and the request is kept
     * so the caller can abort it.
     */
    public static class EntityAndRequest {
        public HttpRequestBase request;
        public HttpEntity entity;
        EntityAndRequest(HttpEntity entity, HttpRequestBase request) {
            this.entity = entity;
            this.request = request;
        }
    }
}
