/*
 * Holds an Avro schema and hands out a requested number of workers that consume row batches.
 */
package com.daltetra.dip.sql.bigquery;

import com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.storage.v1.AvroSchema;

public interface AvroRowReader {

    void setSchema(AvroSchema schema);

    AvroSchema getSchema();

    Iterable<AvroRowReaderWorker> createWorkers(int numWorkers);

}
