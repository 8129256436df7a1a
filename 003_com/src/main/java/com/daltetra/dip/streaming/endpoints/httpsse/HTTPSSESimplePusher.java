/*
 * Drives the SSE puller as a push loop. It opens the stream, then forwards each event's row to the
 * consumer followed by the event id as the new state. The loop stops at end of stream, or when
 * interrupt is called from another thread. Both paths close the puller, and that close acts only
 * once.
 */
package com.daltetra.dip.streaming.endpoints.httpsse;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleConsumer;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusher;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonPrimitive;

public class HTTPSSESimplePusher implements StreamingEndpointSimplePusher {
    private final HTTPSSESimplePuller puller;
    private volatile boolean interrupted;
    
    public HTTPSSESimplePusher(HTTPSSEStreamingEndpointParams params) {
        this.puller = new HTTPSSESimplePuller(params);
    }

    @Override
    public void run(StreamingEndpointSimpleConsumer consumer, String previousState, ColumnFactory cf, RowFactory rf, Schema schema) throws Exception {
        // The stored state string is wrapped as a JSON primitive because the puller's init expects
        // a JsonElement.
        puller.init(cf, rf, schema, previousState == null ? null : new JsonPrimitive(previousState));
        
        try {
            while (!interrupted) {
                StreamingEndpointSimplePuller.RowsPulled pulled = puller.next();
                if (pulled == null) {
                    // End of stream
                    break;
                }
                for (Row row : pulled.rows) {
                    consumer.onRow(row);
                }
                // State is reported after the rows, so a saved id always refers to an event that
                // was already delivered.
                consumer.onNewState(pulled.state == null ? null : pulled.state.getAsString());
            }
        } finally {
            puller.close();
        }
    }

    @Override
    public void interrupt() {
        interrupted = true;
        try {
            // Closing aborts the HTTP request. A thread blocked in next() is then released instead
            // of waiting for another event, and the loop sees the flag.
            puller.close();
        } catch (Exception e) {
            logger.warn("Failed to close HTTPSSE puller", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.endpoints.httpsse.pusher");

}
