/*
 * Runs a push-style loop on top of SQSSimplePuller. run initializes the puller, then repeatedly
 * pulls a batch, feeds each row to the consumer, reports the state and only then runs the ack.
 * Messages are therefore deleted only after the consumer has seen them. interrupt sets the stop
 * flag and closes the puller, which lets a receive that is blocked in long polling end early.
 */
package com.daltetra.dip.streaming.endpoints.sqs;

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

public class SQSSimplePusher implements StreamingEndpointSimplePusher {
	/**
	 * Volatile, because interrupt is called from a different thread than the one looping in run.
	 */
	private volatile boolean interrupted;
	private final SQSSimplePuller puller;
	
	public SQSSimplePusher(AuthCtx authCtx, SQSStreamingEndpointParams params, boolean nonConsuming) {
		puller = new SQSSimplePuller(authCtx, params, nonConsuming);
	}
	
	@Override
	public void run(StreamingEndpointSimpleConsumer consumer, String previousState, ColumnFactory cf, RowFactory rf, Schema schema) throws Exception {
		// The previous state string is wrapped as a JsonPrimitive, or as JsonNull when it is
		// absent.
		puller.init(cf, rf, schema, previousState == null ? JsonNull.INSTANCE : new JsonPrimitive(previousState));		
		while (!interrupted) {
			StreamingEndpointSimplePuller.RowsPulled pulled = puller.next();
			for (Row row : pulled.rows) {
				consumer.onRow(row);
			}
			// This is called after every batch, including empty ones, where the state passed is
			// null.
			consumer.onNewState(pulled.state == null ? null : pulled.state.getAsString());
			if (pulled.ack != null) {
				pulled.ack.run();
			}
		}
	}
	
	@Override
	public void interrupt() {
		interrupted = true;
		try {
			// Closing the client can make an in-flight receive abort, so the loop wakes up and
			// sees the flag.
			puller.close();
		} catch (Exception e) {
			logger.warn("Failed to close puller", e);
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.streaming.endpoints.sqs.pusher");
}
