package com.daltetra.common.rpc;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.JSON;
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

public abstract class InternalAPIClient implements AutoCloseable {

    protected String baseURI;

    /** Create a new internal API client using the given base URI */
    protected InternalAPIClient(final String baseURI, boolean trustAllSSLCertificates) {
        this.baseURI = baseURI;
        RequestConfig config = RequestConfig.custom().setSocketTimeout(getSocketTimeout())
                .setConnectTimeout(getConnectTimeout()).build();
        HttpClientBuilder builder = HttpClients.custom();
        PoolingHttpClientConnectionManager cm;
        if (trustAllSSLCertificates) {
            logger.info("Enabling trust of all certificates");
            try {
                SSLContext sslContext = SSLContexts.custom()
                    .loadTrustMaterial(new TrustStrategy() {
                    @Override
                    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        return true;
                    }
                }).build();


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
            cm = new PoolingHttpClientConnectionManager();
        }

        builder
            .setConnectionManager(cm)
            .setDefaultRequestConfig(config);
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);

        this.httpClient = builder.build();
    }

    @Override
    public void close() {
        try {
            httpClient.close();
        } catch (Exception e) {
            logger.warn("Failed to close API client", e);
        }
    }

    protected abstract HttpGet newGet(String queryPath) throws Exception;

    protected abstract HttpPost newPost(String queryPath) throws Exception;

    protected abstract HttpPut newPut(String queryPath) throws Exception;

    protected abstract HttpDelete newDelete(String queryPath) throws Exception;

    protected void setAdditionalHeadersInRequest(HttpRequestBase req) {
        for (Map.Entry<String, String> e : additionalHeaders.entrySet()) {
            req.addHeader(e.getKey(), e.getValue());
        }
    }

    public void addHeader(String key, String value) {
        additionalHeaders.put(key, value);
    }

    protected int getConnectTimeout() {
        return 0;
    }

    protected int getSocketTimeout() {
        return 0;
    }

    protected HttpPost newJSONPost(String method, Object arg) throws Exception {
        HttpPost post = newPost(method);
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new StringEntity(JSON.json(arg), StandardCharsets.UTF_8));
        return post;
    }

    protected HttpPost newJSONPost(String method, int timeout, Object arg) throws Exception {
        HttpPost post = newPost(method);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
        post.setEntity(new StringEntity(JSON.json(arg), StandardCharsets.UTF_8));
        return post;
    }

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
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for (int i = 0; i < args.length; i += 2) {
            nvps.add(new BasicNameValuePair((String) args[i], String.valueOf(args[i+1])));
        }

        HttpGet get;
        try {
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

    /* Posting objects */

    public <T> T postObject(String method, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPost pm;
        try {
            pm = newJSONPost(method, arg);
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

    /* Posting forms */

    /** Emit a POST request with standard HTTP form encoding */
    public <T> T postFormToJSON(String method, Class<T> ofClazz, Object... args) throws IOException {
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

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, File file, String filename, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY, filename));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);

    }
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, InputStream file, String filename, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new InputStreamBody(file, ContentType.DEFAULT_BINARY, filename));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, byte[] file, String filename, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new ByteArrayBody(file, ContentType.DEFAULT_BINARY, filename));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    private <T> T postFormAndMultipartToJSON(String method, Class<T> ofClazz, MultipartEntityBuilder builder, Object... args) throws IOException, ClientProtocolException {
        logger.info("postFormAndMultiPart");
        logger.info("ARGS " + StringUtils.join(args));

        for (int i = 0; i < args.length; i += 2) {
            builder.addPart((String) args[i], new StringBody(String.valueOf(args[i+1]), ContentType.MULTIPART_FORM_DATA));
        }
        HttpPost post;
        try {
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

    /** Posting any entity and getting expected JSON in return */
    public <T> T postAnyToJSON(String method, Class<T> ofClazz, HttpEntity entity) throws IOException {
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
        EntityAndRequest entityAndRequest = postJSONToStreamAndRequest(method, arg);
        // Empty content
        if (entityAndRequest == null) {
            return null;
        }
        return entityAndRequest.entity;
    }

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
        if (code == 200) {
            // Ok, got an entity stream
            return new EntityAndRequest(resp.getEntity(), pm);
        } else {
            // Got error
            if (resp.getEntity().getContentType().getValue().contains("application/json")) {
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

    /* Delete requests */

    public <T> T delete(String method, Class<T> ofClazz, Object... args) throws IOException {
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

    /* Common response handling */
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        return HTTPClientUtils.handleJSONResp(resp, ofClazz);
    }

    public <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
        return HTTPClientUtils.handleJSONResp(resp, ofClazz);
    }

    public String handleStringResp(HttpResponse resp) throws IOException{
        return HTTPClientUtils.handleStringResp(resp);
    }

    private CloseableHttpClient httpClient;
    private Map<String, String> additionalHeaders =  new HashMap<String, String>();
    private static Logger logger = Logger.getLogger("dku.api.client");
}
