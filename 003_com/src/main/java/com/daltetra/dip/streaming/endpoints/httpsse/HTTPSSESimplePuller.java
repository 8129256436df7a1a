/*
 * Pulls events from an HTTP server-sent-events URL and turns each event into a single row with
 * "type" and "data" columns. init checks the configured URL and opens the stream through a
 * TrivialSSEClient, resuming from a stored event id. next then blocks until one event arrives and
 * returns the event's id as the new state. close may be called from another thread and acts only
 * once.
 */
package com.daltetra.dip.streaming.endpoints.httpsse;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.DefaultRedirectStrategyWithIPBlacklist;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public class HTTPSSESimplePuller implements StreamingEndpointSimplePuller {
    private final HTTPSSEStreamingEndpointParams params;
    /**
     * Volatile so that a close from another thread is seen. It stops the client from being closed
     * twice when both the run loop and an interrupt close the puller.
     */
    private volatile boolean closed = false;
    private ColumnFactory cf;
    private RowFactory rf;
    private TrivialSSEClient client;

    
    public HTTPSSESimplePuller(HTTPSSEStreamingEndpointParams params) {
        this.params = params;
    }

    @Override
    public void init(ColumnFactory cf, RowFactory rf, Schema readSchema, JsonElement previousState) throws Exception {
        if (StringUtils.isBlank(params.url)) {
            throw new CodedException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Missing or empty URL parameter. Make sure it is set in the endpoint settings.");
        }
        this.cf = cf;
        this.rf = rf;
        ProxySettings dummyProxySettings = new ProxySettings();
        // The URL is checked before any connection is made. A redirect strategy built from the
        // same ProxySettings is then given to the client to handle redirects.
        IPBlacklistVerifier.validateUriNotBlacklisted(params.url, dummyProxySettings);
        DefaultRedirectStrategyWithIPBlacklist redirectStrategy = new DefaultRedirectStrategyWithIPBlacklist(dummyProxySettings);
        client = new TrivialSSEClient(params.url, params.headers, redirectStrategy);
        // previousState is the event id that an earlier next returned as state. The client sends
        // it as Last-Event-ID so the server can resume. Null starts a fresh stream.
        client.init(previousState == null ? null : previousState.getAsString());
    }

    @Override
    public void setLimit(JsonElement limit) {
    }

    @Override
    public void close() throws Exception {
        if (closed) return;
        closed = true;
        
        if (client != null) {
            client.close();
        }
    }
    
    @Override
    public RowsPulled next() throws Exception {
        // Blocks until the decoder yields an event. A null event means the stream has ended.
        SSEDecoder.HTTPSSEEvent evt = client.next();
        if (evt != null) {
            Row row = rf.row();
            row.put(cf.column("type"), evt.type);
            row.put(cf.column("data"), evt.data);
            
            RowsPulled pulled = new RowsPulled();
            pulled.rows = Lists.newArrayList(row);
            // An event without an id line gives a null state.
            pulled.state = evt.eventId == null ? null : new JsonPrimitive(evt.eventId);
            return pulled;
        }
        
        logger.info("Reached end of HTTP SSE stream");
        // Returning null tells callers such as HTTPSSESimplePusher that the stream is over.
        return null;
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.streaming.endpoints.httpsse.puller");
}
