/*
 * Wraps the pull-based KDBPlusTickSimplePuller in a push loop. run first calls init with the
 * previous state as a JSON string, or JsonNull when there is none. It then calls next over and
 * over, hands each row to the consumer and reports each state. interrupt sets the loop flag and
 * closes the puller, so the loop stops at its next check.
 */
package com.daltetra.dip.streaming.endpoints.kdbplustick;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleConsumer;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusher;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

public class KDBPlusTickSimplePusher implements StreamingEndpointSimplePusher {
    private volatile boolean interrupted;
    private final KDBPlusTickSimplePuller puller;
    
    public KDBPlusTickSimplePusher(AuthCtx authCtx, KDBPlusTickStreamingEndpointParams params) {
        puller = new KDBPlusTickSimplePuller(authCtx, params);
    }

    @Override
    public void run(StreamingEndpointSimpleConsumer consumer, String previousState, ColumnFactory cf, RowFactory rf, Schema schema) throws Exception {
        // The previous state is wrapped only as a JSON type; init does not read it.
        puller.init(cf, rf, schema, previousState == null ? JsonNull.INSTANCE : new JsonPrimitive(previousState));
        while (!interrupted) {
            StreamingEndpointSimplePuller.RowsPulled pulled = puller.next();
            for (Row r : pulled.rows) {
                consumer.onRow(r);
            }
            // A null state from an interrupted read is passed on as null.
            consumer.onNewState(pulled.state == null ? null : pulled.state.getAsString());
            if (pulled.ack != null) {
                pulled.ack.run();
            }
        }
    }
    
    @Override
    public void interrupt() {
        // Set before closing the puller, so the empty result returned after the close ends the
        // loop.
        interrupted = true;
        try {
            puller.close();
        } catch (Exception e) {
            logger.warn("Failed to close puller", e);
        }
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.streaming.endpoints.kdbplustick.pusher");

}
