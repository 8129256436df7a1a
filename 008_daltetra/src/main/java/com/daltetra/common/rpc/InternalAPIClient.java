/*
 * Wraps one pooled Apache HTTP client in a base class for calling JSON APIs: subclasses supply
 * request factories for a query path, and this class builds the request bodies, sends them and
 * turns the answers into objects. Most calls follow the same path: newGet/newPost/newPut/newDelete
 * creates the request, a JSON, URL-encoded form, multipart or raw-stream entity is attached,
 * httpClient executes it, and handleJSONResp or handleStringResp reads the answer. The entity is
 * then consumed so the connection returns to the pool. Streaming calls hand the live entity to the
 * caller, who must release it. The pool and client are built in the constructor, and close shuts
 * them down.
 */
package com.daltetra.common.rpc;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.auth.APIAuthUtilsBase;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.daltetra.dss.shadelib.org.apache.http.config.Registry;
import com.daltetra.dss.shadelib.org.apache.http.config.RegistryBuilder;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.InputStreamEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.ByteArrayBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.InputStreamBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.StringBody;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClients;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContexts;
import com.daltetra.dss.shadelib.org.apache.http.ssl.TrustStrategy;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses decide how a query path becomes a full request, and may add headers, timeouts and
 * builder settings through the protected hooks.
 */
public abstract class InternalAPIClient implements AutoCloseable {

    /**
     * Only stored here; any use of it is left to subclasses, whose request factories build the
     * final URL.
     */
    protected String baseURI;

    /** Create a new internal API client using the given base URI */
    protected InternalAPIClient(final String baseURI, boolean trustAllSSLCertificates) {
        this.baseURI = baseURI;
        // getConnectTimeout and getSocketTimeout are overridable and run here, before subclass
        // fields are set, so overrides should return constants. With the default 0, both timeouts
        // are infinite in HttpClient; -1 leaves the wait for a pooled connection at the library
        // default.
        init(trustAllSSLCertificates, null, getConnectTimeout(), getSocketTimeout(), -1);
    }

    /**
     * Same, going through the given proxy (none when null), with the given timeouts in
     * milliseconds.
     */
    protected InternalAPIClient(final String baseURI, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        this.baseURI = baseURI;
        init(trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout, -1);
    }

    /** Same, also bounding the wait for a pooled connection (milliseconds). */
    protected InternalAPIClient(final String baseURI, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
        this.baseURI = baseURI;
        init(trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout, connectionRequestTimeout);
    }

    /**
     * Same as the first constructor, also trusting the given PEM server certificate (none when
     * null).
     */
    protected InternalAPIClient(final String baseURI, String serverCertPEM, boolean trustAllSSLCertificates) {
        // The pool comes from HTTPClientUtils, which is given the PEM certificate and the
        // trust-all flag. Unlike init, no proxy is applied and no connection-request timeout is
        // set.
        this.baseURI = baseURI;
        RequestConfig config = RequestConfig.custom().setSocketTimeout(getSocketTimeout())
                .setConnectTimeout(getConnectTimeout()).build();
        PoolingHttpClientConnectionManager cm = HTTPClientUtils.buildPoolingHttpClientConnectionManager(serverCertPEM, trustAllSSLCertificates);
        // Same limits as init: with both at 10, a single route may take the whole pool.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        // Kept so setMaxTotalConnections and setDefaultMaxConnectionsPerRoute can still change the
        // pool after the client is built.
        this.connectionManager = cm;
        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(cm).setDefaultRequestConfig(config);
        configureHttpClientBuilder(builder);
        this.httpClient = builder.build();
    }

    /**
     * Builds the pool and client for the first three constructors. Any failure while setting up
     * trust-all SSL surfaces as an unchecked RuntimeException, so the constructor itself fails.
     */
    private void init(boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
        // All three timeouts are in milliseconds: 0 means wait forever and a negative value means
        // the library default, as the first constructor's -1 does.
        RequestConfig config = RequestConfig.custom().setSocketTimeout(socketTimeout)
                .setConnectTimeout(connectTimeout).setConnectionRequestTimeout(connectionRequestTimeout).build();
        HttpClientBuilder builder = HttpClients.custom();
        if (proxySettings != null) {
            // The proxy is applied to the builder before the connection manager and request config
            // are attached below.
            ProxyUtils.applyProxySettings(proxySettings, builder);
        }
        PoolingHttpClientConnectionManager cm;
        if (trustAllSSLCertificates) {
            logger.info("Enabling trust of all certificates");
            try {
                // A TrustStrategy that returns true accepts every server certificate chain,
                // whatever it is signed by.
                SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial(new TrustStrategy() {
                    @Override
                    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        return true;
                    }
                }).build();


                // Plain http keeps the default socket factory; https pairs the trusting SSL
                // context with NoopHostnameVerifier, so the host name is not checked against the
                // certificate either.
                final Registry<ConnectionSocketFactory> registry =
                        RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.INSTANCE)
                            .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                            .build();

                cm = new PoolingHttpClientConnectionManager(registry);
            } catch (Exception e) {
                throw new RuntimeException("Failed to trust certificates", e);
            }
        } else {
            // Without the flag, the pool uses HttpClient's default socket factories and the JVM's
            // default trust settings.
            cm = new PoolingHttpClientConnectionManager();
        }

        // The request config set here is the default for every request; the per-request timeout
        // overloads below override it on single requests.
        builder
            .setConnectionManager(cm)
            .setDefaultRequestConfig(config);
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        this.connectionManager = cm;
        // The hook runs last, so it can replace anything set above before the client is built.
        configureHttpClientBuilder(builder);

        // The client is built once; every request method in this class goes through this instance,
        // and close() shuts it down.
        this.httpClient = builder.build();
    }

    /** Most connections open at once, over all routes (10 by default) */
    public void setMaxTotalConnections(int maxTotal) {
        // Applies at once to the live pool, even after requests have been made.
        connectionManager.setMaxTotal(maxTotal);
    }

    /** Most connections open at once to one route (10 by default) */
    public void setDefaultMaxConnectionsPerRoute(int maxPerRoute) {
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
    }

    /**
     * Lets a subclass add to the HTTP client before it is built. Called from the constructor:
     * what it registers must read the subclass's fields only when requests run.
     */
    protected void configureHttpClientBuilder(HttpClientBuilder builder) {
    }

    @Override
    public void close() {
        try {
            // Closing the client also shuts down its pool; any failure is logged rather than
            // rethrown, so close() never throws.
            httpClient.close();
        } catch (Exception e) {
            logger.warn("Failed to close API client", e);
        }
    }

    /**
     * Each factory turns a query path (possibly with a query string appended) into a request; any
     * exception it throws is wrapped by callers as "Failed to create request".
     */
    protected abstract HttpGet newGet(String queryPath) throws Exception;

    protected abstract HttpPost newPost(String queryPath) throws Exception;

    protected abstract HttpPut newPut(String queryPath) throws Exception;

    protected abstract HttpDelete newDelete(String queryPath) throws Exception;

    /**
     * Copies every stored header onto req with addHeader, so a name already on req gets a second
     * value instead of being replaced. It has no effect unless something calls it while building a
     * request.
     */
    protected void setAdditionalHeadersInRequest(HttpRequestBase req) {
        for (Map.Entry<String, String> e : additionalHeaders.entrySet()) {
            req.addHeader(e.getKey(), e.getValue());
        }
    }

    public void addHeader(String key, String value) {
        // Headers are kept in a map, so adding a key again replaces its earlier value; they are
        // shared by every later request that applies them.
        additionalHeaders.put(key, value);
    }

    public void addHeaders(Map<String, String> headers) {
        additionalHeaders.putAll(headers);
    }

    /**
     * Calls are then made on behalf of the given user, whom the receiving node reads from the
     * proxy-user header.
     */
    public void addProxyUserHeader(String user) {
        addHeader(APIAuthUtilsBase.PROXY_USER_HEADER, user);
    }

    protected int getConnectTimeout() {
        // 0 is read by HttpClient as no timeout; subclasses override it to set one for the first
        // and fourth constructors.
        return 0;
    }

    protected int getSocketTimeout() {
        return 0;
    }

    /**
     * The explicit header takes precedence over the content type the StringEntity would carry, so
     * the body goes out as application/json encoded in UTF-8.
     */
    protected HttpPost newJSONPost(String method, Object arg) throws Exception {
        HttpPost post = newPost(method);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new StringEntity(JSON.json(arg), StandardCharsets.UTF_8));
        return post;
    }

    protected HttpPost newJSONPost(String method, int timeout, Object arg) throws Exception {
        HttpPost post = newPost(method);
        post.setHeader("Content-Type", "application/json");
        // The same value, in milliseconds, is used for connecting and for reading; it is set on
        // this request only.
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(new StringEntity(JSON.json(arg), StandardCharsets.UTF_8));
        return post;
    }

    /**
     * Unlike newJSONPost, no Content-Type header is set on the request, so only the one carried by
     * the entity is sent.
     */
    protected HttpPut newJSONPut(String method, Object arg) throws Exception {
        HttpPut put = newPut(method);
        put.setEntity(new StringEntity(JSON.json(arg), StandardCharsets.UTF_8));
        return put;
    }

    protected HttpPut newJSONPut(String method, int timeout, Object arg) throws Exception {
        HttpPut post = newPut(method);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(new StringEntity(JSON.json(arg), StandardCharsets.UTF_8));
        return post;
    }

    /**
     * Sends the entity as given, with whatever content type it carries.
     */
    protected HttpPost newAnyPost(String method, HttpEntity entity) throws Exception {
        HttpPost post = newPost(method);
        post.setEntity(entity);
        return post;
    }

    protected HttpPost newAnyPost(String method, int timeout, HttpEntity entity) throws Exception {
        HttpPost post = newPost(method);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(entity);
        return post;
    }

    /* GET-ing requests */

    public <T> T get(String method, Class<T> ofClazz) throws IOException {
        HttpGet get;
        try {
            // Factory errors are wrapped as IOException. After the answer is parsed or fails to
            // parse, the finally block consumes the entity so the connection goes back to the
            // pool; without it the ten pooled connections would be used up.
            get = newGet(method);
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }
        HttpResponse resp = httpClient.execute(get);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    public <T> T get(String method, TypeToken<T> ofClazz) throws IOException {
        HttpGet get;
        try {
            get = newGet(method);
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }
        HttpResponse resp = httpClient.execute(get);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /** Emit a GET request with standard HTTP form encoding */
    public <T> T getForm(String method, Class<T> ofClazz, Object... args) throws IOException {
        // args alternates names and values: each name must be a String (else ClassCastException)
        // and an odd count makes args[i+1] throw ArrayIndexOutOfBoundsException. Values go through
        // String.valueOf, so null becomes "null".
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }

        HttpGet get;
        try {
            // URLEncodedUtils.format encodes as an HTML form: ("name", "a b", "n", 3) gives
            // "name=a+b&n=3". The "?" is always added here, so with no args the path is "method?",
            // whereas newFormGet leaves the path bare.
            get = newGet(method + "?" + URLEncodedUtils.format(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }
        HttpResponse resp = httpClient.execute(get);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    public <T> T getForm(String method, TypeToken<T> ofClazz, Object... args) throws IOException {
        // newFormGet builds the request, wrapping factory errors as IOException.
        HttpResponse resp = httpClient.execute(newFormGet(method, args));
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    public String getFormToString(String method, Object... args) throws IOException {
        HttpResponse resp = httpClient.execute(newFormGet(method, args));
        try {
            return handleStringResp(resp);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * The body of the response, which the caller reads and closes.
     */
    public InputStream getFormToInputStream(String method, Object... args) throws IOException {
        // On 200 the entity is not consumed, so the connection stays leased until the caller
        // closes the stream.
        HttpResponse resp = httpClient.execute(newFormGet(method, args));
        if (resp.getStatusLine().getStatusCode() == 200) {
            return resp.getEntity().getContent();
        }
        try {
            // The message holds what handleStringResp makes of the body, unless that call throws
            // first; either way the entity is consumed before leaving.
            throw new IOException("Unexpected response on " + method + ": " + handleStringResp(resp));
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * Same pairing of args as getForm; with no args the query string and its "?" are left off.
     */
    private HttpGet newFormGet(String method, Object... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }
        try {
            return newGet(nvps.isEmpty() ? method : method + "?" + URLEncodedUtils.format(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }
    }

    /* Posting objects */

    public <T> T postObject(String method, Class<T> ofClazz, Object arg) throws IOException {
        // The JSON body is built by newJSONPost; the hook pushed below calls pm.abort() when run,
        // which makes a blocked execute fail.
        final HttpPost pm;
        try {
            pm = newJSONPost(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        try {
            // The hook is closed when the try block ends, by return or by throw. close() on it may
            // throw any Exception, which is why the outer catches exist.
            try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                @Override
                public void run() {
                    pm.abort();
                }
            })) {
                HttpResponse resp = httpClient.execute(pm);
                try {
                    return handleJSONResp(resp, ofClazz);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }
        } catch (APIError.APIErrorException e) {
            // API errors and IOExceptions pass through unchanged; anything else, including runtime
            // exceptions and failures closing the hook, is wrapped in a new IOException.
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Same flow as the abortable postObject, with a JSON PUT built by newJSONPut.
     */
    public <T> T putObject(String method, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPut pm;
        try {
            pm = newJSONPut(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        try {
            try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                @Override
                public void run() {
                    pm.abort();
                }
            })) {
                HttpResponse resp = httpClient.execute(pm);
                try {
                    return handleJSONResp(resp, ofClazz);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }
        } catch (APIError.APIErrorException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Unlike postObject(method, ofClazz, arg), no abort hook is pushed; the timeout applies to
     * both connecting and reading for this request only.
     */
    public <T> T postObject(String method, int timeout, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = newJSONPost(method, timeout, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(pm);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * No abort hook is pushed here either; the answer is parsed through the TypeToken, so generic
     * result types keep their type arguments.
     */
    public <T> T postObject(String method, TypeToken<T> ofClazz, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = newJSONPost(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(pm);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    public <T> T postObject(String method, int timeout, TypeToken<T> ofClazz, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = newJSONPost(method, timeout, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(pm);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /** Builds the JSON POST that postObject sends, without sending it, so that it can be aborted. */
    public HttpPost createPostObject(String method, Object arg) throws IOException {
        try {
            return newJSONPost(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
    }

    /** Sends a request built by createPostObject and reads its JSON answer. */
    public <T> T executePostObject(HttpPost pm, TypeToken<T> ofClazz) throws IOException {
        HttpResponse resp = httpClient.execute(pm);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /* Posting forms */

    /** Emit a POST request with standard HTTP form encoding */
    public <T> T postFormToJSON(String method, Class<T> ofClazz, Object... args) throws IOException {
        // Same name/value pairing as getForm, sent as a UTF-8 application/x-www-form-urlencoded
        // body.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }
        HttpResponse resp = httpClient.execute(post);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }

    }

    /**
     * The file goes in a multipart part named "file" under the given filename, as binary content;
     * form arguments are added as further parts.
     */
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, File file, String filename, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY, filename));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);

    }
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, InputStream file, String filename, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The stream is read while the request is being written, so it must stay open until this
        // call returns.
        builder.addPart("file", new InputStreamBody(file, ContentType.DEFAULT_BINARY, filename));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, byte[] file, String filename, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new ByteArrayBody(file, ContentType.DEFAULT_BINARY, filename));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    /**
     * Shared by the three postFormAndFileToJSON overloads: adds each name/value pair of args as a
     * text part after the file part, then posts the multipart body and parses the JSON answer.
     */
    private <T> T postFormAndMultipartToJSON(String method, Class<T> ofClazz, MultipartEntityBuilder builder, Object... args) throws IOException, ClientProtocolException {
        logger.info("postFormAndMultiPart");
        // StringUtils.join puts no separator between elements, so ("a", 1) logs as "ARGS a1"; all
        // names and values, as well as the file part's absence from the line, appear at info
        // level.
        logger.info("ARGS " + StringUtils.join(args));

        for (int i = 0; i < args.length; i += 2) {
            // Each value becomes its own StringBody typed multipart/form-data; names are cast to
            // String as in the other form methods.
            builder.addPart((String) args[i], new StringBody(String.valueOf(args[i+1]), ContentType.MULTIPART_FORM_DATA));
        }
        HttpPost post;
        try {
            // Building the entity is inside the try, so a failure there is wrapped as "Failed to
            // create request" too.
            HttpEntity entity = builder.build();

            post = newAnyPost(method, entity);
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }

        HttpResponse resp = httpClient.execute(post);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }

    }

    /**
     * Same as postFormToJSON with a Class, parsing the answer through a TypeToken.
     */
    public <T> T postFormToJSON(String method, TypeToken<T> ofClazz, Object... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }

        HttpResponse resp = httpClient.execute(post);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * Form POST with a per-request connect and read timeout, in milliseconds.
     */
    public <T> T postFormToJSON(String method, int timeout, Class<T> ofClazz, Object... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }

        HttpResponse resp = httpClient.execute(post);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    public <T> T postFormToJSON(String method, int timeout, TypeToken<T> ofClazz, Object... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }

        HttpResponse resp = httpClient.execute(post);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * Form POST whose answer is returned as text by handleStringResp; args is a varargs name/value
     * list.
     */
    public String postFormToStringV(String method, Object... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }

        HttpResponse resp = httpClient.execute(post);
        try {
            return handleStringResp(resp);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /** Posting forms and getting expected plain Text in return **/
    public String postFormToString(String method, List<Object> args) throws IOException {
        // Same as postFormToStringV but reads name/value pairs from a list; an odd size makes
        // args.get(i+1) throw IndexOutOfBoundsException.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.size(); i += 2) {
            nvps.add(new BasicNameValuePair((String) args.get(i), String.valueOf(args.get(i+1))));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }

        HttpResponse resp = httpClient.execute(post);
        try {
            return handleStringResp(resp);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * JSON POST whose answer is returned as text rather than parsed.
     */
    public String postJSONToString(String method, Object body) throws IOException {
        final HttpPost post;
        try {
            post = newJSONPost(method, body);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(post);
        try {
            return handleStringResp(resp);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /** A response body as text, with the headers of the response in their order */
    public static class ResponseStringWithHeaders {
        /**
         * Filled from handleStringResp, after the headers were collected.
         */
        public String response;
        /**
         * Pairs rather than a map, so repeated response headers are all kept in the order
         * received.
         */
        public List<Pair<String, String>> headers = new ArrayList<>();
    }

    /**
     * Posts the object as JSON, with the given request headers added, and returns the body as text
     * (null on 204 No Content) with the response headers. An error response throws as in
     * postJSONToString.
     */
    public ResponseStringWithHeaders postObjectToStringResponseAndHeaders(String method, Object body, List<SimpleKeyValue> requestHeaders) throws IOException {
        // The body and its application/json header come from newJSONPost before the caller's
        // headers are applied.
        final HttpPost post;
        try {
            post = newJSONPost(method, body);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        for (SimpleKeyValue header : requestHeaders) {
            // setHeader replaces, so a caller's Content-Type overrides application/json, and with
            // duplicate keys in requestHeaders the last one wins.
            post.setHeader(header.key, header.value);
        }
        HttpResponse resp = httpClient.execute(post);
        try {
            ResponseStringWithHeaders ret = new ResponseStringWithHeaders();
            // Headers are read before the body; if handleStringResp throws, the collected headers
            // are lost with ret.
            for (Header header : resp.getAllHeaders()) {
                ret.headers.add(new Pair<>(header.getName(), header.getValue()));
            }
            ret.response = handleStringResp(resp);
            return ret;
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /** Posting any entity and getting expected JSON in return */
    public <T> T postAnyToJSON(String method, Class<T> ofClazz, HttpEntity entity) throws IOException {
        // Same abort-hook flow and exception mapping as the abortable postObject, with a
        // caller-built entity in place of a JSON body.
        final HttpPost pm;
        try {
            pm = newAnyPost(method, entity);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        try {
            try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
                @Override
                public void run() {
                    pm.abort();
                }
            })) {
                HttpResponse resp = httpClient.execute(pm);
                try {
                    return handleJSONResp(resp, ofClazz);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }
        } catch (APIError.APIErrorException e) {
            throw e;
        } catch (IOException e){
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /* Posting objects to get a stream */
    public HttpEntity postJSONToStream(String method, Object arg) throws IOException {
        // Returns only the entity, dropping the request; the caller must consume or close the
        // entity to release the connection.
        EntityAndRequest entityAndRequest = postJSONToStreamAndRequest(method, arg);
        // Empty content
        if (entityAndRequest == null) {
            return null;
        }
        return entityAndRequest.entity;
    }

    /**
     * The body of the response, which the caller reads and closes; null on 204 No Content.
     */
    public InputStream postObjectToInputStream(String method, Object arg) throws IOException {
        // null from postJSONToStream means 204 No Content; otherwise the content stream is live
        // and ties up a pooled connection until closed.
        HttpEntity entity = postJSONToStream(method, arg);
        return entity == null ? null : entity.getContent();
    }

    /**
     * On 200 returns the live entity together with its request, so the caller can abort the
     * request to stop a long stream. Any other status than 200 or 204, other 2xx codes included,
     * is treated as an error and the entity is consumed before throwing.
     */
    public EntityAndRequest postJSONToStreamAndRequest(String method, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = newJSONPost(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(pm);
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            // Empty content
            EntityUtils.consume(resp.getEntity());
            return null;
        }
        // On 200 nothing is consumed here: reading and releasing the entity becomes the caller's
        // job.
        if (code == 200) {
            // Ok, got an entity stream
            return new EntityAndRequest(resp.getEntity(), pm);
        } else {
            // Got error
            if (resp.getEntity().getContentType().getValue().contains("application/json")) {
                // A JSON error body is parsed as an APIError and thrown as APIErrorException;
                // other bodies are read as UTF-8 text into the IOException message.
                try {
                    APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
                    throw new APIError.APIErrorException(apiError);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            } else {
                try {
                    String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                    throw new IOException("Unknown error on command: " + s);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }
        }
    }

    /**
     * Built only in this package (the constructor is package-private); request is kept so the
     * caller can abort the transfer.
     */
    public static class EntityAndRequest {
        public HttpRequestBase request;
        public HttpEntity entity;
        EntityAndRequest(HttpEntity entity, HttpRequestBase request) {
            this.entity = entity;
            this.request = request;
        }
    }

    /** Posting forms to get a stream */
    public HttpEntity postFormToStream(String method, Object... args) throws IOException {
        // Same status handling as postJSONToStreamAndRequest for a form body, returning only the
        // entity; JSON errors are also logged with their status code.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }

        HttpResponse resp = httpClient.execute(post);
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            // Empty content
            EntityUtils.consume(resp.getEntity());
            return null;
        }
        if (code == 200) {
            // Ok, got an entity stream
            return resp.getEntity();
        } else {
            // Got error
            if (resp.getEntity().getContentType().getValue().contains("application/json")) {
                try {
                    logger.error("received error code " + code);
                    APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
                    throw new APIError.APIErrorException(apiError);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            } else {
                try {
                    String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                    throw new IOException("Unknown error on command: " + s);
                } finally {
                    EntityUtils.consume(resp.getEntity());
                }
            }
        }
    }

    /** Same, with the given connect and read timeout (ms) for this request */
    public HttpEntity postFormToStreamWithTimeout(String method, int timeout, Object... args) throws IOException {
        // The pairs form the body; status handling is shared with getStreamOrThrow.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }
        return getStreamOrThrow(httpClient.execute(post));
    }

    /**
     * Streams data as the raw request body (the arguments go in the query string) and reads a
     * JSON answer. When data is a DataDestinationNotifier, it is handed the request's output
     * stream before the copy starts.
     */
    public <T> T postFormAndStreamToJSON(String method, Class<T> ofClazz, InputStream data, Object... args) throws IOException {
        // Arguments go into the query string of the path, encoded by URIBuilder, because the body
        // carries the raw data.
        URIBuilder builder = new URIBuilder().setPath(method);
        for (int i = 0; i < args.length; i += 2) {
            builder.addParameter((String) args[i], String.valueOf(args[i+1]));
        }
        // Built without a length, so the size is unknown, the body is sent chunked and the entity
        // cannot be repeated: data is read once.
        InputStreamEntity entity = new InputStreamEntity(data, ContentType.APPLICATION_OCTET_STREAM) {
            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                // The notifier hook runs at the start of every write, before super.writeTo copies
                // data to outstream.
                if (data instanceof DataDestinationNotifier) {
                    ((DataDestinationNotifier) data).accept(outstream);
                }
                super.writeTo(outstream);
            }
        };
        HttpPost post;
        try {
            post = newAnyPost(builder.toString(), entity);
        } catch (Exception e1) {
            throw new IOException("Failed to create request", e1);
        }
        HttpResponse resp = httpClient.execute(post);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /**
     * Same checks as postFormToStream: 204 gives null after consuming, 200 gives the live entity,
     * and every other status throws. Here one finally covers both error branches.
     */
    private HttpEntity getStreamOrThrow(HttpResponse resp) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            EntityUtils.consume(resp.getEntity());
            return null;
        }
        if (code == 200) {
            return resp.getEntity();
        }
        try {
            if (resp.getEntity().getContentType().getValue().contains("application/json")) {
                logger.error("received error code " + code);
                APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
                throw new APIError.APIErrorException(apiError);
            } else {
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new IOException("Unknown error on command: " + s);
            }
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /* Delete requests */

    public <T> T delete(String method, Class<T> ofClazz, Object... args) throws IOException {
        // Arguments become query parameters on the DELETE path; the full path and query are logged
        // at info level.
        URIBuilder builder = new URIBuilder().setPath(method);
        for (int i = 0; i < args.length; i += 2) {
            builder.addParameter((String) args[i], String.valueOf(args[i+1]));
        }
        String pathAndQuery = builder.toString();
        logger.info("DELETE PATH " + pathAndQuery);
        HttpDelete pm;
        try {
            pm = newDelete(pathAndQuery);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }
        HttpResponse resp = httpClient.execute(pm);
        try {
            return handleJSONResp(resp, ofClazz);
        } finally {
            EntityUtils.consume(resp.getEntity());
        }
    }

    /* Remote futures */

    private static final long FUTURE_POLL_INTERVAL_MS = 1000;

    /**
     * Polls the remote future until it has a result or was aborted, and returns its last
     * response (an aborted future is returned as is and may carry no result). A failure of the
     * remote future comes back as an error of the update call. Log lines the future adds while
     * it runs are forwarded to logTailBuilder, each prefixed with logPrefix (both may be null).
     */
    public <T> FutureResponse<T> waitCompletion(FutureResponse<T> fr, TypeToken<FutureResponse<T>> clazz,
                                                SmartLogTailBuilder logTailBuilder, String logPrefix) throws IOException, InterruptedException {
        // Lines already in the initial response are forwarded before polling. The loop tests
        // before sleeping, so a future that is already finished or aborted returns without any
        // request.
        int forwardedLines = forwardLogLines(fr.log, 0, logTailBuilder, logPrefix);
        while (!fr.hasResult && !fr.aborted) {
            // Polls once per FUTURE_POLL_INTERVAL_MS (1000 ms); an interrupt during the sleep ends
            // the wait with InterruptedException.
            Thread.sleep(FUTURE_POLL_INTERVAL_MS);
            // Each update replaces fr, so the loop condition and the returned response always come
            // from the latest poll.
            fr = getFutureUpdate(fr.jobId, clazz);
            forwardedLines = forwardLogLines(fr.log, forwardedLines, logTailBuilder, logPrefix);
        }
        return fr;
    }

    /** Same, for a future whose result the caller does not read */
    @SuppressWarnings("unchecked")
    public <T> FutureResponse<T> waitCompletion(FutureResponse<T> fr) throws IOException, InterruptedException {
        // The result is parsed against Object rather than T, and the cast back only relabels the
        // type; no log forwarding is done.
        FutureResponse<?> last = waitCompletion((FutureResponse<Object>) fr, new TypeToken<FutureResponse<Object>>() {}, null, null);
        return (FutureResponse<T>) last;
    }

    /** Fetches the current state of a remote future, by default through the public API */
    protected <T> FutureResponse<T> getFutureUpdate(String jobId, TypeToken<FutureResponse<T>> clazz) throws IOException {
        // jobId is appended to the path as given, without encoding.
        return get("public/api/futures/" + jobId, clazz);
    }

    /** Appends the lines of the tail beyond the first alreadyForwarded ones; returns the new count */
    private static int forwardLogLines(SmartLogTail log, int alreadyForwarded, SmartLogTailBuilder logTailBuilder, String logPrefix) {
        // Counts only grow: a poll without a log, or with fewer total lines than already
        // forwarded, leaves the count as it was.
        if (log == null) {
            return alreadyForwarded;
        }
        if (logTailBuilder != null && log.totalLines > alreadyForwarded) {
            List<String> lines = log.getLines();
            int newLines = Math.min(log.totalLines - alreadyForwarded, lines.size());
            for (String line : lines.subList(lines.size() - newLines, lines.size())) {
                logTailBuilder.appendLine(logPrefix != null ? logPrefix + line : line);
            }
        }
        // The count advances even when logTailBuilder is null, so lines are not re-sent if
        // forwarding is switched on later.
        return Math.max(alreadyForwarded, log.totalLines);
    }

    /* Common response handling */
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        // Each JSON request method in this class parses through these overridable wrappers, so
        // overriding one changes the handling of every such call; the stream methods do their own
        // status checks.
        return HTTPClientUtils.handleJSONResp(resp, ofClazz);
    }

    public <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
        return HTTPClientUtils.handleJSONResp(resp, ofClazz);
    }

    /**
     * onError lets the caller choose the exception built from a failed response.
     */
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz, java.util.function.Function<HttpResponse, ? extends IOException> onError) throws IOException {
        return HTTPClientUtils.handleJSONResp(resp, ofClazz, onError);
    }

    /**
     * Used by every method here that returns text, including the error message of
     * getFormToInputStream.
     */
    public String handleStringResp(HttpResponse resp) throws IOException{
        return HTTPClientUtils.handleStringResp(resp);
    }

    /**
     * Set once by a constructor and shared by every request; close() shuts it down.
     */
    private CloseableHttpClient httpClient;
    /**
     * Holds the pool that every request draws from, capped at 10 connections by default.
     */
    private PoolingHttpClientConnectionManager connectionManager;
    /**
     * Initialised with the field, so it already exists when the constructor runs
     * configureHttpClientBuilder; a plain HashMap, shared by all requests.
     */
    private Map<String, String> additionalHeaders =  new HashMap<String, String>();
    /**
     * Static, so it is ready in init before any instance field is set.
     */
    private static Logger logger = Logger.getLogger("dku.api.client");

    /**
     * An input stream sent as a request body that wants to know the stream its data is written to
     * (for example to flush it): a streaming upload hands it the request's output stream before
     * copying.
     */
    public interface DataDestinationNotifier {
        /**
         * Called from the upload's writeTo with the request's output stream, before any data is
         * copied to it.
         */
        void accept(OutputStream destination);
    }

}
