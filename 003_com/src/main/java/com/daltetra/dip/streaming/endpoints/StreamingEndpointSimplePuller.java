/*
 * Pull-based reading contract: call init with the factories, the schema and a saved state, then
 * call next repeatedly, and close when done.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.google.gson.JsonElement;

import java.util.List;

public interface StreamingEndpointSimplePuller extends AutoCloseable {
    /**
     * One batch returned by next: its rows, a callback to acknowledge them, and the state to
     * resume from.
     */
    static class RowsPulled {
        public List<Row> rows;
        public Runnable ack;
        public JsonElement state;
    }
    void init(ColumnFactory cf, RowFactory rf, Schema schema, JsonElement state) throws Exception;
    RowsPulled next() throws Exception;
    void setLimit(JsonElement limit);
}
