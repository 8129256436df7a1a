/*
 * Adds to a row one long timestamp that can be set and read.
 */
package com.daltetra.dip.streaming.endpoints;

import com.daltetra.dip.datalayer.Row;

public interface RowWithTimestamp extends Row {

    public void putTimestamp(long timestamp);

    public long getTimestamp();

}
