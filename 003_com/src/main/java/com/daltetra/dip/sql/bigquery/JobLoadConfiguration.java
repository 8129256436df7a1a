/*
 * A plain holder of load job settings, with public fields set directly by callers; toString
 * renders it with Gson, which skips null fields by default, so only the options that are set
 * appear in the JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class JobLoadConfiguration {
    public List<String> sourceUris;
    public Schema schema;
    public TableReference destinationTable;
    public String createDisposition;
    public String writeDisposition;
    public String nullMarker;
    public String fieldDelimiter;
    public Long skipLeadingRows;
    public String encoding;
    public String quote;
    public Long maxBadRecords;
    public String schemaInlineFormat;
    public String schemaInline;
    public Boolean allowQuotedNewlines;
    public String sourceFormat;
    public Boolean allowJaggedRows;
    public Boolean ignoreUnknownValues;
    public List<String> projectionFields;
    public Boolean autodetect;
    public List<String> schemaUpdateOptions;
    public TimePartitioning timePartitioning;
    public EncryptionConfiguration destinationEncryptionConfiguration;
    public JobLoadConfigurationParquetOptions parquetOptions;

    public static class JobLoadConfigurationParquetOptions {
        /**
         * A primitive field, so when a parquetOptions object exists, this value is always
         * serialised, and it is true unless changed.
         */
        public boolean enableListInference = true;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
