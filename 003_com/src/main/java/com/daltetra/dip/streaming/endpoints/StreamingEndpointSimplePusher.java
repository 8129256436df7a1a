/*
 * Push-based contract: run feeds rows and state changes to a consumer, starting from a previous
 * state, and interrupt stops it.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowFactory;

public interface StreamingEndpointSimplePusher {
    void run(StreamingEndpointSimpleConsumer consumer, String previousState, ColumnFactory cf, RowFactory rf, Schema schema) throws Exception ;
    void interrupt();
}
