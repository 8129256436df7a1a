/*
 * Full description of a table: reference, schema, partitioning, clustering, sizes, timestamps,
 * type, view or external source, location, streaming buffer and encryption.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class TableResource {
    public String etag;
    public String id;
    public String selfLink;
    public TableReference tableReference;
    public String friendlyName;
    public String description;
    public Schema schema;
    public Boolean requirePartitionFilter;
    public TimePartitioning timePartitioning;
    public RangePartitioning rangePartitioning;
    public Clustering clustering;
    /**
     * Sizes, counts, times and requirePartitionFilter are boxed so an absent value stays null, and
     * Gson by default leaves null fields out of the JSON that toString produces.
     */
    public Long numBytes;
    public Long numLongTermBytes;
    public Long numRows;
    public Long creationTime;
    public Long expirationTime;
    public Long lastModifiedTime;
    public String type;
    public ViewDefinition view;
    public ExternalDataConfiguration externalDataConfiguration;
    public String location;
    public StreamingBuffer streamingBuffer;
    public EncryptionConfiguration encryptionConfiguration;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
