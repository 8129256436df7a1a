/*
 * Estimated rows, bytes and oldest entry time of a table's streaming buffer, printed as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class StreamingBuffer {
    public long estimatedRows;
    public long estimatedBytes;
    public long oldestEntryTime;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
