/*
 * Workers append JSON batches at offsets and finalize their stream; the writer creates workers and
 * commits them one at a time or in bulk.
 */
package com.daltetra.dip.sql.bigquery;

import org.json.JSONArray;

public interface Writer<W extends Writer.JSONArrayWorker> {

    public interface JSONArrayWorker extends AutoCloseable {
        void append(JSONArray records, long offset) throws Exception;
        void finalizeStream() throws Exception;
    }

    W createJSONArrayWorker() throws Exception;
    void commit(W worker) throws Exception;
    void commit(Iterable<W> workers) throws Exception;
}
