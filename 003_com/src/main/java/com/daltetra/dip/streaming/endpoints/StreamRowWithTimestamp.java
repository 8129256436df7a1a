/*
 * A stream row that also holds a long timestamp field, which stays 0 until putTimestamp sets it.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.datalayer.streamimpl.StreamRow;

public class StreamRowWithTimestamp extends StreamRow implements RowWithTimestamp {

    private long timestamp;

    @Override
    public void putTimestamp(long value) {
        this.timestamp = value;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }
}
