/*
 * Turns the pull-based Kafka reader into a push loop: it initialises the puller from a JSON
 * previous-state string, then keeps passing each pulled batch's rows and then its state to the
 * consumer until interrupted, and always closes the puller when the loop ends.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleConsumer;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePuller;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusher;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class KafkaSimplePusher implements StreamingEndpointSimplePusher {
    private final KafkaSimplePuller puller;

    /**
     * Written by interrupt() from another thread while run() loops, hence volatile.
     */
    private volatile boolean interrupted;

    public KafkaSimplePusher(AuthCtx authCtx, KafkaStreamingEndpointParams params) {
        puller = new KafkaSimplePuller(authCtx, params);
    }

    @Override
    public void run(StreamingEndpointSimpleConsumer consumer, String previousState, ColumnFactory cf, RowFactory rf,
            Schema schema) throws Exception {
        // The state string is parsed as a JSON object; when it is non-null, the puller seeks to it
        // before the first pull.
        puller.init(cf, rf, schema, (JsonElement) JSON.parse(previousState, JsonObject.class));

        try {
            while (!interrupted) {
                StreamingEndpointSimplePuller.RowsPulled pulled = puller.next();
                for (Row row : pulled.rows) {
                    consumer.onRow(row);
                }
                // The state is sent only after all rows of its batch, so a saved state never
                // covers rows the consumer has not received.
                consumer.onNewState(JSON.json(pulled.state));
            }
        } finally {
            puller.close();
        }
    }

    @Override
    public void interrupt() {
        // The flag alone would wait until a poll ends; closing the puller also makes the next call
        // to next() throw, so run() leaves through its finally block, where the second close
        // returns at once.
        interrupted = true;
        try {
            puller.close();
        } catch (Exception e) {
            logger.warn("Failed to close puller", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.streaming.endpoints.kafka.pusher");

}
