/*
 * Exposes HTTP(S) URLs as a read-only file system. Paths are joined to a base URL, or taken as
 * full URLs when there is no base. Existence, size and modification time come from the headers of
 * a HEAD request, which can be retried as a GET. Content is read through a GET whose body becomes
 * an enriched input stream. Header lookups share one pooled client built in the constructor and
 * released by close, while each read builds its own client that its stream shuts down;
 * enumerateRecursive returns at most one path, and stat is built on it.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.input.stream.AutoEnrichedInputStream;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DefaultRedirectStrategyWithIPBlacklist;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpHead;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.conn.ConnectionReleaseTrigger;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.impl.cookie.DateParseException;
import com.daltetra.dss.shadelib.org.apache.http.impl.cookie.DateUtils;
import com.google.common.collect.Maps;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Every write, delete, move and timestamp change below throws UnsupportedOperationException, so
 * only lookups and reads work.
 */
public class HTTPFSProvider implements FSProvider {
    /**
     * Pooled client used by browse, enumerateRecursive and stat through
     * getResponseForHeadersWithHEADorGET; read never uses it.
     */
    final DefaultHttpClient httpClient;
    /**
     * Base URL with trailing slashes stripped by cleanBase; when empty, getPath treats each path
     * as a URL of its own.
     */
    final String base;
    final ProxySettings proxySettings;
    final AuthCtx authCtx;
    /**
     * When set, a 404 on a header lookup yields a null response, read as "does not exist", instead
     * of an error; read always passes can404 false, so a 404 there still throws.
     */
    final boolean consider404AsEmpty;
    final boolean fallbackHeadToGet;
    final boolean trustAnySSLCertificate;

    /**
     * Result holds a path list, an error, or neither; the no-argument form is what a 404 taken as
     * empty turns into.
     */
    static class HTTPFSEnumerationResult extends AbstractFSEnumerationResult {
        public HTTPFSEnumerationResult() {
            super();
        }

        public HTTPFSEnumerationResult(FSPath... paths) {
            super(Arrays.asList(paths));
        }

        public HTTPFSEnumerationResult(Throwable error) {
            super(error);
        }

        private static HTTPFSEnumerationResult fromError(Throwable error) {
            return new HTTPFSEnumerationResult(error);
        }

        private static HTTPFSEnumerationResult fromPaths(FSPath... paths) {
            return new HTTPFSEnumerationResult(paths);
        }

        private static HTTPFSEnumerationResult fromNonExistingURI() {
            return new HTTPFSEnumerationResult();
        }
    }

    /**
     * Stream over a GET response body that owns the client the response came from, so closing the
     * stream is what releases that client.
     */
    public static class HTTPEnrichedInputStream extends AutoEnrichedInputStream {
        private final HttpResponse response;
        private final DefaultHttpClient httpClient;

        public HTTPEnrichedInputStream(HttpResponse response, String pathWithinProvider, String uri, DefaultHttpClient httpClient) {
            // The length is the entity's content length, which the HTTP library reports as
            // negative when the server sends none; the file name is derived from both the URI and
            // the response.
            super(response.getEntity().getContentLength(), pathWithinProvider, HTTPClientUtils.getFileName(uri, response, true), uri);
            this.response = response;
            this.httpClient = httpClient;
        }

        @Override
        protected InputStream getBasicInputStream() throws IOException {
            InputStream in = response.getEntity().getContent();
            return new FilterInputStream(in) {
                private boolean closed = false;

                @Override
                public void close() throws IOException {
                    try {
                        // Aborting drops any unread body instead of draining it; the closed flag
                        // keeps a second close from aborting again.
                        if (!closed && in instanceof ConnectionReleaseTrigger) {
                            ((ConnectionReleaseTrigger) in).abortConnection();
                            closed = true;
                        }
                        super.close();
                    } catch (IOException e) {
                        // Close errors are only logged, and the finally block still shuts the
                        // client's connection manager down, so the per-read client does not
                        // outlive its stream.
                        HTTPFSProvider.logger.error("Error closing input stream", e);
                    } finally {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            };
        }

        @Override
        protected InputStream getBasicHeadInputStream(long size) throws IOException {
            return getBasicInputStream();
        }
    }

    /**
     * The pool allows 100 connections in total and 100 per route; with trustAnySSLCertificate the
     * pool is built on the scheme registry from ConnectionUtils.getNonValidatingSchemeRegistry.
     */
    public HTTPFSProvider(AuthCtx authCtx, String base, boolean consider404AsEmpty, boolean fallbackHeadToGet, boolean trustAnySSLCertificate, ProxySettings proxySettings) {
        this.authCtx = authCtx;
        this.consider404AsEmpty = consider404AsEmpty;
        this.fallbackHeadToGet = fallbackHeadToGet;
        this.trustAnySSLCertificate = trustAnySSLCertificate;
        this.base = cleanBase(base);
        this.proxySettings = proxySettings;
        PoolingClientConnectionManager connectionManager;
        if (this.trustAnySSLCertificate) {
            connectionManager = new PoolingClientConnectionManager(ConnectionUtils.getNonValidatingSchemeRegistry());
        } else {
            connectionManager = new PoolingClientConnectionManager();
        }
        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(100);
        this.httpClient = new DefaultHttpClient(connectionManager);
        // Proxy settings and the redirect strategy must be set on the shared client before any
        // request; read repeats both steps for its own client.
        ProxyUtils.applyProxySettings(proxySettings, httpClient);
        httpClient.setRedirectStrategy(new DefaultRedirectStrategyWithIPBlacklist(proxySettings));
    }

    private String cleanBase(String base) {
        if (base == null) {
            base = "";
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    @Override
    public Map<String, String> getAccessInfo(boolean withSensitiveInfo) throws IOException, DKUSecurityException {
        Map<String, String> ret = Maps.newHashMap();
        ret.put("base", base);
        if (withSensitiveInfo) {
            ProxyUtils.applyProxySettings(proxySettings, ret);
        }
        return ret;
    }

    @Override
    public FSBrowsePath browse(String path, FSBrowseStrategy strategy) throws IOException {
        FSBrowsePath ret = new FSBrowsePath();
        // Directory browsing returns an empty result without any request.
        if (strategy == FSBrowseStrategy.DIRECTORY) {
            return ret;
        }

        String lsPath = path.startsWith("/") ? path : "/" + path;
        String uri = getPath(lsPath);

        ret.fullPath = lsPath;
        ret.directory = false;
        // Splitting on runs of slashes, "/a//b/c.csv" yields "", "a", "b", "c.csv"; empty chunks
        // are skipped and name ends up built from the last chunk.
        for (String chunk : path.split("/+")) {
            if (chunk.length() > 0) {
                ret.pathElts.add(chunk);
                ret.name = HTTPClientUtils.makeFileNameFromChunk(chunk);
            }
        }

        // A null response only comes from a 404 with consider404AsEmpty; other failures are thrown
        // as exceptions.
        HttpResponse response = getResponseForHeadersWithHEADorGET(uri);
        if (response == null) {
            ret.exists = false;
        } else {
            ret.exists = true;
            ret.size = tryGetSizeFromHeaders(response);
            ret.lastModified = tryGetLastModifiedFromHeaders(response);
        }
        return ret;
    }

    /**
     * Returns -1 when Content-Length is absent or not a number.
     */
    private long tryGetSizeFromHeaders(HttpResponse response) {
        long size = -1;
        Header sizeHeader = response.getLastHeader("Content-Length");
        if (sizeHeader != null) {
            try {
                size = Long.parseLong(sizeHeader.getValue());
            } catch (NumberFormatException e) {}
        }
        return size;
    }

    /**
     * Returns epoch milliseconds, or -1 when Last-Modified is absent or cannot be parsed.
     */
    private long tryGetLastModifiedFromHeaders(HttpResponse response) {
        Date lastModified = null;
        Header lastModifiedHeader = response.getLastHeader("Last-Modified");
        if (lastModifiedHeader != null) {
            try {
                lastModified = DateUtils.parseDate(lastModifiedHeader.getValue());
            } catch (DateParseException e) {
                lastModified = null;
            }
        }
        return lastModified == null ? -1 : lastModified.getTime();
    }

    private HttpResponse getResponseForHeadersWithHEADorGET(String uri) throws IOException {
        // The URI is checked with validateUriNotBlacklisted before the HEAD and any GET fallback
        // is sent.
        IPBlacklistVerifier.validateUriNotBlacklisted(uri, proxySettings);
        try {
            return execute(new HttpHead(uri), httpClient, true);
        } catch (HTTPSourceException e) {
            // Only HTTPSourceException, raised by execute for a status outside its accepted set,
            // reaches this fallback; other errors from the HEAD propagate unchanged.
            if (fallbackHeadToGet) {
                logger.warn("HEAD method not working, trying GET", e);
                HttpGet get = new HttpGet(uri);
                get.addHeader("Content-Range", "bytes=0-0");
                // can404 is true here as well, so with consider404AsEmpty a 404 on the GET also
                // returns null.
                HttpResponse response = execute(get, httpClient, true);
                // Only the headers of the full 200 answer are used (its Content-Length is the
                // size); aborting releases the connection without reading the body.
                get.abort();
                return response;
            } else {
                throw e;
            }
        }
    }

    @Override
    public HTTPFSEnumerationResult enumerateRecursive(String path, FSEnumerationSettings enumerationSettings) {
        String uri = getPath(path);
        logger.info("Enumerate HTTP URI: " + uri);
        HttpResponse response;
        try {
            response = getResponseForHeadersWithHEADorGET(uri);
        } catch (IOException e) {
            logger.error("Enumeration failed", e);
            return HTTPFSEnumerationResult.fromError(e);
        }
        if (response == null) {
            logger.info("Response null, non existing URI");
            return HTTPFSEnumerationResult.fromNonExistingURI();
        }
        long lastModified = tryGetLastModifiedFromHeaders(response);
        long size = tryGetSizeFromHeaders(response);
        // The stored path is normalised to start with a slash, e.g. "data/f.csv" becomes
        // "/data/f.csv".
        return HTTPFSEnumerationResult.fromPaths(new FSPath(path.startsWith("/") ? path : "/" + path, size, lastModified));
    }

    @Override
    public FSPathOrDirectory stat(String path) throws IOException {
        // An error result can only hold the IOException caught in enumerateRecursive, so the cast
        // holds; a missing URI ends in one of the null returns below.
        HTTPFSEnumerationResult res = enumerateRecursive(path, new FSEnumerationSettings());
        if (!res.isSuccessful()) {
            if (res.getError() != null) {
                throw (IOException) res.getError();
            } else {
                return null;
            }
        }

        if (res.getPaths() == null)
            return null;

        Iterator<FSPath> pathIterator = res.getPaths().iterator();

        if (!pathIterator.hasNext())
            return null;

        FSPath resPath = pathIterator.next();
        // HTTP paths are always reported as files, never directories.
        return new FSPathOrDirectory(resPath.path(), resPath.getSize(), resPath.getLastModified(), false);
    }

    @Override
    public HTTPEnrichedInputStream read(String path) throws CodedIOException {
        String uri = getPath(path);

        // A fresh client per read, non-validating when trustAnySSLCertificate is set, because the
        // returned stream shuts its client down on close.
        DefaultHttpClient client = trustAnySSLCertificate ? ConnectionUtils.newNonValidatingHttpClient() : new DefaultHttpClient();
        ProxyUtils.applyProxySettings(proxySettings, client);
        client.setRedirectStrategy(new DefaultRedirectStrategyWithIPBlacklist(proxySettings));

        // Until the stream exists the client belongs to this method: if the blacklist check, the
        // request or the stream constructor throws, the finally block shuts the client down; on
        // success, ownership passes to the stream.
        boolean opened = false;
        try {
            IPBlacklistVerifier.validateUriNotBlacklisted(uri, proxySettings);
            HttpResponse response = execute(new HttpGet(uri), client, false);
            HTTPEnrichedInputStream ret = new HTTPEnrichedInputStream(response, path, uri, client);
            opened = true;
            return ret;
        } finally {
            if (!opened) {
                client.getConnectionManager().shutdown();
            }
        }
    }

    private String getPath(String path) {
        if (base.isEmpty()) {
            return path.matches("(?i)https?://.+") ? path : (path.startsWith("//") ? "http:" : "http://") + path;
        } else {
            return base + (path.startsWith("/") ? path : "/" + path);
        }
    }

    /**
     * Sends the request and maps the outcome: an accepted status returns the response, a 404
     * allowed by both flags returns null, and any other status or transport failure throws.
     */
    private HttpResponse execute(HttpUriRequest request, HttpClient client, boolean can404) throws CodedIOException {
        HttpResponse response;
        try {
            response = client.execute(request);
        } catch (IOException e) {
            // Unreachable or unresolvable hosts get the connection-failed code with host and port;
            // the port shows as -1 when the URI has none.
            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_HTTP_CONNECTION_FAILED,
                        "Connection to " + request.getURI().getHost() + ":" + request.getURI().getPort() + " failed: " + ExceptionUtils.getMessageWithCauses(e));
            } else {
                throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_HTTP_REQUEST_FAILED,
                        request.getMethod() + " request to " + request.getURI() + " failed: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        logger.debug("HTTP response code: " + response.getStatusLine().getStatusCode());
        switch (response.getStatusLine().getStatusCode()) {

            case 200: // OK GET
            case 204: // no content HEAD
            case 301: // redirection
            case 302: // redirection
            case 304: // redirection
                return response;
            case 404:
                // Without both flags the 404 falls through into default and is thrown like any
                // other status.
                if (consider404AsEmpty && can404)
                    return null;
            default:
                // Aborting before throwing releases the connection held by the rejected response.
                request.abort();
                throw new HTTPSourceException(response.getStatusLine());
        }
    }

    // *** Write

    @Override
    public OutputStream write(String path) throws IOException {
        // Read-only provider: this and the other mutating operations below always throw.
        throw new UnsupportedOperationException("Write on HTTP is not supported");
    }

    @Override
    public void setLastModified(String path, long lastModified) throws IOException {
        throw new UnsupportedOperationException("Set last modified on HTTP is not supported");
    }

    @Override
    public void deleteRecursive(String path) throws IOException {
        throw new UnsupportedOperationException("Write on HTTP is not supported");
    }

    @Override
    public boolean deleteFile(String path) throws IOException {
        throw new UnsupportedOperationException("Write on HTTP is not supported");
    }

    @Override
    public boolean deleteDirectory(String path) throws IOException {
        throw new UnsupportedOperationException("Write on HTTP is not supported");
    }

    @Override
    public void moveDirectory(String from, String to) throws IOException {
        throw new UnsupportedOperationException("Write on HTTP is not supported");
    }

    @Override
    public void moveFile(String path, String newName) throws IOException {
        throw new UnsupportedOperationException("Write on HTTP is not supported");
    }

    // *** Misc

    @Override
    public void close() throws IOException {
        // Shuts down only the shared pool; streams from read keep working because each owns its
        // own client.
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Shared by the nested stream class to log errors raised while closing.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.fsproviders.http");
}
