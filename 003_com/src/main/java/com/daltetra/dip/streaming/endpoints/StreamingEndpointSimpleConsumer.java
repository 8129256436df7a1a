/*
 * Callbacks for incoming rows and for new state strings; both may throw.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.datalayer.Row;

public interface StreamingEndpointSimpleConsumer {
    void onRow(Row row) throws Exception;
    void onNewState(String state) throws Exception;
}
