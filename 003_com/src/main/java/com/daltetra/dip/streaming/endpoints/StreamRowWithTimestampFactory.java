/*
 * Row factory whose row() returns a new timestamp-carrying stream row on each call.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

public class StreamRowWithTimestampFactory implements RowFactory {
    @Override
    public Row row() {
        return new StreamRowWithTimestamp();
    }
}
