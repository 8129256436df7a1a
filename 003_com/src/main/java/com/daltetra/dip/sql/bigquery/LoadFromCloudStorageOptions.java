/*
 * Base options for loading from cloud storage, defaulting to create-if-needed and truncate,
 * printed as JSON by Gson, which omits null fields by default.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public abstract class LoadFromCloudStorageOptions {
    public Schema schema;
    public CreateDisposition createDisposition = CreateDisposition.CREATE_IF_NEEDED;
    public WriteDisposition writeDisposition = WriteDisposition.WRITE_TRUNCATE;
    public long maxBadRecords;
    public Boolean ignoreUnknownValues;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
