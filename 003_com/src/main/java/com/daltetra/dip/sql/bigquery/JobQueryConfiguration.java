/*
 * A plain holder of query job settings; toString uses Gson, which skips null fields by default, so
 * only the options that are set appear.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class JobQueryConfiguration {
    public String query;
    public TableReference destinationTable;
    public String createDisposition;
    public String writeDisposition;
    public DatasetReference defaultDataset;
    public String priority;
    public Boolean allowLargeResults;
    public Boolean useQueryCache;
    public Boolean flattenResults;
    public Boolean useLegacySql;
    public EncryptionConfiguration destinationEncryptionConfiguration;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
