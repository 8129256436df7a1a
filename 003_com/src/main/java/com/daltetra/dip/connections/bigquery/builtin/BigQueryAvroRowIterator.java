package com.daltetra.dip.connections.bigquery.builtin;

import java.util.Iterator;

import org.apache.avro.generic.GenericRecord;

/**
 * Rows of a BigQuery read in Avro form. Closing it releases the read stream behind it, without a
 * checked exception.
 */
public interface BigQueryAvroRowIterator extends Iterator<GenericRecord>, AutoCloseable {
    @Override
    void close();
}
