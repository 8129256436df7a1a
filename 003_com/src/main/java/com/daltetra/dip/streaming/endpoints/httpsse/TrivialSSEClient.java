/*
 * Opens a streaming HTTP GET to an SSE URL and reads events from the body with SSEDecoder. init
 * builds the HTTP client and sends the request with custom headers and an optional Last-Event-ID.
 * It fails on any status other than 200. next reads one event, and close releases the request,
 * decoder, response and client. run ties these steps into a push loop, and interrupt stops that
 * loop between events.
 */
package com.daltetra.dip.streaming.endpoints.httpsse;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.http.ConnectionClosedException;
import com.daltetra.dss.shadelib.org.apache.http.client.RedirectStrategy;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TrivialSSEClient {
    private final String url;
    private final List<SimpleKeyValue> headers;
    private final RedirectStrategy redirectStrategy;
    
    /**
     * Volatile because interrupt is called from another thread while run is looping.
     */
    private volatile boolean interrupted;
    
    private CloseableHttpClient client;
    private HttpGet get;
    private CloseableHttpResponse resp;
    private SSEDecoder decoder;
    
    public TrivialSSEClient(String url, List<SimpleKeyValue> headers) {
        this(url, headers, null);
    }

    public TrivialSSEClient(String url, List<SimpleKeyValue> headers, RedirectStrategy redirectStrategy) {
        this.url = url;
        this.headers = headers;
        this.redirectStrategy = redirectStrategy;
    }
    
    /**
     * Does not unblock a read already in progress, since the flags are checked only between events
     * and lines. close aborts the request and so ends such a read.
     */
    public void interrupt() {
        interrupted = true;
        if (decoder != null) {
            decoder.interrupt();
        }
    }
    
    public void init(String previousState) throws IOException {
        try {
            HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();
            httpClientBuilder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
            if (redirectStrategy != null) {
                httpClientBuilder.setRedirectStrategy(redirectStrategy);
            }
            this.client = httpClientBuilder.build();
            this.get = new HttpGet(url);
            get.addHeader("Accept", "text/event-stream");
            // headers must not be null. Entries with blank keys are skipped, and null or empty
            // values are sent as empty strings.
            for (SimpleKeyValue header : headers) {
                if (StringUtils.isNotBlank(header.key)) {
                    get.addHeader(header.key, StringUtils.defaultIfEmpty(header.value, ""));
                }
            }
            // resume from stop
            if (StringUtils.isNotBlank(previousState)) {
                // Standard SSE header naming the last event received, so the server can continue
                // after it.
                get.addHeader("Last-Event-ID", previousState);
            }
            resp = client.execute(get);
            
            // Any other status, including other 2xx codes, is treated as a failure.
            if (resp.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Request failed: " + resp.getStatusLine().getStatusCode());
            }
            
            this.decoder = new SSEDecoder(resp.getEntity().getContent());
        } catch (Exception e) {
            logger.error("Failed to init httpsseclient", e);
            try {
                close();
            } catch (IOException ce) {
                e.addSuppressed(ce);
            }
            throw e;
        }
    }
    
    public void close() throws IOException {
        IOException last = null;

        if (get != null) {
            // Aborting first cuts off any read in progress on the connection, so the closes below
            // do not wait on the network.
            get.abort();
        }

        if (decoder != null) {
            try {
                decoder.close();
            } catch (IOException e) {
                logger.warn("Failed to close httpsse client", e);
                // Each resource is closed even if an earlier one failed. The last IOException is
                // thrown only after all have been tried.
                last = e;
            }
        }
        if (resp != null) {
            try {
                resp.close();
            } catch (ConnectionClosedException e) {
                logger.info("Connection is closed");
            } catch (IOException e) {
                logger.warn("Failed to close httpsse client", e);
                last = e;
            }
        }
        if (client != null) {
            try {
                client.close();
            } catch (ConnectionClosedException e) {
                logger.info("Connection is closed");
            } catch (IOException e) {
                logger.warn("Failed to close httpsse client", e);
                last = e;
            }
        }

        if (last != null) {
            throw last;
        }
    }

    public SSEDecoder.HTTPSSEEvent next() throws IOException {
        // Valid only after a successful init; before that, decoder is null.
        return decoder.next();
    }

    public interface EventSourceConsumer {
        void process(SSEDecoder.HTTPSSEEvent evt) throws Exception;
    }
    
    /**
     * Exceptions from next or from the consumer end the loop, and close still runs. If init fails,
     * it has already closed its own resources.
     */
    public void run(String previousState, EventSourceConsumer consumer) throws Exception {
        init(previousState);
        
        try {
            while (!interrupted) {
                SSEDecoder.HTTPSSEEvent evt = next();
                
                if (evt == null) {
                    // A null event means the server ended the stream or the decoder was
                    // interrupted.
                    logger.info("Event stream finished");
                    return;
                } else {
                    consumer.process(evt);
                }
            }
        } finally {
            close();
        }
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.streaming.sseclient");
}
