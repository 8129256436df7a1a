/*
 * Static helpers for blocking HTTP calls through the shaded Apache HttpClient: a one-shot JSON
 * GET, a file download with progress, response interpreters, and builders for connection managers
 * and per-request configs. The GET and the download each build a fresh DefaultHttpClient, apply an
 * optional proxy, and shut its connection manager down in finally, wrapping any failure in an
 * IOException. The download first sends HEAD to learn the Content-Length, which decides whether
 * ProgressOutputStream reports a percentage or a byte count. DownloadAborter lets a registered
 * abort hook end the copy by closing the output. The handleJSONResp variants map 204 to null and
 * 200 to a parsed body; other statuses become exceptions, either built inline or produced by a
 * caller-supplied function such as handleAPIError.
 */
package com.daltetra.dip.util;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.HttpHost;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthScope;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpHead;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.config.Registry;
import com.daltetra.dss.shadelib.org.apache.http.config.RegistryBuilder;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContextBuilder;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContexts;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class HTTPClientUtils extends HTTPClientBaseUtils {

    /**
     * Parses the body into ofClass through handleJSONResp, so 204 yields null; any failure,
     * including an API error, reaches the caller wrapped in an IOException whose cause holds the
     * original.
     */
    public static <T> T getFromJSON_GET(String url, Class<T> ofClass, Map<String, String> specialHeaders, @Nullable ProxySettings proxySettings) throws IOException, APIError.APIErrorException {
        HttpGet get = new HttpGet(url);
        // A null header map is allowed; setHeader replaces any existing header of the same name.
        if (specialHeaders != null) {
            for (Map.Entry<String, String> specialHeader : specialHeaders.entrySet()) {
                get.setHeader(specialHeader.getKey(), specialHeader.getValue());
            }
        }

        DefaultHttpClient client = new DefaultHttpClient();
        setHttpClientProxy(client, proxySettings);

        try {
            HttpResponse resp = client.execute(get);
            try {
                return handleJSONResp(resp, ofClass);
            } finally {
                // Consuming the entity in finally releases the connection even when parsing
                // throws.
                EntityUtils.consume(resp.getEntity());
            }
        } catch (Exception e) {
            throw new IOException("Error while trying to GET url", e);
        } finally {
            // Each call owns its client, so its connections are shut down rather than reused.
            client.getConnectionManager().shutdown();
        }
    }

    private static void setHttpClientProxy(DefaultHttpClient client, @Nullable ProxySettings proxySettings) {
        // A proxy is used only when settings are given and hasProxy is true; credentials are added
        // only when the proxy also requires authentication.
        if (proxySettings != null && proxySettings.hasProxy()) {
            HttpHost proxyHost = new HttpHost(proxySettings.host, proxySettings.port);
            // This legacy parameter key sets the default route of the client through the proxy
            // host.
            client.getParams().setParameter("http.route.default-proxy", proxyHost);

            if (proxySettings.hasAuthentication()) {
                // The credentials are scoped to the proxy host and port, so they are offered only
                // to the proxy.
                client.getCredentialsProvider().setCredentials(
                        new AuthScope(proxyHost),
                        new UsernamePasswordCredentials(proxySettings.username, proxySettings.password)
                );
            }
        }
    }

    /**
     * Output stream wrapper that forwards every write and then reports progress for the bytes just
     * written.
     */
    private static class ProgressOutputStream extends OutputStream {
        private OutputStream underlying;
        private long count;
        private long expectedLength;

        public ProgressOutputStream(OutputStream underlying, long expectedLength) {
            this.underlying = underlying;
            this.expectedLength = expectedLength;
            this.count = 0L;
        }

        /**
         * With a known length the state is a percentage: 500 bytes of 2000 gives 100 * 500 / 2000
         * = 25.0; with length -1 the raw count of 500 is reported.
         */
        private void incrementCount(int amount) throws IOException {
            count += amount;
            try {
                if (expectedLength > 0) {
                    FutureProgress.updateState(100. * count / expectedLength);
                } else {
                    FutureProgress.updateState(count);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                this.close();
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            underlying.close();
        }

        @Override
        public void flush() throws IOException {
            underlying.flush();
        }

        @Override
        public void write(int b) throws IOException {
            underlying.write(b);
            incrementCount(1);
        }

        @Override
        public void write(byte[] b) throws IOException {
            underlying.write(b);
            // Counts the whole array, matching what the underlying write was given.
            incrementCount(b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            underlying.write(b, off, len);
            incrementCount(len);
        }
    }

    /**
     * Writes the GET body to target while reporting progress and honoring abort hooks; non-200
     * statuses and transport failures surface as an IOException.
     */
    public static void downloadToFile(String url, File target, Map<String, String> specialHeaders, @Nullable ProxySettings proxySettings) throws IOException, APIError.APIErrorException {
        HttpHead head = new HttpHead(url);
        HttpGet get = new HttpGet(url);
        if (specialHeaders != null) {
            for (Map.Entry<String, String> specialHeader : specialHeaders.entrySet()) {
                head.setHeader(specialHeader.getKey(), specialHeader.getValue());
                get.setHeader(specialHeader.getKey(), specialHeader.getValue());
            }
        }

        DefaultHttpClient client = new DefaultHttpClient();
        setHttpClientProxy(client, proxySettings);

        try {
            long expectedLength;
            try {
                HttpResponse headResp = client.execute(head);
                // Length is trusted only from a 200 HEAD reply carrying Content-Length; otherwise
                // -1 means unknown.
                if (headResp.getStatusLine().getStatusCode() == 200 && headResp.containsHeader("Content-Length")) {
                    expectedLength = Long.parseLong(headResp.getFirstHeader("Content-Length").getValue());
                } else {
                    expectedLength = -1L;
                }
            } catch (Exception e) {
                logger.info("HEAD request not supported, assuming unbounded content", e);
                expectedLength = -1L;
            }            
            HttpResponse resp = client.execute(get);
            try {
                int code = resp.getStatusLine().getStatusCode();

                if (code == 200) {
                    InputStream stream = resp.getEntity().getContent();
                    // Resources close in reverse order: the abort hook is popped, then the
                    // progress state, then the file stream. The progress bar runs to 100 with no
                    // unit when the length is known, or shows a byte size when it is not.
                    try (
                        OutputStream os = new ProgressOutputStream(new FileOutputStream(target), expectedLength);
                        FutureProgress.AutocloseableFutureProgressState __ = FutureProgress.pushAutoCloseableState("Downloading", expectedLength > 0 ? 100.0 : 0.0, expectedLength > 0 ? FutureProgressState.StateUnit.NONE : FutureProgressState.StateUnit.SIZE);
                        FutureAborter.AutoCloseableAbortHook ___ = FutureAborter.pushAutoCloseableHook(new DownloadAborter(os));
                    ) {
                        IOUtils.copy(stream, os);
                    }
                } else {
                    // The error body is read as text and carried in the exception message.
                    String s = IOUtils.toString(resp.getEntity().getContent(), "utf8");
                    throw new IOException("Unknown error while GETting: " + s);
                }
            } catch (Exception e) {
                // Aborting the GET drops its connection before the exception is rethrown and then
                // wrapped below.
                get.abort();
                throw e;
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        } catch (Exception e) {
            throw new IOException("Error while trying to downlod URL", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Abort hook: closing the file stream makes the next write inside the copy fail, which ends
     * the download; close errors are swallowed.
     */
    private static class DownloadAborter implements Runnable {
        private OutputStream os;

        public DownloadAborter(OutputStream os) {
            this.os = os;
        }

        @Override
        public void run() {
            try {
                os.close();
            } catch (IOException e) {}
        }
    }

    /**
     * Private constructor; the class holds only static members.
     */
    private HTTPClientUtils() {}

    /**
     * 204 gives null and 200 gives the body parsed into ofClazz; otherwise a JSON content type
     * yields an APIErrorException from the body, and any other type yields an IOException with the
     * code and body text. The entity is not consumed here.
     */
    public static <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        int code = resp.getStatusLine().getStatusCode();

        if (code == 204) {
            return null;
        } else if (code == 200) {
            return JSON.parse(resp.getEntity().getContent(), ofClazz);
        } else if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
            logger.warn("Got response code " + code);
            APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
            throw new APIError.APIErrorException(apiError);
        } else {
            logger.warn("Got response code " + code);
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new IOException("Unknown error on command (HTTP code:" + code + "):" + s);
        }
    }

    /**
     * Same status handling for generic types, but without logging and without the HTTP code in the
     * fallback message.
     */
    public static <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
        int code = resp.getStatusLine().getStatusCode();

        if (code == 204) {
            return null;
        } else if (code == 200) {
            return JSON.parse(resp.getEntity().getContent(), ofClazz);
        } else if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
            APIError apiError = JSON.parse(resp.getEntity().getContent(), APIError.class);
            throw new APIError.APIErrorException(apiError);
        } else {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new IOException("Unknown error on command: " + s);
        }
    }

    /**
     * 204 gives null and 200 gives the parsed body; any other status throws the exception that
     * onError builds from the response. The entity is not consumed here.
     */
    public static <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz, Function<HttpResponse, ? extends IOException> onError) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null;
        } else if (code == 200) {
            return JSON.parse(resp.getEntity().getContent(), ofClazz);
        }
        throw onError.apply(resp);
    }

    /**
     * Generic-type form of the onError variant: 204 gives null, 200 the parsed body, and any other
     * status the exception onError returns.
     */
    public static <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz, Function<HttpResponse, ? extends IOException> onError) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null;
        } else if (code == 200) {
            return JSON.parse(resp.getEntity().getContent(), ofClazz);
        }
        throw onError.apply(resp);
    }

    /**
     * The exception for an error response, as handleJSONResp(resp, Class) throws it: an
     * APIErrorException for a JSON body, else an IOException carrying the body text.
     */
    public static IOException handleAPIError(HttpResponse resp) {
        int code = resp.getStatusLine().getStatusCode();
        logger.warn("Got response code " + code);
        // An IOException raised while reading the body is returned instead of thrown, so the
        // caller still has an exception to throw.
        try {
            if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
                return new APIError.APIErrorException(JSON.parse(resp.getEntity().getContent(), APIError.class));
            }
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            return new IOException("Unknown error on command (HTTP code:" + code + "):" + s);
        } catch (IOException e) {
            return e;
        }
    }

    /**
     * Returns the body as UTF-8 text on 200 and null on 204; an error status never returns
     * normally.
     */
    public static String handleStringResp(HttpResponse resp) throws IOException {
        int code = resp.getStatusLine().getStatusCode();

        if (code == 204) {
            return null;
        } else if (code == 200) {
            return IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        } else if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().contains("application/json")) {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            JsonObject jsonObject = JSON.parse(s, JsonObject.class);
            if (jsonObject != null) {
                // An object with exactly the keys error and message is flattened, so
                // {"error":"NotFound","message":"no item"} gives the detail "NotFound: no item"
                // under "API call failed".
                if (jsonObject.entrySet().size() == 2 && jsonObject.has("error") && jsonObject.has("message")) {
                    APIError apiErr = new APIError("API call failed", jsonObject.get("error").getAsString() + ": " + jsonObject.get("message").getAsString());
                    throw new APIError.APIErrorException(apiErr);
                } else {
                    // Any other JSON object is re-serialized and parsed as an APIError.
                    APIError apiErr = JSON.parse(JSON.json(jsonObject), APIError.class);
                    throw new APIError.APIErrorException(apiErr);
                }
            } else {
                // A null parse result, for example from an empty body, ends in an IOException that
                // carries the raw text.
                throw new IOException("Call failed - could not get error details: " + s);
            }
        } else {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new IOException("Unknown error on command: " + s);
        }
    }

    /**
     * Log4j logger shared by all static methods for warnings about response codes and unsupported
     * HEAD requests.
     */
    private static Logger logger = Logger.getLogger("dip.http.utils");

    /**
     * Connection manager whose HTTPS connections trust the given PEM certificate(s) when one is
     * given, or any certificate (and host name) when trustAllSSLCertificates is set; with neither,
     * the JVM defaults apply.
     */
    public static PoolingHttpClientConnectionManager buildPoolingHttpClientConnectionManager(@Nullable String serverCertPEM, boolean trustAllSSLCertificates) {
        // With no certificate and no trust-all flag, a default manager is returned and the JVM
        // trust settings apply.
        if (serverCertPEM == null && !trustAllSSLCertificates) {
            return new PoolingHttpClientConnectionManager();
        }
        try {
            SSLContextBuilder sslContextBuilder = SSLContexts.custom();
            if (trustAllSSLCertificates) {
                // The trust strategy accepts every certificate chain.
                sslContextBuilder.loadTrustMaterial(null, (chain, authType) -> true);
            } else {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null arguments initializes an empty store before the given
                // certificates are added.
                trustStore.load(null, null);
                int i = 0;
                // A PEM bundle may hold several certificates; they get the aliases server-cert-0,
                // server-cert-1 and so on.
                for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(serverCertPEM.getBytes(StandardCharsets.UTF_8)))) {
                    trustStore.setCertificateEntry("server-cert-" + (i++), cert);
                }
                sslContextBuilder.loadTrustMaterial(trustStore, null);
            }
            // Host name checks are turned off only in trust-all mode; a given certificate still
            // keeps the default verifier.
            SSLConnectionSocketFactory sslSocketFactory = trustAllSSLCertificates
                    ? new SSLConnectionSocketFactory(sslContextBuilder.build(), NoopHostnameVerifier.INSTANCE)
                    : new SSLConnectionSocketFactory(sslContextBuilder.build());
            // Plain http keeps the default socket factory; only https uses the custom trust.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", sslSocketFactory)
                    .build();
            return new PoolingHttpClientConnectionManager(registry);
        } catch (Exception e) {
            // Any setup error, such as unparsable PEM text, becomes unchecked.
            throw new RuntimeException("Failed to set up the SSL trust of the HTTP client", e);
        }
    }

    /**
     * Gives the request its own config: a copy of defaultConfig (the client defaults when null)
     * changed by configurer.
     */
    public static void configureRequest(HttpRequestBase req, @Nullable RequestConfig defaultConfig, Consumer<RequestConfig.Builder> configurer) {
        // Copying means defaultConfig itself is never modified by configurer.
        RequestConfig.Builder builder = defaultConfig != null ? RequestConfig.copy(defaultConfig) : RequestConfig.custom();
        configurer.accept(builder);
        req.setConfig(builder.build());
    }
}
