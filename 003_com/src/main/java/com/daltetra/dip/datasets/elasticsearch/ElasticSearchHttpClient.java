/*
 * Wraps an Apache HTTP client so every Elasticsearch request carries a fixed set of headers, plus
 * an optional credential header from a refresher and an optional signature from a signer. The
 * plain execute applies the headers and the signing. The checked execute also logs requests at
 * debug level and checks the status against 200 and any extra allowed codes. It retries once after
 * a 401 with regenerated headers, and it consumes the response body when asked or on failure.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntityEnclosingRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ElasticSearchHttpClient implements AutoCloseable {

    private final DefaultHttpClient client;
    private final List<Header> originalHeaders;
    /**
     * The current headers: the original list plus, when there is a refresher, one freshly obtained
     * credential header.
     */
    private Header[] headers;

    private final CredentialsRefresher refresher;
    private final RequestSigner signer;

    public ElasticSearchHttpClient(DefaultHttpClient client, List<Header> headers, CredentialsRefresher refresher,
            RequestSigner signer) {
        this.client = client;
        this.originalHeaders = headers;
        this.refresher = refresher;
        this.signer = signer;
        regenerateHeaders();
    }

    /**
     * Copies the original list before adding to it, so credential headers never pile up across
     * refreshes.
     */
    private void regenerateHeaders() {
        if (refresher == null) {
            this.headers = originalHeaders.toArray(new Header[0]);
        } else {
            List<Header> headerCopy = new ArrayList<>(originalHeaders);
            headerCopy.add(refresher.refresh());
            this.headers = headerCopy.toArray(new Header[0]);
        }
    }

    @Override
    public void close() {
        client.close();
    }

    public HttpResponse execute(HttpUriRequest req) throws IOException {
        // setHeaders replaces any headers already on the request, and signing comes afterwards so
        // the signature sees the final headers.
        req.setHeaders(headers);
        if (signer != null) {
            signer.sign(req);
        }
        return client.execute(req);
    }

    public HttpResponse execute(HttpUriRequest req, boolean consume, String errorPrefix, int ... okStatusCodes)
            throws IOException {
        // Starts with the client's own refresher, which allows one retry after a 401.
        return execute(req, consume, errorPrefix, refresher, okStatusCodes);
    }

    private HttpResponse execute(HttpUriRequest req, boolean consume, String errorPrefix,
            CredentialsRefresher refresher, int ... okStatusCodes)
            throws IOException {
        if( logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(req.getMethod() + " "+req.getURI());
            // Bodies of _bulk requests are not logged; other string bodies are appended after " <
            // ".
            if (req instanceof HttpEntityEnclosingRequest && !req.getURI().getPath().endsWith("_bulk")) {
                // avoid logging bulks
                HttpEntity entity = ((HttpEntityEnclosingRequest)req).getEntity();
                if (entity instanceof StringEntity) {
                    sb.append(" < ").append(IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8));
                }
            }
            logger.debug(sb.toString());
        }

        HttpResponse resp = execute(req);
        int statusCode = resp.getStatusLine().getStatusCode();
        boolean ok = (statusCode == 200);
        try {
            // The retry passes a null refresher, so a second 401 is not retried and goes through
            // the normal status check.
            if (statusCode == 401 && refresher != null) {
                logger.info("Received a 401 once. Refreshing credentials and retry the request one more time");
                regenerateHeaders();
                EntityUtils.consumeQuietly(resp.getEntity());
                // The recursive call's result is returned, and this frame's finally still consumes
                // the first response because ok is false.
                return execute(req, consume, errorPrefix, null, okStatusCodes);
            }
            // A status other than 200 is accepted only if it is listed in okStatusCodes; for
            // example, passing 404 returns a 404 reply instead of throwing.
            if(!ok) {
                for(int sc : okStatusCodes) {
                    if (sc == statusCode) {
                        ok = true;
                        break;
                    }
                }
                if(!ok) {
                // The body is read into the exception message before finally consumes it.
                throw new IOException(errorPrefix + " (HTTP code " + statusCode + ")\n" + ElasticSearchUtils.tryToGetString(resp.getEntity().getContent()));
                }
            }
            return resp;
        } finally {
            // With consume false and an accepted status, the entity stays open and the caller must
            // consume it.
            if (consume || !ok) {
                EntityUtils.consume(resp.getEntity());
            }
        }
    }

    private static final Logger logger = Logger.getLogger("dku.elasticsearch");

    public interface CredentialsRefresher {
        Header refresh();
    }

    public interface RequestSigner {
        void sign(HttpUriRequest req) throws IOException;
    }

}
