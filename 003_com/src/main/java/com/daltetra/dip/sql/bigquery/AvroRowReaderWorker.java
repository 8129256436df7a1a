/*
 * Consumer of Avro row batches: processRows returns a boolean, and all three calls may block and
 * throw InterruptedException.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.AvroRows;

public interface AvroRowReaderWorker {

    boolean processRows(AvroRows avroRows) throws InterruptedException;

    void complete() throws InterruptedException;

    void fail(Exception e) throws InterruptedException;

}
